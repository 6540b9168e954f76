/*
 * Reads and writes single columns of group rows by group id. The private helpers setColumn,
 * getIntColumn and getStringColumn each run one update or one single-column query on _id. The
 * public setters and getters only choose the column and the value returned when the group is
 * absent. loadTable must run first, since it binds the database and table name every helper uses.
 */
package com.weibo.messenger.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One row per group ("poi topic" chat), keyed by the group id in _id. me_in is 0 while the user
 * is a member (1 for a group only found in a list), notification 0 while its messages notify,
 * flag 8 marks a group updated since login.
 */
public class PoiTopicMultiChatsTable extends AbstractTable {

	public PoiTopicMultiChatsTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName = tbName;
		db = sdb;
		// _id has no AUTOINCREMENT: the row is keyed by the group id itself. New rows start with
		// me_in 1 and background_id 99, the value resetAllBackgroundDefault writes back.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
				+ " (_id INTEGER PRIMARY KEY," + "subject TEXT," + "pinyin TEXT,"
				+ "last_sms_id INTEGER," + "notification INTEGER DEFAULT 0,"
				+ "flag INTEGER DEFAULT 0," + "visible INTEGER DEFAULT 0,"
				+ "saveflag INTEGER DEFAULT 0," + "background_id INTEGER DEFAULT 99,"
				+ "background_path TEXT," + "owner_id TEXT," + "privacy INTEGER DEFAULT 0,"
				+ "ads_url TEXT," + "me_in INTEGER DEFAULT 1," + "type INTEGER DEFAULT 0,"
				+ "signature TEXT," + "avatarurl TEXT," + "location_id TEXT,"
				+ "member_count INTEGER DEFAULT 0," + "time INTEGER," + "poigroupid INTEGER,"
				+ "state INTEGER DEFAULT 0," + "apply_state INTEGER DEFAULT 0,"
				+ "max_member_count INTEGER DEFAULT 0," + "modification INTEGER DEFAULT 0,"
				+ "reason TEXT," + "reason_type INTEGER DEFAULT 0,"
				+ "unread_count INTEGER DEFAULT 0," + "property INTEGER DEFAULT 0,"
				+ "grade INTEGER DEFAULT 0," + "stealth INTEGER DEFAULT 0);");
	}

	/**
	 * Returns the number of rows changed, 0 when the group is not stored; nothing is created here.
	 */
	private int setColumn(String mucid, String column, int value) {
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		return update(cv, "_id=?", new String[] { mucid });
	}

	/**
	 * Returns def when no row matches; the cursor is closed in both cases.
	 */
	private int getIntColumn(String mucid, String column, int def) {
		int value = def;
		Cursor cur = query(new String[] { column }, "_id=?", new String[] { mucid }, null);
		if (cur.moveToFirst()) {
			value = cur.getInt(0);
		}
		cur.close();
		return value;
	}

	/**
	 * Returns "" when no row matches, but a stored NULL comes back as null.
	 */
	private String getStringColumn(String mucid, String column) {
		String value = "";
		Cursor cur = query(new String[] { column }, "_id=?", new String[] { mucid }, null);
		if (cur.moveToFirst()) {
			value = cur.getString(0);
		}
		cur.close();
		return value;
	}

	public boolean isMucidExist(String mucid) {
		Cursor cur = query(new String[] { "_id" }, "_id=?", new String[] { mucid }, null);
		boolean exists = cur.moveToFirst();
		cur.close();
		return exists;
	}

	public int setVisiblility(String mucid, int visible) {
		return setColumn(mucid, "visible", visible);
	}

	public void setMeIn(String mucid, int meIn) {
		setColumn(mucid, "me_in", meIn);
	}

	/**
	 * @return true if the stored me_in is 0 or the group is not found
	 */
	public boolean isMeIn(String mucid) {
		// The default of 0 makes an unknown group read as joined, while a newly inserted row holds
		// the column default 1.
		return getIntColumn(mucid, "me_in", 0) == 0;
	}

	public void setSaveFlag(String mucid, int flag) {
		setColumn(mucid, "saveflag", flag);
	}

	/**
	 * The count is subtracted in SQL and clamped at zero: 3 members minus 5 gives 0, not -2.
	 */
	public void decreaseOneMemberCount(String mucid, int count) {
		db.execSQL("UPDATE " + tableName
				+ " SET member_count=MAX(member_count-?,0) WHERE _id=?",
				new Object[] { count, mucid });
	}

	/**
	 * Clears flag on every row, so no group answers true to isMultiChatUpdated until it is marked
	 * again.
	 */
	public void resetUpdateFlag() {
		ContentValues cv = new ContentValues();
		cv.put("flag", 0);
		update(cv, null, null);
	}

	public void updatedFlagOneMultiChat(String mucid) {
		setColumn(mucid, "flag", 8);
	}

	/**
	 * Only flag 8, the value updatedFlagOneMultiChat writes, reads as updated; an unknown group
	 * gives 0 and so false.
	 */
	public boolean isMultiChatUpdated(String mucid) {
		return getIntColumn(mucid, "flag", 0) == 8;
	}

	public String getOwnerId(String mucid) {
		return getStringColumn(mucid, "owner_id");
	}

	public String getAvatarUrl(String mucid) {
		return getStringColumn(mucid, "avatarurl");
	}

	public int getUnreadCount(String mucid) {
		return getIntColumn(mucid, "unread_count", 0);
	}

	public void clearUnreadCount(String mucid) {
		setColumn(mucid, "unread_count", 0);
	}

	public void clearUnreadCount() {
		ContentValues cv = new ContentValues();
		cv.put("unread_count", 0);
		update(cv, null, null);
	}

	public int getMemberCount(String mucid) {
		return getIntColumn(mucid, "member_count", 0);
	}

	public int getGroupState(String mucid) {
		return getIntColumn(mucid, "state", 0);
	}

	public int getGroupType(String mucid) {
		return getIntColumn(mucid, "type", 0);
	}

	/**
	 * @return the background id, or -1 if the group is not found
	 */
	public int getBackgroundId(String mucid) {
		return getIntColumn(mucid, "background_id", -1);
	}
}
