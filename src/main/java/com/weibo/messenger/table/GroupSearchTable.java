/*
 * Holds the group ids returned by a group search. isLocationIdExist checks whether a group id is
 * already stored, and needClear empties the table when the group search page index is 1.
 */
package com.weibo.messenger.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weibo.messenger.utils.UIUtil;

public class GroupSearchTable extends AbstractTable {

    protected GroupSearchTable(Context ct) {
        super(ct);
    }

    @Override
    public void loadTable(SQLiteDatabase sdb, String tbName) {
        tableName = tbName;
        db = sdb;
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + tableName
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "groupid INTEGER);");
    }

    public boolean isLocationIdExist(String TopicId) {
        // Despite its name, this method looks up the groupid column; any matching row gives true.
        Cursor cur = db.query(tableName, null, "groupid=?",
                new String[] {TopicId}, null, null, null);
        boolean exists = cur.getCount() > 0;
        cur.close();
        return exists;
    }

    public void needClear() {
        // The rows are cleared only on page index 1; later pages add to the rows already kept.
        if (UIUtil.getSearchGroupPageIndex(mService) == 1) {
            delete(null, null);
        }
    }
}
