/*
 * Starts SMS or contact synchronization on WeiyouService's mshandler when the matching check
 * broadcast arrives. A boolean extra, false when absent, is passed as the third argument to sync,
 * and failures are logged under the action name.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.service.WeiyouService;

public class UnSyncCheckReceiver extends ActionReceiver {
	private static final String TAG = "UnSyncCheckReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			mService = (WeiyouService) context;
			if (intent.getAction().equals("weiyouCheckUnSyncSms")) {
				// The two checks are separate ifs, but an action can match only one of them.
				mService.mshandler.sync(8, mService, intent.getBooleanExtra("SMSAllSync", false));
			}
			if (intent.getAction().equals("weiyouCheckUnSyncContacts")) {
				mService.mshandler.sync(7, mService, intent.getBooleanExtra("ContactsAllSync", false));
			}
		} catch (Throwable t) {
			ErrLog.getInstance().e(intent.getAction(), "onReceiver", t); 
		}
	}

}
