/*
 * Records a suggested buddy carried in mResult. Inside one database transaction it updates or
 * inserts the user's row in weiFavsTable, adds a type-4 entry to friendAssistantTable and queues
 * an avatar download, then marks the transaction successful. It then broadcasts a thread-list
 * refresh and sends a tab status. When no nick arrived, it also broadcasts a lookup request for
 * the weiboid. The constructor casts the Context to WeiyouService, so it must be given the service
 * itself.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.HanziToPinyin;

public class NewBuddySuggest implements Runnable{

	private static final String TAG = "NewBuddySuggest";

	protected WeiyouService mService = null;

	protected ContentValues mResult = null;

	/**
	 * The cmd argument is not stored; only the service and the result values are kept.
	 */
	public NewBuddySuggest(int cmd, ContentValues res, Context ct) {
		mService = (WeiyouService) ct;
		mResult = res;
	}

	@Override
	public void run() {
		try {
			// The finally block's endTransaction closes this transaction on every path; an
			// exception skips setTransactionSuccessful, so every table write below rolls back.
			mService.getAllTables().db.beginTransaction();
			ContentValues cv = new ContentValues();
			String weiboid = mResult.getAsString("UserWeiboId");
			String nick = mResult.getAsString("UserNick");
			String avatarurl = mResult.getAsString("UserAvatarId");
			long time = System.currentTimeMillis();
			cv.put("nick", nick);
			cv.put("name", nick);
			// The sort key is the pinyin of getContactName(nick, nick, weiboid) followed by
			// getContactName(nick, nick, "").
			cv.put("pinyin",
					new StringBuilder(String
							.valueOf(HanziToPinyin.getInstance().getPinyin(
									TableCollection.getContactName(nick, nick, weiboid))))
							.append(TableCollection.getContactName(nick, nick, "")).toString());
			cv.put("avatarurl", avatarurl);
			Cursor cur = mService.getAllTables().weiFavsTable.query(
					new String[] { "weiboid" },
					"weiboid=?",
					new String[] { weiboid }, null);
			// An existing row is updated only when a nick is present, so an empty nick never
			// overwrites stored names; a new row gets its weiboid key added just before insert.
			if (cur.getCount() > 0) {
				// update name
				if (!TextUtils.isEmpty(nick))
					mService.getAllTables().weiFavsTable.update(cv,
							"weiboid=?",
							new String[] { weiboid });
			} else {
				cv.put("weiboid",
						weiboid);
				mService.getAllTables().weiFavsTable.insert(cv);
			}
			cur.close();
			ContentValues res = new ContentValues();
			res.put("type", 4);
			res.put("weiboid", weiboid);
			res.put("note", "");
			res.put("name", nick);
			res.put("avatarurl", avatarurl);
			res.put("time", time);
			res.put("read", 0);
			// The assistant entry is stored unread (read 0), with an empty note and the time
			// captured before any writes.
			long lid = mService.getAllTables().friendAssistantTable.insert(res);
			MyLog.d(TAG, "NewBuddySuggest- suggest name "+nick+" weiboid "+weiboid+" insert id "+lid);
			res.clear();
			res.put("ActionType", 33);
			res.put("UserWeiboId", weiboid);
			res.put("UserAvatarId", avatarurl);
			res.put("priority", 6);
			mService.getConnectionController().launchAvatarDownloader(res);
			
			// Marking success here lets the finally block commit; the broadcasts below run while
			// the transaction is still open.
			mService.getAllTables().db.setTransactionSuccessful();
			mService.sendBroadcast(new Intent(
					"weiyouThreadsShow"));
			// refresh page when insert new
			mService.getRefresher().sendStatus2TabView(23);
			// With no nick the stored name is empty, so a separate lookup for this weiboid is
			// requested by broadcast.
			if(TextUtils.isEmpty(nick)){
				Intent queryIntent = new Intent("weiyouUserLogInAndOut");
				queryIntent.putExtra("ActionType", 20);
				queryIntent.putExtra("UserWeiboId", weiboid);
				mService.sendBroadcast(queryIntent);
			}
		} catch (Throwable  t) {
			MyLog.e(TAG, "run()", t);
		} finally {
			mService.getAllTables().db.endTransaction();
		}
	}
}
