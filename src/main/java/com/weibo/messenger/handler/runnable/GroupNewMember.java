/*
 * Handles a "new member joined a group" event. In one database transaction it records the
 * member–group relation if absent, inserts or updates the member's profile row, and stores a
 * system message. For a group not yet stored locally it also queues a pending notice and marks the
 * group for an info request. For a stored group it unhides the group, adjusts the member count,
 * and adds a notice when this device is the owner. After commit it may start an avatar download,
 * refresh the UI through broadcasts, and request group info. GroupOfflineMsg calls
 * handleGroupNewMember directly with parsed offline items.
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
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

/**
 * Thin runnable wrapper: all logic sits in the static handler, so it can be called with a parsed
 * result and a service instance.
 */
public class GroupNewMember extends UpdateRunnable implements Runnable {
	private static final String TAG = "GroupNewMember";
	public GroupNewMember(int cmd, ContentValues res, Context ct) {
		super(ct,res);
	}

	@Override
	public void run() {
		try {
			handleGroupNewMember(mResult,mService);
		} catch (Throwable t) {
			MyLog.e(TAG, "run", t);
		}
	}

	/**
	 * GlobalId and TimeStamp are unboxed into long, so a missing key throws NullPointerException
	 * before the transaction begins; the exception reaches the caller, and run() only logs it.
	 */
	public static void handleGroupNewMember(ContentValues mResult,WeiyouService mService) {
		String mucid = mResult.getAsString("MucId");
		long globalid = mResult.getAsLong("GlobalId");
		String uid = mResult.getAsString("UserWeiboId");
		long ts = mResult.getAsLong("TimeStamp");
		String name = mResult.getAsString("UserNick");
		String avatar = mResult.getAsString("UserAvatarId");
		// Both stay empty when the member has no profile row, so the avatar check after commit
		// then depends only on whether the new avatar is non-empty.
		String oldavatarurl = "";
		String oldavatarfile = "";
		boolean needupdate = false;
		boolean isChatsBoxAliveAndRight = false;
		boolean isMultiChatExist = false;
		String msg;
		try {
			// endTransaction in the finally block rolls back every write below unless
			// setTransactionSuccessful was reached, and any exception still propagates.
			mService.getAllTables().db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put("chatsid", mucid);
			cv.put("buddyid", uid);

			Cursor cur1 = mService.getAllTables().poiTopicMembersRelationTable.query(
					null,
					"chatsid=? AND buddyid=?",
					new String[] { mucid, uid }, null);
			// The relation row is inserted only when no row matches the pair, so a repeated join
			// event adds no duplicate.
			if(!cur1.moveToFirst()) {
				mService.getAllTables().poiTopicMembersRelationTable.insert(cv);
			}
			cur1.close();

			cv.clear();
			cv.put("name", name);
			cv.put("nick", name);
			// The pinyin column holds the converted name immediately followed by the original
			// name.
			cv.put("pinyin",HanziToPinyin.getInstance().getPinyin(name)+name);
			cv.put("avatarurl", avatar);
			Cursor cur = mService.getAllTables().weiFavsTable.query(
					null,
					"weiboid=?",
					new String[] { uid },  null);
			// The old avatar URL and local file are read before the update overwrites avatarurl,
			// because the download decision after commit compares against them.
			if (cur.moveToFirst()) {
				oldavatarurl = StringUtil.parseNull(cur.getString(cur
						.getColumnIndex("avatarurl")));
				oldavatarfile = StringUtil.parseNull(cur.getString(cur
						.getColumnIndex("avatarlocalfile")));
				mService.getAllTables().weiFavsTable.update(cv, "weiboid=?", new String[] { uid});
			} else {
				cv.put("weiboid", uid);
				cv.put("friend", 3);
				cv.put("verifiedtype", -1);
				mService.getAllTables().weiFavsTable.insert(cv);
			}
			cur.close();
			// Both flags are computed once here and reused after commit to choose which broadcasts
			// to send.
			isChatsBoxAliveAndRight = UIUtil.isPoiTopicChatsBoxActiveAndRight(mService, mucid);
			isMultiChatExist = mService.getAllTables().poiTopicMultiChatsTable
					.isMucidExist(mucid);
			// read is 1 when the chat box for this group is open and in front, otherwise 0; the
			// unknown-group branch overrides it with 3.
			int read = isChatsBoxAliveAndRight ? 1 : 0;
			// Unknown group: the notice gets flag 1, and needupdate triggers queryMultiChatInfo
			// after commit.
			if (!isMultiChatExist) {
				msg = String.format(mService.getString(R.string.someone_join_this_group),name);
				read = 3;
				cv.clear();
				cv.put("groupid", mucid);
				cv.put("buddyid", uid);
				cv.put("date", ts);
				cv.put("read", 0);
				cv.put("status", 0);
				cv.put("type", 1);
				cv.put("flag", 1);
				mService.getAllTables().multiNotifyTable.insert(cv);
				needupdate = true;
			} else {
				// 设置成显示
				mService.getAllTables().poiTopicMultiChatsTable.setVisiblility(
						mucid, 0);
				mService.getAllTables().poiTopicMultiChatsTable
						.decreaseOneMemberCount(mucid, -1);
				mService.sendBroadcast(new Intent(
						"weiyouActionChangeMyGroupState"));
				// 题的主群主的机器多收到一条加群的系统消息
				msg = String.format(mService.getString(R.string.someone_join_this_group),name);
				// Only the device whose logged-in id equals the group owner id gets the extra
				// notice (type 1, flag 0), opens thread 5 and refreshes the trends view.
				if (XmsConn.getWeiboId(mService).equals(
						mService.getAllTables().poiTopicMultiChatsTable
								.getOwnerId(mucid))) {
					cv.clear();
					cv.put("groupid", mucid);
					cv.put("buddyid", uid);
					cv.put("date", ts);
					cv.put("read", 0);
					cv.put("status", 0);
					cv.put("type", 1);
					cv.put("flag", 0);
					mService.getAllTables().multiNotifyTable.insert(cv);
					mService.getAllTables().weiAddOnsTable.openThread(5);
					mService.sendBroadcast(new Intent("weiyouActionGroupTrendsRefresh"));
					mService.sendBroadcast(new Intent("weiyouThreadsShow"));
					mService.getRefresher().sendStatus2TabView(23);
				}

				// 如果群成员增加 请求确认消息
				Cursor notifyCur = mService.getAllTables().multiNotifyTable
						.query(null,
								"groupid=? AND buddyid=? AND type=?",
								new String[] { mucid, uid,
										String.valueOf(6) },
								null);
				if(notifyCur.moveToFirst()) {
					ContentValues cv1 = new ContentValues();
					cv1.put("status", 2);
					mService.getAllTables().multiNotifyTable.update(
							cv1,
							"groupid=? AND buddyid=? AND type=?",
							new String[] {mucid,uid,
									String.valueOf(6)});
					mService.sendBroadcast(new Intent(
							"weiyouActionGroupTrendsRefresh"));
				}
				notifyCur.close();
			}
			// Both branches store the system message with the same read value and global id; a
			// non-numeric mucid throws NumberFormatException here, which rolls back the
			// transaction.
			mService.getAllTables().insertPoiTopicMultiChatSystemMsg(
					Long.valueOf(mucid), msg, ts, read, globalid);
			mService.getAllTables().db.setTransactionSuccessful();
		} finally {
			mService.getAllTables().db.endTransaction();
		}
		// The download starts only when the new avatar is non-empty and either no local file is
		// cached or the URL changed. Example: old URL "a", file "x", new "a" → skipped; old "a",
		// file "", new "a" → downloaded.
		if (avatar.length() > 0
				&& (oldavatarfile.length() == 0 || !oldavatarurl
						.equals(avatar))) {
			ContentValues res = new ContentValues();
			res.put("ActionType", 33);
			res.put("UserWeiboId", uid);
			res.put("UserAvatarId", avatar);
			res.put("priority", 6);
			mService.getConnectionController().launchAvatarDownloader(res);
		}
		// UI refresh happens only for a known group: an open chat box is refreshed in place;
		// otherwise the thread list and tab are refreshed, and a preview is sent if the group's
		// notification flag is set.
		if(isMultiChatExist) {
			if(isChatsBoxAliveAndRight) {
				Intent intent = new Intent(
						"weiyouChatsBoxRefresh");
				mService.sendBroadcast(intent);
			} else {
				//发送广播消息给主界面,来刷新线程消息
				mService.sendBroadcast(new Intent("weiyouThreadsShow"));
				mService.getRefresher().sendStatus2TabView(23);
				String favName = mService.getAllTables().getPoiTopicMultiChatSubjectInDB(String.valueOf(mucid));
				//发送广播消息给设置管理类进行通知栏显示
				Intent intentForMsgPreview = new Intent(
						"weiyouActionMsgPriview");
				intentForMsgPreview.putExtra("name", favName);
				intentForMsgPreview.putExtra("phoneno", String.valueOf(mucid));
				intentForMsgPreview.putExtra("category", 6);
				intentForMsgPreview.putExtra("remark", "");
				intentForMsgPreview.putExtra("body", msg);
				if(mService.getAllTables().getPoiTopicMultiChatNotificationFlag(Long.parseLong(mucid)))
					mService.sendBroadcast(intentForMsgPreview);
			}
		}
		// needupdate is set only in the unknown-group branch.
		if (needupdate) {
			queryMultiChatInfo(mucid,mService);
		}
	}
	/**
	 * Queues upload action 156 for the group id with the current session id at priority 6.
	 */
	private static void queryMultiChatInfo(String number,WeiyouService mService) {
		ContentValues res = new ContentValues();
		res.put("MucId", number);
		res.put("ActionType", 156);
		res.put("priority", 6);
		res.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(res);
	}
}
