/*
 * SMS delivery receiver that reads the broadcast result code and takes no action for any value.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

public class SmsDeliverReceiver extends ActionReceiver {

	private final String TAG = "DeliverReceiver";
	

	@Override
	public void onReceive(Context arg0, Intent arg1) {
		switch (this.getResultCode()) {
		}
	}
	
}
