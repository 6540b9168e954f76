/*
 * Routes forwarding broadcasts to a ForwardView. Custom and regular avatar changes, batch text
 * sends, big-message forward or send progress, and network failure each call one view method.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.ForwardView;

public class ForwardViewReceiver extends ActionReceiver {
	
	private ForwardView fv;
	@Override
	public void onReceive(Context context, Intent intent) {
		fv = (ForwardView) context;
		String actionType = intent.getAction();
		if (actionType.equals("weiyouChangeCustomImage")) {
			fv.changeCustomAvatar(intent);
		} else if (actionType.equals("weiyouChangeAvatar")) {
			fv.changeAvatar(intent);
		}else if (actionType.equals("weiyouActionMsgSendBatch")) {
			fv.sendTextFinish(intent);
		}else if (actionType.equals("weiyouActionNetworkFail")){
			// Network failure is the only branch that calls the view without the intent.
			fv.networdFailed();
		}else if (actionType.equals("weiyouActionBigMsgForwardBatch")){
			fv.refreshForwardSms(intent);;
		}else if (actionType.equals("weiyouActionBigMsgSendBatch")){
			fv.refreshImageProgress(intent);
		}
	}

}
