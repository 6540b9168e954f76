/*
 * Handles a server reply that carries share text templates. It parses the JSON held in mResult. On
 * code 0 it records the current time as the last template update, then stores the zh_CN text from
 * documents.share_group_to_weibo and its doc_version, but only when that version is newer than the
 * stored one.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public  class WeiboTextTemplates extends UpdateRunnable implements Runnable
{
    private static final String TAG="WeiboTextTemplates";
	public 	WeiboTextTemplates(int what, ContentValues result, Context context)
	{
		super(context,result);
	}
	
	public void run()
	{
		try
		{
			String jsonBack=mResult.getAsString("JsonStringResult");
			MyLog.d(TAG,jsonBack);
			JSONObject json=new JSONObject(jsonBack);
			// Code 0 is the only success case; any other code logs Error1 and leaves the update
			// time and the template untouched.
			if(StringUtil.getJsonInt(json, "code")==0)
			{
			    //reset the last update template time
			    mService.mRunnings
                .edit()
                .putLong(
                        "last_templates_update_time",
                        System.currentTimeMillis())
                .commit();
			    int docVersion=StringUtil.getJsonInt(json, "doc_version");
			    SharedPreferences mRunnings=mService.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
			    // With no stored version the check compares against 0, so a doc_version of 3 is
			    // saved on first sight and a later reply with 3 again is skipped.
			    if(mRunnings.getInt("weibo_text_template_version" , 0) < docVersion)
			    {
			        JSONObject documents=json.getJSONObject("documents");
			        JSONObject semantics=documents.getJSONObject("share_group_to_weibo");
			        String newTextTemplates=StringUtil.getJsonString(semantics, "zh_CN");
			        // An empty template leaves the stored version unchanged, so a later reply with
			        // the same version tries again.
			        if(!TextUtils.isEmpty(newTextTemplates))
			        {
    	                mRunnings
    	                .edit()
    	                .putString(
    	                        "weibo_text_template",
    	                        newTextTemplates)
    	                .commit();
                        mRunnings
                        .edit()
                        .putInt(
                                "weibo_text_template_version",
                                docVersion)
                        .commit();
			        }
			    }
			}
			else
			{
				MyLog.e(TAG,"Error1");
			}
		}
		catch(Exception e)
		{
			// A missing documents or share_group_to_weibo object makes getJSONObject throw, which
			// lands here without storing anything.
			MyLog.e(TAG,"Error2",e);
		}
	}
}
