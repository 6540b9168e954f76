/*
 * Applies the server's state of a group after an edit is cancelled. On code 0 it replaces the
 * group's stored photo rows with the returned list. It also overwrites subject, description, state
 * and avatar on the group row and sets its modification column to 0. Whatever the code, code and
 * error_msg are broadcast; any exception broadcasts code -1 instead.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class QunEditCancel extends UpdateRunnable implements Runnable{

	private static final String TAG = "QunEditCancel";
	
	public QunEditCancel(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run(){
		try {
			String jsonBack = mResult.getAsString("JsonStringResult");
			MyLog.d(TAG, jsonBack);
			// GroupId keys both the photo rows, through chatsid, and the group row, through _id.
			String id = mResult.getAsString("GroupId");
			JSONObject json = new JSONObject(jsonBack);
			int code = StringUtil.getJsonInt(json, "code");
			String error_msg = StringUtil.getJsonString(json, "error_msg");
			String avatarGroup = StringUtil.getJsonString(json, "avatar"); 
			int state = StringUtil.getJsonInt(json, "state");
			String subject = StringUtil.getJsonString(json, "subject"); 
			String description = StringUtil.getJsonString(json, "description");
			JSONArray photosArray = StringUtil.getJsonArray(json, "photos");
					
			// Local rows change only when code is 0. The delete and inserts run without a
			// transaction, so a photo missing thumb_url or url stops the loop. The rows inserted so
			// far stay and code -1 is broadcast.
			if (code == 0) {
				// Deleting first makes the stored photo list match the returned array exactly,
				// with no rows left from earlier syncs; an empty photos array leaves no photo
				// rows.
				mService.getAllTables().picturesMultiChatsUploadTable.delete("chatsid=?", new String[] { id });
				ContentValues cv = new ContentValues();
				for (int i = 0; i < photosArray.length(); i++) {
					cv.clear();
					JSONObject photoJson = photosArray.getJSONObject(i);
					String thumb = photoJson.getString("thumb_url");
					String larger = photoJson.getString("url");
					cv.put("chatsid", id);
					cv.put("avatarurl", larger);
					cv.put("thumb_url", thumb);

					mService.getAllTables().picturesMultiChatsUploadTable.insert(cv);
				}
				
				cv.clear();
				cv.put("subject", subject);
				cv.put("signature", description);
				cv.put("state", state);
				cv.put("avatarurl", avatarGroup);
				cv.put("modification", 0);
				// The update matches _id only, so a group with no local row is left unchanged
				// without error.
				mService.getAllTables().poiTopicMultiChatsTable.update(cv, "_id=?", new String[] { id });
			}
			
			Intent myIntent = new Intent("weiyouActionQunEditCancel");
			myIntent.putExtra("code", code);
			myIntent.putExtra("error_msg", error_msg);
			mService.sendBroadcast(myIntent);
			
		} catch (Exception e) {
			MyLog.e(TAG, "QunEditCancel run", e);
			Intent myIntent = new Intent("weiyouActionQunEditCancel");
			myIntent.putExtra("code", -1);
			mService.sendBroadcast(myIntent);
		}
		
	}
	

}
