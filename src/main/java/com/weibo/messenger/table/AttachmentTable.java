/*
 * Creates the attachment table, whose _id is assigned by SQLite AUTOINCREMENT, and updates its
 * rows by selection exactly as the base class would.
 */
package com.weibo.messenger.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class AttachmentTable extends AbstractTable {

	protected AttachmentTable(Context ct) {
		super(ct);
		
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName=tbName;
		db=sdb;
		db.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+" (_id INTEGER PRIMARY KEY AUTOINCREMENT,address TEXT,protocol INTEGER,attachment_id INTEGER,offset_first INTEGER,offset_last INTEGER,total INTEGER,duration INTEGER,checksum TEXT,file_name TEXT,subject TEXT,body TEXT,flag INTEGER,is_pack INTEGER,priority INTEGER);");
		
	}
	
	
	@Override
	public int update(ContentValues cv, String selection, String[] selectionArgs) {
		// Same statement as AbstractTable.update; it returns the number of rows changed.
		return db.update(tableName, cv, selection, selectionArgs);
	}

}
