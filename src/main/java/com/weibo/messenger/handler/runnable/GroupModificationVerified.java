/*
 * Handles the verdict on a requested change to a group's info, where code 0 means the change was
 * accepted. On acceptance it first stores an "info edited" system message, marked read when that
 * group's chat screen is in front. If the group is stored locally, its modification column becomes
 * 0 on acceptance or 2 otherwise. Every verdict is recorded as a type-13 notification whose status
 * is the code and whose body is the note; when the group is unknown this is flagged 1 and followed
 * by a group-info request. Once the try block is entered, a broadcast with the code and group id
 * is always sent from the finally block.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.UIUtil;

public class GroupModificationVerified extends UpdateRunnable implements
		Runnable {

	private static final String TAG = "GroupSuggest";

	public GroupModificationVerified(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run() {
		try {
			handleGroupModificationVerified(mResult, mService);
		} catch (Throwable e) {
			MyLog.e(TAG, "run", e);
		}
	}

	public static void handleGroupModificationVerified(ContentValues mResult, WeiyouService mService) {
		// These reads happen before the try, so a missing field throws straight to run() with no
		// transaction started and no verdict broadcast sent.
		int code = mResult.getAsInteger("code");
		String mucid = mResult.getAsString("MucId");
		String note = mResult.getAsString("note");
		long time = mResult.getAsLong("TimeStamp");
		long globalid = mResult.getAsLong("GlobalId");
		boolean needupdate = false;
		try {
			mService.getAllTables().db.beginTransaction();
			if(code==0){
				boolean isChatsBoxAliveAndRight = UIUtil.isPoiTopicChatsBoxActiveAndRight(mService, mucid);
				// A value of 1 stores the "info edited" message as already read when the user is
				// viewing this group.
				int read = isChatsBoxAliveAndRight ? 1 : 0;
				mService.getAllTables().insertPoiTopicMultiChatSystemMsg(Long.valueOf(mucid),
						mService.getString(R.string.qun_info_edited), time, read, globalid);
			}
			ContentValues cv = new ContentValues();
			boolean isMultiChatExist = mService.getAllTables().poiTopicMultiChatsTable.isMucidExist(mucid);
			if(isMultiChatExist){
				if(code == 0)
					cv.put("modification", 0);
				else
					cv.put("modification", 2);
				// The group row is matched by _id equal to the MucId string.
				mService.getAllTables().poiTopicMultiChatsTable.update(cv, "_id=?", new String[]{mucid});

				cv.clear();
				cv.put("groupid", mucid);
				cv.put("buddyid" , "");
				cv.put("date", time);
				cv.put("read",0);
				// The status column holds the raw code, so listeners reading the notification can
				// tell acceptance (0) from any other result.
				cv.put("status",code);
				cv.put("type", 13);
				cv.put("flag",0);
				cv.put("body",note);
				mService.getAllTables().multiNotifyTable.insert(cv);
				mService.getAllTables().weiAddOnsTable.openThread(5);
				mService.sendBroadcast(new Intent("weiyouThreadsShow"));
				mService.getRefresher().sendStatus2TabView(23);
			}else{
				cv.clear();
				cv.put("groupid", mucid);
				cv.put("buddyid" , "");
				cv.put("date", time);
				cv.put("read",0);
				cv.put("status",code);
				cv.put("type", 13);
				// Flag 1 marks a notification for a group without a local record, which also
				// triggers the fetch after the transaction.
				cv.put("flag",1);
				cv.put("body",note);
				mService.getAllTables().multiNotifyTable.insert(cv);
				needupdate = true;
			}

			mService.getAllTables().db.setTransactionSuccessful();
			// Sent only when every write succeeded, while the transaction is still open.
			mService.sendBroadcast(new Intent("weiyouActionChangeMyGroupState"));
		} finally {
			if ( mService.getAllTables().db.inTransaction() ) {
				mService.getAllTables().db.endTransaction();
			}

			// Sent whether the writes succeeded or not, carrying the code and MucId so listeners
			// can react to the verdict.
			Intent intent = new Intent("weiyouActionGroupModificationVerified");
			intent.putExtra("code",code);
			intent.putExtra("MucId", mucid);
			mService.sendBroadcast(intent);
		}
		// Runs only if no exception escaped the try, since a throw leaves the method right after
		// the finally block.
		if(needupdate) queryMultiChatInfo(mucid, mService);
	}

	/**
	 * Same priority-6 group-info request used by the removal and role handlers.
	 */
	private static void queryMultiChatInfo(String number, WeiyouService mService){
		ContentValues res = new ContentValues();
		res.put("MucId", number);
		res.put("ActionType", 156);
		res.put("priority", 6);
		res.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(res);
	}
}
