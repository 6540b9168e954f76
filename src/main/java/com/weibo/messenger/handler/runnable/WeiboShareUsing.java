/*
 * Checks the server reply to a weibo share post and only logs whether its "code" was 0. Nothing is
 * stored or broadcast, and a malformed reply is also only logged as an error.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class WeiboShareUsing extends UpdateRunnable implements Runnable
{
    private static final String TAG = "WeiboShareUsing";

    public WeiboShareUsing(int type, ContentValues result, Context service)
    {
        super(service, result);
    }

    public void run()
    {
        try
        {
            String jsonBack = mResult.getAsString("JsonStringResult");

            JSONObject json = new JSONObject(jsonBack);

            // Success and failure differ only in the log line written.
            if (StringUtil.getJsonInt(json, "code") == 0)
            {
                MyLog.d(TAG, "post weibo success!");
            }
            else
            {
                MyLog.e(TAG, "Error1");
                return;
            }
        }
        catch (Exception e)
        {
            MyLog.e(TAG, "Error2", e);
            return;
        }
    }
}
