/*
 * Response callback bound to one HttpParamsTask, fixed at construction. Each request outcome
 * (success, cached success or error) reaches its own native handler with the response.
 */
package org.talvolio.android.bs;

import callback.ResponseCallback;
import com.nmmedit.protect.NativeUtil;
import response.HttpResponse;

public class HttpParamsTaskCallback extends ResponseCallback {

    public final HttpParamsTask task;

    // Binds the native method implementations of this class.
    static {
        NativeUtil.classes3Init0(19);
    }

    public HttpParamsTaskCallback(HttpParamsTask task) {
        this.task = task;
    }

    @Override
    public native void onSuccess(HttpResponse<String> response);

    @Override
    public native void onCacheSuccess(HttpResponse<String> response);

    @Override
    public native void onError(HttpResponse<String> response);
}
