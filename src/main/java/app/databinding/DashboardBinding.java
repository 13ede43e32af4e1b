/*
 * Holds the three views of the dashboard layout, passed in once by whoever inflates it. The fields
 * are final, so a new layout needs a new binding.
 */
package app.databinding;

import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Views of R.layout.fragment_dashboard: the root, the media info panel and the category rows.
 */
public class DashboardBinding
{
    public final RelativeLayout rootView;
    public final RecyclerView dashMediaInfoRv;
    public final RecyclerView dashCategoryRv;

    public DashboardBinding(RelativeLayout rootView, RecyclerView dashMediaInfoRv, RecyclerView dashCategoryRv)
    {
        this.rootView = rootView;
        this.dashMediaInfoRv = dashMediaInfoRv;
        this.dashCategoryRv = dashCategoryRv;
    }
}
