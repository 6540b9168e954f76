package com.weibo.messenger.receiver;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.geolocation.LocationUpdater;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.utils.StringUtil;

/**
 * Group actions go through the priority queue with a CmdNum. Session requests go straight to the
 * uploader with the current SessionID.
 */
public class UIActionReceiver extends ActionReceiver {

	/**
	 * Shared by the group methods. Each one assigns a new ContentValues before filling it, so no
	 * keys carry over between requests.
	 */
	private ContentValues res;

	private SharedPreferences mUserInfo;
	/**
	 * Resends one stored piece of a large attachment. The piece is matched by attachment id
	 * (par1), start offset (par3) and address (par2). ThreadCategory picks the tables: 0, 4 and 6
	 * have their own, and every other value uses the multi tables.
	 */
	private void resendBigMsg(final Intent intent) {
		long lid = intent.getLongExtra("par1", 0);
		String number = intent.getStringExtra("par2");
		long progress = intent.getLongExtra("par3", 0);
		int category = intent.getIntExtra("ThreadCategory", 0);
		Cursor cur = null;
		if (category == 0)
			cur = mService.getAllTables().weiAttTable
					.query(null, "attachment_id=? AND "
							+ "offset_first=? AND "
							+ "address=?", new String[] {
							Long.toString(lid), Long.toString(progress),
							number }, null);
		else if (category == 4)
			cur = mService.getAllTables().peripheryAttTable
					.query(null, "attachment_id=? AND "
							+ "offset_first=? AND "
							+ "address=?", new String[] {
							Long.toString(lid), Long.toString(progress),
							number }, null);
		else if (category == 6)
			cur = mService.getAllTables().poiTopicAttTable
					.query(null, "attachment_id=? AND "
							+ "offset_first=? AND "
							+ "address=?", new String[] {
							Long.toString(lid), Long.toString(progress),
							number }, null);
		else
			cur = mService.getAllTables().weiMultiAttTable
					.query(null, "attachment_id=? AND "
							+ "offset_first=? AND "
							+ "address=?", new String[] {
							Long.toString(lid), Long.toString(progress),
							number }, null);
		MyLog.d("UIActionReceiver", " lid " + lid + " number " + number + " " + progress);
		MyLog.d("UIActionReceiver", "Begin to resend big msg " + cur.getCount());
		// If no piece matches, nothing is queued or changed, and the cursor is still closed.
		if (cur.moveToFirst()) {
			ContentValues res = new ContentValues();
			// 133/53 stay in effect for category 1 and for any category not listed below.
			int cmd = 133;
			int actionType = 53;
			switch (category) {
			case 0:
				cmd = 34;
				actionType = 3;
				break;
			case 1:
				break;
			case 4:
				cmd = 194;
				actionType = 187;
				break;
			case 6:
				cmd = 169;
				actionType = 171;
				break;
			}
			res.put("CmdNum", cmd);
			res.put("ActionType", actionType);
			res.put("ThreadCategory", category);
			res.put("SmsId", lid);
			res.put("SmsProtocol",
					cur.getInt(cur.getColumnIndex("protocol")));

			res.put("SmsAddress", number);
			res.put("SmsSubject",
					cur.getColumnIndex("subject"));
			res.put("SmsFileName",
					cur.getString(cur.getColumnIndex("file_name")));
			res.put("ContentSize", cur.getInt(cur
					.getColumnIndex("total")));

			res.put("duration", cur.getInt(cur
					.getColumnIndex("duration")));
			res.put("OffsetFirst", cur.getInt(cur
					.getColumnIndex("offset_first")));
			res.put("OffsetLast", cur.getInt(cur
					.getColumnIndex("offset_last")));
			String sha1 = cur.getString(cur
					.getColumnIndex("checksum"));
			// Categories 6 and 4 send the body with a hash computed over this piece plus the
			// stored checksum as "SHA1". If hashing throws, the error is logged and the piece is
			// still queued.
			if (category == 6) {
				byte[] poiTopicPiece = cur.getBlob(cur
						.getColumnIndex("body"));
				String packetSha1 = "";
				try {
					packetSha1 = StringUtil
							.getByteArraySHA1String(poiTopicPiece);
				} catch (Exception e) {
					MyLog.e("UIActionReceiver", e.getMessage(), e);
				}
				res.put("SmsBody", poiTopicPiece);
				res.put("packet_SHA1", packetSha1);
				res.put("SHA1", sha1);
			} else if (category == 4) {
				byte[] poiTopicPiece = cur.getBlob(cur
						.getColumnIndex("body"));
				String packetSha1 = "";
				try {
					packetSha1 = StringUtil
							.getByteArraySHA1String(poiTopicPiece);
				} catch (Exception e) {
					MyLog.e("UIActionReceiver", e.getMessage(), e);
				}
				res.put("SmsBody", poiTopicPiece);
				res.put("packet_SHA1", packetSha1);
				res.put("SHA1", sha1);
			} else {
				res.put("CheckSum",
						cur.getBlob(cur.getColumnIndex("checksum")));
				res.put("SmsBody",
						cur.getBlob(cur.getColumnIndex("body")));
			}

			// reset the message status before resending
			ContentValues cv = new ContentValues();
			cv.put("type", 4);
			// The status row is chosen by category like the attachment table, with its _id equal
			// to the attachment id.
			if (category == 0)
				mService.getAllTables().weiSmsTable.update(cv,
						"_id=?", new String[] { Long.toString(lid) });
			else if (category == 6)
				mService.getAllTables().poiTopicSmsTable.update(cv,
						"_id=?", new String[] { Long.toString(lid) });
			else if (category == 4)
				mService.getAllTables().peripherySmsTable.update(cv,
						"_id=?", new String[] { Long.toString(lid) });
			else
				mService.getAllTables().weiMultiSmsTable.update(cv,
						"_id=?", new String[] { Long.toString(lid) });
			// Queued at priority 6. The "weiyouDataPost" broadcast follows each enqueue in this
			// class.
			mService.addToPriorityQueue(res, 6);
			mService.sendBroadcast(new Intent("weiyouDataPost"));
		}
		cur.close();

	}
	private void clearAndQuitPeriphery() {
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 130);
		packet.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(packet);
	}

	private void qunMembers(final Intent intent) {
		String mucid = intent.getStringExtra("MucId");
		String createId = intent.getStringExtra("CreatorWeiboId");
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 168);
		packet.put("MucId", mucid);
		packet.put("CreatorWeiboId", createId);
		packet.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(packet);
	}

	private void qunCheckinMembersInfo(final Intent intent) {
		String mucid = intent.getStringExtra("MucId");
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 169);
		packet.put("MucId", mucid);
		packet.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(packet);
	}

	private void qunShowHotTopicInfo(final Intent intent) {
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 170);
		packet.put("QunHotAck",
				mUserInfo.getString("QunHotAck", ""));
		packet.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(packet);
	}

	private void groupDismiss(final Intent intent) {
		String mucid = intent.getStringExtra("MucId");
		res = new ContentValues();
		res.put("ActionType", 167);
		res.put("CmdNum", 175);
		res.put("MucId", mucid);
		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));


	}

	private void groupMemberRemove(final Intent intent) {
		final long mucid = intent.getLongExtra("MucId", 0);
		final String uid = intent.getStringExtra("UserWeiboId");
		res = new ContentValues();
		res.put("ActionType", 166);
		res.put("CmdNum", 167);
		res.put("MucId", mucid);
		res.put("UserWeiboId", uid);
		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));

	}

	private void groupSetRole(final Intent intent) {
		String mucid = intent.getStringExtra("MucId");
		String uid = intent.getStringExtra("UserWeiboId");
		int role = intent.getIntExtra("UserRole", 0);
		res = new ContentValues();
		res.put("ActionType", 201);
		res.put("CmdNum", 180);
		res.put("MucId", mucid);
		res.put("UserWeiboId", uid);
		res.put("UserRole", role);
		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));
	}

	private void groupExit(final Intent intent) {
		String mucid = intent.getStringExtra("MucId");
		res = new ContentValues();
		res.put("ActionType", 165);
		res.put("CmdNum", 166);
		res.put("MucId", mucid);
		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));
	}

	private void groupShare(final Intent intent) {
		Long mucid = intent.getLongExtra("MucId", 0);
		String weiboText = intent.getStringExtra("weibo_content");
		res = new ContentValues();
		res.put("ActionType", 164);
		res.put("CmdNum", 172);
		res.put("MucId", mucid);
		res.put("weibo_content", weiboText);
		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));
	}

	/**
	 * SmsAddress must be present and MucId must parse as a long, or this throws before anything is
	 * queued.
	 */
	private void groupMemberInvite(final Intent intent) {
		String[] memberlist = intent.getStringArrayExtra("SmsAddress");
		String mucid = intent.getStringExtra("MucId");
		String[] otherMucidlist= intent.getStringArrayExtra("MucListId");
		res = new ContentValues();
		res.put("ActionType", 162);
		res.put("CmdNum", 164);
		res.put("IdCount", memberlist.length);
		res.put("MucId", Long.parseLong(mucid));

		// Members are flattened into numbered keys. Three members give IdCount 3 and UserWeiboId_0
		// to UserWeiboId_2.
		for (int i = 0; i < memberlist.length; i++) {
			res.put("UserWeiboId" + "_" + i, memberlist[i]);
		}
		// Count and the MucId_i keys are added only when extra group ids were passed.
		if (otherMucidlist != null) {
			res.put("Count", otherMucidlist.length);
			for (int i = 0; i < otherMucidlist.length; i++) {
				res.put("MucId" + "_" + i, otherMucidlist[i]);
			}
		}

		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));

	}

	private void groupMemberInviteResponse(final Intent intent) {
		long mucid = intent.getLongExtra("MucId", 0);
		int code = intent.getIntExtra("code", 0);
		long multiNofityId = intent.getLongExtra("id", 0);
		String nick=intent.getStringExtra("UserNick");
		res = new ContentValues();
		res.put("ActionType", 163);
		res.put("CmdNum", 165);
		res.put("MucId", mucid);
		res.put("code", code);
		res.put("id", multiNofityId);
		res.put("UserNick", nick);
		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));

	}

	private void groupMemberApply(final Intent intent) {
		long mucid = intent.getLongExtra("MucId", 0);
		String note = intent.getStringExtra("note");
		int postweibo = intent.getIntExtra("IsPostWeibo", 0);
		int type=intent.getIntExtra("GroupType", 0);
		MyLog.d("UIActionReceiver", "mucid " + mucid + " note " + note + " postweibo " + postweibo);
		ContentValues res = new ContentValues();
		res.put("MucId", mucid);
		res.put("note", note);
		res.put("IsPostWeibo", postweibo);
		res.put("ActionType", 160);
		res.put("CmdNum", 162);
		res.put("GroupType", type);
		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));
	}

	private void groupMemberApplyReponse(final Intent intent) {
		int code = intent.getIntExtra("code", 0);
		long mucid = intent.getLongExtra("MucId", 0);
		String note = intent.getStringExtra("note");
		String uid = intent.getStringExtra("UserWeiboId");
		String nick = intent.getStringExtra("UserNick");
		ContentValues res = new ContentValues();
		res.put("MucId", mucid);
		res.put("note", note);
		res.put("ActionType", 161);
		res.put("CmdNum", 163);
		res.put("UserWeiboId", uid);
		res.put("UserNick", nick);
		res.put("code", code);
		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));
	}

	/**
	 * A MucId of 0 means the grid is looked up by the stored coordinates. Otherwise only MucId is
	 * sent, with no coordinates.
	 */
	private void gridGet(final Intent intent) {
		long mucid = intent.getLongExtra("MucId", 0);
		double lat = 0.0;
		double lon = 0.0;
		if (mucid == 0) {
			lat = StringUtil.parseNullToDouble(mService.mCoordinate.getString(
					"latitude", ""));
			lon = StringUtil.parseNullToDouble(mService.mCoordinate.getString(
					"longitude", ""));
		}
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 128);
		if (mucid == 0) {
			packet.put("latitude", lat);
			packet.put("longitude", lon);
		} else {
			packet.put("MucId", mucid);
		}
		packet.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(packet);
	}

	private void getPeripheryMembers(final Intent intent) {
		long max = intent.getLongExtra("MaxId", 0);
		// Defaults to 32 entries per page. SinceId is always 0, so paging goes back from MaxId in
		// the stored grid chat.
		int count = intent.getIntExtra("Count", 32);
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 183);
		packet.put("SessionID", XmsConn.getSessionId(mService));
		packet.put("GroupId", mService.mCoordinate.getLong(
				"grid_chat_id", 0));
		packet.put("SinceId", 0L);
		packet.put("MaxId", max);
		packet.put("Count", count);
		mService.getConnectionController().launchUploader(packet);
	}

	private void getLocationLists(final Intent intent) {
		double lat = StringUtil.parseNullToDouble(mService.mCoordinate.getString(
				"latitude", ""));
		double lon = StringUtil.parseNullToDouble(mService.mCoordinate.getString(
				"longitude", ""));
		int type = intent.getIntExtra("type", 1);
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 154);
		packet.put("latitude", lat);
		packet.put("longitude", lon);
		packet.put("type", type);
		packet.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(packet);

	}

	private void getQunLists(final Intent intent) {

		MyLog.d("UIActionReceiver", "getQunList()");
		// Page defaults to 1 when the caller gives none.
		int page = intent.getIntExtra("Page", 1);
		double lat = StringUtil.parseNullToDouble(mService.mCoordinate.getString(
				"latitude", "0.0"));
		double lon = StringUtil.parseNullToDouble(mService.mCoordinate.getString(
				"longitude", "0.0"));
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 155);
		packet.put("latitude", lat);
		packet.put("longitude", lon);
		packet.put("SessionID", XmsConn.getSessionId(mService));
		packet.put("Page", page);
		mService.getConnectionController().launchUploader(packet);

	}

	private void mucMessagesPush(Intent intent) {
		boolean isEnable = intent.getBooleanExtra("IsEnable", true);
		// The setting applies to the stored grid chat id, not to an id from the intent.
		long mucid = mService.mCoordinate.getLong("grid_chat_id", 0);
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 131);
		packet.put("SessionID", XmsConn.getSessionId(mService));
		packet.put("IsEnable", isEnable);
		packet.put("grid_chat_id", mucid);
		mService.getConnectionController().launchUploader(packet);
	}

	public void loadMorePeripherySms(final Intent intent) {
		String number = intent.getStringExtra("SmsAddress");
		long maxid = intent.getLongExtra("MaxId", 0);
		long oldMaxid=intent.getLongExtra("OldMaxId", 0);
		boolean ismore = intent.getBooleanExtra("ismore", true);
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 127);
		packet.put("UserWeiboId", XmsConn.getWeiboId(mService));
		packet.put("SessionID", XmsConn.getSessionId(mService));
		packet.put("SmsAddress", number);
		packet.put("priority", 6);
		packet.put("ismore", ismore);
		// Chooses the page window. If ismore is false, both ids are 0. If OldMaxId < MaxId, only
		// the gap is requested: OldMaxId 100 and MaxId 250 send SinceId 100, MaxId 250. Otherwise
		// it pages back from MaxId with SinceId 0.
		if(!ismore){
			packet.put("MaxId", 0);
			packet.put("SinceId", 0);

		}else if(oldMaxid<maxid){
			packet.put("MaxId", maxid);
			packet.put("SinceId", oldMaxid);
		}else{
			packet.put("MaxId", maxid);
			packet.put("SinceId", 0);

		}
		mService.getConnectionController().launchUploader(packet);
	}

	/**
	 * Runs only when forced, or when more than 1,200,000 ms (20 minutes) have passed since
	 * "last_templates_update_time" and no position update is marked as running. For example,
	 * 1,199,999 ms since the last update returns early. With no stored time, the default of 0
	 * makes the gap large, so the update runs.
	 */
	public void updateLocation(Intent intent) {
		SharedPreferences mCoordinate = mService.getSharedPreferences("PerfCoordinate",
				0);
		// "force" skips both the time check and the running flag.
		boolean isForce = intent.getBooleanExtra("force", false);
		if (!isForce
				&& System.currentTimeMillis()
						- mService.mRunnings.getLong("last_templates_update_time", 0) <= 1200000L)
			return;
		if (!isForce
				&& mCoordinate.getBoolean("update_position_running",
						false))
			return;
		LocationUpdater lu = new LocationUpdater(mService);
		lu.update();
	}

}
