/*
 * Fetches messages the server held while the client was offline, stores them, acknowledges them,
 * and then resumes mobile polling. run() builds a receive URL from the stored ack id and the
 * newest local message id, fetches it with executeHttpGet, and passes the reply to
 * parseOfflineMsgJsonResult. That method hands the JSON to the service's update handler and
 * returns the server's ack id. A non-empty ack id triggers a second GET to the ack URL, and that
 * reply decides whether a notification is shown. The fields isBadAuth and mNewMsgCount carry state
 * from the parse step to run() and parseAckResult.
 */
package com.weibo.messenger.net.task;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Proxy;
import android.text.TextUtils;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.PollParameters;
import com.weibo.messenger.net.connect.UploadConn;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.NetUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GetOfflineMsgTask extends AbstractTimerTask{
	private static final String TAG = "GetOfflineMsgTask";
	private HttpResponse response = null;
	private HttpEntity entity;
	/**
	 * One client serves both requests of a run and every later run; setProxy updates its default
	 * proxy before each request.
	 */
	private DefaultHttpClient mHttpclient = new DefaultHttpClient();
	private HttpHost mProxy = null;
	/**
	 * Total of direct, multi-user-chat and group messages in the last batch that carried an ack
	 * id; parseAckResult shows a notification only when this is above zero.
	 */
	private int mNewMsgCount = 0;
	/**
	 * Set by an auth error in the receive reply. run() clears it at the start of each run and
	 * skips the follow-up poll while it is set, because the service is then being forced to exit.
	 */
	private boolean isBadAuth = false;
	private HttpGet httpget;

	public GetOfflineMsgTask(WeiyouService ws) {
		super(ws);
	}

	@Override
	public void run() {
		try {
			isBadAuth = false;
			String address = composeReceiveURL();
			String jsonResult = executeHttpGet(address);
			String ackid = parseOfflineMsgJsonResult(jsonResult);
			if(!TextUtils.isEmpty(ackid)){
				address = composeAckURL(ackid);
				jsonResult = executeHttpGet(address);
				parseAckResult(jsonResult,ackid);
			}
		} catch (Throwable e) {
			// Failures land here, including the JSONException thrown when executeHttpGet returns
			// its empty-string fallback; the finally block still restarts polling afterwards.
			MyLog.e(TAG, "run", e);
		}finally{
			// Polling resumes on every exit path except an auth failure, so a network or parse
			// error does not stop the poll loop.
			if(!isBadAuth)
				mPollConnection.mobilePoll();
		}
	}

	private void parseAckResult(String jsonResult, String ackid)
			throws JSONException {
		JSONObject obj = new JSONObject(jsonResult);
		MyLog.d(TAG, "parseAckResult " + jsonResult);
		int code = obj.getInt("code");
		if (code == 0) {
			if (mNewMsgCount > 0)
				UIUtil.performNotification(mService);
		} else {
			MyLog.e(TAG, "send ack failed!");
		}
	}

	private String parseOfflineMsgJsonResult(String jsonResult)
			throws JSONException {
		String ackid = null;
		JSONObject jsobj = new JSONObject(jsonResult);
		int code = jsobj.getInt("code");
		if (code == 1) {
			String errorType = StringUtil.getJsonString(jsobj, "error");
			// An auth error cancels the relogin timer and long-poll tasks and broadcasts a forced
			// exit with command 4354; returning null skips the ack request.
			if (errorType.equals("auth")) {
				isBadAuth = true;
				mPollConnection.cancelReloginTimer();
				mService.getLongPoll().mobileCancelTasks();
				Intent it = new Intent("weiyouActionForceExit");
				it.putExtra("CmdNum", 4354);
				mService.sendBroadcast(it);
				return ackid;
			}
		}
		if (code == 0) {
			WeiyouService.setRelogging(false);
			mService.getConnectionController().setOnLine(true);
			mPollConnection.cancelReloginTimer();
			// Without an ack_id the reply still marks the client online, but nothing is stored,
			// counted or acknowledged.
			if (!jsobj.isNull("ack_id")) {
				ContentValues cv = new ContentValues();
				cv.put("direct_messages", jsonResult);
				cv.put("OfflineMsg", true);
				// The same raw JSON goes to the handler three times under different update codes,
				// interleaved with counting. If any of the three arrays is missing, getJSONArray
				// throws and the ack id is neither saved nor sent.
				mService.muhandler.handleUpdate(41, mService, cv);
				ackid = jsobj.getString("ack_id");
				mNewMsgCount = jsobj.getJSONArray("direct_messages").length()
						+ jsobj.getJSONArray("muc_messages").length();
				ContentValues cv1 = new ContentValues();
				cv1.put("JsonStringResult", jsonResult);
				mService.muhandler.handleUpdate(66, mService, cv1);
				mNewMsgCount += jsobj.getJSONArray("group_messages").length();
				ContentValues cv2 = new ContentValues();
				cv2.put("JsonStringResult", jsonResult);
				mService.muhandler.handleUpdate(179, mService,
						cv2);
				// The saved ack id is sent back as a parameter by the next composeReceiveURL call.
				mService.mPrefs.edit()
						.putString("AckId", ackid).commit();
				MyLog.d(TAG,
						"GetOfflineMsgTask - parseOfflineMsgJsonResult(): Ackid "
								+ ackid);
			}

		}
		return ackid;
	}

	private String composeAckURL(String ackid) {
		StringBuffer url = new StringBuffer(UploadConn.getAPIHOST(mService));
		url.append("/offline_msgs/ack")
				.append("?ssid=")
				.append(XmsConn.getSessionId(mService))
				.append("&ack_id=")
				.append(ackid);
		MyLog.d(TAG, "AckURL " + url.toString());
		return url.toString();
	}

	private String composeReceiveURL() {
		StringBuffer url = new StringBuffer(UploadConn.getAPIHOST(mService));
		String ackid = mService.mPrefs.getString(
				"AckId", "");
		// dmid is the newest local private message id, or the stored offlineMsgMaxGid when the
		// table yields 0; a missing AckId is sent as an empty parameter.
		long maxgid = mService.getAllTables().getLastPrivateMsgId();
		if (maxgid == 0)
			maxgid = mService.mPrefs.getLong("offlineMsgMaxGid", 0);
		url.append("/offline/all")
				.append("?ssid=")
				.append(XmsConn.getSessionId(mService))
				.append("&ack_id=")
				.append(ackid)
				.append("&dmid=").append(maxgid);
		MyLog.d(TAG, "Receive URL " + url.toString());
		return url.toString();
	}

	/**
	 * Returns the body as text. It returns an empty string when the request throws, answers 404 or
	 * has no entity, so callers fail on JSON parsing rather than on a null.
	 */
	private String executeHttpGet(String URL) {
		String resultStr = "";
		httpget = new HttpGet(URL);
		// Socket and connection timeouts are both 10000 ms.
		httpget.getParams()
				.setParameter("http.socket.timeout", new Integer(10000))
				.setParameter("http.connection.timeout", new Integer(10000));
		httpget.addHeader("X-Client-Version", PollParameters.sMajorVersion + "."
				+ PollParameters.sMinorVersion + "." + PollParameters.sBuildVersion + "/3");

		httpget.addHeader("User-Agent", mService.getLongPoll().par.getModel()
				+ " Weiyou Android/" + PollParameters.sMajorVersion + "."
				+ PollParameters.sMinorVersion + "." + PollParameters.sBuildVersion);
		httpget.addHeader("Accept-Encoding", "gzip");
		InputStream instream = null;
		try {
			setProxy();
			response = mHttpclient.execute(httpget);
			entity = response.getEntity();

			// The 404 body is drained before the error is thrown so the connection can be reused;
			// the catch below turns both error cases into the empty result.
			if (response.getStatusLine().getStatusCode() == 404) {
				entity.consumeContent();
				throw new Exception(
						"GetOfflineMsgTask error with empty result!");
			} else if (entity == null) {
				throw new Exception(
						"GetOfflineMsgTask error with empty result!");
			} else {
				byte[] bytes = new byte[1024];
				int numRead = -1;
				int offset = 0;
				instream = entity.getContent();
				Header contentEncoding = response
						.getFirstHeader("Content-Encoding");
				// The request advertises gzip, so a response with a gzip Content-Encoding is
				// unwrapped before reading.
				if (contentEncoding != null
						&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					instream = new GZIPInputStream(instream);
				}
				BufferedInputStream bufIn = new BufferedInputStream(instream);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				while ((numRead = bufIn.read(bytes)) > 0) {
					offset += numRead;
					bos.write(bytes, 0, numRead);
				}
				if (NetUtil.isNetActiveStatistics())
					NetUtil.addNetTrafficValue(mService, httpget, response);
				// Bytes are decoded with the platform default charset.
				resultStr = new String(bos.toByteArray());
				MyLog.d(TAG, "Result string " + resultStr);
				bos.close();
				entity.consumeContent();
			}
		} catch (Exception e) {
			MyLog.e(TAG, "GetOfflineMsgTask", e);
		}
		return resultStr;
	}

	private void setProxy() {
		// The system default proxy host and port are read on every call, so a network change
		// between runs is picked up. Without a proxy the parameter is removed and the client
		// connects directly.
		if (mService.getConnectionController().isProxyExist()) {
			mProxy = new HttpHost(Proxy.getDefaultHost(),
					Proxy.getDefaultPort());

			mHttpclient.getParams().setParameter("http.route.default-proxy",
					mProxy);
		} else {
			mProxy = null;
			mHttpclient.getParams().removeParameter("http.route.default-proxy");
		}

	}
}
