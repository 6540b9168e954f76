/*
 * Switches one screen between the login form, the import progress and the tab frame by toggling
 * their visibility. It hosts the four tab screens as child activities under fixed tags through the
 * LocalActivityManager. Each intent goes through handleIntent, which picks the login form or the
 * tabs and then opens a notification's chat and anything waiting in PerfStatus. refreshStatus and
 * refreshData take the service's later status codes and make the same choices again. The user's
 * requests go out as "weiyouUserLogInAndOut" broadcasts carrying an ActionType. mCurrentTab (-1
 * while no tab screen exists) ties the bottom bar, the menu and the search key to the screen that
 * is showing.
 */
package com.weibo.messenger.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ActivityGroup;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.favs.FirstRecommandFriendView;

import java.util.ArrayList;

/**
 * The main frame: the login form while no user is signed in, the import progress during the first
 * sync, and afterwards the tabs with the conversations, contacts, groups and more screens, which
 * run inside it (their getParent() is this frame). The service tells it what to show through
 * ViewRefreshReceiver (broadcast "weiyouViewRefresh").
 */
public class TabMainFrame extends ActivityGroup {

	private static final String TAG = "TabMainFrame";

	/**
	 * The indices are positions in the four arrays below; the more tab (3) has no constant.
	 */
	private static final int TAB_THREADS = 0;
	private static final int TAB_FAVORITES = 1;
	private static final int TAB_GROUPS = 2;

	/**
	 * Index i of every array describes the same tab. Tag i names its child activity, so starting
	 * the same tag again finds the screen already started.
	 */
	private static final String[] TAB_TAGS = { "threads", "favorites", "groups", "more" };
	private static final Class<?>[] TAB_VIEWS = { ThreadsView.class, FavoritesView.class,
			GroupsView.class, MoreView.class };
	private static final int[] TAB_LABELS = { R.string.menu_threads, R.string.menu_contact,
			R.string.menu_groups, R.string.more };

	private static final int FORCE_EXIT_DIALOG = 1;

	private TabMainFrame mContext;
	/**
	 * PerfStatus holds activation, the in-front flag and pending opens. PerfRunningInfo holds the
	 * last account and the user's id, and PerfUserInfo the bound phone number.
	 */
	private SharedPreferences mPrefs, mRunnings, mUserInfo;
	private ActionReceiver mReceiver = null;
	private Toast mToast;

	private FrameLayout mTabContent;
	private View[] mTabIndicators = new View[TAB_TAGS.length];
	/**
	 * -1 means no tab screen has been started; showLogin puts it back to -1 when it discards them.
	 */
	private int mCurrentTab = -1;
	private View mTabFrame, mLoginView, mImportView, mUpdateBar;
	private AutoCompleteTextView mAccountET;
	private EditText mPasswordET;
	private Button mLoginBT;
	private View mLoggingRL;
	private ProgressBar mImportPB;
	private TextView mImportTV;
	private ProgressBar mDownloadPB;
	private TextView mUpdateTV;
	private Button mUpdateBT;
	private TextView mUnreadTV;

	/**
	 * Passed to every screen opened from here as IsOnLine; refreshStatus keeps it current.
	 */
	private boolean mOnLine = false;
	/**
	 * Lets showForceExit show its dialog only while this frame is in front.
	 */
	private boolean mIsResumed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mPrefs = getSharedPreferences("PerfStatus", Activity.MODE_PRIVATE);
		mRunnings = getSharedPreferences("PerfRunningInfo", Activity.MODE_PRIVATE);
		mUserInfo = getSharedPreferences("PerfUserInfo", Activity.MODE_PRIVATE);
		// One toast is reused, so a new message replaces the one showing instead of waiting behind
		// it.
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		mOnLine = WeiyouService.isOnline();

		setContentView(R.layout.main);
		mTabContent = (FrameLayout) findViewById(R.id.fl_tab_content);
		mTabFrame = findViewById(R.id.rl_tab_frame);
		mLoginView = findViewById(R.id.rl_login);
		mImportView = findViewById(R.id.rl_import);
		mUpdateBar = findViewById(R.id.rl_update_bar);
		mImportPB = (ProgressBar) findViewById(R.id.pb_import);
		mImportTV = (TextView) findViewById(R.id.tv_progress_hint);
		mDownloadPB = (ProgressBar) findViewById(R.id.dl_progressbar);
		mUpdateTV = (TextView) findViewById(R.id.tv_downloadprogress);
		mUpdateBT = (Button) findViewById(R.id.bt_update);
		// These setup steps use the views found above, so they must come after setContentView.
		// setupTabIndicators also sets mUnreadTV, which refreshUnreadCount needs.
		setupLoginForm();
		setupUpdateBar();
		setupTabIndicators();

		// Registered before the service starts, so a status sent back right away is not missed.
		registerReceivers();

		MyLog.d(TAG, "onCreate() State " + getIntent().getIntExtra("State", -1));
		// The current status comes back from the service through ViewRefreshReceiver.
		startService(new Intent(getApplication().getBaseContext(), WeiyouService.class));

		// A notification or a shared item is handled once, not again after a recreation.
		handleIntent(getIntent(), savedInstanceState == null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that later getIntent calls return this intent.
		setIntent(intent);
		handleIntent(intent, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsResumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsResumed = false;
		// The children have paused first, so this value wins: the frame exists but is not in
		// front (notifications bring it back with REORDER_TO_FRONT).
		mPrefs.edit().putInt("StatusUIInFront", 1).commit();
	}

	@Override
	protected void onDestroy() {
		MyLog.d(TAG, "onDestroy()");
		// Unregistered only if registered, and cleared so a second call does nothing.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		// 0 marks the frame as gone, overwriting the 1 that onPause wrote.
		mPrefs.edit().putInt("StatusUIInFront", 0).commit();
		super.onDestroy();
	}

	// Swallow the key-up of key code 227, as every other screen does.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == 227) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * The tab screens hand their back key up here; the app goes to the background and keeps
	 * running.
	 */
	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}

	/**
	 * The search key opens the contacts' quick search when that tab is showing.
	 */
	@Override
	public boolean onSearchRequested() {
		if (mTabFrame.getVisibility() == View.VISIBLE
				&& mCurrentTab == TAB_FAVORITES) {
			sendBroadcast(new Intent("weiyouActionOpenQuickSearch"));
		}
		// Always false, so the system search UI never opens; the contacts screen opens its own.
		return false;
	}

	/**
	 * The conversations tab's menu (menu_threads); a choice goes to the tab's screen.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared every time, so after a tab switch no conversation items remain.
		menu.clear();
		if (mTabFrame.getVisibility() == View.VISIBLE && mCurrentTab == TAB_THREADS) {
			getMenuInflater().inflate(R.menu.menu_threads, menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The chosen item goes to the child screen in front, whose own handler acts on it.
		return getLocalActivityManager().getCurrentActivity().onOptionsItemSelected(item);
	}

	private void registerReceivers() {
		if (mReceiver == null) {
			mReceiver = ReceiverFactory.create(13);
		}
		// Besides the view refresh, both forced and user-chosen exit reach the same receiver.
		IntentFilter filter = new IntentFilter("weiyouViewRefresh");
		filter.addAction("weiyouActionForceExit");
		filter.addAction("weiyouActionActiveExit");
		registerReceiver(mReceiver, filter);
	}

	/**
	 * State 13 (no user) opens the login form and State 52 the feature introduction. Otherwise a
	 * signed-in user sees the tabs, at tab_index if given; a notification's extras open its chat,
	 * and what SplashView or WebPageView left in the preferences is opened.
	 */
	private void handleIntent(Intent intent, boolean isNew) {
		int state = intent.getIntExtra("State", -1);
		// A missing State gives -1. Without "Activate" in PerfStatus, the form shows whatever
		// State says.
		if (state == 13 || !mPrefs.contains("Activate")) {
			showLogin();
			return;
		}
		// showTabs alone opens the conversations when the frame was hidden or had no tab; the
		// lines below only replace that choice.
		showTabs();
		int tabIndex = intent.getIntExtra("tab_index", -1);
		if (tabIndex >= 0) {
			setCurrentTab(tabIndex);
		} else if (intent.getIntExtra("StatusUIInFront", 0) != 1) {
			// Not a return to a frame that was already up: start on the conversations.
			setCurrentTab(TAB_THREADS);
		}
		if (state == 52) {
			startActivity(new Intent(mContext, FeatureIntroView.class));
		}
		if (isNew) {
			openFromNotification(intent);
			openFromPreferences();
		}
	}

	/**
	 * One unread thread opens its chat box; several leave the conversations tab showing.
	 */
	private void openFromNotification(Intent intent) {
		String number = intent.getStringExtra("phoneno");
		// ThreadCount defaults to 1, so a notification without it counts as one thread. No
		// phoneno, or a count of 2 or more, opens nothing.
		if (number == null || intent.getIntExtra("ThreadCount", 1) > 1) {
			return;
		}
		Class<?> box;
		// Category 0 and any value not listed open a one-to-one chat, the same category 0 that
		// SingleChatsBox sets.
		switch (intent.getIntExtra("ThreadCategory", 0)) {
		case 1:
			box = MultiChatsBox.class;
			break;
		case 4:
			box = MultiChatsGridBox.class;
			break;
		case 6:
			box = MultiChatsPoiTopicBox.class;
			break;
		default:
			box = SingleChatsBox.class;
			break;
		}
		Intent chat = new Intent(mContext, box);
		chat.putExtra("phoneno", number);
		chat.putExtra("name", intent.getStringExtra("name"));
		chat.putExtra("IsOnLine", mOnLine);
		startActivity(chat);
	}

	/**
	 * Group links, periphery and plaza links and shares from other apps wait in PerfStatus until
	 * a user is signed in; each is opened once and removed.
	 */
	private void openFromPreferences() {
		String groupId = mPrefs.getString("OpenGroupId", "");
		// A group link waits until the service's tables exist; until then it stays stored for the
		// next call.
		if (!TextUtils.isEmpty(groupId) && WeiyouService.mTabCollection != null) {
			// A missing type becomes "2", which opens the topic page; only "1" opens the POI page.
			String type = mPrefs.getString("PoiTopicType", "2");
			// The keys are removed before the page opens, so a second call can't open it again.
			mPrefs.edit().remove("OpenGroupId").remove("PoiTopicType").commit();
			if ("1".equals(type)) {
				UIUtil.goIntoPoiPage(groupId, mContext);
			} else {
				UIUtil.goIntoTopicPage(groupId, mContext);
			}
		}

		// Both keys are checked each time, so two stored ids open two profile pages.
		String[] userKeys = { "UserWeiboId2", "UserWeiboId3" };
		for (String key : userKeys) {
			String weiboId = mPrefs.getString(key, "");
			if (!TextUtils.isEmpty(weiboId)) {
				mPrefs.edit().remove(key).commit();
				Intent intent = new Intent(mContext, UserInfoView.class);
				intent.putExtra("UserWeiboId", weiboId);
				startActivity(intent);
			}
		}

		String image = mPrefs.getString("ShareImage", "");
		String video = mPrefs.getString("ShareVideo", "");
		String text = mPrefs.getString("ShareText", "");
		// Only one share is forwarded: text first, then image, then video. All three keys are
		// cleared anyway, so with text and image both set only SmsBody goes out and the image is
		// dropped.
		if (image.length() > 0 || video.length() > 0 || text.length() > 0) {
			mPrefs.edit().remove("ShareImage").remove("ShareVideo").remove("ShareText").commit();
			Intent intent = new Intent(mContext, LatestChatsForwardView.class);
			if (text.length() > 0) {
				intent.putExtra("SmsBody", text);
			} else if (image.length() > 0) {
				intent.putExtra("ShareImage", image);
			} else {
				intent.putExtra("ShareVideo", video);
			}
			startActivity(intent);
		}
	}

	// ////////////////////////////////////////// login form

	private void setupLoginForm() {
		mAccountET = (AutoCompleteTextView) findViewById(R.id.et_account);
		mPasswordET = (EditText) findViewById(R.id.et_password);
		mLoginBT = (Button) findViewById(R.id.bt_login);
		mLoggingRL = findViewById(R.id.rl_logging);

		// The accounts used on this phone before: the last sign-in and the bound mobile number.
		ArrayList<String> accounts = new ArrayList<String>();
		String lastAccount = mRunnings.getString("UserAccountName", "");
		String mobile = mUserInfo.getString("user_phone_number", "");
		if (lastAccount.length() > 0) {
			accounts.add(lastAccount);
		}
		// The number is added only when it differs from the last account, so the list holds 0, 1
		// or 2 distinct entries.
		if (mobile.length() > 0 && !mobile.equals(lastAccount)) {
			accounts.add(mobile);
		}
		mAccountET.setAdapter(new ArrayAdapter<String>(mContext, R.layout.item_account,
				R.id.tv_name, accounts));
		mAccountET.setThreshold(1);
		// false fills in the last account without running the filter, so no dropdown pops up over
		// the prefilled text.
		mAccountET.setText(lastAccount, false);

		mLoginBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("weiyouUserLogInAndOut");
				intent.putExtra("ActionType", 53);
				// setPackage limits delivery to receivers in this app's package; the form then
				// goes back to its idle state.
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
				showLogging(false);
			}
		});

		findViewById(R.id.tv_regist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, VerifyPhoneView.class));
			}
		});
	}

	/**
	 * UI action 3 carries the password in par1 and the account in par2.
	 */
	private void login() {
		// Only the account is trimmed; the password is sent exactly as typed.
		String account = mAccountET.getText().toString().trim();
		String password = mPasswordET.getText().toString();
		// Both empty checks come before the broadcast, so an incomplete form sends nothing.
		if (account.length() == 0) {
			showToast(R.string.login_account_null);
			return;
		}
		if (password.length() == 0) {
			showToast(R.string.passwordnull);
			return;
		}
		MyLog.d(TAG, "login with " + account);
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 3);
		intent.putExtra("par1", password);
		intent.putExtra("par2", account);
		// Limits delivery of the password to receivers in this app's package.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
		// The spinner replaces the button until cancel, or status 14, 35, 40 or 41, puts it back;
		// 35, 40 and 41 do so through showLogin.
		showLogging(true);
	}

	private void showLogging(boolean isLogging) {
		mLoggingRL.setVisibility(isLogging ? View.VISIBLE : View.GONE);
		mLoginBT.setVisibility(isLogging ? View.GONE : View.VISIBLE);
	}

	private void showLogin() {
		mTabFrame.setVisibility(View.GONE);
		mImportView.setVisibility(View.GONE);
		mLoginView.setVisibility(View.VISIBLE);
		// The password is wiped every time the form shows.
		mPasswordET.setText("");
		showLogging(false);
		// The tab screens belong to the user who signed out; the next sign-in starts new ones.
		if (mCurrentTab >= 0) {
			// Views go first, then the child activities, so nothing keeps showing a screen that no
			// longer exists.
			mTabContent.removeAllViews();
			getLocalActivityManager().removeAllActivities();
			mCurrentTab = -1;
		}
	}

	private void showImport(int count, int target) {
		mTabFrame.setVisibility(View.GONE);
		mLoginView.setVisibility(View.GONE);
		mImportView.setVisibility(View.VISIBLE);
		// The max is at least 1, so a target of 0, which refreshStatus 12 passes, still gives a
		// valid bar; its text then reads 0/0.
		mImportPB.setMax(Math.max(target, 1));
		mImportPB.setProgress(count);
		mImportTV.setText(getString(R.string.label_importing) + " " + count + "/" + target);
	}

	// ////////////////////////////////////////// tabs

	/**
	 * Shows the tabs; coming from the login form or the import view it opens the given tab.
	 */
	private void showTabs(int tab) {
		// Read before the visibility changes. Coming from the login form wasHidden is true and the
		// given tab opens; if the tabs were already up with a screen, the current tab stays.
		boolean wasHidden = mTabFrame.getVisibility() != View.VISIBLE;
		mLoginView.setVisibility(View.GONE);
		mImportView.setVisibility(View.GONE);
		mTabFrame.setVisibility(View.VISIBLE);
		if (wasHidden || mCurrentTab < 0) {
			setCurrentTab(tab);
		}
		// The unread badge is refreshed every time the tabs show.
		refreshUnreadCount();
	}

	private void showTabs() {
		showTabs(TAB_THREADS);
	}

	/**
	 * The bottom bar. A tap on another tab opens it; a tap on the tab already showing asks that
	 * screen to switch its own view or refresh.
	 */
	private void setupTabIndicators() {
		ViewGroup bar = (ViewGroup) findViewById(R.id.ll_tabs);
		for (int i = 0; i < TAB_TAGS.length; i++) {
			// Inflated without attaching, so that addView below adds each indicator exactly once.
			View indicator = getLayoutInflater().inflate(R.layout.bottomtab, bar, false);
			((TextView) indicator.findViewById(R.id.tv_name)).setText(TAB_LABELS[i]);
			final int index = i;
			indicator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap on the tab already showing broadcasts to that screen; the more tab (3)
					// gets nothing.
					if (mCurrentTab == index) {
						reselectTab(index);
					} else {
						setCurrentTab(index);
						if (index == TAB_THREADS) {
							sendBroadcast(new Intent("weiyouActionChangeThreadButton"));
						}
					}
				}
			});
			bar.addView(indicator);
			mTabIndicators[i] = indicator;
		}
		// Only the conversations indicator carries an unread count.
		mUnreadTV = (TextView) mTabIndicators[TAB_THREADS].findViewById(R.id.tv_unread);
	}

	/**
	 * Starts the tab's screen inside this frame, or brings back the one already started.
	 */
	private void setCurrentTab(int index) {
		Intent intent = new Intent(mContext, TAB_VIEWS[index]);
		intent.putExtra("IsOnLine", mOnLine);
		Window window = getLocalActivityManager().startActivity(TAB_TAGS[index], intent);
		// The started screen's decor view replaces whatever was shown, so mTabContent only ever
		// holds one tab's view.
		mTabContent.removeAllViews();
		mTabContent.addView(window.getDecorView(), new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		for (int i = 0; i < mTabIndicators.length; i++) {
			mTabIndicators[i].setSelected(i == index);
		}
		// Set last, so the click handlers compare against the tab that was showing before.
		mCurrentTab = index;
	}

	private void reselectTab(int index) {
		switch (index) {
		case TAB_THREADS:
			sendBroadcast(new Intent("weiyouActionThreadViewRefresh"));
			break;
		case TAB_FAVORITES:
			sendBroadcast(new Intent("weiyouActionFavsTabChange"));
			break;
		case TAB_GROUPS:
			sendBroadcast(new Intent("weiyouActionGroupTabChange"));
			break;
		default:
			break;
		}
	}

	private void refreshUnreadCount() {
		// Until the service has built its tables, the badge is left unchanged.
		if (WeiyouService.mTabCollection == null) {
			return;
		}
		int count = WeiyouService.mTabCollection.getUnreadThreadCount();
		mUnreadTV.setText(String.valueOf(count));
		// Hidden at 0 and shown for any positive count.
		mUnreadTV.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	// ////////////////////////////////////////// update bar

	private void setupUpdateBar() {
		mUpdateBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("weiyouUserLogInAndOut");
				intent.putExtra("ActionType", 31);
				sendBroadcast(intent);
				// The bar switches to the download state at once; progress comes later through
				// refreshData 28.
				mUpdateBT.setVisibility(View.GONE);
				mDownloadPB.setVisibility(View.VISIBLE);
				mUpdateTV.setText(R.string.downloading);
			}
		});
		findViewById(R.id.bt_update_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A download under way is stopped too.
				if (mDownloadPB.getVisibility() == View.VISIBLE) {
					Intent intent = new Intent("weiyouUserLogInAndOut");
					intent.putExtra("ActionType", 32);
					sendBroadcast(intent);
				}
				mUpdateBar.setVisibility(View.GONE);
			}
		});
	}

	private void showUpdateBar() {
		mUpdateBar.setVisibility(View.VISIBLE);
		mUpdateTV.setText(R.string.update_exist);
		mUpdateBT.setVisibility(View.VISIBLE);
		mDownloadPB.setVisibility(View.GONE);
	}

	private void showDownloadProgress(int count, int total) {
		// A total of 0 never counts as finished; the bar hides once count reaches a positive
		// total.
		if (total > 0 && count >= total) {
			mUpdateBar.setVisibility(View.GONE);
			return;
		}
		mUpdateBar.setVisibility(View.VISIBLE);
		mUpdateBT.setVisibility(View.GONE);
		mDownloadPB.setVisibility(View.VISIBLE);
		// count 512000 of total 2048000 gives progress 512 of max 2048 and the text 500K/2000K:
		// the bar divides by 1000 and the text by 1024. Max is at least 1, so a total under 1000
		// still works.
		mDownloadPB.setMax(Math.max(total / 1000, 1));
		mDownloadPB.setProgress(count / 1000);
		mUpdateTV.setText(getString(R.string.downloading) + " " + count / 1024 + "K/"
				+ total / 1024 + "K");
	}

	// ////////////////////////////////////////// status from the service

	/**
	 * A status-only refresh (DataType 2).
	 */
	public void refreshStatus(int status, boolean isOnLine) {
		MyLog.d(TAG, "refreshStatus " + status + " online " + isOnLine);
		// Stored before the switch, so any tab started below gets the new value.
		mOnLine = isOnLine;
		switch (status) {
		case 0: // signed in: the conversations
			showTabs(TAB_THREADS);
			// Pending links and shares open only after the tabs are up.
			openFromPreferences();
			break;
		case 1: // back from the first recommended friends: the contacts
			showTabs(TAB_FAVORITES);
			break;
		case 12: // first sync running
			showImport(0, 0);
			break;
		case 13: // no user signed in
			showLogin();
			break;
		case 14: // sign-in failed
			// Acts only while a sign-in is visibly under way; otherwise nothing is shown.
			if (mLoginView.getVisibility() == View.VISIBLE
					&& mLoggingRL.getVisibility() == View.VISIBLE) {
				showLogging(false);
				showToast(R.string.logging_false);
			}
			break;
		case 23: // unread messages changed
			refreshUnreadCount();
			break;
		case 35: // account or password refused
			showLogin();
			showToast(R.string.logging_false);
			break;
		case 40: // the first sync failed
		case 41: // the network went away during the first sync
			showLogin();
			showToast(R.string.toast_network_fails);
			break;
		case 43: // status text, signature or feedback on its way
			showToast(R.string.status_uploading);
			break;
		case 45: // first sign-in on this phone
			startActivity(new Intent(mContext, FirstRecommandFriendView.class));
			break;
		case 46: // a newer version exists
			showUpdateBar();
			break;
		default:
			break;
		}
	}

	/**
	 * A refresh with data (DataType 3): the import and download counts, the feedback result.
	 */
	public void refreshData(int status, Intent data) {
		MyLog.d(TAG, "refreshData " + status);
		switch (status) {
		case 12:
		case 39:
			// Missing counts default to 0, which showImport turns into an empty bar.
			showImport(data.getIntExtra("Count", 0), data.getIntExtra("Target", 0));
			break;
		case 28:
			showDownloadProgress(data.getIntExtra("Count", 0), data.getIntExtra("Total", 0));
			break;
		case 30:
			// A missing RespCode gives -1, which counts as failure.
			showToast(data.getIntExtra("RespCode", -1) == 0 ? R.string.toast_uploadsuccess
					: R.string.toast_uploadfail);
			break;
		default:
			// Every other code goes to refreshStatus with the online state unchanged.
			refreshStatus(status, mOnLine);
			break;
		}
	}

	/**
	 * The server signed this user out. Shown only while the frame is in front; a chat box in front
	 * shows its own.
	 */
	public void showForceExit() {
		if (mIsResumed) {
			showDialog(FORCE_EXIT_DIALOG);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != FORCE_EXIT_DIALOG) {
			return super.onCreateDialog(id);
		}
		// Built once through the managed-dialog mechanism and reused on later showDialog calls.
		return new AlertDialog.Builder(mContext).setTitle(R.string.title_force_exit)
				.setMessage(R.string.content_force_exit)
				.setPositiveButton(R.string.bt_relogin, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent("weiyouUserLogInAndOut");
						intent.putExtra("ActionType", 0);
						sendBroadcast(intent);
					}
				}).setNegativeButton(R.string.bt_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent("weiyouUserLogInAndOut");
						intent.putExtra("ActionType", 46);
						sendBroadcast(intent);
					}
				}).create();
	}

	private void showToast(int resId) {
		// Replaces the text of the shared toast, so it does not stack with the one showing.
		mToast.setText(resId);
		mToast.show();
	}
}
