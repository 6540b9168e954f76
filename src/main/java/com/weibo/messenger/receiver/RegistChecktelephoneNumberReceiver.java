/*
 * Delivers the server results of phone-registration steps to a VerifyPhoneView: a photo
 * verification, an upload of a verification photo and the mobile registration itself. Each branch
 * passes the relevant pre-read extras to the view.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.VerifyPhoneView;

public class RegistChecktelephoneNumberReceiver extends ActionReceiver {
	VerifyPhoneView registChecktelephoneNumber;
	@Override
	public void onReceive(Context context, Intent intent) {
		registChecktelephoneNumber = (VerifyPhoneView) context;
		String actionType = intent.getAction();
		// All extras are read before the action is checked, whatever branch runs. code defaults to
		// -1, and any missing string extra arrives as null for the view to handle.
		int code = intent.getIntExtra("code", -1);
		String picUrl = intent.getStringExtra("PATH");
		String token = intent.getStringExtra("token");
		String errmsg = intent.getStringExtra("errmsg");
		if (actionType.equals("weiyouActionPhotoVerify")) {
			registChecktelephoneNumber.photoVerifyAfterServer(code, picUrl,
					token);
		} else if (actionType.equals("weiyouActionUploadPhotoVerify")) {
			registChecktelephoneNumber.updateVerifyCodeAfterServer(code,
					picUrl);
		} else if (actionType.equals("weiyouActionRegistMobile")) {
			registChecktelephoneNumber.registMobileAfterServer(code, errmsg);
		}
	}
	
	
}
