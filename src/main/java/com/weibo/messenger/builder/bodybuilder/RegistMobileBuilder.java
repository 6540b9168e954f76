/*
 * Builds a GET request to the mobile/register_mobile endpoint carrying the mobile number, picture
 * verify code and token as URL-encoded query parameters.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class RegistMobileBuilder implements HttpRequestBuilder {
    private static final String TAG = "RegistMobileBuilder";

    @Override
    public HttpUriRequest buildHttpUriRequest(Context c, ContentValues par) {
        String number = encodeParam(par.getAsString("mobile_number"));
        String code = encodeParam(par.getAsString("pic_verifycode"));
        String token = encodeParam(par.getAsString("token"));

        StringBuffer sb = new StringBuffer(UploadConn.getAPIHOST(c));
        sb.append("/mobile/register_mobile?").append("mobile=")
                .append(number).append("&code=").append(code).append("&token=").append(token);

        MyLog.d(TAG, "URL " + sb.toString());

        return new HttpGet(sb.toString());
    }

    /**
     * URL-encodes a value as UTF-8 so characters such as & or + cannot split the query. Null stays
     * null, which StringBuffer then appends as the text null. UTF-8 is required on every Java
     * platform, so the wrapped exception is not expected.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
