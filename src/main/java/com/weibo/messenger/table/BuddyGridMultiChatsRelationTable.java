/*
 * Records buddy ids with a time value, each id at most once because of UNIQUE(buddyid); isExists
 * looks one up and clear empties the table.
 */
package com.weibo.messenger.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BuddyGridMultiChatsRelationTable extends AbstractTable {
	
	protected BuddyGridMultiChatsRelationTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName=tbName;
		db=sdb;
		db.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+" (buddyid TEXT, time INTEGER, UNIQUE(buddyid));");
	}
	
	public boolean isExists(String buddyid){
		String sql="select * from "+tableName+" where buddyid=?";
		String[] whereArgs = new String[]{buddyid};
		Cursor cur=db.rawQuery(sql, whereArgs);
		// True when the query yields at least one row.
		Boolean exists = cur.moveToFirst();
		cur.close();
		return exists;
	}
	
	public int clear(){
		// A null where clause deletes every row, and the return value is the count removed.
		return db.delete(tableName, null, null);
	}
}
