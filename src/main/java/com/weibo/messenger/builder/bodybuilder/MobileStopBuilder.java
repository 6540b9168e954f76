/*
 * Builds a POST to the mobile/stop endpoint, with the session id in the query string and an empty
 * URL-encoded form as its body. If the entity cannot be created, the error is logged and null is
 * returned instead of a request. The debug log shows the URL with the session id replaced by
 * asterisks.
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

public class MobileStopBuilder implements HttpRequestBuilder
{
   private static final String TAG = "SaveMultiChatsBuilder";

   @Override
   public HttpUriRequest buildHttpUriRequest (Context context, ContentValues par)
   {
      String ssid = par.getAsString ("SessionID");
      StringBuffer sb = new StringBuffer (UploadConn.getAPIHOST (context));
      sb.append ("/mobile/stop?ssid=").append (ssid);
      // The list stays empty, so the form entity encodes to a zero-length body.
      List<NameValuePair> postValue = new ArrayList<NameValuePair> ();
      UrlEncodedFormEntity formEntity;
      try
      {
         formEntity = new UrlEncodedFormEntity (postValue);
      }
      catch (UnsupportedEncodingException e)
      {
         MyLog.e (TAG,
                  "SaveMultiChatsBuilderbuildHttpUriRequest", e);
         return null;
      }
      // the session id is masked in the log
      MyLog.d (TAG,
               "Uri " + sb.toString ().replace ("ssid=" + ssid, "ssid=***") + "ssid ***" );
      HttpPost post = new HttpPost (sb.toString ());
      post.setEntity (formEntity);
      return post;
   }
   
}
