/*
 * Turns service status codes into broadcast intents for the UI, and updates the state machine's
 * view state before each tab view broadcast. Tab view broadcasts share one action and are told
 * apart by the DataType extra: 3 for data payloads and 2 for plain status. The splash view and
 * login failure use their own actions.
 */
package com.weibo.messenger.service;

import android.content.ContentValues;
import android.content.Intent;

public class UIRefresher {

	private WeiyouService mService = null;
	
	public UIRefresher(WeiyouService service)
	{
		super();
		
		mService = service;
	}

	public void sendData2View(int status, ContentValues cv)
	{
	}
	
	public void broadcastIntent(String intentAction)
	{
		Intent vIntent = new Intent(intentAction);
		mService.sendBroadcast(vIntent);
	}
	
	public void sendStatus2View(int status)
	{
	}
	
	/**
	 * Copies the extras the given status needs from cv. cv is read only for the listed statuses
	 * and must be non-null for them. A missing key is sent as a null extra, as happens with
	 * Remainder when updateViewStatus builds the importing payload.
	 */
	public void sendData2TabView(int status, ContentValues cv)
	{
		Intent viewIntent = new Intent("weiyouViewRefresh");
		viewIntent.putExtra("DataType", 3);
		viewIntent.putExtra("ParStatus", status);
		
		switch(status)
		{
			case StateMachine.STATE_CHECK_UPDATE:
			case StateMachine.STA_CONNECT_RESTORE:
			{
				Integer resultCode = cv.getAsInteger("RespCode");
				viewIntent.putExtra("RespCode", resultCode);
			}
			break;
			case StateMachine.STATE_DOWNLOADING:
			{
				Integer count = cv.getAsInteger("Count");
				Integer total = cv.getAsInteger("Total");
				viewIntent.putExtra("Count", count);
				viewIntent.putExtra("Total", total);
			}
			break;

			case StateMachine.STATE_IMPORTING:
			case StateMachine.STATE_IMPORTING_PROGRESS:
			{
				Integer count = cv.getAsInteger("Count");
				Integer target = cv.getAsInteger("Target");
				Integer remainder = cv.getAsInteger("Remainder");
				viewIntent.putExtra("Count", count);
				viewIntent.putExtra("Target", target);
				viewIntent.putExtra("Remainder", remainder);
			}
			break;
			default:
				break;
		}
		
		// The view state is updated before the broadcast is sent, using the same status code, so
		// the numeric matching in changeViewState applies.
		mService.sm.changeViewState(status);
		mService.sendBroadcast(viewIntent);
	}
	
	public void sendStatus2SplashView(int status)
	{
		Intent viewIntent = new Intent("weiyouActionRefreshSplashView");
		viewIntent.putExtra("ParStatus", status);
		
		mService.sendBroadcast(viewIntent);
	}
	
	/**
	 * A login failure first sends its own action, then falls through to the common refresh
	 * broadcast, which carries the current online flag.
	 */
	public void sendStatus2TabView(int status)
	{
		switch(status)
		{
			case StateMachine.STATUS_LOGIN_FAIL:
			{
				Intent intent = new Intent("weiyouActionLoginFail");
				mService.sendBroadcast(intent);
			}
			
			default:
				break;
		}
		
		Intent viewIntent = new Intent("weiyouViewRefresh");
		viewIntent.putExtra("ParStatus", status);
		viewIntent.putExtra("DataType", 2);
		viewIntent.putExtra("ParOnLine", WeiyouService.isOnline());
		
		mService.sm.changeViewState(status);
		mService.sendBroadcast(viewIntent);
	}
	
	public void refreshUI()
	{
		sendStatus2View(mService.sm.getState());
	}
	
}
