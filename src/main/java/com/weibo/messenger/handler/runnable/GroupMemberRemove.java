/*
 * Applies a member-removal event to a multi-user chat, both when the removed member is the current
 * user and when it is someone else. The static handler can be called directly with a result map
 * and the service; run() only wraps it with logging. Events whose global id is already stored are
 * dropped. The handler then updates group and membership rows in one transaction and stores a
 * system message, plus a type-7 notification when the current user is the one removed. Broadcasts
 * that depend on whether this group's chat screen is in front go out after the transaction closes.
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

public class GroupMemberRemove extends UpdateRunnable implements
		Runnable {

	private static final String TAG = "GroupMemberRemove";

	public GroupMemberRemove(int cmd, ContentValues res, Context ct) {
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

	/**
	 * Missing or non-numeric fields throw out of this method, and run() catches and logs them.
	 */
	public static void handleGroupMemberRemove(ContentValues mResult, WeiyouService mService) {
		String mucid = mResult.getAsString("MucId");
		String uid = mResult.getAsString("UserWeiboId");
		String fromuid = mResult.getAsString("from_weiboid");
		long ts = mResult.getAsLong("TimeStamp");
		String name = mResult.getAsString("UserNick");
		long globalid = mResult.getAsLong("GlobalId");

		//去除重复globalId的消息
		if(mService.getAllTables().poiTopicSmsTable.checkGlobalidSms(globalid)) return;

		boolean isChatsBoxAliveAndRight;
		boolean isMultiChatExist;
		String msg = "";
		int read = 0;
		boolean needupdate = false;
		try {
			mService.getAllTables().db.beginTransaction();
			isMultiChatExist = mService.getAllTables().poiTopicMultiChatsTable.isMucidExist(mucid);
			// Compares the removed member with the logged-in user's weibo id; a null UserWeiboId
			// throws here, and the finally block still ends the transaction before the exception
			// leaves.
			if(uid.equals(XmsConn.getWeiboId(mService))){
				msg = mService.getString(R.string.be_removed_by_admin);
				if(isMultiChatExist){
					mService.getAllTables().poiTopicMultiChatsTable.setSaveFlag(mucid, 0);
					mService.getAllTables().poiTopicMultiChatsTable.setMeIn(mucid, 1);
					mService.getAllTables().poiTopicMultiChatsTable.decreaseOneMemberCount(mucid, 1);
					mService.getAllTables().poiTopicMembersRelationTable.delete("chatsid=? AND buddyid=?",
							new String[]{mucid, uid});
				}
                // The notification's buddy is the remover from from_weiboid, not the removed user,
                // and it is written whether or not the group is stored locally.
                ContentValues cv = new ContentValues();
                cv.put("groupid", mucid);
                cv.put("buddyid",fromuid);
                cv.put("date", ts);
                cv.put("read",0);
                cv.put("status",0);
                cv.put("type", 7);
                cv.put("flag",0);
                mService.getAllTables().multiNotifyTable.insert(cv);
                mService.getAllTables().weiAddOnsTable.openThread(5);
                mService.sendBroadcast(new Intent("weiyouThreadsShow"));
                mService.getRefresher().sendStatus2TabView(23);
			}else{
				// The removed member's nick fills the format placeholder; the current user's own
				// membership fields are left unchanged in this branch.
				msg = String.format(mService.getString(R.string.someone_is_removed), name);
				if(isMultiChatExist){
					mService.getAllTables().poiTopicMembersRelationTable.
							delete("chatsid=? AND buddyid=?", new String[]{mucid, uid});
				}
			}
			// read is 1 when this group's chat screen is in front, else 0; a removal that arrives
			// while that chat is open is stored as already read.
			isChatsBoxAliveAndRight = UIUtil.isPoiTopicChatsBoxActiveAndRight(mService, mucid);
			read = isChatsBoxAliveAndRight ? 1 : 0;

			// For a group with no local record, read is forced to 3 regardless of the screen
			// state, and a group-info fetch is scheduled after the commit.
			if(!isMultiChatExist){
				read = 3;
				needupdate = true;
			}else
				mService.getAllTables().poiTopicMultiChatsTable.setVisiblility(mucid, 0);

			// Long.valueOf throws for a non-numeric MucId, which skips setTransactionSuccessful so
			// the writes above are not committed.
			mService.getAllTables().insertPoiTopicMultiChatSystemMsg(Long.valueOf(mucid), msg, ts,read, globalid);
			mService.getAllTables().db.setTransactionSuccessful();
		} finally {
			mService.getAllTables().db.endTransaction();
		}

		// Both flags are definitely assigned here, because any exception inside the try leaves the
		// method before this point.
		if(isMultiChatExist)
			if(isChatsBoxAliveAndRight){
				// 如果Poi聊天界面在最前台怎需要直接刷新说话群的对话框
				Intent intent = new Intent("weiyouChatsBoxRefresh");
				intent.putExtra("weiyouParActionCategory", 10);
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
				// The preview broadcast is sent only when the group's notification flag allows it;
				// the refreshes above are sent regardless.
				if(mService.getAllTables().getPoiTopicMultiChatNotificationFlag(Long.parseLong(mucid)))
					mService.sendBroadcast(intentForMsgPreview);
			}

		if(needupdate) queryMultiChatInfo(mucid, mService);
	}

	/**
	 * Sends the same action-156 group-info request as the invite handlers, but with priority 6
	 * added.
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
