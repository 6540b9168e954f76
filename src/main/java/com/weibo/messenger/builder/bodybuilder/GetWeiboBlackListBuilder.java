/*
 * Builds a GET to the groups lists endpoint of the API host with only the session id, and logs the
 * URL with the session id replaced by asterisks.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class GetWeiboBlackListBuilder implements HttpRequestBuilder {

	private static final String TAG = "GetWeiboBlackListBuilder";

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,
			ContentValues par) {
		String ssid = par.getAsString("SessionID");

		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		// The query has no other parameter, so the only input taken from the values is the
		// SessionID entry.
		sb.append("/groups/lists").append("?ssid=").append(ssid);
		MyLog.d(TAG, "Uri " + sb.toString().replace("ssid=" + ssid, "ssid=***"));
		return new HttpGet(sb.toString());
	}
}
