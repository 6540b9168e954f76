/*
 * Stores group ids and names with a flag. isCategoryExist reports whether a given groupid has at
 * least one row.
 */
package com.weibo.messenger.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class GroupsTable extends AbstractTable {

    protected GroupsTable(Context ct) {
        super(ct);
    }

    @Override
    public void loadTable(SQLiteDatabase sdb, String tbName) {
        tableName = tbName;
        db = sdb;
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + tableName
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "groupid TEXT,"
                + "groupname TEXT,"
                + "flag INTEGER);");
    }

    public boolean isCategoryExist(String id) {
        Cursor cursor = db.query(tableName, null, "groupid=?",
                new String[] {id}, null, null, null);

        // moveToFirst succeeds only when the query returned a row, so it serves as the existence
        // test without counting rows.
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }
}
