/*
 * Builds a GET to the muc info path of the API host with the session id and the MucId value, then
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

public class GetMucMembersListBuilder implements HttpRequestBuilder {

	private static final String TAG = "GetMucMembersListBuilder";

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,  ContentValues par) {
		
		// MucId is read as a string, so the id is sent as the stored value's text, whether the
		// caller put a Long or a String into the values.
		String mucStr = par.getAsString("MucId");
		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		String ssid = par.getAsString("SessionID");
		// Parameters go in the order ssid then id, e.g. ?ssid=S&id=42.
		sb.append("/muc/info").append("?ssid=").append(ssid)
				.append("&id=").append(mucStr);
		MyLog.d(TAG, "Uri: " + sb.toString().replace("ssid=" + ssid, "ssid=***"));
		return new HttpGet(sb.toString());
	}
}
