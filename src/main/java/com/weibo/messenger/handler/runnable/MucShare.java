/*
 * Records a share notice from a chat member as a system message built from the member's name. The
 * message text, read state and chat flags are computed first, and a stored chat is made visible
 * before any transaction begins. One transaction then inserts or updates the member's profile,
 * inserts the message and sends the refresh broadcasts. After the commit it may start an avatar
 * download and, when the chat is unknown or has no owner, request chat details from the server.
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

public class MucShare extends UpdateRunnable implements Runnable {
    private static final String TAG = "MucShare";

    public MucShare(int cmd, ContentValues res, Context ct) {
        super(ct, res);
    }

    public void run() {
        try {
            handleMucShare(mResult, mService);
        } catch(Throwable t) {
            MyLog.e(TAG, "run", t);
        }
    }

    public static void handleMucShare(ContentValues mResult, WeiyouService mService) {
        String mucid = mResult.getAsString("MucId");
        String uid = mResult.getAsString("UserWeiboId");

        long ts = mResult.getAsLong("TimeStamp");
        String name = mResult.getAsString("UserNick");
        String avatar = mResult.getAsString("UserAvatarId");
        String oldavatarurl = "";
        String oldavatarfile = "";
        boolean needupdate = false;
        
        // Insert chat content into multi_msg table
        String msg = mService.getString(R.string.someone_muc_share, name);
        // Both flags are read once before the transaction and reused inside and after it.
        boolean isChatsBoxAliveAndRight = UIUtil.isChatsBoxActiveAndRight(mService, mucid);
        boolean isMultiChatExist = mService.getAllTables().isMultiChatExist(mucid);

        int read;
        if (isChatsBoxAliveAndRight) {
            read = 1;
        } else {
            read = 0;
        }
        
        // An unknown chat gets read state 3; a stored one is made visible before the transaction
        // begins.
        if (!isMultiChatExist) {
            read = 3;
        } else {
            // set muc visible
            mService.getAllTables().weiMultiChatsTable.setVisiblility(mucid, 0);
        }
        
        try {
            // endTransaction in finally rolls back the profile and message writes unless
            // setTransactionSuccessful is reached.
            mService.getAllTables().db.beginTransaction();
            ContentValues cv = new ContentValues();
            // Update or insert the member in the favs table
            cv.put("name", name);
            cv.put("nick", name);
            cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(name) + name);
            cv.put("avatarurl", avatar);

            Cursor cur = mService.getAllTables().weiFavsTable.query(null, "weiboid=?",
                    new String[] { uid }, null);
            // Old avatar values are captured before the update so the download check after the
            // transaction can compare them.
            if (cur.moveToFirst()) {
                oldavatarurl = StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarurl")));
                oldavatarfile = StringUtil.parseNull(cur.getString(cur
                        .getColumnIndex("avatarlocalfile")));

                mService.getAllTables().weiFavsTable.update(cv, "weiboid=?", new String[] { uid });
            }
            else {
                // A new member row gets friend 3 and verifiedtype -1; an existing row keeps its
                // values.
                cv.put("weiboid", uid);
                // Temp join muc user, not friend, "3" for temp
                cv.put("friend", 3);
                // 默认为非 V 用户
                cv.put("verifiedtype", -1);

                mService.getAllTables().weiFavsTable.insert(cv);
            }
            cur.close();
            // Long.valueOf throws for a non-numeric MucId, rolling back the profile write.
            mService.getAllTables().insertMultiChatSystemMsg(Long.valueOf(mucid), msg, ts, read);

            // These broadcasts are sent before the transaction commits. An empty owner id marks
            // the chat for a server request; an owner matching XmsConn.getWeiboId triggers a
            // thread list refresh.
            if (isMultiChatExist) {
                if (TextUtils.isEmpty(mService.getAllTables().weiMultiChatsTable.getOwnerId(mucid))) {
                    needupdate = true;
                } else {
                    if (XmsConn.getWeiboId(mService).equals(
                            mService.getAllTables().weiMultiChatsTable.getOwnerId(mucid))) {

                        // 通知群消息列表更新
                        mService.sendBroadcast(new Intent("weiyouThreadsShow"));
                        mService.getRefresher().sendStatus2TabView(23);
                    }
                }

                // An in-front chat box gets one refresh; otherwise the thread list, tab status 23
                // and preview are refreshed.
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
            } else {
                needupdate = true;
            }

            mService.getAllTables().db.setTransactionSuccessful();
        } finally {
            mService.getAllTables().db.endTransaction();
        }

        // Download when the avatar is non-empty and either no local file exists or the URL
        // changed. Example: stored url "a" with a file and new avatar "a" starts nothing.
        if (avatar.length() > 0
                && (oldavatarfile.length() == 0 || (!oldavatarurl.equals(avatar)))) {
            ContentValues res = new ContentValues();
            res.put("ActionType", 33);
            res.put("UserWeiboId", uid);
            res.put("UserAvatarId", avatar);
            res.put("priority", 6);
            mService.getConnectionController().launchAvatarDownloader(res);
        }
        // The chat request is sent only after the transaction has ended.
        if (needupdate) {
            queryMultiChatInfo(mucid, mService);
        }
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
