/*
 * Builds an HTTP GET to the blacklists modify path on the host returned by UploadConn.getAPIHOST.
 * The session ID, the target user ID and the change flag are sent as query parameters.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class AddBlackListBuilder implements HttpRequestBuilder {
    private static final String TAG = "AddBlackListBuilder";

    @Override
    public HttpUriRequest buildHttpUriRequest(Context context, ContentValues par) {
        String blackUid = par.getAsString("UserWeiboId");
        String change = par.getAsString("add_blocklist");
        String sessionId = par.getAsString("SessionID");

        StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
        // The values are appended without URL encoding, so they must already be valid in a query
        // string. A missing key is appended as the literal text null.
        sb.append("/blacklists/modify?ssid=").append(sessionId).append("&block_uid=").append(blackUid).append("&change=").append(change);
        MyLog.d(TAG, "Uri " + sb.toString());
        return new HttpGet(sb.toString());
    }

}
