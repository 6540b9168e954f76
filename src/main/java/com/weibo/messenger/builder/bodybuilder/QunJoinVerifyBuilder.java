/*
 * Builds an HTTP GET to /qun/join_verify whose only parameter is the session id from SessionID.
 * The value is appended without encoding, a missing key appends the text null, and the URL is
 * logged before the request is returned.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class QunJoinVerifyBuilder implements HttpRequestBuilder {
	private static final String TAG = "QunJoinVerifyBuilder";
	
	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,
			ContentValues par) {
		
		String ssid = par.getAsString("SessionID");

		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		sb.append("/qun/join_verify") 
				.append("?").append("ssid=").append(ssid);
		
		MyLog.d(TAG, "Uri "+sb.toString());
		return new HttpGet(sb.toString());
	}
}
