/*
 * Maps contact-list broadcasts onto SelectFavoritesView. Each onReceive casts the delivering
 * Context into mContext and calls the matching view method: cursor or adapter refreshes, group and
 * multi-chat results, avatar changes, network failures or exit. The helper pair closeRefreshTask
 * and delayChangeListData shares one Timer and one pending task. Together they post
 * notifyAdapterDataChanged to the UI thread 1500 ms later and cancel any earlier pending task
 * first, so only the latest one fires.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.R;
import com.weibo.messenger.view.SelectFavoritesView;

import java.util.Timer;
import java.util.TimerTask;

/** 联系人列表数据变化广播处理类，该该类通过activity对象来对进行实时刷新，然后等待activity对象进行进一步的界面更新 */
public class SelectFavsRefreshRecerver extends ActionReceiver {

	public static final String STATUS_NEW_FAVS = "StatusNewFavorites";
	
	/** the tag for MyLog */
	private final static String TAG = "SelectFavsRefreshReceiver";
	
	/** 自身的活动对象 */
	private SelectFavoritesView mContext;

	/**
	 * A single Timer thread is created with the receiver and reused for every delayed refresh.
	 * closeRefreshTask purges cancelled tasks from it.
	 */
	private Timer refreshTimer = new Timer();
	
	/**
	 * Holds the pending delayed refresh, or null when none is scheduled.
	 */
	private TimerTask refreshTask = null;

	@Override
	public void onReceive(Context arg0, Intent arg1) {
		mContext = (SelectFavoritesView) arg0;
		String action = arg1.getAction();
		if (action.equals("weiyouFavoritesRefresh")) {
			mContext.filterContent();
		} else if (action.equals("weiyouActionChangeFavorites")) {
			// 刷新当前list cursor 内容。
			mContext.refreshFavoritesView();
		} else if (action.equals("weiyouChangeAvatar")) {
			mContext.changeAvatar(arg1);
		} else if (action.equals("weiyouActionNewFavPush")) {
			// 收到新好友推送后提示并刷新列表。
			String newFavName = arg1.getStringExtra("ContactFullName");
			String toastMessage = mContext.getString(R.string.find_new_fav) + newFavName;
			mContext.showToast(toastMessage);
			mContext.refreshFavoritesView();
		} else if (action.equals("weiyouActionFavContentUpdate")) {
			// Content updates and nickname updates both reload the cursor the same way.
			mContext.refreshCursor(true);
		}else if(action.equals("weiyouActionFavNickUpdate")){
			mContext.refreshCursor(true);
		}else if(action.equals("weiyouActionFavsStatusRefresh")) {
			mContext.changeStatus(arg1);
		}else if(action.equals("weiyouActionActiveExit")) {
			mContext.finish();
		}else if(action.equals("weiyouActionCreateMultiChatsFinish")) {
			mContext.openNewMultiChats(arg1);
		}else if(action.equals("weiyouActionNetworkFail")){
			mContext.networkFails(arg1);
		}else if(action.equals("weiyouActionCancelMultiFinish")){
			mContext.cancelMultiChatsFinish(arg1);
		}else if(action.equals("weiyouFavoritesPullDownRefresh")){
			// A pull-down refresh ends the refresh indicator before reloading every cursor.
			mContext.closeRefreshUpdate();
			mContext.refreshAllCursors();
		}else if(action.equals("weiyouRefreshLastestWeiboList")){
			mContext.notifyAdapterDataChanged();
		}else if(action.equals("weiyouActionShareMultiChatsFinish")){
			mContext.openAfaterShareWeibo(arg1);
		}else if(action.equals("weiyouChangeCustomImage")){
			mContext.changeCustomAvatar(arg1);
		} else if(action.equals("weiyouActionGroupCreationVerified")){
			// Group creation and group modification verification share one handler.
			mContext.changeGroupVerifyState(arg1);
		} else if(action.equals("weiyouActionGroupModificationVerified")){
			mContext.changeGroupVerifyState(arg1);
		} else if(action.equals("weiyouActionGroupMemberInviteFinish")){
			mContext.inviteGroupMembersFinish(arg1);
		} else if(action.equals("weiyouActionChangeMyGroupState")) {
			mContext.refreshAllCursors();
		}
	}
	
	/** 关闭当前的延时刷新的计时器 */
	private void closeRefreshTask() {
		// cancel stops the pending task from running, and purge drops it from the timer queue.
		// Nulling the field marks that nothing is pending.
		if(refreshTask != null) {
			refreshTask.cancel();
			refreshTimer.purge();
			refreshTask = null;
		}
	}
	
	/** 延时刷新数据，主要目的是等cursor数据刷新完毕之后，再通知数据变化 */
	private void delayChangeListData() {
		// Cancelling first means repeated calls within 1500 ms restart the delay, so a burst of
		// changes ends in one notification.
		closeRefreshTask();
		refreshTask = new TimerTask() {

			@Override
			public void run() {
				// A TimerTask runs on the timer's own thread, so the adapter notification is
				// posted back to the UI thread. It reads mContext when it runs, meaning it uses
				// whichever activity the latest broadcast stored.
				mContext.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mContext.notifyAdapterDataChanged();
					}
					
				});
			}
		};
		refreshTimer.schedule(refreshTask, 1500);
	}
}
