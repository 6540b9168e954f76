/*
 * Background thread that downloads an update package, checks its MD5 digest and hands it to the
 * system package installer. A caller stores the URL and expected digest with setAddress. The run
 * loop, waking on this object's monitor, builds a fresh GET in initial and applies the proxy;
 * download then streams the body both to the app file qxin.apk and to an in-memory buffer. That
 * buffer feeds checkMD5Value, and only a matching digest leads to installUpdate. cancelDownloading
 * sets a flag that download checks once per chunk, and a cancelled attempt ends without the
 * failure broadcast.
 */
package com.weibo.messenger.net.connect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.net.Uri;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.NetUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.CoreConnectionPNames;

public class UpdateConn extends HttpConn {
	private final static String TAG = "UpdaterConn";
	private String updUrl = "";
	private byte[] md5 = null;
	/**
	 * Second copy of the downloaded bytes, kept in memory for hashing; it is created once, reset
	 * by initial before each attempt, and holds the whole package at once.
	 */
	private ByteArrayOutputStream byteOut = null;
	private HttpGet httpget = null;
	private HttpResponse response = null;
	private HttpEntity entity = null;
	public BufferedInputStream bufIn = null;
	
	
	private boolean mIsCanceled = false;	//Set when the user cancels the download
	private boolean mHasData = false;
	
	public UpdateConn(WeiyouService ser) {
		super(ser);	
	}

	@Override
	public void run() {
		try {
			MyLog.d(TAG, "UpdateConn - run()!");
			// An exception from initial, checkMD5Value or installUpdate is not caught inside the
			// loop; it reaches the outer catch, is logged, and ends the thread. A failed download
			// only skips to the next wait.
			for (;;) {
				synchronized (this) {
					// mHasData is cleared under the lock before downloading, so one setAddress
					// yields one attempt; if setAddress ran before the thread got here, no wait
					// happens.
					if (!mHasData)
						this.wait();
					mHasData = false;
				}
				this.initial();
				this.setProxy();
				if (!download()) {
					if(!isConnectionCanceled()){
						MyLog.e(TAG, "Update package download fails");
						mService.sendBroadcast(new Intent("weiyouActionDownloadFails"));
					}
					else
						MyLog.d(TAG, "Connection is cancelled!");
					continue;
				}
				MyLog.d(TAG, "Download update succeeds!");
				if (checkMD5Value()) {
					MyLog.d(TAG, "Download update package succeed!");
					installUpdate();
				} else {
					MyLog.e(TAG, "Update package MD5 value is wrong!");
					//Notify the UI thread to show what's wrong (status 23)
					mService.getRefresher().sendStatus2View(23);
				}
			}
		} catch (Throwable e) {
			ErrLog.getInstance().e(TAG, "run", e);
		}
	}
	
	/**
	 * Compares digests by appending each byte's signed decimal value to a string, e.g. the bytes
	 * {-1, 16} give "-116"; equal arrays always give equal strings. Because it reads byteOut, it
	 * must run after a download that filled the buffer.
	 */
	private boolean checkMD5Value() throws NoSuchAlgorithmException,
			IOException {
		boolean bRet = true;
		StringBuffer strB = new StringBuffer("");
		StringBuffer strA = new StringBuffer("");
		MessageDigest encoder = MessageDigest.getInstance("MD5");
		byte[] MD5 = encoder.digest(byteOut.toByteArray());
		byteOut.close();
		for (int i = 0; i < MD5.length; i++) {
			strB.append(MD5[i]);
		}
		for (int i = 0; i < md5.length; i++) {
			strA.append(md5[i]);
		}
		MyLog.d(TAG, "md5 values is: " + strA.toString());
		MyLog.d(TAG, "I compute is: " + strB.toString());
		if (!strB.toString().equals(strA.toString())) {
			bRet = false;
		}
		return bRet;
	}
	
	/**
	 * The hard-coded path has to stay in step with the name passed to openFileOutput in download.
	 * NEW_TASK is needed because the activity is started from a service context.
	 */
	private void installUpdate() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(
				"/data/data/com.weibo.messenger/files/qxin.apk")),
				"application/vnd.android.package-archive");
		// 要更新的包文件
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mService.startActivity(intent);
	}
	
	/**
	 * Reports progress twice: as a broadcast with Count and Total extras, and through the
	 * refresher with code 28. It is called after every chunk, so a 5000-byte package sends three
	 * updates.
	 */
	private void refreshDownloadProgress(int countImport, int maxImport){
		ContentValues cv = new ContentValues();
		cv.put("Count", countImport);
		cv.put("Total", maxImport);
		Intent intent = new Intent("weiyouActionDownloadProgress");
		intent.putExtra("Count", cv.getAsInteger("Count"));
		intent.putExtra("Total", cv.getAsInteger("Total"));
		mService.sendBroadcast(intent);
		mService.getRefresher().sendData2TabView(28, cv);
	}
	
	/**
	 * Returns true only when the number of bytes read equals the Content-Length value. E.g. with
	 * 5000 bytes announced, reads of 2048, 2048 and 904 reach 5000 and succeed, while a stream
	 * that ends at 4096 fails. Any exception is logged and turns into false.
	 */
	private boolean download() {
		boolean bRet = false;
		int byteLen = 0;
		int offset = 0;
		try {
			MyLog.d(TAG, "begin to download!");
			setProxy();	
			response = mHttpclient.execute(httpget);
			HeaderIterator contentLen = response.headerIterator("Content-Length");
			if (contentLen.hasNext()) {
				byteLen = Integer.valueOf(contentLen.nextHeader().getValue());
			}
			entity = response.getEntity();
			if (entity != null) {
				FileOutputStream fOut = mService.openFileOutput(
						"qxin.apk",
						Context.MODE_WORLD_READABLE);
				byte[] bytes = new byte[2048];
				int numRead = 0;
				bufIn = new BufferedInputStream(response.getEntity()
						.getContent());
				// The flag is cleared here, after the connection opens, so a cancel issued before
				// this point is discarded; only cancels made during the read loop take effect.
				setConnectionCanceled(false);
				// Checking offset first stops reading once the announced length is reached, even
				// if the server sends more.
				while ((offset < byteLen) && ((numRead = bufIn.read(bytes)) > 0)) {
					if(isConnectionCanceled()) {
						//Stop downloading
						break;
					}
					offset += numRead;
					refreshDownloadProgress(offset, byteLen);
					fOut.write(bytes, 0, numRead);
					byteOut.write(bytes, 0, numRead);
				}
				
				if(NetUtil.isNetActiveStatistics())
					NetUtil.addNetTrafficValue(mService, httpget, response);

				// On cancel, the request is aborted so the rest of the body is not read, and the
				// partial qxin.apk stays on disk; run sees the flag and skips the failure
				// broadcast.
				if (isConnectionCanceled()) {
					// Abort download processing
					httpget.abort();
					bufIn = null;
					fOut.close();
					MyLog.d(TAG, "return false because connection is cancelled!");
					return false;
				} else {
					bufIn.close();
					bufIn = null;
					fOut.flush();
					fOut.close();
				}
			}
			entity.consumeContent();
			if (offset == byteLen) {
				bRet = true;
			}
		} catch (Exception e) {
			MyLog.e(TAG, "download()", e);
			e.printStackTrace();
		}
		bufIn = null;
		return bRet;
	}
	
	/**
	 * Both timeouts are 30 seconds, given in milliseconds and set on this request only.
	 */
	private void initial() throws NoSuchAlgorithmException,
			IOException {
		httpget = new HttpGet(this.updUrl);
		
		// Set connection parameters
		httpget.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30 * 1000)
                           .setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30 * 1000);
		if (byteOut == null)
			byteOut = new ByteArrayOutputStream();
		byteOut.reset();
	}

	/**
	 * Stores the target for the next download; the run loop picks up these fields on its next
	 * pass.
	 */
	public void setAddress(String url, byte[] md5) {
		String strUpdUrl = url;
		MyLog.d(TAG, "Update Url is " + strUpdUrl);
		updUrl = strUpdUrl;
		this.md5 = md5;
		mHasData = true;
		return;
	}

	/**
	 * Reads the system default proxy each time it is called, so a proxy change applies to the next
	 * download; with no proxy, the route parameter is removed and the client connects directly.
	 */
	@Override
	public void setProxy() {
		if (mService.getConnectionController().isProxyExist()) {
			MyLog.d(TAG, "Network Has Proxy " + Proxy.getDefaultHost() + " "
					+ Proxy.getDefaultPort());
			mProxy = new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort());
            mHttpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, mProxy);
		} else {
			mProxy = null;
            mHttpclient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
	}
	
	/**
	 * Clears the proxy only while the system still reports a default host; otherwise the client's
	 * parameter is left as it is.
	 */
	@Override
	public void removeProxy() {
		// Remove the proxy
		if (Proxy.getDefaultHost() != null) {
			mProxy = null;
            mHttpclient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
	}
	
	public void cancelDownloading() {
		try {
			MyLog.d(TAG, "Begin to cancel Downloading!");
			setConnectionCanceled(true);
		} catch (Exception e) {
			MyLog.e(TAG, "cancelDownloading()", e);
			e.printStackTrace();
		}
	}

	public void setConnectionCanceled(boolean cancelFalg) {
		mIsCanceled = cancelFalg;
	}

	public boolean isConnectionCanceled() {
		return mIsCanceled;
	}
}
