/*
 * The test opens MultiChatsGridBox with its chat id already stored in preferences and records the
 * ActionType of every intent under weiyouUserLogInAndOut. Right after start-up it checks that a
 * member request (116) went out. It then types and sends a text and polls until the send intent
 * and the stored row both appear. Finally it checks category 4, the chat id and the text.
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
import com.weibo.messenger.view.MultiChatsGridBox;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The grid chat, opened as the groups screen opens it once the place's chat is known, asks for
 * its members (UI action 116) and sends a text as UI action 55 of category 4.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiChatsGridBoxTest {

	/**
	 * Every ActionType in order of arrival, so 116 can be found among whatever else the screen
	 * sends at start.
	 */
	private final List<Integer> mActionTypes = new ArrayList<Integer>();
	/**
	 * Holds only the ActionType 55 intent; the latest one wins if several arrive.
	 */
	private Intent mSend;

	@Test
	public void opensAndSendsAsCategoryFour() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int type = intent.getIntExtra("ActionType", -1);
				mActionTypes.add(type);
				if (type == 55) {
					mSend = intent;
				}
			}
		}, new IntentFilter("weiyouUserLogInAndOut"));
		WeiyouService service = Robolectric.buildService(WeiyouService.class).get();
		service.openDatabaseAndTable();
		// what the running service marks; the chat screens wait for it
		app.getSharedPreferences("PerfRunningInfo", 0).edit().putBoolean("Active", true).commit();
		// The same id, 5001, goes in as the phoneno extra below, so the stored chat id and the
		// opened one agree.
		app.getSharedPreferences("PerfCoordinate", 0).edit().putLong("grid_chat_id", 5001L).commit();

		Intent open = new Intent(app, MultiChatsGridBox.class);
		open.putExtra("phoneno", "5001");
		// The name is the app's own grid_chat string, not free text.
		open.putExtra("name", app.getString(R.string.grid_chat));
		MultiChatsGridBox box = Robolectric.buildActivity(MultiChatsGridBox.class, open).setup().get();
		// Idled once so the start-up intents, delivered through the main looper, reach the
		// receiver before the 116 check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mActionTypes.contains(116));

		((EditText) box.findViewById(R.id.et_send)).setText("anyone near?");
		box.findViewById(R.id.bt_send).performClick();

		// At most 100 rounds of a 50 ms sleep plus 100 ms of looper time; the loop ends once both
		// the intent and a stored body are there.
		for (int i = 0; i < 100 && (mSend == null || lastBody(box.mCursor) == null); i++) {
			// the message is stored and reloaded on background threads
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertNotNull(mSend);
		// Category 4 is what separates this screen's sends from the multi-person chat's category 1
		// under the same ActionType 55.
		assertEquals(4, mSend.getIntExtra("ThreadCategory", -1));
		assertEquals("5001", mSend.getStringExtra("par2"));
		assertEquals("anyone near?", mSend.getStringExtra("par3"));
		assertEquals("anyone near?", lastBody(box.mCursor));
	}

	private static String lastBody(Cursor cur) {
		if (cur == null || !cur.moveToLast()) {
			return null;
		}
		return cur.getString(cur.getColumnIndex("body"));
	}
}
