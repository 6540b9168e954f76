/*
 * Builds an HTTP GET to /qun/create_verify whose only parameter is the session id from SessionID,
 * appended without encoding. It has the same shape as QunJoinVerifyBuilder and differs only in the
 * path; the URL is logged before the request is returned.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class QunCreateVerifyBuilder implements HttpRequestBuilder {
	private static final String TAG = "QunCreateVerifyBuilder";
	
	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,
			ContentValues par) {
		
		String ssid = par.getAsString("SessionID");

		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		sb.append("/qun/create_verify") 
				.append("?").append("ssid=").append(ssid);
		
		MyLog.d(TAG, "Uri "+sb.toString());
		return new HttpGet(sb.toString());
	}

}
