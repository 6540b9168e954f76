/*
 * Reports the result of a group verification change by broadcasting weiyouActionGroupVerityFinish
 * with the requested GroupVerifyCheck value and the code from the server's JSON reply. On any
 * exception, the broadcast carries only code -1.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class GroupVerifyCheck extends UpdateRunnable implements Runnable{
	private static final String TAG = "GroupVerifyCheck";
	/**
	 * Written on each run from the parsed reply and read only for the broadcast in that same run.
	 */
	private int code ;
	protected GroupVerifyCheck(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}
	@Override
    public void run(){
		try{
		    String jsonBack=mResult.getAsString("JsonStringResult");
			// A missing GroupVerifyCheck key makes the unboxing throw, which leads to the code -1
			// broadcast.
			int GroupVerifyCheck1 = mResult.getAsInteger("GroupVerifyCheck");
			Intent myIntent = new Intent("weiyouActionGroupVerityFinish");
			myIntent.putExtra("GroupVerifyCheck", GroupVerifyCheck1);
			JSONObject json = new JSONObject(jsonBack);			
            code = StringUtil.getJsonInt(json, "code");
            myIntent.putExtra("code", code);
            mService.sendBroadcast(myIntent);
            MyLog.d(TAG, "GroupVerifyCheck  Success");
		}catch(Exception e){
			MyLog.e(TAG, "Error2",e);
			Intent myIntent = new Intent("weiyouActionGroupVerityFinish");
            myIntent.putExtra("code", -1);
            mService.sendBroadcast(myIntent);
		}
	}
}
