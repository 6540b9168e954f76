/*
 * Forwards avatar changes, group member list results and batch follow results to the
 * ValueFriendView that registered it, each through one view method that takes the whole intent.
 */
package com.weibo.messenger.receiver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.ValueFriendView;

public class ValueFriendReceiver extends ActionReceiver{

	public ValueFriendView mContext;
	
	private static final String TAG = "ValueFriendReceiver";
	
	@SuppressLint("ParserError")
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = (ValueFriendView) context;
		String action = intent.getAction();
		
		/**
		 * 刷新头像
		 */
		if (action.equals("weiyouChangeAvatar")) {
			mContext.changeAvatar(intent);
		}
		
		// The checks are independent ifs, but since the action strings differ, at most one branch
		// runs per broadcast.
		if(action.equals("weiyouActionQunMembersFinish")){
			mContext.getQunMembersFinished(intent);
		}
		
		/**
		 * 一键关注，刷新界面
		 */
		
		if(action.equals("weiyouActionAttentionBatch")){
			mContext.attentionBatchFinish(intent);
		}
	}
	
	
}
