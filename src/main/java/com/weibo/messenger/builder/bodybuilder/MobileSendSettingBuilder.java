/*
 * Builds a GET request to the mobile/send endpoint on the API host, with the session id and the
 * mobile_number value appended to the query string unencoded; a missing value appears as the text
 * null.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class MobileSendSettingBuilder implements HttpRequestBuilder
{

   @Override
   public HttpUriRequest buildHttpUriRequest (Context context, ContentValues par)
   {
      String mobileNumber = par.getAsString("mobile_number");
      String sessionId=par.getAsString("SessionID");
      StringBuffer sb=new StringBuffer(UploadConn.getAPIHOST(context));
      sb.append("/mobile/send?ssid=").append(sessionId).append("&mobile=").append(mobileNumber);
      return new HttpGet(sb.toString());
   }

}
