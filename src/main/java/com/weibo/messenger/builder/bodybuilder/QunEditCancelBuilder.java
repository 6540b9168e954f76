/*
 * Builds an HTTP GET to /qun/update_cancel with the session id and the group id. As in
 * QunCreateCancelBuilder, GroupId is normalized through Integer.parseInt, so leading zeros are
 * dropped. Any value that is not a valid int, including a missing one, throws
 * NumberFormatException.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

//编辑群组 取消
public class QunEditCancelBuilder implements HttpRequestBuilder {
	private static final String TAG = "QunEditCancelBuilder";
	
	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,
			ContentValues par) {
		
		String ssid = par.getAsString("SessionID");
		String id = par.getAsString("GroupId");

		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		sb.append("/qun/update_cancel") 
				.append("?").append("ssid=").append(ssid)
				.append("&id=").append(Integer.parseInt(id));
		
		MyLog.d(TAG, "Uri "+sb.toString());
		return new HttpGet(sb.toString());
	}
}
