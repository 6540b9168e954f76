/*
 * Builds the HTTP POST that submits a mobile verification code. The session id from par goes into
 * the query string of the API host's /mobile/verify path, and the code goes in a form-encoded
 * body. The entity uses the form library's default charset, because no charset is passed. When the
 * entity cannot be built it logs the error and returns null instead of a request, so callers must
 * check for null.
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

public class MobileVerifySettingBuilder implements HttpRequestBuilder {

	private static final String TAG = "MobileVerifySettingBuilder"; 

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context, ContentValues par) {

		String verifyCode = par.getAsString("verify_code");
		String sessionId = par.getAsString("SessionID");

		// The host comes from UploadConn for the given context. ssid is appended as it is, so a
		// missing SessionID puts the text null into the URL.
		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		sb.append("/mobile/verify?ssid=").append(sessionId);

		List<NameValuePair> postValue = new ArrayList<NameValuePair>();
		postValue.add(new BasicNameValuePair("verify_code", verifyCode));

		UrlEncodedFormEntity formEntity;
		try {
			formEntity = new UrlEncodedFormEntity(postValue);
		} catch (UnsupportedEncodingException e) {
			MyLog.e(TAG, "MobileVerifySettingBuilderbuildHttpUriRequest", e);
			return null;
		}

		MyLog.d(TAG, "Uri " + UploadConn.getAPIHOST(context) + "/mobile/verify");

		HttpPost post = new HttpPost(sb.toString());
		post.setEntity(formEntity);

		return post;
	}


}
