/*
 * Toggles one user's stored relation after the server confirms a change and broadcasts the result.
 * run reads the prior relation and weiboid from mResult. On code 0 it swaps the value, writes it
 * to both the favourites and the nick search tables, and broadcasts weiyouActionChangeRelation
 * with StatusCode 0 and the new UserRelation. Code -1, any other code, and exceptions each
 * broadcast StatusCode -1 without a relation.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;

import org.json.JSONObject;

public class ChangeRelation extends UpdateRunnable implements Runnable {
	private static final String TAG = "ChangeRelation";

	protected ChangeRelation(int cmdId, Context ctx, ContentValues values) {
		super(ctx, values);
	}

	public void run() {
		try {
			String jsonBack = mResult
					.getAsString("JsonStringResult");
			int relation = mResult
					.getAsInteger("UserRelation");
			String weiboId = mResult
			.getAsString("UserWeiboId");

			JSONObject json = new JSONObject(jsonBack);
			if (StringUtil.getJsonInt(json, "code") == 0) {
				MyLog.d(TAG, "relation change success");
				// The swap pairs 0 with 1 and 2 with 3, so a stored 2 becomes 3; any other value
				// is logged and written back unchanged.
				switch (relation) {
				case 0:
					relation = 1;
					break;
				case 1:
					relation = 0;
					break;
				case 2:
					relation = 3;
					break;
				case 3:
					relation = 2;
					break;
				default:
					MyLog.e(TAG, "ChangeRelation"
									+ "unsolved relation" + relation);
					break;
				}
				ContentValues cv = new ContentValues();
				cv.put("friend", relation);
				MyLog.d(TAG,
						"change relation database parameter ~~~~~"
								+ "relation" + relation);
				// Both updates use the same values and weiboid; their row counts are only logged,
				// so a user missing from either table still yields StatusCode 0.
				int updateDatabaseResult = mService.getAllTables().weiFavsTable
						.update(cv, "weiboid" + "=?",
								new String[] { weiboId });
				MyLog
						.d(
								TAG,
								"change relation at weiFavsTable -----------database result"
										+ updateDatabaseResult);
				
                int updateNickDatabaseResult = mService.getAllTables().weiNickSearchTable.update(cv,
                                "weiboid" + "=?", new String[]{weiboId});
                MyLog.d(TAG, "change relation at nickTable-----------database result"
                        + updateNickDatabaseResult);
				int success = 0;
				Intent myIntent = new Intent(
						"weiyouActionChangeRelation");
				myIntent.putExtra("StatusCode", success);
				myIntent.putExtra("UserRelation", relation);
				mService.sendBroadcast(myIntent);
			} else if (StringUtil.getJsonInt(json, "code") == -1) {
				MyLog.e(TAG,
						"relation change false ---request error");
				int success = -1;
				Intent myIntent = new Intent(
						"weiyouActionChangeRelation");
				myIntent.putExtra("StatusCode", success);
				mService.sendBroadcast(myIntent);
			} else {
				MyLog.d(TAG,
						"relation change false ---server error");
				int success = -1;
				Intent myIntent = new Intent(
						"weiyouActionChangeRelation");
				myIntent.putExtra("StatusCode", success);
				mService.sendBroadcast(myIntent);
			}
		} catch (Exception e) {
			// Exceptions, such as a missing UserRelation being unboxed, end with the same -1
			// broadcast; a failure between the two updates leaves the first one in place.
			MyLog.e(TAG, "changerelation run", e);
			int success = -1;
			Intent myIntent = new Intent(
					"weiyouActionChangeRelation");
			myIntent.putExtra("StatusCode", success);
			mService.sendBroadcast(myIntent);
		}

	}

}
