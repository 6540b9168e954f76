package com.weibo.messenger.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PhotoWeiboTable extends AbstractTable {

	/**
	 * Constructor of a database table class
	 * 
	 * @param ct
	 *            Context
	 */
	protected PhotoWeiboTable(Context ct) {
		super(ct);
	}

	/**
	 * Load the database table. Create the database table if needed and
	 * save tableName and database to member
	 */
	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName = tbName;
		db = sdb;
		String sTable = "CREATE TABLE IF NOT EXISTS ";
		sTable += tableName + " (";
		sTable += "_id INTEGER PRIMARY KEY, ";
		sTable += "avatarurl TEXT, ";
		sTable += "thumb_url TEXT, ";
		sTable += "weiboid INTEGER);";
		db.execSQL(sTable);
	}

	/**
	 * Matches weiboid against the given id. The caller owns the returned cursor and must close it.
	 */
	public Cursor getImageUrls(String mucid) {
		return query(null, "weiboid=?", new String[] { mucid }, null);
	}
}
