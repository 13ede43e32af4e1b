/*
 * The short field names mirror the server's keys. The accessors add fallbacks so views need no
 * null checks: image paths become "", the year is cut from RD, and getID turns ID into a channel
 * number.
 */
package org.talvolio.android.beans.tmdb;

/**
 * A dashboard item: a film or series from the server's rows, or a live channel the app builds
 * from its channel list (those leave TP at 0 and carry the channel's chid in ID).
 */
public class TMediaBean {
    /** Id: the VOD item's id, or the live channel's chid. */
    public String ID;
    /** Title. */
    public String TT;
    /** Overview. */
    public String OV;
    /** Vote average. */
    public double VA;
    /** Release date, "yyyy-MM-dd". */
    public String RD;
    /** Type: 1 film, 2 series; 0 a live channel. */
    public int TP;
    /** Running time in minutes (films). */
    public int RT;
    /** Number of seasons and episodes (series). */
    public int NS;
    public int NE;
    /** Genres. */
    public String GI;
    /** Poster, backdrop and logo image URLs. */
    public String PP;
    public String BP;
    public String LP;
    public boolean restricted;
    /** Watched part in percent, for the "Continue assistindo" row. */
    public int progressPercent;

    public TMediaBean() {}

    /** ID as a number (a live channel's chid); 0 when it is not one. */
    public int getID() {
        try {
            // Integer.parseInt throws on null, non-numeric or too-large text. For example, "42"
            // gives 42, while "tt12" or "9999999999" gives 0.
            return Integer.parseInt(ID);
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean isLiveChannel() {
        // TP defaults to 0 when nothing sets it, so any item without a type counts as a live
        // channel.
        return TP == 0;
    }

    public String getPosterPath() {
        return PP == null ? "" : PP;
    }

    public String getBackdropPath() {
        return BP == null ? "" : BP;
    }

    public String getLogoPath() {
        return LP == null ? "" : LP;
    }

    /** The year of RD, or "" without one. */
    public String getReleaseYear() {
        // Only the length is checked. For example, "2019-05-02" gives "2019", a three-character RD
        // gives "", and any four leading characters are returned as they are.
        return (RD != null && RD.length() >= 4) ? RD.substring(0, 4) : "";
    }
}
