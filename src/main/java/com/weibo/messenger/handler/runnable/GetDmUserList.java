/*
 * Imports a list of direct-message partners, each with a user profile and recent messages, into
 * the contact and SMS tables inside one transaction. For each entry, the profile is inserted or
 * updated in weiFavsTable by weiboid, and then its messages are turned into rows the same way as
 * in GetDmMessageList. Unlike there, a message is only inserted when its global_id is new, and
 * existing rows are never updated. After the loop the transaction is committed and ended. A mobile
 * bind may then be started, and the UI is refreshed either through the refresher or through a
 * broadcast, depending on the view state.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.UploadConn;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.parser.Unpack;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDmUserList extends UpdateRunnable implements Runnable {

	private static final String TAG = "GetDmUserList";

	/**
	 * The cmd argument is ignored; only the context and the result values reach the superclass.
	 */
	public GetDmUserList(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run() {
		try {
			mService.getAllTables().db.beginTransaction();
			String jsonStr = mResult
					.getAsString("user_list");
			JSONObject jsobject = new JSONObject(jsonStr);
			JSONArray jarray = jsobject
					.getJSONArray("user_list");
			int usercount = jarray.length();
			MyLog.d(TAG, "user list size " + usercount);
			// Users are processed from last to first, each in its own try. A missing field
			// anywhere, in the profile or in any of that user's messages, skips the rest of that
			// user and moves on to the next.
			for (int i = usercount - 1; i >= 0; i--) {
				try {
					JSONObject juser = jarray.getJSONObject(i);
					JSONObject user = juser.getJSONObject("user");
					String weiboid = user.getString("id");
					String name = StringUtil.parseNull(user.getString("name"));
					String location = StringUtil.getLocationString(
							StringUtil.parseNull(user.getString("province")),
							StringUtil.parseNull(user.getString("city")));
					String gender = user.getString("gender");
					String avatar = user.getString("avatar_large");
					boolean following = user.getBoolean("following");
					boolean follow_me = user.getBoolean("follow_me");
					boolean verified = user.getBoolean("verified");
					int verifiedtype = user.getInt("verified_type");
					String verifiedReason = user.getString("verified_reason");

					ContentValues cv = new ContentValues();
					cv.put("name", name);
					cv.put("nick", name);
					// In the contact row, "address" holds the location text built from province
					// and city, not a phone number.
					cv.put("address", location);
					cv.put("verified", verified == true ? 1 : 0);
					cv.put("verifiedtype", verifiedtype);
					cv.put("verifiedreason", verifiedReason);
					cv.put("gender", Unpack.getGender(gender));
					cv.put("avatarurl", avatar);
					MyLog.d(TAG, "name " + name + " location " + location
							+ " gender " + gender + " avatar " + avatar);
					MyLog.d(
							TAG,
							"weiboid " + weiboid + " following " + following
									+ " follow_me " + follow_me);
					Cursor cur = mService.getAllTables().weiFavsTable.query(
							new String[] { "flag" },
							"weiboid=?",
							new String[] { weiboid }, null);
					// weiboid and the friend relation are written only when the contact is new; an
					// update keeps the stored relation and changes only the profile fields.
					if (cur.getCount() == 0) {
						cv.put("weiboid", weiboid);
						cv.put("friend", Unpack.getRelation(following,
								follow_me));
						mService.getAllTables().weiFavsTable.insert(cv);
					} else {
						mService.getAllTables().weiFavsTable.update(cv,
								"weiboid=?",
								new String[] { weiboid });
					}
					cur.close();
					// Reads the same element as juser to get this user's messages, again from last
					// to first.
					JSONArray messageslist = jarray.getJSONObject(i)
							.getJSONArray("direct_messages");
					for (int j = messageslist.length() - 1; j >= 0; j--) {
						JSONObject message = messageslist.getJSONObject(j);
						long gid = message.getLong("id");
						long timestamp = message.getLong("created_at") * 1000;
						String body = message.getString("text");
						String number = message.getString("sender_id");
						String protocol = message.getString("type");
						String thumbnail = "";
						int proto = Sms.getProtocol(protocol);
						int type;
						if (number.equals(XmsConn.getWeiboId(mService)))
							type = 2;
						else
							type = 1;

						if (number.equals(XmsConn.getWeiboId(mService))) {
							number = message.getString("recipient_id");
						}
						JSONArray attrinfos = message
								.isNull("att_infos") ? new JSONArray()
								: message
										.getJSONArray("att_infos");
						// cv is reused, so clearing it drops the profile fields before the message
						// row is built.
						cv.clear();
						switch (attrinfos.length()) {
						case 0:
							cv.put("body", body);
							break;
						case 1:
						    try
						      {
							JSONObject attr = attrinfos.getJSONObject(0);
							String fid = attr.getString("fid");
							long size = attr.getLong("size");
							// name now holds the attachment name, which is used for the message
							// body below.
							name = attr.getString("name");

							String sha1 = attr.getString("sha1");
							cv.put("mid", sha1);
							cv.put("checksum", fid);
							thumbnail = attr.getString("thumbnail");
							cv.put("flag", 4);

							cv.put(
									"body",
									proto == 10000 ? Sms
											.getDownloadHtml(UploadConn
													.getDM_GET_FILE_URL(mService)
													+ fid, name, size) : name);
							cv.put("subject", body);
							cv.put("size", size);
							cv.put("thumbnail", thumbnail);

						      }catch(Exception attre)
						      {
							    cv.remove("flag");
							    cv.put("body", body);
							    MyLog.e(TAG,"Parse Attr info failed",attre);
							    break;
						      }
							break;
						default:
							// Two or more attachments always give protocol 10000, with one
							// download link per attachment joined by <br/>.
							proto = 10000;
							StringBuilder strBuilder = new StringBuilder("");
							for (int k = 0; k < attrinfos.length(); k++) {
								JSONObject item = attrinfos.getJSONObject(k);
								name = item.getString("name");
								String fid = item.getString("fid");
								long size = item.getLong("size");
								if (k > 0)
									strBuilder.append("<br/>");
								strBuilder.append(Sms.getDownloadHtml(
										UploadConn.getDM_GET_FILE_URL(mService)+ fid, name, size));
							}
							cv.put("body", strBuilder.toString());
						}

						cv.put("address", number);
						cv.put("global_id", gid);
						cv.put("date", timestamp);
						cv.put("type", type);
						cv.put("source", type == 2 ? 1
								: 0);
						cv.put("read", type == 2 ? 0
								: 1);
						cv.put("protocol", proto);
						MyLog.d(TAG, "gid " + gid + " timestamp " + timestamp
								+ " body " + body + " protocol " + protocol
								+ " proto " + proto);
						Cursor mcur = mService
								.getAllTables().weiSmsTable
								.query(null,
										"global_id=?",
										new String[] { Long.toString(gid) },
										null);
						long smsid = 0;
						// Already stored messages are left untouched, and smsid stays 0 for them.
						if (mcur.getCount() == 0)
							smsid = mService.getAllTables()
									.insertOneSmsForThread(cv);
						mcur.close();
						MyLog.d(TAG, "download thumbnail " + thumbnail + " smsid " + smsid);						
						// Thumbnail downloads start only for newly inserted rows with protocol 1,
						// 3 or 4.
						if (((proto == 1
								|| proto == 4 || proto == 3)) && smsid > 0) {
							MyLog.d(TAG, "download thumbnail " + thumbnail + " smsid " + smsid);
							ContentValues packet = new ContentValues();
							packet.put("ActionType",
									46);
							packet.put("thumb", thumbnail);
							packet.put("SmsId", smsid);
							packet.put("SmsAddress", number);
							packet.put("SessionID",
									XmsConn.getSessionId(mService));
							packet.put("priority", 6);
							mService.getConnectionController().launchDownloader(
									packet);
						}
					}
				} catch (Exception iteme) {
					MyLog.e(TAG, "Get Dm User and last message Item failed",
							iteme);
				}
			}
			// Reached only if the user loop completes; per-user failures are logged and do not
			// block the commit.
			mService.getAllTables().db.setTransactionSuccessful();
		} catch (Throwable t) {
			MyLog.e(TAG, "run", t);
			ErrLog.getInstance().e(TAG, "run", t);
		} finally {
			// The transaction ends before the bind and the UI notifications, so whatever they
			// trigger runs after the commit or rollback.
			mService.getAllTables().db
			.endTransaction();
			// A mobile bind is started through the long poll only when the connection controller
			// reports a first run on this device.
			if(mService.getConnectionController().isFirstOnDevice())
			  mService.getLongPoll().mobileBind();
			// View state 12 refreshes the tab view directly through the refresher; any other state
			// gets a threads-show broadcast instead.
			if (mService.sm.getViewState() == 12) {
				mService.getRefresher().sendStatus2TabView(0);
			} else {
				mService.sendBroadcast(new Intent(
						"weiyouThreadsShow"));
			}
		}
	}
}
