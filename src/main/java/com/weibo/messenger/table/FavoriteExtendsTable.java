/*
 * Stores one profile-details row per weibo id through AbstractTable's helpers. loadTable must run
 * first to bind the database and create the table; insertOrupdate then writes and
 * getExtendsWeiUserInfo reads, both by weibo id.
 */
package com.weibo.messenger.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Profile details of a user beyond the favourites row (work, school, birthday...), one row per
 * weibo id.
 */
public class FavoriteExtendsTable extends AbstractTable {

	public FavoriteExtendsTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName = tbName;
		db = sdb;
		// weiboid is UNIQUE, so a second insert for the same id fails; insertOrupdate avoids that
		// by trying the update first.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + "weiboid TEXT UNIQUE,"
				+ "company TEXT," + "career TEXT," + "industry INTEGER,"
				+ "interests TEXT," + "school TEXT," + "age TEXT,"
				+ "constellation TEXT," + "birthday TEXT," + "flag INTEGER DEFAULT 0,"
				+ "wishes INTEGER DEFAULT 0);");
	}

	/**
	 * Updates the row of the weibo id, or inserts one when there is none.
	 */
	public void insertOrupdate(ContentValues cv, String weiboid) {
		// Inserts only when no row changed. The id is added to cv after the update, so the update
		// never rewrites weiboid.
		if (update(cv, "weiboid=?", new String[] { weiboid }) == 0) {
			cv.put("weiboid", weiboid);
			insert(cv);
		}
	}

	/**
	 * The caller closes the cursor.
	 */
	public Cursor getExtendsWeiUserInfo(String weiboid) {
		return query(null, "weiboid=?", new String[] { weiboid }, null);
	}
}
