/*
 * Builds an HTTP GET that fetches the user's privacy settings from /accounts/privacy on the API
 * host, passing SessionID as the ssid query parameter. The session value is appended as it is,
 * without URL encoding, and a missing key appends the text null.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * 报文功能: 获取用户信息的隐私设置
 * 
 */

public class PrivateGetBuilder implements HttpRequestBuilder {
	private static final String TAG = "PrivateGetBuilder";

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,
			ContentValues par) {

		String sessionId = par.getAsString("SessionID");

		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		sb.append("/accounts/privacy")
				.append("?ssid=").append(sessionId);
		
		MyLog.d(TAG, "Uri "+sb.toString());
		
		return new HttpGet(sb.toString());
	}
}
