/*
 * Shows history entries as a RecyclerView row of posters and titles, and acts on them. The same
 * class serves both rows, which are told apart by videoType. open plays a live entry through the
 * activity's playerFragment, or opens the details of a VOD title through VodManager. onItemKey
 * turns D-pad presses into focus messages for HistoryFragment or for the main handler. The
 * activity is cast to TalvoLio, so the adapter works only inside that activity.
 */
package app.adapter;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.newbraz.p2p.R;

import java.util.List;

import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.ChannelBean;
import org.talvolio.android.beans.HistoryBean;
import org.talvolio.android.beans.vod.VodChannelBean;
import org.talvolio.android.bs.BSConfig;
import org.talvolio.android.bs.ChannelRepository;
import org.talvolio.android.bs.VodManager;

import app.auth.HistoryFragment;
import app.player.PlayerHandler;

/**
 * One row of the history screen: watched channels (LIVE) or watched VOD titles (VOD). A click on
 * a channel plays it full screen, on a title opens its details. Down from the live row goes to
 * the VOD row, Up from the VOD row back, and Left on the first entry to the menu.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {
    public final List<HistoryBean> items;
    public final BSConfig.VideoType videoType;
    public final TalvoLio activity;

    public HistoryAdapter(List<HistoryBean> items, BSConfig.VideoType videoType, Activity activity) {
        this.items = items;
        this.videoType = videoType;
        // The cast throws during construction if the activity is of another type.
        this.activity = (TalvoLio) activity;
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final HistoryViewHolder holder, int position) {
        HistoryBean history = items.get(position);
        holder.titleView.setText(history.title);
        // into replaces any earlier request on the same ImageView, so a recycled row gets the new
        // poster and not the old one.
        Glide.with(holder.itemView.getContext()).load(history.poster).into(holder.posterImage);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos >= 0 && pos < items.size())
                    open(items.get(pos));
            }
        });
        holder.itemView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The position is read when the key arrives, because rows may have moved since
                // they were bound.
                return onItemKey(holder.getAdapterPosition(), keyCode, event);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is bound and items is never read.
        return items == null ? 0 : items.size();
    }

    /**
     * A channel is found again by its title and plays as MSG_ACTION_CHANNEL would play it; an entry
     * whose channel is gone does nothing. A VOD title opens its details as the dashboard does.
     */
    public void open(HistoryBean history) {
        if (videoType == BSConfig.VideoType.LIVE) {
            // A live entry stores only a title, so the channel is found by its name. A channel
            // that has been renamed or removed is not found.
            ChannelBean channel = ChannelRepository.findChannelByName(history.title);
            if (channel != null)
                activity.playerFragment.playChannel(channel, false);
        } else {
            // A new VodChannelBean holds only the title, with restricted set to false, and
            // openDetails loads the rest by id. The shared state is written before the load
            // starts, in the same order as when a title is chosen on the VOD page.
            VodManager.currentChannel = new VodChannelBean();
            VodManager.currentChannel.fullTitle = history.title;
            VodManager.currentChannel.restricted = false;
            TalvoLio.currentMenuType = BSConfig.MenuType.VOD_DETAILS;
            VodManager.openDetails(history.id);
        }
    }

    /**
     * Only the first key-down of a press moves between the rows or to the menu; other keys go on
     * to the view's own handling.
     */
    public boolean onItemKey(int position, int keyCode, KeyEvent event) {
        // Key-ups and repeats are passed on, so holding a key down does not send the focus
        // messages again and again.
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0)
            return false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && videoType == BSConfig.VideoType.LIVE) {
            HistoryFragment.handler.sendEmptyMessage(HistoryFragment.MSG_FOCUS_VOD);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && videoType == BSConfig.VideoType.VOD) {
            HistoryFragment.handler.sendEmptyMessage(HistoryFragment.MSG_FOCUS_LIVE);
            return true;
        }
        // Left on the first poster leaves the row for the menu. Left anywhere else is passed on,
        // so the list moves by itself.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && position == 0) {
            TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_FOCUS_SECONDARY);
            return true;
        }
        return false;
    }

    public static class HistoryViewHolder extends RecyclerView.ViewHolder {
        public final ImageView posterImage;
        public final TextView titleView;

        public HistoryViewHolder(View view) {
            super(view);
            posterImage = view.findViewById(R.id.history_item_poster);
            titleView = view.findViewById(R.id.history_item_title);
        }
    }
}
