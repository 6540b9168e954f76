/*
 * Handles the server reply to an avatar upload. On code 0 it moves the uploaded local image to a
 * fixed file, named after the current weibo id, under external storage. It then records the new
 * path, the returned "avatar_large" value and a cleared update flag in the user-info preferences.
 * The finally block always broadcasts "weiyouChangeMyselfAvatar" with the code as a string, so
 * listeners hear back even when parsing fails.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.UIUtil;

import java.io.File;

import org.json.JSONObject;

public class UploadAvatar extends UpdateRunnable implements Runnable
{
    private static final String TAG = "UploadAvatar";

    public UploadAvatar(int type, ContentValues result, Context service)
    {
        super(service, result);
    }

    public void run()
    {

        // Stays -1 if the JSON cannot be parsed or lacks "code", and that -1 is what the final
        // broadcast reports.
        int code = -1;
        try
        {
            String jsonStr = mResult.getAsString("JsonStringResult");
            JSONObject obj = new JSONObject(jsonStr);
            code = obj.getInt("code");

            // Read before the code check, so a reply without "avatar_large" throws; the file and
            // preference work is skipped, but the code already read is still broadcast.
            String avatarurl = obj.getString("avatar_large");

            if (code == 0)
            {

                String oldfile = mResult.getAsString("UserAvatarPath");

                File path = new File(Environment.getExternalStorageDirectory(), UIUtil.getMD5FolderString(XmsConn.getWeiboId(mService) + ".jpg"));

                path.mkdirs();
                File imagefile = new File(path, XmsConn.getWeiboId(mService) + ".jpg");
                boolean isDelete = false;

                // Any existing file at the target is deleted first so the rename can take its
                // place; whether the delete worked is only logged.
                if (imagefile.exists())
                {
                    isDelete = imagefile.delete();
                }

                // The path returned by renameFile is what gets stored, not the computed target
                // path.
                String newPath = FileUtil.renameFile(oldfile, imagefile.getAbsolutePath());

                MyLog.d(TAG, "Upload Avatar isDelete " + isDelete + " result " + newPath);

                SharedPreferences prefs = mService.mUserInfo;
                prefs.edit().putString("UserAvatarPath", newPath).commit();
                SharedPreferences prefs1 = mService.mUserInfo;
                prefs1.edit().putString("UserAvatarId", avatarurl).commit();
                SharedPreferences prefs2 = mService.mUserInfo;
                prefs2.edit().putBoolean("UserInfoNeedUpdate", false).commit();
            }
        }
        catch (Throwable e)
        {
            MyLog.e(TAG, "UploadAvatar - run()", e);
        }
        finally
        {
            Intent myIntent = new Intent("weiyouChangeMyselfAvatar");
            myIntent.putExtra("RespCode", Integer.toString(code));

            mService.sendBroadcast(myIntent);
        }
    }

}
