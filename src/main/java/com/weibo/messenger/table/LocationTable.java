/*
 * Stores locations keyed by a text id, each with a distance, a check-in member count and a type.
 * isLocationIdExist reports whether an id is already stored.
 */
package com.weibo.messenger.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class LocationTable extends AbstractTable {

    protected LocationTable(Context ct) {
        super(ct);
    }

    @Override
    public void loadTable(SQLiteDatabase sdb, String tbName) {
        tableName = tbName;
        db = sdb;
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + tableName
                + " ("
                + "_id TEXT PRIMARY KEY," + "location TEXT,"
                + "distance INTEGER DEFAULT 0,"
                + "weibo_checkin_member_count TEXT,"
                + "type INTEGER DEFAULT 0);");
    }
    
    public boolean isLocationIdExist(String locationId) {
        Cursor cur = db.query(tableName, null, "_id=?",
                new String[] {locationId}, null, null, null);
        // moveToFirst is true only when a row with this id exists.
        boolean isExist = cur.moveToFirst();
        cur.close();
        return isExist;

    }
}
