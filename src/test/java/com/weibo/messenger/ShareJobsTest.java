/*
 * Drives the whole app under Robolectric through sharing from other apps, forwarding to several
 * chats, wishes and microblog features, checking both sides of each flow. Each test makes a fresh
 * AppRun in its own directory, usually signs alice in and creates a Peer, bob, whose message to
 * her gives her a chat. A test then fires intents or broadcasts and clicks views on the top
 * activity, waiting with run.pump until a screen or database condition holds. It asserts on rows
 * in the service's tables through count and on what the peers receive through pushTo. The run and
 * peers are fields so that tearDown can close every peer that was made and then stop the run.
 */
package com.weibo.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.view.FavoritesView;
import com.weibo.messenger.view.LatestChatsForwardView;
import com.weibo.messenger.view.OldFavoritesView;
import com.weibo.messenger.view.SecondarySettingView;
import com.weibo.messenger.view.SettingView;
import com.weibo.messenger.view.ShadowLocalActivityManager;
import com.weibo.messenger.view.ShadowReceiverContext;
import com.weibo.messenger.view.SplashView;
import com.weibo.messenger.view.TabMainFrame;
import com.weibo.messenger.view.UserInfoView;
import com.weibo.messenger.view.WeiboPhotoView;
import com.weibo.messenger.view.ThreadsView;
import com.weibo.messenger.view.favs.WeiboFavsView;
import com.weibo.messenger.view.wish.WishChatView;
import com.weibo.messenger.view.wish.WishReceiveView;
import com.weibo.messenger.view.wish.WishSettingView;
import com.weibo.messenger.view.wish.WishThreadView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Forward and share, wishes and the microblog, run from the start against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowReceiverContext.class, ShadowLocalActivityManager.class })
public class ShareJobsTest {

	// Supplies the running method's name, which becomes the per-test directory so that runs never
	// share files.
	@Rule
	public TestName name = new TestName();

	// Assigned at the start of every test, before any peer exists; tearDown stops it after the
	// peers are closed.
	private AppRun run;
	// Made by signInWithChat; it stays null in a test that signs in without it, and tearDown skips
	// it then.
	private Peer bob;
	// Only fileIsForwardedToManyChats creates this second peer.
	private Peer carol;

	@After
	public void tearDown() throws Exception {
		// Closes whichever peers this test created; a null entry means that peer was never made.
		for (Peer peer : new Peer[] { bob, carol }) {
			if (peer != null) {
				peer.close();
			}
		}
		run.stop();
	}

	/** Signs alice in and lets bob write to her, so that she has a chat with him. */
	private TabMainFrame signInWithChat() throws Exception {
		// The directory is named after the test method, so each test starts from its own files.
		run = new AppRun(new File("target/jobs-share/" + name.getMethodName()));
		TabMainFrame frame = run.start();
		run.signIn(frame, "alice", "pw");
		// Bob's message is what gives alice a chat; chatWith returns only once it is stored.
		bob = chatWith("imei-bob");
		return frame;
	}

	/** A peer that has written to alice. */
	private Peer chatWith(String imei) throws Exception {
		Peer peer = new Peer(8081, imei);
		// Alice's own weibo id, read from the app after sign-in, is the address of the message.
		String me = XmsConn.getWeiboId(RuntimeEnvironment.getApplication());
		peer.post(Peer.values("CmdNum", 2, "SmsId", 1L, "SmsAddress", me, "SmsBody", "hi alice"));
		// The chat exists on alice's side once the service has stored at least one sms row whose
		// address is this peer's id.
		run.pump(() -> count("sms", "address=?", peer.id) > 0);
		return peer;
	}

	// Joins table and where into the SQL text while the values are bound through args; for example
	// count("sms", "address=?", id) runs SELECT COUNT(*) FROM sms WHERE address=? with id bound.
	// It reads the service's static table collection, so it can only run once sign-in has opened
	// the database.
	private static int count(String table, String where, String... args) {
		try (Cursor c = WeiyouService.mTabCollection.db.rawQuery(
				"SELECT COUNT(*) FROM " + table + " WHERE " + where, args)) {
			// COUNT(*) always yields exactly one row, so the result of moveToFirst is not checked.
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	/** A small red picture in the app's cache. */
	private static File picture() throws Exception {
		// The same file name is used on every call, so a second call overwrites the first picture.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the bytes.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return picture;
	}

	/** Picks the rows with the given keys in the forward list and presses send. */
	private void forwardTo(String... keys) throws Exception {
		// Rows of the forward list are told apart by their content description, which is what the
		// keys match.
		ListView list = (ListView) run.top().findViewById(R.id.lv_alpha_content);
		for (String key : keys) {
			// Each key is waited for on its own, because rows can appear after the screen opens;
			// the position is looked up again after the wait.
			run.pump(() -> findRow(list, key) >= 0);
			int position = findRow(list, key);
			// Each click picks one receiver, so several keys leave several picks in place for the
			// single send.
			list.performItemClick(list.getChildAt(position), position, 0);
		}
		run.shot();
		// One press sends to every row picked above.
		run.top().findViewById(R.id.bt_right).performClick();
	}

	/** The next push of the command to the peer (other pushes are skipped). */
	private static ContentValues pushTo(Peer peer, int cmd) throws Exception {
		// Up to five pushes are read; any push of another command is dropped for good, so a test
		// that wants two commands from one peer must ask for them in the order they arrive.
		for (int i = 0; i < 5; i++) {
			ContentValues push = peer.ping();
			if (push.getAsInteger("CmdNum") == cmd) {
				return push;
			}
		}
		// Five pushes without a match fail the test.
		throw new AssertionError("no push " + cmd);
	}

	// Measures and lays the list out at 480 by 800 on each call, because a ListView creates its
	// child views only during layout. It returns the child index whose content description equals
	// the key, or -1; only rows that fit in that area are searched.
	private static int findRow(ListView list, String key) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++) {
			// String.valueOf turns a missing description into the text "null", so such a row never
			// matches an id key.
			if (key.equals(String.valueOf(list.getChildAt(i).getContentDescription()))) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void sharedTextFromAnotherAppIsSentToTheChosenContact() throws Exception {
		signInWithChat();
		// a picture share without the picture opens the app as it is
		Intent bare = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.setClass(RuntimeEnvironment.getApplication(), SplashView.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The share carries no picture stream, and the test expects the app to go through the
		// splash screen to the main frame rather than to the forward list.
		RuntimeEnvironment.getApplication().startActivity(bare);
		run.pump(() -> run.top() instanceof SplashView);
		run.pump(() -> run.top() instanceof TabMainFrame);
		assertTrue(run.top() instanceof TabMainFrame);
		// A plain text share with a subject; it also goes through the splash screen, but this time
		// it must end on the forward list.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, "分享").putExtra(Intent.EXTRA_TEXT, "look at this")
				.setClass(RuntimeEnvironment.getApplication(), SplashView.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		RuntimeEnvironment.getApplication().startActivity(send);
		run.pump(() -> run.top() instanceof LatestChatsForwardView);
		forwardTo(bob.id);
		// The forward screen finishing is the sign that the send was handled.
		run.pump(() -> run.top().isFinishing());

		// Exactly one stored row shows the text was sent once; bob's push of command 2 must carry
		// the same text.
		assertEquals(1, count("sms", "body=?", "look at this"));
		assertEquals("look at this", pushTo(bob, 2).getAsString("SmsBody"));
	}

	/** A picture of a chat, forwarded from its menu to two friends and a multi-person chat: each gets the file. */
	@Test
	public void fileIsForwardedToManyChats() throws Exception {
		signInWithChat();
		carol = chatWith("imei-carol");
		// Carol creates a multi-person chat whose one listed member is alice; the reply to her
		// post carries the new chat's MucId.
		String muc = carol.post(Peer.values("CmdNum", 128, "MucSubject", "us", "is_public", 0, "Count", 1,
				"UserWeiboId_0", XmsConn.getWeiboId(RuntimeEnvironment.getApplication()))).getAsString("MucId");
		// The chat must be known locally before the forward list can offer it as a row.
		run.pump(() -> WeiyouService.mTabCollection.isMultiChatExist(muc));
		File picture = picture();
		// The picture's bytes are kept so that what each peer receives can be compared byte for
		// byte.
		byte[] bytes = Files.readAllBytes(picture.toPath());
		// Opens the forward screen directly with the extras a chat's menu hands on for a file:
		// protocol 1, the file path as body and the size in bytes as a long.
		Intent forward = new Intent(RuntimeEnvironment.getApplication(), LatestChatsForwardView.class)
				.putExtra("UserWeiboId", bob.id).putExtra("SmsBody", picture.getPath())
				.putExtra("SmsProtocol", 1).putExtra("SmsSubject", "")
				.putExtra("SHA1", StringUtil.getByteArraySHA1String(picture.getPath()))
				.putExtra("ThreadCategory", 0).putExtra("ContentSize", (long) bytes.length)
				.putExtra("thumb", "").putExtra("duration", 0).putExtra("IsOnLine", true)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		RuntimeEnvironment.getApplication().startActivity(forward);
		run.pump(() -> run.top() instanceof LatestChatsForwardView);
		// The multi-person chat's row is keyed by "1:" before its id, while the two friends are
		// keyed by their plain ids.
		forwardTo(bob.id, carol.id, "1:" + muc);
		run.pump(() -> run.top().isFinishing());

		for (Peer peer : new Peer[] { bob, carol }) {
			// Each friend must receive a push of command 0x22 carrying protocol 1 and exactly the
			// picture's bytes.
			ContentValues piece = pushTo(peer, 0x22);
			assertEquals(1, (int) piece.getAsInteger("SmsProtocol"));
			assertArrayEquals(bytes, piece.getAsByteArray("SmsBody"));
		}
		// carol, in the multi-person chat too, hears it there as well
		assertArrayEquals(bytes, pushTo(carol, 0x85).getAsByteArray("SmsBody"));
	}

	/**
	 * A text wish, to the friend picked after Send on the wish list, and then a picture wish from
	 * the wish screen reach the friend, with a background.
	 */
	@Test
	public void wishWithTextAndPictureReachesTheFriend() throws Exception {
		signInWithChat();
		String me = XmsConn.getWeiboId(RuntimeEnvironment.getApplication());
		// Bob posts command 58 with alice's id; the wait below holds once alice's contacts have a
		// row for bob with isfriend 0.
		bob.post(Peer.values("CmdNum", 58, "UserWeiboId", Long.valueOf(me)));
		run.pump(() -> count("newfavs", "weiboid=? AND isfriend=0", bob.id) == 1);
		RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(),
				WishThreadView.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		run.pump(() -> run.top() instanceof WishThreadView);
		// Send on the wish list opens the friend picker, where forwardTo picks bob and presses
		// send, leading to the wish screen.
		run.top().findViewById(R.id.rl_send_wish).performClick();
		run.pump(() -> run.top() instanceof OldFavoritesView);
		forwardTo(bob.id);
		run.pump(() -> run.top() instanceof WishChatView);
		WishChatView wish = (WishChatView) run.top();
		// Pressed before the text is typed; the push checked below must carry a Background above
		// zero.
		wish.findViewById(R.id.image_switch).performClick();
		((EditText) wish.findViewById(R.id.et_textinput)).setText("happy new year");
		wish.findViewById(R.id.bt_send).performClick();
		run.pump(() -> wish.isFinishing());

		// The wish is stored once as a type 2 row with the typed body.
		assertEquals(1, count("wishes", "body=? AND type=2", "happy new year"));
		ContentValues text = pushTo(bob, 2);
		assertEquals("happy new year", text.getAsString("SmsBody"));
		assertTrue(text.getAsLong("Background") > 0);

		// The picture comes back from the filter screen as OperatePictureActivity hands it on.
		WishChatView pictureWish = openWish();
		// a failed login shows the offline bar on the wish screen
		pictureWish.sendBroadcast(new Intent("weiyouActionLoginFail"));
		run.pump(() -> pictureWish.findViewById(R.id.tv_noti) != null);
		assertTrue(pictureWish.findViewById(R.id.tv_noti) != null);
		// The broadcast names WishChatView as the activity it came from and gives the picture's
		// path; the screen is ready to send once its image input shows a drawable.
		pictureWish.sendBroadcast(new Intent("weiyouActionGetFilteredPhoto")
				.putExtra("picture_path", picture().getPath())
				.putExtra("from_activity", WishChatView.class.getName()));
		ImageView input = (ImageView) pictureWish.findViewById(R.id.iv_imageinput);
		run.pump(() -> input.getDrawable() != null);
		pictureWish.findViewById(R.id.bt_send).performClick();
		run.pump(() -> pictureWish.isFinishing());

		// The picture wish is stored as a protocol 1, type 2 row, and bob gets a 0x22 push with
		// protocol 1 and a positive Background although this screen was opened without the switch.
		assertEquals(1, count("wishes", "protocol=1 AND type=2"));
		ContentValues piece = pushTo(bob, 0x22);
		assertEquals(1, (int) piece.getAsInteger("SmsProtocol"));
		assertTrue(piece.getAsLong("Background") > 0);
	}

	/** The wish screen as the friend picker opens it, for bob. */
	private WishChatView openWish() throws Exception {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), WishChatView.class)
				.putExtra("SmsAddress", new String[] { bob.id }).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		RuntimeEnvironment.getApplication().startActivity(open);
		// The check on isFinishing skips an earlier wish screen that is still on top while it
		// closes, so the screen just started is returned.
		run.pump(() -> run.top() instanceof WishChatView && !run.top().isFinishing());
		return (WishChatView) run.top();
	}

	/** Bob's wish shows in the wish list; opening it marks it read, closing the thread clears it. */
	@Test
	public void receivedWishIsReadAndCleared() throws Exception {
		signInWithChat();
		String me = XmsConn.getWeiboId(RuntimeEnvironment.getApplication());
		// Bob sends command 144 with a body, Background 2 and alice as its single recipient; the
		// wait below holds once it is stored unread.
		bob.post(Peer.values("CmdNum", 144, "SmsId", 2L, "SmsBody", "all the best", "Background", 2L,
				"IdCount", 1, "UserWeiboId_0", me));
		run.pump(() -> count("wishes", "address=? AND read=0", bob.id) == 1);
		String id;
		// The wish list's rows are keyed by the wish's _id, so the id is read back to find the
		// row.
		try (Cursor c = WeiyouService.mTabCollection.db.rawQuery("SELECT _id FROM wishes WHERE address=?",
				new String[] { bob.id })) {
			c.moveToFirst();
			id = c.getString(0);
		}

		RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(),
				WishThreadView.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		run.pump(() -> run.top() instanceof WishThreadView);
		WishThreadView threads = (WishThreadView) run.top();
		ListView list = (ListView) threads.findViewById(R.id.lv_message);
		run.pump(() -> findRow(list, id) >= 0);
		// Tapping the row opens the wish; the body shown and the row turning read=1 are both
		// checked.
		list.performItemClick(list.getChildAt(findRow(list, id)), findRow(list, id), 0);
		run.pump(() -> run.top() instanceof WishReceiveView);
		run.shot();
		assertEquals("all the best", ((TextView) run.top().findViewById(R.id.tv_sms)).getText().toString());
		run.pump(() -> count("wishes", "_id=? AND read=1", id) == 1);
		assertEquals(1, count("wishes", "_id=? AND read=1", id));

		// The position is looked up again, because findRow lays the list out anew after the wish
		// screen was shown.
		int position = findRow(list, id);
		// The long click sets up the row as the target of the context menu before the remove item
		// is chosen.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
		threads.onContextItemSelected(new RoboMenuItem(R.id.item_remove_thread));
		run.pump(() -> count("wishes", "address=?", bob.id) == 0);
		assertEquals(0, count("wishes", "address=?", bob.id));
	}

	/** The wish settings: festival notifications off, then the add-on uninstalled and its wishes gone. */
	@Test
	public void wishNotificationsOffThenUninstalled() throws Exception {
		// This test needs no peer, so it signs in without signInWithChat and bob stays null.
		run = new AppRun(new File("target/jobs-share/" + name.getMethodName()));
		run.signIn(run.start(), "alice", "pw");
		RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(),
				WishSettingView.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		run.pump(() -> run.top() instanceof WishSettingView);
		WishSettingView setting = (WishSettingView) run.top();
		// One click on the festival row turns off notifications for add-on 2.
		setting.findViewById(R.id.rl_festival_notify).performClick();
		run.pump(() -> !WeiyouService.mTabCollection.weiAddOnsTable.isNotificationOn(2));
		assertFalse(WeiyouService.mTabCollection.weiAddOnsTable.isNotificationOn(2));

		// Uninstall asks for confirmation; the dialog's positive button confirms it, after which
		// the add-on is no longer installed and the settings screen finishes.
		setting.findViewById(R.id.bt_unistall).performClick();
		run.shot();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.pump(() -> setting.isFinishing());
		assertFalse(WeiyouService.mTabCollection.weiAddOnsTable.isInstall(2));
		assertTrue(setting.isFinishing());
	}

	/** The microblog followings screen fetches whom alice follows and stores them as contacts. */
	@Test
	public void weiboFollowingsAreFetched() throws Exception {
		signInWithChat();
		// The broadcast carries ActionType 75 and bob's id; bob must then receive a push of
		// command 0x35.
		Intent follow = new Intent("weiyouUserLogInAndOut").putExtra("ActionType", 75).putExtra("UserWeiboId", bob.id);
		RuntimeEnvironment.getApplication().sendBroadcast(follow);
		// The counter sits in an array because the lambda cannot change a local variable; the
		// condition becomes true on its 42nd check, when the value read is 41, so this is a fixed
		// wait with nothing to watch.
		int[] rounds = { 0 };
		run.pump(() -> rounds[0]++ > 40);
		pushTo(bob, 0x35);

		RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(),
				WeiboFavsView.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// The wait needs both the followings screen on top and bob stored as a category 1 contact.
		run.pump(() -> run.top() instanceof WeiboFavsView
				&& count("newfavs", "weiboid=? AND category=1", bob.id) == 1);
		run.shot();
		assertEquals(1, count("newfavs", "weiboid=? AND category=1", bob.id));
		// The fetch also records its time in PerfRunningInfo, which must be above zero afterwards.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("PerfRunningInfo", 0)
				.getLong("get_weibo_favs_list_time", 0) > 0);
	}

	/** Post: feedback sent from About is posted as a microblog status too, which a follower gets. */
	@Test
	public void feedbackFromAboutIsPostedToTheMicroblog() throws Exception {
		TabMainFrame frame = signInWithChat();
		String me = XmsConn.getWeiboId(RuntimeEnvironment.getApplication());
		bob.post(Peer.values("CmdNum", 58, "UserWeiboId", Long.valueOf(me)));
		((ViewGroup) frame.findViewById(R.id.ll_tabs)).getChildAt(3).performClick();
		frame.getLocalActivityManager().getCurrentActivity().findViewById(R.id.bt_setting).performClick();
		run.pump(() -> run.top() instanceof SettingView);
		run.top().findViewById(R.id.rl_about).performClick();
		run.pump(() -> run.top() instanceof SecondarySettingView);
		run.top().findViewById(R.id.rl_feedback).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.et_feedback)).setText("works well");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The expected toast is read from the app's resources, so the check holds whatever text
		// the string has.
		String posted = frame.getString(R.string.toast_uploadsuccess);
		run.pump(() -> posted.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(posted, ShadowToast.getTextOfLatestToast());

		// Bob's session reads the statuses over HTTP from the local server; the first status must
		// be alice's, with the feedback text.
		URL statuses = new URL("http://127.0.0.1:8080/statuses/threads?ssid=" + bob.session);
		try (InputStream in = statuses.openStream()) {
			JSONObject status = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("statuses")
					.getJSONObject(0);
			assertEquals(me, status.getString("uid"));
			assertEquals("works well", status.getString("text"));
		}
	}

	/** Latest statuses: a friend's new microblog status, fetched on a pull-down of the contacts, is kept. */
	@Test
	public void latestWeiboStatusesOfFriendsAreFetched() throws Exception {
		TabMainFrame frame = signInWithChat();
		String me = XmsConn.getWeiboId(RuntimeEnvironment.getApplication());
		bob.post(Peer.values("CmdNum", 58, "UserWeiboId", Long.valueOf(me)));
		run.pump(() -> count("newfavs", "weiboid=? AND isfriend=0", bob.id) == 1);
		// Bob posts a status over HTTP, with its space URL-encoded, before alice asks for news.
		new URL("http://127.0.0.1:8080/weibos/update?status=out%20walking&ssid=" + bob.session).openStream().close();
		((ViewGroup) frame.findViewById(R.id.ll_tabs)).getChildAt(1).performClick();
		run.pump(() -> frame.getLocalActivityManager().getCurrentActivity() instanceof FavoritesView);
		((FavoritesView) frame.getLocalActivityManager().getCurrentActivity()).onUpdate();
		// The fetched status is kept as bob's signature in his contact row.
		run.pump(() -> count("newfavs", "weiboid=? AND signature=?", bob.id, "out walking") == 1);
		run.shot();
		assertEquals(1, count("newfavs", "weiboid=? AND signature=?", bob.id, "out walking"));
	}

	/** A contact's microblog photos: the profile's photo row shows the photo the contact added. */
	@Test
	public void weiboPhotosOfAContactShow() throws Exception {
		signInWithChat();
		// Bob adds a photo over HTTP; the row stored on alice's side must have an avatar URL
		// ending in photo1.
		new URL("http://127.0.0.1:8080/accounts/update_profile?image=photo1&ssid=" + bob.session).openStream().close();
		RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(),
				UserInfoView.class).putExtra("UserWeiboId", bob.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		run.pump(() -> run.top() instanceof UserInfoView);
		run.top().findViewById(R.id.rl_weibo_photo).performClick();
		run.pump(() -> run.top() instanceof WeiboPhotoView);
		// The grid is a private field of the photo screen, so it is read by reflection.
		GridView grid = ReflectionHelpers.getField(run.top(), "mGridView");
		run.pump(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		run.shot();
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(1, count("photoweibo", "weiboid=? AND avatarurl LIKE ?", bob.id, "%photo1"));
	}

	/** A pull-down on the thread list imports the recent direct messages a new phone lacks. */
	@Test
	public void directMessagesAreImportedOnPullDown() throws Exception {
		TabMainFrame frame = signInWithChat();
		// Bob's messages are deleted locally so that only the import can bring his message back.
		WeiyouService.mTabCollection.db.delete("sms", "address=?", new String[] { bob.id });
		run.pump(() -> frame.getLocalActivityManager().getCurrentActivity() instanceof ThreadsView);
		ThreadsView threads = (ThreadsView) frame.getLocalActivityManager().getCurrentActivity();
		// onUpdate stands in for the pull-down on the thread list, which is the screen the main
		// frame shows first.
		threads.onUpdate();
		run.pump(() -> count("sms", "address=? AND body=?", bob.id, "hi alice") == 1);
		assertEquals(1, count("sms", "address=? AND body=?", bob.id, "hi alice"));
	}
}
