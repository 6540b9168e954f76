/*
 * Runs a worker thread that sends queued requests over short HTTP/1.0 connections. run sleeps on
 * its own monitor until the service's priority queue has a head packet, then dispatches on its
 * ActionType to a handler that mostly just sets a CmdNum. Each handler ends in postData, which
 * adds the session and transaction ids, builds the binary body with biBuilder, sends it through
 * trySend and parses the reply into mResult; run then hands that reply to a processor from
 * RespProcesserFactory. startSendData starts or notifies the thread, and a failed post either
 * yields a synthetic response or throws, which run catches before looping again.
 */
package com.weibo.messenger.net.connect;

import android.content.ContentValues;
import android.content.Intent;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.resprocesser.RespProcesserFactory;
import com.weibo.messenger.net.resprocesser.ResponseProcesser;
import com.weibo.messenger.service.WeiyouService;

import java.io.ByteArrayOutputStream;

public class XmsPostConn extends XmsConn {

	private static final String TAG = "XmsPostConn";
	
	/**
	 * The request being handled; mResult below is reset on each loop, so a failed post leaves
	 * nothing to process.
	 */
	private ContentValues mPostValue = null;
	private ContentValues mResult = null;
	private Integer mActionType;
	/**
	 * Guards writes to mSyncContactsLockMark; the read in isSyncContactsLock does not take it.
	 */
	private Object mContactLock = new Object();
	private boolean mSyncContactsLockMark = false;
	
	private ResponseProcesser mResProcesser = null;

	public int  MAX_RETRY_TIMES = 5;
	
	public XmsPostConn(WeiyouService ct) {
		super(ct);
		initial();
		XmsConn.TAG = "XmsPostConn";
	}

	@Override
	public String buildHttpHeader(int contentLength) {
		String header = "";
		String PROTOCTOL_VER = "HTTP/1.0";
		header += "POST " + SERVER_URL + " " + PROTOCTOL_VER + "\r\n";
		header += "User-Agent: Xms Client\r\n";
		header += "Host: " + getHOST(mService) + "\r\n";

		header += "Content-Length: " + contentLength + "\r\n";
		header += "Content-Type: application/octet-stream" + "\r\n";
		
		header += "Accept: */*\r\n";

		header += "Enc: UTF-16LE\r\n";

		// Unlike the poll header, this one asks the server to close the connection after each
		// reply.
		header += "Connection: close \r\n";
		header += "\r\n";
		return header;
	}

	@Override
	public int trySend(ByteArrayOutputStream baos) {
		if (baos != null) {
			int statusFlag;
			for (int i = 0; i < MAX_RETRY_TIMES; i++) {

				// Status 1 resets the backoff, and 5 logs and then shares the failure path of 2, 7
				// and 8.
				statusFlag = send(baos.toByteArray());
				
				switch(statusFlag){
				case 1:
					setSleepTime(INITIAL_SLEEP_TIME);//set sleepTime to the initial sleepTime
					
					return 1;
				case 5:
					MyLog.d(TAG, "Connect failed!");
				case 2:
				case 7:
				case 8:
				{
					MyLog.d(TAG, "Send failed!");
					
				// A pending cancel returns 4 and clears the flag.
				if (isSocketCancelled()) {
					setSocketCancelled(false);
					return 4;
				}
	
				switch(getSocketState()) {
				case 0 : 
	        	    setSleepTime(INITIAL_SLEEP_TIME);//set sleepTime to the initial sleepTime
	        		return 2;
				// Socket state 1 waits getSleepTime seconds, grows the wait by
				// SLEEP_TIME_INC_FACTOR and closes the socket before the next pass; other states
				// retry at once.
				case 1 :
		            try {
		        		Thread.yield();
		            	Thread.sleep((long)(getSleepTime() * 1000.0));
		            } catch (InterruptedException e) {
		            	e.printStackTrace();
		            }
		            setSleepTime(getSleepTime() * SLEEP_TIME_INC_FACTOR);
		            closeSocket();
		            break;
				default:
					break;
				}//end for switch statement
				
				if (i < MAX_RETRY_TIMES) {
					ErrLog.getInstance().d(TAG, "Retry for " + (i+1) + " time!");
					MyLog.d(TAG, "Retry for " + (i+1) + " time!");
				}	
				break;
				}
				case 4:
				{	
					MyLog.d(TAG, "Socket cancel finished!");
					ErrLog.getInstance().d(TAG, "Socket cancel finished!");
					return 4;
					}
				// Unlisted codes also retry immediately.
				default:
					break;
				}
			}// end for MAX_RETRY_TIMES
			
			// Reached after MAX_RETRY_TIMES attempts without a return.
			setSleepTime(INITIAL_SLEEP_TIME);
			return 2;
		}
		else {
			return 6;
		}
	}//end trySend() 
	
	private void initial() {
		setSocketTimeOut(20000);
	}
	
	@Override
	public void run() {			            
		while (true) { 
			try {
				synchronized (this) {
					// The while loop rechecks the queue after each wake, so an early or spurious
					// notify just waits again.
					while (mService.getPQueuePacketCount() == 0 
							|| mService.getHeadOfPriorityQueue() == null) {
						wait();                     				
					}
				} 
				mPostValue = mService.getHeadOfPriorityQueue(); 
				mActionType = mPostValue.getAsInteger("ActionType");
				mResult = null;
				
				MyLog.d(TAG, "mActionTyp:" + mActionType);

				// Unboxing a null ActionType throws NullPointerException, which the catch below
				// logs.
				switch (mActionType) {
				case 3:
				case 10:
				case 27:
				case 29:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
				case 63:
				case 77:
				case 100:
				case 122:
				case 138:
				case 139:
				case 140:
				case 141:
				case 143:
				case 160:
				case 161:
				case 162:
				case 163:
				case 164:
				case 165:
				case 166:
				case 167:
				case 171:
				case 172:
				case 187:
				case 201:
				{
					sendNotify();
					break;
				}
				case 5:
					syncSms();
					break;
				case 7:
					serverSync();
					break;
	
				case 9:
					sendAck();
					break;

				case 24:
					uploadUserInfo();
					break;
				case 25:
					notifySmsRead();
					break;

				case 86:
					syncContactsOnlyMobileNo();
					break;
				default:
					MyLog.e(TAG, "XmsPostConn - run(): unsolved action type!");
					break;
				}// end for switch(mActionType)

				// Set only when postData parsed a reply or built a synthetic one.
				if(mResult != null) {
					mResProcesser = RespProcesserFactory.create(mActionType, mService);
					mResProcesser.process(mResult);
				}
			
			} catch (Throwable t) {
				MyLog.d(TAG, "Throwable is catched! Cancel tasks");
				// Any failure clears the contact-sync flag, so it does not stay set after an
				// aborted request.
				releaseSyncContactsLock();
			    MyLog.e(TAG, "run(): ", t);
			}
		}// end for while(true)
	}

	private void notifySmsRead() throws Exception {
		mPostValue.put("CmdNum", 80);
		postData();
	}

	private void uploadUserInfo() throws Exception {
		mPostValue.put("CmdNum", 48);
		postData();
	}

	public void setSyncContactsLock() {
		synchronized (mContactLock) {
			mSyncContactsLockMark = true;
		}
	}
	
	public void releaseSyncContactsLock() {
		synchronized (mContactLock) {
			mSyncContactsLockMark = false;
		}
	}
	
	public boolean isSyncContactsLock() {
		return mSyncContactsLockMark;
	}
	
	public void startSendData() {
		synchronized(this) {
			// NEW and TERMINATED call start. WAITING means run is parked in wait(), so notify on
			// the same monitor wakes it. Other states only log, and a busy thread still sees new
			// packets because run checks the queue before waiting.
			switch(getState()) {
			case NEW :
				this.start();
				break;
			case TERMINATED :
				this.start();
				break;
			case WAITING :
				synchronized(this) {
					this.notify();
				}
				break;
			default :
			{	
		    	MyLog.d(TAG, "XmsPostConn is in busy State " + getState());
			}
		       
			break;
			}
		
		}
	}

	private void syncContactsOnlyMobileNo() throws Exception {
		mPostValue.put("CmdNum", 30);
        postData();
	}
	
	private void serverSync() throws Exception {
		mPostValue.put("CmdNum", 65);
		postData();
	}

	private void sendAck() throws Exception {
		Integer AckFrom = mPostValue.getAsInteger("AckFrom");
		int cmdNum = 0;
		
		// Only AckFrom 2 is recognized, and in both branches CmdNum is put as 0. A null AckFrom
		// throws on unboxing.
		switch (AckFrom) {
		case 2: {
			break;
		}
		
		default:
			MyLog.e(TAG, "SendAck - addCmdNum(): unsolved ack command number!");
			break;
		}
		mPostValue.put("CmdNum", cmdNum);
		postData();
	}

	private void sendNotify() throws Exception {
		postData(); 
	}

	private void syncSms() throws Exception {
		// Priority 6 maps to CmdNum 25; other priorities keep whatever CmdNum the packet already
		// has. A missing priority throws on unboxing.
		int priority = mPostValue.getAsInteger("priority");

		switch (priority) { 
		case 6: 
			mPostValue.put("CmdNum", 25);
			break;
		default :
		break;
		}
		mPostValue.put("IfSingleSms", false);
		
		postData();
	}
	
	private void postData() throws Exception {
        mPostValue.put("SessionID", getSessionId(mService));
        mPostValue.put("TransID", Long.valueOf(getTransId(mService)));
		MyLog.d(TAG, "postdata: " + mPostValue);
		
    	// Only a trySend result of 1 leads to parsing the reply; anything else takes the failure
    	// path.
    	if (trySend(mService.biBuilder.build(mPostValue)) != 1)
    	{         
			MyLog.e(TAG, "XmsPostConn - postData(): send failed");
			
			switch(mActionType) {
			// These action types get a copy of the request with RespCode 1 as their result, so
			// their processor still runs and no exception is thrown.
			case 3:
			case 53:
			case 63:
			case 77:
			case 171:
			{	
				mResult = new ContentValues();
				mResult.putAll(mPostValue);

				mResult.put("RespCode", 1);
				break;
			}
			default : 
			{	
				MyLog.d(TAG, "View State is " + mService.sm.getViewState());
				
				// In view states 12 and 39, status 41 goes to the tab view and all preferences are
				// cleared.
				switch(mService.sm.getViewState()){
		    	case 12 :
		    	case 39 : {
		    		mService.getRefresher().sendStatus2TabView(41);
		    		MyLog.w(TAG, "Clear all the settings and status!");
		            mService.mPrefs.edit().clear().commit();
		    		break;
		    	}
		    	default:
		    		break;
				}
				
				Intent notifyIntent = new Intent("weiyouActionNetworkFail");
		        notifyIntent.putExtra("CmdNum", mPostValue.getAsInteger("CmdNum"));
		        mService.sendBroadcast(notifyIntent);
		        
				// The throw skips result processing in run, where mResult stays null.
				throw new Exception("Post data to the server failed!");
			}
			}//end for switch
    	}
		else {
    		mResult =	mService.biParser.parse(mPostValue, getBinaryResponse());
    	}
	}//end private void postData() throws Exception
}
