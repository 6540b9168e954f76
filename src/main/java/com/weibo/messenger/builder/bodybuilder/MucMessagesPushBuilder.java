/*
 * Builds a POST with no body that turns push messages for one group on or off. ssid, muc_id and
 * enable are all carried in the query string.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class MucMessagesPushBuilder implements HttpRequestBuilder {

	private static final String TAG = "MucMessagesPushBuilder"; 
	
	@Override
	public HttpUriRequest buildHttpUriRequest(Context context, ContentValues par) {
		
		String ssid = par.getAsString("SessionID");
		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		
		long mucid = par.getAsLong("grid_chat_id");
		boolean enable = par.getAsBoolean("IsEnable");
		
		sb.append("/muc_message/push?").append("ssid=").append(ssid);
		
		sb.append("&muc_id=").append(mucid);
		
		// The flag maps true to enable=1 and false to enable=2, not 0. A missing IsEnable throws
		// NullPointerException when unboxed.
		if (enable) {
			sb.append("&enable=1");
		} else {
			sb.append("&enable=2");
		}
		
		MyLog.d(TAG, "Uri " + sb.toString());

		HttpPost post = new HttpPost(sb.toString());

		return post;
	}

}
