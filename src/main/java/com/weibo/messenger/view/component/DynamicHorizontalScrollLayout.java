/*
 * Lays its children side by side, each measured to the layout's width, and shows one page at a
 * time through the scroll position. Once onInterceptTouchEvent has seen a sideways move past the
 * touch slop, touches move the pages directly through scrollBy. On release, the fling speed or the
 * nearest page picks the target, and snapToScreen starts a Scroller whose steps computeScroll
 * applies on each redraw. mCurrentScreen is the page shown or being scrolled to, and the listener
 * hears of each snap.
 */
package com.weibo.messenger.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages laid side by side, each as wide as this layout, swiped sideways one page at a time. The
 * emoticon and function panels of the chat screens are built from it.
 */
public class DynamicHorizontalScrollLayout extends ViewGroup {

	/** Told the page shown after each page change. */
	public interface PageListener {
		void page(int page);
	}

	/** A fling faster than this (pixels per second) turns the page whatever its distance. */
	private static final int SNAP_VELOCITY = 600;

	/** The page shown now. */
	public int mCurrentScreen = 0;

	private final Scroller mScroller;
	private final int mTouchSlop;
	private VelocityTracker mVelocityTracker;
	private float mLastMotionX;
	private boolean mDragging = false;
	/** Whether the first and last page may be dragged past their edge. */
	private boolean mOutBoundary = true;
	private PageListener mPageListener;

	public DynamicHorizontalScrollLayout(Context c, AttributeSet a) {
		super(c, a);
		mScroller = new Scroller(c);
		mTouchSlop = ViewConfiguration.get(c).getScaledTouchSlop();
	}

	public void setOutBoundary(boolean outBoundary) {
		mOutBoundary = outBoundary;
	}

	public void setPageListener(PageListener listener) {
		mPageListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec)));
		}
		// Keeps the current page in view after each measure, so a change of width doesn't leave
		// the layout between pages.
		scrollTo(mCurrentScreen * width, 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int width = child.getMeasuredWidth();
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
	}

	/** Scrolls to the given page, kept within the pages there are, and tells the listener. */
	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The animation lasts one millisecond per pixel moved, for example 480 ms for a 480 px
		// page.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		mCurrentScreen = whichScreen;
		invalidate();
		if (mPageListener != null) {
			mPageListener.page(whichScreen);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch that lands while a snap is still running is taken at once, so the user can
			// catch the moving pages.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a sideways move larger than the touch slop takes the gesture away from the
			// children. Smaller moves stay with them.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
				mLastMotionX = ev.getX();
			}
			break;
		default:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			int target = getScrollX() + deltaX;
			int max = (getChildCount() - 1) * getWidth();
			// With mOutBoundary off, a step that would pass the first or last page is dropped
			// whole, not shortened.
			if (mOutBoundary || (target >= 0 && target <= max)) {
				scrollBy(deltaX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// A positive velocity is a finger moving right, which shows the previous page. The
			// page checks keep the target within range.
			if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
				snapToScreen(mCurrentScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
				snapToScreen(mCurrentScreen + 1);
			} else {
				// Without a fast fling, the nearest page wins: a width of 480 and a scrollX of 700
				// give (700 + 240) / 480 = 1. Math.max keeps the division from being by zero
				// before the first layout.
				int width = Math.max(getWidth(), 1);
				snapToScreen((getScrollX() + width / 2) / width);
			}
			// The tracker lives for one gesture and is obtained again on the next touch.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}
}
