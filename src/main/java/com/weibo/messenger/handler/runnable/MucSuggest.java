/*
 * Handles a chat suggestion notice of type 0 or 1 and ignores other types. When the chat is stored
 * and has an owner it sends thread list refreshes. Otherwise it requests the chat's details from
 * the server after the transaction ends. run logs any Throwable from the handler.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;

public class MucSuggest extends UpdateRunnable implements Runnable {
    private static final String TAG = "MucSuggest";
    
    public MucSuggest(int cmd, ContentValues res, Context ct) {
        super(ct, res);
    }

    public void run() {
        try {
            handleMucSuggest(mResult, mService);
        } catch(Throwable t) {
            MyLog.e(TAG, "run", t);
        }
    }

    public static void handleMucSuggest(ContentValues mResult, WeiyouService mService) {
        String mucid = mResult.getAsString("MucId");
        @SuppressWarnings("unused")
        String creator = mResult.getAsString("CreatorWeiboId");
        @SuppressWarnings("unused")
        String subject = mResult.getAsString("MucSubject");
        @SuppressWarnings("unused")
        long ts = mResult.getAsLong("TimeStamp");
        // Unboxing throws for a missing type key, which run logs.
        int type = mResult.getAsInteger("type");
        
        // Only types 0 and 1 are handled
        if (type != 0 && type != 1) {
            return;
        }

        boolean needupdate = false;
        try {
            // The transaction wraps the existence and owner checks and the broadcasts.
            mService.getAllTables().db.beginTransaction();
            boolean isMultiChatExist = mService.getAllTables().isMultiChatExist(mucid);
            
            if (isMultiChatExist && !TextUtils.isEmpty(mService.getAllTables().weiMultiChatsTable.getOwnerId(mucid))) {
                // 通知群消息列表更新
                mService.sendBroadcast(new Intent("weiyouThreadsShow"));
                mService.getRefresher().sendStatus2TabView(23);
            } else {
                needupdate = true;
            }
            
            mService.getAllTables().db.setTransactionSuccessful();
        } finally {
            // inTransaction guards endTransaction, which throws IllegalStateException when no
            // transaction is open, for example when beginTransaction itself failed.
            if (mService.getAllTables().db.inTransaction()) {
                mService.getAllTables().db.endTransaction();
            }
        }
        
        // A missing chat or an empty owner id leads here; the request is sent after the
        // transaction ends.
        if (needupdate) {
            queryMultiChatInfo(mucid, mService);
        }
    }
    
    /**
     * Sends an action 58 request for the chat id with the current session id to the uploader at
     * priority 6.
     */
    private static void queryMultiChatInfo(String number, WeiyouService mService) {
        ContentValues res = new ContentValues();
        res.put("MucId", number);
        res.put("ActionType", 58);
        res.put("priority", 6);
        res.put("SessionID", XmsConn.getSessionId(mService));
        mService.getConnectionController().launchUploader(res);        
    }
}
