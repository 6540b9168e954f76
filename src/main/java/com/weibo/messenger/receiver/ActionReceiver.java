/*
 * Base broadcast receiver giving subclasses a shared, initially null service field.
 */
package com.weibo.messenger.receiver;

import android.content.BroadcastReceiver;

import com.weibo.messenger.service.WeiyouService;

public abstract class ActionReceiver extends BroadcastReceiver {	
	
	protected WeiyouService mService = null;
	
}
