/*
 * Mirrors one entry of the server's channel list as public fields with getters. Nested beans hold
 * the name, logo image, tags and stream sources. A channel carries two ids: the text id and the
 * numeric chid, which EpgBeans.id and a live TMediaBean's ID refer to.
 */
package org.talvolio.android.beans;

import java.util.List;

/**
 * One live channel of the content server's channel list.
 */
public class ChannelBean {
    public String id;
    /**
     * The accessors are spelled getChId and setChid, so a search for one spelling misses the
     * other.
     */
    public int chid;
    public int sid;
    public NameBean name;
    public LogoBean logo;
    public String snaps;
    public boolean restricted;
    public boolean hasPlayBack;
    /** Id of the channel whose EPG this channel shows; 0 for its own. */
    public int epgSameAs;
    /**
     * Both lists have no initial value, so they stay null when nothing sets them; iterate only
     * after a null check.
     */
    public List<TagsBean> tags;
    /**
     * A channel holds several sources when channels whose names differ only by a
     * BSConfig.RESOLUTIONS suffix were merged into it.
     */
    public List<SourcesBean> sources;

    public ChannelBean() {}

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public int getChId() { return chid; }
    public void setChid(int chid) { this.chid = chid; }
    public int getSid() { return sid; }
    public NameBean getName() { return name; }
    public void setName(NameBean name) { this.name = name; }
    public LogoBean getLogo() { return logo; }
    public boolean isRestricted() { return restricted; }
    public void setRestricted(boolean restricted) { this.restricted = restricted; }
    public boolean isHasPlayBack() { return hasPlayBack; }
    public void setHasPlayBack(boolean hasPlayBack) { this.hasPlayBack = hasPlayBack; }
    public int getEpgSameAs() { return epgSameAs; }
    public List<TagsBean> getTags() { return tags; }
    public List<SourcesBean> getSources() { return sources; }

    public static class NameBean {
        /**
         * init is the only name text this bean exposes, read through getInit for both channels and
         * tags.
         */
        public String init;

        public NameBean() {}

        public String getInit() { return init; }
    }

    public static class LogoBean {
        /**
         * The logo address is reached as logo.image.big, and every link in that chain starts as
         * null until filled.
         */
        public ImageBean image;

        public LogoBean() {}

        public ImageBean getImage() { return image; }
    }

    public static class ImageBean {
        public String big;

        public ImageBean() {}

        public String getBig() { return big; }
    }

    /** A tag of the channel; tags of type 100 are live groups. */
    public static class TagsBean {
        public int id;
        public int type;
        public NameBean name;
        public boolean restrictedAccess;

        public TagsBean() {}

        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        public int getType() { return type; }
        public NameBean getName() { return name; }
        public void setName(NameBean name) { this.name = name; }
        public boolean isRestrictedAccess() { return restrictedAccess; }
    }

    /** A stream of the channel; resolution is set when variants are merged by name suffix. */
    public static class SourcesBean {
        public String address;
        public String resolution;

        public SourcesBean() {}

        public String getAddress() { return address; }
    }
}
