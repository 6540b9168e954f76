/*
 * Routes member-list refreshes and avatar changes to a ChatMembersIntroduce view, and finishes the
 * view on the single-chat close broadcast.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.ChatMembersIntroduce;

public class ChatMembersRefreshIntroduceReceiver extends ActionReceiver {
	
	private ChatMembersIntroduce mContext = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The cast throws ClassCastException unless the registering context is a
		// ChatMembersIntroduce.
		mContext = (ChatMembersIntroduce) context;
		String action = intent.getAction();
		if (action.equals("weiyouActionGetMucMembersList")) {
			// A missing RespCode reads as 0 before the view parses it.
			int respCode = intent.getIntExtra("RespCode", 0);
			mContext.parseRefreshMucMembersResult(respCode);
		} else if(action.equals("weiyouChangeAvatar")) {
			mContext.changeAvatar(intent);
		}
      /****↓****所有功能页面关闭的广播处理*******↓****/
       else if (action.equals("weiyouActionUnusedchatFinishSingle")) {
			mContext.finish();
		}
      /****↑****所有功能页面关闭的广播处理*******↑****/
	}

}
