/*
 * Dispatches member-list broadcasts to the members screen. Grid member results, avatar changes,
 * role and removal results, invitations, network failures and location clearing each go to their
 * own handler, and the online action is matched but does nothing.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.favs.MembersView;

public class MembersViewRefreshReceiver extends ActionReceiver {
    private static final String TAG = "MembersViewRefreshReceiver";
    private MembersView membersview = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context must be the members screen; the cast fails otherwise.
        membersview = (MembersView) context;
        final String action = intent.getAction();
        if (action.equals("weiyouActionGetPeripheryMembersFinish")) {
            membersview.getGridMembersFinish(intent);
        } else if (action.equals("weiyouChangeAvatar")) {
            membersview.changeAvatar(intent);
        } else if (action.equals("weiyouActionOnLine")) {
            // nothing to do when going online
        } else if (action.equals("weiyouActionQunCheckinMembersFinish")) {
            // Check-in completion and member-list completion get the same response: the adapter is
            // told its data changed, and no intent data is passed.
            membersview.notifyAdapterDataChanged();
        } else if (action.equals("weiyouActionQunMembersFinish")) {
            membersview.notifyAdapterDataChanged();
        } else if (action.equals("weiyouActionGroupMemberRemoveFinish")) {
            membersview.removeMemberFinish(intent);
        } else if (action.equals("weiyouActionGroupMemberRoleSetFinish")) {
            membersview.setRoleFinish(intent);
        } else if (action.equals("weiyouActionNetworkFail")) {
            membersview.networdFail(intent);
        } else if (action.equals("weiyouActionLocationCLear")) {
            membersview.locationClear(intent);
        } else if (action.equals("weiyouActionGroupMemberInviteFinish")) {
            membersview.inviteGroupMembersFinish(intent);
        }
    }
}
