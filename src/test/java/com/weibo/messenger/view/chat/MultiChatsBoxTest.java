/*
 * The test registers a receiver that keeps only ActionType 55 intents and opens the database
 * through a service that is never created. It starts MultiChatsBox with the extras of a group
 * thread and clicks send. It then polls until both the sent intent and the stored row are visible,
 * and checks the category, the target and the text.
 */
package com.weibo.messenger.view.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.weibo.messenger.R;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.view.MultiChatsBox;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A multi-person chat opened from the thread list sends a text as UI action 55 of category 1
 * and shows it once stored.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiChatsBoxTest {

	/**
	 * Set only for ActionType 55, so other actions the screen sends under the same action name
	 * leave it null.
	 */
	private Intent mSend;

	@Test
	public void textGoesToTheChatAsCategoryOne() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getIntExtra("ActionType", -1) == 55) {
					mSend = intent;
				}
			}
		}, new IntentFilter("weiyouUserLogInAndOut"));
		// Built without create(): only the database the chat screen reads and writes is needed.
		WeiyouService service = Robolectric.buildService(WeiyouService.class).get();
		service.openDatabaseAndTable();
		// what the running service marks; the chat screens wait for it
		app.getSharedPreferences("PerfRunningInfo", 0).edit().putBoolean("Active", true).commit();

		Intent open = new Intent(app, MultiChatsBox.class);
		open.putExtra("name", "Friends");
		open.putExtra("phoneno", "3001");
		open.putExtra("isSearchStatus", false);
		open.putExtra("IsOnLine", true);
		MultiChatsBox box = Robolectric.buildActivity(MultiChatsBox.class, open).setup().get();

		((EditText) box.findViewById(R.id.et_send)).setText("hi all");
		box.findViewById(R.id.bt_send).performClick();

		// At most 100 rounds. Each round sleeps 50 ms of real time for the background threads,
		// then runs main-looper work due within the next 100 ms. The loop stops once both the
		// intent and a stored body are present.
		for (int i = 0; i < 100 && (mSend == null || lastBody(box.mCursor) == null); i++) {
			// the message is stored and reloaded on background threads
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertNotNull(mSend);
		assertEquals(1, mSend.getIntExtra("ThreadCategory", -1));
		// par2 is the chat id passed as phoneno, par3 the typed text.
		assertEquals("3001", mSend.getStringExtra("par2"));
		assertEquals("hi all", mSend.getStringExtra("par3"));
		assertEquals("hi all", lastBody(box.mCursor));
	}

	/**
	 * Returns the body of the cursor's last row, or null while the cursor is absent or empty,
	 * which keeps the polling loop going.
	 */
	private static String lastBody(Cursor cur) {
		if (cur == null || !cur.moveToLast()) {
			return null;
		}
		return cur.getString(cur.getColumnIndex("body"));
	}
}
