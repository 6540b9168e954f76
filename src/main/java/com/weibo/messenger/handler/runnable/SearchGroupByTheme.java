/*
 * Stores the results of a group search by theme. run() opens one transaction, calls needClear() on
 * the group search list, checks the reply code and passes each entry of the groups array to
 * parseUserInfo. It commits only when every item was processed without an exception. For each
 * group, parseUserInfo writes to three tables: the group id into the search list, the group
 * details into poiTopicMultiChatsTable keyed by _id, and the place name, distance and place type
 * into locationListTable keyed by poi_id. The finally block broadcasts
 * weiyouActionSearchGroupFinish with the code and ends the transaction.
 */
package com.weibo.messenger.handler.runnable;

import android.annotation.SuppressLint;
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

public class SearchGroupByTheme extends UpdateRunnable implements Runnable {

    private static final String TAG = "SearchGroupByTheme";

    public SearchGroupByTheme(int cmd, ContentValues res, Context ct) {
        super(ct, res);
    }

    @Override
    public void run() {

        int code = 0;
        try {

            mService.getAllTables().db.beginTransaction();
            String jsonStr = mResult.getAsString("JsonStringResult");
            mService.getAllTables().groupSearchListTable.needClear();
            JSONObject jsonobj = new JSONObject(jsonStr);
            // The raw reply is logged before its code is checked, so it also appears for failed
            // replies.
            MyLog.d(TAG, jsonStr);
            code = StringUtil.getJsonInt(jsonobj, "code");
            if (code != 0) {
                return;
            }
            JSONArray userArray = StringUtil.getJsonArray(jsonobj, "groups");
            for (int i = 0; i < userArray.length(); i++) {
                JSONObject jsonuser = userArray.getJSONObject(i);
                parseUserInfo(jsonuser);
            }

            mService.getAllTables().db.setTransactionSuccessful();
        }

        catch (Exception e) {
            MyLog.e(TAG, "GetSearchGroupList " + e.toString(), e);
            // -2 reports a local exception. Anything written before it is rolled back by
            // endTransaction, because the transaction was never marked successful.
            code = -2;
        }

        finally {

            mService.sendBroadcast(
                    new Intent("weiyouActionSearchGroupFinish").putExtra("RespCode", code));
            MyLog.d(TAG, "SearchGroupList finish");
            mService.getAllTables().db.endTransaction();
        }

    }

    @SuppressLint("ParserError")
    private void parseUserInfo(JSONObject jsonItem) {
        try {

            if (jsonItem == null) {
                MyLog.d(TAG, "jsonItem == null");
            } else {
                String pid = StringUtil.getJsonString(jsonItem, "poi_id");
                String ptitle = StringUtil.getJsonString(jsonItem, "title");
                int id = StringUtil
                        .getJsonInt(jsonItem, "id");

                String subject = StringUtil.getJsonString(jsonItem, "subject");
                String description = StringUtil.getJsonString(jsonItem, "description");

                int poi_type = StringUtil
                        .getJsonInt(jsonItem, "poi_type");
                int state = StringUtil.getJsonInt(jsonItem, "state");

                int maxCount = StringUtil
                        .getJsonInt(jsonItem, "max_member_count");
                long poigroupid = StringUtil.getJsonLong(jsonItem,
                        "poi_group_id");

                int type = StringUtil.getJsonInt(jsonItem, "type");

                int count = StringUtil
                        .getJsonInt(jsonItem, "count");

                int distance = StringUtil.getJsonInt(jsonItem, "distance");

                String avatar = StringUtil
                        .getJsonString(jsonItem, "avatar");

                // The search-list row holds only the group id. The details go to
                // poiTopicMultiChatsTable under the same value as _id.
                ContentValues cv = new ContentValues();
                cv.put("groupid", id);
                WeiyouService.mTabCollection.groupSearchListTable.insert(cv);

                // cv is replaced rather than reused, so the groupid entry does not end up in the
                // detail row.
                cv = new ContentValues();
                cv.put("location_id", pid);
                cv.put("subject", subject);
                cv.put("signature", description);
                cv.put("type", type);
                cv.put("state", state);
                cv.put("poigroupid", poigroupid);
                cv.put("member_count", count);
                cv.put("max_member_count", maxCount);
                cv.put("avatarurl", avatar);

                // cv2 holds the place data. Its type is poi_type, whereas the group row's type is
                // the group type.
                ContentValues cv2 = new ContentValues();
                cv2.put("location", ptitle);
                cv2.put("distance", distance);
                cv2.put("type", poi_type);

                // update the group row if it exists, insert it otherwise
                Cursor cur = mService.getAllTables().poiTopicMultiChatsTable.query(
                        new String[] {
                            "_id"
                        }, "_id=?", new String[] {
                            String.valueOf(id)
                        }, null);
                if (cur.moveToFirst()) {
                    WeiyouService.mTabCollection.poiTopicMultiChatsTable.update(cv, "_id=?",
                            new String[] {
                                String.valueOf(id)
                            });
                } else {
                    // _id is added only on the insert path; on the update path it is already the
                    // selection key.
                    cv.put("_id", id);
                    WeiyouService.mTabCollection.poiTopicMultiChatsTable.insert(cv);
                }
                // Closing here releases the first cursor before cur is reassigned to the location
                // query below.
                cur.close();
                
                // Groups whose poi_id is null or empty get no location row. Otherwise the same
                // query-then-update-or-insert is applied to locationListTable, keyed by poi_id.
                if(pid!=null&&!pid.equals("")){
                    cur = mService.getAllTables().locationListTable.query(new String[] {
                                "_id"
                            }, "_id=?", new String[] {
                                pid
                            }, null);
                    if (cur.moveToFirst()) {
                        WeiyouService.mTabCollection.locationListTable.update(cv2, "_id=?", new String[] {
                                pid
                            });
                    }else{
                        cv2.put("_id", pid);
                        WeiyouService.mTabCollection.locationListTable.insert(cv2);
                    }
                    cur.close();
                }
            }

        }

        catch (JSONException e) {
            MyLog.e(TAG, "SearchGroupList - parseUserInfo()", e);
        }
    }

}
