/*
 * Parses the server's reply to a group join check and relays its code, result, error message and
 * joined counts in a weiyouActionQunJoinVerity broadcast. On any exception it broadcasts the same
 * action carrying only code -1.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class QunJoinVerify extends UpdateRunnable implements Runnable {
	private static final String TAG = "QunJoinVerify";

	public QunJoinVerify(int seqId, ContentValues result, Context context) {
		super(context, result);
	}

	@Override
	public void run() {
		try {
			String jsonBack = mResult.getAsString("JsonStringResult");
			MyLog.d(TAG, jsonBack);
			JSONObject json = new JSONObject(jsonBack);

			int code = StringUtil.getJsonInt(json, "code");
			int result = StringUtil.getJsonInt(json, "result");
			String error_msg = StringUtil.getJsonString(json, "error_msg");
			// The max_joined and joined values are sent under the extras max_created and created,
			// so receivers read them by those names.
			int max_created = StringUtil.getJsonInt(json, "max_joined");
			int created = StringUtil.getJsonInt(json, "joined");

			Intent myIntent = new Intent("weiyouActionQunJoinVerity");
			myIntent.putExtra("code", code);
			myIntent.putExtra("result", result);
			myIntent.putExtra("error_msg", error_msg);
			myIntent.putExtra("max_created", max_created);
			myIntent.putExtra("created", created);
			mService.sendBroadcast(myIntent);

		} catch (Exception e) {
			MyLog.e(TAG, "QunJoinVerity run", e);
			Intent myIntent = new Intent(
					"weiyouActionQunJoinVerity");
			// Only code is set here, so receivers get their own defaults for the other extras.
			myIntent.putExtra("code", -1);
			mService.sendBroadcast(myIntent);
		}
	}
}
