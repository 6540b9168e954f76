/*
 * Forwards only weiyouActionUninstallPluginFinish to the WishSettingView that registered it. Any
 * other action is logged and ignored. Because of the context cast, only that view can register it.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.wish.WishSettingView;

/**
 * Receiver for the wish plugin settings. The end of the plugin's uninstall closes the screen.
 */
public class WishSettingRefreshReceiver extends ActionReceiver {

	/** tag for MyLog */
	private static final String TAG = "WishSettingRefreshReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.d(TAG, "on Receive action : " + intent.getAction());
		WishSettingView view = (WishSettingView) context;
		if (intent.getAction().equals("weiyouActionUninstallPluginFinish")) {
			view.uninstallPluginFinish();
		}
	}

}
