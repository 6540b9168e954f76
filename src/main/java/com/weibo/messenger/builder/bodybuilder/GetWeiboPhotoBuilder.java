/*
 * Builds a GET to the users photos endpoint for one user and one page, reading the session id, the
 * user id and the page number from the values.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class GetWeiboPhotoBuilder implements HttpRequestBuilder {

	private static final String TAG = "GetWeiboPhotoBuilder";

	@Override
	public HttpUriRequest buildHttpUriRequest(Context context,
			ContentValues par) {
		String ssid = par.getAsString("SessionID");
		String uid = par.getAsString("UserWeiboId2");
		// The page number comes from the Count key, e.g. Count 2 gives &page=2, and a missing
		// Count key throws NullPointerException when unboxed.
		int page = par.getAsInteger("Count");

		StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
		// Parameters go in the order ssid, uid, page, and uid comes from the UserWeiboId2 key.
		sb.append("/users/photos").append("?ssid=").append(ssid).append("&uid=")
				.append(uid).append("&page=").append(page);
		MyLog.d(TAG, "Uri " + sb.toString().replace("ssid=" + ssid, "ssid=***"));
		return new HttpGet(sb.toString());
	}
}
