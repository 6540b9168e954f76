/*
 * Forwards only weiyouActionNetworkFail, with the whole intent, to the WishMembersView that
 * registered it. Every other action is logged and ignored. Because of the context cast, only that
 * view can register it.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.wish.WishMembersView;

/**
 * Receiver for the wish members screen. A network failure closes its delete dialog with a toast.
 */
public class WishMembersRefreshReceiver extends ActionReceiver {

	/** tag for MyLog */
	private static final String TAG = "WishMembersRefreshReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.d(TAG, "on Receive action : " + intent.getAction());
		WishMembersView view = (WishMembersView) context;
		if (intent.getAction().equals("weiyouActionNetworkFail")) {
			view.networkFail(intent);
		}
	}

}
