/*
 * Turns one page of nearby groups from a JSON reply into rows in three tables, all inside one
 * database transaction: a location row per poi_id, a multi-chat row per group id, and an entry in
 * the list of nearby group ids. Page 1 empties that id list first, and later pages add to it. A
 * group whose type is not 1 also gets a parent chat row keyed by its poi_group_id if none exists,
 * and that parent is listed ahead of the group. Once past the two database checks, the finally
 * block ends any open transaction and broadcasts weiyouActionGetNearbyGroups with the code.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class QunList extends UpdateRunnable implements Runnable
{
    private static final String TAG = "QunList";    
    
    /**
     * The type argument is ignored; only the context and the result values reach the superclass.
     */
    public QunList(int type, ContentValues res, Context ct) {
        super(ct, res);
    }
    
    @Override
    public void run() {
        // Stays -1 when parsing throws before the code is read, so listeners get -1 for a bad
        // reply.
        int code = -1;
        // These returns come before the try, so no broadcast is sent when the tables or database
        // are missing.
        if(mService.getAllTables() == null)
        	return;
        if(mService.getAllTables().db == null)
            return;
        try{

            //获取含多个部落信息的JSON字符串    
            String jsonStr = mResult.getAsString("JsonStringResult");
            JSONObject jsonobj = new JSONObject(jsonStr);
            
            code = StringUtil.getJsonInt(jsonobj, "code");
            // A non-zero server code returns before any transaction begins; the finally block
            // still broadcasts that code.
            if(0 != code)
            	return;
            //开启事务
            mService.getAllTables().db.beginTransaction();
            
            JSONArray groupsJsonArray = StringUtil.getJsonArray(jsonobj, "groups");      
            
            // Unboxing throws if Page is absent; the catch logs it and the transaction rolls back
            // with no writes.
            int page = mResult.getAsInteger("Page");       
            // Only page 1 clears the nearby list, so rows from earlier pages stay when page 2 or
            // later arrives.
            if(page == 1){
            	mService.getAllTables().nearByGroupIdTable.delete(null, null);
            }
            // One ContentValues is reused, and each block clears it first so keys from the
            // previous table write don't carry over.
            ContentValues cv = new ContentValues(); 

            for (int i = 0; i < groupsJsonArray.length(); ++i) {
                JSONObject groupJsonObject = StringUtil.getJsonObject(groupsJsonArray, i);
                String pid = StringUtil.getJsonString(groupJsonObject, "poi_id");
                long poigroupid = StringUtil.getJsonLong(groupJsonObject, "poi_group_id");
                String title = StringUtil.getJsonString(groupJsonObject, "title");
                int distance = StringUtil.getJsonInt(groupJsonObject, "distance");
                long mucid = StringUtil.getJsonLong(groupJsonObject, "id");
                String subject = StringUtil.getJsonString(groupJsonObject, "subject");
                int count = StringUtil.getJsonInt(groupJsonObject, "count");
                String description  = StringUtil.getJsonString(groupJsonObject, "description");
                int type  = StringUtil.getJsonInt(groupJsonObject, "type");
                String avatar = StringUtil.getJsonString(groupJsonObject, "avatar");
                int maxMembersCount = StringUtil.getJsonInt(groupJsonObject, "max_member_count");
                int poi_type = StringUtil.getJsonInt(groupJsonObject, "poi_type");
                // A poi_type of -1 is stored as 100.
                if(poi_type==-1)
                    poi_type = 100;
                int state = StringUtil.getJsonInt(groupJsonObject, "state");
                MyLog.d(TAG, "locationId "+pid+" poi_type "+poi_type+" titile "+title +" distance "+distance+ " count "+count + " description "+description);
                
                cv.clear();
                cv.put("location", title);
                cv.put("distance", distance);
                cv.put("type", poi_type);
                // The _id goes in only on insert; an update matches the row by _id and leaves the
                // key alone.
                if(mService.getAllTables().locationListTable.isLocationIdExist(pid))
                    mService.getAllTables().locationListTable.update(cv, "_id=?", new String[]{pid});	
                else{
                    cv.put("_id", pid);
                    mService.getAllTables().locationListTable.insert(cv);
                }
                

                cv.clear();
                cv.put("member_count",count);
                cv.put("signature",description);
                cv.put("type",type);
                cv.put("poigroupid",poigroupid);
                cv.put("location_id",pid);
                cv.put("avatarurl",avatar);
                cv.put("state",state);
                cv.put("max_member_count",maxMembersCount);
                // Type 1 groups take their title as subject, other types take the subject field;
                // the pinyin column holds the pinyin of that name followed by the name itself.
                if(type == 1)
                {
                    cv.put("subject", title);
                    if (!TextUtils.isEmpty(title))
                        cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(title) + title);
                }
                else
                {
                    cv.put("subject", subject);
                    if (!TextUtils.isEmpty(subject))
                        cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(subject) + subject);
                }
                // Same upsert pattern as the location row, with the numeric group id turned into a
                // string for the lookup and the where clause.
                if(mService.getAllTables().poiTopicMultiChatsTable.isMucidExist(String.valueOf(mucid)))
                    mService.getAllTables().poiTopicMultiChatsTable.update(cv, "_id=?", new String[]{String.valueOf(mucid)});	
                else{
                    cv.put("_id", mucid);
                    mService.getAllTables().poiTopicMultiChatsTable.insert(cv);
                }
                
                // A group already in the nearby list is skipped here, so an id repeated on another
                // page is not listed twice.
                if(!mService.getAllTables().nearByGroupIdTable.exists(String.valueOf(mucid)))
                {
                    // A group that is not type 1 points to a parent through poigroupid; the parent
                    // row is only created when missing, as type 1 with the group's title as its
                    // subject.
                    if(type != 1)
                    {
                        if(!mService.getAllTables().poiTopicMultiChatsTable.isMucidExist(String.valueOf(poigroupid)))
                        {
	                    cv.clear();
	                    cv.put("type",1);
	                    cv.put("poigroupid",poigroupid);
	                    cv.put("subject", title);
	                    if (!TextUtils.isEmpty(title))
	                        cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(title) + title);
	                    cv.put("_id", poigroupid);
                        
                        mService.getAllTables().poiTopicMultiChatsTable.insert(cv);
                        }
                        
                        // The parent goes into the nearby list before the child row inserted
                        // below.
                        if(!mService.getAllTables().nearByGroupIdTable.exists(String.valueOf(poigroupid)))
                        {
                        cv.clear();
                        cv.put("groupid", poigroupid);
                        mService.getAllTables().nearByGroupIdTable.insert(cv);
                        }
                    }
                    
                    cv.clear();
                    cv.put("groupid", mucid);
                    mService.getAllTables().nearByGroupIdTable.insert(cv);
                }
            }
            
            // Reached only when every group was written; any exception skips it, so endTransaction
            // rolls back every write, including the page 1 delete.
            mService.getAllTables().db.setTransactionSuccessful();
            
        }catch(Exception e) {
        	MyLog.e(TAG, TAG + " - run():" + e.toString(), e);  
        } finally {
            // Checked because the non-zero code path returns before beginTransaction.
            if (mService.getAllTables().db.inTransaction()) {
                mService.getAllTables().db.endTransaction();
            }
            
            Intent intent = new Intent("weiyouActionGetNearbyGroups");
            intent.putExtra("code", code);
            mService.sendBroadcast(intent);
        }
    }
}
