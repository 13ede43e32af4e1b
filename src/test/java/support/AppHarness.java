/*
 * Puts the app into a known state for Robolectric tests and drives its paused main looper.
 * startServer runs ContentServer once per class loader, and launch resets app statics and builds
 * TalvoLio. signedIn combines the two with message 17 and waits until channels and VOD groups are
 * loaded. waitFor and settle step the looper while HTTP threads run, because requests post their
 * answers back to the main looper. key and press feed remote keys.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;

import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.AuthInfo;
import org.talvolio.android.bs.BSUser;
import org.talvolio.android.bs.ChannelRepository;
import org.talvolio.android.bs.VodManager;

import app.player.AppConstants;
import server.ContentServer;

/**
 * Starts the app as its users do: the content server stand-in on this machine (the port of the
 * api_base_url setting) and TalvoLio built from the manifest. Tests behind the licence set the
 * account themselves and send message 17, as the sign-in would.
 */
public final class AppHarness {
    /**
     * Kept per class loader, so each test class sees false once; the BindException branch covers a
     * server that another loader already started.
     */
    private static boolean serverUp;

    private AppHarness() {}

    public static void startServer() {
        if (serverUp) return;
        try {
            ContentServer.start(ContentServer.DEFAULT_PORT);
        } catch (BindException alreadyRunning) {
            // started by an earlier test class (another class loader)
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Set after a BindException too, so later calls skip the attempt.
        serverUp = true;
    }

    /** The launcher activity, started from scratch (app statics of earlier tests reset). */
    public static TalvoLio launch() {
        // Earlier tests leave these statics set, and a non-null channels would satisfy signedIn's
        // wait before the new activity had loaded anything.
        AppConstants.retryCount = 0;
        BSUser.authInfo = null;
        TalvoLio.forceReload = false;
        ChannelRepository.channels = null;
        ChannelRepository.groups = null;
        return Robolectric.buildActivity(TalvoLio.class).setup().get();
    }

    /** An account with every part enabled and an expiry date in a year. */
    public static AuthInfo account() {
        AuthInfo auth = new AuthInfo();
        auth.live = auth.vod = auth.playback = true;
        auth.expireDate = util.FileUtils.dateTimeFormat.format(
                new java.util.Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        return auth;
    }

    /** Behind the licence: the test sets the account and sends 17, then the start runs to the main view. */
    public static TalvoLio signedIn() {
        startServer();
        TalvoLio activity = launch();
        TalvoLio.handler.removeCallbacksAndMessages(null);
        // The account must be in place before 17 is sent.
        BSUser.authInfo = account();
        TalvoLio.handler.sendEmptyMessage(17);
        waitFor(() -> TalvoLio.ready && VodManager.groupLists != null && ChannelRepository.channels != null);
        // Answers that arrive after the wait ends are run here, not in the middle of the test.
        settle();
        return activity;
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (and lets the HTTP threads answer) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // At most 200 rounds of 100 ms looper time and 10 ms of real sleep, about 20 s of looper
        // time and 2 s of wall time; the sleep gives HTTP threads time to answer.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Checked once more after the loop, so a condition that turns true in the last round does
        // not fail.
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    /**
     * Lets the answers of requests still under way arrive and run (the main looper's clock stays),
     * until nothing has arrived for 300 ms: called at a test's end, so that no answer lands in the
     * next test.
     */
    public static void settle() {
        // idle() runs only what is already due and leaves the clock alone, unlike idleFor in
        // waitFor; any work run resets quiet, so six quiet checks in a row end the loop.
        for (int quiet = 0; quiet < 6; ) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
            } else {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = 0;
            }
        }
    }

    /**
     * A key of the remote on the activity's window, as the system delivers it: the focused view,
     * then the D-pad's focus move or the activity.
     */
    public static void key(Activity activity, int keyCode) {
        View decor = activity.getWindow().getDecorView();
        ViewRootImpl root = decor.getViewRootImpl();
        // The root dispatches keys to the focused view, so the window gets focus first when it
        // lacks it.
        if (!decor.hasWindowFocus())
            root.windowFocusChanged(true);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            root.dispatchInputEvent(new KeyEvent(now, now, action, keyCode, 0, 0, -1, 0, 0, InputDevice.SOURCE_KEYBOARD));
        // Advances the looper 300 ms, so work the key posts, including delays up to 300 ms, runs
        // before the test goes on.
        idle(300);
    }

    /**
     * Sends straight to the view, without ViewRootImpl, so there is no focus move and no activity
     * fallback, unlike key().
     */
    public static void press(View view, int keyCode) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(300);
    }
}
