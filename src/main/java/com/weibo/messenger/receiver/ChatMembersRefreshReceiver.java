/*
 * Dispatches chat-member broadcasts to a ChatMembersView by action name. Subject changes, exit,
 * save, cancel, clear, share and member-removal results, network failures and avatar changes each
 * call one view method. Most of these handlers receive the whole intent, while the search and
 * member-list results pass only their RespCode. Two actions, finishing multichat creation and the
 * single-chat close broadcast, finish the activity.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.ChatMembersView;

public class ChatMembersRefreshReceiver extends ActionReceiver {
	
	private ChatMembersView mContext = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The receiver requires registration from a ChatMembersView; any other context makes this
		// cast throw.
		mContext = (ChatMembersView) context;
		String action = intent.getAction();
		if (action.equals("weiyouActionMucSubjectSet")) {
			mContext.setSubject(intent);
		} else if (action.equals("weiyouActionExitMultiChatsFinish")) {
			mContext.exitMuc(intent);
		} else if (action.equals("weiyouActionNetworkFail")) {
			mContext.networkFail(intent);
		} else if (action.equals("weiyouChangeAvatar")) {
			mContext.changeAvatar(intent);
		} else if (action.equals("weiyouActionSaveMultiFinish")) {
			mContext.saveMultiChatsFinish(intent);
		} else if (action.equals("weiyouActionCancelMultiFinish")) {
			mContext.cancelMultiChatsFinish(intent);
		} else if (action.equals("weiyouActionClearThreadResult")) {
			// The plain clear-thread result passes the intent to one overload, and the False
			// variant calls the overload that takes no arguments.
			mContext.clearThreadResult(intent);
		} else if (action.equals("weiyouActionClearThreadResultFalse")) {
			mContext.clearThreadResult();
		} else if (action.equals("weiyouActionSearchResultsShow")) {
			// The search and member-list results both default RespCode to 0 when it is missing.
			int respCode = intent.getIntExtra("RespCode", 0);
			mContext.parseRefreshResult(respCode);
		} else if (action.equals("weiyouActionGetMucMembersList")) {
			int respCode = intent.getIntExtra("RespCode", 0);
			mContext.parseRefreshMucMembersResult(respCode);
		} else if (action.equals("weiyouActionMemberRemoveMultiChatsFinish")) {
			mContext.removeMemberFinish(intent);
		} else if (action.equals("weiyouActionShareMultiChatsFinish")) {
			mContext.share2WeiboFinish(intent);
		}
      /****↓****所有功能页面关闭的广播处理*******↓****/
		else if (action.equals("weiyouActionFinishCreateMultichat")) {
			mContext.finish();
		} else if (action.equals("weiyouActionUnusedchatFinishSingle")) {
			mContext.finish();
		}
      /****↑****所有功能页面关闭的广播处理*******↑****/
	}

}
