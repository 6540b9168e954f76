/*
 * Handles the server reply to a post: it parses the JSON in JsonStringResult, logs success when
 * its code is 0 and an error otherwise, and catches and logs any malformed or missing reply
 * without changing anything else.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class NewPostWeibo extends UpdateRunnable implements Runnable{

	private static final String TAG = "NewPostWeibo";
	
	protected NewPostWeibo(int type, ContentValues res, Context ct) {
		super(ct, res);
	}
	
	@Override
	public void run() {
		try {
			String jsonBack = mResult.getAsString("JsonStringResult");
			JSONObject json = new JSONObject(jsonBack);
			if (StringUtil.getJsonInt(json, "code") == 0) {
				MyLog.d(TAG,"post weibo success!");
			} else {
				MyLog.e(TAG, "Error1");
			}
		} catch (Exception e) {
			MyLog.e(TAG, "Error2", e);
		}
	
	}

}
