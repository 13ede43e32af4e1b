/*
 * A thread carrying a user and a string payload, both final after construction, whose native run
 * body does the work once started.
 */
package org.talvolio.android.bs;

import com.nmmedit.protect.NativeUtil;

public class StringRequestThread extends Thread {
    public final BSUser user;
    public final String content;

    // Binds the native method implementations of this class.
    static {
        NativeUtil.classes3Init0(88);
    }

    public StringRequestThread(BSUser user, String content) {
        this.user = user;
        this.content = content;
    }

    @Override
    public native void run();
}
