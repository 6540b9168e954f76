/*
 * Passes each size change of this RelativeLayout to the listener, if one is set, after the usual
 * handling.
 */
package com.weibo.messenger.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that reports each change of its size, e.g. when the soft keyboard opens.
 */
public class ResizedRelativeLayout extends RelativeLayout {

	/** Told of the new and the old size. */
	public interface OnResizeListener {
		void OnResize(int w, int h, int oldw, int oldh);
	}

	private OnResizeListener mOnResizeListener;

	public ResizedRelativeLayout(Context c, AttributeSet a) {
		super(c, a);
	}

	public void setOnResizeListener(OnResizeListener listener) {
		mOnResizeListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout also counts as a change, from 0 by 0 to the first size.
		if (mOnResizeListener != null) {
			mOnResizeListener.OnResize(w, h, oldw, oldh);
		}
	}
}
