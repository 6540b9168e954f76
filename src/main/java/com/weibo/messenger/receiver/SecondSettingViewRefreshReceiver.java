/*
 * Drives the secondary settings screen from broadcasts. onReceive casts the Context into ssv and
 * branches on the action to handle update checks, profile and avatar upload results, network
 * failures, download progress and custom image changes. Both upload branches first dismiss the
 * query progress dialog through closeProgressDialog, which reads and clears the activity's
 * queryProgressDialog field. For that reason ssv must be assigned before that helper runs.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.SecondarySettingView;

/** 个人信息设置界面Receiver，用于checkUpdate和上传结果的广播 */
@SuppressWarnings("deprecation")
public class SecondSettingViewRefreshReceiver extends ActionReceiver {
	
	/** the tag of MyLog */
	private static final String TAG = "SecondSettingViewReceiver";
	
	/** the host activity of this receiver */
	private SecondarySettingView ssv = null;

	/** 根据不同的Action采取不同的动作 */
	@Override
	public void onReceive(Context arg0, Intent arg1) {
		// ssv is reassigned on every broadcast, so closeProgressDialog always acts on the activity
		// that delivered the current intent.
		ssv = (SecondarySettingView) arg0;
		String action = arg1.getAction();
		if(action.equals("weiyouActionUpdateVersion")) {
			ssv.showCheckUpdateDialog(arg1);
		}else if(action.equals("weiyouActionUploadUserinfoStatus")) {
			closeProgressDialog(9);
			if(!arg1.getBooleanExtra("UploadStatus", false)){
				int code = arg1.getIntExtra("RespCode", -1);
				// Response code -11 picks the duplicate-failure toast. Any other failure code
				// shows the generic failure toast, including the -1 default used when RespCode is
				// absent.
				if(code == -11) {
					ssv.showToast(R.string.toast_uploadfail_duplicate);
				}else{
					ssv.showToast(R.string.toast_uploadfail);
				}
				ssv.refreshEditSetting();
			}else{
				ssv.showToast(R.string.toast_uploadsuccess);
				ssv.refreshEditSetting();
				ssv.finish();
			}
		}else if(action.equals("weiyouChangeMyselfAvatar")) {
			closeProgressDialog(9);
			MyLog.d(TAG, "RESP_CODE " + arg1.getStringExtra("RespCode"));
			// Here RespCode is read as a string, unlike the int extra in the user-info branch.
			// Only "0" counts as success, which refreshes the avatar and closes the screen.
			if(!arg1.getStringExtra("RespCode").equals("0")){
				ssv.showToast(R.string.toast_uploadfail);
				ssv.refreshEditSetting();
			}else{
				ssv.showToast(R.string.toast_uploadsuccess);
				ssv.refreshAvatar();
				ssv.finish();
			}
		}else if(action.equals("weiyouActionNetworkFail")) {
			// When an update-check dialog is showing, the failure closes dialog 2, shows one toast
			// and clears the field. Otherwise a toast appears only if the intent carries
			// Active=true.
			if(ssv.checkUpdateDialog!=null){
				if(ssv.checkUpdateDialog.isShowing()){
					ssv.removeDialog(2);
					ssv.showToast(R.string.toast_network_fails);
					ssv.checkUpdateDialog = null;
				}
			}else{
				if(arg1.getBooleanExtra("Active", false)) {
					ssv.showToast(R.string.toast_network_fails);
				}
			}
		}else if(action.equals("weiyouActionDownloadProgress")) {
			int total = arg1.getIntExtra("Total", 0);;
			int current = arg1.getIntExtra("Count", 0);;
			MyLog.d(TAG, "downloading " + total+" "+ current);
			if(ssv.mHoriDialog != null) {
				// Sizes are scaled down by 1000 with integer division before reaching the dialog.
				// For example, Total 2500000 and Count 1200000 give max 2500 and progress 1200.
				ssv.mHoriDialog.setMax(total/1000);
				ssv.mHoriDialog.setProgress(current/1000);
			}
			// Dialog 5 is removed once Count equals Total. If both extras are missing, both
			// default to 0, so the dialog is removed at once.
			if(total == current) {
				ssv.removeDialog(5);
			}
		}else if(action.equals("weiyouActionDownloadFails")) {
			if(ssv.mHoriDialog != null && ssv.mHoriDialog.isShowing()) {
				ssv.showToast(R.string.download_fails);
				ssv.removeDialog(5);
				ssv.mHoriDialog = null;
			}
		}else if(action.equals("weiyouChangeCustomImage")) {
			String url = arg1.getStringExtra("image_url");
			ssv.refreshUploadImage(url);
		}
		
	}

	/** 关闭相应位置的进度条Dialog */
	private void closeProgressDialog(int resid) {
		if(ssv.queryProgressDialog != null){
			if(ssv.queryProgressDialog.isShowing()) {
				ssv.removeDialog(resid);
				ssv.queryProgressDialog = null;
			}
		}
	}
}
