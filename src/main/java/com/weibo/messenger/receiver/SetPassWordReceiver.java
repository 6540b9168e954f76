/*
 * Passes the set-password result to SetPasswordView. On weiyouActionSetPassword it calls
 * startMainView with the StatusCode extra, which defaults to -1 when absent.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.SetPasswordView;

public class SetPassWordReceiver  extends ActionReceiver {

	/** 自身的活动对象 */
	SetPasswordView settingPasswordActivity;

	@Override
	public void onReceive(Context arg0, Intent arg1) {
		settingPasswordActivity = (SetPasswordView) arg0;
		String action = arg1.getAction();
		if (action.equals("weiyouActionSetPassword")){
			int statusCode = arg1.getIntExtra("StatusCode",-1); 
			settingPasswordActivity.startMainView(statusCode);
		}
	}
}
