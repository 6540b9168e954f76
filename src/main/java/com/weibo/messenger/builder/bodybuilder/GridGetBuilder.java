/*
 * Builds a GET for grid data addressed either by a group id or by a location. When MucId is
 * present it is sent as id; otherwise latitude and longitude are required.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class GridGetBuilder implements HttpRequestBuilder {

	private static final String TAG = "GridGetBuilder";

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,  ContentValues par) {
		
		String ssid = par.getAsString("SessionID");
		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		sb.append("/grid/get?").append("ssid=").append(ssid);
		// containsKey is true even for a key stored with a null value, and in that case getAsLong
		// returns null and unboxing throws.
		if (par.containsKey("MucId")) {
			long mucid = par.getAsLong("MucId");
			MyLog.d(TAG, "id " + mucid);
			sb.append("&id=").append(mucid);
		} else {
			double lat = par.getAsDouble("latitude");
			double lon = par.getAsDouble("longitude");
			MyLog.d(TAG, "lat " + lat + " long " + lon);
			// Example: lat 39.9, lon 116.4 gives &long=116.4&lat=39.9, and the id branch never
			// sends coordinates.
			sb.append("&long=").append(lon).append("&lat=").append(lat);
		}

		MyLog.d(TAG, "Uri " + sb.toString().replace("ssid=" + ssid, "ssid=***"));
		HttpGet get = new HttpGet(sb.toString());
		return get;
	}
}
