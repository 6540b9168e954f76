/*
 * Feeds registration and login results to the registration screen. A register-password reply
 * passes on its status code and error text, and login-fail and online broadcasts call the screen's
 * failure and success handlers.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.RegisterView;

public class InputIdentifyCodeVerifyMobileReceiver extends ActionReceiver {
	RegisterView inputIdentifycodeActivity;

	@Override
	public void onReceive(Context context, Intent intent) {
		inputIdentifycodeActivity = (RegisterView) context;
		String actionType = intent.getAction();
		String errmsg = intent.getStringExtra("errmsg");
		int status = intent.getIntExtra("StatusCode", -1);
		if (actionType
				.equals("weiyouActionRegisterPassword")) {
			// One exact server error text is swapped for a longer hint, while a null errmsg passes
			// through unchanged.
			if (null != errmsg && errmsg.equals("验证码错误")) {
				errmsg = "验证码不正确，请重新输入，或验证码已过期，请返回重新操作";
			}
			inputIdentifycodeActivity.registerPasswordAfterServer(status,
					errmsg);
		} else if (actionType.equals("weiyouActionLoginFail")) {
			inputIdentifycodeActivity.loginFail();
		}

		else if (actionType.equals("weiyouActionOnLine")) {
			inputIdentifycodeActivity.loginSuccess();
		}
	}

}
