/*
 * Decodes a stream into a Movie, and when that yields no usable frames, decodes the same source
 * again as a still bitmap. onDraw picks the frame from the time since the first draw, scales it to
 * the view, and asks for another draw after FRAME_DELAY, so a movie keeps redrawing while it is
 * set. setShowDimension fixes the measured size; without it, the usual View measuring applies.
 */
package com.weibo.messenger.view.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.weibo.messenger.error.log.MyLog;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a GIF from a resource or a file with the platform's decoder, scaled to the size given
 * by setShowDimension. A picture the decoder can't animate is shown still.
 */
@SuppressWarnings("deprecation")
public class GifView extends View {

	private static final String TAG = "GifView";

	/** Time between two frames, in milliseconds. */
	private static final int FRAME_DELAY = 100;

	private Movie mMovie;
	private Bitmap mBitmap;
	private long mMovieStart;
	private int mShowWidth;
	private int mShowHeight;

	public GifView(Context c, AttributeSet a) {
		super(c, a);
	}

	public void setGifResourceID(int resId) {
		load(getResources().openRawResource(resId));
		// After loading, at most one of mMovie and mBitmap is set.
		mBitmap = mMovie == null ? BitmapFactory.decodeResource(getResources(), resId) : null;
	}

	public void setGifPath(String path) {
		try {
			load(new BufferedInputStream(new FileInputStream(path)));
			mBitmap = mMovie == null ? BitmapFactory.decodeFile(path) : null;
		} catch (IOException e) {
			MyLog.e(TAG, "setGifPath " + path, e);
		}
	}

	/** The size the picture is shown at, in pixels. */
	public void setShowDimension(int width, int height) {
		mShowWidth = width;
		mShowHeight = height;
		requestLayout();
	}

	private void load(InputStream in) {
		mMovie = Movie.decodeStream(in);
		// A movie that decodes with no width is dropped, so the still fallback is used.
		if (mMovie != null && mMovie.width() <= 0) {
			mMovie = null;
		}
		// Zero makes the next draw start playback from the first frame.
		mMovieStart = 0;
		try {
			in.close();
		} catch (IOException e) {
			MyLog.e(TAG, "load", e);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mShowWidth > 0 && mShowHeight > 0) {
			setMeasuredDimension(mShowWidth, mShowHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMovie != null) {
			long now = SystemClock.uptimeMillis();
			if (mMovieStart == 0) {
				mMovieStart = now;
			}
			// A duration of 0 would make the modulo divide by zero, so 1000 ms is used instead.
			// Example: 2500 ms after the start, a 1000 ms movie shows time 500.
			int duration = mMovie.duration() > 0 ? mMovie.duration() : 1000;
			mMovie.setTime((int) ((now - mMovieStart) % duration));
			canvas.save();
			canvas.scale((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
			mMovie.draw(canvas, 0, 0);
			canvas.restore();
			postInvalidateDelayed(FRAME_DELAY);
		} else if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
		}
	}
}
