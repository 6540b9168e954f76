/*
 * Builds a POST to the weibos/post endpoint that publishes a new post. The session id goes in the
 * query string, and the text from NewPostWeibo goes in a UTF-8 form field named body. If the form
 * entity cannot be built it logs the exception and returns null, so callers must handle a null
 * request.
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

public class NewPostWeiboBuilder implements HttpRequestBuilder {
	
	private static final String TAG =  "NewPostWeiboBuilder"; 

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context, ContentValues par) {
		
		String sessionId = par.getAsString("SessionID");

		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		// ssid is appended without URL encoding, so the session id must already be safe to place
		// in a URL.
		sb.append("/weibos/post?ssid=").append(sessionId);
				
		List<NameValuePair> postValue = new ArrayList<NameValuePair>();
		postValue.add(new BasicNameValuePair("body", par.getAsString("NewPostWeibo")));

		MyLog.d(TAG, par.getAsString("NewPostWeibo"));
		
		UrlEncodedFormEntity formEntity;
		try {
			formEntity = new UrlEncodedFormEntity(postValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			MyLog.e(TAG, "NewPostWeiboBuilderbuildHttpUriRequest", e);
			return null;
		}
		
		HttpPost post = new HttpPost(sb.toString());
		post.setEntity(formEntity);

		return post;
	}

}
