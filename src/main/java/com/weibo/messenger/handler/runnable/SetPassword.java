/*
 * Reports the outcome of a set-password request by broadcasting weiyouActionSetPassword with a
 * StatusCode extra. StatusCode is 0 when the JSON reply's code is 0, and -1 when the code is
 * nonzero or when reading the reply throws. Nothing is stored; receivers learn the result only
 * from the broadcast.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class SetPassword extends UpdateRunnable implements Runnable {

    private static final String TAG = "SetPassword";

    /**
     * The constructor is protected, so instances can be created only from this package or from
     * subclasses.
     */
    protected SetPassword(int cmd, ContentValues res, Context ct) {
        super(ct, res);
    }

    @Override
    public void run() {

        try {
            String jsonBack = mResult.getAsString("JsonStringResult");
            JSONObject jsonobj = new JSONObject(jsonBack);
            int errorCode = StringUtil.getJsonInt(jsonobj, "code");
            if (errorCode == 0) {

                int success = 0;
                MyLog.d(TAG, "set password success");
                Intent myIntent = new Intent("weiyouActionSetPassword");
            
                myIntent.putExtra("StatusCode", success);
                mService.sendBroadcast(myIntent);
            } else {
                MyLog.e(TAG, "set password  false ---server error");
                int success = -1;
                Intent myIntent = new Intent("weiyouActionSetPassword");
             
                myIntent.putExtra("StatusCode", success);
                mService.sendBroadcast(myIntent);
            }

        }

        catch (Exception e) {
            // A missing or unparsable reply ends up here and is reported as -1, the same status as
            // a server-side error, so receivers cannot tell the two cases apart.
            MyLog.e(TAG, "set password  run", e);
            int success = -1;
            Intent myIntent = new Intent("weiyouActionSetPassword");
         
            myIntent.putExtra("StatusCode", success);
            mService.sendBroadcast(myIntent);
        }

    }

}
