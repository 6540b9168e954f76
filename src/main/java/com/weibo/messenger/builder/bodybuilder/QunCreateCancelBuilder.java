/*
 * Builds an HTTP GET to /qun/create_cancel carrying the session id and the group id. GroupId goes
 * through Integer.parseInt before it is appended, so "007" is sent as 7. A non-numeric, empty,
 * missing or out-of-int-range value throws NumberFormatException instead of producing a request.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/*取消创建群组 builder*/
public class QunCreateCancelBuilder implements HttpRequestBuilder {
	private static final String TAG = "QunCreateCancelBuilder";
	
	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,
			ContentValues par) {
		
		String ssid = par.getAsString("SessionID");
		String id = par.getAsString("GroupId");

		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		sb.append("/qun/create_cancel") 
				.append("?").append("ssid=").append(ssid)
				.append("&id=").append(Integer.parseInt(id));
		
		MyLog.d(TAG, "Uri "+sb.toString());
		return new HttpGet(sb.toString());
	}
}
