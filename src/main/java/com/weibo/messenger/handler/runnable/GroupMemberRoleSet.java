/*
 * Applies a change of a member's role in a multi-user chat, following the same flow as the removal
 * handler. run() wraps a static handler, which here is also named handleGroupMemberRemove. The
 * handler skips global ids that are already stored, writes role and notification rows in one
 * transaction, and sends UI broadcasts after the transaction ends. Roles 1, 127 and 0 select the
 * manager, owner and cancel-manager texts, worded either for the current user or for another
 * member. A type-17 notification carrying the role is written for every event that is not a
 * duplicate, but a system message is stored only for roles 1 and 127.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.UIUtil;

public class GroupMemberRoleSet extends UpdateRunnable implements
		Runnable {

	private static final String TAG = "GroupMemberRoleSet";

	public GroupMemberRoleSet(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run() {
		try {
			handleGroupMemberRemove(mResult, mService);
		} catch (Throwable e) {
			MyLog.e(TAG, "run", e);
		}
	}

	public static void handleGroupMemberRemove(ContentValues mResult, WeiyouService mService) {
		String mucid = mResult.getAsString("MucId");
		String uid = mResult.getAsString("UserWeiboId");
		long ts = mResult.getAsLong("TimeStamp");
		MyLog.d(TAG,"ts:"+ts);
		String name = mResult.getAsString("UserNick");
		// getAsInteger returns an Integer, so a missing UserRole throws when unboxed before any
		// database work starts.
		int role = mResult.getAsInteger("UserRole");
		MyLog.d(TAG,"role:"+role);
		long globalid = mResult.getAsLong("GlobalId");

		//去除重复globalId的消息
		if(mService.getAllTables().poiTopicSmsTable.checkGlobalidSms(globalid)) return;

		// Reads the current user's own role from column index 2 of the getCategory cursor; the
		// value is only logged and stays -1 when no row matches.
		Cursor cur = WeiyouService.mTabCollection.getCategory(mucid,XmsConn.getWeiboId(mService));
		int userrole = -1;
		if(cur.moveToFirst()){
			userrole = cur.getInt(2);
			MyLog.d(TAG, "userrole:"+userrole);
		}
		cur.close();

		boolean isChatsBoxAliveAndRight;
		boolean isMultiChatExist;
		// msg stays null for any role other than 1, 127 or 0; such events still get the
		// notification row, and the preview body would then be null.
		String msg = null;
		int read = 0;
		boolean needupdate = false;
		try {
			mService.getAllTables().db.beginTransaction();
			isMultiChatExist = mService.getAllTables().poiTopicMultiChatsTable.isMucidExist(mucid);
			if(uid.equals(XmsConn.getWeiboId(mService))){
				if(role == 1)
					msg = mService.getString(R.string.you_become_manager);
				else if(role == 127)
					msg = mService.getString(R.string.you_become_owner);
				else if(role == 0)
					msg = mService.getString(R.string.you_cancel_manager);
				if(isMultiChatExist){
					mService.getAllTables().poiTopicMultiChatsTable.setSaveFlag(mucid, 0);
					ContentValues cv = new ContentValues();
					cv.clear();
					cv.put("category", role);
					// The query only checks whether a membership row exists. An existing row gets
					// its category updated in place; otherwise a new row is inserted with the chat
					// and buddy ids, so duplicate pairs are not created here.
					Cursor mcur = mService.getAllTables().poiTopicMembersRelationTable.query(null,
							"chatsid=? AND buddyid=?", new String[]{mucid, uid}, null);
					if(mcur.moveToFirst()) {
						// updatefinish is the count of rows that update changed, and it is used
						// only for the debug log.
						int updatefinish = mService.getAllTables().poiTopicMembersRelationTable.update(cv,
								"chatsid=? AND buddyid=?", new String[]{mucid, uid});
						MyLog.d(TAG,"updatefinish:"+updatefinish);
					} else {
						cv.put("buddyid", uid);
						cv.put("chatsid", mucid);
						mService.getAllTables().poiTopicMembersRelationTable.insert(cv);
					}
					mcur.close();
				}
			}else{
				if(role == 1)
					msg = String.format(mService.getString(R.string.someone_become_manager), name);
				else if(role == 127)
					msg = String.format(mService.getString(R.string.someone_become_owner), name);
				else if(role == 0)
					msg = String.format(mService.getString(R.string.someone_cancel_manager), name);
				// Other members get the same update-or-insert of their category, without the
				// save-flag reset applied to the current user.
				if(isMultiChatExist){
					ContentValues cv = new ContentValues();
					cv.put("category", role);
					Cursor mcur = mService.getAllTables().poiTopicMembersRelationTable.query(null,
							"chatsid=? AND buddyid=?", new String[]{mucid, uid}, null);
					if(mcur.moveToFirst()) {
						mService.getAllTables().poiTopicMembersRelationTable.update(cv,
								"chatsid=? AND buddyid=?", new String[]{mucid, uid});
					} else {
						cv.put("buddyid", uid);
						cv.put("chatsid", mucid);
						mService.getAllTables().poiTopicMembersRelationTable.insert(cv);
					}
					mcur.close();
				}
			}
			// Unlike removal, the notification row is inserted and the threads list refreshed for
			// every role change, whether or not the group is stored locally, and always with flag
			// 0.
			ContentValues cv = new ContentValues();
			cv.put("groupid", mucid);
			cv.put("buddyid", uid);
			cv.put("date", ts);
			cv.put("date", ts);
			cv.put("read", 0);
			cv.put("status", 0);
			cv.put("type", 17);
			cv.put("flag", 0);
			cv.put("category", role);
			MyLog.d(TAG,"role set multinotify");
			mService.getAllTables().multiNotifyTable.insert(cv);
			MyLog.d(TAG,"role set multinotify end");
			mService.getAllTables().weiAddOnsTable.openThread(5);
			mService.sendBroadcast(new Intent("weiyouThreadsShow"));
			mService.getRefresher().sendStatus2TabView(23);

			// read is 1 when this group's chat screen is in front and 0 otherwise; it is forced to
			// 3 below for groups with no local record.
			isChatsBoxAliveAndRight = UIUtil.isPoiTopicChatsBoxActiveAndRight(mService, mucid);
			read = isChatsBoxAliveAndRight ? 1 : 0;

			if(!isMultiChatExist){
				read = 3;
				needupdate = true;
			}else
				mService.getAllTables().poiTopicMultiChatsTable.setVisiblility(mucid, 0);

			// Role 0 stores no system message even though msg holds the cancel-manager text, and
			// that text can still appear in the preview broadcast below.
			if(role == 1 || role ==127)
				mService.getAllTables().insertPoiTopicMultiChatSystemMsg(Long.valueOf(mucid), msg, ts,read, globalid);
			mService.getAllTables().db.setTransactionSuccessful();
		} finally {
			mService.getAllTables().db.endTransaction();
		}

		// The UI broadcasts run only after endTransaction, so listeners read rows that have
		// already been committed.
		if(isMultiChatExist)
			if(isChatsBoxAliveAndRight){
				// 如果Poi聊天界面在最前台怎需要直接刷新说话群的对话框
				Intent intent = new Intent("weiyouChatsBoxRefresh");
				// Category 11 here, against 10 in the removal handler, lets the chat screen tell
				// the two refresh causes apart.
				intent.putExtra("weiyouParActionCategory", 11);
				mService.sendBroadcast(intent);
			}else{
				mService.sendBroadcast(new Intent("weiyouThreadsShow"));
				mService.getRefresher().sendStatus2TabView(23);

				String favName = mService.getAllTables().
						getPoiTopicMultiChatSubjectInDB(String.valueOf(mucid));
				Intent intentForMsgPreview = new Intent("weiyouActionMsgPriview");
				intentForMsgPreview.putExtra("name", favName);
				intentForMsgPreview.putExtra("phoneno", String.valueOf(mucid));
				intentForMsgPreview.putExtra("category", 6);
				intentForMsgPreview.putExtra("remark", "");
				intentForMsgPreview.putExtra("body", msg);
				if(mService.getAllTables().getPoiTopicMultiChatNotificationFlag(Long.parseLong(mucid)))
					mService.sendBroadcast(intentForMsgPreview);
			}

		if(needupdate) queryMultiChatInfo(mucid, mService);
	}

	/**
	 * Same priority-6 request with action type 156 as in the removal handler.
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
