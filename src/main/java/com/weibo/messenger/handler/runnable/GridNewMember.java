/*
 * Handles a notice that a user joined the grid chat. handleGridNewMember drops notices whose
 * GlobalId is already stored. Inside one transaction it switches the stored grid chat id if it
 * changed, upserts the member relation and contact rows, writes a join system message and bumps
 * the cached member count. After the commit it may start an avatar download and then refreshes the
 * open chat or broadcasts a preview. When the chat id was new, it instead asks the server for the
 * member list through queryGridMembers. run only wraps the static handler so that any Throwable is
 * logged.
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

public class GridNewMember extends UpdateRunnable implements Runnable {
	
	private static final String TAG = "GroupNewMember";
	
	public GridNewMember(int cmd, ContentValues res, Context ct) {
		super(ct,res);
	}

	public void run() {		
		try {
			handleGridNewMember(mResult,mService);
		} catch (Throwable t) {
			MyLog.e(TAG, "run", t);
		}
	}

	public static void handleGridNewMember(ContentValues mResult, WeiyouService mService) {
		long mucid = mResult.getAsLong("MucId");
		long globalid = mResult.getAsLong("GlobalId");
		String uid = mResult.getAsString("UserWeiboId");
		long ts = mResult.getAsLong("TimeStamp");
		String name = mResult.getAsString("UserNick");
		String avatar = mResult.getAsString("UserAvatarId");
		
		// A GlobalId already in peripherySmsTable means this join was handled before, so nothing
		// is written or sent.
		if (mService.getAllTables().peripherySmsTable.checkGlobalidSms(globalid)) {
			return;
		}
		
		String oldavatarurl = "";
		String oldavatarfile = "";
		boolean needupdate = false;
		boolean isChatsBoxAliveAndRight;
		boolean isMultiChatExist;
		String msg;
		
		try {
			mService.getAllTables().db.beginTransaction();
			long old_muc_id = mService.mCoordinate.getLong("grid_chat_id", 0L);
			// A different mucid resets the old periphery data before the new id is stored, and
			// later steps treat this chat as new.
			if(mucid != old_muc_id) {
				mService.getAllTables().resetPeripheryInfo();
				mService.mCoordinate.edit().putLong("grid_chat_id", mucid).commit();
			}
			
			ContentValues cv = new ContentValues();
			// A member who has just joined starts with active time 0 in the relation table.
			cv.put("time", 0L);
			if(mService.mTabCollection.gridMembersRelationTable.update(cv, "buddyid=?", new String[] { uid })==0) {
				cv.put("buddyid", uid);
				mService.mTabCollection.gridMembersRelationTable.insert(cv);
			}
			cv.clear();
			cv.put("name", name);
			cv.put("nick", name);
			cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(name)+name);
			cv.put("avatarurl", avatar);
			Cursor cur = mService.getAllTables().weiFavsTable.query(null, "weiboid=?", new String[] { uid }, null);
			// For a known contact, the old avatar url and local file are kept so the download
			// decision can be made after the commit. An unknown user is inserted with friend 3 and
			// verifiedtype -1.
			if(cur.moveToFirst()) {
				oldavatarurl = StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarurl")));
				oldavatarfile = StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarlocalfile")));
				mService.getAllTables().weiFavsTable.update(cv, "weiboid=?", new String[] { uid });
			} else {
				cv.put("weiboid",uid);
				cv.put("friend", 3);
			    cv.put("verifiedtype", -1);
			    mService.getAllTables().weiFavsTable.insert(cv);
			}
			
			cur.close();
			isChatsBoxAliveAndRight = UIUtil.isGridChatsBoxActiveAndRight(mService,Long.toString(mucid));
			isMultiChatExist = old_muc_id == mucid ? true:false;
			// read is 1 when the grid chat box is open on this chat and 0 otherwise. A chat that
			// was just switched to gets 3 and schedules the member query.
			int read = isChatsBoxAliveAndRight ? 1 : 0;
			if(!isMultiChatExist) {
				read = 3;
				needupdate = true;
			} else {
				mService.mCoordinate.edit().putInt("grid_visible", 0).commit();
			}
			
			msg = String.format(mService.getString(R.string.someone_join_this_group),name);
        	mService.getAllTables().insertGridMultiChatSystemMsg(mucid, msg, ts, read, globalid);
        	
        	// Adds one to the cached count, e.g. 12 becomes 13; a missing value counts as 0 and
        	// gives 1.
        	mService.mCoordinate.edit().putInt("grid_chat_member_count", 
        			mService.mCoordinate.getInt("grid_chat_member_count", 0)+1).commit();
			
			
			mService.getAllTables().db.setTransactionSuccessful();
		} finally {
			// If any step threw, ending without setTransactionSuccessful rolls back, and the
			// exception skips everything below.
			mService.getAllTables().db.endTransaction();
		 }
		// Downloads when an avatar id is given and either no local file exists or the url changed.
		// For example, old url a1 with a file and new id a2 downloads, while a1 with a file and
		// the same a1 does not.
		if (avatar.length() > 0 &&
		    (oldavatarfile.length() == 0 || !oldavatarurl.equals(avatar))) {
			// Start downloader
	        ContentValues res = new ContentValues();
	        res.put("ActionType", 33);
	        res.put("UserWeiboId", uid);
	        res.put("UserAvatarId", avatar);
	        res.put("priority", 6);
	        mService.getConnectionController().launchAvatarDownloader(res);
		}
		
		// The UI update happens only for a chat that was already current; a newly switched chat
		// gets only the member query below.
		if (isMultiChatExist) {
			if (isChatsBoxAliveAndRight) {
				Intent intent = new Intent("weiyouChatsBoxRefresh");
				intent.putExtra("weiyouParActionCategory", 8);
				mService.sendBroadcast(intent);

			} else {
				mService.sendBroadcast(new Intent("weiyouThreadsShow"));
				mService.getRefresher().sendStatus2TabView(23);
				String favName = mService.getString(R.string.grid_chat);
				
				Intent i = new Intent("weiyouActionMsgPriview");
	    		i.putExtra("name", favName);
	    		i.putExtra("phoneno", String.valueOf(mucid));
	    		i.putExtra("category", 4);
	    		i.putExtra("remark", "");
	    		i.putExtra("body", msg);
	    		mService.sendBroadcast(i);
			}
		}
		
		if(needupdate) {
			queryGridMembers(mucid, mService);
		}
	}
	
	private static void queryGridMembers(long number, WeiyouService mService) {
		ContentValues res = new ContentValues();
		res.put("GroupId", number);
		res.put("SinceId", 0L);
		res.put("MaxId", 0L);	
		// Queued through launchUploader with ActionType 183, Count 32, and SinceId and MaxId both
		// 0; this method does not wait for the reply.
		res.put("Count", 32);	
		res.put("ActionType", 183);
		res.put("priority", 6);
		res.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(res);
	}

}
