/*
 * Lists one day's programmes of a channel for a ListView. The constructor takes that day's list
 * out of the map by its day key, or uses an empty list when there is none. The owner sets
 * playingPosition with selectPlaying for a replayed programme, selectCurrent for live playback, or
 * setPlayingPosition directly. indexOf and indexOfAiring are the linear searches behind the first
 * two. getView reads the clock and the list's selected position on each bind, so notifying the
 * adapter refreshes the past, airing and selected marks.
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

import org.talvolio.android.beans.EpgBeans;
import org.talvolio.android.bs.ChannelRepository;

import util.FileUtils;

/**
 * Programmes of one channel (EPG id) on one date. Rows carry their EpgBean as tag. The playing
 * row (playingPosition, -1 for none) is drawn in the accent colour, the programme airing now in
 * bold, the selected row on the highlight background, and programmes with a playback URL show
 * the replay mark.
 */
public class EpgAdapter extends BaseAdapter {
    public final Context context;
    public final ListView listView;
    public final int channelId;
    public final long dateValue;
    public final List<EpgBeans.EpgBean> programs;
    public int playingPosition = -1;

    public EpgAdapter(
            Context context,
            ListView listView,
            int channelId,
            HashMap<Long, List<EpgBeans.EpgBean>> epgMap,
            long dateValue
    ) {
        this.context = context;
        this.listView = listView;
        this.channelId = channelId;
        this.dateValue = dateValue;
        // A null map, or a date with no entry, gives an empty list, so the adapter still works
        // with zero rows.
        List<EpgBeans.EpgBean> list = epgMap != null ? epgMap.get(dateValue) : null;
        this.programs = list != null ? list : new ArrayList<EpgBeans.EpgBean>();
    }

    /**
     * Row of the programme with id, or -1 when it is not on this date.
     */
    public int indexOf(String id) {
        for (int i = 0; i < programs.size(); i++) {
            // A programme without an id never matches, and a null argument matches nothing.
            if (programs.get(i).getId() != null && programs.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Row of the programme airing now, or -1 when none on this date is.
     */
    public int indexOfAiring() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < programs.size(); i++) {
            EpgBeans.EpgBean program = programs.get(i);
            // The start is inclusive and the end exclusive, so a programme that ends exactly now
            // is no longer airing. Example: with 20:00–21:00 and 21:00–22:00, at 21:00 the second
            // row is returned.
            if (program.getTimeMS() <= now && program.getEndTimeMS() > now) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Marks the programme in ChannelRepository.currentEpgId as playing.
     */
    public void selectPlaying() {
        // When the programme in currentEpgId is on another date, the result is -1 and no row is
        // marked.
        playingPosition = indexOf(ChannelRepository.currentEpgId);
    }

    /**
     * Marks the programme airing now as playing (live playback).
     */
    public void selectCurrent() {
        playingPosition = indexOfAiring();
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    public void setPlayingPosition(int position) {
        playingPosition = position;
    }

    /**
     * Row to scroll to: the programme airing now, or the first row on other dates.
     */
    public int getCurrentPosition() {
        // On any date other than today indexOfAiring gives -1, and max turns that into 0, the
        // first row.
        return Math.max(0, indexOfAiring());
    }

    @Override
    public int getCount() {
        return programs.size();
    }

    @Override
    public Object getItem(int position) {
        return programs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.live_epg_item, parent, false);
        }
        EpgBeans.EpgBean program = programs.get(position);
        TextView timeView = row.findViewById(R.id.live_epg_item_time);
        TextView nameView = row.findViewById(R.id.live_epg_item_name);
        TextView replayView = row.findViewById(R.id.live_epg_item_replay);
        timeView.setText(
                FileUtils.formatTime(program.getTimeMS()) + " - " + FileUtils.formatTime(program.getEndTimeMS())
        );
        nameView.setText(program.getName());
        replayView.setVisibility(
                FileUtils.isNotEmpty(program.getPlaybackUrl()) ? View.VISIBLE : View.GONE
        );
        long now = System.currentTimeMillis();
        int color = R.color.live_item_text;
        // Playing takes priority over past, so a replayed programme that has already ended still
        // shows the accent colour.
        if (position == playingPosition) {
            color = R.color.live_item_current;
        } else if (program.getEndTimeMS() <= now) {
            color = R.color.live_item_past;
        }
        nameView.setTextColor(ContextCompat.getColor(context, color));
        timeView.setTextColor(ContextCompat.getColor(context, color));
        boolean airing = program.getTimeMS() <= now && program.getEndTimeMS() > now;
        // Bold is set apart from the colour: the airing row is bold whatever colour it has.
        nameView.setTypeface(null, airing ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        // LiveFragment notifies on every selection move, so the selected row follows it.
        row.setBackgroundResource(
                position == listView.getSelectedItemPosition()
                        ? R.color.live_item_highlight : android.R.color.transparent
        );
        // The tag lets listeners get the programme from the row view without a position lookup.
        row.setTag(program);
        return row;
    }
}
