/*
 * Records that a user applied to join a group, in one transaction. It inserts a type-6
 * notification carrying the applicant's note, then adds the applicant to weiFavsTable if no row
 * has their weibo id. When the group is stored locally, it also refreshes the thread list and tab.
 * Otherwise it queues an ActionType 156 request for the group's info. Any Throwable is logged, and
 * the finally block ends the transaction, so the writes are kept only if setTransactionSuccessful
 * was reached.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.HanziToPinyin;

public class GroupMemberApply extends UpdateRunnable implements Runnable {
	private final static String TAG = "GroupMemberApply";

	public GroupMemberApply(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run() {
		try {
			String mucid = mResult.getAsString("MucId");
			String uid = mResult.getAsString("UserWeiboId");
			long ts = mResult.getAsLong("TimeStamp");
			String name = mResult.getAsString("UserNick");
			String avatar = mResult.getAsString("UserAvatarId");
			String note = mResult.getAsString("note");
			// All fields are read before the transaction starts, so a missing TimeStamp throws
			// first and the finally block's inTransaction check skips endTransaction.
			mService.getAllTables().db.beginTransaction();
			boolean isMultiChatExist = mService.getAllTables().poiTopicMultiChatsTable.isMucidExist(mucid);
			boolean needupdate = false;
			//多聊天室存在
			if (isMultiChatExist) {
				ContentValues cv = new ContentValues();
				cv.put("groupid", mucid);
				cv.put("buddyid", uid);
				cv.put("date", ts);
				cv.put("read", 0);
				cv.put("status", 1);
				cv.put("type", 6);
				cv.put("flag", 0);
				cv.put("body", note);
				mService.getAllTables().multiNotifyTable.insert(cv);
				mService.getAllTables().weiAddOnsTable.openThread(5);
				
				mService.sendBroadcast(new Intent("weiyouThreadsShow"));
				mService.getRefresher().sendStatus2TabView(23); 
			} else {
				ContentValues cv = new ContentValues();
				cv.put("groupid", mucid);
				cv.put("buddyid", uid);
				cv.put("date", ts);
				cv.put("read", 0);
				cv.put("status", 1);
				cv.put("type", 6);
				cv.put("flag", 0);
				cv.put("body", note);
				mService.getAllTables().multiNotifyTable.insert(cv);
				mService.getAllTables().weiAddOnsTable.openThread(5);
				needupdate = true;
			}

			// Only whether a row exists matters; the selected nick and remark columns are not
			// read.
			Cursor cur = mService.getAllTables().weiFavsTable.query(new String[] {
					"nick", "remark" }, "weiboid=?", new String[] { uid }, null);
			if (!cur.moveToFirst()) {
				ContentValues cv = new ContentValues();
				// accountid -1, friend 3 and verifiedtype -1 are the same fixed values
				// GroupMemberApplyResponse and GroupMemberInvite write for a user first seen in a
				// group event.
				cv.put("accountid", -1);
				cv.put("nick", name);
				cv.put("weiboid", uid);
				// Stores the HanziToPinyin form of the name resolved with the uid, followed by the
				// name resolved with an empty uid.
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
			
			// The request is queued inside the transaction, before setTransactionSuccessful, so it
			// is sent even if the commit step is never reached.
			if (needupdate) {
				ContentValues res = new ContentValues();
				res.put("MucId", mucid);
				res.put("ActionType", 156);
				res.put("SessionID", XmsConn.getSessionId(mService));
				mService.getConnectionController().launchUploader(res);
			}
			mService.getAllTables().db.setTransactionSuccessful();
		} catch (Throwable t) {
			MyLog.e(TAG, "run", t);
		} finally {
			if (mService.getAllTables().db.inTransaction()) {
				mService.getAllTables().db.endTransaction();
			}
		}
	}
}
