/*
 * Loads the picture once, downsampled, and shows it in a CropArea whose fixed-shape window can
 * only be moved, not resized. On Save the window is mapped back to bitmap pixels, cropped,
 * optionally scaled and written as a PNG to the output URI's path. mBitmap is shared by the
 * activity and the view and is recycled in onDestroy. A failure to decode or to write shows the
 * error toast, and the activity still ends.
 */
package com.weibo.messenger.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops the picture for a custom chat background. PickImageResultTaskForCrop starts it with the
 * picture (sourceUri or the path in source), the shape of the crop (aspectX by aspectY), the size
 * of the result (outputX by outputY) and the file to write (output). The crop window keeps that
 * shape, is as large as the picture allows and can be dragged; Save writes the PNG and returns
 * its path in image_crop_path.
 */
public class CropImageCustomizedView extends AbstractView {

	private static final String TAG = "CropImageCustomizedView";
	/**
	 * Upper bound on the longer side of the decoded bitmap, which keeps the picture held in memory
	 * small.
	 */
	private static final int MAX_SIDE = 1024;

	private Bitmap mBitmap;
	private CropArea mCropArea;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);

		mBitmap = loadSource(getIntent());
		// decodeFile and decodeStream return null when the data can't be decoded, so that case
		// lands here as well as an IOException.
		if (mBitmap == null) {
			Toast.makeText(this, R.string.error_crop, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// The aspect extras default to 1, so a missing pair gives a square window.
		mCropArea = new CropArea(this, mBitmap, getIntent().getIntExtra("aspectX", 1),
				getIntent().getIntExtra("aspectY", 1));
		((FrameLayout) findViewById(R.id.frame)).addView(mCropArea);

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	/**
	 * Decodes the picture scaled down by a power of two until no side is over MAX_SIDE.
	 */
	private Bitmap loadSource(Intent intent) {
		Uri uri = intent.getParcelableExtra("sourceUri");
		String path = intent.getStringExtra("source");
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// The first pass only fills outWidth and outHeight; no pixels are allocated.
			decode(uri, path, opts);
			opts.inSampleSize = 1;
			// For example, a 3000x2000 picture gives 3000/1=3000, then /2=1500, then /4=750, so
			// inSampleSize ends at 4 and the bitmap is about 750x500.
			while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIDE) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
			return decode(uri, path, opts);
		} catch (IOException e) {
			MyLog.e(TAG, "loadSource", e);
			return null;
		}
	}

	/**
	 * A content URI takes precedence over the file path. loadSource calls this twice, so the
	 * stream is opened and closed once per pass.
	 */
	private Bitmap decode(Uri uri, String path, BitmapFactory.Options opts) throws IOException {
		if (uri == null) {
			return BitmapFactory.decodeFile(path, opts);
		}
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}

	private void save() {
		Intent intent = getIntent();
		Uri output = intent.getParcelableExtra("output");
		int outputX = intent.getIntExtra("outputX", 0);
		int outputY = intent.getIntExtra("outputY", 0);
		Rect crop = mCropArea.getCropInBitmap();
		// createBitmap may return the source itself when the rectangle covers all of it, which is
		// why the recycle checks compare against mBitmap.
		Bitmap cropped = Bitmap.createBitmap(mBitmap, crop.left, crop.top, crop.width(),
				crop.height());
		// Output size extras that are 0 or missing keep the crop at its size in bitmap pixels.
		if (outputX > 0 && outputY > 0) {
			Bitmap scaled = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
			// createScaledBitmap may hand back its input when the size already matches. The
			// intermediate crop is freed only if it is neither the result nor the shared source.
			if (scaled != cropped && cropped != mBitmap) {
				cropped.recycle();
			}
			cropped = scaled;
		}
		try {
			FileOutputStream out = new FileOutputStream(output.getPath());
			try {
				cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			Intent data = new Intent();
			data.putExtra("image_crop_path", output.getPath());
			setResult(RESULT_OK, data);
		} catch (IOException e) {
			MyLog.e(TAG, "save", e);
			Toast.makeText(this, R.string.error_crop, Toast.LENGTH_SHORT).show();
		} finally {
			// The written copy is freed whether or not writing worked, but never the shared
			// source, which onDestroy still recycles.
			if (cropped != mBitmap) {
				cropped.recycle();
			}
		}
		// Runs on both paths. After a failed write no result was set, so the caller gets the
		// default canceled result.
		finish();
	}

	/**
	 * The picture fitted into the view, the parts outside the crop window dimmed.
	 */
	static class CropArea extends View {

		private final Bitmap mSource;
		private final float mAspect;
		private final RectF mImage = new RectF();
		private final RectF mCrop = new RectF();
		private final Paint mDim = new Paint();
		private final Paint mBorder = new Paint();
		private float mLastX, mLastY;

		CropArea(Context context, Bitmap source, int aspectX, int aspectY) {
			super(context);
			mSource = source;
			// Width over height of the window. A zero or negative part falls back to a square.
			mAspect = aspectY > 0 && aspectX > 0 ? (float) aspectX / aspectY : 1f;
			mDim.setColor(0x99000000);
			mBorder.setColor(Color.WHITE);
			mBorder.setStyle(Paint.Style.STROKE);
			mBorder.setStrokeWidth(3);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Uses the smaller of the two ratios, so the whole picture fits inside the view and is
			// centred with bars on the spare sides.
			float scale = Math.min((float) w / mSource.getWidth(), (float) h / mSource.getHeight());
			float iw = mSource.getWidth() * scale;
			float ih = mSource.getHeight() * scale;
			mImage.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
			// Picks the largest window of the given shape that fits the picture. For example, a
			// 600x400 picture area with aspect 1 gives cw = min(600, 400) = 400 and ch = 400.
			float cw = Math.min(iw, ih * mAspect);
			float ch = cw / mAspect;
			mCrop.set(mImage.centerX() - cw / 2, mImage.centerY() - ch / 2,
					mImage.centerX() + cw / 2, mImage.centerY() + ch / 2);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(mSource, null, mImage, null);
			// Draws four bands around the window. The top and bottom bands span the full width,
			// and the left and right bands only the window's height, so no area is dimmed twice.
			canvas.drawRect(mImage.left, mImage.top, mImage.right, mCrop.top, mDim);
			canvas.drawRect(mImage.left, mCrop.bottom, mImage.right, mImage.bottom, mDim);
			canvas.drawRect(mImage.left, mCrop.top, mCrop.left, mCrop.bottom, mDim);
			canvas.drawRect(mCrop.right, mCrop.top, mImage.right, mCrop.bottom, mDim);
			canvas.drawRect(mCrop, mBorder);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				float dx = event.getX() - mLastX;
				float dy = event.getY() - mLastY;
				// Clamps the step so the window stays inside the picture. dx can go no further
				// left than mImage.left - mCrop.left (zero or negative) and no further right than
				// mImage.right - mCrop.right.
				dx = Math.max(mImage.left - mCrop.left, Math.min(mImage.right - mCrop.right, dx));
				dy = Math.max(mImage.top - mCrop.top, Math.min(mImage.bottom - mCrop.bottom, dy));
				mCrop.offset(dx, dy);
				invalidate();
			}
			// The position is stored on every event, DOWN included, so the first MOVE measures
			// from where the finger landed.
			mLastX = event.getX();
			mLastY = event.getY();
			return true;
		}

		/**
		 * The crop window in the picture's own pixels.
		 */
		Rect getCropInBitmap() {
			// Screen-to-bitmap factor, used for both axes because the picture was scaled evenly.
			// For example, a 750 px wide bitmap shown 375 px wide gives 2.
			float scale = mSource.getWidth() / mImage.width();
			int left = Math.max(0, Math.round((mCrop.left - mImage.left) * scale));
			int top = Math.max(0, Math.round((mCrop.top - mImage.top) * scale));
			int right = Math.min(mSource.getWidth(), Math.round((mCrop.right - mImage.left) * scale));
			int bottom = Math.min(mSource.getHeight(),
					Math.round((mCrop.bottom - mImage.top) * scale));
			// The rectangle is clamped to the bitmap and kept at least 1 px on each side, since
			// createBitmap rejects an empty size.
			return new Rect(left, top, Math.max(right, left + 1), Math.max(bottom, top + 1));
		}
	}
}
