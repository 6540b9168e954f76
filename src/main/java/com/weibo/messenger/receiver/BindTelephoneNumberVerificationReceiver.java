/*
 * Passes mobile verification results to a BindTelephoneNumberVerificationView. A verify result and
 * the result of a resent code each go to their own handler with the status code and error message.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.BindTelephoneNumberVerificationView;

public class BindTelephoneNumberVerificationReceiver extends ActionReceiver {
	
	
	BindTelephoneNumberVerificationView inputIdentifycodeActivity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		inputIdentifycodeActivity = (BindTelephoneNumberVerificationView) context;
		String actionString = intent.getAction();
		
		boolean isAgainSending = false;
		// The status defaults to -1 when absent, and errMsg may be null.
		int statusCode = intent.getIntExtra("StatusCode", -1);
		String errMsg = intent.getStringExtra("errmsg");
		
		if(actionString.equals("weiyouActionVerifyMobile")) {
			inputIdentifycodeActivity.verifyMobileAfterServer(statusCode,errMsg);
		} else if (actionString.equals("weiyouActionSendMobile")) {
			// Only resends are handled here; a first send, with again absent or false, is handled
			// by the binding page's receiver.
			isAgainSending = intent.getBooleanExtra("again", false);
			if(isAgainSending==true){
				inputIdentifycodeActivity.resendVerificationAfterServer(statusCode, errMsg);
			}
		}
	}
}
