/*
 * Dispatches group-setting broadcasts to the TopicGroupSettingView activity that registered it,
 * including share, create-cancel and edit-cancel results. Each action maps to one view method.
 * Only the two clear-thread results are gated on Util.isTopActivity, so they are discarded when
 * the view is not in front. No exception is caught, so a failing view method propagates out of
 * onReceive.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.TopicGroupSettingView;
import com.weibo.messenger.view.cropimage.Util;

public class TopicGroupSettingShowReceiver extends ActionReceiver {
	private static final String TAG = "PoiGroupSettingShowReceiver";
	private TopicGroupSettingView mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		String actionType = intent.getAction();
		// The cast throws ClassCastException if this receiver is registered from any other
		// context, since nothing here catches it.
		mContext = (TopicGroupSettingView) context;
		if (actionType.equals("weiyouChangeCustomImage")) {
			// A missing image_url extra yields null, which is passed to refreshImage unchanged.
			String url = intent.getStringExtra("image_url");
			mContext.refreshImage(url);
		} else if (actionType.equals("weiyouActionSearchResultsShow")) {
			mContext.refreshUserNick(intent);
		} else if (actionType.equals("weiyouActionGetQunInfo")) {
			mContext.finishGetQunInfo(intent);
		} else if (actionType.equals("weiyouActionClearThreadResult")) {
			if (Util.isTopActivity(mContext)) {
				mContext.clearThreadResult(intent);
			}
		} else if (actionType.equals("weiyouActionClearThreadResultFalse")) {
			if (Util.isTopActivity(mContext)) {
				mContext.clearThreadResult();
			}
		} else if (actionType.equals("weiyouActionGroupMemberApplyFinish")) {
			mContext.applyGroupFinish(intent);
		} else if (actionType.equals("weiyouActionGroupShareFinish")) {
			mContext.share2WeiboFinish(intent);
		} else if (actionType.equals("weiyouActionNetworkFail")) {
			mContext.networkFail(intent);
		} else if (actionType.equals("weiyouActionTopicInfoRefresh")) {
			mContext.showWholeView();
		} else if (actionType.equals("weiyouChangeAvatar")) {
			mContext.showCheckInImage(intent);
		}  else if (actionType.equals("weiyouActionQunCreateCancel")) {
			mContext.createCancel(intent);
		} else if (actionType.equals("weiyouActionQunEditCancel")) {
			mContext.updateCancel(intent);
		}
	}
}
