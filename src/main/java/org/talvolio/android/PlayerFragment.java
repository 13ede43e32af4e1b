/*
 * Runs playback on one of two shared players, chosen by TalvoLio.playerType: the layout's
 * VideoView or a lazily built ExoPlayer. play is the main entry point: it saves the outgoing VOD
 * position, records the new item in TalvoLio.history and sends the start message. playChannel
 * turns a channel into the same Bundle. Both players report readiness or failure back through
 * TalvoLio.handler. vodEntry links a playing VOD item to its history entry, so savePosition, stop
 * and the next play can store where playback stands.
 */
package org.talvolio.android;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.newbraz.p2p.R;

import app.auth.LiveFragment;
import app.player.AppConstants;
import app.player.PlayerHandler;

import org.talvolio.android.beans.ChannelBean;
import org.talvolio.android.beans.HistoryBean;
import org.talvolio.android.bs.BSConfig;
import org.talvolio.android.bs.ChannelRepository;

/**
 * The player of the main screen (TalvoLio.playerFragment). Not an androidx Fragment: it drives
 * TalvoLio.videoView, which the activity's layout holds, or TalvoLio.exoPlayer for the ExoPlayer
 * player type. Every play goes into the history store unless it is flagged isNoHistory; a VOD
 * item starts again where it was left.
 */
public class PlayerFragment
{
    public final TalvoLio activity;
    /** A start is under way: set by play, cleared by message 25 once the player is ready or failed. */
    public boolean busy = false;
    public String title = "";
    public String url = "";
    public String videoType = "";
    /** History entry of the VOD item that plays, which keeps its position; null otherwise. */
    public HistoryBean vodEntry;

    public PlayerFragment(final TalvoLio activity)
    {
        this.activity = activity;
        // The listeners are attached once, at construction. Every URI the VideoView plays later
        // reports through them.
        TalvoLio.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_CLEAR_BUSY);
            }
        });
        TalvoLio.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                playFailed();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and does not call its completion listener.
                return true;
            }
        });
    }

    /**
     * Plays the Bundle of message 80 (url, name, id, chid, logo, videoType, isPreview,
     * isNoHistory). A preview plays in the live page's preview frame, anything else fills the
     * screen. The start itself is message 198.
     */
    public void play(Bundle data)
    {
        String address = data.getString("url", "");
        // An empty URL returns before anything changes, so whatever is playing continues.
        if (address.isEmpty())
            return;
        // This has to run before vodEntry is reset below; otherwise the outgoing VOD item would
        // lose its position.
        savePosition();
        busy = true;
        url = address;
        title = data.getString("name", "");
        videoType = data.getString("videoType", "");
        boolean preview = data.getBoolean("isPreview", false);
        if (BSConfig.VideoType.LIVE.name().equals(videoType))
            TalvoLio.playbackMode = 0;

        // Cleared so that only a VOD item recorded by addToHistory sets it again. Live items, and
        // items that skip the history, leave it null.
        vodEntry = null;
        long resumeAt = 0;
        // resumeAt stays 0 when the history is off or the Bundle sets isNoHistory, so those items
        // always start from the beginning.
        if (AppConstants.historyEnabled && !data.getBoolean("isNoHistory", false))
            resumeAt = addToHistory(data);

        activity.controlsTitle.setText(title);
        activity.setPlayerBounds(preview ? LiveFragment.previewRect : null);
        activity.showPlayer();
        if (TalvoLio.playerType == AppConstants.videoViewPlayerType)
        {
            TalvoLio.videoView.setVideoURI(Uri.parse(address));
            // resumeAt is in milliseconds and is narrowed to int for VideoView.seekTo.
            if (resumeAt > 0)
                TalvoLio.videoView.seekTo((int) resumeAt);
        }
        else
        {
            if (TalvoLio.exoPlayer == null)
                createExoPlayer();
            // The second argument is ExoPlayer's start position in milliseconds; 0 plays from the
            // start.
            TalvoLio.exoPlayer.setMediaItem(MediaItem.fromUri(address), resumeAt);
        }
        if (resumeAt > 0)
            AppConstants.pendingAction = PlayerHandler.MSG_ACTION_SEEK_NOTICE;
        TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_PLAYER_START);
        if (!preview)
            activity.setPagesShown(false);
    }

    /**
     * Message 212: plays channel from its first source, as LiveFragment would ask it.
     */
    public void playChannel(ChannelBean channel, boolean preview)
    {
        // A channel with no sources is ignored, and busy and the current channel are left
        // unchanged.
        if (channel.getSources() == null || channel.getSources().isEmpty())
            return;
        // The channel already starting is not started again.
        if (busy && channel.getChId() == ChannelRepository.currentChannelId)
            return;
        // This is recorded before play, so a second call for the same channel made while busy is
        // ignored by the check above.
        ChannelRepository.currentChannelId = channel.getChId();
        Bundle data = new Bundle();
        data.putString("id", channel.getId());
        // The numeric ids are sent as text, e.g. chId 42 becomes "42".
        data.putString("chid", String.valueOf(channel.getChId()));
        data.putString("sid", String.valueOf(channel.getSid()));
        data.putString("url", channel.getSources().get(0).getAddress());
        data.putString("name", channel.getName().getInit());
        data.putString("logo", channel.getLogo().getImage().getBig());
        data.putString("videoType", BSConfig.VideoType.LIVE.name());
        data.putString("menuType", BSConfig.MenuType.CHANNELS.name());
        data.putBoolean("isRestricted", channel.isRestricted());
        data.putBoolean("isPreview", preview);
        play(data);
    }

    /**
     * A VOD item goes in as a VOD entry that keeps the position of an earlier one (returned, 0
     * for none); anything else as a watched channel.
     */
    public long addToHistory(Bundle data)
    {
        HistoryBean bean = new HistoryBean();
        bean.id = data.getString("id", "");
        bean.chid = data.getString("chid", "");
        // Uses the title field that play has just set, so this must run after that assignment.
        bean.title = title;
        bean.poster = data.getString("logo", "");
        long resumeAt = 0;
        if (BSConfig.VideoType.VOD.name().equals(videoType))
        {
            bean.groupType = BSConfig.GroupType.VOD.ordinal();
            bean.tagType = data.getInt("tagType", BSConfig.TagType.MOVIE.ordinal());
            // An earlier VOD entry is matched by title and group. Playing a title again carries
            // over its saved position, e.g. 1,200,000 ms, and that is returned as the resume
            // point.
            HistoryBean earlier = TalvoLio.history.find(title, bean.groupType);
            if (earlier != null)
            {
                bean.position = earlier.position;
                bean.duration = earlier.duration;
                resumeAt = earlier.position;
            }
            vodEntry = bean;
            // vodEntry now refers to the very object stored in the history, so savePosition
            // updates that entry in place.
            TalvoLio.history.add(bean);
        }
        else
        {
            bean.groupType = BSConfig.GroupType.WATCHED.ordinal();
            TalvoLio.history.add(bean);
            // After a channel is added, the watched group is rebuilt so it includes the channel.
            ChannelRepository.refreshWatchedGroup();
        }
        return resumeAt;
    }

    /**
     * Keeps where the VOD item stands; an item watched to its last ten seconds starts from the
     * beginning next time.
     */
    public void savePosition()
    {
        if (vodEntry == null)
            return;
        int position = getPosition();
        int duration = getDuration();
        // A position of 0 or less, such as before the player starts, leaves the stored position
        // untouched.
        if (position <= 0)
            return;
        // For example, a duration of 3,600,000 and a position of 3,595,000 reach the 3,590,000
        // mark, so 0 is stored. A position of 1,200,000 is stored as it is. With no positive
        // duration, the position is always kept.
        vodEntry.position = (duration > 0 && position >= duration - 10000) ? 0 : position;
        // A negative duration is stored as 0.
        vodEntry.duration = Math.max(duration, 0);
        TalvoLio.history.save();
    }

    public int getPosition()
    {
        if (TalvoLio.playerType == AppConstants.videoViewPlayerType)
            return TalvoLio.videoView.getCurrentPosition();
        // A long position is narrowed to int. Before any ExoPlayer exists, the position reads 0.
        return TalvoLio.exoPlayer == null ? 0 : (int) TalvoLio.exoPlayer.getCurrentPosition();
    }

    public int getDuration()
    {
        if (TalvoLio.playerType == AppConstants.videoViewPlayerType)
            return TalvoLio.videoView.getDuration();
        return TalvoLio.exoPlayer == null ? 0 : (int) TalvoLio.exoPlayer.getDuration();
    }

    public void stop()
    {
        // The position is saved before vodEntry is cleared; after that, later calls to
        // savePosition do nothing.
        savePosition();
        vodEntry = null;
        busy = false;
        TalvoLio.videoView.stopPlayback();
        // ExoPlayer is stopped only if it was ever built, while the VideoView is always present.
        if (TalvoLio.exoPlayer != null)
            TalvoLio.exoPlayer.stop();
    }

    /**
     * After a failed channel or playback list: playback stops and no channel is current.
     */
    public void reset()
    {
        stop();
        title = "";
        url = "";
        videoType = "";
        activity.controlsTitle.setText("");
        // With no current channel, the next playChannel call is never skipped as a repeat.
        ChannelRepository.currentChannelId = BSConfig.NO_CHANNEL_ID;
    }

    public void playFailed()
    {
        // busy is cleared through the handler, the same way a successful prepare clears it, so
        // both outcomes end a start the same way.
        TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_CLEAR_BUSY);
        activity.showInfo(activity.getString(R.string.main_play_error));
    }

    /**
     * Built on the first play that uses the ExoPlayer type and reused afterwards. It draws on the
     * activity's exoSurface.
     */
    public void createExoPlayer()
    {
        TalvoLio.exoPlayer = new ExoPlayer.Builder(activity).build();
        TalvoLio.exoPlayer.setVideoSurfaceView(activity.exoSurface);
        TalvoLio.exoPlayer.addListener(new Player.Listener()
        {
            @Override
            public void onPlaybackStateChanged(int state)
            {
                // Only STATE_READY is reported. Buffering and ended states send nothing.
                if (state == Player.STATE_READY)
                    TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_CLEAR_BUSY);
            }

            @Override
            public void onPlayerError(PlaybackException error)
            {
                playFailed();
            }
        });
    }
}
