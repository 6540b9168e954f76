/*
 * Three tests each build one gesture widget, in code or from a layout, and make it the content of
 * a single plain Activity. Each feeds the widget a synthetic drag through swipe. The callbacks
 * they register append to mCalls, whose string form is then compared. show attaches and lays the
 * view out before any touch. swipe sends one down, four moves and one up over 50 ms.
 */
package com.weibo.messenger.view.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.weibo.messenger.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The swipe and pull gestures that the chat panels and the list screens rest on: a swipe turns
 * the page and says so, a pull down from the top of a list calls its update handle, and a pull up
 * from the last row of a grid loads more until there is no more.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own activity and an empty
	 * mCalls.
	 */
	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> mCalls = new ArrayList<String>();

	@Test
	public void swipeLeftTurnsToTheNextPageAndSaysSo() {
		DynamicHorizontalScrollLayout pages = new DynamicHorizontalScrollLayout(mActivity, null);
		for (int i = 0; i < 3; i++) {
			pages.addView(new View(mActivity));
		}
		// The listener receives the new page number: from page 0 of three, one swipe left should
		// report 1.
		pages.setPageListener(page -> mCalls.add("page " + page));
		show(pages);

		// From x 250 to x 50 at a constant height: a 200 px drag to the left in 50 px steps.
		swipe(pages, 250, 50, 50, 50);

		assertEquals("[page 1]", mCalls.toString());
		assertEquals(1, pages.mCurrentScreen);
	}

	@Test
	public void pullDownFromTheTopUpdatesAndEndUpdateHidesTheHeader() {
		PullDownView pull = new PullDownView(mActivity, null);
		ListView list = new ListView(mActivity);
		list.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c" }));
		pull.addView(list);
		pull.setUpdateHandle(() -> mCalls.add("update"));
		show(pull);

		// From y 20 to y 420 at x 100, 100 px per move, with the list still at its first row.
		swipe(pull, 100, 20, 100, 420);
		assertEquals("[update]", mCalls.toString());
		assertTrue(pull.findViewById(R.id.pull_to_refresh_text).isShown());

		// After the update the header text must no longer be shown.
		pull.endUpdate("12:00");
		assertFalse(pull.findViewById(R.id.pull_to_refresh_text).isShown());
		// A translation of 0 shows that endUpdate also moved the list back into place.
		assertEquals(0f, list.getTranslationY(), 0f);
	}

	@Test
	public void pullUpFromTheLastRowLoadsMoreUntilThereIsNoMore() {
		PullToRefreshGridView grid = (PullToRefreshGridView) mActivity.getLayoutInflater()
				.inflate(R.layout.gridview_groupmembers_pulluprefresh, null);
		grid.getRefreshableView().setAdapter(new ArrayAdapter<String>(mActivity,
				android.R.layout.simple_list_item_1, new String[] { "a", "b", "c", "d", "e" }));
		grid.setOnRefreshListener(() -> mCalls.add("refresh"));
		show(grid);

		// From y 450 to y 50, a 400 px drag upward over a grid whose five rows fit on screen.
		swipe(grid, 100, 450, 100, 50);
		assertEquals("[refresh]", mCalls.toString());

		grid.onRefreshComplete();
		// With the refresh finished and pull-up turned off, the same drag must call nothing, so
		// mCalls keeps its single entry.
		grid.setFlagReadyForPullUp(false);
		swipe(grid, 100, 450, 100, 50);
		assertEquals("[refresh]", mCalls.toString());
	}

	private void show(View view) {
		mActivity.setContentView(view);
		// Idled after setContentView so layout has run and the views have sizes before touches are
		// dispatched.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A quick drag in four steps, as a finger makes it. */
	private static void swipe(View view, float fromX, float fromY, float toX, float toY) {
		// All events share the down time t. The moves are stamped t+10 to t+40 and the up t+50, so
		// the whole drag lasts 50 ms.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int i = 1; i <= 4; i++) {
			// Move i puts the pointer i quarters of the way along. For example, from x 250 to x 50
			// the moves land at 200, 150, 100 and 50.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, toY, 0));
	}
}
