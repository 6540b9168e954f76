/*
 * Turns the server's JSON reply to a group stealth setting into a weiyouGroupStealthStatus
 * broadcast. The broadcast echoes the requested GroupStealthCheck value, and UploadStatus is true
 * only when the reply's code is 0.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class GroupStealthCheck extends UpdateRunnable implements Runnable{
	private static final String TAG = "GroupStealthCheck";
	protected GroupStealthCheck(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}
	@Override
    public void run(){
		try{
		    String jsonBack=mResult.getAsString("JsonStringResult");
			Boolean stealthCheck = mResult.getAsBoolean("GroupStealthCheck");
			boolean uploadStatus=false;
			Intent myIntent = new Intent("weiyouGroupStealthStatus");
			myIntent.putExtra("GroupStealthCheck",stealthCheck);
			// A reply that is not valid JSON throws here and is handled by the catch block.
			JSONObject json = new JSONObject(jsonBack);			
            int code = StringUtil.getJsonInt(json, "code");
            // Any non-zero code takes the failure branch, which sends the same extras with
            // UploadStatus false.
            if(code==0){
            	MyLog.d(TAG, "GroupStealthCheck success!");
            	uploadStatus = true;
            	myIntent.putExtra("UploadStatus", uploadStatus);
            	mService.sendBroadcast(myIntent);
            }else{
            	MyLog.e(TAG, "Error1");
            	uploadStatus = false;
            	myIntent.putExtra("UploadStatus", uploadStatus);
            	mService.sendBroadcast(myIntent);
            }		
		}catch(Exception e){
			// Any failure, including unparsable JSON, is broadcast under
			// weiyouGroupStealthStatus with only UploadStatus=false.
			MyLog.e(TAG, "Error2",e);
			Intent myIntent = new Intent("weiyouGroupStealthStatus");
            myIntent.putExtra("UploadStatus", false);
            mService.sendBroadcast(myIntent);
		}
	}

}
