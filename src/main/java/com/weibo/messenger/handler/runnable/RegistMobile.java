/*
 * Reports the result of a mobile registration by broadcasting weiyouActionRegistMobile and stores
 * nothing. The code extra is 0 when the server code is 0, and -1 otherwise, along with the
 * server's errmsg. A reply that fails to parse also gives -1, but without errmsg.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class RegistMobile extends UpdateRunnable implements Runnable{
	
    private static final String TAG = "RegistMobile";
	
	/**
	 * The type argument is ignored.
	 */
	protected RegistMobile(int type, ContentValues res, Context ct) {
		super(ct, res);	
	}
	
	@Override
	public void run(){
		try{
			String jsonBack = mResult.getAsString("JsonStringResult");
			JSONObject json = new JSONObject(jsonBack);
			Intent myIntent;
			int success;
			// Any non-zero server code is reported as -1, so the exact server code is not passed
			// on.
			if(StringUtil.getJsonInt(json, "code") == 0){
				MyLog.d(TAG,"regist moblie success");
				success = 0;
				myIntent = new Intent("weiyouActionRegistMobile");
				myIntent.putExtra("code", success);
				mService.sendBroadcast(myIntent);
			}else{
				MyLog.e(TAG,"regist moblie false ---server error");
				success = -1;
				String errmsg = StringUtil.getJsonString(json, "errmsg");
				myIntent = new Intent("weiyouActionRegistMobile");
				myIntent.putExtra("code", success);
				myIntent.putExtra("errmsg", errmsg);
				mService.sendBroadcast(myIntent);
			}
			
		}catch(Exception e){
			// Parse or lookup failures still broadcast, so listeners always get an answer.
			MyLog.e(TAG,"regist moblie",e);
			int success = -1;
			Intent myIntent = new Intent("weiyouActionRegistMobile");
			myIntent.putExtra("code", success);
			mService.sendBroadcast(myIntent);
		}
	}
	
	

}
