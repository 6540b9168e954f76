/*
 * Builds a GET to the API host's /weibos/share_using path, carrying only the session ID as a query
 * parameter.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class WeiboShareUsingBuilder implements HttpRequestBuilder {

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,
			ContentValues contentValues) {

		String sessionStr = contentValues.getAsString("SessionID");

		// 构造url
		StringBuffer sBuffer = new StringBuffer(UploadConn.getAPIHOST(context));

		sBuffer.append("/weibos/share_using");
		// Nothing checks the session ID; a missing value is appended as the text "null".
		sBuffer.append("?ssid=").append(sessionStr);

		HttpGet httpGet = new HttpGet(sBuffer.toString());
		return httpGet;
	}

}
