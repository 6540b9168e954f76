/*
 * Handles a notice that a chat's subject was changed by a member. The handler writes the subject
 * to the chat row and builds a system message naming who changed it. It stores that message with a
 * read state, then sends preview and thread list broadcasts. The changer's name is taken from the
 * profile table, remark before nick, falling back to the raw id; an unknown changer also triggers
 * a broadcast asking for that user's profile. run then refreshes the chat box or thread list, but
 * only for a stored chat.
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
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.UIUtil;

public class MucSetSubject extends UpdateRunnable implements Runnable {
    private static final String TAG = "MucSetSubject";
    
    public MucSetSubject(int cmd, ContentValues res, Context ct) {
        super(ct, res);
    }

    public void run() {
        try {
            // Both flags are read again after the handler has stored the message, so the refresh
            // reflects the state at this point.
            long mucid = handleMucSetSubject(mResult, mService);
            
            boolean isChatsBoxAliveAndRight = UIUtil.isChatsBoxActiveAndRight(mService, Long.toString(mucid));
            /* 判断群消息列表中是否有自己成为群成员的id */
            boolean isMultiChatExist = mService.getAllTables().isMultiChatExist(Long.toString(mucid));

            /* 如果不存在该mucid，则不需要刷新群消息界面 */
            if (isMultiChatExist) {
                // 当前群组聊天箱是活动窗口，直接刷新
                if (isChatsBoxAliveAndRight) {
                    Intent intent = new Intent("weiyouChatsBoxRefresh");
                    intent.putExtra("weiyouParActionCategory", 9);
                    mService.sendBroadcast(intent);
                } else {
                    // 通知群消息列表更新
                    mService.sendBroadcast(new Intent("weiyouThreadsShow"));
                    mService.getRefresher().sendStatus2TabView(23);
                }
            }
        } catch (Throwable t) {
            MyLog.e(TAG, "run", t);
        }
    }
    
    /**
     * Returns the chat id so run can decide which refresh to send; a missing MucId or TimeStamp
     * throws on unboxing.
     */
    public static long handleMucSetSubject(ContentValues mResult, WeiyouService mService) {
        long mucid = mResult.getAsLong("MucId");
        String fromid = mResult.getAsString("SmsSender");
        String subject = mResult.getAsString("MucSubject");
        long ts = mResult.getAsLong("TimeStamp");

        // Update the subject in the multi chats table
        ContentValues cv = new ContentValues();
        cv.put("subject", subject);
        // An empty or null subject is still written, but pinyin is then left as it was.
        if (!TextUtils.isEmpty(subject)) {
            cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(subject) + subject);
        }
        
        MyLog.d(TAG, "Update Subject " + subject);
        // Matching on _id means nothing is updated when the chat is not stored yet.
        mService.getAllTables().weiMultiChatsTable.update(cv, "_id=?", new String[] { Long.toString(mucid) });

        String fromName = null;
        Cursor cur = mService.getAllTables().weiFavsTable.query(new String[] { "nick", "remark" }, "weiboid=?", new String[] { fromid }, null);
        if (cur.moveToFirst()){
            // Column 1 is remark and column 0 is nick, following the projection order; a non-empty
            // remark wins.
            if (TextUtils.isEmpty(cur.getString(1))) {
                fromName = cur.getString(0);
            } else {
                fromName = cur.getString(1);
            }
        }else{
            // 没有发件人的资料，去查服务端
            Intent queryIntent = new Intent("weiyouUserLogInAndOut");
            // Action 20 asks for the sender's profile; sendBroadcast returns at once, so this
            // message still falls back to the raw id.
            queryIntent.putExtra(
                    "ActionType",
                    20);
            queryIntent.putExtra("UserWeiboId",
                    fromid);
            mService.sendBroadcast(queryIntent);
        }
        cur.close();
        
        // Example: empty remark and nick "Amy" gives "Amy"; no profile row gives fromid.
        String msg = String.format(mService.getString(R.string.news_muc_set_subject_by_others),
                TextUtils.isEmpty(fromName) ? fromid : fromName, subject);

        boolean isChatsBoxAliveAndRight = UIUtil.isChatsBoxActiveAndRight(mService, Long.toString(mucid));
        boolean isMultiChatExist = mService.getAllTables().isMultiChatExist(Long.toString(mucid));
        int read;
        if (isChatsBoxAliveAndRight) {
            read = 1;
        } else {
            read = 0;
        }

        // For an unknown chat the server request is sent right away, before the message is
        // inserted.
        if (!isMultiChatExist) {
            read = 3;
            queryMultiChatInfo(Long.toString(mucid), mService);
        } else {
            // set muc visible
            mService.getAllTables().weiMultiChatsTable.setVisiblility(Long.toString(mucid), 0);
        }
        mService.getAllTables().insertMultiChatSystemMsg(mucid, msg, ts, read);
        
        // The preview goes out whenever the chat box is not in front, whether or not the chat is
        // stored.
        if (!isChatsBoxAliveAndRight) {
            // 通知群消息预览更新
            String favName = mService.getAllTables().getMultiChatSubject(String.valueOf(mucid));
            Intent intentForMsgPreview = new Intent("weiyouActionMsgPriview");
            intentForMsgPreview.putExtra("name", favName);
            intentForMsgPreview.putExtra("phoneno", String.valueOf(mucid));
            intentForMsgPreview.putExtra("category", 1);
            intentForMsgPreview.putExtra("remark", "");
            intentForMsgPreview.putExtra("body", msg);
            mService.sendBroadcast(intentForMsgPreview);
        }
        // 通知群消息列表更新
        mService.sendBroadcast(new Intent("weiyouThreadsShow"));
        
        return mucid;
    }
    
    private static void queryMultiChatInfo(String number, WeiyouService mService) {
        ContentValues res = new ContentValues();
        res.put("MucId", number);
        res.put("ActionType", 58);
        res.put("priority", 6);
        res.put("SessionID", XmsConn.getSessionId(mService));
        mService.getConnectionController().launchUploader(res);        
    }
}
