/*
 * Runs ThreadsView under Robolectric without any sign-in to check two lifecycle cases: the list
 * adapter built by a later refresh once the database has opened after the screen resumed, and the
 * timer thread started by a login failure ending when the screen is destroyed.
 */
package com.weibo.messenger.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import com.weibo.messenger.R;
import com.weibo.messenger.service.WeiyouService;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ThreadsViewTest {

	/**
	 * The conversations screen resumed while the service was still opening its database builds
	 * no list; the refresh that follows builds it instead of failing on the missing adapter.
	 */
	@Test
	public void aRefreshBuildsTheListThatTheResumeCouldNotBuild() {
		// WeiyouService.nm is static, and no service has been created in this test, so it is
		// filled in before the screen is built.
		WeiyouService.nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		ThreadsView threads = Robolectric.buildActivity(ThreadsView.class).setup().get();
		ListView list = (ListView) threads.findViewById(R.id.lv_content);
		// No database is open yet, so the resume leaves the list without an adapter.
		assertNull(list.getAdapter());

		WeiyouService service = Robolectric.buildService(WeiyouService.class).get();
		service.mCoordinate = service.getSharedPreferences("PerfCoordinate", Context.MODE_PRIVATE);
		// The database is opened only now, after the screen has already resumed.
		service.openDatabaseAndTable();
		// The screen is marked active in PerfRunningInfo before the refresh that has to build the
		// adapter.
		threads.getSharedPreferences("PerfRunningInfo", 0).edit().putBoolean("Active", true).commit();
		threads.notifyAdapterDataChanged();
		assertNotNull(list.getAdapter());
		// Closes the database that this test opened.
		service.getAllTables().closeDataBase();
	}

	/** A login failure starts the offline banner's delay timer; closing the list stops its thread. */
	@Test
	public void closingTheListStopsTheOfflineBannerTimer() throws Exception {
		WeiyouService.nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		ActivityController<ThreadsView> controller = Robolectric.buildActivity(ThreadsView.class).setup();
		// The set of threads taken before loginFail is removed from the one taken after, leaving
		// the threads that loginFail started.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		controller.get().loginFail();
		Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
		timers.removeAll(before);
		assertFalse(timers.isEmpty());
		controller.destroy();
		// Each new thread gets up to five seconds after destroy to end, and it must no longer be
		// alive.
		for (Thread timer : timers) {
			timer.join(5000);
			assertFalse(timer.isAlive());
		}
	}
}
