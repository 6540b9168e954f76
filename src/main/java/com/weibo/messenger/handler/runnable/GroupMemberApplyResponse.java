/*
 * Handles the answer to a group join application, in one transaction. For code 0 it inserts a
 * type-9 notification with the note. If the chat is stored locally, it marks the local user with
 * setMeIn and refreshes the UI; otherwise it flags the notification and requests the group's info.
 * It then queues an ActionType 192 packet for the group and records the group id in
 * userRelatedGroupTable. For every code, it adds the user to weiFavsTable if missing and inserts a
 * system message built from the someone_join_this_group and you strings.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.UIUtil;

public class GroupMemberApplyResponse extends UpdateRunnable implements Runnable {
	private final static String TAG = "GroupMemberApply";

	public GroupMemberApplyResponse(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run() {
		try {
			int code = mResult.getAsInteger("code");
			String mucid = mResult.getAsString("MucId");
			String note = mResult.getAsString("note");
			String uid = mResult.getAsString("UserWeiboId");
			String name = mResult.getAsString("UserNick");
			String avatar = mResult.getAsString("UserAvatarId");
			long ts = mResult.getAsLong("TimeStamp");
			mService.getAllTables().db.beginTransaction();
			boolean isMultiChatExist = mService.getAllTables().poiTopicMultiChatsTable.isMucidExist(mucid);
			Cursor cur = null;
			boolean needupdate = false;
			// Only code 0 writes the notification, the 192 packet and the related-group row; any
			// other code goes straight to the contact and system-message steps.
			if(code == 0) {
				//多聊天室存在
				if (isMultiChatExist) {
					ContentValues cv = new ContentValues();
					cv.put("groupid", mucid);
					cv.put("buddyid", uid);
					cv.put("date", ts);
					cv.put("read", 0);
					cv.put("status", 0);
					cv.put("type", 9);
					cv.put("flag", 0);
					cv.put("body", note);
					mService.getAllTables().multiNotifyTable.insert(cv);
					mService.getAllTables().weiAddOnsTable.openThread(5);
					mService.getAllTables().poiTopicMultiChatsTable.setMeIn(mucid, 0);
					mService.sendBroadcast(new Intent("weiyouThreadsShow"));
					mService.getRefresher().sendStatus2TabView(23); 
				} else {
					ContentValues cv = new ContentValues();
					cv.put("groupid", mucid);
					cv.put("buddyid", uid);
					cv.put("date", ts);
					cv.put("read", 0);
					cv.put("status", 0);
					cv.put("type", 9);
					// flag is 1 here and 0 in the branch above, matching the stored-or-not split
					// used by the invite and exit handlers.
					cv.put("flag", 1);
					cv.put("body", note);
					mService.getAllTables().multiNotifyTable.insert(cv);
					needupdate = true;
				}
				
				// Long.valueOf throws NumberFormatException for a non-numeric MucId; run catches
				// and logs it, and the transaction ends without being marked successful.
				loadTenSms(Long.valueOf(mucid));
				
				ContentValues tempCV = new ContentValues();
				tempCV.put("tempId", String.valueOf(mucid));
				mService.getAllTables().userRelatedGroupTable.insert(tempCV);
			}
			
			cur = mService.getAllTables().weiFavsTable.query(new String[] {
					"nick", "remark" }, "weiboid=?", new String[] { uid }, null);
			if (!cur.moveToFirst()) {
				ContentValues cv = new ContentValues();
				cv.put("accountid", -1);
				cv.put("nick", name);
				cv.put("weiboid", uid);
				cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(
						TableCollection.getContactName("", name, uid)) + TableCollection.getContactName("", name, ""));
				cv.put("signature", "");
				cv.put("avatarurl", avatar);
				cv.put("avatarlocalfile", "");
				cv.put("friend", 3);
				cv.put("verifiedtype", -1);
				mService.getAllTables().weiFavsTable.insert(cv);
			}

			cur.close();
			
			// read is 1 when this group's chat box is active, 0 otherwise, and 3 whenever the chat
			// is not stored locally, even if the box is active.
			int read = 0;
			boolean isChatsBoxAliveAndRight = UIUtil.isPoiTopicChatsBoxActiveAndRight(mService, mucid);
			if(isChatsBoxAliveAndRight) {
				read = 1;
			}
			String msg = "";
			if(!isMultiChatExist) {
				read = 3;
			} else {
				// 设置不隐藏
				mService.getAllTables().poiTopicMultiChatsTable.setVisiblility(mucid, 0);
			}
			// The someone_join_this_group format is filled with the you string, so the system
			// message names the local user.
			msg = String.format(mService.getString(R.string.someone_join_this_group), mService.getString(R.string.you));
			// Passes 0L as the global id, whereas the exit handler passes the event's GlobalId.
			mService.getAllTables().insertPoiTopicMultiChatSystemMsg(Long.valueOf(mucid), msg, ts, read, 0L);
			if (needupdate) {
				ContentValues res = new ContentValues();
				res.put("MucId", mucid);
				res.put("ActionType", 156);
				res.put("SessionID", XmsConn.getSessionId(mService));
				mService.getConnectionController().launchUploader(res);
			}
			mService.getAllTables().db.setTransactionSuccessful();
		} catch (Throwable t) {
			MyLog.e("GroupMemberApply", "run", t);
		} finally {
			if (mService.getAllTables().db.inTransaction()) {
				mService.getAllTables().db.endTransaction();
			}
		}
	}
	
	/**
	 * Queues an ActionType 192 packet whose SmsAddress is the numeric group id, along with the
	 * current session id.
	 */
	private void loadTenSms(long mucid) {
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 192);
		packet.put("SessionID", XmsConn.getSessionId(mService));
		packet.put("SmsAddress", mucid);
		mService.getConnectionController().launchUploader(packet);
	}
}
