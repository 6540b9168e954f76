/*
 * Holds the values the long-poll connection sends and tunes: static, process-wide client version
 * and update-offer fields, plus per-instance device identity, login, timeout, position and
 * device-status counters. Most members are plain setters and getters. The logic lives in the
 * server timeout: adjustServerTimeout scales it up to mMaxTimeOut, getServerTimeOut floors it at
 * 60 seconds, and getClientTimeOut adds 20 seconds on top. The statics are shared by every
 * instance and by HttpConn, which builds its version headers from them.
 */
package com.weibo.messenger.net.connect;

public class PollParameters {
	public static boolean sPCOnline = false;
	private static int  sConnectionType = 3;
	public static String sConnectionMethod  = "GPRS";

	/**
	 * Current client version; HttpConn joins these three as major.minor.build in every request's
	 * headers, and they stay 0.4.2 until setMajorVersion and its siblings change them.
	 */
	public static int  sMajorVersion = 0;
	public static int  sMinorVersion = 4;
	public static int  sBuildVersion = 2;
	public static int  sVersionCode  = 0;
	private static String sVersionStr = "";

	/**
	 * Fields describing a newer release; sMD5 holds the digest as raw bytes rather than text.
	 */
	public static int  sLatestMajorVersion = 0;
	public static int  sLatestMinorVersion = 0;
	public static int  sLatestBuildVersion = 0;
	public static String sUpdateURL = "";
	public static byte[] sMD5 = null;
	public static Long  sLatestSize = 0L;
	public static String sChangeLog = "";

	/**
	 * String identity fields start as empty text, and their setters ignore null, so these getters
	 * never return null.
	 */
	private String  mImsi  = "";
	private String  mImei  = "";
	private String  mModel = "";
	private String  mLoginPass = "";
	private String  mLoginUser = "";
	private long    mLonAckTransId = 0;
	/**
	 * Timeouts in seconds, kept as double so adjustServerTimeout can scale by fractional
	 * coefficients without rounding between steps; both start at 300.
	 */
	private double  mMaxTimeOut    				= 300.0;
	private double  mServerTimeOut 				= 300.0;
	private int   	mLogoutWaitPeriod 			= 300;	// second wait for result of LOGOUT
	private long 	mPos 						= 0;
	private int 	mLen 						= 20000;
	private int 	mSignalStrength 			= 0;
	private int 	mBatteryLevel   			= 50;
	private int 	mUnsyncSmsNum 				= 0;
	private int 	mUnsyncContactsNum			= 0;
	private int 	mTotalSmsNum 				= 0;
	private int 	mTotalContactNum 			= 0;
	private final static String Channel = "youyi";
	public static String getChannel(){
		return Channel;
	}
	
	public static int getVersionCode(){
		return sVersionCode;
	}
	
	public static void setVersionCode(int vc){
		sVersionCode = vc;
	}
	
	public void setImsi(String i) {
		if (i != null)
			mImsi = i;
	}

	public String getImsi() {
		return mImsi;
	}

	public void setImei(String et) {
		if (et != null)
			mImei = et;
	}

	public String getImei() {
		return mImei;
	}

	public void setLoginPass(String loginPass) {
		if (loginPass != null) {
			mLoginPass = loginPass;
		}
	}

	public String getLoginPass() {
		return mLoginPass;
	}

	public void setLoginUser(String loginUser) {
		if (loginUser != null) {
			mLoginUser = loginUser;
		}
	}

	public String getLoginUser() {
		return mLoginUser;
	}
	
	public String getConnString() {
		return null;
	}
	
	public void setLonAckTransId(long transId) {
		mLonAckTransId = transId;	
	}
	
	public long getLonAckTransId() {
		return mLonAckTransId;
	}
	
	/**
	 * Replaces the server timeout outright, without the mMaxTimeOut cap that adjustServerTimeout
	 * applies; a value below 60 is raised later by getServerTimeOut.
	 */
	public void setTimeOut(int pollSuspendTime) {
		mServerTimeOut = pollSuspendTime;
	}	
	
	public void setMaxTimeOut(int mtimeout){
		mMaxTimeOut = mtimeout;
	}
	
	/**
	 * Multiplies the server timeout by incCofficient unless that would pass mMaxTimeOut, in which
	 * case it snaps to the cap. E.g. at 100 with a cap of 300 and a coefficient of 2, the result
	 * 200 fits; the next call would give 400, which exceeds the cap, so the value becomes 300. A
	 * coefficient below 1 shrinks the value, and getServerTimeOut then enforces the 60-second
	 * floor.
	 */
	public void adjustServerTimeout(double incCofficient){
		if((mServerTimeOut*incCofficient) <= mMaxTimeOut)
			mServerTimeOut *= incCofficient;
		else
			mServerTimeOut = mMaxTimeOut;
	}
		
	/**
	 * Truncates to int and, if the result is below 60, writes 60 back into the field, so a read
	 * also changes state and later adjustServerTimeout calls start from 60.
	 */
	public int  getServerTimeOut() {
		// never less than 60 seconds
		if ((int)mServerTimeOut < 60) {
			mServerTimeOut = 60.0;
		}
		return (int)mServerTimeOut;
	}
	
	/**
	 * Builds on the floored server timeout, e.g. a stored 45 becomes 60 and then 80.
	 */
	public int  getClientTimeOut() {
		// 20 more sec.
		return (getServerTimeOut()+20);		
	}
	
	public void setLogOutWaitPeriod(int period)
	{
		mLogoutWaitPeriod = period;
	}
	
	public int getLogOutWaitPeriod()
	{
		return mLogoutWaitPeriod;
	}
	
	public void setSignalStrength(int s) {
		mSignalStrength = s;
	}
	
	public int  getSignalStrength() {
		return mSignalStrength;
	}
	
	public void setBatteryLevel(int batteryLevel){
		mBatteryLevel = batteryLevel;
	}
	
	public int  getBatteryLevel() {
		return mBatteryLevel;
	}
	

	public void setUnsyncSmsNum(int num){
		mUnsyncSmsNum = num;
	}
	public int  getUnsyncSmsNum() {
		return mUnsyncSmsNum;
	}
	public void setUnsyncContactsNum(int num){
		mUnsyncContactsNum = num;
	}
	public int  getUnsyncContactsNum() {
		return mUnsyncContactsNum;
	}
	public void setTotalSmsNum(int num){
		mTotalSmsNum = num;
	}
	public int  getTotalSmsNum() {
		return mTotalSmsNum;
	}
	public void setTotalContactNum(int num){
		mTotalContactNum = num;
	}
	public int  getTotalContactNum() {
		return mTotalContactNum;
	}
	
	/**
	 * Stores the model with the channel suffix, so setModel("X1") makes getModel return
	 * "X1/youyi"; this suffixed form is what HttpConn puts in the User-Agent.
	 */
	public void setModel(String model){
		mModel = model + "/" +Channel;
	}
	
	public String  getModel(){	
		return mModel;
	}
	
	/**
	 * The connection type is static, so setting it through any instance changes it for all of
	 * them.
	 */
	public static void setConnType(int cType){
		sConnectionType = cType;
	}
	
	public static int getConnType(){		
		return sConnectionType;
	}
	
	
	public void setPos(long pos) {
		mPos = pos;
	}
		
	public long getPos() {
		return mPos;
	}
	
	public void setLen(int len) {
		mLen = len;
	}
	
	public int getLen() {
		return mLen;
	}
	
	public static void setMajorVersion(int major){
		sMajorVersion = major;
	}
	
	public static int getMajorVersion(){
		return sMajorVersion;
	}
	
	public static void setMinorVersion( int minor ){
		sMinorVersion = minor;
	}
	
	public static int getMinorVersion(){
		return sMinorVersion;
	}
	
	public static void setBuildVersion( int build ){
		sBuildVersion = build;
	}
	
	public static int getBuildVersion(){
		return sBuildVersion;
	}
	
	public static void setVersionString(String ver){
		sVersionStr = ver;
	}
	
	public static String getVersionString(){
		return sVersionStr;
	}
}
