/*
 * Reads the server and API host addresses from a query result and installs them; a non-empty value
 * replaces the current host, and an empty one leaves it alone. If reading fails, both hosts are
 * reset to stored defaults. A broadcast with ActionType 52 follows in every case.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.utils.Key;

import org.json.JSONObject;

public class QueryEntrance extends UpdateRunnable implements Runnable{

	private static final String TAG = "QueryEntrance";
	public QueryEntrance(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run(){
		
		try {
			String jsonstr = mResult.getAsString("JsonStringResult");
			
			
			JSONObject jsobj = new JSONObject(jsonstr);
			
			
			// Both keys are read before either host is set, so a missing api_server throws before
			// any change and the catch applies the defaults to both.
			String host = jsobj.getString("server");
			
			String apihost = jsobj.getString("api_server");
			
			if (host.length() > 0)
				XmsConn.setHOST(mService,host);
			if (apihost.length() > 0)
				UploadConn.setAPIHOST(mService, apihost);
			
			MyLog.d(TAG, "QueryEntrance host " + host);
		} catch (Throwable t) {
			XmsConn.setHOST(this.mService, mService.mRunnings.getString(Key.HOST_DEFAULT_ADDR, XmsConn.XMS_POLL_HOST));
			
			UploadConn.setAPIHOST(mService, mService.mRunnings.getString(Key.HOST_DEFAULT_API_ADDR, "http://api2.messenger.example:8080"));
            
            MyLog.e(TAG, "run", t);
		}finally{
			Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 52);
			mService.sendBroadcast(intent);
		   }
	}
	

}
