/*
 * Reports contact-matching progress to a ContactsMatchStartView. Stop results pass straight
 * through, a finished list fetch becomes either an upload result or a network failure, and network
 * failures go straight to the view.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.ContactsMatchStartView;

public class ContactsMatchViewRefreshReceiver extends ActionReceiver {
	
	ContactsMatchStartView mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = (ContactsMatchStartView) context;
		String action = intent.getAction();
		if(action.equals("weiyouActionMobileStopResult")){
			mContext.mobileStopResult(intent);
		}else if(action.equals("weiyouActionGetContactsFavsListFnish")){
			// An absent just_finish_upload reads as false and is handled as a network failure.
			boolean justAfterUpload = intent.getBooleanExtra("just_finish_upload", false);
			
			if(justAfterUpload) {
				mContext.mobileUploadResult();
			} else {
				mContext.networkFail();
			}
		}else if(action.equals("weiyouActionNetworkFail")){
			mContext.networkFail();
		}
	}
}
