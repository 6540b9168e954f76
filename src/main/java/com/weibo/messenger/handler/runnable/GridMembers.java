/*
 * Handles a server reply listing the members of the grid chat. run parses the JSON, stores the
 * total count in the mCoordinate preferences, and hands each member object to parseMucListsInfo,
 * which upserts the contact row and the member's last-active time. All table writes share one
 * database transaction opened in run. The finally block ends with a
 * weiyouActionGetPeripheryMembersFinish broadcast carrying the result code, so listeners hear back
 * on success and failure alike.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.parser.Unpack;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridMembers extends UpdateRunnable implements Runnable {
	
    private static final String TAG = "GridMembers";
	
	public GridMembers(int type, ContentValues res, Context ct) {
		super(ct, res);
	}

	public void run() {
		// Stays -1 if parsing fails before the code field is read, so a malformed reply is
		// reported as -1.
		int code = -1;
        try {
        	mService.getAllTables().db.beginTransaction();
        	String jsonStr = mResult.getAsString("JsonStringResult");
    		JSONObject jsonobj = new JSONObject(jsonStr);
    		code = StringUtil.getJsonInt(jsonobj, "code");
    		// A nonzero code returns without setTransactionSuccessful, so the finally block rolls
    		// the transaction back and broadcasts that code.
    		if (code != 0) {
    			return;
    		}
    		
    		int count = StringUtil.getJsonInt(jsonobj, "total_count");
    		// Committed to preferences at once and outside the database transaction, so it
    		// persists even if the member writes roll back.
    		mService.mCoordinate.edit().putInt("grid_chat_member_count", count).commit();
    		
    		JSONArray jsonMucLists = StringUtil.getJsonArray(jsonobj, "members");
    		for(int i = 0; i < jsonMucLists.length(); ++i) {
    			JSONObject jsonObj = jsonMucLists.getJSONObject(i);
        		// parseMucListsInfo catches its own exceptions, so a bad entry is logged and
        		// skipped while the rest of the batch is still committed.
        		parseMucListsInfo(jsonObj);
    		}
    		mService.getAllTables().db.setTransactionSuccessful();
    		return;
        	
        } catch (Exception e) {
        	MyLog.e(TAG, TAG+" - run():" + e.toString(), e);
        } finally {
        	// The inTransaction check lets endTransaction run exactly once however the try block
        	// exits.
        	if(mService.getAllTables().db.inTransaction()) {
        		mService.getAllTables().db.endTransaction();
        	}
        	Intent intent = new Intent("weiyouActionGetPeripheryMembersFinish");
        	intent.putExtra("code", code);
        	mService.sendBroadcast(intent);
        }
	}
	
	private void parseMucListsInfo(JSONObject jsonObj) {
		try {
			String uid = StringUtil.getJsonString(jsonObj, "uid");
			String name = StringUtil.getJsonString(jsonObj, "name");
			String avatar = StringUtil.getJsonString(jsonObj, "avatar");
			long recentActive = StringUtil.getJsonLong(jsonObj, "active_time");
			String gender = StringUtil.getJsonString(jsonObj, "gender");
			String intro = StringUtil.getJsonString(jsonObj, "introduction");
			
			boolean following = StringUtil.getJsonBoolean(jsonObj, "following");
			boolean follow_me = StringUtil.getJsonBoolean(jsonObj, "follow_me");
			
			ContentValues cv = new ContentValues();
			cv.put("weiboid", uid);
			cv.put("name", name);
			cv.put("nick", name);
			cv.put("avatarurl", avatar);
			// The pinyin column holds the pinyin of the name with the name itself appended.
			cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(name)+name);
			cv.put("friend", Integer.valueOf(Unpack.getRelation(following, follow_me)));
			cv.put("intro", intro);
			cv.put("gender", Integer.valueOf(Unpack.getGender(gender)));
			String whereClause = "weiboid=?";
    		String[] whereArgs = {uid};
    		// Upsert by weiboid: an insert happens only when the update matched no row.
    		if(mService.mTabCollection.weiFavsTable.update(cv, whereClause, whereArgs) == 0) {
    			mService.mTabCollection.weiFavsTable.insert(cv);
    		}
			cv.clear();
			cv.put("time", recentActive);
			// Same upsert pattern; buddyid is added only for the insert because the update already
			// matches on it.
			if (mService.mTabCollection.gridMembersRelationTable.update(cv, "buddyid=?", new String[] { uid }) == 0) {
				cv.put("buddyid", uid);
				mService.mTabCollection.gridMembersRelationTable.insert(cv);
			}
    		
    		
		} catch (Exception e) {
      		MyLog.e(TAG, "GridMembers- parseGridInfo()", e);
      	} 
	}

}
