/*
 * Builds a GET request to the mobile/update_verifycode endpoint with the token appended to the
 * query string as given, without URL encoding, and logs the full URL.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class UpdateVerifyCodeBuilder implements HttpRequestBuilder {
    private static final String TAG = "UpdateVerifyCodeBuilder";

    @Override
    public HttpUriRequest buildHttpUriRequest(Context c, ContentValues par) {

        // A missing token is appended as the text null.
        String token = par.getAsString("token");

        StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(c));

        sb.append("/mobile/update_verifycode?").append("token=")
                .append(token);

        MyLog.d(TAG, sb.toString());

        return new HttpGet(sb.toString());
    }
}
