/*
 * Routes three broadcasts to the TabMainFrame that registered it: the view-refresh status, a
 * forced exit and an active exit. The context is cast to TabMainFrame, so only that activity can
 * register it.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.view.TabMainFrame;

/**
 * Hands the main frame the status the service broadcasts as "weiyouViewRefresh": ParStatus, and
 * with DataType 3 the counts that go with it; DataType 2 carries ParOnLine, which UIUtil's
 * broadcasts leave out. Registered only by TabMainFrame.
 */
public class ViewRefreshReceiver extends ActionReceiver {

	private static final String TAG = "ViewRefreshReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		TabMainFrame frame = (TabMainFrame) context;
		String action = intent.getAction();
		if (action.equals("weiyouViewRefresh")) {
			int status = intent.getIntExtra("ParStatus", -1);
			// A missing DataType defaults to 2, the status path. Only 3 goes to refreshData.
			int dataType = intent.getIntExtra("DataType", 2);
			MyLog.d(TAG, "status " + status + " type " + dataType);
			if (dataType == 3) {
				frame.refreshData(status, intent);
			} else {
				// Without ParOnLine, the service's current online state is used.
				frame.refreshStatus(status,
						intent.getBooleanExtra("ParOnLine", WeiyouService.isOnline()));
			}
		} else if (action.equals("weiyouActionForceExit")) {
			frame.showForceExit();
		} else if (action.equals("weiyouActionActiveExit")) {
			frame.finish();
		}
	}
}
