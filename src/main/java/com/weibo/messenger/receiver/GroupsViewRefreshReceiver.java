/*
 * Routes broadcast actions to the groups screen, forwarding nearby, hot-topic, location and avatar
 * results to matching screen methods. Two actions carry their own logic. A tab-change broadcast
 * flips between the hot and periphery views, and a grid-get result opens the periphery view or
 * reports failure, but only while the screen's locate progress dialog is still showing.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.R;
import com.weibo.messenger.view.GroupsView;

public class GroupsViewRefreshReceiver extends ActionReceiver {

    private static String TAG = "GroupsViewRefreshReceiver";
    private GroupsView mContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = (GroupsView) context;
        final String action = intent.getAction();
        if (action.equals("weiyouActionGetNearbyGroups")) {
            mContext.getNearbyGroupsFinished(intent);
        } else if (action.equals("weiyouActionGroupTabChange")) {
            // Toggles the view: if the periphery list is showing it switches to hot, otherwise it
            // switches to periphery.
            if (mContext.mIsShowPeriphery) {
                mContext.showHot();
            } else {
                mContext.showPeriphery();
            }
        } else if (action.equals("weiyouActionGetQunInfo")) {
            mContext.notifyAdapterDataChanged();
        } else if (action.equals("weiyouActionRefreshLocation")) {
            mContext.locationChanged(intent);
        } else if (action.equals("weiyouChangeCustomImage")) {
            mContext.changeAvatar(intent);
        } else if (action.equals("weiyouActionQunHotTopicInfoFinish")) {
            mContext.getHotTopicGroupsFinished(intent);
        } else if (action.equals("weiyouActionGridGet")) {
            // A missing code extra reads as -1, so only an explicit 0 counts as success.
            int code = intent.getIntExtra("code", -1);
            if (code == 0) {
                if (mContext.isLocateProgressDialogOn()) {
                    mContext.showToast(R.string.enter_grid_box);
                    mContext.openPeriphery();
                }
            } else {
                if (mContext.isLocateProgressDialogOn()) {
                    mContext.geoMucGetFailed();
                }
            }
        }
    }
}
