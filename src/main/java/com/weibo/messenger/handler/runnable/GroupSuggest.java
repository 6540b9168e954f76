/*
 * Records a group suggestion notification in multiNotifyTable, with run delegating to the static
 * handleGroupSuggest. Incoming type 0 is stored as 0 with an empty buddyid, type 1 is stored as 8
 * with the creator's id, and any other type is ignored. When the group already exists locally, the
 * row is stored with flag 0, add-on thread 5 is opened, and the thread list and tab view are
 * refreshed. Otherwise the row is stored with flag 1, and after the transaction has ended an
 * upload request with ActionType 156 is launched for that group.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;

public class GroupSuggest extends UpdateRunnable implements Runnable {

    private static final String TAG = "GroupSuggest";
    
    public GroupSuggest(int cmd, ContentValues res, Context ct) {
        super(ct, res);
    }

    @Override
    public void run() {
        try {
            handleGroupSuggest(mResult, mService);
        } catch (Throwable t) {
            MyLog.e(TAG, "run", t);
        }
    }

    /**
     * Throws if TimeStamp or type is missing, because the boxed values returned by ContentValues
     * are unboxed; run catches and logs that.
     */
    public static void handleGroupSuggest(ContentValues mResult, WeiyouService mService) {
        String mucid = mResult.getAsString("MucId");
        String creatorid = mResult.getAsString("UserWeiboId");
        long time = mResult.getAsLong("TimeStamp");
        int type = mResult.getAsInteger("type");
        switch(type) {
        case 0:
            type = 0;
            break;
        case 1:
            type = 8; 
            break;
        // Unknown types return before any transaction starts, so nothing is written or requested.
        default:
            return;
        }
        
        // Set only in the branch for an unknown group, and read after the finally block, so the
        // upload is launched only once the transaction has ended.
        boolean needupdate = false;
        try {
            mService.getAllTables().db.beginTransaction();
            boolean isMultiChatExist = mService.getAllTables().poiTopicMultiChatsTable.isMucidExist(mucid);
            if (isMultiChatExist) {
                ContentValues cv = new ContentValues();
                cv.put("groupid", mucid);//圈子id
                cv.put("buddyid", creatorid);
                if(type==0){
                    // For type 0, the creator id put just above is overwritten with an empty
                    // string.
                    cv.put("buddyid", "");
                }
                cv.put("date", time);
                cv.put("read", 0);
                cv.put("status", 0);
                cv.put("type", type);
                cv.put("flag", 0);
                mService.getAllTables().multiNotifyTable.insert(cv);
                //激活
                mService.getAllTables().weiAddOnsTable.openThread(5);
                Intent intent = new Intent("weiyouThreadsShow");
                mService.sendBroadcast(intent);
                mService.getRefresher().sendStatus2TabView(23);
            }else {// 圈子不存在：以flag=1记录，事务结束后查询圈子信息
                ContentValues cv = new ContentValues();
                cv.put("groupid", mucid);//圈子id
                cv.put("buddyid", creatorid);
                if(type==0){
                    cv.put("buddyid", "");
                }
                cv.put("date", time);
                cv.put("read", 0);
                cv.put("status", 0);
                cv.put("type", type);
                // flag 1 marks a row stored while the group itself is not yet in
                // poiTopicMultiChatsTable.
                cv.put("flag", 1);
                mService.getAllTables().multiNotifyTable.insert(cv);
                needupdate = true;
            }
            mService.getAllTables().db.setTransactionSuccessful();
        } finally {
            // The inTransaction check avoids calling endTransaction when beginTransaction itself
            // threw and no transaction is open.
            if (mService.getAllTables().db.inTransaction()) {
                mService.getAllTables().db.endTransaction();
            }
        }
        
        if(needupdate) {
            queryMultiChatInfo(mucid, mService);
        }
    }

    /**
     * Builds the uploader request from the group id, ActionType 156, priority 6 and the current
     * session id.
     */
    private static void queryMultiChatInfo(String number, WeiyouService mService) {
        ContentValues res = new ContentValues();
        res.put("MucId", number);
        res.put("ActionType", 156);
        res.put("priority", 6);
        res.put("SessionID", XmsConn.getSessionId(mService));
        mService.getConnectionController().launchUploader(res);
    }
}
