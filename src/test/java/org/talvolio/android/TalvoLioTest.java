/*
 * Exercises TalvoLio's start flow and player under Robolectric with a paused looper. The flow runs
 * as handler messages and HTTP calls, so each test launches or signs in through AppHarness and
 * waits on visible state. Some tests clear the handler's queue and send message 17 themselves
 * after setting BSUser.authInfo, which lets them choose the account. The retry tests compare
 * elapsed uptime with the retry count and delay. down() clears baseUrl, which one test points at a
 * closed port.
 */
package org.talvolio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import java.net.ServerSocket;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowVideoView;

import app.auth.LoginFragment;
import app.player.AppConstants;
import org.talvolio.android.beans.AuthInfo;
import org.talvolio.android.beans.ChannelBean;
import org.talvolio.android.bs.BSConfig;
import org.talvolio.android.bs.BSUser;
import org.talvolio.android.bs.ChannelRepository;
import org.talvolio.android.bs.EpgCache;
import profile.ProfileManager;
import support.AppHarness;
import util.FileUtils;

/** TalvoLio as launched, its start flow against the content server stand-in, and its player. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TalvoLioTest {

    @After
    public void down() {
        // baseUrl is static; without this reset, later tests would keep calling the closed port
        // set in failingPlaybackListRetriesThenShowsItsError.
        BSUser.baseUrl = null;
        AppHarness.settle();
    }

    static String code(BSConfig.APP_ERR err) {
        // The error view is checked for the error's numeric code as text.
        return String.valueOf(err.code);
    }

    static boolean errorShown(TalvoLio activity, BSConfig.APP_ERR err) {
        return activity.errorView.getVisibility() == View.VISIBLE
                && activity.errorView.getText().toString().contains(code(err));
    }

    /** The login form of this activity, on screen. */
    static boolean formShown(TalvoLio activity) {
        LoginFragment form = LoginFragment.current;
        // LoginFragment.current is static, so the activity is compared to avoid matching a form
        // left over from an earlier activity.
        return form != null && form.getActivity() == activity && form.formLayout != null
                && form.formLayout.isShown();
    }

    @Test
    public void startWithoutAccountShowsLoginForm() {
        AppHarness.startServer();
        TalvoLio activity = AppHarness.launch();
        AppHarness.waitFor(() -> formShown(activity) && LoginFragment.current.userEdit.isFocused());

        assertEquals(BSConfig.loginPage, TalvoLio.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.loginLayout.getVisibility());
        assertEquals(View.GONE, activity.menuLayout.getVisibility());
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertFalse(TalvoLio.ready);
    }

    @Test
    public void refusedSignInRetriesThenShowsLoginFailed() {
        AppHarness.startServer();
        // Stored credentials make the start flow try to sign in, and the server refuses them.
        FileUtils.putString(BSConfig.userKey, "ana");
        FileUtils.putString(BSConfig.passKey, "secret");
        long start = SystemClock.uptimeMillis();
        TalvoLio activity = AppHarness.launch();
        AppHarness.waitFor(() -> errorShown(activity, BSConfig.APP_ERR.LOGIN_FAILED) && formShown(activity));

        // maxRetryCount asks, retryDelayMs apart
        assertTrue(SystemClock.uptimeMillis() - start >= (AppConstants.maxRetryCount - 1) * AppConstants.retryDelayMs);
        // The counter is back at 0 once the flow gives up.
        assertEquals(0, AppConstants.retryCount);
        assertNull(BSUser.authInfo);
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertEquals("ana", LoginFragment.current.userEdit.getText().toString());
        assertTrue(LoginFragment.current.loginButton.isFocused());
    }

    @Test
    public void loginDoneLoadsFromServerAndReachesMainView() {
        // Cleared caches and profiles force the channels, EPG and profiles to come from the
        // server.
        ChannelRepository.clearCache();
        EpgCache.clearCache();
        ProfileManager.getInstance().profiles.clear();
        AppHarness.startServer();
        TalvoLio activity = AppHarness.launch();
        // Dropping the queued start messages keeps the stored-account login from running, so the
        // account set here is the one used.
        TalvoLio.handler.removeCallbacksAndMessages(null);
        AuthInfo auth = AppHarness.account();
        // With vod false, every VOD button is expected to be hidden while Live stays visible.
        auth.vod = false;
        auth.service = new AuthInfo.Service();
        auth.service.watermark = "Sala 1";
        BSUser.authInfo = auth;
        TalvoLio.handler.sendEmptyMessage(17);
        AppHarness.waitFor(() -> TalvoLio.ready && EpgCache.epgCache != null);

        assertEquals(View.VISIBLE, activity.mainLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.menuLayout.getVisibility());
        assertEquals(View.GONE, activity.loginLayout.getVisibility());
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        for (View button : new View[]{activity.moviesButton, activity.seriesButton, activity.showsButton, activity.vodButton})
            assertEquals(View.GONE, button.getVisibility());
        assertEquals(View.VISIBLE, activity.liveButton.getVisibility());
        assertEquals("Sala 1", activity.watermarkView.getText().toString());
        assertEquals(View.VISIBLE, activity.watermarkView.getVisibility());
        assertEquals("p1", ProfileManager.getInstance().selectedId);
        assertEquals("Jornal 24", ChannelRepository.channels.get(0).getName().getInit());
        assertFalse(EpgCache.epgCache.get(101).isEmpty());
        assertEquals(AppConstants.startPage, TalvoLio.viewPager.getCurrentItem());
        assertTrue(activity.primaryButton.isFocused() && activity.primaryButton.isChecked());
    }

    @Test
    public void failingPlaybackListRetriesThenShowsItsError() throws Exception {
        TalvoLio activity = AppHarness.signedIn();
        AppHarness.waitFor(() -> EpgCache.epgCache != null);
        // Two seconds let the start's remaining loads end before baseUrl changes.
        AppHarness.idle(2000);
        // Port 0 asks the system for a free port; the try block closes the socket, so connections
        // to it are refused.
        try (ServerSocket free = new ServerSocket(0)) {
            BSUser.baseUrl = "http://localhost:" + free.getLocalPort() + "/"; // nothing listens there once it is closed
        }
        long start = SystemClock.uptimeMillis();
        TalvoLio.handler.sendEmptyMessage(30);
        AppHarness.waitFor(() -> errorShown(activity, BSConfig.APP_ERR.PLAYBACK_FAILED));

        assertTrue(SystemClock.uptimeMillis() - start >= (AppConstants.maxRetryCount - 1) * AppConstants.retryDelayMs);
        assertEquals(0, AppConstants.retryCount);
        // After the failure no channel is current.
        assertEquals(BSConfig.NO_CHANNEL_ID, ChannelRepository.currentChannelId);
    }

    @Test
    public void expiredAccountGoesToExpiredError() {
        AppHarness.startServer();
        TalvoLio activity = AppHarness.launch();
        TalvoLio.handler.removeCallbacksAndMessages(null);
        AuthInfo auth = AppHarness.account();
        // The expiry date is one day before now (24 × 3600 × 1000 ms), written in the app's own
        // date format.
        auth.expireDate = FileUtils.dateTimeFormat.format(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
        BSUser.authInfo = auth;
        TalvoLio.handler.sendEmptyMessage(17);
        AppHarness.waitFor(() -> errorShown(activity, BSConfig.APP_ERR.EXPIRED));
        // Five more seconds show that the error stays and the flow does not move on.
        AppHarness.idle(5000);

        assertTrue(errorShown(activity, BSConfig.APP_ERR.EXPIRED));
        assertFalse(TalvoLio.ready);
        assertEquals(BSConfig.loginPage, TalvoLio.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.loginLayout.getVisibility());
        assertEquals(View.GONE, activity.menuLayout.getVisibility());
        assertEquals(View.GONE, activity.loadingView.getVisibility());
    }

    /** Message 80 as the live page sends it for a channel played full screen. */
    static void play(ChannelBean channel) {
        TalvoLio.handler.activity.liveFragment.playChannel(channel, false);
        AppHarness.idle(300);
    }

    @Test
    public void playSetsVideoUriAndFillsScreen() {
        TalvoLio activity = AppHarness.signedIn();
        ChannelBean channel = ChannelRepository.findChannelById(102);
        play(channel);
        AppHarness.idle(2000); // the start's last loads end while the player fills the screen

        ShadowVideoView video = shadowOf(TalvoLio.videoView);
        assertEquals(channel.getSources().get(0).getAddress(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, activity.mainLayout.getVisibility());
        assertEquals(channel.getName().getInit(), activity.controlsTitle.getText().toString());
    }

    @Test
    public void seekClampsAtStartAndDuration() {
        TalvoLio activity = AppHarness.signedIn();
        play(ChannelRepository.findChannelById(101));
        VideoView video = TalvoLio.videoView;
        // With a 60000 ms duration, one Right step moves 10000 ms. Left from 5000 would reach
        // -5000 and is clamped to 0; Right from 0 gives 10000; Right from 58000 would give 68000
        // and is clamped to 60000.
        shadowOf(video).setDuration(60000);

        video.seekTo(5000);
        AppHarness.press(activity.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, video.getCurrentPosition());
        AppHarness.press(activity.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(10000, video.getCurrentPosition());
        video.seekTo(58000);
        AppHarness.press(activity.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(60000, video.getCurrentPosition());
    }
}
