/*
 * Routes broadcasts for the POI group introduction screen to a POIIntroduceView: check-in and
 * avatar images, a finished group-info load and a finished join application. Each branch passes
 * the whole intent on.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.POIIntroduceView;

public class PoiGroupInfoShowReceiver extends ActionReceiver{
    private static final String TAG = "PoiGroupInfoShowReceiver";
    public POIIntroduceView mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reassigned on every broadcast and cast to POIIntroduceView, so the receiver must be
        // registered by that view. Unlisted actions fall through without effect.
        mContext = (POIIntroduceView) context;
        String actionType = intent.getAction();

        //更新群成员头像大图
        if (actionType.equals("weiyouChangeAvatar")) {
            mContext.showCheckInImage(intent);
        }

        else if (actionType.equals("weiyouChangeCustomImage")) {
            mContext.changeAvatar(intent);
        }

        //群信息获取完成广播
        else if (actionType.equals("weiyouActionGetQunInfo")) {
            mContext.getInfoFinished(intent);
        }
        //申请加入完成广播
        else if (actionType.equals("weiyouActionGroupMemberApplyFinish")) {
            mContext.applyFinished(intent);
        }
    }

}
