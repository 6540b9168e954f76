/*
 * Forwards two broadcasts to the WeiboPhotoView that registered it. weiyouChangeWeiboPhoto comes
 * from UploadConn.download after a successful photo fetch and carries image_url and IdArray.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.WeiboPhotoView;

/**
 * Receiver for the microblog photos screen: a fetched page of photos and a downloaded photo.
 */
public class WeiboPhotoReceiver extends ActionReceiver {

	/** tag for MyLog */
	private static final String TAG = "WeiboPhotoReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.d(TAG, "on Receive action : " + intent.getAction());
		WeiboPhotoView view = (WeiboPhotoView) context;
		String action = intent.getAction();
		if (action.equals("weiyouActionGetPhotoFinish")) {
			view.getPhotoFinish(intent);
		} else if (action.equals("weiyouChangeWeiboPhoto")) {
			view.changePhoto(intent);
		}
	}

}
