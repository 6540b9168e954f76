/*
 * Sends a single sign-in request that carries the phone number and device identifiers over the
 * poll connection, then reads the reply. run() stores the IMSI, IMEI and a model string in the
 * parameters and builds the request. It saves the number to preferences only when the send returns
 * 1 and parseResponse returns true. parseResponse stores the session id and token from a
 * successful reply. Any throwable is logged and not rethrown.
 */
package com.weibo.messenger.net.task;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.net.connect.XmsPollConn;

public class SigninTask extends AbstractTimerTask {
	// constants
	private static final String TAG = "SignupTask";


	private ContentValues aValues;

	private String mTelNo = null;

	private TelephonyManager mTelManager = null;


	public SigninTask(Context ct, String telno) {
		super(ct);
		mTelNo = telno;

		// Looked up once here so run() can read the subscriber and device ids.
		mTelManager = (TelephonyManager) mService.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Override
	public void run() {
		try {
			// For sign-up, we only need client's information!
			mPar.setImsi(mTelManager.getSubscriberId());

			// fill request packet
			mPar.setImei(mTelManager.getDeviceId());
			// Slash-joined build fields, with release and SDK appended without a separator, e.g.
			// ".../brand/10" + "29" gives ".../brand/1029".
			mPar.setModel(Build.MANUFACTURER + "/" + Build.DEVICE + "/" + Build.MODEL + "/" + Build.BRAND + "/"
					+ Build.VERSION.RELEASE + Build.VERSION.SDK);

			aValues = new ContentValues();
			aValues.put("CmdNum", 14);
			aValues.put("SessionID", XmsConn.getSessionId(mService));
			aValues.put("TransID", XmsConn.getTransId(mService));
			aValues.put("UserText", mTelNo);
			// Sent empty; the reply's token becomes the password.
			aValues.put("PassText", "");
			aValues.put("Imsi", mPar.getImsi());
			aValues.put("Imei", mPar.getImei());
			aValues.put("Model", mPar.getModel());

			// The && short-circuits, so the reply is parsed only after the send returns 1.
			if (mPollConnection.trySend(mService.biBuilder.build(aValues)) == 1 && parseResponse(mPollConnection)) {
				mService.mPrefs.edit().putString("TelNumber", mTelNo).commit();
			} else {
				// sign-up failed
				Log.e(TAG, "Signin failed!");
			}
		} catch (Throwable t) {
			ErrLog.getInstance().e(TAG, "run", t);
		}
	}

	private boolean parseResponse(XmsPollConn conn) {
		boolean rsCode = false;

		// A null parse result leaves the outcome false.
		if ((mResult = mService.biParser.parse(aValues, conn.getBinaryResponse())) != null) {
			int respCode = mResult.getAsInteger("RespCode");
			Log.d(TAG, "response code " + respCode);
			switch (respCode) {
			// The session id goes through XmsConn so later requests carry it, and the token is
			// kept as the login pass and saved.
			case 0:
				String sessionId = mResult.getAsString("RespSessId");
				String password = mResult.getAsString("RespToken");
				Log.d(TAG, "session id and token received");

				XmsConn.setSessionId(mService, sessionId);
				mPar.setLoginPass(password);

				mService.mPrefs.edit().putString("Password", password).commit();
				rsCode = true;
				break;
			// Code 2 passes status 29 to the view, and it and every other non-zero code return
			// false.
			case 2:
				mService.getRefresher().sendStatus2View(29);
				break;
			default:
				break;
			}
		}

		return rsCode;
	}
}
