/*
 * Handles a group dismissal notice. handleGroupDismiss skips GlobalIds already stored in
 * poiTopicSmsTable. Otherwise, in one transaction, it updates a known group's save flag, me-in
 * value, state (3) and visibility. It also writes a type 11 notice and a system message and
 * deletes the matching userRelatedGroupTable row. After the commit it refreshes the open chat box,
 * or broadcasts a preview when the group's notification flag is set. For a group not stored
 * locally, it requests the chat info.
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

public class GroupDismiss extends UpdateRunnable implements Runnable {
	
	private static final String TAG = "GroupDismiss";
	
	public GroupDismiss(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}
	
	public void run() {		
		try {
			handleGroupDismiss(mResult,mService);
		} catch (Throwable t) {
			MyLog.e(TAG, "run", t);
		}
	}

	public static void handleGroupDismiss(ContentValues mResult, WeiyouService mService) {
		String mucid = mResult.getAsString("MucId");
		long ts = mResult.getAsLong("TimeStamp");
		String subject = mResult.getAsString("Subject");
		long globalid = mResult.getAsLong("GlobalId");
		long uid = mResult.getAsLong("UserWeiboId");
		String text = mResult.getAsString("text");
	
		// A GlobalId already stored means this dismissal was handled, so the method returns before
		// writing anything.
		if (mService.getAllTables().poiTopicSmsTable.checkGlobalidSms(globalid)) {
			return;
		}
		boolean needupdate = false;
		boolean isChatsBoxAliveAndRight;
		boolean isMultiChatExist;
		String msg;
		try {
			mService.getAllTables().db.beginTransaction();
			isMultiChatExist = mService.getAllTables().poiTopicMultiChatsTable.isMucidExist(mucid);
			msg = mService.getString(R.string.group_dismissed);
			if (isMultiChatExist) {
				mService.getAllTables().poiTopicMultiChatsTable.setSaveFlag(mucid, 0);
				mService.getAllTables().poiTopicMultiChatsTable.setMeIn(mucid, 1);
				
				ContentValues cv1 = new ContentValues();
				cv1.put("state", 3);
				mService.getAllTables().poiTopicMultiChatsTable.update(cv1, "_id=?",
	        			new String[]{mucid});
			}
			ContentValues cv = new ContentValues();
			cv.put("groupid", mucid);
			cv.put("buddyid", "");
			cv.put("date", ts);
			cv.put("read", 0);
			// A UserWeiboId of 0 gives status 1 with the server text as body; any other id gives
			// status 0 and no body.
			if(uid == 0) {
				cv.put("status", 1);
				cv.put("body", text);
			} else {
				cv.put("status", 0);			
			}
			cv.put("type", 11);
			cv.put("flag", 0);
			mService.getAllTables().multiNotifyTable.insert(cv);//sending msg to multiNotifyTable
			
			mService.getAllTables().weiAddOnsTable.openThread(5);
			mService.sendBroadcast(new Intent("weiyouThreadsShow"));
			mService.getRefresher().sendStatus2TabView(23);
			
		
			isChatsBoxAliveAndRight = UIUtil.isPoiTopicChatsBoxActiveAndRight(mService, mucid);
			
			// read is 1 when this chat box is open and 0 otherwise. A group not stored locally
			// gets 3 and also triggers the info query.
			int read = isChatsBoxAliveAndRight ? 1 : 0;
			if(!isMultiChatExist) {
				read = 3;
				needupdate = true;
			} else {
				mService.getAllTables().poiTopicMultiChatsTable.setVisiblility(mucid, 0);
			}
			// Deleted whether or not the group was stored locally, and the my-group state change
			// is then broadcast.
			mService.getAllTables().userRelatedGroupTable.delete("tempId=?", new String[] {mucid});
			mService.sendBroadcast(new Intent("weiyouActionChangeMyGroupState"));
			
			// Long.valueOf needs a numeric mucid; a non-numeric one throws, the transaction rolls
			// back and run logs the error.
			mService.getAllTables().insertPoiTopicMultiChatSystemMsg(Long.valueOf(mucid), msg, ts, read, globalid);
			
			mService.getAllTables().db.setTransactionSuccessful();
		} finally {
			mService.getAllTables().db.endTransaction();
		}
		// The UI update applies only to a known group: a category 10 refresh if its chat box is
		// open, otherwise the threads refresh and a preview.
		if(isMultiChatExist) {
			if (isChatsBoxAliveAndRight) {
				Intent intent = new Intent("weiyouChatsBoxRefresh");
				intent.putExtra("weiyouParActionCategory", 10);
				mService.sendBroadcast(intent);

			} else {
				mService.sendBroadcast(new Intent("weiyouThreadsShow"));
				mService.getRefresher().sendStatus2TabView(23);
				
				Intent i = new Intent("weiyouActionMsgPriview");
	    		i.putExtra("name", subject);
	    		i.putExtra("phoneno", String.valueOf(mucid));
	    		i.putExtra("category", 6);
	    		i.putExtra("remark", "");
	    		i.putExtra("body", msg);
	    		boolean notification_flag = mService.getAllTables().getPoiTopicMultiChatNotificationFlag(Long.parseLong(mucid));
	    		// The preview is sent only when the group's notification flag is set; the threads
	    		// refresh above is sent either way.
	    		if(notification_flag) mService.sendBroadcast(i);
			}
		}
		if(needupdate) {
			queryMultiChatInfo(mucid, mService);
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
