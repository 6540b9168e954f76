/*
 * Stores contact data fields (mimetype, data1, data2) in rows tagged with raw_contact_id.
 * loadTable must run before the other methods, because it sets db and tableName. copyRow copies
 * one source cursor row. insertFields walks a cursor sorted by contact and calls copyRow for the
 * run of rows belonging to one contact. deleteFieldsFromContactsId removes every row of one
 * contact.
 */
package com.weibo.messenger.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.weibo.messenger.contacts.ContactNew;
import com.weibo.messenger.error.log.MyLog;

public class FieldsTable extends AbstractTable {

    public static final String TAG = "FieldsTable";

    protected FieldsTable(Context ct) {
        super(ct);
    }

    @Override
    public void loadTable(SQLiteDatabase sdb, String tbName) {
        db = sdb;
        tableName = tbName;
        // _id autoincrements, but copyRow sets it explicitly from the source cursor, so stored ids
        // match the source rows and a repeated id makes that insert fail.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "package_id INTEGER REFERENCES package(_id),"
                + "mimetype TEXT,"
                + "raw_contact_id INTEGER NOT NULL,"
                + "is_primary INTEGER NOT NULL DEFAULT 0,"
                + "is_super_primary INTEGER NOT NULL DEFAULT 0,"
                + "data_version INTEGER NOT NULL DEFAULT 0,"
                + "data1 TEXT,"
                + "data2 TEXT" + " );");
    }

    @Override
    public Cursor query(String[] columns, String selection, String[] selectionArgs, String orderBy) {
        // Queries only this table, with no grouping or having clause.
        return db.query(tableName, columns, selection, selectionArgs, null, null, orderBy);
    }

    public long copyRow(Cursor cur) {
        long result = -1;
        try {
            String mimetype;
            ContentValues cv = new ContentValues();
            String mimetype2 = cur.getString(cur.getColumnIndex("mimetype"));
            // The stored mimetype comes from ContactNew, not from the cursor's own mimetype
            // column. A mismatch between the two is only logged, and a null from ContactNew skips
            // the row, leaving -1.
            String mimetypeString = ContactNew.getMIMETypString(cur, mService);
            if (mimetypeString != null) {
                if (!mimetypeString.equals(mimetype2)) {
                    MyLog.d(TAG, "mime type : " + mimetypeString + " mime type2: " + mimetype2);
                }
                
                cv.put("_id", cur.getInt(cur.getColumnIndex("_id")));
                cv.put("raw_contact_id", cur.getInt(cur.getColumnIndex("raw_contact_id")));
                cv.put("mimetype", mimetypeString);
                mimetype = mimetypeString;

                // All three branches copy data1 and data2 in the same way, so every mimetype
                // stores the same two columns.
                if (mimetype.equals("vnd.android.cursor.item/phone_v2") 
                        || mimetype.equals("vnd.android.cursor.item/email_v2")
                        || mimetype.equals("vnd.android.cursor.item/note")
                        || mimetype.equals("vnd.android.cursor.item/contact_event")
                        || mimetype.equals("vnd.android.cursor.item/relation")) {
                    cv.put("data1", cur.getString(cur.getColumnIndex("data1")));
                    cv.put("data2", cur.getString(cur.getColumnIndex("data2")));
                } 
                else if (mimetype.equals("vnd.android.cursor.item/organization")) {
                    cv.put("data1", cur.getString(cur.getColumnIndex("data1")));
                    cv.put("data2", cur.getString(cur.getColumnIndex("data2")));
                } 
                else {
                    cv.put("data1", cur.getString(cur.getColumnIndex("data1")));
                    cv.put("data2", cur.getString(cur.getColumnIndex("data2")));
                }
                // On success the result is what super.insert returns; a skipped row or any
                // Throwable leaves the result at -1.
                result = super.insert(cv);
            }
        } catch (Throwable e) {
            Log.e("FieldsTable", "copyRows() ", e);
        }
        return result;
    }

    public int deleteFieldsFromContactsId(long contactsId) {
        // Removes every field of the contact and returns how many rows were deleted.
        return db.delete(tableName, "raw_contact_id=?", new String[] {
            Long.toString(contactsId)
        });
    }

    /**
     * The cursor must stand on this contact's first row; one before its first row is rewound.
     * Only the run from there with raw_contact_id equal to contactId is copied. For example, ids
     * 5, 5, 7 with contactId 5 copy two rows. If the current row has another id, nothing is
     * copied. Exceptions are printed and swallowed.
     */
    public void insertFields(long contactId, Cursor mFieldsCur) {
        try {

            // A cursor already past its last row means there are no fields left to copy.
            if (!mFieldsCur.isAfterLast()) {
                long fieldsId = 0;
                if (!mFieldsCur.isBeforeFirst() || mFieldsCur.moveToFirst()) {
                    fieldsId = mFieldsCur.getLong(mFieldsCur
                            .getColumnIndex("raw_contact_id"));
                }
                
                // copy consecutive rows that belong to the given raw contact
                while (fieldsId == contactId) {
                    copyRow(mFieldsCur);
                    // The loop stops on the first row of the next contact, or past the end, so a
                    // following call with the next contactId carries on from there. This only
                    // works if the cursor is sorted by raw_contact_id.
                    if (!mFieldsCur.moveToNext()) {
                        break;
                    }
                    fieldsId = mFieldsCur.getLong(mFieldsCur
                            .getColumnIndex("raw_contact_id"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
