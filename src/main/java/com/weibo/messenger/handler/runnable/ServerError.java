/*
 * Reacts to a server error command by logging its code to both logs and asking the long-poll
 * connection to log in again through mobileOfflineReLogin(). Any Throwable is caught and logged,
 * so nothing propagates out of run().
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;

public class ServerError extends UpdateRunnable {

    private static final String TAG = "ServerError";
    /**
     * The error command code, used only in the log messages.
     */
    private int mCmd = 0;

    public ServerError(int cmd, ContentValues res, Context ct) {
        super(ct, res);
        mCmd = cmd;
    }

    @Override
    public void run() {
        try {
            MyLog.d(TAG, "Error code is " + mCmd + ". Cancel all tasks");
            ErrLog.getInstance().d(TAG, "Error code is " + mCmd + ". Cancel all tasks");

            mService.getLongPoll().mobileOfflineReLogin();

        } catch (Throwable t) {
            MyLog.e(TAG, "run", t);
            ErrLog.getInstance().e(TAG, "run", t);
        }
    }
}
