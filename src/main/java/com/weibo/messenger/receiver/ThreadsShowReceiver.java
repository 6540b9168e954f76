/*
 * Routes broadcasts to the ThreadsView conversation list. Most data-changing actions call
 * delayChangeListData, which debounces reloads: each call cancels the pending TimerTask and
 * schedules a new one 500 ms later, so a burst of broadcasts yields one reload. The task builds
 * the new cursor on the Timer's background thread and hands it to updateUIAfterCursorChange
 * through runOnUiThread. Other actions call a single ThreadsView method directly, and any
 * Throwable is logged.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.ThreadsView;

import java.util.Timer;
import java.util.TimerTask;

public class ThreadsShowReceiver extends ActionReceiver {
	
	private static final String TAG="ThreadsShowReceiver";
	private ThreadsView threadsView;
	/**
	 * One Timer thread per receiver instance; refreshTask holds the only pending reload, or null
	 * when none is scheduled.
	 */
	private Timer refreshTimer = new Timer();
	private TimerTask refreshTask = null; 

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			threadsView = (ThreadsView) context;
			String action = intent.getAction();
			MyLog.d(TAG, "onReceive() - Action " + action);
	
			/** 列表显示 显示数据库基本信息    */
			if(action.equals("weiyouThreadsShow")){
				delayChangeListData();
			} else if(action.equals("weiyouThreadsShowQuick")){
				delayChangeListData();
			} else if (action.equals("weiyouFavoritesRefresh")){
				delayChangeListData();
			
			} else if(action.equals("weiyouActionRefreshMessage")){
				threadsView.closeRefreshUpdate();
				delayChangeListData();
			} else if(action.equals("weiyouActionChangeFavorites")){
				delayChangeListData();
			/** 更新多条会话状态   */
			} else if(action.equals("weiyouUpdateSmsStatus")){
				threadsView.updateSmsStatus(intent);
			/** 某人换了头像，更新该人头像   */
			} else if(action.equals("weiyouChangeAvatar")){
				threadsView.changeAvatar(intent);
				delayChangeListData();
			} else if (action.equals("weiyouChangeCustomImage")) {
				threadsView.changeCustomAvatar(intent);
			/** 改变在线状态  */
			} else if (action.equals("weiyouActionOnLine")) {
				threadsView.changeOnLine(intent);
			} else if(action.equals("weiyouActionLoginFail")){
				threadsView.loginFail();
			/** 退出会话 之后进行的列表刷新操作  */
			} else if(action.equals("weiyouActionRemoveThreadFinished")){
				threadsView.refreshThreadsView();
			} else if (action.equals("weiyouActionFavNickUpdate")) {
				threadsView.userInfoUpdate(intent);
				delayChangeListData();
			} else if (action.equals("weiyouActionSearchResultsShow")){
				threadsView.userInfoUpdate(intent);
				delayChangeListData();
			} else if (action.equals("weiyouActionShowBanner")) {
				threadsView.showBanner(true);
			} else if (action.equals("weiyouActionLoginIng")) {
				threadsView.showNotifyView(R.string.sta_logining);
			} else if (action.equals("weiyouActionNetworkFail")) {
				// network failures are ignored here
			} else if (action.equals("weiyouActionThreadViewRefresh")) {
				threadsView.refreshThreadDownView();
			} else if (action.equals("weiyouActionIgnoreAllSmsFinish")) {
				threadsView.finishRemoveUnreadRemind();
			}
	
		} catch (final Throwable t) {
			MyLog.e(TAG, "onReceive", t);
		}
	}
	
	/**
	 * Cancelling and purging drops the queued task so it never runs; a task that has already
	 * started is not interrupted and still delivers its cursor.
	 */
	private void closeRefreshTask() {
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTimer.purge();
			refreshTask = null;
		}
	}
	/**
	 * Example: broadcasts at 0 ms and 300 ms cancel the first task, so a single reload runs at
	 * about 800 ms.
	 */
	private void delayChangeListData(){
		closeRefreshTask();
		refreshTask = new TimerTask(){
			// Held on the task so the UI runnable can read the cursor produced on the Timer
			// thread; it is cleared once the UI has received it.
			Cursor mCur = null;
			@Override
			public void run(){					
				mCur = threadsView.updateCursorMap();
				threadsView.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						threadsView.updateUIAfterCursorChange(mCur);
						mCur = null;
					}
					
				});
			};
		};
		refreshTimer.schedule(refreshTask, 500);
	}
}
