/*
 * Response callback bound to one ApiRequestThread, stored in a final field when it is built.
 * Success, cached success and error each go to a separate native handler that receives the
 * response.
 */
package org.talvolio.android.bs;

import callback.ResponseCallback;
import com.nmmedit.protect.NativeUtil;
import response.HttpResponse;

public class ApiRequestThreadCallback extends ResponseCallback {

    /**
     * Final field, so this callback never switches to another thread.
     */
    public final ApiRequestThread thread;

    // Binds the native method implementations of this class.
    static {
        NativeUtil.classes3Init0(124);
    }

    public ApiRequestThreadCallback(ApiRequestThread thread) {
        this.thread = thread;
    }

    @Override
    public native void onSuccess(HttpResponse<String> response);

    @Override
    public native void onCacheSuccess(HttpResponse<String> response);

    @Override
    public native void onError(HttpResponse<String> response);
}
