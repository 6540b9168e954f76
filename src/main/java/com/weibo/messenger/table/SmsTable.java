/*
 * Creates the one-to-one message table when it is missing; TableCollection inserts, updates and
 * queries it through AbstractTable and raw SQL.
 */
package com.weibo.messenger.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * One-to-one messages, one row per message; address is the other user's weibo id. type 1 is
 * received, 2 sent, 4 being sent, 5 and 6 failed.
 */
public class SmsTable extends AbstractTable {

	public SmsTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName = tbName;
		db = sdb;
		// global_id defaults to 0, so messages without a server id leave getLastPrivateMsgId's MAX
		// at 0. read defaults to 0, DBConst.UNREAD.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "address TEXT," + "size INTEGER," + "date INTEGER,"
				+ "protocol INTEGER," + "read INTEGER DEFAULT 0,"
				+ "status INTEGER DEFAULT 0," + "type INTEGER,"
				+ "source INTEGER," + "subject TEXT," + "body TEXT,"
				+ "thumbnail TEXT," + "duration INTEGER," + "checksum TEXT,"
				+ "rawId INTEGER, global_id INTEGER DEFAULT 0, "
				+ "mid TEXT," + "sender TEXT," + "flag INTEGER DEFAULT 0,"
				+ "is_pack INTEGER," + "priority INTEGER, "
				+ "readtime INTEGER DEFAULT 0," + "rotate INTEGER DEFAULT 0 );");
	}
}
