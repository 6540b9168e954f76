/*
 * Handles the server reply to a clear-thread request. On code 0 it clears local thread data for
 * the UserWeiboId from mResult and then broadcasts StatusCode 0. A nonzero code, or any exception,
 * broadcasts -1 instead.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

/**
 * 同步删除所有的thread数据线程
 *
 */
public class ClearThread extends UpdateRunnable implements Runnable {

	private static final String TAG="ClearThread";
	protected ClearThread(int type, ContentValues res,
			Context ct) {
		super(ct, res);
	}

	@Override
	public void run() {
		try{
			String jsonBack = mResult.getAsString("JsonStringResult");
			String blockUid = mResult.getAsString("UserWeiboId");
			JSONObject json=new JSONObject(jsonBack);
			if(StringUtil.getJsonInt(json, "code")==0){
				MyLog.d(TAG, "clear thread success");
				MyLog.d(TAG, "clear thread ---- database change");
				// The local clear runs only after the server confirms and before the broadcast, so
				// receivers see the database already changed.
				mService.getAllTables().clearThread(blockUid);
				int success=0;
				Intent myIntent = new Intent("weiyouActionClearThreadResult");
				myIntent.putExtra("StatusCode", success);
				mService.sendBroadcast(myIntent);
			}else{
				MyLog.e(TAG, "clear thread false ---server error");
				int success=-1;
				Intent myIntent = new Intent("weiyouActionClearThreadResult");
				myIntent.putExtra("StatusCode", success);
				mService.sendBroadcast(myIntent);
			}
		}catch (Exception e) {
			// Parse errors and failures inside clearThread both land here and report -1, the same
			// status as a server error.
			MyLog.e(TAG, "clearthread run", e);
			int success=-1;
			Intent myIntent = new Intent("weiyouActionClearThreadResult");
			myIntent.putExtra("StatusCode", success);
			mService.sendBroadcast(myIntent);
		}
	}

}
