/*
 * Applies a contact-sync reply to local tables: friends, blocked users, multi-chats and their
 * members, and location groups. run parses the JSON held in the inherited mResult and hands each
 * entry to a private parse method. Each parse method updates a row by its key and inserts one only
 * when no row matched. All writes share one database transaction, which is marked successful only
 * when the reply code is "0" and nothing escapes to run's catch. The refresh broadcasts go out on
 * every path that reaches the try.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFavsList extends UpdateRunnable implements Runnable{

    private static final String TAG = "GetFavsList";

    /**
     * Holds a single column, so parseFriendInfo reads the stored avatar URL with getString(0).
     */
    private static final String[] PROJECTION = {
        "avatarurl",
    };    

    private SharedPreferences mRunnings;

    public GetFavsList(int type, ContentValues res, Context ct) {
        super(ct, res);
        
        mRunnings = mService.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);

    }

    @Override
    public void run() { 

        // This return comes before the try, so the finally block and its broadcasts are skipped
        // when the tables are not ready.
        if (mService.getAllTables() == null || mService.getAllTables().db == null)
            return;

        try {

            mService.getAllTables().db.beginTransaction();

            // Reads the raw reply text that the runnable was built with; a missing key leaves
            // jsonStr null and the JSONObject constructor throws into the catch below.
            String jsonStr = (String) mResult.getAsString("JsonStringResult");
            JSONObject jsonobj = new JSONObject(jsonStr);

            String code = StringUtil.getJsonString(jsonobj, "code");

            int i = 0;

            if (code.equals("0")) {
                // These two calls run before the per-entry loops, so the isfriend and isblack
                // values written for each listed user land after them.
                mService.getAllTables().weiFavsTable.setWeiFavsIsFriend(1); //reset isfriend flag
                mService.getAllTables().weiFavsTable.setWeiFavsIsBlack(0); //reset isblack flag

                JSONArray jsonFriends = StringUtil.getJsonArray(jsonobj, "friends");
                int friendCount = jsonFriends.length(); 
                // Each parse method catches its own errors, so one bad entry is logged and skipped
                // without rolling back the others. A getJSONObject failure here escapes to run's
                // catch, and the transaction is then left unmarked.
                for (i = 0; i < friendCount; i++) {
                    JSONObject jsonfriend = jsonFriends.getJSONObject(i);
                    parseFriendInfo(jsonfriend, mService);
                }
                MyLog.d(TAG, "handle friends num :" + jsonFriends.length());

                JSONObject jsonBlocks = StringUtil.getJsonObject(jsonobj, "blocks");
                JSONArray jsonIsFriendBlocks = StringUtil.getJsonArray(jsonBlocks, "is_friend");
                 // is_friend holds plain uid strings, unlike not_friend, which holds objects with
                 // profile fields.
                 for (i = 0; i < jsonIsFriendBlocks.length(); i++) {
                    String jsonString = jsonIsFriendBlocks.getString(i);
                    parseIsFriendBlocks(jsonString, mService);
                }  
                
                JSONArray jsonNotFriendBLocks = StringUtil.getJsonArray(jsonBlocks, "not_friend");
                for (i = 0; i < jsonNotFriendBLocks.length(); i++) {
                    JSONObject jsonItem = jsonNotFriendBLocks.getJSONObject(i);
                    parseNotFriendBlocks(jsonItem, mService);
                }
                MyLog.d(TAG,"handle blocks num : " + (jsonIsFriendBlocks.length()+jsonNotFriendBLocks.length()));
                
                JSONArray jsonMucLists = StringUtil.getJsonArray(jsonobj, "muc_lists");
                for (i = 0; i < jsonMucLists.length(); i++) {
                    JSONObject jsonItem = jsonMucLists.getJSONObject(i);
                    parseMucListsInfo(jsonItem, mService);
                }
                MyLog.d(TAG,"handle multis num :" + jsonMucLists.length());

                JSONArray  jsonGroupsLists = StringUtil.getJsonArray(jsonobj, "groups");
                // The group temp table is emptied only when the reply lists at least one group. An
                // empty list leaves the previous temp rows in place, because parseGroupsListsInfo
                // refills it with one row per group not yet joined.
                if(jsonGroupsLists.length() > 0){//清空关注列表中的群组临时表
                    mService.getAllTables().userRelatedGroupTable.delete(null, null);
                }
                for (i = 0; i < jsonGroupsLists.length(); i++) {
                    JSONObject jsonItem = jsonGroupsLists.getJSONObject(i);
                    parseGroupsListsInfo(jsonItem, mService);
                }      
                
                // Queues a follow-up upload (ActionType 145) only while the first-login set lacks
                // the key built from "UserFirstMucSuggest" plus the current weibo id. It happens
                // only inside the success branch.
                if (!mService.mFirstLogins.contains("UserFirstMucSuggest"
                        + XmsConn.getWeiboId(mService))) {
                    ContentValues res = new ContentValues();
                    res.put("SessionID",
                            XmsConn.getSessionId(mService));
                    res.put("ActionType",
                            145);
                    mService.getConnectionController().launchUploader(res);

                }

                // Reached only for code "0" with no exception above. Otherwise endTransaction in
                // the finally block discards every write made in this run.
                mService.getAllTables().db.setTransactionSuccessful();
            }
        }

        catch (Exception e) {
            MyLog.e(TAG, "GetFavsList - run():" + e.toString(), e);
        }
        finally {
            mService.getAllTables().db.endTransaction();            
            // Both broadcasts are sent whether the sync succeeded, failed, or returned a nonzero
            // code, so listeners must re-read the tables rather than assume new data.
            mService.sendBroadcast(new Intent("weiyouFavoritesPullDownRefresh")); 
            Intent intent = new Intent("weiyouUserLogInAndOut");
            intent.putExtra("ActionType", 107);
            mService.sendBroadcast(intent);

        }
    }
    
    /**
     * Upserts one multi-chat row keyed by muc_id with saveflag 2, then records each member other
     * than the current user. A member gets a favourites row and a buddy-to-chat relation row.
     */
    private void parseMucListsInfo(JSONObject jsonObj, WeiyouService mService) {
        try {
        		String muc_id = StringUtil.getJsonString(jsonObj, "muc_id");
        		String subject = StringUtil.getJsonString(jsonObj, "subject");
        		int property = StringUtil.getJsonInt(jsonObj, "property");
        		String creatorId = StringUtil.getJsonString(jsonObj, "creator");
        		String url = StringUtil.getJsonString(jsonObj, "url");
        		JSONArray jsonMembers = StringUtil.getJsonArray(jsonObj, "members");

        		ContentValues cv = new ContentValues();
        		cv.put("_id", muc_id);
        		cv.put("subject", subject);
        		cv.put("privacy", property);
        		cv.put("ads_url", url);
        		cv.put("owner_id", creatorId);
                MyLog.d(TAG,"muclist info "+subject);
        		if(!TextUtils.isEmpty(subject))
        		{
        			// The romanised form is followed by the original subject, so the stored pinyin
        			// field matches searches in either form.
        			cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(subject)+subject);
        		}
                
                cv.put("saveflag", 2);
        		String whereClause = "_id"+"=?";
        		String[] whereArgs = {muc_id};
        		// If the update matches no row the same values are inserted, so a chat seen for
        		// the first time gets _id muc_id and all the fields above.
        		int num = WeiyouService.mTabCollection.weiMultiChatsTable.update(cv, whereClause, whereArgs);
        		if(num == 0)
        		{
        			WeiyouService.mTabCollection.weiMultiChatsTable.insert(cv);
        		}
        		
        		for(int i = 0;i < jsonMembers.length();i++)
        		{
        			JSONObject jsonMem = jsonMembers.getJSONObject(i);
        			String uid = StringUtil.getJsonString(jsonMem, "uid");
        			String name = StringUtil.getJsonString(jsonMem, "name");
        			String avatar = StringUtil.getJsonString(jsonMem, "avatar");
        			
        			// The same ContentValues is reused for every member, so it is cleared first to
        			// keep chat columns out of the favourites write.
        			cv.clear();
        			
        			// The current user's own uid is skipped, so it never gets a favourites or
        			// relation row from a chat's member list.
        			if(!XmsConn.getWeiboId(mService).equals(uid))
        			{	
                    	cv.put("weiboid", uid);
                		cv.put("name", name);
            			cv.put("nick", name);
                		cv.put("verifiedtype", -1);
                		cv.put("avatarurl", avatar);
                		
                		String whereClause1 = "weiboid"+"=?";
                		String[] whereArgs1 = {uid};
                		int  updateNum = WeiyouService.mTabCollection.weiFavsTable.update(cv, whereClause1, whereArgs1);
                		// friend 3 is added only on insert, so an existing contact keeps its
                		// friend value and only has its name, nick, avatar and verifiedtype
                		// refreshed.
                		if(updateNum == 0)
                		{
                			cv.put("friend", 3);
                			WeiyouService.mTabCollection.weiFavsTable.insert(cv);
                		}
                		
                		cv.clear();
                		cv.put("buddyid", uid);
                		cv.put("chatsid", muc_id);
                		// The isExists check keeps the relation table free of duplicate buddy/chat
                		// pairs when the same list is synced again.
                		if(!WeiyouService.mTabCollection.weiBuddyMultiChatsRelationTable.isExists(cv))
                			WeiyouService.mTabCollection.weiBuddyMultiChatsRelationTable.insert(cv);
        			}
        		}
             
        } 
        catch (Exception e) {
            MyLog.e(TAG, "GetFavsList- parseMucListsInfo()" , e);
        }
    }
    
    /**
     * Stores one location group in three places: its location row (keyed by poi_id), the
     * multi-chat row (keyed by the group id), and, when not joined, a temp row.
     */
    private void parseGroupsListsInfo(JSONObject jsonObj, WeiyouService mService) {
        try {
        	String muc_id = StringUtil.getJsonString(jsonObj, "id");
    		String subject = StringUtil.getJsonString(jsonObj, "subject");
    		String creatorId = StringUtil.getJsonString(jsonObj, "creator");
    		String title = StringUtil.getJsonString(jsonObj, "title");
            int distance = StringUtil.getJsonInt(jsonObj, "distance");
            int count = StringUtil.getJsonInt(jsonObj, "count");
            String description = StringUtil.getJsonString(jsonObj, "description");
            int type = StringUtil.getJsonInt(jsonObj, "type");
            String pid = StringUtil.getJsonString(jsonObj, "poi_id");
            int state = StringUtil.getJsonInt(jsonObj, "state");
            int max_member_count = StringUtil.getJsonInt(jsonObj, "max_member_count");
            // A zero or negative limit falls back to 30 members.
            if(max_member_count <=0){
            	max_member_count = 30;
            }
            String url = StringUtil.getJsonString(jsonObj, "url");
            String avatarUrl = StringUtil.getJsonString(jsonObj, "avatar");
            
            ContentValues cv = new ContentValues();
            cv.put("location", title);
            cv.put("distance", distance);
            // An existing location row only gets its name and distance refreshed; a new one is
            // created with pid as its _id.
            if(mService.getAllTables().locationListTable.isLocationIdExist(pid))
            {
                mService.getAllTables().locationListTable.update(cv, "_id=?", new String[]{pid});
            }
            else
            {
                cv = new ContentValues();
                cv.put("_id", pid);
                cv.put("location", title);
                cv.put("distance", distance);
                mService.getAllTables().locationListTable.insert(cv);
            }
            
            cv = new ContentValues();
            cv.put("member_count", count);
            cv.put("ads_url", url);
            cv.put("avatarurl", avatarUrl);
            cv.put("signature", description);
            cv.put("type", type);
            // State 3 is the only value treated as joined; every other state stores me_in 0.
            cv.put("me_in", (state==3?1:0));//0:未加入 ，1: 已加入
            cv.put("owner_id", creatorId);
            cv.put("state", state);
            cv.put("max_member_count", max_member_count);
            cv.put("location_id", pid);
            // Type 1 groups show the location title as their subject, and other types use the
            // group's own subject. The pinyin field is built from whichever was chosen.
            if(type == 1)        {
            	cv.put("subject", title);
            	if(!TextUtils.isEmpty(title)){
            		cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(title)+title);
            	}
            }
            else{
            	cv.put("subject", subject);
            	if(!TextUtils.isEmpty(subject)){
            		cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(subject)+subject);
            	}
            }
            //保存
            if(mService.getAllTables().poiTopicMultiChatsTable.isMucidExist(muc_id))
            {
            	mService.getAllTables().poiTopicMultiChatsTable.update(cv, "_id"+"=?", new String[]{muc_id});
            }
            else
            {
                // Only the insert path parses the id as a long, so a non-numeric id makes the
                // insert throw; the catch below then drops this group. The update path compares it
                // as a string.
                cv.put("_id", Long.parseLong(muc_id));
            	mService.getAllTables().poiTopicMultiChatsTable.insert(cv);
            }
            // Groups not joined (state other than 3) are listed in the temp table that run cleared
            // before this loop.
            if(state !=3){
            	ContentValues tempCV = new ContentValues();
            	tempCV.put("tempId", muc_id);
            	WeiyouService.mTabCollection.userRelatedGroupTable.insert(tempCV);
            }
        } 
        catch (Exception e) {
            MyLog.e(TAG, "GetFavsList- parseMucListsInfo()", e);
        }
    }
    
    /**
     * Writes a blocked user who is not a friend: isfriend 1 and isblack 1, along with the profile
     * fields from the entry.
     */
    private void parseNotFriendBlocks(JSONObject jsonItem, WeiyouService mService) {
        if (jsonItem != null) {
            try {
                String uid = StringUtil.getJsonString(jsonItem, "uid");
                String avatar = StringUtil.getJsonString(jsonItem, "avatar");
                String nick = StringUtil.getJsonString(jsonItem, "name");
                String remark = StringUtil.getJsonString(jsonItem, "remark");
                ContentValues cv = new ContentValues();
                						
				cv.put("weiboid", uid);
				cv.put("avatarurl", avatar);
                cv.put("nick", nick);
                cv.put("name", nick);
                cv.put("remark", remark);
                // The sort key is the romanised remark-plus-display-name followed by the same text
                // unchanged, then passed through checkPinyinHeader. getContactNameNew is called
                // twice with the same arguments.
                String pinyin = (HanziToPinyin.getInstance().getPinyin(remark + TableCollection.getContactNameNew(nick, remark, "")) + remark + TableCollection.getContactNameNew(nick, remark, ""));
                pinyin = StringUtil.checkPinyinHeader(pinyin);
                cv.put("pinyin", pinyin);
                
                cv.put("isfriend", 1);
                cv.put("isblack", 1);            
                            
        		String whereClause = "weiboid" + "=?";
        		String[] whereArgs = {uid};
                int updateNum = WeiyouService.mTabCollection.weiFavsTable.update(cv, whereClause, whereArgs);
                // Only a newly inserted row gets friend 3; an existing row keeps its friend value.
                if(updateNum == 0){
        			cv.put("friend", 3);
        			WeiyouService.mTabCollection.weiFavsTable.insert(cv);
                }

            }
            catch (Exception e) {
                MyLog.e(TAG, "GetFavsList- parseNotFriendBlocks()" , e);
            }
        }
    }

    /**
     * Marks a blocked friend, given only its uid: isblack 1, isfriend 0, isweibo 0. A row inserted
     * here has no name or avatar, just these flags and friend 3.
     */
    private void parseIsFriendBlocks(String weiboid, WeiyouService mService) {
        try {
            ContentValues cv = new ContentValues();
            
            cv.put("weiboid", weiboid);
            cv.put("isblack", 1);
            cv.put("isfriend", 0);
            cv.put("isweibo", 0);
            
    		String whereClause = "weiboid" + "=?";
    		String[] whereArgs = {weiboid};
            int updateNum = WeiyouService.mTabCollection.weiFavsTable.update(cv, whereClause, whereArgs);
            if(updateNum == 0){
    			cv.put("friend", 3);
    			WeiyouService.mTabCollection.weiFavsTable.insert(cv);
            }


        }
        catch (Exception e) {
            MyLog.e(TAG, "GetFavsList- parseIsFriendBlocks()" , e);
        }
    }

    /**
     * Upserts one friend with isfriend 0. When the stored avatar URL differs from the new one, it
     * clears the row's flag column and asks for a background avatar download.
     */
    private void parseFriendInfo(JSONObject jsonfriend, WeiyouService mService) {
        
        if (jsonfriend != null) {
            try {
                String uid = StringUtil.getJsonString(jsonfriend, "uid");
                String avatar = StringUtil.getJsonString(jsonfriend, "avatar");
                String remark = StringUtil.getJsonString(jsonfriend, "remark");
                String name = StringUtil.getJsonString(jsonfriend, "name");
                String pinyin = (HanziToPinyin.getInstance().getPinyin(remark + TableCollection.getContactNameNew(name, remark, "")) + remark + TableCollection.getContactNameNew(name, remark, ""));
                pinyin = StringUtil.checkPinyinHeader(pinyin);
                
        		String whereClause = "weiboid" + "=?";
        		String[] whereArgs = {uid};
                
                ContentValues cv = new ContentValues();
                cv.put("weiboid", uid);
                cv.put("avatarurl", avatar);
                cv.put("nick", name);
                cv.put("name", name);
                cv.put("remark", remark);
                cv.put("isfriend", 0);//是好友 
                cv.put("pinyin", pinyin);
                              
                boolean avatarNeedUpdate = false;
                // Read before the update below, since the update would overwrite the avatar URL
                // being compared.
                Cursor cur = WeiyouService.mTabCollection.weiFavsTable.query(
                        PROJECTION, whereClause, whereArgs, null);
                // The avatar check runs only when a row already exists. A first-time friend
                // therefore never sets flag or starts a download here.
                if (cur.moveToFirst()) {
                    String oldUrl = StringUtil.parseNull(cur.getString(0));
                    if (!StringUtil.compareAvatarUrl(avatar, oldUrl)) {
                        avatarNeedUpdate = true;
                        cv.put("flag", 0);
                    }
                }
                // Closed before the update so the read cursor is released before the write.
                cur.close();
                
                int update_count = WeiyouService.mTabCollection.weiFavsTable.update(cv, whereClause, whereArgs);
                if(update_count == 0){
                	// verifiedtype -1 and friend 3 are set only on insert; an existing row keeps
                	// its values for both.
                	cv.put("verifiedtype", -1);
       			    cv.put("friend", 3);
                    WeiyouService.mTabCollection.weiFavsTable.insert(cv);
                }

                if(avatarNeedUpdate){
                	// Passes the uid and the size argument "50" as a string after the row is
                	// written, so the download sees the new URL.
                	UIUtil.notifyBackgroundDownloadAvatar(mService, uid, 50 + "");
                }

                MyLog.d(TAG, "parseFriendInfo :" + uid + " nick "
                        + name + " update "+ update_count + " avatarneedupdate " + avatarNeedUpdate);
           
            }
            catch (Exception e) {
                MyLog.e(TAG, "GetFavsList- parseFriendInfo()" , e);
            }
        }
    }
}
