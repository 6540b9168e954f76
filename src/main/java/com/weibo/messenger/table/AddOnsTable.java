/*
 * Keeps one row per add-on type and tracks its lifecycle in status and visible. insertAddOns seeds
 * the rows for types 2, 3 and 5 when they are missing. install, uninstall, closeThread and
 * openThread then rewrite status by type, using 0 for installed, 1 for uninstalled and 2 for
 * closed. isInstall and isAnyInstall read status back and count any value except 1 as installed,
 * while notification is set and read per type on its own.
 */
package com.weibo.messenger.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;

public class AddOnsTable extends AbstractTable {
	
	private static final String TAG = "AddOnsTable";
	protected AddOnsTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName=tbName;
		db=sdb;
		// name is the primary key, so two add-ons can never share a display name; a duplicate
		// insert fails, and insert returns -1 after its retry.
		db.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+" (_id INTEGER,name TEXT PRIMARY KEY,pinyin TEXT,type INTEGER,status INTEGER,notification INTEGER,visible INTEGER,flag INTEGER);");
	}
	public void insertAddOns(){
		// Each block checks for an existing row of its type before inserting, so calling this
		// again after the first run adds nothing.
		Cursor cur = query(null, "type=?", new String[]{Integer.toString(2)} , null);
		if (cur.getCount()==0){
			ContentValues cvWish = new ContentValues();
			String nameWish = mService.getString(R.string.addon_wishes);
			cvWish.put("name", nameWish);
			// The pinyin column holds the romanised name followed by the original text; for
			// example, pinyin "abc" for name "X" is stored as "abcX".
			cvWish.put("pinyin", HanziToPinyin.getInstance().getPinyin(nameWish) + nameWish);
			// New add-ons start with status 0 and visible 0.
			cvWish.put("visible", 0);
			cvWish.put("status", 0);
			cvWish.put("type", 2);
			long insertidWish = insert(cvWish);
			MyLog.d(TAG, "Insert " + nameWish + " addon success with id " + insertidWish);
		}
		cur.close();
		
		cur = query(null, "type=?", new String[]{Integer.toString(3)} , null);
		if (cur.getCount()==0){
			ContentValues cvFriendAssistant = new ContentValues();
			String nameFriendAssistant = mService.getString(R.string.friendassistant);
			cvFriendAssistant.put("name", nameFriendAssistant);
			cvFriendAssistant.put("pinyin", HanziToPinyin.getInstance().getPinyin(nameFriendAssistant) + nameFriendAssistant);
			cvFriendAssistant.put("visible", 0);
			cvFriendAssistant.put("status", 0);
			cvFriendAssistant.put("type", 3);
			long insertidFriendAssistant = insert(cvFriendAssistant);
			MyLog.d(TAG, "Insert " + nameFriendAssistant + " addon success with id " + insertidFriendAssistant);
		}
		cur.close();
		
		cur = query(null, "type=?", new String[]{Integer.toString(5)} , null);
		if (cur.getCount()==0){
			ContentValues cv = new ContentValues();
			String nameGroupTrend = mService.getString(R.string.group_trends);
			cv.put("name", nameGroupTrend);
			cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(nameGroupTrend) + nameGroupTrend);
			cv.put("visible", 0);
			cv.put("status", 0);
			cv.put("type", 5);
			long insertidFriendAssistant = insert(cv);
			MyLog.d(TAG, "Insert " + nameGroupTrend + " addon success with id " + nameGroupTrend + " " + insertidFriendAssistant);
		}
		cur.close();
	}

	public int uninstall(int type){
		ContentValues cv = new ContentValues();
		cv.put("status", 1);
		return update(cv, "type=?", new String[]{Integer.toString(type)});
	}
	
	public int install(int type){
		ContentValues cv = new ContentValues();
		cv.put("status", 0);
		// isVisibleInFavList always returns false, so this always writes visible 1.
		cv .put("visible", isVisibleInFavList() ? 0 : 1);
		return update(cv, "type=?", new String[]{Integer.toString(type)});
	}
	/**
	 * Returns false when no row has this type; a closed add-on with status 2 still counts as
	 * installed, because only status 1 is excluded.
	 */
	public boolean isInstall(int type) {
		boolean res = false;
		Cursor cur = query(new String[]{"status"}, "type=?", new String[]{Integer.toString(type)}, null);
		if (cur.moveToFirst()){
			if (cur.getInt(0) != 1)
				res = true;
			else
				res = false;
		}
		cur.close();
		MyLog.d(TAG, "is Install " + res);
		return res;
	}
	
	public boolean isAnyInstall() {
		// True if at least one row of any type has a status other than 1.
		Cursor cur = query(new String[]{"status"}, "status!=?", new String[]{Integer.toString(1)}, null);
		boolean res = cur.moveToFirst();
		cur.close();
		MyLog.d(TAG, "is Install " + res);
		return res;
	}
	
	public boolean isVisibleInFavList() {
		// Constant false; install and closeThread both derive visible from it.
		return false;
	}
	public int setVisibility(int visible){
		ContentValues cv = new ContentValues();
		cv.put("visible", visible);
		MyLog.d(TAG, "set Visible " + visible);
		// A null selection updates every row, whatever its type.
		return update(cv, null, null);
	}
	
	public boolean isNotificationOn(int type){
		// Starts true, so a type with no row reports notifications on; a stored 0 also means on,
		// and any other value means off.
		boolean res = true;
		Cursor cur = query(new String[]{"notification"}, "type=?", new String[]{Integer.toString(type)}, null);
		if (cur.moveToFirst()){
			MyLog.d(TAG, "noti res "+cur.getString(0));
			if (StringUtil.parseNull(Integer.valueOf(cur.getInt(0))) == 0)
				res = true;
			else
				res = false;
		}
		cur.close();
		return res;
	}
	
	public int setNotification(int notification, int type) {
		ContentValues cv = new ContentValues();
		cv.put("notification", notification);
		return update(cv, "type=?", new String[]{Integer.toString(type)});
	}
	
	public int closeThread(int type){
		ContentValues cv = new ContentValues();
		// Same writes as install except for status 2, so openThread reverses it by resetting
		// status to 0.
		cv.put("status", 2);
		cv.put("visible", isVisibleInFavList() ? 0 : 1);
		int updateCount = update(cv, "type=?", new String[]{Integer.toString(type)});
		MyLog.d(TAG, "close thread " + isVisibleInFavList() + " update Count " + updateCount +" type "+type);
		return updateCount;
	}
	
	public int openThread(int type){
		return install(type);
	}
}
