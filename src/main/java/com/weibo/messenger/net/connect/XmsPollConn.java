/*
 * Drives the long-poll side of the messaging link: mobileLogin, mobileBind, mobileActiveRecv and
 * mobilePoll each schedule a service task on mPollTimer, while trySend pushes a request through
 * the inherited send with retries, sleep backoff and server-timeout tuning. The logout paths pair
 * a LogoutTask timer with a supervisor timer whose StopServiceTimerTask either stops the service
 * or broadcasts and tears everything down through mobileCancelTasks. mobileOfflineReLogin keeps a
 * separate timer that calls reLogin every three minutes. startRetry and wakeup release a waiter on
 * the service's long-poll object, and wakeup sets mInterruptCmd first.
 */
package com.weibo.messenger.net.connect;

import android.content.Intent;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.task.BindTask;
import com.weibo.messenger.net.task.GetOfflineMsgTask;
import com.weibo.messenger.net.task.LoginTask;
import com.weibo.messenger.net.task.LogoutTask;
import com.weibo.messenger.net.task.PollTask;
import com.weibo.messenger.service.WeiyouService;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Long-poll connection. Login, bind, offline fetch and poll tasks all run on the single mPollTimer
 * thread. Retry waiters block on the mService.getLongPoll() monitor. The service's worker, the
 * timer and the receivers all reach mPollTimer, so it is replaced and scheduled under that monitor.
 */
public class XmsPollConn extends XmsConn {
	
	private static final String TAG = "XmsPollConn";
	
	/**
	 * Kept so mobileCancelTasks can stop the most recent login task.
	 */
	private LoginTask mLoginTask;   
	private Timer mPollTimer = null;                      //异步任务类Timer专用线程，用来执行Login和PollTask  
	private Timer mLogOutTimer = null;
	private Timer mSupervisorTimer = null;
    private PollTask mPollTask = null;

    //Timer mRetryTimer and TimerTask are used for retry
    private Timer mRetryTimer = new Timer();
    private TimerTask mNotifyTimerTask = null;
    //Parameters that can be dynamically adjusted
    public PollParameters par = null;

    /**
     * Upper bound on send attempts per trySend call; it is public and non-final, so callers may
     * change it between calls.
     */
    public  int MAX_RETRY_TIMES = 5;
	
	public final static int RETRY_NOW = 1;
	public final static int CANCEL    = 2;
    /**
     * Set by wakeup before it notifies; starts as RETRY_NOW.
     */
    private int mInterruptCmd = RETRY_NOW;

    private Timer mReloginTimer = null;
	
	public XmsPollConn(WeiyouService cr) {
		super(cr, true);
		// XmsConn.TAG is static, so the base class uses the tag of whichever connection was
		// constructed last.
		XmsConn.TAG = "XmsPollConn";
        par = new PollParameters(); 
	}

	@Override
	public void run() {    
		try {
            // Any Throwable from setup is logged and the thread then ends without rethrowing.
            initial();
        } catch (Throwable t) {
        	ErrLog.getInstance().e(TAG, "run", t);
        }
    }
	
	@Override
	public String buildHttpHeader(int contentLength) { 
		// Builds an HTTP/1.0 POST header in which each line ends in CRLF and a trailing empty line
		// separates it from the body, so contentLength must equal the body's byte count.
		String header = "";
		String PROTOCTOL_VER = "HTTP/1.0";
		header += "POST "+SERVER_URL+" "+PROTOCTOL_VER+"\r\n";
		header += "User-Agent: Xms Client\r\n";
		header += "Host: "+getHOST(mService)+"\r\n";
		header += "Content-Length: "+contentLength+"\r\n";
		header += "Content-Type: application/octet-stream"+"\r\n";
		header += "Accept: */*\r\n";
		header += "Enc: UTF-16LE\r\n";
		header += "\r\n";
		return header;
	}

	@Override
	public int trySend(ByteArrayOutputStream baos) {
		int status;
		if (baos != null) {
			for (int i = 0; i < MAX_RETRY_TIMES; i++) {
				status = send(baos.toByteArray());
				
				// Success resets the backoff and applies TIMEOUT_INC_FACTOR through adjustTimeout,
				// which changes the server timeout only when the socket state is 5.
				if (status == 1) {
					setSleepTime(INITIAL_SLEEP_TIME);//set sleepTime to the initial sleepTime
					adjustTimeout(TIMEOUT_INC_FACTOR);
					return 1;
				}
				// Checked before the status switch so that a cancel wins over any failure code;
				// the flag is cleared so the next call starts fresh.
				if (isSocketCancelled()) {
					MyLog.d(TAG, "Socket cancel finished!");
					setSocketCancelled(false);
					return 4;
				}
				// Socket state 0 ends the attempt at once with 2 and no sleep.
				if (getSocketState() == 0) {
					setSleepTime(INITIAL_SLEEP_TIME);//set sleepTime to the initial sleepTime
					return 2;
				}
				
	            switch (status) {
	            // Logs, then falls through into the case 2 handling.
	            case 5:
	            	MyLog.d(TAG, "Connect failed!");
	            case 2:
	            	{
	            		MyLog.d(TAG, "Send failed!");
	            		try {
	            			Thread.yield();
	            			// Sleeps getSleepTime seconds, then multiplies the wait by
	            			// SLEEP_TIME_INC_FACTOR, so the wait keeps growing across failed calls
	            			// until a success or state-0 return resets it.
	            			Thread.sleep((long) (getSleepTime() * 1000.0));
	            		} catch (InterruptedException e) {
	            			e.printStackTrace();
	            		}

	            		setSleepTime((int) (getSleepTime() * SLEEP_TIME_INC_FACTOR));
	            	
	            		closeSocket();
	            		adjustTimeout(TIMEOUT_DEC_FACTOR);
	            		// Only a socket state of 4 after closeSocket lets the loop try again; any
	            		// other state returns 3.
	            		if (getSocketState() != 4) {
	            			return 3;
	            		}
	            	}
	            	break;
	            case 4:
	            	MyLog.d(TAG, "Socket cancel finished!");
	            	return 4;
	            case 7:
	            case 8:
	            	closeSocket();
	            	// If shrinking the server timeout would keep it above 50, it is shrunk and 3
	            	// returned; otherwise it is pinned to 50, the thread pauses 200 ms and 9 is
	            	// returned. For example, a product of 48 takes the second branch.
	            	if (par.getServerTimeOut() * TIMEOUT_DEC_FACTOR > 50.0) {
	            		adjustTimeout(TIMEOUT_DEC_FACTOR);
	            		return 3;
	            	} else {
	            		MyLog.d(TAG, "Active query retry in 50 seconds!");
	            		par.setTimeOut(50);
	            		try {
	            			Thread.sleep(200);
	            		} catch (InterruptedException e) {
	            			e.printStackTrace();
	            		}
	            		return 9;
	            	}
	            default:
					break;
	            }//end for switch statement
			}//end for for statement
			
			// Reached only after MAX_RETRY_TIMES passes that did not return; the backoff is reset
			// before 2 is reported.
			setSleepTime(INITIAL_SLEEP_TIME);
			return 2;
			
		}//end for if, baos!=null
		else {
			return 6;
		}
	}//end trySend()
	
	private void adjustTimeout(double x) {
		switch (getSocketState()) {
		case 5:
			par.adjustServerTimeout(x);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Records cmd, drops any pending notify task, purges the retry timer's cancelled tasks and
	 * then wakes one waiter on the long-poll monitor.
	 */
	public void wakeup(int cmd) {
		this.setInterruptCmd(cmd);
		if (mNotifyTimerTask != null) {
			mNotifyTimerTask.cancel();
		}
		mRetryTimer.purge();
		startRetry();
	}
	
	public void startRetry() {
		synchronized (mService.getLongPoll()) {
			// notify wakes a single thread waiting on that object and requires holding its
			// monitor, hence the synchronized block.
			mService.getLongPoll().notify();
		}
	}

    private void initial() { 
}

    public void checkAllContacts() {
    	//ask for a check of all unsynced contacts
		Intent notifyIntent = new Intent("weiyouCheckUnSyncContacts");
		notifyIntent.putExtra("ContactsAllSync", true);
		mService.sendBroadcast(notifyIntent);
    }
    /**
     * Skips login while force-exited, quick-logged-out or already logging. If already online it
     * only reasserts the online flag; otherwise it replaces mPollTimer and runs a fresh LoginTask
     * on it immediately.
     */
    public void mobileLogin() {
    	if(mService.getConnectionController().isForceExit()) {
    		MyLog.w(TAG, "Client is Forced Exit!");
    		return;
    	} else if(mService.getConnectionController().isQuickLogout()) {
    		MyLog.w(TAG, "Client is quick logout!");
    		return;
    	} else if(WeiyouService.isLogging()) {
    		MyLog.w(TAG, "Client is logging already");
    		return;
    	}
    	setSocketTimeOut(30000);
		if(ConnectionController.isOnLine()){
			mService.getConnectionController().setOnLine(true);
			MyLog.d(TAG, "already online!");
		}
		else{
			mLoginTask = new LoginTask(mService);
			// The running poll task is stopped and cancelled before the timer is swapped.
			if (mPollTask != null){
				mPollTask.stop();
				mPollTask.cancel();
			}
			synchronized (this) {
				if (mPollTimer != null){
					// A cancelled Timer accepts no more tasks, so it is discarded and a new one is
					// created; this block holds the same lock as the synchronized scheduling
					// methods.
					mPollTimer.cancel();
					mPollTimer.purge();
					mPollTimer = null;
				}
				if (mPollTimer == null)
					mPollTimer = new Timer();
				mPollTimer.schedule(mLoginTask, 0);
			}
		}
    }
	
    /**
     * Reuses mPollTimer when present, purging cancelled tasks first, so the bind runs on the same
     * thread as the login and poll tasks.
     */
    public synchronized void mobileBind() {
    	setSocketTimeOut(30000);
    	if (mPollTimer != null) {
    		mPollTimer.purge();
    	} else{
    		mPollTimer = new Timer();
    	}
    	BindTask bTask = new BindTask(mService);
    	mPollTimer.schedule(bTask, 0);
    }
    
	public synchronized void mobileActiveRecv() {	
		if (mPollTimer != null) {
    		mPollTimer.purge();
    	} else{
    		mPollTimer = new Timer();
    	}
		// Marks the service as relogging before the offline-message fetch is queued.
		WeiyouService.setRelogging(true);
		
		GetOfflineMsgTask omTask = new GetOfflineMsgTask(mService);
		mPollTimer.schedule(omTask, 0);
    }
	
    public synchronized void mobilePoll() {
    	// Cancelling the old task stops its repeats, and the purge below drops it from the queue.
    	if (mPollTask != null) {
    		mPollTask.cancel();
    	}

		if(mPollTimer == null) 
			mPollTimer = new Timer();

        //clean the all task for timer first.
        mPollTimer.purge();
        
    	mPollTask = new PollTask(mService);
	    //schedule mPollTask according to its parameter clientTimeOut 
	    mPollTimer.schedule(mPollTask, 0, (par.getClientTimeOut() * 1000));    
    }
	 
    /**
     * Invalidates the session, then schedules LogoutTask after peroid seconds and a supervisor
     * task after 5 s. With peroid 2 the logout runs at 2000 ms and the supervisor at 5000 ms, and
     * the supervisor runs whatever the logout does unless its timer is cancelled.
     */
    public void mobileWillLogOut(int peroid, boolean stopService) {

    	mService.getConnectionController().setSessionValid(false);
    	LogoutTask loutTask = new LogoutTask(mService, stopService);
    	if(mLogOutTimer == null)
    		mLogOutTimer = new Timer();
    	if (mSupervisorTimer == null) {
    		mSupervisorTimer = new Timer();
    	}
    	mSupervisorTimer.schedule(new StopServiceTimerTask(stopService), 5000); // wait for 5 seconds 
    	mLogOutTimer.schedule(loutTask, peroid*1000);
    	if (mPollTask != null)
    		mPollTask.stop();
    }
    
    public void mobileWillLogOutWithoutNetwork(int peroid, boolean stopService) {
    	// Any earlier supervisor timer is cancelled and cleared first, so only this stop task
    	// stays pending.
    	cancelSupervisorTimer();
    	if (mSupervisorTimer == null) {
    		mSupervisorTimer = new Timer();
    	}
    	mSupervisorTimer.schedule(new StopServiceTimerTask(stopService), 5000); // wait for 5 seconds 
    	
    	if (mPollTask != null) {
    		mPollTask.stop();
    	}
    }
    
    /**
     * Tears down in order: stops the tasks, discards the poll and logout timers, clears the send
     * queues, returns unsynced and sending items to unposted, closes the sockets, zeroes the
     * transaction id and clears the logging, querying and relogging flags before going offline.
     */
    public void mobileCancelTasks() {
    	MyLog.d(TAG, "mobile Cancel Tasks!");
    	if (mLoginTask != null) {
    		mLoginTask.stop();
    	}
   	 
    	if (mPollTask != null) {
    		mPollTask.stop();
    	}
    	synchronized (this) {
    		if (mPollTimer != null){
    			mPollTimer.cancel();
    			mPollTimer.purge();
    			mPollTimer = null;
    		}
    	}
    	
    	if (mLogOutTimer != null){
    		mLogOutTimer.cancel();
    		mLogOutTimer.purge();
    		mLogOutTimer = null;
    	}
    	 
    	mService.clearPQueue();      	  		//clear the send priority queue
    	if(mService.getAllTables() != null){
    	    mService.getAllTables().resetUnsyncItems();      	// turn back to unposted status
    	    mService.getAllTables().resetSendingMsg();
    	}
    	
    	if (mService.getConnectionController().uploadConn != null) {
    		mService.getConnectionController().clearUploadPQueue();	 
    	}
    	
    	mService.getConnectionController().cancelAndCloseSockets();
    	mService.getConnectionController().setTransId(0L);
    	WeiyouService.setLogging(false);
    	WeiyouService.setQuerying(false);
    	WeiyouService.setRelogging(false);
    	mService.getConnectionController().setOnLine(false);
	 }
    
    /**
     * Cancels only a pending logout; a scheduled supervisor task stays in place.
     */
    public void mobileResume() {
    	if(mLogOutTimer != null){
    		mLogOutTimer.purge();
    		mLogOutTimer.cancel();
    		mLogOutTimer = null;
    	}
    }
    
    public void setSignalStrength(double asu) {
    	//0 means "less than or equal to -113 dBm" and 1 means "-111 dBm". Both of 2-30 correspond to dbm value in the range -109 and -53 dBm. 
    	//and 31 means -51 dBm or greater. 99 means Unknown or not detectable.
    	int sig = ((int)(asu/31 * 100)) & (0xFF);
    	par.setSignalStrength(sig);
	 }

    public void setBatteryLevel(int level, int status) {
        // status 2: charging, flagged in the high bit
        if (status == 2) {
            // For example, level 80 while charging becomes 208.
            level = level | (1 << 7);
        }
        par.setBatteryLevel(level);
    }

    public void cancelPollTask() {
   	    if(mPollTask != null)
     	{
     	    mPollTask.stop();
     	    mPollTask.cancel();
     	}
   	    // cancelSocket runs even when there is no poll task.
   	    cancelSocket();
    }
    public void setInterruptCmd(int cmd) {
		mInterruptCmd = cmd;
	}
	public int getInterruptCmd() {
		return mInterruptCmd;
	}
	
	public Timer getSupervisorTimer()
	{
		return mSupervisorTimer;
	}

	/**
	 * Nulls the field as well, so later callers create a fresh Timer.
	 */
	public void cancelSupervisorTimer() {
		if (mSupervisorTimer != null)
		{
			mSupervisorTimer.cancel();
			mSupervisorTimer = null;
		}
	}

	/**
	 * In view state 13 or after a quick logout everything is cancelled. Otherwise the link is
	 * marked offline and a new timer calls reLogin after 1 s and then every 180000 ms (3 minutes)
	 * at a fixed rate until cancelReloginTimer runs.
	 */
	public void mobileOfflineReLogin() {
    	if (mService.sm.getViewState() == 13 || mService.getConnectionController().isQuickLogout()){
    		mService.getLongPoll().mobileCancelTasks();
    	}else{
    		mService.getConnectionController().setOnLine(false);
        	cancelReloginTimer();
        	
        	mReloginTimer = new Timer();
        	final int loginInterval = 180000;
        	mReloginTimer.scheduleAtFixedRate(new TimerTask() {
    			
    			@Override
    			public void run() {
    				MyLog.d(TAG, "Re-login timer execute!");
    				mService.getConnectionController().reLogin();
    			}
    		}, 1000, loginInterval);
    	}
    }
	
	public void cancelReloginTimer() {
		if (mReloginTimer != null) {
			mReloginTimer.cancel();
			mReloginTimer = null;
		}
	}

	/**
	 * Supervisor action scheduled by the logout methods: it stops the service, or it broadcasts
	 * the no-network close and runs mobileCancelTasks. In both cases it then overwrites the stored
	 * session id.
	 */
	class StopServiceTimerTask extends TimerTask{

		private boolean mStopService = false;
		
		public StopServiceTimerTask(boolean stopService) {
			mStopService = stopService;
		}
		@Override
		public void run() {
			if (mStopService)
			{
				MyLog.d(TAG, "Supervisor stops Service!");
				mService.stopSelf();
			}
			else
			{
				MyLog.d(TAG, "Supervisor forces to log off");
		    	Intent notifyIntent = new Intent("weiyouActionCloseSettingviewNoNetwork");
		    	mService.sendBroadcast(notifyIntent);
		    	mobileCancelTasks();			    	
			}
			XmsConn.setSessionId(mService, "00000000-0000-0000-0000-000000000000");
		}
		
	}
}
