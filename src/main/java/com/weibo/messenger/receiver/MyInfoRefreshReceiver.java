/*
 * Refreshes the MyInfoView activity that receives a "weiyouActionRefreshSelfInfo" broadcast: it
 * clears the view's dialog and shows the info again. The receiving context is cast to MyInfoView,
 * and every action is logged.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.MyInfoView;

public class MyInfoRefreshReceiver extends ActionReceiver {
	private static final String TAG = "MyInfoRefreshReceiver";
    MyInfoView myinfoView = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		myinfoView = (MyInfoView) context;
		String action = intent.getAction();
		MyLog.d(TAG, "onReceiver " + action);
		if (action.equals("weiyouActionRefreshSelfInfo")) {
		    myinfoView.clearDialog();
			int code = intent.getIntExtra("RespCode", 0);
			if (code == 0) {
			    MyLog.d(TAG, "action_search_fav_show");
			} 
            // This runs whatever RespCode holds. A code of 0, which is also the default, only adds
            // a log line.
            myinfoView.showMyInfoView();
		}
	}
}
