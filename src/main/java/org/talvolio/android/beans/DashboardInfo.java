/*
 * Plain holders for the dashboard. A Line is one row whose items list starts empty rather than
 * null, and each Item wraps a TMediaBean with a flag for a live programme on now.
 */
package org.talvolio.android.beans;

import org.talvolio.android.beans.tmdb.TMediaBean;

import java.util.ArrayList;
import java.util.List;

/**
 * A dashboard row (Line) and its items.
 */
public class DashboardInfo {

    public static class Line {
        public List<Item> items = new ArrayList<>();

        public Line() {}
    }

    public static class Item {
        public TMediaBean mediaBean;
        /** A live item whose programme is on now. */
        public boolean isEventNow;

        public Item() {}
    }
}
