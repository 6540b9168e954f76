/*
 * Manages the service's network connections. startSockets starts the post and poll connections and
 * a daily traffic-recording timer. The launch methods create, or reuse, one UploadConn thread each
 * for uploads, downloads and avatars and queue work on it. setOnLine is the central state change:
 * it records the static online flag, refreshes the optional status-bar notification, switches both
 * socket connections' state and broadcasts the result. startSockets must run before any method
 * that uses cPoll or cdPost, since none of those check for null.
 */
package com.weibo.messenger.net.connect;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.widget.RemoteViews;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.DateUtil;
import com.weibo.messenger.utils.NetUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.SplashView;
import com.weibo.messenger.view.TabMainFrame;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionController {

    private static final String TAG = "ConnController";
    /**
     * Because the flag is static, every instance and the static isOnLine see the same value;
     * writes go through setPureOnline under mOnLineLock.
     */
    private static boolean mOnLine = false;
    public static Boolean isFirstLoginIn = true;

    /**
     * cPoll and cdPost are created only in startSockets.
     */
    public XmsPollConn cPoll = null;
    public XmsPostConn cdPost = null;
    public UpdateConn updConn = null;
    /**
     * Each UploadConn is a thread with its own priority queue; the launch methods create them on
     * demand and cancelAndCloseSockets sets them to null.
     */
    public UploadConn uploadConn = null;
    public UploadConn downloadConn = null;
    public UploadConn avatarConn = null;

    private WeiyouService mService = null;
    private boolean mFirstFullSyncing = false;
    private boolean mIsForcedExit = false;
    private boolean mIsBack = false;
    private Object mOnLineLock = new Object();
    private Class<?> mRestoreClass = TabMainFrame.class;
    private boolean mQuickLogout = false;
    private boolean mQueryEntrance = false;
    private Timer mNetTrafficTimer = null;
    private ArrayList<String> mPresenceProbeArray = new ArrayList<String>();
    private boolean mIsFirstOnDevice = false;
    private boolean mIsSessionValid = false;

    public ConnectionController(WeiyouService wSyncService) {
        mService = wSyncService;
    }

    public void startSockets() {
        cdPost = new XmsPostConn(mService);
        cdPost.start();

        cPoll = new XmsPollConn(mService);
        cPoll.start();

        // setup network traffic history record timer at 12pm, repeated daily
        mNetTrafficTimer = new Timer();
        // Timer.schedule with a start date and a period runs the task on the Timer's own thread.
        // The first run is at the time getNext12pmPlus1s returns, then every 86400000 ms (24
        // hours), each run timed from the previous one.
        mNetTrafficTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                NetUtil.setHistoryNetwork(mService);
            }
        }, new Date(DateUtil.getNext12pmPlus1s()),
                86400000L);
    }

    public static boolean isOnLine() {
        return mOnLine;
    }

	public void setFirstFullSyncing(boolean isFullSyncing)
	{
		mFirstFullSyncing=isFullSyncing;
	}
	public boolean isFirstFullSyncing()
	{
		return mFirstFullSyncing;
	}
	/**
	 * Records in prefs that the first full sync has finished, clears the in-memory flag and
	 * removes the Count and Target entries, committing each change separately.
	 */
	public void reset1stFullSyncFlag()
	{
		mService.mPrefs.edit().putInt("MergeFinished", 1).commit();
		
		setFirstFullSyncing(false);
		mService.mPrefs.edit().remove("Count").commit();
		mService.mPrefs.edit().remove("Target").commit();
	}
    public void setOnLine(boolean online) {
        String s = "set Online: " + online + "\n";
        s += "CallStack: " + "\n" + XmsConn.getCallStack();
        MyLog.d(TAG, s);
        // The flag is set first because showBackgroundNotification reads it through isOnLine to
        // choose the icon and text.
        setPureOnline(online);
        if (mIsBack) {

            showBackgroundNotification();
        }

        // Both connections get changeState(1) when online and changeState(0) when offline.
        if (mOnLine) {
            cdPost.changeState(1);
            cPoll.changeState(1);
        } else {
            cdPost.changeState(0);
            cPoll.changeState(0);

            // Going offline sets status 0 in weiFavsTable with no selection, but only while the
            // database is open.
            if (WeiyouService.isDataBaseOpen()) {
                ContentValues cv = new ContentValues();
                cv.put("status", 0);
                mService.getAllTables().weiFavsTable.update(cv, null, null);
            }
        }

        // send update to weiyou
        Intent intent = new Intent("weiyouActionOnLine");
        intent.putExtra("IsOnLine", mOnLine);
        mService.sendBroadcast(intent);
    }

    // for send post send
    public void launchUploader(ContentValues cv)
    {
        // A Java Thread cannot be started twice, so a terminated uploader is replaced rather than
        // restarted; a live one is reused and simply receives the new item.
        if(uploadConn==null || uploadConn.getState()==Thread.State.TERMINATED)
        {
            // need re-create
            uploadConn = new UploadConn(mService);
            uploadConn.start();
            Thread.yield();
        }
        // Items are queued at priority 6, as in the other launch methods, and then startSendData
        // is called.
        uploadConn.addToPriorityQueue(cv,6);
        uploadConn.startSendData();
    }

    public boolean isQueryEntrance() {
        return mQueryEntrance;
    }

    public void setQueryEntrance(boolean value) {
        this.mQueryEntrance = value;
    }

    /**
     * Follows the same create-or-reuse pattern as launchUploader but on downloadConn, so downloads
     * wait in a queue separate from uploads.
     */
    public void launchDownloader(ContentValues cv) {
        if (downloadConn == null
                || downloadConn.getState() == Thread.State.TERMINATED) {
            // need re-create
            downloadConn = new UploadConn(mService);
            downloadConn.start();
            Thread.yield();
        }
        downloadConn.addToPriorityQueue(cv, 6);
        downloadConn.startSendData();
    }

    /**
     * Avatars get a third UploadConn of their own, which is recreated only when it is missing or
     * terminated.
     */
    public void launchAvatarDownloader(ContentValues cv) {
        if (avatarConn == null
                || avatarConn.getState() == Thread.State.TERMINATED) {
            // need re-create
            avatarConn = new UploadConn(mService);
            avatarConn.start();
            Thread.yield();
        }
        avatarConn.addToPriorityQueue(cv, 6);
        avatarConn.startSendData();
    }

    public void launchUpdater(String dwlUrl, byte[] md5) {
        // If the stock browser package is installed it is targeted explicitly; otherwise any app
        // that handles ACTION_VIEW for the URL is used. FLAG_ACTIVITY_NEW_TASK is needed because
        // the activity is started from a service, not an activity.
        if (checkBrowser("com.android.browser")) {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(dwlUrl));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it
                    .setClassName("com.android.browser",
                            "com.android.browser.BrowserActivity");
            mService.startActivity(it);
        } else {
            Uri uri = Uri.parse(dwlUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mService.startActivity(intent);
        }

    }

    public boolean checkBrowser(String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            mService.getPackageManager().getApplicationInfo(
                    packageName,
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            // getApplicationInfo throws when the package is not installed, which is the only false
            // result after the name check.
            return false;
        }
        return true;
    }

    public void setTransId(long tid) {
        XmsConn.setTransId(mService, tid);
    }

    public boolean isProxyExist() {
        // Returns true only when the platform reports a default proxy host and the stored
        // connection type is 2, the value setNetworkType stores for a mobile network with a proxy.
        boolean isExist = Proxy.getDefaultHost() == null ? false : true;
        if (isExist
                && (PollParameters.getConnType() == 2)) {
            return true;
        } else {
            return false;
        }
    }

    public static int getNetworkType(Context context) {

        int netType = 0;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns 0 when there is no active network, 1 when its type name equals mobile ignoring
        // case, and 2 otherwise, so an active WIFI network yields 2.
        if (cm.getActiveNetworkInfo() != null) {
            String netTypeName = cm.getActiveNetworkInfo().getTypeName();
            if (netTypeName.equalsIgnoreCase("mobile")) {
                netType = 1;
            } else {
                netType = 2;
            }
        } else {
            netType = 0;
        }

        return netType;
    }

    public static boolean isNetworkTypeWifi()
    {
        // Relies on setNetworkType having stored 3 for a Wi-Fi network.
        return PollParameters.getConnType()==3;
    }

    /**
     * ni must not be null. For a mobile network it stores the extra info as the connection method,
     * with type 2 if a default proxy host exists and 1 if not. Wi-Fi stores the SSID and type 3,
     * and other types only log, leaving the previous values in place.
     */
    public void setNetworkType(NetworkInfo ni) {

        switch (ni.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                PollParameters.sConnectionMethod = ni.getExtraInfo();
                MyLog.d(TAG, "Set GPRS Connect Method: " + PollParameters.sConnectionMethod);
                if (Proxy.getDefaultHost() != null) {
                    PollParameters.setConnType(2);
                } else {
                    PollParameters.setConnType(1);
                }
                break;

            case ConnectivityManager.TYPE_WIFI:
                PollParameters.sConnectionMethod = mService.wm.getConnectionInfo()
                        .getSSID();
                MyLog.d(TAG,"Set Wifi Connect Method: " + PollParameters.sConnectionMethod);
                PollParameters.setConnType(3);
                break;

            default:
                MyLog.e(TAG, "unsolved type" + ni.getType());
                break;
        }
    }

    /**
     * Cancels the poll socket and closes the post socket. The three UploadConn references are
     * cleared so the next launch call builds fresh threads, while updConn is only told to stop
     * downloading and stays referenced.
     */
    public void cancelAndCloseSockets(){
        cPoll.cancelSocket();
        cdPost.closeSocket();

        if (updConn != null) {
            updConn.cancelDownloading();
        }
        if (uploadConn != null) {
            uploadConn.cancelNetwork();
            uploadConn = null;
        }
        if (avatarConn != null) {
            avatarConn.cancelNetwork();
            avatarConn = null;
        }
        if (downloadConn != null) {
            downloadConn.cancelNetwork();
            downloadConn = null;
        }
    }

    public void resetMarks(){
        cPoll.setSocketCancelled(false);
        cdPost.setSocketCancelled(false);
    }

    public void cancelUpdateDownloading(){
        if (updConn != null) {
            updConn.cancelDownloading();
        }
    }

    public void closeConnections(){
        // Cancels the poll connection's pending tasks before closing it; the post connection is
        // not touched.
        cPoll.mobileCancelTasks();
        cPoll.closeConnection();
    }

    public void setForceExitFlag(boolean b) {
        mIsForcedExit = b;
    }

    public boolean isForceExit() {
        return mIsForcedExit;
    }

    public void setBackgroundMode(boolean isBack)
    {
        mIsBack=isBack;
    }
    public boolean isBackgroundMode()
    {
        return mIsBack;
    }

    @SuppressWarnings("deprecation")
	private Intent getRecoverActivityIntent()
    {
        // The saved StatusUIInFront value, or 0 if absent, travels with the intent to SplashView.
        final int status=mService.mPrefs.getInt("StatusUIInFront", 0);
        Intent intent= new Intent(mService.getApplication().getBaseContext(), SplashView.class);
         intent.setAction(Intent.ACTION_MAIN);
         intent.addCategory(Intent.CATEGORY_LAUNCHER);
         intent.putExtra("StatusUIInFront", status);
         return intent;
    }

    @SuppressWarnings("deprecation")
	public void showBackgroundNotification()
    {
        // Nothing is shown while the view state is 13, or when the OpenBackgroundIcon preference
        // is false, which is its default.
        if(mService.sm.getViewState()==13)
        {
            return;
        }
        final boolean isBackgroundLogoOpen = mService.mPrefs
                .getBoolean("OpenBackgroundIcon", false);
        if (!isBackgroundLogoOpen) {
            return;
        }

        final boolean online = isOnLine();
        Notification notification = new Notification(
                online ? R.drawable.status_bar_icon : R.drawable.status_bar_icon_2,
                        mService.getString(R.string.app_name),
                        System.currentTimeMillis());
        Intent notificationIntent = getRecoverActivityIntent();;

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // latest StatusUIInFront is delivered.
        PendingIntent contentIntent = PendingIntent.getActivity(
                mService.getApplicationContext(),
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews contentView = new RemoteViews(mService.getPackageName(),
                R.layout.custom_online_notification);
        contentView.setImageViewResource(R.id.image, R.drawable.status_bar_icon);

        Bitmap avatarBp = BitmapUtil.getAvatarBitmap(mService.mUserInfo.getString("UserAvatarPath", ""),
                mService, mService.mUserInfo.getInt("UserGender", 0));

        // The avatar is scaled to a square whose side is the pixel size getPixel returns for 36.
        int px = UIUtil.getPixel(36.0F, mService);
        avatarBp = BitmapUtil.scaleImage(avatarBp, px, px);
        BitmapDrawable bd = new BitmapDrawable(mService.getResources(), avatarBp);
        // When online, -1 is passed as the overlay resource and 1 to the gray filter; when
        // offline, the offline drawable and 0 are passed.
        contentView.setImageViewResource(R.id.iv_online, online ? -1 : R.drawable.offline);
        contentView.setImageViewBitmap(
                R.id.image,
                UIUtil.setGrayColorFilter(bd, online ? 1 : 0));
        contentView.setTextViewText(R.id.title,
                mService.getString(R.string.app_name)
                + " (" + mService.mUserInfo.getString("UserNick", "")
                + ")");
        contentView.setTextViewText(R.id.text,
                mService.getString(online? R.string.status_online : R.string.status_offline));
        notification.contentIntent = contentIntent;
        notification.contentView = contentView;
        notification.defaults = Notification.DEFAULT_LIGHTS;
        // FLAG_ONGOING_EVENT keeps the entry from being swiped away, while FLAG_AUTO_CANCEL clears
        // it when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL
                | Notification.FLAG_ONGOING_EVENT;
        notification.when = System.currentTimeMillis();
        // Posting with fixed id 3 means each call replaces the previous notification instead of
        // adding another.
        WeiyouService.nm.notify(3, notification);
    }

    public void setRestoreClass(Class<?> cls) {
        mRestoreClass = cls;
    }

    public Class<?> getRestoreClass() {
        return mRestoreClass;
    }

    /**
     * With a valid session the poll connection is asked to resume receiving; without one, a full
     * mobile login starts.
     */
    public void reLogin() {
        if (mService.getConnectionController().isSessionValid()) {
            mService.getConnectionController().notifyServerToReconnect();
        } else {

            mService.getLongPoll().mobileLogin();
        }
    }

    public void checkForReBindOrLogin() {
        MyLog.d(TAG, "checkForReBind() - Long Poll socket state "
                + mService.getLongPoll().getSocketState());
        // Poll socket state 5 triggers the offline re-login directly, skipping the checks in the
        // other branch.
        if (mService.getLongPoll().getSocketState()==5)
        {
            MyLog.d(TAG,"Auto Polling in service in ConnectionController");
            mService.getLongPoll().mobileOfflineReLogin();
        }
        else
        {
            if (!isOnLine()) {
                if (mService.mPrefs.contains("Activate")) {
                    if(!WeiyouService.isQuerying()) {
                        if(!mService.getConnectionController().isQuickLogout())
                        {
                            MyLog.d(TAG,"Auto relogin in service in ConnectionController");
                            mService.getLongPoll().mobileOfflineReLogin();
                        }
                    }
                }
            }
        }
    }

    /**
     * Only sets the flag; unlike setOnLine, it sends no broadcast, changes no socket state and
     * shows no notification.
     */
    public void setPureOnline(boolean value) {
        synchronized (mOnLineLock) {
            mOnLine = value;
        }
    }

    public void setQuickLogout(boolean value){
        mQuickLogout = value;
    }

    public boolean isQuickLogout(){
        return mQuickLogout;
    }

    public void resetLoginFlags(){
        setQuickLogout(false);
    }

    public void notifyServerToQueryEntrance(){
        // The querying flag is set before the request is queued, so repeated calls while it stays
        // set only log.
        if(!WeiyouService.isQuerying())
        {
            WeiyouService.setQuerying(true);
            ContentValues res = new ContentValues();
            int method = mService.mRunnings.getInt("LoginMethod",
                                    0);
            // With LoginMethod 0 the account name is sent, otherwise the access token, both under
            // the UserAccountName key.
            res.put("UserAccountName",
                    method == 0?
                            mService.mRunnings.getString("UserAccountName", ""):mService.mRunnings.getString("access_token", ""));
            res.put("ActionType",49);
            res.put("priority", 6);
            mService.getConnectionController().launchUploader(res);
        }else
        {
            MyLog.d(TAG,"Is Querying Already!");
        }
    }

    public void notifyServerToReconnect()
    {
        cPoll.mobileActiveRecv();
    }

    public void clearUploadPQueue()
    {
        // uploadConn must exist, so this method and stopQuery work only after launchUploader and
        // before cancelAndCloseSockets clears it.
        uploadConn.mDataQueue.clear();
    }

    public void stopQuery()
    {
        uploadConn.stopQuery();
    }

    public ArrayList<String> getPresenceProbeArray() {
        return mPresenceProbeArray;
    }

    public void setPresenceProbeArray(ArrayList<String> presenceProbeArray) {
        this.mPresenceProbeArray = presenceProbeArray;
    }

    public static Boolean getIsFirstLoginIn() {
        return isFirstLoginIn;
    }

    public static void setIsFirstLoginIn(Boolean isFirstLoginIn) {
        ConnectionController.isFirstLoginIn = isFirstLoginIn;
    }

    public boolean isNotFirstOnDevice()
    {
        return !mIsFirstOnDevice;
    }

    public boolean isFirstOnDevice()
    {
        return mIsFirstOnDevice;
    }

    public void setFirstOnDevice(boolean b)
    {
        mIsFirstOnDevice = b;
    }

    public boolean isSessionValid() {
        return mIsSessionValid;
    }

    public void setSessionValid(boolean isSesionValid) {
        this.mIsSessionValid = isSesionValid;
    }
}
