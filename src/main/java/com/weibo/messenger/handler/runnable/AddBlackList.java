/*
 * Applies the server's reply to a blacklist change and reports the outcome. On code 0 it writes an
 * isblack value into each of the nick-search, friend-assistant and favorites tables that hold the
 * user, copies the row into favorites when that table lacks it, and broadcasts
 * weiyouActionAddBlackList with StatusCode 0; a non-zero code or any exception broadcasts
 * StatusCode -1.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class AddBlackList extends UpdateRunnable implements Runnable {
    private static final String TAG = "AddBlackList";

    protected AddBlackList(int type, ContentValues res, Context ct) {
        super(ct, res);
    }

    public void run() {
        try {
            String jsonBack = mResult.getAsString("JsonStringResult");
            String blockUid = mResult.getAsString("UserWeiboId");
            // A missing is_black yields null; unboxing it at the branch below throws, and the
            // outer catch reports StatusCode -1.
            Boolean isBlack = mResult.getAsBoolean("is_black");
            JSONObject jobj = new JSONObject(jsonBack);
            int success = -1;
            int code = StringUtil.getJsonInt(jobj, "code");

            if (code == 0) {
                MyLog.d(TAG, "add  black success");
                success = 0;
                ContentValues cv = new ContentValues();
                // is_black false stores isblack 1, and true stores 0.
                if (!isBlack) {
                    cv.put("isblack", Integer.valueOf(1));
                } else {
                    cv.put("isblack", Integer.valueOf(0));
                }

                MyLog.d(TAG, "add blacklist ---- database change");

                int updateWeiNickNum = 0;
                int updateFriendAssistantNum = 0;
                int updateWeiFavsNum = 0;
                boolean isInsertWeiFavsNum = false;

                // Each table is updated only when it already holds the id; the returned row counts
                // choose the copy source below.
                if (mService.getAllTables().weiNickSearchTable.isWeiboIdExist(blockUid)) {
                    updateWeiNickNum = mService.getAllTables().weiNickSearchTable.update(cv, "weiboid=?",
                            new String[] { blockUid });
                }

                if (mService.getAllTables().friendAssistantTable.isWeiboIdExist(blockUid)) {
                    updateFriendAssistantNum = mService.getAllTables().friendAssistantTable.update(cv,
                            "weiboid=?", new String[] { blockUid });
                }

                if (mService.getAllTables().weiFavsTable.isWeiboIdExist(blockUid)) {
                    updateWeiFavsNum = mService.getAllTables().weiFavsTable.update(cv, "weiboid=?",
                            new String[] { blockUid });
                } else {
                    // When favorites has no row, it is copied from nicksearch if that table was
                    // updated, otherwise from friendassistant; if neither was updated nothing is
                    // inserted.
                    String tempTableName = null;
                    if (updateWeiNickNum > 0) {
                        tempTableName = "nicksearch";
                    } else if (updateFriendAssistantNum > 0) {
                        tempTableName = "friendassistant";
                    }
                    if (tempTableName != null) {
                        try {
                            mService.getAllTables().weiFavsTable.copyRowFromAnotherFavorites(blockUid,
                                    tempTableName);
                            isInsertWeiFavsNum = true;
                        } catch (SQLException e) {
                            MyLog.e(TAG, " insert weiFavsTable Failed", e);
                            isInsertWeiFavsNum = false;
                        }
                    }
                }
                MyLog.d(TAG, "Add Black : " + blockUid + " updateWeiFavsNum " + updateWeiFavsNum
                        + " updateWeiNickNum " + updateWeiNickNum + " updateFriendAssistantNum "
                        + updateFriendAssistantNum + " isInsertWeiFavsNum "
                        + isInsertWeiFavsNum);
                Intent myIntent = new Intent("weiyouActionAddBlackList");
                myIntent.putExtra("StatusCode", success);
                mService.sendBroadcast(myIntent);
            } else {
                // success is still -1 on this path.
                MyLog.e(TAG, "relation change false ---server error");
                Intent myIntent = new Intent("weiyouActionAddBlackList");
                myIntent.putExtra("StatusCode", success);
                mService.sendBroadcast(myIntent);
            }
        } catch (Exception e) {
            MyLog.e(TAG, "addblacklist run", e);
            int success = -1;
            Intent myIntent = new Intent("weiyouActionAddBlackList");
            myIntent.putExtra("StatusCode", success);
            mService.sendBroadcast(myIntent);
        }
    }
}
