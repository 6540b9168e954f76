/*
 * Builds an HTTP GET to /qun/members that lists a group's members, with the session id from
 * SessionID and the group id from MucId in the query string. Neither value is URL-encoded, and
 * this class shares its log tag with QunCheckinMembersBuilder.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

//获取群组成员
public class QunMembersBuilder implements HttpRequestBuilder {
	private static final String TAG = "QunMembersBuilder";

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,
			ContentValues par) {

		String sessionId = par.getAsString("SessionID");

		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		String mucid = par.getAsString("MucId");
		sb.append("/qun/members")
				.append("?ssid=").append(sessionId)
				.append("&id=").append(mucid);
		MyLog.d(TAG, "Uri "+sb.toString());
		
		HttpGet post = new HttpGet(sb.toString());
		
		return post;

	}
	
}
