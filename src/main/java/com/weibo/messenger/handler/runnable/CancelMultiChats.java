/*
 * Applies a successful server reply to cancelling a multi chat by clearing the save flag of the
 * chat named by MucId, inside a database transaction. run commits only when the reply code is 0
 * and the flag update returns normally. Every path broadcasts weiyouActionCancelMultiFinish with
 * RespCode and then ends the transaction.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class CancelMultiChats extends UpdateRunnable implements Runnable {

    private static final String TAG = "CancelMultiChats";

    private String mucid = null;

    public CancelMultiChats(int cmdId, ContentValues values, Context ctx) {
        super(ctx, values);
        mucid = values.getAsString("MucId");
    }

    public void run() {
        MyLog.d(TAG, "running CancelMultiChats");
        // RespCode stays -1 when parsing fails before code is read; otherwise it is the server
        // code, for example 0 on success.
        int statusCode = -1;
        try {
            mService.getAllTables().db.beginTransaction();
            String jsonStr = mResult.getAsString("JsonStringResult");

            JSONObject json = new JSONObject(jsonStr);

            int code = StringUtil.getJsonInt(json, "code");
            statusCode = code;
            // The early return still runs finally, which ends the transaction without
            // setTransactionSuccessful, so nothing is committed.
            if (code != 0) {
                return;
            }
            this.cancelMultiChats();
            mService.getAllTables().db.setTransactionSuccessful();
        } catch (Exception e) {
            MyLog.e(TAG, "CancelMultiChats " + e.toString());
        } finally {
            mService.sendBroadcast(new Intent("weiyouActionCancelMultiFinish")
                    .putExtra("RespCode", statusCode));
            MyLog.d(TAG, "CancelMultiFinish finish");
            mService.getAllTables().db.endTransaction();
        }
    }

    private void cancelMultiChats() {
        mService.getAllTables().weiMultiChatsTable.setSaveFlag(mucid, 0);
    }

}
