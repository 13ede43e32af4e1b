/*
 * Lists the dates that have programme data for one channel, for a ListView. The constructor copies
 * the map's keys, sorts them ascending or descending according to AppConstants.reverseEpgOrder,
 * and selects today's key when it is present. getView formats each key with dateFormat and colours
 * the selected one. The owner moves the selection with setSelectedPosition and then notifies the
 * adapter to redraw, and it turns a row back into its map key with getDateKey.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.player.AppConstants;

import com.newbraz.p2p.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.talvolio.android.beans.EpgBeans;

import util.FileUtils;

/**
 * Date column of the live screen: the day keys of one channel's EPG map, in the order LiveFragment
 * walks them (AppConstants.reverseEpgOrder). The selected date starts at today when the map has it.
 */
public class DateAdapter extends BaseAdapter {
    public final ListView listView;
    public final int channelId;
    public final List<Long> dateKeys;
    public int selectedPosition = 0;
    /**
     * Produces a short weekday name, then day and month, in the device's locale.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd.MM", Locale.getDefault());

    public DateAdapter(HashMap<Long, List<EpgBeans.EpgBean>> epgMap, ListView listView, int channelId) {
        this.listView = listView;
        this.channelId = channelId;
        // The keys are copied because a HashMap key set has no order. The copy is then sorted, so
        // rows follow the order of the days.
        this.dateKeys = new ArrayList<>(epgMap.keySet());
        if (AppConstants.reverseEpgOrder) {
            Collections.sort(dateKeys, Collections.reverseOrder());
        } else {
            Collections.sort(dateKeys);
        }
        // Keys are day starts, so the current time is rounded down the same way before the lookup.
        // If there is no data for today, the first row stays selected.
        int today = dateKeys.indexOf(FileUtils.toDayStart(System.currentTimeMillis()));
        if (today >= 0) {
            selectedPosition = today;
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * Day-start key (ms) of the date at position.
     */
    public long getDateKey(int position) {
        return dateKeys.get(position);
    }

    public String formatDate(long dateKey) {
        return dateFormat.format(new Date(dateKey));
    }

    @Override
    public int getCount() {
        return dateKeys.size();
    }

    @Override
    public Object getItem(int position) {
        return dateKeys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(listView.getContext()).inflate(R.layout.live_date_item, parent, false);
        }
        TextView dateView = row.findViewById(R.id.live_date_item_text);
        // The selected date is marked by text colour, not background. The colour is set on every
        // bind because rows are recycled.
        dateView.setText(formatDate(dateKeys.get(position)));
        dateView.setTextColor(ContextCompat.getColor(
                listView.getContext(),
                position == selectedPosition ? R.color.live_item_current : R.color.live_item_text
        ));
        return row;
    }
}
