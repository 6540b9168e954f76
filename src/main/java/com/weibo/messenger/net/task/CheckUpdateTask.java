/*
 * Checks the server for a newer app version in the background and broadcasts the outcome.
 * doInBackground first calls readVersion, which parses the installed version name into the static
 * major, minor and build numbers in PollParameters and records the name in PerfStatus preferences.
 * Those numbers then form the version query. When the reply's code is nonzero, the download URL,
 * MD5, size, latest version numbers and change log are written to PollParameters statics. Only
 * then does the weiyouActionUpdateVersion broadcast carry the code, so receivers can read the
 * details from there.
 */
package com.weibo.messenger.net.task;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.PollParameters;
import com.weibo.messenger.utils.StringUtil;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class CheckUpdateTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "CheckUpdateTask";
    private Activity activity;
    public SharedPreferences mPrefs;
    private String json = null;

    public CheckUpdateTask(Activity activity) {
        this.activity = activity;
        // PerfStatus preferences receive the installed version name written by readVersion.
        mPrefs = activity.getSharedPreferences("PerfStatus",
                Activity.MODE_PRIVATE);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // Must run before the URL is built, because the query reads the version statics that
        // readVersion sets.
        readVersion();
        StringBuffer sb = new StringBuffer();
        // For example, installed 2.1.5 gives check_version.php?version=2.1.5&platform=android
        // against the host stored under Key.HOST_OPEN_API_ADDR.
        sb.append("http://").append(activity.getSharedPreferences("PerfRunningInfo", Activity.MODE_PRIVATE)
                .getString(Key.HOST_OPEN_API_ADDR, "203.0.113.10")).append("/check_version.php?version=")
                .append(PollParameters.sMajorVersion).append(".")
                .append(PollParameters.sMinorVersion).append(".")
                .append(PollParameters.sBuildVersion)
                .append("&platform=android");
        MyLog.d(TAG, "request >> " + sb.toString());

        HttpGet httpget = new HttpGet(sb.toString());
        httpget.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
                10000).setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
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
            // Non-200 replies send no broadcast at all, so listeners hear nothing rather than a
            // failure code.
            if (respcode == 200) {

                entity = hr.getEntity();
                InputStream instream = entity.getContent();

                contentEncoding = hr.getFirstHeader("Content-Encoding");
                if (contentEncoding != null
                        && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    instream = new GZIPInputStream(instream);
                }
                char[] buffer = new char[1024];

                int flag = 0;
                StringWriter sw = new StringWriter();
                in = new InputStreamReader(instream, "UTF-8");
                while ((flag = in.read(buffer)) > 0) {
                    sw.write(buffer, 0, flag);
                }
                json = sw.toString();
                MyLog.d(TAG, "response >> " + json);

                JSONObject obj = new JSONObject(json);
                int code = obj.getInt("code");

                // Code 0 skips the details, and the broadcast below carries 0 while the statics
                // keep whatever earlier checks set.
                if (code != 0) {
                    // app's download url
                    PollParameters.sUpdateURL = obj.getString("url");
                    // app's md5
                    PollParameters.sMD5 = StringUtil
                            .changeMD5StringToByteArray(obj
                                    .getString("md5"));
                    // app's size
                    PollParameters.sLatestSize = obj.getLong("size");
                    // app's latest version name
                    String versName = obj.getString("version");
                    // The version string needs at least two dots: "2.1.7" splits into 2, 1 and 7,
                    // with the build taken as everything after the second dot. A missing dot or a
                    // non-numeric part throws and is caught below, and then no broadcast is sent.
                    int pos = 0;
                    int pos1 = versName.indexOf('.', pos);
                    String majorVersion = versName.substring(pos, pos1);
                    pos1++;
                    pos = pos1;
                    pos1 = versName.indexOf('.', pos);
                    String minorVersion = versName.substring(pos, pos1);
                    String buildVersion = versName.substring(pos1 + 1);
                    PollParameters.sLatestMajorVersion = Integer
                            .parseInt(majorVersion);
                    PollParameters.sLatestMinorVersion = Integer
                            .parseInt(minorVersion);
                    PollParameters.sLatestBuildVersion = Integer
                            .parseInt(buildVersion);

                    JSONArray changelog = obj.getJSONArray("change_log");
                    // Change log entries are concatenated with a trailing newline each, replacing
                    // any earlier log.
                    PollParameters.sChangeLog = "";
                    for (int k = 0; k < changelog.length(); k++) {
                        PollParameters.sChangeLog += changelog.getString(k)
                                + "\n";
                    }
                    MyLog.d(TAG, "check update " + versName + " changelog "
                            + PollParameters.sChangeLog);
                }
                // Sent only after all statics are set, so a receiver sees complete update details.
                Intent intent = new Intent("weiyouActionUpdateVersion");
                intent.putExtra("RespCode", code);
                activity.sendBroadcast(intent);
            }
        } catch (Exception e) {
            // Any failure, including a malformed field, is logged and swallowed, and no broadcast
            // is made.
            MyLog.e(TAG, e.getMessage(), e);
        } finally {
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

    /**
     * Parses versionName as major.minor.build with an optional suffix after a space; e.g. "2.1.5
     * beta" gives 2, 1 and 5. The version code and full name are stored too.
     */
    private void readVersion() {
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(
                    "com.weibo.messenger", PackageManager.GET_SERVICES);
            String versName = pi.versionName;
            int versCode = pi.versionCode;
            PollParameters.setVersionCode(versCode);
            PollParameters.setVersionString(versName);
            MyLog.d(TAG, "versName " + versName);

            int pos = 0;
            int pos1 = versName.indexOf('.', pos);
            String majorVersion = versName.substring(pos, pos1);
            PollParameters.setMajorVersion(Integer.valueOf(majorVersion));
            pos1++;
            pos = pos1;
            pos1 = versName.indexOf('.', pos);
            String minorVersion = versName.substring(pos, pos1);
            PollParameters.setMinorVersion(Integer.valueOf(minorVersion));
            pos1++;
            pos = pos1;
            // The build part ends at the first space, or at the end of the string when there is
            // none.
            pos1 = versName.indexOf(' ', pos);
            if (pos1 == -1)
                pos1 = versName.length();
            String buildVersion = versName.substring(pos, pos1);
            PollParameters.setBuildVersion(Integer.valueOf(buildVersion));
            mPrefs.edit()
                    .putString("VersionString", versName)
                    .commit();
        } catch (Throwable t) {
            // A parse failure is only logged; the version statics stay as they were, and the
            // update check goes on with them.
            t.printStackTrace();
            MyLog.e(TAG, "readVersion() - ", t);
        }
    }
}
