/*
 * Handles an update-check reply. It copies the download URL, MD5 bytes, content size and
 * major/minor/build numbers from mResult into static PollParameters fields, where other code can
 * read them. When RespCode is 1, it either sends a status to the tab view or posts an
 * auto-cancelling status-bar notification whose tap fires a broadcast. Any failure is logged to
 * both MyLog and ErrLog.
 */
package com.weibo.messenger.handler.runnable;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.PollParameters;
import com.weibo.messenger.service.WeiyouService;

public class NewVersionUpdate extends UpdateRunnable {
	private static final String TAG = "NewVersionUpdate";

	public NewVersionUpdate(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}
	
	@Override
	public void run() {
		try {
			PollParameters.sUpdateURL = mResult
					.getAsString("URL");
			PollParameters.sMD5 = mResult
					.getAsByteArray("MD5");
			PollParameters.sLatestSize = mResult
					.getAsLong("ContentSize");
			PollParameters.sLatestMajorVersion = mResult
					.getAsInteger("VersMajor");
			PollParameters.sLatestMinorVersion = mResult
					.getAsInteger("VersMinor");
			PollParameters.sLatestBuildVersion = mResult
					.getAsInteger("VersBuild");
			// Builds the dotted version for the log; for example, 2, 1 and 7 give "2.1.7".
			String version = new StringBuilder(String
					.valueOf(PollParameters.sLatestMajorVersion)).append(".")
					.append(PollParameters.sLatestMinorVersion).append(".")
					.append(PollParameters.sLatestBuildVersion).toString();
			MyLog.d(TAG, "Latest Version " + version);

			MyLog.d(TAG, "run() - sUpdateURL " + PollParameters.sUpdateURL);

			// Unboxing into int means a missing RespCode throws and lands in the catch, so nothing
			// is shown.
			int code = mResult.getAsInteger("RespCode");
			if (code == 1) {
				// has new version
				int status = mService.mPrefs.getInt(
						"StatusUIInFront",
						0);
				// StatusUIInFront values above 1 route the news to the tab view; 0, the default
				// when the key is unset, and 1 post a notification instead.
				if (status > 1){
					mService.getRefresher().sendStatus2TabView(
							46);
				} else {
					Notification notification = new Notification(
							R.drawable.status_bar_icon, mService
									.getString(R.string.update_exist), System
									.currentTimeMillis());
					Intent notificationIntent = new Intent();
					notificationIntent = chooseIntent(notificationIntent);
					notificationIntent.putExtra(
							"RespCode", code);
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
					// refreshes its extras, so each post carries the current RespCode.
					PendingIntent contentIntent = PendingIntent.getBroadcast(
							mService.getApplicationContext(), 0,
							notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					notification.setLatestEventInfo(mService
							.getApplicationContext(), mService
							.getString(R.string.update_exist), String.format(
							mService.getString(R.string.short_update_to),
							PollParameters.sLatestMajorVersion,
							PollParameters.sLatestMinorVersion,
							PollParameters.sLatestBuildVersion),
							contentIntent);
					notification.defaults = Notification.DEFAULT_LIGHTS;
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					// The fixed id 2 makes a later update notification replace this one rather
					// than stack beside it.
					WeiyouService.nm.notify(2, notification);
				}
			} else {
				MyLog.d(TAG, "Current Software is updated!");
			}

		} catch (Throwable t) {
			MyLog.e(TAG, "run", t);
			ErrLog.getInstance().e(TAG, "run", t);
		}
	}
	
	/**
	 * Supplies what the notification fires: a weiyouUserLogInAndOut broadcast with ActionType 31.
	 */
	private Intent chooseIntent(Intent notificationIntent) {
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 31);
		return intent;
	}
}
