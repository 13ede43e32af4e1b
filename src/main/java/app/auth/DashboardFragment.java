/*
 * Shows a dashboard of media rows: a category list whose row grids are built from MediaRepository,
 * plus a second list that shows the item details of one row. Other code drives it by posting MSG_*
 * values to the static messageHandler, which runs on the main looper and drops every message while
 * there is no view. buildRows fills the parallel arrays rowGrids and infoAdapters and sets
 * categoryAdapter, and fillRemainingRows later rebuilds some of those rows in place. Back handling
 * depends on the static backExits flag, which applyBackExitMode sets. onDestroyView clears the
 * binding and all adapters, so a new view builds its rows again.
 */
package app.auth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CategoryAdapter;
import app.adapter.DashboardGridAdapter;
import app.adapter.NavigationListener;
import app.adapter.TmdbInfoAdapter;
import app.databinding.DashboardBinding;
import app.player.AppConstants;
import app.player.PlayerHandler;
import app.widget.VodDetailDialog;
import util.FileUtils;

import com.newbraz.p2p.R;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.DashboardInfo;
import org.talvolio.android.beans.tmdb.TMediaBean;
import org.talvolio.android.bs.BSConfig;
import org.talvolio.android.bs.MediaRepository;
import org.talvolio.android.bs.VodManager;

/**
 * Shows rows of media: an optional history row, then one row per category title. The rows are
 * driven by messages posted to the static handler messageHandler.
 */
public class DashboardFragment extends BaseKeyFragment
{
    /**
     * Static, and each constructor replaces it, so messages reach only the most recently
     * constructed instance.
     */
    static public Handler messageHandler = null;

    public static final int MSG_RESET = 0;
    public static final int MSG_LOAD_ROWS = 1;
    public static final int MSG_FILL_ROWS = 2;
    public static final int MSG_SCROLL_UP = 3;
    public static final int MSG_SCROLL_DOWN = 4;
    public static final int MSG_SELECT_ROW = 5;
    public static final int MSG_SHOW_LIST = 6;
    public static final int MSG_SCROLL_TO_ITEM = 7;
    public static final int MSG_REFRESH = 8;
    public static final int MSG_FOCUS = 9;
    public static final int MSG_UNLOCK = 10;
    public static final int MSG_OPEN_DETAIL = 11;
    public static final int MSG_NOOP = 12;

    static public boolean initialized = false;
    /**
     * Static flag read by onKey: when true, Back on the category list calls exitToMenu; otherwise
     * it calls FileUtils.handleBack. applyBackExitMode is the only method shown that changes it
     * after construction.
     */
    static public boolean backExits = false;

    public DashboardBinding viewBinding = null;
    public CategoryAdapter categoryAdapter = null;
    /**
     * Parallel to rowGrids and to the headers built in buildRows: index i holds the item details
     * for row i, and the two arrays always have the same length.
     */
    public TmdbInfoAdapter[] infoAdapters = null;
    public DashboardGridAdapter[] rowGrids = null;

    /**
     * Shared by every row grid. Reaching the top of a row leaves to the menu. Reaching the bottom,
     * left or right is consumed by returning true, and Back returns false.
     */
    public final NavigationListener rowCallbacks = new NavigationListener()
    {
        @Override
        public boolean onReachBottom() { return true; }
        @Override
        public boolean onReachRight() { return true; }
        @Override
        public boolean onReachLeft() { return true; }
        @Override
        public boolean onBack() { return false; }

        @Override
        public boolean onReachTop()
        {
            exitToMenu();
            return true;
        }
    };

    public DashboardFragment()
    {
        // Both statics are reset for each new instance, because they would otherwise keep the
        // values of an earlier fragment.
        initialized = false;
        backExits = false;

        // Bound to the main looper, so every case runs on the UI thread and can touch views
        // directly.
        messageHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(@NonNull Message msg)
            {
                // Messages that arrive with no view, before onCreateView or after onDestroyView,
                // are dropped.
                if (viewBinding == null)
                    return;

                // Most cases return, which skips the header refresh at the end. Only MSG_UNLOCK,
                // MSG_OPEN_DETAIL and MSG_NOOP reach updateHeaderAfterMessage, and any unknown
                // value returns without doing anything.
                switch (msg.what)
                {
                    case MSG_RESET:
                        exitToMenu();
                        return;
                    case MSG_LOAD_ROWS:
                        buildRows();
                        return;
                    case MSG_FILL_ROWS:
                        fillRemainingRows();
                        return;
                    case MSG_SCROLL_UP:
                        moveRowFocus(-1);
                        return;
                    case MSG_SCROLL_DOWN:
                        moveRowFocus(1);
                        return;
                    case MSG_SELECT_ROW:
                        selectRow(msg.arg1);
                        return;
                    case MSG_SHOW_LIST:
                        showRowList(msg.arg1);
                        return;
                    case MSG_SCROLL_TO_ITEM:
                        // arg1 is an item position inside the selected row, not a row index.
                        notifyRowChanged(msg.arg1);
                        return;
                    case MSG_REFRESH:
                        refreshCurrentRow();
                        return;
                    case MSG_FOCUS:
                        // Both calls are made so the category list takes focus in normal mode and
                        // also in touch mode.
                        viewBinding.dashCategoryRv.requestFocus();
                        viewBinding.dashCategoryRv.requestFocusFromTouch();
                        return;
                    case MSG_UNLOCK:
                        applyBackExitMode(true);
                        // falls through
                    case MSG_OPEN_DETAIL:
                        // With no break here, control continues into MSG_NOOP's break, so opening
                        // a detail also refreshes the header.
                        openSelectedDetail();
                    case MSG_NOOP:
                        break;
                    default:
                        return;
                }

                // Redraws the grid of the currently selected row.
                updateHeaderAfterMessage();
            }
        };
    }

    @Override
    public void requestInitialFocus()
    {
        // Scrolls back to the selected category, then asks the player's handler for its menu
        // action.
        refreshCurrentRow();
        TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_MENU);
    }

    /**
     * Detaches the adapters but keeps the fields set, so a later buildRows still returns early
     * because categoryAdapter is not null.
     */
    public void clearAdapters()
    {
        if (viewBinding != null)
        {
            viewBinding.dashMediaInfoRv.setAdapter(null);
            viewBinding.dashCategoryRv.setAdapter(null);
        }
    }

    /**
     * Builds the rows once a view; later calls return early because categoryAdapter is already
     * set. Row index is the position in headers. Example: with 12 titles and a non-empty history,
     * there are 13 rows and category 0 is row 1.
     */
    public void buildRows()
    {
        if ((viewBinding == null) || (categoryAdapter != null))
            return;

        ArrayList<String> headers;
        ArrayList<List<TMediaBean>> rowsData;
        ArrayList<Integer> modes;
        List<TMediaBean> list;

        headers = new ArrayList<>();
        rowsData = new ArrayList<>();
        modes = new ArrayList<>();

        // The history row goes first and exists only when the history list has items, which shifts
        // every category row down by one.
        list = MediaRepository.getHistoryMovies();

        if (!list.isEmpty())
        {
            headers.add("Continue assistindo");
            rowsData.add(list);
            modes.add(DashboardGridAdapter.MODE_CONTINUE);
        }

        for (int i = 0; i < AppConstants.categoryTitles.length; i++)
        {
            // A null category list becomes an empty row, so that row indexes stay aligned with
            // AppConstants.categoryTitles.
            list = MediaRepository.getListByCategory(i);
            if (list == null)
                list = new ArrayList<>();

            headers.add(AppConstants.categoryTitles[i]);
            rowsData.add(list);
            // Category 0 is shown in MODE_TOP and every other category in MODE_IMDB. The history
            // row uses MODE_CONTINUE.
            modes.add(i == 0 ? DashboardGridAdapter.MODE_TOP : DashboardGridAdapter.MODE_IMDB);
        }

        int count = headers.size();
        rowGrids = new DashboardGridAdapter[count];
        infoAdapters = new TmdbInfoAdapter[count];

        for (int i = 0; i < count; i++)
        {
            list = rowsData.get(i);
            // The info adapter and the grid of a row share the same bean list. The grid wraps each
            // bean in a DashboardInfo.Item.
            infoAdapters[i] = new TmdbInfoAdapter(requireContext(), list);

            DashboardInfo.Line line = new DashboardInfo.Line();
            for (TMediaBean bean : list)
            {
                DashboardInfo.Item item = new DashboardInfo.Item();
                item.mediaBean = bean;
                line.items.add(item);
            }

            rowGrids[i] = new DashboardGridAdapter(requireContext(), i, line, rowCallbacks, getParentFragmentManager());
            rowGrids[i].setViewMode(modes.get(i));
            // The info adapter becomes the grid's listener, so selection changes in the grid reach
            // the details list of the same row.
            rowGrids[i].setListener(infoAdapters[i]);
        }

        categoryAdapter = new CategoryAdapter(requireContext(), rowGrids, headers.toArray(new String[0]));
        viewBinding.dashCategoryRv.setAdapter(categoryAdapter);
        viewBinding.dashCategoryRv.setVisibility(View.VISIBLE);

        // Row 0 is the history row when it exists, and the first category otherwise.
        showRowList(0);

        // Turns off back-exit mode, which also resets the selection in the new rows, then asks the
        // player's handler to focus the primary area.
        applyBackExitMode(false);
        TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_FOCUS_PRIMARY);
    }

    public void refreshCurrentRow()
    {
        if (categoryAdapter != null)
            categoryAdapter.scrollToCategory(categoryAdapter.selectedPosition);
    }

    /**
     * Besides setting the flag, this redraws the category list and moves the selected row's
     * details back to item 0. Before buildRows, only the flag changes.
     */
    public void applyBackExitMode(boolean value)
    {
        backExits = value;
        if (categoryAdapter != null)
        {
            categoryAdapter.refresh();
            notifyRowChanged(0);
        }
    }

    /**
     * direction is -1 for up and +1 for down. It is used by both the D-pad keys and the scroll
     * messages.
     */
    public void moveRowFocus(int direction)
    {
        if (categoryAdapter != null)
            categoryAdapter.moveSelection(direction);
    }

    public void selectRow(int position)
    {
        if (categoryAdapter != null)
            categoryAdapter.scrollToCategory(position);
    }

    /**
     * Turns off back-exit mode and sends the page-home action to the player's handler.
     */
    public void exitToMenu()
    {
        applyBackExitMode(false);
        TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_PAGE_HOME);
    }

    /**
     * Indexes by categoryAdapter.selectedPosition. buildRows sets categoryAdapter together with
     * rowGrids.
     */
    public void updateCurrentHeader()
    {
        if (rowGrids != null)
            rowGrids[categoryAdapter.selectedPosition].refresh();
    }

    /**
     * Indexes infoAdapters by the selected row, so it needs categoryAdapter to be set, which
     * buildRows does together with infoAdapters.
     */
    public void notifyRowChanged(int position)
    {
        if (infoAdapters != null)
            infoAdapters[categoryAdapter.selectedPosition].setSelected(position);
    }

    /**
     * position is a row index. The cache size of 3 keeps three off-screen detail views without
     * rebinding them.
     */
    public void showRowList(int position)
    {
        if (infoAdapters != null)
            if (infoAdapters[position] != null)
            {
                viewBinding.dashMediaInfoRv.setItemViewCacheSize(3);
                viewBinding.dashMediaInfoRv.setAdapter(infoAdapters[position]);
                viewBinding.dashMediaInfoRv.setVisibility(View.VISIBLE);
            }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is built once and reused by later onCreateView calls until onDestroyView clears
        // the binding.
        if (viewBinding == null)
        {
            View view = inflater.inflate(R.layout.fragment_dashboard, null, false);

            viewBinding = new DashboardBinding(
                    (RelativeLayout) view,
                    (RecyclerView) view.findViewById(R.id.dash_media_info_rv),
                    (RecyclerView) view.findViewById(R.id.dash_category_rv));

            // The details list starts hidden, with no adapter and no key listener, and the
            // category list stays hidden until buildRows shows it.
            viewBinding.dashMediaInfoRv.setVisibility(View.GONE);
            viewBinding.dashMediaInfoRv.setAdapter(null);
            viewBinding.dashMediaInfoRv.setOnKeyListener(null);
            viewBinding.dashMediaInfoRv.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
            });
            // Only the category list routes keys to onKey.
            viewBinding.dashCategoryRv.setOnKeyListener(this);
            viewBinding.dashCategoryRv.setVisibility(View.GONE);
        }

        return viewBinding.rootView;
    }

    public void updateHeaderAfterMessage()
    {
        updateCurrentHeader();
    }

    /**
     * Copies the full title and the restricted flag from VodManager.currentChannel onto
     * selectedChannel before the dialog shows selectedChannel. Both must be non-null, otherwise
     * nothing happens.
     */
    public void openSelectedDetail()
    {
        if (((VodManager.currentChannel != null) && (VodManager.selectedChannel != null)))
        {
            VodManager.selectedChannel.fullTitle = VodManager.currentChannel.getFullTitle();
            VodManager.selectedChannel.restricted = VodManager.currentChannel.restricted;

            VodDetailDialog dialog = VodDetailDialog.newInstance(requireContext(), VodManager.selectedChannel, BSConfig.MenuType.DASHBOARD);
            // The dialog is shown only if it is not already added or being removed, which stops a
            // second copy from stacking on the first.
            if ((dialog != null) && (!dialog.isAdded()) && (!dialog.isRemoving()))
                dialog.show(getParentFragmentManager(), dialog.dialogTag);
        }
    }

    public void setRootVisibility(int visibility)
    {
        if (viewBinding != null)
            viewBinding.rootView.setVisibility(visibility);
    }

    @Override
    public void onDestroyView()
    {
        // With the binding cleared, pending handler messages become no-ops; without the adapters,
        // a new view gets its rows built again.
        super.onDestroyView();
        viewBinding = null;
        categoryAdapter = null;
        infoAdapters = null;
        rowGrids = null;
    }

    /**
     * Rebuilds the row adapters for categories from index 9 onward, skipping 10, and writes
     * category i into its row (one lower with the history row). Example: with 12 titles it
     * reloads 9 and 11. Unlike buildRows, no view mode is set.
     */
    public void fillRemainingRows()
    {
        if (categoryAdapter == null)
            return;

        for (int i = 9; i < AppConstants.categoryTitles.length; i++)
        {
            if (i != 10)
            {
                // Maps a category index to a row index by adding the offset of the history row.
                // Example: with 12 titles and a history row there are 13 adapters, so category 9
                // goes to row 9 + 13 - 12 = 10; without history it goes to row 9.
                int row = i + infoAdapters.length - AppConstants.categoryTitles.length;
                List<TMediaBean> list = MediaRepository.getListByCategory(i);
                if (list == null)
                    list = new ArrayList<>();

                infoAdapters[row] = new TmdbInfoAdapter(requireContext(), list);

                DashboardInfo.Line line = new DashboardInfo.Line();
                for (TMediaBean bean : list)
                {
                    DashboardInfo.Item item = new DashboardInfo.Item();
                    item.mediaBean = bean;
                    line.items.add(item);
                }

                rowGrids[row] = new DashboardGridAdapter(requireContext(), row, line, rowCallbacks, getParentFragmentManager());
                rowGrids[row].setListener(infoAdapters[row]);
                // Puts the new grid into the existing category adapter, then redraws the list and
                // resets the selected row's details to item 0.
                categoryAdapter.setContentAdapter(row, rowGrids[row]);
                categoryAdapter.refresh();

                notifyRowChanged(0);
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Only ACTION_DOWN on the category list is handled. Back either leaves to the menu or goes
        // through FileUtils.handleBack, depending on backExits, and Up and Down move between rows.
        boolean isActionDown = event.getAction() == KeyEvent.ACTION_DOWN;

        if (isActionDown && (v.getId() == viewBinding.dashCategoryRv.getId()))
        {
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                if (backExits)
                {
                    exitToMenu();
                    return true;
                }
                FileUtils.handleBack(requireContext());
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            {
                moveRowFocus(1);
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
            {
                moveRowFocus(-1);
                return true;
            }
        }

        // Returns true for every other key and view too, so all keys reach no further handler,
        // including the Back handling in BaseKeyFragment.
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
