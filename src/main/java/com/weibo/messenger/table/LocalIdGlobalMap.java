package com.weibo.messenger.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weibo.messenger.error.log.MyLog;

// This implementation use localId as primary key.
public class LocalIdGlobalMap extends AbstractTable {
    private static final String TAG = "LocalIdGlobalMap";
    
    /**
     * Index 0 is _id and index 1 is global_id. printTable reads columns by position.
     */
    private String[] mProjection = {
            "_id",
            "global_id"
    };
    
    public LocalIdGlobalMap(Context ct) {
        super(ct);
    }
    
    // Return number of rows(number of global_id - local_id pair) in table
    public int getRowCount() {
        Cursor mCursor = db.query(tableName, new String[] {
            "_id"
        }, null, null, null, null, null);
        final int count = mCursor.getCount();
        mCursor.close();
        return count;
    }
    
    // Add a pair of global_id and local_id, updating the row if the local id already exists
    public void addNewPair(long lId, long gId) {
        ContentValues cv = new ContentValues();
        cv.put("_id", lId);
        cv.put("global_id", gId);
        // _id is the primary key, so a plain insert of an existing local id would fail. That is
        // why an existing row is updated instead.
        if (isGlobalIdExist(lId)) {
            // Ids are concatenated as numbers, so they need no quoting.
            String whereClause = "_id=" + lId;
            db.update(tableName, cv, whereClause, null);
        } else {
            super.insert(cv);
        }
    }
    
    // Check if a global id is mapped for the given local id
    public boolean isGlobalIdExist(long lId) {
        String selection = "_id=" + lId;
        Cursor mCur = db.query(tableName, mProjection, selection, null, null, null, null);
        int count = 0;
        // The count stays 0 when there is no row.
        if (mCur.moveToFirst()) {
            count = mCur.getCount();
        }
        mCur.close();
        return count > 0;
    }
    
    // Remove a pair from the map using local id.
    public int removePair(long lId) {
        return db.delete(tableName, "_id=" + lId, null);
    }
    
    @Override
    public void loadTable(SQLiteDatabase sdb, String tbName) {
        tableName = tbName;
        db = sdb;
        // UNIQUE(_id) repeats what PRIMARY KEY already enforces. global_id is not unique, so
        // several local ids can share one global id.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                + " (_id INTEGER PRIMARY KEY,global_id INTEGER,UNIQUE(_id));");
    }
    
    /** print table for debug purpose */
    public void printTable() {
        MyLog.d(TAG, "LocalIdGlobalMap - printTable(): " + tableName);
        // Logs only the first two columns of each row.
        Cursor mCursor = db.query(tableName, null, null, null, null,
                null, null);
        if (mCursor.moveToFirst()) {
            for (int i = 0; i < mCursor.getCount(); i++) {
                MyLog.d(TAG, "row " + i + " is: " + mCursor.getString(0) + " "
                        + mCursor.getString(1));
                mCursor.moveToNext();
            }
        }
        mCursor.close();
    }
    
    /**
     * 
     * @param globalId to be looked up
     * @return localId if the given globalId exists in table;
     *         -1 if the given globalId doesn't exist
     */
    public long getLocalId(long globalId) {
        // global_id is not unique, so the first matching row wins.
        String selection = "global_id=" + globalId;
        Cursor mCursor = db.query(tableName, mProjection, selection, null, null,
                null, null);
        long result;
        if (mCursor.moveToFirst()) {
            final int localId = mCursor.getInt(mCursor.getColumnIndex("_id"));
            mCursor.close();
            result = localId;
        } else {
            mCursor.close();
            // Callers must treat -1 as "not found". A stored id of -1 would look the same.
            MyLog.w(TAG, tableName + " - getIntLocalId(): find local id failed, globalId is "
                    + globalId);
            result = -1;
        }
        return result;
    }
    
    /**
     * 
     * @param localId to be looked up
     * @return globalId if the given localId exists in table; 
     *         -1 if the given localId doesn't exist
     */
    public long getGlobalId(long localId) {
        String selection = "_id=" + localId;
        Cursor mCur;
        long result;
        mCur = db.query(tableName, mProjection, selection, null,
                null, null, null);
        if (mCur.moveToFirst()) {
            long globalId = mCur.getLong(mCur.getColumnIndex("global_id"));
            mCur.close();
            result = globalId;
        } else {
            mCur.close();
            MyLog.w(TAG, tableName + " - getGlobalId(): find global id failed! localId " + localId);
            result = -1;
        }
        return result;
    }
}
