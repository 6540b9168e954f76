/*
 * Builds a bodyless POST to the location/update endpoint that carries the session id, longitude
 * and latitude in the query string, and logs it with the session id masked.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class LocationUpdateBuilder implements HttpRequestBuilder
{
   private static final String TAG = "LocationUpdateBuilder";

   @Override
   public HttpUriRequest buildHttpUriRequest (Context context, ContentValues par)
   {
      String ssid = par.getAsString ("SessionID");
      StringBuffer sb = new StringBuffer (UploadConn.getAPIHOST (context));
      // Logged before the path is appended, so this line shows only the host.
      MyLog.d (TAG, "Uri " + sb.toString ());
      double lat = par.getAsDouble ("latitude");
      double lon = par.getAsDouble ("longitude");
      // Longitude comes before latitude in the query, and doubles are appended via
      // Double.toString, so 116.4 appears as long=116.4.
      sb.append ("/location/update?").append ("ssid=").append (ssid).append
      ("&long=").append (lon).append ("&lat=").append (lat);
      // the session id is masked in the log
      MyLog.d (TAG,
               "Uri " + sb.toString ().replace ("ssid=" + ssid, "ssid=***") + "lat " + lat + " long " + lon);
      HttpPost post = new HttpPost (sb.toString ());
      return post;
   }
}
