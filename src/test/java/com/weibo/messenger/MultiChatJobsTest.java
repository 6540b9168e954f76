/*
 * Signs alice in with a fresh folder for each test method, keeps bob as a Peer on port 8081, and
 * drives multi-person chats, the grid chat and the new-message notification through the app's
 * screens. until pumps the app while moving the main looper's clock forward. heard listens for
 * bob's pushes on a side thread during that pumping. The view helpers shows, grid and row find
 * what a screen displays. Where a screen would act on a touch in a picker, the test instead sends
 * the broadcast or activity result that screen expects. Outcomes are checked in bob's pushes, the
 * app's tables and the server's HTTP answers.
 */
package com.weibo.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.view.ChatMembersIntroduce;
import com.weibo.messenger.view.ChatMembersView;
import com.weibo.messenger.view.CreateMultiChatsView;
import com.weibo.messenger.view.MoreView;
import com.weibo.messenger.view.MultiChatsBox;
import com.weibo.messenger.view.MultiChatsGridBox;
import com.weibo.messenger.view.ShadowLocalActivityManager;
import com.weibo.messenger.view.ShadowReceiverContext;
import com.weibo.messenger.view.SingleChatsBox;
import com.weibo.messenger.view.TabMainFrame;
import com.weibo.messenger.view.ThreadsView;
import com.weibo.messenger.view.favs.MembersView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Multi-person chats and the grid chat, from the screens that offer them, and the new-message
 * notification that opens a chat, against the stand-in server, with a Peer as the other member.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowReceiverContext.class, ShadowLocalActivityManager.class })
public class MultiChatJobsTest {

	// Gives the running method's name, so each test's data folder is its own.
	@Rule
	public final TestName name = new TestName();

	private AppRun run;
	private TabMainFrame frame;
	private Peer bob;

	@Before
	public void signIn() throws Exception {
		run = new AppRun(new File("target/jobs-multi", name.getMethodName()));
		frame = run.start();
		// bob is the other member in every test. @After closes him before the app stops.
		bob = new Peer(8081, "imei-bob");
		run.signIn(frame, "alice", "pw");
		run.pump(() -> frame.getLocalActivityManager().getCurrentActivity() instanceof ThreadsView);
	}

	@After
	public void stop() throws Exception {
		bob.close();
		run.stop();
	}

	/** Runs the app, its clock going, until the condition holds. */
	private void until(Callable<Boolean> condition) throws Exception {
		// Each poll moves the main looper's clock 50 ms forward, so delayed messages and timers in
		// the app fire during the wait. The final assert fails the test if pump returns while the
		// condition is still false.
		run.pump(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.call();
		});
		assertTrue(condition.call());
	}

	/** Runs the app until the peer hears a push with the given command, and returns it. */
	private ContentValues heard(int cmd) throws Exception {
		// A one-slot array holds the result, because the lambda cannot assign a local variable.
		ContentValues[] got = new ContentValues[1];
		// The pings run on their own thread while this thread keeps pumping the app through until.
		// There are at most 12 pings, and pushes with other commands are dropped. An exception
		// ends the listening and is printed, and until also stops once the thread ends.
		Thread listen = new Thread(() -> {
			try {
				for (int i = 0; i < 12 && got[0] == null; i++) {
					ContentValues cv = bob.ping();
					if (cv.getAsInteger("CmdNum") == cmd) {
						got[0] = cv;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		listen.start();
		until(() -> got[0] != null || !listen.isAlive());
		run.shot();
		// With no matching push in 12 pings, the test fails here, and the command is named in the
		// message.
		assertTrue("peer heard no " + cmd, got[0] != null);
		return got[0];
	}

	/** Whether the screen in front shows the text. */
	private boolean shows(String text) {
		return shows(run.top().getWindow().getDecorView(), text);
	}

	// With FIND_VIEWS_WITH_TEXT, a view matches when its text contains the string, ignoring case,
	// so a longer title that includes the word also counts.
	private static boolean shows(View v, String text) {
		ArrayList<View> found = new ArrayList<>();
		v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	private void send(String text) throws Exception {
		((EditText) run.top().findViewById(R.id.et_send)).setText(text);
		run.top().findViewById(R.id.bt_send).performClick();
		// Returns only once the sent text appears on the top screen.
		until(() -> shows(text));
	}

	/** A doodle drawn on the function panel's board and sent. */
	private void sendDoodle() throws Exception {
		run.top().findViewById(R.id.image_upload).performClick();
		until(() -> functions(run.top().getWindow().getDecorView()) != null);
		// Cell 4 of the panel's first page, followed by imageview6 on the board, sends the doodle.
		functions(run.top().getWindow().getDecorView()).performItemClick(null, 4, 0);
		run.top().findViewById(R.id.imageview6).performClick();
	}

	/** The first grid under root that the test takes, or null. */
	private static GridView grid(View root, Predicate<GridView> which) {
		// Depth-first, parent before children. The first grid the predicate accepts is returned.
		if (root instanceof GridView && which.test((GridView) root)) {
			return (GridView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				GridView g = grid(((ViewGroup) root).getChildAt(i), which);
				if (g != null) {
					return g;
				}
			}
		}
		return null;
	}

	/** The function panel's first page. */
	private static GridView functions(View root) {
		// A grid with three columns and more than four cells is taken as the panel's first page.
		return grid(root, g -> g.getNumColumns() == 3 && g.getCount() > 4);
	}

	/** The member avatars of the members' screen. */
	private static GridView avatars(ChatMembersView v) {
		// The first GridView in the window, whatever its shape.
		return grid(v.getWindow().getDecorView(), g -> true);
	}

	/** The dialog in front answered with its positive button, after typing the text if given. */
	private void answer(String text) throws Exception {
		// Answers the latest dialog. When text is given, the dialog's custom view must be an
		// EditText.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		if (text != null) {
			((EditText) shadowOf(d).getView()).setText(text);
		}
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** A multi-person chat with bob made from the thread list's new-chat menu, open. */
	private void createWithBob() throws Exception {
		// The thread list's new-chat menu item opens the picker. The broadcast below carries
		// ActionType 54, an empty subject, not public, and bob's id as the only address. The chat
		// box opens, and bob hears 0x80.
		ThreadsView threads = (ThreadsView) frame.getLocalActivityManager().getCurrentActivity();
		threads.onOptionsItemSelected(new RoboMenuItem(R.id.item_new_thread));
		until(() -> run.top() instanceof CreateMultiChatsView);
		// The finish button's broadcast with the peer picked.
		Intent create = new Intent("weiyouUserLogInAndOut");
		create.putExtra("ActionType", 54);
		create.putExtra("MucSubject", "");
		create.putExtra("is_public", false);
		create.putExtra("SmsAddress", new String[] { bob.id });
		run.top().sendBroadcast(create);
		until(() -> run.top() instanceof MultiChatsBox);
		heard(0x80);
	}

	@Test
	public void createsAMultiChatSendsRenamesAndLeaves() throws Exception {
		createWithBob();

		send("hello all");
		assertEquals("hello all", heard(0x84).getAsString("SmsBody"));

		MultiChatsBox box = (MultiChatsBox) run.top();
		sendDoodle();
		// The doodle reaches bob with SmsProtocol 4.
		assertEquals(4, (int) heard(0x85).getAsInteger("SmsProtocol"));

		box.findViewById(R.id.bt_right).performClick();
		until(() -> run.top() instanceof ChatMembersView);
		// Members are shown as user followed by their id.
		until(() -> shows("user" + bob.id));

		// rl_item1 renames through a text dialog. bob's push carries the new subject, and the
		// screen then shows it.
		run.top().findViewById(R.id.rl_item1).performClick();
		answer("weekend");
		assertEquals("weekend", heard(0x81).getAsString("MucSubject"));
		until(() -> shows("weekend"));

		// The first press on rl_item3, confirmed, leads to the save_multichats text. A second
		// press, with no dialog answered, leads to cancel_multichats.
		run.top().findViewById(R.id.rl_item3).performClick();
		answer(null);
		until(() -> shows(frame.getString(R.string.save_multichats)));
		run.top().findViewById(R.id.rl_item3).performClick();
		until(() -> shows(frame.getString(R.string.cancel_multichats)));

		// The chat number is read before clearing. rl_item4 and its dialog clear the chat's
		// messages, and none are left in multisms.
		String mucId = box.getChatNumber();
		run.top().findViewById(R.id.rl_item4).performClick();
		answer(null);
		until(() -> frame.getString(R.string.clearthreadsuccess).equals(ShadowToast.getTextOfLatestToast()));
		try (Cursor left = WeiyouService.mTabCollection.getLatestChats("multisms", mucId, 20)) {
			assertEquals(0, left.getCount());
		}

		// bt_exit and its confirmation leave the chat. bob hears 0x83, and the screen finishes.
		run.top().findViewById(R.id.bt_exit).performClick();
		answer(null);
		heard(0x83);
		until(() -> run.top().isFinishing());
	}

	@Test
	public void addsAMemberToAMultiChatAndRemovesHim() throws Exception {
		Peer carl = new Peer(8081, "imei-carl");
		try {
			createWithBob();
			String mucId = ((MultiChatsBox) run.top()).getChatNumber();
			run.top().findViewById(R.id.bt_right).performClick();
			until(() -> run.top() instanceof ChatMembersView && shows("user" + bob.id));
			ChatMembersView members = (ChatMembersView) run.top();

			// The add cell follows the members.
			GridView avatars = avatars(members);
			// performItemClick with position count-1 and no view taps the add cell, which opens
			// CreateMultiChatsView as the picker.
			avatars.performItemClick(null, avatars.getCount() - 1, 0);
			until(() -> run.top() instanceof CreateMultiChatsView);
			// The finish button's broadcast with carl picked.
			Intent add = new Intent("weiyouUserLogInAndOut");
			add.putExtra("ActionType", 56);
			add.putExtra("MucId", mucId);
			add.putExtra("SmsAddress", new String[] { carl.id });
			run.top().sendBroadcast(add);
			assertEquals(carl.id, heard(0x82).getAsString("UserWeiboId_0"));
			Activity picker = run.top();
			until(() -> picker.isFinishing());
			// The picker's answer, handed back as the system would.
			shadowOf(members).receiveResult(shadowOf(members).peekNextStartedActivityForResult().intent,
					shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
			// With the picker's result delivered, carl is among the stored member ids, and his
			// name appears on the members screen.
			assertTrue(Arrays.asList(WeiyouService.mTabCollection.getMultiChatMemberIDs(Long.parseLong(mucId)))
					.contains(carl.id));
			until(() -> shows(members.getWindow().getDecorView(), "user" + carl.id));

			// After bt_right, tapping carl's cell removes him. Only laid-out cells are scanned for
			// his name. bob then hears 0x8A with carl's id, and the name leaves the screen.
			members.findViewById(R.id.bt_right).performClick();
			avatars = avatars(members);
			for (int i = 0; i < avatars.getCount(); i++) {
				View cell = avatars.getChildAt(i);
				if (cell != null && shows(cell, "user" + carl.id)) {
					avatars.performItemClick(cell, i, 0);
				}
			}
			assertEquals(carl.id, Long.toString(heard(0x8A).getAsLong("UserWeiboId")));
			until(() -> !shows(members.getWindow().getDecorView(), "user" + carl.id));
		} finally {
			// carl is closed even when a step fails. bob is closed by @After.
			carl.close();
		}
	}

	@Test
	public void joinsAPeersMultiChatAndSeesItMadePublicSharedAndJoined() throws Exception {
		Peer carl = new Peer(8081, "imei-carl");
		try {
			String me = XmsConn.getWeiboId(frame);
			// bob creates a private chat (is_public 0) with alice as its one invitee. The reply to
			// his post holds the new MucId.
			ContentValues created = bob.post(Peer.values("CmdNum", 128, "MucSubject", "trip", "is_public", 0,
					"Count", 1, "UserWeiboId_0", me));
			String mucId = created.getAsString("MucId");
			// Waits until alice's app has stored the chat before bob writes to it.
			until(() -> WeiyouService.mTabCollection.isMultiChatExist(mucId));
			bob.post(Peer.values("CmdNum", 132, "SmsId", 1L, "SmsAddress", mucId, "SmsBody", "see you there"));

			ThreadsView threads = (ThreadsView) frame.getLocalActivityManager().getCurrentActivity();
			Intent open = new Intent(threads.getApplicationContext(), MultiChatsBox.class);
			open.putExtra("name", "trip");
			open.putExtra("phoneno", mucId);
			open.putExtra("IsOnLine", true);
			threads.startActivity(open);
			until(() -> run.top() instanceof MultiChatsBox && shows("see you there"));

			// is_public 1 makes the chat public. The stored privacy becomes 1, and the
			// muc_change_privacy_topublic notice shows.
			bob.post(Peer.values("CmdNum", 136, "MucId", Long.parseLong(mucId), "is_public", 1));
			until(() -> WeiyouService.mTabCollection.weiMultiChatsTable.getPrivacy(mucId) == 1
					&& shows(frame.getString(R.string.muc_change_privacy_topublic)));
			// a nickname with a percent sign is shown as it is
			new URL("http://127.0.0.1:8080/accounts/update_profile?ssid=" + bob.session
					+ "&screen_name=50%25off").openStream().close();
			// The profile update sent %25, so bob's name is 50%off. His share (135) and carl's
			// join (137) both then show as notices. The name is an argument to someone_muc_share,
			// so its percent sign reaches the screen unchanged.
			bob.post(Peer.values("CmdNum", 135, "MucId", Long.parseLong(mucId), "weibo_content", "come along"));
			carl.post(Peer.values("CmdNum", 137, "MucId", Long.parseLong(mucId)));
			until(() -> Arrays.asList(WeiyouService.mTabCollection.getMultiChatMemberIDs(Long.parseLong(mucId)))
					.contains(carl.id) && shows(frame.getString(R.string.someone_join_multi_chat, "user" + carl.id)));
			assertTrue(shows(frame.getString(R.string.someone_muc_share, "50%off")));
			run.shot();
		} finally {
			carl.close();
		}
	}

	@Test
	public void receivesAPictureAPeerSendsInTheMultiChat() throws Exception {
		String mucId = bobsMultiChat("photos");
		open(mucId, "photos");
		// A 60-by-40 green PNG is sent whole, in one piece, with protocol 1.
		Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GREEN);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] picture = png.toByteArray();
		ContentValues piece = Peer.values("CmdNum", 133, "SmsId", 5L, "SmsAddress", mucId, "SmsProtocol", 1,
				"SmsSubject", "beach", "SmsFileName", "beach.png", "ContentSize", picture.length, "duration", 0,
				"OffsetFirst", 0, "OffsetLast", picture.length);
		piece.put("SmsBody", picture);
		bob.post(piece);
		// The stored row's body is a file path, and that file's bytes must equal the bytes bob
		// sent.
		until(() -> storedPicture(mucId) != null && shows("beach"));
		assertArrayEquals(picture, Files.readAllBytes(new File(storedPicture(mucId)).toPath()));
	}

	/** The file of the picture stored in the multi-person chat, or null. */
	private static String storedPicture(String mucId) {
		// Reads the first protocol-1 row of the chat in multisms. Its body is the path of the
		// stored file.
		try (Cursor c = WeiyouService.mTabCollection.db.rawQuery(
				"select body from multisms where address=? and protocol=1", new String[] { mucId })) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** A multi-person chat bob made with alice in it; its id. */
	private String bobsMultiChat(String subject) throws Exception {
		// bob creates the chat with alice's id as its one invitee. The method returns once alice's
		// app has stored the chat.
		String mucId = bob.post(Peer.values("CmdNum", 128, "MucSubject", subject, "is_public", 0, "Count", 1,
				"UserWeiboId_0", XmsConn.getWeiboId(frame))).getAsString("MucId");
		until(() -> WeiyouService.mTabCollection.isMultiChatExist(mucId));
		return mucId;
	}

	/** The multi-person chat opened as the thread list opens it. */
	private void open(String mucId, String subject) throws Exception {
		// Started the way the thread list starts a chat: from the application context, with name,
		// phoneno and IsOnLine.
		Intent open = new Intent(frame.getApplicationContext(), MultiChatsBox.class);
		open.putExtra("name", subject);
		open.putExtra("phoneno", mucId);
		open.putExtra("IsOnLine", true);
		frame.getLocalActivityManager().getCurrentActivity().startActivity(open);
		until(() -> run.top() instanceof MultiChatsBox);
	}

	@Test
	public void showsAMultiChatsInfoFromTheThreadListsMenuAndEntersIt() throws Exception {
		String mucId = bobsMultiChat("book club");
		bob.post(Peer.values("CmdNum", 132, "SmsId", 1L, "SmsAddress", mucId, "SmsBody", "chapter one"));
		ThreadsView threads = (ThreadsView) frame.getLocalActivityManager().getCurrentActivity();
		ListView list = threads.findViewById(R.id.lv_content);
		// Thread list rows carry 1: followed by the chat id as content description. The row is
		// awaited until it is laid out.
		until(() -> row(list, "1:" + mucId) != null);

		// The long-click goes through the list's own listener with the row's position and id. The
		// context menu's info entry then opens ChatMembersIntroduce.
		int position = list.getPositionForView(row(list, "1:" + mucId));
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, "1:" + mucId), position,
				list.getItemIdAtPosition(position));
		threads.onContextItemSelected(new RoboMenuItem(R.id.item_info));
		until(() -> run.top() instanceof ChatMembersIntroduce);
		ChatMembersIntroduce info = (ChatMembersIntroduce) run.top();
		// the members as the stand-in lists them, the owner first
		until(() -> info.findViewById(R.id.loading).getVisibility() == View.GONE);
		// Two members, with bob first.
		GridView members = grid(info.getWindow().getDecorView(), g -> true);
		assertEquals(2, members.getCount());
		assertTrue(shows(members.getChildAt(0), "user" + bob.id));

		// btn_send enters the chat, which shows bob's message and has the same chat number.
		info.findViewById(R.id.btn_send).performClick();
		until(() -> run.top() instanceof MultiChatsBox && shows("chapter one"));
		assertEquals(mucId, ((MultiChatsBox) run.top()).getChatNumber());
	}

	/** The thread list's row of the conversation, or null. */
	private static View row(ListView list, String number) {
		// Only laid-out rows are compared.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (number.equals(String.valueOf(list.getChildAt(i).getContentDescription()))) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void aTappedNotificationOpensTheChatOfItsMessage() throws Exception {
		String me = XmsConn.getWeiboId(frame);

		// a first text, so that what follows comes live, not with the messages kept while offline
		bob.post(Peer.values("CmdNum", 2, "SmsId", 1L, "SmsAddress", me, "SmsBody", "hello"));
		until(() -> {
			try (Cursor c = WeiyouService.mTabCollection.db.rawQuery("select _id from sms where body='hello'", null)) {
				return c.getCount() == 1;
			}
		});
		// The app is sent to the background before bob's second text arrives, which is the case
		// this test checks.
		background(frame);
		bob.post(Peer.values("CmdNum", 2, "SmsId", 2L, "SmsAddress", me, "SmsBody", "are you there"));
		tapNotification();
		until(() -> run.top() instanceof SingleChatsBox && shows("are you there"));
		assertEquals(bob.id, ((SingleChatsBox) run.top()).getChatNumber());
		// read there, it leaves the unread count
		until(() -> WeiyouService.mTabCollection.getUnreadThreadCount() == 0);

		// Back returns to the frame. A multi-person chat's message then takes the same
		// notification path and opens MultiChatsBox.
		run.top().onBackPressed();
		until(() -> run.top() instanceof TabMainFrame);
		String mucId = bobsMultiChat("news");
		background((TabMainFrame) run.top());
		bob.post(Peer.values("CmdNum", 132, "SmsId", 3L, "SmsAddress", mucId, "SmsBody", "meeting at six"));
		tapNotification();
		until(() -> run.top() instanceof MultiChatsBox && shows("meeting at six"));
		assertEquals(mucId, ((MultiChatsBox) run.top()).getChatNumber());
	}

	/** The user goes home: the app's task leaves the front and the frame pauses. */
	private void background(TabMainFrame f) {
		// The ActivityManager shadow is set to report no running tasks, and performPause, called
		// on Activity by reflection, pauses the frame.
		shadowOf((ActivityManager) f.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());
		ReflectionHelpers.callInstanceMethod(Activity.class, f, "performPause");
	}

	/** The new-message notification the app posts, tapped, bringing up the frame. */
	private void tapNotification() throws Exception {
		// The notification has id 1 on the service's NotificationManager. Its content intent is
		// sent as a tap would send it. The wait ends once another activity is on top, and that
		// activity must be the frame.
		until(() -> shadowOf(WeiyouService.nm).getNotification(1) != null);
		Activity before = run.top();
		shadowOf(WeiyouService.nm).getNotification(1).contentIntent.send();
		run.pump(() -> run.top() != before);
		assertTrue(run.top() instanceof TabMainFrame);
	}

	@Test
	public void entersTheGridChatByLocationSendsListsMembersAndLeaves() throws Exception {
		get("/grid/get");
		// Alice's coordinates are stored in PerfCoordinate as strings before the grid chat opens.
		// commit writes them at once.
		frame.getSharedPreferences("PerfCoordinate", Context.MODE_PRIVATE).edit().putString("latitude", "39.9")
				.putString("longitude", "116.4").commit();
		((ViewGroup) frame.findViewById(R.id.ll_tabs)).getChildAt(3).performClick();
		// The fourth tab (index 3) is MoreView, and its bt_grid_chat opens the grid chat.
		until(() -> frame.getLocalActivityManager().getCurrentActivity() instanceof MoreView);
		frame.getLocalActivityManager().getCurrentActivity().findViewById(R.id.bt_grid_chat).performClick();
		until(() -> run.top() instanceof MultiChatsGridBox);
		MultiChatsGridBox grid = (MultiChatsGridBox) run.top();

		send("hi neighbours");
		// bob hears the text with the grid chat's number as its address.
		ContentValues text = heard(0xC1);
		assertEquals("hi neighbours", text.getAsString("SmsBody"));
		assertEquals(grid.getChatNumber(), text.getAsString("SmsAddress"));
		sendDoodle();
		assertEquals(4, (int) heard(0xC2).getAsInteger("SmsProtocol"));

		grid.findViewById(R.id.bt_right).performClick();
		until(() -> run.top() instanceof MembersView && shows("user" + bob.id));

		// Menu item 5 leaves the grid chat. After that, the server reports a total_count of 1 for
		// the grid's members.
		grid.onOptionsItemSelected(new RoboMenuItem(5));
		until(() -> grid.isFinishing());
		assertTrue(get("/grid/members").contains("\"total_count\":1"));
	}

	/** The stand-in's answer to the peer's HTTP request. */
	private String get(String path) throws Exception {
		// The path gets ?ssid= and bob's session appended, so it must not carry a query of its
		// own. The answer is read whole as UTF-8.
		try (InputStream in = new URL("http://127.0.0.1:8080" + path + "?ssid=" + bob.session).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
