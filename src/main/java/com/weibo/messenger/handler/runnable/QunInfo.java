/*
 * Turns the server's JSON reply about one group, keyed by MucId, into rows in the local tables,
 * all inside one database transaction. The creator and each member are written to weiFavsTable,
 * and the member relations are rebuilt with a role category. The location and the group row are
 * upserted. For type 1 groups, check-in members and child groups are also written, and the photo
 * list is replaced. A non-zero code returns early, and code 1 only updates the stored state.
 * Whenever the tables exist, the finally block ends any open transaction and broadcasts
 * weiyouActionGetQunInfo with the code, id and state.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.parser.Unpack;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class QunInfo extends UpdateRunnable implements Runnable {
	private static final String TAG = "QunInfo";

	public QunInfo(int seqId, ContentValues result, Context context) {
		super(context, result);
	}

	@Override
	public void run() {
		// Stays -1 when the reply cannot be parsed before the code is read, so the final broadcast
		// reports -1 for a malformed reply.
		int code = -1; //网络问题
		int state = 0; //默认状态为0，正常状态。
		// 获得返回的id
		String mucid = mResult.getAsString("MucId");

		// This return comes before the try, so no result broadcast is sent when the tables or
		// database are missing.
		if (mService.getAllTables() == null
				|| mService.getAllTables().db == null) {
			return;
		}
		try {
			String jsonStr = mResult
					.getAsString("JsonStringResult");
			MyLog.d(TAG, jsonStr);
			JSONObject jsonobj = new JSONObject(jsonStr);

			code = StringUtil.getJsonInt(jsonobj, "code");
			state=StringUtil.getJsonInt(jsonobj, "state");
			// Returning here happens before beginTransaction, so the finally block sees no open
			// transaction and only sends the broadcast.
			if (code != 0) {
				 if(code == 1) // code 为 1 时只更新本地状态
				{
					ContentValues oValues = new ContentValues();
					oValues.put("state", state); //服务器返回的状态
					// Resets the version marker to 0, the same value used below when update_info
					// is absent.
					oValues.put("modification", 0); //没有了版本号
					if (mService.getAllTables().poiTopicMultiChatsTable
							.isMucidExist(mucid)) {
						mService.getAllTables().poiTopicMultiChatsTable.update(
								oValues, "_id=?",
								new String[] { mucid });
					}
				}
				
				return;
			}
			
			
			// Every write from here until setTransactionSuccessful commits together. An exception
			// skips that call, so endTransaction in finally rolls all of them back.
			mService.getAllTables().db.beginTransaction();
			
			JSONObject creatorJsonObject = StringUtil.getJsonObject(jsonobj,
					"creator");
			
			String creatorId = StringUtil.getJsonString(creatorJsonObject, "id");
			String creatorName = StringUtil.getJsonString(creatorJsonObject,
					"name");
			String creatorAvatar = StringUtil.getJsonString(creatorJsonObject,
					"avatar");
			String subject = StringUtil.getJsonString(jsonobj, "subject");
			String description = StringUtil.getJsonString(jsonobj,
					"description");
			int distance = StringUtil.getJsonInt(jsonobj, "distance");
			String pid = StringUtil.getJsonString(jsonobj, "poi_id");
			String title = StringUtil.getJsonString(jsonobj, "title");
			int type = StringUtil.getJsonInt(jsonobj, "type");
			int meIn = StringUtil.getJsonInt(jsonobj, "is_member");
			long poiGroupId = StringUtil.getJsonLong(jsonobj, "poi_group_id");
			String url = StringUtil.getJsonString(jsonobj, "url");
			int count = StringUtil.getJsonInt(jsonobj, "count");
			int privacy = StringUtil.getJsonInt(jsonobj, "privacy");
			int property = StringUtil.getJsonInt(jsonobj, "property");
			int level = StringUtil.getJsonInt(jsonobj, "level");
			int checkinMemberCount = StringUtil.getJsonInt(jsonobj,
					"checkin_user_num");
			String avatarGroup = StringUtil.getJsonString(jsonobj, "avatar");
			int maxMemberCount = StringUtil.getJsonInt(jsonobj,
					"max_member_count");
			// The server value is multiplied by 1000 before storing, for example 1 becomes 1000.
			long time = StringUtil.getJsonLong(jsonobj, "created_time") * 1000;
			int modification;
			// A missing update_info, or a missing state inside it, gives 0. Otherwise state plus
			// one is stored, so a server state of 0 becomes 1 and 0 stays free to mean no info.
			if (jsonobj.isNull("update_info")) {
				modification = 0; // default
			} else {
				JSONObject updateInfo = StringUtil
						.getJsonObject(jsonobj, "update_info");
				if (updateInfo.isNull("state"))
					modification = 0; // default
				else
					modification = StringUtil.getJsonInt(updateInfo, "state") + 1;
			}

			ContentValues cv = new ContentValues();
			
			// The creator is only inserted when absent, and an existing creator row is not
			// refreshed here. The pinyin column holds the pinyin of the contact name followed by
			// the name itself.
			if (!mService.getAllTables().weiFavsTable
					.isWeiboIdExist(creatorId)) {
				cv.put("name", creatorName);
				cv.put("nick", creatorName);
				cv.put("pinyin", HanziToPinyin
						.getInstance().getPinyin(
								TableCollection.getContactName("",
										creatorName, creatorId))
								+ TableCollection.getContactName("", creatorName,
										creatorId));
				cv.put("avatarurl", creatorAvatar);
				cv.put("weiboid", creatorId);
				mService.getAllTables().weiFavsTable.insert(cv);
			}
			// 插入成员列表
			JSONArray membersArray = StringUtil
					.getJsonArray(jsonobj, "members");
			JSONArray managerArray = StringUtil.getJsonArray(jsonobj,
					"administrators");
			// The same ContentValues is reused for every row, so it is cleared before each one to
			// keep keys from the previous row from leaking in.
			cv.clear();
			cv.put("location", title);
			cv.put("distance", distance);
			cv.put("weibo_checkin_member_count",
					checkinMemberCount);
			// Upserts the location row keyed by poi_id, carrying the title, distance and check-in
			// count.
			if (mService.getAllTables().locationListTable
					.isLocationIdExist(pid)) {
				mService.getAllTables().locationListTable.update(cv,
						"_id=?", new String[] {
							pid
						});
			} else {
				cv.put("_id", pid);
				mService.getAllTables().locationListTable.insert(cv);
			}
			
			// Deleting every relation for this chat first means members missing from the new reply
			// disappear; the loop below reinserts the current ones.
			mService.getAllTables().poiTopicMembersRelationTable.delete("chatsid=?", new String[]{mucid}); //首先，把旧的成员关系全部删除
			
			for (int i = 0; i < membersArray.length(); i++) {
				JSONObject memberJsonObject = membersArray.getJSONObject(i);
				String uid = StringUtil.getJsonString(memberJsonObject, "id");
				String avatar = StringUtil.getJsonString(memberJsonObject,
						"avatar");
				String nick = StringUtil.getJsonString(memberJsonObject, "name");
				int gender = Unpack.getGender(StringUtil.getJsonString(
						memberJsonObject, "gender"));
				boolean following = StringUtil.getJsonBoolean(memberJsonObject,
						"following");
				boolean follow_me = StringUtil.getJsonBoolean(memberJsonObject,
						"follow_me");
				JSONObject statusJsonObject = StringUtil.getJsonObject(
						memberJsonObject, "status");
				String siganature = StringUtil
						.getJsonString(statusJsonObject, "text");

				cv.clear();
				cv.put("name", nick);
				cv.put("nick", nick);

				cv.put("pinyin",

				HanziToPinyin.getInstance().getPinyin(
						TableCollection.getContactName("", nick, uid))
						+ TableCollection.getContactName("", nick, ""));
				cv.put("gender", gender);
				cv.put("avatarurl", avatar);
				cv.put("friend",
						Unpack.getRelation(following, follow_me));
				cv.put("signature", siganature);

				// 同时更新 Weifavs
				Cursor cur = mService.getAllTables().weiFavsTable.query(null,
						"weiboid=?",
						new String[] { uid }, null);

				// An unknown user is inserted without queuing an avatar download. An existing user
				// is updated, and a download is queued only when the new avatar is non-empty and
				// either no local file exists or the URL differs from the stored one.
				if (!cur.moveToFirst()) {// 不存在该微博！
					cv.put("weiboid", uid);
					mService.getAllTables().weiFavsTable.insert(cv);
				} else {
					// 存在该微博
					String oldavatarurl = StringUtil.parseNull(cur
							.getString(cur.getColumnIndex("avatarurl")));
					String oldavatarfile = StringUtil.parseNull(cur
							.getString(cur.getColumnIndex("avatarlocalfile")));

					mService.getAllTables().weiFavsTable.update(
							cv,
							"weiboid=?",
							new String[] {
								uid
							});

					if (avatar.length() > 0)
						if (oldavatarfile.length() == 0
								|| !oldavatarurl.equals(avatar)) // 本地无头像文件或头像地址变化时重新下载
						{
							ContentValues res = new ContentValues();
							res.put("ActionType",
									33);
							res.put("UserWeiboId", uid);
							res.put("UserAvatarId", avatar);
							res.put("priority", 6);
							mService.getConnectionController()
									.launchAvatarDownloader(res);
						}
				}
				cur.close();
				// 创建者为127，管理员为1，其他成员为0
				int category = 0;
				if (uid != null && uid.equals(creatorId)) {
					category = 127;
				} else if (managerArray != null) {
					for (int j = 0; j < managerArray.length(); j++) {
						JSONObject managerJsonObject = managerArray
								.getJSONObject(j);
						String mid = StringUtil.getJsonString(
								managerJsonObject, "id");
						if (uid != null && uid.equals(mid)) {
							category = 1;
							break;
						}
					}
				}
				cv.clear(); 
				cv.put("buddyid", uid);
				cv.put("chatsid", mucid);
				cv.put("category",
						category);
				mService.getAllTables().poiTopicMembersRelationTable
						.insert(cv);
			}
			cv.clear();
			cv.put("me_in",
					(meIn == 1 && state != 3) ? 0 : 1);
			cv.put("owner_id", creatorId);
			cv.put("signature", description);
			cv.put("location_id", pid);
			cv.put("type", type);
			cv.put("poigroupid", poiGroupId);
			cv.put("avatarurl", avatarGroup);
			cv.put("max_member_count",
					maxMemberCount);
			cv.put("time", time);
			cv.put("ads_url", url);
			cv.put("member_count", count);
			cv.put("modification", modification);
			cv.put("privacy", privacy);
			cv.put("property", property);
			cv.put("grade", level);

			// Type 1 groups take their subject from the location title instead of the subject
			// field. Pinyin is only put when the name is non-empty, so an update with an empty
			// name keeps the old pinyin.
			if (type == 1) {
				cv.put("subject", title);
				if (!TextUtils.isEmpty(title)) {
					cv.put("pinyin", HanziToPinyin
							.getInstance().getPinyin(title)
							+ title);
				}
			} else {
				cv.put("subject", subject);
				if (!TextUtils.isEmpty(subject)) {
					cv.put("pinyin", HanziToPinyin
							.getInstance().getPinyin(subject)
							+ subject);
				}
			}

			cv.put("state", state);

			if (mService.getAllTables().poiTopicMultiChatsTable
					.isMucidExist(mucid)) {
				mService.getAllTables().poiTopicMultiChatsTable.update(cv,
						"_id=?",
						new String[] {
							mucid
						});
			} else {
				// The id is stored as a long parsed from mucid. A non-numeric mucid throws here,
				// which is caught below and rolls back the whole transaction.
				cv.put("_id", Long.valueOf(mucid));
				mService.getAllTables().poiTopicMultiChatsTable.insert(cv);
			}
			// 插入签到成员列表
			// 子群列表
			if (type == 1) {
				// 签到成员列表另存一个表格
				JSONArray checkinMembersArray = StringUtil.getJsonArray(jsonobj,
						"checkin_members");
				// Check-in members get the same weiFavsTable handling as members, plus an intro
				// column. Their relations are not cleared first and are only inserted when the
				// buddy and chat pair is absent, so existing pairs remain.
				for (int i = 0; i < checkinMembersArray.length(); i++) {
					JSONObject checkinMemberJsonObject = checkinMembersArray
							.getJSONObject(i);
					String uid = StringUtil.getJsonString(
							checkinMemberJsonObject, "id");
					String avatar = StringUtil.getJsonString(
							checkinMemberJsonObject, "avatar");
					String nick = StringUtil.getJsonString(
							checkinMemberJsonObject, "name");
					int gender = Unpack.getGender(StringUtil.getJsonString(
							checkinMemberJsonObject, "gender"));
					boolean following = StringUtil.getJsonBoolean(
							checkinMemberJsonObject, "following");
					boolean follow_me = StringUtil.getJsonBoolean(
							checkinMemberJsonObject, "follow_me");
					JSONObject statusJsonObject = StringUtil.getJsonObject(
							checkinMemberJsonObject, "status");
					String siganature = StringUtil.getJsonString(
							statusJsonObject, "text");
					String introduction = StringUtil.getJsonString(
							checkinMemberJsonObject, "introduction");

					cv.clear();
					cv.put("name", nick);
					cv.put("nick", nick);

					cv.put("pinyin",

					HanziToPinyin.getInstance().getPinyin(
							TableCollection.getContactName("", nick, uid))
							+ TableCollection.getContactName("", nick, ""));
					cv.put("gender", gender);
					cv.put("avatarurl", avatar);
					cv.put("friend",
							Unpack.getRelation(following, follow_me));
					cv.put("signature", siganature);
					cv.put("intro", introduction);

					// 同时更新 Weifavs
					Cursor cur = mService.getAllTables().weiFavsTable.query(
							null, "weiboid=?",
							new String[] { uid }, null);

					if (!cur.moveToFirst()) {// 不存在该微博！
						cv.put("weiboid", uid);
						mService.getAllTables().weiFavsTable.insert(cv);
					} else {
						// 存在该微博
						String oldavatarurl = StringUtil.parseNull(cur
								.getString(cur.getColumnIndex("avatarurl")));
						String oldavatarfile = StringUtil.parseNull(cur
								.getString(cur.getColumnIndex("avatarlocalfile")));

						mService.getAllTables().weiFavsTable.update(
								cv,
								"weiboid=?",
								new String[] {
									uid
								});

						if (avatar.length() > 0)
							if (oldavatarfile.length() == 0
									|| !oldavatarurl.equals(avatar)) // 本地无头像文件或头像地址变化时重新下载
							{
								ContentValues res = new ContentValues();
								res.put("ActionType",
										33);
								res.put("UserWeiboId", uid);
								res.put("UserAvatarId", avatar);
								res.put("priority", 6);
								mService.getConnectionController()
										.launchAvatarDownloader(res);
							}
					}
					cur.close();

					cv.clear();
					cv.put(
							"buddyid",
							uid);
					cv.put(
							"chatsid",
							mucid);

					if (!mService.getAllTables().poiTopicCheckinsMembersRelationTable
							.isExists(cv)) {
						mService.getAllTables().poiTopicCheckinsMembersRelationTable
								.insert(cv);

					}
				}
				JSONArray groupsArray = StringUtil.getJsonArray(jsonobj,
						"groups");
				// Child groups are stored in the same chats table with type 0 and poigroupid
				// pointing at this chat's id, upserted by their own id.
				for (int i = 0; i < groupsArray.length(); i++) {
					cv.clear();
					JSONObject groupJsonObject = groupsArray.getJSONObject(i);
					String groupCreatorId = StringUtil.getJsonString(
							groupJsonObject, "creator");
					String groupSubject = StringUtil.getJsonString(
							groupJsonObject, "subject");
					String groupDescription = StringUtil.getJsonString(
							groupJsonObject, "description");

					int groupMemberCount = StringUtil.getJsonInt(
							groupJsonObject, "count");
					int groupMaxMemberCount = StringUtil.getJsonInt(
							groupJsonObject, "max_member_count");
					long groupId = StringUtil.getJsonLong(groupJsonObject, "id");
					cv.put("owner_id",
							groupCreatorId);
					cv.put("signature",
							groupDescription);
					cv.put("location_id", pid);
					cv.put("type",
							0);
					cv.put("poigroupid", mucid);
					cv.put("subject",
							groupSubject);
					if (!TextUtils.isEmpty(groupSubject)) {
						cv.put("pinyin",
								HanziToPinyin.getInstance().getPinyin(
										groupSubject)
										+ groupSubject);
					}

					cv.put("member_count",
							groupMemberCount);
					cv.put("max_member_count",
							groupMaxMemberCount);

					if (mService.getAllTables().poiTopicMultiChatsTable
							.isMucidExist(String.valueOf(groupId))) {
						mService.getAllTables().poiTopicMultiChatsTable
								.update(cv, "_id=?", new String[] {
									String.valueOf(groupId)
								});
					} else {
						cv.put("_id",
								Long.valueOf(groupId));
						mService.getAllTables().poiTopicMultiChatsTable
								.insert(cv);
					}

				}
			}
			// 图片列表
			mService.getAllTables().picturesMultiChatsUploadTable.delete(
					"chatsid=?", new String[] {
						mucid
					});
			// The photo rows for this chat were deleted just above, so the list is fully replaced.
			// JSONObject.getString throws when thumb_url or url is missing, rolling everything
			// back.
			JSONArray photosArray = StringUtil.getJsonArray(jsonobj, "photos");
			for (int i = 0; i < photosArray.length(); i++) {
				cv.clear();
				JSONObject photoJson = photosArray.getJSONObject(i);
				String thumb = photoJson.getString("thumb_url");
				String larger = photoJson.getString("url");

				cv.put("chatsid",
						mucid);
				cv.put("avatarurl",
						larger);
				cv.put("thumb_url",
						thumb);

				mService.getAllTables().picturesMultiChatsUploadTable
						.insert(cv);
			}

			// 记录群的creatorId
			mService.getAllTables().multiNotifyTable.updateMultiNotify(mucid, creatorId);

			// This only marks the transaction for commit; the commit itself happens in
			// endTransaction in the finally block.
			mService.getAllTables().db.setTransactionSuccessful();

			// The thread-list broadcast and the refresher status are sent only after every write
			// succeeded.
			Intent myintent = new Intent("weiyouThreadsShow"); // 写到库了。发送一个广播。
			mService.sendBroadcast(myintent);
			
			mService.getRefresher().sendStatus2TabView(
					23);

		} catch (Exception e) {
			MyLog.e(TAG, "QunInfo - run():" + e.toString(), e);
		} finally {
			// The check is needed because the early return for a non-zero code and failures before
			// beginTransaction leave no transaction open.
			if (mService.getAllTables().db.inTransaction())
				mService.getAllTables().db.endTransaction();
			Intent myIntent = new Intent(
					"weiyouActionGetQunInfo");
			myIntent.putExtra("code", code);
			// The group id travels under the phoneno extra, so receivers must read it from that
			// key.
			myIntent.putExtra("phoneno", mucid);
			myIntent.putExtra("State", state);
			mService.sendBroadcast(myIntent);
		}

		return;
	}

}
