/*
 * Syncs the local background table with a background list returned by the server and broadcasts
 * whether the reply was handled. On code 0, run checks whether a row with _id 1 exists to set the
 * shared static flag, then asks isSha1Different whether any item's sha differs from the stored
 * one. Only in that case does it reset the table through resetAllBackgroundDefault and write every
 * item with parseBackgroundList, which updates or inserts. The static status is set by run and
 * cleared by parseBackgroundList on bad JSON, and is sent as UploadStatus in
 * weiyouActionBackgroundListGetStatus on every path.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundListGet extends UpdateRunnable implements Runnable {

    private static final String TAG = "BackgroundListGet";
    /**
     * status and flag are static, so all instances and calls share them. run resets status at its
     * start, but nothing here resets flag, so once a row with _id 1 has been seen, flag stays
     * true.
     */
    private static boolean status = false;
    private static boolean flag = false;

    protected BackgroundListGet(int cmdId, ContentValues values, Context ctx) {
        super(ctx, values);

    }

    public void run() {
        status = false;

        try {
            String jsonBack = mResult.getAsString("JsonStringResult");
            MyLog.d(TAG, jsonBack);
            JSONObject json = new JSONObject(jsonBack);
            int code = StringUtil.getJsonInt(json, "code");
            if (code == 0) {
                JSONArray RetsGet = StringUtil.getJsonArray(json, "rets");
                MyLog.d(TAG, "RetsGet " + RetsGet);
                MyLog.d(TAG, "RetsGet.length " + RetsGet.length());
                Cursor cur = mService.getAllTables().backgroundTable.query(
                        new String[]{"_id"}, "_id" + "=?",
                        new String[]{"1"}, null);
                MyLog.d(TAG, "cur(flag=1).getCount " + cur.getCount());
                if (cur.getCount() != 0) {
                    flag = true;
                }
                cur.close();
                // status turns true once the existence query succeeds, before any sha check or
                // write. Only a JSONException in parseBackgroundList clears it again; other
                // exceptions after this point leave it true.
                status = true;
                // An empty rets array makes this false, so nothing is rewritten and status stays
                // true.
                if (isSha1Different(RetsGet, mService)) {
                    MyLog.d(TAG, "refresh backgroud");
                    mService.getAllTables().resetAllBackgroundDefault();
                    for (int i = 0; i < RetsGet.length(); i++) {
                        JSONObject jsonItem = StringUtil.getJsonObject(RetsGet, i);
                        parseBackgroundList(flag, jsonItem, mService);
                    }
                }
            } else {
                MyLog.e(TAG, "Error: code!=0");
            }

        } catch (Exception e) {
            MyLog.e(TAG, "Error: Exception", e);
        } finally {
            Intent myIntent = new Intent("weiyouActionBackgroundListGetStatus");
            myIntent.putExtra("UploadStatus", status);
            mService.sendBroadcast(myIntent);
        }
    }

    /**
     * Returns true at the first item whose sha differs from the stored one; an id with no stored
     * row is compared against an empty oldSha. A JSONException returns false, which skips the
     * refresh in run.
     */
    public static boolean isSha1Different(JSONArray jsonArray, WeiyouService mService) {
        JSONObject jsonItem;
        String id, sha;
        boolean isDifferent = false;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonItem = StringUtil.getJsonObject(jsonArray, i);
                id = StringUtil.getJsonString(jsonItem, "id");
                sha = StringUtil.getJsonString(jsonItem, "sha");
                String oldSha = "";
                Cursor cur = mService.getAllTables().backgroundTable.query(
                        new String[]{"sha"}, "_id" + "=?",
                        new String[]{id}, null);
                if (cur.moveToFirst()) {
                    oldSha = cur.getString(0);
                }
                cur.close();
                if (!oldSha.equals(sha)) {
                    isDifferent = true;
                    return isDifferent;
                }
            }
        } catch (JSONException e) {
            MyLog.e(TAG, "Error:Exception", e);
            return isDifferent;
        }
        return isDifferent;
    }

    /**
     * With flag true it first tries an update by _id and falls back to an insert when no row
     * changed (ret 0); with flag false it inserts directly. Every written row gets flag 1. A
     * JSONException clears the shared status so the final broadcast reports false.
     */
    public static void parseBackgroundList(boolean flag, JSONObject jsonItem,
                                           WeiyouService mService) {
        try {
            int ret = 0;
            String id = StringUtil.getJsonString(jsonItem, "id");
            String sha = StringUtil.getJsonString(jsonItem, "sha");
            String thumburl = StringUtil.getJsonString(jsonItem, "thumburl");
            String fullurl = StringUtil.getJsonString(jsonItem, "fullurl");
            ContentValues cv = new ContentValues();
            cv.put("_id", id);
            cv.put("sha", sha);
            cv.put("thumb_url", thumburl);
            cv.put("full_url", fullurl);
            cv.put("flag", 1);
            MyLog.d(TAG, "id " + id + " url " + thumburl);
            if (flag) {
                MyLog.d(TAG, "Begin update db");
                ret = mService.getAllTables().backgroundTable.update(cv, "_id"
                        + "=?", new String[]{id});
            }
            if (!flag || ret == 0) {
                MyLog.d(TAG, "Begin insert db");
                mService.getAllTables().backgroundTable.insert(cv);
            }

        } catch (JSONException e) {
            status = false;
            MyLog.e(TAG, "Error:Exception", e);
        }
    }
}
