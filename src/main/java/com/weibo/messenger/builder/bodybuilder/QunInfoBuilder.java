/*
 * Builds an HTTP GET to /qun/info for the group in MucId, with the session in ssid and an optional
 * from=1 flag.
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
 * 获取群组信息builer
 *
 */
public class QunInfoBuilder implements HttpRequestBuilder { 
	private static final String TAG = "QunInfoBuilder";

	//这里par是uri参数
	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,
			ContentValues par) {

		String sessionId = par.getAsString("SessionID");
		int hotremark = 0;

		// HotRemark is optional and counts as 0 when the key is absent. Only the value 1 adds
		// from=1, so HotRemark=1 yields &id=<MucId>&from=1, and any other value leaves from off. A
		// key that is present with a null value still unboxes and throws NullPointerException.
		if(par.containsKey("HotRemark") == true)
			hotremark = par.getAsInteger("HotRemark");

		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		String mucid = par.getAsString("MucId");
		
		if(hotremark == 1)
			sb.append("/qun/info")
				.append("?ssid=").append(sessionId)
				.append("&id=").append(mucid)
			    .append("&from=").append(1);
		else 
			sb.append("/qun/info")
			.append("?ssid=").append(sessionId)
			.append("&id=").append(mucid);
		MyLog.d(TAG, "Uri "+sb.toString());
		
		HttpGet post = new HttpGet(sb.toString());
		
		return post;

	}

}
