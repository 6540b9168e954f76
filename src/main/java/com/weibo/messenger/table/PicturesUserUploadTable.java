/*
 * Creates a table of avatar and thumbnail URLs tied to a buddyid, with each avatarurl and buddyid
 * pair unique. getImagesURL returns every column of the rows for one buddyid, so loadTable must
 * run first.
 */
package com.weibo.messenger.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PicturesUserUploadTable extends AbstractTable {

	/**
	 * Constructor of a database table class
	 * 
	 * @param ct
	 *            Context
	 */
	protected PicturesUserUploadTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName = tbName;
		db = sdb;
		String sTable = "CREATE TABLE IF NOT EXISTS ";
		sTable += tableName + " (";
		sTable += "avatarurl TEXT, ";
		sTable += "thumb_url TEXT, ";
		sTable += "buddyid INTEGER, ";
		sTable += "UNIQUE(avatarurl,buddyid));";
		db.execSQL(sTable);
	}

	public Cursor getImagesURL(String weiboid) {
		// The weiboid value is bound as an argument, not joined into the SQL. The caller owns the
		// returned cursor and must close it.
		return db.rawQuery("select * from " + tableName + " where "
				+ "buddyid" + "=?", new String[] { weiboid });
	}
}
