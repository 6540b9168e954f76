/*
 * Builds an HTTP POST to the API host's friendships attention endpoint, with the session id in the
 * query string. The target uid and the change value from ContentValues go in a URL-encoded form
 * body. The change value is passed through unaltered, so its meaning is set by the caller.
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

/**
 * Builder of Attention change http request
 * 
 */
public class ChangeRelationBuilder implements HttpRequestBuilder {
    private final static String TAG = "ChangeRelationBuilder";

    @Override
    public HttpUriRequest buildHttpUriRequest(Context context, ContentValues par) {
        String ssid = par.getAsString("SessionID");
        String uid = par.getAsString("UserWeiboId");
        String change = par.getAsString("changerelation");
        StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
        sb.append("/friendships/attention?").append("ssid=").append(ssid);
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();

        // Both form values are read as strings, so a missing key gives a null value in its pair
        // rather than an exception here.
        postParams.add(new BasicNameValuePair("uid", uid));
        postParams.add(new BasicNameValuePair("change", change));

        MyLog.d(TAG, "Uri " + sb.toString() + "uid " + uid + "change " + change);
        HttpPost post = new HttpPost(sb.toString());
        UrlEncodedFormEntity fromEntity = null;
        try {
            fromEntity = new UrlEncodedFormEntity(postParams);
        } catch (UnsupportedEncodingException e) {
            MyLog.e(TAG, "ChangeRelationBuilderbuildHttpUriRequest", e);
            // The HttpPost already created is discarded and null is returned, so callers must
            // handle a null request.
            return null;
        }
        post.setEntity(fromEntity);
        return post;
    }

}
