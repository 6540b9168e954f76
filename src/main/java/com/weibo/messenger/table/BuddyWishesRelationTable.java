/*
 * Creates a link table of buddyid and _id pairs, each pair unique, with reads and writes left to
 * the base class helpers.
 */
package com.weibo.messenger.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class BuddyWishesRelationTable extends AbstractTable{

	protected BuddyWishesRelationTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName=tbName;
		db=sdb;
		db.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+" (buddyid TEXT, _id INTEGER, UNIQUE(buddyid,_id));");
	}
	

}
