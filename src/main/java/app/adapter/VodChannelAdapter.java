/*
 * Shows VOD titles in a RecyclerView and moves their selection with the D-pad. The list keeps the
 * focus, and keyListener sends its keys to onKeyEvent. onKeyEvent works out the next position from
 * spanCount and orientation, calls select to move the highlight and scroll, and hands Back or a
 * step past the edge to the NavigationListener. choose, reached by a confirm key or a click,
 * writes the title into VodManager and starts openDetails. The layout manager and key listener are
 * bound to the list on attach, and the list is released on detach.
 */
package app.adapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.newbraz.p2p.R;

import java.util.List;

import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.vod.VodChannelBean;
import org.talvolio.android.bs.BSConfig;
import org.talvolio.android.bs.VodManager;

import app.auth.VodFragment;
import util.FileUtils;

/**
 * Titles of one VOD group (a grid) or of a search (one horizontal row). The RecyclerView keeps the
 * focus and this adapter moves selectedPosition with the D-pad; at an edge of the grid the key
 * goes to the NavigationListener. Choosing a title (confirm key or click) stores it in
 * VodManager and loads its details, which the owner then opens.
 */
public class VodChannelAdapter extends RecyclerView.Adapter<VodChannelAdapter.ChannelViewHolder> {
    public final Context context;
    public final BSConfig.MenuType menuType;
    public final List<VodChannelBean> channels;
    public final String groupId;
    /**
     * It may be null. Back and edge steps are then consumed here and nothing else happens.
     */
    public final NavigationListener listener;

    /**
     * The highlighted title; negative while none is. The owner sets it to 0 before it moves the
     * focus into the list.
     */
    public int selectedPosition = -1;
    /**
     * Set by the owner's layout manager on every layout pass: the number of columns (vertical)
     * or rows (horizontal), and the scroll direction. The D-pad edges follow them.
     */
    public int spanCount = 1;
    public int orientation = RecyclerView.VERTICAL;
    public VodFragment owner;
    /**
     * True for the adapter of the search row.
     */
    public boolean searchResult = false;
    /**
     * Kept here so that a manager given before attachment can be applied once the list is known.
     */
    public GridLayoutManager layoutManager;
    public RecyclerView recyclerView;

    public final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return onKeyEvent(keyCode, event);
        }
    };

    public VodChannelAdapter(Context context, BSConfig.MenuType menuType, List<VodChannelBean> channels,
                             String groupId, NavigationListener listener) {
        this.context = context;
        this.menuType = menuType;
        this.channels = channels;
        this.groupId = groupId;
        this.listener = listener;
    }

    /**
     * A null manager leaves the RecyclerView with the one it has.
     */
    public void attachLayoutManager(GridLayoutManager manager) {
        layoutManager = manager;
        // Before attachment only the field is stored, and onAttachedToRecyclerView applies it
        // later.
        if (recyclerView != null && manager != null && recyclerView.getLayoutManager() != manager) {
            recyclerView.setLayoutManager(manager);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // Applies a manager that was stored before the adapter was attached.
        attachLayoutManager(layoutManager);
        recyclerView.setOnKeyListener(keyListener);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The list's key listener is cleared on detach, so the list stops calling into this
        // adapter.
        recyclerView.setOnKeyListener(null);
        this.recyclerView = null;
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.vod_channel_item, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ChannelViewHolder holder, int position) {
        VodChannelBean channel = channels.get(position);
        holder.titleView.setText(channel.getTitle());
        Glide.with(context).load(channel.poster).into(holder.posterImage);
        // The selected state is set on every bind because item views are recycled; select rebinds
        // both the old and the new item.
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is taken when the click happens. A holder that has left the adapter
                // gives a negative position, which choose ignores.
                choose(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return channels == null ? 0 : channels.size();
    }

    /**
     * Highlights position and scrolls it into view.
     */
    public void select(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        // An old value of -1, or one past the end of a list that has shrunk, is not rebound.
        if (old >= 0 && old < getItemCount()) {
            notifyItemChanged(old);
        }
        notifyItemChanged(position);
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }

    /**
     * Makes the title at position the chosen one in VodManager and loads its details, which the
     * owner then opens (MSG_OPEN_DETAIL).
     */
    public void choose(int position) {
        // Also catches -1, which onKeyEvent passes when a confirm key arrives with nothing
        // selected.
        if (position < 0 || position >= getItemCount()) {
            return;
        }
        select(position);
        VodChannelBean channel = channels.get(position);
        // The details arrive in VodManager.selectedChannel and open through the page on screen.
        VodManager.currentChannel = channel;
        TalvoLio.currentMenuType = menuType;
        VodManager.openDetails(channel._id);
    }

    /**
     * Arrows move the selection one step in the grid; a step out of it goes to the listener, and
     * its answer is returned. With nothing selected, an arrow selects the first title. Back goes
     * to the listener and confirm chooses the selected title. Key-ups of these keys are consumed.
     */
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        boolean arrow = keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        boolean confirm = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
        boolean back = FileUtils.isBackKey(event);
        // Other keys return false, so the list's default handling gets them.
        if (!arrow && !confirm && !back) {
            return false;
        }
        // Key-ups of the handled keys are consumed too, so the list's default handling never sees
        // half of a press this adapter has handled.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        if (back) {
            return listener == null || listener.onBack();
        }

        int count = getItemCount();
        int pos = selectedPosition;
        if (confirm) {
            choose(pos);
            return true;
        }
        // With nothing selected, an arrow in any direction only highlights the first title. In an
        // empty list it does nothing but still consumes the key.
        if (pos < 0 || pos >= count) {
            if (count > 0) {
                select(0);
            }
            return true;
        }

        // In a vertical grid a line is a row of spanCount titles; in a horizontal one a column.
        boolean vertical = orientation == RecyclerView.VERTICAL;
        int span = Math.max(1, spanCount);
        // This is the position within its line. Example: with span 3, pos 4 has inLine 1, the
        // second title of the second line.
        int inLine = pos % span;
        int target;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // In a vertical grid, up goes back one row. Example with span 3: pos 4 goes to 1,
                // and pos 1 gives -2, which leaves the grid. In a horizontal grid, up stays in the
                // column and gives -1 at the column's top.
                target = vertical ? pos - span : (inLine == 0 ? -1 : pos - 1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                target = vertical ? nextLine(pos, span, count) : (inLine == span - 1 ? -1 : pos + 1);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                target = vertical ? (inLine == 0 ? -1 : pos - 1) : pos - span;
                break;
            default:
                // Example, vertical with span 3 and 7 titles: right from 5 (inLine 2) gives -1,
                // and right from 6 gives 7, which is past count. Both go to onReachRight.
                target = vertical ? (inLine == span - 1 ? -1 : pos + 1) : nextLine(pos, span, count);
                break;
        }
        // Any target outside the list, whether negative or past the end, counts as leaving the
        // grid in that key's direction.
        if (target >= 0 && target < count) {
            select(target);
            return true;
        }
        // Without a listener an edge step is consumed and nothing moves.
        if (listener == null) {
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return listener.onReachTop();
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return listener.onReachBottom();
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return listener.onReachLeft();
            default:
                return listener.onReachRight();
        }
    }

    /**
     * The same place in the next line, or the last title when the next line is shorter. Example:
     * 7 titles in rows of 3, down from 4 gives 6; down from 6 gives -1 (no next line).
     */
    public static int nextLine(int pos, int span, int count) {
        int target = pos + span;
        if (target >= count && pos / span < (count - 1) / span) {
            target = count - 1;
        }
        return target;
    }

    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        public final ImageView posterImage;
        public final TextView titleView;

        public ChannelViewHolder(View view) {
            super(view);
            posterImage = view.findViewById(R.id.vod_channel_item_poster);
            titleView = view.findViewById(R.id.vod_channel_item_title);
        }
    }
}
