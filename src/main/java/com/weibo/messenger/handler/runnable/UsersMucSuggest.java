/*
 * Stores the user ids from a suggestion reply as one space-separated string in the first-login
 * preferences, under "UserFirstMucSuggest" plus the current weibo id. Nothing happens when the
 * service's tables or database are not ready, or when the reply's "code" is not "0". An empty
 * "user_list" stores an empty string, so the key is written on every reply whose code is "0".
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersMucSuggest extends UpdateRunnable implements Runnable
{
    private static final String TAG = "UsersMucSuggest";

    public UsersMucSuggest(int type, ContentValues result, Context service)
    {
        super(service, result);
    }

    public void run()
    {
        // Returns early, writing nothing, when the service has no tables or no database open.
        if (mService.getAllTables() == null || mService.getAllTables().db == null)
        {
            return;
        }
       
        try
        {
            String jsonStr = mResult.getAsString("JsonStringResult");

            JSONObject jsonobj = new JSONObject(jsonStr);
            String code = StringUtil.getJsonString(jsonobj, "code");
            
            // The code is compared as the string "0", not as a number.
            if (code.equals("0"))
            {
                JSONArray jsonFriends;

                jsonFriends = StringUtil.getJsonArray(jsonobj, "user_list");
                
                String userIds = "";
                
                if (jsonFriends.length() > 0)
                {                   
                    for (int i = 0; i < jsonFriends.length(); i++) 
                    {
                        JSONObject jsonfriend = jsonFriends.getJSONObject(i);
                        String uid = parseFriendId(jsonfriend, mService);                        
                        // Each id is followed by one space, so the ids "11" and "22" give "11 22
                        // ", with a trailing space.
                        userIds = userIds + uid +" ";
                    }
                    
                    MyLog.d(TAG, "users muc suggest num :" + jsonFriends.length());
                    
                    SharedPreferences prefs = mService.mFirstLogins;
                    prefs.edit().putString("UserFirstMucSuggest" + XmsConn.getWeiboId(mService), userIds).commit();  
                }
                else 
                {
                    SharedPreferences prefs = mService.mFirstLogins;
                    prefs.edit().putString("UserFirstMucSuggest" + XmsConn.getWeiboId(mService), userIds).commit();                    
                }                               
            }
        }
        catch (Exception e)
        {            
            MyLog.e(TAG, "UsersMucSuggest - run():"+e.toString(), e);
        }      
    }
    
    /**
     * Reads the "id" field of one user entry. Returns null when the entry is null or the read
     * fails; the exception is logged, not thrown.
     */
    private String parseFriendId(JSONObject jsonfriend, WeiyouService mService)
    {             
        String uid = null;
        try
        {
            if (jsonfriend != null)
            {                               
                uid = StringUtil.getJsonString(jsonfriend, "id");                
            } 
        }      
        catch (Exception e)
        {
            MyLog.e(TAG, "UsersMucSuggest- parseFriendInfo()", e);
        }
        
        return uid;
    }
}
