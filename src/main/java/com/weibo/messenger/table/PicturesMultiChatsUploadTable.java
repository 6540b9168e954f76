/*
 * Creates a table of avatar and thumbnail URLs tied to a chatsid, with no _id column. loadTable
 * must run before getImageUrls, which returns the rows for one chatsid.
 */
package com.weibo.messenger.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PicturesMultiChatsUploadTable extends AbstractTable {

	/**
	 * Constructor of a database table class
	 * 
	 * @param ct
	 *            Context
	 */
	protected PicturesMultiChatsUploadTable(Context ct) {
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
		sTable += "chatsid INTEGER, ";
		// The UNIQUE constraint lets each avatarurl and chatsid pair appear only once.
		sTable += "UNIQUE(avatarurl,chatsid));";
		db.execSQL(sTable);
	}

	/**
	 * The returned cursor stays open, and the caller must close it.
	 */
	public Cursor getImageUrls(String mucid) {
		return query(null, "chatsid=?",
				new String[] { mucid }, null);
	}

}
