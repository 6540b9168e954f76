/*
 * Runs the messenger background service. onCreate resets preference flags, puts the service in the
 * foreground and starts an UpdateDbTask. That task's pre-execute step starts the worker thread,
 * parsers, refresher and state machine; its background step reopens the database; its post-execute
 * step registers receivers and phone listeners and starts the connection controller. Only then is
 * mIsUpdatingDb cleared and the first view status pushed, so onStart holds back its own refresh
 * until setup completes. The service also owns a synchronized priority queue of ContentValues
 * packets, an SMS change shield counter, and static login and query flags.
 */
package com.weibo.messenger.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import com.weibo.messenger.builder.BinaryBuilder;
import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.handler.MobileSyncHandler;
import com.weibo.messenger.handler.MobileUpdateHandler;
import com.weibo.messenger.listener.MyPhoneStateListener;
import com.weibo.messenger.net.connect.ConnectionController;
import com.weibo.messenger.net.connect.PollParameters;
import com.weibo.messenger.net.connect.XmsPollConn;
import com.weibo.messenger.net.connect.XmsPostConn;
import com.weibo.messenger.net.task.ActiveLoginButtonTask;
import com.weibo.messenger.parser.BinaryParser;
import com.weibo.messenger.parser.JsonParser;
import com.weibo.messenger.receiver.ReceiverCollection;
import com.weibo.messenger.table.PriorityComparator;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.NetUtil;

import java.util.PriorityQueue;

public class WeiyouService extends Service {
	private final Handler mHandler = new Handler();
	private final IBinder mBinder = new WSyncBinder();

	/**
	 * Static, so the table collection and isDataBaseOpen are shared by every caller in the process
	 * rather than tied to one service instance.
	 */
	static public TableCollection mTabCollection = null;
	static public NotificationManager nm = null;

	private static final String TAG = "WeiyouService";

	public SharedPreferences mPrefs, mUserInfo, mRunnings, mDraft,
			mCoordinate, mFirstLogins;

	private static boolean mIsRelogging = false;
	private static boolean mIsLogging = false;
	private static boolean mIsQuerying = false;

	public static boolean isLogging() {
		return mIsLogging;
	}

	/**
	 * Also reports true while a login is running, even when no query flag is set.
	 */
	public static boolean isQuerying() {
		return mIsQuerying || mIsLogging;
	}

	public static void setQuerying(boolean isQuerying) {
		WeiyouService.mIsQuerying = isQuerying;
	}

	public static void setLogging(boolean isLogging) {
		WeiyouService.mIsLogging = isLogging;
	}

	private TextMessageObserver smsObs = null;
	private ReceiverCollection mRevCollection = null;
	private MyPhoneStateListener mPhoneStateListener = null;
	private ErrLog mErrLog = null;

	/**
	 * True from onCreate until UpdateDbTask finishes; onStart checks it so it does not refresh the
	 * view before the connection controller exists.
	 */
	private boolean mIsUpdatingDb = false;
	
	private ConnectionController mConnController = null;
	private WorkEngine mWorker = null;
	private UIRefresher mRefresher = null;

    // 优先级队列的初始容量为20
	private PriorityQueue<ContentValues>	mPrioQueue	= 
			new PriorityQueue<ContentValues>(20,new PriorityComparator()	);
	
	/**
	 * Number of upcoming SMS content changes to ignore; syncSmsChange consumes one per change.
	 */
	private int		mSmsShieldNum		= 0;
	private int		mContactsSheildNum	= 0;
	/**
	 * A plain flag that other code reads through ispQueueLock; the queue methods below do not
	 * check it.
	 */
	private boolean mPrioQueueLock 		= false;
	
	public TelephonyManager tm = null;
	public ConnectivityManager cm = null;
	public WifiManager wm = null;
	public StateMachine sm = null;
	
	public MobileSyncHandler mshandler = null;
	public MobileUpdateHandler muhandler = null;
	public BinaryBuilder biBuilder = null;
	public BinaryParser biParser = null;
	public JsonParser jsonParser = null;
	
	public Time ntime = new Time("Z");
	public boolean notificationExist = false;

	public static final boolean IS_TEST_IMPORT_MODE = false;

	public long importStartTimeStamp = 0;
	
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		MyLog.d(TAG, "WeiyouService - onStart()!");

		if (intent != null) {
			boolean afterBootCompleted = intent.getBooleanExtra(
					"AfterBootComplete", false);

			// A boot-completed start records the flag in mPrefs, which onCreate had reset to
			// false.
			if (afterBootCompleted) {
				mPrefs.edit().putBoolean("AfterBootComplete",
						true).commit();
			}
		}

		if (!mIsUpdatingDb) {
			updateViewStatus();
		}

	}

	/**
	 * The pre-execute step runs on the thread that calls execute, before the background step. So
	 * the worker, refresher and state machine exist before the database is opened, and the
	 * post-execute step runs back on that thread afterwards.
	 */
	class UpdateDbTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// Closes any collection left from an earlier run, so the static reference is replaced
			// by a fresh one.
			if (mTabCollection != null)
				closeDataBase();
			openDatabaseAndTable();

			return null;

		}

		@Override
		protected void onPreExecute() {

			errLogInitial();
			startWorker();
			registerObservers();

			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {

			registerAllReceivers();
			registerAllListeners();
			startConnController();

			// Cleared only after the connection controller exists, since updateViewStatus may call
			// it.
			mIsUpdatingDb = false;

			updateViewStatus();

			super.onPostExecute(result);

		}

	}

	/**
	 * Preference writes use commit, so each flag is stored before the next step runs. The database
	 * task only starts here and finishes later, so code after execute must not rely on the
	 * database or the connection controller.
	 */
	public void onCreate() {
		super.onCreate();
		MyLog.d(TAG, "Service - onCreate()");

		this.mRunnings = getSharedPreferences("PerfRunningInfo",
				Context.MODE_PRIVATE);
		this.mPrefs = getSharedPreferences("PerfStatus",
				Context.MODE_PRIVATE);

		this.mUserInfo = getSharedPreferences("PerfUserInfo",
				Context.MODE_PRIVATE);

		this.mDraft = getSharedPreferences("PerfChatDrafts",
				Context.MODE_PRIVATE);

		this.mFirstLogins = getSharedPreferences(
				"PerfFirstLogin", Context.MODE_PRIVATE);

		mCoordinate = getSharedPreferences("PerfCoordinate",
				Context.MODE_PRIVATE);
		mCoordinate.edit()
				.putBoolean("update_position_running", false)
				.commit();

		mRunnings.edit().putBoolean("Active", true).commit();
		mPrefs.edit().putBoolean("AfterBootComplete", false)
				.commit();

		// check the status of users in this phone
		if (!this.isFirstSyncDone()) {
			// Without a finished first sync, the Activate key is dropped, so getViewState keeps
			// reporting the register view.
			mPrefs.edit().remove("Activate").commit();
		}

		mPrefs.edit().putInt("StatusUIInFront", 0).commit();
		// Set before the task starts, so an onStart arriving in the meantime skips its refresh.
		mIsUpdatingDb = true;

		UpdateDbTask updateDbTask = new UpdateDbTask();
		updateDbTask.execute();

		readVersion();
		Notification notification = new Notification();
		notification.icon = 0;

		Intent notificationIntent = new Intent(
				"com.weibo.messenger.service.WeiyouService");
		PendingIntent pendingIntent = PendingIntent.getService(this, 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(this, "", "", pendingIntent);

		// Runs the service in the foreground with notification id 22; the notification's pending
		// intent targets this service's action.
		startForeground(22, notification);

		ActiveLoginButtonTask activeTask = new ActiveLoginButtonTask(this);
		activeTask.execute();
	}

	/**
	 * Chooses what to broadcast from two checks: whether the first sync has finished and whether
	 * the connection is online. Before the first sync, or while online, an importing view resends
	 * progress from the state machine counters, and any other view resends its status. When
	 * offline after the first sync, a new login starts unless one is already running. Online adds
	 * an unread SMS refresh, and every path ends with a splash view update.
	 */
	public void updateViewStatus()
	{
		if (!this.isFirstSyncDone()) {
			if (sm.getViewState() == StateMachine.STATE_IMPORTING) {
				MyLog.d(TAG, "Waiting for importing finish!");

				ContentValues cv = new ContentValues();
				cv.put("Count", sm.currentImportProgress);
				cv.put("Target", sm.targetImportProgress);
				getRefresher().sendData2TabView(
						StateMachine.STATE_IMPORTING, cv);
			} else {
				getRefresher().sendStatus2TabView(sm.getViewState());
			}

		} else if (!isOnline()) {
			// not online: start a new login unless one is already running
			if (!isLogging()) {
				getConnectionController().resetLoginFlags();
				getConnectionController().notifyServerToQueryEntrance();
			} else {
				MyLog.d(TAG, " Waiting for login action complete");
			}

			getRefresher().sendStatus2TabView(sm.getViewState());

		} else {
			if (sm.getViewState() == StateMachine.STATE_IMPORTING) {
				MyLog.d(TAG, "Waiting for importing finish!");

				ContentValues cv = new ContentValues();
				cv.put("Count", sm.currentImportProgress);
				cv.put("Target", sm.targetImportProgress);
				getRefresher().sendData2TabView(
						StateMachine.STATE_IMPORTING, cv);
			} else {
				getRefresher().sendStatus2TabView(sm.getViewState());
			}
			// STATE_REFRESH_UNREAD_SMS matches no label in changeViewState, so this broadcast
			// leaves the view state as it was.
			getRefresher().sendStatus2TabView(StateMachine.STATE_REFRESH_UNREAD_SMS);
		}

		getRefresher().sendStatus2SplashView(sm.getViewState());
	}
	
	/**
	 * Splits versionName into major, minor and build numbers at the first two dots and a following
	 * space. For example, "2.1.35 beta" gives 2, 1 and 35, and "2.1.35" takes the build up to the
	 * end. A name with fewer than two dots or a non-numeric part throws, and the catch logs it. In
	 * that case VersionString is not saved, though the code and full string were already passed to
	 * PollParameters.
	 */
	private void readVersion() {
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					"com.weibo.messenger", 4);
			String versName = pi.versionName;
			int versionCode = pi.versionCode;

			PollParameters.setVersionCode(versionCode);
			PollParameters.setVersionString(versName);

			MyLog.d(TAG, "versName " + versName);

			{
				int beginPos = 0, dotPos = versName.indexOf('.', beginPos);
				PollParameters.setMajorVersion(Integer.valueOf(versName
						.substring(beginPos, dotPos)));
				beginPos = dotPos + 1;
				dotPos = versName.indexOf('.', beginPos);
				PollParameters.setMinorVersion(Integer.valueOf(versName
						.substring(beginPos, dotPos)));
				beginPos = dotPos + 1;
				dotPos = versName.indexOf(" ", beginPos);

				if (dotPos == -1)
					dotPos = versName.length();

				PollParameters.setBuildVersion(Integer.valueOf(versName
						.substring(beginPos, dotPos)));
			}

			mPrefs.edit().putString("VersionString",
					versName).commit();
		} catch (Throwable e) {
			e.printStackTrace();
			MyLog.e(TAG, "readVersion() - ", e);
		}
	}

	private void startConnController() {
		mConnController = new ConnectionController(this);
		mConnController.startSockets();
	}
	
	/**
	 * Spins until the started thread reports alive, then binds both handlers to the worker's
	 * looper so their messages run on that thread. The refresher and state machine are also
	 * created here, which is why later steps can use sm and getRefresher().
	 */
	private void startWorker()
	{
		setWorker(new WorkEngine("ServiceWorker"));
		getWorker().start();
		while (getWorker().isAlive() == false);
		MyLog.d(TAG, "WorkEngine starts successfully!");
		
		mshandler = new MobileSyncHandler(getWorker().getLooper());
		muhandler = new MobileUpdateHandler(getWorker().getLooper());
		biBuilder = new BinaryBuilder();
		biParser = new BinaryParser();
		jsonParser = new JsonParser();
		mRefresher = new UIRefresher(this);
		sm = new StateMachine(this);
	}
	
	/**
	 * Only releases the state machine's wake lock.
	 */
	private void closeWorker()
	{
		
		sm.close();
	}
	
	private void errLogInitial()
	{
		mErrLog = ErrLog.getInstance();
		mErrLog.openLogFile(this);
		mErrLog.d(TAG, "MyLog Start!");
	}
	
	/**
	 * tm, cm and wm are assigned only here, so isNetworkConnected and other users of these fields
	 * depend on this step, which runs after the database task.
	 */
	private void registerAllListeners()
	{
		mPhoneStateListener = new MyPhoneStateListener(this);
		tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mPhoneStateListener, MyPhoneStateListener.LISTEN_SIGNAL_STRENGTH
				| MyPhoneStateListener.LISTEN_CALL_STATE
				| MyPhoneStateListener.LISTEN_DATA_CONNECTION_STATE
				| MyPhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		
		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	private void registerObservers()
	{
	}
	
	public void openDatabaseAndTable()
	{
		mTabCollection = new TableCollection(this);
		mTabCollection.openDatabase();
	}
	
	private void closeDataBase()
	{
		mTabCollection.closeDataBase();
		mTabCollection = null;
	}
	
	/**
	 * Each nonzero shield count absorbs one change. After addSmsShieldNum(2), the next two changes
	 * are dropped and the third broadcasts a request to check unsynced SMS.
	 */
	private void syncSmsChange()
	{
		if (mSmsShieldNum != 0)
			mSmsShieldNum--;
		else
		{
			Intent syncIntent = new Intent("weiyouCheckUnSyncSms");
			syncIntent.putExtra("SMSAllSync", false);
			sendBroadcast(syncIntent);
		}
	}
	
	/**
	 * Calls syncSmsChange for each change notification, on the thread of the handler it was built
	 * with.
	 */
	class TextMessageObserver extends ContentObserver {
		public TextMessageObserver(Handler h) {
			super(h);
		}
		
		@Override
		
		public void onChange(boolean selfChange) {
			
			super.onChange(selfChange);
			
			syncSmsChange();
		}
	}

	private void registerAllReceivers() {
		mRevCollection = new ReceiverCollection(this);
		mRevCollection.registerAllReceivers();
	}

	private void unregisterAllReceivers() {
		mRevCollection.unregisterAllReceivers();
	}

	/**
	 * Null checks skip parts whose setup had not run. Connections are closed before receivers and
	 * listeners are removed, and the error log is closed last. mErrLog is set in the pre-execute
	 * step, so it exists once execute has returned in onCreate.
	 */
	public void onDestroy() {
		MyLog.d(TAG, "Service - onDestory()");

		mRunnings.edit().remove("Active").commit();

		NetUtil.setTotalNetworkBytes(this);

		closeWorker();
		if (getConnectionController() != null)
			getConnectionController().closeConnections();
		unregisterObservers();
		if (mRevCollection != null)
			unregisterAllReceivers();
		if (tm != null && mPhoneStateListener != null)
			tm.listen(mPhoneStateListener, MyPhoneStateListener.LISTEN_NONE);
		mErrLog.closeLogFile();

		super.onDestroy();
	}

	public void onLowMemory() {
		super.onLowMemory();
		MyLog.d(TAG, "Qxin Service - onLowMemory()");
	}
	
	private void unregisterObservers(){
		ContentResolver cr = this.getContentResolver();
		
		if (this.smsObs != null) {
			cr.unregisterContentObserver(this.smsObs);
			smsObs = null;
		}
	}

	public XmsPostConn getShortPost() {

		return mConnController.cdPost;
	}

	/**
	 * Stamps the packet with its priority, a not-processing flag and the enqueue time before
	 * offering it; ordering is left to PriorityComparator. The cv itself is stored, not a copy.
	 */
	public synchronized boolean addToPriorityQueue(ContentValues cv, int prio) {

		// set the value of priority including timeStamp
		cv.put("priority", prio);
		cv.put("IsProcessing", 0);
		cv.put("EnqueueTimeStamp", System.currentTimeMillis());

		return mPrioQueue.offer(cv);
	}

	// get the head cv of PriorityQueue
	public synchronized ContentValues getHeadOfPriorityQueue() {
		// Peeks without removing, so the packet stays queued and later calls return it again until
		// it is removed or polled. The packet is marked as processing in place.
		ContentValues cv = mPrioQueue.peek();
		if (cv == null) {
			return null;
		}
		cv.remove("IsProcessing");
		cv.put("IsProcessing", 1);
		return cv;

	}

	// remove the given cv
	public synchronized boolean removeFromPriorityQueue(ContentValues cv) {
		// Removes one element equal to cv and reports whether one was found.
		return mPrioQueue.remove(cv);
	}

	public synchronized ContentValues pollFromPriorityQueue() {
		return mPrioQueue.poll();
	}

	// clear the whole PriorityQueue
	public synchronized void clearPQueue() {
		mPrioQueue.clear();
	}

	public XmsPollConn getLongPoll() {
		return mConnController.cPoll;
	}

	/**
	 * Returns inc itself, not the new total.
	 */
	public synchronized int	 addSmsShieldNum(int inc)
	{
		mSmsShieldNum += inc;
		return inc;
	}
	
	public synchronized int addContactsSheildNum(int inc)
	{
		mContactsSheildNum += inc;
		return inc;
	}
	
	public synchronized void setpQueueLock(boolean pQueueLock) {
		this.mPrioQueueLock = pQueueLock;
		
	}

	public boolean ispQueueLock() {
		return mPrioQueueLock;
	}


	public TableCollection getAllTables() {

		return mTabCollection;
	}

	/**
	 * These checks only test whether the key exists in mPrefs, not its value.
	 */
	public boolean isSignIn() {
		return this.mPrefs.contains("Password");
	}

	public boolean isManuLogin() {
		return this.mPrefs.contains("ManualLogin");
	}

	public boolean isFirstSyncDone() {
		return this.mPrefs.contains("MergeFinished");
	}
	
	public int getPQueuePacketCount()
	{
		return mPrioQueue.size();
	}

	public void setWorker(WorkEngine mWorker) {
		this.mWorker = mWorker;
	}

	public WorkEngine getWorker() {
		return mWorker;
	}

	public void setRefresher(UIRefresher mRefresher) {
		this.mRefresher = mRefresher;
	}

	public UIRefresher getRefresher() {
		return mRefresher;
	}
	
	public void refreshStatusView()
	{
		mRefresher.refreshUI();
	}
	
	public int getContactsShieldNum()
	{
		return mContactsSheildNum;
	}

	public ConnectionController getConnectionController() {
		return mConnController;
	}

	public void clearSmsNotifications(boolean needCheck)
	{
	}
	
	/**
	 * cm is assigned in registerAllListeners, so this needs that step to have run; having no
	 * active network counts as disconnected.
	 */
	public boolean isNetworkConnected()
	{
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null)
			return false;

		return ni.isConnectedOrConnecting();
	}

	public static boolean isOnline() {
		return ConnectionController.isOnLine();
	}
	
	/**
	 * False when the collection or its database handle is missing; otherwise returns the handle's
	 * own open state.
	 */
	public static boolean isDataBaseOpen()
	{
		if (null == mTabCollection || null == mTabCollection.db)
			return false;
		
		return mTabCollection.db.isOpen();
	}
	
	/**
	 * Lets a bound client reach this service instance directly through the binder returned by
	 * onBind.
	 */
	public class WSyncBinder extends Binder {
		public WeiyouService getService() {
			return WeiyouService.this;
		}
	}

	public static boolean isRelogging() {
		return mIsRelogging;
	}

	public static void setRelogging(boolean mIsRelogging) {
		WeiyouService.mIsRelogging = mIsRelogging;
	}


}
