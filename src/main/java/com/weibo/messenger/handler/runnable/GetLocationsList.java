/*
 * Parses a JSON result of nearby points of interest, upserts each one into the location list table
 * inside one database transaction, and broadcasts the outcome. run writes rows only when the
 * server code is 0. Its finally block ends any open transaction and sends an intent with the code
 * and the location ids in server order. The transaction is committed only if every entry parses
 * and is written; otherwise it rolls back and the broadcast still goes out.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetLocationsList extends UpdateRunnable implements Runnable
{
  private static final String TAG = "GetLocationsList";

  public GetLocationsList(int type, ContentValues res, Context ct)
  {
    super(ct, res);
  }

  public void run()
  {
    // -1 stays the broadcast code if parsing fails before the code is read, and locationArray
    // stays null unless the code is 0.
    int code = -1;
    String[] locationArray = (String[])null;
    // With no tables or database the method returns before the try, so no broadcast is sent at
    // all.
    if ((mService.getAllTables() == null) || (mService.getAllTables().db == null))
      return;
    try
    {
      String jsonStr = mResult.getAsString("JsonStringResult");
      JSONObject jsonobj = new JSONObject(jsonStr);
      code = StringUtil.getJsonInt(jsonobj, "code");
      MyLog.d("GetLocationsList", jsonStr);
      MyLog.d("GetLocationsList", "code:" + code);
      if (code == 0)
      {
        mService.getAllTables().db.beginTransaction();
        JSONArray poisJsonArray = StringUtil.getJsonArray(jsonobj, "pois");
        // The array is sized to the pois count; if an entry fails mid-loop, later slots stay null
        // in the broadcast while the writes are rolled back.
        locationArray = new String[poisJsonArray.length()];
        for (int i = 0; i < poisJsonArray.length(); i++)
        {
          JSONObject poiJsonObject = poisJsonArray.getJSONObject(i);
          String locationId = poiJsonObject.getString("poi_id");
          String title = poiJsonObject.getString("title");
          String distance = poiJsonObject.getString("distance");
          int type = poiJsonObject.getInt("poi_type");
          ContentValues cv = new ContentValues();
          cv.put("location", title);
          cv.put("distance", distance);
          cv.put("type", Integer.valueOf(type));
          // Upsert keyed by poi_id: an existing row gets title, distance and type updated, while a
          // new row also receives _id.
          if (mService.getAllTables().locationListTable.isLocationIdExist(locationId))
          {
            mService.getAllTables().locationListTable.update(cv, "_id=?", new String[] { locationId });
          }
          else
          {
            cv.put("_id", locationId);
            mService.getAllTables().locationListTable.insert(cv);
          }
          locationArray[i] = locationId;
        }
        mService.getAllTables().db.setTransactionSuccessful();
      }
    }
    catch (Exception e)
    {
      MyLog.e("GetLocationsList", "GetLocationsList - run():" + e.toString(), e);
    }
    finally
    {
      // A transaction is opened only when the code is 0, so this check avoids ending one that
      // never began.
      if (mService.getAllTables().db.inTransaction()) {
        mService.getAllTables().db.endTransaction();
      }
      Intent intent = new Intent("weiyouActionGetLocationList");
      intent.putExtra("code", code);
      intent.putExtra("location_list", locationArray);
      mService.sendBroadcast(intent);
    }
  }
}
