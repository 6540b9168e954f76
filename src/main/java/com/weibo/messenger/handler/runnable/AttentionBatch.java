/*
 * Applies the server's answer to a batch relation change to the local favourites table and
 * broadcasts the outcome. run reads the requested ids from mResult, parses the JSON reply and
 * derives weiboidArray from the requested ids and the reply's fail_uids. When the reply code is 0
 * it builds one OR clause over those ids. It then moves matching rows with friend 3 to 2 and rows
 * with friend 1 to 0, and broadcasts weiyouActionAttentionBatch with StatusCode 0. A nonzero code
 * or any exception broadcasts StatusCode -1 instead. uid, originidArray, failidArray and
 * weiboidArray are overwritten on each run.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttentionBatch extends UpdateRunnable implements Runnable{
	
	private static final String TAG="AttentionBatch";
	public String uid;
	public int count;
	public int relation;
	public int fansCount;
	public int originCount;
	public int unknowCount;
	public String[] weiboidArray;
	public String[] originidArray;
    public String[] failidArray;

	
	/**
	 * cmdId is not kept; only ctx and values are passed to the UpdateRunnable constructor.
	 */
	protected AttentionBatch(int cmdId, Context ctx, ContentValues values) {
		super(ctx, values);
	}
	public void run()
	{
		try {
			String jsonBack = mResult.getAsString("JsonStringResult");
			MyLog.d(TAG, "jsonBack:"+jsonBack);
			// IdCount sizes the array and the keys UserWeiboId_0 up to UserWeiboId_{n-1} are read
			// in order, so with IdCount 3 the field uid ends holding UserWeiboId_2. A missing
			// IdCount makes the int unboxing throw, which leads to the -1 broadcast.
			originCount=mResult.getAsInteger("IdCount");
			originidArray=new String [originCount];
            for (int i = 0; i < originCount; i++) {
                uid = mResult.getAsString("UserWeiboId_" + i);
                originidArray[i] = uid;
            }
            JSONObject json = new JSONObject(jsonBack);
            int code = StringUtil.getJsonInt(json, "code");
            JSONArray myJsonArray = StringUtil.getJsonArray(json, "fail_uids");
            int failUidCount = myJsonArray.length();
            MyLog.d(TAG, "failUidCount:" + failUidCount);
            // With no failed ids, weiboidArray is the same array object as originidArray;
            // otherwise it is what StringUtil.subtract returns for the requested and failed ids.
            if (failUidCount != 0) {
                failidArray = new String[failUidCount];
                for (int i = 0; i < failUidCount; i++) {
                    JSONObject jsonFailUidObject = myJsonArray.getJSONObject(i);
                    // This local uid shadows the field, so the field keeps the last requested id
                    // rather than a failed one.
                    String uid = StringUtil.getJsonString(jsonFailUidObject, "id");
                    failidArray[i] = uid;
                }
                weiboidArray = StringUtil.subtract(this.originidArray, failidArray);
            } else {
                weiboidArray = originidArray;
            }
            if (code == 0) {
                MyLog.d(TAG, "relation change success");
                // The clause has the form (weiboid='a' OR weiboid='b') AND friend=?, with the ids
                // inlined and only the friend value bound, so the same string serves both queries
                // below with the arguments 3 and 1.
                StringBuffer whereClause = new StringBuffer();
                whereClause.append("(");
                for (int i = 0; i < weiboidArray.length; i++) {
                    if (i > 0) {
                        whereClause.append(" OR ");
                    }
                    // ids come from the server response, so they are quoted as SQL literals
                    whereClause.append("weiboid").append("=")
                            .append(DatabaseUtils.sqlEscapeString(String.valueOf(weiboidArray[i])));
                }
                MyLog.d(TAG,"weiboidArray.length:"+weiboidArray.length);
                whereClause.append(")").append(" AND ").append("friend").append("=?");
                Cursor curUnknow = mService.getAllTables().weiFavsTable.query(
                        new String[]{"friend", "weiboid"},
                        whereClause.toString(), new String[]{String.valueOf(3)}, null);
                MyLog.d(TAG, "curUnknow=" + curUnknow.getCount());
                MyLog.d(TAG,whereClause.toString());
                // The array is sized from the cursor count, so the do-while fills every slot
                // exactly once; on an empty cursor moveToFirst is false and the array keeps length
                // 0.
                String[] unknowWeiboidArray = new String[curUnknow.getCount()];
                if (curUnknow.moveToFirst()) {
                    String weiboid = "";
                    int i = 0;
                    do {
                        String columnName = "weiboid";
                        weiboid = StringUtil.parseNull(curUnknow.getString(curUnknow.getColumnIndex(columnName)));
                        unknowWeiboidArray[i] = weiboid;
                        i++;
                    } while (curUnknow.moveToNext());
                }
                curUnknow.close();
                MyLog.d(TAG,"unknowWeiboidArray.length:"+unknowWeiboidArray.length);
                // One weiboid=? placeholder is added per collected id, so the placeholder count
                // always equals the length of unknowWeiboidArray passed as bindings; this update
                // matches by weiboid alone, not by friend.
                StringBuffer whereUnknowClause = new StringBuffer();
                int i = 0;
                for (i = 0; i < unknowWeiboidArray.length; i++) {
                    if (i > 0) {
                        whereUnknowClause.append(" OR ");
                    }
                    whereUnknowClause.append("weiboid").append("=?");
                }
                // The guard avoids calling update with an empty clause and no bindings when no row
                // had friend 3.
                if (unknowWeiboidArray.length != 0) {
                    ContentValues cvFollow = new ContentValues();
                    cvFollow.put("friend", 2);
                    mService.getAllTables().weiFavsTable.update(cvFollow,
                            whereUnknowClause.toString(), unknowWeiboidArray);
                }
                // The second pass reuses whereClause with friend 1. Rows just set to 2 match
                // neither 3 nor 1, so the two passes touch separate rows: ids stored with friend 3
                // and 1 end as 2 and 0.
                Cursor curFans = mService.getAllTables().weiFavsTable.query(
                        new String[]{"friend", "weiboid"},
                        whereClause.toString(), new String[]{String.valueOf(1)}, null);
                MyLog.d(TAG, whereClause.toString());
                MyLog.d(TAG, "curFans=" + curFans.getCount());
                String[] fansWeiboidArray = new String[curFans.getCount()];
                if (curFans.moveToFirst()) {
                    String weiboid = "";
                    i = 0;
                    do {
                        String columnName = "weiboid";
                        weiboid = StringUtil.parseNull(curFans.getString(curFans.getColumnIndex(columnName)));
                        fansWeiboidArray[i] = weiboid;
                        i++;
                    } while (curFans.moveToNext());
                }
                MyLog.d(TAG,"fansWeiboidArray.length:"+fansWeiboidArray.length);
                curFans.close();
                StringBuffer whereFansClause = new StringBuffer();
                i = 0;
                for (i = 0; i < fansWeiboidArray.length; i++) {
                    if (i > 0) {
                        whereFansClause.append(" OR ");
                    }
                    whereFansClause.append("weiboid").append("=?");
                }
                if (fansWeiboidArray.length != 0) {
                    ContentValues cvFriend = new ContentValues();
                    cvFriend.put("friend", 0);
                    mService.getAllTables().weiFavsTable.update(cvFriend,
                            whereFansClause.toString(), fansWeiboidArray);
                }
                // StatusCode 0 is sent only after both updates and carries no count of changed or
                // failed ids.
                int success = 0;
                Intent myIntent = new Intent("weiyouActionAttentionBatch");
                myIntent.putExtra("StatusCode", success);
                mService.sendBroadcast(myIntent);
            } else {
                MyLog.d(TAG, "relation change false ---server error");
                int success = -1;
                Intent myIntent = new Intent("weiyouActionAttentionBatch");
                myIntent.putExtra("StatusCode", success);
                mService.sendBroadcast(myIntent);
            }
        } catch (Exception e) {
	      MyLog.e(TAG, "changerelation run", e);
	      int success = -1;
	      Intent myIntent = new Intent("weiyouActionAttentionBatch");
	      myIntent.putExtra("StatusCode", success);
	      mService.sendBroadcast(myIntent);
	    }		
	}

}
