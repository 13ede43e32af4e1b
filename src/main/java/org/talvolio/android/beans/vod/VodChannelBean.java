/*
 * Holds one film or series as parsed from the catalogue or details call, plus two app-set
 * ordinals. getFullTitle prefers fullTitle and falls back to title.
 */
package org.talvolio.android.beans.vod;

/**
 * A film or series of the VOD catalogue; the details call fills the same fields. vodType and
 * tagType are BSConfig.VodType / BSConfig.TagType ordinals, set by the app after parsing.
 */
public class VodChannelBean {
    public String _id;
    public String title;
    public String fullTitle;
    public String poster;
    public String backdrop;
    public String overview;
    public String year;
    public String genre;
    public String url;
    public boolean restricted;
    public int vodType;
    public int tagType;

    public VodChannelBean() {}

    public String getTitle() {
        return title;
    }

    /** The title with its year when the server gave one, else the plain title. */
    public String getFullTitle() {
        // An empty fullTitle counts as missing, so a blank server value never hides the title. The
        // result is null only when fullTitle is empty or null and title is null.
        return (fullTitle != null && !fullTitle.isEmpty()) ? fullTitle : title;
    }
}
