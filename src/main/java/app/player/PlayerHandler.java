/*
 * Turns integer message codes posted to the UI looper into actions on one TalvoLio activity. It
 * covers startup, login and authorization, the loading of profiles, channels and playback data,
 * page and focus changes, overlays, seeking, and a progress-bar animation. The login flow is a
 * chain of messages. MSG_ACTION_LOGIN_DONE lays out the main screen and queues profile loading.
 * MSG_ACTION_SELECT_PROFILE then queues channel loading, and a channel or playback stage with its
 * feature disabled hands over to MSG_ACTION_STARTUP. All retry cases share the static
 * AppConstants.retryCount, and most stages reset it to zero when they succeed or give up, so one
 * stage's failures do not eat into the next stage's budget.
 */
package app.player;

import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;

import com.newbraz.p2p.R;

import app.labels.LabelTable;
import app.labels.StringDecoder;
import profile.ProfileManager;
import app.auth.DashboardFragment;
import app.auth.LiveFragment;
import app.auth.LoginFragment;
import app.auth.UserFragment;
import app.auth.VodFragment;
import util.FileUtils;

import org.talvolio.android.SopApplication;
import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.AuthInfo;
import org.talvolio.android.beans.ChannelBean;
import org.talvolio.android.bs.BSConfig;
import org.talvolio.android.bs.BSUser;
import org.talvolio.android.bs.ChannelRepository;
import org.talvolio.android.bs.MediaRepository;
import org.talvolio.android.bs.PlaybackRepository;

/**
 * Dispatches app-wide UI and flow messages to the given TalvoLio activity. Views are touched on
 * every case, so the looper passed in must be the UI thread's looper.
 */
public class PlayerHandler extends Handler {

    /**
     * Every case acts on this activity. It is final, so a handler serves the one activity it was
     * built with for its whole life.
     */
    public final TalvoLio activity;

    /**
     * Messages are handled one at a time, in posting order, on the thread of the given looper. A
     * message that one case posts therefore runs only after the current case returns.
     */
    public PlayerHandler(TalvoLio activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    /**
     * These small values are arg1 codes for MSG_ACTION_STARTUP.
     */
    public static final int STARTUP_RETRY = -1;
    /**
     * An empty message carries arg1 0, so a plain sendEmptyMessage(MSG_ACTION_STARTUP) takes this
     * branch.
     */
    public static final int STARTUP_SHOW_MAIN = 0;
    public static final int STARTUP_PROCEED = 1;
    public static final int MSG_TWO = 2;
    /**
     * MSG_THREE, MSG_FOUR and MSG_FIVE are also read as arg1 of MSG_ACTION_STARTUP. There each one
     * forwards a code to whichever of the live, VoD or series fragments is shown.
     */
    public static final int MSG_THREE = 3;
    public static final int MSG_FOUR = 4;
    public static final int MSG_FIVE = 5;

    public static final int MSG_ACTION_INIT = 7;
    public static final int MSG_ACTION_START_LOGIN = 8;
    public static final int MSG_ACTION_PREPARE = 9;
    public static final int MSG_ACTION_SHOW_HOME = 10;
    public static final int MSG_ACTION_LOGIN = 11;
    public static final int MSG_ACTION_PLAY_ALT = 12;
    public static final int MSG_ACTION_AUTHORIZE = 13;
    public static final int MSG_ACTION_SWITCH = 14;
    public static final int MSG_ACTION_FETCH_ACCOUNT = 15;
    public static final int MSG_ACTION_ACCOUNT_RETRY = 16;
    public static final int MSG_ACTION_LOGIN_DONE = 17;
    public static final int MSG_ACTION_SETTINGS = 18;
    public static final int MSG_ACTION_SERVICE_ERROR = 19;
    public static final int MSG_ACTION_LOAD_PROFILES = 20;
    public static final int MSG_ACTION_SELECT_PROFILE = 21;
    public static final int MSG_ACTION_PROFILES_RETRY = 22;
    public static final int MSG_ACTION_CLEAR_BUSY = 25;
    public static final int MSG_ACTION_LOAD_CHANNELS = 26;
    public static final int MSG_ACTION_RELOAD_CHANNELS = 27;
    public static final int MSG_ACTION_CHANNELS_RETRY = 28;
    public static final int MSG_ACTION_LOAD_PLAYBACK = 30;
    public static final int MSG_ACTION_PLAYBACK_RETRY = 31;
    public static final int MSG_ACTION_STARTUP = 35;
    public static final int MSG_ACTION_LOAD_EPG = 40;
    public static final int MSG_ACTION_CHECK_EXPIRY = 45;
    public static final int MSG_ACTION_REFRESH = 46;
    /**
     * The values 10 to 13 in this group are the same as MSG_ACTION_SHOW_HOME, MSG_ACTION_LOGIN,
     * MSG_ACTION_PLAY_ALT and MSG_ACTION_AUTHORIZE. Posting one of them as msg.what runs that
     * action's case.
     */
    public static final int MSG_RETRY_LIMIT_START = 10;
    public static final int MSG_RETRY_LIMIT_LOGIN = 11;
    public static final int MSG_RETRY_LIMIT_LIST = 10;
    public static final int MSG_RETRY_LIMIT_PLAY = 11;
    public static final int MSG_RETRY_LIMIT_PROFILE = 12;
    public static final int MSG_RETRY_LIMIT_PLAYBACK = 13;

    public static final int MSG_RESTART = 9999;

    public static final int MSG_ACTION_FOCUS_HOME = 110;
    public static final int MSG_ACTION_PAGE_LIVE = 111;
    public static final int MSG_ACTION_FOCUS_SECONDARY = 112;
    public static final int MSG_ACTION_PAGE_SETTINGS = 113;
    public static final int MSG_ACTION_PAGE_HOME = 114;
    public static final int MSG_ACTION_SEARCH = 115;
    public static final int MSG_ACTION_MENU = 117;
    public static final int MSG_ACTION_SHOW_PAGES = 120;
    public static final int MSG_ACTION_FULL_SCREEN = 121;
    public static final int MSG_ACTION_FOCUS_MENU = 134;

    public static final int MSG_ACTION_SEEK_NOTICE = 102;
    public static final int MSG_ACTION_FOCUS_PAGE_BUTTON = 103;
    public static final int MSG_ACTION_FOCUS_VOD = 104;
    public static final int MSG_ACTION_EPG_OVERLAY = 105;
    public static final int MSG_ACTION_HIDE_EPG = 96 ;
    public static final int MSG_ACTION_SHOW_EPG = 97 ;
    public static final int MSG_ACTION_REFRESH_EPG = 98;
    public static final int MSG_ACTION_CONTROLS_ON = 101;
    public static final int MSG_ACTION_CONTROLS_OFF = 100;

    public static final int MSG_SEEK_RELATIVE = 93;
    public static final int MSG_ACTION_TOGGLE_PLAYBACK = 94;

    public static final int MSG_ACTION_POSITION = 99;

    public static final int MSG_ACTION_PLAY= 80;
    public static final int MSG_ACTION_HIDE_OVERLAYS = 85;
    public static final int MSG_ACTION_INFO = 81;
    public static final int MSG_ACTION_ALERT = 82;
    public static final int MSG_SHOW_STORAGE_INFO= 71;
    public static final int MSG_PROGRESS_TICK= 72;
    public static final int MSG_PROGRESS_HIDDEN= 73;
    public static final int MSG_ACTION_PLAYER_START= 198 ;
    public static final int MSG_ACTION_SHOW_PLAYER= 201 ;
    public static final int MSG_ACTION_CHANNEL = 212;
    public static final int MSG_ACTION_HIDE_PLAYER = 220 ;
    public static final int MSG_ACTION_FOCUS_PRIMARY = 118;

    /**
     * Of this block, the switch handles MSG_EXIT_PIP, MSG_HIDE_INFO, MSG_ERR_NOT_FOUND,
     * MSG_ERR_GONE and MSG_ERR_SERVER. The other codes reach no case and are ignored.
     */
    public static final int MSG_EXIT_PIP= 400;
    public static final int MSG_ERR_DENIED= 401;
    public static final int MSG_ERR_NOT_FOUND= 402 ;
    public static final int MSG_ERR_FORBIDDEN= 403;
    public static final int MSG_ERR_SEEK_RANGE = 405;
    public static final int MSG_HIDE_INFO= 406 ;
    public static final int MSG_ERR_TIMEOUT_407 = 407;
    public static final int MSG_ERR_GONE = 410;
    public static final int MSG_ERR_SERVER = 500;

    /**
     * The value is static, so all instances share it. MSG_PROGRESS_TICK raises it by one up to 99,
     * and MSG_PROGRESS_HIDDEN sets it back to 0.
     */
    public static int progressValue ;

    /**
     * Dispatches on msg.what alone. A code without a case falls through the switch and does
     * nothing. Most follow-up work is posted to TalvoLio.handler rather than to this instance.
     */
    @Override
    public void handleMessage(@NonNull Message msg) {

    switch (msg.what){
        case MSG_ACTION_INIT:
            activity.initialize();
            break;
        // The two ints are passed on unchanged, and no Bundle is read for this code.
        case MSG_ACTION_POSITION:
            activity.updatePosition(msg.arg1,msg.arg2);
            break;
        case 270:
            msg.getData();
            break;
        case 271:
            // nothing to do
            break;
        case 290:
            activity.updateWatermark(false);
            break;
        case 291:
            activity.updateWatermark(true);
            break;
        // The error is shown before TalvoLio.quit() is called, so the order of these two calls
        // matters.
        case MSG_ACTION_SERVICE_ERROR:
            activity.showError(BSConfig.APP_ERR.SERVICE_ERROR.code);
            TalvoLio.quit();
            break;
        case MSG_ACTION_HIDE_PLAYER:
            activity.hidePlayer();
            break;
        // The loading view is shown before authorization starts. MSG_ACTION_SWITCH is the retry
        // path that reposts this code.
        case MSG_ACTION_AUTHORIZE:
            activity.setLoadingVisibility(View.VISIBLE);
            TalvoLio.authorize(activity);
            break;
        case MSG_ACTION_LOGIN: {
            String savedUser = FileUtils.readString(BSConfig.userKey,
                    StringDecoder.decode(8133993035036155609L, LabelTable.labels));
            String savedPass = FileUtils.readString(BSConfig.passKey,
                    StringDecoder.decode(8133993030741188313L, LabelTable.labels));
            // with stored credentials log in directly, otherwise hand over to the login screen
            if(!savedUser.isEmpty() && !savedPass.isEmpty()) {
                activity.setLoadingVisibility(View.VISIBLE);
                TalvoLio.login(activity);
            }else{
                activity.setLoadingVisibility(View.GONE);
                // Code 11 goes to LoginFragment.handler, so that fragment's own switch reads it,
                // not this one.
                LoginFragment.handler.sendEmptyMessage(11);
            }
            break;
        }
        // MSG_ACTION_ACCOUNT_RETRY is the path that reposts this code after a delay.
        case MSG_ACTION_FETCH_ACCOUNT:
            activity.accountClient.fetch();
            break;
        // Clearing retryCount here gives each later stage its own full retry budget. mainShown
        // stays false until MSG_ACTION_SELECT_PROFILE or MSG_ACTION_SHOW_HOME sets it.
        case MSG_ACTION_LOGIN_DONE:
                AppConstants.retryCount = 0;
                TalvoLio.mainShown = false ;
                activity.setupLiveLayout();
                activity.setupTabs();

                activity.mainLayout.setVisibility(View.VISIBLE);
                // AppConstants.startPage is normally the start page, but MSG_ERR_NOT_FOUND sets it
                // to the login page, so a later login lands there.
                TalvoLio.viewPager.setCurrentItem(AppConstants.startPage);

                AuthInfo auth = BSUser.authInfo;
                // With no auth info or no service, all button hiding and the watermark are
                // skipped, and the flow still goes on to profile loading below.
                if(auth!=null && auth.service!=null){
                    if(!auth.isEnabledLive())
                        activity.liveButton.setVisibility(View.GONE);
                    if(!BSUser.authInfo.isEnabledVoD()) {
                        activity.moviesButton.setVisibility(View.GONE);
                        activity.seriesButton.setVisibility(View.GONE);
                        activity.showsButton.setVisibility(View.GONE);
                        activity.vodButton.setVisibility(View.GONE);
                    }
                    // hide secondary
                    if(AppConstants.hideSecondaryButton){
                        activity.secondaryButton.setVisibility(View.GONE);
                    }
                    String watermark =  BSUser.authInfo.service.watermark;
                    if(watermark!=null && !watermark.isEmpty() ){
                        // The size is applied only above 5, which keeps the view's existing text
                        // size for small or missing values. For example, 5 leaves the size as it
                        // was and 12 sets 12 (TextView.setTextSize(float) takes scaled pixels).
                        int wm_size =  BSUser.authInfo.service.wmsize;
                        if(wm_size > 5)
                            activity.watermarkView.setTextSize(wm_size);
                        activity.watermarkView.setText(BSUser.authInfo.service.watermark);
                        activity.updateWatermark(false);
                    }

                }
                // Three follow-ups are queued: profile loading at once, the expiry check after
                // 1000 ms and EPG loading after 1500 ms. The two delayed ones therefore run after
                // the profile message, in that order.
                activity.setLoadingVisibility(View.VISIBLE);
                TalvoLio.handler.sendEmptyMessage(MSG_ACTION_LOAD_PROFILES);
                TalvoLio.handler.sendEmptyMessageDelayed(MSG_ACTION_CHECK_EXPIRY,1000);
                TalvoLio.handler.sendEmptyMessageDelayed(MSG_ACTION_LOAD_EPG,1500);
            break;

        case MSG_ACTION_SETTINGS:
            activity.openSettings();
            break;

        // This is the retry path for authorization. Because of the pre-increment, maxRetryCount 3
        // allows two delayed retries: counts 1 and 2 repost, and count 3 resets the counter and
        // gives up. removeMessages first drops any pending authorize message, so only one can ever
        // be waiting.
        case MSG_ACTION_SWITCH:
            if(++AppConstants.retryCount < AppConstants.maxRetryCount) {
                TalvoLio.handler.removeMessages(MSG_ACTION_AUTHORIZE);
                TalvoLio.handler.sendEmptyMessageDelayed(MSG_ACTION_AUTHORIZE, AppConstants.retryDelayMs);
            }else{
                AppConstants.retryCount = 0;
                activity.setLoadingVisibility(View.GONE);
                activity.showError(BSConfig.APP_ERR.AUTH_FAILED.code);
                // After the retries run out, control goes back to the login screen as well as
                // showing the error.
                LoginFragment.handler.sendEmptyMessage(11);
            }
            break;
        // Unlike the authorization and login retries, running out here only hides loading and
        // shows the error, with no return to the login screen.
        case MSG_ACTION_ACCOUNT_RETRY:
            if (++AppConstants.retryCount < AppConstants.maxRetryCount) {
                TalvoLio.handler.removeMessages(MSG_ACTION_FETCH_ACCOUNT);
                TalvoLio.handler.sendEmptyMessageDelayed(MSG_ACTION_FETCH_ACCOUNT, AppConstants.retryDelayMs);
            } else {
                AppConstants.retryCount = 0;
                activity.setLoadingVisibility(View.GONE);
                activity.showError(BSConfig.APP_ERR.ACCOUNT_FAILED.code);
            }
            break;
        // Profiles are prepared first. If remote fetching is off, selection follows at once;
        // otherwise this case posts nothing further itself.
        case MSG_ACTION_LOAD_PROFILES:
            activity.prepareProfiles();
            if(AppConstants.remoteFetchEnabled)
                MediaRepository.fetchRemoteData();
            else
                TalvoLio.handler.sendEmptyMessage(MSG_ACTION_SELECT_PROFILE);
            break;
        // Reached both after profiles load and after the profile retries run out. An empty list
        // shows NO_PROFILE and goes to the home page instead of loading channels.
        case MSG_ACTION_SELECT_PROFILE: {
            AppConstants.retryCount = 0;
            activity.mainLayout.setVisibility(View.VISIBLE);
            TalvoLio.mainShown = true;
            if( ProfileManager.getInstance().getProfiles().isEmpty () ) {
                activity.setLoadingVisibility(View.GONE);
                activity.showError(BSConfig.APP_ERR.NO_PROFILE.code);
                TalvoLio.handler.sendEmptyMessage(MSG_ACTION_SHOW_HOME);
            }else{
                // The first profile in the list is always the one selected, and channel loading is
                // queued 500 ms after the dashboard is told to load its rows.
                String name = ProfileManager.getInstance().getProfiles().get(0)._id;
                ProfileManager.getInstance().select(name, StringDecoder.decode(8133993026446221017L, LabelTable.labels));
                DashboardFragment.messageHandler.sendEmptyMessage(DashboardFragment.MSG_LOAD_ROWS);
                TalvoLio.handler.sendEmptyMessageDelayed(MSG_ACTION_LOAD_CHANNELS, 500);
            }
            break;
        }
        // This reposts MSG_ACTION_LOGIN after retryDelayMs, sharing retryCount with the other
        // retry cases. When the retries run out it shows LOGIN_FAILED and returns to the login
        // screen.
        case MSG_ACTION_PLAY_ALT:
            if( ++AppConstants.retryCount < AppConstants.maxRetryCount  ) {
                TalvoLio.handler.removeMessages(MSG_ACTION_LOGIN);
                TalvoLio.handler.sendEmptyMessageDelayed(MSG_ACTION_LOGIN, AppConstants.retryDelayMs);
            }else{
                AppConstants.retryCount = 0;
                activity.setLoadingVisibility(View.GONE);
                activity.showError(BSConfig.APP_ERR.LOGIN_FAILED.code);
                LoginFragment.handler.sendEmptyMessage(11);
            }
            break;
        // Running out of retries does not stop the flow. It shows PROFILE_FAILED and still goes on
        // to selection, where an empty list is handled.
        case MSG_ACTION_PROFILES_RETRY:
            if( ++AppConstants.retryCount < AppConstants.maxRetryCount  ) {
                TalvoLio.handler.removeMessages(MSG_ACTION_LOAD_PROFILES);
                TalvoLio.handler.sendEmptyMessageDelayed(MSG_ACTION_LOAD_PROFILES, AppConstants.retryDelayMs);
            }else{
                AppConstants.retryCount = 0;
                activity.showError(BSConfig.APP_ERR.PROFILE_FAILED.code);
                TalvoLio.handler.sendEmptyMessage(MSG_ACTION_SELECT_PROFILE);
            }
            break;
        case MSG_ACTION_SHOW_PAGES:
            activity.setPagesShown(true);
            break;
        // The pages are hidden first and then the player page is selected.
        case MSG_ACTION_FULL_SCREEN:
            activity.setPagesShown(false);
            activity.selectPage(AppConstants.playerPage);
            break;
        // BSUser.authInfo must be non-null here, since it is read without a check. The repository
        // is created once, with argument 0, and reused by later loads and reloads.
        case MSG_ACTION_LOAD_CHANNELS:
            if(BSUser.authInfo.isEnabledLive()) {
                if (activity.channelRepository == null)
                    activity.channelRepository = new ChannelRepository(0) ;
                activity.channelRepository.loadChannels();
            }else{
                AppConstants.retryCount = 0;
                // An empty message has arg1 0, so this takes the STARTUP_SHOW_MAIN branch of
                // MSG_ACTION_STARTUP: it resets retries and shows the main view.
                TalvoLio.handler.sendEmptyMessage(MSG_ACTION_STARTUP);
            }
            break;

        // forceReload is set before the load message is posted, so it is already true when
        // MSG_ACTION_LOAD_CHANNELS runs.
        case MSG_ACTION_RELOAD_CHANNELS:
            activity.clearChannels();
            TalvoLio.forceReload = true;
            TalvoLio.handler.sendEmptyMessage(MSG_ACTION_LOAD_CHANNELS);
            break;
        // On giving up, the player fragment is reset before the error is shown. No further stage
        // is queued.
        case MSG_ACTION_CHANNELS_RETRY:  // -- channel list retry
            if (++AppConstants.retryCount < AppConstants.maxRetryCount) {
                TalvoLio.handler.removeMessages(MSG_ACTION_LOAD_CHANNELS);
                TalvoLio.handler.sendEmptyMessageDelayed(MSG_ACTION_LOAD_CHANNELS, AppConstants.retryDelayMs);
            } else {
                AppConstants.retryCount= 0;
                activity.playerFragment.reset();
                activity.showError(BSConfig.APP_ERR.CHANNELS_FAILED.code);
            }
            break;
        // This has the same shape as channel loading. When playback is disabled, an empty startup
        // message (arg1 0) resets retries and shows the main view.
        case MSG_ACTION_LOAD_PLAYBACK:
            if(BSUser.authInfo.isEnabledPlayback()) {
                if (activity.playbackRepository == null)
                    activity.playbackRepository = new PlaybackRepository();
                activity.playbackRepository.load();
            }else{
                AppConstants.retryCount = 0;
                TalvoLio.handler.sendEmptyMessage(MSG_ACTION_STARTUP);
            }
            break;
        case MSG_ACTION_PLAYBACK_RETRY:
            if (++AppConstants.retryCount < AppConstants.maxRetryCount) {
                TalvoLio.handler.removeMessages(MSG_ACTION_LOAD_PLAYBACK);
                TalvoLio.handler.sendEmptyMessageDelayed(MSG_ACTION_LOAD_PLAYBACK, AppConstants.retryDelayMs);
            }else{
                AppConstants.retryCount = 0;
                activity.playerFragment.reset();
                activity.showError(BSConfig.APP_ERR.PLAYBACK_FAILED.code);
            }
            break;
        case MSG_ACTION_TOGGLE_PLAYBACK:
            TalvoLio.togglePlayback(activity);
            break;
        case MSG_ACTION_CLEAR_BUSY:
            activity.playerFragment.busy = false;
            break;
        case MSG_ACTION_REFRESH:
            activity.refreshChannels();
            break;
        case MSG_ACTION_CHECK_EXPIRY:
            activity.checkExpiry();
            break;
        case MSG_ACTION_LOAD_EPG:
            activity.loadEpg();
            break;
        // requestFocusFromTouch also takes focus when the view is in touch mode, where
        // requestFocus alone may be refused for views not focusable in touch mode.
        case MSG_ACTION_FOCUS_PRIMARY:
            activity.primaryButton.requestFocus();
            activity.primaryButton.requestFocusFromTouch();
            break;
        // homeFragment may still be null here, so the tab is selected only once it exists. The
        // page itself is switched regardless.
        case MSG_ACTION_SHOW_HOME:
            TalvoLio.mainShown = true;
            activity.mainLayout.setVisibility(View.VISIBLE);
            activity.setLoadingVisibility(View.GONE);
            TalvoLio.viewPager.setCurrentItem(BSConfig.homePage);
            if(TalvoLio.homeFragment != null){
                TalvoLio.homeFragment.selectTab(UserFragment.TAB_FIRST);
            }
            break;

        // Focus is requested only when the pager already shows the home page. On that page
        // homeFragment must be non-null, because it is not checked here.
        case MSG_ACTION_FOCUS_HOME:
            TalvoLio.mainShown = true;
            activity.setLoadingVisibility(View.GONE);
            if(TalvoLio.viewPager.getCurrentItem() == BSConfig.homePage){
                TalvoLio.homeFragment.requestInitialFocus();
            }
            break;

        case MSG_ACTION_PAGE_LIVE:
            activity.showPage(BSConfig.PageType.LIVE);
            break;

        // Each of these focus cases both focuses the button and marks it checked, so the button
        // shows as selected as well as focused.
        case MSG_ACTION_FOCUS_SECONDARY:
            activity.secondaryButton.requestFocus();
            activity.secondaryButton.setChecked(true);
            break;

        case MSG_ACTION_FOCUS_MENU:
            activity.menuButton.requestFocus();
            activity.menuButton.setChecked(true);
            break;

        case MSG_ACTION_FOCUS_VOD:
            activity.vodButton.requestFocus();
            activity.vodButton.setChecked(true);
            break;

        case MSG_ACTION_PAGE_SETTINGS:
            activity.showPage(BSConfig.PageType.SETTINGS);
            break;

        case MSG_ACTION_PAGE_HOME:
            activity.showPage(BSConfig.PageType.HOME);
            break;
        case MSG_ACTION_SEARCH:
            activity.showSearch();
            break;
        case MSG_ACTION_MENU:
            activity.openMenu();
            break;
        // Branches on arg1: 1 proceeds, 0 shows the main view, -1 schedules a retry, and 3, 4 and
        // 5 forward to the visible content fragment. Any other arg1 does nothing.
        case MSG_ACTION_STARTUP:
            if(msg.arg1 == STARTUP_PROCEED) {
                activity.startup.proceed();
            }else if( msg.arg1 == STARTUP_SHOW_MAIN) {
                AppConstants.retryCount = 0;
                activity.showMain();
            }else if(msg.arg1 == STARTUP_RETRY ){
                // The retry comes back with arg1 STARTUP_PROCEED, so it proceeds rather than
                // retrying again. sendDelayed drops any pending startup message first.
                if(++AppConstants.retryCount < AppConstants.maxRetryCount)
                    sendDelayed(MSG_ACTION_STARTUP,STARTUP_PROCEED,AppConstants.retryDelayMs);
                else {
                    AppConstants.retryCount = 0;
                    activity.showError(BSConfig.APP_ERR.STARTUP_FAILED.code);
                }
            }
            else if(msg.arg1 == MSG_THREE) {

                // Live is checked first, then VoD, then series, so only one fragment receives the
                // code. If none is shown, nothing is sent. The series fragment takes VodFragment's
                // codes.
                if(TalvoLio.isLiveShown())
                    activity.liveFragment.handler.sendEmptyMessage(LiveFragment.MSG_SHOW_GROUP_LIST);
                else if(TalvoLio.isVodShown())
                    activity.vodFragment.handler.sendEmptyMessage(VodFragment.MSG_OPEN_DETAIL);
                 else if(TalvoLio.isSeriesShown())
                    activity.seriesFragment.handler.sendEmptyMessage(VodFragment.MSG_OPEN_DETAIL);

            }else if(msg.arg1 == MSG_FOUR) {

                if(TalvoLio.isLiveShown())
                    activity.liveFragment.handler.sendEmptyMessage(LiveFragment.MSG_FOCUS_GROUP_TITLE);
                else if(TalvoLio.isVodShown())
                    activity.vodFragment.handler.sendEmptyMessage(VodFragment.MSG_SHOW_CHANNELS);
                else if(TalvoLio.isSeriesShown())
                    activity.seriesFragment.handler.sendEmptyMessage(VodFragment.MSG_SHOW_CHANNELS);

            }
            else if(msg.arg1 == MSG_FIVE) {

                if(TalvoLio.isLiveShown())
                    activity.liveFragment.handler.sendEmptyMessage(LiveFragment.MSG_LOAD_CHANNELS);
                else if(TalvoLio.isVodShown())
                    activity.vodFragment.handler.sendEmptyMessage(VodFragment.MSG_NOTIFY_GROUPS);
                else if(TalvoLio.isSeriesShown())
                    activity.seriesFragment.handler.sendEmptyMessage(VodFragment.MSG_NOTIFY_GROUPS);

            }

            break;

        // Controls are always shown here and mainShown is cleared. Code 83 below shows controls
        // only while mainShown is true.
        case 75:
            activity.hideOverlays();
            activity.setControlsVisible(true);
            TalvoLio.mainShown = false;
            break;

        // The text comes from the app's string resources, with the duration from AppConstants.
        case MSG_ACTION_SEEK_NOTICE:
            TalvoLio.showToast(SopApplication.getContext().getString(R.string.Seek_to_last_position_notice),
                    AppConstants.seekNoticeDuration);
            break;
        case MSG_ACTION_FOCUS_PAGE_BUTTON:
            TalvoLio.focusMenu();
            break;
        case MSG_ACTION_EPG_OVERLAY:
            activity.showEpgOverlay();
            break;

        case MSG_ACTION_HIDE_EPG:
            activity.hideEpg();
            break;
        case MSG_ACTION_SHOW_EPG:
            activity.showEpg();
            break;
        case MSG_ACTION_REFRESH_EPG:
            activity.refreshEpg();
            break;

        case MSG_ACTION_CONTROLS_ON:
            activity.setControlsVisible(true);
            break;
        case MSG_ACTION_CONTROLS_OFF:
            activity.setControlsVisible(false);
            activity.setInfoVisible(false);
            break;
        case MSG_ACTION_SHOW_PLAYER:
            activity.showPlayer();
            break;
        case MSG_SHOW_STORAGE_INFO:
            activity.showStorageInfo(FileUtils.describe(activity.storageDir));
            break;

        case MSG_ACTION_PLAY:
            activity.play(msg.getData());
            break;
        case MSG_ACTION_HIDE_OVERLAYS:
            activity.hideOverlays();
            break;
        case MSG_ACTION_ALERT:
            activity.showAlert(msg.getData().getString(StringDecoder.decode(8133992979201580761L, LabelTable.labels)));
            break;
        case MSG_ACTION_INFO:
            activity.infoText = msg.getData().getString(StringDecoder.decode(8133993022151253721L, LabelTable.labels));
            activity.showInfo(activity.infoText);
            break;

        case MSG_ACTION_START_LOGIN:
            activity.setLoadingVisibility(View.VISIBLE);
            AppConstants.retryCount = 0;
            TalvoLio.handler.sendEmptyMessage(MSG_ACTION_LOGIN);
            break;

        case 83:
            activity.hideOverlays();
            if(TalvoLio.mainShown)
                activity.setControlsVisible(true);
            break;

        // System.nanoTime is monotonic, so the deadline is unaffected by wall-clock changes;
        // 4000000000 ns is 4 s. The deadline is written before showOverlay runs.
        case 84:
            // keep the overlay for four seconds from now
            activity.overlayHideTime = System.nanoTime() + 4000000000L;
            activity.showOverlay();
            break;

        case MSG_SEEK_RELATIVE: {
            // arg1 is a relative offset in seconds, possibly negative, converted to ms. The target
            // is clamped to [0, duration], or only at 0 while the duration is unknown (negative, as
            // for a live stream). For example, position 5000 and offset -10 give 0, and position
            // 58000, offset 10 and duration 60000 give 60000. A null player drops the message,
            // because break leaves the switch.
            int offset = msg.arg1;
            int targetTime = 0;
            // The player type alone chooses between the VideoView and the ExoPlayer path. Each
            // path checks only its own player for null.
            if(TalvoLio.playerType==AppConstants.videoViewPlayerType) {
                if (TalvoLio.videoView == null) break;
                targetTime = TalvoLio.videoView.getCurrentPosition() + offset * 1000;
                if (targetTime < 0) targetTime = 0;
                else if (TalvoLio.videoView.getDuration() >= 0 && targetTime >= TalvoLio.videoView.getDuration()) targetTime = TalvoLio.videoView.getDuration();
                TalvoLio.videoView.seekTo(targetTime);
            }
            else{
                if (TalvoLio.exoPlayer == null) break;
                // The long position is narrowed to int, which holds positions up to about 24.8
                // days in milliseconds.
                targetTime = (int)TalvoLio.exoPlayer.getCurrentPosition() + offset * 1000;
                if (targetTime < 0) targetTime = 0;
                else if (TalvoLio.exoPlayer.getDuration() >= 0 && targetTime >= TalvoLio.exoPlayer.getDuration()) targetTime = (int)TalvoLio.exoPlayer.getDuration();
                // The seek stays within the current media item, by passing its index along with
                // the target time.
                TalvoLio.exoPlayer.seekTo(TalvoLio.exoPlayer.getCurrentMediaItemIndex(), targetTime);
            }
            break;
        }
        // The channel id is read as an int from the Bundle. An id that finds no channel is
        // ignored, and a found one is played with false as its second argument.
        case MSG_ACTION_CHANNEL:
            if (msg.getData() != null){
                String query =StringDecoder.decode(8133992936251907801L, LabelTable.labels);
                ChannelBean mChannel = ChannelRepository.findChannelById(
                        msg.getData().getInt(query)
                );
                if (mChannel != null)
                    activity.playerFragment.playChannel(mChannel,false);
            }
            break;

        // A notice is shown only when the checked string is non-empty, and arg2 is passed along
        // with the text. The checked key must be present, since isEmpty is called on the result
        // directly.
        case 250:
            if (msg.getData() != null) {
                BaseBundle data = msg.getData();
                if (!data.getString(StringDecoder.decode(8133992914777071321L, LabelTable.labels)).isEmpty()) {
                    activity.showNotice(msg.getData().getString(StringDecoder.decode(8133992893302234841L, LabelTable.labels)),
                            msg.arg2);
                }
            }
            break;

        case MSG_RESTART:
            activity.restart();
            break;

        // The player of the current type is started if it exists: VideoView through start,
        // ExoPlayer through playWhenReady and prepare. The pending action is applied either way,
        // even when no player exists.
        case MSG_ACTION_PLAYER_START:
            if(TalvoLio.playerType==AppConstants.videoViewPlayerType) {
                if(TalvoLio.videoView!=null)
                    TalvoLio.videoView.start();
            }else{
                if(TalvoLio.exoPlayer!=null) {
                    TalvoLio.exoPlayer.setPlayWhenReady( true);
                    TalvoLio.exoPlayer.prepare();
                }
            }
            activity.applyAction(AppConstants.pendingAction);
            break;

        // isInPictureInPictureMode exists only from API 24, so on older devices the message does
        // nothing.
        case MSG_EXIT_PIP:
            if (Build.VERSION.SDK_INT >= 24) {
                if ( this.activity.isInPictureInPictureMode()) {
                    this.activity.exitPictureInPicture();
                }

            }
            break;

        case MSG_HIDE_INFO:
            activity.setInfoVisible(false);
            break;

        // Storing loginPage as startPage makes the next MSG_ACTION_LOGIN_DONE open the login page
        // too. The login layout is reset and configured before the loading view is hidden.
        case MSG_ERR_NOT_FOUND:
            AppConstants.startPage = BSConfig.loginPage;
            TalvoLio.viewPager.setCurrentItem(BSConfig.loginPage);

            activity.setControlsVisible(true);
            activity.loginLayout.setVisibility(View.VISIBLE);
            activity.resetLogin();
            activity.applyConfig(BSConfig.loginConfig());
            activity.setLoadingVisibility(View.GONE);
            break;
        case MSG_ERR_GONE:
            activity.handleExpired();
            break;
        // Only arg1 13 triggers the error and quit. Any other arg1 leaves the message with no
        // effect.
        case MSG_ERR_SERVER:
            if(msg.arg1 != 13)
                break;
            AppConstants.retryCount = 0;
            activity.setLoadingVisibility(View.GONE);
            activity.showError(BSConfig.APP_ERR.SERVER_ERROR.code);
            TalvoLio.quit();
            break;

        case MSG_PROGRESS_TICK:
            // advance the progress bar step by step at random intervals until it is full
            if( (activity.progressBar.getVisibility() == View.VISIBLE)  ){
                // The bar is set to the current value before it is raised, so it lags one step
                // behind. The value stops at 99, and the next delay is 300 + (random in 0..999998)
                // % 2000, giving 300 to 2299 ms. The chain is posted to this instance and stops
                // once the bar is no longer visible or shows 100.
                if( activity.progressBar.getProgress()<100) {
                    activity.progressBar.setProgress(progressValue);
                    if(progressValue <99 )
                        progressValue++;
                    sendEmptyMessageDelayed(MSG_PROGRESS_TICK, 300 + ((int)(Math.random() * 999999) % 2000));

                }
            }
            break;
        // Resetting to 0 makes the next animation start from the beginning, and hiding the bar
        // ends any running tick chain at its next check.
        case MSG_PROGRESS_HIDDEN:
            progressValue =0;
            activity.progressBar.setProgress(progressValue);
            activity.progressBar.setVisibility(View.GONE);
            break;
    }
    }

    /**
     * Any pending message with the same what is removed, whatever its arg1, so only this one
     * remains. It is posted to TalvoLio.handler, not to this instance.
     */
    public static void sendImmediate(int msgId, int argValue) {
        TalvoLio.handler.removeMessages(msgId);
        Message message  = new Message();
        message.what = msgId;
        message.arg1 = argValue;
        TalvoLio.handler.sendMessage(message);
    }

    /**
     * Like sendImmediate, this removes every pending message with the same what before posting. A
     * later startup retry therefore replaces an earlier one rather than adding to it.
     */
    public static void sendDelayed(int msgId, int argValue, int delayMs) {
            TalvoLio.handler.removeMessages(msgId);
            Message message = new Message();
            message.what = msgId;
            message.arg1 = argValue;
            TalvoLio.handler.sendMessageDelayed(message,delayMs);
        }


}
