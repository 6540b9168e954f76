/*
 * Creates a table that lists hot group ids as TEXT under an autoincrementing _id; only the schema
 * is defined here.
 */
package com.weibo.messenger.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class HotGroupRelationTable extends AbstractTable {

    protected HotGroupRelationTable(Context ct) {
        super(ct);
    }
    
    @Override
    public void loadTable(SQLiteDatabase sdb, String tbName) {
        tableName = tbName;
        db = sdb;
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + tableName
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " groupid TEXT);");
    }
}
