/*
 * Reports device and build details to an activation host with one background HTTP GET, and logs
 * the JSON response code. doInBackground builds the URL from several sources: a stored host
 * setting, the installed version name, build properties, telephony identifiers and the channel. It
 * then sends the request with gzip accepted and reads the whole body as UTF-8. The result is kept
 * only in the json field and the log, and nothing is returned to the caller.
 */
package com.weibo.messenger.net.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.PollParameters;
import com.weibo.messenger.utils.Key;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONObject;

public class ActiveLoginButtonTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "ActiveLoginButtonTask";
    private Context mContext;
    public SharedPreferences mPrefs;
    private String json = null;

    public ActiveLoginButtonTask(Context ctx) {
        mContext = ctx;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        StringBuffer sb = new StringBuffer();

        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        PackageInfo pi = null;
        try {
            // Reads the version name of the app's own installed package, which leads the info
            // string.
            pi = mContext.getPackageManager().getPackageInfo(
                    "com.weibo.messenger", PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versName = pi.versionName;

        // The host comes from PerfRunningInfo preferences under Key.HOST_ACTIVATION_ADDR, with a
        // built-in fallback when unset.
        sb.append("http://").append(mContext.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE)
                .getString(Key.HOST_ACTIVATION_ADDR, "activation.example")).append("/active?info=");

        // Fields are joined with '/' in a fixed order: version, manufacturer, device, model,
        // brand, release, SDK and platform id 3. Device id and subscriber id follow only when the
        // telephony manager returns them, and the channel comes last. Because those two ids are
        // optional, the field count varies from device to device.
        StringBuffer sbpar = new StringBuffer();
        sbpar.append(versName + "/");
        sbpar.append(android.os.Build.MANUFACTURER + "/");
        sbpar.append(android.os.Build.DEVICE + "/");
        sbpar.append(android.os.Build.MODEL + "/");
        sbpar.append(android.os.Build.BRAND + "/");
        sbpar.append(android.os.Build.VERSION.RELEASE + "/");
        sbpar.append(android.os.Build.VERSION.SDK + "/");
        // platform id
        sbpar.append(3);
        if (tm.getDeviceId() != null) {
            sbpar.append("/" + tm.getDeviceId());
        }
        if (tm.getSubscriberId() != null) {
            sbpar.append("/" + tm.getSubscriberId());
        }
        sbpar.append("/" + PollParameters.getChannel());

        // The whole joined string is URI-encoded as one value, so its '/' separators travel as %2F
        // inside the info parameter.
        sb.append(android.net.Uri.encode(sbpar.toString()));
        MyLog.d(TAG, "request >> " + sb.toString());

        HttpGet httpget = new HttpGet(sb.toString());
        // Socket read and connect timeouts are both 10 seconds.
        httpget.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
                10000).setParameter(
                CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
        httpget.addHeader("Accept-Encoding", "gzip");
        httpget.addHeader("Pragma", "no-cache");
        httpget.addHeader("Connection", "Keep-Alive");
        DefaultHttpClient mHttpclient = new DefaultHttpClient();

        HttpEntity entity = null;
        InputStreamReader in = null;
        try {
            HttpResponse hr = mHttpclient.execute(httpget);
            Header contentEncoding;

            int respcode = hr.getStatusLine().getStatusCode();
            // Any status other than 200 is skipped without logging, and the method simply returns.
            if (respcode == 200) {

                entity = hr.getEntity();
                InputStream instream = entity.getContent();

                contentEncoding = hr.getFirstHeader("Content-Encoding");
                // Unwrap with GZIPInputStream only when the server says it used gzip, since
                // Accept-Encoding merely allows it.
                if (contentEncoding != null
                        && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    instream = new GZIPInputStream(instream);
                }
                char[] buffer = new char[1024];

                int flag = 0;
                StringWriter sw = new StringWriter();
                in = new InputStreamReader(instream, "UTF-8");
                // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
                // chars is appended as read.
                while ((flag = in.read(buffer)) > 0) {
                    sw.write(buffer, 0, flag);
                }
                json = sw.toString();
                MyLog.d(TAG, "response >> " + json);

                JSONObject obj = new JSONObject(json);
                // The code is only logged; a missing "code" or a non-JSON body throws and lands in
                // the catch below.
                int code = obj.getInt("code");
                MyLog.d(TAG, "code == " + code);
            }
        } catch (Exception e) {
            // Network, decoding and parsing failures all end here, where they are logged and
            // swallowed.
            MyLog.e(TAG, e.getMessage(), e);
        } finally {
            // Closing the reader also closes the underlying stream, and consumeContent releases
            // whatever the entity still holds.
            try {
                if (in != null) {
                    in.close();
                }
                if (entity != null) {
                    entity.consumeContent();
                }
            } catch (IOException e) {
                MyLog.e(TAG, e.getMessage(), e);
            }
        }
        return null;
    }

}
