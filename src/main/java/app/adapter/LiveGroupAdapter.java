/*
 * Lists the groups of a map as rows of a ListView. The constructor copies the map's keys into
 * groupIds, which fixes the row order and positions. getView then looks each id up in the live
 * map, so changed names, counts and lock states show after notifyDataSetChanged. Groups added to
 * the map later get no row. The open group comes from ChannelRepository.currentGroupId and the
 * lock from TalvoLio.restrictedUnlocked, and both are read on every bind.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.newbraz.p2p.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.Group;
import org.talvolio.android.bs.ChannelRepository;

/**
 * Group column of the live screen. Rows keep the map's order and carry their group id as an
 * Integer tag. Names and counts are read from the map on every bind, so notifyDataSetChanged
 * shows refreshed counts and the lock state of restricted groups.
 */
public class LiveGroupAdapter extends BaseAdapter {
    public final Context context;
    public final HashMap<Integer, Group> groups;
    public final List<Integer> groupIds;
    public final ListView listView;
    /**
     * When true the selected row keeps the highlight background even while the list has no focus.
     */
    public boolean highlight = false;

    public LiveGroupAdapter(Context context, HashMap<Integer, Group> groups, ListView listView) {
        this.context = context;
        this.groups = groups;
        // The rows take the HashMap's iteration order at this moment; they are not sorted.
        this.groupIds = new ArrayList<>(groups.keySet());
        this.listView = listView;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    /**
     * Row position of groupId, or -1 when the list has no such group.
     */
    public int indexOfGroup(int groupId) {
        // The int is boxed to an Integer, so indexOf compares by value.
        return groupIds.indexOf(groupId);
    }

    @Override
    public int getCount() {
        return groupIds.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(groupIds.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The group id is also the row id, so a group keeps the same id for as long as this
        // adapter lives.
        return groupIds.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.live_group_item, parent, false);
        }
        int groupId = groupIds.get(position);
        Group group = groups.get(groupId);
        TextView nameView = row.findViewById(R.id.live_group_item_name);
        TextView countView = row.findViewById(R.id.live_group_item_count);
        TextView lockView = row.findViewById(R.id.live_group_item_lock);
        // A group removed from the map after construction still has a row, shown blank and without
        // a lock.
        nameView.setText(group != null ? group.name : "");
        countView.setText(group != null ? String.valueOf(group.count) : "");
        lockView.setVisibility(
                group != null && group.restrictedAccess && !TalvoLio.restrictedUnlocked
                        ? View.VISIBLE : View.GONE
        );
        // The open group is marked in the accent colour.
        nameView.setTextColor(ContextCompat.getColor(
                context,
                groupId == ChannelRepository.currentGroupId
                        ? R.color.live_item_current : R.color.live_item_text
        ));
        row.setBackgroundResource(
                highlight && position == listView.getSelectedItemPosition()
                        ? R.color.live_item_highlight : android.R.color.transparent
        );
        // The boxed group id lets click and selection handlers read the group straight from the
        // row view.
        row.setTag(groupId);
        return row;
    }
}
