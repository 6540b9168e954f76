/*
 * Applies a list of group chat statuses from the server inside one transaction. Each status is
 * parsed by the shared jsonParser and marked read. If the group is not yet known locally, the
 * status is used to create it. Its newest message, if any, is stored through
 * GetOfflineMsg.parseMucMessage with read state DBConst.READ. A thread-list refresh broadcast is
 * sent when at least one status arrived.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.table.DBConst;
import com.weibo.messenger.utils.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMucList extends UpdateRunnable
  implements Runnable
{
  private static final String TAG = "GetMucList";
  /**
   * Passed to parseMucMessage, which adds the id of any group not stored locally, each id at most
   * once.
   */
  private ArrayList<String> mMissingMucArray = new ArrayList();

  public GetMucList(int type, ContentValues res, Context ct)
  {
    super(ct, res);
  }

  public void run()
  {
    try
    {
      if ((mService.getAllTables() == null) || (mService.getAllTables().db == null))
        return;
      String jsonstr = mResult.getAsString("JsonStringResult");
      JSONObject json = new JSONObject(jsonstr);
      JSONArray muclist = StringUtil.getJsonArray(json, "muc_status");
      mService.getAllTables().db.beginTransaction();
      for (int i = 0; i < muclist.length(); i++)
        parseAndHandleMucStatus(muclist.getJSONObject(i));
      MyLog.d("GetMucList", "GetMucList - run(): get muc list number " + muclist.length());
      // This is sent before setTransactionSuccessful, so the refresh intent leaves while the
      // writes are still uncommitted.
      if (muclist.length() > 0)
      {
        Intent intent = new Intent("weiyouThreadsShow");
        mService.sendBroadcast(intent);
      }
      mService.getAllTables().db.setTransactionSuccessful();
    }
    catch (Throwable t)
    {
      MyLog.e("GetMucList", "GetMucList - run()", t);
    }
    finally
    {
      // Null checks are repeated because finally also runs after the early return for missing
      // tables.
      if ((mService.getAllTables() != null) && (mService.getAllTables().db != null)
        && mService.getAllTables().db.inTransaction())
        mService.getAllTables().db.endTransaction();
    }
  }

  private void parseAndHandleMucStatus(JSONObject mucmsg)
    throws JSONException
  {
    ContentValues res = mService.jsonParser.parse(mucmsg, 69);
    res.put("SmsRead", Integer.valueOf(DBConst.READ));
    long mucid = res.getAsLong("MucId").longValue();
    boolean isMultiChatExist = mService.getAllTables().isMultiChatExist(Long.toString(mucid));
    if (!isMultiChatExist)
      MucCreateInvite.handleMucCreateInvite(res, mService);
    // recent_muc_msg is a JSON array string; only element 0 is stored, as command 132.
    String recentMsg = res.getAsString("recent_muc_msg");
    JSONArray msgArr = new JSONArray(recentMsg);
    if (msgArr.length() > 0)
      GetOfflineMsg.parseMucMessage(msgArr.getJSONObject(0), 132, mService, mMissingMucArray, DBConst.READ);
  }
}
