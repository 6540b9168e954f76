/*
 * Applies read receipts for one group chat. For each reporting user whose status is 3, every
 * listed message id is looked up by global_id in poiTopicSmsTable, and matching rows get
 * read_count incremented, type 8 and read 1. All updates run in one database transaction, and
 * after the loop the collected global ids are converted to local ids. Only after
 * setTransactionSuccessful is a weiyouUpdateSmsStatus broadcast sent with the chat address,
 * progress 3 and the local id array. Any throwable is logged, the transaction ends without being
 * marked successful, and no broadcast is sent.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weibo.messenger.error.log.MyLog;

import java.util.ArrayList;

/**
 * 处理群消息状态通知，涉及global_id到local_id的转换
 */
public class GroupStatusNotify extends UpdateRunnable implements Runnable {
    private static final String TAG = "GroupStatusNotify";
    
    public GroupStatusNotify(int cmd, ContentValues res, Context ct) {
        super(ct, res);
    }

    @Override
    public void run() {
        try {
            mService.getAllTables().db.beginTransaction();
            long mucid = mResult.getAsLong("SmsAddress");
            // FavoritesCount is the number of users in this notification; the per-user keys are
            // suffixed _0 up to _(count-1).
            int userCount = mResult.getAsInteger("FavoritesCount");
            long[] readIds;
            ArrayList<Long> readIdArray = new ArrayList<Long>();
            String userId;
            int status, idCount,readcount,globalupdateNum;
            long biggestSid, smsid;
            ContentValues cv = new ContentValues();
            for (int i = 0; i < userCount; i++) {
                userId = mResult.getAsString("UserWeiboId_" + i);
                status = mResult.getAsInteger("SmsProgress_" + i);
                // 3：阅读状态
                if (status == 3) {
                    // For user i with IdCount 2, the ids are read from SmsId_i_0 and SmsId_i_1.
                    idCount = mResult.getAsInteger("IdCount_" + i);
                    for (int j = 0; j < idCount; j++) {
                        smsid = mResult.getAsLong("SmsId_" + i + "_" + j);
                        // Every id is collected even when no local row matches, so readIds can be
                        // longer than the number of rows updated.
                        readIdArray.add((Long)(long)smsid);
                        //update 修改当前这条信息已经被读，通知原别人发短信信息为已读
                        Cursor cur = mService.getAllTables().poiTopicSmsTable.query(new String[] {"read_count" },"global_id=?", new String[] { Long.toString(smsid) }, null);
                      // Only the first matching row's read_count is read, but the update below
                      // writes that value plus one to every row with this global_id; for example,
                      // 2 becomes 3.
                      if (cur.moveToFirst()) {
                          readcount = cur.getInt(0);
                          // cv is reused across iterations, so it is cleared before each update.
                          cv.clear();
                          cv.put("read_count", readcount+1);
                          cv.put("type", 8);
                          cv.put("read", 1);
                          globalupdateNum = mService.getAllTables().poiTopicSmsTable.update(cv, "global_id=?", new String[] { Long.toString(smsid) });
                          MyLog.d(TAG,"update global update num"+globalupdateNum + " globalid"+smsid);
                      }
                      cur.close();
                    }
                }
            }
            // 将所有信息中的global_id转换成local_id
            readIds = new long[readIdArray.size()];
            for (int i = 0; i < readIds.length; i++) {
                // Each collected global id is mapped to its local id, and readIds keeps the same
                // order as readIdArray.
                biggestSid = mService.getAllTables().poiTopicSmsTable.getLidWithGlobalId(readIdArray.get(i));
                readIds[i] = biggestSid;
            }
            mService.getAllTables().db.setTransactionSuccessful();
            Intent intent = new Intent("weiyouUpdateSmsStatus");
            intent.putExtra("SmsAddress", Long.toString(mucid));
            intent.putExtra("SmsProgress", 3);
            intent.putExtra("SmsId", readIds);// 将信息的local_id广播出去
            mService.sendBroadcast(intent);
        } catch (Throwable t) {
            MyLog.e(TAG, "run", t);
        } finally {
            // The read_count changes are kept only if setTransactionSuccessful was reached;
            // otherwise ending the transaction rolls them back.
            mService.getAllTables().db.endTransaction();
        }
    }
}
