/*
 * Relays the server's answer to a group-creation cancel as a broadcast carrying code and
 * error_msg, without touching local data. If the result cannot be parsed, the broadcast carries
 * code -1 and no error_msg extra.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class QunCreateCancel extends UpdateRunnable implements Runnable{

	private static final String TAG = "QunCreateCancel";
	
	public QunCreateCancel(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run(){
		try {
			String jsonBack = mResult.getAsString("JsonStringResult");
			MyLog.d(TAG, jsonBack);
			JSONObject json = new JSONObject(jsonBack);
			int code = StringUtil.getJsonInt(json, "code");
			String error_msg = StringUtil.getJsonString(json, "error_msg");;
			Intent myIntent = new Intent("weiyouActionQunCreateCancel");
			myIntent.putExtra("code", code);
			myIntent.putExtra("error_msg", error_msg);
			mService.sendBroadcast(myIntent);
			
		} catch (Exception e) {
			MyLog.e(TAG, "QunCreateCancel run",e);
			Intent myIntent = new Intent("weiyouActionQunCreateCancel");
			// The failure broadcast uses the same action, so receivers tell it apart only by code
			// -1 and the absent error_msg.
			myIntent.putExtra("code", -1);
			mService.sendBroadcast(myIntent);
		}
		
	}

}
