/*
 * Fetches the hot search keyword list and broadcasts it rather than storing it. run parses "code",
 * "count", "version" and the "hot" array into two parallel arrays and sends them in a
 * "weiyouGetHotWordFinish" broadcast from its finally block. The transaction wraps
 * groupSearchListTable.needClear and is marked successful only when code is 0 and parsing
 * completes.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetHotWord extends UpdateRunnable implements Runnable{

	private static final String TAG = "GetHotWord";
	/**
	 * Both arrays are sized by the reply's "count" field, not by the length of the hot array.
	 */
	private String[] keywordArray;
	private int[] stateArray;

	public GetHotWord(int type, ContentValues res, Context ct) {
		super(ct, res);

	}

	@Override
	public void run() {
		int code = 0;
		int version = 0;
		int count = 0;

		try {
			mService.getAllTables().db.beginTransaction();
			String jsonStr = (String) mResult.getAsString("JsonStringResult");
			JSONObject jsonobj;
			// Called before the reply is parsed, inside the transaction, so its effect is kept
			// only if the transaction is later marked successful.
			mService.getAllTables().groupSearchListTable.needClear();
			jsonobj= new JSONObject(jsonStr);
			MyLog.d(TAG, jsonStr);
			code = StringUtil.getJsonInt(jsonobj, "code");
			count = StringUtil.getJsonInt(jsonobj, "count");
			version = StringUtil.getJsonInt(jsonobj, "version");
			keywordArray = new String[count];
			stateArray = new int[count];
			if (code == 0) { 
				JSONArray userArray = StringUtil.getJsonArray(jsonobj, "hot");
				// If the hot array has more entries than count, the array write throws
				// ArrayIndexOutOfBoundsException. That is not a JSONException, so the outer catch
				// reports code -2.
				for (int i = 0; i < userArray.length(); i++) {
					try {
						JSONObject jsonItem = userArray.getJSONObject(i);
						if(jsonItem == null){
							MyLog.d(TAG, "jsonItem == null");
							// Returning here still runs the finally block, which broadcasts code 0
							// with the partly filled arrays, but leaves the transaction unmarked.
							return;
						}
						String keyword = StringUtil.getJsonString(jsonItem, "keyword");
						int state = StringUtil.getJsonInt(jsonItem, "state");
						keywordArray[i]=keyword;
						stateArray[i]=state;
					} catch (JSONException e) {
						MyLog.e(TAG, "GetHotWord - parseUserInfo()", e);
					}
				}
				mService.getAllTables().db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			MyLog.e(TAG, "GetHotWord " + e.toString(), e);
			// -2 tells listeners the reply could not be parsed. The arrays may then be null if the
			// failure came before they were allocated.
			code = -2;
		}finally {
			Intent mIntent = new Intent("weiyouGetHotWordFinish");
			mIntent.putExtra("code", code);
			mIntent.putExtra("keywords", keywordArray);
			mIntent.putExtra("State", stateArray);
			mIntent.putExtra("VersionString", version);
			mIntent.putExtra("Count", count);
			mService.sendBroadcast(mIntent);
			MyLog.d(TAG, "GetHotWord finish");
			// The transaction ends after the broadcast, so listeners may run while it is still
			// open.
			mService.getAllTables().db.endTransaction();
		}

	}
}
