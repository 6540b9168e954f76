/*
 * Loads a group chat's member list from a server response into local tables within one
 * transaction. run compares the returned chat id with "grid_chat_id" in the mCoordinate
 * preferences, and when the ids differ it calls resetPeripheryInfo before parsing the members.
 * parseMucListsInfo upserts each member into weiFavsTable and gridMembersRelationTable and may
 * queue an avatar download. run then saves the chat id, the newest message id for that chat and
 * the member count in preferences, and broadcasts the response code.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionType;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridGet extends UpdateRunnable implements Runnable{
	static final private String TAG = "GridGet";
	
	public GridGet(int mCallbackType, ContentValues result, Context ct){
		super(ct, result);
	}
	
	public void run() {
		// -1 is broadcast when parsing fails before "code" is read.
		int results = -1;
		try {
			mService.getAllTables().db.beginTransaction();
			String response = mResult.getAsString("JsonStringResult");
			JSONObject responJson = new JSONObject(response);
			results = StringUtil.getJsonInt(responJson, "code");
			// Returning here skips setTransactionSuccessful; the finally block still ends the
			// transaction and broadcasts the non-zero code.
			if (results != 0) 
				return;
			long muc_id = StringUtil.getJsonLong(responJson, "id");
			long old_muc_id = mService.mCoordinate.getLong("grid_chat_id", 0);
			JSONArray jsonMucLists = StringUtil.getJsonArray(responJson, "members");
			int count = StringUtil.getJsonInt(responJson, "count");
			// Both branches parse the same list; only a changed chat id clears the previous chat's
			// data first.
			if (old_muc_id == muc_id) {
				for (int i = 0; i < jsonMucLists.length(); i++) {
					JSONObject jsonObject = jsonMucLists.getJSONObject(i);
					parseMucListsInfo(jsonObject);
				}
			} else {
				mService.getAllTables().resetPeripheryInfo();
				for (int i = 0; i < jsonMucLists.length(); i++) {
					JSONObject jsonObject = jsonMucLists.getJSONObject(i);
					parseMucListsInfo(jsonObject);
				}
			}
			// Preference commits are not part of the database transaction, so they persist even if
			// a later step throws and the database work is rolled back.
			mService.mCoordinate.edit().putLong("grid_chat_id", muc_id).commit();
			MyLog.d(TAG, "old_muc_id= " + old_muc_id + " muc_id " + muc_id);

			// lastsmsid stays -1 when the chat has no message with a non-zero date. Because the
			// rows are ordered by date descending, the first row is the newest.
			long lastsmsid = -1;
			Cursor cur = mService.getAllTables().peripherySmsTable.query(new String[] { "_id" },
					"address=? AND date!=0",
					new String[] { Long.toString(muc_id) }, "date DESC ");
			if (cur.moveToFirst()) {
				lastsmsid = cur.getLong(0);
			}
			cur.close();
			mService.mCoordinate.edit().putLong("grid_last_smsid", lastsmsid)
					.commit();
			mService.mCoordinate.edit().putInt("grid_chat_member_count", count).commit();
			mService.getAllTables().db.setTransactionSuccessful();
		} catch (Exception e) {
			MyLog.e(TAG, "GridGet - run():" + e.toString(), e);
		} finally {
			// The check keeps endTransaction from running when no transaction is open, for example
			// when beginTransaction itself threw.
			if (mService.getAllTables().db.inTransaction()) {
				mService.getAllTables().db.endTransaction();
			}
			Intent intent = new Intent("weiyouActionGridGet");
			intent.putExtra("code", results);
			mService.sendBroadcast(intent);
		}
   }
	
	/**
	 * Reads the stored avatar URL and file before the upsert, so the download test below compares
	 * against the old row rather than the new values.
	 */
	private void parseMucListsInfo(JSONObject jsonObj) {
		try {
			String uid = StringUtil.getJsonString(jsonObj, "uid");
			String name = StringUtil.getJsonString(jsonObj, "name");
			String avatar = StringUtil.getJsonString(jsonObj, "avatar");
			long recentActive = StringUtil.getJsonLong(jsonObj, "active_time");
			String pinyin;
			ContentValues cv = new ContentValues();
			cv.put("weiboid", uid);
			cv.put("name", name);
			cv.put("nick", name); //may not accurate, carefully check
			cv.put("avatarurl",avatar);
			pinyin = HanziToPinyin.getInstance().getPinyin(name);
			pinyin = pinyin + name;
			cv.put("pinyin", pinyin);
			String awhere = "weiboid=?";
			String[] awhereArgs = new String[] { uid };
			String oldavatarurl = "";
			String oldavatarfile = "";
			Cursor cur = WeiyouService.mTabCollection.weiFavsTable.query(null, "weiboid=?", new String[] { uid }, null);
			if(cur.moveToFirst()){
				oldavatarurl = StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarurl")));
				oldavatarfile = StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarlocalfile")));
			}
			cur.close();
			if (WeiyouService.mTabCollection.weiFavsTable.update(cv, awhere, awhereArgs) == 0) {
				WeiyouService.mTabCollection.weiFavsTable.insert(cv);
			}
			// A download is queued only when the new URL is non-empty and either no local file is
			// recorded or the URL changed. For example, the same URL with a stored file skips the
			// download, and the same URL with an empty file triggers it.
			if (avatar.length() > 0 && (oldavatarfile.length() == 0 || !oldavatarurl.equals(avatar))) {
				ContentValues res = new ContentValues();
				res.put("ActionType", ActionType.DOWNLOAD_AVATAR);
				res.put("UserWeiboId", uid);
				res.put("UserAvatarId", avatar);
				res.put("priority", 6);
				mService.getConnectionController().launchAvatarDownloader(res);
			}
			cv.clear();
			// cv is reused for the relation table. It updates time by buddyid and adds buddyid
			// only on insert, so each member keeps one row.
			cv.put("time", recentActive);
			if (WeiyouService.mTabCollection.gridMembersRelationTable.update(cv, "buddyid=?", new String[] { uid }) == 0) {
				cv.put("buddyid", uid);
				WeiyouService.mTabCollection.gridMembersRelationTable.insert(cv);
			}
		} catch (Exception e) {
			MyLog.e(TAG, "GridGet- parseGridInfo()", e);
		}
	}
}
