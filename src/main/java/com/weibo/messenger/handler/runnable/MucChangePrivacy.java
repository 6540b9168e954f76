/*
 * Records a change of a group chat's privacy. In one database transaction it adds a system message
 * to the chat, sets the chat's visibility and privacy if the chat is stored locally, and inserts
 * or updates the sender's contact row. Afterwards it may request the sender's avatar, then
 * refreshes the UI, or asks the server about a chat it does not know. run only delegates to the
 * static handler and logs any throwable.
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

public class MucChangePrivacy extends UpdateRunnable implements Runnable {

	private static final String TAG = "MucChangePrivacy";

	public MucChangePrivacy(int cmd, ContentValues result, Context ct) {
		super(ct, result);
	}

	public void run() {
		try {
			handleMucChangePrivacy(this.mResult, this.mService);
		} catch (Throwable t) {
			MyLog.e(TAG, "run", t);
		}
	}

	public static void handleMucChangePrivacy(ContentValues mResult,
			WeiyouService mService) {
		String mucid = mResult.getAsString("MucId");
		String fromid = mResult.getAsString("UserWeiboId");

		int privacy = mResult.getAsInteger("privacy");
		long ts = mResult.getAsLong("TimeStamp");
		String name = mResult.getAsString("UserNick");
		String avatar = mResult.getAsString("UserAvatarId");
		String msg = mService.getString(R.string.muc_change_privacy_topublic);
		
		boolean isChatsBoxAliveAndRight = UIUtil.isChatsBoxActiveAndRight(mService, mucid);
		boolean isMultiChatExist = mService.getAllTables().isMultiChatExist(mucid);
		// The system message counts as read (1) only when the chat screen for this mucid is open.
		// An unknown chat overrides this with 3, which MucInfoQuery resets to 0 once the chat info
		// arrives.
		int read = isChatsBoxAliveAndRight ? 1 : 0;
		String oldavatarurl = "";
		String oldavatarfile = "";
		try {
			mService.getAllTables().db.beginTransaction();

			// Only an existing chat row gets its visibility and privacy set here; a missing one is
			// filled later by the info query.
			if (!isMultiChatExist)
				read = 3;
			else {
				mService.getAllTables().weiMultiChatsTable.setVisiblility(mucid, 0);
				mService.getAllTables().weiMultiChatsTable.setPrivacy(mucid, privacy);
			}

			mService.getAllTables().insertMultiChatSystemMsg(Long.valueOf(mucid), msg, ts, read);

			ContentValues cv = new ContentValues();
			cv.put("name", name);
			cv.put("nick", name);
			cv.put("pinyin", new StringBuilder(String.valueOf(HanziToPinyin.getInstance().getPinyin(name))).append(name).toString());
			cv.put("avatarurl", avatar);
			// The old avatar url and local file are read before the update overwrites avatarurl,
			// so the download check below can compare them. A missing contact is inserted with the
			// same values plus its weiboid.
			Cursor cur = mService.getAllTables().weiFavsTable.query(null, "weiboid=?", new String[] { fromid }, null);
			if (cur.moveToFirst()) {
				oldavatarurl = StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarurl")));
				oldavatarfile = StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarlocalfile")));
				mService.getAllTables().weiFavsTable.update(cv, "weiboid=?", new String[] { fromid });
			} else {
				cv.put("weiboid", fromid);
				mService.getAllTables().weiFavsTable.insert(cv);
			}
			cur.close();
			mService.getAllTables().db.setTransactionSuccessful();
		} finally {
			mService.getAllTables().db.endTransaction();
		}
		// Example: the new avatar "a2", a stored url "a1" and a local file give differing urls, so
		// a download is launched. The same url with a non-empty file skips it, and an empty avatar
		// never triggers one.
		if ((avatar.length() > 0)
				&& ((oldavatarfile.length() == 0) || (!oldavatarurl.equals(avatar)))) {
			ContentValues res = new ContentValues();
			res.put("ActionType", Integer.valueOf(33));
			res.put("UserWeiboId", fromid);
			res.put("UserAvatarId", avatar);
			res.put("priority", Integer.valueOf(6));
			mService.getConnectionController().launchAvatarDownloader(res);
		}

		// For a known chat, an open chat screen is only refreshed; otherwise the thread list, the
		// tab and a preview showing the chat subject are updated. An unknown chat is looked up on
		// the server instead.
		if (isMultiChatExist) {
			if (isChatsBoxAliveAndRight) {
				Intent intent = new Intent("weiyouChatsBoxRefresh");
				mService.sendBroadcast(intent);
			} else {
				mService.sendBroadcast(new Intent("weiyouThreadsShow"));
				mService.getRefresher().sendStatus2TabView(23);
				String favName = mService.getAllTables().getMultiChatSubject(
						String.valueOf(mucid));

				Intent intentForMsgPreview = new Intent("weiyouActionMsgPriview");
				intentForMsgPreview.putExtra("name", favName);
				intentForMsgPreview.putExtra("phoneno", String.valueOf(mucid));
				intentForMsgPreview.putExtra("category", 1);
				intentForMsgPreview.putExtra("remark", "");
				intentForMsgPreview.putExtra("body", msg);
				mService.sendBroadcast(intentForMsgPreview);
			}
		} else {
			queryMultiChatInfo(mucid, mService);
		}
	}

	/**
	 * Queues an upload request with action 58 and priority 6 for the chat id given as number,
	 * tagged with the current session id.
	 */
	private static void queryMultiChatInfo(String number, WeiyouService mService) {
		ContentValues res = new ContentValues();
		res.put("MucId", number);
		res.put("ActionType", Integer.valueOf(58));
		res.put("priority", Integer.valueOf(6));
		res.put("SessionID",
				XmsConn.getSessionId(mService));

		mService.getConnectionController().launchUploader(res);
	}
}
