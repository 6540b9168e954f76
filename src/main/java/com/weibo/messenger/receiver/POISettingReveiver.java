/*
 * Routes four broadcasts to a POISettingView: avatar images, custom images, a finished group exit
 * and a network failure. Each action calls the matching view method and passes it the whole
 * intent.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.POISettingView;

public class POISettingReveiver extends ActionReceiver{
    private static final String TAG = "PoiSettingReceiver";
    public POISettingView mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reassigned on every broadcast; the receiver must be registered by a POISettingView, or
        // this cast throws ClassCastException. Any unlisted action is ignored.
        mContext = (POISettingView) context;
        String actionType = intent.getAction();
        //更新群成员头像大图
        if (actionType.equals("weiyouChangeAvatar")) {
            mContext.showMemberImage(intent);
        }

        else if (actionType.equals("weiyouChangeCustomImage")) {
            mContext.changeAvatar(intent);
        }

        //成功退群
        else if (actionType.equals("weiyouActionGroupMemberExitFinish")) {
            mContext.exitGroup(intent);
        }

        else if (actionType.equals("weiyouActionNetworkFail")) {
            mContext.networdFail(intent);
        }
    }
}
