/*
 * Posts the Runnable that SyncActionFactory builds for an action onto this Handler's Looper
 * thread; a null from the factory posts nothing.
 */
package com.weibo.messenger.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.weibo.messenger.handler.runnable.SyncActionFactory;

public class MobileSyncHandler extends Handler {
	
	public MobileSyncHandler(Looper l) { 
		super(l); 
	}
	
	public void sync(int action, Context ct, boolean ifAllNeedSync) {	
	    Runnable sr = SyncActionFactory.create(action, ct, ifAllNeedSync);
		if (sr != null) post(sr);
	}
}
