/*
 * Handles the server reply to a photo verification request. On code 0 it passes the returned "pic"
 * value to the connection controller's downloader with ActionType 106. On any other code, or on
 * any parsing error, it broadcasts "weiyouActionUploadPhotoVerify" with code -1.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class UpdateVerifyCode extends UpdateRunnable implements Runnable
{
    private static final String TAG = "PhotoVerify";

    protected UpdateVerifyCode(int threadId, ContentValues result, Context service)
    {
        super(service, result);
    }

    @Override
    public void run()
    {
        try
        {
            String jsonBack = mResult.getAsString("JsonStringResult");

            JSONObject json = new JSONObject(jsonBack);

            // The branch tests only whether the helper returns 0; every other value takes the
            // failure path.
            if (StringUtil.getJsonInt(json, "code") == 0)
            {
                MyLog.d(TAG, "photo verify success");
                String photoverifycall = StringUtil.getJsonString(json, "pic");

                int code = 0;

                ContentValues res = new ContentValues();
                res.put("code", code);
                res.put("pic", photoverifycall);
                res.put("ActionType", 106);
                
                // Success sends no broadcast here; instead the downloader request carries code 0
                // and the picture value.
                mService.getConnectionController().launchDownloader(res);
            }
            else
            {
                MyLog.e(TAG, "update verifycode false ---request or server error");
                int code = -1;

                Intent myIntent = new Intent("weiyouActionUploadPhotoVerify");
                myIntent.putExtra("code", code);
                mService.sendBroadcast(myIntent);
            }
        }
        catch (Exception e)
        {
            // Same failure broadcast as the non-zero branch, so listeners see code -1 whether the
            // server refused or the reply could not be parsed.
            MyLog.e(TAG, "update verifycode run", e);
            int code = -1;

            Intent myIntent = new Intent("weiyouActionUploadPhotoVerify");
            myIntent.putExtra("code", code);
            mService.sendBroadcast(myIntent);
        }
    }
}
