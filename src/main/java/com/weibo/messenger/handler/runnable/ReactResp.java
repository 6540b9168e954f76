/*
 * Logs the response code, and in the finally block always releases the short-post sync-contacts
 * lock, even when RespCode is missing and unboxing it throws.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;

public class ReactResp extends UpdateRunnable {
	private final String TAG = "ReactResp";
	
    public ReactResp(int cmd, ContentValues res, Context ct) {
        super(ct, res);
    }

	@Override
	public void run() {
		try {
            int code = mResult.getAsInteger("RespCode");
    		MyLog.d(TAG, "ReactResp - run(): response code: " + code);
		} catch (Throwable t) {
		    ErrLog.getInstance().e(TAG, "run", t);
		} finally {
		    mService.getShortPost().releaseSyncContactsLock();
		}
	}
}
