/*
 * Builds a GET to the muc list endpoint with the session id and the MucListId value, then logs the
 * URL with the session id masked.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class GetMucListBuilder implements HttpRequestBuilder {

	private static final String TAG = "GetMucListBuilder";

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,  ContentValues par) {

		// MucListId is read as a string and passed verbatim as the muc parameter, so any
		// formatting of it is left to the caller.
		String mucStr = par.getAsString("MucListId");
		String ssid = par.getAsString("SessionID");
		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		sb.append("/muc/list").append("?ssid=").append(ssid)
				.append("&muc=").append(mucStr);
		// The replace masks only the exact ssid text, so the logged URL still shows every other
		// parameter.
		MyLog.d(TAG, "Uri: " + sb.toString().replace("ssid=" + ssid, "ssid=***"));
		return new HttpGet(sb.toString());
	}
}
