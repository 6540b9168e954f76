/*
 * Handles one server reply describing a user profile, parsed from the JSON string stored under
 * "user" in the result values, and writes it into local storage before broadcasting the outcome. A
 * nonzero code, a blank id or any thrown error ends with a "weiyouActionSearchResultsShow"
 * broadcast that carries only a response code. Otherwise the user's group memberships, group
 * details, group locations and uploaded images are replaced or upserted first. If the id is the
 * signed-in user's own, the profile and privacy settings go to shared preferences and a
 * self-refresh broadcast is sent. For any other user, the row in the table chosen by the
 * constructor is inserted or updated, extended fields are saved, a multi-chat message naming the
 * user is rewritten, an avatar download may be launched, and the full profile is broadcast.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.parser.Unpack;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.FavoritesTable;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs once per reply using the inherited mResult and mService fields; the constructor must pick
 * the target table before run is called.
 */
public class GetSearchFavInfo extends UpdateRunnable implements Runnable {

	/**
	 * Held per instance. Commands 29 and 142 select the favorites table
	 * and 89 the nick-search table. Any other command leaves it null.
	 */
	private FavoritesTable mTable = null;
	private final static String TAG = "GetSearchFavInfo";

	/**
	 * Starts at 29, but the constructor always overwrites it with the command number.
	 */
	private int type = 29;
	
	/**
	 * Privacy switches are set only in the own-profile branch of run and then copied into mPrefs;
	 * they hold no meaning before that.
	 */
	private boolean mFriend;
	private boolean mRead;
	private boolean mGroups;
	private boolean mSuggest;
	private boolean mMobile;

	/**
	 * Only mcmd 29, 142 and 89 select a table, but the command is kept in type whatever its value.
	 */
	public GetSearchFavInfo(int mcmd, ContentValues mresult,
			Context applicationContext) {
		super(applicationContext, mresult);
		switch (mcmd) {
		case 29:
		case 142:
			mTable = mService.getAllTables().weiFavsTable;
			break;

		case 89:
			mTable = mService.getAllTables().weiNickSearchTable;
			break;

		default:
			break;
		}
		
		type = mcmd;

	}

	@Override
	public void run() {
		MyLog.d(TAG, "in GetSearchFavInfo");
		Intent intent;
		try {
			String jsonstr = mResult.getAsString("user");
			MyLog.d("TAG", "jsonstr:" + jsonstr);
			JSONObject user = new JSONObject(jsonstr);
			int code = StringUtil.getJsonInt(user, "code");

			intent = new Intent("weiyouActionSearchResultsShow");
			// A nonzero code stops here, before any table is touched; the broadcast carries the
			// code and the signed-in id from mRunnings rather than any searched id.
			if (code != 0) {
				intent.putExtra("RespCode", code);
				MyLog.d(TAG, "resp code " + code);
				intent.putExtra("UserWeiboId2",
						mService.mRunnings.getString("UserWeiboId", ""));
				mService.sendBroadcast(intent);
				return;
			}

			intent.putExtra("RespCode", 0);
			String jid = StringUtil.getJsonString(user, "id");
			MyLog.d(TAG, "jid:" + jid);
			// A blank id still reports RespCode 0 but with no profile extras, so receivers see
			// success with no user.
			if (StringUtil.isBlank(jid)) {
				mService.sendBroadcast(intent);
				return;
			}

			String name = StringUtil.getJsonString(user, "name");
			String location =  StringUtil.parseNull(StringUtil.getJsonString(user,
					"location"));
			String intro = StringUtil.parseNull(StringUtil.getJsonString(user,
					"introduction"));
			int city = StringUtil.getJsonInt(user, "city");
			int province = StringUtil.getJsonInt(user, "province");
			MyLog.d(TAG, " " + province + " city " + city);
			int gender = Unpack.getGender(StringUtil.getJsonString(user,
					"gender"));
			String avatar = StringUtil.getJsonString(user, "avatar_large");
			boolean following = StringUtil
					.getJsonBoolean(user, "following");
			boolean follow_me = StringUtil
					.getJsonBoolean(user, "follow_me");
			// The boolean flag is stored as 1 or 0, because ContentValues, preferences and extras
			// below all take it as an int.
			int verified = 0;
			if (StringUtil.getJsonBoolean(user, "verified"))
				verified = 1;
			int verifiedtype = StringUtil.getJsonInt(user, "verified_type");
			String verifiedReason = StringUtil.getJsonString(user,
					"verified_reason");
			String phone = StringUtil.getJsonString(user, "phone");

			int addlist = StringUtil.getJsonInt(user, "addlist");
			
			int relation = Unpack.getRelation(following, follow_me);
			int wishes=StringUtil.parseNull(StringUtil
					.getJsonInt(user, "wishes"));

			// Stays 0 unless vliao_id is present and not JSON null; it is written as accountid and
			// sent as the FavoritesId extra.
			long vliaoid = 0;
			
			// getJSONArray throws when groups is absent, which aborts through the catch before any
			// row is deleted. Existing membership rows for this id are deleted so that the loop
			// leaves exactly the memberships listed in the reply.
			JSONArray groupArray = user.getJSONArray("groups");
			ContentValues groupCV = new ContentValues();
			WeiyouService.mTabCollection.
			userInGroupTable.delete("weiboid =? ",
					new String[] { jid });
			
			ContentValues groupDetailsCV = new ContentValues();
			ContentValues locationCV = new ContentValues();
			
			// groupCV is cleared on each pass but groupDetailsCV and locationCV are not; every
			// pass puts the same keys, so each pass overwrites the previous group's values.
			for(int i=0;i<groupArray.length();i++){
				
				groupCV.clear();
				JSONObject jsonGroup = groupArray.getJSONObject(i);
				String group_id = StringUtil.getJsonString(jsonGroup, "id");
				
				//前者表示组ID号, 后者表示用户ID
				groupCV.put("groupid", group_id);
				groupCV.put("weiboid", jid);
				WeiyouService.mTabCollection.userInGroupTable.insert(groupCV);
				
				JSONObject jsonCreator = StringUtil.getJsonObject(jsonGroup, "creator");
				String ownerid = StringUtil.parseNull(StringUtil.getJsonString(jsonCreator, "id"));
				MyLog.d(TAG, "ownerid"+ownerid);
				
				String group_poi_id = StringUtil.parseNull(StringUtil.getJsonString(jsonGroup, "poi_id"));
				int group_poi_group_id = StringUtil.parseNull(StringUtil.getJsonInt(jsonGroup, "poi_group_id"));
				String group_avatar = StringUtil.parseNull(StringUtil.getJsonString(jsonGroup, "avatar"));
				String group_subject = StringUtil.parseNull(StringUtil.getJsonString(jsonGroup, "subject"));
				int group_type = StringUtil.parseNull(StringUtil.getJsonInt(jsonGroup, "type"));
				
				groupDetailsCV.put("_id", group_id);
				groupDetailsCV.put("location_id", group_poi_id);
				groupDetailsCV.put("poigroupid", group_poi_group_id);
				groupDetailsCV.put("avatarurl", group_avatar);
				groupDetailsCV.put("subject", group_subject);
				groupDetailsCV.put("type", group_type);
				groupDetailsCV.put("owner_id", ownerid);
				// Upsert keyed on the group id: an existing row is updated in place, otherwise a
				// new row is inserted.
				if( WeiyouService.mTabCollection.poiTopicMultiChatsTable.isMucidExist(group_id) ) {
					WeiyouService.mTabCollection.poiTopicMultiChatsTable.update(groupDetailsCV, "_id=?", new String[]{group_id});
				} else {
					WeiyouService.mTabCollection.poiTopicMultiChatsTable.insert(groupDetailsCV);
				}
				
				//位置表
				if(StringUtil.isNotBlank(group_poi_id) ) {
					String group_title = StringUtil.parseNull(StringUtil.getJsonString(jsonGroup, "title"));
					int group_poi_type = StringUtil.parseNull(StringUtil.getJsonInt(jsonGroup, "poi_type"));
					int group_distance = StringUtil.parseNull(StringUtil.getJsonInt(jsonGroup, "distance"));
					locationCV.put("_id", group_poi_id);
					locationCV.put("location", group_title);
					locationCV.put("type", group_poi_type);
					locationCV.put("distance", group_distance);
					if( WeiyouService.mTabCollection.locationListTable.isLocationIdExist(group_poi_id) ) {
						WeiyouService.mTabCollection.locationListTable.update(locationCV, "_id=?", new String[]{group_poi_id});
					} else {
						WeiyouService.mTabCollection.locationListTable.insert(locationCV);
					}
				}
				
			}
			
			String interests = StringUtil.getJsonString(user,
					"interests");

			int industry = StringUtil.getJsonInt(user,
					"industry");
			// An industry of -1 is stored as 0, so both the preferences and the extends table
			// receive 0.
			if(industry==-1){
				industry = 0;
			}
			
			String career = StringUtil.getJsonString(user,
					"career");

			String company = StringUtil.getJsonString(user,
					"company");

			String school = StringUtil.getJsonString(user,
					"school");
			String birth = StringUtil.getJsonString(user,
					"birthday");
			
			JSONArray imageArray=StringUtil.getJsonArray(user, "images");
			
			
			String latestWeibo = "";
			// When status is absent or JSON null, latestWeibo stays empty, and that empty string
			// becomes the stored signature.
			if (!user.isNull("status")) {
				JSONObject status = user.getJSONObject("status");
				latestWeibo = StringUtil.getJsonString(status, "text");
			}
			// Inverted encoding: a true is_friend stores 0 and false stores 1, and is_weiyou works
			// the same way. getBoolean throws if either key is missing, which fails the whole
			// reply.
			int is_friend =1;
			if(user.getBoolean("is_friend")){
				is_friend = 0;
			}
			int is_weiyou = 1;
			if(user.getBoolean("is_weiyou")){
				is_weiyou = 0;
			}
				
			String remark = StringUtil.getJsonString(user, "remark");
			if (!user.isNull("vliao_id")) {
				vliaoid = user.getLong("vliao_id");
			}
			
			ContentValues imageCV = new ContentValues();
			// Uploaded pictures for this id are replaced wholesale, as the group memberships are
			// above.
			WeiyouService.mTabCollection.
			picturesUserUploadTable.delete("buddyid =? ",
					new String[] { jid });
			for(int i=0;i<imageArray.length();i++){
                imageCV.clear();
                JSONObject jsonImage = imageArray.getJSONObject(i);

                String thumb_url=StringUtil.getJsonString(jsonImage, "thumb_url");
                String url=StringUtil.getJsonString(jsonImage, "url");
                
                
                imageCV.put("thumb_url", thumb_url);
                imageCV.put("avatarurl", url);
                imageCV.put("buddyid", jid);
                
                WeiyouService.mTabCollection.picturesUserUploadTable.insert(imageCV);
            }

			// Own profile: everything goes to mUserInfo and mPrefs and the method returns early,
			// so the favorites table, the extends table, updateMucMessage and the search-results
			// broadcast are all skipped.
			if (jid.equals(XmsConn.getWeiboId(mService)) == true) {
				MyLog.d(TAG, "Get Profile nick  " + name + " lastestweibo "
						+ latestWeibo + " gender " + gender + " location "
						+ location + " avatarurl " + avatar);
				String oldavatarurl = mService.mUserInfo.getString(
						"UserAvatarId", "");
				String oldavatarfile = mService.mUserInfo.getString(
						"UserAvatarPath", "");

				// Each value is committed through its own edit, so a throw partway through leaves
				// the earlier keys written.
				mService.mUserInfo.edit()
						.putString("UserNick", name).commit();
				mService.mUserInfo
						.edit()
						.putString("UserSignature", latestWeibo)
						.commit();
				mService.mUserInfo.edit().putInt("City", city)
						.commit();
				mService.mUserInfo.edit()
						.putInt("Province", province).commit();
				mService.mUserInfo
						.edit()
						.putString("UserCity", location).commit();
				mService.mUserInfo.edit().putString("UserNote", intro)
						.commit();
				mService.mUserInfo.edit()
						.putString("UserAvatarId", avatar).commit();
				mService.mUserInfo
						.edit()
						.putInt("UserGender",
								gender).commit();
				mService.mUserInfo
						.edit()
						.putInt("UserVerified",
								verified).commit();
				mService.mUserInfo
						.edit()
						.putString("UserVerifiedReason",
								verifiedReason).commit();
				mService.mUserInfo
						.edit()
						.putInt("UserVerifiedType",
								verifiedtype).commit();
				mService.mUserInfo
						.edit()
						.putString("user_phone_number",phone).commit();
				mService.mUserInfo
				.edit()
				.putInt("user_addlist",addlist).commit();
				
				mService.mUserInfo.edit().putString("UserBirthday", birth).commit();
				
				mService.mUserInfo.edit().putString("UserInterest", interests).commit();
				mService.mUserInfo
				.edit()
				.putString("UserCompany",company).commit();
				mService.mUserInfo
				.edit()
				.putString("UserSchool",school).commit();
				mService.mUserInfo
				.edit()
				.putString("UserOccupation",career).commit();
				mService.mUserInfo
				.edit()
				.putInt("UserIndustry",industry).commit();
				mService.mUserInfo
				.edit()
				.putInt("UserWishes",wishes).commit();
				
				// privacy and each of its five keys are required here; a missing one throws into
				// the catch, although the preference writes above remain.
				JSONObject privacy = user.getJSONObject("privacy");
				int privacy_friend=StringUtil.parseNull(privacy.getInt("friend"));
				int privacy_mobile=StringUtil.parseNull(privacy.getInt("mobile"));
				int privacy_suggest=StringUtil.parseNull(privacy.getInt("suggest"));
				int privacy_read=StringUtil.parseNull(privacy.getInt("read"));
				int privacy_groups=StringUtil.parseNull(privacy.getInt("groups"));
				
				// Only friend maps 1 to true; mobile, suggest, read and groups map 1 to false and
				// any other value to true. For example, read=1 turns OpenReceipt off.
				if(privacy_friend==1){
					mFriend=true;
				}else{
					mFriend=false;
				}
				if(privacy_mobile==1){
					mMobile=false;
				}else{
					mMobile=true;
				}
				if(privacy_suggest==1){
					mSuggest=false;
				}else{
					mSuggest=true;
				}
				if(privacy_read==1){
					mRead=false;
				}else{
					mRead=true;
				}
				if(privacy_groups==1){
					mGroups=false;
				}else{
					mGroups=true;
				}
				
				mService.mPrefs.edit()
				.putBoolean("OpenCheckFriend",mFriend).commit();
				mService.mPrefs.edit()
				.putBoolean("OpenThroughNumberFriend",mMobile).commit();
				mService.mPrefs.edit()
				.putBoolean("OpenRecommendFriend",mSuggest).commit();
				mService.mPrefs.edit()
				.putBoolean("OpenReceipt",mRead).commit();
				mService.mPrefs.edit()
				.putBoolean("OpenGroup",mGroups).commit();

				// An upload request is launched when the avatar URL differs from the saved one or
				// the saved avatar file is no longer on disk.
				if (!oldavatarurl.equals(avatar)
						|| !FileUtil.isFileExists(oldavatarfile)) {

					ContentValues res = new ContentValues();
					res.put("ActionType", 38);
					res.put("UserWeiboId", mService.mRunnings.getString(
							"UserWeiboId", ""));
					res.put("UserAvatarId", avatar);
					res.put("priority", 6);

					mService.getConnectionController().launchUploader(res);

				}

				mService.sendBroadcast(new Intent(
						"weiyouActionRefreshSelfInfo"));
				return;

			}

			// Both values come from the request values, not the JSON. They are put into cv only
			// when present, so an update leaves the existing phoneno and contactname columns
			// untouched.
			String phoneNumber = null;
			String contactName = null;
			if (mResult.containsKey("mobile_number"))
				phoneNumber = mResult.getAsString("mobile_number");
			if (mResult.containsKey("UserContactName"))
				contactName = mResult.getAsString("UserContactName");

			ContentValues cv = new ContentValues();
			// Builds the remark followed by the contact name, converts that to pinyin, appends the
			// same raw text again, and passes the result through checkPinyinHeader.
			String pinyin = StringUtil.checkPinyinHeader(
					HanziToPinyin.getInstance().getPinyin(
							remark  + TableCollection.getContactNameNew(name, remark, ""))
							+ remark
							+ TableCollection.getContactNameNew(name, remark, ""));
			cv.put("name", name);
			cv.put("nick", name);

			cv.put("address", location);
			cv.put("intro", intro);
			cv.put("pinyin", pinyin);
			cv.put("gender", gender);
			cv.put("avatarurl", avatar);

			cv.put("friend", relation);
			cv.put("remark", remark);
			if (phoneNumber != null)
				cv.put("phoneno", phoneNumber);
			if (contactName != null)
				cv.put("contactname", contactName);
			cv.put("signature", latestWeibo);
			cv.put("accountid", vliaoid);
			cv.put("verified", verified);
			cv.put("verifiedtype", verifiedtype);
			cv.put("verifiedreason", verifiedReason);
			cv.put("isfriend", is_friend);
			cv.put("isweibo", is_weiyou);
			MyLog.d(TAG, "Name " + name + " location " + location + " intro "
					+ intro + " gender " + gender + " avatar " + avatar);
			MyLog.d(TAG, "Weiboid " + jid + " following " + following
					+ " follow_me " + follow_me + " " + verified + " "
					+ verifiedtype + " lastestweibo " + latestWeibo
					+" isfriend " + is_friend
					+" isweiyou "+is_weiyou
					+ "phone" + phoneNumber + "contactname" + contactName);
			// mTable is set only for commands 29, 142 and 89. The weiboid lookup decides between
			// inserting a new row and updating the existing one.
			Cursor cur = mTable.query(null, "weiboid=?", new String[] { jid },
					null);
			String oldavatarurl = "";
			String oldavatarfile = "";
			// A new row leaves the old avatar URL and file empty, which forces a download below
			// whenever an avatar is given.
			if (cur.getCount() == 0) {
				cv.put("weiboid", jid);
				mTable.insert(cv);
			} else {
				// The old avatar URL and local file are read before the update overwrites
				// avatarurl, so the download check compares against the previous values.
				if (cur.moveToFirst()) {
					oldavatarurl = StringUtil.parseNull(cur
							.getString(cur
									.getColumnIndex("avatarurl")));

					oldavatarfile = StringUtil.parseNull(cur
							.getString(cur
									.getColumnIndex("avatarlocalfile")));
				}

				mTable.update(cv, "weiboid=?", new String[] { jid });
			}
			cur.close();
			
			MyLog.d(TAG, "update FavoriteExtendsTable***********");
			MyLog.d(TAG,"interests "+interests+" career "+career+" company "+company);
			ContentValues extendsCV = new ContentValues();
			extendsCV.put("interests", interests);
			extendsCV.put("career", career);
			extendsCV.put("company", company);
			extendsCV.put("school", school);
			extendsCV.put("birthday",birth);
			extendsCV.put("industry", industry);
			extendsCV.put("wishes", wishes);
			// Extended fields are stored separately, keyed by the user id, through the table's own
			// insert-or-update.
			WeiyouService.mTabCollection.weiFavsExtendsTable.insertOrupdate(extendsCV,jid);

			// Runs only after the user row is saved, and it needs SmsId and MucId in mResult.
			updateMucMessage(name);

			intent.putExtra("FavoritesId", vliaoid);
			intent.putExtra("UserNick", name);
			intent.putExtra("UserSignature", latestWeibo);
			intent.putExtra("UserGender", gender);
			intent.putExtra("UserCity", location);
			intent.putExtra("UserNote", intro);
			// Carries the previously cached file, which can be empty, or stale when a new download
			// is launched just below.
			intent.putExtra("UserAvatarPath", oldavatarfile);
			intent.putExtra("UserWeiboId", jid);
			intent.putExtra("UserRelation", relation);
			intent.putExtra("UserVerified", verified);
			intent.putExtra("UserVerifiedType", verifiedtype);
			intent.putExtra("UserVerifiedReason", verifiedReason);
			// download the avatar when none is cached or it has changed
			if (avatar.length() > 0
					&& (oldavatarfile.length() == 0 || !oldavatarurl
							.equals(avatar))) {
				ContentValues res = new ContentValues();
				res.put("ActionType", 33);
				res.put("UserWeiboId", jid);
				res.put("UserAvatarId", avatar);
				res.put("priority", 6);
				mService.getConnectionController().launchAvatarDownloader(res);

			}

			// UserWeiboId2 is set last, so on success it carries the searched id rather than the
			// signed-in id used on the failure paths.
			intent.putExtra("UserWeiboId2", jid);
			mService.sendBroadcast(intent);
		} catch (Throwable t) {
			MyLog.e(TAG, "run", t);
			ErrLog.getInstance().e(TAG, "run", t);
			intent = new Intent("weiyouActionSearchResultsShow");
			intent.putExtra("RespCode", -1);
			intent.putExtra("UserWeiboId2",
					mService.mRunnings.getString("UserWeiboId", ""));
			mService.sendBroadcast(intent);
		}
	}

	/**
	 * Looks up one multi-chat message by SmsId, fills the name into its body, marks it unread and
	 * updates the chat keyed by MucId, then notifies the thread list. Unboxing getAsLong throws if
	 * either key is missing, and the catch in run reports that as RespCode -1.
	 */
	private void updateMucMessage(String name) {

		long smsid = mResult.getAsLong("SmsId");
		long mucid = mResult.getAsLong("MucId");

		Cursor cur = mService.getAllTables().weiMultiSmsTable.
		query(new String[] { "body", "type", "flag" },
				"_id=" + smsid, null, null);
		if (cur.moveToFirst()) {

			String body = cur.getString(0);
			int type = cur.getInt(1);
			int flag = cur.getInt(2);

			// Every occurrence of the text "null" is replaced, not only the first; for example,
			// "null joined" with name X becomes "X joined".
			String newbody = body.replace("null", name);
			ContentValues cv = new ContentValues();
			cv.put("body", newbody);
			cv.put("read", 0);
			mService.getAllTables().weiMultiSmsTable.
			update(cv, "_id=" + smsid, null);

			mService.getAllTables().weiMultiChatsTable.
			setVisiblility(Long.toString(mucid), 0);

			// The chat's unread count rises only for messages of type 1 whose flag is not 16; all
			// other matched messages are still rewritten and marked unread.
			if (type == 1
					&& flag != 16) {
				mService.getAllTables().weiMultiChatsTable.
				addUnreadCount(Long.toString(mucid));
			}

			mService.sendBroadcast(new Intent("weiyouThreadsShow"));
			mService.getRefresher().sendStatus2TabView(23);
			MyLog.d(TAG, "updateMucMessage() - update null message " + newbody);
		} else {
			MyLog.e(TAG, "updateMucMessage() - muc sms not exist " + smsid);
		}
		cur.close();

	}

}
