/*
 * Broadcasts weiyouActionInviteBuddyResult with RespCode 0 when the invite reply's code string is
 * exactly "0", and 1 in every other case, including a reply that cannot be parsed.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class InviteBuddy extends UpdateRunnable implements Runnable {

    private static final String TAG = "InviteBuddy";

    protected InviteBuddy(int cmd, ContentValues res, Context ct) {
        super(ct, res);
    }

    @Override
    public void run() {
        // Defaults to 1 so that every failure path, including exceptions, still reports a non-zero
        // code from the finally block.
        int code = 1;
        try{
            String jsonStr = mResult.getAsString("JsonStringResult");
            JSONObject jsonobj = new JSONObject(jsonStr);
            String codeStr = StringUtil.getJsonString(jsonobj, "code");
            // Only the string "0" is parsed, so any other server code is reported as 1.
            if(codeStr.equals("0")){
                code = Integer.parseInt(codeStr);
            }
            MyLog.d(TAG, "Invite Buddy code: "+codeStr);
        }catch(Exception e){
            MyLog.e(TAG, "Invite Buddy error " + e.toString());
        }finally{
            Intent intent = new Intent("weiyouActionInviteBuddyResult");
            intent.putExtra("RespCode", code);
            mService.sendBroadcast(intent);
        }
        
    }

}
