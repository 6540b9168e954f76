/*
 * Processes a batch of offline group messages delivered as a JSON string. run() routes each item
 * of "group_messages" by its "type" field to a group-event handler through parseGroupAction. Any
 * other type is stored as a chat message by parseGroupMessage. The whole batch runs in one
 * database transaction. Group ids that appear in messages but are not stored locally collect in
 * mMissingMucArray; handleMissingMucs then requests their info with action 156 before the commit.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.DBConst;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupOfflineMsg extends UpdateRunnable implements Runnable {
	private final static String TAG = "GroupOfflineMsg";
	/**
	 * Per-instance list of group ids, filled without duplicates by parseGroupMessage during the
	 * loop and read by handleMissingMucs.
	 */
	private ArrayList<String> mMissingMucArray = new ArrayList<String>();

	public GroupOfflineMsg(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	public void run() {
		// With no tables or database the batch is dropped silently.
		if (mService.getAllTables() == null) {
			return;
		}
		if (mService.getAllTables() == null
				|| mService.getAllTables().db == null) {
			return;
		}
		try {
			mService.getAllTables().db.beginTransaction();
			String jsonStr = mResult
					.getAsString("JsonStringResult");
			// Invalid JSON or a missing "group_messages" array throws; the catch logs it and
			// endTransaction rolls the batch back.
			JSONObject json = new JSONObject(jsonStr);
			JSONArray mucArr = (JSONArray) json.getJSONArray("group_messages");
			for (int i = 0; i < mucArr.length(); i++) {
				JSONObject jsonItem = (JSONObject) mucArr.getJSONObject(i);
				String type = jsonItem.getString("type");
				// Each type maps to a command code that is passed both to jsonParser.parse and to
				// parseGroupAction's switch, so the two must agree; any unlisted type is stored as
				// a message with code 168 and DBConst.UNREAD.
				if(type.equals("member_exit")) {
					parseGroupAction(jsonItem,166);
				} else if(type.equals("share")) {
					parseGroupAction(jsonItem,172);
				} else if(type.equals("member_remove")) {
					parseGroupAction(jsonItem,167);
				}  else if(type.equals("new_member")) {
					parseGroupAction(jsonItem,173);
				} else {
					// Failures inside parseGroupMessage are caught there, so a bad message is
					// skipped. An exception from parseGroupAction aborts the loop and rolls back
					// every item.
					parseGroupMessage(
							jsonItem,
							168,
							mService, mMissingMucArray, DBConst.UNREAD);
				}
			}
			//发送广播消息给主界面,来刷新线程消息
			mService.sendBroadcast(new Intent("weiyouThreadsShow"));
			mService.getRefresher().sendStatus2TabView(23);
			// This runs before setTransactionSuccessful, so an exception here rolls back all
			// messages stored in the loop.
			handleMissingMucs();
			mService.getAllTables().db.setTransactionSuccessful();
		} catch (Throwable t) {
			MyLog.e(TAG, "GetOfflineMsg", t);
		} finally {
			mService.getAllTables().db.endTransaction();
		}
	}

	private void handleMissingMucs() {
		for (String number : mMissingMucArray) {
			ContentValues res = new ContentValues();
			res.put("MucId", number);
			res.put("ActionType", 156);
			res.put("priority", 6);
			res.put("SessionID", XmsConn.getSessionId(mService));
			mService.getConnectionController().launchUploader(res);
		}
	}
	/**
	 * Converts one offline message item into a stored group message row, using the caller's read
	 * value for known groups and 3 for unknown ones.
	 */
	public static void parseGroupMessage(JSONObject jsonItem, int type,
			WeiyouService mService,ArrayList<String> mMissingMucArray,int read) {
		try {
			ContentValues res = mService.jsonParser.parse(jsonItem, type);
			long mucid = res.getAsLong("MucId");
			long rawid = res.getAsLong("SmsRawId");
			long globalid = res.getAsLong("GlobalId");
			long date = res.getAsLong("SmsDate");
			String text = res.getAsString("text");
			String senderid = res.getAsString("SmsSender");
			String msgtype = res.getAsString("type");
			// check the duplicate of offline message
			boolean dupFilter = mService.getAllTables().poiTopicSmsTable
					.checkGlobalidSms(globalid);
			if (dupFilter) {
				return;
			}
			String fid = "";
			String name = "";
			long size = 0;
			String thumb = "";
			String sha1 = "";
			// Only the first attachment (suffix _0) is read, whatever Count is; Count 0 leaves the
			// empty defaults.
			if (res.containsKey("Count")) {
				int count = res.getAsInteger("Count");
				if(count >0 ) {
					String firstindex = "_0";
					fid = res.getAsString("fid" + firstindex);
					name = res.getAsString("name" + firstindex);
					size = res.getAsLong("size" + firstindex);
					res.getAsString("type" + firstindex);
					thumb = res.getAsString("thumbnail"
									+ firstindex);
					sha1 = res.getAsString("sha1"
							+ firstindex);
				}
			}
			int smstype;
			// smstype is 2 when the sender is the logged-in user, otherwise 1.
			if (senderid.equals(XmsConn.getWeiboId(mService))) {
				smstype = 2;
			} else {
				smstype = 1;
			}
			int protocol = Sms.getProtocol(msgtype);
			MyLog.d(
					TAG,
					"Offline PoiTopic Msg " + msgtype + " " + text
							+ " " + sha1);
			ContentValues cv = new ContentValues();
			// Protocols 0 and 5 store the text as body; 1 to 4 store file fields with flag 4; any
			// other value is logged and the row keeps only the common fields below.
			switch (protocol) {
			case 0:
			case 5:
				cv.put("body", text);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				cv.put("flag", 4);
				cv.put("body", name);
				cv.put("checksum", fid);
				cv.put("subject", text);
				cv.put("size", size);
				cv.put("thumbnail", thumb);
				cv.put("mid", sha1);
				break;
			default:
				MyLog.e(TAG, "wrong muc message type " + protocol);
			}
			cv.put("address", mucid);
			cv.put("sender", senderid);
			cv.put("date", date);
			cv.put("type", smstype);
			cv.put("rawId", rawid);
			cv.put("global_id", globalid);
			cv.put("source", 0);
			
			boolean isMultiChatExist = mService.getAllTables().poiTopicMultiChatsTable
					.isMucidExist(Long.toString(mucid));
			// For an unknown group the id is recorded once and the row gets read 3; a known group
			// is made visible and uses the caller's read.
			if (!isMultiChatExist) {
				if(!mMissingMucArray.contains(Long.toString(mucid))) {
					mMissingMucArray.add(Long.toString(mucid));
				}
			} else {
				// 设置成显示
				mService.getAllTables().poiTopicMultiChatsTable.setVisiblility(
						Long.toString(mucid), 0);
			}
			cv.put("read", isMultiChatExist?read:3);

			cv.put("protocol", protocol);
			long smsid = mService.getAllTables().insertOneSmsPoiTopicMultiChat(cv);
			
			// When isMultiChatUpdated is false, the flag is set and group info is requested at
			// priority 3, so later messages for that group skip the request while the check
			// returns true.
			if (!mService.getAllTables().poiTopicMultiChatsTable
					.isMultiChatUpdated(Long.toString(mucid))) {
				mService.getAllTables().poiTopicMultiChatsTable
						.updatedFlagOneMultiChat(Long.toString(mucid));
				ContentValues r = new ContentValues();
				r.put("MucId", Long.toString(mucid));
				r.put("ActionType", 156);
				r.put("priority", 3);
				r.put("SessionID", XmsConn.getSessionId(mService));
				mService.getConnectionController().launchUploader(r);
			}
			// A thumbnail download (action 46, category 6) is queued for protocols 1, 3 and 4
			// only, and only when the insert returned a positive row id.
			if ((protocol == 1 || protocol == 4 || protocol == 3)
					&& smsid > 0) {
				ContentValues packet = new ContentValues();
				packet.put("ActionType", 46);
				packet.put("thumb", thumb);
				packet.put("SmsId", smsid);
				packet.put("SmsAddress", mucid);
				packet.put("ThreadCategory", 6);
				packet.put("SessionID",
						XmsConn.getSessionId(mService));
				packet.put("priority", 6);
				mService.getConnectionController().launchDownloader(packet);
			}
		} catch (Throwable t) {
			MyLog.e(TAG,
					"GroupOfflineMsg- parseMucMessage()", t);
		}
	}

	/**
	 * JSONException from parsing and any handler exception propagate to run(), which rolls back
	 * the batch.
	 */
	private void parseGroupAction(JSONObject jsonItem, int cmd)
			throws JSONException {
		ContentValues res = mService.jsonParser.parse(jsonItem, cmd);
		switch (cmd) {
		case 166:
			GroupMemberExit.handleGroupMemberExit(res,mService);
			break;
		case 173:
			GroupNewMember.handleGroupNewMember(res,mService);
			break;
		case 172:
			GroupShare.handleGroupShare(res,mService);
			break;
		case 167:
			GroupMemberRemove.handleGroupMemberRemove(res,mService);
			break;
		default:
			MyLog.e(TAG, "parseMucAction(): unsolved cmd " + cmd);
			break;
		}

	}
}
