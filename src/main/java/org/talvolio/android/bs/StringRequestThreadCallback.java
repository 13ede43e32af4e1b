/*
 * Response callback bound to one StringRequestThread, stored when the callback is built. Success,
 * cached success and error are separate native handlers, and each gets the HTTP response.
 */
package org.talvolio.android.bs;

import callback.ResponseCallback;
import com.nmmedit.protect.NativeUtil;
import response.HttpResponse;

public class StringRequestThreadCallback extends ResponseCallback {

    public final StringRequestThread thread;

    // Binds the native method implementations of this class.
    static {
        NativeUtil.classes3Init0(47);
    }

    public StringRequestThreadCallback(StringRequestThread thread) {
        this.thread = thread;
    }

    /**
     * Success and cached success come in through different methods, so the handlers can treat
     * fresh and cached responses differently.
     */
    @Override
    public native void onSuccess(HttpResponse<String> response);

    @Override
    public native void onCacheSuccess(HttpResponse<String> response);

    @Override
    public native void onError(HttpResponse<String> response);
}
