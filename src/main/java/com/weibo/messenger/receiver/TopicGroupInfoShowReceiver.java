/*
 * Forwards broadcasts to the TopicGroupIntroduceView activity that registered it, choosing one
 * view method by action. Most methods receive the whole intent, while a custom-image change passes
 * only its image_url extra and a topic-info refresh passes nothing. Unmatched actions are ignored,
 * and no exception is caught here.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.TopicGroupIntroduceView;

public class TopicGroupInfoShowReceiver extends ActionReceiver {
	private static final String TAG = "PoiGroupInfoShowReceiver";
	private TopicGroupIntroduceView mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		String actionType = intent.getAction();
		mContext = (TopicGroupIntroduceView) context;
		if (actionType.equals("weiyouChangeCustomImage")) {
			// getStringExtra returns null when image_url is absent, and that null is passed on to
			// refreshImage.
			String url = intent.getStringExtra("image_url");
			mContext.refreshImage(url);
		} else if (actionType.equals("weiyouActionSearchResultsShow")) {
			mContext.refreshUserNick(intent);
		} else if (actionType.equals("weiyouActionGetQunInfo")) {
			mContext.finishGetQunInfo(intent);
		} else if (actionType.equals("weiyouActionGroupMemberApplyFinish")) {
			mContext.applyGroupFinish(intent);
		} else if (actionType.equals("weiyouActionNetworkFail")) {
			mContext.networkFail(intent);
		} else if (actionType.equals("weiyouActionTopicInfoRefresh")) {
			mContext.showWholeView();
		}else if (actionType.equals("weiyouActionQunJoinVerity")) {
			mContext.finishVerify(intent);
		} else if (actionType.equals("weiyouChangeAvatar")) {
			mContext.showCheckInImage(intent);
		}
	}
}
