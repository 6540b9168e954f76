/*
 * Builds a GET to the API host's search hot endpoint, with the session id as the only query
 * parameter and no request body.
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
 * Builder of get hot word http request
 * 
 */
public class GetHotWordBuilder implements HttpRequestBuilder {

    private final static String TAG = "GetHotWordBuilder";

    @Override
    public HttpUriRequest buildHttpUriRequest(Context context, ContentValues par) {
        String ssid = par.getAsString("SessionID");
        int version = par.getAsInteger("VersionString");
        StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
        sb.append("/search/hot?").append("ssid=").append(ssid);
        MyLog.d(TAG, "Uri " + sb.toString());
        // Unlike the POST builders, this one has no encoding step, so it never returns null.
        return new HttpGet(sb.toString());
    }

}
