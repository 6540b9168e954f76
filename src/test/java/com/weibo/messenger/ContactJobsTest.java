package com.weibo.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.view.BindTelephoneNumberVerificationView;
import com.weibo.messenger.view.BindTelephoneNumberView;
import com.weibo.messenger.view.BuddySuggestView;
import com.weibo.messenger.view.CitiesActivity;
import com.weibo.messenger.view.ContactsMatchStartView;
import com.weibo.messenger.view.FavoritesView;
import com.weibo.messenger.view.FriendAssistant;
import com.weibo.messenger.view.MobileUserInfoView;
import com.weibo.messenger.view.MyInfoView;
import com.weibo.messenger.view.SecondarySettingView;
import com.weibo.messenger.view.SettingView;
import com.weibo.messenger.view.ShadowLocalActivityManager;
import com.weibo.messenger.view.ShadowReceiverContext;
import com.weibo.messenger.view.TabMainFrame;
import com.weibo.messenger.view.ThreadsView;
import com.weibo.messenger.view.UserInfoView;
import com.weibo.messenger.view.favs.FirstRecommandFriendView;
import com.weibo.messenger.view.favs.MobileFavsView;
import com.weibo.messenger.view.favs.SearchNickView;
import com.weibo.messenger.view.favs.WeiboFavsView;

import java.io.File;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StandInServer;

/**
 * The contacts and profile jobs, each run from the app's own screens against the stand-in server,
 * with a Peer (user 1002, signed in after the app, user 1001) on the other side.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowReceiverContext.class, ShadowLocalActivityManager.class })
public class ContactJobsTest {

	/** The app's user signs in first and gets the first id; the Peer gets the next. */
	private static final String ME = "1001";

	private StandInServer mServer;
	private AppRun mRun;
	private TabMainFrame mFrame;
	private Peer mPeer;

	@Rule
	public TestName mName = new TestName();

	/** Signs in; the Peer signs in after the app. */
	@Before
	public void signIn() throws Exception {
		mServer = StandInServer.start(8080, 8081);
		mRun = new AppRun(new File("target/jobs-contacts/" + mName.getMethodName()));
		mFrame = mRun.start();
		mRun.signIn(mFrame, "alice", "pw");
		mRun.pump(() -> mRun.top() instanceof FirstRecommandFriendView);
		mPeer = new Peer(8081, "imei-peer");
		if (!"suggestions".equals(mName.getMethodName())) {
			// the first sign-in's suggestions, passed over
			mRun.top().onBackPressed();
		}
	}

	@After
	public void stop() throws Exception {
		try {
			mPeer.close();
			mRun.stop();
		} finally {
			mServer.stop();
		}
	}

	/**
	 * The contacts tab, entered from the conversations tab: the list reads the database each time
	 * the tab comes in front, so it holds what was stored before.
	 */
	private FavoritesView favorites() throws Exception {
		ViewGroup tabs = (ViewGroup) mFrame.findViewById(R.id.ll_tabs);
		tabs.getChildAt(0).performClick();
		mRun.pump(() -> mFrame.getLocalActivityManager().getCurrentActivity() instanceof ThreadsView);
		tabs.getChildAt(1).performClick();
		mRun.pump(() -> mFrame.getLocalActivityManager().getCurrentActivity() instanceof FavoritesView);
		mRun.shot();
		return (FavoritesView) mFrame.getLocalActivityManager().getCurrentActivity();
	}

	private static int count(String sql, String... args) {
		try (Cursor c = WeiyouService.mTabCollection.db.rawQuery(sql, args)) {
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}

	/** Whether a row of the screen's list shows the text. */
	private static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v.isShown();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The Peer becomes a friend (it approves the app's user) and shows in the contacts list. */
	@Test
	public void contactsList() throws Exception {
		befriend();
		FavoritesView favs = favorites();
		mRun.pump(() -> shows(favs.getWindow().getDecorView(), "user" + mPeer.id));
		mRun.shot();
		assertTrue(shows(favs.getWindow().getDecorView(), "user" + mPeer.id));
	}

	/** The Peer becomes the app's user's friend. */
	private void befriend() throws Exception {
		mPeer.post(Peer.values("CmdNum", 58, "UserWeiboId", Long.valueOf(ME)));
		mRun.pump(() -> count("select count(*) from newfavs where weiboid=? and isfriend=0", mPeer.id) == 1);
		assertEquals(1, count("select count(*) from newfavs where weiboid=? and isfriend=0", mPeer.id));
	}

	/** The Peer's profile, opened as the app opens it from a contact row. */
	private UserInfoView profile() throws Exception {
		mRun.top().startActivity(new Intent(mRun.top(), UserInfoView.class).putExtra("UserWeiboId", mPeer.id));
		mRun.pump(() -> mRun.top() instanceof UserInfoView);
		UserInfoView info = (UserInfoView) mRun.top();
		mRun.pump(() -> shows(info.getWindow().getDecorView(), "user" + mPeer.id));
		return info;
	}

	/** Pings as the Peer (in the background, while the app runs) until the push comes. */
	private ContentValues push(int cmd) throws Exception {
		FutureTask<ContentValues> f = new FutureTask<>(() -> {
			for (int i = 0; i < 10; i++) {
				ContentValues got = mPeer.ping();
				if (got.getAsInteger("CmdNum") == cmd) {
					return got;
				}
			}
			return null;
		});
		new Thread(f).start();
		mRun.pump(f::isDone);
		return f.get();
	}

	/** Presses OK on the dialog in front. */
	private void confirm() throws Exception {
		mRun.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		mRun.shot();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** A contact's profile: tapped in the contacts list, it shows what the server knows. */
	@Test
	public void profileFromTheList() throws Exception {
		befriend();
		FavoritesView favs = favorites();
		mRun.pump(() -> avatarOf(favs, mPeer.id) != null);
		avatarOf(favs, mPeer.id).performClick();
		mRun.pump(() -> mRun.top() instanceof UserInfoView);
		UserInfoView info = (UserInfoView) mRun.top();
		mRun.pump(() -> shows(info.getWindow().getDecorView(), "user" + mPeer.id));
		mRun.shot();
		assertTrue(shows(info.getWindow().getDecorView(), "user" + mPeer.id));
		// back from it, the list draws its avatars again
		mRun.back(mFrame);
		assertTrue(shows(favs.getWindow().getDecorView(), "user" + mPeer.id));
	}

	/** Whether the view with this id and content description shows. */
	private static boolean showsView(View root, String description, int viewId) {
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.stream().anyMatch(v -> v.getId() == viewId && v.isShown());
	}

	private static View avatarOf(FavoritesView favs, String id) {
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		favs.getWindow().getDecorView().findViewsWithText(found, id, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		for (View v : found) {
			if (v.getId() == R.id.image_icon) {
				return v;
			}
		}
		return null;
	}

	/** Search by nick: the Peer's nick, with a space, set from the Peer's profile, finds the Peer. */
	@Test
	public void searchByNick() throws Exception {
		mPeer.post(Peer.values("CmdNum", 48, "UserEmail", "", "UserNick", "Bird song", "UserSignature", "", "UserGender", 0,
				"UserAge", 0, "UserCity", "", "UserNote", "", "UserAvatarId", 0L));
		assertTrue(shows(search("Bird song"), "Bird song"));
	}

	/** Searches by nick (or id) in the nick search screen until the Peer's row shows. */
	private ListView search(String what) throws Exception {
		mRun.top().startActivity(new Intent(mRun.top(), SearchNickView.class));
		mRun.pump(() -> mRun.top() instanceof SearchNickView);
		SearchNickView search = (SearchNickView) mRun.top();
		((EditText) search.findViewById(R.id.et_search)).setText(what);
		search.findViewById(R.id.bt_right).performClick();
		ViewGroup content = (ViewGroup) search.findViewById(R.id.ll_content);
		mRun.pump(() -> content.getChildAt(0) instanceof ListView && showsView(content, mPeer.id, R.id.image_icon));
		mRun.shot();
		return (ListView) content.getChildAt(0);
	}

	/**
	 * A stranger without a nick is asked for at each message it sends: its avatar is fetched, and
	 * fetched again once the stranger changes it.
	 */
	@Test
	public void strangersChangedAvatarIsFetchedAgain() throws Exception {
		mPeer.post(Peer.values("CmdNum", 48, "UserEmail", "", "UserNick", "", "UserSignature", "", "UserGender", 0,
				"UserAge", 0, "UserCity", "", "UserNote", "", "UserAvatarId", 0L));
		// the stand-in's chat background and captcha pictures, each the Peer's avatar in turn
		String peer = "http://127.0.0.1:8080/%s?ssid=" + mPeer.session;
		new URL(String.format(peer, "background/lists")).openStream().close();
		new URL(String.format(peer, "mobile/update_verifycode")).openStream().close();
		String[] avatars = { "background", "captcha" };
		String fetched = "select count(*) from newfavs where weiboid=? and avatarlocalfile=?";
		for (int i = 0; i < avatars.length; i++) {
			new URL(String.format(peer, "accounts/avatar") + "&image=" + avatars[i]).openStream().close();
			mPeer.post(Peer.values("CmdNum", 2, "SmsId", i + 1L, "SmsAddress", ME, "SmsBody", "hi " + i));
			String file = BitmapUtil.getImageFile("http://127.0.0.1:8080/files/get?id=" + avatars[i]).getAbsolutePath();
			mRun.pump(() -> count(fetched, mPeer.id, file) == 1);
			assertEquals(1, count(fetched, mPeer.id, file));
		}
	}

	/** Add by id: the Peer's id found, its profile's add button sends the request the Peer gets. */
	@Test
	public void addById() throws Exception {
		ListView rows = search(mPeer.id);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		mRun.pump(() -> mRun.top() instanceof UserInfoView);
		UserInfoView info = (UserInfoView) mRun.top();
		mRun.pump(() -> info.findViewById(R.id.bt_addfriend).isShown());
		info.findViewById(R.id.bt_addfriend).performClick();
		ContentValues request = push(0x35);
		mRun.shot();
		assertEquals(ME, request.getAsString("UserWeiboId"));
	}

	/**
	 * Approve: the Peer's request, shown by the friend assistant, added back; the Peer hears it.
	 * Another user asks in the same second: each row opens its own requester, and only the Peer
	 * becomes a friend.
	 */
	@Test
	public void approve() throws Exception {
		Peer other = new Peer(8081, "imei-other");
		mPeer.post(Peer.values("CmdNum", 53, "UserWeiboId", Long.valueOf(ME), "confirm_message", "hi, it's me"));
		other.post(Peer.values("CmdNum", 53, "UserWeiboId", Long.valueOf(ME), "confirm_message", "me too"));
		mRun.pump(() -> count("select count(*) from friendassistant") == 2);
		other.close();
		mRun.top().startActivity(new Intent(mRun.top(), BuddySuggestView.class));
		mRun.pump(() -> mRun.top() instanceof BuddySuggestView);
		BuddySuggestView suggest = (BuddySuggestView) mRun.top();
		ListView list = (ListView) suggest.findViewById(R.id.lv_content);
		mRun.pump(() -> list.getChildCount() == 2);
		mRun.shot();
		int row = shows(list.getChildAt(0), "user" + mPeer.id) ? 0 : 1;
		assertTrue(shows(list.getChildAt(1 - row), "user" + other.id));
		assertEquals(other.id, open(list, 1 - row));
		// back on the list, its resume binds the rows again
		mRun.back(suggest);
		mRun.pump(() -> !list.isLayoutRequested());
		assertEquals(mPeer.id, open(list, row));
		UserInfoView info = (UserInfoView) mRun.top();
		mRun.pump(() -> info.findViewById(R.id.bt_addfriend).isShown());
		info.findViewById(R.id.bt_addfriend).performClick();
		assertEquals(ME, push(0x3A).getAsString("UserWeiboId"));
		mRun.pump(() -> count("select count(*) from newfavs where weiboid=? and isfriend=0", mPeer.id) == 1);
		mRun.shot();
		assertEquals(1, count("select count(*) from newfavs where weiboid=? and isfriend=0", mPeer.id));
		assertEquals(0, count("select count(*) from newfavs where weiboid=? and isfriend=0", other.id));
	}

	/** Taps the row of the list; the id of the profile it opens. */
	private String open(ListView list, int row) throws Exception {
		list.performItemClick(list.getChildAt(row), row, 0);
		mRun.pump(() -> mRun.top() instanceof UserInfoView);
		return mRun.top().getIntent().getStringExtra("UserWeiboId");
	}

	/** Remove: the profile's delete, confirmed; the Peer hears the new relation. */
	@Test
	public void remove() throws Exception {
		befriend();
		UserInfoView info = profile();
		shadowOf(info).clickMenuItem(2007);
		confirm();
		push(0x36);
		mRun.pump(() -> info.isFinishing());
		mRun.shot();
		assertEquals(0, count("select count(*) from newfavs where weiboid=? and isfriend=0", mPeer.id));
	}

	/** Blacklist: the profile's blacklist item, confirmed; the server keeps the Peer out. */
	@Test
	public void blacklist() throws Exception {
		befriend();
		UserInfoView info = profile();
		shadowOf(info).clickMenuItem(2005);
		confirm();
		mRun.pump(() -> count("select count(*) from newfavs where weiboid=? and isblack=1", mPeer.id) == 1);
		mRun.shot();
		assertEquals(1, count("select count(*) from newfavs where weiboid=? and isblack=1", mPeer.id));
	}

	/** Remark: set in the profile, shown in the contacts list. */
	@Test
	public void remark() throws Exception {
		befriend();
		UserInfoView info = profile();
		shadowOf(info).clickMenuItem(2001);
		mRun.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.et_prompt)).setText("Bob");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mRun.pump(() -> count("select count(*) from newfavs where weiboid=? and remark='Bob'", mPeer.id) == 1);
		mRun.shot();
		assertEquals(1, count("select count(*) from newfavs where weiboid=? and remark='Bob'", mPeer.id));
	}

	/** Follow: a stranger found by nick, followed from its profile, is then in the followings. */
	@Test
	public void followAndFollowings() throws Exception {
		ListView rows = search("user" + mPeer.id);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		mRun.pump(() -> mRun.top() instanceof UserInfoView);
		UserInfoView info = (UserInfoView) mRun.top();
		mRun.pump(() -> info.findViewById(R.id.rl_relation).isShown());
		info.findViewById(R.id.rl_relation).performClick();
		mRun.pump(() -> count("select count(*) from nicksearch where weiboid=? and friend=2", mPeer.id) == 1);
		mRun.shot();
		assertEquals(1, count("select count(*) from nicksearch where weiboid=? and friend=2", mPeer.id));

		// The followings, fetched by their screen, now hold the Peer.
		mRun.top().startActivity(new Intent(mRun.top(), WeiboFavsView.class));
		mRun.pump(() -> mRun.top() instanceof WeiboFavsView);
		String following = "select count(*) from newfavs where weiboid=? and friend in (0,2) and category=1";
		mRun.pump(() -> count(following, mPeer.id) == 1);
		// listed, with its add button
		View list = mRun.top().getWindow().getDecorView();
		mRun.pump(() -> showsView(list, mPeer.id, R.id.bt_right));
		mRun.shot();
		assertTrue(showsView(list, mPeer.id, R.id.bt_right));
	}

	/** A friend's new signature and status text are kept with the contact. */
	@Test
	public void signatureAndStatusText() throws Exception {
		befriend();
		mPeer.post(Peer.values("CmdNum", 64, "UserSignature", "out walking"));
		mPeer.post(Peer.values("CmdNum", 20, "UserStatus", 1, "UserStatusText", "busy"));
		String stored = "select count(*) from newfavs where weiboid=? and signature='out walking' and statustext='busy'";
		mRun.pump(() -> count(stored, mPeer.id) == 1);
		assertEquals(1, count(stored, mPeer.id));
	}

	/**
	 * Edit profile: my info's edit, a nick too short and one with a space refused each with its
	 * message, a city from the city picker, saved to the server and read back by my info; the
	 * sign-in kept my privacy settings.
	 */
	@Test
	public void editProfileCity() throws Exception {
		SecondarySettingView edit = editProfile();
		edit.findViewById(R.id.rl_nick).performClick();
		AlertDialog nickDialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText nick = (EditText) ((ViewGroup) nickDialog.findViewById(android.R.id.custom)).getChildAt(0);
		nick.setText("Ev");
		nickDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mRun.pump(() -> "Nickname is too short".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Nickname is too short", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.rl_nick).performClick();
		nick.setText("Eve Lyn");
		nickDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mRun.pump(() -> "Nickname cannot contain spaces".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Nickname cannot contain spaces", ShadowToast.getTextOfLatestToast());
		edit.findViewById(R.id.rl_address).performClick();
		Intent picker = shadowOf(edit).getNextStartedActivity();
		assertEquals(CitiesActivity.class.getName(), picker.getComponent().getClassName());
		shadowOf(edit).receiveResult(picker, Activity.RESULT_OK,
				new Intent("Tianjin Nankai").putExtra("arrayReturn", new int[] { 12, 4 }));
		edit.findViewById(R.id.bt_right).performClick();
		mRun.pump(() -> edit.getSharedPreferences("PerfUserInfo", 0).getInt("City", -1) == 4);
		mRun.shot();
		assertEquals("Tianjin Nankai", edit.getSharedPreferences("PerfUserInfo", 0).getString("UserCity", ""));
		// my info reads my profile again: the place's name stays, and its codes; the age is this year's
		edit.getSharedPreferences("PerfUserInfo", 0).edit().putString("UserBirthday", "19900101").commit();
		mRun.top().startActivity(new Intent(mRun.top(), MyInfoView.class));
		mRun.pump(() -> mRun.top() instanceof MyInfoView && !ShadowDialog.getLatestDialog().isShowing());
		mRun.shot();
		assertEquals("Tianjin Nankai", ((TextView) mRun.top().findViewById(R.id.tv_city_value)).getText().toString());
		assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 1990) + "\u5c81 ",
				((TextView) mRun.top().findViewById(R.id.tv_age)).getText().toString());
		assertEquals(12, edit.getSharedPreferences("PerfUserInfo", 0).getInt("Province", -1));
		assertEquals(4, edit.getSharedPreferences("PerfUserInfo", 0).getInt("City", -1));
		// my privacy settings, as the sign-in's own profile gave them: read receipts on
		mRun.pump(() -> edit.getSharedPreferences("PerfStatus", 0).contains("OpenReceipt"));
		assertTrue(edit.getSharedPreferences("PerfStatus", 0).getBoolean("OpenReceipt", false));
	}

	private SecondarySettingView editProfile() throws Exception {
		mRun.top().startActivity(new Intent(mRun.top(), MyInfoView.class));
		mRun.pump(() -> mRun.top() instanceof MyInfoView);
		mRun.top().findViewById(R.id.bt_right).performClick();
		mRun.pump(() -> mRun.top() instanceof SecondarySettingView);
		mRun.shot();
		return (SecondarySettingView) mRun.top();
	}

	/** Avatar: a picture from the camera, cropped, uploaded; the server names the new avatar. */
	@Test
	public void avatar() throws Exception {
		SecondarySettingView edit = editProfile();
		edit.findViewById(R.id.rl_avatar).performClick();
		pick(edit, 0);
		mRun.pump(() -> edit.getSharedPreferences("PerfUserInfo", 0).getString("UserAvatarId", "").contains("/files/"));
		mRun.shot();
		assertTrue(edit.getSharedPreferences("PerfUserInfo", 0).getString("UserAvatarId", "").contains("/files/"));
	}

	/** Photos: two pictures added to the profile's photos, saved; the server's album keeps both. */
	@Test
	public void photos() throws Exception {
		SecondarySettingView edit = editProfile();
		((ViewGroup) edit.findViewById(R.id.image_line1)).getChildAt(0).performClick();
		pick(edit, 1);
		((ViewGroup) edit.findViewById(R.id.image_line1)).getChildAt(1).performClick();
		pick(edit, 1);
		edit.findViewById(R.id.bt_right).performClick();
		mRun.pump(() -> count("select count(*) from picturesuserupload") == 2);
		// my info reads my profile again: both stay
		mRun.top().startActivity(new Intent(mRun.top(), MyInfoView.class));
		mRun.pump(() -> mRun.top() instanceof MyInfoView && !ShadowDialog.getLatestDialog().isShowing());
		mRun.shot();
		assertEquals(2, count("select count(*) from picturesuserupload"));
	}

	/** In the picker dialog in front: the camera (0) or the album (1), a picture there, and its crop. */
	private void pick(SecondarySettingView edit, int way) throws Exception {
		mRun.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(way);
		Intent asked = shadowOf(edit).getNextStartedActivity();
		// the camera writes the picture where the app asks it to
		File picture = way == 0 ? new File(asked.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath())
				: new File(edit.getCacheDir(), "me.png");
		Bitmap b = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (java.io.FileOutputStream o = new java.io.FileOutputStream(picture)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		shadowOf(edit).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
		Intent crop = shadowOf(edit).getNextStartedActivity();
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", b));
	}

	/** Friend assistant: its check setting turned off, stored once the server agrees. */
	@Test
	public void friendAssistant() throws Exception {
		mRun.top().startActivity(new Intent(mRun.top(), FriendAssistant.class));
		mRun.pump(() -> mRun.top() instanceof FriendAssistant);
		FriendAssistant fa = (FriendAssistant) mRun.top();
		fa.findViewById(R.id.rl_friendassistant_check).performClick();
		mRun.pump(() -> !fa.mPrefs.getBoolean("FriendCheck", true));
		mRun.shot();
		assertTrue(!fa.mPrefs.getBoolean("FriendCheck", true));
	}

	/**
	 * Bind a phone number (a step of the matching and add-by-mobile jobs): the number sent, the
	 * code checked, the number kept, then contact matching opens.
	 */
	private ContactsMatchStartView bindPhone() throws Exception {
		mRun.top().startActivity(new Intent(mRun.top(), BindTelephoneNumberView.class));
		mRun.pump(() -> mRun.top() instanceof BindTelephoneNumberView);
		Activity bind = mRun.top();
		((EditText) bind.findViewById(R.id.et_inputnumber)).setText("13800138000");
		bind.findViewById(R.id.btn_nextstep).performClick();
		mRun.pump(() -> mRun.top() instanceof BindTelephoneNumberVerificationView);
		Activity verify = mRun.top();
		((EditText) verify.findViewById(R.id.et_identify)).setText("123456");
		verify.findViewById(R.id.tv_nextstep).performClick();
		mRun.pump(() -> mRun.top() instanceof ContactsMatchStartView);
		mRun.shot();
		assertEquals("13800138000", verify.getSharedPreferences("PerfUserInfo", 0).getString("user_phone_number", ""));
		return (ContactsMatchStartView) mRun.top();
	}

	/**
	 * Phone-contact matching: the phone's contacts uploaded by the matching screen; the Peer, who
	 * bound one of the numbers, is offered to add (the Peer gets the request), the other contact an
	 * invite by SMS; the search box filters them.
	 */
	@Test
	public void phoneContactMatching() throws Exception {
		PhoneContacts phone = Robolectric.buildContentProvider(PhoneContacts.class).create("com.android.contacts").get();
		phone.add(1, "Bob", "139 0000 0001");
		phone.add(2, "Carol", "+86 137-0000-0002");
		new URL("http://127.0.0.1:8080/mobile/send?mobile=13900000001&ssid=" + mPeer.session).openStream().close();
		// Once bound, the matching screen uploads the contacts by itself.
		ContactsMatchStartView match = bindPhone();
		mRun.pump(() -> match.findViewById(R.id.tv_viewcontacts) != null);
		mRun.shot();
		match.findViewById(R.id.tv_viewcontacts).performClick();
		mRun.pump(() -> mRun.top() instanceof MobileFavsView);
		MobileFavsView book = (MobileFavsView) mRun.top();
		mRun.pump(() -> shows(book.getWindow().getDecorView(), "Bob（user" + mPeer.id + "）"));
		mRun.shot();

		rowOf(book, "13700000002").findViewById(R.id.bt_invite).performClick();
		Intent sms = shadowOf(book).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13700000002", sms.getDataString());
		rowOf(book, "13900000001").findViewById(R.id.bt_add).performClick();
		assertEquals(ME, push(0x35).getAsString("UserWeiboId"));

		// the search box keeps the contacts whose name matches
		((EditText) book.findViewById(R.id.et_search)).setText("Car");
		mRun.pump(() -> !shows(book.getWindow().getDecorView(), "Bob（user" + mPeer.id + "）"));
		mRun.shot();
		assertTrue(shows(book.getWindow().getDecorView(), "Carol"));
	}

	/** Unbind: the matching screen, opened again from the settings, cancels the bound number. */
	@Test
	public void unbindPhoneNumber() throws Exception {
		Robolectric.buildContentProvider(PhoneContacts.class).create("com.android.contacts").get()
				.add(1, "Bob", "13900000001");
		ContactsMatchStartView match = bindPhone();
		mRun.pump(() -> match.findViewById(R.id.tv_viewcontacts) != null);
		match.findViewById(R.id.tv_cancelbind).performClick();
		mRun.pump(() -> match.isFinishing());

		((ViewGroup) mFrame.findViewById(R.id.ll_tabs)).getChildAt(3).performClick();
		mFrame.getLocalActivityManager().getCurrentActivity().findViewById(R.id.bt_setting).performClick();
		mRun.pump(() -> mRun.top() instanceof SettingView);
		mRun.top().findViewById(R.id.rl_telephonelink).performClick();
		mRun.pump(() -> mRun.top() instanceof ContactsMatchStartView && mRun.top() != match);
		Activity again = mRun.top();
		again.findViewById(R.id.tv_cancelbind).performClick();
		confirm();
		mRun.pump(() -> again.isFinishing());
		assertEquals("", again.getSharedPreferences("PerfUserInfo", 0).getString("user_phone_number", ""));
	}

	/**
	 * Add by mobile number: the Peer binds a number the phone holds; the friend assistant tells of
	 * it, and its add button, with the confirm message the server asks for, sends the Peer the
	 * request.
	 */
	@Test
	public void addByMobile() throws Exception {
		PhoneContacts phone = Robolectric.buildContentProvider(PhoneContacts.class).create("com.android.contacts").get();
		phone.add(1, "Bob", "13900000001");
		bindPhone();
		mRun.pump(() -> count("select count(*) from mobilefavs where phoneno='13900000001'") == 1);
		// a contact the phone gets later is taken in when the contacts are checked again
		phone.add(2, "Carol", "13700000002");
		mRun.top().sendBroadcast(new Intent("weiyouUserLogInAndOut").putExtra("ActionType", 85));
		mRun.pump(() -> count("select count(*) from mobilefavs where phoneno='13700000002'") == 1);
		assertEquals(1, count("select count(*) from mobilefavs where phoneno='13700000002'"));
		String peer = "http://127.0.0.1:8080/mobile/%s?mobile=13900000001&ssid=" + mPeer.session;
		new URL(String.format(peer, "send")).openStream().close();
		new URL(String.format(peer, "verify")).openStream().close();
		mRun.pump(() -> count("select count(*) from friendassistant where weiboid=? and type=0", mPeer.id) == 1);

		mRun.top().startActivity(new Intent(mRun.top(), BuddySuggestView.class));
		mRun.pump(() -> mRun.top() instanceof BuddySuggestView);
		ListView list = (ListView) mRun.top().findViewById(R.id.lv_content);
		mRun.pump(() -> list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		mRun.pump(() -> mRun.top() instanceof MobileUserInfoView);
		mRun.shot();
		Activity mobile = mRun.top();
		assertTrue(mobile.findViewById(R.id.bt_send_sms).isShown());
		mobile.findViewById(R.id.bt_send_sms).performClick();
		// the progress dialog, then the confirm message dialog
		mRun.pump(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ReflectionHelpers.getField(mobile, "setConfirmMessageEditText")).setText("hi, it's Alice");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ContentValues request = push(0x35);
		assertEquals(ME, request.getAsString("UserWeiboId"));
		assertEquals("hi, it's Alice", request.getAsString("confirm_message"));
		mRun.pump(() -> !mobile.findViewById(R.id.bt_send_sms).isShown());
		mRun.shot();
		assertTrue(!mobile.findViewById(R.id.bt_send_sms).isShown());
	}

	/** The row of the phone number in the phone contacts screen. */
	private static View rowOf(Activity screen, String number) {
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		screen.getWindow().getDecorView().findViewsWithText(found, number, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		for (View v : found) {
			if (v.findViewById(R.id.bt_invite) != null) {
				return v;
			}
		}
		throw new AssertionError("no row for " + number);
	}

	/**
	 * The phone's contacts as the contacts provider gives them: raw contacts, their data rows (a
	 * name and a number each), the contacts and the phone numbers.
	 */
	public static class PhoneContacts extends ContentProvider {
		private SQLiteDatabase mDb;

		@Override
		public boolean onCreate() {
			mDb = SQLiteDatabase.create(null);
			mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, deleted INTEGER DEFAULT 0)");
			mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
					+ " data1 TEXT, data2 TEXT)");
			mDb.execSQL("CREATE VIEW contacts AS SELECT raw_contact_id AS _id, data1 AS display_name FROM data"
					+ " WHERE mimetype='" + StructuredName.CONTENT_ITEM_TYPE + "'");
			mDb.execSQL("CREATE VIEW phones AS SELECT _id, raw_contact_id AS contact_id, data1 FROM data"
					+ " WHERE mimetype='" + Phone.CONTENT_ITEM_TYPE + "'");
			return true;
		}

		void add(long id, String name, String number) {
			mDb.execSQL("INSERT INTO raw_contacts (_id) VALUES (?)", new Object[] { id });
			mDb.execSQL("INSERT INTO data (raw_contact_id, mimetype, data1) VALUES (?, ?, ?)",
					new Object[] { id, StructuredName.CONTENT_ITEM_TYPE, name });
			mDb.execSQL("INSERT INTO data (raw_contact_id, mimetype, data1, data2) VALUES (?, ?, ?, 2)",
					new Object[] { id, Phone.CONTENT_ITEM_TYPE, number });
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String table = uri.equals(Phone.CONTENT_URI) ? "phones" : uri.getPathSegments().get(0);
			return mDb.query(table, projection, selection, args, null, null, order);
		}

		/** A data row's type, as the contacts provider tells it. */
		@Override
		public String getType(Uri uri) {
			try (Cursor c = mDb.rawQuery("SELECT mimetype FROM data WHERE _id=?",
					new String[] { uri.getLastPathSegment() })) {
				return c.moveToFirst() ? c.getString(0) : null;
			}
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Suggestions: asked for once the Peer is there, they show on the first sign-in's screen when
	 * they come; taking them, all ticked, follows the Peer.
	 */
	@Test
	public void suggestions() throws Exception {
		FirstRecommandFriendView first = (FirstRecommandFriendView) mRun.top();
		first.sendBroadcast(new Intent("weiyouUserLogInAndOut").putExtra("ActionType", 125));
		mRun.pump(() -> shows(first.findViewById(R.id.ll_content), "user" + mPeer.id));
		mRun.shot();
		first.findViewById(R.id.bt_right).performClick();
		mRun.pump(() -> first.isFinishing());
		assertTrue(first.isFinishing());
		try (java.util.Scanner in = new java.util.Scanner(new URL("http://127.0.0.1:8080/groups/lists?ssid="
				+ com.weibo.messenger.net.connect.XmsConn.getSessionId(first)).openStream())) {
			assertTrue(in.nextLine().contains("\"id\":\"" + mPeer.id + "\""));
		}
	}
}
