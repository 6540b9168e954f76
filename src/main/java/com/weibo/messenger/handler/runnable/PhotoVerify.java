/*
 * Handles a photo-verification reply. On code 0 it takes pic and token from the JSON and launches
 * a downloader request with ActionType 103. On a nonzero code or any parse failure, it broadcasts
 * weiyouActionPhotoVerify with code -1 so the listener learns of the failure.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class PhotoVerify extends UpdateRunnable implements Runnable {

	private static final String TAG = "PhotoVerify";
	
	protected PhotoVerify(int type, ContentValues res, Context ct) {
		super(ct, res);
	}
	
	@Override
	public void run() {
	
		try {
			String jsonBack = mResult.getAsString("JsonStringResult");
			JSONObject json = new JSONObject(jsonBack);
			if(StringUtil.getJsonInt(json, "code")==0){
				MyLog.d(TAG,"photo verify success");
				String pic = StringUtil.getJsonString(json, "pic");
				String token = StringUtil.getJsonString(json, "token");
				// The downloader request always carries code 0; -1 is only ever sent by broadcast.
				int code = 0;
				ContentValues res = new ContentValues();
				res.put("code", code);
				res.put("pic", pic);
				res.put("token", token);
				res.put("ActionType", 103);
				mService.getConnectionController().launchDownloader(res);
			}else{
				MyLog.e(TAG,"photo verify false ---server error");
				int code = -1;
				Intent myIntent = new Intent(
						"weiyouActionPhotoVerify");
				myIntent.putExtra("code", code);
				mService.sendBroadcast(myIntent);
			}
		} catch (Exception e) {
			MyLog.e(TAG,"photo verify run",e);
			int code = -1;
			Intent myIntent = new Intent("weiyouActionPhotoVerify");
			myIntent.putExtra("code", code);
			mService.sendBroadcast(myIntent);
		}
	
	}

}
