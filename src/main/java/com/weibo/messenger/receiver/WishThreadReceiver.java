/*
 * Reloads the WishThreadView's list for any of three broadcasts and ignores the rest. Because of
 * the context cast, only that view can register it.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.wish.WishThreadView;

/**
 * Receiver for the wish thread list. A refresh, a thread change and a removed thread all reload
 * the list.
 */
public class WishThreadReceiver extends ActionReceiver {

	/** tag for MyLog */
	private static final String TAG = "WishThreadReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.d(TAG, "on Receive action : " + intent.getAction());
		WishThreadView view = (WishThreadView) context;
		String action = intent.getAction();
		// Any further action that should reload the list has to be added to this condition.
		if (action.equals("weiyouActionWishThreadRefresh")
				|| action.equals("weiyouThreadsShow")
				|| action.equals("weiyouActionRemoveWishThreadFinish")) {
			view.refreshListView();
		}
	}

}
