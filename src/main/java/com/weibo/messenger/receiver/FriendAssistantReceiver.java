/*
 * Handles the upload-suggest-status broadcast for a FriendAssistant. It closes the query progress
 * dialog first, then on success shows a success toast, and on failure shows a failure toast and
 * the settings view.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.FriendAssistant;

public class FriendAssistantReceiver extends ActionReceiver {
	private static final String TAG = "FriendAssistantReceiver";
	private FriendAssistant friendAssistant = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {	
		friendAssistant = (FriendAssistant) context;
		String action = intent.getAction();
		if(action.equals("weiyouActionUploadSuggestStatus")){
			closeProgressDialog(0); // 关闭进度条
			// UploadStatus is read twice; when it is absent it reads as false and the failure path
			// runs.
			MyLog.d(TAG, Boolean.toString(intent.getBooleanExtra("UploadStatus", false)));
			if(!intent.getBooleanExtra("UploadStatus", false)){ //不能生成有效的推荐列表
				friendAssistant.showToast(R.string.update_false);
				friendAssistant.showSettingView();
			} else {
				friendAssistant.showToast(R.string.update_success);
			}
		} 
	}
	
	// 关闭进度条
	private void closeProgressDialog(int id) {
		// Dialog id 0 is removed only when queryProgressDialog exists and is showing; the field is
		// then set to null so later calls skip it.
		if (friendAssistant.queryProgressDialog != null) {
			if (friendAssistant.queryProgressDialog.isShowing()) {
				friendAssistant.removeDialog(id);
				friendAssistant.queryProgressDialog = null;
			}
		}
	}
}
