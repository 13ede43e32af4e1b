/*
 * A Runnable holding a user and request parameters, both final once constructed. Its native run
 * body can be passed to a thread or an executor.
 */
package org.talvolio.android.bs;

import com.lzy.okgo.model.HttpParams;
import com.nmmedit.protect.NativeUtil;

public class HttpParamsTask implements Runnable {

    public final BSUser user;
    public final HttpParams params;

    // Binds the native method implementations of this class.
    static {
        NativeUtil.classes3Init0(89);
    }

    public HttpParamsTask(BSUser user, HttpParams params) {
        this.user = user;
        this.params = params;
    }

    @Override
    public native void run();
}
