/*
 * Builds a GET to the API host's /users/muc_suggest path, with the session ID as the only query
 * parameter. No request body is sent.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class UsersMucSuggestBuilder implements HttpRequestBuilder {
	
	private static final String TAG = "UsersMucSuggestBuilder";
	
	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,
			ContentValues contentValues) {
		
		String sessionStr = contentValues.getAsString("SessionID");
		
		//构造url
		StringBuffer sBuffer = new StringBuffer(UploadConn.getAPIHOST(context));
		
		sBuffer.append("/users/muc_suggest");
		// StringBuffer.append writes "null" when the session ID is missing, so the request is
		// still built.
		sBuffer.append("?ssid=").append(sessionStr);
		
		// The log keeps only the text before "?ssid=", so the session ID is not written to the
		// log.
		MyLog.d(TAG, "UsersMucSuggestBuilder "+sBuffer.substring(0, sBuffer.lastIndexOf("?ssid=")));
			
		HttpGet httpUriRequest = new HttpGet(sBuffer.toString());
		return httpUriRequest;
	}

}
