/*
 * Reads the version-check JSON from mResult. For a nonzero code it stores the download URL, MD5
 * bytes, size, major/minor/build numbers and change log in PollParameters static fields. The
 * finally block always broadcasts the code and required flag, even after a parse failure. Code
 * stays -1 only when the failure happens before code is read.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.PollParameters;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckUpdate extends UpdateRunnable implements Runnable
{
    private static final String TAG = "CheckUpdate";

    public CheckUpdate(int type, ContentValues res, Context ct) 
    {
        super(ct, res);
    }
    
    @Override
    public void run() 
    {
        int code = -1;
        int required = 0;
        try
        {
            String jsonStr = mResult.getAsString("JsonStringResult");
            JSONObject obj = new JSONObject(jsonStr);
            code = obj.getInt("code");
            if (code != 0)
            {
                PollParameters.sUpdateURL = obj.getString("url");
                PollParameters.sMD5 = StringUtil.changeMD5StringToByteArray(obj.getString("md5"));
                PollParameters.sLatestSize = obj.getLong("size");
                String version = obj.getString("version");
                required = obj.getInt("required");
                // The version must contain two dots, for example "2.1.35" gives start=1, second=3
                // and the numbers 2, 1, 35. If a dot is missing, substring throws after the URL,
                // MD5 and size are already stored.
                int start = version.indexOf('.', 0);
                String major = version.substring(0, start);
                int second = version.indexOf('.', start+1);
                String minor = version.substring(start+1, second);
                String build = version.substring(second+1);
                PollParameters.sLatestMajorVersion = Integer.parseInt(major);
                PollParameters.sLatestMinorVersion = Integer.parseInt(minor);
                PollParameters.sLatestBuildVersion = Integer.parseInt(build);
                JSONArray logArr = obj.getJSONArray("change_log");
                // Cleared first, then each change_log entry is appended with a trailing newline;
                // an empty array leaves an empty string.
                PollParameters.sChangeLog = "";
                for (int i = 0; i < logArr.length(); ++ i)
                {
                    PollParameters.sChangeLog += logArr.getString(i) + "\n";
                }

                MyLog.d(TAG, "check update " + version + " changelog " 
                    + PollParameters.sChangeLog);
            }
        }
        catch (Throwable t)
        {
            MyLog.e(TAG, "CheckUpdate - run()", t);
        }
        finally
        {
            Intent intent = new Intent("weiyouActionUpdateVersion");
            intent.putExtra("RespCode", code);
            intent.putExtra("required", required);
            mService.sendBroadcast(intent);
        }
    }

}
