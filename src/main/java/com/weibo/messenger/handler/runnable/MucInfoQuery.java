/*
 * Applies the server's description of a group chat. On code 0 it does the following in one
 * transaction: replaces the chat's member relations, inserts contacts for members not yet stored,
 * writes subject, owner, privacy, ad url and membership into the chat row, and changes messages
 * marked read 3 to 0. On code 1 with error "not member" it only calls setMeIn(mucid, 1). In every
 * case the finally block ends any open transaction and broadcasts "weiyouActionGetMucMembersList"
 * with the response code and the chat id.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MucInfoQuery extends UpdateRunnable implements Runnable {

	private static final String TAG = "MucInfoQuery";

	/**
	 * Collects (weiboid, avatar url) pairs for newly inserted contacts; the code shown here only
	 * fills it.
	 */
	private ArrayList<Pair<String, String>> mAvatarArray = new ArrayList<Pair<String, String>>();

	public MucInfoQuery(int cmd, ContentValues result, Context ct) {
		super(ct, result);
	}

	public void run() {
		// code starts at -1, so a failure before the code is parsed is reported as -1 in the final
		// broadcast.
		int code = -1;
		String mucid = mResult.getAsString("MucId");
		try {
			String jsonstr = this.mResult
					.getAsString("JsonStringResult");
			JSONObject jsobj = new JSONObject(jsonstr);
			code = StringUtil.getJsonInt(jsobj, "code");
			if (0 == code) {
				String subject = StringUtil.getJsonString(jsobj, "subject");
				String creatorid = StringUtil.getJsonString(jsobj, "creator");
				int property = StringUtil.getJsonInt(jsobj, "property");
				String url = StringUtil.getJsonString(jsobj, "url");

				long lastsmsid = -1;
				this.mService.getAllTables().db.beginTransaction();
				// The newest message id for this chat (the highest _id) becomes last_sms_id, or -1
				// when the chat has no messages.
				Cursor cur = this.mService.getAllTables().weiMultiSmsTable.query(
						new String[] { "_id" }, "address=?",
						new String[] { mucid }, "_id DESC ");
				if (cur.moveToFirst()) {
					lastsmsid = cur.getLong(0);
				}
				cur.close();

				// me_in starts at 1 and becomes 0 when the local user's id appears among the
				// members. The local user is never inserted as a contact or relation.
				int me_in = 1;
				ContentValues cv = new ContentValues();
				JSONArray membersList = jsobj.getJSONArray("members");
				// All relations for the chat are deleted first, so the server's member list
				// replaces the old one completely.
				this.mService.getAllTables().weiBuddyMultiChatsRelationTable.delete(
						"chatsid=?", new String[] { mucid });
				for (int i = 0; i < membersList.length(); i++) {
					JSONObject member = membersList.getJSONObject(i);
					String weiboid = member.getString("uid");
					String name = member.getString("name");
					String avatarurl = member.getString("avatar");
					cv.clear();
					if (!weiboid.equals(XmsConn.getWeiboId(this.mService))) {
						cur = this.mService.getAllTables().weiFavsTable.query(
								new String[] { "weiboid" }, "weiboid=?",
								new String[] { weiboid }, null);
						// Only unknown members are inserted, with accountid -1, friend 3,
						// verifiedtype -1 and an empty signature and local file. Existing contacts
						// are left unchanged here.
						if (cur.getCount() == 0) {
							cv.put("accountid", Integer.valueOf(-1));
							cv.put("nick", name);
							cv.put("weiboid", weiboid);
							cv.put(
									"pinyin",
									new StringBuilder(
											String.valueOf(HanziToPinyin
													.getInstance()
													.getPinyin(
															TableCollection
																	.getContactName(
																			"",
																			name,
																			weiboid))))
											.append(TableCollection
													.getContactName("", name, ""))
											.toString());
							cv.put("signature", "");
							cv.put("avatarurl", avatarurl);
							cv.put("avatarlocalfile", "");
							cv.put("friend", Integer.valueOf(3));
							cv.put("verifiedtype", Integer.valueOf(-1));
							this.mService.getAllTables().weiFavsTable.insert(cv);
							this.mAvatarArray.add(new Pair<String, String>(
									weiboid, avatarurl));
						}
						cur.close();
						cv.clear();
						cv.put("chatsid", Long.valueOf(Long.parseLong(mucid)));
						cv.put("buddyid", weiboid);
						long insertResult = this.mService.getAllTables().weiBuddyMultiChatsRelationTable
								.insert(cv);
						MyLog
								.d("MucInfoQuery",
										"Insert relation " + weiboid + " "
												+ mucid + " insertResult "
												+ insertResult);
						cur.close();
					} else {
						me_in = 0;
					}
				}
				cv.clear();
				cv.put("last_sms_id", Long.valueOf(lastsmsid));
				cv.put("subject", subject);
				cv.put("owner_id", creatorid);
				cv.put("privacy", Integer.valueOf(property));
				cv.put("ads_url", url);
				cv.put("me_in", Integer.valueOf(me_in));
				if (!TextUtils.isEmpty(subject)) {
					cv.put(
							"pinyin",
							new StringBuilder(
									String.valueOf(HanziToPinyin.getInstance()
											.getPinyin(subject))).append(subject)
									.toString());
				}

				MyLog.d("MucInfoQuery", "Insert subject " + subject
						+ " into multichats");
				// If no chat row with this _id was updated, the same values are inserted with _id
				// taken from mucid, which must parse as a long.
				if (this.mService.getAllTables().weiMultiChatsTable.update(cv, "_id=?",
						new String[] { String.valueOf(mucid) }) == 0) {
					cv.put("_id", Long.valueOf(Long.parseLong(mucid)));
					this.mService.getAllTables().weiMultiChatsTable.insert(cv);
				}
				// The save flag is set to 2 only when the local user is among the members.
				if(me_in == 0){
					this.mService.getAllTables().weiMultiChatsTable.setSaveFlag(String.valueOf(mucid), 2);
				}
				cv.clear();
				// Messages stored with read 3 while the chat was unknown become 0 now that the
				// chat row exists.
				cv.put("read", Integer.valueOf(0));
				int updateResult = this.mService.getAllTables().weiMultiSmsTable.update(cv,
						"address=? AND read=?", new String[] { mucid,
								Integer.toString(3) });
				MyLog.d("MucInfoQuery",
						"update MultiSmsTable read flag to unread result "
								+ updateResult);
				this.mService.getAllTables().db.setTransactionSuccessful();

				mService.sendBroadcast(new Intent("weiyouThreadsShow"));
				mService.getRefresher().sendStatus2TabView(23);
			} else if (1 == code) {
				String error = StringUtil.getJsonString(jsobj, "error");
				if (error.equals("not member"))
					this.mService.getAllTables().weiMultiChatsTable.setMeIn(mucid, 1);
			}

		} catch (Throwable t) {
			MyLog.e(TAG, "run", t);
		} finally {
			// A transaction is begun only on code 0, so it is ended only if one is open. If a step
			// throws before setTransactionSuccessful, ending it rolls back the writes.
			if (mService.getAllTables().db.inTransaction())
				mService.getAllTables().db.endTransaction();
			Intent intent = new Intent("weiyouActionGetMucMembersList");
			intent.putExtra("RespCode", code);
			intent.putExtra("phoneno", mucid);
			mService.sendBroadcast(intent);
		}
	}
}
