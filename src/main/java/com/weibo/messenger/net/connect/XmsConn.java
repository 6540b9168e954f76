/*
 * Sends request bodies to a poll server over one reused socket and hands the reply stream and
 * length to subclasses. Without a proxy the body goes out as raw TCP on port 8081; with an APN
 * proxy it is framed with an HTTP header on the proxy's port. send opens the socket when needed,
 * writes the body, parses the HTTP reply header in HTTP mode, checks the reply with the service's
 * parser, then advances the transaction id. Host, port, mode, session id and transaction id are
 * static, so all instances share them, and several are persisted in the "PerfRunningInfo"
 * preferences. When there is no network during a phone call, sending waits on this object until
 * another thread notifies it.
 */
package com.weibo.messenger.net.connect;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Proxy;
import android.telephony.TelephonyManager;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.NetUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Subclasses supply the HTTP header text and the trySend entry point.
 */
public abstract class XmsConn extends HttpConn {
	
	protected static String TAG = "XmsConn";
	public static boolean isTest = true;
	public static String XMS_POLL_HOST = "poll.host.example";
	/**
	 * False means HTTP framing: a header goes before the body and is parsed from the reply.
	 * setProxy sets it false when a proxy exists, and removeProxy sets it back to true.
	 */
	private static boolean TCP_MODE = true;

	public static String XMS_URL = "/";
	
	public static String HOST = XMS_POLL_HOST;
	
	/**
	 * Holds the real server host while the HostAddr preference points at a proxy, so removeProxy
	 * can restore it.
	 */
	private static String SAVED_HOST = HOST;
	
	/**
	 * Read only in HTTP mode, because getPort ignores it in TCP mode.
	 */
	private static int PORT = 8082;
	
	public static String SERVER_URL = XMS_URL;

	// POLL server public key
	private static String PUBLIC_KEY = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBALDWqKzJnLPoI2wz8LA3pTyYPgyfiKJOjxIMKdWC7B5qVoPL14rXnsW1L+rr6wpY5OY/u1+DLXU1rmgRkcNuDJsCAwEAAQ==";
	
	public static final int XMS_HTTP_PORT = 8082;
	public static final int XMS_TCP_PORT = 8081;
	
	
	public static final int MIN_TIMEOUT = 50;
	public int INITIAL_SLEEP_TIME = 1;
	public double SLEEP_TIME_INC_FACTOR = 1.6;
	public double TIMEOUT_INC_FACTOR = 1.1;
	public double TIMEOUT_DEC_FACTOR = 0.5;

	public static final int CONNECT_TIME_OUT = 15000;
	/**
	 * Its length is the validity test for session ids: setSessionId and getSessionId replace any
	 * id of another length with this value.
	 */
	public static final String INIT_SESSID = "00000000-0000-0000-0000-000000000000";
	/**
	 * Result codes of send. The code here produces SEND_SUCCESS, SOCKET_CANCELLED, CONNECT_FAILED,
	 * SOCKET_CLOSED, BAD_STATUS_CODE and SEND_FAILED.
	 */
	public static final int SEND_SUCCESS = 1;
	public static final int SEND_FAILED = 2;
	public static final int UPPER_LAYER_RETRY = 3;
	public static final int SOCKET_CANCELLED = 4;
	public static final int CONNECT_FAILED = 5;
	public static final int BUILD_FAILED = 6;
	public static final int SOCKET_CLOSED = 7;
    public static final int BAD_STATUS_CODE = 8;
    public static final int ACTIVE_QUERY = 9;

	// states definition
	public static final int STA_NOT_CONNECT = 0;
	public static final int STA_ONLINE = 1;
	public static final int STA_WAIT_FOR_CALL = 2;
	public static final int STA_RESUME = 3;
	public static final int STA_BINDING = 4;
	public static final int STA_POLLING = 5;
	public static final int STA_LOGGING = 6;

	/**
	 * Null means not loaded yet, so getSessionId fills it from preferences.
	 */
	private static String sSessionId = null; // current session id used by the caller
											// process
	private static long sTransId = 1;

	private BufferedInputStream mBinaryResp = null;
	private static String sWeiboId = null;
	private int mRespLen = 0;
    private Integer mRespStatusCode = 0;
	private boolean mSocketCancelled = false;
	private int mState = STA_NOT_CONNECT;
	/**
	 * Holds the state saved on entering STA_WAIT_FOR_CALL, which STA_RESUME restores.
	 */
	private int mLastState = STA_NOT_CONNECT;
	private double mSleepTime = INITIAL_SLEEP_TIME;
	
	private Socket mSock = null;
	private BufferedInputStream mBufin = null;
	private BufferedOutputStream mBufout = null;
	/**
	 * Read timeout in milliseconds, applied on every send. The watchdog deadline is this plus 30
	 * seconds.
	 */
	private int mSocketTimeOut = 30000;

	SocketWatchdog mSocketWatchdog;
	
	protected XmsConn(WeiyouService ct) {
		super(ct);
	}
	
	/**
	 * The watchdog callback closes the socket, so a read blocked in send fails with an exception
	 * and takes the catch path.
	 */
	protected XmsConn(WeiyouService ct, boolean needWatchdog) {
		super(ct);
		if(needWatchdog) {
			mSocketWatchdog = new SocketWatchdog(ct, 
					new SocketWatchdog.SocketTimeoutListener() {
				
				@Override
				public void onTimeout() {
					MyLog.d(TAG, "socket timeout,watchdog start work,close it");
					XmsConn.this.closeSocket();
				}
			});
		}
	}
	
	abstract public String buildHttpHeader(int dataLen);

	/**
	 * Builds one line per stack frame, including getStackTrace and this method, for debug logs.
	 */
	public static String getCallStack() {
		String s = "";
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		for(StackTraceElement ste : stackTraceElements) {
			String classname = ste.getClassName();
			String methodName = ste.getMethodName();
			int lineNumber = ste.getLineNumber();
			s = s + classname + "." + methodName + ": " + lineNumber + "\n";
		}
		return s;
	}
	

	/**
	 * STA_RESUME is never stored as a state; it restores the saved one. Example: from STA_POLLING
	 * (5), STA_WAIT_FOR_CALL stores last=5 and state=2, then STA_RESUME sets state back to 5.
	 */
	public synchronized void changeState(int sta) {
		switch (sta) {
			case STA_WAIT_FOR_CALL:
				setLastState(getSocketState());
				setSocketState(sta);
				break;
			case STA_RESUME:
				setSocketState(getLastState());
				break;
			default:
				setSocketState(sta);
				break;
		}
	}

	public int send(byte[] body) {
		try {
			// Waits only when there is no network and the phone is not idle. wait releases the
			// monitor, and changeState can still run here because Java locks are reentrant.
			if (!mService.isNetworkConnected()
					&& mService.tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				synchronized (this) {
					changeState(STA_WAIT_FOR_CALL);
					wait();
					changeState(STA_RESUME);
				}
			}
			if(mSock == null) {
				if(isSocketCancelled()) {
					setSocketCancelled(false);
					return SOCKET_CANCELLED;
				}
				mSock = new Socket();
			}
			// setProxy must run before getHOST and getPort, because it can change the host, port
			// and TCP mode they read. The buffered streams are rebuilt for each new connection.
			if (!mSock.isConnected() || mSock.isClosed()) {
				setProxy(); // set GPRS APN proxy
				MyLog.d(TAG, "HOST " + getHOST(mService) + " Port " + getPort());
				InetSocketAddress remoteAddr = new InetSocketAddress(getHOST(mService),
						getPort());
				// A connect that times out after 15 seconds throws, and the catch blocks handle
				// it.
				mSock.connect(remoteAddr, CONNECT_TIME_OUT);
				if (!mSock.isConnected()) {
					return CONNECT_FAILED;
				}
				mBufin = new BufferedInputStream(mSock.getInputStream());
				mBufout = new BufferedOutputStream(mSock.getOutputStream());
			}
			// Setting the timeout on every call lets setSocketTimeOut take effect on a socket that
			// is already connected.
			mSock.setSoTimeout(getSocketTimeOut());	
			if (!isTcpMode()) {
				MyLog.d(TAG, "Write Http Header!");
				mBufout.write(buildHttpHeader(body.length).getBytes());
			}
			mBufout.write(body);
			mBufout.flush();

			if (!isTcpMode()) {
				ContentValues res = mService.biParser.parseHttpHeader(mBufin, TAG);
				mRespStatusCode = res.getAsInteger("StatusCode");
				// A missing StatusCode means no reply header could be read, so it is reported like
				// a closed socket. Status 502 gets its own code.
				if (null == mRespStatusCode) {
					MyLog.d(TAG, "respStatusCode is null");
					return SOCKET_CLOSED;
				}
                if (mRespStatusCode == 502) {
                    MyLog.d(TAG, "Status Code: " + mRespStatusCode);
                    return BAD_STATUS_CODE;
                }
				setRespLen(res.getAsInteger("ContentLength"));
				MyLog.d(TAG, "Content Length " + getRespLen());
			}
			// The watchdog covers only the blocking reply check and is cancelled on both exits.
			// Example: a 30000 ms socket timeout gives a 60000 ms watchdog deadline.
			if(mSocketWatchdog != null)
				mSocketWatchdog.startWatch(getSocketTimeOut() + 30*1000);
			if (mService.biParser.isCmdParseWrong(mBufin, TAG)) {
				MyLog.e(TAG, "Socket input is invalid");
				// Closing a socket's input stream also closes the socket, so the next send
				// reconnects.
				mBufin.close();
				if(mSocketWatchdog != null)
					mSocketWatchdog.cancelWatch();
				return SOCKET_CLOSED;
			}
			if(mSocketWatchdog != null)
				mSocketWatchdog.cancelWatch();
			if(NetUtil.isNetActiveStatistics())
				NetUtil.addNetTrafficValue(mService, body.length + mBufin.available());

			// The live socket stream becomes the reply, so the subclass must read it before the
			// next send.
			setBinaryRespStream(mBufin);
			// Advanced and persisted only after a successful exchange.
			setTransId(mService, getTransId(mService) + 1);
			return SEND_SUCCESS;
		} catch (UnknownHostException ue) {
			MyLog.e(TAG, "send", ue);
			ErrLog.getInstance().e(TAG, "send", ue);
			closeSocket();
		} catch (SocketException se) {
			MyLog.e(TAG, "send", se);
			closeSocket();
		} catch (Exception e) {
			MyLog.e(TAG, "send", e);
			ErrLog.getInstance().e(TAG, "send", e);
            closeSocket();
		}

        ErrLog.getInstance().d(TAG, "dataState: " + mService.tm.getDataState() +
                "callState: " + mService.tm.getCallState());
        String s = "CallStack: \n" + getCallStack();
        MyLog.d(TAG, s);
        // Retries only when the failure happened during a call without network; otherwise the
        // result is SEND_FAILED.
        return blockForCall(body);
    }

    // waits for the ongoing call to end and then retries the send
    private int blockForCall(byte[] body) {
        if (!mService.isNetworkConnected()
                && mService.tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            try {
                synchronized (this) {
                    changeState(STA_WAIT_FOR_CALL);
                    wait();
                    changeState(STA_RESUME);
                }

                return send(body);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return SEND_FAILED;
    }

	private void setSocketState(int state) {
		mState = state;
	}

	public int getSocketState() {
		return mState;
	}
	public void setLastState(int lastState) {
		mLastState = lastState;
	}

	public int getLastState() {
		return mLastState;
	}
	/**
	 * Updates both the static cache and preferences, writing synchronously through commit.
	 */
	public static void setTransId(Context context, long tId) {
		sTransId = tId;
		SharedPreferences mRunnings = context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
		mRunnings.edit().putLong("TransID", sTransId).commit();
	}

	public static long getTransId(Context context) {
		if(sTransId == 1) {
			SharedPreferences mRunnings = context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
			sTransId = mRunnings.getLong("TransID", 1);
		} 
		return sTransId;
	}

	/**
	 * Normalizes before storing: null, or an id such as "abc" whose length differs, is stored as
	 * INIT_SESSID.
	 */
	public static void setSessionId(Context context, String sId) {
		sSessionId = null;
		if (sId == null || sId.length() != INIT_SESSID.length()) {
			sId = INIT_SESSID;
		}
		sSessionId = sId;
		SharedPreferences mRunnings = context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
		mRunnings.edit().putString("SessionID", sSessionId).commit();
	}

	public static String getSessionId(Context context) {
		if(sSessionId == null) {
			SharedPreferences mRunnings = context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
			sSessionId = mRunnings.getString("SessionID", INIT_SESSID);
		} 
		// Also revalidates a stored value that has the wrong length.
		if (sSessionId == null || sSessionId.length() != INIT_SESSID.length())
			sSessionId = INIT_SESSID;
		return sSessionId;
	}

	public static void setWeiboId(Context context, String weiboId) {
		sWeiboId = weiboId;
		SharedPreferences mRunnings = context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
		mRunnings.edit().putString("MyWeiboId", sWeiboId).commit();
	}

	public static String getWeiboId(Context context) {
		// Stays null, and rereads preferences on every call, until a value is stored.
		if(sWeiboId == null) {
			SharedPreferences mRunnings = context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
			sWeiboId = mRunnings.getString("MyWeiboId", null);
		} 
		return sWeiboId;
	}

	public void setBinaryRespStream(BufferedInputStream bis) {
		mBinaryResp = bis;
	}

	public BufferedInputStream getBinaryResponse() {
		return mBinaryResp;
	}

	public int getRespLen() {
		return mRespLen;
	}

	public void setRespLen(int len) {
		mRespLen = len;
	}

	/**
	 * Logs the socket timeout (-1 when there is no socket), the state and the call stack before
	 * storing the flag.
	 */
	public void setSocketCancelled(boolean cancelMark) {
		String s = "set Socket Cancelled: " + cancelMark + "\n";
		int sockTimeOut = -1;
		if(mSock != null) {
			try {
				sockTimeOut = mSock.getSoTimeout();
			} catch (SocketException se) {}
		}
		s += "timeout: " + sockTimeOut +  "\nstate: " + getSocketState() + "\n";
		s += "CallStack: \n" + getCallStack();
		MyLog.d(TAG, s);
		mSocketCancelled = cancelMark;
	}
	
	public boolean isSocketCancelled() {
		return false;
	}

	public void setSocketTimeOut(int timeOut) {
		mSocketTimeOut = timeOut;
	}
	public int getSocketTimeOut() {
		return mSocketTimeOut;
	}

	/**
	 * Nulling the field makes the next send create a new Socket. If close throws, the error is
	 * logged and the field stays set.
	 */
	public void closeSocket() {
		try {
			synchronized (this) {
				if (mSock != null) {
					mSock.close();
					mSock = null;
				}
			}
		} catch (IOException e) {
			ErrLog.getInstance().e(TAG, "closeSocket", e);
		}
	}

	/**
	 * Shutting down both directions first ends any read blocked on this socket on another thread
	 * before the close.
	 */
	public void cancelSocket() {
		try {
			setSocketCancelled(true);
			synchronized(this) {
				if (mSock != null) {
					if (mSock.isConnected() && !mSock.isClosed()) {
						mSock.shutdownInput();
						mSock.shutdownOutput();
					}
					mSock.close();
					mSock = null;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Names the real server on the HTTP port, so a request sent through the proxy carries its
	 * destination.
	 */
	private String getProxyXmsURL() {
		return "http://" + getSAVEDHOST() + ":" + XMS_HTTP_PORT;
	}

	@Override
	public void setProxy() {
		if(mService.getConnectionController().isProxyExist()) {
			if(!Proxy.getDefaultHost().equals(getHOST(mService)))
				setSAVEDHOST(getHOST(mService));
			SERVER_URL = getProxyXmsURL();
			setHOST(mService, Proxy.getDefaultHost());
			setHttpPort(Proxy.getDefaultPort());
			setTcpMode(false);
			setHostIsProxy(true);
		} else if(!isTcpMode() || isHostProxy()) {
			removeProxy();
		}
	}

	/**
	 * Persisted so that after a restart setProxy knows HostAddr holds a proxy address.
	 */
	private void setHostIsProxy(boolean isProxy) {
		SharedPreferences mRunnings = mService.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
		mRunnings.edit().putBoolean("HostIsProxy", isProxy).commit();
	}

	private boolean isHostProxy() {
		SharedPreferences mRunnings = mService.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
		return mRunnings.getBoolean("HostIsProxy", false);
	}
	
	@Override
	public void removeProxy() {
		setHOST(mService, getSAVEDHOST());
		setHttpPort(XMS_HTTP_PORT);
		SERVER_URL = XMS_URL;
		setTcpMode(true);
		setHostIsProxy(false);
	}

	public void setSleepTime(double sleepTime) {
		mSleepTime = sleepTime;
	}
	public double getSleepTime() {
		return mSleepTime;
	}
	
	public static void setHttpPort(int port) {
		PORT = port;
	}
	
	public static int getHttpPort() {
		return PORT;
	}

	/**
	 * Example: TCP mode gives 8081; HTTP mode gives PORT, which is the proxy's port after
	 * setProxy.
	 */
	public static int getPort() {
		return isTcpMode() ? XMS_TCP_PORT : getHttpPort();
	}

	public static void setTcpMode(boolean tcpmode) {
		TCP_MODE = tcpmode;
	}

	public static boolean isTcpMode() {
		return TCP_MODE;
	}
	
	public static void setHOST(Context context, String host) {
		SharedPreferences mRunnings = context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
		mRunnings.edit().putString("HostAddr", host).commit();
	}
	
	/**
	 * Falls back to HOST when no address has been stored.
	 */
	public static String getHOST(Context context) {
		SharedPreferences mRunnings = context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
		return mRunnings.getString("HostAddr", HOST);
	}
	
	public static void setPublicKey(String pubkey) {
		PUBLIC_KEY = pubkey;
	}
	
	public static String getPublicKey() {
		return PUBLIC_KEY;
	}
	
	public abstract int trySend(ByteArrayOutputStream bos);

	public static void setSAVEDHOST(String savedHost) {
		SAVED_HOST = savedHost;
	}
	
	public static String getSAVEDHOST() {
		return SAVED_HOST;
	}
	
	/**
	 * Stops only the watchdog; the socket itself is left open.
	 */
	public void closeConnection() {
		if(mSocketWatchdog != null)
			mSocketWatchdog.stopWatchdog();
	}
	
	/**
	 * Lets callers arm the watchdog around their own blocking reads of the reply stream.
	 */
	public void startSocketProtection(long mills) {
		if(mSocketWatchdog != null)
			mSocketWatchdog.startWatch(mills);
	}
	public void cancelSocketProtection() {
		if(mSocketWatchdog != null)
			mSocketWatchdog.cancelWatch();
	}
}
