/*
 * Handles the server reply to uploading the friend-assistant setting. On code 0 it saves the
 * FriendCheck value from mResult to preferences and broadcasts UploadStatus true. A nonzero code,
 * or any exception, broadcasts false and leaves the preference unchanged.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

/**
 * upload whether uid start friend assistant
 *
 */
public class FriendAssistantCheck extends UpdateRunnable implements Runnable
{
	private static final String TAG = "FriendAssistantCheck";

	protected FriendAssistantCheck(int type, ContentValues res,
			Context ct) {
		super(ct, res);
	}

	@Override
	public void run() {
		try{
			String jsonBack = mResult.getAsString("JsonStringResult");
			JSONObject json=new JSONObject(jsonBack);
			// getAsBoolean returns a boxed value, so a missing FriendCheck entry throws on
			// unboxing and ends in the catch, reporting failure.
			boolean friendAssistantCheck = mResult.getAsBoolean("FriendCheck");
			if(StringUtil.getJsonInt(json, "code")==0){
				MyLog.d(TAG, "friendAssistantCheck success!");
				MyLog.d(TAG, " "+friendAssistantCheck);
				// The preference is written only after the server accepts the value, so the stored
				// setting matches what the server holds.
				mService.mPrefs.edit().putBoolean("FriendCheck", friendAssistantCheck).commit();
				Intent myIntent = new Intent("weiyouActionUploadSuggestStatus");
				myIntent.putExtra("UploadStatus", true);
				mService.sendBroadcast(myIntent);
			}else {
				MyLog.e(TAG, "Error1");
				Intent myIntent = new Intent("weiyouActionUploadSuggestStatus");
				myIntent.putExtra("UploadStatus", false);
				mService.sendBroadcast(myIntent);
			}
		}catch (Exception e) {
			MyLog.e(TAG, "Error2",e);
			Intent myIntent = new Intent("weiyouActionUploadSuggestStatus");
			myIntent.putExtra("UploadStatus", false);
			mService.sendBroadcast(myIntent);
		}
	}

}
