/*
 * Places a header above a list in a frame and moves the list down by setting the translation of
 * every other child. A downward drag past the touch slop while the list is at its top is
 * intercepted. The list then follows at half the finger's speed, and a pull beyond the header's
 * height calls update() on release. While mUpdating is set, every touch passes to the children, so
 * endUpdate must be called once the handle's work is done.
 */
package com.weibo.messenger.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weibo.messenger.R;

/**
 * Holds a list under a pull-to-refresh header. Pulling the list down from its top past the
 * header's height, or calling update(), shows the header with the title text and calls the
 * UpdateHandle; endUpdate hides it again and shows the time of the update.
 */
public class PullDownView extends FrameLayout {

	/** Called when the user asks for an update. */
	public interface UpdateHandle {
		void onUpdate();
	}

	private final View mHeader;
	private final TextView mHeaderText;
	private final TextView mHeaderDate;
	private final View mHeaderProgress;
	private final int mTouchSlop;
	private UpdateHandle mUpdateHandle;
	private String mTitleText;
	private float mDownY;
	private float mPull;
	private boolean mUpdating = false;

	public PullDownView(Context c, AttributeSet a) {
		super(c, a);
		mTouchSlop = ViewConfiguration.get(c).getScaledTouchSlop();
		// Inflated with this as parent but not attached, so the header gets frame layout params.
		// addView then adds it as the first child, drawn beneath the others.
		mHeader = LayoutInflater.from(c).inflate(R.layout.pull_to_refresh_header, this, false);
		mHeaderText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		mHeaderDate = (TextView) mHeader.findViewById(R.id.pull_to_refresh_date);
		mHeaderProgress = mHeader.findViewById(R.id.pull_to_refresh_progress);
		mHeader.setVisibility(View.GONE);
		addView(mHeader);
		mTitleText = c.getString(R.string.pull_to_refresh_refreshing_label);
	}

	public void setUpdateHandle(UpdateHandle handle) {
		mUpdateHandle = handle;
	}

	/** The text the header shows while an update runs. */
	public void setTitleText(String text) {
		mTitleText = text;
	}

	/** The time of the last update, shown under the header's text. */
	public void setUpdateDate(String date) {
		mHeaderDate.setText(date);
	}

	/** Shows the header as updating and asks the handle for the update. */
	public void update() {
		mUpdating = true;
		mHeader.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderText.setText(mTitleText);
		moveContent(headerHeight());
		if (mUpdateHandle != null) {
			mUpdateHandle.onUpdate();
		}
	}

	/** Ends the running update: the header goes and shows the given time next time. */
	public void endUpdate(String date) {
		mUpdating = false;
		mHeaderProgress.setVisibility(View.GONE);
		mHeader.setVisibility(View.GONE);
		mHeaderDate.setText(date);
		moveContent(0);
	}

	private int headerHeight() {
		// The frame does not measure a GONE header, so its height is measured here on first use,
		// with its width capped at the view's.
		if (mHeader.getMeasuredHeight() == 0) {
			mHeader.measure(MeasureSpec.makeMeasureSpec(Math.max(getWidth(), 1), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		return mHeader.getMeasuredHeight();
	}

	/** Moves every child but the header down by the given distance. */
	private void moveContent(float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != mHeader) {
				child.setTranslationY(y);
			}
		}
	}

	/** Whether the list shows its first row at its top, so a pull down means a refresh. */
	private boolean isContentAtTop() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof AbsListView) {
				AbsListView list = (AbsListView) child;
				// Only the first AbsListView child counts. An empty list, or no list at all,
				// counts as at the top.
				return list.getChildCount() == 0 || (list.getFirstVisiblePosition() == 0
						&& list.getChildAt(0).getTop() >= list.getPaddingTop());
			}
		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mUpdating) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Only a downward move past the slop is taken from the list. An upward move, or a list
			// scrolled away from its top, stays with the list.
			return ev.getY() - mDownY > mTouchSlop && isContentAtTop();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mUpdating) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			// Returning true on the down keeps the later moves coming here when no child took the
			// touch.
			return true;
		case MotionEvent.ACTION_MOVE:
			// The list follows the finger at half its speed.
			mPull = Math.max(0, (ev.getY() - mDownY) / 2);
			mHeader.setVisibility(View.VISIBLE);
			mHeaderText.setText(mPull > headerHeight() ? R.string.pull_to_refresh_release_label
					: R.string.pull_to_refresh_pull_label);
			moveContent(mPull);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPull > headerHeight()) {
				update();
			} else {
				mHeader.setVisibility(View.GONE);
				moveContent(0);
			}
			mPull = 0;
			return true;
		}
		return false;
	}
}
