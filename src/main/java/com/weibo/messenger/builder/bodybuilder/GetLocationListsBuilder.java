/*
 * Builds a GET to the qun pois endpoint from the session id, a coordinate pair and an integer
 * type, then logs the URL with the session id masked.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class GetLocationListsBuilder implements HttpRequestBuilder {

	private static final String TAG = "GetLocationListsBuilder";

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,  ContentValues par) {
		
		String sessionId = par.getAsString("SessionID");
		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		// getAsDouble and getAsInteger return boxed values, so a missing latitude, longitude or
		// type key throws NullPointerException on unboxing here.
		double lat = par.getAsDouble("latitude");
		double lon = par.getAsDouble("longitude");
		int type = par.getAsInteger("type");
		// Longitude is appended before latitude, e.g. lat 39.9, lon 116.4, type 1 gives
		// ?ssid=S&long=116.4&lat=39.9&type=1.
		sb.append("/qun/pois").append("?ssid=").append(sessionId).append(
				"&long=").append(lon).append("&lat=").append(lat).append("&type=").append(type);
		MyLog.d(TAG, "Uri " + sb.toString().replace("ssid=" + sessionId, "ssid=***") + "lat " + lat + " long " + lon);
		HttpGet get = new HttpGet(sb.toString());
		return get;
	}
}
