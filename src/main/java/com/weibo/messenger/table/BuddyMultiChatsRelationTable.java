/*
 * Links buddies to chats, one row per buddyid and chatsid pair, with a category that defaults to
 * 0; isExists checks a pair passed as ContentValues, and clear deletes every row.
 */
package com.weibo.messenger.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BuddyMultiChatsRelationTable extends AbstractTable {

	
	protected BuddyMultiChatsRelationTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName=tbName;
		db=sdb;
		db.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+" (buddyid TEXT, chatsid INTEGER, category INTEGER DEFAULT 0 ,UNIQUE(buddyid,chatsid));");
	}
	
	public boolean isExists(ContentValues cv){
		// Both chatsid and buddyid must be in cv; they are bound as strings, and a missing key
		// would yield a null argument.
		String chatsid = cv.getAsString("chatsid");
		String buddyid = cv.getAsString("buddyid");
		String sql="select * from "+tableName+" where chatsid=?  AND buddyid=?";
		String[] whereArgs = new String[]{chatsid,buddyid};
		Cursor cur=db.rawQuery(sql, whereArgs);
		Boolean exists = cur.moveToFirst();
		cur.close();
		return exists;
	}
	
	public int clear(){
		return db.delete(tableName, null, null);
	}

}
