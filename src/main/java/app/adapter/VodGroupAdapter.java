/*
 * Feeds a list view with one TextView row per VOD group, reusing recycled rows. setSelectedIndex
 * records the chosen position and works out title from it, and getView marks the row at that
 * position as selected. A null group list counts as empty.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.newbraz.p2p.R;

import java.util.List;

import org.talvolio.android.beans.vod.VodGroup;

import ui.ViewScaler;

/**
 * Group list of the VOD screen: each group's name and, once known, its count. The row at
 * selectedIndex is drawn selected, and title holds that group's name for the screen's header.
 */
public class VodGroupAdapter extends BaseAdapter {
    public final Context context;
    public final List<VodGroup> groups;
    /**
     * -1 matches no row, so nothing is drawn selected until an index is set.
     */
    public int selectedIndex = -1;
    public String title = "";

    public VodGroupAdapter(Context context, List<VodGroup> groups) {
        this.context = context;
        this.groups = groups;
    }

    /**
     * An index outside the list clears the title.
     */
    public void setSelectedIndex(int index) {
        // The index is kept even when it is out of range. For example, index 5 with 3 groups keeps
        // 5, so no row is selected, and title becomes "". No notifyDataSetChanged is called here,
        // so rows already on screen keep their old state until the list redraws.
        selectedIndex = index;
        VodGroup group = (index >= 0 && index < getCount()) ? groups.get(index) : null;
        title = (group != null && group.getName() != null) ? group.getName() : "";
    }

    @Override
    public int getCount() {
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this has no null check, so position must be between 0 and getCount()-1.
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an id changes whenever groups are inserted or removed
        // ahead of that row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes the root of vod_group_item is a TextView, both for recycled rows and
        // for new ones.
        TextView nameView = (TextView) convertView;
        if (nameView == null) {
            nameView = (TextView) LayoutInflater.from(context).inflate(R.layout.vod_group_item, parent, false);
            // Sized as the page that holds the list.
            ViewScaler scaler = ViewScaler.of(nameView, 3, 3);
            // Scaling happens only on a fresh inflate, so a recycled row is never scaled twice.
            if (scaler != null) scaler.apply(nameView);
        }
        // The count follows the name once it is known, e.g. "Minha Lista (3)".
        VodGroup group = groups.get(position);
        String name = group != null && group.getName() != null ? group.getName() : "";
        // A count of 0 or less shows the name alone, e.g. "Filmes" rather than "Filmes (0)". A
        // null group shows an empty row.
        nameView.setText(group != null && group.getCount() > 0 ? name + " (" + group.getCount() + ")" : name);
        // This is set on every bind, so a recycled row does not carry over the selected state of
        // the row it last showed.
        nameView.setSelected(position == selectedIndex);
        return nameView;
    }
}
