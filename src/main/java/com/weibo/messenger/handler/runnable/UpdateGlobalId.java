/*
 * Assigns a server-side global id to one locally stored message, identified by its local id and
 * its address. First it removes one other stored message that already holds that global id.
 * Command 82 identifies the local row by rawId, and every other command identifies it by _id. When
 * the chat with that address is on screen, a content refresh broadcast follows.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.view.cropimage.Util;

public class UpdateGlobalId extends UpdateRunnable implements Runnable {
    private static final String TAG = "UpdateGlobalId";
    // The command id.
    private int mCmd = 0;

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
    public UpdateGlobalId(final int cmd, final ContentValues res, final Context ct) {
        super(ct, res);
        mCmd = cmd;
    }

    @Override
    public void run() {
        try {
            String jid = mResult.getAsString("SmsAddress");
            // A missing SmsId or GlobalId makes the unboxing throw, and the run then ends in the
            // catch block without writing anything.
            long lid = mResult.getAsLong("SmsId");
            long gid = mResult.getAsLong("GlobalId");
            ContentValues cv = new ContentValues();
            cv.put("global_id", gid);

            // The same clause is used in the duplicate query and in the final update, always bound
            // to the local id and then the address. For example, cmd 82 with lid 15 gives rawId=?
            // AND address=? bound to 15 and the address.
            String whereClause = "";
            if (mCmd == 82) {
                whereClause += "rawId=?";
            } else {
                whereClause += "_id=?";
            }
            whereClause += " AND address=?";

            // A global id of 0 skips duplicate removal but is still written by the update below.
            // In the query, NOT IFNULL(..., 0) excludes the target row itself, and IFNULL turns a
            // NULL comparison into 0, so a row whose id or address is NULL still counts as a
            // duplicate.
            if (gid != 0) {
                // Delete duplicate
                Cursor cur = mService.getAllTables().weiSmsTable.query(null,
                        "global_id=? AND NOT IFNULL(" + whereClause + ", 0)", new String[] {
                    Long.toString(gid), Long.toString(lid), jid
                }, null);
                // Only the first other row that already carries this global_id is removed, together
                // with its body and subject, before the update assigns the id.
                if (cur.moveToFirst()) {
                    long newlid = cur.getLong(cur.getColumnIndex("_id"));
                    String body = StringUtil.parseNull(cur.getString(cur.getColumnIndex("body")));
                    String subject = StringUtil.parseNull(cur.getString(cur.getColumnIndex("subject")));
                    // The duplicate is removed by its own _id, together with the address of the
                    // message being updated.
                    int deleteResult = mService.getAllTables().removeSms(body, subject, true,
                            newlid, jid);
                    MyLog.d(TAG, "Delete Result " + deleteResult + " " + body + " " + subject + " jid " + jid
                            + " gid " + gid);
                }
                cur.close();
            }

            // Update
            int updateCount = mService.getAllTables().weiSmsTable.update(cv, whereClause, new String[] {
                    Long.toString(lid), jid
            });
            MyLog.d(TAG, "updateCount " + updateCount + " for " + jid + " lid " + lid + " gid " + gid);

            // The refresh is sent only when the stored phoneno preference equals this address and
            // the chat view is showing.
            boolean isCurrent = mService.mPrefs.getString("phoneno", "").equals(jid)
                    && Util.isChatViewOn(mService);
            if (isCurrent) {
                mService.sendBroadcast(new Intent("weiyouActionChatsBoxContentRefresh"));
            }
        } catch (Throwable t) {
            ErrLog.getInstance().e(TAG, "run", t);
        }
    }

}
