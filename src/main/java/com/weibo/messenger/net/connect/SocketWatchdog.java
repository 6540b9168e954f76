/*
 * Arms a wakeup alarm that fires a fixed 40 seconds after an expected interval. When it fires, the
 * receiver briefly holds a partial wake lock and calls the listener's onTimeout. The constructor
 * registers WatchdogReceiver for the same action that the alarm's PendingIntent broadcasts, so
 * startWatch, cancelWatch and the receiver all work through that one intent. stopWatchdog is the
 * final call: it unregisters the receiver and drops the context.
 */
package com.weibo.messenger.net.connect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.weibo.messenger.receiver.MessageManager;

public class SocketWatchdog {
	private WatchdogReceiver mTimeoutReceiver;
	private Context mContext;
	private static final int WATCHDOG_TIME = 40 * 1000;
	private SocketTimeoutListener mTimoutListener;
	private AlarmManager mAM;
	private PendingIntent mWatchdogPendingIntent;
	private PowerManager.WakeLock mWakeLock = null;

	public SocketWatchdog(Context context, SocketTimeoutListener timeoutLisen) {
		mContext = context;
		mTimoutListener = timeoutLisen;
		mTimeoutReceiver = new WatchdogReceiver();
		mAM = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		IntentFilter filter = new IntentFilter("com.weibo.message.receivemsg");
		Intent intent = new Intent("com.weibo.message.receivemsg");
		mContext.registerReceiver(mTimeoutReceiver, filter);
		mWatchdogPendingIntent = PendingIntent.getBroadcast(mContext, 0,
				intent, 0);
		mWakeLock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "receivemsg");
	}

	/**
	 * Setting the alarm again with the same PendingIntent replaces the earlier one, so each call
	 * moves the deadline to now plus interval plus 40 seconds. After stopWatchdog, the null
	 * listener turns this into a no-op.
	 */
	public void startWatch(long interval) {
		if (mTimoutListener != null)
			mAM.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ interval + WATCHDOG_TIME, mWatchdogPendingIntent);
	}

	/**
	 * Cancels a pending alarm but keeps the receiver registered, so startWatch can arm it again.
	 */
	public void cancelWatch() {
		mAM.cancel(mWatchdogPendingIntent);
	}

	public void stopWatchdog() {
		mTimoutListener = null;
		mAM.cancel(mWatchdogPendingIntent);
		mContext.unregisterReceiver(mTimeoutReceiver);
		mContext = null;
		mWakeLock = null;
	}

	public interface SocketTimeoutListener {
		public void onTimeout();
	}

	public class WatchdogReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mTimoutListener != null) {
				// Skipping when the lock is already held keeps overlapping firings from acquiring
				// it twice, since the shared reference-counted lock would then need two releases.
				if (!mWakeLock.isHeld()) {
					// Keep the CPU awake briefly, then release the lock
					final PowerManager.WakeLock wakeLock = mWakeLock;
					wakeLock.acquire();
					 MessageManager.getInstance().postADelayed(new Runnable() {
						@Override
						public void run() {
							if(wakeLock.isHeld())
								wakeLock.release();
						}
					}, 2000L);
				}
				mTimoutListener.onTimeout();
			}
		}
	}
}
