/*
 * Feeds a view's touches to a GestureDetector and turns a fast rightward fling into the activity's
 * onBackPressed. The touch listener always returns false, so the view still handles every event
 * itself.
 */
package com.weibo.messenger.view.component;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The chat screen's swipe: a fast fling to the right, mostly sideways, goes back as the back key
 * does. Other touches go on to the view as usual.
 */
public class MyGestureControl {

	/** A fling slower than this (pixels per second) is not a swipe. */
	private static final int SWIPE_VELOCITY = 800;

	private final GestureDetector mGestureDetector;

	public MyGestureControl(final Context context) {
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Example: a fling 200 px right and 60 px down passes, since 200 > 2 * 60. When e1
				// is null, the fling is ignored.
				if (e1 != null && velocityX > SWIPE_VELOCITY
						&& Math.abs(e2.getX() - e1.getX()) > 2 * Math.abs(e2.getY() - e1.getY())
						&& context instanceof Activity) {
					((Activity) context).onBackPressed();
					return true;
				}
				return false;
			}
		});
	}

	public View.OnTouchListener getMyOnTouchListener() {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return false;
			}
		};
	}
}
