/*
 * Delivers the status code of an add-to-blacklist request to a WeiboBlacklistsView.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.WeiboBlacklistsView;

public class BlackListViewRefreshReceiver extends ActionReceiver {
	
	WeiboBlacklistsView blacklist;
	@Override
	public void onReceive(Context context, Intent intent) {
		blacklist = (WeiboBlacklistsView) context;
		String actionType = intent.getAction();		
		if(actionType.equals("weiyouActionAddBlackList")){
			// The status is -1 when the broadcast has no StatusCode extra.
			int status = intent.getIntExtra("StatusCode", -1);
			blacklist.addblackafterserver(status);	
		}
	}
}
