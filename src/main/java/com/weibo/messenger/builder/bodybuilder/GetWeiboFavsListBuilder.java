/*
 * Builds a GET to the groups lists endpoint with the session id as its only query parameter, then
 * logs the URL with the session id masked.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class GetWeiboFavsListBuilder implements HttpRequestBuilder {

	private static final String TAG = "GetWeiboFavsListBuilder";

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,
			ContentValues par) {
		String ssid = par.getAsString("SessionID");

		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		// The path and parameter match those of the black list builder, so both produce the same
		// URL for the same session id.
		sb.append("/groups/lists").append("?ssid=").append(ssid);
		MyLog.d(TAG, "Uri " + sb.toString().replace("ssid=" + ssid, "ssid=***"));
		return new HttpGet(sb.toString());
	}
}
