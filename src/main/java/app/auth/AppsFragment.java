package app.auth;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AppListAdapter;
import app.loader.AppInfo;
import app.loader.AppLoader;
import app.player.AppConstants;
import app.ui.SpaceItemDecoration;
import com.newbraz.p2p.R;

import java.util.ArrayList;

/**
 * Grid of AppInfo entries supplied by AppLoader. Back is handled by BaseKeyFragment and all other
 * keys are left unhandled.
 */
public class AppsFragment extends BaseKeyFragment
            implements View.OnFocusChangeListener, LoaderManager.LoaderCallbacks<ArrayList<AppInfo>>
{
    public AppListAdapter appsAdapter;
    public RelativeLayout menuLayout;
    public ProgressBar loadingBar;
    public RecyclerView appsRecycler;
    public View rootView;

    /**
     * The grid's first app takes the focus (the grid itself while the apps load).
     */
    @Override
    public void requestInitialFocus() {
        appsRecycler.requestFocus();
    }

    /**
     * Loader callback that creates the AppLoader whose result arrives in onLoadFinished. The id and
     * args are not used.
     */
    @Override
    public Loader<ArrayList<AppInfo>> onCreateLoader(final int id, final Bundle args)
    {
        return new AppLoader(getActivity());
    }

    /**
     * Load result: hands the list to the adapter unchanged and hides the progress bar. Needs
     * onCreateView to have set appsAdapter and loadingBar.
     */
    @Override
    public void onLoadFinished(final Loader<ArrayList<AppInfo>> loader, final ArrayList<AppInfo> data)
    {
        appsAdapter.setItems(data);
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(final Loader<ArrayList<AppInfo>> loader)
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with no parent, so the root's layout_ attributes from XML are not applied.
        rootView = inflater.inflate(R.layout.fragment_apps, null);

        menuLayout = rootView.findViewById(R.id.apps_menu);
        menuLayout.setOnKeyListener(this);

        loadingBar = rootView.findViewById(R.id.vods_loading_progress);

        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(0, 0, 0, 0);

        appsRecycler = rootView.findViewById(R.id.apps_rview);
        // The column count comes from AppConstants.appsGridColumns. The grid is vertical and not
        // reversed.
        GridLayoutManager
                layoutManager = new GridLayoutManager(requireContext(), AppConstants.appsGridColumns, RecyclerView.VERTICAL, false);

        appsRecycler.addItemDecoration(itemDecoration);
        appsRecycler.setLayoutManager(layoutManager);
        appsRecycler.setOnFocusChangeListener(this); appsRecycler.setOnKeyListener(this);

        // If the constructor throws, appsAdapter stays null and the grid is given no adapter.
        try
        {
            appsAdapter = new AppListAdapter(requireContext());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        appsRecycler.setAdapter(appsAdapter);
        if (appsRecycler.getVisibility() == View.GONE)
            appsRecycler.setVisibility(View.VISIBLE);

        // Landscape is requested again every time the view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        LoaderManager.getInstance(this).initLoader(0, null, this);

        return rootView;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    /**
     * Delegates to the base, so only Back is handled.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return super.onKey(v, keyCode, event);
    }
}
