/*
 * Updates the UserInfoView that registered it from result broadcasts: search results, avatar and
 * image changes, relationship changes, buddy add/delete/approve, blacklist, remark, invite and
 * online status. Most result handlers read one integer extra, pass it to the matching view method
 * and then call setLoadingLock(false). No exception is caught here.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.UserInfoView;

/*************
 * 接受用户信息界面的数据库刷新
 ************/
public class UserInfoRefreshReceiver extends ActionReceiver{

	private static final String TAG = "UserInfoRefreshReceiver";
	UserInfoView userinfoView = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		userinfoView = (UserInfoView) context;
		String action = intent.getAction();
		MyLog.d("UserInfoRefresher", "onReceiver " + action);
		if (action.equals("weiyouActionSearchResultsShow")) {
			// The response code only affects logging; the view is refreshed and unlocked whatever
			// its value, and a missing extra counts as 0.
			int respCode = intent.getIntExtra("RespCode", 0);
			if (respCode == 0) {
				MyLog.d(TAG, "action_search_fav_show");
			}
			userinfoView.setProgressBarShow(false);
			userinfoView.showWholeView();
			userinfoView.setLoadingLock(false);
		} else if (action.equals("weiyouChangeAvatar")) {
			userinfoView.changeAvatar(intent);
		} else if (action.equals("weiyouActionChangeRelation")) {
			// Missing extras default to -2 for status and -1 for relation, distinct from the -3/-3
			// pair sent on the failure action.
			int statusCode = intent.getIntExtra("StatusCode", -2);
			int relationCode = intent.getIntExtra("UserRelation", -1);
			userinfoView.changeRelationShip(relationCode, statusCode);
		} else if (action.equals("weiyouActionChangeRelationFalse")) {
			userinfoView.changeRelationShip(-3, -3);
		} else if (action.equals("weiyouActionAddBuddy")) {
			// A missing RespCode defaults to 0 here but to -1 in the delete, approve and invite
			// handlers.
			int respCode = intent.getIntExtra("RespCode", 0);
			boolean isAgain = intent.getBooleanExtra("again", false);
			userinfoView.parseAddBuddyResult(respCode, isAgain);
			userinfoView.setLoadingLock(false);
		} else if (action.equals("weiyouActionAddBlackList")) {
			int respCode = intent.getIntExtra("StatusCode", -1);
			userinfoView.addblackafterserver(respCode);
			userinfoView.setLoadingLock(false);
		} else if (action.equals("weiyouActionModifyRemark")) {
			int respCode = intent.getIntExtra("StatusCode", -1);
			userinfoView.modifyRemark(respCode);
			userinfoView.setLoadingLock(false);
		} else if(action.equals("weiyouActionDelBuddy")) {
			int respCode = intent.getIntExtra("RespCode", -1);
			userinfoView.parseDelBuddyResult(respCode);
			userinfoView.setLoadingLock(false);
		} else if (action.equals("weiyouActionAddBuddyApproved")) {
			int respCode = intent.getIntExtra("RespCode", -1);
			userinfoView.parseAddBuddyApprovedResult(respCode);
			userinfoView.setLoadingLock(false);
		} else if(action.equals("weiyouActionInviteBuddyResult")) {
			int respCode = intent.getIntExtra("RespCode", -1);
			userinfoView.inviteToWeiyouResult(respCode);
			userinfoView.setLoadingLock(false);
		} else if (action.equals("weiyouActionOnLine")) {
			// The online and image-change branches leave the loading lock untouched.
			userinfoView.changeOnLine(intent);
		} else if (action.equals("weiyouChangeCustomImage")) {
			String image_url = intent.getStringExtra("image_url");
			userinfoView.refreshUploadImage(image_url);
		}
		
	}

}
