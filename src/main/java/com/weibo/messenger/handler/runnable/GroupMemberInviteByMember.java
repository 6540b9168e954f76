/*
 * Handles a notice that another member invited this user into a multi-user chat by storing a
 * type-14 group notification and making sure the inviter has a local contact row. All writes share
 * one transaction on the tables object. The notification flag is 0 when the group is already
 * stored locally, and in that case the threads list and tab view are refreshed at once. It is 1
 * when the group is unknown, and then a request with action type 156 is queued for that group
 * through the connection controller. Any failure is logged and swallowed, and the finally block
 * ends the transaction only if one is still open.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.HanziToPinyin;

public class GroupMemberInviteByMember extends UpdateRunnable implements Runnable{

    private static final String TAG = "GroupMemberInviteByMember";

    /**
     * The cmd argument is not used; only the context and the decoded result values reach the base
     * class.
     */
    public GroupMemberInviteByMember(int cmd, ContentValues res, Context ct) {
        super( ct, res);
    }

    @Override
    public void run() {
        try {
            String mucid = mResult.getAsString("MucId");
            String uid = mResult.getAsString("UserWeiboId");
            // getAsLong returns a Long, so a missing TimeStamp throws when unboxed; the catch
            // below logs it and no row is committed.
            long ts = mResult.getAsLong("TimeStamp");
            String name = mResult.getAsString("UserNick");
            String avatar = mResult.getAsString("UserAvatarId");
            mService.getAllTables().db.beginTransaction();
            boolean isMultiChatExist = mService.getAllTables().poiTopicMultiChatsTable.isMucidExist(mucid);
            boolean needupdate = false;
            if(isMultiChatExist){
                // 添加通知信息
                ContentValues cv = new ContentValues();
                cv.put("groupid", mucid);
                cv.put("buddyid" , uid);
                cv.put("date", ts);
                cv.put("read", 0);
                cv.put("status", 1);
                cv.put("type", 14);
                cv.put("flag",0);
                mService.getAllTables().multiNotifyTable.insert(cv);
                mService.getAllTables().weiAddOnsTable.openThread(5);
                mService.sendBroadcast(new Intent("weiyouThreadsShow"));
                mService.getRefresher().sendStatus2TabView(23);
            }else{
                ContentValues cv = new ContentValues();
                cv.put("groupid", mucid);
                cv.put("buddyid" , uid);
                cv.put("date",  ts);
                cv.put("read", 0);
                cv.put("status", 1);
                cv.put("type", 14);
                // Flag 1 marks a notification stored for a group that has no local record yet,
                // unlike the flag 0 used in the branch above.
                cv.put("flag", 1);
                mService.getAllTables().multiNotifyTable.insert(cv);
                needupdate = true;
            }

            // Only whether a row exists matters here; the nick and remark columns selected are
            // never read.
            Cursor cur = mService.getAllTables().weiFavsTable.query(new String[]{"nick", "remark"},
                    "weiboid=?", new String[]{uid}, null);
            //如果本地找不到邀请人昵称信息，则存入该邀请人
            if (!cur.moveToFirst()) {
                ContentValues cv = new ContentValues();
                cv.put("accountid", -1);
                cv.put("nick", name);
                cv.put("weiboid", uid);
                // The stored value is the pinyin of getContactName with name and uid, followed by
                // the plain getContactName result computed without the uid.
                cv.put(
                        "pinyin",
                        HanziToPinyin.getInstance()
                        .getPinyin(TableCollection.getContactName("", name, uid))
                                + TableCollection.getContactName("", name, ""));
                cv.put("signature", "");
                cv.put("avatarurl", avatar);
                cv.put("avatarlocalfile","");
                cv.put("friend", 3);
                cv.put("verifiedtype", -1);
                mService.getAllTables().weiFavsTable.insert(cv);
            }
            cur.close();

            // The group-info request is only sent for groups not stored locally, and it is
            // launched before the transaction is marked successful.
            if(needupdate){
                ContentValues res = new ContentValues();
                res.put("MucId", mucid);
                res.put("ActionType", 156);
                res.put("SessionID", XmsConn.getSessionId(mService));
                mService.getConnectionController().launchUploader(res);
            }

            mService.getAllTables().db.setTransactionSuccessful();
        } catch (Throwable e) {
            MyLog.e(TAG, "run", e);
        }finally{
            // The inTransaction check avoids calling endTransaction when an exception was thrown
            // before beginTransaction ran, for example while the result values were being read.
            if ( mService.getAllTables().db.inTransaction() ) {
                mService.getAllTables().db.endTransaction();
            }
        }
    }

}
