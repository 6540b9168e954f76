/*
 * A single Robolectric test drives sign-in end to end. A receiver on the application keeps the
 * last intent sent under the weiyouUserLogInAndOut action, and a service is built and given time
 * to come up. The main frame then starts in state 13 and its form is filled and submitted. The
 * test checks the captured intent, broadcasts the online status itself, and checks which views and
 * child activity the frame switches to. mLogin is the only state the receiver and the assertions
 * share.
 */
package com.weibo.messenger.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.weibo.messenger.R;
import com.weibo.messenger.service.WeiyouService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Signing in from the main frame's form: the account and password go out as UI action 3, and
 * when the service reports the user online the frame shows the conversations tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowReceiverContext.class, ShadowLocalActivityManager.class })
public class TabMainFrameTest {

	// Set by the receiver and replaced by each later intent; it stays null if the click sends
	// nothing, which the assertNotNull then reports.
	private Intent mLogin;

	@Test
	public void loginFromTheFormThenOnlineShowsTheThreadList() throws Exception {
		// Each activity its own base context, as on a device (see ShadowReceiverContext).
		System.setProperty("robolectric.createActivityContexts", "true");
		Application app = RuntimeEnvironment.getApplication();
		// Registered before the service and the frame start, so no intent they send is missed.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mLogin = intent;
			}
		}, new IntentFilter("weiyouUserLogInAndOut"));
		// The running service, its hosts on this machine where nothing answers; the conversations
		// tab reads the database it opens.
		app.getSharedPreferences("PerfRunningInfo", 0).edit()
				.putString("HostAddr", "127.0.0.1")
				.putString("HostApiAddr", "http://127.0.0.1:9")
				.putString("EntranceUrl", "http://127.0.0.1:9/entrance")
				.commit();
		WeiyouService service = Robolectric.buildService(WeiyouService.class).create().get();
		// Waits for getConnectionController to return non-null for at most 200 rounds, each
		// running queued main-looper work and then sleeping 50 ms, about 10 s in all. The loop
		// ends either way, so a slow start shows up later as a failed assertion rather than here.
		for (int i = 0; i < 200 && service.getConnectionController() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		// State 13 is the start the test expects to show the sign-in form, which it checks as soon
		// as setup returns.
		Intent start = new Intent(app, TabMainFrame.class).putExtra("State", 13);
		TabMainFrame frame = Robolectric.buildActivity(TabMainFrame.class, start).setup().get();
		assertEquals(View.VISIBLE, frame.findViewById(R.id.rl_login).getVisibility());

		((EditText) frame.findViewById(R.id.et_account)).setText("alice");
		((EditText) frame.findViewById(R.id.et_password)).setText("secret");
		frame.findViewById(R.id.bt_login).performClick();
		// Robolectric delivers broadcasts through the main looper, so the receiver runs only once
		// the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(mLogin);
		// par2 carries the account and par1 the password.
		assertEquals(3, mLogin.getIntExtra("ActionType", -1));
		assertEquals("alice", mLogin.getStringExtra("par2"));
		assertEquals("secret", mLogin.getStringExtra("par1"));

		// What UIRefresher.sendStatus2TabView(0) broadcasts after a successful sign-in.
		Intent online = new Intent("weiyouViewRefresh");
		// ParStatus 0 with DataType 2 and ParOnLine true is the combination this test treats as
		// signed in.
		online.putExtra("ParStatus", 0);
		online.putExtra("DataType", 2);
		online.putExtra("ParOnLine", true);
		app.sendBroadcast(online);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.GONE, frame.findViewById(R.id.rl_login).getVisibility());
		assertEquals(View.VISIBLE, frame.findViewById(R.id.rl_tab_frame).getVisibility());
		// The frame hosts its tabs as child activities of its LocalActivityManager, so the tab
		// shown is checked through getCurrentActivity.
		assertTrue(frame.getLocalActivityManager().getCurrentActivity() instanceof ThreadsView);
	}
}
