/*
 * Logs the user in over the poll connection and, on success, runs the post-login setup. run()
 * fills the login parameters, sends a login packet built by login() with up to three attempts, and
 * branches on the response code. The branches cover success, bad credentials that return the user
 * to the register view, an expired token that is replaced before continuing, and any other
 * failure, which invalidates the session. On success, loginSuccess stores the new session and
 * weibo ids, reopens the database when the account changed, resets flags, and queues profile,
 * push, template, suggestion and favourites uploads. mResult, set by parseRespCode, is read by
 * both the token branch and loginSuccess, and stop() can cut the sequence short.
 */
package com.weibo.messenger.net.task;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.ConnectionController;
import com.weibo.messenger.net.connect.PollParameters;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.NetUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

public class LoginTask extends AbstractTimerTask {
	private static final String TAG = "LoginTask";
	private boolean mStop = false;
	/**
	 * Returned by login() when stop() was called before a send attempt.
	 */
	private static final int STOP_CODE = -2;
	/**
	 * Counts send attempts, not retries: with 3, login() calls trySend at most three times.
	 */
	private static int MAX_RETRY_TIMES = 3;
	private ContentValues aValues;

	public LoginTask(Context ct) {
		super(ct);
	}

	@Override
	public void run() {
		try {
			WeiyouService.setLogging(true);
			mService.sendBroadcast(new Intent(
					"weiyouActionLoginIng"));
			// State 13 is the view state the bad-auth branch sets; only other states get a status
			// refresh here.
			if (mService.sm.getViewState() != 13)
				mService.getRefresher().sendStatus2TabView(
						mService.sm.getViewState());
			// achieveLoginParameters always returns true, so login always proceeds after
			// credentials and device ids are copied into mPar.
			if (!achieveLoginParameters()) {
				return;
			}
			mPollConnection.changeState(6);
			mService.getAllTables().resetUnsyncItems();
			mService.getConnectionController().resetMarks();
			switch (login()) {
			case STOP_CODE:
				mService.getConnectionController().setSessionValid(false);
				break;
			case 0:
				loginSuccess();
				break;
			// Codes 2 and 12 are treated as bad auth. The activation and merge markers are
			// removed, the session is dropped, notification 1 is cleared, and the register view is
			// shown.
			case 2:
			case 12:
				MyLog.w(TAG, "Login failed with bad auth, register view is showed!");
				mService.getRefresher().sendStatus2TabView(35);
				mService.sm.changeViewState(13);
				mService.mPrefs.edit().remove("Activate")
						.commit();
				mService.mPrefs.edit().remove("MergeFinished")
						.commit();
				mService.getConnectionController().setForceExitFlag(false);
				mService.getConnectionController().setSessionValid(false);
				NotificationManager nm = (NotificationManager) mService
						.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(1);
				WeiyouService.setLogging(false);
				mService.sendBroadcast(new Intent(
						"weiyouActionLoginFail"));
				break;
			case 3:
				// The new tokens from the reply replace the stored ones, which login method 1
				// sends next time. A missing expires_in makes the unboxing throw, and the catch
				// below then shows status 14.
				String accessToken = mResult
						.getAsString("access_token");
				String refreshToken = mResult
						.getAsString("refresh_token");
				long expireTime = mResult.getAsLong("expires_in");
				mService.mRunnings.edit()
						.putString("access_token", accessToken)
						.commit();
				mService.mRunnings.edit()
						.putLong("expires_in", expireTime).commit();
				mService.mRunnings.edit()
						.putString("refresh_token", refreshToken)
						.commit();
				MyLog.d(TAG,
						"LoginTask - run(): TOKEN_EXPIRED, refresh Token!");
				loginSuccess();
				break;
			// Covers -1 and any other server code. -1 comes from three failed sends, an unknown
			// login method, or a reply without RespCode.
			default:
				WeiyouService.setLogging(false);
				if (WeiyouService.isOnline()) {
					Intent it = new Intent("weiyouActionForceExit");
					it.putExtra("CmdNum", 4354);
					mService.sendBroadcast(it);
				}
				MyLog.d(TAG, "Login failed, login failed view is showed!");
				mService.getConnectionController().setSessionValid(false);
				mService.getLongPoll().mobileCancelTasks();
				mService.getLongPoll().cancelReloginTimer();
				mService.getRefresher().sendStatus2TabView(14);
				break;
			}
			return;
		} catch (Throwable e) {
			WeiyouService.setLogging(false);
			mService.getRefresher().sendStatus2TabView(14);
			MyLog.e(TAG, "run", e);
		} finally {
			// Runs on every exit, including both return statements and the exception path, so the
			// task is always cancelled and the logging flag cleared.
			cancel();
			WeiyouService.setLogging(false);
		}
	}

	private boolean achieveLoginParameters() {

		mPar.setLoginPass(mService.mRunnings.getString(
				"UserPassword", ""));
		mPar.setImei(mService.tm.getDeviceId());
		mPar.setImsi(mService.tm.getSubscriberId());
		mPar.setLoginUser(mService.mRunnings.getString(
				"UserAccountName", ""));
		return true;
	}

	private int login() {
		aValues = new ContentValues();
		// Method 0, the default, sends the name and password joined by CRLF and RSA-encrypted.
		// Method 1 sends the stored access and refresh tokens. Any other value fails at once with
		// -1.
		int method = mService.mRunnings.getInt("LoginMethod", 0);
		switch (method) {
		case 0:
			aValues.put("CmdNum", 7);
			aValues.put(
					"UserText",
					StringUtil.encryptRSA(XmsConn.getPublicKey(),
							mPar.getLoginUser() + "\r\n" + mPar.getLoginPass()));
			break;
		case 1:
			aValues.put("CmdNum", 6);
			aValues.put("access_token",
					mService.mRunnings.getString("access_token", ""));
			aValues.put("expires_in",
					mService.mRunnings.getLong("expires_in", 0));
			aValues.put("refresh_token",
					mService.mRunnings.getString("refresh_token", ""));
			MyLog.d(TAG,
					"LoginTask - login(): login with access token and refresh token");
			break;
		default:
			MyLog.e(TAG, "LoginTask - login(): wrong login method " + method);
			return -1;
		}
		aValues.put("VersionString", PollParameters.getVersionString());
		aValues.put("SessionID", XmsConn.getSessionId(mService));
		aValues.put("TransID", XmsConn.getTransId(mService));
		aValues.put("Imei", mPar.getImei());
		MyLog.d(TAG, "Login Method " + method + " IMEI: " + mPar.getImei()
				+ " IMSI: " + mPar.getLoginUser());
		aValues.put("LoginType", 3);
		boolean isBack = UIUtil.isTaskSwitch2Background(mService);
		// The background state is both recorded on the controller and sent in the packet.
		mService.getConnectionController().setBackgroundMode(isBack);
		aValues.put("IsBackground", isBack ? 1 : 0);
		aValues.put("IsAuto", 0);
		aValues.put("UserStatus", 1);
		int SessionIdErrCount = 0;
		// Each attempt rebuilds the binary packet. mStop is checked before every send, so stop()
		// takes effect between attempts but not during one.
		while (SessionIdErrCount < MAX_RETRY_TIMES) {
			if (mStop) {
				return STOP_CODE;
			}
			int state = mPollConnection.trySend(mService.biBuilder
					.build(aValues));
			// Only state 1 leads to parsing a reply; any other state counts as one failed attempt.
			if (state == 1)
				return parseRespCode();
			else
				SessionIdErrCount++;
		}
		return -1;
	}

	private int parseRespCode() {
		int respCode = -1;
		// mResult is kept for the token branch and loginSuccess; a null result or a missing
		// RespCode yields -1.
		mResult = mService.biParser.parse(aValues,
				mPollConnection.getBinaryResponse());
		if (mResult != null) {
			Integer code = mResult.getAsInteger("RespCode");
			if (code != null)
				respCode = code;
		}
		return respCode;
	}

	/**
	 * Sets a flag read before each send in login() and once in loginSuccess. A stop after a
	 * successful reply still stores the session and weibo ids and cancels the relogin timer, but
	 * skips the rest of the setup.
	 */
	public void stop() {
		mStop = true;
	}

	private void updateFavList() {
		ContentValues packet = new ContentValues();
		ContentValues cv = new ContentValues();
		// Both updates clear the 32 bit only on rows whose flag is exactly 32 or 96: 32 becomes 0,
		// and 96 (64 + 32) becomes 64. A row with 33 is left alone.
		cv.put("flag", 0);
		mService.getAllTables().weiFavsTable.update(
				cv,
				"flag=?",
				new String[] { Integer.toString(32) });
		ContentValues cv2 = new ContentValues();
		cv2.put("flag", 64);
		mService.getAllTables().weiFavsTable
				.update(cv2, "flag=?", new String[] {
						Integer.toString(96) });
		packet.put("ActionType", 78);
		packet.put("ClearFavorites", false);
		packet.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(packet);
	}

	private void getOwnProfile() {
		ContentValues packet = new ContentValues();

		packet.put("ActionType", 29);
		packet.put("UserGlobalContactId", XmsConn.getWeiboId(mService));
		packet.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(packet);
	}

	private void setPush() {
		ContentValues packet = new ContentValues();
		try {
			// The client id is read from the shared preferences of the com.sina.weibo package. If
			// that package is not installed, nothing is uploaded; if the key is absent, the packet
			// carries a null ContactsId.
			Context otherAppCxt = mService.createPackageContext(
					"com.sina.weibo",
					Context.CONTEXT_IGNORE_SECURITY);
			SharedPreferences prefs = otherAppCxt.getSharedPreferences(
					"push_settings", Context.MODE_PRIVATE);
			String clientID = prefs.getString("client_ID", null);
			packet.put("ContactsId", clientID);
		} catch (PackageManager.NameNotFoundException e1) {
			return;
		}

		packet.put("ActionType", 124);
		packet.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(packet);
	}

	private void clearPresence() {
		// Sets status to 0 on every favourite row, and only while the database is open.
		if (WeiyouService.isDataBaseOpen()) {
			ContentValues cv = new ContentValues();
			cv.put("status", 0);
			int updateCount = mService.getAllTables().weiFavsTable.update(cv,
					null, null);
			MyLog.d(TAG, "clear presence count " + updateCount);}
	}

	private void loginSuccess() {
		// RespTxt becomes the session id that every later packet carries.
		String answer = mResult.getAsString("RespTxt");
		XmsConn.setSessionId(mService, answer);
		String weiboId = mResult.getAsString("UserWeiboId");
		XmsConn.setWeiboId(mService, weiboId);
		mService.mRunnings.edit()
				.putString("UserWeiboId", weiboId).commit();
		MyLog.d(TAG, "Login successuflly! Weibo id " + weiboId + " sessid "
				+ answer);
		mPollConnection.cancelReloginTimer();
		if (!mStop) {
			NetUtil.initNetworkTraffic(mService);
			ConnectionController.setIsFirstLoginIn(false);
			mService.getConnectionController().setSessionValid(true);
			// A different account clears both preference stores and reopens the database for the
			// new id. This must happen before the later steps write Activate and read the tables,
			// or the clear would wipe Activate.
			if (!weiboId.equals(mService.getAllTables().mCurrentWeiboid)) {
				mService.mPrefs.edit().clear().commit();
				mService.mUserInfo.edit().clear().commit();
				if (mService.getAllTables() != null) {
					MyLog.d(TAG, "Close old databases!");
					mService.getAllTables().closeDataBase();
				}
				mService.openDatabaseAndTable();
			}
			mService.getAllTables().resetThreadUpdateFlag();
			mService.mPrefs.edit().remove("AfterBootComplete")
					.commit();
			mService.mPrefs.edit().putInt("Activate", 1).commit();
			WeiyouService.setLogging(false);
			clearPresence();
			mService.getAllTables().weiMultiChatsTable.resetUpdateFlag();
			mService.getAllTables().poiTopicMultiChatsTable.resetUpdateFlag();
			mService.getConnectionController().setOnLine(true);
			mService.getConnectionController().reset1stFullSyncFlag();
			int state = mService.sm.getViewState();
			if (state != 1
					&& state != 3)
				mService.getRefresher().sendStatus2TabView(0);// refresh ui
			// An empty favourites table marks the first login on this device. In that case status
			// 45 is shown, and action 42 is queued at priority 6 instead of calling mobileBind.
			mService.getConnectionController().setFirstOnDevice(
					mService.getAllTables().getFavsCount() != 0 ? false : true);
			if (mService.getConnectionController().isFirstOnDevice()) {
				mService.getRefresher().sendStatus2TabView(45);
			}
			startLocate();
			getOwnProfile();
			setPush();
			getTextTemplate();
			getUsersSuggest();
			if (mService.getConnectionController().isFirstOnDevice()) {
				ContentValues packet = new ContentValues();
				packet.put("ActionType", 42);
				packet.put("UserWeiboId",
						XmsConn.getWeiboId(mService));
				packet.put("SessionID",
						XmsConn.getSessionId(mService));
				packet.put("priority", 6);
				mService.getConnectionController().launchUploader(packet);
			} else {
				mPollConnection.mobileBind();
			}
			updateFavList();
		}
	}

	private void startLocate() {
		Intent i = new Intent("weiyouUserLogInAndOut");
		i.putExtra("ActionType", 111);
		mService.sendBroadcast(i);
	}

	private void getTextTemplate() {
		// Templates are requested at most once per 86,400,000 ms (24 hours), and the default of 0
		// makes the first check pass. Only the request is sent here; the timestamp is not updated
		// in this method.
		if ((System.currentTimeMillis() - mService.mRunnings.getLong(
				"last_templates_update_time", 0)) > 24 * 3600 * 1000) {
			ContentValues res = new ContentValues();
			res.put("SessionID", XmsConn.getSessionId(mService));
			res.put("ActionType", 147);
			res.put("weibo_text_template_version",
					mService.mRunnings.getInt(
							"weibo_text_template_version", 0));
			mService.getConnectionController().launchUploader(res);
		}
	}

	private void getUsersSuggest() {
		// Suggestions are requested only while mFirstLogins has no UserFirstSuggest entry for the
		// current weibo id.
		if (!mService.mFirstLogins.contains(
				"UserFirstSuggest" + XmsConn.getWeiboId(mService))) {
			ContentValues cv = new ContentValues();
			cv.put("SessionID", XmsConn.getSessionId(mService));
			cv.put("ActionType", 144);
			mService.getConnectionController().launchUploader(cv);
		}
	}
}
