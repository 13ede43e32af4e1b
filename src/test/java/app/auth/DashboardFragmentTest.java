/*
 * Drives the dashboard page of a signed-in TalvoLio activity under Robolectric and checks its
 * rows, info panel, key navigation, my-list button, detail dialog and view recycling. Each test
 * calls start, which resets the shared channel cache and VOD history, optionally seeds one
 * unfinished movie, signs in through AppHarness and idles the looper. Navigation tests then call
 * enterRows before sending keys. Keys go to the window's decor view so they follow the real focus
 * path, and the helpers read the rows on screen and the info panel's first page by view id.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.newbraz.p2p.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.HistoryBean;
import org.talvolio.android.bs.BSConfig;
import org.talvolio.android.bs.ChannelRepository;
import org.talvolio.android.bs.VodManager;

import app.adapter.DashboardGridAdapter;
import app.adapter.TmdbInfoAdapter;
import app.widget.VodDetailDialog;
import support.AppHarness;

/** The dashboard inside TalvoLio, behind the licence, rows from the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {
    /** Answers still under way land in this test, not the next. */
    @After
    public void settle() {
        AppHarness.settle();
    }

    TalvoLio activity;
    DashboardFragment dash;

    /** Signed in (profile selected, channels loaded), with or without a VOD started and not finished. */
    void start(boolean withHistory) {
        // Statics outlive a test: no channels until this start loads them.
        ChannelRepository.clearCache();
        TalvoLio.history.clearGroup(BSConfig.GroupType.VOD.ordinal());
        if (withHistory) {
            HistoryBean h = new HistoryBean();
            h.groupType = BSConfig.GroupType.VOD.ordinal();
            h.id = "m4";
            h.title = "O Último Verão";
            h.tagType = BSConfig.TagType.MOVIE.ordinal();
            // 30 of 120 minutes played is 25 %, which rowsAppearAfterProfileSelection reads back
            // as a progress bar weight of 25.
            h.position = 30 * 60000;
            h.duration = 120 * 60000;
            TalvoLio.history.add(h);
        }
        activity = AppHarness.signedIn();
        // The page is picked from the activity's pages array by BSConfig.dashboardPage, the same
        // index the back test later checks on the pager.
        dash = (DashboardFragment) activity.pages[BSConfig.dashboardPage];
        // Half a second of looper time lets the row requests answer and the lists lay out before
        // any assertion.
        AppHarness.idle(500);
    }

    /** OK on the dashboard's menu button: the page takes the focus into its selected row. */
    void enterRows() {
        activity.primaryButton.performClick();
        AppHarness.idle(500);
    }

    void key(int keyCode) {
        AppHarness.press(activity.getWindow().getDecorView(), keyCode);
        // Each key is followed by 300 ms of looper time so that focus changes and panel rebinds
        // have landed.
        AppHarness.idle(300);
    }

    /** The row on screen at child index i of the category list. */
    View row(int i) {
        return dash.viewBinding.dashCategoryRv.getChildAt(i);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The info panel's page on screen. */
    View panel() {
        return dash.viewBinding.dashMediaInfoRv.getChildAt(0);
    }

    /** The row list that holds the focus (the D-pad keys go there). */
    RecyclerView focusedRow() {
        View focus = activity.getWindow().getDecorView().findFocus();
        // Failing here, with the focused view in the message, shows where the focus went instead
        // of raising a ClassCastException.
        assertTrue("focus left the rows: " + focus, focus instanceof RecyclerView);
        return (RecyclerView) focus;
    }

    @Test
    public void rowsAppearAfterProfileSelection() {
        start(true);

        // History row first, then one row per category title (12), the first in top-10 mode.
        assertEquals(View.VISIBLE, dash.viewBinding.dashCategoryRv.getVisibility());
        // 13 is the history row plus 12 category rows; aNewViewGetsItsRowsBuiltAgain, which starts
        // without history, expects 12.
        assertEquals(13, dash.viewBinding.dashCategoryRv.getAdapter().getItemCount());
        assertEquals("Continue assistindo", text(row(0), R.id.category_name));
        assertEquals("Top 10 da semana", text(row(1), R.id.category_name));

        View watched = ((RecyclerView) row(0).findViewById(R.id.category_contents_view)).getChildAt(0);
        assertEquals("O Último Verão", text(watched, R.id.line_item_title));
        View progress = watched.findViewById(R.id.line_item_progress_bar);
        assertEquals(25f, ((LinearLayout.LayoutParams) progress.getLayoutParams()).weight, 0f);

        RecyclerView top = row(1).findViewById(R.id.category_contents_view);
        assertEquals("1", text(top.getChildAt(0), R.id.dash_item_num_img));
        assertEquals("2", text(top.getChildAt(1), R.id.dash_item_num_img));

        // The info panel shows the first item of the first row.
        assertEquals(View.VISIBLE, dash.viewBinding.dashMediaInfoRv.getVisibility());
        // With history, the first item of the first row is the seeded movie, so the panel names it
        // before any key is pressed.
        assertEquals("O Último Verão", text(panel(), R.id.tmedia_logo_text));
    }

    @Test
    public void dpadMovesSelectionAndRowsAndBackReturnsToMenu() {
        start(false);
        enterRows();
        RecyclerView top = focusedRow();
        // Without history, entering the rows lands on the top-10 row, which is the first category.
        assertEquals("Top 10 da semana", text((View) top.getParent(), R.id.category_name));
        assertEquals("Planeta Azul", text(panel(), R.id.tmedia_logo_text));

        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(top.getChildAt(1).isSelected());
        assertEquals("Herança", text(panel(), R.id.tmedia_logo_text));
        assertEquals("Irmãos disputam a empresa do pai.", text(panel(), R.id.tmedia_overview));
        // The expected text is built with String.format in the default locale, so its decimal
        // separator follows that locale.
        assertEquals(String.format("☆ %.1f", 8.4), text(panel(), R.id.tmedia_vote));
        assertEquals("2 Seasons / 16 Episodes", text(panel(), R.id.tmedia_length));
        assertEquals("Drama", text(panel(), R.id.tmedia_genre));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("O Último Verão", text(panel(), R.id.tmedia_logo_text));
        assertEquals("2h 7 minutes", text(panel(), R.id.tmedia_length));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Herança", text(panel(), R.id.tmedia_logo_text));

        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Lançamentos", text((View) focusedRow().getParent(), R.id.category_name));
        assertEquals("Sombras na Casa", text(panel(), R.id.tmedia_logo_text));
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Top 10 da semana", text((View) focusedRow().getParent(), R.id.category_name));

        // Back from inside the rows returns the focus to the dashboard's menu button and leaves
        // the pager on the dashboard page.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.primaryButton.isFocused());
        assertEquals(BSConfig.dashboardPage, TalvoLio.viewPager.getCurrentItem());
    }

    @Test
    public void myListButtonAddsAndRemovesTheTitle() {
        // My-list state outlives a test, so s3 is removed first to make the first label the add
        // label.
        VodManager.removeFromMyList("s3");
        start(false);
        TextView button = panel().findViewById(R.id.tmedia_btn_list);
        assertEquals("+   Minha Lista", button.getText().toString());

        // Each click changes both the stored list and the button text at once; no idle is needed
        // between the click and the checks.
        button.performClick();
        assertTrue(VodManager.isInMyList("s3"));
        assertEquals("\u2713   Minha Lista", button.getText().toString());

        button.performClick();
        assertFalse(VodManager.isInMyList("s3"));
        assertEquals("+   Minha Lista", button.getText().toString());
    }

    VodDetailDialog shownDialog() {
        // The dialog is found by its fragment tag; null means it is not shown yet, which is what
        // waitFor polls on.
        return (VodDetailDialog) activity.getSupportFragmentManager().findFragmentByTag("VodDetailDialog");
    }

    @Test
    public void clickingSelectedItemOpensDetailsAndLiveItemSends212() {
        start(false);
        enterRows();

        // OK on the selected VOD item: details from the server, in the details dialog.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        AppHarness.waitFor(() -> shownDialog() != null);
        assertEquals("Planeta Azul (2020)", shownDialog().titleView.getText().toString());
        shownDialog().dismiss();
        AppHarness.idle(300);

        // The info button of the next item does the same.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        panel().findViewById(R.id.tmedia_btn_info).performClick();
        AppHarness.waitFor(() -> shownDialog() != null);
        assertEquals("Herança (2021)", shownDialog().titleView.getText().toString());
        shownDialog().dismiss();
        AppHarness.idle(300);

        // A live item (featured channels, row 9) asks the main handler to play its channel (212).
        for (int i = 0; i < 9; i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Canais em destaque", text((View) focusedRow().getParent(), R.id.category_name));
        // Dispatched directly instead of through key(), so the looper is not idled and message 212
        // is still queued when hasMessages checks for it.
        activity.getWindow().getDecorView().dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(TalvoLio.mainHandler.hasMessages(212));
    }

    @Test
    public void liveRowsFillInTheirOwnRowsOnceChannelsLoad() {
        // With the history row every category sits one row lower.
        start(true);
        enterRows();
        // With the history row at index 0, nine steps down reach Infantil and the tenth reaches
        // the featured channels, one row lower than in the previous test.
        for (int i = 0; i < 9; i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Infantil", text((View) focusedRow().getParent(), R.id.category_name));
        assertEquals("Turma do Quintal", text(panel(), R.id.tmedia_logo_text));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Canais em destaque", text((View) focusedRow().getParent(), R.id.category_name));
        // Once channels load, the featured-channels row holds three channels and its first channel
        // fills the panel.
        assertEquals(3, focusedRow().getAdapter().getItemCount());
        assertEquals("Jornal 24", text(panel(), R.id.tmedia_logo_text));
    }

    @Test
    public void recycledHoldersDropThePreviousItemsLook() {
        start(true);
        DashboardGridAdapter live = null;
        // Keeps the last row whose first item is a live channel.
        for (DashboardGridAdapter row : dash.rowGrids)
            if (row.getItemCount() > 0 && row.line.items.get(0).mediaBean.isLiveChannel())
                live = row;
        // A tile that showed a live channel with a programme on now, rebound to a title of a row.
        live.line.items.get(0).isEventNow = true;
        DashboardGridAdapter.GridViewHolder tile = live.onCreateViewHolder(dash.viewBinding.dashCategoryRv, 0);
        // Bound as a live item with a programme on now, the tile shows its live icon. Rebinding
        // the same holder to rowGrids[2]'s first item must hide the icon and restore the poster
        // look.
        live.onBindViewHolder(tile, 0);
        assertEquals(View.VISIBLE, tile.liveIcon.getVisibility());
        dash.rowGrids[2].onBindViewHolder(tile, 0);
        assertEquals(View.GONE, tile.liveIcon.getVisibility());
        assertEquals(View.VISIBLE, tile.backgroundImage.getVisibility());
        assertEquals(ImageView.ScaleType.CENTER_CROP, tile.posterImage.getScaleType());

        // The info panel of a title with a backdrop, rebound to a history title that has none.
        TmdbInfoAdapter info = dash.infoAdapters[0];
        TmdbInfoAdapter.TmdbInfoHolder panel = info.onCreateViewHolder(dash.viewBinding.dashMediaInfoRv, 0);
        // The backdrop is painted red first, so a null drawable after binding proves that bind
        // clears it rather than keeping the last image.
        panel.backdropImage.setImageDrawable(new ColorDrawable(Color.RED));
        info.onBindViewHolder(panel, 0);
        assertNull(panel.backdropImage.getDrawable());
    }

    @Test
    public void aNewViewGetsItsRowsBuiltAgain() {
        start(false);
        FragmentManager manager = dash.getParentFragmentManager();
        // Detaching and then attaching destroys and recreates the fragment's view, so the rows
        // must be built again on the new binding.
        manager.beginTransaction().detach(dash).commitNow();
        manager.beginTransaction().attach(dash).commitNow();
        // MSG_LOAD_ROWS is sent by hand, and then 300 ms of idle lets the handler rebuild the
        // rows.
        dash.messageHandler.sendEmptyMessage(DashboardFragment.MSG_LOAD_ROWS);
        AppHarness.idle(300);
        assertEquals(12, dash.viewBinding.dashCategoryRv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, dash.viewBinding.dashCategoryRv.getVisibility());
    }
}
