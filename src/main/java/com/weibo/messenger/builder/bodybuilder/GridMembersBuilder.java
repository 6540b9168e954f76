/*
 * Builds a paged GET for the grid members of one group, sending the session id, group id, since
 * and max bounds and a count.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class GridMembersBuilder implements HttpRequestBuilder {

	private static final String TAG = "GridMembersBuilder";

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,  ContentValues par) {
		
		String ssid = par.getAsString("SessionID");
		// Each of the four numeric keys is unboxed, so a missing one throws NullPointerException
		// before any URL is built.
		long since = par.getAsLong("SinceId");
		long max = par.getAsLong("MaxId");
		long mucid = par.getAsLong("GroupId");
		int count = par.getAsInteger("Count");
		
		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		// Values are passed as given, e.g. GroupId 7, SinceId 0, MaxId 0, Count 20 gives
		// ?ssid=S&id=7&since=0&max=0&count=20.
		sb.append("/grid/members?").append("ssid=")
				.append(ssid).append("&id=").append(mucid).append("&since=")
				.append(since).append("&max=").append(max).append("&count=")
				.append(count);

		MyLog.d(TAG, "Uri " + sb.toString().replace("ssid=" + ssid, "ssid=***"));
		HttpGet get = new HttpGet(sb.toString());
		return get;
	}
}
