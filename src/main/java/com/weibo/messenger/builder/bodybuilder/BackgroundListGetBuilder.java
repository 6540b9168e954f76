/*
 * Builds an HTTP GET for the background lists path on the host from UploadConn.getAPIHOST. The
 * only parameter is the session ID, sent as ssid.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class BackgroundListGetBuilder implements HttpRequestBuilder {

    private static final String TAG = "BackgroundListGetBuilder";

    @Override
    public HttpUriRequest buildHttpUriRequest(Context context,
            ContentValues par) {

        String sessionId = par.getAsString("SessionID");

        StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
        // The session ID is appended without encoding. A missing SessionID key puts the literal
        // text null into the query.
        sb.append("/background/lists?ssid=").append(sessionId);

        MyLog.d(TAG, "Uri " + sb.toString());
        return new HttpGet(sb.toString());
    }

}
