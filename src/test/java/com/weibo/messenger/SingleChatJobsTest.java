/*
 * Drives the messenger under Robolectric against a server on the local machine: it signs in as
 * alice, has a second client (Peer) send to her, then checks the chat screens, the app's sms and
 * threads tables and what the peer is pushed back. Every test starts with signInAndReceive, which
 * creates the run and peer fields that tearDown later closes. listen then gathers the peer's
 * pushes on a daemon thread into the shared pushes list, which pushed, pieces and dice search. The
 * other helpers read views and WeiyouService.mTabCollection.db. All waiting goes through until,
 * which moves the main looper on 50 ms per round.
 */
package com.weibo.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.database.Cursor;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.LatestChatsForwardView;
import com.weibo.messenger.view.SelectBackground;
import com.weibo.messenger.view.ShadowLocalActivityManager;
import com.weibo.messenger.view.ShadowReceiverContext;
import com.weibo.messenger.view.SingleChatsBox;
import com.weibo.messenger.view.TabMainFrame;
import com.weibo.messenger.view.ThreadsView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * One-to-one chat and the conversations list, run as a user would against the stand-in server,
 * with another device (Peer) at the other end. Screenshots and the app's log in target/jobs-single/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowReceiverContext.class, ShadowLocalActivityManager.class })
public class SingleChatJobsTest {

	// Created for each test by signInAndReceive and stopped in tearDown.
	private AppRun run;
	// The other device; its id is the thread's address, the content description of its thread row
	// and the address column of its sms rows.
	private Peer peer;
	// The signed-in user's weibo id from the "PerfRunningInfo" preferences; the peer's messages
	// use it as SmsAddress.
	private String me;
	// A copy-on-write list because listen's thread appends while the test thread iterates in
	// pushed, pieces and dice; each loop walks a snapshot and cannot hit a
	// ConcurrentModificationException.
	private final List<ContentValues> pushes = new CopyOnWriteArrayList<>();

	// The peer is closed before the app stops; listen's loop ends only when ping throws, and it
	// treats that as the peer signing off.
	@After
	public void tearDown() throws Exception {
		if (peer != null) {
			peer.close();
		}
		run.stop();
	}

	/** Runs the app, its clock going, until the condition holds. */
	private void until(Callable<Boolean> condition) throws Exception {
		// Each pump round idles the main looper for 50 ms of simulated time, so posted and delayed
		// work runs before the condition is read.
		run.pump(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.call();
		});
		// Checks once more after pump returns, so a pump that gives up without the condition
		// becomes a failed assertion here.
		assertTrue(condition.call());
	}

	/** Signs in, lets the peer send a text and returns the thread list once it shows the thread. */
	private ThreadsView signInAndReceive(String dir, String text) throws Exception {
		// Each test gets its own directory named by dir, so screenshots and logs of different
		// tests don't mix.
		run = new AppRun(new File("target/jobs-single/" + dir));
		TabMainFrame frame = run.start();
		run.signIn(frame, "alice", "pw");
		// The thread list must be the frame's current activity before preferences are read and the
		// cast below is made.
		run.pump(() -> frame.getLocalActivityManager().getCurrentActivity() instanceof ThreadsView);
		me = frame.getSharedPreferences("PerfRunningInfo", 0).getString("UserWeiboId", "");
		// A distinct device id per test keeps each test's peer apart on the same port.
		peer = new Peer(8081, "imei-peer-" + dir);
		// A command-2 text with SmsId 1; the tests later call this the peer's local id 1 when they
		// wait for its receipts.
		peer.post(Peer.values("CmdNum", 2, "SmsId", 1L, "SmsAddress", me, "SmsBody", text));
		ThreadsView threads = (ThreadsView) frame.getLocalActivityManager().getCurrentActivity();
		ListView list = threads.findViewById(R.id.lv_content);
		// The peer's row is found by its content description, so this waits until the list has
		// laid out that row.
		until(() -> row(list, peer.id) >= 0);
		run.shot();
		return threads;
	}

	/** The position of the thread row shown for this user, or -1. */
	private static int row(ListView list, String id) {
		// Only rows currently laid out are searched, so a row scrolled out of view gives -1. A
		// child index becomes an adapter position by adding the first visible position: first
		// visible 3 and child 1 give 4.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (id.equals(String.valueOf(list.getChildAt(i).getContentDescription()))) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		return -1;
	}

	/** Opens the peer's row of the thread list as a tap does and returns the chat. */
	private SingleChatsBox openFirstThread(ThreadsView threads) throws Exception {
		ListView list = threads.findViewById(R.id.lv_content);
		// the peer's profile, asked for when its text came, rebuilds the row's item as it arrives
		long settled = System.currentTimeMillis() + 1500;
		until(() -> System.currentTimeMillis() > settled);
		int position = row(list, peer.id);
		assertTrue(position >= 0);
		// performItemClick needs the child view, found by turning the adapter position back into a
		// child index.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		// run.top is the activity in front; the click has worked once it is the chat.
		until(() -> run.top() instanceof SingleChatsBox);
		return (SingleChatsBox) run.top();
	}

	/** The id and type of the last message stored with this body, or null. */
	private static long[] stored(String body) {
		// Ordered by _id descending, so when several rows share a body, the newest is returned.
		try (Cursor c = WeiyouService.mTabCollection.db.rawQuery(
				"select _id, type from sms where body=? order by _id desc", new String[] { body })) {
			// The type comes back as a long; the tests expect 1 for received texts and 2 or more
			// for sent ones.
			return c.moveToFirst() ? new long[] { c.getLong(0), c.getInt(1) } : null;
		}
	}

	/** The chat's row that shows the message stored with this body, or null. */
	private static View shown(SingleChatsBox chat, String body) {
		long[] sms = stored(body);
		// With no stored row, the views are not searched at all.
		return sms == null ? null : at(chat, sms[0]);
	}

	/** The chat's row that shows the message with this id, or null. */
	private static View at(SingleChatsBox chat, long lid) {
		ListView list = chat.findViewById(R.id.lv_message);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Chat rows carry their message's _id as content description; this is how a message is
			// tied to its row.
			if (Long.toString(lid).equals(String.valueOf(row.getContentDescription()))) {
				return row;
			}
		}
		return null;
	}

	/** Taps the chat's row of the message with this id once it shows, or long-presses it. */
	private void tap(SingleChatsBox chat, long lid, boolean press) throws Exception {
		// Waits until the row is laid out, because getPositionForView needs a live child.
		until(() -> at(chat, lid) != null);
		ListView messages = chat.findViewById(R.id.lv_message);
		View row = at(chat, lid);
		int position = messages.getPositionForView(row);
		if (press) {
			// The list's long-click listener is called directly; the tests follow it with
			// onContextItemSelected to choose the menu item.
			messages.getOnItemLongClickListener().onItemLongClick(messages, row, position,
					messages.getItemIdAtPosition(position));
		} else {
			messages.performItemClick(row, position, messages.getItemIdAtPosition(position));
		}
	}

	/** Picks this contact in the forward screen in front and sends. */
	private void forwardTo(String id) throws Exception {
		until(() -> run.top() instanceof LatestChatsForwardView);
		LatestChatsForwardView forward = (LatestChatsForwardView) run.top();
		ListView targets = forward.findViewById(R.id.lv_alpha_content);
		until(() -> row(targets, id) >= 0);
		int target = row(targets, id);
		// The forward list is clicked with item id 0; only the view and position pick the contact.
		targets.performItemClick(targets.getChildAt(target - targets.getFirstVisiblePosition()), target, 0);
		forward.findViewById(R.id.bt_right).performClick();
		// The forward screen finishing is taken as the sign that the send went out.
		until(() -> forward.isFinishing());
		run.shot();
	}

	/** The peer's pushes, taken by pinging on a thread of its own while the app runs. */
	private void listen() {
		// Loops until ping throws, which tearDown's peer.close is expected to cause.
		Thread t = new Thread(() -> {
			try {
				while (true) {
					ContentValues p = peer.ping();
					// Pushes of command 0x1003 are dropped; every other push is kept in arrival
					// order.
					if (p.getAsInteger("CmdNum") != 0x1003) {
						pushes.add(p);
					}
				}
			} catch (Exception closed) {
				// the peer signed off
			}
		});
		// A daemon thread, so a loop still blocked in ping never keeps the JVM alive after the
		// tests.
		t.setDaemon(true);
		t.start();
	}

	/** The first push of the peer with this command and these values (key, value, ...), or null. */
	private ContentValues pushed(int cmd, Object... kv) {
		for (ContentValues p : pushes) {
			// Values are compared as strings, so 1, 1L and "1" all match a stored "1". For
			// example, pushed(0x50, "SmsId_0", 1, "SmsProgress", 3) matches a push with CmdNum
			// 0x50, SmsId_0 "1" and SmsProgress "3". kv must hold pairs; an odd count indexes past
			// its end.
			boolean all = p.getAsInteger("CmdNum") == cmd;
			for (int i = 0; all && i < kv.length; i += 2) {
				all = String.valueOf(kv[i + 1]).equals(p.getAsString((String) kv[i]));
			}
			if (all) {
				return p;
			}
		}
		return null;
	}

	@Test
	public void opensChatFromThreadListSendsAndReceivesTextWithReceiptsAndTyping() throws Exception {
		ThreadsView threads = signInAndReceive("text", "hello alice");
		listen();
		SingleChatsBox chat = openFirstThread(threads);
		until(() -> shown(chat, "hello alice") != null);
		// read: the peer hears status 3 for its message (its local id 1)
		until(() -> pushed(0x50, "SmsId_0", 1, "SmsProgress", 3) != null);

		EditText box = chat.findViewById(R.id.et_send);
		box.setText("hi peer");
		// Waits for the peer's 0x54 push naming this user, which the test expects once text is in
		// the box and before it is sent.
		until(() -> pushed(0x54, "UserWeiboId", me) != null);
		chat.findViewById(R.id.bt_send).performClick();
		// sent (2), then delivered (8) once the peer took it
		until(() -> stored("hi peer") != null && stored("hi peer")[1] >= 2 && pushed(2, "SmsBody", "hi peer") != null
				&& shown(chat, "hi peer") != null);
		run.shot();
		// Once the message is sent, its row hides the sending progress bar.
		assertEquals(View.GONE, shown(chat, "hi peer").findViewById(R.id.img_sms_sending_progress_bar).getVisibility());

		// the peer reads it: the chat marks it read
		peer.post(Peer.values("CmdNum", 80, "SmsAddress", me, "SmsProgress", 3, "Count", 1, "SmsRawId_0",
				pushed(2, "SmsBody", "hi peer").getAsLong("SmsRawId")));
		TextView mark = shown(chat, "hi peer").findViewById(R.id.tv_last_mark);
		String read = chat.getString(R.string.status_sms_read);
		// The mark is read again on each round, because it is updated in place once the receipt is
		// handled.
		until(() -> mark.isShown() && mark.getText().toString().startsWith(read));

		// the peer types, then sends
		peer.post(Peer.values("CmdNum", 84, "UserWeiboId", Long.parseLong(me)));
		until(() -> chat.findViewById(R.id.iv_typing) != null && chat.findViewById(R.id.iv_typing).isShown());
		run.shot();
		peer.post(Peer.values("CmdNum", 2, "SmsId", 2L, "SmsAddress", me, "SmsBody", "how are you"));
		until(() -> shown(chat, "how are you") != null);
		run.shot();
		// A received text is stored with type 1.
		assertEquals(1, stored("how are you")[1]);

		// its voice note, in pieces: a tap plays it, and the peer hears it was played (its local id 3)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// OffsetFirst 0 and OffsetLast 3 span the whole ContentSize of 3, so the note arrives in a
		// single piece.
		ContentValues voice = Peer.values("CmdNum", 34, "SmsId", 3L, "SmsAddress", me, "SmsProtocol", 2, "SmsSubject", "",
				"SmsFileName", "a.amr", "ContentSize", 3, "duration", 1, "OffsetFirst", 0, "OffsetLast", 3);
		voice.put("SmsBody", new byte[3]);
		peer.post(voice);
		// count returns the first column of the first row, here the _id of the first voice
		// message, which tap then uses as the row id.
		until(() -> count("select _id from sms where protocol=2") > 0);
		tap(chat, count("select _id from sms where protocol=2"), false);
		until(() -> pushed(0x50, "SmsId_0", 3, "SmsProgress", 3) != null);
	}

	@Test
	public void sendsEmoticonDiceAndAnImageInPieces() throws Exception {
		ThreadsView threads = signInAndReceive("media", "show me");
		listen();
		SingleChatsBox chat = openFirstThread(threads);
		until(() -> shown(chat, "show me") != null);

		// an emoticon from the panel goes as its text and shows as an image
		chat.findViewById(R.id.tv_emoji).performClick();
		// The emoticon panel's first child is the grid of emoticons.
		GridView emoticons = (GridView) ((ViewGroup) chat.findViewById(R.id.emotion_gridviewscrollview)).getChildAt(0);
		// Position 0 is the first emoticon; its text is EMOTION_TEXT[0], which the checks below
		// look for.
		emoticons.performItemClick(null, 0, 0);
		chat.findViewById(R.id.bt_send).performClick();
		String smiley = StringUtil.EMOTION_TEXT[0];
		until(() -> pushed(2, "SmsBody", smiley) != null && shown(chat, smiley) != null);
		// rl_right is the part of the row that holds the user's own messages.
		CharSequence text = ((TextView) shown(chat, smiley).findViewById(R.id.rl_right).findViewById(R.id.tv_smstext))
				.getText();
		// An ImageSpan in the text shows the emoticon text was drawn as a picture.
		assertTrue(text instanceof Spanned
				&& ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length > 0);

		// the dice from the gif panel: a number from 1 to 6
		chat.findViewById(R.id.tv_gif).performClick();
		GridView gifs = (GridView) ((ViewGroup) chat.findViewById(R.id.gif_gridviewscrollview)).getChildAt(0);
		gifs.performItemClick(null, 0, 0);
		until(() -> dice() != null);
		// The dice is one digit in a text push; this asserts it lies from 1 to 6.
		assertTrue(dice().getAsString("SmsBody").matches("[1-6]"));

		// a picture, as the filter screen hands it back, goes in pieces
		File picture = new File(chat.getCacheDir(), "picked.png");
		// A 320 by 240 blue PNG, written to the cache directory as if the filter screen had saved
		// it.
		Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (FileOutputStream o = new FileOutputStream(picture)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		// The broadcast stands in for the filter screen's answer; from_activity names the chat so
		// it takes the path.
		chat.sendBroadcast(new Intent("weiyouActionGetFilteredPhoto")
				.putExtra("from_activity", SingleChatsBox.class.getName())
				.putExtra("picture_path", picture.getPath()));
		// The box's left compound drawable appears once the picture is attached and ready to send.
		until(() -> ((EditText) chat.findViewById(R.id.et_send)).getCompoundDrawables()[0] != null);
		chat.findViewById(R.id.bt_send).performClick();
		// The picture goes as 0x22 pushes with SmsProtocol 1; the first one carries subject and
		// size.
		until(() -> pushed(0x22, "SmsProtocol", 1) != null);
		run.shot();
		ContentValues piece = pushed(0x22, "SmsProtocol", 1);
		assertEquals(chat.getString(R.string.share_image), piece.getAsString("SmsSubject"));
		// ContentSize is the whole file's size, so it is positive for any compressed picture.
		assertTrue(piece.getAsLong("ContentSize") > 0);

		// delete a message, its global id known: long press, "remove", confirm
		until(() -> count("select count(*) from sms where global_id>0 and body=?", smiley) == 1);
		tap(chat, stored(smiley)[0], true);
		chat.onContextItemSelected(new RoboMenuItem(R.id.item_remove_sms));
		// Confirms the removal in the dialog the menu item opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> stored(smiley) == null && shown(chat, "show me") != null);
		run.shot();
		// the conversations fetched again from the server: it stays deleted
		WeiyouService.mTabCollection.db.delete("sms", "body=?", new String[] { "show me" });
		threads.onUpdate();
		until(() -> stored("show me") != null);
		assertNull(stored(smiley));
	}

	@Test
	public void threadListMarksAllReadAndClosesAThread() throws Exception {
		ThreadsView threads = signInAndReceive("threads", "unread one");
		ListView list = threads.findViewById(R.id.lv_content);
		// The row's child index comes from its adapter position and the first visible one.
		View row = list.getChildAt(row(list, peer.id) - list.getFirstVisiblePosition());
		// An incoming message not yet read shows the unread badge on its thread row.
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_unread).getVisibility());

		// mark all read, from the shoulder menu, confirmed
		threads.findViewById(R.id.tv_add).performClick();
		threads.findViewById(R.id.ignore_unread).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Both the table (no incoming rows with read=0) and the row's badge must reflect the
		// change; the row is found again each round, since the list may rebuild it.
		until(() -> count("select count(*) from sms where type=1 and read=0") == 0
				&& list.getChildAt(row(list, peer.id) - list.getFirstVisiblePosition())
						.findViewById(R.id.tv_unread).getVisibility() != View.VISIBLE);
		run.shot();

		// close the thread: long press, "remove thread"
		int position = row(list, peer.id);
		row = list.getChildAt(position - list.getFirstVisiblePosition());
		// The long press and item_remove_thread together act as choosing "remove thread" from the
		// context menu.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		threads.onContextItemSelected(new RoboMenuItem(R.id.item_remove_thread));
		// The thread must leave both the list and the threads table.
		until(() -> row(list, peer.id) < 0
				&& count("select count(*) from threads where phoneno=?", peer.id) == 0);
		run.shot();
	}

	@Test
	public void recordsAVoiceMessageAndSendsItInPieces() throws Exception {
		ThreadsView threads = signInAndReceive("voice", "say it");
		listen();
		SingleChatsBox chat = openFirstThread(threads);
		until(() -> shown(chat, "say it") != null);
		// the recorder's file, of three seconds as the player measures it
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The app's temp audio path, where a recorder would write; the test writes the bytes there
		// itself.
		File recording = new File(UIUtil.getAudioTempFilePath());
		byte[] voice = new byte[3000];
		// A fixed seed gives the same bytes each run.
		new Random(7).nextBytes(voice);

		// press the microphone (the chat opens in voice input), talk, release away from the recorder
		View mic = chat.findViewById(R.id.bt_audio);
		assertTrue(mic.isShown());
		// Only the press is sent now; the release follows after the recording file has grown.
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1, -1, 0));
		try (FileOutputStream o = new FileOutputStream(recording)) {
			// The first 1000 bytes are there before the first piece goes.
			o.write(voice, 0, 1000);
		}
		// the first piece goes after a second, while recording
		until(() -> count("select count(*) from sms where protocol=2 and status>0 and address=?", peer.id) == 1);
		// Opened in append mode so the other 2000 bytes follow the first 1000, making 3000 in all.
		try (FileOutputStream o = new FileOutputStream(recording, true)) {
			o.write(voice, 1000, 2000);
		}
		// The release comes 3000 ms after the press, matching the three seconds the player
		// reports.
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, -1, -1, 0));
		until(() -> pushed(0x22, "SmsProtocol", 2) != null
				&& count("select count(*) from sms where protocol=2 and type=2 and address=?", peer.id) == 1);
		run.shot();
		// ContentSize equals the whole file, 1000 plus 2000 bytes.
		assertEquals(3000L, (long) pushed(0x22, "SmsProtocol", 2).getAsLong("ContentSize"));
	}

	@Test
	public void picksAVideoAndSendsItInPieces() throws Exception {
		ThreadsView threads = signInAndReceive("video", "film it");
		listen();
		SingleChatsBox chat = openFirstThread(threads);
		until(() -> shown(chat, "film it") != null);
		File video = new File(chat.getCacheDir(), "clip.mp4");
		// 8193 bytes of random data from a fixed seed.
		byte[] film = new byte[8193];
		new Random(3).nextBytes(film);
		try (FileOutputStream o = new FileOutputStream(video)) {
			o.write(film);
		}

		// the function panel's media item, "select video", and the album's answer
		chat.findViewById(R.id.image_upload).performClick();
		GridView functions = (GridView) ((ViewGroup) chat.findViewById(R.id.function_gridviewscrollview)).getChildAt(0);
		// Position 2 of the function grid is the media item that opens the choice dialog.
		functions.performItemClick(null, 2, 2);
		// Item 1 of the dialog is "select video".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// the album is no part of this run: its intent is taken here and answered with the video
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		// The same start is also queued as a plain started activity; taking it leaves that queue
		// empty.
		shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Answers the pick as the album would, with a file Uri to the clip.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));

		// pieces(3) adds up the body lengths of the video's 0x22 pushes, so it equals 8193 only
		// once every byte has arrived.
		until(() -> pieces(3) == film.length
				&& count("select count(*) from sms where protocol=3 and type=2 and address=?", peer.id) == 1);
		run.shot();
	}

	@Test
	public void clearsTheConversationFromTheChatMenu() throws Exception {
		ThreadsView threads = signInAndReceive("clear", "forget this");
		SingleChatsBox chat = openFirstThread(threads);
		until(() -> shown(chat, "forget this") != null);

		// the menu's "delete messages", confirmed; the server is told, then the chat empties
		chat.onOptionsItemSelected(new RoboMenuItem(3));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView messages = chat.findViewById(R.id.lv_message);
		// Empty means the adapter holds only header and footer rows; the toast shows the server's
		// answer came back.
		until(() -> count("select count(*) from sms where address=?", peer.id) == 0
				&& chat.getString(R.string.clearthreadsuccess).equals(ShadowToast.getTextOfLatestToast())
				&& messages.getCount() == messages.getHeaderViewsCount() + messages.getFooterViewsCount());
		run.shot();
	}

	@Test
	public void loadsOlderMessagesFromTheServerAtTheTopOfTheChat() throws Exception {
		ThreadsView threads = signInAndReceive("history", "from long ago");
		// A second text, SmsId 2, so the chat still has something after the older one is deleted
		// locally.
		peer.post(Peer.values("CmdNum", 2, "SmsId", 2L, "SmsAddress", me, "SmsBody", "recent"));
		until(() -> stored("recent") != null);
		// the phone no longer holds the older one; the server does
		WeiyouService.mTabCollection.db.delete("sms", "body=?", new String[] { "from long ago" });
		SingleChatsBox chat = openFirstThread(threads);
		until(() -> shown(chat, "recent") != null);

		// the user drags the list down to its top
		ListView messages = chat.findViewById(R.id.lv_message);
		// The scroll listener is read from ListView's private field, since the list has no getter
		// for it.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(messages, "mOnScrollListener");
		// A touch scroll with the first visible position at 0 is how the test tells the chat it
		// reached the top.
		scroll.onScrollStateChanged(messages, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		scroll.onScroll(messages, 0, messages.getChildCount(), messages.getCount());
		until(() -> shown(chat, "from long ago") != null);
		run.shot();
		// The message fetched from the server is stored again as received, type 1.
		assertEquals(1, (long) stored("from long ago")[1]);
	}

	@Test
	public void forwardsATextFromTheChatToAnotherContact() throws Exception {
		ThreadsView threads = signInAndReceive("forward", "pass it on");
		// A second device on the same port, so the forward screen has another contact to offer.
		Peer other = new Peer(8081, "imei-other-forward");
		try {
			other.post(Peer.values("CmdNum", 2, "SmsId", 1L, "SmsAddress", me, "SmsBody", "hi from the other"));
			// The other's text must be stored, so the app knows the contact before it forwards.
			until(() -> stored("hi from the other") != null);
			SingleChatsBox chat = openFirstThread(threads);
			until(() -> shown(chat, "pass it on") != null);

			// long press the text, "forward", pick the other contact, send
			tap(chat, stored("pass it on")[0], true);
			chat.onContextItemSelected(new RoboMenuItem(R.id.item_forward));
			forwardTo(other.id);
			ContentValues got = other.ping();
			// Pings up to five more times, skipping other pushes, until a command-2 text arrives.
			for (int i = 0; i < 5 && got.getAsInteger("CmdNum") != 2; i++) {
				got = other.ping();
			}
			assertEquals("pass it on", got.getAsString("SmsBody"));
			// The forwarded text is stored once as sent, type 2, in the other contact's thread.
			assertEquals(1, count("select count(*) from sms where address=? and body=? and type=2", other.id,
					"pass it on"));

			// a picture the peer sent by file id, forwarded from the chat before it is opened: the server
			// sends it on
			sendByFid(2, "camera/photo.png", png());
			until(() -> stored("camera/photo.png") != null);
			// back to the thread list, and into the chat again
			run.back(threads.getParent());
			SingleChatsBox again = openFirstThread(threads);
			tap(again, stored("camera/photo.png")[0], true);
			again.onContextItemSelected(
					new RoboMenuItem(R.id.item_forward_attachment).setTitle(again.getText(R.string.menu_forward)));
			forwardTo(other.id);
			// got still holds the forwarded text, so this pings until a 0x23 push comes, up to
			// five times.
			for (int i = 0; i < 5 && got.getAsInteger("CmdNum") != 0x23; i++) {
				got = other.ping();
			}
			assertEquals(0x23, (int) got.getAsInteger("CmdNum"));
			// Protocol 1 is the picture protocol, as sendByFid chose for a name not ending in
			// .amr.
			assertEquals(1, (int) got.getAsInteger("SmsProtocol"));
		} finally {
			other.close();
		}
	}

	@Test
	public void downloadsAPictureThePeerSentWhenItsRowIsTapped() throws Exception {
		ThreadsView threads = signInAndReceive("download", "a picture follows");
		SingleChatsBox chat = openFirstThread(threads);
		until(() -> shown(chat, "a picture follows") != null);

		// a voice note by file id: its row fetches it, and a tap plays it
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// A .amr name makes it a voice note, protocol 2.
		sendByFid(2, "v.amr", new byte[3]);
		until(() -> stored("v.amr") != null);
		long note = stored("v.amr")[0];
		// The status column counts the bytes fetched, so it reaches 3 once the whole 3-byte note
		// is in.
		until(() -> count("select status from sms where _id=?", Long.toString(note)) == 3);
		tap(chat, note, false);
		// The chat's private mPlayingAudioId holds the note's id once the tap has started playing.
		until(() -> ReflectionHelpers.getField(chat, "mPlayingAudioId").equals(note));

		// the peer sends a picture the server holds, by its file id: the row waits for a tap (its name
		// is in a folder this machine lacks: Robolectric's decodeFile creates a missing file it opens)
		byte[] picture = png();
		sendByFid(3, "camera/photo.png", picture);
		until(() -> shown(chat, "camera/photo.png") != null);
		run.shot();
		long lid = stored("camera/photo.png")[0];
		// Status 0: a picture waits for a tap and has fetched nothing yet.
		assertEquals(0, count("select status from sms where _id=?", Long.toString(lid)));

		tap(chat, lid, false);
		// Status equals the picture's length once every byte is downloaded.
		until(() -> count("select status from sms where _id=?", Long.toString(lid)) == picture.length);
		try (Cursor c = WeiyouService.mTabCollection.db.rawQuery("select body from sms where _id=?",
				new String[] { Long.toString(lid) })) {
			c.moveToFirst();
			// The body column holds the path of the saved file, which must match the sent bytes
			// exactly.
			assertArrayEquals(picture, Files.readAllBytes(new File(c.getString(0)).toPath()));
		}
	}

	/** A small green picture, as a PNG. */
	private static byte[] png() {
		// 60 by 40 pixels of plain green, compressed at quality 100.
		Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GREEN);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	/** The peer sends a file the server holds by its file id: a picture, or a voice note (.amr). */
	private void sendByFid(long smsId, String name, byte[] data) throws Exception {
		// Command 35 carries the file id and SHA-1 instead of the bytes; the protocol is chosen by
		// the name's extension.
		peer.post(Peer.values("CmdNum", 35, "SmsId", smsId, "SmsAddress", me, "SmsProtocol", name.endsWith(".amr") ? 2 : 1,
				"SmsSubject", name, "duration", 0, "fid", upload(peer, data), "SHA1",
				StringUtil.getByteArraySHA1String(data)));
	}

	@Test
	public void setsThisChatsBackgroundFromTheChatMenu() throws Exception {
		ThreadsView threads = signInAndReceive("background", "nice wallpaper");
		SingleChatsBox chat = openFirstThread(threads);
		until(() -> shown(chat, "nice wallpaper") != null);
		View wall = chat.findViewById(R.id.backgroundview);
		// Before a background is chosen, no sampled pixel is near the background colour.
		assertEquals(0, inked(wall));

		// the menu's "change background": the server's list; a tap fetches one, the next takes it
		chat.onOptionsItemSelected(new RoboMenuItem(2));
		until(() -> run.top() instanceof SelectBackground);
		SelectBackground select = (SelectBackground) run.top();
		GridView grid = select.findViewById(R.id.background_list);
		// More than one child, so the child at position 1 exists to be tapped.
		until(() -> grid.getChildCount() > 1);
		// The first tap fetches the picture; its button hides once fetched, and the second tap
		// below chooses it.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		until(() -> grid.getChildAt(1).findViewById(R.id.button).getVisibility() != View.VISIBLE);
		run.shot();
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		until(() -> select.isFinishing());
		// count reads the background_id itself, which must be 1, the picture tapped.
		assertEquals(1, count("select background_id from threads where phoneno=?", peer.id));

		// back in the chat, it shows the picture behind the messages
		chat.onResume();
		assertTrue(inked(wall) > 0);
	}

	/** How many pixels of the view show the stand-in's background ink (0x3060A0). */
	private static int inked(View v) {
		// The view is drawn into a bitmap of its own size; it must already be laid out, as a zero
		// size is not a valid bitmap.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		int n = 0;
		// Every fourth pixel in each direction is sampled, so a 100 by 100 view gives 25 by 25, or
		// 625 samples.
		for (int x = 0; x < b.getWidth(); x += 4) {
			for (int y = 0; y < b.getHeight(); y += 4) {
				int p = b.getPixel(x, y);
				// A sample counts when its summed channel distance to 0x30, 0x60, 0xA0 is under
				// 24: for example 0x38, 0x60, 0xA0 differs by 8 and counts.
				n += Math.abs(Color.red(p) - 0x30) + Math.abs(Color.green(p) - 0x60) + Math.abs(Color.blue(p) - 0xA0) < 24 ? 1 : 0;
			}
		}
		return n;
	}

	/** Puts a file on the stand-in over HTTP for this peer and returns its file id. */
	private static String upload(Peer who, byte[] data) throws Exception {
		// The peer's session identifies the uploader in the query string.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/accounts/avatar?ssid=" + who.session)
				.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
		try (OutputStream o = c.getOutputStream()) {
			// A one-part multipart body with boundary "part", holding the bytes as a file named
			// p.png.
			o.write(("--part\r\nContent-Disposition: form-data; name=\"image\"; filename=\"p.png\"\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			o.write(data);
			o.write("\r\n--part--\r\n".getBytes(StandardCharsets.ISO_8859_1));
		}
		String json = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The response is searched for "id=" and digits; the assertion shows the whole response if
		// none is found.
		Matcher m = Pattern.compile("id=(\\d+)").matcher(json);
		assertTrue(json, m.find());
		return m.group(1);
	}

	/** The bytes the peer got in big message pieces of this protocol. */
	private int pieces(int protocol) {
		int n = 0;
		for (ContentValues p : pushes) {
			// Only 0x22 pushes of the given protocol count; each adds the length of its body.
			if (p.getAsInteger("CmdNum") == 0x22 && p.getAsInteger("SmsProtocol") == protocol) {
				n += p.getAsByteArray("SmsBody").length;
			}
		}
		return n;
	}

	private static int count(String sql, String... args) {
		try (Cursor c = WeiyouService.mTabCollection.db.rawQuery(sql, args)) {
			// Returns -1 when the query finds no row, so a wait on a row that is not there yet
			// keeps going.
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}

	/** The dice the peer got: a text push of one digit. */
	private ContentValues dice() {
		for (ContentValues p : pushes) {
			// The first command-2 push whose body is one digit; the texts these tests send never
			// match.
			if (p.getAsInteger("CmdNum") == 2 && p.getAsString("SmsBody").matches("\\d")) {
				return p;
			}
		}
		return null;
	}
}
