/*
 * Relays favorites broadcasts to a FavoritesView: status refreshes, buddy-deletion results,
 * multichat cancellation and avatar changes. It also keeps a Timer holding at most one pending
 * task, which posts delayed work to the UI thread.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.FavoritesView;

import java.util.Timer;
import java.util.TimerTask;

public class FavsRefreshReceiver extends ActionReceiver {
	private static final String TAG = "FavsRefreshReceiver";
	public static final String STATUS_NEW_FAVS = "StatusNewFavorites";
	private FavoritesView fv;
	/**
	 * This single Timer is owned by the receiver; refreshTask holds the only pending task, or null
	 * when there is none.
	 */
	private Timer refreshTimer = new Timer();
	private TimerTask refreshTask = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		fv = (FavoritesView) context;
		String action = intent.getAction();
		if (action.equals("weiyouFavoritesRefresh")) {
			;
		} else if (action.equals("weiyouActionFavsStatusRefresh")) {
			fv.changeStatus(intent);
		} else if(action.equals("weiyouActionDelBuddy")){
			// A missing RespCode reaches parseDelBuddyResult as -1.
			int code = intent.getIntExtra("RespCode", -1);
			fv.parseDelBuddyResult(code);
		} else if (action.equals("weiyouActionCancelMultiFinish")) {
			fv.cancelMultiChatsFinish(intent);
		} else if (action.equals("weiyouChangeAvatar")) {
			fv.changeAvatar(intent);
		}
	}
	
	/**
	 * 停止刷新ListView任务
	 */
	private void closeRefreshTask() {
		if (refreshTask != null) {
			refreshTask.cancel();
			// purge drops cancelled tasks from the Timer's queue so they are not retained.
			refreshTimer.purge();
			refreshTask = null;
		}
	}
	
	/**
	 * 延迟更新ListView
	 * 延迟时间为1.5秒
	 */
	private void delayChangeListData() {
		// Clearing any pending task first means repeated calls restart the wait instead of
		// stacking tasks.
		closeRefreshTask();
		refreshTask = new TimerTask() {
			public void run() {
				fv.runOnUiThread(new Runnable() {
					public void run() {
					}
				});
			}
		};
		refreshTimer.schedule(refreshTask, 1500);
	}
}
