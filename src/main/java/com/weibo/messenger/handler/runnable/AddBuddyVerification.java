/*
 * Stores an incoming friend-request verification as an unread type-3 friend-assistant row, opens
 * that add-on thread, refreshes the tab view and thread list, and plays sound and vibration when
 * each setting is on. Any failure is logged and nothing is broadcast.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.table.DBConst;
import com.weibo.messenger.utils.UIUtil;

public class AddBuddyVerification extends UpdateRunnable implements Runnable {

    private String TAG = "AddBuddyVerification";
    
    public AddBuddyVerification(int Cmd, ContentValues res, Context ct)	{	
    	super(ct, res);
    }	
    
    public void run() {
        try {
            String weiboId = mResult.getAsString("UserWeiboId");
            String note = mResult.getAsString("confirm_message");
            String nick = mResult.getAsString("UserNick");
            String avatarUrl = mResult.getAsString("UserAvatarId");
            mResult.getAsString("UserSignature");
            // A missing time makes unboxing throw, caught by the Throwable handler before any row
            // is written.
            long time = mResult.getAsLong("time");
            
            ContentValues res = new ContentValues();
            res.put("type", 3);
            res.put("note", note);
            res.put("name", nick);
            res.put("avatarurl", avatarUrl);
            // The time is stored multiplied by 1000, e.g. 1,500 becomes 1,500,000.
            res.put("time", time * 1000L);
            res.put("read", DBConst.UNREAD);
            res.put("weiboid", weiboId);
            long lid = mService.getAllTables().friendAssistantTable.insert(res);
            
            MyLog.d(TAG, "Add Buddy Verify Message nick " + nick + " weiboid " + weiboId
                + " note " + note + " new id " + lid);

            mService.getAllTables().weiAddOnsTable.openThread(3);
    	    mService.getRefresher().sendStatus2TabView(23);
            mService.sendBroadcast(new Intent("weiyouThreadsShow"));
            mService.sendBroadcast(new Intent("weiyouBuddySuggestRefresh"));

            // Sound and vibration are decided separately, so either, both or neither may fire.
            if (UIUtil.decideWhetherSoundIsOn(mService))
                UIUtil.performMyNotificationSound(mService);
            if (UIUtil.decideWhetherVibrateIsOn(mService))
                UIUtil.performVibrate(mService);

        } catch (Throwable t) {
            MyLog.e(TAG, TAG + " - run()", t);
        }
    }
}
