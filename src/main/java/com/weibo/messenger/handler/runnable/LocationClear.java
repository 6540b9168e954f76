/*
 * Handles the server reply to a location clear request. When the JSON code is 0, the local
 * periphery info is reset inside a transaction that is then marked successful.
 * weiyouActionLocationCLear is broadcast in every case with the code, or -1 if the reply could not
 * be read.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class LocationClear extends UpdateRunnable implements Runnable {
    private static final String TAG = "LocationClear";

    protected LocationClear(int cmd, ContentValues res, Context ct) {
        super(ct, res);
    }

    @Override
    public void run() {
        // Stays -1 when reading or parsing the reply throws before the code is set.
        int code=-1;
        try{
            mService.getAllTables().db.beginTransaction();
            String jsonBack = mResult.getAsString("JsonStringResult");
            MyLog.d(TAG, jsonBack);
            JSONObject json = new JSONObject(jsonBack);
            code = StringUtil.getJsonInt(json, "code");
            if (code==0) {
                MyLog.d(TAG, "LocationClear success!");
                // The reset runs inside the transaction, so its changes are kept only on this
                // code-0 path.
                mService.getAllTables().resetPeripheryInfo();
                mService.getAllTables().db.setTransactionSuccessful();
            }else{
                MyLog.e(TAG, "LocationClear failed code= "+StringUtil.getJsonInt(json,"code"));
            } 
        }catch(Exception e){
            MyLog.e(TAG, "LocationClear",e);
        }finally{
            Intent intent=new Intent("weiyouActionLocationCLear");
            intent.putExtra("code", code);
            mService.sendBroadcast(intent);
            // Ending the transaction commits only on the success path and rolls back otherwise; it
            // runs after the broadcast has been sent.
            mService.getAllTables().db.endTransaction();
        }        
    }

}
