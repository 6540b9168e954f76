/*
 * Keeps a table of group ids that loadTable creates. loadTable must be called before exists, which
 * reports whether at least one row has the given groupid, passing mucid as a bind argument.
 */
package com.weibo.messenger.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class NearByGroupIdTable extends AbstractTable {

	/**
	 * Constructor of a database table class
	 * 
	 * @param ct
	 *            Context
	 */
	protected NearByGroupIdTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName = tbName;
		db = sdb;
		String sTable = "CREATE TABLE IF NOT EXISTS ";
		sTable += tableName + " (";
		sTable += "_id INTEGER PRIMARY KEY, ";
		sTable += "groupid INTEGER );";
		db.execSQL(sTable);
	}

	public boolean exists(String mucid) {
		Cursor cur = db.query(tableName, null, "groupid=?",
				new String[] { mucid }, null, null, null);
		boolean isExist = cur.moveToFirst();
		cur.close();
		return isExist;
	}
}
