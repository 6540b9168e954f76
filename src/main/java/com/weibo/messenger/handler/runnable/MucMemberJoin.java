/*
 * Processes a notice that members were added to a multi-user chat. run() wraps handleMucMemberJoin
 * and a tab-status refresh in one database transaction. If anything throws,
 * setTransactionSuccessful is skipped, so endTransaction rolls the writes back. The handler reads
 * Count indexed user entries and upserts every user other than the inviter and the local account
 * into the favorites table, building a display-name list as it goes. It then either adds a system
 * message and relation rows to an existing chat or creates the chat, and finally broadcasts UI
 * updates. Those broadcasts are sent before the transaction commits.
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
import com.weibo.messenger.table.DBConst;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

import java.util.ArrayList;

public class MucMemberJoin extends UpdateRunnable implements Runnable{

    private static final String TAG = "MucMemberJoin";
    
    /**
     * The type argument is ignored; only the context and result are passed to UpdateRunnable.
     */
    public MucMemberJoin(int type, ContentValues res, Context ct) {
        super(ct, res);
    }

    @Override
    public void run() {
        try{
            // The tab refresh is inside the transaction, so it is skipped when handling fails.
            mService.getAllTables().db.beginTransaction();
            handleMucMemberJoin(mResult,mService);
            mService.getRefresher().sendStatus2TabView(23);
            mService.getAllTables().db.setTransactionSuccessful();
        }catch(Throwable t){
            MyLog.e(TAG, "run", t);
        }finally{
            mService.getAllTables().db.endTransaction();
        }
    }

    public static void handleMucMemberJoin(ContentValues mResult,WeiyouService mService){
        // Count must match the number of UserWeiboId_i, UserNick_i and UserAvatarId_i entries; a
        // missing uid throws at uid.equals and rolls back everything.
        long mucid = mResult.getAsLong("MucId");
        String inviterId = mResult.getAsString("MucInviterId");
        String subject = mResult.getAsString("MucSubject");
        int count = mResult.getAsInteger("Count");
        long ts = mResult.getAsLong("TimeStamp");
        boolean meWasInvited = false;
        boolean isNewMultiChats = false;
        // The inviter is always the first entry; other added members follow in input order, and
        // the local account is never added.
        ArrayList<String> memberArr = new ArrayList<String>();
        memberArr.add(inviterId);
        StringBuffer nameList = new StringBuffer();
        String inviterName = null,avatarurl;
        // The chat's presence by _id decides between updating an existing chat and creating a new
        // one below.
        Cursor cur = mService.getAllTables().weiMultiChatsTable.query(new String[]{"_id"},
                "_id=?", new String[]{Long.toString(mucid)}, null);
        if(cur.getCount() == 0){
            isNewMultiChats = true;
        }
        cur.close();
        boolean isFirst = true;
        for(int i = 0; i < count; i++){
            String uid = mResult.getAsString("UserWeiboId_"+i);
            String name = mResult.getAsString("UserNick_"+i);
            avatarurl = mResult.getAsString("UserAvatarId_"+i);
            
            // The local account and the inviter are skipped. Seeing the local account's id sets
            // meWasInvited; e.g. entries [me, inviter, X] leave memberArr [inviter, X] and
            // nameList "X".
            if(XmsConn.getWeiboId(mService).equals(uid) || uid.equals(inviterId)){
                if(XmsConn.getWeiboId(mService).equals(uid)){
                    meWasInvited = true;
                }
            }else{
                if(isFirst){
                    isFirst = false;
                }else{
                    nameList.append("\u3001");
                }
                memberArr.add(uid);
                cur = mService.getAllTables().weiFavsTable.query(new String[]{"weiboid","remark"}, "weiboid=?",new String[]{uid}, null);
                long updateRes = 0;
                // An unknown user gets a new row with accountid -1, friend 3, verifiedtype -1 and
                // a pinyin key built from the contact name. A known user gets nick and avatar
                // refreshed, and a stored non-empty remark replaces the notice nick in the name
                // list.
                if(cur.getCount() == 0){
                    ContentValues cv = new ContentValues();
                    cv.put("accountid", -1);
                    cv.put("nick", name);
                    cv.put("weiboid", uid);
                    cv.put("pinyin", 
                            HanziToPinyin.getInstance().getPinyin(TableCollection.getContactName("",name,uid))
                            + TableCollection.getContactName("",name,""));
                    cv.put("signature", "");
                    cv.put("avatarurl", avatarurl);
                    cv.put("avatarlocalfile", "");
                    cv.put("friend", 3);
                    cv.put("verifiedtype", -1);
                    
                    updateRes = mService.getAllTables().weiFavsTable.insert(cv);
                }else{
                    ContentValues cv = new ContentValues();
                    cv.put("nick", name);
                    cv.put("avatarurl", avatarurl);
                    updateRes = mService.getAllTables().weiFavsTable.update(cv, "weiboid=?", new String[]{uid});
                    if(cur.moveToFirst()){
                        if(!TextUtils.isEmpty(cur.getString(1))){
                            name = cur.getString(1);
                        }
                    }
                }
                nameList.append(name);
                cur.close();
                // updateRes is only logged; a failed insert or an update of zero rows does not
                // stop the loop.
                MyLog.d(TAG, "Uid is "+ uid + " " + name + " updateRes "+updateRes);
            }
        }
        // The inviter name is resolved as in the exit handler: remark over nick. An unknown
        // inviter triggers a user-info broadcast, and the id stands in for the name in messages.
        cur = mService.getAllTables().weiFavsTable.query(new String[]{"nick","remark"},
                "weiboid=?",new String[]{inviterId}, null);
        if(cur.moveToFirst()){
            if(TextUtils.isEmpty(cur.getString(1))){
                inviterName = cur.getString(0);
            }else{
                inviterName = cur.getString(1);
            }
        }else{
            Intent queryIntent = new Intent("weiyouUserLogInAndOut");
            queryIntent.putExtra("ActionType", 20);
            queryIntent.putExtra("UserWeiboId", inviterId);
            mService.sendBroadcast(queryIntent);
        }
        cur.close();
        String[] memList = new String[memberArr.size()];
        memberArr.toArray(memList);
        
        String msg = null;
        // Existing chat: append a system message, add missing relation rows and possibly refresh
        // chat info.
        if(!isNewMultiChats){
            
            // When the local account is among those added, the join message is used and the save
            // flag is set to 2; otherwise the invite message names the inviter and the added
            // members.
            if(meWasInvited){
                String fmt = mService.getString(R.string.join_new_multi_chat);
                msg = String.format(fmt, TextUtils.isEmpty(inviterName)?inviterId:inviterName,nameList.toString());
                
                mService.getAllTables().weiMultiChatsTable.setSaveFlag(String.valueOf(mucid), 2);
            }else{
                String fmt = mService.getString(R.string.invite_someone_multi_chat);
                msg = String.format(fmt, TextUtils.isEmpty(inviterName)?inviterId:inviterName,nameList.toString());
            }
            
            boolean isChatsBoxAliveAndRight = UIUtil.isChatsBoxActiveAndRight(mService, Long.toString(mucid));
            int read = isChatsBoxAliveAndRight ? 1 : 0;
            
            // The chat is made visible (value 0) before the message is stored, and read is 1 only
            // when its chat box is on screen.
            mService.getAllTables().weiMultiChatsTable.setVisiblility(Long.toString(mucid), 0);
            mService.getAllTables().insertMultiChatSystemMsg(mucid, msg, ts, read);
            
            ContentValues cv = new ContentValues();
            // cv is reused, so it is cleared each pass. The inviter is skipped, and each remaining
            // member's row is inserted only after a query finds no existing chatsid and buddyid
            // pair, which avoids duplicates.
            for(String memberid : memList){
                cv.clear();
                if(memberid.equals(inviterId)){
                    continue;
                }
                cv.put("chatsid", mucid);
                cv.put("buddyid", memberid);
                cur = mService.getAllTables().weiBuddyMultiChatsRelationTable.query(null, 
                        "chatsid=? AND buddyid=?",
                        new String[]{Long.toString(mucid),memberid}, null);
                if(cur.getCount() == 0){
                    mService.getAllTables().weiBuddyMultiChatsRelationTable.insert(cv);
                }
                cur.close();
            }
            // With an empty owner, chat info is refetched. Otherwise it is refetched only when the
            // local account was added, after meIn is set to 0 and the save flag to 2.
            String owner = mService.getAllTables().weiMultiChatsTable.getOwnerId(Long.toString(mucid));
            if(TextUtils.isEmpty(owner)){
                queryMultiChatInfo(Long.toString(mucid), mService);
            }else{
                if(meWasInvited){
                    mService.getAllTables().weiMultiChatsTable.setMeIn(Long.toString(mucid), 0);
                    mService.getAllTables().weiMultiChatsTable.setSaveFlag(String.valueOf(mucid), 2);
                    queryMultiChatInfo(Long.toString(mucid), mService);
                }
            }

            mService.sendBroadcast(new Intent("weiyouChangeAvatar").putExtra("MucId", 
                    StringUtil.encodeId(String.valueOf(mucid), 1))
            );
            

            // An open chat box gets a refresh with category 8. Otherwise a preview titled with the
            // chat subject is followed by a thread-list refresh; the tab status is sent by run()
            // after this method returns.
            if (isChatsBoxAliveAndRight) {
                /* in case that multichat chat box is alive */
                Intent intent = new Intent("weiyouChatsBoxRefresh");
                intent.putExtra("weiyouParActionCategory", 8);
                mService.sendBroadcast(intent);

            }
            else{
                
                /* in case that multichat chat box is not alive */
                
                /* send broadcast to announce the warning messsage */
                String name = mService.getAllTables().getMultiChatSubject(String.valueOf(mucid));
                Intent intentForMsgPreview = new Intent("weiyouActionMsgPriview");
                intentForMsgPreview.putExtra("name", name);
                intentForMsgPreview.putExtra("phoneno", String.valueOf(mucid));
                intentForMsgPreview.putExtra("category", 1);
                intentForMsgPreview.putExtra("remark", "");
                intentForMsgPreview.putExtra("body", msg);
                mService.sendBroadcast(intentForMsgPreview);

                /* send broadcast to anounce the main frame to update the recent thread list */
                Intent broadcast = new Intent("weiyouThreadsShow");
                mService.sendBroadcast(broadcast);
            }
            
        }else{
            // New chat: the message uses only the inviter's name when memList is empty, and
            // otherwise names the inviter and the added members.
            if(memList.length == 0){
                String fmt = mService.getString(R.string.join_new_multi_chat_with_empty);
                msg = String.format(fmt, TextUtils.isEmpty(inviterName)? inviterId:inviterName);
            }else{
                String fmt = mService.getString(R.string.join_new_multi_chat);
                msg = String.format(fmt, TextUtils.isEmpty(inviterName)?inviterId:inviterName,nameList.toString());
            }
            
            // The whole memList, inviter included, becomes the member set; the chat is stored as
            // unread, and its info is requested right after.
            mService.getAllTables().createMultiChats(mucid, memList, subject, msg, ts, DBConst.UNREAD,false,inviterId,"");
            queryMultiChatInfo(Long.toString(mucid), mService);

            /* send broadcast to anounce the main frame to update the recent thread list */
            Intent broadcast = new Intent("weiyouThreadsShow");
            mService.sendBroadcast(broadcast);
            
            /* send broadcast to announce the tip message */
            String name = mService.getAllTables().getMultiChatSubject(String.valueOf(mucid));
            Intent intentForMsgPreview = new Intent("weiyouActionMsgPriview");
            intentForMsgPreview.putExtra("name", name);
            intentForMsgPreview.putExtra("phoneno", String.valueOf(mucid));
            intentForMsgPreview.putExtra("category", 1);
            intentForMsgPreview.putExtra("remark", "");
            intentForMsgPreview.putExtra("body", msg);
            mService.sendBroadcast(intentForMsgPreview);

            /* send broadcast to anounce the main frame to update the recent thread list */
            broadcast = new Intent("weiyouThreadsShow");
            mService.sendBroadcast(broadcast);
        }
        MyLog.d(TAG, msg);
    }
    
    /**
     * Same request as in the exit handler: chat id, action type 58, priority 6 and session id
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
