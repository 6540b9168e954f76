/*
 * Hands add-buddy-by-mobile results to the mobile user info screen, unpacking the response code,
 * user id and retry flag from the intent.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.MobileUserInfoView;

public class MobileUserInfoRefreshReceiver extends ActionReceiver {
	MobileUserInfoView userinfoView = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		userinfoView = (MobileUserInfoView) context;
		if (intent.getAction().equals(
				"weiyouActionAddBuddyByMobile")) {// 根据电话号码加好友
			// Absent extras default to code 0, a null id and again=false.
			int code = intent.getIntExtra("RespCode", 0);
			String weiboId = intent.getStringExtra("UserWeiboId");
			boolean again = intent.getBooleanExtra("again", false);
			userinfoView.parseAddBuddyByMobileResult(code, weiboId, again);
		}
	}

}
