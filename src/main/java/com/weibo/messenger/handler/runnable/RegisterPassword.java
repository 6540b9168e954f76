/*
 * Reports the result of setting a password at registration by broadcasting
 * weiyouActionRegisterPassword, with the outcome in the StatusCode extra. A server code of 0 gives
 * 0. Any other code gives -1 along with the server's errmsg. A reply that fails to parse gives -1
 * without errmsg, and nothing is stored in any case.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class RegisterPassword extends UpdateRunnable implements Runnable{
    private static final String TAG = "RegisterPassword";
protected RegisterPassword(int type, ContentValues res, Context ct) {
    super(ct, res); 
}
@Override
public void run() {
    String jsonBack;
    try {
        jsonBack = mResult.getAsString("JsonStringResult");
        JSONObject json = new JSONObject(jsonBack);
        Intent myIntent;
        int success;
        // Only the server code decides success; no other reply field is read on this path.
        if(StringUtil.getJsonInt(json, "code") == 0){
            
            MyLog.d(TAG, "RegisterPassword success");
            success = 0;
            myIntent = new Intent("weiyouActionRegisterPassword");
            myIntent.putExtra("StatusCode", success);
            mService.sendBroadcast(myIntent);
        }else{
            success = -1;
            // The server code itself is dropped; listeners only see -1 and this message.
            String errmsg = StringUtil.getJsonString(json, "errmsg");
            
            MyLog.e(TAG, "RegisterPassword false ---server or request error---errmsg"+errmsg);
            myIntent = new Intent("weiyouActionRegisterPassword");
            myIntent.putExtra("errmsg", errmsg);
            myIntent.putExtra("StatusCode", success);
            mService.sendBroadcast(myIntent);
        }
        
    }catch(Exception e){
        // A reply that is not JSON lands here and still produces a broadcast, so the waiting
        // screen gets a result.
        MyLog.e(TAG, "RegisterPassword run", e);
        int success = -1;
        Intent myIntent = new Intent("weiyouActionRegisterPassword");
        myIntent.putExtra("StatusCode", success);
        mService.sendBroadcast(myIntent);
    }
}

}
