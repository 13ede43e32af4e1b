/*
 * fetch passes the whole exchange to TalvoLio.signIn with the account API type and two message
 * codes: one to send on success and one to send on failure.
 */
package org.talvolio.android;

import app.player.PlayerHandler;

import org.talvolio.android.bs.BSUser;

/**
 * Message 15: the account (api/account), asked with the stored user and password. Its answer is
 * the account's AuthInfo, whose expiry is then checked (45); a refusal or a broken exchange leads
 * to the retry (16).
 */
public class AccountClient
{
    public void fetch()
    {
        TalvoLio.signIn(BSUser.ApiType.ACCOUNT, PlayerHandler.MSG_ACTION_CHECK_EXPIRY,
                PlayerHandler.MSG_ACTION_ACCOUNT_RETRY);
    }
}
