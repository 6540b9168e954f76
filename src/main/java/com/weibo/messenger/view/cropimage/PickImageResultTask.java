/*
 * Turns an image result into a downscaled PNG temp file off the UI thread, then opens the given
 * activity with that file's path. onPreExecute shows dialog 20. doInBackground picks a path by
 * request code: it either copies the content behind the intent's URI into a temp file, or reads an
 * existing temp file. It then scales the image, overwrites the temp file as PNG and records
 * filePath. onPostExecute reads filePath on the UI thread, passes it with the origin and request
 * code as extras, and removes the dialog.
 */
package com.weibo.messenger.view.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.BitmapUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PickImageResultTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "PickImageResultTask";
	private String filePath =  null;
	private int requestCode;
	private Intent data;
	private Activity activity;
	private Class<?> clazz;
	private String fromActivity;
	/**
	 * When true, the calling activity finishes right after starting the next one; the
	 * five-argument constructor leaves it false.
	 */
	private boolean exitAtLast;
	
	public PickImageResultTask(int requestCode, Intent data, Activity activity, Class<?> class1, String fromActivity){
		this.requestCode = requestCode;
		this.data = data;
		this.activity = activity;
		this.clazz = class1;
		this.fromActivity = fromActivity;
		this.exitAtLast = false;
	}
	
	public PickImageResultTask(int requestCode, Intent data, Activity activity, Class<?> class1, String fromActivity,boolean exitAtLast){
		this.requestCode = requestCode;
		this.data = data;
		this.activity = activity;
		this.clazz = class1;
		this.fromActivity = fromActivity;
		this.exitAtLast = exitAtLast;
	}
	@Override
	protected void onPreExecute() {
		activity.showDialog(20);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean success = false;
		// Request codes other than 1003 and 1002 do no work and return false, so onPostExecute
		// launches nothing.
		if (requestCode == 1003) {
			if (data != null) {
				Bitmap b = null;
				try {
					InputStream in = activity.getContentResolver().openInputStream(data.getData());
					// One temp file holds the raw copy first and is then overwritten by the
					// compressed PNG, so the source must be fully decoded before the rewrite.
					File destFile = BitmapUtil.getTempFile("weiyou_image_compress");
					inputstreamtofile(in, destFile);
					b = BitmapUtil.scaleOperateImage(destFile.getAbsolutePath(), 600.0F, 800.0F);
					// A null bitmap ends the task with false; the finally block still runs.
					if (b == null)
						return false;
					// PNG is lossless, so the quality value 100 has no effect.
					b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(destFile));
					filePath = destFile.getAbsolutePath();
					success = true;
				} catch (FileNotFoundException e) {
					MyLog.e(TAG, e.getMessage(), e);
				} finally {
					// Recycling frees the bitmap's pixel memory once the PNG is written; it runs
					// on success, on the null-bitmap return and after an exception.
					if(b!=null){
						b.recycle();
						System.gc();
					}
				}
			}
		} else if(requestCode == 1002){
			// Unlike the 1003 branch, a missing URI here falls through to the file-based path
			// instead of failing.
			if(data != null && data.getData() != null){
				Bitmap b = null;
				try {
					InputStream in = activity.getContentResolver().openInputStream(data.getData());
					File destFile = BitmapUtil.getTempFile("weiyou_image_compress");
					inputstreamtofile(in, destFile);
					int width = 500;
					b = BitmapUtil.getAcceptableBitmapFromFile(width,destFile.getAbsolutePath());
					if (b == null)
						return false;
					b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(destFile));
					filePath = destFile.getAbsolutePath();
					success = true;
				} catch (FileNotFoundException e) {
					MyLog.e(TAG, e.getMessage(), e);
				}finally{
					if(b!=null){
						b.recycle();
						System.gc();
					}
				}
			} else {
				// With no URI, the source is the temp file named "weiyou_image", which must
				// already exist; any exception, including one from a null bitmap, is logged and
				// leaves success false.
				Bitmap b = null;
				try {
					String destPath = BitmapUtil.getTempFile("weiyou_image_compress").getAbsolutePath();
					b = BitmapUtil.getAcceptableBitmapFromFile(500, BitmapUtil.getTempFile("weiyou_image").getAbsolutePath());
					b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(destPath));
					filePath = destPath;
					success = true;
				} catch(Exception e){
					MyLog.e(TAG, e.getMessage(), e);
				}finally{
					if(b!=null){
						b.recycle();
						System.gc();
					}
				}
				
			} 
		}
		return success;
	}

	@Override
	protected void onCancelled(Boolean result) {
		MyLog.d(TAG, "PickImageResultTask cancelled");
	};

	@Override
	protected void onPostExecute(Boolean result) {
		// On false or a null target class nothing is started, but the dialog is still removed
		// below.
		if(result && clazz != null){
			Intent intent = new Intent(activity, clazz);
			intent.putExtra("picture_path", filePath);
			intent.putExtra("from_activity", fromActivity);
			intent.putExtra("photo_type", requestCode);
			activity.startActivity(intent);
			if(exitAtLast)
				activity.finish();
		} 
		activity.removeDialog(20);
		
	}
	
	/**
	 * Copies in 8192-byte chunks until read returns -1. Errors are only logged, so a caller cannot
	 * tell a partial copy from a full one. Both streams are closed here, so the caller's stream is
	 * consumed.
	 */
	public static void inputstreamtofile(InputStream ins,File file) {
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			int bytesRead = 0;
	        byte[] buffer = new byte[8192];
	        while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
	           os.write(buffer, 0, bytesRead);
	        }
		} catch (Exception e) {
			MyLog.e(TAG, e.getMessage(), e);
		}finally{
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					MyLog.e(TAG, e.getMessage(), e);
				}
			}
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					MyLog.e(TAG, e.getMessage(), e);
				}
			}
		}
	}
}
