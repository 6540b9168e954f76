/*
 * Builds the GET request for the statuses threads endpoint, always asking for one item from
 * since_id 0, with the session id taken from the SessionID key and masked in the debug log.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class GetLatestWeiboStatusesBuilder implements HttpRequestBuilder {

	private String TAG = "GetLatestWeiboBuilder";

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,  ContentValues par) {

		String ssid = par.getAsString("SessionID");
		// The path is appended to the host UploadConn gives for this context, and a missing
		// SessionID key yields the literal text null in the query.
		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		sb.append("/statuses/threads").append("?ssid=").append(ssid).append(
				"&count=1&since_id=0");
		MyLog.d(TAG, "Uri: " + sb.toString().replace("ssid=" + ssid, "ssid=***"));
		return new HttpGet(sb.toString());
	}
}
