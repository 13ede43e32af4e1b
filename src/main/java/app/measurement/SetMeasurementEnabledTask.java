/*
 * Forwards an app's metadata to the measurement service's setMeasurementEnabled as a queued task.
 * The connection's service is read when run executes; if it is null an error is logged and nothing
 * is sent. MeasurementConnection.onServiceCalled runs only after the call returns normally, so a
 * RemoteException skips it and is only logged.
 */
package app.measurement;

import android.os.RemoteException;

import qb.y_2;

public final class SetMeasurementEnabledTask implements Runnable {
    public final MeasurementConnection connection;
    public final AppMetadata metadata;

    public SetMeasurementEnabledTask(MeasurementConnection connection, AppMetadata appMetadata) {
        this.connection = connection;
        this.metadata = appMetadata;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MeasurementService measurementService = this.connection.service;
        if (measurementService == null) {
            this.connection.runtime.getLogger().errorLog.log("Failed to send measurementEnabled to service");
            return;
        }
        try {
            y_2.l(this.metadata);
            measurementService.setMeasurementEnabled(this.metadata);
            MeasurementConnection.onServiceCalled(this.connection);
        } catch (RemoteException e) {
            this.connection.runtime.getLogger().errorLog.logWithArg("Failed to send measurementEnabled to the service", e);
        }
    }
}
