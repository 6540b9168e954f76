/*
 * Builds an HTTP GET to /qun/show_checkin_members_info, identifying the group by MucId and the
 * session by SessionID in the query string; neither value is URL-encoded.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

//获取群组签到成员信息
public class QunCheckinMembersBuilder implements HttpRequestBuilder {
	/**
	 * This is the same tag string that QunMembersBuilder uses, so log lines from both classes
	 * appear under one tag.
	 */
	private static final String TAG = "QunMembersBuilder";

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,
			ContentValues par) {

		String sessionId = par.getAsString("SessionID");

		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		String mucid = par.getAsString("MucId");
		sb.append("/qun/show_checkin_members_info")
				.append("?ssid=").append(sessionId)
				.append("&id=").append(mucid);
		MyLog.d(TAG, "Uri "+sb.toString());
		
		HttpGet post = new HttpGet(sb.toString());
		
		return post;

	}

}
