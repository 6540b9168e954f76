/*
 * Sets the friend relation of the user named by GlobalId to UserRelation in weiFavsTable and then
 * broadcasts weiyouActionFavContentUpdate; the user's row is kept, not deleted.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;

public class RemoveBuddy extends UpdateRunnable implements Runnable {
	
	private static final String TAG = "RemoveBuddy";

	public RemoveBuddy(int cmd, ContentValues res, Context ct) {
		super(ct, res);
	}

	@Override
	public void run() {
		try {
			String jid = mResult.getAsString("GlobalId");
			int relation = mResult.getAsInteger("UserRelation");
			
            ContentValues cv = new ContentValues();
            cv.put("friend", relation);

			// Zero matching rows is only logged, and the broadcast is still sent.
			int updateResult = mService.getAllTables().weiFavsTable
					.update(cv, "weiboid=?",
							new String[]{jid});
			
            MyLog.d(TAG , "Remove Buddy for " + jid + " relation " + relation + " updateResult " + updateResult);
			Intent intent = new Intent("weiyouActionFavContentUpdate");
			mService.sendBroadcast(intent);
		} catch (Throwable t) {
            // A missing UserRelation makes unboxing throw and lands here, and then no broadcast is
            // sent.
            MyLog.e(TAG, "run", t);
            ErrLog.getInstance().e(TAG, "run", t);
		}
	}
}
