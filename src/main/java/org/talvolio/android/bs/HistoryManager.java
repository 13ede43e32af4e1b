/*
 * Records watched and favourite entries in one list that every method shares. getAll reads the
 * list from preferences as JSON on first use. Each change edits that list in place and then calls
 * save, which writes the whole list back. Entries are matched by title and group type, and each
 * group type is capped separately. Public methods are synchronized on the instance; the private
 * remove only runs from inside them.
 */
package org.talvolio.android.bs;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.talvolio.android.beans.HistoryBean;

import util.FileUtils;

/**
 * The history store (TalvoLio.history, also TalvoLio.historyManager): watched and favourite
 * channels and watched VOD items, newest first, kept in preferences as JSON under
 * BSConfig.historyKey. Entries are told apart by title and groupType.
 */
public class HistoryManager {

    /** Entries kept per group type; the oldest go first. */
    public static final int MAX_ENTRIES = 50;

    /**
     * Null until getAll first runs. After that, getAll always hands out this same list, so callers
     * see later changes and can change it themselves.
     */
    public List<HistoryBean> entries;

    public HistoryManager() {}

    /** The entries, read from preferences on first use. */
    public synchronized List<HistoryBean> getAll() {
        // A missing or unparsable stored value still leaves a non-null empty list. The stored JSON
        // is then never read again, and the next save overwrites it.
        if (entries == null) {
            entries = new ArrayList<>();
            String json = FileUtils.readString(BSConfig.historyKey);
            if (FileUtils.isNotEmptyString(json)) {
                try {
                    entries.addAll(JSON.parseArray(json, HistoryBean.class));
                } catch (Exception ignored) {}
            }
        }
        return entries;
    }

    public synchronized void save() {
        FileUtils.writeString(BSConfig.historyKey, JSON.toJSONString(getAll()));
    }

    /**
     * Puts bean first, replacing an entry of the same title and group type, and drops the oldest
     * entries of that type beyond MAX_ENTRIES.
     */
    public synchronized void add(HistoryBean bean) {
        List<HistoryBean> list = getAll();
        // Removing first means that adding a title again moves it to the front instead of listing
        // it twice.
        remove(bean.title, bean.groupType);
        bean.time = System.currentTimeMillis();
        list.add(0, bean);
        // n counts only entries of the new bean's group type, newest first, and other types are
        // never trimmed. Example: with 50 VOD entries, the new one goes to index 0, and the 51st
        // VOD entry met (the oldest) is removed.
        int n = 0;
        for (Iterator<HistoryBean> it = list.iterator(); it.hasNext(); ) {
            if (it.next().groupType == bean.groupType && ++n > MAX_ENTRIES)
                it.remove();
        }
        save();
    }

    /**
     * Toggles the entry titled title in group groupType: removes it when there is one, otherwise
     * adds one with only the title (channels are found again by title).
     */
    public synchronized void toggleByTitle(String title, int groupType) {
        // Removing saves here, while adding saves inside add. Either way each toggle writes once.
        if (find(title, groupType) != null) {
            remove(title, groupType);
            save();
        } else {
            HistoryBean bean = new HistoryBean();
            bean.title = title;
            bean.groupType = groupType;
            add(bean);
        }
    }

    /**
     * Does not save, so callers must. A null title matches nothing.
     */
    private void remove(String title, int groupType) {
        for (Iterator<HistoryBean> it = getAll().iterator(); it.hasNext(); ) {
            HistoryBean b = it.next();
            if (b.groupType == groupType && title != null && title.equals(b.title))
                it.remove();
        }
    }

    public synchronized void clearGroup(int groupType) {
        for (Iterator<HistoryBean> it = getAll().iterator(); it.hasNext(); ) {
            if (it.next().groupType == groupType)
                it.remove();
        }
        save();
    }

    public synchronized HistoryBean find(String title, int groupType) {
        for (HistoryBean b : getAll()) {
            if (b.groupType == groupType && title != null && title.equals(b.title))
                return b;
        }
        return null;
    }

    public synchronized int count(int groupType) {
        return getGroup(groupType).size();
    }

    /**
     * Builds a new list in stored order (newest first). Changes to it do not reach the store.
     */
    private synchronized List<HistoryBean> getGroup(int groupType) {
        List<HistoryBean> list = new ArrayList<>();
        for (HistoryBean b : getAll()) {
            if (b.groupType == groupType)
                list.add(b);
        }
        return list;
    }

    /** Watched channels, newest first. */
    public List<HistoryBean> getLiveHistory() {
        return getGroup(BSConfig.GroupType.WATCHED.ordinal());
    }

    /** Watched VOD items, newest first. */
    public List<HistoryBean> getVodHistory() {
        return getGroup(BSConfig.GroupType.VOD.ordinal());
    }
}
