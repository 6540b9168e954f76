/*
 * Copies message rows from another cursor into a local table and keeps them up to date.
 * copyRowFromSms and insertRowAndPriority read the current row of a caller-owned cursor.
 * insertRowAndPriority also derives address, sender, flag and priority from the row's type.
 * Marking a row deleted sets bit 4 of its flag and moves its _id to MAX_SMS_ID or higher. Other
 * methods count rows, look rows up by global_id and set status or rotate by local id. loadTable
 * must run first, because it sets db and tableName.
 */
package com.weibo.messenger.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.weibo.messenger.error.log.MyLog;

public class MultiSmsTable extends AbstractTable {

	private final static String TAG = "MultiSmsTable";

	/**
	 * changeCurFlgToDel moves the _id of any row it marks up to this value, or to one past the
	 * current largest _id if that is higher.
	 */
	public static final long MAX_SMS_ID = 4294967295L;

	/**
	 * Constructor of a database table class
	 * 
	 * @param ct
	 *            Context
	 */
	public MultiSmsTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName = tbName;
		db = sdb;
		String sTable = "CREATE TABLE IF NOT EXISTS ";
		sTable += tableName + " (";
		sTable += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
		sTable += "address TEXT,";
		sTable += "size INTEGER,";
		sTable += "date INTEGER,";
		sTable += "protocol INTEGER,";
		sTable += "read INTEGER DEFAULT 0,";
		sTable += "status INTEGER DEFAULT 0,";
		sTable += "type INTEGER,";
		sTable += "source INTEGER,";
		sTable += "subject TEXT,";
		sTable += "body TEXT,";
		sTable += "thumbnail TEXT,";
		sTable += "duration INTEGER,";
		sTable += "checksum TEXT,";
		sTable += "rawId INTEGER, ";
		sTable += "global_id INTEGER DEFAULT 0, ";
		sTable += "mid TEXT,";
		sTable += "sender TEXT,";
		sTable += "flag INTEGER,";
		sTable += "is_pack INTEGER,";
		sTable += "priority INTEGER, ";
		sTable += "readtime INTEGER DEFAULT 0,";
		sTable += "read_count INTEGER DEFAULT 0,";
		sTable += "rotate INTEGER DEFAULT 0 );";
		db.execSQL(sTable);
	}

	public Cursor query(String[] projection, String selection,
			String[] selectionArgs, String orderBy) {
		return db.query(tableName, projection, selection, selectionArgs, null,
				null, orderBy);
	}

	public void copyRowFromSms(Cursor aCur) {
		// Position -1 means the cursor was never moved or is empty. In that case nothing is
		// inserted.
		if (aCur.getPosition() == -1) {
			return; // do not move to the first if the previous cursor is empty
		}
		ContentValues cValues = new ContentValues();
		// The source _id is kept, so the local row has the same id as the source row.
		cValues.put(BaseColumns._ID,
				aCur.getLong(aCur.getColumnIndex(BaseColumns._ID)));
		cValues.put("type", aCur.getInt(aCur.getColumnIndex("type")));
		String addr = aCur.getString(aCur.getColumnIndex("address"));
		cValues.put("address", addr);
		cValues.put("sender", "");
		cValues
				.put("date", aCur
						.getLong(aCur.getColumnIndex("date")));
		cValues
				.put("body", aCur.getString(aCur
						.getColumnIndex("body")));
		// Calls super.insert directly and so skips this class's insert override. No flag default
		// is added here.
		super.insert(cValues);
	}

	public void copyRowFromSms(ContentValues cValues) {
		// Passes cValues unchanged to super.insert, again without the flag default that this
		// class's insert adds.
		super.insert(cValues);
	}

	// Print out a table for debug purpose
	// It is made for subtable, and it is assumed that there are column
	// BaseColumns._ID and date only
	public void printTable() {
		MyLog.d(TAG, "Print table: " + tableName);
		Cursor mCursor = db.query(tableName, null, null, null, null, null, null);
		if (mCursor.moveToFirst()) {
			// Runs getCount times from the first row and logs _id and date as strings.
			for (int i = 0; i < mCursor.getCount(); i++) {
				MyLog.d(TAG, "row " + i
						+ " is: "
						+ mCursor.getString(mCursor
										.getColumnIndex(BaseColumns._ID))
						+ " "
						+ mCursor.getString(mCursor
										.getColumnIndex("date")));
				mCursor.moveToNext();
			}
		}
		mCursor.close();
	}

	public int delete(String whereClause, String[] whereArgs) {
		return db.delete(tableName, whereClause, whereArgs);
	}

	public void changeRowFlagToDel(long bId) {
		String selection = BaseColumns._ID + "=" + bId;
		Cursor aCur = query(null, selection, null, null);
		// When no row has this id, nothing is changed.
		if (aCur.moveToFirst()) {
			changeCurFlgToDel(aCur);
		}
		aCur.close();
	}

	@Override
	public int update(ContentValues cv, String whereClause, String[] whereArgs) {
		return db.update(tableName, cv, whereClause, whereArgs);
	}

	public void deleteAllRow(Cursor bCur) {
		// The caller must have the cursor on a row. The loop deletes the current row and every row
		// after it by _id, then leaves the cursor past the end.
		do {
			long id = bCur.getLong(bCur.getColumnIndex(BaseColumns._ID));
			String whereClause = BaseColumns._ID + "=" + id;
			delete(whereClause, null);
		} while (bCur.moveToNext());
	}

	public void changeCurFlgToDel(Cursor aCur) {
		ContentValues cv = new ContentValues();
		// The OR keeps the other bits. For example, flag 8 becomes 12, and flag 12 stays 12.
		cv.put("flag",
				aCur.getInt(aCur.getColumnIndex("flag"))
						| 4);
		// move the row id up to MAX_SMS_ID, or above the largest id already in use
		long lId = aCur.getLong(aCur.getColumnIndex(BaseColumns._ID));
		// For example, with lId 120 and a largest _id of 500, newId is MAX_SMS_ID. If the largest
		// _id is MAX_SMS_ID + 5, newId is MAX_SMS_ID + 6. The isNull check covers an empty table,
		// where MAX returns NULL.
		if (lId < MAX_SMS_ID) {
			long newId = MAX_SMS_ID;
			Cursor maxCur = db.rawQuery("SELECT MAX(" + BaseColumns._ID
					+ ") FROM " + tableName, null);
			if (maxCur.moveToFirst() && !maxCur.isNull(0)) {
				newId = Math.max(newId, maxCur.getLong(0) + 1);
			}
			maxCur.close();
			cv.put(BaseColumns._ID, newId);
		}
		// The where clause uses the old lId, because cv may set a new _id.
		String whereClause = BaseColumns._ID + "=" + lId;
		update(cv, whereClause, null);
	}

	public void changeAllFlgToDel(Cursor mCur) {
		// Needs a cursor already on a row. It marks that row and each row after it.
		do {
			changeCurFlgToDel(mCur);
		} while (mCur.moveToNext());
	}

	public void deleteRow(Cursor bCur) {
		String whereClause = BaseColumns._ID
				+ "="
				+ bCur.getString(bCur.getColumnIndex(BaseColumns._ID));
		delete(whereClause, null);
	}

	public int getRowCount() {
		// Counts rows by fetching every _id.
		Cursor mCur = db.query(tableName, new String[] { BaseColumns._ID },
				null, null, null, null, null);
		int rcount = mCur.getCount();
		mCur.close();
		MyLog.d(TAG, tableName + " - getRowCount(): rowCount " + rcount);
		return rcount;
	}

	public int getUnpackRowCount() {
		// Rows whose is_pack is NULL do not satisfy is_pack=0, so they are not counted.
		String selection = "is_pack=0";
		Cursor mCur = db.query(tableName, new String[] { BaseColumns._ID },
				selection, null, null, null, null);
		int rcount = mCur.getCount();
		mCur.close();
		MyLog.d(TAG, tableName + " - getUnpackRowCount(): unpack row count "
				+ rcount);
		return rcount;
	}

	/**
	 * 插入整个的sms表，打上默认的优先级标签，用于取用户sms时。
	 * 
	 * @param allSmsCur
	 *            所有的Sms Cursor
	 * @param priority
	 *            起始优先级
	 * @return 最后一行的优先级
	 */
	public int insertAllRowAndPriority(Cursor allSmsCur, int priority) {
		int prio = priority;
		// All inserts are committed together. If an exception escapes, endTransaction runs without
		// setTransactionSuccessful, so every insert is rolled back. Each call receives the
		// original priority, and the value returned comes from the last row only.
		try {
			db.beginTransaction();

			do {
				prio = insertRowAndPriority(allSmsCur, priority);

			} while (allSmsCur.moveToNext());
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return prio;
	}

	/**
	 * 插入一行，根据sms表中的类型打上优先级标签
	 * 
	 * @param aCur
	 *            插入数据的cursor
	 * @param priority
	 *            起点优先级
	 * @return 该行的优先级
	 */
	public int insertRowAndPriority(Cursor aCur, int priority) {
		// Returns -1 when the cursor is not on a row.
		if (aCur.getPosition() == -1) {
			MyLog.e(TAG, "insertRowAndPriority() in table: " + tableName
					+ " failed");
			return -1;
		}

		ContentValues cValues = new ContentValues();

		long lId = aCur.getLong(aCur.getColumnIndex(BaseColumns._ID));
		cValues.put(BaseColumns._ID, lId);
		int type = aCur.getInt(aCur.getColumnIndex("type"));
		cValues.put("type", type);
		String addr = aCur.getString(aCur.getColumnIndex("address"));
		// A row with a null or empty address is skipped without inserting, and the priority is
		// returned unchanged.
		if (addr == null) {
			MyLog.w(TAG, "null address " + lId);
			return priority;
		} else if (addr.length() == 0) {
			MyLog.w(TAG, "zero length address " + lId);
			return priority;
		}

		int Flag = 0;

		int retPrio = priority;

		String body = aCur.getString(aCur.getColumnIndex("body"));
		// Type 1 moves the source address into sender, clears address, sets flag 0 and uses the
		// given priority. Types 2, 4 and 6 keep the address, clear sender, set flag 8 and use
		// fixed priority 6. Other types insert nothing.
		switch (type) {
		case 1:
			cValues.put("address", "");
			cValues.put("sender", addr);
			Flag = 0;
			cValues.put("priority", priority);
			retPrio = priority;

			break;
		case 2:
		case 4:
		case 6:

			cValues.put("address", addr);
			cValues.put("sender", "");
			Flag = 8;

			retPrio = 6;

			cValues.put("priority", 6);

			break;
		default:
			// don't deal with other types
			return priority;
		}

		int ifRead = aCur.getInt(aCur.getColumnIndex("read"));

		// For example, a read row of type 2 gets flag 8 | 0x10, which is 24.
		if (ifRead == DBConst.READ) {
			Flag |= 0x10;
		}

		cValues.put("date", aCur.getLong(aCur.getColumnIndex("date")));
		cValues.put("body", body);
		cValues.put("flag", Flag);
		// Setting is_pack to 0 makes the row count in getUnpackRowCount.
		cValues.put("is_pack", 0);
		super.insert(cValues);
		return retPrio;
	}

	public long insert(ContentValues cv) {
		MyLog.d(TAG, " insert what:" + cv.toString());
		// The default of 0 applies only when the key is missing. A flag the caller put in, even
		// null, is kept.
		if (!cv.containsKey("flag")) {
			// insert ordinary message into db
			cv.put("flag", 0);
		}
		return super.insert(cv);
	}

	/*
	 * get number of message threads in one multi-chats
	 */
	public int getThreadCount(long mucid) {
		// Counts rows whose address equals the decimal text of mucid.
		Cursor cur = query(null, "address=?",
				new String[] { Long.toString(mucid) }, null);
		int count = cur.getCount();
		cur.close();
		return count;
	}
	
	/**
	 * Update sms progress.
	 * @param progress progress(percentage) of sms
	 * @param lid	local id of received sms
	 */
	public int updateSmsProgress(int progress, long lid) {
		ContentValues cv = new ContentValues();
		cv.put("status", progress);
		// The progress value is written into the status column.
		return update(cv, BaseColumns._ID + "=" + lid, null);
	}
	
	public int updateSmsRotate(long lid) {
		ContentValues cv = new ContentValues();
		cv.put("rotate", 1);
		return update(cv, BaseColumns._ID + "=" + lid, null);
	}
	
	/**
	 * Whether the specified global id has already been downloaded.
	 *
	 * @param globalId Global id of sms.
	 * @return {@code true} if sms has already been downloaded.
	 */
	public boolean checkGlobalidSms(long globalId) {
		boolean found = false;
		// global_id defaults to 0, so 0 is answered false without a query.
		if (globalId != 0) {
			Cursor cur = query(new String[] { BaseColumns._ID },
					"global_id=?",
						new String[] { String.valueOf(globalId) }, null);
			found = cur.moveToFirst();
			cur.close();
		}
		return found;
	}
	
	/**
	 * Retrieve the local id of the SMS with the given global id.
	 * @param globalid the global id of the SMS
	 * @return the corresponding local id of SMS. we return 0 in case of failure 
	 */
	public long getLidWithGlobalId(long globalid) {
		// Returns the _id of the first matching row, or 0 when there is none. No order is given,
		// so with several matches the row returned is not fixed.
		Cursor cur = query(new String[] { BaseColumns._ID }, "global_id=?", new String []{String.valueOf(globalid)}, null);
		long sid = 0;
		if (cur.moveToFirst()) {
			sid = cur.getLong(cur.getColumnIndex(BaseColumns._ID));
		}
		cur.close();
		return sid;
	}

}
