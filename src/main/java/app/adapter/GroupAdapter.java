/*
 * Lists group names in a selectable list built on SelectableAdapter. Each bound row shows its name
 * and gets a click listener that selects that row through onItemSelected. Every key event routed
 * through the inherited keyListener goes to handleKey, which consumes it, so in this adapter
 * selection changes come from clicks.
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

import androidx.annotation.NonNull;

import java.util.List;

public class GroupAdapter extends SelectableAdapter<GroupAdapter.GroupViewHolder> {
    public final Context context;
    public final List<String> groupNames;
    public final NavigationListener listener;

    public GroupAdapter(List<String> groupNames, Context context,
                        NavigationListener listener) {
        this.context = context;
        this.groupNames = groupNames;
        this.listener = listener;
        this.keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKey(GroupAdapter.this.context, v, keyCode, event);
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
    public void onBindViewHolder(@NonNull GroupAdapter.GroupViewHolder holder, int position) {
        // The base class's bind runs first, and only then are the title and listener set for this
        // position.
        super.onBindViewHolder(holder, position);
        if (position == 0 && this.selectedPosition == 0)
            onFirstPosition(0);
        holder.titleView.setText(groupNames.get(position));
        // A new listener is attached on every bind, so a recycled row selects its current position
        // and not the one it was first bound to.
        holder.itemView.setOnClickListener(new GroupAdapter.GroupClickListener(GroupAdapter.this, position));
    }

    public static class GroupClickListener implements View.OnClickListener {
        public RecyclerView.Adapter adapter;
        public int index;

        /**
         * The adapter is kept as a plain RecyclerView.Adapter and cast back in onClick, so it must
         * be a GroupAdapter.
         */
        public GroupClickListener(RecyclerView.Adapter adapter, int index) {
            this.adapter = adapter;
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            ((GroupAdapter)adapter).onItemSelected(index);
        }
    }

    @Override
    public GroupAdapter.GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.context).inflate(R.layout.dash_group_item, parent, false);
        return new GroupViewHolder(v);
    }

    // Consumes every key event
    public boolean handleKey(Context context, View view, int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public int getItemCount() {
        return groupNames.size();
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.group_name);
        }
    }
}
