/*
 * Stacks the subclass's view above a footer in a vertical layout and turns an upward drag at the
 * view's end into a refresh. The subclass answers isReadyForPullUp. When it is ready, an upward
 * move past the touch slop is intercepted, the footer shows, and its text switches to release once
 * the pull passes the footer's height. On a release beyond that height, the footer shows progress
 * and the listener is called. After that, touches go straight to the children until
 * onRefreshComplete.
 */
package com.weibo.messenger.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weibo.messenger.R;

/**
 * A view that is pulled up from its end to load more. It holds the refreshable view, made by the
 * subclass, above a footer that tells the user to pull, to release, and that it is loading.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Called when the user has pulled far enough and let go. */
	public interface OnRefreshListener {
		void onRefresh();
	}

	private final T mRefreshableView;
	private final View mFooter;
	private final TextView mFooterText;
	private final View mFooterProgress;
	private final int mTouchSlop;
	private OnRefreshListener mOnRefreshListener;
	private float mDownY;
	private float mPull;
	private boolean mRefreshing = false;

	public PullToRefreshBase(Context c, AttributeSet a) {
		super(c, a);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(c).getScaledTouchSlop();
		// Called from this constructor before the subclass's own fields are set, so the subclass
		// must build the view from its arguments alone.
		mRefreshableView = createRefreshableView(c, a);
		// A height of 0 with a weight of 1 gives the view all the space the footer leaves.
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		// The footer reuses the pull-to-refresh header layout and its ids.
		mFooter = LayoutInflater.from(c).inflate(R.layout.pull_to_refresh_header, this, false);
		mFooterText = (TextView) mFooter.findViewById(R.id.pull_to_refresh_text);
		mFooterProgress = mFooter.findViewById(R.id.pull_to_refresh_progress);
		mFooter.setVisibility(View.GONE);
		addView(mFooter);
	}

	/** Makes the view that is scrolled and refreshed. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the refreshable view shows its last row, so a pull up means loading more. */
	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/** Ends the loading that the listener started. */
	public void onRefreshComplete() {
		mRefreshing = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooter.setVisibility(View.GONE);
	}

	private int footerHeight() {
		// The layout skips a GONE footer, so its height is measured here on first use.
		if (mFooter.getMeasuredHeight() == 0) {
			mFooter.measure(MeasureSpec.makeMeasureSpec(Math.max(getWidth(), 1), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		return mFooter.getMeasuredHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			return mDownY - ev.getY() > mTouchSlop && isReadyForPullUp();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			// The upward distance, at half the finger's speed. The content itself is not moved;
			// only the footer's text and visibility change.
			mPull = Math.max(0, (mDownY - ev.getY()) / 2);
			mFooter.setVisibility(View.VISIBLE);
			mFooterText.setText(mPull > footerHeight() ? R.string.pull_to_refresh_release_label
					: R.string.pull_to_refresh_pull_label);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPull > footerHeight()) {
				mRefreshing = true;
				mFooterText.setText(R.string.pull_to_refresh_refreshing_label);
				mFooterProgress.setVisibility(View.VISIBLE);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				}
			} else {
				mFooter.setVisibility(View.GONE);
			}
			mPull = 0;
			return true;
		}
		return false;
	}
}
