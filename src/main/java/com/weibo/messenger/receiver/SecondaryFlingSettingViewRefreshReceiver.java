/*
 * Routes broadcasts to the SecondaryFlingSettingView screen. By action, onReceive shows
 * privacy-setting upload or fetch results, forwards active network failures, or removes dialog 11
 * and refreshes the plugin display after a plugin install.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.SecondaryFlingSettingView;

/** SecondaryFling界面广播对象，处理隐私设置、网络失败和插件安装的广播 */
public class SecondaryFlingSettingViewRefreshReceiver extends ActionReceiver {

	/** the tag for MyLog */
	private static final String TAG = "SecondSettingViewReceiver";
	
	/** the host activity of this receiver */
	private SecondaryFlingSettingView sfsv = null;

	/** 这是该广播对象工作起来的入口，关联Activity并根据不同的Action进行相应的处理 */
	@Override
	public void onReceive(Context arg0, Intent arg1) {
		sfsv = (SecondaryFlingSettingView) arg0;
		String action = arg1.getAction();
		if(action.equals("weiyouActionUploadPrivateStatus")) {
			MyLog.d(TAG, Boolean.toString(arg1.getBooleanExtra("UploadStatus", false)));
			// After an upload the settings are redrawn whether it succeeded or not. UploadStatus
			// only chooses the toast.
			sfsv.showPrivateSetting();
			if(!arg1.getBooleanExtra("UploadStatus", false)){
				MyLog.d(TAG, "UPLOAD_STATUS false");
				sfsv.showToast(R.string.fail_privatesetting);
			}else{
				MyLog.d(TAG, "UPLOAD_STATUS true");
				sfsv.showToast(R.string.success_privatesetting);
			}
		}else if(action.equals("weiyouActionPrivateGetStatus")) {
			MyLog.d(TAG, Boolean.toString(arg1.getBooleanExtra("UploadStatus", false)));
			// For a fetch, the progress bar is hidden first and the settings are redrawn only on
			// success. A failed fetch keeps the current display and shows the fail_privatesetting2
			// toast.
			sfsv.setProgressBarShow(false);
			if(arg1.getBooleanExtra("UploadStatus", false)) {
				sfsv.showPrivateSetting();
			}
			if(!arg1.getBooleanExtra("UploadStatus", false)){
				MyLog.d(TAG, "UPLOAD_STATUS false");
				sfsv.showToast(R.string.fail_privatesetting2);
			}else{
				MyLog.d(TAG, "UPLOAD_STATUS true");
				sfsv.showToast(R.string.success_privatesetting2);
			}
		}else if(action.equals("weiyouActionNetworkFail")) {
			MyLog.d(TAG, "Action network fail");
			// Only failures flagged Active reach the screen. All others are just logged.
			if(arg1.getBooleanExtra("Active", false)){
				sfsv.activeNetworkFail(arg1);
			}
		}else if(action.equals("weiyouActionInstallPluginFinish")) {
			sfsv.removeDialog(11);
			sfsv.refreshPluginDisplay();
		}
		
	}

	
}
