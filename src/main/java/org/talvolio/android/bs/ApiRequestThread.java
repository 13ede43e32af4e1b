/*
 * A thread that fixes a user and a string payload at construction, then does native work on them.
 */
package org.talvolio.android.bs;

import com.nmmedit.protect.NativeUtil;

public class ApiRequestThread extends Thread {

    public final BSUser user;
    public final String content;

    // Binds the native method implementations of this class.
    static {
        NativeUtil.classes3Init0(90);
    }

    public ApiRequestThread(BSUser user, String content) {
        this.user = user;
        this.content = content;
    }

    /**
     * The thread runs this only after start(); a direct call runs it on the caller's thread.
     */
    @Override
    public native void run();
}
