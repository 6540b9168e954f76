/*
 * Logs the outcome of a multi-chat message push from the JSON reply stored under JsonStringResult.
 * A code of 0 counts as success, and any other code is logged with its value. A missing or
 * unparsable reply is caught and logged, so run() never throws an Exception.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class MucMessagePush extends UpdateRunnable implements Runnable {
    private static final String TAG = "MucMessagePush";

    /**
     * Protected, so it is built only from this package or subclasses; the type argument is
     * ignored.
     */
    protected MucMessagePush(int type, ContentValues res, Context ct) {
        super(ct, res);
    }

    @Override
    public void run() {
        try {
            String jsonBack = mResult.getAsString("JsonStringResult");
            MyLog.d(TAG, jsonBack);
            JSONObject json = new JSONObject(jsonBack);
            if (StringUtil.getJsonInt(json,"code") == 0) {
                MyLog.d(TAG, "MucMessagePush success!");
            } else {
                MyLog.d(TAG, "MucMessagePush failed code= " +StringUtil.getJsonInt(json,"code"));
            }

        } catch (Exception e) {
            MyLog.e(TAG, "MucMessagePush", e);
        }
    }

}
