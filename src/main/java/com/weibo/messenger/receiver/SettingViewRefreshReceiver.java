/*
 * Dispatches settings-screen broadcasts to SettingView, which is cast from each delivering Context
 * and held only in a local variable. The handled actions cover closing when offline, history
 * clearing, signature upload results, active network failures, profile refreshes and exit.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.SettingView;

/** 系统设置广播接收器，通过对不同的action的区分来对SettingView的界面进行控制 */
public class SettingViewRefreshReceiver extends ActionReceiver {

	/** the tag for MyLog */
	private static final String TAG = "SettingViewRefreshReceiver";
	
	/** 根据不同的Action在相应的地点执行相应的操作 */
	@Override
	public void onReceive(Context arg0, Intent arg1) {
		SettingView sv = (SettingView) arg0;
		String action = arg1.getAction();
		if(action.equals("weiyouActionCloseSettingviewNoNetwork")) {
			sv.closeWithoutNetwork();
		}else if(action.equals("weiyouActionClearHistoryFinish")){
			sv.removeIngDialog();
		}else if(action.equals("weiyouActionSignatureUpload")) {
			sv.uploadSignatureResult(arg1);
		}else if(action.equals("weiyouActionNetworkFail")) {
			MyLog.d(TAG, "Action network fail");
			// Network failures without Active=true are only logged.
			if(arg1.getBooleanExtra("Active", false)){
				sv.activeNetworkFail(arg1);;
			}
		}else if(action.equals("weiyouActionProfileAvatarChange")){
			sv.refreshUserData();
		}else if(action.equals("weiyouActionRefreshSelfInfo")){
			// A self-info refresh first stores the current time under last_templates_update_time
			// in PerfUserInfo, then reloads the user data. commit writes synchronously.
			SharedPreferences mUserInfo = sv.getSharedPreferences("PerfUserInfo",0);
			mUserInfo.edit().putLong("last_templates_update_time",System.currentTimeMillis()).commit();
			sv.refreshUserData();
		}else if(action.equals("weiyouActionExitAndFinishSetting")){
			sv.finish();
		}
		
	}

}
