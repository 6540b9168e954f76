/*
 * Records a newly created group after the server confirms it. On code 0 it inserts the group row
 * inside a transaction, with the current user as owner, one member and a member cap of 30. It also
 * adds a matching entry in the related-group table, then adds a creation notice and refreshes the
 * thread and tab views. The finally block broadcasts the code and any server error message whether
 * the request succeeded, failed or threw; nothing happens when the tables or database are missing.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class QunCreate extends UpdateRunnable implements Runnable{

	private static final String TAG = "QunCreate";
	public QunCreate(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run(){
		
		int code = -1;
		String errormsg = "";
		
		if ((mService.getAllTables() != null) && (mService.getAllTables().db != null)) {
			
			try {
				
				String jsonStr = mResult.getAsString("JsonStringResult");
				
				JSONObject jsonobj = new JSONObject(jsonStr);
				
				code = StringUtil.getJsonInt(jsonobj, "code");
				MyLog.d(TAG, "code:" + code);
				// error_msg is read only for a nonzero code; on success, or on an exception before
				// this point, the broadcast carries an empty message.
				if (code != 0){
					errormsg = StringUtil.getJsonString(jsonobj, "error_msg");
					return;
				}
				
				//-----------------------------------------------事物开始------------------------------------------------
				mService.getAllTables().db.beginTransaction();
				String mucid = StringUtil.getJsonString(jsonobj, "id");
				int state = StringUtil.getJsonInt(jsonobj, "state");
				String creatorId = XmsConn.getWeiboId(mService);
				
				String subject = mResult.getAsString("MucSubject");
				String description = mResult.getAsString("MucDescription");
				String pid = mResult.getAsString("poi_id");
				int type = 0;
				String url = StringUtil.getJsonString(jsonobj, "url");
				long poigroupid = StringUtil.getJsonLong(jsonobj, "poi_group_id");
				ContentValues cv = new ContentValues();
				cv.put("owner_id", creatorId);
				cv.put("signature", description);
				cv.put("location_id", pid);
				cv.put("type", type);
				if(!TextUtils.isEmpty(subject))
					cv.put("pinyin",HanziToPinyin.getInstance().getPinyin(subject) + subject);
				cv.put("subject", subject);
				cv.put("member_count", 1);
				cv.put("max_member_count", 30);
				// The server id must parse as a long; a non-numeric id throws
				// NumberFormatException, the transaction rolls back, and the broadcast still
				// carries code 0.
				cv.put("_id", Long.valueOf(mucid));
				cv.put("poigroupid", poigroupid);
				cv.put("me_in", 0);
				cv.put("ads_url", url);
				cv.put("state", state);
				mService.getAllTables().poiTopicMultiChatsTable.insert(cv);

				ContentValues tempCV = new ContentValues();
				tempCV.put("tempId", String.valueOf(mucid));
				mService.getAllTables().userRelatedGroupTable.insert(tempCV);

				// The commit is only marked here; the notice insert below still runs inside the
				// transaction and is committed when the finally block calls endTransaction.
				mService.getAllTables().db.setTransactionSuccessful();
				
				mService.sendBroadcast(new Intent("weiyouActionChangeMyGroupState"));
				//添加建群通知
				cv.clear();
				cv.put("groupid", mucid);
				cv.put("buddyid", XmsConn.getWeiboId(mService));
				cv.put("date", System.currentTimeMillis());
				cv.put("read", 0);
				cv.put("status", 0);
				cv.put("type", 12);
				cv.put("flag", 0);
				mService.getAllTables().multiNotifyTable.insert(cv);
				
				mService.getAllTables().weiAddOnsTable.openThread(5);
				mService.sendBroadcast(new Intent("weiyouThreadsShow"));
				mService.getRefresher().sendStatus2TabView(23);
				
			} catch (Exception e) {
				MyLog.e(TAG, "QunCreate - run():" + e.toString(), e);
				
			} finally {
				if (mService.getAllTables().db.inTransaction()) {
					mService.getAllTables().db.endTransaction();
				}
				
				Intent intent = new Intent("weiyouActionQunGreate");
				intent.putExtra("code", code);
				intent.putExtra("errmsg",errormsg);
				mService.sendBroadcast(intent);
				
			}
		}

	}
	

}
