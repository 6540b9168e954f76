/*
 * Runs inside WeiyouService. A pack-contacts broadcast becomes an update request to the service's
 * handler, with the priority and packet size carried in ContentValues.
 */
package com.weibo.messenger.receiver;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.service.WeiyouService;

public class ContactsPackReceiver extends ActionReceiver {

	private static final String TAG = "ContactsPackReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any Throwable, including a failed cast or a broadcast without an action, is logged
		// instead of escaping onReceive.
		try {
			mService = (WeiyouService) context;
			final String action = intent.getAction();
	        if (action.equals("weiyouPackContacts")) {
	        	ContentValues contentValues = new ContentValues();
				// Priority defaults to 6 and packetSize to 50 when the sender leaves them out.
				int priority = intent.getIntExtra("priority", 6);
				contentValues.put("priority", priority);
				int packetSize = intent.getIntExtra("packetSize", 50);
				contentValues.put("packetSize", packetSize);
	        	mService.muhandler.handleUpdate(
	        			8192,
						mService,
						contentValues);
	        }
		} catch (Throwable throwable) {
			ErrLog.getInstance().e(TAG, "onReceive", throwable);
		}
	}
}
