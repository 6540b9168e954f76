/*
 * Relays a typing notice: reads the sender id from mResult and rebroadcasts it as
 * "weiyouReceiveMsgTyping" with the UserWeiboId extra, and any failure is only logged.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;

public class MsgTyping extends UpdateRunnable implements Runnable {

		private String TAG = "MsgTyping";

		/**
		 * Cmd is ignored; only the context and result reach the superclass.
		 */
		public MsgTyping(int Cmd, ContentValues res, Context ct) {
			super(ct, res);
		}
		
		@Override
		public void run() {
			try {				
				String weiboId = mResult.getAsString("UserWeiboId");
				MyLog.d(TAG, "Receive msg typing from UID: " + weiboId);
				
				Intent intent = new Intent("weiyouReceiveMsgTyping");
				intent.putExtra("UserWeiboId", weiboId);
				mService.sendBroadcast(intent);
			} catch (Throwable t) {
				MyLog.e(TAG, TAG + " - run()", t);
			}
		}
}
