/*
 * Builds an HTTP POST to the API host's direct_messages destroy_batch endpoint, with the session
 * id in the query. The message ids and user id from ContentValues are sent as a URL-encoded form
 * body.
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
 * Builder of cleanthread http request
 * 
 */
public class ClearThreadBuilder implements HttpRequestBuilder {

    private final static String TAG = "ClearThreadBuilder";

    @Override
    public HttpUriRequest buildHttpUriRequest(Context context, ContentValues par) {
        String ssid = par.getAsString("SessionID");
        String uid = par.getAsString("UserWeiboId");
        String ids = par.getAsString("SmsId");
        // A missing SmsId becomes an empty string, so the ids field always carries a string value;
        // uid gets no such default and may be null.
        if (ids == null) {
            ids = "";
        }
        StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
        sb.append("/direct_messages/destroy_batch?").append("ssid=").append(ssid);
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();

        // ids is passed through as a single string, so any separator between several ids must come
        // from the caller.
        postParams.add(new BasicNameValuePair("ids", ids));
        postParams.add(new BasicNameValuePair("uid", uid));

        MyLog.d(TAG, "Uri " + sb.toString() + "ids" + ids + "uid " + uid);
        HttpPost post = new HttpPost(sb.toString());
        UrlEncodedFormEntity fromEntity = null;
        try {
            fromEntity = new UrlEncodedFormEntity(postParams);
        } catch (UnsupportedEncodingException e) {
            MyLog.e(TAG, "ClearThreadBuilderbuildHttpUriRequest", e);
            // If encoding fails, the HttpPost is dropped and null is returned, so callers must
            // check for null before executing.
            return null;
        }
        post.setEntity(fromEntity);
        return post;
    }
}
