/*
 * Builds an HTTP POST that sends a recommend status flag to the API host, with the session id in
 * the query. It converts the FriendCheck boolean from ContentValues into 1 or 0 and posts it as a
 * form field.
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
 * Builder of friend assistant check http request
 * 
 */
public class FriendAssistantCheckBuilder implements HttpRequestBuilder {

    private final static String TAG = "FriendAssistantCheckBuilder";
    /**
     * Public and overwritten on each build call, so after a call it holds the flag last sent.
     */
    public int friendAssistantCheck;

    @Override
    public HttpUriRequest buildHttpUriRequest(Context context, ContentValues par) {
        // getAsBoolean returns a Boolean that is unboxed here, so a missing FriendCheck key throws
        // NullPointerException.
        boolean checkstatus = par.getAsBoolean("FriendCheck");
        if (checkstatus == true) {
            friendAssistantCheck = 1;
        } else {
            friendAssistantCheck = 0;
        }
        String ssid = par.getAsString("SessionID");

        StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(context));
        sb.append("/accounts/recommend?").append("ssid=").append(ssid);
        List<NameValuePair> postValue = new ArrayList<NameValuePair>();
        // Sent as the string 1 for true and 0 for false.
        postValue.add(new BasicNameValuePair("status", Integer.toString(friendAssistantCheck)));
        UrlEncodedFormEntity formEntity = null;
        try {
            formEntity = new UrlEncodedFormEntity(postValue);
        } catch (UnsupportedEncodingException e) {
            MyLog.e(TAG, "FriendAssistantCheckBuilderbuildHttpUriRequest", e);
            // Returning null on encoding failure means callers must check for null; the field has
            // already been updated by this point.
            return null;
        }

        MyLog.d(TAG, "Uri " + sb.toString() + "friendAssistantCheck " + friendAssistantCheck);
        HttpPost post = new HttpPost(sb.toString());

        post.setEntity(formEntity);

        return post;

    }

}
