/*
 * Applies a signature change. It writes UserSignature to the signature column of every
 * weiFavsTable row whose weiboid equals UserWeiboId, then broadcasts
 * weiyouActionFavSignatureChange carrying both values.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;

public class SetSignature extends UpdateRunnable implements Runnable {

    public SetSignature(int cmd, ContentValues res, Context ct) {
        super(ct, res);
    }

    @Override
    public void run() {
        try {

            String weiboid = mResult.getAsString("UserWeiboId");
            String sign = mResult.getAsString("UserSignature");
            ContentValues cv = new ContentValues();
            cv.put("signature", sign);

            mService.getAllTables().weiFavsTable.update(cv, "weiboid=?",
                    new String[] {
                        weiboid
                    });

            // The update's return value is not checked, so this broadcast goes out even when no
            // row matched the id.
            Intent sendIntent = new Intent("weiyouActionFavSignatureChange");
            sendIntent.putExtra("UserWeiboId", weiboid);
            sendIntent.putExtra("UserSignature", sign);
            mService.sendBroadcast(sendIntent);

        } catch (Throwable t) {
            // When anything throws, the error is printed and logged and no broadcast is sent.
            t.printStackTrace();
            MyLog.e("SetSignature", "run()", t);
        }
    }
}
