/*
 * Builds a GET to the mobile match endpoint that carries only the session id from the SessionID
 * key.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class GetMobileWeiyouListBuilder implements HttpRequestBuilder {

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,  ContentValues par) {
		
		String sessionId = par.getAsString("SessionID");
		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		// The session id is the only query parameter and is appended as given, so a missing key
		// produces ssid=null.
		sb.append("/mobile/match").append("?ssid=").append(sessionId);
		HttpGet get = new HttpGet(sb.toString());
		return get;
	}
}
