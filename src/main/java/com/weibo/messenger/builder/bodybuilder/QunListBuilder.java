/*
 * Builds an HTTP GET to /qun/nearby that lists nearby groups for one page, with the session id,
 * page number and coordinates in the query string.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * 获取附近群组列表builer
 *
 */
public class QunListBuilder implements HttpRequestBuilder {
	private static final String TAG = "QunListBuilder";

	//这里par是uri参数
	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,
			ContentValues par) {

		String sessionId = par.getAsString("SessionID");
		// The getAsDouble results are unboxed, so a missing latitude or longitude throws
		// NullPointerException, as does a missing Page below.
		double lat = par.getAsDouble("latitude");
        double lon = par.getAsDouble("longitude");

		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		int page = par.getAsInteger("Page");
		
		// Fixed defaults (long 116.46, lat 39.9) are sent only when both coordinates are exactly
		// 0, so lat 0 with lon 5 is sent as given. Longitude is always appended before latitude.
		sb.append("/qun/nearby")
				.append("?ssid=").append(sessionId)
				.append("&page=").append(page);
		
		//没有坐标时使用默认坐标
		if( lat==0 && lon==0 )
			sb.append("&long=").append(116.46).append("&lat=").append(39.9);
		else
			sb.append("&long=").append(lon).append("&lat=").append(lat);
		MyLog.d(TAG, "Uri "+sb.toString()+"         lat "+lat+" long " +lon);
		
		HttpGet post = new HttpGet(sb.toString());
		
		return post;

	}

}
