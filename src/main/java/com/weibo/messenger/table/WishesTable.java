/*
 * Stores wish messages in one SQLite table and links each wish to buddies through a separate
 * relation table keyed by the wish's _id. loadTable must run first, because it sets the db handle
 * and table name that every query, insert, update and delete here uses. sendWish and both
 * receiveWish overloads insert the wish row (type 4 in sendWish, 1 in the address-based
 * receiveWish) and then its relation rows inside one transaction. clearWishChat removes a wish,
 * its relation rows and, when no other message refers to the same body path, its attachment files.
 * Read state lives in the read column, which markWishRead, getUnreadCount and setWishesFakeRead
 * share.
 */
package com.weibo.messenger.table;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;

import java.io.File;

public class WishesTable extends AbstractTable {

    private static final String TAG = "SmsTable";
    
    public static final long MAX_SMS_ID = 0xffffffffL;

    public WishesTable(Context ct) {
        super(ct);
    }

    @Override
    public void loadTable(SQLiteDatabase sdb, String tbName) {
        tableName = tbName;
        db = sdb;
        // Creates the table only when it is missing, so an existing table keeps its columns; read,
        // status, global_id and readtime default to 0 when an insert omits them.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "address TEXT," + "size INTEGER," + "date INTEGER,"
                + "protocol INTEGER," + "read INTEGER DEFAULT 0,"
                + "status INTEGER DEFAULT 0," + "type INTEGER,"
                + "source INTEGER," + "subject TEXT," + "body TEXT,"
                + "thumbnail TEXT," + "duration INTEGER," + "checksum TEXT,"
                + "rawId INTEGER, global_id INTEGER DEFAULT 0, " 
                + "mid TEXT,"
                + "sender TEXT,"
                + "flag INTEGER,"
                + "is_pack INTEGER,"
                + "priority INTEGER, "
                + "readtime INTEGER DEFAULT 0,"
                + "background TEXT );");
    }

    @Override
	public Cursor query(String[] projection, String selection,
			String[] selectionArgs, String orderBy) {
        return db.query(tableName, projection, selection, selectionArgs,
                null, null, orderBy);
    }

    @Override
	public int delete(String whereClause, String[] whereArgs) {
        return db.delete(tableName, whereClause, whereArgs);
    }

    @Override
	public int update(ContentValues cv, String whereClause, String[] whereArgs) {
        return db.update(tableName, cv, whereClause, whereArgs);
    }
    
    /**
     * Deletes from the cursor's current row through its last row, one delete per _id; the caller
     * must already have moved the cursor onto a row, since the first getLong runs before any move
     * is checked.
     */
    public void deleteAllRow(Cursor bCur) {
	    do {
	        long id = bCur.getLong(bCur.getColumnIndex(BaseColumns._ID));
	        String whereClause = BaseColumns._ID + "=" + id;
	        delete(whereClause, null);
	    } while (bCur.moveToNext());
	}

    public int getRowCount() {
        // Counts rows by fetching only _id and reading the cursor's count.
        Cursor mCur = this.query(new String[] {BaseColumns._ID}, null, null, null);
        int rcount = mCur.getCount();
        mCur.close();
        MyLog.d(TAG, tableName + " - getRowCount(): rowCount " + rcount);
        return rcount;
    }

	@Override
	public long insert(ContentValues cv) {
		// Gives every row a flag of 0 unless the caller set one, because the schema has no default
		// for that column.
		if (!cv.containsKey("flag")) {
			cv.put("flag", 0);
		}
		return super.insert(cv);
	}
	
    /**
     * Sends a wish to receivers.
     * 
     * @param idArr
     *            the ID array of receivers to which the wish will be sent
     * @param msg
     *            the message text
     * @param subject
     *            the subject
     * @param protocol
     *            the protocol
     * @param date
     *            the date
     * @param bgid
     *            the background id
     * @return the inserted message ID
     */
    public long sendWish(String[] idArr, String msg, String subject, int protocol,
            long date, long bgid) {
        try {
            // The wish row and its relation rows share one transaction: if any insert throws, the
            // finally block ends it without setTransactionSuccessful, and the writes made through
            // db are rolled back.
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("body", msg);
            cv.put("subject", subject);
            // Type 4 is used for wishes sent from here; receiveWish(addr, ...) writes 1, which is
            // the type getUnreadCount filters on.
            cv.put("type", 4);
            cv.put("date", date);
            cv.put("protocol", protocol);
            cv.put("subject", subject);
            cv.put("background", bgid);
            // For attachment protocols msg is treated as a file path, so size is that file's
            // length in bytes; protocol 2 always records 0 instead.
            if (Sms.isAttachmentProtocol(protocol)) {
                File newFile = new File(msg);
                cv.put("size", protocol == 2 ? 0
                        : newFile.length());
            }
            long newid = insert(cv);
            // cv is cleared and reused for each receiver, giving one relation row per id in idArr,
            // each carrying the new wish id in _id; an empty idArr leaves the wish with no
            // relation rows.
            for (String id : idArr) {
                cv.clear();
                cv.put("buddyid", id);
                cv.put(BaseColumns._ID, newid);
                mService.getAllTables().weiBuddyWishesRelationTable.insert(cv);
            }
            MyLog.d(TAG, "Insert Wish " + msg + " success!");
            db.setTransactionSuccessful();
            return newid;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Receives a wish from sender.
     * 
     * @param addr
     *            the address from where the wish is sent
     * @param msg
     *            the message text
     * @param subject
     *            the subject
     * @param protocol
     *            the protocol
     * @param date
     *            the date
     * @return the inserted message ID
     */
    public long receiveWish(String addr, String msg, String subject, int protocol, long date) {
        try {
            db.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("body", msg);
            cv.put("subject", subject);
            cv.put("type", 1);
            cv.put("date", date);
            cv.put("protocol", protocol);
            cv.put("subject", subject);
            if (Sms.isAttachmentProtocol(protocol)) {
                File newFile = new File(msg);
                cv.put("size", protocol == 2 ? 0
                        : newFile.length());
            }
            // Same steps as sendWish, but with a single relation row for the sender's address.
            long newid = insert(cv);
            cv.clear();
            cv.put("buddyid", addr);
            cv.put(BaseColumns._ID, newid);
            mService.getAllTables().weiBuddyWishesRelationTable.insert(cv);
            MyLog.d(TAG, "Insert Wish " + msg + " success!");
            db.setTransactionSuccessful();
            return newid;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Receives a wish from sender.
     * 
     * @param cv
     *            the values of the wish
     * @param number
     *            the buddy id of the sender
     * @return the inserted message ID
     */
    public long receiveWish(ContentValues cv, String number) {
        try {
            db.beginTransaction();
            // The caller's cv is inserted as given (plus the default flag), then cleared and
            // reused for the relation row, so the caller's values are gone after the call.
            long newid = insert(cv);
            cv.clear();
            cv.put("buddyid", number);
            cv.put(BaseColumns._ID, newid);
            mService.getAllTables().weiBuddyWishesRelationTable.insert(cv);
            db.setTransactionSuccessful();
            return newid;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Marks a wish as "READ".
     * 
     * @param intent
     *            the event
     * @return the affected rows
     */
    public int markWishRead(Intent intent) {
        // get the wish ID from the event
    	String idString = null;
        // A missing SmsId extra yields 0, and the update then touches only a row whose _id is 0.
        long lid = intent.getLongExtra("SmsId", 0);
        idString = Long.toString(lid);
        // update the message to "Read"
        ContentValues cv = new ContentValues();
        cv.put("read", 1);
        return update(cv, BaseColumns._ID + "=?", new String[]{idString});
    }

    public int getUnreadCount() {
        // Counts only type 1 rows whose read column equals DBConst.UNREAD, so wishes written by
        // sendWish never count.
        Cursor cur = query(new String[] {BaseColumns._ID},
                "read" + "=? AND " + "type" + "=?",
                new String[] {Integer.toString(DBConst.UNREAD), Integer.toString(1)},
                null);
        int count = cur.getCount();
        cur.close();
        return count;
    }

    // 删除所有微祝福
    public void clearAlltheWishes() {

        try {
            // Wraps every per-wish clearWishChat call in one transaction opened on the database
            // returned by getAllTables, committed only after the loop finishes.
            mService.getAllTables().db.beginTransaction();
            Cursor cur = query(new String[]{BaseColumns._ID}, null, null, null);
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
            // never runs.
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
            	String chatsid = StringUtil.parseNull(cur.getString(0));
            	clearWishChat(chatsid);
            	cur.moveToNext();
            }
            cur.close();
            mService.getAllTables().db.setTransactionSuccessful();
        } finally {
            mService.getAllTables().db.endTransaction();
        }
    }

    // 删除一条微祝福
    public void clearWishChat(String chatsid) {
        // remove the wish and its records in the buddy-wish relationship table.
        Cursor cur = mService
                .getAllTables().weiWishesTable.query(null, BaseColumns._ID + "=?",
                        new String[] { chatsid }, null);
        // If no row has this id, the attachment check is skipped, but the deletes below still run.
        if (cur.moveToFirst()) {
            String body = cur.getString(cur.getColumnIndex("body"));
            String subject = cur.getString(cur.getColumnIndex("subject"));
            long lid = cur.getLong(cur.getColumnIndex(BaseColumns._ID));
            // delete the attachment files only if no other message uses them
            if (body != null) {
                Cursor mcur = mService.getAllTables().weiSmsTable.query(
                        new String[] { "body" }, "body" + "=?",
                        new String[] { body }, null);
                Cursor ncur = mService.getAllTables().weiMultiSmsTable.query(
                        new String[] { "body" }, "body" + "=?",
                        new String[] { body }, null);
                Cursor wcur = mService.getAllTables().weiWishesTable.query(
                		new String[] { "body" }, "body" + "=?",
                		new String[] { body }, null);
                // Files are deleted only when no SMS or multi-SMS row has the same body and this
                // wish is the only wish row with it; for example, one SMS sharing the path gives
                // mcur a count of 1, and the files stay.
                if (mcur.getCount() + ncur.getCount() == 0 && wcur.getCount() == 1) {
                    FileUtil.deleteFile(body);
                    FileUtil.deleteFile(subject);
                    mService.getAllTables().deleteAttachmentFile(lid);
                }
                mcur.close();
                ncur.close();
                wcur.close();
            }
            MyLog.d(TAG, "remove sms lid " + lid + " number " + chatsid);
        }
        cur.close();
        MyLog.d(TAG, "clearWishChat chatsid " + chatsid);
        // Relation rows carry the wish id in _id, so the same where clause removes the wish and
        // every buddy link to it.
        final String whereClause = BaseColumns._ID + "=?";
        final String[] whereArgs = { chatsid };
        mService.getAllTables().weiWishesTable.delete(
                whereClause, whereArgs);
        mService.getAllTables().weiBuddyWishesRelationTable.delete(whereClause,
                whereArgs);
    }

    public int setWishesFakeRead() {
        ContentValues cv = new ContentValues();
        // Moves every row with read 0 to read 4, whatever its type, and returns how many rows
        // changed; rows already at 1 from markWishRead are left untouched.
        cv.put("read", 4);
        int updateResult = update(cv, "read" + "=?", new String[]{String.valueOf(0)});
        return updateResult;
    }
}
