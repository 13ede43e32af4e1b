package org.talvolio.android.bs;

import android.os.Build;

/**
 * Facts about this installation sent to the content server.
 */
public class AppInfo {
    /** Sent as User-Agent with every content request. */
    public static String userAgent = "TalvoLio/2023 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
}
