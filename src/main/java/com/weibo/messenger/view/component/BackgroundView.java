/*
 * Draws a bitmap so that it fills the whole view, after cropping it to the aspect ratio of the
 * size given by SetView, or of the view itself when no size was given. Nothing is drawn while the
 * bitmap is null or recycled.
 */
package com.weibo.messenger.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the chat background: the chosen bitmap, cut to the proportions of the screen and
 * stretched over the whole view.
 */
public class BackgroundView extends View {

	private Bitmap mBitmap;
	private int mViewHeight;
	private int mViewWidth;

	public BackgroundView(Context c, AttributeSet a) {
		super(c, a);
	}

	/** The size of the screen that the background stands for. */
	public void SetView(int height, int width) {
		// Height comes first here. A zero or negative value makes onDraw use the view's own height
		// or width instead.
		mViewHeight = height;
		mViewWidth = width;
	}

	public void SetBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null || mBitmap.isRecycled()) {
			return;
		}
		int width = mViewWidth > 0 ? mViewWidth : getWidth();
		int height = mViewHeight > 0 ? mViewHeight : getHeight();
		// The part of the bitmap with the screen's proportions, centred.
		Rect src = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		if (width > 0 && height > 0) {
			float ratio = (float) width / height;
			// Example: a 480x800 target gives a ratio of 0.6. A 1000x1000 bitmap (ratio 1) is
			// wider than that, so w is 600 and columns 200 to 800 are kept.
			if ((float) mBitmap.getWidth() / mBitmap.getHeight() > ratio) {
				int w = (int) (mBitmap.getHeight() * ratio);
				src.left = (mBitmap.getWidth() - w) / 2;
				src.right = src.left + w;
			} else {
				int h = (int) (mBitmap.getWidth() / ratio);
				src.top = (mBitmap.getHeight() - h) / 2;
				src.bottom = src.top + h;
			}
		}
		canvas.drawBitmap(mBitmap, src, new Rect(0, 0, getWidth(), getHeight()), null);
	}
}
