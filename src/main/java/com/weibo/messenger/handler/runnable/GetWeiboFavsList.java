/*
 * Applies a server response listing the user's followed accounts and their groups to the local
 * database inside one transaction. run parses the JSON held under "JsonStringResult", marks
 * existing relations unknown, and empties the group and group-membership tables. It then upserts
 * each entry of "friends" through parseFavoritesInfo and rebuilds groups and their members through
 * parseGroupsInfo. A finally block broadcasts the response code and ends the transaction, so any
 * thrown exception rolls back every change, including the resets.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetWeiboFavsList extends UpdateRunnable implements Runnable {
	static final private String TAG = "GetWeiboFavsList";

	public GetWeiboFavsList(int mCallbackType, ContentValues result, Context ct) {
		super(ct, result);
	}

	public void run() {
		int RespCode = 0;
		try {
			mService.getAllTables().db.beginTransaction();
			String result = (String) mResult.getAsString("JsonStringResult");
			JSONObject jsonobj = new JSONObject(result);
			RespCode = StringUtil.getJsonInt(jsonobj, "code");
			// setTransactionSuccessful is skipped on this path, so nothing is kept, and listeners
			// receive the server's code unchanged.
			if (RespCode != 0) {
				// the finally block broadcasts the code and ends the transaction
				return;
			}

			// These resets are undone along with everything else if any later step throws, because
			// they run inside the same transaction.
			mService.getAllTables().setWeiboRelationUnknow();
			mService.getAllTables().weiGroupsTable.delete(null, null);
			mService.getAllTables().weiBuddyGroupRelationTable.delete(null, null);

			// getJSONArray and getJSONObject throw when "friends", "group_member_ids" or "groups"
			// is absent. That lands in the catch, which sets RespCode to -2.
			JSONArray weiboFavs = jsonobj.getJSONArray("friends");
			MyLog.d(TAG, "weiboFavs num : " + weiboFavs.length());
			for (int i = 0; i < weiboFavs.length(); i++) { 
				JSONObject jsonItem = weiboFavs.getJSONObject(i);
				GetWeiboFavsList.parseFavoritesInfo(jsonItem, mService);
			}
			JSONObject buddygroups = jsonobj.getJSONObject("group_member_ids");

			JSONArray weiboGroups = jsonobj.getJSONArray("groups");
			MyLog.d(TAG, "weiboGroups num : " + weiboGroups.length());
			for (int i = 0; i < weiboGroups.length(); i++) {
				JSONObject json = weiboGroups.getJSONObject(i);
				parseGroupsInfo(json, buddygroups, mService);
			}

			mService.getAllTables().db.setTransactionSuccessful();
		} catch (Exception e) {
			MyLog.e(TAG, "GetWeiboFavsList " + e.toString(), e);
			// -2 replaces whatever code was parsed, so listeners see -2 for any exception thrown
			// above.
			RespCode = -2;
		} finally {
			Intent intent = new Intent(
					"weiyouActionGetWeiboFavsListFnish").putExtra(
					"RespCode", RespCode);
			mService.sendBroadcast(intent);
			mService.getAllTables().db.endTransaction();
		}
	}

	/**
	 * Inserts one group row, then one relation row for each member id listed in buddygroups under
	 * the group id. A JSONException here, for example a group id with no key in buddygroups, is
	 * caught locally. The group row stays, its members are skipped, and the outer loop carries on.
	 */
	private void parseGroupsInfo(JSONObject json, JSONObject buddygroups,
			WeiyouService mService) {
		try {
			String id = StringUtil.getJsonString(json, "id");
			String name = StringUtil.getJsonString(json, "name");
			ContentValues cv;
			cv = new ContentValues();
			cv.put("groupid",id);
			cv.put("groupname",name);
			long insert = WeiyouService.mTabCollection.weiGroupsTable.insert(cv);
			MyLog.d(TAG, "insert GroupTable num : " + insert + " id " + id);

			// member ids of each group are keyed by the group id
			JSONArray buddylists = buddygroups.getJSONArray(id);
			for (int j = 0; j < buddylists.length(); j ++) {
				long buddyid = buddylists.getLong(j);
				cv = new ContentValues();
				cv.put("buddyid", Long.toString(buddyid));
				cv.put("groupid", id);
				insert = WeiyouService.mTabCollection.weiBuddyGroupRelationTable.insert(cv);
				MyLog.d(TAG, "insert GroupBuddy num : " + insert);
			}
			
			MyLog.d(TAG, "handle group id " + id + " name " + name + " buddynum " + buddylists.length());

		} catch (JSONException e) {
			e.printStackTrace();
		}
   	}
	
	/**
	 * Builds one weiFavsTable row from a friend object and upserts it by weiboid. It updates first
	 * and inserts only when no row matched, so a repeated id still yields one row. A JSONException
	 * is caught and only printed, so one bad entry does not abort the caller's loop.
	 */
	static public void parseFavoritesInfo(JSONObject json, WeiyouService mService) {
		try {
			String id = StringUtil.getJsonString(json, "id");
			String name = StringUtil.getJsonString(json, "name");
			String remark = StringUtil.getJsonString(json, "remark");
			String pinyin;
			// The sort key is the pinyin of the remark plus the display name, followed by those
			// same raw characters, and is then passed through checkPinyinHeader.
			pinyin = HanziToPinyin.getInstance().getPinyin(remark + TableCollection.getContactNameNew(name, remark, ""));
			pinyin = pinyin + remark + TableCollection.getContactNameNew(name, remark, "");
			pinyin = StringUtil.checkPinyinHeader(pinyin);
			String gender = StringUtil.getJsonString(json, "gender");
			String avatarurl = StringUtil.getJsonString(json, "avatar_large");
			boolean bverified = StringUtil.getJsonBoolean(json, "verified");
			int verified = bverified ? 1: 0;
			int verified_type = StringUtil.getJsonInt(json, "verified_type");
			int isfriend = StringUtil.getJsonBoolean(json, "is_friend") ? 0 : 1;
			int isweiyou = StringUtil.getJsonBoolean(json, "is_weiyou") ? 0 : 1;
			// Every entry gets the same relation value, from getRelation(true, true).
			int relation = UIUtil.getRelation(true, true);
			ContentValues cv = new ContentValues();
			cv.put("weiboid", id);
			cv.put("nick", name);
			cv.put("name", name);
			cv.put("remark", remark);
			cv.put("pinyin", pinyin);
			// Any gender other than "m", including an empty value, is stored as 1.
			cv.put("gender", gender.equals("m") ? 2 : 1);
			cv.put("friend", relation);
			cv.put("isfriend", isfriend);
			cv.put("isweibo", isweiyou);
			cv.put("avatarurl", avatarurl);
			cv.put("verified", verified);
			cv.put("verifiedtype", verified_type);
			cv.put("category", 1);
			String awhere = "weiboid=?";
			String[] awhereArgs = new String[] { id };
			if (mService.getAllTables().weiFavsTable.update(cv, awhere, awhereArgs) == 0) {
				mService.getAllTables().weiFavsTable.insert(cv);
			}
			MyLog.d(TAG, "name " + name + " id " + id 
					+ " relation " + relation + " isweiyou " + isweiyou + " isfriend " + isfriend);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
