/*
 * Applies a delivery status to outgoing messages named by their local _id values, inside one
 * transaction, then broadcasts which ids it changed. It first queries the requested rows and
 * leaves out attachment messages that have not finished sending. It then builds a second clause
 * from the rows actually found and updates them all with one statement. Finally it sends
 * weiyouUpdateSmsStatus with the address, the id array, the status and the read time.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

public class UpdateMsgStatus extends UpdateRunnable {
    private static final String TAG = "UpdateMsgStatus";
    /**
     * The placeholder repeated once per id when building the OR clauses; it is set in the
     * constructor and never changed.
     */
    private String column;

    public UpdateMsgStatus(final int cmd, final ContentValues res, final Context ct) {
        super(ct, res);
        column = "_id=?";
    }

    @Override
    public void run() {
        try {
            mService.getAllTables().db.beginTransaction();
            String number = mResult.getAsString("SmsAddress");
            int status = mResult.getAsInteger("SmsProgress");
            // Count gives how many SmsId_ keys follow. readtime is always written, and status 2
            // and 3 add the same type and read changes as in the global-id handlers.
            int count = mResult.getAsInteger("Count");
            long readtime = mResult.getAsLong("SmsReadTime");

            ContentValues cv = new ContentValues();
            cv.put("readtime", readtime);
            if (status == 2) {
                cv.put("type", 8);
            } else if (status == 3) {
                cv.put("type", 8);
                cv.put("read", 1);
            }
            // First pass: one placeholder per requested id, joined by OR, with nothing after the
            // last one. Count 3 gives _id=? OR _id=? OR _id=? with the three SmsId_ values as
            // arguments.
            String whereClause = "";
            String[] whereArgs = new String[count];
            long[] idArr = new long[count];
            for (int i = 0; i < count; i++) {
                MyLog.d(TAG, "update id "
                        + mResult.getAsString("SmsId_" + i) + " with status " + status);
                ErrLog.getInstance().d(TAG, "update id "
                        + mResult.getAsString("SmsId_" + i) + " with status " + status);
                String clause = whereClause + column + (i < count - 1 ? " OR " : "");
                whereClause = clause;
                String smsIdText = mResult.getAsString("SmsId_" + i);
                whereArgs[i] = smsIdText;
                long smsId = mResult.getAsLong("SmsId_" + i);
                idArr[i] = smsId;
            }
            // Identify the attachment types of the requested messages.
            Cursor cur = mService.getAllTables().weiSmsTable.query(new String[] {
                    "protocol", "status", "size", "_id" }, whereClause, whereArgs, null);
            // The second pass starts again from the rows the query returned, so ids with no stored
            // row drop out. The space before the first placeholder does not change the SQL.
            whereClause = "";
            whereArgs = new String[count];
            idArr = new long[count];
            int index = 0;
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                // Column indexes 0 to 3 follow the projection order protocol, status, size, _id,
                // so any change to the projection must change these indexes too.
                long idEle = cur.getLong(3);
                String rowClause = whereClause + (index > 0 ? " OR " : " ") + column;
                whereClause = rowClause;
                whereArgs[index] = Long.toString(StringUtil.parseNull(idEle));
                idArr[index] = idEle;

                // If is an attachment protocol and is not sending
                // finished!
                int protocol = cur.getInt(0);
                long progress;
                long contentSize;
                // An attachment still sending keeps its place in the clause, but its argument and
                // broadcast id become -1, so the update no longer names that message's id. Sms
                // decides both tests from the row's protocol, status and size.
                if (Sms.isAttachmentProtocol(protocol)) {
                    progress = cur.getLong(1);
                    contentSize = cur.getLong(2);
                    if (!Sms.isSendingFinish(protocol, progress, contentSize)) {
                        whereArgs[index] = Long.toString(-1);
                        idArr[index] = -1;
                    }
                }
                MyLog.d(TAG, "Id " + idEle
                        + " update id " + idArr[index] + " with status " + status);
                ErrLog.getInstance().d(TAG, "Id " + idEle
                        + " update id " + idArr[index] + " with status " + status);
                ++index;
                cur.moveToNext();
            }
            cur.close();

            // index counts the rows found, including attachments replaced by -1. Zero means
            // nothing was found, so no update and no broadcast happen, but the empty transaction
            // is still committed.
            if (index > 0) {
                int successcount = mService.getAllTables().weiSmsTable.update(cv, whereClause, whereArgs);
                MyLog.d(TAG, "Receive sms update status " + status 
                        + " number " + number + " update success count " + successcount + " sms count "
                        + count);
                ErrLog.getInstance().d(TAG, "Receive sms update status " + status 
                        + " number " + number + " update success count " + successcount + " sms count "
                        + count);
                Intent intent = new Intent("weiyouUpdateSmsStatus");
                intent.putExtra("SmsAddress", number);
                // SmsId carries idArr, whose length is Count; -1 marks an attachment that was left
                // out.
                intent.putExtra("SmsId", idArr);
                intent.putExtra("SmsProgress", status);
                intent.putExtra("SmsReadTime", readtime);
                mService.sendBroadcast(intent);
            } else {
                MyLog.w(TAG, "Update empty status !");
                ErrLog.getInstance().w(TAG, "Update empty status !");
            }
            mService.getAllTables().db.setTransactionSuccessful();
        } catch (Throwable t) {
            t.printStackTrace();
            ErrLog.getInstance().e(TAG, "run", t);
        } finally {
            // Always ends the transaction. Without the successful mark from the try block,
            // everything written in this run is rolled back.
            mService.getAllTables().db.endTransaction();
        }

    }
}
