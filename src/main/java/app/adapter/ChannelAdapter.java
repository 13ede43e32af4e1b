/*
 * Supplies the rows of a ListView of channels for one group. getView reuses a recycled row and
 * fills it from the ChannelBean at that position. On every bind it reads shared state: the
 * favourites in TalvoLio.historyManager, whether restricted channels are unlocked,
 * ChannelRepository.currentChannelId and the list's selected position. Nothing is cached, so the
 * owner calls notifyDataSetChanged after any of these change, and after setChannels. The group id
 * affects only the favourite mark, because every row of the favourite group is marked.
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
import java.util.List;

import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.ChannelBean;
import org.talvolio.android.bs.BSConfig;
import org.talvolio.android.bs.ChannelRepository;

/**
 * Channel column of the live screen for one group. Rows show the number, the name, a favourite
 * mark and a lock for restricted channels; the playing channel is drawn in the accent colour.
 */
public class ChannelAdapter extends BaseAdapter {
    public int groupId;
    public List<ChannelBean> channels;
    public final Context context;
    public final ListView listView;
    /**
     * When true the selected row keeps the highlight background even while the list has no focus.
     */
    public boolean highlight = false;

    public ChannelAdapter(int groupId, List<ChannelBean> channels, Context context, ListView listView) {
        this.context = context;
        this.listView = listView;
        setChannels(groupId, channels);
    }

    /**
     * Swaps the rows in place (the search group refills its list this way); the caller notifies.
     */
    public void setChannels(int groupId, List<ChannelBean> channels) {
        this.groupId = groupId;
        // A null list becomes an empty one, so getCount and getView never need a null check.
        this.channels = channels != null ? channels : new ArrayList<ChannelBean>();
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        // A position out of range returns null instead of throwing. getView does not check its
        // position this way.
        if (position < 0 || position >= channels.size()) {
            return null;
        }
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay the same across setChannels.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.live_channel_item, parent, false);
        }
        ChannelBean channel = channels.get(position);
        // getName().getInit() supplies both the text shown and the key for the favourite lookup. A
        // channel without a name gets the empty string.
        String name = channel.getName() != null ? channel.getName().getInit() : "";
        TextView numberView = row.findViewById(R.id.live_channel_item_number);
        TextView nameView = row.findViewById(R.id.live_channel_item_name);
        TextView favoriteView = row.findViewById(R.id.live_channel_item_favorite);
        TextView lockView = row.findViewById(R.id.live_channel_item_lock);
        numberView.setText(String.valueOf(position + 1));
        nameView.setText(name);
        // In the favourite group every row is marked without a lookup. In other groups the
        // channel's name is looked up among the favourite history entries, and with no history
        // manager the mark stays hidden.
        boolean favorite = groupId == BSConfig.FAVORITE_GROUP_ID || (
                TalvoLio.historyManager != null &&
                        TalvoLio.historyManager.find(name, BSConfig.GroupType.FAVORITE.ordinal()) != null
        );
        favoriteView.setVisibility(favorite ? View.VISIBLE : View.GONE);
        lockView.setVisibility(
                channel.isRestricted() && !TalvoLio.restrictedUnlocked ? View.VISIBLE : View.GONE
        );
        nameView.setTextColor(ContextCompat.getColor(
                context,
                channel.getChId() == ChannelRepository.currentChannelId
                        ? R.color.live_item_current : R.color.live_item_text
        ));
        // Rows are recycled, so the background is set on every bind, to transparent when the row
        // is not highlighted. Otherwise a reused row would keep an old highlight.
        row.setBackgroundResource(
                highlight && position == listView.getSelectedItemPosition()
                        ? R.color.live_item_highlight : android.R.color.transparent
        );
        return row;
    }
}
