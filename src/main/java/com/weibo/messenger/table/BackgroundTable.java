/*
 * Creates the background table and, through initBackground, makes sure a default row with _id 0
 * and flag 0 exists; update writes by where clause, as the base class does.
 */
package com.weibo.messenger.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weibo.messenger.error.log.MyLog;

public class BackgroundTable extends AbstractTable{
	private static final String TAG="BackgroundTable";
	protected BackgroundTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName=tbName;
		db=sdb;
		db.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+" (_id INTEGER PRIMARY KEY,sha TEXT,thumb_url TEXT,full_url TEXT,thumbnail TEXT,body TEXT,flag INTEGER);");
	}

	@Override
	public int update(ContentValues cv, String whereClause, String[] whereArgs) {
		return db.update(tableName, cv, whereClause, whereArgs);
	}
	
	public void initBackground(){
		// Only a row with flag 0 counts here; if _id 0 already exists with another flag, the
		// insert hits the primary key, is retried once by insert and logs -1.
		Cursor cur = query(null, "flag=?", new String[]{Integer.toString(0)} , null);
		if (cur.getCount()==0){
			ContentValues cv = new ContentValues();
			cv.put("_id", 0);
			cv.put("flag", 0);
			long insertid = insert(cv);
			MyLog.d(TAG, "Insert success with id " + insertid);
		}
		cur.close();
	}
}
