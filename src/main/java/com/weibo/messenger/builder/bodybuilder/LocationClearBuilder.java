/*
 * Builds a bodyless POST to the grid/exit endpoint on the API host, with the session id in the
 * query string, and logs the URL after replacing the session id with asterisks.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class LocationClearBuilder implements HttpRequestBuilder
{
   private static final String TAG = "LocationClearBuilder";

   @Override
   public HttpUriRequest buildHttpUriRequest (Context context, ContentValues par)
   {
      String ssid = par.getAsString ("SessionID");
      StringBuffer sb = new StringBuffer (UploadConn.getAPIHOST (context));
      // If SessionID is absent, StringBuffer appends the text null, giving ssid=null.
      sb.append ("/grid/exit?").append ("ssid=").append (ssid);
      // the session id is masked in the log
      MyLog.d (TAG, "Uri " + sb.toString ().replace ("ssid=" + ssid, "ssid=***"));
      return new HttpPost (sb.toString ());
   }
}
