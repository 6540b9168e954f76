/*
 * Applies a group-freeze result from the server. It reads code, MucId, text and TimeStamp, then in
 * one database transaction sets the stored chat's state if that chat exists, inserts a type-15
 * notification carrying the text, and refreshes the thread list and tab. The finally block ends
 * the transaction and broadcasts weiyouActionGroupFrozen with the code and MucId, even when a
 * write throws. Only after a normal return, and only when the chat was not stored locally, is the
 * chat's info requested from the server.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;

public class GroupFreeze extends UpdateRunnable implements Runnable {
	private final static String TAG = "GroupFreeze";

	public GroupFreeze(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run() {
		try {
			handleGroupFreeze(mResult, mService);
		} catch (Throwable t) {
			MyLog.e(TAG, "run", t);
		}
	}
	
	public static void handleGroupFreeze(ContentValues mResult, WeiyouService mService) {
		// A missing code or TimeStamp makes the unboxing throw before the try is entered, so
		// nothing is written and no frozen broadcast is sent.
		int code = mResult.getAsInteger("code");
		String mucid = mResult.getAsString("MucId");
		String text = mResult.getAsString("text");
		long ts = mResult.getAsLong("TimeStamp");
		boolean needupdate = false;
		try {
			mService.getAllTables().db.beginTransaction();
			
			boolean isMultiChatExist = mService.getAllTables().poiTopicMultiChatsTable.isMucidExist(mucid);
			// 多聊天室存在
			if(isMultiChatExist) {
				ContentValues cv1 = new ContentValues();
				// code 0 stores state 4; any other code, for example 3, stores state 1.
				if(code == 0) {
					cv1.put("state", 4);
				} else {
					cv1.put("state", 1);
				}
				String whereClause = "_id=?";
				String[] whereArgs = new String[] { mucid };
				mService.getAllTables().poiTopicMultiChatsTable.update(cv1, whereClause, whereArgs);
			} 
			
			// The notification is written whether or not the chat row exists; buddyid is empty
			// because the event names no member.
			ContentValues cv = new ContentValues();
			cv.put("groupid", mucid);
			cv.put("buddyid", "");
			cv.put("date", ts);
			cv.put("read", 0);
			cv.put("body", text);
			if(code == 0) {
				cv.put("status", 1);
			} else {
				cv.put("status", 0);
			}
			cv.put("type", 15);
			cv.put("flag", 0);
			mService.getAllTables().multiNotifyTable.insert(cv);
			mService.getAllTables().weiAddOnsTable.openThread(5);
			mService.sendBroadcast(new Intent("weiyouThreadsShow"));
			mService.getRefresher().sendStatus2TabView(23);
			// The info request waits until after the finally block, so it is only sent when no
			// step threw.
			if(!isMultiChatExist) {
				needupdate = true;
			}
			
			mService.sendBroadcast(new Intent("weiyouActionChangeMyGroupState"));
			mService.getAllTables().db.setTransactionSuccessful();
		} finally {
			// The guard skips endTransaction if the transaction was already closed; without
			// setTransactionSuccessful having run, ending it drops the writes above.
			if(mService.getAllTables().db.inTransaction()) {
				mService.getAllTables().db.endTransaction();
			}
			
			Intent intent = new Intent("weiyouActionGroupFrozen");
			intent.putExtra("code", code);
			intent.putExtra("MucId", mucid);
			mService.sendBroadcast(intent);
		}
		
		if(needupdate) {
			queryMultiChatInfo(mucid, mService);
		}
	}
	
	/**
	 * Queues an uploader packet with the group id, ActionType 156, priority 6 and the current
	 * session id.
	 */
	private static void queryMultiChatInfo(String number, WeiyouService mService) {
		ContentValues res = new ContentValues();
		res.put("MucId", number);
		res.put("ActionType", 156);
		res.put("priority", 6);
		res.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(res);
	}
}
