/*
 * Builds a POST to the push set endpoint. The session id goes in the query string, while the
 * ContactsId value is sent as a form-encoded cid field in the body. When the form entity cannot be
 * created, the error is logged and null is returned, so callers have to handle a null request.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class GetWeiboPushBuilder implements HttpRequestBuilder {

	private String TAG = "GetWeiboPushBuilder";

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,  ContentValues par) {

		String ssid = par.getAsString("SessionID");
		String deviceId = par.getAsString("ContactsId");
		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		sb.append("/push/set").append("?ssid=").append(ssid);

		// The form list holds one entry, e.g. ContactsId abc gives the body cid=abc.
		List<NameValuePair> postValue = new ArrayList<NameValuePair>();
		postValue.add(new BasicNameValuePair("cid", deviceId));

		// UrlEncodedFormEntity declares UnsupportedEncodingException, and on that exception the
		// method returns null instead of sending a POST without a body.
		UrlEncodedFormEntity formEntity = null;
		try {
			formEntity = new UrlEncodedFormEntity(postValue);
		} catch (UnsupportedEncodingException e) {
			MyLog.e(TAG, TAG + "buildHttpUriRequest", e);
			return null;
		}
		MyLog.d(TAG, "Uri " + sb.toString().replace("ssid=" + ssid, "ssid=***") + "cid " + deviceId);
		HttpPost post = new HttpPost(sb.toString());
		post.setEntity(formEntity);
		return post;
	}
}
