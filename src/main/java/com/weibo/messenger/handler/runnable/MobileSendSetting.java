/*
 * Broadcasts weiyouActionSendMobile for the server's reply to a mobile number send request.
 * StatusCode comes from the JSON code, errmsg is added when that code is non-zero, and the again
 * flag is true whenever getAsBoolean("again") returns a non-null value, whatever that value is.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class MobileSendSetting extends UpdateRunnable implements Runnable {

    private static final String TAG = "MobileSendSetting";
    /**
     * Holds the constructor's res and is read only for the again key.
     */
    private ContentValues cv;

    public MobileSendSetting(int cmd, ContentValues res, Context ct) {
        super(ct, res);
        cv = res;
    }

    @Override
    public void run() {
        Intent myIntent = new Intent("weiyouActionSendMobile");
        int code = 1;
        // StatusCode 1 is put first, so a failure before the code is parsed still sends 1.
        myIntent.putExtra("StatusCode", code);
        String errmsg = null;
        boolean isAgain = false;
        try {
            String jsonStr = mResult.getAsString("JsonStringResult");
            JSONObject jsonobj = new JSONObject(jsonStr);
            String codeStr = StringUtil.getJsonString(jsonobj, "code");
            if (cv.getAsBoolean("again") == null) {
                isAgain = false;
            } else {
                isAgain = true;
            }
            // A non-numeric code throws here, after isAgain is set, so StatusCode stays 1.
            code = Integer.parseInt(codeStr);

            if (code == 0) {
                MyLog.d(TAG, "send moblie success");
            } else {
                errmsg = StringUtil.getJsonString(jsonobj, "errmsg");
                myIntent.putExtra("errmsg", errmsg);
            }
            myIntent.putExtra("StatusCode", code);
        } catch (Exception e) {
            MyLog.e(TAG, "MobileSendSetting run", e);
        } finally {
            // again is always added; it stays false if the exception came before the again check.
            myIntent.putExtra("again", isAgain);
            mService.sendBroadcast(myIntent);
        }
    }
}
