/*
 * Binds one dashboard line's items into a row of cards, inflated and filled according to viewMode:
 * a ranked top-ten poster, a poster with a watch-progress bar, or a landscape backdrop with a
 * title. The selected position inherited from SelectableAdapter sets which card is full size and
 * marked selected, and each change is passed through notifySelected to a linked TmdbInfoAdapter so
 * its panel follows the row. D-pad keys move the selection or post messages to the dashboard and
 * player handlers. Clicking the already selected card opens it through onItemClicked. setViewMode
 * must come before cards are created, since onCreateViewHolder and getItemCount read it.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.newbraz.p2p.R;

import androidx.annotation.NonNull;

import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.DashboardInfo;
import org.talvolio.android.beans.vod.VodChannelBean;
import org.talvolio.android.bs.BSConfig;
import org.talvolio.android.bs.VodManager;

import app.auth.DashboardFragment;
import app.player.PlayerHandler;
import ui.ViewScaler;

public class DashboardGridAdapter extends SelectableAdapter<DashboardGridAdapter.GridViewHolder> {

    public Context context;
    public int lineIndex;
    public DashboardInfo.Line line;
    public NavigationListener navigator;
    /**
     * Taken once from line.items.size() in the constructor, so later changes to line.items do not
     * change the count the adapter reports.
     */
    public int itemCount;
    /**
     * Info panel that receives each new selected position through notifySelected; while it is
     * null, selection changes are not forwarded anywhere.
     */
    public TmdbInfoAdapter listener = null;

    public static final int MODE_IMDB = 0;
    public static final int MODE_TOP = 1;
    public static final int MODE_CONTINUE = 2;
    /**
     * Decides both the card layout inflated in onCreateViewHolder and how onBindViewHolder fills
     * it; MODE_TOP also caps getItemCount at ten.
     */
    public int viewMode = MODE_IMDB;

    /**
     * Holds one card's views. The number, title and progress views are null-checked wherever they
     * are used, while the live, lock and favorite icons are dereferenced directly, so every card
     * layout has to contain those three.
     */
    public static class GridViewHolder extends RecyclerView.ViewHolder {
        public ImageView backgroundImage;
        public ImageView posterImage;
        public ImageView liveIcon;
        public ImageView lockIcon;
        public ImageView favoriteIcon;
        public TextView titleView;
        public TextView[] numberViews;
        public View progressBar;
        public View progressRest;
        public ImageView badgeView;

        public GridViewHolder(View itemView) {
            super(itemView);
            // Four rank slots are looked up and hidden here, but onBindViewHolder only ever fills
            // the first.
            numberViews = new TextView[4];
            backgroundImage = itemView.findViewById(R.id.line_item_image_bg);
            posterImage = itemView.findViewById(R.id.line_item_image);
            liveIcon = itemView.findViewById(R.id.dash_item_live_img);
            liveIcon.setVisibility(View.GONE);
            lockIcon = itemView.findViewById(R.id.dash_item_lock);
            lockIcon.setVisibility(View.GONE);
            favoriteIcon = itemView.findViewById(R.id.dash_item_favorite);
            favoriteIcon.setVisibility(View.GONE);
            titleView = itemView.findViewById(R.id.line_item_title);
            progressBar = itemView.findViewById(R.id.line_item_progress_bar);
            progressRest = itemView.findViewById(R.id.line_item_progress_rest);
            numberViews[0] = itemView.findViewById(R.id.dash_item_num_img);
            if (numberViews[0] != null) {
                numberViews[0].setVisibility(View.GONE);
            }
            numberViews[1] = itemView.findViewById(R.id.dash_item_num_img1);
            if (numberViews[1] != null) {
                numberViews[1].setVisibility(View.GONE);
            }
            numberViews[2] = itemView.findViewById(R.id.dash_item_num_img2);
            if (numberViews[2] != null) {
                numberViews[2].setVisibility(View.GONE);
            }
            numberViews[3] = itemView.findViewById(R.id.dash_item_num_img3);
            if (numberViews[3] != null) {
                numberViews[3].setVisibility(View.GONE);
            }
            // The card is rescaled only when ViewScaler.of returns a scaler for it.
            ViewScaler scaler = ViewScaler.of(itemView, 3, 3);
            if (scaler != null) {
                scaler.apply(itemView);
            }
        }
    }

    public DashboardGridAdapter(Context context, int index, DashboardInfo.Line line,
                                NavigationListener listener, androidx.fragment.app.FragmentManager fragmentManager) {
        this.context = context;
        lineIndex = index;
        this.line = line;
        navigator = listener;
        // The focus and key listeners are stored in fields inherited from SelectableAdapter and
        // route to this adapter's onFocusChanged and onKeyEvent.
        focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                DashboardGridAdapter.this.onFocusChanged(view, hasFocus);
            }
        };
        keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return DashboardGridAdapter.this.onKeyEvent(context, view, keyCode, event);
            }
        };
        itemCount = line.items.size();
    }

    @Override
    public void onFocusChanged(View item, boolean hasFocus) {
        // When the row gains focus, the selected card is rebound and its position is sent again to
        // the info panel, so the panel shows this row's current selection.
        if (hasFocus) {
            notifyItemChanged(selectedPosition);
            notifySelected(selectedPosition);
        }
    }

    @Override
    public void onItemSelected(int pos) {
        super.onItemSelected(pos);
    }

    /**
     * selectedPosition is assigned before the old and new positions are handled, so a rebind of
     * either one already reads the new selection. The old position is skipped when it is
     * unchanged.
     */
    public void setSelectedIndex(int pos) {
        int oldValue = selectedPosition;
        selectedPosition = pos;
        if (oldValue != pos) {
            notifyItemChanged(oldValue);
        }
        notifyItemChanged(pos);
        notifySelected(pos);
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(pos);
        }
    }

    /**
     * Steps the selection one card left or right without wrapping. It returns false when the row
     * is empty or the step would leave 0..getItemCount()-1; for example, selectedPosition 0 moving
     * left gives -1 and nothing changes.
     */
    public boolean moveSelection(boolean moveLeft) {
        if (getItemCount() == 0) {
            return false;
        }
        int pos = selectedPosition;
        if (moveLeft) {
            --pos;
        }
        else {
            ++pos;
        }
        if (pos >= 0 && pos < getItemCount()) {
            setSelectedIndex(pos);
            return true;
        }
        return false;
    }

    public void notifySelected(int pos) {
        if (listener != null) {
            listener.setSelected(pos);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull GridViewHolder holder, int position) {
        // The position is reduced modulo line.items.size() before the lookup, and pos is used for
        // the rank number while position is used for the selection check.
        int count = line.items.size();
        int pos = position % count;
        DashboardInfo.Item item = line.items.get(pos);
        // Live channels show only the poster image, fitted whole and without the background layer,
        // and show the live icon only while item.isEventNow is set.
        if (item.mediaBean.isLiveChannel()) {
            holder.backgroundImage.setVisibility(View.GONE);
            holder.posterImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (item.isEventNow) {
                holder.liveIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.liveIcon.setVisibility(View.GONE);
            }
        }
        else {
            // A holder rebound from a live channel gets the layout's look back.
            holder.backgroundImage.setVisibility(View.VISIBLE);
            holder.posterImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.liveIcon.setVisibility(View.GONE);
        }
        if (viewMode == MODE_TOP) {
            // Ranks are one-based, so the card at position 0 shows "1" and the tenth card shows
            // "10".
            int num = pos + 1;
            if (holder.numberViews[0] != null) {
                holder.numberViews[0].setText(String.valueOf(num));
                holder.numberViews[0].setVisibility(View.VISIBLE);
            }
            Glide.with(context).
                    load(item.mediaBean.getPosterPath()).
                    error(R.drawable.load_error_portrait).
                    priority(Priority.HIGH).
                    diskCacheStrategy(DiskCacheStrategy.RESOURCE).
                    placeholder(R.drawable.loading_portrait).
                    into(holder.posterImage);
        }
        else if (viewMode == MODE_CONTINUE) {
            if (holder.titleView != null) {
                holder.titleView.setText(item.mediaBean.TT);
            }
            if (holder.progressBar != null && holder.progressRest != null) {
                // The percentage is clamped to 0..100 and split between the filled and remaining
                // views as layout weights that sum to 100. For 35, the bar gets weight 35 and the
                // rest gets 65, so 35 of every 100 units of the shared space are filled.
                int percent = item.mediaBean.progressPercent;
                if (percent < 0) {
                    percent = 0;
                }
                if (percent > 100) {
                    percent = 100;
                }
                LinearLayout.LayoutParams lpLeft = (LinearLayout.LayoutParams)holder.progressBar.getLayoutParams();
                LinearLayout.LayoutParams lpRight = (LinearLayout.LayoutParams)holder.progressRest.getLayoutParams();
                lpLeft.weight = percent;
                lpRight.weight = 100 -percent;
                holder.progressBar.setLayoutParams(lpLeft);
                holder.progressRest.setLayoutParams(lpRight);
            }
            Glide.with(context).
                    load(item.mediaBean.getPosterPath()).
                    error(R.drawable.load_error_portrait).
                    priority(Priority.HIGH).
                    diskCacheStrategy(DiskCacheStrategy.RESOURCE).
                    placeholder(R.drawable.loading_portrait).
                    into(holder.posterImage);
        }
        else {
            // The default mode loads the landscape backdrop instead of the poster, with landscape
            // placeholder and error drawables.
            if (holder.titleView != null) {
                holder.titleView.setText(item.mediaBean.TT);
            }
            Glide.with(context).
                    load(item.mediaBean.getBackdropPath()).
                    error(R.drawable.load_error_landscape).
                    priority(Priority.HIGH).
                    diskCacheStrategy(DiskCacheStrategy.RESOURCE).
                    placeholder(R.drawable.loading_landscape).
                    into(holder.posterImage);
        }
        // The favorite icon re-reads VodManager.isInMyList on each bind, so a change only shows
        // once the card is rebound, for instance through refresh.
        if (VodManager.isInMyList(item.mediaBean.ID)) {
            holder.favoriteIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.favoriteIcon.setVisibility(View.GONE);
        }

        // The selected card is drawn at full size and the others at 90%, and setSelected lets the
        // layout apply its selected state.
        boolean sel = selectedPosition == position;
        holder.itemView.setSelected(sel);
        float scale = sel ? 1.0f : 0.9f;
        holder.itemView.setScaleX(scale);
        holder.itemView.setScaleY(scale);
        // A new listener is set on every bind and captures this bind's item and holder.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While backExits is false, a click only sends MSG_REFRESH and neither selects nor
                // opens anything.
                if (!DashboardFragment.backExits) {
                    DashboardFragment.messageHandler.sendEmptyMessage(DashboardFragment.MSG_REFRESH);
                    return;
                }
                // Clicking a card that is not yet selected only selects it, and a second click on
                // the selected card opens it.
                int index = recyclerView.getChildAdapterPosition(view);
                if (selectedPosition != index) {
                    setSelectedIndex(index);
                    return;
                }
                onItemClicked(item, holder, view);
            }
        });
    }

    @Override
    public int getItemCount() {
        // In top mode at most ten cards are shown: a line of 25 items reports 10, and one of 4
        // reports 4.
        if (viewMode == MODE_TOP) {
            return Math.min(10, itemCount);
        }
        return itemCount;
    }

    @NonNull
    @Override
    public GridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Holders are inflated only here and there is a single view type, so holders that already
        // exist keep the layout of the viewMode they were made with.
        int layoutId;
        if (viewMode == MODE_TOP) {
            layoutId = R.layout.dashboard_grid_item_top;
        }
        else {
            if (viewMode == MODE_CONTINUE) {
                layoutId = R.layout.dashboard_grid_item_continue;
            }
            else {
                layoutId = R.layout.dashboard_grid_item_imdb;
            }
        }
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new GridViewHolder(view);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void refresh() {
        // Rebinds every card, which also refreshes the favorite icons and the selection scale.
        notifyDataSetChanged();
    }

    /**
     * Every key event is consumed: key-up returns true at once, and all other paths end in true.
     * Key-downs other than back first send MSG_ACTION_MENU to the main handler.
     */
    public boolean onKeyEvent(Context context, View view, int keyCode, KeyEvent event) {
        // The repeat count is 0 for the first key-down and rises while the key is held. The right,
        // up and down handlers act only on counts divisible by 5, so a held key takes effect on
        // every fifth repeat.
        int repeatCount = event.getRepeatCount();
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        // Back is the only key-down that does not also post MSG_ACTION_MENU.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            TalvoLio.mainHandler.sendEmptyMessage(PlayerHandler.MSG_ACTION_MENU);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                // Left leaves the line through navigator.onReachLeft on any held repeat, that is,
                // any count other than 0. On the first press it moves left, and at position 0 it
                // leaves instead: at position 3 a single press selects 2, while at position 0 it
                // calls onReachLeft.
                if (repeatCount > 3) {
                    navigator.onReachLeft();
                } else {
                    // Leaves the line unless a throttled step to the left succeeds
                    if (repeatCount % 5 != 0 || !moveSelection(true)) {
                        navigator.onReachLeft();
                    }
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (repeatCount % 5 != 0) {
                    break;
                }
                // At the last card a right press wraps to the first: with ten cards and card 9
                // selected, moveSelection fails and card 0 is selected.
                if (!moveSelection(false)) {
                    setSelectedIndex(0);
                    break;
                }
                break;
            }
            case KeyEvent.KEYCODE_BACK: {
                // Back only posts MSG_RESET and leaves the selection as it is.
                DashboardFragment.messageHandler.sendEmptyMessage(DashboardFragment.MSG_RESET);
                break;
            }

            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (repeatCount % 5 != 0) {
                    break;
                }
                DashboardFragment.messageHandler.sendEmptyMessage(DashboardFragment.MSG_SCROLL_DOWN);
                break;
            }

            case KeyEvent.KEYCODE_DPAD_UP: {
                if (repeatCount % 5 != 0) {
                    break;
                }
                DashboardFragment.messageHandler.sendEmptyMessage(DashboardFragment.MSG_SCROLL_UP);
                break;
            }

            default: {
                // Confirm keys click the selected card's view, so they go through the same click
                // path as touch, including the backExits check. Nothing happens when the selected
                // position has no bound holder.
                if (KeyUtils.isConfirmKey(event)) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(selectedPosition);
                    if (holder != null) {
                        holder.itemView.performClick();
                        return true;
                    }
                }
                break;
            }
        }
        return true;
    }


    /**
     * Live channels go to the main handler as MSG_ACTION_CHANNEL, with the channel id under "chid".
     * Anything else opens VOD details. currentChannel and currentMenuType are set before
     * openDetails runs.
     */
    public void onItemClicked(DashboardInfo.Item item, GridViewHolder holder, View view) {
        if (item.mediaBean.isLiveChannel()) {
            Message msg = new Message();
            msg.what = PlayerHandler.MSG_ACTION_CHANNEL;
            Bundle bundle = new Bundle();
            bundle.putInt("chid", item.mediaBean.getID());
            msg.setData(bundle);
            TalvoLio.mainHandler.sendMessage(msg);
        }
        else {
            // A new VodChannelBean replaces VodManager.currentChannel, with only its title and
            // restricted flag set before the details are opened.
            VodManager.currentChannel = new VodChannelBean();
            VodManager.currentChannel.fullTitle = item.mediaBean.TT;
            // The year is appended only to a title and when present, giving for example
            // "Title (2010)".
            if (item.mediaBean.TT != null && !item.mediaBean.getReleaseYear().isEmpty()) {
                VodManager.currentChannel.fullTitle += " (" + item.mediaBean.getReleaseYear() + ")";
            }
            VodManager.currentChannel.restricted = false;
            TalvoLio.currentMenuType = BSConfig.MenuType.VOD_DETAILS;
            VodManager.openDetails(item.mediaBean.ID);
        }
    }

    /**
     * Changing the mode does not by itself rebind or re-inflate the cards that already exist.
     */
    public void setViewMode(int mode) {
        viewMode = mode;
    }

    /**
     * Links the info panel that notifySelected updates.
     */
    public void setListener(TmdbInfoAdapter listener) {
        this.listener = listener;
    }
}
