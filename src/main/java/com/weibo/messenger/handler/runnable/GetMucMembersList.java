/*
 * Stores a group chat's subject and member list from a server reply, then broadcasts the response
 * code. run upserts the group row by id and hands each member to parseMucListsInfo. That method
 * upserts the member into the favourites table and adds a member-to-group relation row if it is
 * absent, skipping the account's own uid. All of this runs in one transaction, committed only when
 * the code is "0" and the member loop finishes. Per-member failures are logged inside
 * parseMucListsInfo and do not stop the loop.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMucMembersList extends UpdateRunnable
  implements Runnable
{
  private static final String TAG = "GetMucMembersList";

  public GetMucMembersList(int type, ContentValues res, Context ct)
  {
    super(ct, res);
  }

  public void run()
  {
    // The code is kept as a string and converted with Integer.valueOf for the broadcast, so -1 is
    // reported when parsing fails before the code is read.
    String code = "-1";
    try
    {
      mService.getAllTables().db.beginTransaction();
      String jsonStr = mResult.getAsString("JsonStringResult");
      JSONObject jsonobj = new JSONObject(jsonStr);
      code = StringUtil.getJsonString(jsonobj, "code");
      if (code.equals("0"))
      {
        String subject = StringUtil.getJsonString(jsonobj, "subject");
        String muc_id = StringUtil.getJsonString(jsonobj, "id");
        ContentValues cv = new ContentValues();
        cv.put("_id", muc_id);
        cv.put("subject", subject);
        MyLog.d("GetMucMembersList", "muclist info " + subject);
        // pinyin is set only for a non-empty subject; otherwise an update leaves the existing
        // pinyin column untouched.
        if (!TextUtils.isEmpty(subject))
          cv.put("pinyin", new StringBuilder(String.valueOf(HanziToPinyin.getInstance().getPinyin(subject))).append(subject).toString());
        String whereClause = "_id=?";
        String[] whereArgs = { muc_id };
        // An update touching 0 rows means the group is new, so the same values, including _id, are
        // inserted.
        if (WeiyouService.mTabCollection.weiMultiChatsTable.update(cv, whereClause, whereArgs) == 0)
          WeiyouService.mTabCollection.weiMultiChatsTable.insert(cv);
        JSONArray jsonMucLists = StringUtil.getJsonArray(jsonobj, "members");
        for (int i = 0; i < jsonMucLists.length(); i++)
          parseMucListsInfo(jsonMucLists.getJSONObject(i), mService, muc_id);
        MyLog.d("GetMucMembersList", "handle multis num :" + jsonMucLists.length());
        mService.getAllTables().db.setTransactionSuccessful();
      }
    }
    catch (Exception e)
    {
      MyLog.e("GetMucMembersList", "GetMucMembersList - run():" + e.toString(), e);
    }
    finally
    {
      mService.getAllTables().db.endTransaction();
      Intent intent = new Intent("weiyouActionGetMucMembersList");
      intent.putExtra("RespCode", Integer.valueOf(code));
      mService.sendBroadcast(intent);
    }
  }

  private void parseMucListsInfo(JSONObject jsonObj, WeiyouService mService, String muc_id)
  {
    try
    {
      String uid = StringUtil.getJsonString(jsonObj, "uid");
      String name = StringUtil.getJsonString(jsonObj, "name");
      String avatar = StringUtil.getJsonString(jsonObj, "avatar");
      ContentValues cv = new ContentValues();
      // The member whose uid equals the account's own weibo id gets no contact or relation row.
      if (!XmsConn.getWeiboId(mService).equals(uid))
      {
        cv.put("weiboid", uid);
        cv.put("name", name);
        cv.put("nick", name);
        cv.put("avatarurl", avatar);
        String whereClause = "weiboid=?";
        String[] whereArgs = { uid };
        // An existing contact gets name, nick and avatar refreshed; only a newly inserted one is
        // given verifiedtype -1 and friend 3.
        if (WeiyouService.mTabCollection.weiFavsTable.update(cv, whereClause, whereArgs) == 0)
        {
          cv.put("verifiedtype", Integer.valueOf(-1));
          cv.put("friend", Integer.valueOf(3));
          WeiyouService.mTabCollection.weiFavsTable.insert(cv);
        }
        // cv is reused, so it is cleared first; the relation check and insert then see only
        // buddyid and chatsid.
        cv.clear();
        cv.put("buddyid", uid);
        cv.put("chatsid", muc_id);
        if (!WeiyouService.mTabCollection.weiBuddyMultiChatsRelationTable.isExists(cv))
          WeiyouService.mTabCollection.weiBuddyMultiChatsRelationTable.insert(cv);
      }
    }
    catch (Exception e)
    {
      MyLog.e("GetMucMembersList", "GetMucMembersList- parseMucListsInfo()", e);
    }
  }
}
