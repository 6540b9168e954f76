/*
 * Forwards group dismiss, member-exit, network-failure, clear-thread, stealth and verify-result
 * broadcasts to the TopicGroupSettingSecondView that registered it. Dismiss, exit and network
 * failure always reach the view. The other four are delivered only when Util.isTopActivity reports
 * the view as the top activity, so results arriving while it is covered are dropped rather than
 * queued.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.TopicGroupSettingSecondView;
import com.weibo.messenger.view.cropimage.Util;

public class TopicGroupSettingSecondShowReceiver extends ActionReceiver {
	private static final String TAG = "PoiGroupSettingShowReceiver";
	private TopicGroupSettingSecondView mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		String actionType = intent.getAction();
		mContext = (TopicGroupSettingSecondView) context;
		if (actionType.equals("weiyouActionGroupDismissFinish")) {
			mContext.dismissGroup(intent);
		} else if (actionType.equals("weiyouActionGroupMemberExitFinish")) {
			mContext.exitGroup(intent);
		} else if (actionType.equals("weiyouActionNetworkFail")) {
			mContext.networkFail(intent);
		} else if (actionType.equals("weiyouActionClearThreadResult")) {
			// The failure variant below calls the no-argument clearThreadResult, so only the
			// success path passes the intent.
			if (Util.isTopActivity(mContext)) {
				mContext.clearThreadResult(intent);
			}
		} else if (actionType.equals("weiyouActionClearThreadResultFalse")) {
			if (Util.isTopActivity(mContext)) {
				mContext.clearThreadResult();
			}
		} else if (actionType.equals("weiyouGroupStealthStatus")) {
			if (Util.isTopActivity(mContext)) {
				mContext.getStealthResult(intent);
			}
		} else if (actionType.equals("weiyouActionGroupVerityFinish")) {
			if (Util.isTopActivity(mContext)) {
				mContext.getPropertyResult(intent);
			}
		}
	}
}
