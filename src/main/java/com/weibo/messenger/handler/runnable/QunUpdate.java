/*
 * Applies an edit of a group chat's details once the server reply has code 0. Subject, description
 * and poi id come from the request values in mResult, not from the JSON reply, and are written to
 * the chat row with modification set to 1. A non-empty albums array replaces the chat's picture
 * rows, and its first thumbnail becomes the chat avatar. Both writes share one transaction. On
 * success two refresh broadcasts go out, and once past the database checks
 * weiyouActionQunUpdateFinish is always sent with the code and error_msg.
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

public class QunUpdate extends UpdateRunnable implements Runnable
{
    private static final String TAG = "QunUpdate";    
    
    public QunUpdate(int type, ContentValues res, Context ct) {
        super(ct, res);
    }
    
    @Override
    public void run() {
    	int code = -1;
    	String errormsg = "";
        if(mService.getAllTables() == null)
        	return;
        if(mService.getAllTables().db == null)
            return;
        try{
        	String jsonStr = mResult.getAsString("JsonStringResult");
        	MyLog.d(TAG, jsonStr);
	        JSONObject jsonobj = new JSONObject(jsonStr);
	        code = StringUtil.getJsonInt(jsonobj, "code");
	        // Read before the code check so a server error message still reaches listeners.
	        errormsg = StringUtil.getJsonString(jsonobj, "error_msg");
	        if(0 != code)
	        	return;
        
            //开启事务
            mService.getAllTables().db.beginTransaction();
            
            String mucid = mResult.getAsString("MucId");
            String subject = mResult.getAsString("MucSubject");
    		String description = mResult.getAsString("MucDescription");
    		String pid = mResult.getAsString("poi_id");
                        
            ContentValues cv = new ContentValues();
            
            cv.put("signature",description);
            // location_id is only written when non-empty, so an existing value stays; signature
            // and subject are written even when absent, as null.
            if(!TextUtils.isEmpty(pid))
            	cv.put("location_id",pid);
            if(!TextUtils.isEmpty(subject))	
                cv.put("pinyin", HanziToPinyin.getInstance().getPinyin(subject) + subject);
            cv.put("subject", subject);
            cv.put("modification", 1);

            mService.getAllTables().poiTopicMultiChatsTable.update(cv, "_id=?", new String[]{mucid});	

            JSONArray avatarArray = StringUtil.getJsonArray(jsonobj, "albums");
            // An empty albums array leaves the existing pictures and avatar untouched.
            if(avatarArray.length()>0)
            {
            	mService.getAllTables().picturesMultiChatsUploadTable.delete("chatsid=?", new String[]{mucid});
            	cv.clear();
            	for (int i = 0; i < avatarArray.length(); ++i) {
            		JSONObject avatarJson = avatarArray.getJSONObject(i);
                    // getString throws when thumb_url or url is missing, which rolls back the
                    // whole update, including the text fields written above.
                    String thumb = avatarJson.getString("thumb_url");

                    // Only the first album's thumbnail is copied to the chat row's avatarurl.
                    if (i == 0)
                    {
                    	cv.clear();
                    	cv.put("avatarurl", thumb);
                        mService.getAllTables().poiTopicMultiChatsTable.update(cv, "_id=?", new String[]{mucid});   
                    }
                    	
                    String url = avatarJson.getString("url");
                    
                    cv.clear();
                    cv.put("chatsid", mucid);
                    cv.put("avatarurl", url);
                    cv.put("thumb_url", thumb);
                    mService.getAllTables().picturesMultiChatsUploadTable.insert(cv);
                }
            }
            
            mService.getAllTables().db.setTransactionSuccessful();
        }catch(Exception e) {
        	// Reset so a failure after a code of 0 is reported as -1 and the refresh broadcasts
        	// are skipped.
        	code = -1;
        	MyLog.e(TAG, TAG + " - run():" + e.toString(), e);  
        } finally {
            if (mService.getAllTables().db.inTransaction()) {
                mService.getAllTables().db.endTransaction();
            }
            
            if(code == 0){
            	mService.sendBroadcast(new Intent("weiyouActionChangeMyGroupState"));
            	mService.sendBroadcast(new Intent("weiyouActionTopicInfoRefresh"));
            }
            
            Intent intent = new Intent("weiyouActionQunUpdateFinish");
            intent.putExtra("code", code);
            intent.putExtra("error_msg", errormsg);
            mService.sendBroadcast(intent);
        }
    }
}
