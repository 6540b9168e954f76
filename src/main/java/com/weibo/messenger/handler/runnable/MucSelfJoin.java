/*
 * Handles a notice that a user has joined a multi-user chat. One database transaction links the
 * user to the chat, inserts or updates the user's profile row, and stores a system message. That
 * message's read state depends on whether the chat is stored locally and whether its chat box is
 * in front. After the commit it may start an avatar download and sends refresh broadcasts only for
 * chats already stored. Last, it asks the server for chat details when the chat is missing or has
 * no owner.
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
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

public class MucSelfJoin extends UpdateRunnable implements Runnable {
    private static final String TAG = "MucSelfJoin";
    
    public MucSelfJoin(int cmd, ContentValues res, Context ct) {
        super(ct, res);
    }

    public void run() {
        try {
            // Catching Throwable means a missing key, a failed parse or a database error ends this
            // run with a log entry instead of propagating.
            handleMucSelfJoin(mResult, mService);
        } catch(Throwable t) {
            MyLog.e(TAG, "run", t);
        }
    }
    
    /**
     * Expects MucId, UserWeiboId, TimeStamp, UserNick and UserAvatarId in mResult; being static it
     * can also be called directly with values and a service.
     */
    public static void handleMucSelfJoin(ContentValues mResult, WeiyouService mService) {
        String mucid = mResult.getAsString("MucId");
        String uid = mResult.getAsString("UserWeiboId");

        // getAsLong returns a Long, so a missing TimeStamp throws NullPointerException on unboxing
        // before any database work starts.
        long ts = mResult.getAsLong("TimeStamp");
        String name = mResult.getAsString("UserNick");
        String avatar = mResult.getAsString("UserAvatarId");
        // Both old values stay empty when the user has no profile row, so the avatar check after
        // the transaction then depends only on avatar being non-empty.
        String oldavatarurl = "";
        String oldavatarfile = "";
        boolean needupdate = false;
        String msg;
        boolean isChatsBoxAliveAndRight;
        boolean isMultiChatExist;
        
        try {
            // Unless setTransactionSuccessful is reached, the endTransaction in finally rolls back
            // every write below, so a failure leaves no partial relation, profile or message.
            mService.getAllTables().db.beginTransaction();
            ContentValues cv = new ContentValues();
            // Insert into buddy / multi chat relation table
            cv.put("chatsid", mucid);
            cv.put("buddyid", uid);
            Cursor relationCur = mService.getAllTables().weiBuddyMultiChatsRelationTable.query(
                    null, "chatsid=? AND buddyid=?", new String[] { mucid, uid }, null);
            // Inserting only when no row matches keeps repeated join notices for the same chat and
            // user from creating duplicate relation rows.
            if (relationCur.getCount() == 0) {
                mService.getAllTables().weiBuddyMultiChatsRelationTable.insert(cv);
            }
            relationCur.close();
            cv.clear();
            // Update or insert the member in the favs table
            cv.put("name", name);
            cv.put("nick", name);
            cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(name) + name);
            cv.put("avatarurl", avatar);
            Cursor cur = mService.getAllTables().weiFavsTable.query(null, "weiboid=?",
                    new String[] { uid }, null);            
            // The old avatar URL and local file are read before the update overwrites avatarurl,
            // because the download decision below compares against them.
            if (cur.moveToFirst()) {
                oldavatarurl = StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarurl")));
                oldavatarfile = StringUtil.parseNull(cur.getString(cur
                        .getColumnIndex("avatarlocalfile")));

                mService.getAllTables().weiFavsTable.update(cv, "weiboid=?", new String[] { uid });
            }
            else {
                // weiboid and the defaults are set only for a new row; an update keeps the
                // existing friend and verifiedtype values.
                cv.put("weiboid", uid);
                // Temp join muc user, not friend, "3" for temp
                cv.put("friend", 3);
                // 默认为非 V 用户
                cv.put("verifiedtype", -1);

                mService.getAllTables().weiFavsTable.insert(cv);
            }
            cur.close();

            // Insert chat content into multi_msg table
            int read;
            // read becomes 1 when this chat's box is in front and 0 otherwise; an unstored chat
            // overrides it to 3 below.
            isChatsBoxAliveAndRight = UIUtil.isChatsBoxActiveAndRight(mService, mucid);
            isMultiChatExist = mService.getAllTables().isMultiChatExist(mucid);

            if (isChatsBoxAliveAndRight) {
                read = 1;
            } else {
                read = 0;
            }
            
            if (!isMultiChatExist) {
                needupdate = true;
                read = 3;
            } else {
                // set muc visible
                mService.getAllTables().weiMultiChatsTable.setVisiblility(mucid, 0);
                if (TextUtils.isEmpty(mService.getAllTables().weiMultiChatsTable.getOwnerId(mucid))) {
                    needupdate = true;
                } else {
                    // When the id from XmsConn.getWeiboId matches the owner, add-on thread 5 is
                    // opened and refresh broadcasts are sent before the message is inserted.
                    if (XmsConn.getWeiboId(mService).equals(
                            mService.getAllTables().weiMultiChatsTable.getOwnerId(mucid))) {
                        mService.getAllTables().weiAddOnsTable.openThread(5);
                        mService.sendBroadcast(new Intent("weiyouActionGroupTrendsRefresh"));
                        mService.sendBroadcast(new Intent("weiyouThreadsShow"));
                        mService.getRefresher().sendStatus2TabView(23);
                    }
                }
            }

            msg = String.format(mService.getString(R.string.someone_join_multi_chat), name);
            // Long.valueOf throws NumberFormatException for a non-numeric MucId, which rolls back
            // the relation and profile writes and skips everything after.
            mService.getAllTables().insertMultiChatSystemMsg(Long.valueOf(mucid), msg, ts, read);

            mService.getAllTables().db.setTransactionSuccessful();
        } finally {
            mService.getAllTables().db.endTransaction();
        }

        // A download starts when the new avatar is non-empty and either no local file exists or
        // the URL changed. Example: stored url "a" with a file and new avatar "a" gives no
        // download; new avatar "b" starts one at priority 6.
        if (avatar.length() > 0
                && (oldavatarfile.length() == 0 || (!oldavatarurl.equals(avatar)))) {
            ContentValues res = new ContentValues();
            res.put("ActionType", 33);
            res.put("UserWeiboId", uid);
            res.put("UserAvatarId", avatar);
            res.put("priority", 6);
            mService.getConnectionController().launchAvatarDownloader(res);
        }

        // 判断群消息列表中是否有自己成为群成员的id
        if (isMultiChatExist) {
            // For a chat not stored before this notice no refresh is broadcast; only the server
            // request below follows.
            mService.sendBroadcast(new Intent("weiyouChangeAvatar").putExtra("MucId",
                    StringUtil.encodeId(String.valueOf(mucid), 1)));

            // An in-front chat box gets one refresh; otherwise the thread list, tab status 23 and
            // the message preview are refreshed.
            if (isChatsBoxAliveAndRight) {
                // 通知群消息界面更新
                Intent intent = new Intent("weiyouChatsBoxRefresh");
                mService.sendBroadcast(intent);
            } else {
                // 通知群消息列表更新
                mService.sendBroadcast(new Intent("weiyouThreadsShow"));
                mService.getRefresher().sendStatus2TabView(23);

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
        }
        if (needupdate) {
            queryMultiChatInfo(mucid, mService);
        }
    }

    /**
     * Builds an action 58 request for the chat id with the current session id and hands it to the
     * uploader at priority 6.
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
