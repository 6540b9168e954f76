/*
 * Dispatches four broadcasts by exact action name to the WeiboFavsView that registered it, and
 * ignores any other action. Because of the context cast, only that view can register it.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.favs.WeiboFavsView;

/**
 * Receiver for the microblog followings list: the fetched list, changed avatars, the result of
 * adding a buddy and the exit of the app.
 */
public class WeiboFavsRefreshReceiver extends ActionReceiver {

	/** tag for MyLog */
	private static final String TAG = "WeiboFavsRefreshReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.d(TAG, "on Receive action : " + intent.getAction());
		WeiboFavsView view = (WeiboFavsView) context;
		String action = intent.getAction();
		if (action.equals("weiyouActionGetWeiboFavsListFnish")) {
			view.finishGetWeiboFavs(intent);
		} else if (action.equals("weiyouChangeAvatar")) {
			view.changeAvatar(intent);
		} else if (action.equals("weiyouActionAddBuddy")) {
			// A missing RespCode reads as 0 and a missing again flag as false.
			view.parseAddBuddyResult(intent.getIntExtra("RespCode", 0),
					intent.getBooleanExtra("again", false));
		} else if (action.equals("weiyouActionActiveExit")) {
			view.finish();
		}
	}

}
