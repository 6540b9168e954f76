/*
 * Handles the server's answer to an invitation and does work only when the code is 0. On success,
 * if the group is stored locally, it broadcasts refreshes for the topic info and my-group state;
 * otherwise it queues a group-info request with action type 156. In both cases it adds the member
 * as a placeholder contact when no contact row has that weibo id, then refreshes the threads list
 * and tab view. The transaction is marked successful even for non-zero codes, which simply write
 * nothing. Errors are logged and swallowed.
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

public class GroupMemberInviteResponse extends UpdateRunnable implements Runnable{

    private static final String TAG = "GroupMemberApply";

    public GroupMemberInviteResponse(int cmd, ContentValues res, Context ct) {
        super( ct, res);
    }

    @Override
    public void run() {
        try {
            // getAsInteger returns an Integer, so a missing code throws when unboxed; that happens
            // inside the try, so it is logged and nothing else runs.
            int code = mResult.getAsInteger("code");
            String mucid = mResult.getAsString("MucId");
            String uid = mResult.getAsString("UserWeiboId");
            String name = mResult.getAsString("UserNick");
            String avatar = mResult.getAsString("UserAvatarId");
            mService.getAllTables().db.beginTransaction();
            if(code==0){
                boolean isMultiChatExist = mService.getAllTables().poiTopicMultiChatsTable.isMucidExist(mucid);
                boolean needupdate = false;
                if(isMultiChatExist){
                    mService.sendBroadcast(new Intent("weiyouActionTopicInfoRefresh"));
                    mService.sendBroadcast(new Intent("weiyouActionChangeMyGroupState"));
                }else{
                    needupdate = true;
                }

                // Tests whether the member already has a contact row keyed by weibo id; the
                // selected columns are not read.
                Cursor cur = mService.getAllTables().weiFavsTable.query(new String[]{"nick", "remark"},
                        "weiboid=?", new String[]{uid}, null);
                //如果本地找不到申请人昵称信息，则存入该申请人
                if (!cur.moveToFirst()) {
                    ContentValues cv = new ContentValues();
                    cv.put("accountid", -1);
                    cv.put("nick", name);
                    cv.put("weiboid", uid);
                    cv.put(
                            "pinyin",
                            HanziToPinyin.getInstance()
                            .getPinyin(TableCollection.getContactName("", name, uid))
                                    + TableCollection.getContactName("", name, ""));
                    cv.put("signature", "");
                    cv.put("avatarurl", avatar);
                    cv.put("avatarlocalfile","");
                    // These are the same fixed values the invite-by-member handler writes for a
                    // contact it has not seen before.
                    cv.put("friend", 3);
                    cv.put("verifiedtype", -1);
                    mService.getAllTables().weiFavsTable.insert(cv);
                }
                cur.close();

                // Set only when the group is absent locally, so groups that are already stored get
                // broadcasts instead of a fetch request.
                if(needupdate){
                    ContentValues res = new ContentValues();
                    res.put("MucId", mucid);
                    res.put("ActionType", 156);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    mService.getConnectionController().launchUploader(res);
                }
                mService.sendBroadcast(new Intent("weiyouThreadsShow"));
                mService.getRefresher().sendStatus2TabView(23);
            }

            mService.getAllTables().db.setTransactionSuccessful();
        } catch (Throwable e) {
            MyLog.e(TAG, "run", e);
        }finally{
            // The transaction ends only if it is still open, so a failure before beginTransaction
            // does not call endTransaction.
            if ( mService.getAllTables().db.inTransaction() ) {
                mService.getAllTables().db.endTransaction();
            }
        }
    }

}
