/*
 * Builds an HTTP GET to the photo verification endpoint on the host returned by
 * UploadConn.getAPIHOST. The ContentValues argument is never read, so the request carries no
 * session or query parameters, and the URL is logged before the request is returned.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class PhotoVerifyBuilder implements HttpRequestBuilder {
	private static final String TAG = "PhotoVerifyBuilder";

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,
			ContentValues par) {
		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		sb.append("/mobile/photo_verify");
		MyLog.d(TAG, "URL "+sb.toString());
		return new HttpGet(sb.toString());
	}
}
