/*
 * Parses the JSON response under "JsonStringResult" and only logs whether its "code" is 0; it
 * writes no data and sends no broadcast.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class GetWeiboPush extends UpdateRunnable implements Runnable {
	static final private String TAG = "GetWeiboPush";

	protected GetWeiboPush(int mCallbackType, ContentValues result, Context ct) {
		super(ct, result);

	}

    public void run(){
    	try{
    		String jsonBack = mResult.getAsString("JsonStringResult");
    		MyLog.d(TAG, jsonBack);
    		JSONObject json = new JSONObject(jsonBack);
    		int code = StringUtil.getJsonInt(json, "code");
    		if(code == 0)
    		{
    			MyLog.d(TAG, "GetWeiboPush success!");
    		}
    		else 	MyLog.e(TAG, "GetWeiboPushError1");
    	}catch(Exception e)
    	{
    		// Malformed or missing JSON ends up here and is logged, so run never throws.
    		MyLog.e(TAG, "GetWeiboPushError2", e);
    	}
    }
}
