/*
 * Handles a notice that a member left a multi-user chat. It resolves a display name for the
 * leaver, deletes that member's relation row and stores a system message in the chat. It then
 * broadcasts UI updates and, when needed, queues a chat-info query. run() is the entry point and
 * logs any Throwable instead of letting it escape. None of these writes are wrapped in a
 * transaction, so rows changed before a failure stay changed.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

public class MucMemberExit extends UpdateRunnable implements Runnable{

    private static final String TAG = "MucMemberExit";
    
    /**
     * The type argument is ignored; only the context and result reach UpdateRunnable, which
     * supplies the mResult and mService fields that run() passes on.
     */
    public MucMemberExit(int type, ContentValues res, Context ct) {
        super(ct, res);
    }

    @Override
    public void run() {
        try{
            handleMucMemberExit(mResult,mService);
        }catch(Throwable t){
            MyLog.e(TAG, "run", t);
        }
    }

    
    public static void handleMucMemberExit(ContentValues mResult,WeiyouService mService){
        // getAsLong returns a Long, so a missing MucId or TimeStamp throws a NullPointerException
        // on unboxing; run() catches it and nothing further is written.
        long mucid = mResult.getAsLong("MucId");
        String uid = mResult.getAsString("UserWeiboId");
        long ts = mResult.getAsLong("TimeStamp");
        boolean needupdate = false;
        String fromName = null;
        
        Cursor cur = mService.getAllTables().weiFavsTable.query(new String[]{"nick","remark"},
                    "weiboid=?",new String[]{uid}, null);
        // A non-empty remark wins over the nick, e.g. nick "Amy" with remark "" gives "Amy". An
        // unknown user triggers a broadcast with ActionType 20 for that uid, and fromName stays
        // null so the message below falls back to the raw uid.
        if(cur.moveToFirst()){
            if(TextUtils.isEmpty(cur.getString(1))){
                fromName = cur.getString(0);
            }else{
                fromName = cur.getString(1);
            }
        }else{
            Intent queryIntent = new Intent("weiyouUserLogInAndOut");
            queryIntent.putExtra("ActionType", 20);
            queryIntent.putExtra("UserWeiboId", uid);
            mService.sendBroadcast(queryIntent);
        }
        cur.close();
        
        // deleteCount is only logged; zero rows deleted, when the member was already absent, does
        // not change the flow.
        int deleteCount = mService.getAllTables().weiBuddyMultiChatsRelationTable.delete(
                "chatsid=? AND buddyid=?", 
                new String[]{Long.toString(mucid),uid});
        String fmt = mService.getString(R.string.someone_muc_exit);
        String msg = String.format(fmt, TextUtils.isEmpty(fromName)? uid:fromName);
        
        //not show when the chats box alive
        boolean isChatsBoxAliveAndRight = UIUtil.isChatsBoxActiveAndRight(mService, Long.toString(mucid));
        boolean isMultiChatExist = mService.getAllTables().isMultiChatExist(Long.toString(mucid));
        // read is 1 when the matching chat box is on screen, else 0; a chat missing locally
        // overrides it with 3 and marks the chat for a server refresh.
        int read = isChatsBoxAliveAndRight ? 1 : 0;
        if(!isMultiChatExist){
            read = 3;
            needupdate = true;
        }else{
            // The chat is made visible (value 0) before the system message is stored, so the
            // thread shows up again.
            mService.getAllTables().weiMultiChatsTable.setVisiblility(Long.toString(mucid), 0);
            String owner = mService.getAllTables().weiMultiChatsTable.getOwnerId(Long.toString(mucid));
            // An empty owner id means the local chat record is incomplete, so its info is fetched
            // again at the end.
            if(TextUtils.isEmpty(owner)){
                needupdate = true;
            }else{
                XmsConn.getWeiboId(mService).equals(mService.getAllTables().weiMultiChatsTable.getOwnerId(Long.toString(mucid)));
            }
        }
        
        // The system message is stored even when the chat row is missing, using the read value
        // chosen above.
        mService.getAllTables().insertMultiChatSystemMsg(mucid, msg, ts, read);
        MyLog.d(TAG,msg + " deleteCount " + deleteCount);
        
        // UI broadcasts go out only for a chat known locally; the avatar broadcast carries the id
        // encoded through StringUtil.encodeId.
        if(isMultiChatExist){
            mService.sendBroadcast(new Intent("weiyouChangeAvatar").putExtra("MucId", 
                    StringUtil.encodeId(String.valueOf(mucid), 1)));
            
            // An open chat box only gets a refresh with category 8; otherwise the thread list and
            // tab status 23 are refreshed and a preview titled with the chat subject is shown.
            if (isChatsBoxAliveAndRight) {
                /* in case that multichat chat box is alive */
                Intent intent = new Intent("weiyouChatsBoxRefresh");
                intent.putExtra("weiyouParActionCategory", 8);
                mService.sendBroadcast(intent);
            }
            else{
                /* in case that multichat chat box is not alive */

                /* send broadcast to anounce the main frame to update the recent thread list */
                Intent broadcast = new Intent("weiyouThreadsShow");
                mService.sendBroadcast(broadcast);
                mService.getRefresher().sendStatus2TabView(23);

                /* send broadcast to announce the warning messsage */
                String name = mService.getAllTables().getMultiChatSubject(String.valueOf(mucid));
                Intent intentForMsgPreview = new Intent("weiyouActionMsgPriview");
                intentForMsgPreview.putExtra("name", name);
                intentForMsgPreview.putExtra("phoneno", String.valueOf(mucid));
                intentForMsgPreview.putExtra("category", 1);
                intentForMsgPreview.putExtra("remark", "");
                intentForMsgPreview.putExtra("body", msg);
                mService.sendBroadcast(intentForMsgPreview);
            }
        }
        // The query runs last, after the local database and UI updates.
        if(needupdate){
            queryMultiChatInfo(Long.toString(mucid), mService);
        }
    }
    
    /**
     * Packs the chat id, action type 58, priority 6 and the current session id into a request and
     * hands it to the uploader; nothing is awaited here.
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
