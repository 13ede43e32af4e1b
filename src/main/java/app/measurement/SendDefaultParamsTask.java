/*
 * Sends one app's default event parameters to the measurement service as a queued task. run reads
 * the connection's service only at the moment it runs; if that is null it logs an error and stops,
 * otherwise it passes the bundle and the metadata to setDefaultEventParameters. A RemoteException
 * from that call is logged, not rethrown.
 */
package app.measurement;

import android.os.Bundle;
import android.os.RemoteException;

import qb.y_2;

public final class SendDefaultParamsTask implements Runnable {
    public final MeasurementConnection connection;
    public final AppMetadata metadata;
    public final Bundle params;

    public SendDefaultParamsTask(MeasurementConnection connection, AppMetadata appMetadata, Bundle bundle) {
        this.connection = connection;
        this.metadata = appMetadata;
        this.params = bundle;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MeasurementService measurementService = this.connection.service;
        if (measurementService == null) {
            this.connection.runtime.getLogger().errorLog.log("Failed to send default event parameters to service");
            return;
        }
        try {
            y_2.l(this.metadata);
            measurementService.setDefaultEventParameters(this.params, this.metadata);
        } catch (RemoteException e) {
            this.connection.runtime.getLogger().errorLog.logWithArg("Failed to send default event parameters to service", e);
        }
    }
}
