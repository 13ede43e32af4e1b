/*
 * Runs the single screen of the app. onCreate finds every view, builds the seven page fragments up
 * front and hands them to a ViewPager2. It then creates one PlayerHandler on the main looper and
 * posts the init message. From then on PlayerHandler drives the flow by calling the public methods
 * here, which switch layouts, the menu, overlays and the player surface. Static fields (handler,
 * viewPager, videoView, exoPlayer, ready, mainShown and the flags) are shared with the pages,
 * Startup and other classes, which reach the activity through handler.activity, so the static
 * helpers assume onCreate has already run.
 */
package org.talvolio.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.exoplayer2.ExoPlayer;
import com.newbraz.p2p.R;

import java.io.File;

import app.auth.AppsFragment;
import app.auth.BaseKeyFragment;
import app.auth.DashboardFragment;
import app.auth.HistoryFragment;
import app.auth.LiveFragment;
import app.auth.UserFragment;
import app.auth.VodFragment;
import app.player.AppConstants;
import app.player.PlayerHandler;
import callback.RequestCallback;
import http.Response;
import json.JsonParser;
import profile.ProfileManager;
import util.FileUtils;

import org.talvolio.android.beans.AuthInfo;
import org.talvolio.android.bs.BSConfig;
import org.talvolio.android.bs.BSUser;
import org.talvolio.android.bs.ChannelRepository;
import org.talvolio.android.bs.EpgCache;
import org.talvolio.android.bs.HistoryManager;
import org.talvolio.android.bs.PlaybackRepository;
import org.talvolio.android.bs.VodManager;

/**
 * The launcher activity. It builds the main layout (player behind, menu and pages in front,
 * overlays above), the seven pages in the order of BSConfig and the one PlayerHandler on the main
 * looper, then sends MSG_ACTION_INIT; PlayerHandler drives everything else through the members
 * below. The start runs login (11), authorize (13), login done (17), profiles (20/21), channels
 * (26), playback list (30) and the startup steps (35) up to showMain.
 */
public class TalvoLio extends FragmentActivity
{
    /** The one PlayerHandler; handler and mainHandler are the same object. */
    public static PlayerHandler handler;
    /**
     * Both are set in onCreate to the same PlayerHandler and are null before that. Reassigning one
     * does not update the other.
     */
    public static PlayerHandler mainHandler;

    public static ViewPager2 viewPager;
    public static VideoView videoView;
    /** Player of the ExoPlayer player type; created on first use. */
    public static ExoPlayer exoPlayer;
    /**
     * Read again in onCreate, so the value of AppConstants.playerType at activity creation decides
     * whether videoView or exoSurface is the player view everywhere below.
     */
    public static int playerType = AppConstants.playerType;

    /** The user page (login form and user tab). */
    public static UserFragment homeFragment;

    /** The history store, under both names its callers use. */
    public static HistoryManager history = new HistoryManager();
    /**
     * Both names hold the same instance only as long as neither is reassigned.
     */
    public static HistoryManager historyManager = history;

    /** The pages are on screen above the player (false while the player fills the screen). */
    public static boolean mainShown = false;
    /** The start has reached the main view; cleared by initialize and by an expiry. */
    public static boolean ready = false;
    /**
     * Read by Startup.proceed: when set, its next call clears the flag and loads the EPG instead
     * of going on.
     */
    public static boolean forceReload = false;
    public static boolean restrictedUnlocked = false;
    public static boolean pinUnlocked = false;
    public static boolean suppressEpgNotice = false;
    public static boolean replayRequired = false;
    /** 0 a live channel plays, 1 a programme played back from the EPG (set by LiveFragment). */
    public static int playbackMode = 0;
    public static BSConfig.MenuType currentMenuType;

    public View mainLayout;
    public View loginLayout;
    public View menuLayout;
    public View loadingView;
    public ProgressBar progressBar;
    public TextView watermarkView;
    public View controlsLayout;
    public TextView controlsTitle;
    public TextView positionView;
    public TextView overlayView;
    public TextView epgView;
    public TextView infoView;
    public TextView noticeView;
    public TextView errorView;
    public SurfaceView exoSurface;
    public ViewGroup rootLayout;

    public CompoundButton primaryButton;
    public CompoundButton secondaryButton;
    public CompoundButton menuButton;
    public CompoundButton vodButton;
    public CompoundButton liveButton;
    public CompoundButton moviesButton;
    public CompoundButton seriesButton;
    public CompoundButton showsButton;
    public CompoundButton[] menuButtons;

    /** The pages, indexed by their BSConfig page number. */
    public BaseKeyFragment[] pages;
    public LiveFragment liveFragment;
    public VodFragment vodFragment;
    public VodFragment seriesFragment;

    public PlayerHandler playerHandler;
    public PlayerFragment playerFragment;
    public Startup startup;
    public AccountClient accountClient;
    public ChannelRepository channelRepository;
    public PlaybackRepository playbackRepository;
    public EpgCache epgCache;
    public File storageDir;

    public String infoText = "";
    /** System.nanoTime() at which the overlay hides (message 84 sets it). */
    public long overlayHideTime = 0;

    /**
     * Re-posts itself until overlayHideTime has passed, so moving that deadline later extends the
     * overlay without reposting. Example: 1,500,000 ns left gives 1500000 / 1000000 = 1, plus 1,
     * for a 2 ms delay. The added millisecond keeps the integer truncation from waking it just
     * before the deadline.
     */
    public final Runnable overlayTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            // System.nanoTime is monotonic, so a change of the wall clock does not shorten or
            // extend the overlay.
            long left = overlayHideTime - System.nanoTime();
            if (left > 0)
                playerHandler.postDelayed(this, left / 1000000L + 1);
            else
            {
                overlayView.setVisibility(View.GONE);
                epgView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Only one is ever pending, because showNotice removes it before posting, so the most recent
     * notice's duration wins.
     */
    public final Runnable noticeTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            noticeView.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Every start builds its pages anew, so the pages of an earlier instance are not restored.
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        rootLayout = findViewById(R.id.main_root);
        videoView = findViewById(R.id.video_view);
        exoSurface = findViewById(R.id.exo_surface);
        mainLayout = findViewById(R.id.main_layout);
        loginLayout = findViewById(R.id.login_layout);
        menuLayout = findViewById(R.id.menu_layout);
        loadingView = findViewById(R.id.loading_view);
        progressBar = findViewById(R.id.progress_bar);
        watermarkView = findViewById(R.id.watermark_view);
        controlsLayout = findViewById(R.id.controls_layout);
        controlsTitle = findViewById(R.id.controls_title);
        positionView = findViewById(R.id.position_view);
        overlayView = findViewById(R.id.overlay_view);
        epgView = findViewById(R.id.epg_view);
        infoView = findViewById(R.id.info_view);
        noticeView = findViewById(R.id.notice_view);
        errorView = findViewById(R.id.error_view);

        primaryButton = findViewById(R.id.primary_button);
        secondaryButton = findViewById(R.id.secondary_button);
        menuButton = findViewById(R.id.menu_button);
        vodButton = findViewById(R.id.vod_button);
        liveButton = findViewById(R.id.live_button);
        moviesButton = findViewById(R.id.movies_button);
        seriesButton = findViewById(R.id.series_button);
        showsButton = findViewById(R.id.shows_button);
        // The order matters: firstMenuButton takes the first visible button in this order as the
        // focus fallback.
        menuButtons = new CompoundButton[]{primaryButton, liveButton, vodButton, moviesButton,
                seriesButton, showsButton, secondaryButton, menuButton};
        View.OnClickListener menuClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openPage((CompoundButton) v);
            }
        };
        for (CompoundButton button : menuButtons)
            button.setOnClickListener(menuClick);

        storageDir = getFilesDir();
        playerType = AppConstants.playerType;
        // Bound to the main looper, so every message and posted Runnable runs on the UI thread and
        // may touch the views directly.
        playerHandler = new PlayerHandler(this, Looper.getMainLooper());
        handler = playerHandler;
        mainHandler = playerHandler;
        playerFragment = new PlayerFragment(this);
        startup = new Startup(this);
        accountClient = new AccountClient();

        // The pages are made here, not when the pager first shows them, because their static
        // handlers must exist before the start flow sends them messages.
        homeFragment = new UserFragment();
        liveFragment = new LiveFragment();
        vodFragment = new VodFragment();
        seriesFragment = new VodFragment();
        // The array order must match the BSConfig page numbers, because pages[page], buttonFor and
        // pageFor all index by them. For example, liveFragment must sit at LIVE_PAGE.
        pages = new BaseKeyFragment[]{homeFragment, new DashboardFragment(), liveFragment,
                vodFragment, seriesFragment, new HistoryFragment(), new AppsFragment()};

        viewPager = findViewById(R.id.view_pager);
        // The pager keeps no saved state, in line with onCreate ignoring savedInstanceState.
        viewPager.setSaveEnabled(false);
        // Swipes are off, so pages change only through setCurrentItem calls in this class.
        viewPager.setUserInputEnabled(false);
        // With seven pages the limit is six, which keeps every page attached at once, so each
        // page's views and handler exist whichever page is current.
        viewPager.setOffscreenPageLimit(pages.length - 1);
        viewPager.setAdapter(new FragmentStateAdapter(this)
        {
            @NonNull
            @Override
            public Fragment createFragment(int position)
            {
                // Hands out the prebuilt instances, so the static references such as homeFragment
                // and the fields here point at the fragments actually attached.
                return pages[position];
            }

            @Override
            public int getItemCount()
            {
                return pages.length;
            }
        });
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
        {
            @Override
            public void onPageSelected(int position)
            {
                onPageShown(position);
            }
        });
        // Each time any page's view is created, the focus blocking is applied again, so a
        // late-created page cannot take the focus from the current one. The false flag keeps
        // nested child fragments out of the callback.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks()
        {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle state)
            {
                setPageFocus(viewPager.getCurrentItem());
            }
        }, false);

        // Posted rather than called, so initialize runs after onCreate returns and the pages have
        // started attaching.
        handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_INIT);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        playerFragment.savePosition();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Drops every pending message and Runnable on the shared handler, including overlayTimeout
        // and noticeTimeout, so none of them runs against this destroyed activity's views.
        playerHandler.removeCallbacksAndMessages(null);
        if (exoPlayer != null)
        {
            exoPlayer.release();
            // Cleared so that the next use creates a fresh player instead of touching a released
            // one.
            exoPlayer = null;
        }
    }

    //region start flow

    /**
     * Message 7: the login page alone with the loading view, then the login (11).
     */
    public void initialize()
    {
        // Clearing ready makes the next showMain count as the first one, which moves the focus to
        // the menu and lists the live groups.
        AppConstants.retryCount = 0;
        ready = false;
        mainShown = false;
        applyConfig(BSConfig.loginConfig());
        mainLayout.setVisibility(View.VISIBLE);
        loginLayout.setVisibility(View.VISIBLE);
        setLoadingVisibility(View.VISIBLE);
        handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_LOGIN);
    }

    /**
     * Message 11 with a stored account: api/login. An answer is the account's AuthInfo and leads
     * to the authorization (13); a refusal or a broken exchange to the retry (12).
     */
    public static void login(TalvoLio activity)
    {
        signIn(BSUser.ApiType.LOGIN, PlayerHandler.MSG_ACTION_AUTHORIZE, PlayerHandler.MSG_ACTION_PLAY_ALT);
    }

    /**
     * Message 13: api/authorize. An answer is the AuthInfo the app runs with and leads to login
     * done (17); a refusal or a broken exchange to the retry (14).
     */
    public static void authorize(TalvoLio activity)
    {
        signIn(BSUser.ApiType.AUTHORIZE, PlayerHandler.MSG_ACTION_LOGIN_DONE, PlayerHandler.MSG_ACTION_SWITCH);
    }

    /**
     * Asks the sign-in call type with the stored user and password. On an answer it reads the
     * AuthInfo into BSUser.authInfo and sends doneMsg, otherwise failMsg.
     */
    public static void signIn(BSUser.ApiType type, final int doneMsg, final int failMsg)
    {
        // The stored user and password are URL-encoded, so spaces and & cannot split the query;
        // for example "a b&c" becomes "a%20b%26c". A value never stored is sent as an empty
        // string.
        String url = BSUser.getUrl(type)
                + "?user=" + Uri.encode(FileUtils.readString(BSConfig.userKey, ""))
                + "&password=" + Uri.encode(FileUtils.readString(BSConfig.passKey, ""));
        BSUser.get(url, new RequestCallback()
        {
            @Override
            public void onSuccess(Response<String> response)
            {
                AuthInfo info;
                // A body that fails to parse is handled like a refusal. BSUser.authInfo then keeps
                // whatever it held before, and failMsg is sent.
                try
                {
                    info = JsonParser.parseObject(response.body, AuthInfo.class);
                }
                catch (Exception e)
                {
                    info = null;
                }
                if (info == null)
                {
                    handler.sendEmptyMessage(failMsg);
                    return;
                }
                // Set only from a parsed answer, and the retry counter is cleared, so the next
                // stage starts its retries from zero.
                BSUser.authInfo = info;
                AppConstants.retryCount = 0;
                handler.sendEmptyMessage(doneMsg);
            }

            @Override
            public void onError(Response<String> response)
            {
                handler.sendEmptyMessage(failMsg);
            }

            @Override
            public void onCacheSuccess(Response<String> response)
            {
                onSuccess(response);
            }
        });
    }

    /**
     * Message 17: the player fills the screen behind the pages.
     */
    public void setupLiveLayout()
    {
        // Null bounds make the player fill the whole root layout.
        setPlayerBounds(null);
        showPlayer();
    }

    /**
     * Message 17: the login header gives way to the menu, whose buttons follow the pages.
     */
    public void setupTabs()
    {
        loginLayout.setVisibility(View.GONE);
        menuLayout.setVisibility(View.VISIBLE);
        checkMenu(AppConstants.startPage);
    }

    /**
     * Message 20: forgets the profile selected before; the profiles come with
     * MediaRepository.fetchRemoteData and message 21 selects one.
     */
    public void prepareProfiles()
    {
        // Empty identifiers clear the selection, so the profile answer decides anew which profile
        // message 21 picks.
        ProfileManager.getInstance().select("", "");
    }

    public void clearChannels()
    {
        ChannelRepository.clearCache();
    }

    /**
     * Message 46: rebuilds the watched and favourite groups from the history store.
     */
    public void refreshChannels()
    {
        ChannelRepository.refreshWatchedGroup();
        ChannelRepository.refreshFavoritesGroup();
    }

    /**
     * Message 40: the EPG; its end sends message 35 (arg1 1) or 31.
     */
    public void loadEpg()
    {
        // Created once and then reused by every later EPG load.
        if (epgCache == null)
            epgCache = new EpgCache();
        epgCache.fetchEpg();
    }

    /**
     * Message 45: an account whose expiry date has passed, or has none that can be read, goes to
     * the expired path (410).
     */
    public void checkExpiry()
    {
        AuthInfo auth = BSUser.authInfo;
        // Does nothing while no account is signed in.
        if (auth != null && hasExpired(auth))
            handler.sendEmptyMessage(PlayerHandler.MSG_ERR_GONE);
    }

    public static boolean hasExpired(AuthInfo auth)
    {
        long expireTime = auth.getExpireTimeMs();
        // A zero expiry counts as expired, and so does an expiry equal to now. Example: expireTime
        // 0 returns true, and expireTime == currentTimeMillis() also returns true.
        return expireTime == 0 || expireTime <= System.currentTimeMillis();
    }

    /**
     * Message 410: the start stops where it is, the player stops and the login page shows the
     * expired error. BSUser.authInfo stays (the stages still under way read it); its date keeps
     * the main view from showing again.
     */
    public void handleExpired()
    {
        int[] stages = {PlayerHandler.MSG_ACTION_LOAD_PROFILES, PlayerHandler.MSG_ACTION_SELECT_PROFILE,
                PlayerHandler.MSG_ACTION_PROFILES_RETRY, PlayerHandler.MSG_ACTION_LOAD_CHANNELS,
                PlayerHandler.MSG_ACTION_CHANNELS_RETRY, PlayerHandler.MSG_ACTION_LOAD_PLAYBACK,
                PlayerHandler.MSG_ACTION_PLAYBACK_RETRY, PlayerHandler.MSG_ACTION_STARTUP,
                PlayerHandler.MSG_ACTION_LOAD_EPG};
        // Only messages still queued are removed. A request already under way can still send its
        // stage message later, which is why Startup.proceed and showMain check the expiry
        // themselves.
        for (int what : stages)
            handler.removeMessages(what);
        playerFragment.reset();
        ready = false;
        mainShown = false;
        applyConfig(BSConfig.loginConfig());
        mainLayout.setVisibility(View.VISIBLE);
        loginLayout.setVisibility(View.VISIBLE);
        setControlsVisible(false);
        // The loading view is hidden before the error is shown, because making it visible would
        // hide errorView again.
        setLoadingVisibility(View.GONE);
        showError(BSConfig.APP_ERR.EXPIRED.code);
        if (homeFragment != null)
            homeFragment.selectTab(UserFragment.TAB_FIRST);
    }

    /**
     * Message 35 (arg1 0), or the last start step: the pages above the player, without the
     * loading view; the first time the focus goes to the menu. Nothing shows without a
     * signed-in account that has not expired.
     */
    public void showMain()
    {
        if (BSUser.authInfo == null || hasExpired(BSUser.authInfo))
            return;
        // Example: after initialize ready is false, so the first call here sets first = true.
        // Later calls from page changes or reloads only refresh the layout and menu.
        boolean first = !ready;
        ready = true;
        mainShown = true;
        mainLayout.setVisibility(View.VISIBLE);
        loginLayout.setVisibility(View.GONE);
        menuLayout.setVisibility(View.VISIBLE);
        setControlsVisible(false);
        setLoadingVisibility(View.GONE);
        // The menu follows whichever page the start left current, often the login configuration's
        // page.
        checkMenu(viewPager.getCurrentItem());
        if (first)
        {
            focusMenu();
            // The EPG may have told the live page before the start was ready: list its groups now.
            LiveFragment.handler.sendEmptyMessage(LiveFragment.MSG_LOAD_GROUPS);
        }
    }

    /**
     * Message 9999: the activity starts again from scratch.
     */
    public void restart()
    {
        // The new instance rebuilds everything in onCreate, including a new handler, which
        // replaces the static one.
        startActivity(new Intent(this, TalvoLio.class));
        finish();
    }

    public static void quit()
    {
        // Reaches the activity through the static handler and does nothing before the first
        // onCreate.
        if (handler != null)
            handler.activity.finish();
    }

    /**
     * Message 402: back on the login page with the stored password and the account dropped.
     */
    public void resetLogin()
    {
        BSUser.authInfo = null;
        ready = false;
        // The stored password is emptied, so the next signIn sends an empty password until the
        // user enters one again.
        FileUtils.putString(BSConfig.passKey, "");
        if (homeFragment != null)
            homeFragment.selectTab(UserFragment.TAB_FIRST);
    }

    public void applyConfig(BSConfig.PageConfig config)
    {
        // The switch is not animated. hidePlayer also stops playback, so a configuration without
        // the player ends whatever was playing.
        viewPager.setCurrentItem(config.page, false);
        menuLayout.setVisibility(config.menuVisible ? View.VISIBLE : View.GONE);
        if (config.playerVisible)
            showPlayer();
        else
            hidePlayer();
    }

    /**
     * Message 18: the device settings.
     */
    public void openSettings()
    {
        startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
    }

    public static boolean isReady()
    {
        return ready;
    }

    //endregion

    //region pages and menu

    public static boolean isLiveShown()
    {
        // False until onCreate has set viewPager.
        return viewPager != null && viewPager.getCurrentItem() == BSConfig.LIVE_PAGE;
    }

    public static boolean isVodShown()
    {
        return viewPager != null && viewPager.getCurrentItem() == BSConfig.moviesPage;
    }

    public static boolean isSeriesShown()
    {
        return viewPager != null && viewPager.getCurrentItem() == BSConfig.seriesPage;
    }

    /** VOD catalogue of the page on screen, as VodFragment's search asks it: movies. */
    public static boolean isMovieCatalogue()
    {
        return isVodShown();
    }

    /** Series: the series page opened other than by the shows button. */
    public static boolean isSeriesCatalogue()
    {
        // handler.activity is read only after isSeriesShown is true, which needs viewPager and
        // therefore a completed onCreate.
        return isSeriesShown() && !handler.activity.showsButton.isChecked();
    }

    /** Shows: the series page opened by the shows button. */
    public static boolean isShowCatalogue()
    {
        return isSeriesShown() && handler.activity.showsButton.isChecked();
    }

    /** The menu is shown and holds the focus. */
    public static boolean isMenuOpen()
    {
        if (handler == null)
            return false;
        View menu = handler.activity.menuLayout;
        // hasFocus is also true when a button inside the menu holds the focus.
        return menu.getVisibility() == View.VISIBLE && menu.hasFocus();
    }

    /**
     * Focus to the menu button of the page on screen (or the first button shown); nothing while
     * the menu is hidden, as before the sign-in.
     */
    public static void focusMenu()
    {
        if (handler == null)
            return;
        TalvoLio activity = handler.activity;
        if (activity.menuLayout.getVisibility() != View.VISIBLE)
            return;
        // Falls back to the first visible menu button when the current page has no button (the
        // user page) or its button is hidden.
        CompoundButton button = activity.buttonFor(viewPager.getCurrentItem());
        if (button == null || button.getVisibility() != View.VISIBLE)
            button = activity.firstMenuButton();
        if (button != null)
        {
            button.requestFocus();
            // requestFocusFromTouch also takes the focus while the device is in touch mode, where
            // requestFocus alone may be refused.
            button.requestFocusFromTouch();
        }
    }

    /** The button of page, or null for the user page, which has none. */
    public CompoundButton buttonFor(int page)
    {
        // Movies and series each have two buttons. For movies, the button the layout shows is
        // returned. For series, the shows button is returned only while it is checked, which is
        // why openPage sets that check first.
        switch (page)
        {
            case BSConfig.dashboardPage:
                return primaryButton;
            case BSConfig.LIVE_PAGE:
                return liveButton;
            case BSConfig.moviesPage:
                return moviesButton.getVisibility() == View.VISIBLE ? moviesButton : vodButton;
            case BSConfig.seriesPage:
                return showsButton.isChecked() ? showsButton : seriesButton;
            case BSConfig.historyPage:
                return secondaryButton;
            case BSConfig.appsPage:
                return menuButton;
            default:
                return null;
        }
    }

    public int pageFor(CompoundButton button)
    {
        if (button == primaryButton)
            return BSConfig.dashboardPage;
        if (button == liveButton)
            return BSConfig.LIVE_PAGE;
        if (button == vodButton || button == moviesButton)
            return BSConfig.moviesPage;
        if (button == seriesButton || button == showsButton)
            return BSConfig.seriesPage;
        if (button == secondaryButton)
            return BSConfig.historyPage;
        // Any button not listed above, the menu button included, opens the apps page.
        return BSConfig.appsPage;
    }

    public CompoundButton firstMenuButton()
    {
        for (CompoundButton button : menuButtons)
            if (button.getVisibility() == View.VISIBLE)
                return button;
        return null;
    }

    /** Only the button of page is checked. */
    public void checkMenu(int page)
    {
        // A page without a button, such as the user page, yields null here, so every button ends
        // unchecked.
        CompoundButton target = buttonFor(page);
        for (CompoundButton button : menuButtons)
            button.setChecked(button == target);
    }

    /** A menu button was pressed: its page shows and takes the focus. */
    public void openPage(CompoundButton button)
    {
        // The shows button and the series button share the series page; the pressed one stays checked.
        showsButton.setChecked(button == showsButton);
        // pageFor and checkMenu run after the shows check is set. Example: pressing seriesButton
        // unchecks showsButton, so buttonFor(seriesPage) returns seriesButton.
        int page = pageFor(button);
        selectPage(page);
        // Called here as well because selecting the page already on screen triggers no page
        // change, so onPageShown does not run.
        checkMenu(page);
        // A page whose view is not created yet gets no focus request; it takes its focus through
        // setPageFocus once its view exists.
        if (pages[page].getView() != null)
            pages[page].requestInitialFocus();
    }

    /**
     * Only the page on screen takes the focus. The others stay attached, so their handlers work
     * (a load that ends there may ask for the focus), but their views are blocked.
     */
    public void setPageFocus(int position)
    {
        // Only root views that are ViewGroups can block their children; any other root view is
        // left as it is.
        for (int i = 0; i < pages.length; i++)
            if (pages[i].getView() instanceof ViewGroup)
                ((ViewGroup) pages[i].getView()).setDescendantFocusability(i == position
                        ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    public void selectPage(int page)
    {
        viewPager.setCurrentItem(page, false);
    }

    /**
     * The pager moved to position: the menu follows, and every page hears whether it is shown
     * (setUserVisibleHint and onVisibilityChanged, which VodFragment and LiveFragment answer
     * with their focus). A VOD page is asked to build its groups.
     */
    public void onPageShown(int position)
    {
        if (menuButtons == null)
            return;
        checkMenu(position);
        setPageFocus(position);
        for (int i = 0; i < pages.length; i++)
        {
            BaseKeyFragment page = pages[i];
            boolean visible = i == position;
            // Only pages whose visibility actually changes are told. Example: moving from page 2
            // to page 3 notifies just those two, and a page not yet added is skipped.
            if (!page.isAdded() || page.pageVisible == visible)
                continue;
            page.setUserVisibleHint(visible);
            page.onVisibilityChanged(visible);
        }
        // A start opens the saved channel while the live page is hidden, where it is not played.
        if (position == BSConfig.LIVE_PAGE && liveFragment.channelAdapter != null && playerFragment.url.isEmpty())
            LiveFragment.handler.sendEmptyMessage(LiveFragment.MSG_SELECT_PLAYING_CHANNEL);
        if (position == BSConfig.moviesPage || position == BSConfig.seriesPage)
        {
            // With no VOD groups yet, Startup.proceed loads them when the account has VOD, and the
            // end of that load comes back through message 35. Otherwise the shown VOD page builds
            // its groups from those already loaded.
            if (VodManager.groupLists == null)
                startup.proceed();
            else
                ((VodFragment) pages[position]).handler.sendEmptyMessage(VodFragment.MSG_LOAD_GROUPS);
        }
    }

    /**
     * Messages 111, 113, 114: the page of type with the focus on its menu button (the user page,
     * which has none, takes the focus itself).
     */
    public void showPage(BSConfig.PageType type)
    {
        int page;
        // Any type other than LIVE and SETTINGS opens the dashboard.
        switch (type)
        {
            case LIVE:
                page = BSConfig.LIVE_PAGE;
                break;
            case SETTINGS:
                page = BSConfig.userPage;
                break;
            default:
                page = BSConfig.dashboardPage;
                break;
        }
        selectPage(page);
        checkMenu(page);
        if (page == BSConfig.userPage)
            homeFragment.requestInitialFocus();
        else
            focusMenu();
    }

    /**
     * Message 117: the menu is shown with the button of the page on screen checked; the focus
     * stays where the page put it.
     */
    public void openMenu()
    {
        menuLayout.setVisibility(View.VISIBLE);
        checkMenu(viewPager.getCurrentItem());
    }

    /**
     * Message 115: the search of the VOD page on screen, or of the movies page.
     */
    public void showSearch()
    {
        // From any page other than movies or series, the search opens on the movies page. After
        // that switch isSeriesShown is false, so the movies fragment is chosen below.
        if (!isSeriesShown() && !isVodShown())
        {
            selectPage(BSConfig.moviesPage);
            checkMenu(BSConfig.moviesPage);
        }
        VodFragment page = isSeriesShown() ? seriesFragment : vodFragment;
        // A page whose view is not created yet does not enter search mode.
        if (page.getView() != null)
        {
            page.setSearchMode(true);
            page.requestInitialFocus();
        }
    }

    /**
     * Messages 120 (true) and 121 (false): true puts the pages above the player, false lets the
     * player fill the screen with its controls.
     */
    public void setPagesShown(boolean shown)
    {
        mainShown = shown;
        if (shown)
        {
            // The pages come back without touching the player bounds; the focus goes to the
            // current page if its view exists.
            mainLayout.setVisibility(View.VISIBLE);
            setControlsVisible(false);
            BaseKeyFragment page = pages[viewPager.getCurrentItem()];
            if (page.getView() != null)
                page.requestInitialFocus();
        }
        else
        {
            mainLayout.setVisibility(View.GONE);
            setPlayerBounds(null);
            // A hidden page may hold the focus (a channel change asks for it): the keys go to the player.
            (playerType == AppConstants.videoViewPlayerType ? videoView : exoSurface).requestFocus();
            setControlsVisible(true);
            // 4,000,000,000 ns is four seconds: the title overlay stays that long after the player
            // fills the screen.
            overlayHideTime = System.nanoTime() + 4000000000L;
            showOverlay();
        }
    }

    //endregion

    //region loading, errors and overlays

    /**
     * The loading view with its progress bar: showing it starts the bar's loop (72), hiding it
     * stops the loop (73).
     */
    public void setLoadingVisibility(int visibility)
    {
        // The progress loop starts only when the bar was not already visible, so repeated VISIBLE
        // calls never start a second tick loop. Showing the loading view also clears any error,
        // and every hide sends message 73.
        loadingView.setVisibility(visibility);
        if (visibility == View.VISIBLE)
        {
            errorView.setVisibility(View.GONE);
            if (progressBar.getVisibility() != View.VISIBLE)
            {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                handler.sendEmptyMessage(PlayerHandler.MSG_PROGRESS_TICK);
            }
        }
        else
            handler.sendEmptyMessage(PlayerHandler.MSG_PROGRESS_HIDDEN);
    }

    /**
     * "Error code: message" for a BSConfig.APP_ERR code, shown until the next load or until the
     * overlays are hidden.
     */
    public void showError(int code)
    {
        // A code that matches no APP_ERR keeps the unknown-error text. Example:
        // showError(BSConfig.APP_ERR.EXPIRED.code) formats that code with the expired message
        // through error_format.
        int message = R.string.error_unknown;
        for (BSConfig.APP_ERR err : BSConfig.APP_ERR.values())
            if (err.code == code)
                message = errorMessage(err);
        errorView.setText(getString(R.string.error_format, code, getString(message)));
        errorView.setVisibility(View.VISIBLE);
    }

    public static int errorMessage(BSConfig.APP_ERR err)
    {
        switch (err)
        {
            case SERVICE_ERROR:
                return R.string.error_service;
            case LOGIN_FAILED:
                return R.string.error_login_failed;
            case AUTH_FAILED:
                return R.string.error_auth_failed;
            case ACCOUNT_FAILED:
                return R.string.error_account_failed;
            case PROFILE_FAILED:
                return R.string.error_profile_failed;
            case NO_PROFILE:
                return R.string.error_no_profile;
            case CHANNELS_FAILED:
                return R.string.error_channels_failed;
            case PLAYBACK_FAILED:
                return R.string.error_playback_failed;
            case STARTUP_FAILED:
                return R.string.error_startup_failed;
            case EXPIRED:
                return R.string.error_expired;
            case SERVER_ERROR:
                return R.string.error_server;
            default:
                return R.string.error_unknown;
        }
    }

    /**
     * Messages 290 (false) and 291 (true): the watermark shows its text unless hidden.
     */
    public void updateWatermark(boolean hidden)
    {
        // An empty watermark text stays hidden even when hidden is false.
        boolean show = !hidden && watermarkView.getText().length() > 0;
        watermarkView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Info, notice, EPG, error and the playing overlay go; the controls stay as they are.
     */
    public void hideOverlays()
    {
        // The pending timeouts are cancelled too, so they cannot act on these views later.
        playerHandler.removeCallbacks(overlayTimeout);
        playerHandler.removeCallbacks(noticeTimeout);
        overlayView.setVisibility(View.GONE);
        epgView.setVisibility(View.GONE);
        infoView.setVisibility(View.GONE);
        noticeView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    /**
     * The player's controls: what plays and where it is (message 99 fills the position).
     */
    public void setControlsVisible(boolean visible)
    {
        controlsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The position goes as arg1 and the duration as arg2 of a queued message, so the text
        // updates on a later handler turn, and only when the controls are shown.
        if (visible)
            handler.obtainMessage(PlayerHandler.MSG_ACTION_POSITION,
                    playerFragment.getPosition(), playerFragment.getDuration()).sendToTarget();
    }

    /**
     * Message 99: position and duration in ms, "m:ss / m:ss" (the duration is left out while it
     * is unknown).
     */
    public void updatePosition(int position, int duration)
    {
        String text = formatClock(position);
        // A duration of zero or less is treated as unknown, so only the position is shown.
        if (duration > 0)
            text += " / " + formatClock(duration);
        positionView.setText(text);
    }

    public static String formatClock(int ms)
    {
        // A negative value counts as zero. Example: 3,725,000 ms is 3725 s, which gives "1:02:05";
        // 65,000 ms gives "1:05". Locale.US keeps the digits ASCII.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0)
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public void setInfoVisible(boolean visible)
    {
        infoView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Message 81: the info text for five seconds (message 406 hides it).
     */
    public void showInfo(String text)
    {
        // Null or empty text leaves the current info on screen unchanged.
        if (text == null || text.isEmpty())
            return;
        infoView.setText(text);
        setInfoVisible(true);
        // Any earlier hide message is removed first, so each new text gets a full five seconds.
        handler.removeMessages(PlayerHandler.MSG_HIDE_INFO);
        handler.sendEmptyMessageDelayed(PlayerHandler.MSG_HIDE_INFO, 5000);
    }

    /**
     * Message 71: the free space of the app's storage, as info.
     */
    public void showStorageInfo(String text)
    {
        showInfo(text);
    }

    /**
     * Message 250: the notice text for durationMs.
     */
    public void showNotice(String text, int durationMs)
    {
        noticeView.setText(text);
        noticeView.setVisibility(View.VISIBLE);
        playerHandler.removeCallbacks(noticeTimeout);
        // The hide is rescheduled from now, so a new notice replaces both the text and the
        // remaining time of an earlier one.
        playerHandler.postDelayed(noticeTimeout, durationMs);
    }

    /**
     * Message 82: a dialog with the text and OK.
     */
    public void showAlert(String text)
    {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showToast(String text, int durationMs)
    {
        // Uses the application context, so static callers work without an activity. A duration
        // over 2000 ms picks the long toast; for example 2000 gives the short one and 3000 the
        // long one.
        Toast.makeText(SopApplication.getContext(), text,
                durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Message 84: the name of what plays, until overlayHideTime.
     */
    public void showOverlay()
    {
        overlayView.setText(playerFragment.title);
        // An empty title hides the overlay, but the timeout is still posted.
        overlayView.setVisibility(playerFragment.title.isEmpty() ? View.GONE : View.VISIBLE);
        playerHandler.removeCallbacks(overlayTimeout);
        // Posted without delay, so the timeout checks overlayHideTime on the next handler turn. If
        // that time has already passed, the overlay and the guide hide at once.
        playerHandler.post(overlayTimeout);
    }

    /**
     * Message 105: the playing overlay together with the programme guide of the channel.
     */
    public void showEpgOverlay()
    {
        // Sets a new four-second deadline (4,000,000,000 ns) for both the title and the guide.
        overlayHideTime = System.nanoTime() + 4000000000L;
        showOverlay();
        showEpg();
    }

    /**
     * Message 97: the programme guide of the current channel (EpgCache.buildEpgHtml).
     */
    public void showEpg()
    {
        epgView.setText(EpgCache.buildEpgHtml(ChannelRepository.currentChannelId));
        // A channel without guide text leaves the view hidden instead of showing an empty box.
        epgView.setVisibility(epgView.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    public void hideEpg()
    {
        epgView.setVisibility(View.GONE);
    }

    /**
     * Message 98: a guide on screen is rebuilt, for example after the channel changed.
     */
    public void refreshEpg()
    {
        // Rebuilds the guide only while it is already visible, so a channel change never opens it
        // by itself.
        if (epgView.getVisibility() == View.VISIBLE)
            showEpg();
    }

    //endregion

    //region player

    public void showPlayer()
    {
        // Only the view of the current player type is made visible; the other keeps its current
        // visibility.
        if (playerType == AppConstants.videoViewPlayerType)
            videoView.setVisibility(View.VISIBLE);
        else
            exoSurface.setVisibility(View.VISIBLE);
    }

    /**
     * Message 220: playback stops and the player goes.
     */
    public void hidePlayer()
    {
        // Playback stops before both player views are hidden, whatever the player type.
        playerFragment.stop();
        videoView.setVisibility(View.GONE);
        exoSurface.setVisibility(View.GONE);
    }

    /**
     * Message 80: plays the Bundle's url (keys as LiveFragment and the VOD dialog put them: url,
     * name, id, chid, logo, videoType, isPreview, isNoHistory). A preview plays in the live page's
     * preview frame; anything else fills the screen.
     */
    public void play(Bundle data)
    {
        playerFragment.play(data);
    }

    /**
     * Places the player over bounds, given in the coordinates of LiveFragment's root view; null or
     * an empty rectangle fills the screen.
     */
    public void setPlayerBounds(Rect bounds)
    {
        View player = playerType == AppConstants.videoViewPlayerType ? videoView : exoSurface;
        // The cast requires the player view's parent to be a FrameLayout.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) player.getLayoutParams();
        if (bounds == null || bounds.isEmpty())
        {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.leftMargin = 0;
            lp.topMargin = 0;
        }
        else
        {
            // Worked example: bounds (100, 50, 500, 275), LiveFragment's root at window (0, 120)
            // and rootLayout at (0, 0) give a 400×225 player with leftMargin 100 and topMargin
            // 170. Without a live root view, the page offset stays (0, 0).
            int[] page = new int[2];
            int[] root = new int[2];
            if (liveFragment.rootView != null)
                liveFragment.rootView.getLocationInWindow(page);
            rootLayout.getLocationInWindow(root);
            lp.width = bounds.width();
            lp.height = bounds.height();
            lp.leftMargin = bounds.left + page[0] - root[0];
            lp.topMargin = bounds.top + page[1] - root[1];
        }
        player.setLayoutParams(lp);
    }

    /**
     * Message 94: pause or go on.
     */
    public static void togglePlayback(TalvoLio activity)
    {
        // With ExoPlayer selected but not yet created, nothing toggles, yet the controls still
        // show.
        if (playerType == AppConstants.videoViewPlayerType)
        {
            if (videoView.isPlaying())
                videoView.pause();
            else
                videoView.start();
        }
        else if (exoPlayer != null)
            exoPlayer.setPlayWhenReady(!exoPlayer.getPlayWhenReady());
        activity.setControlsVisible(true);
    }

    /**
     * Message 198 after the player started: runs the pending action (a PlayerHandler message, 0
     * for none) once.
     */
    public void applyAction(int action)
    {
        // The pending action is cleared before its message is sent, so a repeated message 198 does
        // not run it a second time.
        AppConstants.pendingAction = 0;
        if (action != 0)
            handler.sendEmptyMessage(action);
    }

    public void exitPictureInPicture()
    {
        // REORDER_TO_FRONT brings the running instance to the front instead of creating a second
        // one.
        startActivity(new Intent(this, TalvoLio.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    /** Signed in, with the player alone on screen. */
    public boolean isPlayerFullScreen()
    {
        // Both conditions are needed: before the start is ready, the hidden layout belongs to the
        // start flow and is not treated as a full-screen player.
        return ready && mainLayout.getVisibility() != View.VISIBLE;
    }

    /**
     * Keys of the full-screen player: OK pauses or goes on (94), left and right seek ten seconds
     * (93), up and down show what plays (84), the guide and info keys add the programme guide
     * (105). The channel and next/previous keys step the live page's channel (15), or its
     * programme while one plays back (16).
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Outside the full-screen player, every key goes to the default handling and the focused
        // views.
        if (isPlayerFullScreen())
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_TOGGLE_PLAYBACK);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // The seek goes as arg1, -10 for left and +10 for right, and the controls are
                    // shown so that the new position is visible.
                    handler.obtainMessage(PlayerHandler.MSG_SEEK_RELATIVE,
                            keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -10 : 10, 0).sendToTarget();
                    handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_CONTROLS_ON);
                    return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    handler.sendEmptyMessage(84);
                    return true;
                case KeyEvent.KEYCODE_GUIDE:
                case KeyEvent.KEYCODE_INFO:
                    handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_EPG_OVERLAY);
                    return true;
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    // A VOD item has no channel to step from.
                    if (liveFragment.channelAdapter != null && !BSConfig.VideoType.VOD.name().equals(playerFragment.videoType))
                        LiveFragment.handler.obtainMessage(playbackMode == 1 ? LiveFragment.MSG_MOVE_EPG : LiveFragment.MSG_MOVE_CHANNEL,
                                keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT ? 1 : -1, 0).sendToTarget();
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back from the full-screen player returns to the pages; elsewhere it goes to the menu, and
     * from the menu, or where there is none (the login page), it asks whether to leave.
     */
    @Override
    public void onBackPressed()
    {
        // The order matters: the full-screen check comes first, because the menu may still count
        // as visible while mainLayout is hidden.
        if (isPlayerFullScreen())
            setPagesShown(true);
        else if (menuLayout.getVisibility() != View.VISIBLE)
            FileUtils.showExitDialog(this);
        else
            FileUtils.handleBack(this);
    }

    //endregion
}
