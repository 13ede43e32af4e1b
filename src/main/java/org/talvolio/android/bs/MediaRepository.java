/*
 * Builds the dashboard rows from three sources. fetchRemoteData first loads the profiles, and only
 * when that succeeds does fetchRows send one request per server category at once. Each answer
 * stores its row in the shared static map or sets failed, then calls rowDone. rowDone counts down
 * pending and, on the last answer, posts the outcome to TalvoLio.handler. Rows are never cleared:
 * a later fetch overwrites the categories it receives and keeps the rest.
 */
package org.talvolio.android.bs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.auth.LiveFragment;
import app.player.AppConstants;
import app.player.PlayerHandler;
import callback.RequestCallback;
import http.Response;
import json.JsonParser;
import profile.ProfileManager;

import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.HistoryBean;
import org.talvolio.android.beans.tmdb.TMediaBean;

/**
 * The dashboard's rows: the server's rows per category (AppConstants.categoryTitles), rows built
 * from the live channel list, and "Continue assistindo" from the VOD history.
 */
public class MediaRepository {

    /** Server rows by category index, filled by fetchRemoteData. */
    private static final HashMap<Integer, List<TMediaBean>> rows = new HashMap<>();

    /** Requests of the running fetchRemoteData still unanswered, and whether one failed. */
    private static int pending = 0;
    private static boolean failed = false;

    /** Up to 10 VOD items started and not finished, newest first; never null. */
    public static List<TMediaBean> getHistoryMovies() {
        // Returns an empty list while TalvoLio.history is unset.
        List<TMediaBean> list = new ArrayList<>();
        if (TalvoLio.history == null)
            return list;
        for (HistoryBean h : TalvoLio.history.getVodHistory()) {
            // Items watched to 95% count as finished.
            if (h.duration <= 0 || h.position <= 0 || h.position * 100 >= h.duration * 95)
                continue;
            TMediaBean media = new TMediaBean();
            media.ID = h.id;
            media.TT = h.title;
            media.PP = h.poster;
            media.BP = "";
            // Series entries get TP 2; every other tag type gets 1.
            media.TP = (h.tagType == BSConfig.TagType.SERIES.ordinal()) ? 2 : 1;
            // Integer division, done after the 95% check, so the value is 1 to 94. Example:
            // position 500 of duration 1000 gives 50; position 950 would have been skipped, since
            // 95000 >= 95000.
            media.progressPercent = (int) (h.position * 100 / h.duration);
            list.add(media);
            // Only kept items count toward the 10; skipped finished items do not.
            if (list.size() == 10)
                break;
        }
        return list;
    }

    /** The row of category i, or null when the server gave none. */
    public static List<TMediaBean> getListByCategory(int i) {
        // These two categories come from the live screen, not the server, which is why fetchRows
        // skips them.
        if (i == AppConstants.CATEGORY_FEATURED_LIVE)
            return LiveFragment.getFeaturedMedia();
        if (i == AppConstants.CATEGORY_FAVORITE_LIVE)
            return LiveFragment.getFavoriteHistoryMedia();
        // Null for any category with no successful answer yet.
        return rows.get(i);
    }

    /**
     * Loads the profiles, then the server's dashboard rows. Ends in message 21 to TalvoLio.handler
     * when all arrived, 22 when one failed.
     */
    public static void fetchRemoteData() {
        // If the profiles fail, the second runnable posts the retry message and no rows are
        // requested.
        ProfileManager.getInstance().fetch(new Runnable() {
            @Override
            public void run() {
                fetchRows();
            }
        }, new Runnable() {
            @Override
            public void run() {
                TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_PROFILES_RETRY);
            }
        });
    }

    private static void fetchRows() {
        // Reset before counting so an earlier fetch's failure does not carry over.
        failed = false;
        pending = 0;
        for (int i = 0; i < AppConstants.categoryTitles.length; i++) {
            if (i == AppConstants.CATEGORY_FEATURED_LIVE || i == AppConstants.CATEGORY_FAVORITE_LIVE)
                continue;
            pending++;
            final int category = i;
            BSUser.get(BSUser.getUrl(BSUser.ApiType.DASHBOARD) + category, new RequestCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    try {
                        // A parse failure marks the fetch failed but still counts as an answer, so
                        // the final message is still sent.
                        rows.put(category, JsonParser.parseList(response.body, TMediaBean.class));
                    } catch (Exception e) {
                        failed = true;
                    }
                    rowDone();
                }

                @Override
                public void onError(Response<String> response) {
                    failed = true;
                    rowDone();
                }

                @Override
                public void onCacheSuccess(Response<String> response) {
                    onSuccess(response);
                }
            });
        }
    }

    private static void rowDone() {
        // Example: with five server categories, pending starts at 5, and only the fifth answer
        // reaches 0 and sends select-profile, or retry if any answer failed. If every category is
        // a live one, no request is made and nothing is sent.
        if (--pending > 0)
            return;
        TalvoLio.handler.sendEmptyMessage(failed ? PlayerHandler.MSG_ACTION_PROFILES_RETRY : PlayerHandler.MSG_ACTION_SELECT_PROFILE);
    }
}
