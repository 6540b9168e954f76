/*
 * Applies a member-exit event for a group. If poiTopicSmsTable.checkGlobalidSms returns true for
 * the event's GlobalId, it returns before any write. Otherwise it upserts the member into
 * weiFavsTable and removes their row from poiTopicMembersRelationTable. It then builds an exit
 * message that uses the nick, or the uid when the nick is empty. A locally unknown group gets a
 * flagged type-2 notification and an info request; a known group is unhidden, notifies its owner
 * and refreshes the open chat box or thread list. The avatar is queued for download when it is new
 * or has no local file. No transaction wraps these writes.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

public class GroupMemberExit extends UpdateRunnable implements Runnable {
	private final static String TAG = "GroupMemberExit";

	public GroupMemberExit(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run() {
		try {
			handleGroupMemberExit(mResult, mService);
		} catch (Throwable t) {
			MyLog.e(TAG, "run", t);
		}
	}

	public static void handleGroupMemberExit(ContentValues mResult, WeiyouService mServiceIn) {
		String mucid = mResult.getAsString("MucId");
		String uid = mResult.getAsString("UserWeiboId");
		long globalId = mResult.getAsLong("GlobalId");
		long ts = mResult.getAsLong("TimeStamp");
		String name = mResult.getAsString("UserNick");
		String avatar = mResult.getAsString("UserAvatarId");
		
		// Checked before any write, so a true result leaves the tables and UI untouched.
		if(mServiceIn.getAllTables().poiTopicSmsTable.checkGlobalidSms(globalId)) {
			return;
		}
		
		boolean needupdate = false;
		
		// Empty defaults mean a user with no existing row always counts as lacking a local avatar
		// file in the download check below.
		String oldavatarurl = "";
		String oldavatarfile = "";
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("nick", name);
		// Unlike the other handlers, the pinyin is built from the raw nick rather than a resolved
		// contact name.
		cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(name) + name);
		cv.put("avatarurl", avatar);
		// The old avatar fields are read before the update overwrites avatarurl, so the download
		// check below can compare old and new.
		Cursor cur = mServiceIn.getAllTables().weiFavsTable.query(null, "weiboid=?", new String[] { uid },
				null);
		if (cur.moveToFirst()) {
			oldavatarurl = StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarurl")));
			oldavatarfile = StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarlocalfile")));
			// The update leaves avatarlocalfile and any other columns not in cv unchanged.
			mServiceIn.getAllTables().weiFavsTable.update(cv, "weiboid=?", new String[] { uid });
		} else {
			cv.put("weiboid", uid);
			cv.put("friend", 3);
			cv.put("verifiedtype", -1);
			mServiceIn.getAllTables().weiFavsTable.insert(cv);
		}
		cur.close();
		// deleteCount is only logged; zero deleted rows does not stop the handler.
		int deleteCount = mServiceIn.getAllTables().poiTopicMembersRelationTable.delete("chatsid=? AND "
				+ "buddyid=?", new String[] { mucid, uid });
		String msg = String.format(mServiceIn.getString(R.string.someone_group_exit), TextUtils.isEmpty(name) ? uid : name);

		boolean isChatsBoxAliveAndRight = UIUtil.isPoiTopicChatsBoxActiveAndRight(mServiceIn, mucid);
		boolean isMultiChatExist = mServiceIn.getAllTables().poiTopicMultiChatsTable.isMucidExist(mucid);
		// Example: chat box open on this group and group stored gives read 1; group not stored
		// gives 3 regardless of the box.
		int read = isChatsBoxAliveAndRight ? 1 : 0;
		// Clears the contact fields so they do not carry into the notification row built next.
		cv.clear();
		if (!isMultiChatExist) {
			read = 3;
			cv.put("groupid", mucid);
			cv.put("buddyid", uid);
			cv.put("date", ts);
			cv.put("read", 0);
			cv.put("status", 0);
			cv.put("type", 2);
			cv.put("flag", 1);			
			mServiceIn.getAllTables().multiNotifyTable.insert(cv);
			needupdate = true;
			
		} else {
			//设置不隐藏
			mServiceIn.getAllTables().poiTopicMultiChatsTable.setVisiblility(mucid, 0);
			
			// only the group owner is notified
			if (XmsConn.getWeiboId(mServiceIn).equals(mServiceIn.getAllTables().poiTopicMultiChatsTable.getOwnerId(mucid))) {
				// The notification and openThread call happen only when the local weibo id equals
				// the stored owner id of this group.
				cv.put("groupid", mucid);
				cv.put("buddyid", uid);
				cv.put("date", ts);
				cv.put("read", 0);
				cv.put("status", 0);
				cv.put("type", 2);
				cv.put("flag", 0);
				mServiceIn.getAllTables().multiNotifyTable.insert(cv);
				mServiceIn.getAllTables().weiAddOnsTable.openThread(5);
			}
		}
		// Written in both branches, with the event's GlobalId attached.
		mServiceIn.getAllTables().insertPoiTopicMultiChatSystemMsg(Long.valueOf(mucid), msg, ts, read, globalId);
		MyLog.d(TAG, msg + " deleteCount " + deleteCount);
		// UI updates run only for a stored group: an open chat box for it gets a refresh with
		// category 8; otherwise the thread list and tab refresh, and a preview is broadcast only
		// when the group's notification flag is set.
		if(isMultiChatExist) {
			if (isChatsBoxAliveAndRight) {
				Intent intent = new Intent("weiyouChatsBoxRefresh");
				intent.putExtra("weiyouParActionCategory", 8);
				mServiceIn.sendBroadcast(intent);
			} else {
				mServiceIn.sendBroadcast(new Intent("weiyouThreadsShow"));
				mServiceIn.getRefresher().sendStatus2TabView(23);
				String favName = mServiceIn.getAllTables().getPoiTopicMultiChatSubjectInDB(String.valueOf(mucid));
				Intent intentForMsgPreview = new Intent("weiyouActionMsgPriview");
				intentForMsgPreview.putExtra("name", favName);
				intentForMsgPreview.putExtra("phoneno", String.valueOf(mucid));
				intentForMsgPreview.putExtra("category", 6);
				intentForMsgPreview.putExtra("remark", "");
				intentForMsgPreview.putExtra("body", msg);
				if (mServiceIn.getAllTables().getPoiTopicMultiChatNotificationFlag(Long.parseLong(mucid))) {
					mServiceIn.sendBroadcast(intentForMsgPreview);
				}
			}
		}
		
		// Example: an old url "a" with a new avatar "b" triggers a download, and so does the same
		// url with an empty local file; an empty avatar never does.
		if (avatar.length() > 0) {
			if (oldavatarfile.length() == 0 || !oldavatarurl.equals(avatar)) {
				ContentValues res = new ContentValues();
				res.put("ActionType", 33);
				res.put("UserWeiboId", uid);
				res.put("UserAvatarId", avatar);
				res.put("priority", 6);
				mServiceIn.getConnectionController().launchAvatarDownloader(res);
			}
		}
		
		// The info request is the last step, after the system message and broadcasts.
		if(needupdate) {
			queryMultiChatInfo(mucid, mServiceIn);
		}
	}
	
	/**
	 * Queues the same ActionType 156 request with priority 6 that GroupFreeze sends for an unknown
	 * group.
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
