/*
 * Prepares an image for a crop screen in the background, then starts that screen with requestCode
 * 1001, passing crop size and output-file extras. For 1003, and for 1002 with a URI, only the URI
 * is kept. For 1002 without one, the "weiyou_image" temp file is downscaled into a PNG whose path
 * is kept. The seven-argument constructor enlarges displaywidth or displayheight from 600 by the
 * ratio of w and h. Dialog 10 is shown before the work and removed after it.
 */
package com.weibo.messenger.view.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.BitmapUtil;

import java.io.FileOutputStream;

public class PickImageResultTaskForCrop extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "PickImageResultTask";
	private String filePath =  null;
	private Uri fileUri = null;
	private int requestCode;
	private Intent data;
	private Activity activity;
	private Class<?> clazz;
	private String outputFileName = null;
	
	/**
	 * Both ratios start at 1 and each constructor changes at most one of them; onPostExecute only
	 * logs them.
	 */
	double  aspectX = 1,aspectY = 1;
	int displaywidth = 600;
	int displayheight = 600;
	
	public PickImageResultTaskForCrop(int requestCode, Intent data, Activity activity, Class<?> class1,String outputFileName){
		this.requestCode = requestCode;
		this.data = data;
		this.activity = activity;
		this.clazz = class1;
		this.outputFileName = outputFileName;
	}
	public PickImageResultTaskForCrop(int requestCode, Intent data, Activity activity, Class<?> class1,String outputFileName,int w,int h){
		this.requestCode = requestCode;
		this.data = data;
		this.activity = activity;
		this.clazz = class1;
		this.outputFileName = outputFileName;
		// Example: w=300, h=600 gives aspectX=2.0 and displaywidth=1200, with displayheight left
		// at 600. When w>=h, aspectY=w/h instead, so w=h yields 1.0 and keeps both sizes at 600.
		if(h>w)
		{
			aspectX = ((double) h)/w;
			displaywidth = (int) (aspectX*displaywidth);
		}
		else
		{
			aspectY = ((double) w)/h;
			displayheight = (int) (aspectY*displayheight);
			
		}
		
	}
	@Override
	protected void onPreExecute() {
		activity.showDialog(10);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean success = false;
		if (requestCode == 1003) {
			if (data != null) {
				fileUri = data.getData();
				success = true;
			}
		} else if(requestCode == 1002){
			// The assignment inside the condition stores the URI, so onPostExecute sends sourceUri
			// instead of a path.
			if(data != null && (fileUri = data.getData()) != null){
				return true;
			}
			Bitmap b = null;
			try {
				String destPath = BitmapUtil.getTempFile("weiyou_image_compress").getAbsolutePath();
				b = BitmapUtil.getAcceptableBitmapFromFile(500, BitmapUtil.getTempFile("weiyou_image").getAbsolutePath());
				b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(destPath));
				filePath = destPath;
				success = true;
			}catch(Exception e){
				MyLog.e(TAG, e.getMessage(), e);
				}finally{
				if(b!=null){
					b.recycle();
					System.gc();
				}
				}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		
		MyLog.d(TAG, "width "+displaywidth+" height "+displayheight+ " aspectx "+aspectX+" aspecty "+aspectY);
		if(result && clazz != null){
			Intent intent = new Intent(activity, clazz);
			// Height fills the X extras and width fills the Y extras, so the 1200×600 example
			// gives aspectX/outputX 600 and aspectY/outputY 1200.
			intent.putExtra("aspectX", displayheight);
			intent.putExtra("aspectY", displaywidth);
			intent.putExtra("outputX", displayheight);
			intent.putExtra("outputY", displaywidth);
			intent.putExtra("scale", true);
			// A URI takes precedence; filePath is set only on the fallback branch.
			if(fileUri != null){
				intent.putExtra("sourceUri", fileUri);
			} else {
				intent.putExtra("source", filePath);
			}
			// The crop result is to be written to the temp file named by outputFileName.
			intent.putExtra("output", Uri.fromFile(BitmapUtil.getTempFile(outputFileName)));
			intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
			activity.startActivityForResult(intent, 1001);
		}
		activity.removeDialog(10);
	}
}
