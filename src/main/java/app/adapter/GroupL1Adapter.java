/*
 * Lists first-level group names in a selectable list driven by handleKey. Left and right move
 * focus between rows, up and down go to the NavigationListener, and back is passed to
 * FileUtils.handleBackKey. Releasing the confirm key clicks the selected row, which runs that
 * row's GroupL1ClickListener and calls onItemSelected with the position captured at bind time. The
 * recyclerView field inherited from SelectableAdapter must be set before any key arrives.
 */
package app.adapter;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.newbraz.p2p.R;

import java.util.List;

import util.FileUtils;

public class GroupL1Adapter extends SelectableAdapter<GroupL1Adapter.GroupL1ViewHolder> {
    public final Context context;
    public final List<String> groupNames;
    public final NavigationListener listener;

    public GroupL1Adapter(List<String> groupNames, Context context,
                        NavigationListener listener) {
        this.context = context;
        this.groupNames = groupNames;
        this.listener = listener;
        this.keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKey(GroupL1Adapter.this.context, v, keyCode, event);
            }
        };
    }

    @Override
    public void onItemSelected(int position) {
        super.onItemSelected(position);
        onFirstPosition(position);
    }

    private void onFirstPosition(int position) {
    }

    @Override
    public void onBindViewHolder(GroupL1Adapter.GroupL1ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (position == 0 && this.selectedPosition == 0)
            onFirstPosition(0);
        holder.titleView.setText(groupNames.get(position));
        // Re-created on every bind, so a recycled row's click goes to its current position.
        holder.itemView.setOnClickListener(new GroupL1ClickListener(GroupL1Adapter.this, position));
    }

    public static class GroupL1ClickListener implements View.OnClickListener {
        public RecyclerView.Adapter adapter;
        public int index;

        public GroupL1ClickListener(RecyclerView.Adapter adapter, int index) {
            this.adapter = adapter;
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            ((GroupL1Adapter)adapter).onItemSelected(index);
        }
    }

    @Override
    public GroupL1Adapter.GroupL1ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.context).inflate(R.layout.dash_group_l1_item, parent, false);
        return new GroupL1ViewHolder(v);
    }

    /**
     * Returns true for each event it acts on and false otherwise, so unhandled keys keep their
     * default behaviour.
     */
    public boolean handleKey(Context context, View view, int keyCode, KeyEvent event) {
        // Read before the action is checked, so recyclerView must be set even for events that end
        // up ignored.
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only a key-down back is consumed here; a back key-up falls to the else branch and
            // returns false unless it counts as a confirm key.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                FileUtils.handleBackKey(context);
                return true;
            }
            // Any other key-down returns false, so the default handling still applies.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    moveFocus(lm, -1);
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    moveFocus(lm, 1);
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_UP: {
                    listener.onReachTop();
                    return true;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    listener.onReachBottom();
                    return true;
                }
            }
        }
        else if (event.getAction() == KeyEvent.ACTION_UP) {
            // A short press of the confirm key clicks the selected item
            if (KeyUtils.isConfirmKey(event)
                    && (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != KeyEvent.FLAG_LONG_PRESS) {
                // Acting on the key-up, and only when the long-press flag bit is clear, means a
                // long press of the confirm key does not also click.
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(selectedPosition);
                if (holder != null) {
                    holder.itemView.performClick();
                }
                // The event is consumed even when the selected row has no holder on screen, in
                // which case nothing is clicked.
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return groupNames.size();
    }

    public static class GroupL1ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupL1ViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.l1_name);
        }
    }
}
