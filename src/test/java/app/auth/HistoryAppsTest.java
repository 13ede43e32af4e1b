/*
 * Checks the History and Apps pages of the TalvoLio activity under Robolectric. The history test
 * reaches its page through startOnPage, which signs in by hand and then jumps the pager. The apps
 * test registers launcher activities with the shadow package manager before AppHarness.signedIn,
 * so the page's query finds them. Keys are dispatched as single ACTION_DOWN events and followed by
 * idle, which advances the main looper by a simulated second in five steps so that posted work and
 * short delays have run.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.alibaba.fastjson.JSON;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.AuthInfo;
import org.talvolio.android.beans.ChannelBean;
import org.talvolio.android.beans.HistoryBean;
import org.talvolio.android.bs.BSConfig;
import org.talvolio.android.bs.BSUser;
import support.AppHarness;
import org.talvolio.android.bs.ChannelRepository;

/** History and Apps pages, reached behind the licence (the test sets authInfo and sends 17). */
@RunWith(RobolectricTestRunner.class)
public class HistoryAppsTest {
    /** Answers still under way land in this test, not the next. */
    @After
    public void settle() {
        AppHarness.settle();
    }


    static void idle() {
        for (int i = 0; i < 5; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static TalvoLio startOnPage(int page) {
        TalvoLio activity = Robolectric.buildActivity(TalvoLio.class).setup().get();
        // An empty AuthInfo is enough here: the test only needs authInfo set before message 17 is
        // handled.
        BSUser.authInfo = new AuthInfo();
        TalvoLio.handler.sendEmptyMessage(17);
        // Runs message 17 and whatever it posts without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
        // The rest of the start flow needs a server; it must not move the pager or the focus
        // (its requests' answers land first).
        AppHarness.settle();
        // Dropping every pending message on the handler keeps later steps of the start flow from
        // running during the test.
        TalvoLio.handler.removeCallbacksAndMessages(null);
        // false jumps without the smooth-scroll animation, so the page is current at once.
        TalvoLio.viewPager.setCurrentItem(page, false);
        idle();
        return activity;
    }

    static void press(View view, int keyCode) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
    }

    static HistoryBean entry(String title, BSConfig.GroupType type) {
        HistoryBean bean = new HistoryBean();
        bean.title = title;
        // Every entry shares the id "m1"; entries differ only by title and group.
        bean.id = "m1";
        bean.groupType = type.ordinal();
        return bean;
    }

    @Test
    public void historyListsPlaceholdersAndKeys() {
        // History is shared state; clearing both groups makes each list hold exactly the one entry
        // added, which the child counts of 1 rely on.
        TalvoLio.history.clearGroup(BSConfig.GroupType.WATCHED.ordinal());
        TalvoLio.history.clearGroup(BSConfig.GroupType.VOD.ordinal());
        TalvoLio.history.add(entry("Canal 1", BSConfig.GroupType.WATCHED));
        TalvoLio.history.add(entry("Filme", BSConfig.GroupType.VOD));
        TalvoLio activity = startOnPage(BSConfig.historyPage);
        HistoryFragment page = (HistoryFragment) activity.pages[BSConfig.historyPage];

        assertEquals(View.VISIBLE, page.liveRecycler.getVisibility());
        assertEquals(View.GONE, page.liveEmptyPlaceholder.getVisibility());
        assertEquals(1, page.liveRecycler.getChildCount());
        assertEquals(1, page.vodRecycler.getChildCount());

        // Down and up move between the sections, left goes to the menu (message 112).
        View live = page.liveRecycler.getChildAt(0);
        assertTrue(live.requestFocus());
        press(live, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(page.vodRecycler.hasFocus());
        // Each key goes to the focused child, since the focus has moved to a different list.
        press(page.vodRecycler.getFocusedChild(), KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(page.liveRecycler.hasFocus());
        press(page.liveRecycler.getFocusedChild(), KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(activity.secondaryButton.hasFocus());

        // A click on a live entry plays its channel.
        ChannelBean channel = JSON.parseObject("{\"id\":\"c101\",\"chid\":101,\"name\":{\"init\":\"Canal 1\"},"
                + "\"logo\":{\"image\":{\"big\":\"\"}},\"sources\":[{\"address\":\"http://localhost/live.m3u8\"}]}",
                ChannelBean.class);
        // Wrapped in an ArrayList because Collections.singletonList is fixed-size, so the
        // repository gets an ordinary list.
        ChannelRepository.channels = new ArrayList<>(Collections.singletonList(channel));
        page.liveRecycler.getChildAt(0).performClick();
        idle();
        // The click resolves the entry to this channel, and the player fragment receives the
        // channel's source address.
        assertEquals("http://localhost/live.m3u8", activity.playerFragment.url);

        // An empty list shows its placeholder.
        TalvoLio.history.clearGroup(BSConfig.GroupType.VOD.ordinal());
        // loadHistory rereads the cleared group, so the VOD list hides and its placeholder shows.
        page.loadHistory();
        assertEquals(View.GONE, page.vodRecycler.getVisibility());
        assertEquals(View.VISIBLE, page.vodEmptyPlaceholder.getVisibility());
        // The page's first focus stays on the live list, not on the empty VOD placeholder.
        HistoryFragment.focusedType = BSConfig.VideoType.LIVE;
        page.requestInitialFocus();
        assertTrue(page.liveRecycler.hasFocus());
    }

    @Test
    public void appsGridByRemote() throws Exception {
        for (String name : new String[]{"game", "music"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example." + name;
            info.activityInfo.name = "com.example." + name + ".Main";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = "com.example." + name;
            info.nonLocalizedLabel = name;
            // Both apps are registered for the MAIN plus LAUNCHER intent before sign-in, so they
            // already exist when the Apps page lists apps.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
        }
        TalvoLio activity = AppHarness.signedIn();
        AppsFragment page = (AppsFragment) activity.pages[BSConfig.appsPage];
        // Polls until the page hides its loading bar; by then the adapter holds both registered
        // apps.
        AppHarness.waitFor(() -> page.loadingBar.getVisibility() == View.GONE);
        assertEquals(2, page.appsAdapter.getItemCount());

        // Down to the menu's last button, OK: the grid's first app has the focus, Right the next, OK launches it.
        for (int i = 0; i < 6; i++)
            AppHarness.key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(activity.menuButton.hasFocus());
        AppHarness.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(page.appsRecycler.getChildAt(0).hasFocus());
        AppHarness.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(page.appsRecycler.getChildAt(1).hasFocus());
        AppHarness.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // getNextStartedActivity returns the intent the activity started; its component must name
        // music's main activity, the app in the second cell.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.music", "com.example.music.Main"), started.getComponent());
    }
}
