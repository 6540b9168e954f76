/*
 * Stores a group chat that the local user created or was invited into. The handler reads the
 * members from mResult as indexed keys (_0, _1, …) and inserts or updates each as a contact. It
 * then builds the first message text, creates the chat with its member list, and broadcasts a
 * preview and an avatar change. run wraps the handler in one transaction and refreshes the thread
 * list only if the handler returns without throwing; the static handler opens no transaction of
 * its own.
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
import com.weibo.messenger.table.DBConst;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;

import java.util.ArrayList;

public class MucCreateInvite extends UpdateRunnable implements Runnable {

	private static final String TAG = "MucCreateInvite";
	
	public MucCreateInvite(int cmd, ContentValues result, Context ct) {
		super(ct, result);
	}

	public void run() {
		try {
			mService.getAllTables().db.beginTransaction();
			handleMucCreateInvite(this.mResult, this.mService);
			mService.getAllTables().db.setTransactionSuccessful();
			mService.sendBroadcast(new Intent("weiyouThreadsShow"));
			mService.getRefresher().sendStatus2TabView(23);
		} catch (Throwable t) {
			MyLog.e(TAG, "run", t);
		} finally {
			mService.getAllTables().db.endTransaction();
		}
	}

	public static void handleMucCreateInvite(ContentValues mResult, WeiyouService mService) {
		long lid = mResult.getAsLong("MucId");
		String subject = mResult.getAsString("MucSubject");
		String inviterId = mResult.getAsString("MucInviterId");
		long ts = mResult.getAsLong("TimeStamp");
		
		int read = StringUtil.parseNull(
			mResult.getAsInteger("SmsRead"),
			DBConst.UNREAD);
		
		int count = mResult.getAsInteger("Count");
		boolean ispublic = mResult.getAsBoolean("is_public");
		String adsurl = mResult.getAsString("URL");
		
		ArrayList<String> memberArr = new ArrayList<String>();
		StringBuffer nameList = new StringBuffer();
		String inviterName = null;
		
		// 对于自己，不参与firstMsg的内容（邀请XXX加入聊天）
		boolean isActive = XmsConn.getWeiboId(mService).equals(inviterId);
		// The inviter is added as a member only when someone else did the inviting, so the local
		// user's own id never enters memberArr this way.
		if (!isActive) {
			memberArr.add(inviterId);
		}
		
		boolean isFirst = true;
		// Each of the Count entries is read from keys suffixed with its index, and the local
		// user's own entry is skipped. "、" separates the kept names, so members A, self, B give
		// "A、B".
		for (int i = 0; i < count; i++) {
			String uid = mResult.getAsString("UserWeiboId_" + i);
			String name = mResult.getAsString("UserNick_" + i);
			String avatarurl = mResult.getAsString("UserAvatarId_" + i);
			
			if (XmsConn.getWeiboId(mService).equals(uid)) {
				continue;
			}
			
			if (!isFirst) {
				nameList.append("、");
			} else {
				isFirst = false;
			}
			
			memberArr.add(uid);
			
			long updateRes = 0;
			Cursor cur = mService.getAllTables().weiFavsTable.query(
				new String[] {"weiboid", "remark"},
				"weiboid=?", new String[] { uid }, null);
			// A new contact is inserted with accountid -1, friend 3 and verifiedtype -1. An
			// existing one gets its nick and avatar url refreshed, and a non-empty stored remark
			// replaces the name added to the list.
			if (cur.getCount() == 0) {
				ContentValues cv = new ContentValues();
				cv.put("accountid", -1);
				cv.put("nick", name);		
				cv.put("weiboid", uid);		
				cv.put("pinyin", 
					HanziToPinyin.getInstance().getPinyin(
						TableCollection.getContactName("", name, uid)) +
					TableCollection.getContactName("", name, ""));
				cv.put("signature", "");		
				cv.put("avatarurl", avatarurl);		
				cv.put("avatarlocalfile", "");		
				cv.put("friend", 3);
				cv.put("verifiedtype", -1);
				updateRes = mService.getAllTables().weiFavsTable.insert(cv);
			} else {				
				ContentValues cv = new ContentValues();
				cv.put("nick", name);
				cv.put("avatarurl", avatarurl);
				updateRes = mService.getAllTables().weiFavsTable.update(
						cv, "weiboid=?", new String[] { uid });
				if (cur.moveToFirst()) {
					if (!TextUtils.isEmpty(cur.getString(1)))
						name = cur.getString(1);
				}
			}
			nameList.append(name);
			cur.close();
			MyLog.d(TAG, "Muc Member Uid " + uid + " Name " 
					+ name + " UpdateRes " + updateRes);
		}
		
		// get inviter name
		Cursor cur = mService.getAllTables().weiFavsTable.query(
			new String[] {"nick", "remark"},
			"weiboid=?", new String[] { inviterId }, null);
		// The inviter's display name prefers the remark over the nick. It stays null when the
		// inviter has no contact row, which triggers the lookup below.
		if (cur.moveToFirst()) {
			if (TextUtils.isEmpty(cur.getString(1)))
				inviterName = cur.getString(0);
			else
				inviterName = cur.getString(1);
		}
		cur.close();
		
		String[] memList = new String[memberArr.size()];
		memberArr.toArray(memList);
		
		String firstMsg; 
		// When the local user invited, the text lists the stored names of all members. Otherwise
		// it names the other members and the inviter, using the inviter's id when the name is
		// empty.
		if (isActive) {
			String[] memberNameList = 
				mService.getAllTables().getMultiFavName(memList);
			String names = StringUtil.composeSelectedNameList(memberNameList);
			firstMsg = String.format(
				mService.getString(R.string.invite_to_multichats), names);
		} else {
			firstMsg = String.format(
				mService.getString(R.string.you_are_invited_to_multichats), 
				nameList.toString(),
				TextUtils.isEmpty(inviterName) ? inviterId : inviterName);
		}
		
		MyLog.d(TAG, firstMsg);

		// inviter unknown locally: insert with read flag 3 and query the inviter
		if (!isActive && inviterName == null) {
			read = 3;
		}
		mService.getAllTables().createMultiChats(
			lid, memList, subject, firstMsg, ts, read, ispublic, inviterId, adsurl);
		mService.getAllTables().weiMultiChatsTable.setSaveFlag(String.valueOf(lid), 2);
		
		// For an unknown inviter, the chat's last_sms_id is read back and sent with the inviter id
		// and the chat id in a broadcast with action 20. The chat's visibility is then set to 1.
		if (!isActive && inviterName == null) {
			cur = mService.getAllTables().weiMultiChatsTable.query(
				new String[]{"last_sms_id"}, "_id=" + lid, null, null);
			long smsid = -1;
			if (cur.moveToFirst()) {
				smsid = cur.getLong(0);
			}
			cur.close();

			Intent queryIntent = new Intent("weiyouUserLogInAndOut");
			queryIntent.putExtra("ActionType", 20);
			queryIntent.putExtra("UserWeiboId", inviterId);
			queryIntent.putExtra("SmsId", smsid);
			queryIntent.putExtra("MucId", lid);
			mService.sendBroadcast(queryIntent);
			
			mService.getAllTables().weiMultiChatsTable.setVisiblility(Long.toString(lid), 1);
		}
		
		String favName = mService.getAllTables().getMultiChatSubject(String.valueOf(lid));

		Intent intentForMsgPreview = new Intent("weiyouActionMsgPriview");
		intentForMsgPreview.putExtra("name", favName);
		intentForMsgPreview.putExtra("phoneno", String.valueOf(lid));
		intentForMsgPreview.putExtra("category", 1);
		intentForMsgPreview.putExtra("remark", "");
		intentForMsgPreview.putExtra("body", firstMsg);
		mService.sendBroadcast(intentForMsgPreview);

		Intent intent = new Intent("weiyouChangeAvatar");
		// The chat id is passed through StringUtil.encodeId with 1 before the avatar change is
		// broadcast.
		intent.putExtra("MucId", StringUtil.encodeId(Long.toString(lid), 1));
		mService.sendBroadcast(intent);
	}
}
