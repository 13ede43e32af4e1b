/*
 * Drives the live TV page of TalvoLio under Robolectric with a paused main looper, so every action
 * is followed by run(), which gives background threads real time and then advances the looper
 * clock. up() starts the server and clears the static channel and search state. Each test then
 * reaches the page in one of two ways: startLive selects it directly, while openLiveByRemote uses
 * remote keys. Helpers open groups by item clicks, press on-screen keyboard keys and read the
 * played URL. That URL is compared with a channel's first source address from ChannelRepository.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.ChannelBean;
import org.talvolio.android.beans.EpgBeans;
import org.talvolio.android.bs.BSConfig;
import org.talvolio.android.bs.BSUser;
import org.talvolio.android.bs.ChannelRepository;

import app.player.PlayerHandler;
import support.AppHarness;

/** The live page inside TalvoLio, behind the licence (the test sets authInfo and sends 17), data from the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class LiveFragmentTest {
    /** Answers still under way land in this test, not the next. */
    @After
    public void settle() {
        AppHarness.settle();
    }

    /**
     * Both fields are set only by startLive or openLiveByRemote; every helper below reads them, so
     * a test must call one of those first.
     */
    TalvoLio activity;
    LiveFragment live;

    @Before
    public void up() throws Exception {
        // The server must be up before signing in, since the page's groups, channels and EPG are
        // fetched from it.
        AppHarness.startServer();
        // Statics outlive a test: start each one without a saved or playing channel.
        TalvoLio.restrictedUnlocked = false;
        ChannelRepository.currentChannelName = "";
        ChannelRepository.currentEpgId = "";
        ChannelRepository.currentChannelId = BSConfig.NO_CHANNEL_ID;
        // searchFiltersChannels asserts the query equals "CIN" exactly, which holds only if the
        // static query starts empty.
        LiveFragment.searchKeyboard = "";
    }


    /** Lets the main looper and the HTTP threads run for about ms. */
    void run(long ms) throws Exception {
        // Each pass is worth 100 ms of looper time, so the pass count is ms / 100 rounded up:
        // run(500) makes 5 passes, and run(250) makes 3 passes, or 300 ms.
        for (long t = 0; t < ms; t += 100) {
            // The real sleep gives the HTTP threads wall time to answer and post; idleFor alone
            // only moves the paused looper's clock.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Unlike openLiveByRemote, this switches the pager directly and fails at once if the groups
     * have not loaded within 500 ms of looper time.
     */
    void startLive() throws Exception {
        activity = AppHarness.signedIn();
        live = activity.liveFragment;
        activity.selectPage(BSConfig.LIVE_PAGE);
        run(500);
        assertTrue(live.groupsLoaded);
    }

    void openGroup(int groupId) throws Exception {
        // Group ids and list positions differ, so the position is looked up first; the id is
        // passed as the clicked row's id.
        int position = live.groupAdapter.indexOfGroup(groupId);
        // The row comes from the adapter's getView with no recycled view, so the click does not
        // depend on which rows the list currently shows.
        View row = live.groupAdapter.getView(position, null, live.groupListView);
        live.groupListView.performItemClick(row, position, groupId);
        // This wait is longer than the other helpers' so that the channel list, the preview play
        // and the EPG answers all land.
        run(800);
    }

    String addressOf(int chid) {
        // The player is expected to receive a channel's first source address; an id missing from
        // channelsById throws here.
        return ChannelRepository.channelsById.get(chid).getSources().get(0).getAddress();
    }

    String played() {
        // Reads the player fragment's url field directly; restrictedGroupAndChannelAskFirst blanks
        // it so it can tell whether a new play happened.
        return activity.playerFragment.url;
    }

    void press(TextView key) throws Exception {
        key.performClick();
        run(200);
    }

    /** Unrestricted channels whose name contains part (case-insensitive). */
    int matching(String part) {
        // Recomputes the expected list size with the page's rule: restricted channels are skipped,
        // and the lowercased name must contain part. The empty part therefore counts every
        // unrestricted channel. part must be given in lowercase, because only the name is
        // lowercased: the typed "CIN" is checked as "cin".
        int count = 0;
        for (ChannelBean channel : ChannelRepository.channels)
            if (!channel.isRestricted() && channel.getName().getInit().toLowerCase().contains(part))
                count++;
        return count;
    }

    TextView key(String label) {
        // Exact label match over the on-screen keyboard's keys; the AssertionError makes a missing
        // key fail the test with its label.
        for (TextView key : live.keyboardView.keys)
            if (key.getText().toString().equals(label))
                return key;
        throw new AssertionError("no key " + label);
    }

    /** A key of the remote on the window, then its answers. */
    void key(int keyCode) throws Exception {
        // Goes to the window rather than a single view, so whichever view holds focus handles the
        // key.
        AppHarness.key(activity, keyCode);
        run(300);
    }

    /** A start behind the licence, then the menu's Live TV (below the dashboard's button) by the remote. */
    void openLiveByRemote() throws Exception {
        // Nothing is selected directly here: the test relies on the dashboard's focus, one Down
        // and OK. The first test calls this twice to see what survives a new sign-in.
        activity = AppHarness.signedIn();
        live = activity.liveFragment;
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(BSConfig.LIVE_PAGE, TalvoLio.viewPager.getCurrentItem());
    }

    @Test
    public void remotePlaysChannelsFullScreenGuideReloadAndRestore() throws Exception {
        // Clears the watched group so that the count of 3 checked later counts only this test's
        // channels.
        TalvoLio.history.clearGroup(BSConfig.GroupType.WATCHED.ordinal());
        openLiveByRemote();
        assertTrue(live.groupListView.hasFocus());
        assertEquals(ChannelRepository.groups.size(), live.groupListView.getCount());
        assertEquals(View.GONE, live.loadingProgress.getVisibility());

        // OK on the third row opens "All channels" and plays its first channel in the preview.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("All channels", live.groupTitleText.getText().toString());
        assertTrue(live.channelListView.hasFocus());
        assertEquals(ChannelRepository.groups.get(BSConfig.GROUP_ALL).channels.size(), live.channelListView.getCount());
        // Channel 101 is expected as the first channel of the group.
        assertEquals(addressOf(101), played());
        assertFalse(activity.isPlayerFullScreen());
        // The highlighted channel shows its dates and EPG.
        assertEquals(View.VISIBLE, live.dateListView.getVisibility());
        assertTrue(live.epgAdapter.getCount() > 0);
        // A playing position of 0 or more means one programme of the EPG is marked as the current
        // one.
        assertTrue(live.epgAdapter.getPlayingPosition() >= 0);

        // Down and OK play the next channel in the preview, OK again fills the screen with it.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(addressOf(102), played());
        assertFalse(activity.isPlayerFullScreen());
        // A second OK on the channel that is already playing goes full screen instead of
        // restarting it.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(activity.isPlayerFullScreen());

        // The channel keys step the channel in the full-screen player.
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals(103, ChannelRepository.currentChannelId);
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(addressOf(102), played());
        assertEquals(102, ChannelRepository.currentChannelId);
        assertTrue(activity.isPlayerFullScreen());

        // The guide key shows the programme guide; it goes with the overlay.
        key(KeyEvent.KEYCODE_GUIDE);
        assertEquals(View.VISIBLE, activity.epgView.getVisibility());
        assertTrue(activity.epgView.getText().length() > 0);
        // overlayHideTime is moved to now, on System.nanoTime's scale, before 4 s of looper time;
        // the guide is then expected to be hidden with the overlay.
        activity.overlayHideTime = System.nanoTime();
        run(4000);
        assertEquals(View.GONE, activity.epgView.getVisibility());

        // Back returns to the channel list; the channels watched are in "Recently watched".
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(activity.isPlayerFullScreen());
        assertTrue(live.channelListView.hasFocus());
        // Three channels were watched: 101 in preview, 102, then 103 by Channel Up.
        assertEquals(3, ChannelRepository.groups.get(BSConfig.GROUP_WATCHED).count);

        // Up past the first row reaches Reload; OK drops the lists, and the last group and channel come back.
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(live.reloadLayout.hasFocus());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // groupsLoaded is polled because the reload fetches again; the extra second then lets the
        // group and channel be restored, with channel 102 at row 1.
        AppHarness.waitFor(() -> live.groupsLoaded);
        run(1000);
        assertEquals("All channels", live.groupTitleText.getText().toString());
        assertEquals(1, live.channelListView.getSelectedItemPosition());
        assertEquals(addressOf(102), played());

        // A new start: Live TV highlights and plays the saved channel, the History page lists the channels watched.
        openLiveByRemote();
        assertEquals(View.VISIBLE, live.channelListView.getVisibility());
        assertEquals(1, live.channelListView.getSelectedItemPosition());
        assertEquals(addressOf(102), played());
        // secondaryButton opens the History page; its live list holds the same 3 channels as the
        // watched group.
        activity.openPage(activity.secondaryButton);
        run(300);
        assertEquals(3, ((HistoryFragment) activity.pages[BSConfig.historyPage]).liveRecycler.getAdapter().getItemCount());
    }

    @Test
    public void groupsListedWhenChannelsComeAfterMainView() throws Exception {
        // launch rather than signedIn, and the queued start messages are dropped, so the test
        // drives the order of the steps itself.
        activity = AppHarness.launch();
        live = activity.liveFragment;
        TalvoLio.handler.removeCallbacksAndMessages(null);
        // The channel list answers only after the other steps have shown the main view.
        final boolean[] held = {true};
        // While held[0] is true, loadChannels returns without loading, so the main view can appear
        // with no channels.
        activity.channelRepository = new ChannelRepository(0) {
            @Override
            public synchronized void loadChannels() {
                if (!held[0])
                    super.loadChannels();
            }
        };
        BSUser.authInfo = AppHarness.account();
        TalvoLio.handler.sendEmptyMessage(17);
        AppHarness.waitFor(() -> TalvoLio.ready);
        // No groups yet proves the main view came before the channels.
        assertFalse(live.groupsLoaded);
        held[0] = false;
        // Releasing the hold and asking again through the player handler's load message must list
        // every group.
        TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_LOAD_CHANNELS);
        AppHarness.waitFor(() -> live.groupsLoaded);
        assertEquals(ChannelRepository.groups.size(), live.groupListView.getCount());
    }

    @Test
    public void programmePlaybackAndNextPrevious() throws Exception {
        startLive();
        openGroup(BSConfig.GROUP_ALL);
        // Two ended programmes with catch-up in a row: on the first date that has them (the server
        // sends yesterday and today).
        int target = -1;
        // Dates are tried in order until a pair is found; each date click gets 300 ms for its EPG
        // to arrive.
        for (int d = 0; d < live.dateListView.getCount() && target < 0; d++) {
            live.dateListView.performItemClick(live.dateAdapter.getView(d, null, live.dateListView), d, d);
            run(300);
            // The inner loop stops one short of the end because each step looks at programme i and
            // i + 1; a non-null playback URL marks a programme that can be played back.
            for (int i = 0; i < live.epgAdapter.getCount() - 1 && target < 0; i++) {
                EpgBeans.EpgBean bean = (EpgBeans.EpgBean) live.epgAdapter.getItem(i);
                EpgBeans.EpgBean next = (EpgBeans.EpgBean) live.epgAdapter.getItem(i + 1);
                if (bean.getPlaybackUrl() != null && next.getPlaybackUrl() != null)
                    target = i;
            }
        }
        // If no date has two such programmes in a row, target stays -1 and the test fails here.
        assertTrue(target >= 0);

        EpgBeans.EpgBean bean = (EpgBeans.EpgBean) live.epgAdapter.getItem(target);
        View row = live.epgAdapter.getView(target, null, live.epgListView);
        // The row's tag is expected to be the bean itself, which ties the clicked row to the
        // programme checked below.
        assertEquals(bean, row.getTag());
        // The first click plays the programme in the preview and records its id as the current EPG
        // id.
        live.epgListView.performItemClick(row, target, target);
        run(500);
        assertEquals(bean.getPlaybackUrl(), played());
        assertEquals(bean.getId(), ChannelRepository.currentEpgId);
        assertEquals(target, live.epgAdapter.getPlayingPosition());

        // OK on the programme that plays fills the screen, where the channel keys step the programme.
        live.epgListView.performItemClick(row, target, target);
        run(300);
        assertTrue(activity.isPlayerFullScreen());
        // In full screen, Channel Up moves to programme target + 1 and Channel Down moves back to
        // target.
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        EpgBeans.EpgBean next = (EpgBeans.EpgBean) live.epgAdapter.getItem(target + 1);
        assertEquals(next.getPlaybackUrl(), played());
        assertEquals(target + 1, live.epgAdapter.getPlayingPosition());

        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals(bean.getPlaybackUrl(), played());
    }

    @Test
    public void longPressTogglesFavorite() throws Exception {
        startLive();
        openGroup(BSConfig.FAVORITE_GROUP_ID);
        // The favourites group is expected to be empty at the start, so its hint shows.
        assertEquals(View.VISIBLE, live.favoriteHintLayout.getVisibility());

        openGroup(BSConfig.GROUP_ALL);
        // The long-click listener is called directly with a null view at position 0; it must
        // return true, meaning the press was consumed. Position 0 of all channels is expected to
        // be Jornal 24.
        assertTrue(live.channelListView.getOnItemLongClickListener()
                .onItemLongClick(live.channelListView, null, 0, 0));
        run(300);
        assertEquals("Jornal 24: added to favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ChannelRepository.groups.get(BSConfig.FAVORITE_GROUP_ID).count);

        openGroup(BSConfig.FAVORITE_GROUP_ID);
        assertEquals(View.GONE, live.favoriteHintLayout.getVisibility());
        assertEquals(1, live.channelListView.getCount());
        assertTrue(live.channelListView.getOnItemLongClickListener()
                .onItemLongClick(live.channelListView, null, 0, 0));
        run(300);
        assertEquals("Jornal 24: removed from favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ChannelRepository.groups.get(BSConfig.FAVORITE_GROUP_ID).count);
        // Removing the only favourite leaves the group list on screen.
        assertEquals(View.VISIBLE, live.groupListView.getVisibility());
    }

    @Test
    public void searchFiltersChannels() throws Exception {
        startLive();
        openGroup(BSConfig.SEARCH_GROUP_ID);
        assertEquals(View.VISIBLE, live.searchKeyboardLayout.getVisibility());
        // With nothing typed, the search group lists every unrestricted channel.
        assertEquals(matching(""), live.channelListView.getCount());

        press(key("C"));
        press(key("I"));
        press(key("N"));
        // Keys append their uppercase labels, while the count is checked against the lowercase
        // "cin".
        assertEquals("CIN", LiveFragment.searchKeyboard);
        assertEquals(matching("cin"), live.channelListView.getCount());
        assertTrue(matching("cin") < matching(""));
        // While results exist, the no-result notice is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, live.noResultLayout.getVisibility());

        press(key("X"));
        // "CINX" matches nothing, so the list is empty and the notice shows.
        assertEquals(0, live.channelListView.getCount());
        assertEquals(View.VISIBLE, live.noResultLayout.getVisibility());
    }

    @Test
    public void restrictedGroupAndChannelAskFirst() throws Exception {
        startLive();
        // Opening group 5 is expected to raise a confirmation dialog and keep the channel list
        // INVISIBLE until it is answered.
        openGroup(5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(View.INVISIBLE, live.channelListView.getVisibility());

        // The positive answer shows the group's single channel and plays 107.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(800);
        assertEquals(View.VISIBLE, live.channelListView.getVisibility());
        assertEquals(1, live.channelListView.getCount());
        assertEquals(addressOf(107), played());

        // A restricted channel asks again once the unlock is gone.
        ShadowAlertDialog.reset();
        TalvoLio.restrictedUnlocked = false;
        activity.playerFragment.url = "";
        // MSG_PLAY_CURRENT asks the live page to play the current channel again, which meets the
        // restriction check once more.
        LiveFragment.handler.sendEmptyMessage(LiveFragment.MSG_PLAY_CURRENT);
        run(300);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("", played());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        assertEquals(addressOf(107), played());
        assertTrue(TalvoLio.restrictedUnlocked);
    }
}
