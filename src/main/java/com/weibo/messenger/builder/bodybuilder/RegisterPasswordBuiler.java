/*
 * Builds a GET request to the mobile/register_password endpoint with token, code, password and
 * nickname URL-encoded into the query string, and logs that URL with the password masked.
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

public class RegisterPasswordBuiler implements HttpRequestBuilder {

	private final static String TAG = "RegisterPasswordBuiler";
	@Override
	public HttpUriRequest buildHttpUriRequest(Context c, ContentValues par) {
		
		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(c));
		
		String token = encodeParam(par.getAsString("token"));
		String code = encodeParam(par.getAsString("code"));
		String password = encodeParam(par.getAsString("password"));
		String UserNick = encodeParam(par.getAsString("UserNick"));
		
		// The log mask searches for &passwd= plus the already encoded password, so it matches
		// exactly what this chain appends. The wire name is passwd even though the input key is
		// password.
		sb.append("/mobile/register_password?").append("token=").append(token)
				.append("&code=").append(code).append("&passwd=").append(password)
				.append("&nick=").append(UserNick);
		
		// 日志中隐藏密码
		MyLog.d(TAG, "URL  " + sb.toString().replace("&passwd=" + password, "&passwd=***"));
		
		return new HttpGet(sb.toString());
	}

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
