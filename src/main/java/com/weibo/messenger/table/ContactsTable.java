/*
 * Tracks local contacts to sync, one row per contact _id with last_update_time, priority, is_pack
 * and a flag that depends on the writer: 1 for a new contact, 2 for an updated one, 4 for a
 * deleted one, and 0 from insertDeletedNewContact. The cursor-based methods read the contact id
 * from column 0 and the timestamp from column 1 of a source cursor. The update-style writers check
 * for the _id first and insert only when it is absent, while the plain inserters rely on
 * AbstractTable.insert and its -1 on a duplicate _id. Row counts cover either the whole table or
 * only rows with is_pack 0.
 */
package com.weibo.messenger.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weibo.messenger.error.log.MyLog;

public class ContactsTable extends AbstractTable {
	
	private static final String TAG = "ContactsTable";
	/**
	 * Lists the columns in their schema order.
	 */
	public static String[] projection = {"_id", "last_update_time", "is_pack", "priority", "flag"};
	
	protected ContactsTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		db=sdb;
		tableName=tbName;
		db.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+" (_id INTEGER PRIMARY KEY AUTOINCREMENT,last_update_time TEXT ,is_pack INTEGER,priority INTEGER,flag INTEGER,UNIQUE(_id));");
	}
	
	@Override
	public Cursor query(String[] projection, String selection,
			String[] selectionArgs, String orderBy){
		return db.query(tableName, projection, selection, selectionArgs, null, null, orderBy);
	}
	
	/**
	 * This is a do-while, so the cursor must already be on a valid row; the current row is handled
	 * before moveToNext, and the loop ends once moveToNext runs past the last row.
	 */
	public void deleteAllContacts(Cursor unSyncPeopleCur) {
		do{
			deleteContact(unSyncPeopleCur);
		}while(unSyncPeopleCur.moveToNext());
	}

	public void deleteContact(Cursor unSyncPeopleCur) {
		String whereClause = "_id=" + unSyncPeopleCur.getLong(0);
		db.delete(tableName, whereClause, null);
	}
	
	public void deleteContact(long localId) {
		String whereClause = "_id=" + localId;
		db.delete(tableName, whereClause, null);
	}
	
	public void insertDeletedAllContacts(Cursor lastSyncPeopleCur, int priority){
		do{
			insertDeletedContact(lastSyncPeopleCur, priority);
		}while(lastSyncPeopleCur.moveToNext());
		
	}

	/**
	 * All inserts share one transaction; if any of them throws, endTransaction runs without
	 * setTransactionSuccessful and the whole batch is rolled back. As in deleteAllContacts, the
	 * cursor must already be on its first row.
	 */
	public void insertAllContacts(Cursor allPeopleCur, int priority, int noPack) {
		try{
			db.beginTransaction();
			do{
				insertContact(allPeopleCur, priority, noPack);	
			}while(allPeopleCur.moveToNext());
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}

	public void insertContact(Cursor aCur, int priority, int pack) {
		ContentValues cv = new ContentValues();
		cv.put("_id", aCur.getLong(0));
		cv.put("last_update_time", aCur.getString(1));
		cv.put("priority", priority);
		cv.put("is_pack", pack);
		cv.put("flag", 1);
		// Uses the base insert, so a duplicate _id fails, is retried once and is only logged.
		super.insert(cv);
	}
	
	public void insertDeletedContact(Cursor cur, int prio) {
		ContentValues cv = new ContentValues();
		cv.put("_id", cur.getLong(0));
		cv.put("flag", 4);
		cv.put("priority", prio);
		cv.put("is_pack", 0);
		super.insert(cv);
	}
	
	public void insertUpdatedContact(Cursor aCur, long aId, int priority, int pack){
		ContentValues cv = new ContentValues();
		long uId = aCur.getLong(0);
		cv.put("_id", uId);
		cv.put("last_update_time", aCur.getString(1));
		cv.put("priority", priority);
		cv.put("is_pack", pack);
		cv.put("flag", 2);
		MyLog.d(TAG, "insertUpdatedContact()2: insert updated id "+uId);
		String selection = "_id=" + uId;
		// Checks for the _id first, so an existing row is overwritten with flag 2 instead of the
		// insert failing.
		Cursor cur = query(new String[]{"_id"}, selection, null, null);
		if (cur.getCount() > 0){
			db.update(tableName, cv, selection, null);
		} else {
			super.insert(cv);
		}
		cur.close();
		
	}
	
	public void updateContact(String timestamp, long localId) {
		String whereClause = "_id=?";
		String[] whereArgs = new String[] {Long.toString(localId)};
		ContentValues cv = new ContentValues();
		cv.put("last_update_time", timestamp);
		db.update(tableName, cv, whereClause, whereArgs);
	}
	
	public void insertContact(ContentValues cv, int localId) {
		super.insert(cv);
	}
	
	public void deleteContact(String where, String[] selectionArgs) {
		db.delete(tableName, where, selectionArgs);
	}

	public void insertContact(long localId, int prio, int noPack, String lasttime) {
		ContentValues cv = new ContentValues();
		cv.put("_id", localId);
		cv.put("priority", prio);
		cv.put("is_pack", noPack);
		cv.put("flag", 1);
		cv.put("last_update_time", lasttime);
		super.insert(cv);
	}
	
	@Override
	public int update(ContentValues cv, String whereClause, String[] whereArgs) {
		return db.update(tableName, cv, whereClause, whereArgs);
	}
	
	/**
	 * Counts every row by loading its _id column.
	 */
	public int getRowCount() {
		int rcount = 0;
		Cursor mCur = db.query(tableName, new String[]{"_id"}, null, null, null, null, null);
		rcount = mCur.getCount();
		mCur.close();
		mCur = null;
		
		MyLog.d(TAG, tableName + " - getRowCount(): rowCount is: " + rcount);
		return rcount;
	}
	
	public void insertDeletedContact(long lId, int prio) {
		ContentValues cv = new ContentValues();
		cv.put("flag", 4);
		cv.put("priority", prio);
		cv.put("is_pack", 0);
		// Tries an update first; updateNum 0 means no row has this id, so _id is added and the row
		// is inserted instead. The update path leaves last_update_time as it was.
		int updateNum = db.update(tableName, cv, "_id=?", new String[]{String.valueOf(lId)});
		if(updateNum > 0){
			MyLog.d(TAG, "update a delete row for unsyncTable");
		} else {
			cv.put("_id", lId);
			if(super.insert(cv) != -1)
				MyLog.d(TAG, "insert a delete row for unsyncTable");
		}
	}
	
	/**
	 * Same upsert as the cursor-based version, but the id and timestamp are passed in directly.
	 */
	public void insertUpdatedContact(String lastUpdateTime, long lId, int prio, int pack) {
		ContentValues cv = new ContentValues();
		cv.put("_id", lId);
		cv.put("last_update_time", lastUpdateTime);
		cv.put("priority", prio);
		cv.put("is_pack", pack);
		cv.put("flag", 2);
		MyLog.d(TAG, "insertUpdatedContact(): insert updated id "+lId);
		String selection = "_id=" + lId;
		Cursor cur = query(new String[]{"_id"}, selection, null, null);
		if (cur.getCount() > 0){
			db.update(tableName, cv, selection, null);
		} else {
			super.insert(cv);
		}
		cur.close();
	}
	
	public void insertDeletedNewContact(long lId, int prio) {
		ContentValues cv = new ContentValues();
		cv.put("_id", lId);
		cv.put("flag", 0);
		cv.put("priority", prio);
		cv.put("is_pack", 0);
		super.insert(cv);
	}
	
	/**
	 * Writes flag 4 into the row whose _id equals bId; setting _id to the same value changes
	 * nothing else.
	 */
	public void changeRowFlagToDel(int bId) {
		ContentValues cv = new ContentValues();
		cv.put("_id", bId);
		cv.put("flag", 4);
		String whereClause = "_id="+bId;
		update(cv, whereClause , null);
	}
	
	/**
	 * Counts the rows with is_pack 0 by reading their ids.
	 */
	public int getUnpackRowCount(){
		String selection = "is_pack=0";
		Cursor mCur = db.query(tableName, new String[]{"_id"}, selection, null, null, null, null);
		int rcount = mCur.getCount();
		mCur.close();
		mCur = null;
		return rcount;
	}

}
