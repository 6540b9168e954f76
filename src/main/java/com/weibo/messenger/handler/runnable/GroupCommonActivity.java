/*
 * Stores a common group notice. Inside one transaction, handleGroupCommon inserts the text and
 * action as a type 16 row in multiNotifyTable, opens notify thread 5 and refreshes the threads
 * view. If the mucid is not yet in poiTopicMultiChatsTable, it then requests the chat's info
 * through queryMultiChatInfo. run wraps the handler and logs any Throwable.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;

public class GroupCommonActivity extends UpdateRunnable implements Runnable {
	
	private static final String TAG = "GroupCommonActivity";
	public GroupCommonActivity(int cmd, ContentValues res, Context ct) {
		super(ct,res);
	}

	
	public void run() {	
		try {
			handleGroupCommon(mResult,mService);
		} catch (Throwable t) {
			MyLog.e(TAG, "run", t);
		}
	}

	
	public static void handleGroupCommon(ContentValues mResult, WeiyouService mService) {
		String mucid = mResult.getAsString("MucId");
		long ts = mResult.getAsLong("TimeStamp");
		String text = mResult.getAsString("text");
		String actions = mResult.getAsString("action");
		boolean needupdate = false;
		// Checked before the transaction begins; whether to fetch info is decided from this
		// snapshot.
		boolean isMultiChatExist = mService.getAllTables().poiTopicMultiChatsTable.isMucidExist(mucid);
		
		try {
			mService.getAllTables().db.beginTransaction();
			if (!isMultiChatExist) {
				needupdate = true;
			}
			ContentValues cv=new ContentValues();
			cv.put("groupid", mucid);
			cv.put("buddyid", "");
			cv.put("date", ts);
			cv.put("read", 0);
			cv.put("status", 0);
			cv.put("type", 16);
			cv.put("body", text);
			cv.put("action", actions);
			cv.put("flag", 0);
			mService.getAllTables().multiNotifyTable.insert(cv);//sending msg to multiNotifyTable
			
			mService.getAllTables().weiAddOnsTable.openThread(5);
			mService.sendBroadcast(new Intent("weiyouThreadsShow"));
			mService.getRefresher().sendStatus2TabView(23);
			
			mService.getAllTables().db.setTransactionSuccessful();
		 } finally {
		        mService.getAllTables().db.endTransaction();
		 }
		// Reached only when the transaction block did not throw; an unknown mucid then triggers
		// the info request.
		if (needupdate) {
			queryMultiChatInfo(mucid,mService);
		}
	}
	
	private static void queryMultiChatInfo(String number, WeiyouService mService) {
		ContentValues res = new ContentValues();
		res.put("MucId", number);
		// ActionType 156 requests the multi-chat info for MucId, queued with priority 6 and the
		// current session id.
		res.put("ActionType", 156);
		res.put("priority", 6);
		res.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(res);
	}

}
