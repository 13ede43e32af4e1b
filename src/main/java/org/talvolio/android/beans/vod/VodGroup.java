/*
 * Plain VOD category. The two-argument constructor sets only id and name, so restricted stays
 * false and count stays 0, and count has a getter but no setter.
 */
package org.talvolio.android.beans.vod;

/**
 * A VOD group (category) of the movies or series catalogue. Ids "-3", "-4" and "-5" are the
 * app's own groups (history, recently added, My List).
 */
public class VodGroup {
    /**
     * id is text, so the app's own groups are told apart by comparing strings such as "-3", not
     * numbers.
     */
    public String id;
    public String name;
    public boolean restricted;
    public int count;

    public VodGroup() {}

    public VodGroup(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isRestricted() { return restricted; }
    public void setRestricted(boolean restricted) { this.restricted = restricted; }
    public int getCount() { return count; }
}
