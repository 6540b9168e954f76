/*
 * Runs inside WeiyouService and, when a data-post broadcast arrives, starts the data send of the
 * service's short-post component.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.service.WeiyouService;

public class DataPostReceiver extends ActionReceiver {
	private static final String TAG = "DataPostReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any Throwable, such as a failed cast to WeiyouService, is logged rather than thrown out
		// of onReceive.
		try {
			mService = (WeiyouService) context;
			final String action = intent.getAction();
	        if (action.equals("weiyouDataPost")) {
	        	mService.getShortPost().startSendData();
	        } 
		} catch (Throwable throwable) {
			ErrLog.getInstance().e(TAG, "onReceive", throwable);
		}
	}
}
