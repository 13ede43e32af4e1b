/*
 * Runs the startup steps, one per call. Each call checks the account first, then does the first
 * step that still applies. A step that loads returns at once, and the end of its load sends
 * message 35, which calls proceed again. When no step is left, the retry counter is cleared, the
 * dashboard rows are refilled, and on the first pass the main view is shown.
 */
package org.talvolio.android;

import app.auth.DashboardFragment;
import app.player.AppConstants;
import app.player.PlayerHandler;

import org.talvolio.android.beans.AuthInfo;
import org.talvolio.android.bs.BSUser;
import org.talvolio.android.bs.VodManager;

/**
 * The start steps after the channel and playback lists (message 35, arg1 1, from the channel,
 * playback, EPG and VOD loads): the VOD groups when the account has VOD and they are not loaded,
 * then the main view. A step that loads ends in message 35 again (1 to go on, -1 to retry).
 */
public class Startup
{
    public final TalvoLio activity;

    public Startup(TalvoLio activity)
    {
        this.activity = activity;
    }

    /**
     * Called again after every load, so the checks below must stay in this order. A pending EPG
     * reload comes before the VOD groups, and both come before the main view.
     */
    public void proceed()
    {
        AuthInfo auth = BSUser.authInfo;
        // Nothing goes on without a signed-in account that has not expired.
        if (auth == null || TalvoLio.hasExpired(auth))
            return;
        // A channel reload (message 27) also dropped the EPG: load it again.
        if (TalvoLio.forceReload)
        {
            TalvoLio.forceReload = false;
            TalvoLio.handler.sendEmptyMessage(PlayerHandler.MSG_ACTION_LOAD_EPG);
            return;
        }
        if (auth.isEnabledVoD() && VodManager.groupLists == null)
        {
            VodManager.loadGroups();
            return;
        }
        // Cleared only here, once every step has completed, so a retry count carried over from an
        // earlier step cannot cause a later failure.
        AppConstants.retryCount = 0;
        // A step ended (channels, playback list, EPG): the dashboard fills its rows built from the
        // channels (featured, favourites), which may have come after the main view.
        DashboardFragment.messageHandler.sendEmptyMessage(DashboardFragment.MSG_FILL_ROWS);
        // After the start a later load (the EPG, a VOD reload) has no view to show: the player may fill the screen.
        if (!TalvoLio.ready)
            activity.showMain();
    }
}
