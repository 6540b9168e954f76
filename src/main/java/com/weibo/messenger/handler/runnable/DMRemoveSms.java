/*
 * Handles the server reply to a remove-SMS request. When code is 0, it removes the matching local
 * message using the body, subject, progress flag, id and address stored in mResult. It then
 * broadcasts a finish action whose success flag is true only for code 0, and any exception also
 * broadcasts false.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;

import org.json.JSONObject;

public class DMRemoveSms extends UpdateRunnable implements Runnable
{
    private static final String TAG = "DMRemoveSms";

    public DMRemoveSms(int cmd, ContentValues res, Context ct)
    {
        super(ct, res);
    }

    @Override
    public void run() 
    {
        try
        {
            String jsonstr = mResult.getAsString("JsonStringResult");
            JSONObject json = new JSONObject(jsonstr);
            int code = json.getInt("code");
            if (code == 0)
            {
                String body = mResult.getAsString("SmsBody");
                // getAsBoolean and getAsLong return boxed values, so a missing key fails on
                // unboxing and is reported as success=false by the catch below.
                boolean isProgressEqualSize = mResult.getAsBoolean("SmsProgress");
                String subject = mResult.getAsString("SmsSubject");
                long lid = mResult.getAsLong("SmsId");
                String number = mResult.getAsString("SmsAddress");

                mService.getAllTables().removeSms(body, subject, isProgressEqualSize, lid, number);
            }
            Intent intent = new Intent("weiyouActionRemoveSmsFinish");
            intent.putExtra("success", code == 0);
            mService.sendBroadcast(intent);
        }
        catch (Throwable t)
        {
            MyLog.e(TAG, "run", t);
            Intent intent = new Intent("weiyouActionRemoveSmsFinish");
            intent.putExtra("success", false);
            mService.sendBroadcast(intent);
        }
    }
}
