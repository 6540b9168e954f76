/*
 * Reacts to system broadcasts on behalf of WeiyouService: airplane mode, battery, connectivity and
 * removable-media changes. Airplane and battery handling run directly inside onReceive and read
 * the intent kept in mIntent. A connectivity intent is stored in mConnectivityIntent and handled
 * later by a ConnectivityChangeRunnable posted to MessageManager. A connected network updates byte
 * counters and the connection controller, while a disconnected or suspended one cancels long-poll
 * tasks and the relogin timer. Any Throwable raised during dispatch is logged rather than
 * propagated.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.NetUtil;

public class SystemStatusChangedReceiver extends ActionReceiver {

	private static final String TAG = "SystemStatusChangedReceiver";
	private Intent mIntent = null;
	/**
	 * Volatile because it is written in onReceive but read only later, when the posted runnable
	 * runs; if that happens on another thread, the runnable still sees the latest write.
	 */
	private volatile Intent mConnectivityIntent = null;
	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {
			// mService is inherited from ActionReceiver; the cast requires WeiyouService to be the
			// registering context, otherwise the ClassCastException is caught and logged below.
			mService = (WeiyouService) context;
			mIntent = intent;
			
			String action = mIntent.getAction();
			if (mIntent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
				airplaneModeChanged();
			} else if (mIntent.getAction().equals(
					Intent.ACTION_BATTERY_CHANGED)) {
				batteryChanged();	
			} else if (mIntent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				// connectivityChanged reads mConnectivityIntent when it runs, so it sees the
				// latest connectivity intent this receiver stored.
				mConnectivityIntent = intent;
				MessageManager.getInstance().postA(new ConnectivityChangeRunnable(context));
			} else if (action.equals(Intent.ACTION_MEDIA_REMOVED)
					|| action.equalsIgnoreCase(Intent.ACTION_MEDIA_SHARED)
					|| action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED)
					|| action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL)
					|| action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {
				MyLog.d(TAG, "Media Changed " + action);
				Toast.makeText(mService, R.string.sdcard_removed,
						Toast.LENGTH_SHORT).show();
				
			}

		} catch (Throwable tr) {
			ErrLog.getInstance().e(TAG, "onReceive", tr);
		}
	}
	
	
	/**
	 * Keeps only the context; the connectivity intent is taken from the outer field at run time,
	 * not captured when the runnable is created.
	 */
	public class ConnectivityChangeRunnable implements Runnable{
		
		Context mContext;
		public ConnectivityChangeRunnable(Context context) {
			mContext = context;
		}
		@Override
		public void run() {
			SystemStatusChangedReceiver.this.connectivityChanged(mContext);
		}
	}
	
	private void connectivityChanged(Context context) {
		NetworkInfo info = mConnectivityIntent
				.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		// A connectivity intent without the network-info extra is ignored.
		if (info == null) {
			return;
		}

		mService.cm.getActiveNetworkInfo();
		switch (info.getState()) {
		case CONNECTED:
			NetUtil.setTotalNetworkBytes(context);
			mService.getConnectionController().setNetworkType(info);
			mService.getConnectionController().checkForReBindOrLogin();
			MyLog.d(TAG, "set Network Type : " + info.getTypeName());
			break;

		case DISCONNECTED:
			mService.getLongPoll().mobileCancelTasks();
			mService.getLongPoll().cancelReloginTimer();
			break;
		case SUSPENDED:
			mService.getLongPoll().mobileCancelTasks();
			mService.getLongPoll().cancelReloginTimer();
			break;
		default:
			break;
		}

	}

	private void airplaneModeChanged() {
		// The state extra is true when airplane mode was switched on; switching it off does
		// nothing here.
		boolean airplaneModeEnabled = mIntent.getBooleanExtra("state", false);
		if (airplaneModeEnabled) {
			// When sm reports 101, nothing is done. In every other state, long-poll tasks are
			// cancelled and sending messages are reset after the view-state switch.
			if (mService.sm.getState() == 101) {
				;// Do Nothing
			} else {
				switch(mService.sm.getViewState()) {
				case 12:
					mService.getRefresher().sendStatus2TabView(41);
					// Only in view state 12 are the service preferences cleared entirely,
					// committed synchronously.
					mService.mPrefs.edit().clear().commit();
					break;
				case 39:
					mService.getRefresher().sendStatus2TabView(40);
					break;
				default:
					break;
				}
				mService.getLongPoll().mobileCancelTasks();
				mService.getAllTables().resetSendingMsg();
			}
		}
	}

	private void batteryChanged() {
		// Both extras default to 0 when missing and are passed straight to the long poll.
		int batteryLevel = mIntent.getIntExtra("level", 0);
		int pluggedIn = mIntent.getIntExtra("status", 0);

		mService.getLongPoll().setBatteryLevel(batteryLevel, pluggedIn);
	}

}
