/*
 * Lets a GestureDetector serve as a view's touch listener by passing it every touch event and
 * returning whether it consumed the event.
 */
package com.weibo.messenger.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class MyGestureTouchListener implements View.OnTouchListener {
	
	private GestureDetector gesDetector = null;

	public MyGestureTouchListener(GestureDetector ges) {
		gesDetector = ges;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// call gesDetector to handle the gesture
		return gesDetector.onTouchEvent(event);
	}

}
