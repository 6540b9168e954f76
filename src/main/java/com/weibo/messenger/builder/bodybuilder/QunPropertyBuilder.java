/*
 * Builds an HTTP POST that sets a group property. The caller's GroupVerifyCheck is mapped to a
 * property code, and the group id and that code are sent as a URL-encoded form to the qun/property
 * endpoint. The session id goes in the query string. Returns null when the form entity cannot be
 * encoded.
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

public class QunPropertyBuilder implements HttpRequestBuilder{

    @SuppressWarnings("unused")
    private static final String TAG = "QunPropertyBuilder";
    public int GroupVerifyCheck;

    @Override
    public HttpUriRequest buildHttpUriRequest(Context c, ContentValues par) {
        // Starts at 2 so that any GroupVerifyCheck other than 2 or 0 still sends 2. The two known
        // values swap: 2 sends 0 and 0 sends 2, while an input of 1 falls through and sends 2.
        int property = 2;
        // getAsInteger returns null for an absent key, so unboxing here throws
        // NullPointerException before any request is built.
        int GroupVerifyCheck = par.getAsInteger("GroupVerifyCheck");
        if( GroupVerifyCheck == 2 ){
            property = 0;
        }else if( GroupVerifyCheck ==0 ){
            property = 2;
        }

        String sessionId = par.getAsString("SessionID");
        String topicId = par.getAsString("PoiGroupId");

        StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(c));
        sb.append("/qun/property?").append("ssid=").append(sessionId);

        List<NameValuePair> postValue = new ArrayList<NameValuePair>();

        postValue.add(new BasicNameValuePair("id", topicId));
        postValue.add(new BasicNameValuePair("property", Integer
                .toString(property)));

        UrlEncodedFormEntity formEntity;
        try {
            formEntity = new UrlEncodedFormEntity(postValue);
        } catch (UnsupportedEncodingException e) {
            MyLog.e(TAG, "QunPropertyBuilderbuildHttpUriRequest", e);
            return null;
        }

        MyLog.d(TAG, "Uri " + sb.toString() + "GroupStealthCheck" + property);

        HttpPost p = new HttpPost(sb.toString());

        p.setEntity(formEntity);

        return p;
    }

}
