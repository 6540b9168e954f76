/*
 * Builds a GET request to the search/nick endpoint for one page of nickname results. The session
 * id and nickname are URL-encoded, and page and count are appended as decimal integers.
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

public class SearchNickBuilder implements HttpRequestBuilder {
	private static final String TAG = "SearchNickBuilder";

	@Override
	public HttpUriRequest buildHttpUriRequest(Context c, ContentValues par) {
		String ssid = encodeParam(par.getAsString("SessionID"));

		String nick = encodeParam(par.getAsString("SearchNick"));

		// Unboxing means a missing Page or Count key throws NullPointerException before any URL is
		// built.
		int page = par.getAsInteger("Page");

		int count = par.getAsInteger("Count");

		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(c));

		sb.append("/search/nick?").append("ssid=").append(ssid)
				.append("&nick=").append(nick).append("&page=").append(page)
				.append("&count=").append(count);

		MyLog.d(TAG, "Uri " + sb.toString());

		return new HttpGet(sb.toString());
	}

	/**
	 * Null passes through unencoded and is appended as null. Other values become UTF-8
	 * percent-encoded; for example, a space becomes +.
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
