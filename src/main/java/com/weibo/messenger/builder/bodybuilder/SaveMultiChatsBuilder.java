/*
 * Builds a POST to the muc/list_save endpoint that sends a single muc_id form field taken from
 * MucId, with the session id carried in the query string. Returns null if the form entity cannot
 * be created.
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

public class SaveMultiChatsBuilder implements HttpRequestBuilder {
	@SuppressWarnings("unused")
	private static final String TAG = "SaveMultiChatsBuilder";

	@Override
	public HttpUriRequest buildHttpUriRequest(Context c, ContentValues par) {
		String sessionId = par.getAsString("SessionID");
		String mucid = par.getAsString("MucId");

		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(c));
		sb.append("/muc/list_save?").append("ssid=").append(sessionId);

		List<NameValuePair> postValue = new ArrayList<NameValuePair>();

		postValue.add(new BasicNameValuePair("muc_id", mucid));

		// On UnsupportedEncodingException the error is logged and null is returned, so callers get
		// a null request rather than an exception.
		UrlEncodedFormEntity formEntity;
		try {
			formEntity = new UrlEncodedFormEntity(postValue);
		} catch (UnsupportedEncodingException e) {
			MyLog.e(TAG, "buildHttpUriRequest", e);
			return null;
		}

		MyLog.d(TAG, "Uri " + sb.toString() + "muc_id " + mucid);

		HttpPost p = new HttpPost(sb.toString());

		p.setEntity(formEntity);

		return p;
	}
}
