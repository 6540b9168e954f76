package com.weibo.messenger.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds one row per multi-chat, keyed by the chat id in _id. Most helpers read or write a single
 * column of the row whose _id matches the given id.
 */
public class MultiChatsTable extends AbstractTable {

	/**
	 * Constructor of a database table class
	 * 
	 * @param ct
	 *            Context
	 */
	protected MultiChatsTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName = tbName;
		db = sdb;
		String sTable = "CREATE TABLE IF NOT EXISTS ";
		sTable += tableName + " (";
		sTable += "_id INTEGER PRIMARY KEY,";
		sTable += "subject TEXT,";
		sTable += "pinyin TEXT,";
		sTable += "last_sms_id INTEGER,";
		sTable += "notification INTEGER,";
		sTable += "flag INTEGER DEFAULT 0,";
		sTable += "visible INTEGER DEFAULT 0,";
		sTable += "saveflag INTEGER DEFAULT 0,";
		sTable += "background_id INTEGER,";
		sTable += "background_path TEXT,";
		sTable += "owner_id TEXT,";
		sTable += "privacy INTEGER DEFAULT 0,";
		sTable += "ads_url TEXT,";
		sTable += "me_in INTEGER DEFAULT 0,";
		sTable += "unread_count INTEGER DEFAULT 0);";
		db.execSQL(sTable);
	}

	@Override
	public int update(ContentValues cv, String whereClause, String[] whereArgs) {
		return db.update(tableName, cv, whereClause, whereArgs);
	}

	@Override
	public long insert(ContentValues cv) {
		// Any background_id the caller set is replaced with 99 before the row is stored.
		cv.put("background_id", 99);
		return super.insert(cv);
	}

	public void setSaveFlag(String mucid, int flag) {
		ContentValues cv = new ContentValues();
		cv.put("saveflag", flag);
		String whereClause = "_id=?";
		String[] whereArgs = { mucid };
		update(cv, whereClause, whereArgs);
	}

	/**
	 * @return true if the stored me_in value is 0 or the chat is not found
	 */
	public boolean isMeIn(String mucid) {
		boolean result = true;
		int meIn = 0;
		Cursor cur = query(new String[] { "me_in" }, "_id=?",
				new String[] { mucid }, null);
		if (cur.moveToFirst()) {
			meIn = cur.getInt(0);
		}
		cur.close();
		if (meIn != 0) {
			result = false;
		}
		return result;
	}

	public void setMeIn(String mucid, int me_in) {
		ContentValues cv = new ContentValues();
		cv.put("me_in", me_in);
		String whereClause = "_id=?";
		String[] whereArgs = { mucid };
		update(cv, whereClause, whereArgs);
	}
	
	/**
	 * if the group is being saved, return true.
	 */
	public boolean isSaved(String mMucID) {
		// The table name is fixed here rather than taken from tableName, so this reads
		// newmultichats whatever name loadTable was given. Only saveflag 2 counts as saved, and a
		// missing chat gives false.
		String queryString = " select saveflag from newmultichats where _id=?";
		String[] whereArgs = { mMucID };
		boolean saved = false;
		Cursor cur = db.rawQuery(queryString, whereArgs);
		if (cur.moveToFirst()) {
			int flag = cur.getInt(cur.getColumnIndex("saveflag"));
			if (flag == 2) {
				saved = true;
			} else {
				saved = false;
			}
		}
		cur.close();
		return saved;
	}
	
	public int setVisiblility(String mucid, int visible) {
		ContentValues cv = new ContentValues();
		cv.put("visible", visible);
		String whereClause = "_id=?";
		String[] whereArgs = { mucid };
		return update(cv, whereClause, whereArgs);
	}
	
	public String getOwnerId(String mucid) {
		// Returns "" when the chat is not found. It can return null when the row exists but
		// owner_id is NULL.
		String ownerId = "";
		Cursor cur = query(new String[] { "owner_id" }, "_id=?",
				new String[] { mucid }, null);
		if (cur.moveToFirst()) {
			ownerId = cur.getString(0);
		}
		cur.close();
		return ownerId;
	}
	
	public String getAdsUrl(String mucid) {
		String adsUrl = "";
		Cursor cur = query(new String[] { "ads_url" }, "_id=?",
				new String[] { mucid }, null);
		if (cur.moveToFirst()) {
			adsUrl = cur.getString(0);
		}
		cur.close();
		return adsUrl;
	}
	
	public int setPrivacy(String mucid, int privacy) {
		ContentValues cv = new ContentValues();
		cv.put("privacy", privacy);
		String whereClause = "_id=?";
		String[] whereArgs = { mucid };
		return update(cv, whereClause, whereArgs);
	}
	
	public int getPrivacy(String mucid) {
		int privacy = 0;
		Cursor cur = query(new String[] { "privacy" }, "_id=?",
				new String[] { mucid }, null);
		if (cur.moveToFirst()) {
			privacy = cur.getInt(0);
		}
		cur.close();
		return privacy;
	}
	
	/**
	 * get the background id of a multi-chat
	 * 
	 * @param number
	 *            id of the multi-chat
	 * @return background id, or -1 if the multi-chat is not found
	 */
	public int getBackgroundId(String number) {
		Cursor cur = query(new String[] { "background_id" }, "_id=?", new String[] { number }, null);
		int backid = -1;;
		if(cur.moveToFirst()){
			backid = cur.getInt(0);
		}
		cur.close();
		return backid;
	}
	
	/**
	 * The null where clause clears flag on every chat row.
	 */
	public void resetUpdateFlag() {
		ContentValues cv = new ContentValues();
		cv.put("flag", 0);
		update(cv, null, null);
	}
	
	public void updatedFlagOneMultiChat(String mucid) {
		ContentValues cv = new ContentValues();
		// _id is set to the same id it is matched on, so the key does not change. Flag 8 is the
		// value isMultiChatUpdated tests for.
		cv.put("_id", mucid);
		cv.put("flag", 8);
		String whereClause = "_id=?";
		String[] whereArgs = { mucid };
		update(cv, whereClause, whereArgs);
	}
	
	/*
	 * tell if there is one group is updated
	 * @return true if is updated; else return false
	 */
	public boolean isMultiChatUpdated(String mucid) {
		Cursor cur = query(new String[] { "flag" }, "_id=?",
				new String[] { mucid }, null);
		boolean updated = false;
		if (cur.moveToFirst()) {
			// Only flag 8 counts as updated. A missing chat gives false.
			if (cur.getInt(0) == 8) {
				updated = true;
			} else {
				updated = false;
			}
		}
		cur.close();
		return updated;
	}
	
	public int getUnreadCount() {
		int count = 0;
		Cursor cur = query(new String[] { "unread_count" }, null, null, null);
		// Sums unread_count over all chats. On an empty table the cursor is already after last, so
		// 0 is returned.
		cur.moveToFirst();
		// iterate record from pos to end
		while (!cur.isAfterLast()) {
			count += cur.getInt(0);
			cur.moveToNext();
		}
		cur.close();
		return count;
	}
	
	public int getUnreadCount(String mucid) {
		int count = 0;
		Cursor cur = query(new String[] { "unread_count" }, "_id=?",
				new String[] { mucid }, null);
		if (cur.moveToFirst()) {
			count = cur.getInt(0);
		}
		cur.close();
		return count;
	}

	private void setUnreadCount(String mucid, int count) {
		ContentValues cv = new ContentValues();
		cv.put("unread_count", count);
		String whereClause = "_id=?";
		String[] whereArgs = { mucid };
		update(cv, whereClause, whereArgs);
	}
	
	/*
	 * add a new unread message for the chat id
	 * @return the current unread number
	 */
	public int addUnreadCount(String mucid) {
		// For example, a stored count of 3 writes and returns 4. For an unknown chat the read
		// gives 0 and the update matches no row, yet 1 is returned.
		int count = getUnreadCount(mucid);
		count ++;
		setUnreadCount(mucid, count);
		return count;
	}
	
	public void clearUnreadCount(String mucid) {
		setUnreadCount(mucid, 0);
	}
	
	/**
	 * The null where clause sets unread_count to 0 on every chat.
	 */
	public void clearUnreadCount() {
		ContentValues cv = new ContentValues();
		cv.put("unread_count", 0);
		update(cv, null, null);
	}
}
