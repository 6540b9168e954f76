/*
 * Applies the server's reply to a change of contact remark. It parses the JSON result held in
 * mResult, and on code 0 stores the new remark and a recomputed pinyin key on the contact row for
 * that weibo id. Every path, including an exception, ends in one "weiyouActionModifyRemark"
 * broadcast. Its StatusCode is 0 for success and -1 otherwise, and only the success broadcast
 * carries the id and the remark.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class ModifyRemark extends UpdateRunnable implements Runnable {

	private static final String TAG = "ModifyRemark";

	/**
	 * The id argument is ignored; only the context and the result values reach the superclass.
	 */
	protected ModifyRemark(int id, ContentValues result, Context ct) {
		super(ct, result);
	}

	@Override
	public void run() {
		try{
			 String jsonBack = mResult.getAsString("JsonStringResult");
			 String uids = mResult.getAsString("UserWeiboId");
			 String remark = mResult.getAsString("remark");
			 String name = mResult.getAsString("UserNick");
			 JSONObject jsonResult = new JSONObject(jsonBack);
			 int code = StringUtil.getJsonInt(jsonResult, "code");
			 if (code == 0) {
				 MyLog.d(TAG, "add  black success");
				 ContentValues cv = new ContentValues();
				 cv.put("remark", remark);
				
				// The pinyin key is the pinyin of the remark joined with the name from
				// getContactNameNew, followed by the same two strings unconverted.
				String pinyin = HanziToPinyin.getInstance().getPinyin(remark
						+ TableCollection.getContactNameNew(name, remark, ""))
						+ remark
						+ TableCollection.getContactNameNew(name, remark, "");
				MyLog.d(TAG, "pinyin " + pinyin);
				pinyin = StringUtil.checkPinyinHeader(pinyin);
				cv.put("pinyin", pinyin);
				MyLog.d(TAG, "modify remark ---- database change");
				// Rows are matched by weiboid. The update count is only logged, so zero matching
				// rows still gives a success broadcast.
				int updateDataBaseResult = mService.getAllTables().weiFavsTable.update(cv, "weiboid=?",
						new String[] { uids });
				MyLog.d(TAG, "modify remark ----database change result "
						+ updateDataBaseResult);
				int success = 0;
				Intent myIntent = new Intent("weiyouActionModifyRemark");
				myIntent.putExtra("StatusCode", success);
				myIntent.putExtra("UserWeiboId", uids);
				myIntent.putExtra("UserRemark", remark);
				mService.sendBroadcast(myIntent);
			 } else {
			  MyLog.e(TAG, "relation change false ---server error");
			  int success = -1;
			  Intent myIntent = new Intent("weiyouActionModifyRemark");
			  myIntent.putExtra("StatusCode", success);
			  mService.sendBroadcast(myIntent);
			 }
		}catch(Exception e){
			MyLog.e(TAG, "addblacklist run", e);
			int success = -1;
			Intent myIntent = new Intent("weiyouActionModifyRemark");
			myIntent.putExtra("StatusCode", success);
			mService.sendBroadcast(myIntent);
		}
	}

}
