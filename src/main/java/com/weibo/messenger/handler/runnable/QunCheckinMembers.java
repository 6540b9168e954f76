/*
 * Rebuilds the check-in member list of one group from a server result. Inside one database
 * transaction it deletes the group's existing rows in the check-in relation table. Then, for each
 * member, it upserts the profile into weiFavsTable keyed by weiboid and inserts a relation row
 * linking the member to the group. A failure anywhere rolls back the whole batch, including the
 * delete. The finally block broadcasts the code and group id; nothing is broadcast when the tables
 * or database are missing.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.parser.Unpack;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class QunCheckinMembers extends UpdateRunnable implements Runnable{

	private static final String TAG = "QunCheckinMembers";
	
	public QunCheckinMembers(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run(){
		int code = -1;
		String mucid = null;
		if ((mService.getAllTables() != null) && (mService.getAllTables().db != null)) {

			mucid = mResult.getAsString("MucId");

			try {

				String jsonStr = mResult.getAsString("JsonStringResult");

				JSONObject jsonobj = new JSONObject(jsonStr);
				code = StringUtil.getJsonInt(jsonobj, "code");
				// Returning here skips the transaction, but the finally block still broadcasts the
				// nonzero code.
				if (code != 0)//result!=0--request fails
					return;
				mService.getAllTables().db.beginTransaction();

				ContentValues cv = new ContentValues();// 用于出入数据库的cv

				// 签到关系邻居数组
				JSONArray membersArray = StringUtil.getJsonArray(jsonobj, "members");

				//先删除测群的所有签到关系
				int deleteNum = mService.getAllTables().poiTopicCheckinsMembersRelationTable.delete("chatsid=?", new String[] { mucid });
				MyLog.d(TAG, "mucid " + mucid +" deleteNum " + deleteNum);
				for (int i = 0; i < membersArray.length(); i++) {
					
					JSONObject memberJsonObject = membersArray.getJSONObject(i);					
					String uid = StringUtil.getJsonString(memberJsonObject, "id");
					String avatar = StringUtil.getJsonString(memberJsonObject, "avatar");
					String nick = StringUtil.getJsonString(memberJsonObject, "name");
					int gender = Unpack.getGender(StringUtil.getJsonString(memberJsonObject, "gender"));
					boolean following = StringUtil.getJsonBoolean(memberJsonObject, "following");
					boolean follow_me = StringUtil.getJsonBoolean(memberJsonObject, "follow_me");
					String intro = StringUtil.getJsonString(memberJsonObject, "introduction");
					String siganature = StringUtil.getJsonString(memberJsonObject, "introduction");
					
					// 保存用户信息至weiFavsTable
					cv.clear();
					cv.put("name", nick);
					cv.put("nick", nick);
					cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(TableCollection.getContactName("",nick, uid)) + TableCollection.getContactName("",nick, ""));
					cv.put("gender", gender);
					cv.put("avatarurl", avatar);
					cv.put("friend", Unpack.getRelation(following, follow_me));
					cv.put("signature", siganature);
					cv.put("intro", intro);
					

					Cursor cur = mService.getAllTables().weiFavsTable.query(null, "weiboid=?", new String[] { uid }, null);
					// A new member is inserted together with its weiboid; an existing row keeps
					// its other columns and only the listed ones are overwritten.
					if (!cur.moveToFirst()) {
						cv.put("weiboid", uid);
						mService.getAllTables().weiFavsTable.insert(cv);
					} else {
						String oldavatarurl = StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarurl")));
						String oldavatarfile = StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarlocalfile")));
						mService.getAllTables().weiFavsTable.update(cv, "weiboid=?", new String[] { uid });

						// A download is queued only for existing members with a non-empty avatar
						// URL whose local file is missing or whose URL changed; an unchanged URL
						// with a saved file queues nothing. Newly inserted members get no download
						// here.
						if ((avatar.length() > 0) && ((oldavatarfile.length() == 0) || (!oldavatarurl.equals(avatar)))) {
							// 保存头像

							ContentValues res = new ContentValues();
							res.put("ActionType", 33);
							res.put("UserWeiboId", uid);
							res.put("UserAvatarId", avatar);
							res.put("priority", 6);
							mService.getConnectionController().launchAvatarDownloader(res);
						}
					}
					cur.close();


					// 更新好友签到关系表 chatsid buddyid
					cv.clear();
					cv.put("buddyid", uid);
					cv.put("chatsid", mucid);
					MyLog.d(TAG, "uid " + uid + " mucid " + mucid);
					mService.getAllTables().poiTopicCheckinsMembersRelationTable.insert(cv);

				}

				// Only reaching this line commits; otherwise endTransaction in the finally block
				// rolls back the delete and all inserts.
				mService.getAllTables().db.setTransactionSuccessful();

			} catch (Exception e) {
				MyLog.e(TAG, "QunCheckinMembers - run():" + e.toString(), e);

			} finally {
				if (mService.getAllTables().db.inTransaction()) {
					mService.getAllTables().db.endTransaction();
				}
				
				Intent intent = new Intent("weiyouActionQunCheckinMembersFinish");
				intent.putExtra("code", code);
				intent.putExtra("MucId", mucid);
				mService.sendBroadcast(intent);

			}
		}
	}
}
