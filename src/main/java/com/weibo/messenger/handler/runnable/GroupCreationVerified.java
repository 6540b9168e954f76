/*
 * Applies the server's verdict on a group creation request. When the group is already stored,
 * handleGroupCreationVerified sets its state from the result code. In both cases it records a type
 * 12 notice carrying the code and note in multiNotifyTable. The finally block broadcasts
 * weiyouActionGroupCreationVerified with the code and MucId whether or not the writes succeeded.
 * For a group not stored locally, the chat info is then fetched through queryMultiChatInfo.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;

public class GroupCreationVerified extends UpdateRunnable implements Runnable {
	
	private static final String TAG = "GroupSuggest";
	
	public GroupCreationVerified(int cmd, ContentValues res, Context ct) {
		super(ct,res);
	}

	public void run() {		
		try {
			handleGroupCreationVerified(mResult,mService);
		} catch (Throwable t) {
			MyLog.e(TAG, "run", t);
		}
	}

	public static void handleGroupCreationVerified(ContentValues mResult, WeiyouService mService) {
		// getAsInteger returns null for a missing key, and unboxing it throws before any write;
		// run logs the error.
		int code = mResult.getAsInteger("code");
		String mucid = mResult.getAsString("MucId");
		String note = mResult.getAsString("note");
		long time = mResult.getAsLong("TimeStamp");
		boolean needupdate = false;
		
		try {
			mService.getAllTables().db.beginTransaction();
			ContentValues cv=new ContentValues();
			
			boolean isMultiChatExist = mService.getAllTables().poiTopicMultiChatsTable.isMucidExist(mucid);
			
			if(isMultiChatExist) {
				// Code 0 sets the group state to 1 and any other code sets 2, e.g. code 5 gives 2.
				if (code == 0) {
					cv.put("state", 1);
				} else {
					cv.put("state", 2);
				}
				mService.getAllTables().poiTopicMultiChatsTable.update(cv, "_id=?",
	        			new String[]{mucid});
				
				cv.clear();
				cv.put("groupid", mucid);
				cv.put("buddyid", XmsConn.getWeiboId(mService));
				cv.put("date", time);
				cv.put("read", 0);
				cv.put("status", code);
				cv.put("type", 12);
				// A known group gets flag 0, while the unknown-group branch below inserts the same
				// notice with flag 1.
				cv.put("flag", 0);
				cv.put("body", note);
				mService.getAllTables().multiNotifyTable.insert(cv);//sending msg to multiNotifyTable
				
				mService.getAllTables().weiAddOnsTable.openThread(5);
				mService.sendBroadcast(new Intent("weiyouThreadsShow"));
				mService.getRefresher().sendStatus2TabView(23);
			} else {
				cv.clear();
				cv.put("groupid", mucid);
				cv.put("buddyid", XmsConn.getWeiboId(mService));
				cv.put("date", time);
				cv.put("read", 0);
				cv.put("status", code);
				cv.put("type", 12);
				cv.put("flag", 1);
				cv.put("body", note);
				mService.getAllTables().multiNotifyTable.insert(cv);//sending msg to multiNotifyTable
				// Set inside the try, so the info query below runs only if the block completes.
				needupdate = true;
			}
			mService.getAllTables().db.setTransactionSuccessful();
			
			// Sent after the transaction is marked successful but before endTransaction commits
			// it.
			mService.sendBroadcast(new Intent("weiyouActionChangeMyGroupState"));
		} finally {
			// The inTransaction check ends the transaction once, and the result broadcast below is
			// sent whatever the try block did.
			if(mService.getAllTables().db.inTransaction())	mService.getAllTables().db.endTransaction();
			MyLog.d(TAG,"groupCeationVerified code "+code);
			Intent intent = new Intent("weiyouActionGroupCreationVerified");
			intent.putExtra("code", code);
			intent.putExtra("MucId", mucid);
			mService.sendBroadcast(intent);
		}
		if (needupdate) {
			queryMultiChatInfo(mucid,mService);
		}
	}
	
	private static void queryMultiChatInfo(String number, WeiyouService mService) {
		ContentValues res = new ContentValues();
		res.put("MucId", number);
		res.put("ActionType", 156);
		res.put("priority", 6);
		res.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(res);
	}

}
