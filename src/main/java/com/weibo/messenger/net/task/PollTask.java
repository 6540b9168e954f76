/*
 * Runs a long-poll loop in which each pass sends a request built from one shared set of fields
 * over the poll connection. After a send that returns 1, it parses the binary reply and hands the
 * command to the update handler. Send codes 2, 3 and 6 are retried until the retry limit sends the
 * service to relogin. Replies with command 256 arrive in fragments that writeRangeFile gathers
 * into a buffer, and the full buffer becomes the connection's response and is parsed again.
 * refreshCarriedPollData rewrites the request fields between steps, and stop() ends the loop
 * before its next pass.
 */
package com.weibo.messenger.net.task;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.NetUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PollTask extends AbstractTimerTask {
	// constants
	private static final String TAG = "PollTask";

	/**
	 * Results of writeRangeFile: a write error, more fragments still expected, or the last
	 * fragment received.
	 */
	private static final int RANGE_ERROR = -1;
	private static final int RANGE_CONTINUE = 1;
	private static final int RANGE_END = 2;

	/**
	 * Holds fragment bytes across loop passes; created on the first fragment at position 0 and
	 * reset at every later position 0.
	 */
	private ByteArrayOutputStream baos = null;

	/**
	 * One set of request fields, reused and refreshed in place for every send and passed to the
	 * parser.
	 */
	private ContentValues aValues;

	/**
	 * Counts consecutive retried sends; reset to 0 after a send that returns 1, so the initial
	 * sleep only comes before the first retry of a run.
	 */
	private int reSendTimes = 0;

	/**
	 * Volatile so a stop() call from another thread is seen at the loop's next check.
	 */
	private volatile boolean mStop = false;

	public PollTask(Context ct) {
		super(ct);
	}

	@Override
	public void run() {
		mService.getLongPoll().changeState(5);

		aValues = new ContentValues();

		refreshCarriedPollData(aValues);

		while (true && !mStop) {
			try {
				int code;

				// The client timeout is in seconds, so 30 becomes a 30000 ms socket timeout.
				mPollConnection.setSocketTimeOut(mPar.getClientTimeOut() * 1000);
				code = mPollConnection.trySend(mService.biBuilder
						.build(aValues));
				switch (code) {
				case 1:
					switch (mService.sm.getState()) {
					case 14:
						break;
					case 31:
						mService.sm.changeState(100);
						mService.refreshStatusView();
						break;
					default:
						mService.refreshStatusView();
					}
					break;

				case 2:
				case 3:
				case 6:
					if (reSendTimes == 0) {
						Thread.sleep((long) (NetUtil.getInitSleepTime() * 1000f));
					}

					// Refreshed before resending so the retry carries the current session,
					// transaction and acknowledge ids.
					refreshCarriedPollData(aValues);
					reSendTimes++;
					MyLog.d(TAG, String.format(
							"Upper layer retry: PollTask re-send for %1$d time",
							reSendTimes));
					// After more than MAX_RETRY_TIMES retries the task requests relogin and
					// returns without reaching cancel().
					if (reSendTimes > mPollConnection.MAX_RETRY_TIMES) {
						MyLog.d(TAG,
								"Poll Task retry finish! Directly cancel tasks or relogin ");
						// retry, relogin
						mService.getLongPoll().mobileOfflineReLogin();
						return;
					}
					break;

				case 4:
					MyLog.d(TAG, "Poll Task is canceled by self!");
					break;

				case 9:
					MyLog.d(TAG, "active query, set timeout to 5");
					break;

				default:
					break;
				}

				// End of sending post process

				if (code == 1) {
					// post end is success
					if (WeiyouService.isRelogging()) {
						// A send that returns 1 during a relogin ends it: the relogin timer is
						// stopped and the service is marked online.
						mPollConnection.cancelReloginTimer();
						WeiyouService.setRelogging(false);
						mService.getConnectionController().setOnLine(true);
						mService.getLongPoll().changeState(5);
					}

					// now post-over is fine, switch to receiving
					// stream
					reSendTimes = 0;

					mPar.setPos(mPollConnection.getRespLen());

					// The response read is guarded for 60 seconds; the guard is cancelled whether
					// or not parsing yields a result.
					mPollConnection.startSocketProtection(60000L);

					if ((mResult = mService.biParser.parse(aValues,
							mPollConnection.getBinaryResponse())) != null) {
						mPollConnection.cancelSocketProtection();
						int recvCmd = mResult.getAsInteger("CmdNum");
						MyLog.d(
								TAG,
								new StringBuilder()
										.append("Recv: cmd: ")
										.append(String
												.format("%1$#04x transid %2$d pos %3$d len %4$d",
														recvCmd,
														mResult.getAsLong("AckTransId"),
														mPar.getPos(),
														mPar.getLen()))
										.toString());

						// 256 marks a range (fragmented) response
						if (recvCmd != 256) {
							mService.muhandler.handleUpdate(recvCmd, mService,
									mResult);
						} else {
							// For example POS 0, Len 100, Total 250 gives RANGE_CONTINUE; a later
							// POS 200, Len 50 reaches 250 and gives RANGE_END.
							int rscode = writeRangeFile(mPollConnection);
							switch (rscode) {
							case RANGE_ERROR:
								baos.close();
								break;
							case RANGE_END:
								// Parses the reassembled bytes that writeRangeFile placed on the
								// connection as one whole response.
								mResult = mService.biParser.parse(aValues,
										mPollConnection.getBinaryResponse());
								mService.muhandler.handleUpdate(
										mResult.getAsInteger("CmdNum"),
										mService, mResult);
								break;
							default:
								break;
							}
						}
					} else {
						mPollConnection.cancelSocketProtection();
					}

					if (mResult != null) {
						// Saves the acknowledge id so the next request carries it through
						// refreshCarriedPollData.
						mPar.setLonAckTransId(mResult.getAsLong("AckTransId"));
					}

					refreshCarriedPollData(aValues);
				}
			} catch (Throwable t) {
				ErrLog.getInstance().d(TAG, "PollTask - throwable is catched!");
				// Any throwable, including one from the retry sleep, requests relogin and ends the
				// task.
				mService.getLongPoll().mobileOfflineReLogin();
				ErrLog.getInstance().e(TAG, "run", t);
				return;
			}
		}
		MyLog.d(TAG, "Poll task requested stop");
		// Reached only after stop() has set the flag.
		cancel();
	}

	/**
	 * Appends the received fragment and returns the state of the range file.
	 */
	private int writeRangeFile(XmsConn conn) {
		int rscode;
		long pos = mResult.getAsLong("POS");
		long total = mResult.getAsLong("Total");
		int len = mResult.getAsInteger("Len");

		// The next expected position is the end of this fragment, e.g. POS 100 and Len 50 give
		// 150.
		mPar.setPos(pos + len);

		if (pos == 0) {
			if (baos == null) {
				baos = new ByteArrayOutputStream();
			}
			baos.reset();
		}
		try {
			baos.write(mResult.getAsByteArray("Binary"));

			// Completion needs an exact match, so a fragment that runs past Total keeps the result
			// at RANGE_CONTINUE.
			if (pos + len == total) { // The fragment is finished!
				conn.setBinaryRespStream(new BufferedInputStream(
						new ByteArrayInputStream(baos.toByteArray())));
				baos.close();

				rscode = RANGE_END;
			} else {
				rscode = RANGE_CONTINUE;
			}
		} catch (IOException e) {
			MyLog.d(TAG, "writeRangeFile(): " + e.getMessage());
			e.printStackTrace();
			rscode = RANGE_ERROR; // error
		}

		return rscode;
	}

	/**
	 * Overwrites every field in place from current service and parameter state; called at start,
	 * before each retry and after each send that returns 1.
	 */
	private void refreshCarriedPollData(ContentValues aValues) {
		aValues.put("CmdNum", 4);
		aValues.put("SessionID", XmsConn.getSessionId(mService));
		aValues.put("TransID", XmsConn.getTransId(mService));
		aValues.put("AckTransId", mPar.getLonAckTransId());

		aValues.put("BatteryInfo", mPar.getBatteryLevel());
		aValues.put("SignalInfo", mPar.getSignalStrength());

		aValues.put("POS", 0); // POS must be 0 for a poll request !

		aValues.put("Len", mPar.getLen());
		aValues.put("TimeOut", mPar.getServerTimeOut());
	}

	public void stop() {
		mStop = true;
	}
}
