/*
 * Applies the result of a privacy-settings upload. When the server JSON reports code 0, the five
 * boolean flags carried in mResult are written to the service preferences under the same keys, and
 * a broadcast reports success. A nonzero code or any exception broadcasts failure instead and
 * leaves the preferences untouched.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class PrivateUpload extends UpdateRunnable implements Runnable{

	private static final String TAG = "PrivateUpload";
	
	protected PrivateUpload(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run(){
		
		try {
			String jsonBack = mResult.getAsString("JsonStringResult");
			JSONObject json = new JSONObject(jsonBack);
			
			// getAsBoolean returns a Boolean, so a missing key unboxes null and throws, which
			// lands in the catch and reports failure.
			boolean friend = mResult.getAsBoolean("OpenCheckFriend");
			boolean mobile = mResult.getAsBoolean("OpenThroughNumberFriend");
			boolean suggest = mResult.getAsBoolean("OpenRecommendFriend");
			boolean read = mResult.getAsBoolean("OpenReceipt");
			boolean groups = mResult.getAsBoolean("OpenGroup");
			
			if(StringUtil.getJsonInt(json,"code") == 0){
				
				MyLog.d(TAG, "Private Success!");
				MyLog.d(TAG, friend + " " + mobile + " " + suggest + " " + read + " " + groups);
				
				mService.mPrefs.edit().putBoolean("OpenCheckFriend", friend).commit();
				mService.mPrefs.edit().putBoolean("OpenThroughNumberFriend", mobile).commit();
				mService.mPrefs.edit().putBoolean("OpenRecommendFriend", suggest).commit();
				mService.mPrefs.edit().putBoolean("OpenReceipt", read).commit();
				mService.mPrefs.edit().putBoolean("OpenGroup", groups).commit();
				
				// All three branches use the same action, so receivers tell success from failure
				// only by the UploadStatus extra.
				Intent myIntent = new Intent("weiyouActionUploadPrivateStatus");
				myIntent.putExtra("UploadStatus", true);
				mService.sendBroadcast(myIntent);
				
			}else{
				MyLog.e(TAG, "privateError1");
				Intent myIntent = new Intent("weiyouActionUploadPrivateStatus");
				myIntent.putExtra("UploadStatus", false);
				mService.sendBroadcast(myIntent);
			}
			
		} catch (Exception e) {
			MyLog.e(TAG, "privateError2",e);
			Intent myIntent = new Intent("weiyouActionUploadPrivateStatus");
			myIntent.putExtra("UploadStatus", false);
			mService.sendBroadcast(myIntent);
		}
		
	}
	

}
