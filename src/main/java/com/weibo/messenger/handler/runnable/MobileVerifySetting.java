/*
 * Handles the reply to verifying a mobile number. A code string of "0" stores mobile_number as
 * user_phone_number, sets user_addlist to 1 and broadcasts weiyouActionVerifyMobile with
 * StatusCode 0. Any other code, or any exception, broadcasts StatusCode -1 instead.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class MobileVerifySetting extends UpdateRunnable implements Runnable {

    private static final String TAG = "MobileVerifySetting";

    public MobileVerifySetting(int cmd, ContentValues res, Context ct) {
        super(ct, res);
    }

    @Override
    public void run() {
        // Stays null on every path, so each errmsg extra below carries null.
        String errmsg = null;
        try {
            String jsonStr = mResult.getAsString("JsonStringResult");
            // Read before parsing so the number is at hand when storing it on success.
            String number = mResult.getAsString("mobile_number");
            JSONObject jsonobj = new JSONObject(jsonStr);
            String codeStr = StringUtil.getJsonString(jsonobj, "code");
            if (codeStr.equals("0")) {
                MyLog.d(TAG, "send moblie success");
                // Each edit commits separately, so the number can be saved even if the second edit
                // or the broadcast fails.
                mService.mUserInfo.edit().putString("user_phone_number", number).commit();
                mService.mUserInfo.edit().putInt("user_addlist", 1).commit();
                Intent myIntent = new Intent("weiyouActionVerifyMobile");
                myIntent.putExtra("StatusCode", 0);
                mService.sendBroadcast(myIntent);

            } else {
                MyLog.e(TAG, "relation change false ---server error");
                Intent myIntent = new Intent("weiyouActionVerifyMobile");
                myIntent.putExtra("errmsg", errmsg);
                myIntent.putExtra("StatusCode", -1);
                mService.sendBroadcast(myIntent);
            }
        } catch (Exception e) {
            // A failure after the first commit leaves the stored number in place while StatusCode
            // -1 is reported.
            MyLog.e(TAG, "MobileVerifySetting run", e);
            Intent myIntent = new Intent("weiyouActionVerifyMobile");
            myIntent.putExtra("StatusCode", -1);
            myIntent.putExtra("errmsg", errmsg);
            mService.sendBroadcast(myIntent);
        }
    }
}
