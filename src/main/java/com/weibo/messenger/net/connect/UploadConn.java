/*
 * Runs queued HTTP jobs one at a time on its own thread. Callers add a ContentValues job through
 * addToPriorityQueue and wake the thread with startSendData. run waits on this object's monitor,
 * takes the job the comparator puts first, and process picks the request by ActionType. JSON
 * replies go through query to the service's muhandler as an update or an action. File fetches go
 * through download, which writes the bytes to storage, updates a table or preference and
 * broadcasts an intent. cancelNetwork and stopQuery touch mRequest, mActionType and the two flags
 * only under the lock on this object.
 */
package com.weibo.messenger.net.connect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Proxy;
import android.os.Environment;

import com.weibo.messenger.builder.HttpRequestBuilder;
import com.weibo.messenger.builder.bodybuilder.BodyBuilderFactory;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.AbstractTable;
import com.weibo.messenger.table.PriorityComparator;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.Key;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP worker behind launchUploader, launchDownloader and launchAvatarDownloader. It takes jobs
 * from its own priority queue, sends each one, and hands the reply to MobileUpdateHandler or
 * writes the downloaded file and tells the views.
 */
public class UploadConn extends HttpConn {
	private static final String TAG = "UploadConn";
	/**
	 * Must equal the boundary that UploadAvatarBuilder puts in its Content-Type header and closing
	 * line. Each part starts with two dashes before it.
	 */
	private static final String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";

	/**
	 * The constructor and setAPIHOST rebuild these from the host. They are static, so one host
	 * change is seen by every instance.
	 */
	public static String SINGLE_FILE_HTTP_URL;
	public static String GRID_FILE_HTTP_URL;
	public static String GROUP_FILE_HTTP_URL;
	public static String FILE_HTTP_URL;

	/**
	 * Starts with room for 20 and grows. The order is whatever PriorityComparator decides.
	 * addToPriorityQueue stamps priority and EnqueueTimeStamp before offering a job.
	 */
	public Queue<ContentValues> mDataQueue = new PriorityQueue<ContentValues>(20,
			new PriorityComparator());

	/**
	 * The request in flight. execute sets it and run clears it after each job, so cancelNetwork
	 * and stopQuery can abort it from another thread.
	 */
	private HttpUriRequest mRequest = null;
	/**
	 * ActionType of the job being processed. stopQuery reads it to know whether action 49 is
	 * running.
	 */
	private int mActionType = 0;
	/**
	 * Never reset once set: the worker exits and later results are dropped.
	 */
	private boolean mCanceled = false;
	/**
	 * Reset for each new job. stopQuery sets it so that query drops the reply of a running action
	 * 49.
	 */
	private boolean mStopQuery = false;

	public UploadConn(WeiyouService s) {
		super(s);
		setFileUrls(getAPIHOST(s));
	}

	/**
	 * Reads the host from the PerfRunningInfo preferences on every call, with a built-in default
	 * when none is stored.
	 */
	public static String getAPIHOST(Context context) {
		return context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE)
				.getString(Key.HOST_API_ADDR, "http://api2.messenger.example:8080");
	}

	public static void setAPIHOST(Context context, String host) {
		context.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE).edit()
				.putString(Key.HOST_API_ADDR, host).commit();
		// commit has already written the host synchronously, so getAPIHOST and the static URLs
		// agree when this method returns.
		setFileUrls(host);
	}

	private static void setFileUrls(String host) {
		SINGLE_FILE_HTTP_URL = host + "/files/single";
		GRID_FILE_HTTP_URL = host + "/files/grid";
		GROUP_FILE_HTTP_URL = host + "/files/group";
		FILE_HTTP_URL = host + "/files/get";
	}

	public static String getDM_GET_FILE_URL(Context context) {
		return getAPIHOST(context) + "/direct_messages/file?fid=";
	}

	public static String getUPLOAD_PROFILE_URL(Context context) {
		return getAPIHOST(context) + "/accounts/update_profile";
	}

	public static String getMUC_INFO_URL(Context context) {
		return getAPIHOST(context) + "/muc/info";
	}

	/**
	 * One text part of a multipart body with the boundary the builders close with. A null value,
	 * a field the user did not change, writes no part.
	 */
	public static void writeFormField(ByteArrayOutputStream bos, String name, String value) {
		if (value == null) {
			return;
		}
		try {
			bos.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name
					+ "\"\r\n\r\n").getBytes());
			// The value is written as UTF-8, while the part header uses the platform's default
			// charset.
			bos.write(value.getBytes("UTF-8"));
			bos.write("\r\n".getBytes());
		} catch (Exception e) {
			MyLog.e(TAG, "writeFormField", e);
		}
	}

	/** One file part of a multipart body; the file's bytes are copied in. */
	public static void writeFileField(ByteArrayOutputStream bos, String name, String fileName,
			File file) {
		try {
			bos.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name
					+ "\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
			// A read error is logged, not thrown, so the caller carries on with whatever bytes
			// were already written.
			FileInputStream in = new FileInputStream(file);
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			in.close();
			bos.write("\r\n".getBytes());
		} catch (Exception e) {
			MyLog.e(TAG, "writeFileField", e);
		}
	}

	public synchronized void addToPriorityQueue(ContentValues cv, int prio) {
		// Mutates the caller's ContentValues. This same object is later polled by run and receives
		// SessionID in process.
		cv.put("priority", prio);
		cv.put("EnqueueTimeStamp", System.currentTimeMillis());
		mDataQueue.offer(cv);
	}

	/** Wakes the worker; launch* has already started it. */
	public synchronized void startSendData() {
		// run is the only method in this class that waits, so one notify is enough to wake the
		// worker.
		notify();
	}

	/** Ends the worker: the running request is aborted and the queue dropped. */
	public synchronized void cancelNetwork() {
		// The flag is set before the abort, so query and download see it once their execute fails
		// and skip handing on a result.
		mCanceled = true;
		mDataQueue.clear();
		if (mRequest != null)
			mRequest.abort();
		notify();
	}

	/** Drops the entrance query, queued or running, so its reply is not handed on. */
	public synchronized void stopQuery() {
		ArrayList<ContentValues> queries = new ArrayList<ContentValues>();
		for (ContentValues cv : mDataQueue) {
			// Matches are collected first and removed after the loop, because removing while
			// iterating the queue would break its iterator.
			if (cv.getAsInteger("ActionType") == 49)
				queries.add(cv);
		}
		mDataQueue.removeAll(queries);
		// A running job is aborted only when it is action 49. Its reply is then dropped by the
		// mStopQuery check in query.
		if (mActionType == 49) {
			mStopQuery = true;
			if (mRequest != null)
				mRequest.abort();
		}
	}

	@Override
	public void run() {
		while (true) {
			ContentValues cv;
			synchronized (this) {
				// The condition is tested again after each wakeup, so a spurious wakeup or an
				// extra notify just goes back to waiting.
				while (!mCanceled && mDataQueue.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						// An interrupt ends the worker thread.
						return;
					}
				}
				if (mCanceled)
					return;
				cv = mDataQueue.poll();
				mActionType = cv.getAsInteger("ActionType");
				// Cleared for each job so that a stopQuery meant for an earlier job cannot drop
				// this job's reply.
				mStopQuery = false;
			}
			// The network work runs outside the lock, so cancelNetwork and stopQuery can take the
			// lock meanwhile. Any throwable is logged and the loop moves on to the next job.
			try {
				setProxy();
				process(cv);
			} catch (Throwable t) {
				MyLog.e(TAG, "run(): action " + mActionType, t);
			}
			synchronized (this) {
				// Cleared so that a later cancel does not abort a finished request.
				mRequest = null;
			}
		}
	}

	private void process(ContentValues cv) throws Exception {
		// Session ids are read at send time, not when the job was queued.
		cv.put("SessionID", XmsConn.getSessionId(mService));
		String ssid = cv.getAsString("SessionID");
		String api = getAPIHOST(mService);
		MyLog.d(TAG, "action " + mActionType);
		switch (mActionType) {
		// Action 49 fetches the entrance URL from the service's running settings, with the account
		// URL-encoded. It is the only action that stopQuery cancels.
		case 49:
			query(cv, "JsonStringResult", generateHttpGet(
					mService.mRunnings.getString(Key.ENTRANCE_URL, "http://messenger.example/entrance")
							+ "?account=" + encode(cv.getAsString("UserAccountName")),
					30000, 30000), 49, false);
			break;
		// Three action types share one user lookup, and each is handed on under its own type.
		case 29:
		case 89:
		case 142:
			query(cv, "user", generateHttpGet(api + "/users/show?ssid=" + ssid + "&uid="
					+ encode(cv.getAsString("UserGlobalContactId")), 30000, 30000), mActionType, false);
			break;
		case 42:
			query(cv, "user_list", generateHttpGet(api + "/direct_messages/user_list?ssid=" + ssid,
					30000, 30000), 42, false);
			break;
		// The reply is handed on as update type 41, not 43.
		case 43:
			query(cv, "direct_messages", generateHttpGet(api + "/direct_messages/conversation?ssid="
					+ ssid + "&uid=" + encode(cv.getAsString("SmsAddress")) + "&since_id="
					+ cv.getAsString("SinceId") + "&max_id=" + cv.getAsString("MaxId"), 30000, 30000),
					41, false);
			break;
		case 127:
			query(cv, "direct_messages", generateHttpGet(api + "/grid/messages?ssid=" + ssid
					+ "&id=" + encode(cv.getAsString("SmsAddress")) + "&since_id="
					+ cv.getAsString("SinceId") + "&max_id=" + cv.getAsString("MaxId"), 30000, 30000),
					127, false);
			break;
		case 192:
			query(cv, "direct_messages", generateHttpGet(api + "/qun/messages?ssid=" + ssid + "&id="
					+ encode(cv.getAsString("SmsAddress")), 30000, 30000), 192, false);
			break;
		case 47:
			query(cv, "JsonStringResult", formPost(api + "/direct_messages/destroy?ssid=" + ssid,
					"ids", cv.getAsString("IdArray")), 47, false);
			break;
		case 48:
			query(cv, "JsonStringResult", formPost(api + "/weibos/update?ssid=" + ssid,
					"status", cv.getAsString("SmsBody")), 48, false);
			break;
		// The reply goes to handleAction as type 94.
		case 93:
			query(cv, "JsonStringResult", formPost(api + "/accounts/password?ssid=" + ssid,
					"password", cv.getAsString("password")), 94, true);
			break;
		// These types fetch a file rather than JSON, and download picks the URL and the target by
		// the same type. For 45 and 117 the URL comes from the URL value.
		case 31:
		case 33:
		case 38:
		case 44:
		case 45:
		case 46:
		case 64:
		case 103:
		case 106:
		case 117:
		case 152:
		case 200:
			download(cv, ssid);
			break;
		// Every other type asks BodyBuilderFactory for a builder, for example the avatar upload. A
		// type with no builder sends nothing. A null request fails inside execute and is handed on
		// with no reply.
		default:
			HttpRequestBuilder builder = BodyBuilderFactory.createHttpRequestBuilder(mActionType);
			if (builder != null)
				query(cv, "JsonStringResult", builder.buildHttpUriRequest(mService, cv),
						mActionType, true);
			break;
		}
	}

	/**
	 * Sends one JSON request and posts the runnable for it, with the request's values and the
	 * reply under key. A failed request is handed on without a reply, so the runnable reports the
	 * failure.
	 */
	private void query(ContentValues cv, String key, HttpUriRequest request, int type,
			boolean isAction) {
		// The copy carries the job's values along with the reply, while the reply key stays out of
		// the queued object.
		ContentValues result = new ContentValues(cv);
		try {
			byte[] body = execute(request);
			result.put(key, new String(body, "UTF-8"));
			MyLog.d(TAG, "reply " + result.getAsString(key));
		} catch (Exception e) {
			MyLog.e(TAG, "query " + mActionType, e);
		}
		// Checked after the request, so a cancel or stopQuery that arrived during it drops the
		// result.
		synchronized (this) {
			if (mCanceled || mStopQuery)
				return;
		}
		// The type may differ from the job's ActionType: 43 is handed on as 41, and 93 as 94.
		if (isAction)
			mService.muhandler.handleAction(type, mService, result);
		else
			mService.muhandler.handleUpdate(type, mService, result);
	}

	private HttpPost formPost(String url, String name, String value) throws Exception {
		HttpPost post = generateHttpPost(url, 30000, 30000);
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair(name, value));
		post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		return post;
	}

	private static String encode(String s) throws Exception {
		return URLEncoder.encode(StringUtil.parseNull(s), "UTF-8");
	}

	private byte[] execute(HttpUriRequest request) throws Exception {
		synchronized (this) {
			// Published under the lock before sending, so cancelNetwork can abort it in
			// mid-flight.
			mRequest = request;
		}
		MyLog.d(TAG, request.getMethod() + " " + request.getURI().getPath());
		try {
			HttpResponse response = mHttpclient.execute(request);
			InputStream in = response.getEntity().getContent();
			Header encoding = response.getFirstHeader("Content-Encoding");
			// The reply is unwrapped only when the Content-Encoding header says gzip, in any
			// letter case.
			if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip"))
				in = new GZIPInputStream(in);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			in.close();
			// The whole body is read before the status check, so a reply other than 200 becomes an
			// exception and its body is discarded.
			if (response.getStatusLine().getStatusCode() != 200)
				throw new Exception("HTTP " + response.getStatusLine());
			return bos.toByteArray();
		} catch (Exception e) {
			// Releases the client's single connection for the next job.
			request.abort();
			throw e;
		}
	}

	/**
	 * Fetches one file, writes it where the views open it, records it and tells them. A failed
	 * download tells the views only where they wait for an answer.
	 */
	private void download(ContentValues cv, String ssid) throws Exception {
		String url;
		switch (mActionType) {
		case 31:
			url = cv.getAsString("SmsBody");
			break;
		case 33:
		case 38:
			url = cv.getAsString("UserAvatarId");
			break;
		case 44:
			url = FILE_HTTP_URL + "?ssid=" + ssid + "&id=" + cv.getAsString("AttchId");
			break;
		case 46:
			url = cv.getAsString("thumb");
			break;
		case 64:
			url = cv.getAsString("BannerBackground");
			break;
		case 103:
		case 106:
			url = cv.getAsString("pic");
			break;
		case 152:
		case 200:
			url = cv.getAsString("image_url");
			break;
		default:
			url = cv.getAsString("URL");
			break;
		}
		// A failed fetch leaves data null instead of throwing. The views waiting on types 103,
		// 106, 117 and 152 then still receive a failure result.
		byte[] data = null;
		try {
			data = execute(generateHttpGetWithoutGzip(url, 30000, 30000));
		} catch (Exception e) {
			MyLog.e(TAG, "download " + url, e);
		}
		synchronized (this) {
			// Only a cancel drops a download; stopQuery has no effect here.
			if (mCanceled)
				return;
		}
		File file;
		// Avatars and custom images are stored by URL, the banner by its BannerSha1 value, and
		// everything else through mediaFile by content.
		switch (mActionType) {
		case 33:
		case 38:
		case 152:
		case 200:
			file = BitmapUtil.getImageFile(url);
			break;
		case 64:
			file = new File(FileUtil.getImagePath(cv.getAsString("BannerSha1")));
			break;
		case 31:
			file = mediaFile(data, "." + cv.getAsString("ContentType"));
			break;
		case 44:
		case 45:
			file = mediaFile(data, cv.getAsString("Suffix"));
			break;
		default:
			file = mediaFile(data, ".jpg");
			break;
		}
		// After a failed fetch, file still names a path, so the PATH extras are never null, but
		// nothing is written there.
		boolean ok = data != null;
		if (ok) {
			// Creates missing folders; if they already exist, mkdirs returns false and that is
			// ignored.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
		}
		String path = file.getAbsolutePath();
		Intent intent;
		switch (mActionType) {
		case 31:
			if (ok) {
				ContentValues wish = new ContentValues();
				wish.put("body", path);
				mService.getAllTables().weiWishesTable.update(wish, "_id=?",
						new String[] { cv.getAsString("SmsId") });
			}
			// Action 31 only updates the wish's body column and never broadcasts, whether the
			// fetch succeeded or not.
			return;
		case 33:
			if (!ok)
				return;
			AbstractTable table = avatarTable(cv.getAsInteger("UserType"));
			String[] who = new String[] { cv.getAsString("UserWeiboId") };
			Cursor cur = table.query(new String[] { "flag" }, "weiboid=?", who, null);
			ContentValues row = new ContentValues();
			// Clears bit 0x20 of the stored flag and keeps the other bits, so 0x21 becomes 0x01.
			// With no matching row only avatarlocalfile is set, and the update changes no row.
			if (cur.moveToFirst())
				row.put("flag", cur.getInt(0) & ~0x20);
			cur.close();
			row.put("avatarlocalfile", path);
			table.update(row, "weiboid=?", who);
			intent = new Intent("weiyouChangeAvatar");
			intent.putExtra("UserWeiboId", who[0]);
			intent.putExtra("UserAvatarId", path);
			intent.putExtra("MucId", cv.getAsString("MucId"));
			break;
		case 38:
			if (!ok)
				return;
			mService.mUserInfo.edit().putString("UserAvatarPath", path).commit();
			intent = new Intent("weiyouActionProfileAvatarChange");
			break;
		case 44:
		case 45:
		case 46:
			if (!ok)
				return;
			ContentValues sms = new ContentValues();
			sms.put(mActionType == 46 ? "thumbnail" : "body", path);
			// a fetched attachment is whole: its progress is its size, as for one received in pieces
			if (mActionType != 46)
				sms.put("status", (long) data.length);
			smsTable(cv.getAsInteger("ThreadCategory")).update(sms, "_id=?",
					new String[] { cv.getAsString("SmsId") });
			intent = new Intent(mActionType == 46 ? "weiyouActionThumnailDownloadFinish"
					: "weiyouActionPictureDownloadRefresh");
			intent.putExtra("SmsId", cv.getAsLong("SmsId"));
			intent.putExtra("SmsAddress", cv.getAsString("SmsAddress"));
			intent.putExtra("thumb", path);
			intent.putExtra("SmsBody", path);
			intent.putExtra("SmsProgress", (long) data.length);
			intent.putExtra("ContentSize", (long) data.length);
			intent.putExtra("IsFinish", true);
			break;
		case 64:
			if (!ok)
				return;
			mService.mPrefs.edit().putString("BannerBackPath", path).commit();
			intent = new Intent("weiyouActionShowBanner");
			break;
		// Types 103 and 106 always broadcast, with code 0 on success and -1 on failure.
		case 103:
			intent = new Intent("weiyouActionPhotoVerify");
			intent.putExtra("code", ok ? 0 : -1);
			intent.putExtra("PATH", path);
			intent.putExtra("token", cv.getAsString("token"));
			break;
		case 106:
			intent = new Intent("weiyouActionUploadPhotoVerify");
			intent.putExtra("code", ok ? 0 : -1);
			intent.putExtra("PATH", path);
			break;
		case 117:
			// the picture fetched is kept as the background's thumbnail or its full picture
			if (ok) {
				ContentValues background = new ContentValues();
				background.put(cv.getAsBoolean("IsThumbnail") ? "thumbnail" : "body", path);
				mService.getAllTables().backgroundTable.update(background, "_id=?",
						new String[] { cv.getAsString("backgroundId") });
			}
			intent = new Intent("weiyouActionDownloadBackgroundStatus");
			intent.putExtra("backgroundId", cv.getAsInteger("backgroundId"));
			// On failure URL is an empty string and both sizes are 0.
			intent.putExtra("URL", ok ? path : "");
			intent.putExtra("IsThumbnail", cv.getAsBoolean("IsThumbnail"));
			intent.putExtra("IsFinish", ok);
			intent.putExtra("SmsProgress", ok ? (long) data.length : 0L);
			intent.putExtra("ContentSize", ok ? (long) data.length : 0L);
			break;
		case 152:
			intent = new Intent("weiyouChangeCustomImage");
			intent.putExtra("code", ok ? 0 : -1);
			intent.putExtra("image_url", url);
			intent.putExtra("image_download_view", cv.getAsInteger("image_download_view"));
			intent.putExtra("image_download_intkey", cv.getAsInteger("image_download_intkey"));
			intent.putExtra("image_download_stringkey", cv.getAsString("image_download_stringkey"));
			break;
		// Only type 200 reaches this branch, and it broadcasts only on success.
		default:
			if (!ok)
				return;
			intent = new Intent("weiyouChangeWeiboPhoto");
			intent.putExtra("image_url", url);
			intent.putExtra("IdArray", cv.getAsString("IdArray"));
			break;
		}
		mService.sendBroadcast(intent);
	}

	/** A received file is named by its content's SHA1, in the folder that name hashes to. */
	private static File mediaFile(byte[] data, String suffix) {
		String name = StringUtil.getByteArraySHA1String(data == null ? new byte[0] : data)
				+ StringUtil.parseNull(suffix);
		return new File(new File(Environment.getExternalStorageDirectory(),
				UIUtil.getMD5FolderString(name)), name);
	}

	private AbstractTable avatarTable(Integer userType) {
		// A null user type counts as 1. Types 3 and 4 pick their own tables, and every other value
		// picks weiFavsTable.
		int type = userType == null ? 1 : userType;
		if (type == 3)
			return mService.getAllTables().weiNickSearchTable;
		if (type == 4)
			return mService.getAllTables().friendAssistantTable;
		return mService.getAllTables().weiFavsTable;
	}

	private AbstractTable smsTable(Integer category) {
		// A null category counts as 0. Categories 1, 4 and 6 pick their own tables, and anything
		// else picks weiSmsTable.
		int c = category == null ? 0 : category;
		if (c == 1)
			return mService.getAllTables().weiMultiSmsTable;
		if (c == 4)
			return mService.getAllTables().peripherySmsTable;
		if (c == 6)
			return mService.getAllTables().poiTopicSmsTable;
		return mService.getAllTables().weiSmsTable;
	}

	@Override
	public void setProxy() {
		// run calls this before every job, so a proxy that appears or goes away applies from the
		// next request.
		if (mService.getConnectionController().isProxyExist()) {
			mProxy = new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort());
			mHttpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, mProxy);
		} else {
			removeProxy();
		}
	}

	@Override
	public void removeProxy() {
		mProxy = null;
		mHttpclient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
	}
}
