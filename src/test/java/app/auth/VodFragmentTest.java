/*
 * Drives TalvoLio's VOD pages (movies, and series once) under Robolectric, pressing keys on views
 * and waiting or idling through AppHarness. up() clears My List, the VOD history and the PIN
 * unlock. show() then signs in, switches the pager without animation and waits for the groups and
 * the loading to end. openGroup steps the group list to a row index by D-pad and confirms it.
 * grid() reads the titles from the adapter, texts() from child rows. The tests cover group
 * listing, empty notices, the PIN pad, server search and the details dialog's My List button.
 */
package app.auth;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.HistoryBean;
import org.talvolio.android.bs.BSConfig;
import org.talvolio.android.beans.vod.VodChannelBean;
import org.talvolio.android.bs.VodManager;

import app.player.AppConstants;
import app.widget.VodDetailDialog;
import com.newbraz.p2p.R;
import support.AppHarness;
import util.FileUtils;

/**
 * The movies page (and once the series page) inside TalvoLio, behind the licence (AppHarness.signedIn),
 * driven by D-pad keys on a TV-sized screen; data from the content server stand-in (stubs/server/data/vod.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class VodFragmentTest {
    /** Answers still under way land in this test, not the next. */
    @After
    public void settle() {
        AppHarness.settle();
    }

    /** Rows of the group list: built-in recent (-4, opened first), My List (-5), history (-3), then the server's. */
    static final int MY_LIST = 1, HISTORY = 2, DRAMA = 5, RESTRICTED = 6;

    /**
     * Both are set only by show().
     */
    TalvoLio activity;
    VodFragment page;

    @Before
    public void up() {
        // App statics outlive a test: no My List, no VOD history, no PIN just entered.
        VodManager.myList = null;
        TalvoLio.history.clearGroup(BSConfig.GroupType.VOD.ordinal());
        TalvoLio.pinUnlocked = false;
    }

    void showMovies() {
        show(BSConfig.moviesPage);
    }

    /** Signed in, the VOD page on screen with its groups listed and the first group open. */
    void show(int vodPage) {
        activity = AppHarness.signedIn();
        // Passing false for smoothScroll makes the page current at once; the fragment is then
        // taken from the activity's pages array at the same index.
        TalvoLio.viewPager.setCurrentItem(vodPage, false);
        page = (VodFragment) activity.pages[vodPage];
        // Waits both for the adapter to exist and for loading to end, because the adapter alone
        // does not mean the groups have arrived.
        AppHarness.waitFor(() -> page.groupAdapter != null && page.loadingLayout.getVisibility() == View.GONE);
    }

    /** Moves the group list to row index and confirms, as the remote does. */
    void openGroup(int index) {
        assertTrue(page.groupListView.hasFocus());
        // At most 10 presses, each going Down if the selection is above index and Up if below;
        // going from row 0 to row 5 takes five Downs. The bound stops a list that will not move,
        // and the assertEquals below then fails.
        for (int i = 0; i < 10 && page.groupListView.getSelectedItemPosition() != index; i++) {
            AppHarness.press(page.groupListView, page.groupListView.getSelectedItemPosition() < index
                    ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
        }
        assertEquals(index, page.groupListView.getSelectedItemPosition());
        AppHarness.press(page.groupListView, KeyEvent.KEYCODE_DPAD_CENTER);
        // Waits for the group's titles to finish loading after the confirm.
        AppHarness.waitFor(() -> page.loadingLayout.getVisibility() == View.GONE);
    }

    /** The remote's confirm key on view, once the focus is there. */
    static void confirm(View view) {
        // The press goes to the focused view, so a view that cannot take focus fails here instead
        // of silently ignoring the key.
        assertTrue(view.requestFocus());
        AppHarness.press(view, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    static List<String> texts(ViewGroup list, int id) {
        List<String> out = new ArrayList<>();
        // A hidden list reads as empty rather than as the stale rows it still holds.
        if (list.getVisibility() != View.VISIBLE)
            return out;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // id 0 reads the row itself as a TextView, as the group rows are; other ids read that
            // child. Only laid-out children are seen, so this reads rows on screen only.
            out.add(((TextView) (id == 0 ? row : row.findViewById(id))).getText().toString());
        }
        return out;
    }

    /** The titles the grid holds (more than a small screen shows at once). */
    List<String> grid() {
        List<String> out = new ArrayList<>();
        // Empty when the grid is hidden or has no adapter yet; otherwise the adapter's whole list
        // is read, rows off screen included.
        if (page.channelRecyclerView.getVisibility() == View.VISIBLE && page.channelAdapter != null)
            for (VodChannelBean channel : page.channelAdapter.channels)
                out.add(channel.title);
        return out;
    }

    List<String> searchResults() {
        // Unlike grid(), this reads the visible result rows' title views.
        return texts(page.searchResultView, R.id.vod_channel_item_title);
    }

    @Test
    public void groupsListedFirstOpensAndAGroupFillsTheGrid() {
        showMovies();
        // The grid fills by itself because the first group opens on its own.
        AppHarness.waitFor(() -> !grid().isEmpty());

        assertEquals(asList("Adicionados recentemente (5)", "Minha Lista", "Histórico", "Ação e Aventura (2)",
                "Comédia (1)", "Drama (2)", "Adultos (1)"), texts(page.groupListView, 0));
        // The first group (recently added, -4) opens by itself: the newest movies, newest first.
        assertEquals("Adicionados recentemente", page.groupTitle.getText().toString());
        assertEquals(asList("Sombras na Casa", "Casamento em Dobro", "Rota Perdida", "Fogo Cruzado", "O Último Verão"),
                grid());

        openGroup(DRAMA);
        assertEquals("Drama", page.groupTitle.getText().toString());
        // Drama holds exactly these two titles, in this order.
        assertEquals(asList("O Último Verão", "Sombras na Casa"), grid());
    }

    @Test
    public void builtInMyListAndHistoryGroupsAndTheirEmptyNotices() {
        // The history entry is added before the page is shown; VOD and MOVIE place it among the
        // movie page's history.
        HistoryBean watched = new HistoryBean();
        watched.id = "m4";
        watched.title = "O Último Verão";
        watched.groupType = BSConfig.GroupType.VOD.ordinal();
        watched.tagType = BSConfig.TagType.MOVIE.ordinal();
        TalvoLio.history.add(watched);
        showMovies();

        openGroup(HISTORY);
        assertEquals(asList("O Último Verão"), grid());

        // An empty My List shows its hint, any other empty group the empty notice.
        openGroup(MY_LIST);
        assertEquals(emptyList(), grid());
        assertEquals(View.VISIBLE, page.favoriteHintLayout.getVisibility());
        assertEquals(View.GONE, page.noItemsLayout.getVisibility());

        // Clearing while the page is open, then reopening History, shows the empty notice rather
        // than My List's hint.
        TalvoLio.history.clearGroup(BSConfig.GroupType.VOD.ordinal());
        openGroup(HISTORY);
        assertEquals(emptyList(), grid());
        assertEquals(View.VISIBLE, page.noItemsLayout.getVisibility());
        assertEquals(View.GONE, page.favoriteHintLayout.getVisibility());
    }

    void enterPin(String digits) {
        for (char c : digits.toCharArray()) {
            // Digits map to pad indices 0 to 9 by c - '0', and '<' maps to index 10, the Delete
            // key.
            View key = c == '<' ? page.pinKeyButtons[10] : page.pinKeyButtons[c - '0'];
            confirm(key);
        }
    }

    List<String> pinSlots() {
        List<String> out = new ArrayList<>();
        // Each slot reads "*" for an entered digit and "" when empty.
        for (TextView slot : page.pinTexts)
            out.add(slot.getText().toString());
        return out;
    }

    @Test
    public void restrictedGroupAsksForThePin() {
        showMovies();
        openGroup(RESTRICTED);
        assertEquals(View.VISIBLE, page.checkPinLayout.getVisibility());
        assertEquals(emptyList(), grid());
        // The pad's row fits the grid's place: 0 at its left, Delete at its right.
        int[] place = new int[2], key = new int[2];
        page.checkPinLayout.getLocationOnScreen(place);
        page.pinKeyButtons[0].getLocationOnScreen(key);
        assertTrue(key[0] >= place[0]);
        page.pinKeyButtons[10].getLocationOnScreen(key);
        assertTrue(key[0] + page.pinKeyButtons[10].getWidth() <= place[0] + page.checkPinLayout.getWidth());

        // A wrong code shows the error, then the slots reset.
        enterPin("1234");
        assertEquals("PIN incorreto", page.pinResultText.getText().toString());
        // After a second of idle the four slots are cleared again.
        AppHarness.idle(1000);
        assertEquals(asList("", "", "", ""), pinSlots());

        // Delete removes the last digit: "1", delete, then the default code is right.
        enterPin("12<");
        assertEquals(asList("*", "", "", ""), pinSlots());
        enterPin("<" + AppConstants.defaultPinCode);
        assertEquals("PIN correto", page.pinResultText.getText().toString());
        // Half a second after the right code the pad hides and the restricted group's one title
        // shows.
        AppHarness.idle(500);
        assertEquals(View.GONE, page.checkPinLayout.getVisibility());
        assertEquals(asList("Noite Proibida"), grid());

        // A stored code replaces the default; opening the group again asks again.
        FileUtils.writeString(BSConfig.pinCodeKey, "2468");
        AppHarness.press(page.channelRecyclerView, KeyEvent.KEYCODE_DPAD_LEFT);
        openGroup(RESTRICTED);
        enterPin(AppConstants.defaultPinCode);
        assertEquals("PIN incorreto", page.pinResultText.getText().toString());
        AppHarness.idle(1000);
        enterPin("2468");
        AppHarness.idle(500);
        assertEquals(asList("Noite Proibida"), grid());

        // A right code, then at once back to the groups and the one above opened: that group shows,
        // and the restricted group asks again.
        AppHarness.press(page.channelRecyclerView, KeyEvent.KEYCODE_DPAD_LEFT);
        openGroup(RESTRICTED);
        enterPin("2468");
        // Left from key 0, Up and OK, all inside the 500 ms the right code shows.
        assertTrue(page.pinKeyButtons[0].requestFocus());
        for (int keyCode : new int[]{KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER}) {
            View focused = activity.getWindow().getDecorView().findFocus();
            focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
        AppHarness.waitFor(() -> page.loadingLayout.getVisibility() == View.GONE);
        AppHarness.idle(500);
        // Up from row 6 selects row 5, Drama; the restricted group then asks again, so the unlock
        // was not kept.
        assertEquals(DRAMA, page.groupListView.getSelectedItemPosition());
        openGroup(RESTRICTED);
        assertEquals(View.VISIBLE, page.checkPinLayout.getVisibility());
        assertEquals(emptyList(), grid());
    }

    void type(String keys) {
        for (char c : keys.toCharArray()) {
            // '<' maps to the keyboard's Delete label and every other character to its own letter;
            // every key with that label is confirmed.
            String label = c == '<' ? activity.getString(R.string.keyboard_delete) : String.valueOf(c);
            for (TextView key : page.keyboardView.keys) {
                if (key.getText().toString().equals(label))
                    confirm(key);
            }
        }
    }

    @Test
    public void searchAsksTheServerFromThreeCharacters() {
        showMovies();
        confirm(page.searchButton);
        assertEquals(View.VISIBLE, page.searchLayout.getVisibility());

        // Three characters send the query to the server; "ROT" matches one title.
        type("ROT");
        AppHarness.waitFor(() -> !searchResults().isEmpty());
        assertEquals(asList("Rota Perdida"), searchResults());

        // Fewer than three characters: the results go at once.
        type("<");
        assertEquals(emptyList(), searchResults());

        // No match: none (each answer awaited: the page shows whichever answer comes last).
        type("T");
        AppHarness.waitFor(() -> !searchResults().isEmpty());
        type("X");
        AppHarness.waitFor(() -> page.searchAdapter == null);
        assertEquals(emptyList(), searchResults());
    }

    VodDetailDialog chooseFirstTitle() {
        // Right moves focus from the group list onto the grid's first title.
        AppHarness.press(page.groupListView, KeyEvent.KEYCODE_DPAD_RIGHT);
        return chooseSelected();
    }

    VodDetailDialog chooseSelected() {
        AppHarness.press(page.channelRecyclerView, KeyEvent.KEYCODE_DPAD_CENTER);
        // The details dialog is found by its tag and awaited, since it is added only after the
        // confirm is handled.
        AppHarness.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("VodDetailDialog") != null);
        return (VodDetailDialog) activity.getSupportFragmentManager().findFragmentByTag("VodDetailDialog");
    }

    @Test
    public void detailsDialogAndMyList() {
        showMovies();
        openGroup(DRAMA);

        VodDetailDialog details = chooseFirstTitle();
        assertEquals("O Último Verão", details.titleView.getText().toString());
        // The button's text switches between the add and remove strings as the title enters or
        // leaves My List.
        assertEquals(activity.getString(R.string.vod_detail_mylist_add), details.myListButton.getText().toString());
        confirm(details.myListButton);
        assertEquals(activity.getString(R.string.vod_detail_mylist_remove), details.myListButton.getText().toString());
        details.dismiss();
        // Right selects the second title, which is added as well; the two Lefts move back to the
        // first column and then to the group list.
        AppHarness.press(page.channelRecyclerView, KeyEvent.KEYCODE_DPAD_RIGHT);
        details = chooseSelected();
        confirm(details.myListButton);
        details.dismiss();
        AppHarness.press(page.channelRecyclerView, KeyEvent.KEYCODE_DPAD_LEFT);
        AppHarness.press(page.channelRecyclerView, KeyEvent.KEYCODE_DPAD_LEFT);

        openGroup(MY_LIST);
        assertEquals("Minha Lista (2)", texts(page.groupListView, 0).get(MY_LIST));
        // The title added last comes first: Sombras na Casa, then O Último Verão.
        assertEquals(asList("Sombras na Casa", "O Último Verão"), grid());

        // Removed while My List is open: the grid drops it at once and keeps the focus.
        details = chooseFirstTitle();
        confirm(details.myListButton);
        assertEquals(activity.getString(R.string.vod_detail_mylist_add), details.myListButton.getText().toString());
        assertEquals(asList("O Último Verão"), grid());
        assertTrue(page.channelRecyclerView.hasFocus());
        details.dismiss();

        // The last one: the hint, and the focus back on My List's row.
        confirm(chooseSelected().myListButton);
        assertEquals(emptyList(), grid());
        assertEquals(View.VISIBLE, page.favoriteHintLayout.getVisibility());
        assertTrue(page.groupListView.hasFocus());
        assertEquals(MY_LIST, page.groupListView.getSelectedItemPosition());
    }

    /** The details answer has no catalogue; a series chosen on the series page must file under the series' My List. */
    @Test
    public void seriesGoToTheSeriesMyList() {
        // The series page uses the same VodFragment with its own groups; its My List must then
        // hold the chosen series.
        show(BSConfig.seriesPage);
        AppHarness.waitFor(() -> !grid().isEmpty());
        VodDetailDialog details = chooseFirstTitle();
        assertEquals("Cidade Cinza", details.titleView.getText().toString());
        confirm(details.myListButton);
        details.dismiss();
        AppHarness.press(page.channelRecyclerView, KeyEvent.KEYCODE_DPAD_LEFT);

        openGroup(MY_LIST);
        assertEquals(asList("Cidade Cinza"), grid());
    }
}
