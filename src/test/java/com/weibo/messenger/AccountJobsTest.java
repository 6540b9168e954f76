/*
 * Robolectric tests that drive the app's account, settings and server-sync flows through its real
 * screens. Before each test a fresh StandInServer and AppRun start, and after it both stop. Most
 * tests sign in through the UI, then push messages, pings or sync requests to the app through Peer
 * connections or server calls. They wait with mRun.pump until a condition holds, then assert on
 * database rows, preferences, dialogs, notifications or what the server recorded. The helpers
 * share mServer, mRun and mFrame. mFrame is set only by signIn or by a test's own mRun.start, so
 * openSettings and currentTab need one of those to run first.
 */
package com.weibo.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Vibrator;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;


import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.NetUtil;
import com.weibo.messenger.view.BuddySuggestView;
import com.weibo.messenger.view.CreateMultiChatsView;
import com.weibo.messenger.view.FeatureIntroView;
import com.weibo.messenger.view.FriendAssistant;
import com.weibo.messenger.view.GroupTrendsView;
import com.weibo.messenger.view.NotifyTime;
import com.weibo.messenger.view.RegisterView;
import com.weibo.messenger.view.SecondaryFlingSettingView;
import com.weibo.messenger.view.SelectBackground;
import com.weibo.messenger.view.SecondarySettingView;
import com.weibo.messenger.view.SetPasswordView;
import com.weibo.messenger.view.SettingView;
import com.weibo.messenger.view.ShadowLocalActivityManager;
import com.weibo.messenger.view.ShadowReceiverContext;
import com.weibo.messenger.view.TabMainFrame;
import com.weibo.messenger.view.ThreadsView;
import com.weibo.messenger.view.VerifyPhoneView;
import com.weibo.messenger.view.WebPageView;
import com.weibo.messenger.view.favs.FirstRecommandFriendView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import stubserver.StandInServer;

/**
 * The account, settings and server-sync jobs, each run from the start against a stand-in server
 * of its own. The app's device is the first to sign in, so the stand-in gives it user id 1001,
 * unless a Peer signs in first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowReceiverContext.class, ShadowLocalActivityManager.class })
public class AccountJobsTest {

	// Its HTTP API is reached on port 8080 by askServer, and every Peer here connects on 8081; a
	// new one is started for each test.
	private StandInServer mServer;
	private AppRun mRun;
	// The main tab frame. Null until signIn or mRun.start sets it.
	private TabMainFrame mFrame;

	@Before
	public void startServer() throws Exception {
		// Port 8080 serves the HTTP API and 8081 the connections that Peers use.
		mServer = StandInServer.start(8080, 8081);
		mRun = new AppRun(new File("target/jobs-account"));
	}

	@After
	public void stop() {
		// The try/finally stops the server even when stopping the app throws, so the next test can
		// start its own server on the same ports.
		try {
			mRun.stop();
		} finally {
			mServer.stop();
		}
	}

	/**
	 * Starts the app, signs in and waits until the thread list shows, the poll runs and the
	 * friends to follow, offered on a first sign-in, are in front.
	 */
	private void signIn() throws Exception {
		mFrame = mRun.start();
		mRun.signIn(mFrame, "alice", "pw");
		// All three conditions must hold at once: the long poll's socket state reaches 5, the
		// current tab is the thread list, and the recommended-friends screen is on top. Tests that
		// need the frame's own menu or screens press back on that screen first.
		mRun.pump(() -> service().getLongPoll().getSocketState() == 5 && currentTab() instanceof ThreadsView
				&& mRun.top() instanceof FirstRecommandFriendView);
	}

	/** Opens the settings as the user does: the More tab, then Settings. */
	private Activity openSettings() throws Exception {
		((ViewGroup) mFrame.findViewById(R.id.ll_tabs)).getChildAt(3).performClick();
		// The Settings button belongs to the More tab's child activity, so it is found through
		// currentTab rather than mFrame.
		currentTab().findViewById(R.id.bt_setting).performClick();
		mRun.pump(() -> mRun.top() instanceof SettingView);
		return mRun.top();
	}

	/** Clicks a row and returns the screen it opens. */
	private Activity open(Activity from, int row, Class<? extends Activity> screen) throws Exception {
		from.findViewById(row).performClick();
		mRun.pump(() -> screen.isInstance(mRun.top()));
		// If the pump returns without the screen on top, the test fails here, naming the click
		// that did not open it.
		assertTrue(screen.isInstance(mRun.top()));
		return mRun.top();
	}

	private WeiyouService service() {
		return mRun.service();
	}

	private Activity currentTab() {
		// Tabs are child activities of the LocalActivityManager, which the class config shadows,
		// so the current one is the tab on show.
		return mFrame.getLocalActivityManager().getCurrentActivity();
	}

	// Any table can be queried through the sms table's adapter, so the table argument alone picks
	// the table. A null selection counts every row, as clearsTheHistory relies on, and the cursor
	// is closed even if counting throws.
	private static int count(String table, String selection, String... args) {
		Cursor c = WeiyouService.mTabCollection.weiSmsTable.getAdapter().query(table, null, selection, args,
				null, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	private static int last(List<Integer> list) {
		// An empty list gives -1, so the presence wait can compare before any report arrives. For
		// example, [1, 0] gives 0.
		return list.isEmpty() ? -1 : list.get(list.size() - 1);
	}

	private static void clickLatestDialog(int which) {
		// The dialog used is the latest one Robolectric recorded, so this must run right after the
		// action that shows the dialog.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(which).performClick();
	}

	@Test
	public void reconnectsAfterTheConnectionDrops() throws Exception {
		signIn();
		// A message that arrives after the server drops every connection proves the app connected
		// again. SmsAddress 1001 targets the app's own user id.
		mServer.dropConnections();
		Peer peer = new Peer(8081, "imei-peer");
		peer.post(Peer.values("CmdNum", 2, "SmsId", 1L, "SmsAddress", "1001", "SmsBody", "are you back?"));
		mRun.pump(() -> count("sms", "body=?", "are you back?") == 1);
		mRun.shot();
		assertTrue(WeiyouService.isOnline());
		// The stored row's address is the sender's id, not the app user's.
		assertEquals(1, count("sms", "address=? AND body=?", peer.id, "are you back?"));
		peer.close();
	}

	@Test
	public void logsOutToTheLoginFormAndSignsInAgain() throws Exception {
		signIn();
		openSettings().findViewById(R.id.bt_logout).performClick();
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		// The wait needs both conditions, because the login form can show before the service
		// reports itself offline.
		mRun.pump(() -> mFrame.findViewById(R.id.rl_login).getVisibility() == View.VISIBLE && !WeiyouService.isOnline());
		mRun.shot();
		assertEquals(View.VISIBLE, mFrame.findViewById(R.id.rl_login).getVisibility());
		assertFalse(WeiyouService.isOnline());

		// A second account signs in on the same frame. This sign-in waits only for the thread
		// list, not for the friends screen.
		mRun.signIn(mFrame, "bob", "pw2");
		mRun.pump(() -> currentTab() instanceof ThreadsView);
		assertTrue(WeiyouService.isOnline());
		assertEquals(View.GONE, mFrame.findViewById(R.id.rl_login).getVisibility());
	}

	@Test
	public void exitsFromTheMenuAndStopsTheService() throws Exception {
		signIn();
		// the friends offered on the first sign-in, left as the user does
		mRun.top().onBackPressed();
		// The trends screen is started straight from the frame so that its own options menu is the
		// one used.
		mFrame.startActivity(new Intent(mFrame, GroupTrendsView.class));
		mRun.pump(() -> mRun.top() instanceof GroupTrendsView);
		Activity trends = mRun.top();
		// Menu item 2 on this screen leads to the exit confirmation that the next line accepts.
		assertTrue(shadowOf(trends).clickMenuItem(2));
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		// Exit counts as complete only when the service has stopped itself and the frame is
		// finishing.
		mRun.pump(() -> shadowOf(service()).isStoppedBySelf() && mFrame.isFinishing());
		assertTrue(shadowOf(service()).isStoppedBySelf());
		// no screen of the app is left open
		assertTrue(trends.isFinishing());
		assertTrue(mFrame.isFinishing());
		// signed out at the server first
		assertEquals("00000000-0000-0000-0000-000000000000", XmsConn.getSessionId(service()));
	}

	/** The Chats tab's menu: New thread opens the new chat's screen, Exit ends the app. */
	@Test
	public void offersNewThreadAndExitInTheChatsMenu() throws Exception {
		signIn();
		mRun.top().onBackPressed();
		mFrame.openOptionsMenu();
		Menu menu = shadowOf(mFrame).getOptionsMenu();
		// The menu has exactly two items, in this order, and this test checks both titles.
		assertEquals(2, menu.size());
		assertEquals(mFrame.getString(R.string.new_thread), menu.getItem(0).getTitle().toString());
		assertEquals(mFrame.getString(R.string.item_exit), menu.getItem(1).getTitle().toString());
		menu.performIdentifierAction(R.id.item_new_thread, 0);
		mRun.pump(() -> mRun.top() instanceof CreateMultiChatsView);
		// Backing out of the new-chat screen returns to the frame, so its menu can be opened again
		// for Exit.
		mRun.top().onBackPressed();
		mFrame.openOptionsMenu();
		menu.performIdentifierAction(R.id.item_exit, 0);
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		mRun.pump(() -> shadowOf(service()).isStoppedBySelf() && mFrame.isFinishing());
		assertTrue(shadowOf(service()).isStoppedBySelf());
		assertTrue(mFrame.isFinishing());
	}

	@Test
	public void showsTheForcedLogoutWhenTheServerForgetsTheSession() throws Exception {
		signIn();
		// The same device signing in elsewhere: the stand-in drops the app's session.
		Peer same = new Peer(8081, "356938035643809");
		// The ping from a Peer with this device id makes the server drop the app's session, as the
		// comment above says.
		same.ping();
		mRun.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		mRun.shot();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mFrame.getString(R.string.title_force_exit), shadowOf(d).getTitle().toString());
		// The app is already offline before the user answers the dialog.
		assertFalse(WeiyouService.isOnline());
		// Cancel signs out here: 5 s later the supervisor ends the tasks and forgets the session.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		String none = "00000000-0000-0000-0000-000000000000";
		mRun.pump(() -> none.equals(XmsConn.getSessionId(service())));
		assertEquals(none, XmsConn.getSessionId(service()));
		same.close();
	}

	@Test
	public void tellsTheServerWhenTheAppGoesToTheBackgroundAndBack() throws Exception {
		signIn();
		Activity front = mRun.top();
		// Leaving for the home screen should make the app report 1 for user 1001.
		switchTo(front, false);
		// (whether the first start in front was told depends on when the sign-in finished)
		mRun.pump(() -> last(mServer.presence(1001)) == 1);
		List<Integer> told = mServer.presence(1001);
		assertEquals(1, last(told));

		switchTo(front, true);
		// This waits for the list to grow rather than for a value, so a new report equal to the
		// previous one still counts. The asserts then demand exactly one new report, and that it
		// is 0.
		mRun.pump(() -> mServer.presence(1001).size() > told.size());
		assertEquals(told.size() + 1, mServer.presence(1001).size());
		assertEquals(0, last(mServer.presence(1001)));
	}

	/** The home screen comes in front of the app, or the app comes back, as the system does it. */
	private static void switchTo(Activity front, boolean toFront) {
		ActivityManager am = (ActivityManager) front.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The app's check of the top task sees either its own activity or a component outside its
		// package.
		task.topActivity = toFront ? front.getComponentName() : new ComponentName("com.android.launcher", "Home");
		shadowOf(am).setTasks(Collections.singletonList(task));
		// A plain Instrumentation calls the lifecycle methods straight on the activity, in the
		// system's order: restart, start and resume on return; pause and stop on leaving.
		Instrumentation system = new Instrumentation();
		if (toFront) {
			system.callActivityOnRestart(front);
			system.callActivityOnStart(front);
			system.callActivityOnResume(front);
		} else {
			system.callActivityOnPause(front);
			system.callActivityOnStop(front);
		}
	}

	@Test
	public void bringsInTheMessagesSentWhileSignedOut() throws Exception {
		signIn();
		Intent logout = new Intent("weiyouUserLogInAndOut");
		logout.putExtra("ActionType", 27);
		// Action 27 signs out, as the wait below for the login form and offline state confirms.
		mFrame.sendBroadcast(logout);
		mRun.pump(() -> mFrame.findViewById(R.id.rl_login).getVisibility() == View.VISIBLE && !WeiyouService.isOnline());
		Peer peer = new Peer(8081, "imei-peer");
		// The message is posted while the app is signed out, so it can arrive only through the
		// next sign-in.
		peer.post(Peer.values("CmdNum", 2, "SmsId", 1L, "SmsAddress", "1001", "SmsBody", "sent while away"));
		mRun.signIn(mFrame, "alice", "pw");
		mRun.pump(() -> count("sms", "body=?", "sent while away") == 1);
		mRun.shot();
		assertEquals(1, count("sms", "address=? AND body=?", peer.id, "sent while away"));
		// The message creates exactly one thread for the sender.
		assertEquals(1, count("threads", "phoneno=?", peer.id));
		peer.close();
	}

	@Test
	public void answersTheServersSyncRequest() throws Exception {
		signIn();
		mServer.requestSync(1001);
		// The server counts the app's answers to its sync requests, and exactly one answer is
		// expected.
		mRun.pump(() -> mServer.syncs(1001) == 1);
		assertEquals(1, mServer.syncs(1001));
	}

	@Test
	public void registersByPhoneAndSignsIn() throws Exception {
		// Registration starts from the login form, so there is no signIn here.
		mFrame = mRun.start();
		mFrame.findViewById(R.id.tv_regist).performClick();
		// The inputs are filled only once the verify screen is on top and its animation view is
		// gone.
		mRun.pump(() -> mRun.top() instanceof VerifyPhoneView
				&& mRun.top().findViewById(R.id.iv_animation).getVisibility() == View.GONE);
		Activity verify = mRun.top();
		mRun.shot();
		((EditText) verify.findViewById(R.id.et_inputnumber)).setText("13800138000");
		((EditText) verify.findViewById(R.id.et_picture_char)).setText("abcd");
		verify.findViewById(R.id.btn_nextstep).performClick();
		mRun.pump(() -> mRun.top() instanceof RegisterView);
		Activity register = mRun.top();
		((EditText) register.findViewById(R.id.et_identify)).setText("123456");
		// without a nickname, a password unlike its confirmation is still refused
		((EditText) register.findViewById(R.id.et_setpassword)).setText("secret1");
		((EditText) register.findViewById(R.id.et_confirmpassword)).setText("secret2");
		register.findViewById(R.id.btn_regist).performClick();
		// The mismatch toast is read at once after the click, with no pump, so the check must run
		// on the click itself.
		assertEquals(register.getString(R.string.passwordinputunlike), ShadowToast.getTextOfLatestToast());
		((EditText) register.findViewById(R.id.et_nickname)).setText("newbie_1");
		((EditText) register.findViewById(R.id.et_setpassword)).setText("secret1");
		((EditText) register.findViewById(R.id.et_confirmpassword)).setText("secret1");
		register.findViewById(R.id.btn_regist).performClick();
		String success = register.getString(R.string.logging_successtitle);
		// String.valueOf allows the title to be compared while it is still missing.
		mRun.pump(() -> success.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		mRun.shot();
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		mRun.pump(() -> WeiyouService.isOnline() && register.isFinishing());
		assertTrue(WeiyouService.isOnline());
		assertTrue(register.isFinishing());
		// The account name stored for the session is the phone number typed on the verify screen.
		assertEquals("13800138000", mFrame.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE)
				.getString("UserAccountName", ""));
	}

	@Test
	public void keepsQuietDuringTheQuietHours() throws Exception {
		signIn();
		Peer peer = new Peer(8081, "imei-peer");
		peer.post(Peer.values("CmdNum", 2, "SmsId", 1L, "SmsAddress", "1001", "SmsBody", "first"));
		mRun.pump(() -> count("sms", "body=?", "first") == 1);
		NotificationManager nm = (NotificationManager) mFrame.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		// The first message gives one notification, and clearing it makes the final count reflect
		// only the second message.
		nm.cancelAll();

		Activity notifications = open(openSettings(), R.id.rl_notification, SecondaryFlingSettingView.class);
		Activity quiet = open(notifications, R.id.rl_notification_time, NotifyTime.class);
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Notifications from the next hour round to this one, past midnight: all day but now.
		((NumberPicker) quiet.findViewById(R.id.np_start)).setValue((hour + 1) % 24);
		((NumberPicker) quiet.findViewById(R.id.np_end)).setValue(hour == 23 ? 23 : hour);
		// Saving closes the quiet-hours screen at once.
		quiet.findViewById(R.id.btnSave).performClick();
		assertTrue(quiet.isFinishing());
		// The result is handed back by hand, as the system would do on return. For example, at
		// hour 14 the start stored is 15.
		shadowOf(notifications).receiveResult(quiet.getIntent(), shadowOf(quiet).getResultCode(),
				shadowOf(quiet).getResultIntent());
		mRun.shot();
		assertEquals((hour + 1) % 24, mFrame.getSharedPreferences("PerfStatus", 0).getInt("NotifyTimeStart", -1));

		peer.post(Peer.values("CmdNum", 2, "SmsId", 2L, "SmsAddress", "1001", "SmsBody", "second"));
		mRun.pump(() -> count("sms", "body=?", "second") == 1);
		assertEquals(1, count("sms", "body=?", "second"));
		// The second message is stored, but no notification is shown for it.
		assertEquals(0, shadowOf(nm).size());
		peer.close();
	}

	@Test
	public void checksForUpdatesFromAbout() throws Exception {
		signIn();
		Activity about = open(openSettings(), R.id.rl_about, SecondarySettingView.class);
		about.findViewById(R.id.bt_update).performClick();
		String noUpdate = about.getString(R.string.title_update_tip);
		mRun.pump(() -> noUpdate.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		mRun.shot();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(noUpdate, String.valueOf(shadowOf(d).getTitle()));
		// The dialog must carry both the no-update title and the no-update message.
		assertEquals(about.getString(R.string.check_no_update), String.valueOf(shadowOf(d).getMessage()));
		assertTrue(d.isShowing());
	}

	/** The sign-in fetches the templates and locates the phone (from its last place); each keeps its own time. */
	@Test
	public void keepsTheTemplatesTimeWhenTheLocationIsFixed() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences place = app.getSharedPreferences("PerfCoordinate", 0);
		// A saved last place lets the sign-in locate the phone from it.
		place.edit().putString("latitude", "39.9").putString("longitude", "116.4").commit();
		SharedPreferences running = app.getSharedPreferences("PerfRunningInfo", 0);
		signIn();
		mRun.pump(() -> running.getInt("weibo_text_template_version", 0) == 1);
		// The templates' time is read once the version reaches 1. The location fix that follows
		// must leave it unchanged.
		long templates = running.getLong("last_templates_update_time", 0);
		mRun.pump(() -> place.getLong("update_datetime", 0) > 0);
		assertTrue(place.getLong("update_datetime", 0) > 0);
		assertEquals(templates, running.getLong("last_templates_update_time", 0));
	}

	@Test
	public void setsAPassword() throws Exception {
		signIn();
		mFrame.startActivity(new Intent(mFrame, SetPasswordView.class));
		mRun.pump(() -> mRun.top() instanceof SetPasswordView);
		Activity set = mRun.top();
		((EditText) set.findViewById(R.id.et_password)).setText("newpass1");
		((EditText) set.findViewById(R.id.et_confirmpassword)).setText("newpass1");
		set.findViewById(R.id.btn_finish).performClick();
		// The screen finishing is taken as the server's acceptance.
		mRun.pump(() -> set.isFinishing());
		// it closes only on the server's yes
		assertTrue(set.isFinishing());
	}

	@Test
	public void clearsTheHistory() throws Exception {
		signIn();
		Peer peer = new Peer(8081, "imei-peer");
		peer.post(Peer.values("CmdNum", 2, "SmsId", 1L, "SmsAddress", "1001", "SmsBody", "to be cleared"));
		mRun.pump(() -> count("threads", "phoneno=?", peer.id) == 1);
		Activity settings = openSettings();
		settings.findViewById(R.id.rl_clear).performClick();
		clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		// A null selection counts all rows, so both tables must be fully empty.
		mRun.pump(() -> count("sms", null) == 0 && count("threads", null) == 0);
		assertEquals(0, count("sms", null));
		assertEquals(0, count("threads", null));
		peer.close();
	}

	@Test
	public void savesThePrivacySettingsAtTheServer() throws Exception {
		signIn();
		Activity privacy = open(openSettings(), R.id.rl_privatesetting, SecondaryFlingSettingView.class);
		SharedPreferences prefs = mFrame.getSharedPreferences("PerfStatus", 0);
		// the sign-in stored the stand-in's settings, read receipts on
		mRun.pump(() -> prefs.contains("OpenReceipt"));
		assertTrue(prefs.getBoolean("OpenReceipt", false));
		privacy.findViewById(R.id.rl_receipt).performClick();
		// After the tap the server's read flag is 1 while the local OpenReceipt becomes false. The
		// two values move in opposite senses.
		mRun.pump(() -> serverPrivacy().getInt("read") == 1);
		assertEquals(1, serverPrivacy().getInt("read"));
		assertFalse(prefs.getBoolean("OpenReceipt", true));
	}

	private JSONObject serverPrivacy() throws Exception {
		// The trailing question mark lets askServer append its session parameter, for example
		// "/accounts/privacy?&ssid=" followed by the id.
		return askServer("/accounts/privacy?");
	}

	/** What the stand-in answers the app's session on its HTTP API. */
	private JSONObject askServer(String pathAndQuery) throws Exception {
		// Each query is tied to the running service's current session id.
		URL url = new URL("http://127.0.0.1:8080" + pathAndQuery + "&ssid=" + XmsConn.getSessionId(service()));
		try (InputStream in = url.openStream()) {
			// The whole response body is read as UTF-8 and parsed as one JSON object.
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	@Test
	public void showsTheBackgroundIconWhenTheCommonSettingAsks() throws Exception {
		signIn();
		Activity common = open(openSettings(), R.id.rl_common, SecondaryFlingSettingView.class);
		common.findViewById(R.id.rl_background_view).performClick();
		// The tap stores the preference at once, with no wait.
		assertTrue(mFrame.getSharedPreferences("PerfStatus", 0).getBoolean("OpenBackgroundIcon", false));
		switchTo(common, false);
		NotificationManager nm = (NotificationManager) mFrame.getSystemService(Context.NOTIFICATION_SERVICE);
		// Once the app is in the background, notification id 3 must appear.
		mRun.pump(() -> shadowOf(nm).getNotification(3) != null);
		assertTrue(shadowOf(nm).getNotification(3) != null);
	}

	@Test
	public void showsTheTrafficOfTheSignIn() throws Exception {
		signIn();
		Activity traffic = open(openSettings(), R.id.rl_traffic, SecondaryFlingSettingView.class);
		mRun.shot();
		// This is how zero traffic reads on screen. The sign-in's traffic must show under today's
		// Wi-Fi and none under mobile.
		String nothing = NetUtil.trafficTranslate(0);
		assertNotEquals(nothing, ((TextView) traffic.findViewById(R.id.tv_today_wifi_value)).getText().toString());
		assertEquals(nothing, ((TextView) traffic.findViewById(R.id.tv_today_mobile_value)).getText().toString());
	}

	@Test
	public void pagesThroughTheFeatureIntro() throws Exception {
		signIn();
		Activity about = open(openSettings(), R.id.rl_about, SecondarySettingView.class);
		Activity intro = open(about, R.id.bt_feature_intro, FeatureIntroView.class);
		for (int page = 0; page < 5; page++) {
			assertFalse(intro.isFinishing());
			// The screen stays open before each of the five taps of next and finishes after the
			// fifth.
			intro.findViewById(R.id.btn_nextstep).performClick();
		}
		assertTrue(intro.isFinishing());
	}

	@Test
	public void sendsFeedbackToTheOfficialAccount() throws Exception {
		signIn();
		((ViewGroup) mFrame.findViewById(R.id.ll_tabs)).getChildAt(3).performClick();
		currentTab().findViewById(R.id.bt_feedback).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.et_feedback)).setText("works well");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String official = mFrame.getString(R.string.official_account_id);
		// The server's conversation with the official account must hold exactly one message, and
		// that message must contain the feedback text.
		mRun.pump(() -> askServer("/direct_messages/conversation?uid=" + official).getJSONArray("direct_messages")
				.length() == 1);
		assertTrue(askServer("/direct_messages/conversation?uid=" + official).getJSONArray("direct_messages")
				.getJSONObject(0).toString().contains("works well"));
	}

	@Test
	public void opensTheHelpPage() throws Exception {
		signIn();
		Activity help = open(openSettings(), R.id.rl_help, WebPageView.class);
		String page = help.getIntent().getStringExtra("target_url");
		assertTrue(page.contains("faq"));
		// The page is loaded from the URL passed in the target_url extra.
		assertEquals(page, shadowOf((WebView) help.findViewById(R.id.webview_page)).getLastLoadedUrl());
	}

	/** Notifications: with vibration on a message vibrates the phone; with pop-ups off it shows none. */
	@Test
	public void announcesMessagesAsTheNotificationSettingsSay() throws Exception {
		signIn();
		Peer peer = new Peer(8081, "imei-peer");
		Activity notifications = open(openSettings(), R.id.rl_notification, SecondaryFlingSettingView.class);
		// This tap turns vibration on, and the reset below drops any vibration recorded earlier.
		notifications.findViewById(R.id.rl_vibrate).performClick();
		ShadowVibrator.reset();
		NotificationManager nm = (NotificationManager) mFrame.getSystemService(Context.NOTIFICATION_SERVICE);
		Vibrator vibrator = (Vibrator) mFrame.getSystemService(Context.VIBRATOR_SERVICE);
		peer.post(Peer.values("CmdNum", 2, "SmsId", 1L, "SmsAddress", "1001", "SmsBody", "first"));
		mRun.pump(() -> shadowOf(vibrator).getMilliseconds() > 0 && shadowOf(nm).size() == 1);
		assertEquals(1, shadowOf(nm).size());
		// One message gives one notification and a 200 ms vibration.
		assertEquals(200, shadowOf(vibrator).getMilliseconds());
		nm.cancelAll();

		// This tap turns notification pop-ups off.
		notifications.findViewById(R.id.rl_notification).performClick();
		mRun.shot();
		peer.post(Peer.values("CmdNum", 2, "SmsId", 2L, "SmsAddress", "1001", "SmsBody", "second"));
		mRun.pump(() -> count("sms", "body=?", "second") == 1);
		// a notification would follow the stored message at once
		long until = System.currentTimeMillis() + 1000;
		// The test waits one second after the message is stored. Any notification would follow at
		// once, so none showing proves the setting holds.
		mRun.pump(() -> System.currentTimeMillis() > until);
		assertEquals(1, count("sms", "body=?", "second"));
		assertEquals(0, shadowOf(nm).size());
		peer.close();
	}

	/** Plugins: the friend assistant, opened from the settings, lists a friend request. */
	@Test
	public void opensTheFriendAssistantPlugin() throws Exception {
		signIn();
		Peer peer = new Peer(8081, "imei-peer");
		// CmdNum 53 is a friend request to user 1001 with a message. It is posted before the
		// assistant opens, and the list must end with exactly one entry.
		peer.post(Peer.values("CmdNum", 53, "UserWeiboId", 1001L, "confirm_message", "hi"));
		Activity assistant = open(openSettings(), R.id.rl_plugin, FriendAssistant.class);
		Activity requests = open(assistant, R.id.rl_friendassistant_info, BuddySuggestView.class);
		ListView list = (ListView) requests.findViewById(R.id.lv_content);
		mRun.pump(() -> list.getCount() > 0);
		mRun.shot();
		assertEquals(1, list.getCount());
		peer.close();
	}

	/** Legacy graphics: under native graphics the grid here laid out no tile to tap. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void setsTheServersBackgroundForAllChats() throws Exception {
		signIn();
		Activity background = open(openSettings(), R.id.rl_changebackground, SecondaryFlingSettingView.class);
		Activity select = open(background, R.id.rl_selectbackground, SelectBackground.class);
		GridView grid = (GridView) select.findViewById(R.id.background_list);
		mRun.pump(() -> grid.getCount() > 0);
		// The target is the grid's last tile. Its position must end up stored as
		// CustomBackgroundId.
		int last = grid.getCount() - 1;
		// the first tap downloads the picture, the next one chooses it
		SharedPreferences prefs = mFrame.getSharedPreferences("PerfStatus", 0);
		// The test taps up to 30 times and waits a second after each tap. It stops as soon as the
		// preference equals the last position.
		for (int tap = 0; tap < 30 && prefs.getInt("CustomBackgroundId", -1) != last; tap++) {
			// the tile as the grid shows it, or as its adapter makes it while the grid is not laid out
			View tile = grid.getChildAt(last) != null ? grid.getChildAt(last)
					: grid.getAdapter().getView(last, null, grid);
			grid.performItemClick(tile, last, grid.getItemIdAtPosition(last));
			long until = System.currentTimeMillis() + 1000;
			mRun.pump(() -> System.currentTimeMillis() > until);
		}
		mRun.shot();
		assertEquals(last, prefs.getInt("CustomBackgroundId", -1));
	}
}
