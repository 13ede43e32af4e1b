/*
 * Holds what the sign-in grants as public fields with no extra logic. The is-methods read the
 * flags, and getExpireTimeMs turns the text expiry date into epoch ms.
 */
package org.talvolio.android.beans;

import java.util.Date;

import util.FileUtils;

/**
 * What the sign-in grants: the enabled parts of the app, the watermark and the expiry date.
 */
public class AuthInfo {
    public Service service;
    public boolean live;
    public boolean vod;
    public boolean playback;
    /** "yyyy-MM-dd HH:mm:ss". */
    public String expireDate;

    public AuthInfo() {}

    public boolean isEnabledLive() { return live; }
    public boolean isEnabledVoD() { return vod; }
    public boolean isEnabledPlayback() { return playback; }

    /** The expiry date in ms, or 0 when it is missing or unreadable. */
    public long getExpireTimeMs() {
        try {
            // Parsing relies on FileUtils.dateTimeFormat reading the form noted on expireDate. Any
            // exception, such as for null or malformed text, lands in the catch, so callers must
            // read 0 as "no usable date".
            Date date = FileUtils.dateTimeFormat.parse(expireDate);
            return date == null ? 0 : date.getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    public static class Service {
        public String watermark;
        /** Watermark text size; 5 or less keeps the view's own size. */
        public int wmsize;

        public Service() {}
    }
}
