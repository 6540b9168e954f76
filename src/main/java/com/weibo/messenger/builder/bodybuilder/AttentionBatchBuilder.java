/*
 * Builds an HTTP POST to the attention_batch path on the UploadConn.getAPIHOST host. The session
 * ID goes in the query string. The user IDs, joined by commas, go in a URL-encoded form body
 * together with a change field. The public fields are reassigned on every call.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class AttentionBatchBuilder implements HttpRequestBuilder {

    private static final String TAG = "AttentionBatchBuilder";

    /**
     * These fields keep the values from the most recent buildHttpUriRequest call after it returns.
     * Because they are instance state, concurrent calls on one instance share them.
     */
    public String ssid;
    public String uid;
    public int change;
    public int count;
    public StringBuffer uids;

    @Override
    public HttpUriRequest buildHttpUriRequest(Context context,
            ContentValues par) {

        ssid = par.getAsString("SessionID");
        change = par.getAsInteger("changerelation");
        count = par.getAsInteger("IdCount");

        StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
        sb.append("/friendships/attention_batch?ssid=").append(ssid);
        uids = new StringBuffer();
        // Joins IdCount IDs with commas and no trailing comma. For IdCount 3 the keys
        // UserWeiboId_0 to UserWeiboId_2 give a,b,c; an IdCount of 0 gives an empty string.
        for (int i = 0; i < count; i++) {
            uid = par.getAsString("UserWeiboId_" + i);
            uids.append(uid);
            if (i < count - 1) {
                uids.append(",");
            }
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uids", uids.toString()));
        params.add(new BasicNameValuePair("change", "1"));

        HttpPost request = new HttpPost(sb.toString());
        UrlEncodedFormEntity urlEntity = null;
        // If the form entity cannot be encoded, the error is logged and null is returned instead
        // of a request, so callers must handle a null result.
        try {
            urlEntity = new UrlEncodedFormEntity(params);
        } catch (UnsupportedEncodingException e) {
            MyLog.e(TAG, "AttentionBatchBuilderbuildHttpUriRequest", e);
            return null;
        }
        request.setEntity(urlEntity);

        return request;
    }

}
