/*
 * Relays avatar changes and suggestion-list refreshes to a BuddySuggestView and logs each one; for
 * avatar changes the whole intent is handed over.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.BuddySuggestView;

public class BuddySuggestViewRefreshReceiver extends ActionReceiver {
	
	private static final String TAG = "BuddySuggestViewRefreshReceiver";
	public BuddySuggestView mContext;
	@Override
	public void onReceive(Context context, Intent intent) {
		// The field is overwritten on every broadcast with the registering context, which must be
		// a BuddySuggestView.
		mContext = (BuddySuggestView) context;
		String actionType = intent.getAction();
		if(actionType.equals("weiyouChangeAvatar")) {
			MyLog.d(TAG, "change avatar");
			mContext.changeAvatar(intent);
		} else if(actionType.equals("weiyouBuddySuggestRefresh")) {
			MyLog.d(TAG,"buddy suggest view refresh");
			mContext.showFriendAssistantListView();
		}
	}

}
