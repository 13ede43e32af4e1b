/*
 * Holds one channel's programme guide. Each EpgBean keeps the server's text times next to ms
 * values that are filled later, so code comparing times must read timeMS and endTimeMS only after
 * they are set.
 */
package org.talvolio.android.beans;

import java.util.List;

/**
 * The programme guide of one channel (id is the channel's chid).
 */
public class EpgBeans {
    /**
     * This is the channel's numeric chid, not ChannelBean.id, so matching a guide to a channel
     * compares it with getChId.
     */
    public int id;
    public List<EpgBean> epg;

    public EpgBeans() {}

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public List<EpgBean> getEpg() { return epg; }

    /**
     * One programme. time and endTime are the server's "yyyy-MM-dd HH:mm:ss"; timeMS and endTimeMS
     * are filled from them by EpgCache. date is the label of its day, set when shown.
     */
    public static class EpgBean {
        public String id;
        public String name;
        public String desc;
        public String time;
        public String endTime;
        public String playbackUrl;
        /**
         * Both stay 0 until something sets them, so a 0 here marks a programme whose text times
         * have not been converted.
         */
        public long timeMS;
        public long endTimeMS;
        public String date;

        public EpgBean() {}

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getDesc() { return desc; }
        public String getTime() { return time; }
        public String getPlaybackUrl() { return playbackUrl; }
        public long getTimeMS() { return timeMS; }
        public void setTimeMS(long timeMS) { this.timeMS = timeMS; }
        public long getEndTimeMS() { return endTimeMS; }
        public void setEndTimeMS(long endTimeMS) { this.endTimeMS = endTimeMS; }
        public void setDate(String date) { this.date = date; }
    }
}
