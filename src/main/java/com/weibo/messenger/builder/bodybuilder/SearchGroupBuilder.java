/*
 * Builds a GET request to the search/group endpoint with the session id and search text
 * URL-encoded, and the page and count appended as plain decimal numbers.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * 搜索群
 *
 */
public class SearchGroupBuilder implements HttpRequestBuilder {

	@SuppressWarnings("unused")
	private static final String TAG = "SearchGroupBuilder";
	@Override
	public HttpUriRequest buildHttpUriRequest(Context c, ContentValues par) {
		
		String ssid = encodeParam(par.getAsString("SessionID"));
		
		String group = encodeParam(par.getAsString("SearchGroup"));
		
		// Page and Count are unboxed from Integer, so a missing key throws NullPointerException.
		// As ints they need no encoding.
		int page = par.getAsInteger("Page");
		
		int count = par.getAsInteger("Count");
		
		par.getAsInteger("type").intValue();
		
		
		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(c));
		
		sb.append("/search/group?").append("ssid=").append(ssid)
				.append("&search=").append(group)
				.append("&page=").append(page).append("&count=").append(count);
		
		MyLog.d(TAG, "Uri " + sb.toString());
		
		return new HttpGet(sb.toString());
	}

	/**
	 * Encodes as UTF-8 for the query string and passes null through, which then appears as the
	 * text null in the URL.
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
