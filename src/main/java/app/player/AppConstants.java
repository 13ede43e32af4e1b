/*
 * Static fields shared across the app; every component reads and writes them directly, with no
 * locking. Several fields copy another field's value when the class is first loaded.
 */
package app.player;

import org.talvolio.android.bs.BSConfig;

/**
 * App-wide settings and the counters the load stages share.
 */
public class AppConstants {

    /** The app's version code (the manifest's); the load stages run only for 2023. */
    public static int versionCode = 2023;
    /**
     * These copies are taken when the class loads, so changing versionCode later leaves
     * releaseCode and buildVariant at their first value.
     */
    public static int releaseCode = versionCode;
    public static int buildVariant = versionCode;

    /** Retry budget shared by the load stages (PlayerHandler): at most maxRetryCount-1 retries. */
    public static int retryCount = 0;
    public static int maxRetryCount = 3;
    /**
     * Copied when the class loads, so a later change to maxRetryCount does not move retryLimit or
     * epgRetryLimit.
     */
    public static int retryLimit = maxRetryCount;
    public static int retryDelayMs = 1000;
    public static int epgRetryCount = 0;
    public static int epgRetryLimit = maxRetryCount;

    /** Page order: see BSConfig. The main layout opens on startPage. */
    public static int startPage = BSConfig.dashboardPage;
    /** The page behind the full-screen player (message 121, sent by the live page). */
    public static int playerPage = BSConfig.LIVE_PAGE;

    /** Player kinds: android.widget.VideoView (the default, 0) or any other value for ExoPlayer. */
    public static final int videoViewPlayerType = 0;
    public static int playerType = videoViewPlayerType;
    /** Action applied when the player starts (TalvoLio.applyAction); 0 is none. */
    public static int pendingAction = 0;

    public static boolean offlineMode = false;
    public static boolean skipEpgDownload = false;
    public static boolean remoteFetchEnabled = true;
    public static boolean playbackEnabled = true;
    public static boolean historyEnabled = true;
    public static boolean hideSecondaryButton = false;
    public static boolean tvMode = true;
    public static boolean epgDescending = false;
    /**
     * This is a load-time copy of epgDescending and does not follow later changes to it.
     */
    public static boolean reverseEpgOrder = epgDescending;

    public static int maxVodColumns = 6;
    public static int appsGridColumns = 5;
    public static int seekNoticeDuration = 3000;
    public static String defaultPinCode = "0000";

    /**
     * Dashboard rows after "Continue assistindo". Rows 9 and 11 come from the live channel list
     * (featured group, live favourites); the others from the server (MediaRepository).
     */
    public static String[] categoryTitles = {
            "Top 10 da semana",
            "Lançamentos",
            "Filmes em alta",
            "Séries em alta",
            "Ação e aventura",
            "Comédia",
            "Drama",
            "Terror e suspense",
            "Infantil",
            "Canais em destaque",
            "Documentários",
            "Canais favoritos"
    };
    /**
     * These are zero-based indexes into categoryTitles: 9 is "Canais em destaque" and 11 is
     * "Canais favoritos". Reordering the array means updating these constants as well.
     */
    public static final int CATEGORY_FEATURED_LIVE = 9;
    public static final int CATEGORY_FAVORITE_LIVE = 11;
}
