/*
 * Signs the app in once through AppRun and checks that it ends up online on the conversations tab.
 * start() gives the TabMainFrame, signIn enters the credentials taken from system properties
 * (defaults apply when they are unset), and pump waits for ThreadsView to become the tab in front.
 * The finally block calls stop() even when an assertion fails, so the run is always shut down.
 */
package com.weibo.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.view.ShadowLocalActivityManager;
import com.weibo.messenger.view.ShadowReceiverContext;
import com.weibo.messenger.view.TabMainFrame;
import com.weibo.messenger.view.ThreadsView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app from SplashView's launcher intent against the stand-in server, signed in
 * with the account given as -Daccount and -Dpassword, until the thread list shows online. The
 * app's log and a screenshot of each screen it reaches go to target/app-run/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowReceiverContext.class, ShadowLocalActivityManager.class })
public class AppStartTest {

	@Test
	public void signsInFromTheStartAndShowsTheThreadListOnline() throws Exception {
		AppRun run = new AppRun(new File("target/app-run"));
		try {
			TabMainFrame frame = run.start();
			run.signIn(frame, System.getProperty("account", "tester"),
					System.getProperty("password", "secret"));
			// ThreadsView being the current tab activity is the sign that sign-in completed, and
			// all three assertions below are read only after this wait.
			run.pump(() -> frame.getLocalActivityManager().getCurrentActivity() instanceof ThreadsView);
			run.shot();

			// The online flag, the hidden sign-in panel and the front tab together show that the
			// app reached the thread list while online.
			assertTrue(WeiyouService.isOnline());
			assertEquals(View.GONE, frame.findViewById(R.id.rl_login).getVisibility());
			assertTrue(frame.getLocalActivityManager().getCurrentActivity() instanceof ThreadsView);
		} finally {
			run.stop();
		}
	}
}
