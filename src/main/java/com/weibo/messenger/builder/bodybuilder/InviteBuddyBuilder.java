/*
 * Builds a GET request to the users/invite endpoint on the API host, passing the session id and
 * the UserWeiboId value in the query string.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class InviteBuddyBuilder implements HttpRequestBuilder
{

   @Override
   public HttpUriRequest buildHttpUriRequest (Context context, ContentValues par)
   {
      String uid = par.getAsString ("UserWeiboId");
      String sessionId = par.getAsString ("SessionID");
      StringBuffer sb = new StringBuffer (UploadConn.getAPIHOST (context));
      // Values are appended as given, without URL encoding, and a null value becomes the text
      // null.
      sb.append ("/users/invite?ssid=").append (sessionId).append ("&uids=").append (uid);
      return new HttpGet (sb.toString ());
   }
}
