/*
 * Routes broadcasts to the SplashView activity that registered this receiver: a status refresh
 * passes its ParStatus extra (-1 when absent) to showStatusChange, while the online and
 * database-update actions hand the whole intent to the view.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.SplashView;

public class SplashViewRefreshReceiver extends ActionReceiver {

	private SplashView mContext;
	private int mStatus;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = (SplashView)context;
		String action = intent.getAction();
		if(action.equals("weiyouActionRefreshSplashView")) {
			mStatus = intent.getIntExtra("ParStatus", -1);
			mContext.showStatusChange(mStatus);
		} else if(action.equals("weiyouActionOnLine")) {
			mContext.logoutSuccess(intent);
		} else if(action.equals("weiyouActionUpdateDbDialog")) {
			mContext.showUpdateDbDialog(intent);
		}
	}
}
