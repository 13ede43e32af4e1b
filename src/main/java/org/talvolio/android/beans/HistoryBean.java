/*
 * Plain record with no logic; which fields matter depends on groupType. Channel entries use chid
 * and title, and VOD entries add tagType, position and duration.
 */
package org.talvolio.android.beans;

/**
 * One entry of the history store: a watched or favourite channel (found again by title) or a
 * watched VOD item. groupType is a BSConfig.GroupType ordinal.
 */
public class HistoryBean {
    public String id;
    /**
     * chid is kept as text here, unlike the int chid of ChannelBean.
     */
    public String chid;
    public String title;
    public String poster;
    public int groupType;
    /** BSConfig.TagType ordinal of a VOD item. */
    public int tagType;
    /** Playback position and length of a VOD item, in ms. */
    public long position;
    public long duration;
    /** When the entry was added, ms. */
    public long time;

    public HistoryBean() {}
}
