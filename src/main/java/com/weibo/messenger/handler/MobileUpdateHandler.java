/*
 * Queues Runnables from UpdateActionFactory onto this Handler's thread: handleUpdate uses create,
 * handleAction uses createAction, and a null result is dropped.
 */
package com.weibo.messenger.handler;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.weibo.messenger.handler.runnable.UpdateActionFactory;

public class MobileUpdateHandler extends Handler {
	
	public MobileUpdateHandler(Looper l) { 
		super(l); 
	}

	/**
	 * Binds to the Looper of the constructing thread, as Handler's no-argument constructor does.
	 */
	public MobileUpdateHandler() {}
	
	public void handleUpdate(int cmd, Context ct, ContentValues res) {	
	    Runnable ur = UpdateActionFactory.create(cmd, ct, res);
		if (ur != null) post(ur);
    }
    
	public void handleAction(int type, Context ct, ContentValues res) {	
        Runnable ar = UpdateActionFactory.createAction(type, ct, res);
	    if (ar != null) post(ar);
    }
}
