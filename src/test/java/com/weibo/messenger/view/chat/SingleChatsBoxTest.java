/*
 * The test keeps every intent sent under weiyouUserLogInAndOut and opens the database through a
 * service that is never created. It starts SingleChatsBox with a one-to-one thread's extras, types
 * a text and clicks send. It then polls with find until an ActionType 15 intent and a stored row
 * both appear. Last it checks the intent's fields, the row's body and that the input box is empty.
 */
package com.weibo.messenger.view.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import com.weibo.messenger.view.SingleChatsBox;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A one-to-one chat opened as the thread list opens it sends a typed text: the service gets UI
 * action 15 with the stored message's id, the friend and the text, and the list shows the stored
 * message.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleChatsBoxTest {

	/**
	 * Every intent received is kept, so find can pick one out by type afterwards.
	 */
	private final List<Intent> mActions = new ArrayList<Intent>();

	@Test
	public void textGoesToTheFriendAndShowsInTheList() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mActions.add(intent);
			}
		}, new IntentFilter("weiyouUserLogInAndOut"));
		WeiyouService service = Robolectric.buildService(WeiyouService.class).get();
		service.openDatabaseAndTable();
		// what the running service marks; the chat screens wait for it
		app.getSharedPreferences("PerfRunningInfo", 0).edit().putBoolean("Active", true).commit();

		// the extras ThreadsView puts for a one-to-one thread
		Intent open = new Intent(app, SingleChatsBox.class);
		open.putExtra("name", "Bob");
		open.putExtra("remark", "");
		open.putExtra("phoneno", "1002");
		open.putExtra("FavoritesId", 7L);
		open.putExtra("IsOnLine", true);
		SingleChatsBox box = Robolectric.buildActivity(SingleChatsBox.class, open).setup().get();

		((EditText) box.findViewById(R.id.et_send)).setText("hello bob");
		box.findViewById(R.id.bt_send).performClick();

		// Looked up again in each round because the intent may arrive in any of them.
		Intent send = null;
		// At most 100 rounds of a 50 ms sleep and 100 ms of looper time, ending early once both
		// the intent and a stored body are present.
		for (int i = 0; i < 100 && (send == null || lastBody(box) == null); i++) {
			// the message is stored and reloaded on background threads
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			send = find(15);
		}
		assertNotNull(send);
		assertEquals("1002", send.getStringExtra("par2"));
		assertEquals("hello bob", send.getStringExtra("par3"));
		// par1 is the stored message's id; only its sign is checked, since the test does not fix
		// its value.
		assertTrue(send.getLongExtra("par1", -1) > 0);
		assertEquals("hello bob", lastBody(box));
		// The send must also clear the input box.
		assertEquals("", ((EditText) box.findViewById(R.id.et_send)).getText().toString());
	}

	/**
	 * Scans in arrival order and returns the first intent of the type, or null if none; later
	 * intents of the same type are never returned.
	 */
	private Intent find(int actionType) {
		for (Intent intent : mActions) {
			if (intent.getIntExtra("ActionType", -1) == actionType) {
				return intent;
			}
		}
		return null;
	}

	// the newest message of the cursor the list shows
	private static String lastBody(SingleChatsBox box) {
		Cursor cur = box.mCursor;
		// Null while the cursor is absent or empty, which keeps the polling loop going.
		if (cur == null || !cur.moveToLast()) {
			return null;
		}
		return cur.getString(cur.getColumnIndex("body"));
	}
}
