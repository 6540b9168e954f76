/*
 * Maps a sync action number to the runnable that performs it: 7 builds GetUnSyncContactsNewApi and
 * 8 builds CheckUnSyncSms, and both receive the context and the ifAll flag.
 */
package com.weibo.messenger.handler.runnable;

import android.content.Context;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;

public class SyncActionFactory {

    private static final String TAG = "SyncActionFactory";

    public static Runnable create(int action, Context ct,boolean ifAll) {
        Runnable runnable = null;

        try {
            switch (action) {
                case 7:
                    runnable = new GetUnSyncContactsNewApi(action, ct,ifAll);
                    break;
                case 8:
                    runnable = new CheckUnSyncSms(action, ct, ifAll);
                    break;
                default:
                    MyLog.e(TAG, "SyncActionFactory - create(): unsolved sync action!");
                    break;
            }
        } catch (Throwable t) {
            ErrLog.getInstance().e(TAG, "create", t);
        } 

        // Null is returned for an unknown action or when a constructor throws, so callers must
        // check for null before running the result.
        return runnable;
    }
}
