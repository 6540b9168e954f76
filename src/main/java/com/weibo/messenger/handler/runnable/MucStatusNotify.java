/*
 * Applies read receipts for chat messages. Within one transaction, each user entry with status 3
 * increments read_count of every message it lists and marks it type 8 and read 1. All listed ids
 * are gathered and broadcast as weiyouUpdateSmsStatus with progress 3 for the chat. A failure is
 * logged, the transaction rolls back and no broadcast goes out.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weibo.messenger.error.log.MyLog;

import java.util.ArrayList;

public class MucStatusNotify extends UpdateRunnable implements Runnable {
    private static final String TAG = "MucStatusNotify";
    
    public MucStatusNotify(int cmd, ContentValues res, Context ct) {
        super(ct, res);
    }

    public void run() {
        try {
            // Started first so the finally block has a transaction to end even when reading the
            // values fails.
            mService.getAllTables().db.beginTransaction();
            long mucid = mResult.getAsLong("SmsAddress");
            // Entries are indexed: FavoritesCount 2 means suffixes _0 and _1, each with
            // SmsProgress_i and, for status 3, IdCount_i and SmsId_i_j.
            int userCount = mResult.getAsInteger("FavoritesCount");
            ArrayList<Long> readIdArray=new ArrayList<Long>();
            
            ContentValues cv = new ContentValues();
            
            for (int i = 0; i < userCount; i++) {
                @SuppressWarnings("unused")
                String uid = mResult.getAsString("UserWeiboId_" + i);
                int status = mResult.getAsInteger("SmsProgress_" + i);
                
                // 3: read
                if (status == 3) {
                    int idCount = mResult.getAsInteger("IdCount_" + i);
                    
                    for (int j = 0; j < idCount; j++) {
                        // The Integer is widened to long; a missing key throws on unboxing and
                        // aborts the whole batch.
                        long smsid = mResult.getAsInteger("SmsId_" + i + "_" + j);
                        // The id is collected even when no message row matches, so the broadcast
                        // can list ids that were not updated.
                        readIdArray.add(Long.valueOf(smsid));
                        
                        Cursor cur = mService.getAllTables().weiMultiSmsTable.query(
                                new String[] {"read_count"}, "_id=?",
                                new String[] {Long.toString(smsid)},null);
                        if (cur.moveToFirst()) {
                            // Read-modify-write inside the transaction: read_count 2 becomes 3,
                            // and an id listed twice is counted twice.
                            int readcount = cur.getInt(0);
                            cv.clear();
                            cv.put("read_count", readcount + 1);
                            // Set multi msg be update status, read count increased and smsstatus read
                            cv.put("type", 8);
                            cv.put("read", 1);
                            mService.getAllTables().weiMultiSmsTable.update(cv,
                                    "_id=?", new String[] { Long.toString(smsid) });
                        }
                        cur.close();
                    }
                }
            }
            // The commit happens at endTransaction in finally, which runs after the broadcast
            // below is sent.
            mService.getAllTables().db.setTransactionSuccessful();
            
            Intent intent = new Intent("weiyouUpdateSmsStatus");
            intent.putExtra("SmsAddress", Long.toString(mucid));
            intent.putExtra("SmsProgress", 3);
            // The ids are copied into a long[] for the SmsId extra.
            long[] readIds=new long[readIdArray.size()];
            for (int i=0; i<readIds.length; i++) {
                    readIds[i]=readIdArray.get(i);
            }
            intent.putExtra("SmsId", readIds);
            mService.sendBroadcast(intent);
        } catch (Throwable t) {
            MyLog.e(TAG, "run", t);
        } finally {
            mService.getAllTables().db.endTransaction();
        }        
    }
}
