/*
 * Keeps one shared logger that echoes errors to MyLog and, when the static isErrLogOpen flag is
 * set, appends timestamped lines to errlog.txt in a weiyou folder on external storage. openLogFile
 * must run first with the service: it stores the service, builds the toast and opens the append
 * stream. After that, e, d and w write through the shared static stream, and they reopen it with
 * the stored service whenever it has been dropped to null. closeLogFile flushes and closes it.
 */
package com.weibo.messenger.error.log;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class ErrLog {
	private static final String TAG = "ErrLog";
	/**
	 * Created lazily by getInstance, and every caller gets this same instance.
	 */
	private static ErrLog errLog = null;

	/**
	 * Gate for all file output: while false, e still logs to MyLog, and d and w do nothing.
	 */
	public static boolean isErrLogOpen = false;
	private static FileOutputStream fos = null;
	private static WeiyouService service = null; // 尽量避免使用service
	/**
	 * Stays null until openLogFile runs, so both showToast overloads do nothing before then.
	 */
	private Toast mToast = null;

	private ErrLog() {
	}

	public void showToast(String res) {
		if (null != mToast) {
			mToast.setText(res);
			mToast.show();
		}
	}

	public void showToast(int res) {
		if (null != mToast) {
			mToast.setText(res);
			mToast.show();
		}
	}

	public void openLogFile(WeiyouService serv) {
		service = serv; // 尽量避免service直接赋值
		mToast = Toast.makeText(serv, "", Toast.LENGTH_SHORT);

		// The folder and file are created only when logging is on; the toast above is built either
		// way.
		if (isErrLogOpen) {
			try {
				File path = new File(Environment.getExternalStorageDirectory(),
						"weiyou");
				path.mkdirs();
				FileUtil.createNoMediaFile(path);
				File f = new File(path, "errlog.txt");
				if (!f.exists()) {
					f.createNewFile();
				}
				// Opened with append set to true, so entries from earlier runs are kept.
				fos = new FileOutputStream(f, true);
			} catch (IOException ioex) {
				// A null stream tells the write methods to try opening again on their next call.
				fos = null;
				Log.e(TAG, "Errlog - openLogFile(): you wouldn't see me!");
				ioex.printStackTrace();
			}
		}
	}

	public static ErrLog getInstance() {
		if (errLog == null) {
			errLog = new ErrLog();
		}
		return errLog;
	}

	public void closeLogFile() {
		if (isErrLogOpen) {
			try {
				if (null != fos) {
					fos.flush();
					fos.close();
				}
			} catch (IOException ioex) {
				Log.e(TAG, "ErrLog - closeLogFile(): close log file failed!");
				Toast.makeText(service, "Close log file failed!",
						Toast.LENGTH_SHORT).show();
				ioex.printStackTrace();
			}
		}
	}

	/**
	 * 日志格式调整, 输出异常名称 - 异常方法
	 */
	public void e(String TAG, String function, Throwable t) {
		MyLog.e(TAG, function, t);

		if (isErrLogOpen == false)
			return;

		try {
			if (null == fos) {
				openLogFile(service);
			}

			// Produces one line holding the message, one line per stack frame, then a blank line.
			// Every line gets a fresh 12-hour timestamp with an AM/PM marker.
			String msg = t.getMessage();
			
			// 第一行输出异常名称及方法
			String line = DateFormat.format("yyyy-MM-dd hh:mm:ss a",
					new java.util.Date()).toString();
			
			line += " " + TAG + "-" + function + "(): " + msg + "\r\n";  

			for (int i=0; i<t.getStackTrace().length; i++) {
				line += DateFormat.format("yyyy-MM-dd hh:mm:ss a",
						new java.util.Date()).toString();
				line += " " + TAG + "-" + function + "(): " + t.getStackTrace()[i].toString() + "\r\n";
			}

			line += "\r\n";
			
			try {
				fos.write(line.getBytes());
				fos.flush();
			} catch (IOException ioex) {
				ioex.printStackTrace();
				// A failed write drops the stream, so the next call reopens the file.
				fos = null;
			}

			t.printStackTrace();
		} catch (Throwable tt) {
			tt.printStackTrace();
		}
	}

	/**
	 * debug信息. 未修改时间日志格式.
	 */
	public void d(String TAG, String msg) {
		if (isErrLogOpen == false) {
			return;
		}
		
		// Produces a timestamp line followed by a blank separator line, for example a tag of "A"
		// and a message of "m" give "<time> A m\r\n\r\n".
		String line = DateFormat.format("yyyy-MM-dd hh:mm:ss a",new java.util.Date()).toString();
		line += " " + TAG + " " + msg + "\r\n";
		line += "\r\n";
		try {
			if (null == fos) {
				openLogFile(service);
			}
			fos.write(line.getBytes());
			fos.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
			fos = null;
		}

		return;
	}

	public void w(String TAG, String str) {
		if (isErrLogOpen == false) {
			return;
		}
		String line = DateFormat.format("yyyy-MM-dd hh:mm:ss a",new java.util.Date()).toString();
		line += " " + TAG + " " + str + "\r\n"; 
		line += "\r\n";

		try {
			if (null == fos) {
				openLogFile(service);
			}
			fos.write(line.getBytes());
			fos.flush();
			// 必须添加"\r\n"来保证追加的行在换行时正常显示格式
		} catch (Exception ex) {
			fos = null;
			ex.printStackTrace();
		}

		return;
	}
}
