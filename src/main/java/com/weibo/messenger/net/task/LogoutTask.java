/*
 * Shows status 24, then queues a logout command at priority 3 that carries whether the service
 * should stop, and starts the short-post sender to deliver it; the task cancels itself on every
 * exit.
 */
package com.weibo.messenger.net.task;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.error.log.ErrLog;

public class LogoutTask extends AbstractTimerTask{
	private static String TAG = "LogoutTask";
	private boolean mStopService = false;

	public LogoutTask(Context ct,boolean stopService) {
		super(ct);
		mStopService = stopService;
	}

	public void run() {
		try {
			mService.getRefresher().sendStatus2View(24);
			ContentValues sdata = new ContentValues();
			sdata.put("CmdNum", 10);
			sdata.put("ActionType", 10);
			sdata.put("StopService",mStopService);
			mService.addToPriorityQueue(sdata,
					3);
			mService.getShortPost().startSendData();
		} catch (Throwable e) {
			ErrLog.getInstance().e(TAG, "run", e);
		} finally {
			cancel();
		}
	}
}
