/*
 * Puts a GridView in the pull-up frame and answers when the grid stands at its last item.
 */
package com.weibo.messenger.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that is pulled up from its last row to load the next page, until
 * setFlagReadyForPullUp(false) says that there is none.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	private boolean mReadyForPullUp = true;

	public PullToRefreshGridView(Context c, AttributeSet a) {
		super(c, a);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		return new GridView(context, attrs);
	}

	/** Whether pulling up may still load more. */
	public void setFlagReadyForPullUp(boolean ready) {
		mReadyForPullUp = ready;
	}

	@Override
	protected boolean isReadyForPullUp() {
		GridView grid = getRefreshableView();
		if (!mReadyForPullUp || grid.getAdapter() == null) {
			return false;
		}
		int count = grid.getAdapter().getCount();
		// Ready when the adapter is empty, or when the last item is visible and its row ends
		// within the grid. With no adapter, or with the flag cleared, it is never ready.
		return count == 0 || (grid.getLastVisiblePosition() == count - 1
				&& grid.getChildAt(grid.getChildCount() - 1).getBottom() <= grid.getHeight());
	}
}
