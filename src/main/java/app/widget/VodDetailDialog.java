/*
 * A dialog fragment for one VOD title, set up through newInstance. newInstance assigns the fields
 * directly and uses no arguments Bundle, so building the dialog with the bare constructor leaves
 * channel and menuType null. onCreateView fills the title, sets the My List label from the current
 * membership and wires both buttons. Play sends a Bundle-carrying message to TalvoLio.handler and
 * closes the dialog. The toggle changes My List through VodManager and refreshes the label.
 */
package app.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.newbraz.p2p.R;

import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.vod.VodChannelBean;
import org.talvolio.android.bs.BSConfig;
import org.talvolio.android.bs.VodManager;

import app.player.PlayerHandler;
import util.FileUtils;

/**
 * Details of one VOD title, opened from the VOD and series screens and from the dashboard: its
 * title, play (MSG_ACTION_PLAY to TalvoLio.handler) and the My List toggle, whose label shows whether
 * the title is in My List.
 */
public class VodDetailDialog extends DialogFragment {
    public final String dialogTag = "VodDetailDialog";
    public Context context;
    public VodChannelBean channel;
    public BSConfig.MenuType menuType;

    public TextView titleView;
    public TextView playButton;
    public TextView myListButton;

    public static VodDetailDialog newInstance(Context context, VodChannelBean channel, BSConfig.MenuType menuType) {
        VodDetailDialog dialog = new VodDetailDialog();
        dialog.context = context;
        dialog.channel = channel;
        dialog.menuType = menuType;
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vod_detail_dialog, container, false);
        titleView = view.findViewById(R.id.vod_detail_title);
        playButton = view.findViewById(R.id.vod_detail_play_button);
        myListButton = view.findViewById(R.id.vod_detail_mylist_button);

        // The label is set before the listeners are attached, so the dialog opens already showing
        // the current membership.
        titleView.setText(getTitle());
        updateMyListButton();
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        myListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMyList();
            }
        });
        // The focus starts on Play, so a remote's select key plays the title right away.
        playButton.requestFocus();
        return view;
    }

    /**
     * fullTitle as the opener set it, else the title the server gave.
     */
    public String getTitle() {
        return FileUtils.hasText(channel.fullTitle) ? channel.fullTitle : channel.getTitle();
    }

    public void updateMyListButton() {
        // The label always names the action the next press will take: remove when the title is
        // listed, add when it is not.
        myListButton.setText(VodManager.isInMyList(channel._id)
                ? R.string.vod_detail_mylist_remove : R.string.vod_detail_mylist_add);
    }

    /**
     * Checks membership again, so the toggle follows My List even if it changed since the label
     * was set.
     */
    public void toggleMyList() {
        if (VodManager.isInMyList(channel._id)) {
            // Removal goes by _id, while adding takes the whole channel bean.
            VodManager.removeFromMyList(channel._id);
        }
        else {
            VodManager.addToMyList(channel);
        }
        updateMyListButton();
    }

    /**
     * Sends the title to the player as MSG_ACTION_PLAY and closes the dialog.
     */
    public void play() {
        // The keys "url", "name", "logo", "videoType", "tagType" and "isPreview" are the ones
        // PlayerFragment.play reads. VOD as videoType is what makes it store and resume the
        // position there. menuType must not be null, because name() is called on it.
        Message msg = new Message();
        msg.what = PlayerHandler.MSG_ACTION_PLAY;
        Bundle data = new Bundle();
        data.putString("id", channel._id);
        data.putString("url", channel.url);
        data.putString("name", getTitle());
        data.putString("logo", channel.poster);
        data.putString("videoType", BSConfig.VideoType.VOD.name());
        data.putInt("tagType", channel.tagType);
        data.putString("menuType", menuType.name());
        data.putBoolean("isRestricted", channel.restricted);
        data.putBoolean("isPreview", false);
        msg.setData(data);
        TalvoLio.handler.sendMessage(msg);
        dismiss();
    }
}
