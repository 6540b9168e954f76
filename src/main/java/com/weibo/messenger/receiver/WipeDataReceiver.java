/*
 * For every broadcast it receives, resets all tables, then clears the service's settings and
 * drafts, and finally sends status 13 toward the tab view.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;

/**
 * Service receiver for "weiyouWipeData". It wipes the user's data the way a change of user does:
 * every table, the settings and the drafts, then tells the main frame.
 */
public class WipeDataReceiver extends ActionReceiver {

	/** tag for MyLog */
	private static final String TAG = "WipeDataReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Stores the context in the inherited field, so this receiver must be registered by
		// WeiyouService.
		mService = (WeiyouService) context;
		MyLog.w(TAG, "Wipe all the tables, settings and drafts!");
		mService.getAllTables().resetAllTables(true);
		mService.mPrefs.edit().clear().commit();
		mService.mDraft.edit().clear().commit();
		// Sent last, so the frame only hears of the wipe once the data is already gone.
		mService.getRefresher().sendStatus2TabView(13);
	}

}
