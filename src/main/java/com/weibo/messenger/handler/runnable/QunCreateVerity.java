/*
 * Forwards the server's check on whether the user may create another group. Code, result,
 * error_msg, and the created and max_created counts go out unchanged in one broadcast, and nothing
 * is stored locally. A parse failure broadcasts code -1 with none of the other extras.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class QunCreateVerity extends UpdateRunnable implements Runnable{

	private static final String TAG = "QunCreateVerity";
	
	public QunCreateVerity(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run(){

		try {
			String jsonBack = mResult.getAsString("JsonStringResult");
			MyLog.d(TAG, jsonBack);
			// new JSONObject throws on malformed text, which skips the success broadcast and sends
			// only the failure one.
			JSONObject json = new JSONObject(jsonBack);
			int code = StringUtil.getJsonInt(json, "code");
			int  result =  StringUtil.getJsonInt(json, "result");
			String error_msg = StringUtil.getJsonString(json, "error_msg");;
			int  max_created =  StringUtil.getJsonInt(json, "max_created");
			int  created =  StringUtil.getJsonInt(json, "created");
			Intent myIntent = new Intent("weiyouActionQunGreateVerity");
			myIntent.putExtra("code", code);
			myIntent.putExtra("result", result);
			myIntent.putExtra("error_msg", error_msg);
			myIntent.putExtra("max_created", max_created);
			myIntent.putExtra("created", created);
			mService.sendBroadcast(myIntent);
			
		} catch (Exception e) {
			MyLog.e(TAG, "QunCreateVerity run", e);
			Intent myIntent = new Intent("weiyouActionQunGreateVerity");
			myIntent.putExtra("code", -1);
			mService.sendBroadcast(myIntent);
		}
		
	}

	
	
}
