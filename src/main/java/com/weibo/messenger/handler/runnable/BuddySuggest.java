/*
 * Stores a buddy suggestion from mResult as an unread row in the friend assistant table and alerts
 * the user: it opens thread 3, posts a notification, updates tab view 23, broadcasts
 * weiyouThreadsShow and weiyouBuddySuggestRefresh, then plays sound and vibration as the user
 * settings allow.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.UIUtil;

public class BuddySuggest extends UpdateRunnable implements Runnable {
	
	private static final String TAG="BuddySuggest";
	
	public BuddySuggest(int cmdId, ContentValues values, Context ctx) 
	{
		super(ctx, values);
	}
	 
	public void run()
	{
		// Because Throwable is caught, a missing SuggestType or SuggestId, whose unboxing throws,
		// is only logged and yields no record and no notification.
		try
		{
			int type=mResult.getAsInteger("SuggestType");
			long uid=mResult.getAsLong("SuggestId");
			String note=mResult.getAsString("SuggestNote");
			String name=mResult.getAsString("SuggestName");
			String avatar=mResult.getAsString("SuggestAvatar");
	
			// The record's time is the local time of insertion, not a time taken from the
			// suggestion.
			long time=System.currentTimeMillis();
			
			ContentValues res=new ContentValues();
			res.put("type", type);
			res.put("weiboid", Long.toString(uid));
			res.put("note", note);
			res.put("name", name);
			res.put("avatarurl", avatar);
			res.put("time", time);
			//add a new record to database,新增一条记录
			res.put("read", 0);
			long lid=mService.getAllTables().friendAssistantTable.insert(res);
			MyLog.d(TAG, "BuddySuggest- suggest name " + name + " note " + note + " weiboid " + uid +" insert id " +lid);

			mService.getAllTables().weiAddOnsTable.openThread(3);
	        UIUtil.performNotification(mService);
	        
            mService.getRefresher().sendStatus2TabView(23);
	        
	        mService.sendBroadcast(new Intent("weiyouThreadsShow"));
			
			//通知列表UI更新
			mService.sendBroadcast(new Intent(
					"weiyouBuddySuggestRefresh"));
            if (UIUtil.decideWhetherSoundIsOn(mService))
                UIUtil.performMyNotificationSound(mService);
            if (UIUtil.decideWhetherVibrateIsOn(mService)) {
                UIUtil.performVibrate(mService);
            }
		}
		catch(Throwable t)
		{
			MyLog.e(TAG, "run", t);
		}
	}
}
