/*
 * Gathers constants shared across the app: page indexes, preference keys, cache ages, name
 * suffixes, sentinel and group ids, enums whose ordinals are stored in beans, the error codes and
 * a page-visibility holder. Several names alias one value, so comparisons treat them alike.
 */
package org.talvolio.android.bs;

/**
 * App-wide keys, ids and enums.
 */
public class BSConfig {

    /*
     * Page order of TalvoLio's ViewPager2 (AppConstants.startPage and playerPage use the same order):
     * 0 user page (UserFragment: login / account), 1 dashboard, 2 live, 3 movies, 4 series,
     * 5 history, 6 apps.
     */
    public static final int userPage = 0;
    /**
     * homePage and loginPage both equal userPage, so going home or to login lands on index 0.
     */
    public static final int homePage = userPage;
    public static final int loginPage = userPage;
    public static final int dashboardPage = 1;
    public static final int LIVE_PAGE = 2;
    public static final int moviesPage = 3;
    public static final int seriesPage = 4;
    public static final int historyPage = 5;
    public static final int appsPage = 6;

    /** Preference keys. */
    public static final String userKey = "user";
    public static final String passKey = "pass";
    public static final String pinCodeKey = "pin_code";
    public static final String CHANNEL_CACHE_KEY = "channels_cache";
    public static final String TIME_CACHE_KEY = "channels_cache_time";
    public static final String epgCacheKey = "epg_cache";
    public static final String epgTimestampKey = "epg_cache_time";
    public static final String PREF_CHANNEL_NAME = "last_channel_name";
    public static final String PREF_GROUP_ID = "last_group_id";
    public static final String PREF_RESOLUTION = "last_resolution";
    public static final String historyKey = "history";
    public static final String myListKey = "vod_my_list";

    /** Stored channel list and EPG are reused while younger than these ages. */
    public static final long CACHE_TTL_MS = 60 * 60 * 1000L;
    public static final long epgCacheMaxAge = 60 * 60 * 1000L;

    /**
     * Resolution suffixes of channel names, best first: channels whose names differ only by one of
     * them are merged into one channel with several sources.
     */
    public static final String[] RESOLUTIONS = {"FHD", "HD", "SD"};

    /** "No channel" and "no stored id"; equal, as LiveFragment compares one with the other. */
    public static final int NO_CHANNEL_ID = -1;
    public static final int NO_ID = NO_CHANNEL_ID;

    /**
     * Built-in live groups. Negative, so they never meet the ids of tag groups, and not -1, so a
     * stored group id is never taken for NO_ID.
     */
    public static final int GROUP_WATCHED = -2;
    public static final int GROUP_FAVORITES = -3;
    public static final int GROUP_ALL = -4;
    public static final int GROUP_PLAYBACK = -5;
    public static final int GROUP_SEARCH = -6;
    /**
     * These alias the GROUP_* values, so either spelling compares equal; for example,
     * HISTORY_GROUP_ID == GROUP_WATCHED == -2.
     */
    public static final int HISTORY_GROUP_ID = GROUP_WATCHED;
    public static final int FAVORITE_GROUP_ID = GROUP_FAVORITES;
    public static final int SEARCH_GROUP_ID = GROUP_SEARCH;

    /** HistoryBean.groupType values (ordinal). */
    public enum GroupType {
        /**
         * Ordinals are stored in HistoryBean.groupType (WATCHED 0, FAVORITE 1, VOD 2), so
         * reordering or inserting constants changes what stored entries mean.
         */
        WATCHED, FAVORITE, VOD
    }

    /** Where the user is: the four live columns, the VOD grid, a detail dialog, the dashboard. */
    public enum MenuType {
        GROUPS, CHANNELS, EPG, DATES, VOD, VOD_DETAILS, DASHBOARD
    }

    /** What a play request carries: a live channel, a VOD item or a past EPG programme. */
    public enum VideoType {
        LIVE, VOD, PLAYBACK
    }

    /** A VOD item is a single film or has episodes. */
    public enum VodType {
        /**
         * Ordinal stored in VodChannelBean.vodType: MOVIE 0, SERIES 1.
         */
        MOVIE, SERIES
    }

    /** Catalogue of a VOD item: movies, series or shows (search type 1, 2, 3). */
    public enum TagType {
        /**
         * The search type is the ordinal plus one; for example, SHOW is ordinal 2 and search type
         * 3.
         */
        MOVIE, SERIES, SHOW
    }

    public enum PageType {
        HOME, LIVE, SETTINGS
    }

    /** Errors shown to the user; code is the number on screen. */
    public enum APP_ERR {
        /**
         * Each constant gets its code from the constructor, so the shown numbers do not depend on
         * declaration order.
         */
        SERVICE_ERROR(100),
        LOGIN_FAILED(101),
        AUTH_FAILED(102),
        ACCOUNT_FAILED(103),
        PROFILE_FAILED(104),
        NO_PROFILE(105),
        CHANNELS_FAILED(106),
        PLAYBACK_FAILED(107),
        STARTUP_FAILED(108),
        /** The account's expiry date has passed (TalvoLio.handleExpired). */
        EXPIRED(109),
        SERVER_ERROR(500);

        public final int code;

        APP_ERR(int code) {
            this.code = code;
        }
    }

    /** Which page shows and whether the menu and the player are visible. */
    public static class PageConfig {
        public int page;
        public boolean menuVisible;
        public boolean playerVisible;

        public PageConfig(int page, boolean menuVisible, boolean playerVisible) {
            this.page = page;
            this.menuVisible = menuVisible;
            this.playerVisible = playerVisible;
        }
    }

    /** The login page alone: no menu, no player. */
    public static PageConfig loginConfig() {
        return new PageConfig(loginPage, false, false);
    }
}
