/*
 * Handles a "member shared the group" event. It first skips events whose global id is already
 * stored, then computes the read state and unhides a known group. In one transaction it inserts or
 * updates the member's profile row and stores a system message. For a known group it adds an owner
 * notice and sends UI broadcasts; for an unknown group it stores a flag-1 notice. After commit it
 * may start an avatar download and request group info.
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

public class GroupShare extends UpdateRunnable implements Runnable {
	private static final String TAG = "GroupShare";
	public GroupShare(int cmd, ContentValues res, Context ct) {
		super(ct,res);
	}

	@Override
	public void run() {
		try {
			handleGroupShare(mResult,mService);
		} catch (Throwable t) {
			MyLog.e(TAG,"run", t);
		}
	}

	/**
	 * The duplicate check, the read computation and setVisiblility all run before the transaction
	 * begins.
	 */
	public static void handleGroupShare(ContentValues mResult,WeiyouService mService) {
		String mucid = mResult.getAsString("MucId");
		String uid = mResult.getAsString("UserWeiboId");
		long globalId = mResult.getAsLong("GlobalId");
		long ts = mResult.getAsLong("TimeStamp");
		String name = mResult.getAsString("UserNick");
		String avatar = mResult.getAsString("UserAvatarId");
		// check the duplicate of offline message
		boolean dupFilter = mService
				.getAllTables().poiTopicSmsTable.checkGlobalidSms(globalId);
		if (dupFilter) {
			return;
		}
		String oldavatarurl = "";
		String oldavatarfile = "";
		boolean needupdate = false;
		// The member's nick is formatted into the string resource through getString with format
		// arguments.
		String msg = mService.getString(R.string.someone_group_share,name);
		boolean isChatsBoxAliveAndRight = UIUtil.isPoiTopicChatsBoxActiveAndRight(mService, mucid);
		boolean isMultiChatExist = mService.getAllTables().poiTopicMultiChatsTable
				.isMucidExist(mucid);
		// read is 1 when this group's chat box is open and in front, 0 otherwise, and 3 for an
		// unknown group.
		int read = isChatsBoxAliveAndRight ? 1 : 0;
		if (!isMultiChatExist) {
			read = 3;
		} else {
			// 设置成显示
			mService.getAllTables().poiTopicMultiChatsTable.setVisiblility(
					mucid, 0);
		}
		try {
			mService.getAllTables().db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put("name", name);
			cv.put("nick", name);
			cv.put("pinyin",HanziToPinyin.getInstance().getPinyin(name)+name);
			cv.put("avatarurl", avatar);
			Cursor cur = mService.getAllTables().weiFavsTable.query(
					null,
					"weiboid=?",
					new String[] { uid }, null);
			// The old avatar values are captured before the update overwrites avatarurl, because
			// the download decision after commit compares against them.
			if (cur.moveToFirst()) {
				oldavatarurl = StringUtil.parseNull(cur.getString(cur
						.getColumnIndex("avatarurl")));
				oldavatarfile = StringUtil.parseNull(cur.getString(cur
						.getColumnIndex("avatarlocalfile")));
				mService.getAllTables().weiFavsTable.update(
						cv,
						"weiboid=?",
						new String[] { uid });
			} else {
				cv.put("weiboid", uid);
				cv.put("friend", 3);
				cv.put("verifiedtype", -1);
				mService.getAllTables().weiFavsTable.insert(cv);
			}
			cur.close();
			// The system message is stored for known and unknown groups alike.
			mService.getAllTables().insertPoiTopicMultiChatSystemMsg(
					Long.valueOf(mucid), msg, ts,
					read, globalId);
			if(isMultiChatExist) {
				// 题的主群主的机器多收到一条邀请好友分享的系统消息
				if (XmsConn.getWeiboId(mService).equals(
						mService.getAllTables().poiTopicMultiChatsTable
								.getOwnerId(mucid))) {
					cv.clear();
					cv.put("groupid", mucid);
					cv.put("buddyid", uid);
					cv.put("date", ts);
					cv.put("read", 0);
					cv.put("status", 0);
					cv.put("type", 4);
					cv.put("flag", 0);
					mService.getAllTables().multiNotifyTable
							.insert(cv);
					mService.getAllTables().weiAddOnsTable.openThread(5);
					mService.sendBroadcast(new Intent(
							"weiyouThreadsShow"));
					mService.getRefresher().sendStatus2TabView(23);
				}
				// These broadcasts are sent before the commit, and the preview is sent without
				// checking the group's notification flag.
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
					mService.sendBroadcast(intentForMsgPreview);
				}
			} else {
				// Unknown group: the notice gets flag 1, and needupdate triggers
				// queryMultiChatInfo after commit.
				cv.clear();
				cv.put("groupid", mucid);
				cv.put("buddyid", uid);
				cv.put("date", ts);
				cv.put("read", 0);
				cv.put("status", 0);
				cv.put("type", 4);
				cv.put("flag", 1);
				mService.getAllTables().multiNotifyTable.insert(cv);
				needupdate = true;
			}
			mService.getAllTables().db.setTransactionSuccessful();
		} finally {
			mService.getAllTables().db.endTransaction();
		}
		// Same rule as for a new member: download when the new avatar is non-empty and either no
		// local file exists or the URL differs.
		if (avatar.length() > 0
				&& (oldavatarfile.length() == 0 || !oldavatarurl
						.equals(avatar))) {
			ContentValues res = new ContentValues();
			res.put("ActionType", 33);
			res.put("UserWeiboId", uid);
			res.put("UserAvatarId", avatar);
			res.put("priority", 6);
			mService.getConnectionController().launchAvatarDownloader(
					res);
		}
		if (needupdate) {
			queryMultiChatInfo(mucid,mService);
		}
	}
	/**
	 * Queues upload action 156 for the group id with the session id at priority 6.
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
