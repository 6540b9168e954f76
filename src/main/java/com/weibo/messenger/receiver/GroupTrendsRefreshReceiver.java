/*
 * Routes broadcast actions to a group-trends screen. Each recognised action string is matched in
 * turn and forwarded, usually with the whole intent, to one method of that screen, which does the
 * actual work. Unrecognised actions are ignored, and the receiver keeps no state beyond the last
 * screen it was handed.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.GroupTrendsView;

public class GroupTrendsRefreshReceiver extends ActionReceiver {

    public GroupTrendsView mContext;

    private static final String TAG = "GroupTrendsViewRefreshReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context given to onReceive must be the group-trends screen itself; the cast throws
        // for any other type.
        mContext = (GroupTrendsView) context;
        final String action = intent.getAction();
        if (action.equals("weiyouChangeAvatar")) {
            MyLog.d(TAG, "change avatar");
            mContext.changeAvatar(intent);
        } else if (action.equals("weiyouActionGroupTrendsRefresh")) {
            MyLog.d(TAG, "buddy suggest view refresh");
            mContext.notifyDataChanged();
        } else if (action.equals("weiyouActionOnLine")) {
            mContext.changeOnLine(intent);
        } else if (action.equals("weiyouActionActiveExit")) {
            // An active-exit broadcast closes this screen outright rather than refreshing it.
            mContext.finish();
        } else if (action.equals("weiyouChangeCustomImage")) {
            mContext.changeGroupAvatar(intent);
        } else if (action.equals("weiyouActionGroupMemberApplyFinish")) {
            mContext.applyGroupFinish(intent);
        } else if (action.equals("weiyouActionGroupMemberApplyResponseFinish")) {
            mContext.applyResponseFinish(intent);
        } else if (action.equals("weiyouActionGroupMemberInviteResponseFinish")) {
            mContext.inviteResponseFinish(intent);
        } else if (action.equals("weiyouActionGroupShareFinish")) {
            mContext.share2WeiboFinish(intent);
        }
    }

}
