/*
 * Base for the app's SQLite table wrappers: a subclass's loadTable stores the database and table
 * name in db and tableName, and every helper here then runs against that one table. loadTable must
 * be called before any query, insert, update or delete, since each of them reads both fields.
 */
package com.weibo.messenger.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;

public abstract class AbstractTable {
	
	private static final String TAG = "AbstractTable";
	/**
	 * Set from the constructor's context, which must be a WeiyouService or the cast throws
	 * ClassCastException.
	 */
	protected WeiyouService mService;
	protected SQLiteDatabase db;
	protected String tableName;
	abstract public void loadTable(SQLiteDatabase sdb,String tbName);
	protected AbstractTable(Context ct) {
		mService=(WeiyouService)ct;
	}
	public SQLiteDatabase getAdapter(){
		return db;
	}
	
	public Cursor query(String[] projection, String selection,
			String[] selectionArgs, String orderBy) {
		return db.query(tableName, projection, selection, selectionArgs, null,
				null, orderBy);
	}
	
	
	public Cursor query(String[] projection, String selection,
			String[] selectionArgs, String orderBy , int limit) {
		return db.query(tableName, projection, selection, selectionArgs, null,
				null, orderBy, String.valueOf(limit));
	}
	public int delete(String whereClause, String[] whereArgs) {
		return db.delete(tableName, whereClause, whereArgs);
	}
	
	
	/**
	 * The column must be in the cursor's projection and the cursor must be on a row; the same
	 * holds for getLong and getInt.
	 */
	public String getString(Cursor cur,String columnName){
		return cur.getString(cur.getColumnIndex(columnName));
	}
	
	public long getLong(Cursor cur,String columnName){
		return cur.getLong(cur.getColumnIndex(columnName));
	}
	
	public int getInt(Cursor cur,String columnName){
		return cur.getInt(cur.getColumnIndex(columnName));
	}

	public long insert(ContentValues pkt) {
		long id = db.insert(tableName, null, pkt);
		// SQLiteDatabase.insert returns -1 on failure, such as a constraint conflict, so one more
		// attempt is made before giving up.
		if (id<0){
			// retry once after a short random delay
			long tm = (long)(Math.random()*5);
			MyLog.e(TAG, "insert failed, retry in " + tm + " ms...");
			try {
				Thread.sleep(tm);
			} catch (InterruptedException e) {
			}
			id = db.insert(tableName, null, pkt);
			if (id<0){
				MyLog.e(TAG, "insert retry failed!!!");
			}
		}
		// Still -1 when both attempts fail, so callers must check for it.
		return id;
	}
	
	public int update(ContentValues cv,String selection, String[] selectionArgs){
		return db.update(tableName, cv, selection, selectionArgs);
	}
}
