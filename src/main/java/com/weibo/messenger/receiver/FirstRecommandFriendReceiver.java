/*
 * Relays avatar changes, batch add-buddy results, network failures and nickname-search refreshes
 * to a FirstRecommandFriendView, and logs the first two.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.favs.FirstRecommandFriendView;

public class FirstRecommandFriendReceiver extends ActionReceiver {
	
	private static final String TAG = "FirstRecommandFriendReceiver";
	public FirstRecommandFriendView mContext;
	@Override
	public void onReceive(Context context, Intent intent) {
		// The field is reassigned on every broadcast, and the registering context must be a
		// FirstRecommandFriendView or the cast throws.
		mContext = (FirstRecommandFriendView) context;
		String actionType = intent.getAction();
		if(actionType.equals("weiyouChangeAvatar")) {
			MyLog.d(TAG, "change avatar");
			mContext.changeAvatar(intent);
		}
		else if(actionType.equals("weiyouActionAddBuddyBatch")) {
			MyLog.d(TAG, "add buddy batch finish");
			mContext.finishAddBuddyBatch(intent);
		}
		else if(actionType.equals("weiyouActionNetworkFail")) {
			mContext.networkFails(intent);
		}
		else if(actionType.equals("weiyouActionSearchNickRefresh")) {
			// A nickname-search refresh rebuilds the list view and does not pass the intent.
			mContext.setupListView();
		}
	}
}
