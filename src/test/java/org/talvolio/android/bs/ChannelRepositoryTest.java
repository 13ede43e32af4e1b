/*
 * Checks, under Robolectric with a paused main looper, how ChannelRepository and EpgCache turn
 * ContentServer's answers into channels, groups, per-day EPG lists, search results and favourites.
 * Before each test the static caches are cleared and AppHarness builds a signed-in activity, so
 * every test parses fresh answers. The repository state is static and shared, so the tests read it
 * straight from ChannelRepository and EpgCache fields rather than through the activity. Tests that
 * reload send message 26 to TalvoLio.handler and then poll with AppHarness.waitFor, which steps
 * the looper until the condition holds.
 */
package org.talvolio.android.bs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.newbraz.p2p.R;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.ChannelBean;
import org.talvolio.android.beans.EpgBeans;
import org.talvolio.android.beans.Group;

import app.player.AppConstants;
import support.AppHarness;
import util.FileUtils;

/** The channel list, its groups and cache, the EPG, search and favourites, loaded from the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChannelRepositoryTest {
    /**
     * The signed-in activity from up(); tests use it for its strings and its error view.
     */
    TalvoLio activity;

    @Before
    public void up() {
        // Statics outlive a test: make this start parse its own answers.
        BSUser.baseUrl = null;
        ChannelRepository.channels = null;
        // AppHarness.launch clears ChannelRepository.channels but not these EPG caches, so without
        // these lines the wait below could end on the previous test's EPG.
        EpgCache.epgCache = null;
        EpgCache.epgByTimeCache = null;
        activity = AppHarness.signedIn();
        // the start goes on after the main view shows: let its channel and EPG stages end here
        AppHarness.waitFor(() -> ChannelRepository.channels != null && EpgCache.epgByTimeCache != null);
    }

    @After
    public void down() {
        AppHarness.settle();
        // Undoes the closed-port address the failing-server test sets, so it cannot reach the next
        // test's start.
        BSUser.baseUrl = null;
    }

    /**
     * Init names in list order, so comparing these lists checks order as well as membership.
     */
    static List<String> names(List<ChannelBean> channels) {
        List<String> names = new ArrayList<>();
        for (ChannelBean c : channels)
            names.add(c.getName().getInit());
        return names;
    }

    /**
     * The seven channels without the restricted "Noite Adulta", in the order the all group keeps
     * them; also what an empty search and the stored-list fallback must give.
     */
    static final List<String> UNRESTRICTED = Arrays.asList("Jornal 24", "Esporte Total", "Cinema", "Kids Club",
            "Mundo Natural", "Jornal 24 Mais", "Arena Futebol");

    @Test
    public void channelListBuildsTheGroups() {
        // The keys are compared in iteration order, so the test fixes the order of the groups as
        // well as which groups exist.
        HashMap<Integer, Group> groups = ChannelRepository.groups;
        // built-in groups first, then the type-100 tags in the order met (tag 7 is of type 200)
        assertEquals(Arrays.asList(BSConfig.GROUP_WATCHED, BSConfig.GROUP_FAVORITES, BSConfig.GROUP_ALL,
                BSConfig.GROUP_PLAYBACK, BSConfig.GROUP_SEARCH, 1, 994, 2, 3, 4, 6, 5), new ArrayList<>(groups.keySet()));
        assertEquals(activity.getString(R.string.group_watched), groups.get(BSConfig.GROUP_WATCHED).name);
        assertEquals(activity.getString(R.string.group_all), groups.get(BSConfig.GROUP_ALL).name);
        // the restricted channel stays out of "all", but its own restricted tag group holds it
        assertEquals(UNRESTRICTED, names(groups.get(BSConfig.GROUP_ALL).channels));
        // count is checked apart from the list: 7 matches the seven UNRESTRICTED names, so the
        // restricted channel is left out of the count as well.
        assertEquals(7, groups.get(BSConfig.GROUP_ALL).count);
        assertEquals(Arrays.asList("Jornal 24", "Esporte Total", "Mundo Natural"),
                names(groups.get(BSConfig.GROUP_PLAYBACK).channels));
        assertEquals(Arrays.asList("Jornal 24", "Jornal 24 Mais"), names(groups.get(1).channels));
        assertEquals("Notícias", groups.get(1).name);
        assertEquals(Arrays.asList("Noite Adulta"), names(groups.get(5).channels));
        assertTrue(groups.get(5).restrictedAccess);
        assertEquals(1, groups.get(5).count);
    }

    @Test
    public void resolutionVariantsAreMerged() {
        // CinemaHD is a second source of Cinema, not a channel of its own
        assertNull(ChannelRepository.findChannelByName("CinemaHD"));
        // The variant exists neither by name nor by its id 109; its source is appended to Cinema
        // (id 103) as the second entry, which is why index 1 is the HD one.
        assertNull(ChannelRepository.channelsById.get(109));
        ChannelBean cinema = ChannelRepository.channelsById.get(103);
        assertEquals(2, cinema.getSources().size());
        assertEquals("HD", cinema.getSources().get(1).resolution);
        assertTrue(cinema.getSources().get(1).getAddress().endsWith("/media/cinema_hd.mp4"));
        // Group 3 lists Cinema once, not a second time as CinemaHD.
        assertEquals(Arrays.asList("Cinema"), names(ChannelRepository.groups.get(3).channels));
    }

    @Test
    public void storedListIsReusedInsideItsTimeToLive() {
        // The start in up() has already written the server's list under CHANNEL_CACHE_KEY.
        String stored = FileUtils.readString(BSConfig.CHANNEL_CACHE_KEY);
        assertTrue(stored.contains("Kids Club"));
        // a stored list that differs from the server's shows where the next load reads from
        FileUtils.writeString(BSConfig.CHANNEL_CACHE_KEY, stored.replace("Kids Club", "Kids Cache"));
        // Clearing channels makes the wait meaningful: it ends only once message 26 has produced a
        // new list.
        ChannelRepository.channels = null;
        TalvoLio.handler.sendEmptyMessage(26);
        AppHarness.waitFor(() -> ChannelRepository.channels != null);
        // Finding the edited name proves the list was read from the store, since the server's data
        // still says Kids Club.
        assertNotNull(ChannelRepository.findChannelByName("Kids Cache"));

        // at the end of the time to live the server is asked again and the store rewritten
        FileUtils.writeString(BSConfig.TIME_CACHE_KEY, "" + (System.currentTimeMillis() - BSConfig.CACHE_TTL_MS));
        ChannelRepository.channels = null;
        TalvoLio.handler.sendEmptyMessage(26);
        AppHarness.waitFor(() -> ChannelRepository.channels != null);
        // Kids Club in the list and again in the store shows that the server answered and the
        // store was rewritten.
        assertNotNull(ChannelRepository.findChannelByName("Kids Club"));
        assertTrue(FileUtils.readString(BSConfig.CHANNEL_CACHE_KEY).contains("Kids Club"));
    }

    @Test
    public void epgParsedPerDayAndShownAroundNow() {
        long now = System.currentTimeMillis();
        // Today 00:00 minus one millisecond is 23:59:59.999 of yesterday, whose day start is
        // yesterday 00:00.
        long today = FileUtils.toDayStart(now);
        long yesterday = FileUtils.toDayStart(today - 1);
        List<EpgBeans.EpgBean> all = EpgCache.epgCache.get(101);
        HashMap<Long, List<EpgBeans.EpgBean>> days = EpgCache.epgByTimeCache.get(101);
        // the server sends yesterday and today: one list a day, in time order, without gaps
        assertEquals(Arrays.asList(yesterday, today), new ArrayList<>(days.keySet()));
        List<EpgBeans.EpgBean> joined = new ArrayList<>(days.get(yesterday));
        joined.addAll(days.get(today));
        // The day lists joined in key order equal the whole list, so no programme is dropped,
        // duplicated or moved to another day.
        assertEquals(all, joined);
        // ContentServer lays each cycle out from 00:00 of yesterday, so the first programme starts
        // exactly at that day start.
        assertEquals(yesterday, all.get(0).getTimeMS());
        for (EpgBeans.EpgBean e : days.get(today))
            assertEquals(today, FileUtils.toDayStart(e.getTimeMS()));
        // ContentServer starts each programme at the previous one's end, and the parse must keep
        // that chain unbroken.
        for (int i = 1; i < all.size(); i++)
            assertEquals(all.get(i - 1).getEndTimeMS(), all.get(i).getTimeMS());

        // the lines: two programmes before the running one, the running one and two after it
        int running = 0;
        while (!(all.get(running).getTimeMS() <= now && now <= all.get(running).getEndTimeMS()))
            running++;
        StringBuilder lines = new StringBuilder();
        // The window shrinks at the list's ends: running = 1 gives indices 0 to 3 (one before, not
        // two), and running at the last index n−1 gives n−3 to n−1.
        for (int i = Math.max(0, running - 2); i < Math.min(all.size(), running + 3); i++) {
            EpgBeans.EpgBean e = all.get(i);
            lines.append(FileUtils.formatTime(e.getTimeMS())).append(FileUtils.formatTime(e.getEndTimeMS())).append(e.getName());
        }
        // Each expected line is start, end and name run together; only leading and trailing
        // whitespace of buildEpgHtml's text may differ.
        assertEquals(lines.toString(), EpgCache.buildEpgHtml(101).toString().trim());
        // Jornal 24 Mais has no programme of its own: it shows Jornal 24's
        assertEquals(lines.toString(), EpgCache.buildEpgHtml(106).toString().trim());
    }

    @Test
    public void searchMatchesUnrestrictedNames() {
        // Mixed case in the keyword shows that the match ignores case.
        List<ChannelBean> found = ChannelRepository.searchChannels("jORNAL");
        assertEquals(Arrays.asList("Jornal 24", "Jornal 24 Mais"), names(found));
        // assertSame: the result is the search group's own list, not a copy, so that group shows
        // the last search.
        assertSame(ChannelRepository.groups.get(BSConfig.GROUP_SEARCH).channels, found);
        // "Noite Adulta" matches by name but is restricted, and a name match alone is not enough.
        assertTrue(ChannelRepository.searchChannels("Noite").isEmpty());
        // An empty keyword matches every unrestricted channel, in the all group's order.
        assertEquals(UNRESTRICTED, names(ChannelRepository.searchChannels("")));
    }

    @Test
    public void listsWithoutGroupsFailOrSearchEmpty() {
        // a group tag without a name: the list is not kept, stored or reported as loaded
        String noTagName = "[{\"id\":\"c1\",\"chid\":1,\"name\":{\"init\":\"Um\"},"
                + "\"sources\":[{\"address\":\"http://localhost/1\"}],\"tags\":[{\"id\":9,\"type\":100}]}]";
        // Pending messages are dropped first, so the hasMessages checks see only what this parse
        // posts.
        TalvoLio.mainHandler.removeCallbacksAndMessages(null);
        new ChannelRepository().parseChannels(noTagName, true);
        // up() had loaded a list, so null here shows that a failed parse does not keep the
        // previous list.
        assertNull(ChannelRepository.channels);
        // The store still holds the earlier list, not the rejected text.
        assertNotEquals(noTagName, FileUtils.readString(BSConfig.CHANNEL_CACHE_KEY));
        assertTrue(TalvoLio.mainHandler.hasMessages(28));
        assertFalse(TalvoLio.mainHandler.hasMessages(30));

        // an empty list builds no groups: a search finds nothing
        TalvoLio.mainHandler.removeCallbacksAndMessages(null);
        new ChannelRepository().parseChannels("[]", true);
        // searchChannels gives null here, not an empty list, so a caller cannot count on getting a
        // list.
        assertNull(ChannelRepository.searchChannels("jornal"));
    }

    @Test
    public void favouriteByTitleTogglesTheFavouritesGroup() {
        // Favourites live in the history under the FAVORITE type's ordinal.
        int favourite = BSConfig.GroupType.FAVORITE.ordinal();
        // The group is emptied first, so the first toggle adds the title instead of removing it.
        TalvoLio.history.clearGroup(favourite);
        ChannelRepository.toggleFavoriteByTitle("Esporte Total");
        Group favourites = ChannelRepository.groups.get(BSConfig.GROUP_FAVORITES);
        assertEquals(Arrays.asList("Esporte Total"), names(favourites.channels));
        assertEquals(1, favourites.count);
        // kept in preferences: a fresh store reads it back
        assertNotNull(new HistoryManager().find("Esporte Total", favourite));

        // The same call on a title that is present removes it.
        ChannelRepository.toggleFavoriteByTitle("Esporte Total");
        // The Group object is changed in place, so the reference taken above sees the removal.
        assertTrue(favourites.channels.isEmpty());
        assertEquals(0, favourites.count);
        assertNull(new HistoryManager().find("Esporte Total", favourite));
    }

    @Test
    public void failingServerEndsInChannelsFailedAfterTheRetries() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port; closing the socket leaves a port known to refuse
        // connections.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        String stored = FileUtils.readString(BSConfig.CHANNEL_CACHE_KEY);
        BSUser.baseUrl = "http://localhost:" + closedPort + "/";
        ChannelRepository.clearCache(); // no list and no stored copy to fall back on
        TalvoLio.handler.sendEmptyMessage(26);
        // At maxRetryCount − 1 only the last retry remains, and the error must not show yet.
        AppHarness.waitFor(() -> AppConstants.retryCount == AppConstants.maxRetryCount - 1);
        assertNotEquals(View.VISIBLE, activity.errorView.getVisibility());
        AppHarness.waitFor(() -> activity.errorView.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.error_format, BSConfig.APP_ERR.CHANNELS_FAILED.code,
                activity.getString(R.string.error_channels_failed)), activity.errorView.getText().toString());
        assertNull(ChannelRepository.channels);
        // retryCount is back to 0 once the load gives up.
        assertEquals(0, AppConstants.retryCount);

        // with a stored list, however old, the last retry takes it instead of giving up
        FileUtils.writeString(BSConfig.CHANNEL_CACHE_KEY, stored);
        // baseUrl still points at the closed port, so this load fails again and its list can only
        // come from the store.
        TalvoLio.handler.sendEmptyMessage(26);
        AppHarness.waitFor(() -> ChannelRepository.channels != null);
        assertEquals(UNRESTRICTED, names(ChannelRepository.groups.get(BSConfig.GROUP_ALL).channels));
    }
}
