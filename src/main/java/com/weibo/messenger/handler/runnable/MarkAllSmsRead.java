/*
 * Marks every unread incoming message as read in one transaction, across the one-to-one, group,
 * POI topic and periphery message tables, and clears the unread counters of the thread tables. It
 * also marks all friend assistant rows and multi-notify entries read, then cancels notification 1
 * and refreshes the thread list. weiyouActionIgnoreAllSmsFinish is broadcast whether or not this
 * work succeeds.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.DBConst;

public class MarkAllSmsRead extends UpdateRunnable implements Runnable {
    private static final String TAG = "MarkAllSmsRead";

    public MarkAllSmsRead(int cmd, ContentValues res, Context ct) {
        super(ct, res);
    }

    @Override
    public void run() {
        // This check comes before the try, so returning here sends no finish broadcast.
        if(mService.getAllTables() == null || mService.getAllTables().db == null ) {
        	return;
        }
        try {
            // 1. mark sms as read
            mService.getAllTables().db.beginTransaction();

            // The same read value 4 and the same selection are reused for all four message tables
            // until cv is cleared below.
            ContentValues cv = new ContentValues();
            cv.put("read", 4);
            // Selects rows with read 0 and type 1 whose flag is not 16, so rows with flag 16 keep
            // their read value.
            mService.getAllTables().weiSmsTable.update(cv,
                    "read=? AND type=? AND flag!=?",
                    new String[] { Integer.toString(0), Integer.toString(1),
                            Integer.toString(16) });
            mService.getAllTables().weiThreadsTable.clearUnreadCount();
            
            // Mark group sms as read
            mService.getAllTables().weiMultiSmsTable.update(cv,
                    "read=? AND type=? AND flag!=?",
                    new String[] { Integer.toString(0), Integer.toString(1),
                            Integer.toString(16) });
            
            mService.getAllTables().weiMultiChatsTable.clearUnreadCount();
            
            // Mark poitopic sms as read
            mService.getAllTables().poiTopicSmsTable.update(cv,
                    "read=? AND type=? AND flag!=?",
                    new String[] { Integer.toString(0), Integer.toString(1),
                            Integer.toString(16) });
            mService.getAllTables().poiTopicMultiChatsTable.clearUnreadCount();
            
            // Mark periphery sms as read
            mService.getAllTables().peripherySmsTable.update(cv,
                    "read=? AND type=? AND flag!=?",
                    new String[] { Integer.toString(0), Integer.toString(1),
                            Integer.toString(16) });
            
            // Cleared so that the friend assistant update writes only DBConst.READ, with a null
            // selection that covers every row.
            cv.clear();
            cv.put("read", DBConst.READ);
            mService.getAllTables().friendAssistantTable.update(cv, null, null);
            
            // 2. update multi_notify
            mService.getAllTables().multiNotifyTable.read();

            // 3. commit
            mService.getAllTables().db.setTransactionSuccessful();

            // 4. 清除通知框，并刷新列表
            WeiyouService.nm.cancel(1);
            // The refresh is sent only when nothing above threw, and before endTransaction runs in
            // the finally block.
            Intent intent = new Intent("weiyouThreadsShowQuick");
            mService.sendBroadcast(intent);
            mService.getRefresher().sendStatus2TabView(23);
        } catch (Exception e) {
            MyLog.e(TAG, "MarkAllSmsRead - run():" + e.toString(), e);
        } finally {
            // Skipped when no transaction is open, for example when beginTransaction itself threw.
            if (mService.getAllTables().db.inTransaction()) {
                mService.getAllTables().db.endTransaction();
            }
            Intent intent = new Intent("weiyouActionIgnoreAllSmsFinish");
            mService.sendBroadcast(intent);
        }
    }
}
