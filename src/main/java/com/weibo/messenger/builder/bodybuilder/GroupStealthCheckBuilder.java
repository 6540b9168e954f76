/*
 * Builds an HTTP POST that sets a group's privacy flag on the API host returned by UploadConn. The
 * boolean GroupStealthCheck input becomes 1 or 0, is kept in a public field, and is sent with the
 * group id as a URL-encoded form, while the session id travels in the query string. If the form
 * entity cannot be built, the method logs the error and returns null, so callers must handle a
 * null request.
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

public class GroupStealthCheckBuilder implements HttpRequestBuilder
{
   private static final String TAG = "GroupStealthCheckBuilder";
   /**
    * Overwritten on every call, so it holds the value from the most recent build.
    */
   public int GroupStealthCheck;

   @Override
   public HttpUriRequest buildHttpUriRequest (Context context, ContentValues par)
   {
      // The result of getAsBoolean is unboxed, so a missing key throws NullPointerException.
      if (par.getAsBoolean ("GroupStealthCheck")) GroupStealthCheck = 1;
      else GroupStealthCheck = 0;
      String sessionId = par.getAsString ("SessionID");
      String topicId = par.getAsString ("PoiGroupId");
      StringBuffer sb = new StringBuffer (UploadConn.getAPIHOST (context));
      sb.append ("/qun/privacy?ssid=").append (
               sessionId);
      List<NameValuePair> postValue = new ArrayList<NameValuePair> ();
      postValue.add (new BasicNameValuePair ("id", topicId));
      postValue.add (new BasicNameValuePair ("privacy", Integer.toString (
               GroupStealthCheck)));
      UrlEncodedFormEntity formEntity;
      try
      {
         formEntity = new UrlEncodedFormEntity (postValue);
      }
      catch (UnsupportedEncodingException e)
      {
         MyLog.e (TAG,
                  "GroupStealthCheckBuilderbuildHttpUriRequest", e);
         return null;
      }
      // the session id is masked in the log
      MyLog.d (TAG,
               "Uri " + sb.toString ().replace ("ssid=" + sessionId, "ssid=***") + "GroupStealthCheck" + GroupStealthCheck);
      HttpPost post = new HttpPost (sb.toString ());
      post.setEntity (formEntity);
      return post;
   }
}
