/*
 * Keeps one row per conversation partner in the threads table, holding that thread's last message
 * id, flag, chat background and unread count. loadTable must run first, since it sets the table
 * name and database that every query and update uses.
 */
package com.weibo.messenger.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One row per one-to-one conversation, keyed by the other user's weibo id in phoneno. flag 8
 * marks a thread whose history was loaded since login.
 */
public class ThreadsTable extends AbstractTable {

	public ThreadsTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName = tbName;
		db = sdb;
		// The primary key on phoneno allows one row per number; background_id starts at 99 and
		// unread_count at 0 unless a value is given.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
				+ " (phoneno TEXT PRIMARY KEY," + "last_sms_id INTEGER,"
				+ "flag INTEGER DEFAULT 0," + "background_id INTEGER DEFAULT 99,"
				+ "background_path TEXT," + "unread_count INTEGER DEFAULT 0);");
	}

	/**
	 * @return the background id of the thread, or -1 if there is no such thread
	 */
	public int getBackgroundId(String number) {
		Cursor cur = query(new String[] { "background_id" }, "phoneno=?", new String[] { number }, null);
		int backid = -1;
		// No row for the number leaves backid at -1.
		if (cur.moveToFirst()) {
			backid = cur.getInt(0);
		}
		cur.close();
		return backid;
	}

	public void clearUnreadCount() {
		ContentValues cv = new ContentValues();
		cv.put("unread_count", 0);
		// A null selection updates every row, so each thread's unread count drops to zero
		// together.
		update(cv, null, null);
	}
}
