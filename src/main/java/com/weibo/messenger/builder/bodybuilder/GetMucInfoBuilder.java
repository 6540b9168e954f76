/*
 * Builds a GET for group info from the URL UploadConn gives for it, adding the session id and the
 * MucId value as query parameters.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class GetMucInfoBuilder implements HttpRequestBuilder {

	private static final String TAG = "GetMucInfoBuilder";

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,  ContentValues par) {
		
		String mucid = par.getAsString("MucId");
		String ssid = par.getAsString("SessionID");
		// The base here is already a full URL rather than the API host, so only the query string
		// is appended, and MucId is read as a string and sent verbatim.
		String uri = UploadConn.getMUC_INFO_URL(context) + "?ssid=" + ssid + "&id=" + mucid; 
		MyLog.d(TAG, "URL: " + uri.replace("ssid=" + ssid, "ssid=***"));
		return new HttpGet(uri);
	}

}
