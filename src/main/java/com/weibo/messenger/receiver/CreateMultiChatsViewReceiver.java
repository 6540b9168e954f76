/*
 * Drives a CreateMultiChatsView from broadcasts. Changes to favorites, avatars and status refresh
 * its lists or cursors. Results for creating, joining, cancelling, sharing and group invites go to
 * their handlers, and exit and network-failure actions close or notify the view. A Timer holding
 * at most one pending task can also post a delayed adapter refresh back to the UI thread.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.R;
import com.weibo.messenger.view.CreateMultiChatsView;

import java.util.Timer;
import java.util.TimerTask;

public class CreateMultiChatsViewReceiver extends ActionReceiver {
	
	private static final String TAG = "CreateMultiChatsViewReceiver";
	public static final String STATUS_NEW_FAVS = "StatusNewFavorites";
	private CreateMultiChatsView mContext;
	/**
	 * One Timer per receiver; its background thread runs refreshTask, which is cancelled and
	 * replaced rather than queued behind earlier tasks.
	 */
	private Timer refreshTimer = new Timer();
	private TimerTask refreshTask = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = (CreateMultiChatsView) context;
		String action = intent.getAction();
		if (action.equals("weiyouFavoritesRefresh")) {
			mContext.filterContent();
		} else if (action.equals("weiyouActionChangeFavorites")) {
			mContext.refreshFavoritesView();
		} else if (action.equals("weiyouChangeAvatar")) {
			mContext.changeAvatar(intent);
		} else if (action.equals("weiyouActionNewFavPush")) {
			String newFavName = intent.getStringExtra("ContactFullName");
			// The toast text is the find_new_fav string followed directly by the contact's name; a
			// missing name is appended as the text "null".
			mContext.showToast(mContext.getString(R.string.find_new_fav)+newFavName);
			mContext.refreshFavoritesView();
		} else if (action.equals("weiyouActionFavContentUpdate")) {
			// Content updates and nickname updates both requery with refreshCursor(true).
			mContext.refreshCursor(true);
		} else if (action.equals("weiyouActionFavNickUpdate")) {
			mContext.refreshCursor(true);
		} else if (action.equals("weiyouActionJoinMultiChatsFinish")) {
			mContext.joinMucMembersResult(intent);
		} else if (action.equals("weiyouActionFavsStatusRefresh")) {
			mContext.changeStatus(intent);
		} else if (action.equals("weiyouActionActiveExit")) {
			mContext.finish();
		} else if (action.equals("weiyouActionCreateMultiChatsFinish")) {
			mContext.openNewMultiChats(intent);
		} else if (action.equals("weiyouActionNetworkFail")) {
			mContext.networkFails(intent);
		} else if (action.equals("weiyouActionCancelMultiFinish")) {
			mContext.cancelMultiChatsFinish(intent);
		} else if(action.equals("weiyouFavoritesPullDownRefresh")) {
			// The pull-down indicator is closed before all cursors are reloaded.
			mContext.closeRefreshUpdate();
			mContext.refreshAllCursors();
		} else if (action.equals("weiyouRefreshLastestWeiboList")) {
			mContext.notifyAdapterDataChanged();
		} else if (action.equals("weiyouActionShareMultiChatsFinish")) {
			mContext.openAfaterShareWeibo(intent);
		} else if (action.equals("weiyouChangeCustomImage")) {
			mContext.changeCustomAvatar(intent);
		} else if (action.equals("weiyouActionGroupCreationVerified")
				|| action.equals("weiyouActionGroupModificationVerified")) {
			mContext.changeGroupVerifyState(intent);
		} else if (action.equals("weiyouActionGroupMemberInviteFinish")) {
			mContext.inviteGroupMembersFinish(intent);
		}else if (action.equals("weiyouActionChangeMyGroupState")) {
			mContext.refreshAllCursors();
		}
	}
	/**
	 * 延迟更新ListView
	 * 延迟时间为1.5秒
	 */
	private void delayChangeListData() {
		// Cancelling any pending task first keeps at most one delayed refresh queued, so rapid
		// calls collapse into the last one.
		closeRefreshTask();
		refreshTask = new TimerTask() {
			public void run() {
				// The TimerTask runs on the Timer's thread, so the adapter update is posted to the
				// activity's UI thread.
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						mContext.notifyAdapterDataChanged();
					}
				});
			}
		};
		refreshTimer.schedule(refreshTask, 1500);
	}
	/**
	 * 停止刷新ListView任务
	 */
	private void closeRefreshTask() {
		if (refreshTask != null) {
			refreshTask.cancel();
			// purge removes the cancelled task from the Timer's queue, and clearing the field
			// marks that no task is pending.
			refreshTimer.purge();
			refreshTask = null;
		}
	}

}
