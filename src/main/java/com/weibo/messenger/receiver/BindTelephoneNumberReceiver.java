/*
 * Forwards phone-binding broadcasts to a BindTelephoneNumberView. The result of a first
 * send-mobile request goes to its code-input step along with the status and message, and a finish
 * broadcast closes the view.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.BindTelephoneNumberView;

/**
 * 注册过程的手机绑定页面
 */
public class BindTelephoneNumberReceiver extends ActionReceiver {
	
	BindTelephoneNumberView registChecktelephoneNumber;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		registChecktelephoneNumber = (BindTelephoneNumberView) context;
		String actionType = intent.getAction();
		
		// The status code defaults to -1 when the broadcast has no StatusCode extra.
		int statusCode = intent.getIntExtra("StatusCode", -1);		
		String errMsg = intent.getStringExtra("errmsg");
		// Replaces the server's already-bound message with wording that asks for another number;
		// any other message, or null, passes through unchanged.
		if(errMsg!=null && errMsg.equals("手机号已绑定")){
			errMsg = "该手机号码已被绑定，请更换其他手机号";
		}
		if(actionType.equals("weiyouActionSendMobile")) {

			// Resends, flagged again=true, are ignored here; the verification page's receiver
			// handles those.
			boolean isAgain = intent.getBooleanExtra("again", false);
			if(isAgain==false){
				registChecktelephoneNumber.inputIndentifyCode(statusCode ,errMsg);
			}
		} 
		else if (actionType.equals("weiyouActionSendMobileFinish")) {
			registChecktelephoneNumber.finish();
		}
	}
}
