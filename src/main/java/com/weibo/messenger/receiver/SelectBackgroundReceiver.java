/*
 * Feeds background-selection broadcasts to the SelectBackground activity. One action ends a
 * background-list fetch and refreshes the list. The other hands a finished thumbnail download
 * intent to downloadBackground.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.SelectBackground;

public class SelectBackgroundReceiver extends ActionReceiver{

	/** the tag for MyLog */
	private static final String TAG = "SelectBackgroundReceiver";
	
	/** the host activity of this receiver*/
	private SelectBackground selectBackground = null;

	@Override
	public void onReceive(Context arg0, Intent arg1) {
		selectBackground = (SelectBackground) arg0;
		String action = arg1.getAction();
		if(action.equals("weiyouActionBackgroundListGetStatus")) {
			MyLog.d(TAG, Boolean.toString(arg1.getBooleanExtra("UploadStatus", false)));
			// The progress bar is hidden and the list refreshed regardless of UploadStatus.
			// recordUpdateTime runs only when the fetch reports success.
			selectBackground.setProgressBarShow(false);
			selectBackground.refreshBackgroundList();
			if(!arg1.getBooleanExtra("UploadStatus", false)){
				selectBackground.showToast(R.string.change_background_failure);
			}else{
				selectBackground.showToast(R.string.change_background_success);
				selectBackground.recordUpdateTime();
			}
		}else if(action.equals("weiyouActionDownloadBackgroundStatus")) {
			MyLog.d(TAG, "thumbnail update success!");
			selectBackground.downloadBackground(arg1);
		}
	}

}
