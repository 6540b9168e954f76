/*
 * Forwards broadcasts to the nickname-search screen. onReceive casts the delivering Context to
 * SearchNickView and then calls either searchNickFinished or changeAvatar with the intent,
 * depending on the action string. Any other action is ignored.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.favs.SearchNickView;

/** 昵称搜索界面的广播对象，收到搜索完成或头像变化的广播后刷新界面 */
public class SearchNickViewRefreshReceiver extends ActionReceiver {
	
	/** the tag for MyLog */
	private static final String TAG = "SearchNickViewRefreshReceiver";
	
	/** 保存本活动对象 */
	public SearchNickView mContext;
	
	/** 程序的入口方法，将广播对象与Activity进行关联，并根据不同的Action进行不同的处理 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The cast assumes the receiver was registered from a SearchNickView. Any other Context
		// throws ClassCastException here.
		mContext = (SearchNickView) context;
		String action = intent.getAction();
		if(action.equals("weiyouActionSearchNickFinish")) {
			MyLog.d(TAG, "SearchNickFinished refresh NickSearchView");
			mContext.searchNickFinished(intent);
		}
		else if(action.equals("weiyouChangeAvatar")) {
			mContext.changeAvatar(intent);
		}
	}

}
