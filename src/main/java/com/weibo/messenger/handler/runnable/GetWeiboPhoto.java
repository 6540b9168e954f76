/*
 * Stores one page of a user's photo list and broadcasts the URLs to listeners. run reads the user
 * id, page number and JSON response from mResult. Page 1 deletes that user's stored photos and
 * empties the URL lists. Each item of "struct" is then inserted as a row, and its thumbnail and
 * full URL are appended to the lists. The finish broadcast carries the response code, this page's
 * item count and the lists accumulated so far in this instance.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetWeiboPhoto extends UpdateRunnable implements Runnable {
	static final private String TAG = "GetWeiboPhoto";

	protected GetWeiboPhoto(int mCallbackType, ContentValues result, Context ct) {
		super(ct, result);

	}
	/**
	 * Holds the number of items in the most recent page only, not a running total.
	 */
	private int count = 0;
	/**
	 * Parallel lists in which index i of both refers to the same photo. They grow across pages and
	 * are reset on page 1.
	 */
	private ArrayList<String> mThumbArray = new ArrayList<String>();
	private ArrayList<String> mLargerArray = new ArrayList<String>();
    public void run(){
    	try{
    		String weiboid = mResult.getAsString("UserWeiboId2");
    		// getAsInteger returns null for a missing key, and unboxing it into int then throws
    		// into the catch.
    		int page = mResult.getAsInteger("Count");
    		String jsonBack = mResult.getAsString("JsonStringResult");
    		MyLog.d(TAG, jsonBack);
    		MyLog.d(TAG, "mpage" + page);
    		ContentValues cv = new ContentValues();
    		JSONObject json = new JSONObject(jsonBack);
    		if(page == 1)
    		{
    			WeiyouService.mTabCollection.deleteWeiboPhoto(weiboid);
                mThumbArray.clear();
                mLargerArray.clear();
    		}
    		int code = StringUtil.getJsonInt(json, "code");
    		if(code == 0)
    		{
    			JSONArray photosArray = StringUtil.getJsonArray(json, "struct");
    			count =  photosArray.length();
    			JSONObject photoJson = null;
    			for(int i = 0 ;i < photosArray.length() ; i++)
    			{
    				// One ContentValues is reused for every row, and clearing it keeps the
    				// previous photo's fields out of this one.
    				cv.clear();
    				photoJson = photosArray.getJSONObject(i);
    				// getString throws if either URL is missing, which ends the loop; rows
    				// inserted before that point stay in the table.
    				String thumb = photoJson.getString("thumb_url");
    				String larger = photoJson.getString("url");
    				cv.put("weiboid", weiboid);
    				cv.put("avatarurl", larger);
    				cv.put("thumb_url", thumb);
    				mThumbArray.add(thumb);
    				mLargerArray.add(larger);
                    mService.getAllTables().photoWeiboTable.insert(cv);
    			}
    			MyLog.d(TAG, "GetWeiboPush success!");
    		}
    		else 	MyLog.e(TAG, "GetWeiboPushError1");
    		
    		Intent intent = new Intent("weiyouActionGetPhotoFinish");
    		intent.putExtra("code", code);
    		intent.putExtra("Count", count);
	        intent.putExtra("ImageThumbUrls", mThumbArray);
	        MyLog.d(TAG, "mThumbArray" + mThumbArray.size());
	        intent.putExtra("ImageUrls", mLargerArray);
	        mService.sendBroadcast(intent);
    	}catch(Exception e)
    	{
    		// On any exception the finish action is still broadcast, without the URL lists, so a
    		// listener waiting for it is notified.
    		Intent intent = new Intent("weiyouActionGetPhotoFinish");
    		intent.putExtra("code", 0);
    		intent.putExtra("Count", count);
	        mService.sendBroadcast(intent);
    		MyLog.e(TAG, "GetWeiboPushError2", e);
    	}
    }
}
