/*
 * Reads privacy settings from the server reply and stores them as five booleans in the service
 * preferences, then broadcasts weiyouActionPrivateGetStatus with UploadStatus true. A nonzero code
 * or a parse error broadcasts false instead.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class PrivateGet extends UpdateRunnable implements Runnable {
	private static final String TAG = "PrivateGet";

	/**
	 * Values written for any option whose field is not 1: the friend check off, the other four on.
	 */
	private boolean mFriend = false;
	private boolean mMobile = true;
	private boolean mSuggest = true;
	private boolean mRead = true;
	private boolean mGroup = true;

	int friendGet;
	int mobileGet;
	int suggestGet;
	int readGet;
	int groupGet;

	protected PrivateGet(int type, ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run() {

		try {
			String jsonBack = mResult.getAsString("JsonStringResult");
			MyLog.d(TAG, jsonBack);
			JSONObject json = new JSONObject(jsonBack);
			if (StringUtil.getJsonInt(json, "code") == 0) {
				MyLog.d(TAG, "private success!");
				friendGet = StringUtil.getJsonInt(json, "friend");
				mobileGet = StringUtil.getJsonInt(json, "mobile");
				suggestGet = StringUtil.getJsonInt(json, "suggest");
				readGet = StringUtil.getJsonInt(json, "read");
				groupGet = StringUtil.getJsonInt(json, "groups");
				MyLog.d(TAG, "friendGet " + friendGet + " mobileGet "
						+ mobileGet + " suggestGet " + suggestGet + " readGet "
						+ readGet + " groupGet " + groupGet);
				// friend is stored as given, while mobile, suggest, read and groups are inverted.
				// For example, friend 1, mobile 0, suggest 0, read 1 and groups 0 store
				// OpenCheckFriend true, OpenThroughNumberFriend true, OpenRecommendFriend true,
				// OpenReceipt false and OpenGroup true.
				if (friendGet == 1) {
					mFriend = true;
				}
				if (mobileGet == 1) {
					mMobile = false;
				}
				if (suggestGet == 1) {
					mSuggest = false;
				}
				if (readGet == 1) {
					mRead = false;
				}
				if (groupGet == 1) {
					mGroup = false;
				}
				// Each key is committed by its own edit, so a throw between them leaves the
				// earlier keys saved while the broadcast reports false.
				mService.mPrefs.edit()
						.putBoolean("OpenCheckFriend", mFriend)
						.commit();
				mService.mPrefs
						.edit()
						.putBoolean("OpenThroughNumberFriend",
								mMobile).commit();
				mService.mPrefs
						.edit()
						.putBoolean("OpenRecommendFriend",
								mSuggest).commit();
				mService.mPrefs.edit()
						.putBoolean("OpenReceipt", mRead)
						.commit();
				mService.mPrefs.edit()
						.putBoolean("OpenGroup", mGroup)
						.commit();
				Intent myIntent = new Intent(
						"weiyouActionPrivateGetStatus");// BROADCAST
				myIntent.putExtra("UploadStatus", true);
				mService.sendBroadcast(myIntent);
			} else {
				MyLog.e(TAG, "privateError1");
				Intent myIntent = new Intent(
						"weiyouActionPrivateGetStatus");
				myIntent.putExtra("UploadStatus", false);
				mService.sendBroadcast(myIntent);
			}

		} catch (Exception e) {
			MyLog.e(TAG, "privateError2", e);
			Intent myIntent = new Intent(
					"weiyouActionPrivateGetStatus");
			myIntent.putExtra("UploadStatus", false);
			mService.sendBroadcast(myIntent);
		}
	}

}
