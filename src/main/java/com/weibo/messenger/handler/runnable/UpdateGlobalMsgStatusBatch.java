/*
 * Applies Count read receipts inside one database transaction. Each entry gives an address, a
 * global id and a read time under keys suffixed with its index. Every outgoing row of type 2 with
 * source 1 at or below the entry's global id becomes type 8 with read set, the same change status
 * 3 makes in the single-entry handler. If an exception occurs, the transaction ends without the
 * successful mark, and no entry from this run persists.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.cropimage.Util;

public class UpdateGlobalMsgStatusBatch extends UpdateRunnable implements Runnable {
    /** The constant log tag of current class. */
    private static final String TAG = "UpdateGlobalMsgStatus";

    /**
     * The constructor.
     * 
     * @param cmd
     *            The command id.
     * @param res
     *            The result.
     * @param ct
     *            The context of program.
     */
    public UpdateGlobalMsgStatusBatch(final int cmd, final ContentValues res, final Context ct) {
        super(ct, res);
    }

    @Override
    public void run() {
        try {
            mService.getAllTables().db.beginTransaction();

            // Keys run from _0 to _(Count-1). A Count of 0 commits an empty transaction, and a
            // missing Count or entry key throws and discards the earlier entries as well.
            int count = mResult.getAsInteger("Count");
            for (int i = 0; i < count; ++i) {
                String number = mResult.getAsString("SmsAddress_" + i);
                long globalId = mResult.getAsLong("GlobalId_" + i);
                long readTime = mResult.getAsLong("SmsReadTime_" + i);

                ContentValues cv = new ContentValues();
                cv.put("readtime", readTime);
                cv.put("type", 8);
                cv.put("read", 1);

                String whereClause = "address=? AND global_id<=? AND source=? AND type=?";
                String[] whereArgs = new String[] {
                        number, Long.toString(globalId),
                        Integer.toString(1),
                        Integer.toString(2) };

                int updateResult = mService.getAllTables().weiSmsTable.update(cv, whereClause, whereArgs);
                MyLog.d(TAG, "Update status 3 " + number
                        + " gid " + globalId + " updateResult " + updateResult);

                boolean isCurrent = mService.mPrefs.getString("phoneno", "").equals(number)
                        && Util.isChatViewOn(mService);
                // A refresh can be sent once for each matching entry, before the transaction
                // commits.
                if (isCurrent) {
                    mService.sendBroadcast(new Intent("weiyouChatsBoxRefresh"));
                }
            }

            mService.getAllTables().db.setTransactionSuccessful();
        } catch (Throwable t) {
            t.printStackTrace();
            MyLog.e(TAG, "run", t);
        } finally {
            // endTransaction is called only while a transaction is open on this thread, so a
            // failed beginTransaction does not lead to a second error here.
            if (mService.getAllTables().db.inTransaction()) {
                mService.getAllTables().db.endTransaction();
            }
        }
    }

}
