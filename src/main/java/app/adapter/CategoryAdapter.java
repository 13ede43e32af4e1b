/*
 * Shows a vertical list of category rows, each with a title and a horizontal nested RecyclerView
 * driven by the DashboardGridAdapter at the same index. selectedPosition decides which row's
 * nested list may take focus. setSelectedPosition rebinds the rows and reports the change to
 * DashboardFragment through its static message handler. scrollToCategory smooth-scrolls to a row
 * and, once the scroll stops, focuses that row's nested list, and a drag is snapped to the nearest
 * row when it settles. The list and its layout manager are captured in onAttachedToRecyclerView,
 * which must run before any scroll or focus call.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.newbraz.p2p.R;

import androidx.annotation.NonNull;

import app.auth.DashboardFragment;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    public final Context context;
    /**
     * The length of this array sets the row count, so titles must be at least as long, because
     * onBindViewHolder indexes it by the same position.
     */
    public final DashboardGridAdapter[] contentAdapters;
    public RecyclerView recyclerView;
    public String[] titles;
    /**
     * Set only by a drag, and cleared before the snap scroll starts, so scrolls started in code
     * never trigger a snap when they settle.
     */
    public boolean isScrolling = false;
    public RecyclerView.LayoutManager layoutManager;
    public int selectedPosition;

    public CategoryAdapter(Context context,
                           DashboardGridAdapter[] contentAdapters,
                           String[] titles) {
        this.context = context;
        this.contentAdapters = contentAdapters;
        this.titles = titles;
        selectedPosition = 0;
    }

    @Override
    @NonNull
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CategoryViewHolder(LayoutInflater.from(context).inflate(R.layout.dash_category_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        holder.iconView.setVisibility(View.GONE);
        holder.nameView.setText(titles[position]);
        RecyclerView.LayoutManager layout = holder.contentsView.getLayoutManager();
        // The layout manager is set only once per holder, because a recycled holder keeps the one
        // it already has.
        if (layout == null) {
            holder.contentsView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        }
        holder.contentsView.setItemAnimator(null);
        holder.contentsView.setItemViewCacheSize(10);
        // Swapping the adapter on each bind lets a recycled row show whichever category it is now
        // bound to.
        holder.contentsView.setAdapter(contentAdapters[position]);
        holder.contentsView.setVisibility(View.VISIBLE);
        // Only the selected row's nested list can take focus, so D-pad focus cannot wander into
        // other rows.
        boolean enable = (selectedPosition == position);
        holder.contentsView.setFocusable(enable);
        holder.contentsView.setFocusableInTouchMode(enable);
    }

    @Override
    public int getItemCount() {
        return contentAdapters.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull final RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Captured once here, so the list must already have its layout manager when this adapter
        // is attached; scrollToCategory uses this reference.
        this.layoutManager = recyclerView.getLayoutManager();
        this.recyclerView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Any focus change on the outer list, whether gained or lost, pushes focus down
                // into the selected row's nested list.
                focusSelectedCategory();
            }
        });
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    isScrolling = true;
                if (isScrolling) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        isScrolling = false;
                        // Snap to the nearest category row once a drag has settled
                        int scroll = recyclerView.computeVerticalScrollOffset();
                        int itemHeight = 360;
                        // Example: an offset of 1000 gives row 2 with 280 left over, and 280 is
                        // over 240, so it snaps to row 3; an offset of 800 leaves 80 and stays on
                        // row 2.
                        int newPos = scroll / itemHeight;
                        int modulo = scroll % itemHeight;
                        if (modulo > 240) {
                            newPos++;
                        }
                        scrollToCategory(newPos);
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

            }
        });
    }

    public void scrollToCategory(int newPosition) {
        if (newPosition < 0 || newPosition >= getItemCount())
            return;
        // Reached only when the target is in range; out-of-range targets return early and leave
        // this flag and the selection unchanged.
        DashboardFragment.backExits = true;
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(context) {
            public static final float MILLISECONDS_PER_INCH = 30f;

            @Override
            public void onStop() {
                // Focus is requested 200 ms after the scroll stops, giving the list time to lay
                // out the target row; focusSelectedCategory does nothing if that holder is not
                // found.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        focusSelectedCategory();
                    }
                }, 200);
            }

            @Override
            public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Returns milliseconds per pixel: at densityDpi 320 that is 30 / 320 = 0.09375 ms,
                // so every screen covers one inch in 30 ms whatever its density.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }

            @Override
            public int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }

            @Override
            public int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        // The selection is updated before the scroll starts, so the rebind has already made the
        // target row focusable by the time focus is requested.
        setSelectedPosition(newPosition);
        smoothScroller.setTargetPosition(newPosition);
        layoutManager.startSmoothScroll(smoothScroller);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void refresh() {
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setSelectedPosition(int position) {
        if (position >= 0 && position < getItemCount()) {
            this.selectedPosition = position;
            // notifyDataSetChanged then rebinds every row, which also turns off focusability in
            // the row that was selected before.
            notifyItemChanged(position);
            notifyDataSetChanged();
            // Out-of-range positions are ignored silently, with no rebind and no message.
            sendSelectionMessage(position);
        }
    }

    public void focusSelectedCategory() {
        CategoryViewHolder holder = getCategoryHolder(selectedPosition);
        if (holder != null) {
            View contentView = holder.contentsView;
            if (contentView != null) {
                contentView.requestFocus();
                // Both calls are made so that focus moves whether or not the device is in touch
                // mode.
                contentView.requestFocusFromTouch();
            }
        }
    }

    public CategoryViewHolder getCategoryHolder(int pos) {
        // Returns null when the row is not laid out, for example when it is scrolled off screen,
        // and needs onAttachedToRecyclerView to have run first.
        return (CategoryViewHolder) recyclerView.findViewHolderForAdapterPosition(pos);
    }

    public void moveSelection(int step) {
        // step is added to the current row, for example -1 or 1, and a target outside the list is
        // ignored.
        int newPos = selectedPosition + step;
        if (newPos >= 0 && newPos < getItemCount())
            scrollToCategory(newPos);
    }

    public void sendSelectionMessage(int position) {
        Message msg = new Message();
        msg.what = DashboardFragment.MSG_SHOW_LIST;
        msg.arg1 = position;
        DashboardFragment.messageHandler.sendMessage(msg);
    }

    public void setContentAdapter(int category, DashboardGridAdapter adapter) {
        // No notify is sent, so the new adapter shows only when that row is next bound, for
        // example after refresh().
        contentAdapters[category] = adapter;
    }

    public void setTitles(String[] titles) {
        this.titles = titles;
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public RecyclerView contentsView;

        public CategoryViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.category_icon);
            nameView = view.findViewById(R.id.category_name);
            contentsView = view.findViewById(R.id.category_contents_view);
            // Scaling is skipped when ViewScaler.of returns null.
            ui.ViewScaler adjuster = ui.ViewScaler.of(view, 3, 3);
            if (adjuster != null) {
                adjuster.apply(view);
            }
        }
    }
}
