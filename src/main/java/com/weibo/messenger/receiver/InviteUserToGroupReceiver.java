/*
 * Relays three broadcasts to the invite-to-group screen it is delivered to: custom avatar changes,
 * the result of an invite request, and network failures, each passing the full intent on. Other
 * actions are ignored.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.InviteUserToGroupView;

import java.util.Timer;
import java.util.TimerTask;

public class InviteUserToGroupReceiver extends ActionReceiver {

    public static final String STATUS_NEW_FAVS = "StatusNewFavorites";
    private InviteUserToGroupView fv;

    private Timer refreshTimer = null;
    private TimerTask refreshTask = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context must be the invite screen, or the cast throws.
        fv = (InviteUserToGroupView) context;
        String action = intent.getAction();
        if (action.equals("weiyouChangeCustomImage")) {
            fv.changeCustomAvatar(intent);
        } else if (action.equals("weiyouActionGroupMemberInviteFinish")) {
            fv.inviteUserToGroupFinish(intent);
        } else if (action.equals("weiyouActionNetworkFail")) {
            fv.networkFails(intent);
        }
    }

}
