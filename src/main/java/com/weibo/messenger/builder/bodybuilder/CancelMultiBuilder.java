/*
 * Builds an HTTP POST to the API host's muc list_delete endpoint, taking the session id and chat
 * id from the supplied ContentValues. The session id travels in the URL query and the chat id in a
 * URL-encoded form body.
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
 * Builder of cancel multichat http messages.
 * 
 */
public class CancelMultiBuilder implements HttpRequestBuilder {
    private final static String TAG = "CancelMultiBuilder";

    @Override
    public HttpUriRequest buildHttpUriRequest(Context context, ContentValues par) {
        String ssid = par.getAsString("SessionID");
        String muc_id = par.getAsString("MucId");
        // The host comes from UploadConn.getAPIHOST, and ssid is appended as it is, so a missing
        // SessionID shows up as the text null in the query.
        StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
        sb.append("/muc/list_delete?").append("ssid=").append(ssid);
        List<NameValuePair> postValue = new ArrayList<NameValuePair>();
        postValue.add(new BasicNameValuePair("muc_id", muc_id));
        UrlEncodedFormEntity formEntity = null;
        try {
            formEntity = new UrlEncodedFormEntity(postValue);
        } catch (UnsupportedEncodingException e) {
            MyLog.e(TAG, "CancelMultiBuilderbuildHttpUriRequest", e);
            // Returning null here means callers must check the result for null; no request is
            // returned without its form body.
            return null;
        }

        MyLog.d(TAG, "Uri " + sb.toString() + "  muc_id " + muc_id);
        HttpPost post = new HttpPost(sb.toString());

        post.setEntity(formEntity);

        return post;
    }
}
