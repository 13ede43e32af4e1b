/*
 * Holds the VOD state as static fields that the pages read after being told to. Requests go
 * through BSUser.get, and each callback stores its result in a field before messaging the handler.
 * requestedGroupId ties answers to the group asked for last, so late answers for older groups are
 * dropped. The built-in groups (recent, My List, history) are filled from a per-catalogue cache,
 * preferences or the VOD history, and their counts are written into groupLists. My List changes
 * are saved and the page is refreshed right away.
 */
package org.talvolio.android.bs;

import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.newbraz.p2p.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.auth.DashboardFragment;
import app.auth.VodFragment;
import app.player.PlayerHandler;
import callback.RequestCallback;
import http.Response;
import json.JsonParser;
import util.FileUtils;

import org.talvolio.android.SopApplication;
import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.HistoryBean;
import org.talvolio.android.beans.vod.VodChannelBean;
import org.talvolio.android.beans.vod.VodGroup;

/**
 * The VOD catalogue as the movies and series pages show it: the group lists, the channels of the
 * group opened last, the item whose details are opened, and My List (kept in preferences).
 * Answers reach the VOD page on screen through PlayerHandler.MSG_ACTION_STARTUP (35) with arg1 n: 4 shows
 * channels, 3 opens the detail dialog, 5 refreshes the group list. They are sent without
 * sendImmediate, which would drop another pending 35 (a start step or another answer).
 */
public class VodManager {

    /** The app's own groups; server groups have other ids. */
    public static final String GROUP_HISTORY = "-3";
    /**
     * Recent is also asked of the server by this id, in the same parameter as server group ids.
     */
    public static final String GROUP_RECENT = "-4";
    public static final String GROUP_MY_LIST = "-5";

    /** Group lists by catalogue index: 0 movies, 1 series. Null until loadGroups succeeds. */
    public static List<List<VodGroup>> groupLists;

    /** The last channels loaded, the group they belong to and whether it asks for the PIN. */
    public static List<VodChannelBean> channels;
    /**
     * Empty when nothing has been shown since the last clear.
     */
    public static String channelsGroupId = "";
    /** The group the page asked for last: answers of a group asked before it are dropped. */
    private static String requestedGroupId = "";
    /**
     * Set from the isLock the page passed; built-in groups always pass false.
     */
    public static boolean channelsRestricted = false;

    /** The item chosen (title and restricted flag) and its details from the server. */
    public static VodChannelBean currentChannel;
    /**
     * currentChannel is only read here, in openDetails, to copy its catalogue types.
     */
    public static VodChannelBean selectedChannel;

    /** My List, read from preferences on first use. */
    public static List<VodChannelBean> myList;
    /** Recently added items by catalogue index. */
    public static final HashMap<Integer, List<VodChannelBean>> recent = new HashMap<>();

    /**
     * Above zero only while loadGroups waits on its two answers; groupLoadFailed covers the same
     * run.
     */
    private static int pendingGroupLoads = 0;
    private static boolean groupLoadFailed = false;

    /** Catalogue of the page on screen: 1 on the series page, else 0 (movies). */
    public static int currentGroupIndex() {
        // Any page other than series counts as movies.
        return TalvoLio.isSeriesShown() ? 1 : 0;
    }

    /** The server's type code of a catalogue (t=1 movies, t=2 series). */
    private static int typeCode(int index) {
        // Index 0 gives 1 and index 1 gives 2.
        return index + 1;
    }

    /** Marks parsed items with the catalogue's types. */
    private static void applyKind(List<VodChannelBean> list, int index) {
        for (VodChannelBean c : list) {
            // The tag type picks the catalogue when filtering My List and history; both types come
            // from the catalogue index, not from the server.
            c.tagType = (index == 1 ? BSConfig.TagType.SERIES : BSConfig.TagType.MOVIE).ordinal();
            c.vodType = (index == 1 ? BSConfig.VodType.SERIES : BSConfig.VodType.MOVIE).ordinal();
        }
    }

    /** Forgets everything loaded from the server; My List stays. */
    public static void clear() {
        // The request counters and requestedGroupId are left unchanged.
        groupLists = null;
        channels = null;
        channelsGroupId = "";
        channelsRestricted = false;
        currentChannel = null;
        selectedChannel = null;
        recent.clear();
    }

    /**
     * Loads the group lists of both catalogues. Ends, once both arrived, in MSG_LOAD_GROUPS to the
     * VOD page on screen and PlayerHandler.sendImmediate(MSG_ACTION_STARTUP, STARTUP_PROCEED); if
     * one failed, in sendImmediate(MSG_ACTION_STARTUP, STARTUP_RETRY) and groupLists stays null.
     */
    public static void loadGroups() {
        // A load under way answers for this call too (two start steps may ask at once).
        if (pendingGroupLoads > 0)
            return;
        // Two null slots let each answer set its own index in whichever order the answers arrive.
        final List<List<VodGroup>> lists = new ArrayList<>();
        lists.add(null);
        lists.add(null);
        // Set before any request goes out, so the guard above sees the load as running.
        pendingGroupLoads = 2;
        groupLoadFailed = false;
        for (int i = 0; i < 2; i++) {
            final int index = i;
            BSUser.get(BSUser.getUrl(BSUser.ApiType.VOD_GROUPS) + typeCode(index), new RequestCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    try {
                        // Each catalogue gets its own built-in groups, placed before the server's.
                        List<VodGroup> groups = builtInGroups();
                        groups.addAll(JsonParser.parseList(response.body, VodGroup.class));
                        // On a parse failure this slot stays null and the run is marked failed.
                        lists.set(index, groups);
                    } catch (Exception e) {
                        groupLoadFailed = true;
                    }
                    groupsDone(lists);
                }

                @Override
                public void onError(Response<String> response) {
                    groupLoadFailed = true;
                    groupsDone(lists);
                }

                @Override
                public void onCacheSuccess(Response<String> response) {
                    onSuccess(response);
                }
            });
        }
    }

    private static void groupsDone(List<List<VodGroup>> lists) {
        // Only the second answer gets past here.
        if (--pendingGroupLoads > 0)
            return;
        // On failure groupLists keeps whatever it held before.
        if (groupLoadFailed) {
            PlayerHandler.sendImmediate(PlayerHandler.MSG_ACTION_STARTUP, PlayerHandler.STARTUP_RETRY);
            return;
        }
        // Both slots are filled here, because any null slot would have set groupLoadFailed.
        groupLists = lists;
        // The page refresh is posted before startup continues.
        sendToVodPage(VodFragment.MSG_LOAD_GROUPS);
        PlayerHandler.sendImmediate(PlayerHandler.MSG_ACTION_STARTUP, PlayerHandler.STARTUP_PROCEED);
    }

    /** Recently added, My List and history, ahead of the server's groups. */
    private static List<VodGroup> builtInGroups() {
        // Counts start unset and are filled later by setGroupCount.
        List<VodGroup> groups = new ArrayList<>();
        groups.add(new VodGroup(GROUP_RECENT, SopApplication.getContext().getString(R.string.vod_group_recent)));
        groups.add(new VodGroup(GROUP_MY_LIST, SopApplication.getContext().getString(R.string.vod_group_my_list)));
        groups.add(new VodGroup(GROUP_HISTORY, SopApplication.getContext().getString(R.string.vod_group_history)));
        return groups;
    }

    /** Posts what to the handler of the movies or series page, whichever is on screen. */
    private static void sendToVodPage(int what) {
        // If neither VOD page is shown with its fragment present, nothing is sent.
        TalvoLio activity = TalvoLio.handler.activity;
        if (TalvoLio.isVodShown() && activity.vodFragment != null)
            activity.vodFragment.handler.sendEmptyMessage(what);
        else if (TalvoLio.isSeriesShown() && activity.seriesFragment != null)
            activity.seriesFragment.handler.sendEmptyMessage(what);
    }

    /** Sets the count of the built-in group id in the list of catalogue index. */
    private static void setGroupCount(int index, String id, int count) {
        // Before the group lists load, the count is dropped; the next load of that group sets it
        // again.
        if (groupLists == null || groupLists.get(index) == null)
            return;
        for (VodGroup g : groupLists.get(index)) {
            if (id.equals(g.id))
                g.count = count;
        }
    }

    /** Stores the channels of groupId, the group asked last, and has the VOD page show them (35/4). */
    public static void showChannels(List<VodChannelBean> list, String groupId, boolean restricted) {
        // Example: the page asks for group "12" and then "15". The answer for "12" arrives
        // afterwards and is dropped, because requestedGroupId is now "15".
        if (!groupId.equals(requestedGroupId))
            return;
        channels = list;
        channelsGroupId = groupId;
        channelsRestricted = restricted;
        // Posted to TalvoLio.handler with arg1 4, which the doc above says shows the channels.
        Message.obtain(TalvoLio.handler, PlayerHandler.MSG_ACTION_STARTUP, 4, 0).sendToTarget();
    }

    /** Loads the channels of a server group; a failure shows the group empty. */
    public static void loadGroup(final String groupId, final boolean isLock) {
        // Set before the request so that answers for earlier groups are rejected.
        requestedGroupId = groupId;
        // The catalogue is captured at call time, so the answer is typed for the page that asked
        // even if the page changes.
        final int index = currentGroupIndex();
        String url = BSUser.getUrl(BSUser.ApiType.VOD_CHANNELS) + groupId + "&t=" + typeCode(index);
        BSUser.get(url, new RequestCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                List<VodChannelBean> list;
                try {
                    list = JsonParser.parseList(response.body, VodChannelBean.class);
                    applyKind(list, index);
                } catch (Exception e) {
                    // Parse failures and errors both show the group empty rather than leaving the
                    // old channels.
                    list = new ArrayList<>();
                }
                showChannels(list, groupId, isLock);
            }

            @Override
            public void onError(Response<String> response) {
                showChannels(new ArrayList<>(), groupId, isLock);
            }

            @Override
            public void onCacheSuccess(Response<String> response) {
                onSuccess(response);
            }
        });
    }

    /**
     * Recently added items of the page's catalogue. show false only fetches them (once) and
     * updates the group's count; show true also shows them.
     */
    public static void loadRecent(final boolean show) {
        // Only a showing call claims the request, so a background count fetch never displaces the
        // group the page asked for.
        if (show)
            requestedGroupId = GROUP_RECENT;
        final int index = currentGroupIndex();
        List<VodChannelBean> cached = recent.get(index);
        // Each catalogue's recent list is fetched once and then served from the cache until clear.
        if (cached != null) {
            setGroupCount(index, GROUP_RECENT, cached.size());
            if (show)
                showChannels(cached, GROUP_RECENT, false);
            return;
        }
        String url = BSUser.getUrl(BSUser.ApiType.VOD_CHANNELS) + GROUP_RECENT + "&t=" + typeCode(index);
        BSUser.get(url, new RequestCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                List<VodChannelBean> list;
                try {
                    list = JsonParser.parseList(response.body, VodChannelBean.class);
                    applyKind(list, index);
                    // Cached only after a successful parse, so a failed fetch is tried again next
                    // time.
                    recent.put(index, list);
                    setGroupCount(index, GROUP_RECENT, list.size());
                } catch (Exception e) {
                    list = new ArrayList<>();
                }
                if (show)
                    showChannels(list, GROUP_RECENT, false);
                else
                    notifyGroups();
            }

            @Override
            public void onError(Response<String> response) {
                // A background fetch that fails changes nothing.
                if (show)
                    showChannels(new ArrayList<>(), GROUP_RECENT, false);
            }

            @Override
            public void onCacheSuccess(Response<String> response) {
                onSuccess(response);
            }
        });
    }

    /** My List items of the page's catalogue; show false only updates the group's count. */
    public static void loadFavorites(boolean show) {
        int index = currentGroupIndex();
        // My List items are filed by the tag type they were added with.
        int tagType = (index == 1 ? BSConfig.TagType.SERIES : BSConfig.TagType.MOVIE).ordinal();
        List<VodChannelBean> list = new ArrayList<>();
        for (VodChannelBean c : getMyList()) {
            if (c.tagType == tagType)
                list.add(c);
        }
        // The count is updated whether or not the list is shown.
        setGroupCount(index, GROUP_MY_LIST, list.size());
        if (show) {
            // Must be set before showChannels, which drops any group other than the one requested.
            requestedGroupId = GROUP_MY_LIST;
            showChannels(list, GROUP_MY_LIST, false);
        }
    }

    /** Shows the watched items of the page's catalogue, newest first. */
    public static void loadHistory() {
        int index = currentGroupIndex();
        int tagType = (index == 1 ? BSConfig.TagType.SERIES : BSConfig.TagType.MOVIE).ordinal();
        List<VodChannelBean> list = new ArrayList<>();
        if (TalvoLio.history != null) {
            // Every VOD history entry of this catalogue is listed, finished ones included, with no
            // cap.
            for (HistoryBean h : TalvoLio.history.getVodHistory()) {
                if (h.tagType != tagType)
                    continue;
                VodChannelBean c = new VodChannelBean();
                // Only id, title and poster carry over from the history entry.
                c._id = h.id;
                c.title = h.title;
                c.poster = h.poster;
                c.tagType = tagType;
                list.add(c);
            }
        }
        setGroupCount(index, GROUP_HISTORY, list.size());
        // Claims the request before showing, as loadFavorites does.
        requestedGroupId = GROUP_HISTORY;
        showChannels(list, GROUP_HISTORY, false);
    }

    /**
     * Loads the details of item id into selectedChannel (null on failure), then opens them: on the
     * dashboard (currentMenuType VOD_DETAILS) through its MSG_OPEN_DETAIL, else through the VOD
     * page (35/3).
     */
    public static void openDetails(String id) {
        BSUser.get(BSUser.getUrl(BSUser.ApiType.VOD_DETAILS) + id, new RequestCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    // A parse failure goes to the catch and leaves selectedChannel null.
                    selectedChannel = JsonParser.parseObject(response.body, VodChannelBean.class);
                    // The server leaves out the catalogue: the details keep the chosen item's (My List files by it).
                    if (currentChannel != null) {
                        selectedChannel.tagType = currentChannel.tagType;
                        selectedChannel.vodType = currentChannel.vodType;
                    }
                } catch (Exception e) {
                    // Null tells the opener that the details failed; detailsDone runs either way.
                    selectedChannel = null;
                }
                detailsDone();
            }

            @Override
            public void onError(Response<String> response) {
                selectedChannel = null;
                detailsDone();
            }

            @Override
            public void onCacheSuccess(Response<String> response) {
                onSuccess(response);
            }
        });
    }

    private static void detailsDone() {
        // The menu type decides the target at answer time, not when the request was made.
        if (TalvoLio.currentMenuType == BSConfig.MenuType.VOD_DETAILS)
            DashboardFragment.messageHandler.sendEmptyMessage(DashboardFragment.MSG_OPEN_DETAIL);
        else
            Message.obtain(TalvoLio.handler, PlayerHandler.MSG_ACTION_STARTUP, 3, 0).sendToTarget();
    }

    //region My List
    private static List<VodChannelBean> getMyList() {
        // Read from preferences once; later changes edit this list and are saved in myListChanged.
        if (myList == null) {
            myList = new ArrayList<>();
            String json = FileUtils.readString(BSConfig.myListKey);
            if (FileUtils.isNotEmptyString(json)) {
                try {
                    // Unparsable stored data leaves an empty list, which the next save overwrites.
                    myList.addAll(JSON.parseArray(json, VodChannelBean.class));
                } catch (Exception ignored) {}
            }
        }
        return myList;
    }

    public static boolean isInMyList(String id) {
        // A null id is never in the list.
        if (id == null)
            return false;
        for (VodChannelBean c : getMyList()) {
            if (id.equals(c._id))
                return true;
        }
        return false;
    }

    /** Puts channel first in My List (replacing an entry of the same id). */
    public static void addToMyList(VodChannelBean channel) {
        // removeEntry matches nothing for a null id, yet the channel is still added.
        removeEntry(channel._id);
        getMyList().add(0, channel);
        myListChanged();
    }

    public static void removeFromMyList(String id) {
        removeEntry(id);
        myListChanged();
    }

    /**
     * Does not save; both public callers go through myListChanged.
     */
    private static void removeEntry(String id) {
        for (Iterator<VodChannelBean> it = getMyList().iterator(); it.hasNext(); ) {
            if (id != null && id.equals(it.next()._id))
                it.remove();
        }
    }

    private static void myListChanged() {
        // Writes the whole list on each change.
        FileUtils.writeString(BSConfig.myListKey, JSON.toJSONString(getMyList()));
        // My List on screen shows the list as it is now.
        loadFavorites(GROUP_MY_LIST.equals(channelsGroupId));
        // Refreshes the group list so the My List count shown is current.
        notifyGroups();
    }
    //endregion

    /** Refreshes the group list of a VOD page on screen (35/5); other pages are left alone. */
    private static void notifyGroups() {
        // Only a movies or series page receives it; other screens get nothing.
        if (TalvoLio.isVodShown() || TalvoLio.isSeriesShown())
            Message.obtain(TalvoLio.handler, PlayerHandler.MSG_ACTION_STARTUP, 5, 0).sendToTarget();
    }
}
