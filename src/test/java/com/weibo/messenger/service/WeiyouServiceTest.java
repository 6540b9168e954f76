/*
 * Starts WeiyouService through Robolectric with create and a start command. It then maps every
 * action of every receiver registered on the application to that receiver's class and checks each
 * expected action against it. Next it turns the online flag on and hands a send-text intent
 * straight to the weiyouUserLogInAndOut receiver, with the service as context. Last, it polls the
 * service's priority queue until the request appears.
 */
package com.weibo.messenger.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.weibo.messenger.builder.Xms;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The service starts as SplashView starts it, with every receiver of ReceiverCollection
 * registered, and a text sent from a chat screen (UI action 15) lands in the priority queue
 * that XmsPostConn takes its requests from.
 */
@RunWith(RobolectricTestRunner.class)
public class WeiyouServiceTest {

	private WeiyouService service;

	@After
	public void tearDown() {
		// the online flag is static: later tests start offline
		service.getConnectionController().setPureOnline(false);
	}

	@Test
	public void startsWithReceiversAndQueuesASentText() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// no real host: the XMS host and the activation check point at this machine
		app.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE).edit()
				.putString("HostAddr", "127.0.0.1")
				.putString("HostActivationAddr", "127.0.0.1:9")
				.commit();
		// startCommand passes flags 0 and start id 1. Only then is the service started the way a
		// launch starts it, rather than just created.
		service = Robolectric.buildService(WeiyouService.class)
				.create().startCommand(0, 1).get();
		await(() -> service.getConnectionController() != null);

		// Keyed by action, so a receiver with several actions appears under each one. If two
		// receivers share an action, the one listed later replaces the earlier.
		Map<String, BroadcastReceiver> receivers = new HashMap<String, BroadcastReceiver>();
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			for (int i = 0; i < w.getIntentFilter().countActions(); i++) {
				receivers.put(w.getIntentFilter().getAction(i), w.getBroadcastReceiver());
			}
		}
		assertEquals("UIActionReceiver", name(receivers, "weiyouUserLogInAndOut"));
		assertEquals("UIActionReceiver", name(receivers, "weiyouChangeUser"));
		assertEquals("DataPostReceiver", name(receivers, "weiyouDataPost"));
		assertEquals("WipeDataReceiver", name(receivers, "weiyouWipeData"));
		assertEquals("SmsSendReceiver", name(receivers, "weiyouSMS_SENT"));
		assertEquals("SmsDeliverReceiver", name(receivers, "weiyouSMS_DELIVERED"));
		assertEquals("UnSyncCheckReceiver", name(receivers, "weiyouCheckUnSyncSms"));
		assertEquals("SmsPackReceiver", name(receivers, "weiyouPackSms"));
		assertEquals("ContactsPackReceiver", name(receivers, "weiyouPackContacts"));
		assertEquals("SystemStatusChangedReceiver",
				name(receivers, Intent.ACTION_AIRPLANE_MODE_CHANGED));

		// signed in: the text goes to the queue instead of being marked failed
		service.getConnectionController().setPureOnline(true);
		// what SingleChatsBox sends for a typed text
		Intent send = new Intent("weiyouUserLogInAndOut");
		// par1 becomes the queued SmsId, par2 the SmsAddress and par3 the SmsBody, as the
		// assertions below check.
		send.putExtra("ActionType", 15);
		send.putExtra("par1", 7L);
		send.putExtra("par2", "1002");
		send.putExtra("par3", "hello bob");
		send.putExtra("ThreadCategory", 0);
		// Delivered as a device delivers it: to the receiver registered for the action, with the
		// service that registered it as context (Robolectric would hand it the application's
		// context, which the service receivers cannot cast). Its worker thread queues the request;
		// the main looper is not run, so the "weiyouDataPost" that wakes XmsPostConn waits and
		// the request stays queued.
		receivers.get("weiyouUserLogInAndOut").onReceive(service, send);
		// Up to 100 waits of 50 ms, about five seconds, for the receiver's worker thread. Unlike
		// await, this loop never idles the main looper.
		for (int i = 0; i < 100 && service.getPQueuePacketCount() == 0; i++) {
			Thread.sleep(50);
		}

		// taken as XmsPostConn takes it: action 3 posts it as it is, with the text's command
		assertEquals(1, service.getPQueuePacketCount());
		// Read only after the count is exactly 1, so the head is the text just sent.
		ContentValues head = service.getHeadOfPriorityQueue();
		assertEquals(Integer.valueOf(3), head.getAsInteger("ActionType"));
		assertEquals(Integer.valueOf(Xms.CMD_MSG_SEND), head.getAsInteger("CmdNum"));
		assertEquals("1002", head.getAsString("SmsAddress"));
		assertEquals("hello bob", head.getAsString("SmsBody"));
		assertEquals(Long.valueOf(7L), head.getAsLong("SmsId"));
	}

	private static String name(Map<String, BroadcastReceiver> receivers, String action) {
		BroadcastReceiver r = receivers.get(action);
		// Returns null for an action no receiver registered, so assertEquals reports a missing
		// registration as null.
		return r == null ? null : r.getClass().getSimpleName();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Each round idles the main looper, running whatever the service posted there during
		// start-up. After about five seconds the final assertion fails.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}
}
