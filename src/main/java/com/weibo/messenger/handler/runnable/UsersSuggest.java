/*
 * Rebuilds the nick search table from a suggestion reply and merges each suggested user into the
 * favorites table. After checking "code", run() handles a non-empty "user_list" inside one
 * transaction. It clears the search table, calls parseFriendInfo for each entry, sets the
 * "UserFirstSuggest" flag for the current weibo id to true and broadcasts
 * "weiyouActionSearchNickRefresh". An empty list sets the flag to false and leaves the table
 * untouched. parseFriendInfo writes the favorites row first and then the search row, reusing the
 * same ContentValues.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersSuggest extends UpdateRunnable implements Runnable
{
    private static final String TAG = "UsersSuggest";

    public UsersSuggest(int type, ContentValues result, Context service)
    {
        super(service, result);
    }

    public void run()
    {
        // Returns early when the tables or the database are unavailable; the finally block below
        // reads them.
        if (mService.getAllTables() == null || mService.getAllTables().db == null)
        {
            return;
        }
       
        try
        {
            String jsonStr = mResult.getAsString("JsonStringResult");

            JSONObject jsonobj = new JSONObject(jsonStr);
            String code = StringUtil.getJsonString(jsonobj, "code");
            
            if (code.equals("0"))
            {
                JSONArray jsonFriends;

                jsonFriends = StringUtil.getJsonArray(jsonobj, "user_list");
                if (jsonFriends.length() > 0)
                {
                    // A transaction starts only for a non-empty list. The finally block ends it
                    // only when one is open, so paths that never begin one skip endTransaction.
                    mService.getAllTables().db.beginTransaction();                   
                    // Every row is deleted before the inserts, so once committed the search table
                    // holds only this reply's users.
                    mService.getAllTables().weiNickSearchTable.delete(null, (String[])null);                
                    
                    for (int i = 0; i < jsonFriends.length(); i++) 
                    {
                        JSONObject jsonfriend = jsonFriends.getJSONObject(i);
                        parseFriendInfo(jsonfriend, mService);                        
                    }
                    
                    MyLog.d(TAG, "handle friends num :" + jsonFriends.length());

                    // parseFriendInfo catches its own failures for each entry, so one bad entry
                    // does not stop the commit of the others.
                    mService.getAllTables().db.setTransactionSuccessful();
                    
                    SharedPreferences prefs = mService.mFirstLogins;
                    prefs.edit().putBoolean("UserFirstSuggest" + XmsConn.getWeiboId(mService), true).commit();                    
                    mService.sendBroadcast(new Intent("weiyouActionSearchNickRefresh"));
                }
                else 
                {
                    SharedPreferences prefs = mService.mFirstLogins;
                    prefs.edit().putBoolean("UserFirstSuggest" + XmsConn.getWeiboId(mService), false).commit();                    
                }                               
            }
        }
        catch (Exception e)
        {            
            MyLog.e(TAG, "UsersSuggest - run():"+e.toString(), e);
        }
        finally 
        {
            if (mService.getAllTables().db.inTransaction())
            {
                mService.getAllTables().db.endTransaction();
            }             
        }
    }
   
    /**
     * Builds values for weiboid, avatarurl, nick and name, then updates the matching favorites
     * row. If no row matches, it inserts one with verifiedtype -1, friend 3 and the pinyin. It
     * requests an avatar download when the stored URL differs, then updates or inserts the search
     * row with the same values plus the pinyin.
     */
    private void parseFriendInfo(JSONObject jsonfriend, WeiyouService mService)
    {        
        if (jsonfriend != null)
        {
            try            
            {
                String uid = StringUtil.getJsonString(jsonfriend, "id");                
                String avatarurl = StringUtil.getJsonString(jsonfriend, "avatar");
                String name = StringUtil.getJsonString(jsonfriend, "name");                               
                // The pinyin column holds the pinyin of the name followed by the name itself.
                String firstChar = HanziToPinyin.getInstance().getPinyin(name);
                firstChar = firstChar + name;
                                
                String selection = "weiboid=?";
                String[] selectionArgs = new String[]{uid};
                
                ContentValues cv = new ContentValues();
                cv.put("weiboid", uid); 
                cv.put("avatarurl", avatarurl);
                cv.put("nick", name);              
                cv.put("name", name);
                
                boolean avatarNeedUpdate = false;
                // Uses the static table collection rather than getAllTables(). Only an existing
                // row can set the download flag, so a newly inserted user triggers no download.
                Cursor cur = WeiyouService.mTabCollection.weiFavsTable.query(new String[]{"avatarurl"}, selection, selectionArgs, null);
                if (cur.moveToFirst())
                {
                    String oldUrl = StringUtil.parseNull(cur.getString(0));
                    // A differing stored URL adds flag 0 to the favorites update and marks the
                    // avatar for download.
                    if (!oldUrl.equals(avatarurl))
                    {
                        avatarNeedUpdate = true;
                        cv.put("flag", 0);
                    }
                }
                cur.close();
                
                int update_count = WeiyouService.mTabCollection.weiFavsTable.update(cv, selection, selectionArgs);
                // An update count of 0 means no row matched, and only then is a row inserted.
                if (update_count == 0)
                {
                    cv.put("verifiedtype", -1);
                    cv.put("friend", 3);
                    cv.put("pinyin", firstChar);
                    WeiyouService.mTabCollection.weiFavsTable.insert(cv);                                                               
                }
                else
                {
                    // The favorites update has already run, so these values only reach the
                    // search-table write below.
                    cv.put("verifiedtype", -1);
                    cv.put("friend", 3);
                }
                
                if (avatarNeedUpdate)
                {
                    // trigger downloader service
                    UIUtil.notifyBackgroundDownloadAvatar(mService, uid, "50");
                }
                // Added here so the search row always gets the pinyin, even when the favorites row
                // was updated without it.
                cv.put("pinyin", firstChar);
                if (mService.getAllTables().weiNickSearchTable.isWeiboIdExist(uid))
                {
                    mService.getAllTables().weiNickSearchTable.update(cv, "weiboid=?", new String[]{uid});
                }
                else 
                {
                    mService.getAllTables().weiNickSearchTable.insert(cv);
                }                              
                
                MyLog.d(TAG, "parseFriendInfo :"+ uid +" nick " + name + " update " + update_count + " avatarneedupdate " +avatarNeedUpdate);                                
            }
            catch (Exception e)
            {
                MyLog.e(TAG, "UsersSuggest- parseFriendInfo()", e);
            }
        }
    }
}
