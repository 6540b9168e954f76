/*
 * Stores the results of a nickname user search. run() opens a transaction and calls needClear() on
 * the nick-search table. If the reply code is 0, it turns each entry of the users array into a row
 * through parseUserInfo and then commits. The finally block broadcasts
 * weiyouActionSearchNickFinish with the code (0, the server's nonzero code, or -2 after an
 * exception) and then ends the transaction, which rolls back unless it was marked successful.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFavsByNick extends UpdateRunnable implements Runnable {
    private static final String TAG = "SearchFavsByNick";

    public SearchFavsByNick(int cmd, ContentValues res, Context ct) {
        super(ct, res);
    }

    @Override
    public void run() {

        int code = 0;
        try {

            mService.getAllTables().db.beginTransaction();
            String jsonStr = mResult.getAsString("JsonStringResult");
            mService.getAllTables().weiNickSearchTable.needClear();
            JSONObject jsonobj = new JSONObject(jsonStr);
            code = StringUtil.getJsonInt(jsonobj, "code");
            // A nonzero server code skips parsing. The broadcast carries that code and the
            // transaction is not committed.
            if (code != 0) {
                return;
            }
            JSONArray userArray = StringUtil.getJsonArray(jsonobj, "users");
            // An element that is not a JSON object makes getJSONObject throw, which aborts the
            // whole batch: code becomes -2 and nothing is committed.
            for (int i = 0; i < userArray.length(); i++) {
                JSONObject jsonuser = userArray.getJSONObject(i);
                parseUserInfo(jsonuser);
            }

            mService.getAllTables().db.setTransactionSuccessful();
        }

        catch (Exception e) {
            MyLog.e(TAG, "GetWeiboFavsList " + e.toString(), e);
            code = -2;
        }

        finally {

            mService.sendBroadcast(
                    new Intent("weiyouActionSearchNickFinish").putExtra("RespCode", code));
            MyLog.d(TAG, "SearchFavsByNick finish");

            mService.getAllTables().db.endTransaction();
        }

    }

    /**
     * Turns one user object into a nick-search row. A JSONException is logged and skips only this
     * user, because the insert is the last step. Other exception types propagate to run()'s catch
     * and abort the batch.
     */
    private void parseUserInfo(JSONObject jsonItem) {
        try {

            String id;
            String avatar, name, nick;
            int gender, friend, isfriend, isweibo;
            int verifiedtype;
            if (jsonItem != null) {
                id = StringUtil.getJsonString(jsonItem, "id");
                avatar = StringUtil.getJsonString(jsonItem, "avatar_large");
                name = StringUtil.getJsonString(jsonItem, "name");
                // nick is stored as a copy of name; no separate nick field is read.
                nick = name;
                String g = StringUtil.getJsonString(jsonItem, "gender");
                // Example: "m" gives 2, while "f" or any other value gives 1.
                if (g.equals("m")) {
                    gender = 2;
                } else {
                    gender = 1;
                }
                boolean follow_me = StringUtil.getJsonBoolean(jsonItem, "follow_me");
                boolean following = StringUtil.getJsonBoolean(jsonItem, "following");
                friend = UIUtil.getRelation(following, follow_me);
                // Both flags are inverted: is_friend true stores 0 and false stores 1, and
                // is_weiyou is mapped the same way.
                isfriend = StringUtil.getJsonBoolean(jsonItem, "is_friend") ? 0 : 1;
                isweibo = StringUtil.getJsonBoolean(jsonItem, "is_weiyou") ? 0 : 1;

                verifiedtype = StringUtil.getJsonInt(jsonItem, "verified_type");

                ContentValues cv = new ContentValues();

                cv.put("weiboid", id);
                cv.put("avatarurl", avatar);
                cv.put("name", name);
                cv.put("nick", nick);
                cv.put("gender", gender);
                cv.put("friend", friend);
                cv.put("isfriend", isfriend);
                cv.put("isweibo", isweibo);

                cv.put("verifiedtype", verifiedtype);
                WeiyouService.mTabCollection.weiNickSearchTable.insert(cv);

            }

        }

        catch (JSONException e) {
            MyLog.e(TAG, "SearchFavsByNick - parseUserInfo()", e);
        }
    }

}
