/*
 * Handles the server reply to saving a multi-chat. Inside one database transaction it reads the
 * reply's code and, only when that code is 0, calls setSaveFlag(mucid, 2) on the multi-chat table
 * and commits. Every path ends in the finally block, which broadcasts weiyouActionSaveMultiFinish
 * with the code and then ends the transaction.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class SaveMultiChats extends UpdateRunnable implements Runnable {

    private static final String TAG = "SaveMultiChats";
    private String mucid = null;

    public SaveMultiChats(int cmd, ContentValues res, Context ct) {
        super(ct, res);
        // The chat id is read from the MucId entry at construction and kept for saveMultiChats().
        mucid = res.getAsString("MucId");
    }

    @Override
    public void run() {
        MyLog.d(TAG, "running SaveMultiChats");
        int code = 0;
        try {

            mService.getAllTables().db.beginTransaction();
            String jsonStr = mResult.getAsString("JsonStringResult");
            JSONObject jsonobj = new JSONObject(jsonStr);
            code = StringUtil.getJsonInt(jsonobj, "code");
            // On a nonzero code the method returns early. The finally block still broadcasts that
            // code, and because setTransactionSuccessful was skipped, endTransaction does not
            // commit.
            if (code != 0) {
                return;
            }

            saveMultiChats();

            mService.getAllTables().db.setTransactionSuccessful();
        }

        catch (Exception e) {
            MyLog.e(TAG, "SaveMultiChats " + e.toString());
            code = -1;
        }

        finally {

            // If the JSON cannot be parsed or the save throws, code is -1 here.
            mService.sendBroadcast(new Intent("weiyouActionSaveMultiFinish")
                    .putExtra("RespCode", code));
            MyLog.d(TAG, "SaveMultiFinish finish");

            mService.getAllTables().db.endTransaction();
        }
    }

    private void saveMultiChats() {
        mService.getAllTables().weiMultiChatsTable.setSaveFlag(mucid, 2);
    }

}
