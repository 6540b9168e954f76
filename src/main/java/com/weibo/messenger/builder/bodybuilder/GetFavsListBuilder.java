/*
 * Builds a GET to the API host's relations contacts endpoint, with only the session id in the
 * query and no body.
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
 * Builder of search the favourite contacts list;
 * 
 */
public class GetFavsListBuilder implements HttpRequestBuilder {

    private final static String TAG = "GetFavsListBuiler";

    @Override
    public HttpUriRequest buildHttpUriRequest(Context context, ContentValues par) {
        String ssid = par.getAsString("SessionID");
        StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
        // A missing SessionID is appended as the text null, since getAsString returns null and
        // StringBuffer appends it that way.
        sb.append("/relations/contacts?").append("ssid=").append(ssid);
        MyLog.d(TAG, "Uri " + sb.toString());
        return new HttpGet(sb.toString());
    }

}
