package com.weibo.messenger.listener;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;

/**
 * This listener is to scan the status of system's media scanner.
 */
public class MyMediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {

	/**
	 * Must be set through setMediaScannerConnection before connecting, since both callbacks read
	 * it.
	 */
	private MediaScannerConnection msc = null;
	private String mFile;
	private String mMimeType;
	private Context mContext;
	private boolean ifShow;
	private Toast mToast = null;

	/**
	 * Constructor.
	 * 
	 * @param file: The file to scan
	 * @param mimeType: The MIME type of the file
	 * @param context: The context for showing toast
	 */
	public MyMediaScannerClient(String file, String mimeType, Context context) {
		mFile = file;
		mMimeType = mimeType;
		mContext = context;
		// One toast is created up front and its text is replaced on each completed scan.
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
	}

	@Override
	public void onMediaScannerConnected() {
		getMediaScannerConnection().scanFile(mFile, mMimeType);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// The connection is dropped after the first completed scan, so one client scans one file.
		getMediaScannerConnection().disconnect();
		MyLog.d("ExternalStorage", "Scanned " + path + ":");
		MyLog.d("ExternalStorage", "-> uri=" + uri);
		// ifShow defaults to false, so the toast appears only after setCompleteDisplay(true).
		if (ifShow) {
			mToast.setText(String.format(
					mContext.getString(R.string.save_to_path), path));
			mToast.show();
		}
	}

	/**
	 * Set the media scanner connection.
	 * 
	 * @param msc
	 */
	public void setMediaScannerConnection(MediaScannerConnection msc) {
		this.msc = msc;
	}

	/**
	 * Get the media scanner connection.
	 * 
	 * @return
	 */
	public MediaScannerConnection getMediaScannerConnection() {
		return msc;
	}

	/**
	 * Set whether show the complete text.
	 * 
	 * @param ifShow
	 */
	public void setCompleteDisplay(boolean ifShow) {
		this.ifShow = ifShow;
	}
}
