/*
 * Builds an HTTP GET to /qun/suggest that fetches hot topics. It sends the session id unencoded
 * and an acknowledgement marker from QunHotAck, which is URL-encoded through StringUtil.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;
import com.weibo.messenger.utils.StringUtil;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * 获取热门话题builder
 *
 */
public class QunHotTopicInfoBuilder  implements HttpRequestBuilder {
	private static final String TAG = "QunHotTopicInfoBuilder";

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,
			ContentValues par) {

		String sessionId = par.getAsString("SessionID");

		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		par.getAsString("MucId");
		
		// ackid stays null if urlEncode throws. That case and an empty encoded value both fall
		// back to ack=0 through TextUtils.isEmpty, so the ack parameter is appended on every path.
		String ackid = null;
		try {
			ackid = StringUtil.urlEncode(par.getAsString("QunHotAck"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		sb.append("/qun/suggest")
				.append("?ssid=").append(sessionId)
				.append("&ack=").append(TextUtils.isEmpty(ackid)?"0":ackid);
		
		MyLog.d(TAG, "Uri "+sb.toString());
		
		HttpGet post = new HttpGet(sb.toString());
		
		return post;

	}

}
