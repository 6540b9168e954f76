/*
 * Stores the list of hot groups sent by the server. On code 0 it saves the returned ack string in
 * user info. Then, in one transaction, it upserts each group's row by id in the group table and
 * adds a row for it to the hot-group relation table. The finally block broadcasts the code and the
 * number of groups received; nothing runs when the tables or database are missing.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class QunHotTopicInfo extends UpdateRunnable implements Runnable{

	private static final String TAG = "QunHotTopicInfo";
	/**
	 * Holds the id of the group being written; it is overwritten on each loop pass and keeps the
	 * last one processed.
	 */
	private Long groupid;
	public QunHotTopicInfo(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run(){
		int code = -1;
		int count = 0;
		
		if ((mService.getAllTables() != null) && (mService.getAllTables().db != null)) {

			try {
				
				String jsonStr = mResult.getAsString("JsonStringResult");
				MyLog.d(TAG, "jsonResult " + jsonStr);
				JSONObject jsonobj = new JSONObject(jsonStr);
				code = StringUtil.getJsonInt(jsonobj, "code");
				if (code != 0)
					return;
				
				String ack = StringUtil.getJsonString(jsonobj, "ack");
				// The ack is committed before the transaction starts, so it stays saved even if
				// the group writes later roll back.
				mService.mUserInfo.edit().putString("QunHotAck", ack).commit();
				
				mService.getAllTables().db.beginTransaction();
				
				ContentValues cv = new ContentValues();
				
				JSONArray groupsArray = StringUtil.getJsonArray(jsonobj, "groups");
				// Count is set before any row is written, so a failure partway through still
				// reports the full array length.
				count = groupsArray.length();
				// Walking from the end means the first group in the array is written last.
				for (int i = count - 1; i >= 0; i--) {
					JSONObject groupsJsonObject = groupsArray.getJSONObject(i);
					groupid = StringUtil.getJsonLong(groupsJsonObject, "id");
					String title = StringUtil.getJsonString(groupsJsonObject, "title");
					String avatar = StringUtil.getJsonString(groupsJsonObject, "avatar");
					String description = StringUtil.getJsonString(groupsJsonObject, "description");
					String reason = StringUtil.getJsonString(groupsJsonObject, "reason");
					int reasonType = StringUtil.getJsonInt(groupsJsonObject, "reason_type");
					
					cv.clear();
					cv.put("signature", description);
					cv.put("poigroupid", groupid);
					cv.put("avatarurl", avatar);
					cv.put("subject", title);
					cv.put("reason", reason);
					cv.put("reason_type", reasonType);
					if(!TextUtils.isEmpty(title))
						cv.put("pinyin",HanziToPinyin.getInstance().getPinyin(title) + title);
					if (mService.getAllTables().poiTopicMultiChatsTable.isMucidExist(String.valueOf(groupid))) {//避免重复
						mService.getAllTables().poiTopicMultiChatsTable.update(cv, "_id=?", new String[] { String.valueOf(groupid) });
					} else {
						cv.put("_id", groupid);
						mService.getAllTables().poiTopicMultiChatsTable.insert(cv);

					}

					cv.clear();
					cv.put("groupid", groupid);
					// The relation row is inserted for every group, whether its group row was
					// updated or newly inserted.
					mService.getAllTables().hotGroupRelationTable.insert(cv);
				}

				mService.getAllTables().db.setTransactionSuccessful();

			} catch (Exception e) {
				MyLog.e(TAG, "QunHotTopicInfo - run():" + e.toString(), e);

			} finally {
				if (mService.getAllTables().db.inTransaction()) {
					mService.getAllTables().db.endTransaction();
				}
				
				Intent intent = new Intent("weiyouActionQunHotTopicInfoFinish");
				intent.putExtra("code", code);
				intent.putExtra("Count", count);
				mService.sendBroadcast(intent);
				
			}
		}
	}

}
