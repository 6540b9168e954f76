/*
 * Applies a status report for sent messages to every outgoing row of one address up to a given
 * global id, then refreshes the open chat with that address. Status 2 switches the rows to type 8,
 * and status 3 does the same and also sets read. Any other status changes only readtime.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.cropimage.Util;

public class UpdateGlobalMsgStatus extends UpdateRunnable implements Runnable {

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
    public UpdateGlobalMsgStatus(final int cmd, final ContentValues res, final Context ct) {
        // The command id is accepted but not stored.
        super(ct, res);
    }

    @Override
    public void run() {
        try {
            String number = mResult.getAsString("SmsAddress");
            int status = mResult.getAsInteger("SmsProgress");
            long globalId = mResult.getAsLong("GlobalId_0");
            long readTime = mResult.getAsLong("SmsReadTime");

            ContentValues cv = new ContentValues();
            cv.put("readtime", readTime);
            if (status == 2) {
                cv.put("type", 8);
            } else if (status == 3) {
                cv.put("type", 8);
                cv.put("read", 1);
            }

            // global_id<=? makes one report cover all earlier messages: a report for 120 updates
            // rows with global ids 100 and 120 but not 121. Only rows still of type 2 with source
            // 1 match. A row already moved to type 8 by status 2 is therefore not touched by a
            // later status 3 and keeps its read value.
            String whereClause = "address=? AND global_id<=? AND source=? AND type=?";
            String[] whereArgs = new String[] {
                    number, Long.toString(globalId),
                    Integer.toString(1),
                    Integer.toString(2) };

            int updateResult = mService.getAllTables().weiSmsTable.update(cv, whereClause, whereArgs);
            MyLog.d(TAG, "Update status " + status + " " + number
                    + " gid " + globalId + " updateResult " + updateResult);

            boolean isCurrent = mService.mPrefs.getString("phoneno", "").equals(number)
                    && Util.isChatViewOn(mService);
            if (isCurrent) {
                mService.sendBroadcast(new Intent("weiyouChatsBoxRefresh"));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            MyLog.e(TAG, "run", t);
        }
    }

}
