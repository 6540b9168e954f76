/*
 * Copies each user's latest status text into the signature column of two contact tables. run
 * parses the "statuses" array and calls parseWeiboStatuses per entry inside one transaction. That
 * transaction is committed only when the code is "0" and no exception escapes, and a refresh
 * broadcast follows on every path through the try.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLatestWeiboStatuses extends UpdateRunnable implements Runnable{

	private static final String TAG = "GetLatestWeiboStatuses";

	/**
	 * The Context comes before the ContentValues here, the reverse of the other runnables'
	 * constructors.
	 */
	public GetLatestWeiboStatuses(int type, Context ct, ContentValues res) {
		super(ct, res);
	}
	
	
	@Override
	public void run() {
		
		// Returning before the try skips the refresh broadcast as well.
		if (mService.getAllTables() == null || mService.getAllTables().db == null)
			return;

		try {
			mService.getAllTables().db.beginTransaction();
			
			String jsonStr = (String) mResult.getAsString("JsonStringResult");
			JSONObject jsonobj = new JSONObject(jsonStr);
	
			String code = StringUtil.getJsonString(jsonobj, "code");
			if (code.equals("0")) { // only update signatures when the request succeeded
				JSONArray jsonStatuses = StringUtil.getJsonArray(jsonobj, "statuses");
				for (int i = 0; i < jsonStatuses.length(); i++) {
					JSONObject jsonObject = jsonStatuses.getJSONObject(i);
					parseWeiboStatuses(jsonObject, mService);
				}
				
				mService.getAllTables().db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			MyLog.e(TAG, "GetLatestWeiboStatuses - run():" + e.toString(), e);
		}
		finally {
			mService.getAllTables().db.endTransaction();
			// Sent after endTransaction, even on failure, so the list redraws from whatever the
			// tables hold.
			mService.sendBroadcast(new Intent("weiyouRefreshLastestWeiboList"));
		}
	}
	
	private void parseWeiboStatuses(JSONObject jsonObject, WeiyouService mService) {
		if (jsonObject != null) {
			try {
				String uid = StringUtil.getJsonString(jsonObject, "uid");
				String signature = StringUtil.getJsonString(jsonObject, "text");
				
				ContentValues cv = new ContentValues();
				cv.put("signature", signature);
				// Update only, with no insert fallback, so a uid with no row in a table leaves
				// that table unchanged. The same ContentValues is applied to both tables.
				mService.getAllTables().weiFavsTable.update(cv, "weiboid" + "=?", new String[]{uid});

				mService.getAllTables().weiNickSearchTable.update(cv, "weiboid" + "=?", new String[]{uid});
			} catch (JSONException e) {
				MyLog.e(TAG, "GetLatestWeiboStatuses - parseWeiboStatuses()" , e);
			}
		}
	}

}
