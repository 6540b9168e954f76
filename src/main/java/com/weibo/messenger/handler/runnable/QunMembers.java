/*
 * Replaces the member list of the group chat named by MucId with the members in a JSON reply,
 * inside one transaction. All relation rows for that chat are deleted first. Then each member is
 * inserted into or updated in weiFavsTable by weibo id and linked to the chat with a relation row
 * whose category is the member's role. For a member already stored, an avatar download is queued
 * when the avatar URL changed or no local file exists. Once past the two database checks, the
 * finally block ends any open transaction and broadcasts weiyouActionQunMembersFinish with the
 * code and MucId.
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

public class QunMembers extends UpdateRunnable implements Runnable
{
    private static final String TAG = "QunMembers";
    public QunMembers(int type, ContentValues res, Context ct) {
        super(ct, res);
    }
    
    @Override
    public void run() {
    	int code = -1;
        if(mService.getAllTables() == null)
        	return;
        if(mService.getAllTables().db == null)
            return;
        // Read before the try so the finally broadcast can carry the MucId even when parsing
        // fails.
        String mucid = mResult.getAsString("MucId");
        try{
            ContentValues cv;
            //含多个的成员数组
            String jsonStr = mResult.getAsString("JsonStringResult");
            MyLog.d(TAG, jsonStr);
            JSONObject jsonobj = new JSONObject(jsonStr);
            code = StringUtil.getJsonInt(jsonobj, "code");
            // A non-zero server code returns before the transaction and before the delete;
            // listeners get that code.
            if(0 != code)
            	return;
            //开启事务
            mService.getAllTables().db.beginTransaction();
            cv = new ContentValues(); 
            
            JSONArray membersArray = StringUtil.getJsonArray(jsonobj, "members");
            
            //一次获取所有成员，先清空
            mService.getAllTables().poiTopicMembersRelationTable.delete(
                    "chatsid=?", new String[]{mucid});
            // The old relation rows are deleted inside the transaction, so a failure anywhere in
            // this loop restores the previous member list.
            for (int i = 0; i < membersArray.length(); ++i) {
                JSONObject memberJsonObject = membersArray.getJSONObject(i);
                String uid = StringUtil.getJsonString(memberJsonObject, "id");
                // Integer.parseInt throws on a role that is not a number; the catch sets code to
                // -1 and the whole list rolls back.
                int role = Integer.parseInt(StringUtil.getJsonString(memberJsonObject, "role"));
                String avatar = StringUtil.getJsonString(memberJsonObject, "avatar");
                String nick = StringUtil.getJsonString(memberJsonObject, "name");
                int gender = Unpack.getGender(StringUtil.getJsonString(memberJsonObject, "gender"));
                boolean following = StringUtil.getJsonBoolean(memberJsonObject, "following");
                boolean follow_me = StringUtil.getJsonBoolean(memberJsonObject, "follow_me");
                String intro = StringUtil.getJsonString(memberJsonObject, "introduction");
                JSONObject statusJsonObject = StringUtil.getJsonObject(memberJsonObject, "status");
                String siganature = StringUtil.getJsonString(statusJsonObject, "text");
                
                cv.clear();
                cv.put("name", nick);
                cv.put("nick", nick);
                // The pinyin column holds the pinyin of the name from
                // TableCollection.getContactName called with the uid, followed by the name from
                // the same call with an empty uid.
                cv.put("pinyin",
                        HanziToPinyin.getInstance().getPinyin(TableCollection.getContactName("", nick, uid)) + TableCollection.getContactName("",
                                        nick, ""));
                cv.put("gender", gender);
                cv.put("avatarurl", avatar);
                cv.put("friend",
                        Unpack.getRelation(following, follow_me));
                cv.put("signature", siganature);
                cv.put("intro", intro);
                
                // No matching weiboid inserts a new row; otherwise the existing row is updated in
                // place.
                Cursor cur = mService.getAllTables().weiFavsTable.query(null, "weiboid=?", new String[]{uid}, null);
                if (!cur.moveToFirst()) {
                    cv.put("weiboid", uid);
                    mService.getAllTables().weiFavsTable.insert(cv);

                } else{
                    // Taken from the cursor, which holds the row as it was before the update
                    // below.
                    String oldavatarurl = StringUtil.parseNull(cur.getString(cur
                            .getColumnIndex("avatarurl")));
                    String oldavatarfile = StringUtil.parseNull(cur.getString(cur
                            .getColumnIndex("avatarlocalfile")));
                    mService.getAllTables().weiFavsTable.update(cv,
                            "weiboid=?", new String[]{uid});
                    if (avatar.length() > 0) {
	    	            // A download is queued only for a non-empty avatar when there is no local
	    	            // file or the URL differs; for example old URL A with a file and new URL A
	    	            // queues nothing, while new URL B queues one.
	    	            if ((oldavatarfile.length() == 0) || (!oldavatarurl.equals(avatar))) {	
	                        ContentValues res = new ContentValues();
		                    res.put("ActionType", 33);
	                        res.put("UserWeiboId", uid);
	                        res.put("UserAvatarId", avatar);
	                        res.put("priority", 6);
				    		mService.getConnectionController().launchAvatarDownloader(res);
                        }
                    }
                 }
                cur.close();
                cv.clear();
                cv.put("buddyid", uid);
                cv.put("chatsid", mucid);
                cv.put("category", role);
                mService.getAllTables().poiTopicMembersRelationTable.insert(cv);
            }
            mService.getAllTables().db.setTransactionSuccessful();
        }catch(Exception e) {
        	// Reset so listeners never see 0 for a run that failed after the code check.
        	code = -1;
        	MyLog.e(TAG, TAG + " - run():" + e.toString(), e);  
        } finally {
            if (mService.getAllTables().db.inTransaction()) {
                mService.getAllTables().db.endTransaction();
            }
            
            Intent intent = new Intent("weiyouActionQunMembersFinish");
            intent.putExtra("code", code);
            intent.putExtra("MucId", mucid);
            mService.sendBroadcast(intent);
        }
    }
}
