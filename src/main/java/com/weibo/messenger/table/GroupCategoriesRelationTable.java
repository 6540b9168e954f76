/*
 * Creates a table that pairs a category_id with a groupid. Its UNIQUE constraint makes the
 * database reject a second copy of the same pair. Only the schema is defined here.
 */
package com.weibo.messenger.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class GroupCategoriesRelationTable extends AbstractTable {

    protected GroupCategoriesRelationTable(Context ct) {
        super(ct);
    }

    @Override
    public void loadTable(SQLiteDatabase sdb, String tbName) {
        tableName = tbName;
        db = sdb;
        // Both ids are stored as TEXT, so callers compare them as strings.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " ("
                + "category_id TEXT, "
                + "groupid TEXT, UNIQUE("
                + "category_id,"
                + "groupid));");
    }
}
