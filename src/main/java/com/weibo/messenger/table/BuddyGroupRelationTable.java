/*
 * Creates a buddy-to-group link table in which each buddyid and groupid pair can appear only once;
 * all access goes through the base class helpers.
 */
package com.weibo.messenger.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class BuddyGroupRelationTable extends AbstractTable{

	protected BuddyGroupRelationTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName=tbName;
		db=sdb;
		db.execSQL("CREATE TABLE IF NOT EXISTS "+tableName+" (buddyid TEXT, groupid TEXT, UNIQUE(buddyid,groupid));");
	}
	

}
