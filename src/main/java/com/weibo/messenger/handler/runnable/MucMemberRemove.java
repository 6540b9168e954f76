/*
 * Handles a notice that a member was removed from a multi-user chat, treating removal of the local
 * account differently from removal of someone else. The database steps run in one transaction
 * opened and closed inside handleMucMemberRemove: the existence check, flag or relation updates,
 * visibility and the system message. Exceptions propagate past the finally block to run(), which
 * logs them. UI broadcasts and any chat-info query happen only after the transaction ends. Unlike
 * the exit handler, the removed user's name comes from UserNick in the notice, not from the
 * favorites table.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

public class MucMemberRemove extends UpdateRunnable implements Runnable{

    private static final String TAG = "MucSelfJoin";
    
    /**
     * The type argument is ignored; only the context and result are passed to UpdateRunnable.
     */
    public MucMemberRemove(int type, ContentValues res, Context ct) {
        super(ct, res);
    }

    @Override
    public void run() {
        try{
            handleMucMemberRemove(mResult,mService);
        }catch(Throwable t){
            MyLog.e(TAG, "run", t);
        }
    }
    public static void handleMucMemberRemove(ContentValues mResult,WeiyouService mService){
        // MucId is kept as a string and converted with Long.valueOf when the message is stored, so
        // a non-numeric id throws inside the transaction and rolls it back.
        String mucid = mResult.getAsString("MucId");
        String uid = mResult.getAsString("UserWeiboId");
        mResult.getAsString("from_weiboid");
        long ts = mResult.getAsLong("TimeStamp");
        String name = mResult.getAsString("UserNick");
        boolean needupdate = false;
        // These are declared outside the try so the code after it can read them; that code is
        // reached only when the try block completes.
        boolean isMultiChatExist;
        String msg;
        boolean isChatsBoxAliveAndRight;
        try{
            mService.getAllTables().db.beginTransaction();
        
            isMultiChatExist = mService.getAllTables().isMultiChatExist(mucid);
            
            // When the local account is removed, relation rows are kept and an existing chat gets
            // save flag 0 and meIn 1. The thread list and tab status are refreshed inside the
            // transaction.
            if(uid.equals(XmsConn.getWeiboId(mService))){
                msg = mService.getString(R.string.be_removed_by_admin_multi);
                if(isMultiChatExist){
                    mService.getAllTables().weiMultiChatsTable.setSaveFlag(mucid, 0);
                    mService.getAllTables().weiMultiChatsTable.setMeIn(mucid, 1);
                }
                Intent broadcast = new Intent("weiyouThreadsShow");
                mService.sendBroadcast(broadcast);
                mService.getRefresher().sendStatus2TabView(23);
            }else{
                
                // When another member is removed, the message names them with the notice nick, and
                // their relation row is deleted only if the chat exists locally.
                String fmt = mService.getString(R.string.someone_is_removed_multi);
                msg = String.format(fmt, name);
                if(isMultiChatExist){
                    mService.getAllTables().weiBuddyMultiChatsRelationTable.delete("chatsid=? AND buddyid=?", new String[]{mucid,uid});
                }
            }

            //not show when the chats box alive
            isChatsBoxAliveAndRight = UIUtil.isChatsBoxActiveAndRight(mService, mucid);
            // Same rule as the exit handler: read is 1 or 0 by chat box state, or 3 with a forced
            // refresh when the chat is missing.
            int read = isChatsBoxAliveAndRight ? 1 : 0;
            if(!isMultiChatExist){
                read = 3;
                needupdate = true;
            }else{
                mService.getAllTables().weiMultiChatsTable.setVisiblility(mucid, 0);
                String owner = mService.getAllTables().weiMultiChatsTable.getOwnerId(mucid);
                // An empty owner id marks the chat record incomplete, so its info is requested
                // after the commit.
                if(TextUtils.isEmpty(owner)){
                    needupdate = true;
                }
            }

            // create system message
            mService.getAllTables().insertMultiChatSystemMsg(Long.valueOf(mucid), msg, ts, read);
            
            // The transaction is marked successful only after the system message is stored; any
            // earlier throw makes endTransaction roll back.
            mService.getAllTables().db.setTransactionSuccessful();
        }finally{
            mService.getAllTables().db.endTransaction();
        }
        
        if(isMultiChatExist){
            
            mService.sendBroadcast(new Intent("weiyouChangeAvatar").putExtra("MucId", 
                    StringUtil.encodeId(String.valueOf(mucid), 1))
            );
            
            // An open chat box is refreshed with category 10, where join and exit use 8; otherwise
            // the thread list, tab status 23 and a message preview are broadcast.
            if (isChatsBoxAliveAndRight) {
                /* in case that multichat chat box is alive */
                Intent intent = new Intent("weiyouChatsBoxRefresh");
                intent.putExtra("weiyouParActionCategory", 10);
                mService.sendBroadcast(intent);
            }
            else{
                
                /* in case that multichat chat box is not alive */
                
                /* send broadcast to anounce the main frame to update the recent thread list */
                Intent broadcast = new Intent("weiyouThreadsShow");
                mService.sendBroadcast(broadcast);
                mService.getRefresher().sendStatus2TabView(23);

                
                /* send broadcast to announce the warning messsage */
                String favName = mService.getAllTables().getMultiChatSubject(String.valueOf(mucid));
                Intent intentForMsgPreview = new Intent("weiyouActionMsgPriview");
                intentForMsgPreview.putExtra("name", favName);
                intentForMsgPreview.putExtra("phoneno", String.valueOf(mucid));
                intentForMsgPreview.putExtra("category", 1);
                intentForMsgPreview.putExtra("remark", "");
                intentForMsgPreview.putExtra("body", msg);
                mService.sendBroadcast(intentForMsgPreview);

            }
        }
        // The query is sent after the transaction has ended, so the local changes are already
        // committed.
        if(needupdate){
            queryMultiChatInfo(mucid, mService);
        }
    }
    
    /**
     * Same request as in the other handlers: chat id, action type 58, priority 6 and session id
     * handed to the uploader.
     */
    private static void queryMultiChatInfo(String number, WeiyouService mService){
        ContentValues res = new ContentValues();
        res.put("MucId", number);
        res.put("ActionType", Integer.valueOf(58));
        res.put("priority", Integer.valueOf(6));
        res.put("SessionID", XmsConn.getSessionId(mService));
        mService.getConnectionController().launchUploader(res);
    }
}
