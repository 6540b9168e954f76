/*
 * Stores notification rows keyed by groupid and buddyid in a SQLite table that loadTable creates,
 * and changes their status, flag and read columns. loadTable sets the db and tableName fields that
 * every other method uses, so it must run first. updateMultiNotify takes the rows of one group
 * that have flag 1 and sorts them by type. It deletes some, and sets flag to 0 on the rest so that
 * getUnreadCount and read begin to see them. When rows are updated it sends a refresh broadcast
 * and calls weiAddOnsTable.openThread(5).
 */
package com.weibo.messenger.table;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;

import java.util.ArrayList;
import java.util.List;

public class MultiNotifyTable extends AbstractTable {
	private final static String TAG = "MultiNotifyTable";

	public MultiNotifyTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		// The fields are set before execSQL. Because the statement uses IF NOT EXISTS, calling it
		// again leaves an existing table and its rows as they are.
		tableName = tbName;
		db = sdb;
		String sTable = "CREATE TABLE IF NOT EXISTS ";
		sTable += tableName + " (";
		sTable += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
		sTable += "groupid TEXT,";
		sTable += "buddyid TEXT,";
		sTable += "date INTEGER,";
		sTable += "read INTEGER DEFAULT 0,";
		sTable += "status INTEGER DEFAULT 0,";
		sTable += "type INTEGER,";
		sTable += "body TEXT,";
		sTable += "action TEXT,";
		sTable += "flag INTERGER DEFAULT 0,";
		sTable += "category INTERGER DEFAULT 0 );";
		db.execSQL(sTable);
	}

	/**
	 * Only rows with flag 0 whose group, buddy, current status and type all match are changed. For
	 * example, wherestate 0 and setstate 1 moves matching rows from 0 to 1. The return value is
	 * the number of rows changed.
	 */
	public int setStateForAllSameNotify(String groupid, String buddyid,
			int wherestate, int type, int setstate) {
		ContentValues cv = new ContentValues();
		cv.put("status", setstate);
		return db.update(tableName, cv,
				"groupid=? AND buddyid=? AND status=? AND type=? AND flag=0",
				new String[] { groupid, buddyid,
						String.valueOf(wherestate), String.valueOf(type) });
	}

	public Cursor query(String[] projection, String selection,
			String[] selectionArgs, String orderBy) {
		return db.query(tableName, projection, selection, selectionArgs, null,
				null, orderBy);
	}

	/**
	 * Returns 0 when no row has this _id.
	 */
	public int setState(int state, long lid) {
		ContentValues cv = new ContentValues();
		cv.put("status", state);
		return db.update(tableName, cv, "_id=?", new String[] { String
				.valueOf(lid) });
	}

	public int update(ContentValues cv, String selection,
			String[] selectionArgs) {
		return db.update(tableName, cv, selection, selectionArgs);
	}

	public void updateMultiNotify(String mucid, String creatorId) {
		Cursor cur = query(null, "groupid=? AND flag=?",
				new String[] { mucid, "1" }, null);
		// An empty result goes to the else branch, which only closes the cursor.
		if (cur.moveToFirst()) {
			List<Integer> deleteList = new ArrayList<Integer>();
			List<Integer> updateList = new ArrayList<Integer>();
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				int _id = cur.getInt(cur.getColumnIndex("_id"));
				int type = cur.getInt(cur.getColumnIndex("type"));
				// Types 0, 9, 10, 12 and 14 always go to the update list. Types 1, 2 and 4 are
				// updated only when XmsConn.getWeiboId(mService) equals creatorId, and are deleted
				// otherwise. Any other type is left alone and keeps flag 1.
				switch (type) {
				case 0:
				case 9:
				case 10:
				case 12:
				case 14:
					updateList.add(_id);
					break;
				case 1:
				case 2:
				case 4:
					if (XmsConn.getWeiboId(mService).equals(creatorId)) {
						updateList.add(_id);
					} else {
						deleteList.add(_id);
					}
					break;
				default:
					break;
				}
				cur.moveToNext();
			}
			// The cursor is closed before the delete and update run.
			cur.close();

			String whereClause;
			int deletecount = 0;
			int updatecount = 0;
			if (deleteList.size() > 0) {
				whereClause = "";
				// Builds a clause from the collected ids. For the list [3, 7] it yields "_id = 3
				// OR _id = 7". The ids are ints read from the table, so they are joined into the
				// text with no bind arguments.
				for (int i = 0; i < deleteList.size(); i++) {
					int id = deleteList.get(i);
					whereClause += BaseColumns._ID + " = " + id;
					if (i != deleteList.size() - 1) {
						whereClause += " OR ";
					}
				}
				deletecount = delete(whereClause, null);
			}

			if (updateList.size() > 0) {
				whereClause = "";
				for (int i = 0; i < updateList.size(); i++) {
					int id = updateList.get(i);
					whereClause += BaseColumns._ID + " = " + id;
					if (i != updateList.size() - 1) {
						whereClause += " OR ";
					}
				}
				ContentValues cv = new ContentValues();
				cv.put("flag", 0);
				// Setting flag to 0 brings these rows into the rows that getUnreadCount counts and
				// read marks.
				updatecount = update(cv, whereClause, null);
				
				mService.getAllTables().weiAddOnsTable.openThread(5);
			}
			MyLog.d(TAG, "deleteCount " + deletecount + " updateCount "
					+ updatecount);
			// The broadcast is sent only when at least one row was updated. Deletions alone do not
			// send it.
			if (updatecount > 0) {
				// refresh trend
				mService.sendBroadcast(new Intent(
						"weiyouActionGroupTrendsRefresh"));
				mService.getAllTables().weiAddOnsTable.openThread(5); 
			}
		} else {
			cur.close();
		}
	}

	/**
	 * Get unread count of notifies except multi-chats' notifies(flag == 0)
	 * 
	 * @return number of unread notifies
	 */
	public int getUnreadCount() {
		// Counts rows that are unread (DBConst.UNREAD) and have flag 0 by taking the size of a
		// cursor over _id alone.
		Cursor cur = query(new String[] { BaseColumns._ID }, "read=? AND flag=?",
				new String[] { Integer.toString(DBConst.UNREAD), "0" }, null);
		int count = cur.getCount();
		cur.close();
		return count;
	}
	
	/**
	 * Set flag read flag
	 */
	public void read() {
		ContentValues cv = new ContentValues();
		cv.put("read", 1);
		// Rows with a nonzero flag keep their read value.
		update(cv, "flag=0", null);
	}

}
