/*
 * Turns a post reply into a status for the tab view: RespCode starts at 1 and is replaced by the
 * JSON code when parsing succeeds.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.error.log.MyLog;

import org.json.JSONObject;

public class PostWeibo extends UpdateRunnable implements Runnable {
	private static final String TAG = "PostWeibo";

	public PostWeibo(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	/**
	 * start调用时的代码块
	 */
	@Override
	public void run() {

		try {

			ContentValues result = new ContentValues();

			result.put("RespCode", 1);

			// The inner finally sends result even when parsing fails, so the view always hears
			// back, with RespCode 1 in that case.
			try {
				String jsonstr = mResult.getAsString("JsonStringResult");
				JSONObject json = new JSONObject(jsonstr);
				int code = json.getInt("code");
				result.put("RespCode",
						code);

			} catch (Exception e) {
				MyLog.e(TAG, "run", e);
			} finally {
				mService.getRefresher()
						.sendData2TabView(
								30,
								result);
			}
		} catch (Throwable t) {
			MyLog.e(TAG, "run", t);
		}
	}
}
