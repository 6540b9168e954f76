/*
 * Reacts to telephony events for the service. Call and data state changes are logged. When mobile
 * data connects, it wakes any long-poll or short-post connection waiting in socket state 2 and may
 * start an offline re-login. Signal changes become a dBm value kept in the public static
 * signalStrengthValue, which can be read without a listener instance.
 */
package com.weibo.messenger.listener;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;

public class MyPhoneStateListener extends PhoneStateListener
{
	
	private static final String TAG = "MyPhoneStateListener";
	private WeiyouService mService = null;
	public final static int DEFAULT_CGISIGNAL = -100;
	/**
	 * Holds -100 until the first signal report arrives, and is shared by every instance because it
	 * is static.
	 */
	public static int signalStrengthValue = DEFAULT_CGISIGNAL;
	
	public MyPhoneStateListener(WeiyouService wSyncService ){
		mService = wSyncService;
	}

	public void onCallStateChanged(int state, String incomingNumber) {
		// react to the call state change here.
		MyLog.d(TAG, "MyPhoneStateListener - call state is: " + state);
		ErrLog.getInstance().d("MyPhoneStateListener", "MyPhoneStateListener - call state is: " + state);
	}

	public void onDataConnectionStateChanged(int state) {
		// react to the data connection state change here.
		MyLog.d(TAG, "Data Connection State is: " + state);
		ErrLog.getInstance().d("MyPhoneStateListener", "Data Connection State is " + state);
		switch (state)
        {
        case TelephonyManager.DATA_CONNECTED:
        		// wake up sockets that are waiting after a timeout
        		switch (mService.getLongPoll().getSocketState())
        		{
        		case 2:
        			// Java requires the object's monitor to be held when calling notify(), or it
        			// throws IllegalMonitorStateException; the call wakes one thread waiting on
        			// that connection object.
        			synchronized(mService.getLongPoll())
        			{
        				mService.getLongPoll().notify();
        			}
        			break;
        		default:
        		}
        		switch (mService.getShortPost().getSocketState())
        		{
        		case 2:
        			synchronized(mService.getShortPost())
        			{
        				mService.getShortPost().notify();
        			}
        			break;
        		default:
        		}
        		
        		// Re-login happens only when the service is offline, the Activate preference
        		// exists, no query is running and no quick logout was requested;
        		// ConnectionController.checkForReBindOrLogin repeats these checks.
        		if (!WeiyouService.isOnline()) {
	        		if(mService.mPrefs.contains("Activate"))
	        		{
	        		    if(!WeiyouService.isQuerying())
	        		    {
	        		        if(!mService.getConnectionController().isQuickLogout())
	        		        {
	            		        MyLog.d(TAG,"Auto login in service in Phone State Listener");
	            		        mService.getLongPoll().mobileOfflineReLogin();
	        		        }
	        		    }
	        		}
        		}
                break;
        default:
            break;
        }
	}
	
	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		handleCellSignalStrengthsChanged(signalStrength);
		super.onSignalStrengthsChanged(signalStrength);
	}
	
	private void handleCellSignalStrengthsChanged(SignalStrength signalStrength) {
		if(signalStrength != null){
			TelephonyManager telephonyManager = (TelephonyManager) mService
					.getSystemService(Context.TELEPHONY_SERVICE);
			// CDMA phones report dBm directly, while other phones report GSM ASU, which is
			// converted.
			if (TelephonyManager.PHONE_TYPE_CDMA == telephonyManager
					.getPhoneType()) {
				signalStrengthValue = signalStrength.getCdmaDbm();
			} else {
				int intAsu = signalStrength.getGsmSignalStrength();
				signalStrengthValue = transferAsu2Dbm(intAsu);
			}
		}
	}
	
	public static int transferAsu2Dbm(int intAsu) {
		// ASU 31 gives 2*31 - 113 = -51 dBm, and ASU 0 gives -113 dBm.
		return 2*intAsu - 113;
	}
}
