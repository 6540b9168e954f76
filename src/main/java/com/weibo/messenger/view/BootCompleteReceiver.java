/*
 * Reacts to system broadcasts: after boot it starts WeiyouService with the AfterBootComplete extra
 * unless a saved preference turns auto-start off, and when media is removed or shared it shows a
 * short toast.
 */
package com.weibo.messenger.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;

public class BootCompleteReceiver extends BroadcastReceiver {
	
	private static final String TAG = "BootCompleteReceiver";
	

    /**
     * use for applications preferences.
     */
    private static SharedPreferences mPrefs;


	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
        	Intent i = new Intent(context, WeiyouService.class);
        	i.putExtra("AfterBootComplete", true);
        	MyLog.d(TAG, "BootCompleteReceiver is called");
        	
        	// AutoStartWeiyou in the PerfStatus file defaults to true, so the service starts
        	// unless false was saved; the static field is reloaded on every boot broadcast.
        	mPrefs = context.getSharedPreferences("PerfStatus", 0);
            if(mPrefs.getBoolean("AutoStartWeiyou", true)){
            	MyLog.d(TAG, "auto_start");
                context.startService(i);
            }else{
                    MyLog.d(TAG, "forbid auto_start");
            }
            
        }else if(action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED) || action.equalsIgnoreCase(Intent.ACTION_MEDIA_SHARED)){
        	// Both media actions are matched ignoring case and show the same message.
        	MyLog.d(TAG, "Media Removed! " + action);
        	Toast.makeText(context, R.string.sdcard_removed, Toast.LENGTH_SHORT).show();
        }
		
	}

}
