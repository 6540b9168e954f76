/*
 * Feeds contact-favorites broadcasts into a MobileFavsView: list refreshes, upload completion,
 * network failure, mobile update results, add-buddy results and relation changes. Most branches
 * act only while the view is the top activity, as checked by Util.isTopActivity, so a view in the
 * background ignores them. A plain refresh and an update result are applied regardless.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.cropimage.Util;
import com.weibo.messenger.view.favs.MobileFavsView;

public class ContactsFavsRefreshReceiver extends ActionReceiver {
	
	private MobileFavsView mobileFavsView;
	@Override
	public void onReceive(Context context, Intent intent) {
		mobileFavsView = (MobileFavsView) context;
		String action = intent.getAction();
		if(action.equals("weiyouActionContactsFavsRefresh")){
			mobileFavsView.refreshFavoritesView();
		}else if(action.equals("weiyouActionGetContactsFavsListFnish")){
			// A finished fetch counts as success only when just_finish_upload is true; otherwise,
			// including when the extra is absent, it is handled as a network failure.
			boolean justAfterUpload = intent.getBooleanExtra("just_finish_upload", false);
			if (Util.isTopActivity(mobileFavsView)) {
				if(justAfterUpload){
					mobileFavsView.setProgressBarShow(false);
					mobileFavsView.refreshFavoritesView();
				}else {
					mobileFavsView.networkFail();
				}
			}
		}else if(action.equals("weiyouActionNetworkFail")){
			if (Util.isTopActivity(mobileFavsView)) {
				mobileFavsView.networkFail();
			}
		}else if(action.equals("weiyouActionMobileUpdateResult")){
			// RespCode defaults to 1 here, unlike the 0 used by the add-buddy branches.
			int code = intent.getIntExtra("RespCode", 1);
			mobileFavsView.updateContactsFavsListResult(code);
		}else if(action.equals("weiyouActionAddBuddyByMobile")){
			if (Util.isTopActivity(mobileFavsView)) {
				int status = intent.getIntExtra("RespCode", 0);
				// The UserWeiboId extra is passed as the view's error-message argument.
				String errorMsg = intent.getStringExtra("UserWeiboId");
				boolean isAgain = intent.getBooleanExtra("again", false);
				mobileFavsView.parseAddBuddyByMobileResult(status, errorMsg ,isAgain);
			}
		}else if(action.equals("weiyouActionAddBuddy")){
			if (Util.isTopActivity(mobileFavsView)) {
				int respCode = intent.getIntExtra("RespCode", 0);
				boolean isAgain = intent.getBooleanExtra("again", false);
				mobileFavsView.parseAddBuddyResult(respCode, isAgain);
			}
		}else if(action.equals("weiyouActionChangeRelation")){
			if (Util.isTopActivity(mobileFavsView)) {
				// StatusCode is passed as the relation, defaulting to -2, and UserRelation as the
				// modification type, defaulting to -1. The view takes them in the reverse order,
				// with the type first.
				int relation = -2;
				relation = intent.getIntExtra("StatusCode", relation);
				int modify_type = -1;
				modify_type = intent.getIntExtra("UserRelation", modify_type);
				mobileFavsView.changeRelationShip(modify_type, relation);
			}
		}
	}
}
