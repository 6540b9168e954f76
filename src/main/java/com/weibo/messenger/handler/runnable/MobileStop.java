/*
 * Handles the reply to unbinding the user's mobile number. When the JSON code string is "0", the
 * stored phone number, the user_addlist value and the isMobileContactsNull marker are reset in
 * preferences. The mobile favorites table and both contact sync tables are also emptied inside a
 * transaction. weiyouActionMobileStopResult is broadcast with RespCode 0 on that path and 1
 * otherwise.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class MobileStop extends UpdateRunnable implements Runnable {

	private static final String TAG = "MobileStop";

	public MobileStop(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run() {
		int code = 1;
		try {
			mService.getAllTables().db.beginTransaction();
			String jsonStr = mResult.getAsString("JsonStringResult");
			JSONObject jsonobj = new JSONObject(jsonStr);
			String codeStr = StringUtil.getJsonString(jsonobj, "code");
			if (codeStr.equals("0")) {
				code = Integer.parseInt(codeStr);
				// Each preference edit commits at once and is not part of the database
				// transaction, so a later failure rolls back only the table deletes.
				mService.mUserInfo.edit().remove("user_phone_number").commit();
				mService.mUserInfo.edit().putInt("user_addlist", 0).commit();
				mService.mRunnings.edit().remove("isMobileContactsNull").commit();
				mService.getAllTables().weiMobileFavsTable.delete(null, null);
				mService.getAllTables().unSyncContactsTable.delete(null, null);
				mService.getAllTables().lastSyncContactsTable.delete(null, null);
			}
			MyLog.d(TAG,
					"Mobile stop bind code: " + codeStr + " stored phone number "
							+ mService.mUserInfo.getString("user_phone_number", "empty!"));
			// Also reached for non-zero codes, where the transaction holds no changes.
			mService.getAllTables().db.setTransactionSuccessful();
		} catch (Exception e) {
			MyLog.e(TAG, "MobileStop " + e.toString());
		} finally {
			Intent intent = new Intent("weiyouActionMobileStopResult");
			intent.putExtra("RespCode", code);
			mService.sendBroadcast(intent);
			// Commits the deletes when setTransactionSuccessful was reached; the broadcast above
			// is sent before this.
			mService.getAllTables().db.endTransaction();
		}
	}

}
