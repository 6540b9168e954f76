/*
 * Merges a server reply about phone contacts into the favourites tables, from a weiyou list and a
 * weibo list whose entries each link a phone number to a uid. For every entry it first stamps the
 * uid onto the mobile-favourites row with that phone number. It then upserts a favourites row
 * keyed by uid, with name, nick and a pinyin sort key. All writes share one transaction, opened
 * before parsing and ended in finally, and committed only when the code string is "0" and both
 * arrays are processed. A broadcast then reports the response code.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMobileFavsList extends UpdateRunnable
  implements Runnable
{
  private static final String TAG = "GetMobileFavsList";

  protected GetMobileFavsList(int type, ContentValues res, Context ct)
  {
    super(ct, res);
  }

  public void run()
  {
    // 1 is reported unless the reply's code is "0"; the code becomes 0 before the loops run, so a
    // failure inside them still reports 0 while the writes roll back.
    int code = 1;
    try
    {
      mService.getAllTables().db.beginTransaction();
      String jsonStr = mResult.getAsString("JsonStringResult");
      JSONObject jsonobj = new JSONObject(jsonStr);
      String codeStr = StringUtil.getJsonString(jsonobj, "code");
      if (codeStr.equals("0"))
      {
        code = Integer.parseInt(codeStr);
        JSONArray weiyouArray = StringUtil.getJsonArray(jsonobj, "weiyou");
        int i =0;
        for (i = 0; i < weiyouArray.length(); i++)
        {
          JSONObject contactItem = weiyouArray.getJSONObject(i);
          String number = StringUtil.getJsonString(contactItem, "phone");
          String uid = StringUtil.getJsonString(contactItem, "uid");
          String name = StringUtil.getJsonString(contactItem, "name");
          // is_friend is inverted when stored: 0 becomes isfriend 1, and any other value becomes
          // 0.
          int isFav = StringUtil.getJsonInt(contactItem, "is_friend");
          ContentValues cv = new ContentValues();
          cv.put("weiboid", uid);
          // cv holds only weiboid at this point, so the mobile table update changes just that
          // column before the other fields are added for the favourites write.
          mService.getAllTables().weiMobileFavsTable.update(cv, "phoneno=?", new String[] { number });
          cv.put("isweibo", Integer.valueOf(0));
          if (isFav == 0)
            cv.put("isfriend", Integer.valueOf(1));
          else
            cv.put("isfriend", Integer.valueOf(0));
          cv.put("phoneno", number);
          cv.put("name", name);
          cv.put("nick", name);
          // The sort key is the pinyin of the name followed by the name itself, so a name N is
          // stored as pinyin(N) then N.
          cv.put("pinyin", new StringBuilder(String.valueOf(HanziToPinyin.getInstance().getPinyin(name))).append(name).toString());
          if (mService.getAllTables().weiFavsTable.isWeiboIdExist(uid))
            mService.getAllTables().weiFavsTable.update(cv, "weiboid=?", new String[] { uid });
          else
            mService.getAllTables().weiFavsTable.insert(cv);
        }
        JSONArray weiboArray = StringUtil.getJsonArray(jsonobj, "weibo");
        for (i = 0; i < weiboArray.length();i++)
        {
          JSONObject contactItem = weiboArray.getJSONObject(i);
          String number = StringUtil.getJsonString(contactItem, "phone");
          String uid = StringUtil.getJsonString(contactItem, "uid");
          String name = StringUtil.getJsonString(contactItem, "name");

          // Flag mapping: 1 and 2 are kept, 3 becomes 0, and anything else, including 0, becomes
          // 3.
          int relation = StringUtil.getJsonInt(contactItem, "flag");
          if (relation == 1)
            relation = 1;
          else if (relation == 2)
            relation = 2;
          else if (relation == 3)
            relation = 0;
          else
            relation = 3;
          ContentValues cv = new ContentValues();
          cv.put("weiboid", uid);
          mService.getAllTables().weiMobileFavsTable.update(cv, "phoneno=?", new String[] { number });
          cv.put("friend", Integer.valueOf(relation));
          cv.put("phoneno", number);
          cv.put("name", name);
          cv.put("nick", name);
          cv.put("pinyin", new StringBuilder(String.valueOf(HanziToPinyin.getInstance().getPinyin(name))).append(name).toString());
          // For an existing uid already marked weiyou, isweibo is left as it is; otherwise it is
          // set to 1. A new row gets isweibo 1 and isfriend 1.
          if (mService.getAllTables().weiFavsTable.isWeiboIdExist(uid))
          {
            if (mService.getAllTables().weiFavsTable.isWeiyou(uid))
              mService.getAllTables().weiFavsTable.update(cv, "weiboid=?", new String[] { uid });
            else
            {
              cv.put("isweibo", Integer.valueOf(1));
              mService.getAllTables().weiFavsTable.update(cv, "weiboid=?", new String[] { uid });
            }
          }
          else
          {
            cv.put("isweibo", Integer.valueOf(1));
            cv.put("isfriend", Integer.valueOf(1));
            mService.getAllTables().weiFavsTable.insert(cv);
          }
        }
        mService.getAllTables().db.setTransactionSuccessful();
      }
      MyLog.d("GetMobileFavsList", "Mobile update code: " + codeStr);
    }
    catch (Exception e)
    {
      MyLog.e("GetMobileFavsList", "Mobile update error " + e.toString());
    }
    finally
    {
      Intent intent = new Intent("weiyouActionMobileUpdateResult");
      intent.putExtra("RespCode", code);
      mService.sendBroadcast(intent);
      // The transaction opened at the start ends here after the broadcast; without
      // setTransactionSuccessful, every write from this run is rolled back.
      mService.getAllTables().db.endTransaction();
    }
  }
}
