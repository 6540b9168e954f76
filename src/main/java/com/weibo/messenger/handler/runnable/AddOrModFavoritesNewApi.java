/*
 * Records that a user added this account as a favorite. Inside one database transaction it upserts
 * the user's favorites row, queues an avatar download and inserts a msg_new_fav notification into
 * the user's thread, then broadcasts weiyouThreadsShow and refreshes the tab view. Any throwable
 * is logged, and finally ends the transaction, so a failure rolls back the database writes made in
 * run.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Pair;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.HanziToPinyin;

import java.util.ArrayList;

public class AddOrModFavoritesNewApi implements Runnable{
	
	private static final String TAG = "AddOrModFavoritesNewApi";
	
	protected WeiyouService mService = null;
	protected ContentValues mResult = null;
	private ArrayList<Pair<String, String>> mAvatarArray = new ArrayList<Pair<String, String>>();
	
	public AddOrModFavoritesNewApi(int cmd, ContentValues res, Context ct) {	
		mResult = res;
		mService = (WeiyouService) ct;
	}	
	
	public void run() {
		MyLog.d(TAG, "Add Or Mod Favorites!");
		try {
			mService.getAllTables().db.beginTransaction();
			ContentValues result = mResult;
			ContentValues cv = new ContentValues();
			String weiboid = result.getAsString("UserWeiboId");
			String nick = result.getAsString("UserNick");
			result.getAsString("UserSignature");
			String avatarid = result.getAsString("UserAvatarId");
			long time = result.getAsLong("time");

			cv.put("nick", nick);
			// The pinyin column is the HanziToPinyin form of getContactName(nick, nick, weiboid)
			// with getContactName(nick, nick, "") appended.
			cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(
				TableCollection.getContactName(nick, nick, weiboid))
				+ TableCollection.getContactName(nick, nick, ""));
			cv.put("avatarurl", avatarid);
			cv.put("isfriend", 0);
			cv.put("isweibo", 0);
			cv.put("verifiedtype", -1);
			mAvatarArray.add(new Pair<String, String>(weiboid, avatarid));
			Cursor cur = mService.getAllTables().weiFavsTable
					.query(new String[] { "weiboid" }, "weiboid=?",
							new String[] { weiboid }, null);
			// An existing row is updated in place; weiboid is added to cv only for an insert,
			// since the update already matches on it.
			if (cur.getCount() > 0) {
				mService.getAllTables().weiFavsTable.update(cv, "weiboid=?", new String[]{weiboid});
			} else {
				cv.put("weiboid", weiboid);
				mService.getAllTables().weiFavsTable.insert(cv);
			}
			MyLog.d(TAG, "" + (cur.getCount() > 0 ? "update" : "insert") + " " + weiboid + " " + nick + " finish ");
			cur.close();
			// mAvatarArray is an instance field, so each run queues every pair added so far; each
			// request carries ActionType 33 and priority 6.
			for(Pair<String, String> item : mAvatarArray){
				String weiboId = (String) item.first;
				String avatarurl = (String) item.second;
				ContentValues res = new ContentValues();

				res.put("ActionType", 33);
				res.put("UserWeiboId", weiboId);
				res.put("UserAvatarId", avatarurl);
				res.put("priority", 6);
				
				mService.getConnectionController().launchAvatarDownloader(res);
			}
			// 插入添加Favorites通知
			cv.clear();
			cv.put("body", mService.getString(R.string.msg_new_fav, nick));
			cv.put("type", 1);
			cv.put("read", 1);
			cv.put("protocol", 0);
			cv.put("address", weiboid);
			cv.put("rawId", -1);
			cv.put("flag", 0);
			// date takes time exactly as received, without scaling.
			cv.put("date", time);
			cv.put("sender", -1);
			
			mService.getAllTables().insertOneSmsForThread(cv);
			
			mService.getAllTables().db.setTransactionSuccessful();

			// These notifications go out after setTransactionSuccessful but before endTransaction
			// in finally commits.
			mService.sendBroadcast(new Intent("weiyouThreadsShow"));
			mService.getRefresher().sendStatus2TabView(23);
		} catch (Throwable t) {
			MyLog.e(TAG, "run()", t);
		} finally {
			mService.getAllTables().db.endTransaction();
		}

		
	}
}
