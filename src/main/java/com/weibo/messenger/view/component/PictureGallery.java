/*
 * Extends Gallery only to pass each single tap to the handle set with setIsc, before the Gallery
 * handles the tap as usual.
 */
package com.weibo.messenger.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The picture gallery: a Gallery that also tells its handle of each single tap.
 */
@SuppressWarnings("deprecation")
public class PictureGallery extends Gallery {

	/** Told of a single tap on the gallery. */
	public interface ISingleClickHandle {
		void singleClick();
	}

	private ISingleClickHandle mIsc;

	public PictureGallery(Context c, AttributeSet a) {
		super(c, a);
	}

	public void setIsc(ISingleClickHandle isc) {
		mIsc = isc;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// With no handle set, the tap goes to the Gallery alone.
		if (mIsc != null) {
			mIsc.singleClick();
		}
		return super.onSingleTapUp(e);
	}
}
