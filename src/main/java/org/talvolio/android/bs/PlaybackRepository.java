/*
 * Loads from the server the ids of channels that have playback, and applies them to
 * ChannelRepository's shared channel state. Each id with a loaded channel is flagged. Unrestricted
 * channels are also added to the playback group, and then the group counts are refreshed. The
 * outcome moves startup on or asks for a retry through the handler. Ids with no loaded channel are
 * skipped.
 */
package org.talvolio.android.bs;

import java.util.List;

import app.player.AppConstants;
import app.player.PlayerHandler;
import callback.RequestCallback;
import http.Response;
import json.JsonParser;

import org.talvolio.android.TalvoLio;
import org.talvolio.android.beans.ChannelBean;
import org.talvolio.android.beans.Group;

/**
 * The playback list (api/playback): the chids of the channels whose past programmes can be played.
 * It marks those channels and adds them to the live playback group.
 */
public class PlaybackRepository {

    public PlaybackRepository() {}

    /**
     * Ends in PlayerHandler.sendImmediate(MSG_ACTION_STARTUP, STARTUP_PROCEED) on success,
     * MSG_ACTION_PLAYBACK_RETRY on failure.
     */
    public void load() {
        BSUser.get(BSUser.getUrl(BSUser.ApiType.PLAYBACK), new RequestCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    List<Integer> chids = JsonParser.parseList(response.body, Integer.class);
                    // Without groups, channels are only flagged and no group is filled.
                    Group playback = ChannelRepository.groups == null ? null
                            : ChannelRepository.groups.get(BSConfig.GROUP_PLAYBACK);
                    for (Integer chid : chids) {
                        ChannelBean channel = ChannelRepository.findChannelById(chid);
                        if (channel == null)
                            continue;
                        // The contains check keeps a repeated load from adding the same channel
                        // twice.
                        channel.setHasPlayBack(true);
                        // Same rule as buildGroups: restricted channels stay out of the group.
                        if (playback != null && !channel.isRestricted() && !playback.channels.contains(channel))
                            playback.channels.add(channel);
                    }
                    // Counts are refreshed once, after all additions.
                    ChannelRepository.refreshGroupCounts();
                } catch (Exception e) {
                    TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_PLAYBACK_RETRY);
                    return;
                }
                // The retry count is reset only after a complete success.
                AppConstants.retryCount = 0;
                PlayerHandler.sendImmediate(PlayerHandler.MSG_ACTION_STARTUP, PlayerHandler.STARTUP_PROCEED);
            }

            @Override
            public void onError(Response<String> response) {
                TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_PLAYBACK_RETRY);
            }

            @Override
            public void onCacheSuccess(Response<String> response) {
                onSuccess(response);
            }
        });
    }
}
