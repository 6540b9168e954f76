/*
 * Tracks two separate integer states for the messenger service: a connection state set through
 * changeState, and a view state set through changeViewState or setViewState. Connection changes
 * collapse many event codes into offline, online or sign-in. A partial wake lock is acquired on
 * online and downloading events and released on offline events and on close. The STA_ and STATE_
 * constant groups reuse many of the same numbers, so a switch label matches every constant with
 * that value, not only the one it names. getViewState may report a different view than the stored
 * one, depending on service preferences.
 */
package com.weibo.messenger.service;

import android.content.Context;
import android.os.PowerManager;

public class StateMachine {

	private static final String TAG = "StateMachine";
	
	public static final int STATE_FAVORITES	= 0x01;
	public static final int STATE_ADD_FAVS	= 0x02;
	public static final int STATE_SETTINGS	= 0x03;
	public static final int STATE_THREADS	= 0x00;
	
	public static final int STATE_USER_STATUS	= -1;
	
	public static final int STA_LOGINING		= 0x01;
	public static final int STA_LOGIN_SUCCESS	= 0x02;
	public static final int STA_LOGIN_FAIL		= 0x03;
	public static final int STA_LOGOUT_SUCCESS	= 0x04;
	public static final int STA_SIGNIN			= 0x05;
	public static final int STA_SYNC_DONE		= 0x0B;
	public static final int STA_CHECK_START		= 0x0C;
	public static final int STA_CHECK_FINISHED	= 0x0D;
	//import view status
	public static final int STA_IMPORTING		= 0x0E;
	public static final int STA_IMPORT_FINISH	= 0x0F;
	public static final int STA_IMPORT_FAILS	= 0x10;
	
	public static final int STA_SYNCING_CONTACTS	= 0x15;
	public static final int STA_SYNCING_SMS			= 0x16;
	public static final int STA_DOWNLOAD_FAILS		= 0x17;
	public static final int STA_LOGOUTING			= 0x18;
	public static final int STA_DUP_USERNAME		= 0x19;
	public static final int STA_BAD_USERNAME		= 0x1A;
	public static final int STA_BAD_PASS			= 0x1B;
	public static final int STA_DOWNLOADING			= 0x14;
	
	public static final int STA_BAD_AUTH		= 0x1D;
	public static final int STA_CONNECT_RESTORE = 0x1E;
	public static final int STA_RETRYING		= 0x1F;
	public static final int STA_SEARCH_SMS		= 0x20;
	
	public static final int STA_UPDATING		= 0x23;
	
	public static final int STA_ONLINE			= 0x64;
	public static final int STA_OFFLINE			= 0x65;
	
	public static final int STATE_REGISTER		= 0x0D;
	public static final int STATE_IMPORTING		= 0x0C;
	public static final int STATE_GROUP_CHAT	= 0x0B;
	public static final int STATE_CHAT			= 0x0A;
	public static final int STATE_LOGINING		= 0x0F;
	public static final int STATUS_LOGIN_FAIL	= 0x0E;
	public static final int STATE_UPLOADUSERINFO_SUCCESS = 0x10;
	public static final int STATE_UPLOADUSERINFO_FAIL	= 0x11;
	public static final int STATE_UPLOADSTATUS_SUCCESS	= 0x15;
	public static final int STATE_UPLOADSTATUS_FAIL	= 0x16;
	public static final int STATE_REFRESH_UNREAD_SMS	= 0x17;
	public static final int STATE_REGISTER_FAILS	= 0x18;
	public static final int STATE_CONFIRM_TIMEOUT	= 0x19;
	public static final int STATE_CONFIRM_FINISH	= 0x1A;
	
	public static final int STATE_CHECK_UPDATE		= 0x1B;
	public static final int STATE_DOWNLOADING		= 0x1C;
	public static final int STATE_FEEDBACK_RESULT	= 0x1E;

	public static final int STATE_UPLOADAVATAR_SUCCESS = 0x20;
	public static final int STATE_UPLOADAVATAR_FAIL	= 0x21;
	public static final int STATE_CHANGE_AVATAR		= 0x22;

	public static final int STATE_LOGIN_ERR_AUTH	= 0x23;
	public static final int STATE_QUERY_USER		= 0x24;
	public static final int STATE_SIM_CARD_ABSENT	= 0x25;

	public static final int STATE_CONFIRM_CANCEL	= 0x26;
	public static final int STATE_IMPORTING_PROGRESS = 0x27;
	public static final int STATE_IMPORT_FAILS		= 0x28;
	public static final int STATE_NETWORK_FAIL		= 0x29;
	public static final int STATE_CONFIRM_TIME_DEC	= 0x2A;
	
	public static final int STATE_UPLOADING			= 0x2B;
	public static final int STATE_DOWNLOAD_FAILS	= 0x2C;
	public static final int STATE_LOADING_RECENT	= 0x2D;
	public static final int STATE_NEW_VERSION		= 0x2E;
	public static final int STATE_EXIT				= 0x2F;
	
	public static final int STATE_CANCEL_FORCE_EXIT_DIALOG = 0x30;
	
	public static final int STATE_UPLOAD_SIGN_SUCCESS	= 0x31;
	public static final int STATE_UPLOAD_SIGN_FAIL		= 0x32;
	public static final int STATE_OPEN_DATA				= 0x33;
	public static final int STATE_SHOW_FEATURE_VIEW		= 0x34;
	
	/**
	 * Starts in the sign-in connection state and the register view until the first change arrives.
	 */
	private int mState = STA_SIGNIN;
	private int mViewState = STATE_REGISTER;
	
	private WeiyouService mService = null;
	private PowerManager.WakeLock mWakeLock = null;
	
	/**
	 * Public import progress counters; updateViewStatus copies them into the Count and Target
	 * extras when it rebuilds the importing broadcast.
	 */
	public int currentImportProgress = 0;
	public int targetImportProgress = 0;
	
	
	/**
	 * The service must already be attached to a context, since the wake lock is created here
	 * through its PowerManager; the lock is created but not acquired.
	 */
	public StateMachine(WeiyouService wSyncService)
	{
		super();
		
		mService = wSyncService;
		
		PowerManager pm = (PowerManager) mService
				.getSystemService(Context.POWER_SERVICE);
		
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OnLineWake");
	}
	
	/**
	 * Collapses event codes into a stored connection state. For example, STA_LOGIN_FAIL stores
	 * STA_OFFLINE and drops the wake lock, STA_SYNC_DONE stores STA_ONLINE and takes it, and
	 * STA_DOWNLOADING takes the lock while leaving the state unchanged. Auth and user name errors
	 * go back to STA_SIGNIN, and any other code, such as STA_LOGINING, is stored as given.
	 */
	public void changeState(int state)
	{
		switch (state)
		{
			case STA_LOGIN_FAIL:
			case STA_LOGOUT_SUCCESS:
			case STA_OFFLINE:
			case STA_IMPORT_FAILS:
			case STA_DOWNLOAD_FAILS:
			{
				mState = STA_OFFLINE;
				releaseWakeLock();
			}
			break;
			
			case STA_ONLINE:
			case STA_LOGIN_SUCCESS:
			case STA_CHECK_START:
			case STA_SYNC_DONE:
			{
				mState = STA_ONLINE;
				acquireWakeLock();
			}
			break;
			
			case STA_DOWNLOADING:
			{
				acquireWakeLock();
			}
			break;
			case STA_BAD_AUTH:
			case STA_BAD_PASS:
			case STA_BAD_USERNAME:
			case STA_DUP_USERNAME:
				mState = STA_SIGNIN;
				break;
			default:
				mState = state;
		}
	}
	
	/**
	 * The isHeld checks keep acquire and release paired, because an Android wake lock is reference
	 * counted by default. Without them, repeated online events would stack acquisitions that a
	 * single release could not undo.
	 */
	private void releaseWakeLock()
	{
		if (mWakeLock.isHeld())
			mWakeLock.release();
	}
	
	private void acquireWakeLock()
	{
		if(!mWakeLock.isHeld())
			mWakeLock.acquire();
	}
	
	public int getState()
	{
		return mState;
	}
	
	/**
	 * Only drops the wake lock; the stored states are left as they are.
	 */
	public void close()
	{
		releaseWakeLock();
	}
	
	/**
	 * Maps a status code to a view state; codes without a matching label leave the view unchanged.
	 * Labels match by number, so STATE_IMPORTING (0x0C) lands on the STA_CHECK_START label and
	 * sets the importing view, and STATE_CONFIRM_FINISH (0x1A) does the same through
	 * STA_BAD_USERNAME. STATE_REFRESH_UNREAD_SMS (0x17) matches nothing.
	 */
	public void changeViewState(int status)
	{
		switch (status)
		{
			case STA_UPDATING:
			case STA_LOGOUTING:
			case STATE_NETWORK_FAIL:
			{
				setViewState(STATE_REGISTER);
			}
			break;
			case STATE_IMPORTING_PROGRESS:
			case STA_CHECK_START:
			case STA_BAD_USERNAME:
			{
				setViewState(STATE_IMPORTING);
			}
			break;
			
			case STATE_USER_STATUS:
			case STATE_THREADS:
			case STATE_FAVORITES:
			case STATE_SETTINGS:
			case STATE_REGISTER: 
			{
				setViewState(status);
			}
			break;
		}
	}
	
	public void setViewState(int viewState) {
		this.mViewState = viewState;
	}
	
	/**
	 * Reports the threads view in place of the register view once mPrefs holds the Activate key
	 * and the first sync has finished. The stored value is not changed, so a later read can still
	 * see register if those preferences are removed.
	 */
	public int getViewState()
	{
		int viewState = mViewState;
		
		switch (viewState)
		{
			case StateMachine.STATE_REGISTER:
			{
				if (mService.mPrefs.contains("Activate") && mService.isFirstSyncDone())
					viewState = StateMachine.STATE_THREADS;
			}
			break;
		}
		
		return viewState;
	}
	
}
