/*
 * Performs the bind handshake on the long-poll connection as a one-shot timer task. run sets the
 * connection state and resets the acknowledgement counter and unsynced items. bind then builds a
 * command 1 message from session, transaction, version and device fields, sends it with up to
 * three attempts, and parses the binary reply into mResult. The reply code selects the outcome: 0
 * applies the server timeout and goes online, 11 stores update location and checksum in
 * preferences, and anything else sends a status to the tab view.
 */
package com.weibo.messenger.net.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;

import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.PollParameters;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.net.connect.XmsPollConn;

public class BindTask extends AbstractTimerTask {

    private static final String TAG = "BindTask";

    private ContentValues aValues;

    private static final int MAX_RETRY_TIME = 3;

    public BindTask(Context context) {
        super(context);
    }

    @Override
    public void run() {
        try {
            mPollConnection.changeState(4);
            reset();
            final int respCode = bind(mService.getConnectionController()
                    .isFirstFullSyncing());
            switch (respCode) {
            case 0: { // bind succeeded
                // RespValue is the server's poll timeout, capped at 240 and used as both current
                // and maximum timeout; e.g. 300 becomes 240, while 180 stays 180.
                int timeout = mResult.getAsInteger("RespValue");
                if (timeout > 240) {
                    timeout = 240;
                }
                mPar.setTimeOut(timeout);
                mPar.setMaxTimeOut(timeout);
                MyLog.d(TAG, "Bind successfully ! Poll maximum timeout is "
                        + timeout);
                mService.getConnectionController().setOnLine(true);
                mPollConnection.mobileActiveRecv();

                break;
            }
            case 11: { // a newer version is available
                MyLog.d(TAG, "Find new version, start update!");

                mService.getRefresher().sendStatus2View(35);

                String ip = mResult.getAsString("Host");
                String port = mResult.getAsString("Port");
                String path = mResult.getAsString("PATH");
                String url = "http://" + ip + ":" + port + path;
                mService.mPrefs.edit().putString("PerfUpdateUrl", url)
                        .commit();
                byte[] md5_int = mResult.getAsByteArray("MD5");
                // Each MD5 byte is written as a signed decimal followed by a space; e.g. bytes
                // {-12, 5} give "-12 5 ".
                String md5 = "";
                for (int i = 0; i < md5_int.length; ++i) {
                    md5 += md5_int[i] + " ";
                }
                mService.mPrefs.edit().putString("PerfUPdateMd5", md5)
                        .commit();
                break;
            }
            default: {
                // Any other reply code, including -1 for a failed send or an unparseable reply,
                // reports status 14 to the tab view.
                mService.getRefresher().sendStatus2TabView(14);
                break;
            }
            }
        } catch (Throwable t) {
            // Unexpected errors report the same status 14 as a failed bind and are also logged.
            mService.getRefresher().sendStatus2TabView(14);
            ErrLog.getInstance().e(TAG, "run", t);
        } finally {
            // cancel stops this TimerTask from being scheduled again, so each instance binds at
            // most once whatever the outcome.
            cancel();
        }
    }

    /**
     * Runs before bind, so the new session starts from acknowledgement id 0 with unsynced items
     * reset.
     */
    public void reset() {
        // 接收序列号置零
        mPar.setLonAckTransId(0);

        mService.getAllTables().resetUnsyncItems();
    }

    public int bind(boolean isFirstFullSync) {
        // The model string kept in mPar is manufacturer/device/model/brand/release/SDK, with the
        // same layout as the activation request.
        mPar.setModel(android.os.Build.MANUFACTURER + "/" + android.os.Build.DEVICE + "/"
                + android.os.Build.MODEL + "/" + android.os.Build.BRAND + "/"
                + android.os.Build.VERSION.RELEASE + "/"
                + android.os.Build.VERSION.SDK);
        aValues = new ContentValues();
        aValues.put("CmdNum", 1);
        aValues.put("SessionID", XmsConn.getSessionId(mService));
        aValues.put("TransID", XmsConn.getTransId(mService));
        aValues.put("Platform", 3);
        aValues.put("VersMajor", PollParameters.getMajorVersion());
        aValues.put("VersMinor", PollParameters.getMinorVersion());
        aValues.put("VersBuild", PollParameters.getBuildVersion());
        aValues.put("ConnType", PollParameters.getConnType());
        aValues.put("Model", mPar.getModel());

        int trytimes, code = -1;
        // A trySend result of 1 counts as sent; any other value retries. After MAX_RETRY_TIME
        // attempts, bind returns -1, the same as a parse failure.
        for (trytimes = 0; trytimes < MAX_RETRY_TIME; trytimes++) {
            if ((code = mPollConnection.trySend(mService.biBuilder
                    .build(aValues))) == 1) {
                return parseRespCode(mPollConnection);
            }
        }
        MyLog.e(TAG, "Send Bind Msg failed! code " + code);
        return -1;
    }

    /**
     * Copies unsynced contact and SMS counts from the service's tables into the poll parameters.
     */
    public void setUnSyncNum() {
        mPar.setUnsyncContactsNum(mService.getAllTables()
                .getUnsyncContactCount());
        mPar.setUnsyncSmsNum(mService.getAllTables().unSyncSmsTable
                .getRowCount());
    }

    /**
     * Parses the binary response against the request values and keeps the result in mResult for
     * run to read. Returns -1 when parsing yields null or RespCode is absent.
     */
    private int parseRespCode(XmsPollConn cpoll) {
        int code = -1;
        if ((mResult = mService.biParser.parse(aValues,
                cpoll.getBinaryResponse())) != null) {
            Integer i;
            if ((i = mResult.getAsInteger("RespCode")) != null) {
                code = i.intValue();
            }
        }
        return code;
    }

    @SuppressWarnings("unused")
    private void setTotalNum() {
        // Counts rows in the SMS provider and the legacy contacts provider, querying only _id; a
        // null cursor leaves the earlier total unchanged.
        Cursor cur = null;
        String[] projection = new String[] {
                "_id"
        };
        cur = mService.getContentResolver().query(Sms.CONTENT_URI, projection,
                null, null, null);
        if (cur != null) {
            mPar.setTotalSmsNum(cur.getCount());
        }
        if (cur != null) {
            cur.close();
        }
        cur = mService.getContentResolver().query(Contacts.People.CONTENT_URI,
                projection, null, null, null);
        if (cur != null) {
            mPar.setTotalContactNum(cur.getCount());
        }
        if (cur != null) {
            cur.close();
        }

    }

}
