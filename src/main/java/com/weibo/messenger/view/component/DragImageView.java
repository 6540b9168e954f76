/*
 * Shows a picture through an image matrix that two-finger pinches scale and one-finger moves
 * translate. The ScaleGestureDetector sees every touch event first and calls zoomTo, which scales
 * about the pinch focus. onTouchEvent then keeps the last finger position in mLastX/mLastY and
 * translates by the difference. setImageHeight resets the matrix, so it goes with each new
 * picture, and the image sizes decide whether a drag is allowed.
 */
package com.weibo.messenger.view.component;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture is zoomed with two fingers and dragged with one.
 */
public class DragImageView extends ImageView {

	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private int mImageWidth;
	private int mImageHeight;
	private float mLastX;
	private float mLastY;

	public DragImageView(Context c, AttributeSet a) {
		super(c, a);
		// The MATRIX scale type makes the view draw the picture with the matrix given to
		// setImageMatrix.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(c,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoomTo(detector.getScaleFactor(), (int) detector.getFocusX(),
								(int) detector.getFocusY());
						return true;
					}
				});
	}

	/** The height of the picture shown, in pixels. */
	public void setImageHeight(int height) {
		mImageHeight = height;
		mMatrix.reset();
		setImageMatrix(mMatrix);
	}

	/** The width of the picture shown, in pixels. */
	public void setImageWidth(int width) {
		mImageWidth = width;
	}

	/** Scales the picture by the given factor around the given point. */
	public void zoomTo(float scale, int centerX, int centerY) {
		mMatrix.postScale(scale, scale, centerX, centerY);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		// When one of two fingers lifts, the drag restarts from the finger that stays, so the
		// picture doesn't jump by the gap between the fingers.
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
				&& event.getPointerCount() == 2) {
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(remaining);
			mLastY = event.getY(remaining);
		}
		if (event.getPointerCount() == 1) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// A picture that fits the view is not dragged.
				float[] values = new float[9];
				mMatrix.getValues(values);
				// The matrix scale times the picture size is the shown size. For example, a 400 px
				// wide picture at scale 2 is 800 px wide, so in a 480 px view it may be dragged.
				if (mImageWidth * values[Matrix.MSCALE_X] > getWidth()
						|| mImageHeight * values[Matrix.MSCALE_Y] > getHeight()) {
					mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
					setImageMatrix(mMatrix);
				}
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			}
		}
		return true;
	}
}
