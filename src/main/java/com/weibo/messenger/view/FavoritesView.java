/*
 * Shows the signed-in user's contacts, groups and multi-chats from the local database in one of
 * three list forms: an expandable category tree, a flat alphabetical list for searches, or a flat
 * list of online contacts. setupListView runs the query chosen by mShowFavsMode and mFilterStr and
 * builds a fresh adapter for whichever list is visible, while filterContent runs the same query
 * and swaps the cursor into the adapter that already exists. While binding rows, each adapter
 * records a HashMap per row key in mItemMap, mOnlineItemMap or mExplandItemMap, together with the
 * last View bound for it. Broadcast-driven handlers such as changeStatus and AvatarRefreshTask use
 * those maps to update a row that is still on screen. User actions are sent as
 * "weiyouUserLogInAndOut" broadcasts carrying an ActionType, and the public result methods close
 * the matching progress dialog and refresh the list.
 */
package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.ResourceCursorTreeAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.PinYinUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.component.MyMaxLengthTextWatcher;
import com.weibo.messenger.view.component.PullDownView;
import com.weibo.messenger.view.favs.WeiboFavsView;
import com.weibo.messenger.view.holder.BuddyItemHolder;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity behind the contacts tab. As a PullDownView.UpdateHandle, a pull-down gesture reaches
 * onUpdate, which asks for a server refresh by broadcast.
 */
@SuppressLint({ "ParserError", "ParserError", "ParserError", "ParserError",
		"ParserError" })
public class FavoritesView extends AbstractView implements PullDownView.UpdateHandle {
	// Values of mShowFavsMode. Tapping mFriendLL switches between them, and every query choice in
	// setupListView and filterContent branches on them.
	private final static String TAG = "FavoritesView";
	private static final int SHOW_ALL_FAVS = 0;
	private static final int SHOW_ONLINE_FAVS = 1;

	// Flat list used for search results and for the online view; it is visible only while
	// mExpandListMode is false.
	private ListView mListView;
	private WeiboFavsView.FavoritesListAdapter mAdapter;
	// Adapter for the flat list in all-contacts mode with a non-empty filter. It is rebuilt by
	// setupListView and closed in closeCursor.
	private FavoritesAlphabetAdapter mAlphabetAdapter;
	// Adapter for the flat list while mOnlineMode is true; its count feeds mOnlineCount.
	private FavoritesOnlineAlphabetAdapter mOnlineAlphabetAdapter;
	// Tree adapter for the category view. It stays null until setupListView first runs in expand
	// mode.
	private CategoryListAdapter mCategoryAdapter = null;
	// The activity itself, kept so that anonymous listeners and inner adapters can reach it as a
	// Context.
	private FavoritesView mContext;
	private ExpandableListView mCategoryListView;
	private TextView mHeaderTextView;
	private Button mFinishButton;
	private ImageView mAddButton;
	private AlertDialog.Builder mBuilder;
	private SharedPreferences mRunnings;
	private SharedPreferences mPrefs;
	private SharedPreferences mUserInfo;
	private SharedPreferences mFirstLogins;
	private SharedPreferences mCoordinate;
	private SimpleDateFormat formatter;
	private LayoutInflater mInflater;
	// True shows the category tree and false shows the flat list. Typing a filter or entering
	// online mode sets it to false, and clearing the search in all-contacts mode sets it back to
	// true.
	private boolean mExpandListMode = true;
	private boolean mFirstExpand = true;
	// Chooses between the online adapter and the alphabetical adapter whenever the flat list is
	// shown.
	private boolean mOnlineMode = false;
	private InputMethodManager mInputMM;
	// SQLite-escaped form of mFilterStr, used as the LIKE pattern by the filtered queries.
	private StringBuffer mLikepattern;
	// Row data for the alphabetical adapter. Contact rows are keyed by user id, and multi-chat and
	// group rows by StringUtil.encodeId of their number with category 1 or 6.
	private HashMap<String, HashMap<String, Object>> mItemMap = new HashMap<String, HashMap<String, Object>>();
	// Row data for online rows, keyed by user id; bindFavoriteItem fills it.
	private HashMap<String, HashMap<String, Object>> mOnlineItemMap = new HashMap<String, HashMap<String, Object>>();
	// Row data for the category tree. Contacts are keyed by user id, groups by their "_id" as a
	// string, and multi-chats by the encoded id with category 1.
	private HashMap<String, HashMap<String, Object>> mExplandItemMap = new HashMap<String, HashMap<String, Object>>();
	private RelativeLayout mSearchTopRL;

	private RelativeLayout mSearchRL = null;
	private RelativeLayout mSearchBar = null;
	// Current search text. An empty string means no filter, which selects the unfiltered queries.
	private String mFilterStr = "";
	private String mRestoreFilterStr = "";
	private String mRestoreFilterStrOnline;
	private PinYinUtil mPinyinUtil = new PinYinUtil();
	private Handler mHandler = new Handler();
	private EditText searchET = null;
	private String mTitle = null;
	// Re-entry guard for onSaveInstanceState; it is true only while the Instrumentation call
	// dispatches back into this activity.
	private boolean inSaveInstanceState = false;
	private boolean mIsQuickSearchBarOn = false;
	private boolean mOnLine = true;
	// Single-element array that holds the signed-in user's id. It is passed to the contact queries
	// and combined with the selection when a multi-chat is created.
	private String mFilterFavoriteItems[];
	private int mGroupCount = 0;
	// Number of contacts shown in the search hint in all-contacts mode; it is refreshed on every
	// unfiltered all-contacts query.
	private int mFavsCount = 0;
	// Number of rows in the online adapter, taken in setupListView and shown in the hint in online
	// mode.
	private int mOnlineCount = 0;
	private int mMyGroupCount = 0;
	private boolean mAlphabetMode = false;
	private Toast mToast;
	private boolean mAddonVisibleMode = true;
	// When true, select-mode layouts are used for online rows, signatures and avatar clicks are
	// suppressed, and onKeyUp swallows key code 227.
	private boolean mInSelectMode = false;
	// User ids picked for a new multi-chat. onCreate creates the list if it is null, row binding
	// reads it to mark "SelectCheckbox", and the multi-chat dialogs send it as "SmsAddress".
	private ArrayList<String> mSelectFavoriteItems;
	private LinearLayout mSelectedItemBottomLayout;
	private HorizontalScrollView mSelectedItemHorizontalScrollView;
	// Size of the array handed to toArray. ArrayList.toArray allocates a correctly sized array
	// when this one is too small, so a stale or zero value still yields every selected id.
	private int selectNum;
	private static final int MAX_SELECT_FAVORITE_NUM = 9999;
	// Upper bound on the selection, starting at MAX_SELECT_FAVORITE_NUM.
	private int mMaxSelectLimit = MAX_SELECT_FAVORITE_NUM;
	private boolean mDirectOpenMode = true;
	/** Field for expand menu click on list view **/
	private HashMap<String, Object> mSelectedItem = null;
	// Maximum search length enforced by MyMaxLengthTextWatcher on searchET; it is also formatted
	// into that watcher's warning text.
	private static final int MAX_LIMIT = 30;
	private boolean mMultiChatOpen = false;
	private boolean mWishGroupSelect = false;
	private boolean mGroupInviteSelect = false;

	private ProgressDialog mMultiChatCreateDialog = null;
	private ProgressDialog mGroupInviteDialog = null;
	private ProgressDialog mMultiChatShareDialog = null;
	private EditText setThreadTopicEditText = null;
	private Dialog setThreadTopicDialog = null;
	private String mMucID = null;

	private Button mSwitchButton = null;

	// Dialog ids used with showDialog and removeDialog. onCreateDialog builds a dialog for each id
	// and stores some of them in fields so result handlers can check isShowing.
	private static final int CREATE_MULTI_CHATS_DIALOG = 0;
	private static final int JOIN_MULTI_CHATS_DIALOG = 1;
	private static final int DELETE_BUDDY_DIALOG = 2;
	protected static final int PICK_CONTACT = 3;

	private static final int WHETHER_DELETE_BUDDY_DIALOG = 4;
	private static final int CANCEL_MULTI_DIALOG = 5;
	private static final int CANCEL_MULTI_PROGRESS_DIALOG = 6;
	private static final int FIND_FAVS_CONFIRM_DIALOG = 7;
	private static final int OPEN_MULTICHATS_DIALOG = 8;
	private static final int SHARE_MULTI_CHATS = 9;
	private static final int SETTING_SUBJECT_DIALOG = 10;
	private static final int ING_ADD_BUDDY_DIALOG = 11;
	public static final int LOADING_DIALOG = 12;
	private static final int GROUP_MEMBER_INVITE_DIALOG = 23;
	// Converted through UIUtil.getPixel to set the width and height of the clear icon that appears
	// at the right of the search box while it holds text.
	private static final float SEARCH_ICON_BIG_WIDTH = 43;
	private static final float SEARCH_ICON_WIDTH = 26;

	// Clear icon attached to searchET whenever its text is non-empty.
	private Drawable closeDraw;
	// Set to true by the filtered query paths and set to false by any bound row of the two flat
	// adapters.
	private boolean mFavoritesIsNull = true;
	// Inflated hint layout whose text view showNoFavoritesHint and hideNoFavoritesHint toggle.
	private RelativeLayout mNoFavsHintRL = null;

	private RelativeLayout mOnlineFriendRL = null;
	private RelativeLayout mAllFriendRL = null;
	private LinearLayout mFriendLL = null;
	// Progress dialog shown after a contact deletion is confirmed; parseDelBuddyResult removes it.
	private ProgressDialog mDeleteBuddyProgressDialog = null;
	private AlertDialog mWhetherDeleteBuddyAlertDialog = null;
	// parseDelBuddyResult reads this flag and skips the failure toast when it is true.
	private boolean isActivityPaused = false;
	// Views of selected contacts keyed by user id; changeAvatar updates the avatar inside one of
	// them when its file exists.
	private HashMap<String, LinearLayout> mSelectedItemBottomMap = new HashMap<String, LinearLayout>();
	private ProgressDialog mCancelMultiProgressDialog = null;

	// Starts in all-contacts mode; only the mFriendLL click listener changes it.
	private int mShowFavsMode = SHOW_ALL_FAVS;
	public boolean mIsShowGroups = false;
	private RelativeLayout mSwitchFavsGroupRL = null;
	private TextView mShowGroupsTextView = null;
	private TextView mShowFavsTextView = null;
	private ImageView mShowModeGroupsImage = null;
	private ImageView mShowModeFavsImage = null;
	private Animation am1 = null;
	private Animation am2 = null;
	private int mAnimationLength = 120;

	// Target pixel width for decoded contact avatars, read from R.dimen.buddy_item_avatar_width in
	// onCreate.
	private int mAvatarWidth = 0;

	private long multichatid = -1;
	private ProgressDialog mAddBuddyDialog = null;
	public boolean mNeedPopContactsDialog = false;
	// Allows the one-time automatic expansion of tree categories. setupListView clears it after
	// expanding, and clearing the search in all-contacts mode sets it again.
	public boolean mNeedExpand = true;
	// Cleared when the tree adapter is rebuilt; adapterChangeCursor only logs it.
	public boolean mNeedUpdateCur = true;
	private boolean mIsStartFromSingle = false;
	private PullDownView mPullDownView;
	private String mFilterStrGroups = "";

	// Pixel width for group avatars. onCreate overwrites the default of 80 with mAvatarWidth.
	private int mGroupAvatarWidth = 80;
	
	// "No results" text. The filtered query paths show it and give it height only when the query
	// returns zero rows.
	private TextView mNoneTextView = null;
	// Loading dialog from LOADING_DIALOG; it is public so that isLocateProgressDialogOn can report
	// it.
	public ProgressDialog mLocateProgressDialog = null;
	private boolean isCreateTaskFinish = false;
	private boolean isStartTaskFinish = false;

	// True only while the loading dialog exists and is on screen.
	public boolean isLocateProgressDialogOn() {
		return mLocateProgressDialog != null && mLocateProgressDialog.isShowing();
	}

	// Shows the loading dialog and asks for nearby-group information with action type 113.
	// openPeriphery or geoMucGetFailed later remove the dialog.
	public void collectPeripheryInfo() {
		showDialog(LOADING_DIALOG); // 弹对话框
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 113);
		mContext.sendBroadcast(intent);
	}

	// Opens the nearby group chat. The stored "grid_chat_id" from PerfCoordinate is passed as the
	// "phoneno" extra, and 0 is used when none is saved.
	public void openPeriphery() {
		removeDialog(LOADING_DIALOG);
		Intent intent = new Intent(mContext, MultiChatsGridBox.class);
		intent.putExtra("phoneno",
				Long.toString(mCoordinate.getLong("grid_chat_id", 0)));
		intent.putExtra("name", getString(R.string.grid_chat));
		mContext.startActivity(intent);
	}

	// Failure path of collectPeripheryInfo: closes the loading dialog and reports the error in a
	// toast.
	public void geoMucGetFailed() {
		removeDialog(LOADING_DIALOG);
		showToast(R.string.get_periphery_fails);
	}

	// In select mode, a key-up whose event key code is 227 is consumed; every other key goes to
	// the default handling.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == 227
				&& mInSelectMode == true) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	// Setup order matters: mContext and mInflater must exist before showFavoritesView inflates the
	// search bar, and mFilterFavoriteItems and mPrefs must be ready before setupListView and
	// getStoredAlphabetMode read them.
	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initMemoryCache();
		MyLog.d(TAG, "FavoritesView - onCreate()! ");
		mContext = this;
		mInflater = getLayoutInflater();
		// One Toast is reused by both showToast overloads, so a new message replaces the text of
		// the one on screen instead of stacking a second toast.
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		showFavoritesView();
		// Holds the signed-in user's id, which the list queries and the multi-chat broadcasts
		// need, so it must be set before setupListView.
		mFilterFavoriteItems = new String[1];
		mFilterFavoriteItems[0] = XmsConn.getWeiboId(mContext);
		isCreateTaskFinish = false;
		mCategoryListView.setFastScrollEnabled(true);
		registerReceivers();
		// The timestamp pattern follows the device's 24-hour setting; the 12-hour form adds the
		// AM/PM marker "a".
		formatter = new SimpleDateFormat(
				DateFormat.is24HourFormat(mContext) ? "最后更新： yyyy-MM-dd HH:mm"
						: "最后更新  yyyy-MM-dd ahh:mm");
		mRunnings = getSharedPreferences("PerfRunningInfo", 0);
		mPrefs = getSharedPreferences("PerfStatus", 0);
		mUserInfo = getSharedPreferences("PerfUserInfo", 0);

		mFirstLogins = mContext.getSharedPreferences("PerfFirstLogin", 0);
		mCoordinate = mContext.getSharedPreferences("PerfCoordinate", 0);

		// An "IsOnLine" extra overrides the default of true; changeStatus shows online markers
		// only while this is true.
		mOnLine = getIntent().getBooleanExtra("IsOnLine", mOnLine);
		mInputMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Reads the inverted "OpenGroupView" preference from mPrefs, which was opened a few lines
		// earlier.
		mAlphabetMode = getStoredAlphabetMode();

		mMucID = getIntent().getStringExtra("MucId");
		mAvatarWidth = getResources().getDimensionPixelSize(
				R.dimen.buddy_item_avatar_width);
		// Group avatars are decoded at the same width as contact avatars.
		mGroupAvatarWidth = mAvatarWidth;
		showFavoritesView();

		registerReceivers();
		// Builds the first adapter. By this point searchET, mNoneTextView and both lists exist,
		// because showFavoritesView ran above.
		setupListView();

		if (mSelectFavoriteItems == null) {
			mSelectFavoriteItems = new ArrayList<String>();
			MyLog.d(TAG, "mSelectFavoriteItems null");
		}
		MyLog.d(TAG, "CreateTask - doInBackground()!");
	}

	// Installs the layout and rebinds every view field, so a repeated call replaces the whole
	// screen and its listeners. The footer step at the end uses visibility, so it only affects
	// lists that are already visible.
	private void showFavoritesView() {
		setContentView(R.layout.expandlist_favs_grouds);

		mHeaderTextView = (TextView) findViewById(R.id.tv_header);

		/* 查找 */
		mSearchTopRL = (RelativeLayout) findViewById(R.id.rl_search);
		mNoneTextView = (TextView)findViewById(R.id.tv_none);
		// The search bar is inflated without a parent and then added to the rl_search container,
		// so that mFriendLL and both toggle tabs can be found inside it.
		mSearchRL = (RelativeLayout) mInflater.inflate(R.layout.favs_search_bar,
				null);
		mSearchTopRL.addView(mSearchRL);


		// Empty footer that is added to a visible list only while that list has no footer, so
		// repeated calls never stack footers.
		LinearLayout bottomDummy = (LinearLayout) mInflater.inflate(
				R.layout.bottom_tab_list_invisible, null);
		mFriendLL = (LinearLayout) mSearchRL.findViewById(R.id.ll_search);
		mOnlineFriendRL = (RelativeLayout) mSearchRL
				.findViewById(R.id.rl_search_subject);
		mAllFriendRL = (RelativeLayout) mSearchRL
				.findViewById(R.id.rl_search_id);
		/* 添加好友 */
		mAddButton = (ImageView) findViewById(R.id.bt_right_add);
		// The add button opens AddFavoritesView; that activity's result is not read here.
		mAddButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(mContext, AddFavoritesView.class);
				startActivity(myIntent);
			}
		});

		/* 返回 */
		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		// The back button is hidden, but its listener still hides the keyboard for searchET and
		// finishes the activity if it is ever shown.
		backButton.setVisibility(View.GONE);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyLog.d(TAG, "my Back Button pressed");
				mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
				finish();
			}
		});

		// Switches between all and online contacts. setupListView must run before the hint is set,
		// because it is what refreshes mOnlineCount and mFavsCount.
		mFriendLL.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Entering online mode always shows the flat list, even with an empty search.
				// Example: with 7 online rows, the hint reads the count 7 followed by the online
				// suffix.
				if (mShowFavsMode == SHOW_ALL_FAVS) {
					mShowFavsMode = SHOW_ONLINE_FAVS;
					mExpandListMode = false;
					mAllFriendRL.setBackgroundColor(0x00000000);
					mOnlineFriendRL.setBackgroundResource(R.drawable.btn_swtich);
					mOnlineMode = true;
					setupListView();
					refreshFavoritesHint();
					searchET
							.setHint(new StringBuilder(String.valueOf(mOnlineCount))
									.append("个在线好友").toString());
				} else if (mShowFavsMode == SHOW_ONLINE_FAVS) {
					// Leaving online mode brings the tree back only if the search box is empty;
					// with text in it, the flat alphabetical search list stays.
					mShowFavsMode = SHOW_ALL_FAVS;
					mOnlineFriendRL.setBackgroundColor(0x00000000);
					mAllFriendRL.setBackgroundResource(R.drawable.btn_swtich);
					// With text still in the box, mExpandListMode stays false and the filtered
					// all-contacts query runs.
					if (searchET.getText().length() == 0) {
						mExpandListMode = true;
					}
					mOnlineMode = false;
					setupListView();
					searchET.setHint(new StringBuilder(String
							.valueOf(mFavsCount)).append("个好友 | 微博互粉").toString());
				}
			}
		});
		
		 // The hint layout is inflated here but not attached in this method; only its text view's
		 // visibility is toggled later.
		 mNoFavsHintRL = (RelativeLayout) mInflater.inflate(
		 R.layout.no_favorites_hint, null);
		mListView = (ListView) findViewById(R.id.lv_alpha_content);
		mCategoryListView = (ExpandableListView) findViewById(R.id.lv_category);
		showSearchBox();

		// Each list gets the footer only if it is visible and footerless, so the list hidden at
		// this moment gets none.
		if (mCategoryListView.getVisibility() == View.VISIBLE
				&& mCategoryListView.getFooterViewsCount() == 0) {
			MyLog.d(TAG, "Add No Favorites Hint ");
			mCategoryListView.addFooterView(bottomDummy);
			mCategoryListView.setFooterDividersEnabled(false);
		}
		if (mListView.getVisibility() == View.VISIBLE
				&& mListView.getFooterViewsCount() == 0) {
			MyLog.d(TAG, "Add No Favorites Hint ");
			mListView.addFooterView(bottomDummy);
			mListView.setFooterDividersEnabled(false);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		MyLog.d(TAG, "FavoritesView - onStart()!");
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.d(TAG, "FavoriteView - onResume() " + mInSelectMode);

		mExplandItemMap.clear();
		mItemMap.clear();
		mOnlineItemMap.clear();
		// Item maps are dropped on every resume, so rows are rebuilt from the database and pick up
		// changes made while another screen was in front. filterContent then requeries into the
		// existing adapter. The decoded avatars stay: the rows still show them.
		filterContent();
	}

	// Applies a batch of presence changes. "Count" says how many indexed extras
	// "FavoritesNumber_i", "UserStatus_i" and "UserStatusResource_i" follow. In online mode
	// without a filter, the list is requeried first so rows join or leave it.
	public void changeStatus(Intent intent) {
		MyLog.d(TAG, "online change");
		// The requery happens only in the unfiltered online view; search results and the tree keep
		// their current cursor.
		if (mShowFavsMode == SHOW_ONLINE_FAVS && mFilterStr.length() == 0) {
			Cursor cur = WeiyouService.mTabCollection
					.getAlphabetFavoritesOnLineList(100, mFilterFavoriteItems,
							false);
			mOnlineAlphabetAdapter.changeCursor(cur);
		}
		// The loop stops at the first number that has no entry in mItemMap or no visible row.
		// Example: with Count 3 and the second number missing, only the first change is applied.
		ContentValues mResult = intent.getParcelableExtra("ContentValue");
		int count = mResult.getAsInteger("Count");
		for (int i = 0; i < count; i++) {
			String number = mResult.getAsString("FavoritesNumber_" + i);
			int status = mResult.getAsInteger("UserStatus_" + i);
			String statusRes = mResult.getAsString("UserStatusResource_" + i);
			HashMap<String, Object> item = mItemMap.get(number);
			// The status is written into the cached item first, so a later rebind of that row
			// shows the new value even when no view is found now.
			if (item == null) {
				break;
			}
			item.put("UserStatus", status);
			item.put("UserStatusText", statusRes);
			View view = getItemView(number);
			if (view == null) {
				break;
			}
			BuddyItemHolder holder = (BuddyItemHolder) view.getTag();
			// A positive status shows the online marker and its text only when the activity runs
			// with "IsOnLine" true; otherwise the row shows the offline text, kept invisible.
			if (status > 0 && mOnLine) {
				holder.tv_statusText.setVisibility(View.VISIBLE);
				holder.tv_statusText.setText(statusRes);
				holder.image_isOnline.setVisibility(View.VISIBLE);
				holder.image_isOnline.setBackgroundResource(R.drawable.image_isonline);
			} else {
				holder.tv_statusText.setVisibility(View.INVISIBLE);
				holder.tv_statusText
						.setText(getResources().getString(R.string.status_offline));
				holder.image_isOnline.setVisibility(View.INVISIBLE);
				holder.image_isOnline.setBackgroundResource(R.drawable.image_notonline);
			}
		}
	}

	// Receiver created once by ReceiverFactory.create(26) and reused by registerReceivers;
	// unregisterReceivers sets it back to null.
	private ActionReceiver mRefreshRec = null;

	// Registers mRefreshRec for every list, presence, avatar, group and multi-chat action that
	// this screen reacts to.
	private void registerReceivers() {
		if (mRefreshRec == null) {
			mRefreshRec = ReceiverFactory
					.create(26);
		}
		IntentFilter intentFilter = new IntentFilter(
				"weiyouFavoritesRefresh");
		intentFilter.addAction("weiyouActionNewFavPush");
		intentFilter.addAction("weiyouActionChangeFavorites");
		intentFilter.addAction("weiyouChangeAvatar");
		intentFilter.addAction("weiyouFavoriteStatusChange");
		intentFilter.addAction("weiyouActionOpenQuickSearch");
		intentFilter.addAction("weiyouActionOnLine");
		intentFilter.addAction("weiyouActionFavSignatureChange");
		intentFilter.addAction("weiyouActionFavContentUpdate");
		intentFilter.addAction("weiyouActionFavNickUpdate");
		intentFilter.addAction("weiyouActionActiveExit");
		intentFilter.addAction("weiyouActionCreateMultiChatsFinish");
		intentFilter.addAction("weiyouActionJoinMultiChatsFinish");
		intentFilter.addAction("weiyouActionNetworkFail");
		intentFilter.addAction("weiyouActionDelBuddy");
		intentFilter.addAction("weiyouActionCancelMultiFinish");
		intentFilter.addAction("weiyouFavoritesPullDownRefresh");
		intentFilter.addAction("weiyouRefreshLastestWeiboList");
		intentFilter.addAction("weiyouActionFavsStatusRefresh");
		intentFilter.addAction("weiyouActionShareMultiChatsFinish");
		intentFilter.addAction("weiyouActionAddBuddy");
		intentFilter.addAction("weiyouChangeCustomImage");
		intentFilter.addAction("weiyouActionGroupCreationVerified");
		intentFilter.addAction("weiyouActionGroupModificationVerified");
		intentFilter.addAction("weiyouActionGroupMemberInviteFinish");
		intentFilter.addAction("weiyouActionChangeMyGroupState");
		intentFilter.addAction("weiyouActionFavsTabChange");
		// Registers the single receiver instance built above with the full action filter.
		registerReceiver(mRefreshRec, intentFilter);
	}

	// The keyboard is hidden and cursors are closed before the receiver goes away, so that no late
	// broadcast can rebind rows over closed cursors.
	@Override
	public void onDestroy() {
		MyLog.d(TAG, "FavoritesView - OnDestroy()!");
		mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
		closeCursor();

		unregisterReceivers();

		super.onDestroy();
	}

	// Each adapter's cursor is closed if it is still open, and that adapter reference is then set
	// to null; an adapter that holds no cursor keeps its reference.
	private void closeCursor() {
		if (mAlphabetAdapter != null && mAlphabetAdapter.getCursor() != null) {
			if (!mAlphabetAdapter.getCursor().isClosed()) {
				mAlphabetAdapter.getCursor().close();
			}
			mAlphabetAdapter = null;
		}
		if (mAdapter != null && mAdapter.getCursor() != null) {
			if (!mAdapter.getCursor().isClosed()) {
				mAdapter.getCursor().close();
			}
			mAdapter = null;
		}
		if (mOnlineAlphabetAdapter != null
				&& mOnlineAlphabetAdapter.getCursor() != null) {
			if (!mOnlineAlphabetAdapter.getCursor().isClosed()) {
				mOnlineAlphabetAdapter.getCursor().close();
			}
			mOnlineAlphabetAdapter = null;
		}
		if (mCategoryAdapter != null && mCategoryAdapter.getCursor() != null) {
			if (!mCategoryAdapter.getCursor().isClosed()) {
				mCategoryAdapter.getCursor().close();
			}
			mCategoryAdapter = null;
		}
	}

	// Unregisters the receiver only if one is registered, so a second call does nothing.
	private void unregisterReceivers() {
		if (mRefreshRec != null) {
			unregisterReceiver(mRefreshRec);
			mRefreshRec = null;
		}
	}

	// Builds the long-press menu for the row that a long-click listener stored in mSelectedItem,
	// which runs before this method. Contact rows (category 0) use the remark as the title,
	// falling back to the full name; multi-chat rows (category 1) use the full name; any other
	// category gets no menu.
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (mSelectedItem != null) {
			MenuInflater inflater = getMenuInflater();
			MyLog.d(TAG, "orz " + mSelectedItem.toString());
			// "ThreadCategory" is stored as an Integer in every item map, so this cast unboxes it.
			switch ((Integer) mSelectedItem.get("ThreadCategory")) {
			case 0:
				inflater.inflate(R.menu.favs_context_menu_withdelete, menu);
				String showText = (String) mSelectedItem.get("UserRemark");
				if (TextUtils.isEmpty(showText)) {
					showText = (String) mSelectedItem.get("ContactFullName");
				}
				menu.setHeaderTitle(showText);
				break;

			case 1:
				inflater.inflate(R.menu.favs_context_menu_withdelete, menu);
				menu.setHeaderTitle((String) mSelectedItem
						.get("ContactFullName"));
				break;
			}
		}
	}

	// Routes the chosen menu entry by the category of mSelectedItem: the info entry opens the
	// profile or the multi-chat members, and the delete entry asks for confirmation.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		// 判断是收藏还是多人对话
		int category = (Integer) mSelectedItem.get("ThreadCategory");
		// Unhandled item ids fall through to the default handling and return its result.
		switch (item.getItemId()) {
		case R.id.item_info:
			if (category == 0) {
				MyLog.d(TAG, "friend1");
				openUserInfoView(mSelectedItem);
			} else if (category == 1) {
				openMultiInfo(mSelectedItem);
			}
			result = true;
			break;
		// Deleting a multi-chat goes through CANCEL_MULTI_DIALOG, and deleting a contact goes
		// through the WHETHER_DELETE_BUDDY_DIALOG confirmation.
		case R.id.item_delete:
			// 取消订阅
			if (category == 1) {
				showDialog(CANCEL_MULTI_DIALOG);
			} else {
				deleteFavs();
			}
			return true;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	// Only asks for confirmation; the delete broadcast is sent from that dialog's OK button.
	private void deleteFavs() {
		MyLog.d(TAG, "deleteFavs");
		// 提示是否删除此好友
		showDialog(WHETHER_DELETE_BUDDY_DIALOG);
	}

	// Result of a contact deletion. The progress dialog is removed if it is showing. Code 0 means
	// success: all three item maps are cleared and the list is requeried, so the deleted row
	// disappears and every remaining row is rebuilt.
	public void parseDelBuddyResult(int code) {
		if (mDeleteBuddyProgressDialog != null
				&& mDeleteBuddyProgressDialog.isShowing()) {
			removeDialog(DELETE_BUDDY_DIALOG);
		}
		// Any non-zero code counts as a failure.
		if (code != 0) // fail
		{
			if (!isActivityPaused) {
				showToast(R.string.del_buddy_fails);
			}
		} else {
			// The maps are cleared first so that rows are rebuilt from the fresh cursor and not
			// from cached items.
			mItemMap.clear();
			mOnlineItemMap.clear();
			mExplandItemMap.clear();
			filterContent();
		}

	}

	// Chooses the query from the mode and the filter, then builds a new adapter for the visible
	// list. Example: all-contacts mode with an empty filter uses getFavoritesExpand for the tree;
	// typing "li" escapes it and runs getAlphabetFavoritesAndGroupList with that LIKE pattern for
	// the flat list.
	private void setupListView() {
		Cursor cur = null;

		// Both halves of this condition need an empty filter, so any search text takes the
		// filtered branch in either mode.
		if ((mShowFavsMode == SHOW_ALL_FAVS && mFilterStr.length() == 0)
				|| (mShowFavsMode == SHOW_ONLINE_FAVS && mFilterStr.length() == 0)) {
			if (mShowFavsMode == SHOW_ONLINE_FAVS) {
				cur = WeiyouService.mTabCollection
						.getAlphabetFavoritesOnLineList(100,
								mFilterFavoriteItems, false);

				MyLog.d(TAG, "online" + cur.getCount());
			} else {
				mFavsCount = WeiyouService.mTabCollection.getFavsNumber();
				cur = WeiyouService.mTabCollection.getFavoritesExpand();
			}
		} else {
			if (mShowFavsMode == SHOW_ALL_FAVS) {
				// The filter is escaped before use so that SQLite wildcard characters typed by the
				// user match literally.
				mLikepattern = StringUtil.needEscapeSqlite(mFilterStr);
				cur = WeiyouService.mTabCollection
						.getAlphabetFavoritesAndGroupList(XmsConn
								.getWeiboId(mContext), null, null, mLikepattern
								.toString());
			} else {
				mLikepattern = StringUtil.needEscapeSqlite(mFilterStr);
				cur = WeiyouService.mTabCollection.getFavsSearchResultOnline(
						false, mLikepattern.toString(), mFilterFavoriteItems,
						true);
			}
			// The no-results text is visible and sized only for an empty filtered result; a height
			// of 0 collapses it otherwise.
			mNoneTextView.setVisibility((cur.getCount() == 0) ? View.VISIBLE:View.INVISIBLE);
			mNoneTextView.getLayoutParams().height = (cur.getCount() == 0) ?
					ViewGroup.LayoutParams.WRAP_CONTENT:0;
			mFavoritesIsNull = true;
		}
		// Recounts all contacts and groups on each rebuild to decide whether the empty hint is
		// shown.
		refreshFavoritesHint();
		MyLog.d(TAG, "mExpandListMode:" + mExpandListMode);
		// The tree is used only in unfiltered all-contacts mode; every other case shows the flat
		// list.
		if (mExpandListMode) {
			mNeedUpdateCur = false;
			mListView.setVisibility(View.GONE);
			mCategoryListView.setVisibility(View.VISIBLE);
			// Changing the old adapter's cursor to null releases that cursor before the new
			// adapter takes over.
			if (mCategoryAdapter != null) {
				mCategoryAdapter.changeCursor(null);
			}
			mCategoryAdapter = new CategoryListAdapter(mContext, cur,
					R.layout.header_category, R.layout.child_category);
			mCategoryListView.setAdapter(mCategoryAdapter);
			mCategoryListView.setGroupIndicator(null);
			mCategoryListView.setScrollingCacheEnabled(true);
			MyLog.d(TAG, "categoryCount:" + cur.getCount());
			// With exactly three categories, only categories 0 and 2 open by default and category
			// 1 stays closed. expandGroup takes the category_id as the group position, so this
			// relies on category rows being ordered by id.
			if (mCategoryAdapter.getGroupCount() == 3) {
				if (cur.moveToFirst() && mNeedExpand) {
					int categoryId;
					do {
						categoryId = cur.getInt(cur.getColumnIndex("category_id"));
						if (categoryId == 0 || categoryId == 2) {
							mCategoryListView.expandGroup(categoryId);
						}
					} while (cur.moveToNext());
					mNeedExpand = false;
				}
			} else {
				// With any other category count, every group is expanded on each rebuild.
				for (int i = 0; i < mCategoryAdapter.getGroupCount(); i++) {
					mCategoryListView.expandGroup(i);
				}
			}
			
			mCategoryListView
					.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

						// Called before the list toggles the group, so the arrow is set from the
						// state before the click; returning false lets the list perform the expand
						// or collapse.
						public boolean onGroupClick(ExpandableListView listview,
								View groupview, int groupPosition, long arg3) {
							ImageView iv = (ImageView) groupview
									.findViewById(R.id.iv_group_indicator);
							// Matches bindGroupView: cate_arrow_2 marks an expanded group, so a
							// group that is about to collapse gets cate_arrow_1.
							iv.setImageResource(listview
									.isGroupExpanded(groupPosition) ? R.drawable.cate_arrow_1
									: R.drawable.cate_arrow_2);

							return false;
						}
					});

			mCategoryListView
					.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
						// The row's content description holds its key in mExplandItemMap, which
						// bindChildView sets.
						public boolean onChildClick(ExpandableListView parent,
								View v, int groupPosition, int childPosition,
								long id) {
							MyLog.d(TAG, "list click groupid "
									+ v.getContentDescription().toString());
							showWholeThreadView(mExplandItemMap.get(v
									.getContentDescription().toString()));

							return false;
						}
					});

			mCategoryListView.setOnCreateContextMenuListener(this);
			mCategoryListView.setFastScrollEnabled(true);

			mCategoryListView.setOnCreateContextMenuListener(this);

			// Stores the pressed row in mSelectedItem, which onCreateContextMenu and the dialogs
			// read afterwards.
			mCategoryListView
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							if (view.getContentDescription() != null) {
								mSelectedItem = mExplandItemMap.get(view
										.getContentDescription().toString());
							}
							// Returning false lets the long press go on to open the context menu.
							return false;
						}
					});
		} else {
			// Flat mode: the tree is hidden and either the online adapter or the alphabetical
			// adapter is built.
			mCategoryListView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			// The online adapter reads its row maps from mOnlineItemMap; clicks open profiles
			// directly.
			if (mOnlineMode) {
				if (mOnlineAlphabetAdapter != null) {
					mOnlineAlphabetAdapter.changeCursor(null);
				}
				mOnlineAlphabetAdapter = new FavoritesOnlineAlphabetAdapter(
						mContext, R.layout.child_category, cur);
				mListView.setAdapter(mOnlineAlphabetAdapter);
				// getCount reports the rows of the new cursor, which the toggle listener then
				// shows in the hint.
				mOnlineCount = mOnlineAlphabetAdapter.getCount();
				mListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								if (view.getContentDescription() != null) {
									openUserInfoView(mOnlineItemMap.get(view
											.getContentDescription()
											.toString()));
								}
							}
						});
				mListView.setOnCreateContextMenuListener(this);
				mListView.setCacheColorHint(0x00000000);
				// Saving is disabled so the list does not restore a stale scroll position over a
				// freshly built adapter.
				mListView.setSaveEnabled(false);
				mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						if (view.getContentDescription() != null) {
							mSelectedItem = mOnlineItemMap.get(view
									.getContentDescription().toString());
						}
						return false;
					}
				});
			} else {
				// In the alphabetical adapter, a click goes through showWholeThreadView, so
				// contacts, multi-chats and groups each open their own screen.
				if (mAlphabetAdapter != null) {
					mAlphabetAdapter.changeCursor(null);
				}
				mAlphabetAdapter = new FavoritesAlphabetAdapter(mContext,
						R.layout.child_category, cur);

				mListView.setAdapter(mAlphabetAdapter);
				mListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								if (view.getContentDescription() != null) {
									showWholeThreadView(mItemMap.get(view
											.getContentDescription().toString()));
								}
							}
						});
				mListView.setOnCreateContextMenuListener(this);
				mListView.setCacheColorHint(0x00000000);
				mListView.setSaveEnabled(false);
				mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						if (view.getContentDescription() != null) {
							mSelectedItem = mItemMap.get(view
									.getContentDescription().toString());
						}
						return false;
					}
				});
			}
		}
	}

	// Dispatches a row by "ThreadCategory": 0 opens the profile, 1 opens the multi-chat members
	// and 6 opens group settings; any other value does nothing. The item also becomes
	// mSelectedItem.
	private void showWholeThreadView(HashMap<String, Object> item) {
		int category = (Integer) item.get("ThreadCategory");
		switch (category) {
		case 0:
			mSelectedItem = item;
			openUserInfoView(mSelectedItem);
			break;

		case 1:
			mSelectedItem = item;
			openMultiInfo(mSelectedItem);
			break;
		case 6:
			mSelectedItem = item;
			showGroupInfoView(mSelectedItem);
			break;
		}
	}

	// When the activity is hosted inside a parent activity, the filter and search-bar state are
	// written, and saving is re-entered through Instrumentation with the guard set, so that the
	// nested call takes the plain branch.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The direct branch covers both a top-level activity and the nested call made through
		// Instrumentation.
		if (getParent() == null || inSaveInstanceState)
			super.onSaveInstanceState(outState);
		else {
			// "Input" and "Input2" both receive the current filter; onRestoreInstanceState reads
			// them back into separate fields.
			outState.putString("Input", mFilterStr);
			outState.putString("Input2", mFilterStr);
			outState.putBoolean("QuickSearch", mIsQuickSearchBarOn);
			inSaveInstanceState = true;
			try {
				// If dispatching through Instrumentation throws, the plain save runs instead, and
				// finally always clears the guard.
				Instrumentation instrumentation = new Instrumentation();
				instrumentation.callActivityOnSaveInstanceState(this, outState);
			} catch (Exception e) {
				super.onSaveInstanceState(outState);
			} finally {
				inSaveInstanceState = false;
			}
		}
	}

	// Builds each dialog the first time its id is shown. Progress dialogs are also stored in
	// fields so that result handlers can test isShowing before removing them.
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case CREATE_MULTI_CHATS_DIALOG:
			mMultiChatCreateDialog = new ProgressDialog(mContext);
			mMultiChatCreateDialog.setMessage(mContext
					.getText(R.string.creating_multi_chats));
			dialog = mMultiChatCreateDialog;
			break;
		case JOIN_MULTI_CHATS_DIALOG:
			mMultiChatCreateDialog = new ProgressDialog(mContext);
			mMultiChatCreateDialog
					.setMessage(mContext.getText(R.string.joining_multi_chats));
			dialog = mMultiChatCreateDialog;
			break;
		case DELETE_BUDDY_DIALOG:
			mDeleteBuddyProgressDialog = new ProgressDialog(mContext);
			mDeleteBuddyProgressDialog.setMessage(mContext
					.getText(R.string.waitserver));
			dialog = mDeleteBuddyProgressDialog;
			break;
		// On OK, the delete request goes out as action type 88 with the selected contact's id, and
		// the progress dialog is then shown; a row without an id closes the dialog without sending
		// anything.
		case WHETHER_DELETE_BUDDY_DIALOG:
			mBuilder = new AlertDialog.Builder(mContext);
			mBuilder.setNegativeButton(R.string.button_cancel, null)
					.setTitle(R.string.whether_delete_buddy)
					.setMessage(R.string.delete_buddy_dialog_message)
					.setIcon(R.drawable.alertdialog_icon)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// mSelectedItem is read when OK is pressed, so it must still
									// point to the row that was long-pressed.
									String weiboid = (String) mSelectedItem
											.get("UserWeiboId");
									if (!TextUtils.isEmpty(weiboid)) {
										Intent intent = new Intent(
												"weiyouUserLogInAndOut");
										intent.putExtra("UserWeiboId", weiboid);
										intent
												.putExtra(
														"ActionType",
														88);
										sendBroadcast(intent);
										showDialog(DELETE_BUDDY_DIALOG);
									}
								}
							});
			mWhetherDeleteBuddyAlertDialog = mBuilder.create();
			dialog = mWhetherDeleteBuddyAlertDialog;
			break;
		// On OK, cancelMulti shows its own progress dialog and broadcasts the request.
		case CANCEL_MULTI_DIALOG:
			mBuilder = new AlertDialog.Builder(this);
			mBuilder.setTitle(R.string.cancel_multichats)
					.setIcon(R.drawable.alertdialog_icon)
					.setMessage(R.string.confirm_cancel_multichats)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									cancelMulti();
								}
							})
					.setNegativeButton(R.string.button_cancel, null);
			dialog = mBuilder.create();
			break;
		case CANCEL_MULTI_PROGRESS_DIALOG:
			mCancelMultiProgressDialog = new ProgressDialog(mContext);
			mCancelMultiProgressDialog
					.setMessage(mContext
							.getString(R.string.cancel_multichats_progress));
			dialog = mCancelMultiProgressDialog;
			break;
		// The OK listener is empty; the button only closes the dialog.
		case FIND_FAVS_CONFIRM_DIALOG:
			mBuilder = new AlertDialog.Builder(this);
			mBuilder.setMessage(R.string.find_favs_confirm).setPositiveButton(
					R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog = mBuilder.create();
			break;
		// Asks whether to name the new multi-chat: OK opens the subject dialog, and Cancel creates
		// it immediately with an empty subject and "is_public" false.
		case OPEN_MULTICHATS_DIALOG:
			mBuilder = new AlertDialog.Builder(this);
			mBuilder
					.setTitle(R.string.openchats_dialog_title)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									showDialog(SETTING_SUBJECT_DIALOG);
								}
							})
					.setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {
								// Creates an unnamed multi-chat with action type 54, sending the
								// selected ids as "SmsAddress" once StringUtil.addStringArrayList
								// has been given both the selection and mFilterFavoriteItems.
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											"weiyouUserLogInAndOut");
									intent.putExtra("ActionType",
											54);
									intent.putExtra("MucSubject", "");
									intent.putExtra("is_public",
											false);
									// The array sized by selectNum only gives toArray its element
									// type and capacity.
									String[] array = new String[selectNum];
									StringUtil.addStringArrayList(
											mSelectFavoriteItems,
											mFilterFavoriteItems);
									intent.putExtra("SmsAddress",
											mSelectFavoriteItems.toArray(array));
									mContext.sendBroadcast(intent);
									showDialog(CREATE_MULTI_CHATS_DIALOG);
								}
							});
			dialog = mBuilder.create();
			break;
		case SHARE_MULTI_CHATS:

			mMultiChatShareDialog = new ProgressDialog(mContext);
			mMultiChatShareDialog
					.setMessage(mContext.getText(R.string.sending_share_weibo));
			dialog = mMultiChatShareDialog;
			break;
		// Asks for a subject and then creates a public multi-chat with action type 54. The edit
		// text is attached as the dialog's content view.
		case SETTING_SUBJECT_DIALOG:

			mBuilder = new AlertDialog.Builder(this);
			mBuilder
					.setTitle(R.string.add_thread_topic)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									String subject = StringUtil
											.parseNull(setThreadTopicEditText
													.getText().toString());
									MyLog.d(TAG, "subject = " + subject);
									// A subject that is non-empty but blank shows a toast.
									// Example: "   " gets the toast, while "" goes on to creation.
									if (StringUtil.isBlank(subject)
											&& subject.length() > 0) {
										showToast(R.string.subject_cannot_blank);
										// Setting the private "mShowing" field of the dialog's
										// superclass to false makes the automatic dismissal after
										// the button press do nothing, so the dialog stays open;
										// any reflection failure is only printed.
										try {
											Field field = dialog
													.getClass()
													.getSuperclass()
													.getDeclaredField("mShowing");
											field
													.setAccessible(true);
											field.set(dialog, false);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

									else {
										// Restores "mShowing" to true so that the dialog dismisses
										// normally after a valid subject.
										try {
											Field field = dialog
													.getClass()
													.getSuperclass()
													.getDeclaredField("mShowing");
											field
													.setAccessible(true);
											field.set(dialog, true);
										} catch (Exception e) {
											e.printStackTrace();
										}

										Intent intent = new Intent(
												"weiyouUserLogInAndOut");
										intent.putExtra("MucSubject", subject);
										intent
												.putExtra(
														"ActionType",
														54);
										intent.putExtra("is_public", true);
										String[] array = new String[selectNum];
										StringUtil.addStringArrayList(
												mSelectFavoriteItems,
												mFilterFavoriteItems);
										intent
												.putExtra(
														"SmsAddress",
														mSelectFavoriteItems
																.toArray(array));
										mContext.sendBroadcast(intent);
										showDialog(CREATE_MULTI_CHATS_DIALOG);
									}

								}
							}).setView(setThreadTopicEditText);

			// setThreadTopicDialog is kept so the focus listener can reach its window and force
			// the keyboard.
			setThreadTopicDialog = mBuilder.create();

			setThreadTopicEditText.setHint(R.string.please_set_thread_topic);
			setThreadTopicEditText
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								setThreadTopicDialog.getWindow()
										.setSoftInputMode(
												WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						}
					});

			// Forces the keyboard open as soon as the dialog appears, not only when the field
			// gains focus.
			setThreadTopicDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog = setThreadTopicDialog;
			break;
		case ING_ADD_BUDDY_DIALOG:
			mAddBuddyDialog = new ProgressDialog(mContext);
			mAddBuddyDialog.setMessage(mContext.getText(R.string.adding_buddy));
			dialog = mAddBuddyDialog;
			break;
		// The loading dialog can be dismissed with back, unlike the other progress dialogs, which
		// set nothing here.
		case LOADING_DIALOG:
			mLocateProgressDialog = new ProgressDialog(mContext);
			mLocateProgressDialog.setMessage(mContext.getString(R.string.loading));
			mLocateProgressDialog.setCancelable(true);
			dialog = mLocateProgressDialog;
			break;
		case GROUP_MEMBER_INVITE_DIALOG:
			mGroupInviteDialog = new ProgressDialog(mContext);
			mGroupInviteDialog
					.setMessage(mContext.getText(R.string.inviting_friends));
			dialog = mGroupInviteDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	// Reads back the values written by onSaveInstanceState before the default restore runs; a
	// bundle without these keys leaves the quick-search flag false.
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		mRestoreFilterStr = StringUtil.parseNull(state.getString("Input"));
		mRestoreFilterStrOnline = StringUtil.parseNull(state.getString("Input2"));
		mIsQuickSearchBarOn = state.getBoolean("QuickSearch", false);

		MyLog.d(TAG, "filter str " + mRestoreFilterStr
				+ " filter str online " + mRestoreFilterStrOnline);

		super.onRestoreInstanceState(state);
	}

	// Routes the search key to the embedded box and forces the keyboard; returning true keeps the
	// system search dialog from opening.
	@Override
	public boolean onSearchRequested() {
		searchET.requestFocus();
		mInputMM.showSoftInput(searchET, InputMethodManager.SHOW_FORCED);
		return true;
	}

	// When hosted in a parent activity, back is handed to the parent so that the whole container
	// handles it.
	@Override
	public void onBackPressed() {
		MyLog.d(TAG, " onBackPressed ");
		if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	// Decides whether a contact matches a search string. An empty search matches everything;
	// otherwise the name and nick are joined, converted to pinyin and compared case-insensitively
	// by PinYinUtil.match.
	protected boolean isFavoriteMatch(String name, String nick, String searchStr) {
		boolean result;
		// With an empty search the result is true and no conversion is done.
		if (searchStr.length() == 0) {
			result = true;
		} else {

			// The name and nick are joined with a space so that either one can match.
			String person = name + " " + nick;
			String lowPerson = HanziToPinyin.getInstance().getPinyin(person);
			// If the conversion changed the text, the original is appended after the pinyin so
			// that both forms can be matched.
			if (!person.equals(lowPerson)) {
				lowPerson = lowPerson + " " + person;
			}
			// Both sides are upper-cased, so the comparison ignores case.
			result = mPinyinUtil.match(lowPerson.toUpperCase(), searchStr
					.toUpperCase());
		}
		return result;
	}

	// Runs an unfiltered count of contacts and groups, closes the cursor at once, and shows the
	// empty hint only when the count is zero.
	public void refreshFavoritesHint() {
		Cursor hintCur = WeiyouService.mTabCollection.getAlphabetFavoritesAndGroupList(
				XmsConn.getWeiboId(mContext), null, null);
		int hintCount = hintCur.getCount();
		hintCur.close();
		if (hintCount == 0) {
			MyLog.d(TAG, "showNoFavoritesHint");
			showNoFavoritesHint();
		} else {
			MyLog.d(TAG, "hideNoFavoritesHint");
			hideNoFavoritesHint();
		}

	}

	// Makes the empty-contacts text visible inside mNoFavsHintRL.
	private void showNoFavoritesHint() {
		((TextView) mNoFavsHintRL.findViewById(R.id.iv_blacknulltoast))
				.setVisibility(View.VISIBLE);
	}

	private void hideNoFavoritesHint() {
		((TextView) mNoFavsHintRL.findViewById(R.id.iv_blacknulltoast))
				.setVisibility(View.GONE);
	}

	// Wires the search box: a long press clears the selected item, a tap opens the keyboard, one
	// watcher enforces MAX_LIMIT and another re-runs the query whenever the filter text really
	// changes.
	protected void showSearchBox() {

		searchET = ((EditText) mSearchRL.findViewById(R.id.et_search));
		searchET.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				MyLog.d(TAG, "mSearchRL longclick");
				mSelectedItem = null;
				return false;
			}
		});

		// The clear icon needs explicit bounds because setCompoundDrawables draws nothing for a
		// drawable whose bounds are empty.
		closeDraw = mContext.getResources().getDrawable(R.drawable.close_btn);
		closeDraw.setBounds(0, 0, UIUtil.getPixel(SEARCH_ICON_BIG_WIDTH,
				mContext), UIUtil.getPixel(SEARCH_ICON_WIDTH, mContext));

		// Limits input to MAX_LIMIT; the warning text is built from the numbers 15 and MAX_LIMIT.
		searchET
				.addTextChangedListener(new MyMaxLengthTextWatcher(
						mContext, MAX_LIMIT, String.format(mContext
								.getString(R.string.max_length_limit_different),
								15, MAX_LIMIT)));

		// A tap toggles the keyboard only when the box is not already the active input target.
		searchET.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (!mInputMM.isActive(searchET)) {
					mInputMM.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

		// Filter watcher; it drives mFilterStr, mExpandListMode and the visibility of the clear
		// icon.
		searchET.addTextChangedListener(new TextWatcher() {

			// Both modes requery only on a real change. A non-empty text forces the flat list;
			// clearing it brings the tree back only in all-contacts mode, where automatic
			// expansion is also re-armed.
			public void afterTextChanged(Editable arg0) {
				if (mShowFavsMode == SHOW_ALL_FAVS) {
					// equalsIgnoreCase means a change in case alone does not requery. Example:
					// "li" to "LI" leaves the current result, because the search already ignores
					// case.
					if (!mFilterStr.equalsIgnoreCase(arg0.toString())
							&& arg0.toString() != null) {
						MyLog.d(TAG, "after changed " + arg0.toString());
						mFilterStr = arg0.toString();
						if (mFilterStr.length() > 0) {
							mExpandListMode = false;
						} else {
							// This check always passes inside the all-contacts branch, so clearing
							// the search there always returns to the tree.
							if (mShowFavsMode == SHOW_ALL_FAVS) {
								mExpandListMode = true;
							}
							mNeedExpand = true;
						}
						setupListView();
					}
				} else {
					if (!mFilterStr.equalsIgnoreCase(arg0.toString())
							&& arg0.toString() != null) {
						MyLog.d(TAG, "after changed " + arg0.toString());
						mFilterStr = arg0.toString();
						if (mFilterStr.length() > 0) {
							mExpandListMode = false;
						} else {
							if (mShowFavsMode == SHOW_ALL_FAVS) {
								mExpandListMode = true;
							}
						}
						setupListView();
					}
				}

				// Runs after every edit, including ignored ones, so the clear icon follows whether
				// the box holds any text.
				searchET.setCompoundDrawables(null, null,
						(arg0.length() > 0) ? closeDraw : null, null);
			}

			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}
		});
		// Marks the search bar as shown; onSaveInstanceState stores this flag as "QuickSearch".
		mIsQuickSearchBarOn = true;
	}

	// Shows a string resource in the shared toast.
	public void showToast(int res) {
		mToast.setText(res);
		mToast.show();
	}

	// Handles the multi-chat cancel result only while its progress dialog is showing, so a late or
	// duplicate result is ignored. A missing "RespCode" counts as 0, which is success.
	public void cancelMultiChatsFinish(Intent intent) {
		int code = intent.getIntExtra("RespCode", 0);
		if (mCancelMultiProgressDialog != null
				&& mCancelMultiProgressDialog.isShowing()) {
			removeDialog(CANCEL_MULTI_PROGRESS_DIALOG);
			// On success the list is requeried so the cancelled multi-chat drops out of it.
			if (code == 0) {
				filterContent();
			} else {
				showToast(R.string.cancel_multichats_failed);
			}
		}
	}

	// The progress dialog is shown before the request is sent, so cancelMultiChatsFinish finds it
	// showing. The multi-chat id comes from the selected row's "SmsAddress" and goes out with
	// action type 93.
	private void cancelMulti() {
		showDialog(CANCEL_MULTI_PROGRESS_DIALOG);
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType",
				93);
		intent.putExtra("MucId", (String) mSelectedItem
				.get("SmsAddress"));
		mContext.sendBroadcast(intent);
	}

	public void showToast(String text) {
		mToast.setText(text);
		mToast.show();
	}

	// True unless the stored "OpenGroupView" preference is true; a missing preference gives true.
	private boolean getStoredAlphabetMode() {
		return !mPrefs.getBoolean("OpenGroupView", false);
	}

	// Picks the adapter with the same flags setupListView used to build it, so the flags must not
	// change between setupListView and this call without a rebuild.
	private void adapterChangeCursor(Cursor cur) {
		MyLog.d(TAG, "mNeedUpdateCur:" + mNeedUpdateCur);
		if (mExpandListMode) {
			mCategoryAdapter.changeCursor(cur);
		} else if (mOnlineMode) {
			mOnlineAlphabetAdapter.changeCursor(cur);
		} else {
			mAlphabetAdapter.changeCursor(cur);
		}
	}

	// Re-runs the query that setupListView would choose and swaps the result into the current
	// adapter, keeping listeners and expansion state. Unlike setupListView, it also refreshes the
	// search hint with the contact count in unfiltered all-contacts mode, and it does not touch
	// the empty hint.
	public void filterContent() {
		Cursor cur = null;
		if ((mShowFavsMode == SHOW_ALL_FAVS && mFilterStr.length() == 0)
				|| (mShowFavsMode == SHOW_ONLINE_FAVS && mFilterStr.length() == 0)) {
			if (mShowFavsMode == SHOW_ONLINE_FAVS) {
				cur = WeiyouService.mTabCollection
						.getAlphabetFavoritesOnLineList(100,
								mFilterFavoriteItems, false);
				MyLog.d(TAG, "online" + cur.getCount());
			} else {
				// The contact count is read before the hint is set so that the hint shows the
				// current total.
				mFavsCount = WeiyouService.mTabCollection.getFavsNumber();
				searchET.setHint(new StringBuilder(String.valueOf(mFavsCount))
						.append("个好友 | 微博互粉").toString());
				cur = WeiyouService.mTabCollection.getFavoritesExpand();

			}
		} else {
			if (mShowFavsMode == SHOW_ALL_FAVS) {
				mLikepattern = StringUtil.needEscapeSqlite(mFilterStr);
				cur = WeiyouService.mTabCollection
						.getAlphabetFavoritesAndGroupList(XmsConn
								.getWeiboId(mContext), null, null, mLikepattern
								.toString());
			} else {
				mLikepattern = StringUtil.needEscapeSqlite(mFilterStr);
				cur = WeiyouService.mTabCollection.getFavsSearchResultOnline(
						false, mLikepattern.toString(), mFilterFavoriteItems,
						true);
			}
			mNoneTextView.setVisibility((cur.getCount() == 0) ? View.VISIBLE:View.INVISIBLE);
			mNoneTextView.getLayoutParams().height = (cur.getCount() == 0) ?
					ViewGroup.LayoutParams.WRAP_CONTENT:0;
			mFavoritesIsNull = true;
		}

		// The adapter's changeCursor releases the previous cursor.
		adapterChangeCursor(cur);
	}

	// Pull-down refresh: asks for fresh data with action type 108; the refreshed list arrives
	// later through the registered broadcasts.
	@Override
	public void onUpdate() {
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 108);
		sendBroadcast(intent);
	}

	// Applies a downloaded avatar. A selected contact's view in the bottom strip is updated at
	// once when the file exists, and the list row is updated by AvatarRefreshTask.
	public void changeAvatar(Intent intent) {
		String weiboid = intent.getStringExtra("UserWeiboId");
		String avatarfile = intent.getStringExtra("UserAvatarId");
		// Both conditions must hold, so a contact that is not selected, or a file that is not
		// there yet, skips the immediate update.
		if (mSelectedItemBottomMap.containsKey(weiboid)
				&& UIUtil.isAvatarBitmapExists(avatarfile)) {
			ImageView img = (ImageView) mSelectedItemBottomMap.get(weiboid)
					.findViewById(R.id.img_avatar);
			img.setImageBitmap(BitmapUtil.getAvatarBitmap(avatarfile, mContext));
		}

		MyLog.d(TAG, "weiboid " + weiboid + " change avatar " + avatarfile);
		// The avatar file name is handed to the task, which decodes it off the main thread.
		new AvatarRefreshTask(intent, mContext).execute(avatarfile);
	}

	// Decodes an avatar in the background and puts it in the matching visible row. The row key is
	// the "MucId" extra when it is not blank, and the user id otherwise.
	class AvatarRefreshTask extends AsyncTask<String, Void, Drawable> {
		private String mWeiboId = null;
		private String mMucKey = null;
		private String mKey = null;
		private boolean isMucAvatar = false;

		/**
		 * isMucAvatar decides both the key and whether a combined multi-chat icon is built.
		 */
		public AvatarRefreshTask(Intent intent, Activity context) {
			mWeiboId = intent.getStringExtra("UserWeiboId");
			mMucKey = intent.getStringExtra("MucId");
			isMucAvatar = StringUtil.isNotBlank(mMucKey);
			mKey = isMucAvatar ? mMucKey : mWeiboId;
			MyLog.d(TAG, "Init mKey " + mKey + " mWeiboId " + mWeiboId);
		}

		/**
		 * Decodes the file at mAvatarWidth. For a multi-chat, the member's own avatar is cached
		 * under the member's id, and the returned drawable becomes the multi-chat icon rebuilt
		 * from every member's avatar.
		 */
		@Override
		protected Drawable doInBackground(String... params) {
			Drawable drawable = new BitmapDrawable(mContext.getResources(),
					BitmapUtil.getAvatarBitmap(params[0], mContext,
							mAvatarWidth));
			// The member's bitmap is cached even though the row to update is the multi-chat's, so
			// contact rows for that member find it later.
			if (isMucAvatar) {
				if (!StringUtil.isBlank(mWeiboId)) {
					mMemoryCache.put(mWeiboId, UIUtil
							.drawableToBitmap(drawable));
				}
				// The "MucId" extra is decoded with category 1 to get the numeric multi-chat id;
				// an id that does not decode to a number throws NumberFormatException from
				// parseLong.
				drawable = BitmapUtil.composeMutiChatIcon(WeiyouService.mTabCollection.getMultiChatMemberAvatarFileList(Long.parseLong(StringUtil.decodeId(mMucKey,
						1))), mContext,
						44.0f,
						WeiyouService.mTabCollection.weiMultiChatsTable.isMeIn(
								StringUtil
										.decodeId(mMucKey,
												1)));
			}
			return drawable;
		}

		/**
		 * The bitmap is cached under mKey before the row lookup, so a row that is off screen gets
		 * the new avatar when it is next bound.
		 */
		@Override
		protected void onPostExecute(Drawable result) {
			if (result != null) {
				Bitmap ref = UIUtil.drawableToBitmap(result);
				// Caching here also lets bindView skip decoding the same avatar again.
				mMemoryCache.put(mKey, ref);
				View view = null;
				// The row is searched only in the map of the list that is currently visible; a row
				// in a hidden list picks up the cached bitmap on its next bind.
				if (mExpandListMode) {
					view = getExplandItemView(mKey);
				} else {
					if (mShowFavsMode == SHOW_ONLINE_FAVS) {
						view = getOnlineItemView(mKey);
					} else {
						view = getItemView(mKey);
					}
				}
				if (view != null) {
					ImageView imageIcon = ((ImageView) view
							.findViewById(R.id.image_icon));
					imageIcon.setImageDrawable(result);
				}
				MyLog.d(TAG, "onPostExecute() - mKey " + mKey
						+ " Change Avatar view isNull " + (view == null));
				super.onPostExecute(result);
			}

		}
	}

	// Returns the row View that was last bound for a key, but only while that View still shows it.
	// Recycled rows carry another key in their content description. Example: a row bound for "A"
	// and then reused for "B" makes a lookup of "A" return null.
	private View getExplandItemView(String gid) {
		HashMap<String, Object> item = mExplandItemMap.get(gid);
		View view = null;
		if (item == null) {
			MyLog.w(TAG, "Cannot find related item!");
			view = null;
		} else {
			view = (View) item.get("View");
			if (view == null) {
				MyLog.w(TAG, "Cannot find responding view");
				view = null;
			} else {
				// A null View or a missing item has already returned null above; here the content
				// description decides.
				boolean visiable = gid.equals(view.getContentDescription()
						.toString());
				if (!visiable) {
					MyLog.w(TAG,
							"Cannot find responding view, or view is invisible");
					view = null;
				}
			}
		}
		return view;
	}

	// Same lookup as getExplandItemView, over mItemMap; changeStatus and AvatarRefreshTask use it
	// for the alphabetical list.
	private View getItemView(String gid) {
		HashMap<String, Object> item = mItemMap.get(gid);
		View view = null;
		if (item == null) {
			MyLog.w(TAG, "Cannot find related item!");
			view = null;
		} else {
			view = (View) item.get("View");
			if (view == null) {
				MyLog.w(TAG, "Cannot find responding view");
				view = null;
			} else {
				boolean visiable = gid.equals(view.getContentDescription()
						.toString());
				if (!visiable) {
					MyLog.w(TAG,
							"Cannot find responding view, or view is invisible");
					view = null;
				}
			}
		}
		return view;
	}

	// Same lookup over mOnlineItemMap, used by AvatarRefreshTask while the online list is visible.
	private View getOnlineItemView(String gid) {
		HashMap<String, Object> item = mOnlineItemMap.get(gid);
		View view = null;
		if (item == null) {
			MyLog.w(TAG, "Cannot find related item!");
			view = null;
		} else {
			view = (View) item.get("View");
			if (view == null) {
				MyLog.w(TAG, "Cannot find responding view");
				view = null;
			} else {
				boolean visiable = gid.equals(view.getContentDescription()
						.toString());
				if (!visiable) {
					MyLog.w(TAG,
							"Cannot find responding view, or view is invisible");
					view = null;
				}
			}
		}
		return view;
	}

	// Binds an online-list row. The column indices are fixed for the online queries: 8 is the user
	// id, 3 and 4 the status, 7 the avatar file and 19 the remark. The item is built once per id,
	// so cached values win over newer cursor data until the maps are cleared.
	private void bindFavoriteItem(View rl, Context context, Cursor cur) {
		String weiboid = cur.getString(8);
		// The lookup uses column 8 of the current row; only a miss reads the remaining columns.
		HashMap<String, Object> item = mOnlineItemMap.get(weiboid);
		if (item == null) {
			String remark = StringUtil.parseNull(cur.getString(19));
			String contactName = StringUtil.parseNull(cur.getString(20));
			String name = TableCollection.getContactName(cur.getString(5), cur
					.getString(1), cur.getString(2));
			String nick = StringUtil.parseNull(cur.getString(5));
			String signature = StringUtil.parseNull(cur.getString(6));
			weiboid = cur.getString(8);
			int gender = cur.getInt(9);
			int friend = cur.getInt(21);
			int favflag = cur.getInt(15);
			String avatarfile = StringUtil.parseNull(cur.getString(7));
			int status = cur.getInt(3);
			String status_text = StringUtil.parseNull(cur.getString(4));

			item = new HashMap<String, Object>();
			item.put("ContactFullName", name);
			item.put("UserStatus", status);
			item.put("UserStatusText", status_text);
			item.put("UserNick", nick);
			item.put("UserSignature", signature);
			item.put("UserWeiboId", weiboid);
			item.put("UserGender", gender);
			item.put("FavoritesFlag", favflag);
			item.put("UserRemark", remark);
			item.put("user_is_friend", friend);
			item.put("UserContactName", contactName);
			item.put("ThreadCategory", 0);
			item.put("UserAvatarId", avatarfile);
			mOnlineItemMap.put(weiboid, item);
		}
		// From here on, every shown value comes from the cached item, whether it is new or was
		// kept from an earlier bind.
		String weiboid1 = (String) item.get("UserWeiboId");
		String status_text = (String) item.get("UserStatusText");
		int gender = (Integer) item.get("UserGender");
		int status = (Integer) item.get("UserStatus");
		int favflag = (Integer) item.get("FavoritesFlag");
		String avatarfile = (String) item.get("UserAvatarId");
		String s = (String) item.get("UserNick");
		String name = (String) item.get("ContactFullName");
		int friend = (Integer) item.get("user_is_friend");
		String signature = (String) item.get("UserSignature");
		String remark = (String) item.get("UserRemark");
		// The last bound View and its content description are stored together, which is what
		// getOnlineItemView checks.
		item.put("View", rl);
		rl.setContentDescription(weiboid1);

		// The holder is created once per recycled View and reused afterwards.
		BuddyItemHolder holder;
		if (rl.getTag() == null) {
			holder = new BuddyItemHolder(rl);
			rl.setTag(holder);
		} else {
			holder = (BuddyItemHolder) rl.getTag();
		}

		// The memory cache is checked first; a missing or recycled bitmap is decoded at
		// mAvatarWidth and cached under the user id.
		Bitmap avatarSoftRef = mMemoryCache.get(weiboid1);
		if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
			avatarSoftRef = UIUtil.drawableToBitmap(BitmapUtil
					.getAvatarDrawable(avatarfile, mContext, gender,
							mAvatarWidth));
			mMemoryCache.put(weiboid1, avatarSoftRef);
		}
		holder.image_icon.setImageBitmap(avatarSoftRef);
		holder.image_icon.setContentDescription(weiboid1);
		holder.image_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!mInSelectMode) {
					mSelectedItem = mOnlineItemMap.get(v
							.getContentDescription().toString());
					openUserInfoView(mSelectedItem);
				}
			}
		});

		// Bit 0x20 of "FavoritesFlag" records that a download was already requested, so each
		// cached item asks at most once. Example: flag 0x01 becomes 0x21 after the first request,
		// and later binds skip it.
		if (!UIUtil.isAvatarBitmapExists(avatarfile)
				&& (favflag & 0x20) != 0x20) {
			MyLog.d(TAG, "avatarfile " + avatarfile + " "
					+ UIUtil.isAvatarBitmapExists(avatarfile));
			item.put("FavoritesFlag", favflag | 0x20);
			UIUtil.notifyBackgroundDownloadAvatar(mContext, weiboid1,
					"50");
		}
		// The gray filter depends on avatarfile; its exact effect is decided by
		// UIUtil.setGrayColorFilter.
		UIUtil.setGrayColorFilter(holder.image_icon, 1.0f, avatarfile);
		// Any positive status counts as online in this row, unlike changeStatus, which also
		// requires mOnLine.
		if (status > 0) {
			holder.tv_statusText.setVisibility(View.VISIBLE);
			holder.tv_statusText.setText(status_text);
			holder.image_isOnline.setVisibility(View.VISIBLE);
			holder.image_isOnline
					.setBackgroundResource(R.drawable.image_isonline);
		} else {
			holder.tv_statusText.setVisibility(View.INVISIBLE);
			holder.tv_statusText
					.setText(getResources().getString(R.string.status_offline));
			holder.image_isOnline.setVisibility(View.INVISIBLE);
			holder.image_isOnline
					.setBackgroundResource(R.drawable.image_notonline);
		}

		// The name falls back from remark to full name to the raw user id.
		String tvName = StringUtil.isBlank(remark) ? name : remark;

		if (StringUtil.isBlank(tvName)) {
			holder.tv_name.setText(weiboid1);
		} else {
			holder.tv_name.setText(tvName);
		}

		// The signature is hidden in select mode, and also when "user_is_friend" is 1.
		if (signature == null || signature.equals("") || mInSelectMode
				|| friend == 1) {
			holder.tv_signature.setVisibility(View.GONE);
		} else {
			holder.tv_signature.setVisibility(View.VISIBLE);
			holder.tv_signature.setText(signature);
		}
	}

	// Fills mItemMap with a full contact item for every row of an online-style cursor, using the
	// same column indices as bindFavoriteItem, and then returns the cursor to its earlier
	// position.
	private void composeOnlineFriendDataItemMap(Cursor cur) {
		int position = cur.getPosition();
		// The loop moves the shared cursor, which is why its position is saved first and restored
		// afterwards.
		for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
			String weiboid = cur.getString(8);
			HashMap<String, Object> item = mItemMap.get(weiboid);
			if (item == null) {
				String remark = StringUtil.parseNull(cur.getString(19));
				String contactName = StringUtil.parseNull(cur.getString(20));
				String name = TableCollection.getContactName(cur.getString(5),
						cur.getString(1), cur.getString(2));
				String nick = StringUtil.parseNull(cur.getString(5));
				String signature = StringUtil.parseNull(cur.getString(6));
				weiboid = cur.getString(8);
				int gender = cur.getInt(9);
				String address = StringUtil.parseNull(cur.getString(10));
				String note = StringUtil.parseNull(cur.getString(11));
				int friend = cur.getInt(21);
				int favflag = cur.getInt(15);
				String avatarfile = StringUtil.parseNull(cur.getString(7));
				int status = cur.getInt(3);
				String status_text = StringUtil.parseNull(cur.getString(4));
				item = new HashMap<String, Object>();
				item.put("ContactFullName", name);
				item.put("UserStatus", status);
				item.put("UserStatusText", status_text);
				item.put("UserNick", nick);
				item.put("UserSignature", signature);
				item.put("UserWeiboId", weiboid);
				item.put("UserGender", gender);
				item.put("UserCity", address);
				item.put("UserNote", note);
				item.put("FavoritesFlag", favflag);
				item.put("UserRemark", remark);
				item.put("user_is_friend", friend);
				item.put("UserContactName", contactName);
				item.put("ThreadCategory", 0);
				item.put("UserAvatarId", avatarfile);
				// Marks whether the contact is already in the current selection.
				if (mSelectFavoriteItems.contains(weiboid)) {
					item.put("SelectCheckbox", true);
				} else {
					item.put("SelectCheckbox", false);
				}
				mItemMap.put(weiboid, item);
			}
		}
		cur.moveToPosition(position); // 防止cur出现移位情况
	}

	// Fills mItemMap with minimal contact items from an alphabetical-style cursor, where column 3
	// is the user id and column 10 the flags; the cursor position is restored afterwards.
	private void composeFriendDataItemMap(Cursor cur) {
		int position = cur.getPosition();
		for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
			String weiboid = cur.getString(3);
			// Rows with an empty id, such as multi-chat or group rows, are skipped.
			if (!TextUtils.isEmpty(weiboid)) {
				HashMap<String, Object> item = mItemMap.get(weiboid);
				if (item == null) {
					weiboid = cur.getString(3);
					int favflag = cur.getInt(10);
					String avatarfile = StringUtil.parseNull(cur.getString(2));
					item = new HashMap<String, Object>();
					item.put("UserWeiboId", weiboid);
					item.put("FavoritesFlag", favflag);
					item.put("ThreadCategory", 0);
					item.put("UserAvatarId", avatarfile);
					mItemMap.put(weiboid, item);
				}
			}
		}
		cur.moveToPosition(position); // 防止cur出现移位情况
	}

	// Opens a group screen by "GroupType": 0 opens topic-group settings, 1 opens POI settings, and
	// 2 opens the nearby group chat; other types do nothing.
	protected void showGroupInfoView(HashMap<String, Object> item) {
		int type = (Integer) item.get("GroupType");
		switch (type) {
		case 0:
			Intent intent = new Intent(mContext, TopicGroupSettingView.class);
			intent.putExtra("MucId", (String) item.get("GroupId"));
			startActivity(intent);
			break;
		case 1:
			Intent poiintent = new Intent(mContext, POISettingView.class);
			poiintent.putExtra("MucId", (String) item.get("GroupId"));
			startActivity(poiintent);
			break;
		case 2:
				// A saved "grid_chat_id" of 0 means the nearby group is not known yet, so it is
				// requested first; otherwise it opens directly.
				if (mCoordinate.getLong("grid_chat_id", 0) == 0) {
					collectPeripheryInfo();
				} else {
				    openPeriphery();
				}
			break;
		}
		
	}

	// Opens the profile for the item's "UserWeiboId"; the item must not be null.
	private void openUserInfoView(HashMap<String, Object> item) {
		String weiboid = (String) item.get("UserWeiboId");
		Intent intent = new Intent(mContext, UserInfoView.class);
		intent.putExtra("UserWeiboId", weiboid);
		mContext.startActivity(intent);
	}

	// Opens the multi-chat member screen, passing the member ids and the stored subject looked up
	// by the id in "SmsAddress".
	public void openMultiInfo(HashMap<String, Object> item) {

		Intent intentMul = new Intent(mContext.getApplicationContext(),
				ChatMembersIntroduce.class);
		// The id must be numeric, because it is parsed with Long.parseLong for the member lookup.
		String mucId = (String) item.get("SmsAddress");
		intentMul.putExtra("MucId", mucId);
		intentMul.putExtra("UserWeiboId", WeiyouService.mTabCollection
				.getMultiChatMemberIDs(Long.parseLong(mucId)));
		intentMul.putExtra("MucSubject", WeiyouService.mTabCollection
				.getMultiChatSubjectInDB(mucId));
		mContext.startActivity(intentMul);

	}

	// Tree adapter: the top-level cursor has one row per category with "category_id", and
	// getChildrenCursor returns the groups, multi-chats or contacts of that category.
	// bindChildView recognises which kind of child cursor it has by where known columns sit.
	public class CategoryListAdapter extends ResourceCursorTreeAdapter {

		/**
		 * Counts last computed by bindGroupView or getChildrenCursor.
		 */
		int favsCount;
		int groupCount;
		int multiCount;

		public CategoryListAdapter(Context context, Cursor cursor,
				int groupLayout, int childLayout) {
			super(context, cursor, groupLayout, childLayout);
		}

		/**
		 * Reports whether the row at position starts a new first-letter section by comparing its
		 * pinyin with the row before it; empty pinyin on either side counts as new. The caller
		 * must pass position 1 or more, and the cursor is left back at position.
		 */
		private boolean isNewGroup(Cursor cursor, int position) {
			boolean result;
			String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
			// The cursor is moved back and then forward again, so it stays on the row being bound.
			cursor.moveToPosition(position - 1);
			String prevPinyin = cursor
					.getString(cursor.getColumnIndex("pinyin"));
			cursor.moveToPosition(position);
			// Example: "liu" after "li" shares "l" and is not new; "ma" after "liu" is new.
			if (pinyin.length() > 0 && prevPinyin.length() > 0) {
				result = pinyin.charAt(0) != prevPinyin.charAt(0);
			} else {
				result = true;
				MyLog.d(TAG, "pinyin " + pinyin + " prev " + prevPinyin);
			}
			return result;
		}

		/**
		 * The layout of the child cursor decides the branch: "accountid" as column 0 means
		 * contacts, "member_count" as column 2 means groups, and anything else is treated as
		 * multi-chats.
		 */
		@Override
		protected void bindChildView(View rl, Context context, Cursor cur,
				boolean isLastChild) {
			MyLog.d(TAG, "bindChildView");
			// Contact branch: every value is read by column name.
			if(cur.getColumnIndex("accountid") == 0) {
				TextView tv_top = (TextView) rl
							.findViewById(R.id.tv_alphabet_header);
					// The letter header shows on the first row and wherever the first letter
					// changes.
					int position = cur.getPosition();
					if (position == 0) {
						tv_top.setVisibility(View.VISIBLE);
					} else if (isNewGroup(cur, position)) {
						tv_top.setVisibility(View.VISIBLE);
					} else {
						tv_top.setVisibility(View.GONE);
					}
	
					String weiboid = cur.getString(cur.getColumnIndex("weiboid"));
					// The item is built once per id; later binds reuse its stored values.
					HashMap<String, Object> item = mExplandItemMap.get(weiboid);
					if (item == null) {
						String name = cur.getString(cur.getColumnIndex("name"));
						String signature = cur.getString(cur
								.getColumnIndex("signature"));
						String avatarfile = StringUtil.parseNull(cur.getString(cur
								.getColumnIndex("avatarlocalfile")));
						int status = cur.getInt(cur.getColumnIndex("status"));
						int gender = cur.getInt(cur.getColumnIndex("gender"));
						String pinyin = cur.getString(cur.getColumnIndex("pinyin"));
						String statustext = cur.getString(cur
								.getColumnIndex("statustext"));
						String remark = cur.getString(cur.getColumnIndex("remark"));
	
						item = new HashMap<String, Object>();
						item.put("UserStatus", status);
						item.put("UserNick", name);
						item.put("UserSignature", signature);
						item.put("UserGender", gender);
						item.put("UserPinyin", pinyin);
						item.put("UserRemark", remark);
						item.put("UserStatusText", statustext);
						item.put("UserWeiboId", weiboid);
						item.put("UserAvatarId", avatarfile);
						item.put("ThreadCategory", 0);
						mExplandItemMap.put(weiboid, item);
					}
					String avatarfile = (String) item.get("UserAvatarId");
					int status = (Integer) item.get("UserStatus");
	
					String name = (String) item.get("UserNick");
					String statustext = (String) item.get("UserStatusText");
					int gender = (Integer) item.get("UserGender");
					String signature = (String) item.get("UserSignature");
					String pinyin = (String) item.get("UserPinyin");
					String remark = (String) item.get("UserRemark");
					TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
					// The remark takes priority over the name; the raw id is shown when both are
					// blank.
					String tvName = StringUtil.isBlank(remark) ? name : remark;
	
					item.put("ContactFullName", tvName);
					if (!StringUtil.isBlank(tvName)) {
						tv_name.setText(tvName);
					} else {
						tv_name.setText(weiboid);
					}
	
					TextView tv_signature = (TextView) rl
							.findViewById(R.id.tv_signature);
					// Visibility is reset to VISIBLE first, because a recycled row may have been
					// hidden by an earlier bind.
					tv_signature.setVisibility(View.VISIBLE);
					if (!StringUtil.isBlank(signature)) {
						tv_signature.setText(signature);
					} else {
						tv_signature.setVisibility(View.GONE);
					}
	
					TextView tv_groupstatus = (TextView) rl
							.findViewById(R.id.tv_group_status);
					tv_groupstatus.setVisibility(View.GONE);
	
					RelativeLayout rl_online = (RelativeLayout) rl
							.findViewById(R.id.isonline);
					TextView tv_status = (TextView) rl
							.findViewById(R.id.tv_statustext);
	
					// Records the View and its key so that getExplandItemView can check visibility
					// later.
					item.put("View", rl);
					rl.setContentDescription(weiboid);
					// Only status 1 counts as online in the tree, unlike the online adapter, which
					// accepts any positive status.
					if (status == 1) {
						rl_online.setVisibility(View.VISIBLE);
						tv_status.setText(statustext);
					} else {
						rl_online.setVisibility(View.GONE);
					}
					// The header letter is the first character of the pinyin; empty pinyin gives
					// an empty header.
					tv_top.setText((pinyin.length() > 0) ? (pinyin.substring(0, 1))
							: "");
	
					ImageView iv_avatar = (ImageView) rl
							.findViewById(R.id.image_icon);
					// The cached bitmap is keyed by user id, so AvatarRefreshTask and the other
					// adapters share it.
					Bitmap avatarSoftRef = mMemoryCache.get(weiboid);
					if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
						avatarSoftRef = UIUtil.drawableToBitmap(BitmapUtil
								.getAvatarDrawable(avatarfile, mContext, gender,
										mAvatarWidth));
						mMemoryCache.put(weiboid, avatarSoftRef);
					}
					iv_avatar.setImageBitmap(avatarSoftRef);
					
					iv_avatar.setContentDescription(weiboid);
	
					// Unlike the flat lists, the tree has no 0x20 flag check, so a download is
					// requested on every bind while the file is missing.
					if (!UIUtil.isAvatarBitmapExists(avatarfile)) {
						MyLog.d(TAG, "avatarfile " + avatarfile + " "
								+ UIUtil.isAvatarBitmapExists(avatarfile));
						UIUtil.notifyBackgroundDownloadAvatar(mContext, weiboid,
								"50");
					}
	
					iv_avatar.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							mSelectedItem = mExplandItemMap.get(v
									.getContentDescription().toString());
							openUserInfoView(mSelectedItem);
						}
					});
			}else if(cur.getColumnIndex("member_count") == 2) {
				// Group branch: the key is the row "_id" as a string, and columns are read by
				// position: 1 topic, 2 member count, 5 avatar URL, 7 type, 9 owner id and 4 state.
				int poi_group_id = 0;
				String sql_id = String.valueOf(cur.getLong(cur.getColumnIndex("_id")));
				HashMap<String, Object> groupItem = mExplandItemMap.get(sql_id);
				if(groupItem == null) {
					groupItem = new HashMap<String, Object>();
					String topic = StringUtil.parseNull(cur.getString(1));
					String signature = StringUtil.parseNull(cur.getString(3));
					int type = cur.getInt(7);
					String avatar_url = StringUtil.parseNull(cur.getString(5));
					int member_count = cur.getInt(2);
					String ownerid = cur.getString(9);
					int state = cur.getInt(4);
					// When the signed-in user is not the owner, the state becomes 99, which falls
					// to the default case below and hides the status badge.
					if(!XmsConn.getWeiboId(mContext).equals(ownerid)) {
						state = 99;
					}
					int modifyState = cur.getInt(13);
					
					groupItem.put("GroupSignature", signature);
					groupItem.put("GroupTopic", topic);
					groupItem.put("GroupId", String.valueOf(sql_id));
					groupItem.put("GroupType", type);
					groupItem.put("GroupCount", member_count);
					groupItem.put("GroupModification", modifyState);
					groupItem.put("GroupAvatarFile", avatar_url);
					groupItem.put("GroupPoiId", poi_group_id);
					groupItem.put("GroupState", state);
					groupItem.put("ThreadCategory", 6);
				}
				
				int type = (Integer) groupItem.get("GroupType");
				int member_count = (Integer) groupItem.get("GroupCount");
				String topic = (String) groupItem.get("GroupTopic");
				String avatar_url = (String)groupItem.get("GroupAvatarFile");
				int modification = (Integer)groupItem.get("GroupModification");
				int state = (Integer)groupItem.get("GroupState");
				
				groupItem.put("View", rl);
				// The item is put back on every bind, so even a freshly built item is stored
				// before its View is recorded.
				mExplandItemMap.put(sql_id, groupItem);
				rl.setContentDescription(sql_id);
				MyLog.d(TAG,
						" topic " + topic
								+ " avatar_url " + avatar_url
								+ " id " + sql_id 
								+ " type " + type
								+ " state " + state);
				ImageView group_icon = (ImageView) rl
						.findViewById(R.id.image_icon);
				// A cached group bitmap is used when it is available; otherwise the local file for
				// the URL is decoded at mGroupAvatarWidth.
				Bitmap avatarSoftRef = mMemoryCache.get(sql_id);
				String avatarfile = BitmapUtil.getImageFilePath(avatar_url);
				if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
					avatarSoftRef = UIUtil.drawableToBitmap(BitmapUtil
							.getGroupAvatarDrawable(avatarfile,mGroupAvatarWidth, mContext));
					mMemoryCache.put(sql_id, avatarSoftRef);
				}

				MyLog.d(TAG, "group_icon null " + (group_icon == null) + " ref null " + (avatarSoftRef == null));
				group_icon.setImageBitmap(avatarSoftRef);
				group_icon.setContentDescription(sql_id);
				group_icon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mSelectedItem = mExplandItemMap.get(v
								.getContentDescription().toString());
						showGroupInfoView(mSelectedItem);
					}
				});
				// A blank URL asks for the group's avatar address with action type 134; a known
				// URL whose file is missing asks for a download with action type 131.
				if(StringUtil.isBlank(avatar_url)) {
					Intent intent = new Intent("weiyouUserLogInAndOut");
					intent.putExtra("ActionType", 134);
					intent.putExtra("MucId", sql_id);
					mContext.sendBroadcast(intent);
				} else if (!UIUtil.isAvatarBitmapExists(avatarfile)) {
					Intent intent = new Intent("weiyouUserLogInAndOut");
					intent.putExtra("ActionType", 131);
					intent.putExtra("image_url", avatar_url);
					mContext.sendBroadcast(intent);
					MyLog.d(TAG, "download group avatar ");
				}
				
				TextView tv_name = (TextView) rl
						.findViewById(R.id.tv_name);
				// The title shows the topic followed by the member count in parentheses.
				tv_name.setText(topic + "(" + member_count + ")");

				TextView tv_top = (TextView) rl
						.findViewById(R.id.tv_alphabet_header);
				tv_top.setVisibility(View.GONE);

				TextView tv_signature = (TextView) rl
						.findViewById(R.id.tv_signature);
				tv_signature.setVisibility(View.GONE);
				
				TextView tv_status = (TextView) rl.findViewById(R.id.tv_group_status);
				tv_status.setVisibility(View.VISIBLE);
				
				RelativeLayout onlineRL = (RelativeLayout) rl.findViewById(R.id.isonline);
				onlineRL.setVisibility(View.GONE);
				// State 0 shows verifying. State 1 depends on modification: 0 shows owner, 1
				// verifying, 2 failed. State 2 shows failed and state 4 frozen; any other state,
				// including 99, hides the badge.
				switch (state) {
		          case 0:
		        	  tv_status.setText(R.string.group_verifying);
		        	  tv_status.setBackgroundResource(R.drawable.icon_group_verifying);
		              break;
		          case 1:
		        	  if(modification == 0) {
		        		  tv_status.setText(R.string.group_owner);
		        		  tv_status.setBackgroundResource(R.drawable.icon_group_owner);
		        	  } else if(modification == 1) {
		        		  tv_status.setText(R.string.group_verifying);
		        		  tv_status.setBackgroundResource(R.drawable.icon_group_verifying);
		        	  } else if (modification == 2) {
		        		  tv_status.setText(R.string.group_verify_fail);
		        		  tv_status.setBackgroundResource(R.drawable.icon_group_verify_fail);
		        	  }
		              break;
		          case 2:
		        	  tv_status.setText(R.string.group_verify_fail);
		        	  tv_status.setBackgroundResource(R.drawable.icon_group_verify_fail);
		              break;
		          case 4:
		        	  tv_status.setText(R.string.group_frozen);
		        	  tv_status.setBackgroundResource(R.drawable.icon_group_disabled);
		              break;
		          default:
		        	  tv_status.setVisibility(View.GONE);
		              break;
		        }
			}else {
				// Multi-chat branch: column 18 is the number, column 1 the subject and column 0
				// the member count; the key encodes the number with category 1.
				String number_id = cur.getString(18);
				final int categoryThread = 1;
				String sql_id = StringUtil.encodeId(number_id, categoryThread);
				HashMap<String, Object> item = mExplandItemMap.get(sql_id);
				if (item == null) {
					String name = cur.getString(1);
					int memberCount = cur.getInt(0);

					item = new HashMap<String, Object>();
					item.put("ContactFullName", name);
					item.put("SmsAddress", number_id);
					item.put("Count", memberCount);
					item.put("ThreadCategory", categoryThread);
					mExplandItemMap.put(sql_id, item);
				}

				String name = (String) item.get("ContactFullName");
				int memberCount = (Integer) item.get("Count");

				// A blank subject is replaced by one composed from the members.
				if (StringUtil.isBlank(name)) {
					name = WeiyouService.mTabCollection
							.composeMultiChatSubject(number_id);
				}
				MyLog.d(TAG, "multi name " + name);

				rl.setContentDescription(sql_id);
				item.put("View", rl);

				ImageView image_icon = (ImageView) rl
						.findViewById(R.id.image_icon);
				image_icon
						.setContentDescription(Integer.toString(categoryThread));
				UIUtil.setGrayColorFilter(image_icon, 1.0f, "");

				Bitmap avatarSoftRef = mMemoryCache.get(sql_id);
				if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
					Drawable avatarDrawable = null;
					// A multi-chat with no other members gets a fixed empty icon; otherwise the
					// icon is composed from member avatars, and each member whose avatar is
					// missing gets a download request tagged with this row's key.
					if (memberCount == 0) {
						avatarDrawable = context.getResources().getDrawable(
								R.drawable.icon_group_null);
					} else {
						avatarDrawable = BitmapUtil.composeMutiChatIcon(
								WeiyouService.mTabCollection.
								getMultiChatMemberAvatarFileList(Long.valueOf(number_id)),
								mContext, 44.0f,
								WeiyouService.mTabCollection.weiMultiChatsTable
										.isMeIn(number_id));
						ArrayList<String> idArr = WeiyouService.mTabCollection
								.getMissingAvatarWeiboIdsInMuc(Long
										.valueOf(number_id));

						// One download request is sent per missing member id.
						for (String missid : idArr) {
							UIUtil.notifyBackgroundDownloadAvatar(mContext,
									missid, "50", sql_id);
						}
					}
					avatarSoftRef = UIUtil.drawableToBitmap(avatarDrawable);
					mMemoryCache.put(sql_id, avatarSoftRef);
				}
				image_icon.setImageBitmap(avatarSoftRef);
				image_icon.setContentDescription(sql_id);
				image_icon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mSelectedItem = mExplandItemMap.get(v
								.getContentDescription().toString());
						openMultiInfo(mSelectedItem);
					}
				});

				TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
				// Names longer than 14 characters are cut to 12 plus "...", and the member count
				// plus one is appended. Example: a 16-character subject with memberCount 3 shows
				// its first 12 characters, "...", then "(4)".
				if (name.length() > 14) {
					name = name.subSequence(0, 12) + "...";
				}
				// The member count plus one is appended to every name, shortened or not.
				name += ("(" + Integer.toString(memberCount + 1) + ")");
				tv_name.setText(name);

				TextView tv_top = (TextView) rl
						.findViewById(R.id.tv_alphabet_header);
				tv_top.setVisibility(View.GONE);

				TextView tv_signature = (TextView) rl
						.findViewById(R.id.tv_signature);
				tv_signature.setVisibility(View.GONE);

				ImageView image_isOnline = (ImageView) rl
						.findViewById(R.id.image_isonline);
				image_isOnline.setVisibility(View.GONE);

				RelativeLayout onlineRL = (RelativeLayout) rl
						.findViewById(R.id.isonline);
				onlineRL.setVisibility(View.GONE);

				TextView tv_statusText = (TextView) rl
						.findViewById(R.id.tv_statustext);

				tv_statusText.setVisibility(View.INVISIBLE);

				TextView bt_add = (TextView) rl.findViewById(R.id.bt_add);
				bt_add.setVisibility(View.GONE);
				TextView tv_status = (TextView) rl.findViewById(R.id.tv_group_status);
				tv_status.setVisibility(View.INVISIBLE);
			}
			
		}

		/**
		 * Sets the category header to a fixed label and a count, using a fresh count query closed
		 * on every bind: category 0 gives the group count, 1 the multi-chat count and any other id
		 * the contact count, as in "好友 (12)".
		 */
		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor,
				boolean isExpanded) {
			MyLog.d(TAG, "bindGroupView");
			int distinguishId = cursor.getInt(cursor
					.getColumnIndex("category_id"));
			TextView tv = (TextView) view.findViewById(R.id.tv_classheader);
			// Each header bind runs its own query, so the counts follow the database even when
			// child cursors are stale.
			if (distinguishId == 0) {
				Cursor countCur = WeiyouService.mTabCollection.getGroupsListInFavoritesView(XmsConn.getWeiboId(mContext));
				groupCount = countCur.getCount();
				countCur.close();
				tv.setText("群组 ("
						+ groupCount
						+ ")");
			} else if (distinguishId == 1) {
				Cursor countCur = WeiyouService.mTabCollection.getMultiChatsList(
						"");
				multiCount = countCur.getCount();
				countCur.close();
				tv.setText("讨论组 (" + multiCount + ")");
			} else {
				Cursor countCur = WeiyouService.mTabCollection
						.getAlphabetFavoritesList(100, mFilterFavoriteItems,
								false);
				favsCount = countCur.getCount();
				countCur.close();
				tv.setText("好友 (" + favsCount + ")");
			}
			
			ImageView iv = (ImageView) view
					.findViewById(R.id.iv_group_indicator);
			// An expanded group shows cate_arrow_2 and a collapsed one shows cate_arrow_1.
			iv.setImageResource(isExpanded ? R.drawable.cate_arrow_2
					: R.drawable.cate_arrow_1);
		}

		/**
		 * Returns the children of a category row: 0 gives groups, 1 multi-chats and 2 contacts.
		 * Any other id returns null, so that category shows no children.
		 */
		@Override
		protected Cursor getChildrenCursor(Cursor cursor) {
			MyLog.d(TAG, "getChildrenCursor");
			Cursor cur = null;
			int distinguishId = cursor.getInt(cursor
					.getColumnIndex("category_id"));
			if (distinguishId == 0) {
				cur = WeiyouService.mTabCollection.getGroupsListInFavoritesView(XmsConn.getWeiboId(mContext));
				groupCount = cur.getCount();
			} else if (distinguishId == 1) {
				cur = WeiyouService.mTabCollection.getMultiChatsList("");
			} else if (distinguishId == 2) {
				cur = WeiyouService.mTabCollection.getAlphabetFavoritesList(
						100, mFilterFavoriteItems, false);
				favsCount = cur.getCount();
			}
			// The cursor returned here is managed by the tree adapter.
			return cur;
		}

	}

	// Runs the screen setup sequence of showFavoritesView, registerReceivers and setupListView
	// inside doInBackground, and then marks isCreateTaskFinish.
	class CreateTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			showFavoritesView();
			registerReceivers();
			setupListView();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			isCreateTaskFinish = true;
		}
	}

	// Flat adapter for search results in all-contacts mode. Column 4 holds the row type and column
	// 5 the pinyin. The AlphabetIndexer over a space plus A–Z provides fast-scroll sections, and
	// the two view types keep header rows and plain rows in separate recycle pools.
	public class FavoritesAlphabetAdapter extends ResourceCursorAdapter
			implements SectionIndexer {
		private static final int VIEW_TYPE_GROUP_START = 0;
		private static final int VIEW_TYPE_GROUP_CONT = 1;
		private static final int VIEW_TYPE_COUNT = 2;

		/**
		 * Section indexer bound to the pinyin column; changeCursor keeps it on the current cursor.
		 */
		AlphabetIndexer mAlphaIndexer;
		/**
		 * Column indices fixed by the alphabetical query: 5 is the pinyin and 4 the row type.
		 */
		private int mPinYinColumn = 5;
		private int typeColumn = 4;

		public FavoritesAlphabetAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
			// The alphabet begins with a space, so rows whose pinyin starts with a space get a
			// section of their own before "A".
			mAlphaIndexer = new AlphabetIndexer(c, mPinYinColumn,
					" ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}

		/**
		 * Two view types keep rows with a header and rows without one from being recycled into
		 * each other.
		 */
		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		/**
		 * Position 0 always starts a section; otherwise the first letter of the previous row
		 * decides. The cursor is moved to position before isNewGroup reads it.
		 */
		@Override
		public int getItemViewType(int position) {
			int nViewType = VIEW_TYPE_GROUP_CONT;
			if (position == 0) {
				nViewType = VIEW_TYPE_GROUP_START;
			} else {
				Cursor cursor = getCursor();
				// isNewGroup reads the current row, so the cursor must be placed on position
				// first.
				cursor.moveToPosition(position);
				boolean newGroup = isNewGroup(cursor, position);
				if (newGroup) {
					nViewType = VIEW_TYPE_GROUP_START;
				}
			}
			return nViewType;
		}

		/**
		 * Like the tree's isNewGroup, but when the pinyin starts with a space, a change in row
		 * type also starts a new section. Example: two rows whose pinyin starts with a space, of
		 * types 4 and 5, get separate headers.
		 */
		private boolean isNewGroup(Cursor cursor, int position) {
			boolean result;
			String pinyin = cursor.getString(mPinYinColumn);
			int type = cursor.getInt(typeColumn);
			cursor.moveToPosition(position - 1);
			String prevPinyin = cursor.getString(mPinYinColumn);
			int preType = cursor.getInt(typeColumn);
			cursor.moveToPosition(position);
			if (pinyin.length() > 0 && prevPinyin.length() > 0) {
				// Type only matters for space-prefixed pinyin; for letters, only the first
				// character counts.
				if (pinyin.charAt(0) == ' ') {
					result = pinyin.charAt(0) != prevPinyin.charAt(0)
							|| type != preType;
				} else {
					result = pinyin.charAt(0) != prevPinyin.charAt(0);
				}
			} else {
				MyLog.d(TAG, "pinyin " + pinyin + " prev " + prevPinyin);
				result = true;
			}
			return result;
		}

		/**
		 * Inflates a layout with a header for a row that starts a section and the plain layout
		 * otherwise, using the same rule as getItemViewType.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final int position = cursor.getPosition();
			int nViewType = VIEW_TYPE_GROUP_CONT;
			if (position == 0) {
				nViewType = VIEW_TYPE_GROUP_START;
			} else {
				boolean newGroup = isNewGroup(cursor, position);
				if (newGroup) {
					nViewType = VIEW_TYPE_GROUP_START;
				}
			}
			View v;
			// The layout choice must match getItemViewType, or the list would recycle a row into
			// the wrong layout.
			if (nViewType == VIEW_TYPE_GROUP_START) {
				v = mInflater.inflate(R.layout.item_favorite_with_header2,
						parent, false);
			} else {
				v = mInflater.inflate(R.layout.item_favorite2, parent,
						false);
			}
			return v;
		}

		/**
		 * The indexer is pointed at the new cursor before the adapter switches, so section lookups
		 * read the new rows.
		 */
		@Override
		public void changeCursor(Cursor cur) {
			mAlphaIndexer.setCursor(cur);
			super.changeCursor(cur);
		}

		/**
		 * Delegate to the AlphabetIndexer for fast scrolling.
		 */
		public int getPositionForSection(int sectionIndex) {
			return mAlphaIndexer.getPositionForSection(sectionIndex);
		}

		public int getSectionForPosition(int position) {
			return mAlphaIndexer.getSectionForPosition(position);
		}

		public Object[] getSections() {
			MyLog.d(TAG, "getSections "
					+ mAlphaIndexer.getSections().length);
			return mAlphaIndexer.getSections();
		}

		/**
		 * Binds one row by its type: 4 is a multi-chat, 5 a group and anything else a contact.
		 * Each type reads a different set of columns and keys its item differently in mItemMap.
		 */
		@Override
		public void bindView(View rl, Context context, Cursor cur) {
			final long type = cur.getLong(4);
			// Type 4 row: column 6 is the multi-chat number, 1 the subject and 0 the member count.
			if (type == 4) {
				mFavoritesIsNull = false;
				hideNoFavoritesHint();
				String number = cur.getString(6);
				final int categoryThread = 1;
				String sql_id = StringUtil.encodeId(number, categoryThread);
				final int memberCount = cur.getInt(0);
				HashMap<String, Object> item = mItemMap.get(sql_id);
				// The encoded key is decoded again to get the numeric id that the avatar and
				// membership lookups need.
				final long mucid = Long.parseLong(StringUtil.decodeId(sql_id,
						categoryThread));
				String name = cur.getString(1);
				if (StringUtil.isBlank(name)) {
					name = WeiyouService.mTabCollection
							.composeMultiChatSubject(number);
				}
				MyLog.d(TAG, "multi name " + name);
				if (item == null) {
					item = new HashMap<String, Object>();
					item.put("ThreadCategory", categoryThread);
					item.put("ContactFullName", name);
					item.put("SmsAddress", Long.toString(mucid));
					mItemMap.put(sql_id, item);
				}
				rl.setContentDescription(sql_id);
				item.put("View", rl);

				ImageView image_icon = (ImageView) rl
						.findViewById(R.id.image_icon);
				TextView tv_signature = (TextView) rl
						.findViewById(R.id.tv_signature);
				tv_signature.setVisibility(View.GONE);
				RelativeLayout rl_isonline = (RelativeLayout) rl
						.findViewById(R.id.isonline);

				rl_isonline.setVisibility(View.GONE);

				image_icon
						.setContentDescription(Integer.toString(categoryThread));
				UIUtil.setGrayColorFilter(image_icon, 1.0f, "");
				Bitmap avatarSoftRef = mMemoryCache.get(sql_id);
				if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
					Drawable avatarDrawable = null;
					// Same icon rule as the tree: the empty icon for zero other members, otherwise
					// a composed icon with download requests for missing member avatars.
					if (memberCount == 0) {
						avatarDrawable = context.getResources().getDrawable(
								R.drawable.icon_group_null);
					} else {
						avatarDrawable = BitmapUtil.composeMutiChatIcon(
								WeiyouService.mTabCollection.
								getMultiChatMemberAvatarFileList(mucid),
								mContext, 44.0f,
								WeiyouService.mTabCollection.weiMultiChatsTable
										.isMeIn(Long.toString(mucid)));
						ArrayList<String> idArr = WeiyouService.mTabCollection
								.getMissingAvatarWeiboIdsInMuc(mucid);
						for (String missid : idArr) {
							UIUtil.notifyBackgroundDownloadAvatar(mContext,
									missid, "50", sql_id);
						}

					}
					avatarSoftRef = UIUtil.drawableToBitmap(avatarDrawable);
					mMemoryCache.put(sql_id, avatarSoftRef);
				}
				image_icon.setImageBitmap(avatarSoftRef);
				image_icon.setContentDescription(sql_id);
				image_icon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mSelectedItem = mItemMap.get(v.getContentDescription()
								.toString());
						openMultiInfo(mSelectedItem);
					}
				});
				TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
				// Same shortening rule as the tree: more than 14 characters become 12 plus "...",
				// followed by the member count plus one.
				if (name.length() > 14) {
					name = name.subSequence(0, 12) + "...";
				}
				name += ("(" + Integer.toString(memberCount + 1) + ")");
				tv_name.setText(name);
				TextView tv_status = (TextView) rl.findViewById(R.id.tv_group_status);
				tv_status.setVisibility(View.GONE);
			} else if (type == 5) {
				// Type 5 row: column 6 is the group number, 3 the member count, 2 the avatar URL,
				// 12 the owner, 13 the group type, 8 the state and 9 the modification flag.
				String number = cur.getString(6);
				int count = cur.getInt(3);
				final int categoryThread = 6;
				String sql_id = StringUtil.encodeId(number, categoryThread);
				HashMap<String, Object> item = mItemMap.get(sql_id);
				final long mucid = Long.parseLong(StringUtil.decodeId(sql_id,
						categoryThread));
				String name = cur.getString(1);
			    String signature = cur.getString(11);
			    String avatarUrl = cur.getString(2);
			    String ownerId = cur.getString(12);
			    int grouptype = cur.getInt(13);
			    int state = cur.getInt(8);
			    // As in the tree, a group not owned by the signed-in user gets state 99, so its
			    // badge is hidden.
			    if(!XmsConn.getWeiboId(mContext).equals(ownerId)) {
			    	state = 99;
			    }
			    int modification = cur.getInt(9);
			    
				TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
				tv_name.setText(name + "(" + count + ")");
				
				
				MyLog.d(TAG, "group name " + name);
				// The group item is stored once, without a "View" entry, so getItemView finds no
				// view for group rows.
				if (item == null) {
					HashMap<String, Object> item1 = new HashMap<String, Object>();
					item1.put("ThreadCategory", categoryThread);
					item1.put("ContactFullName", name);
					item1.put("SmsAddress", Long.toString(mucid));
					item1.put("GroupAvatarFile", avatarUrl);
					item1.put("GroupState", state);
					item1.put("GroupType", grouptype);
					item1.put("GroupId", number);
					item1.put("GroupModification", modification);
					mItemMap.put(sql_id, item1);
				}
			    
				// The content description is the encoded key, which the click listeners use to
				// look up mItemMap.
				rl.setContentDescription(sql_id);

				ImageView image_icon = (ImageView) rl
						.findViewById(R.id.image_icon);
				
				image_icon
						.setContentDescription(Integer.toString(categoryThread));
				UIUtil.setGrayColorFilter(image_icon, 1.0f, "");
				
				
				RelativeLayout rl_isonline = (RelativeLayout) rl
						.findViewById(R.id.isonline);
				rl_isonline.setVisibility(View.GONE);
				Bitmap avatarSoftRef = mMemoryCache.get(sql_id);
				String avatarfile = BitmapUtil.getImageFilePath(avatarUrl);
				if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
					avatarSoftRef = UIUtil.drawableToBitmap(BitmapUtil
							.getGroupAvatarDrawable(avatarfile,mGroupAvatarWidth, mContext));
					mMemoryCache.put(sql_id, avatarSoftRef);
				}

				MyLog.d(TAG, "group_icon null " + (image_icon == null) + " ref null " + (avatarSoftRef == null));
				image_icon.setImageBitmap(avatarSoftRef);
				image_icon.setContentDescription(sql_id);
				image_icon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mSelectedItem = mItemMap.get(v
								.getContentDescription().toString());
						showGroupInfoView(mSelectedItem);
					}
				});
				
				// Blank URL asks for the avatar address with action type 134 and the group number;
				// a missing file asks for a download with action type 131.
				if(StringUtil.isBlank(avatarUrl)) {
					Intent intent = new Intent("weiyouUserLogInAndOut");
					intent.putExtra("ActionType", 134);
					intent.putExtra("MucId", number);
					mContext.sendBroadcast(intent);
				} else if (!UIUtil.isAvatarBitmapExists(avatarfile)) {
					Intent intent = new Intent("weiyouUserLogInAndOut");
					intent.putExtra("ActionType", 131);
					intent.putExtra("image_url", avatarUrl);
					mContext.sendBroadcast(intent);
					MyLog.d(TAG, "download group avatar ");
				}
				
				TextView tv_signature = (TextView) rl
						.findViewById(R.id.tv_signature);
				tv_signature.setVisibility(View.GONE);
				
				TextView tv_status = (TextView) rl.findViewById(R.id.tv_group_status);
				tv_status.setVisibility(View.VISIBLE);
				
				// Same badge rule as the tree: state 0 verifying, state 1 by modification, state 2
				// failed, state 4 frozen, everything else hidden.
				switch (state) {
		          case 0:
		        	  tv_status.setText(R.string.group_verifying);
		        	  tv_status.setBackgroundResource(R.drawable.icon_group_verifying);
		              break;
		          case 1:
		        	  if(modification == 0) {
		        		  tv_status.setText(R.string.group_owner);
		        		  tv_status.setBackgroundResource(R.drawable.icon_group_owner);
		        	  } else if(modification == 1) {
		        		  tv_status.setText(R.string.group_verifying);
		        		  tv_status.setBackgroundResource(R.drawable.icon_group_verifying);
		        	  } else if (modification == 2) {
		        		  tv_status.setText(R.string.group_verify_fail);
		        		  tv_status.setBackgroundResource(R.drawable.icon_group_verify_fail);
		        	  }
		              break;
		          case 2:
		        	  tv_status.setText(R.string.group_verify_fail);
		        	  tv_status.setBackgroundResource(R.drawable.icon_group_verify_fail);
		              break;
		          case 4:
		        	  tv_status.setText(R.string.group_frozen);
		        	  tv_status.setBackgroundResource(R.drawable.icon_group_disabled);
		              break;
		          default:
		        	  tv_status.setVisibility(View.GONE);
		              break;
		        }
			} else {
				// Contact row: column 3 is the user id, 2 the avatar, 7 the remark, 10 the flags,
				// 11 the signature, 12 the status and 13 the status text.
				String weiboid = cur.getString(3);

				// Values are read once per id and then cached, so the columns are only read on a
				// miss.
				HashMap<String, Object> item = mItemMap.get(weiboid);
				if (item == null) {
					weiboid = cur.getString(3);
					int favflag = cur.getInt(10);
					String signature = cur.getString(11);
					String statustext = cur.getString(13);
					int status = cur.getInt(12);
					String avatarfile = StringUtil.parseNull(cur.getString(2));
					String remark = StringUtil.parseNull(cur.getString(7));
					String name = TableCollection.getContactName(cur.getString(1), cur.getString(1), cur.getString(3));
					item = new HashMap<String, Object>();
					item.put("UserWeiboId", weiboid);
					item.put("FavoritesFlag", favflag);
					item.put("ThreadCategory", 0);
					item.put("UserAvatarId", avatarfile);
					item.put("ContactFullName", name);
					item.put("UserRemark", remark);
					item.put("UserSignature", signature);
					item.put("UserStatus", status);
					item.put("UserStatusText", statustext);
					mItemMap.put(weiboid, item);
				}
				// The View is recorded so that changeStatus and AvatarRefreshTask can reach this
				// row through getItemView.
				item.put("View", rl);
				String statustext = (String) item.get("UserStatusText");
				String signature = (String) item.get("UserSignature");
				int status = (Integer) item.get("UserStatus");
				
				String s = (String) item.get("UserAvatarId");
				String name = (String) item.get("ContactFullName");
				int category = (Integer) item.get("ThreadCategory");
				String avatarfile = (String) item.get("UserAvatarId");
				String remark = (String) item.get("UserRemark");
				int favflag = (Integer) item.get("FavoritesFlag");
				rl.setContentDescription(weiboid);

				BuddyItemHolder holder;
				if (rl.getTag() == null) {
					holder = new BuddyItemHolder(rl);
					rl.setTag(holder);
				} else {
					holder = (BuddyItemHolder) rl.getTag();
				}

				// The avatar is decoded with a fixed gender argument of 2, because this cursor
				// path does not read a gender column.
				Bitmap avatarSoftRef = mMemoryCache.get(weiboid);
				if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
					avatarSoftRef = UIUtil.drawableToBitmap(BitmapUtil
							.getAvatarDrawable(avatarfile, mContext, 2,
									mAvatarWidth));
					mMemoryCache.put(weiboid, avatarSoftRef);
				}
				holder.image_icon.setImageBitmap(avatarSoftRef);
				holder.image_icon.setContentDescription(weiboid);
				holder.image_icon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mSelectedItem = mItemMap.get(v.getContentDescription()
								.toString());
						openUserInfoView(mSelectedItem);
					}
				});

				// The same 0x20 flag limits each cached item to a single avatar download request.
				if (!UIUtil.isAvatarBitmapExists(avatarfile)
						&& (favflag & 0x20) != 0x20) {
					MyLog.d(TAG, "avatarfile " + avatarfile + " "
							+ UIUtil.isAvatarBitmapExists(avatarfile));
					item.put("FavoritesFlag", favflag
							| 0x20);
					UIUtil.notifyBackgroundDownloadAvatar(mContext, weiboid,
							"50");
				}
				UIUtil.setGrayColorFilter(holder.image_icon, 1.0f, avatarfile);

				// The display name falls back from remark to name to the raw id.
				String tvName = StringUtil.isBlank(remark) ? name : remark;

				if (StringUtil.isBlank(tvName)) {
					holder.tv_name.setText(weiboid);
				} else {
					holder.tv_name.setText(tvName);
				}
				
				TextView tv_status = (TextView) rl.findViewById(R.id.tv_group_status);
				tv_status.setVisibility(View.GONE);
				
				TextView view = (TextView) rl
						.findViewById(R.id.tv_signature);
				if (signature == null || signature.equals("")) {
					holder.tv_signature.setVisibility(View.GONE);
				} else {
					holder.tv_signature.setVisibility(View.VISIBLE);
					holder.tv_signature.setText(signature);
				}
				RelativeLayout rl_online = (RelativeLayout) rl
						.findViewById(R.id.isonline);
				TextView onlineText = ((TextView) rl
						.findViewById(R.id.tv_statustext));
				// Only status 1 shows the online marker in this list.
				if (status == 1) {
					rl_online.setVisibility(View.VISIBLE);
					onlineText.setText(statustext);
				} else {
					rl_online.setVisibility(View.GONE);
				}
			}
			/** setting the initial of the name shown **/
			TextView headerTV = (TextView) rl
					.findViewById(R.id.tv_alphabet_header);
			// Only layouts with a header contain this view, so plain rows skip the whole step.
			if (headerTV != null) {
				String pinyin = cur.getString(mPinYinColumn);
				// Pinyin that contains the multi-chat title string gets a fixed multi-chat header,
				// pinyin that contains the groups label gets that label, and all other rows get
				// the first letter.
				if (pinyin.trim().contains(getString(R.string.muc_title))) {
					headerTV.setText("讨论组");
				} else if (pinyin.trim().contains(
						getString(R.string.show_groups))) {
					headerTV.setText(R.string.show_groups);
				} else {
					headerTV.setText((pinyin.length() > 0) ? (pinyin.substring(
							0, 1)) : "");
				}
			}
		}
	}

	// Flat adapter for the online contacts list. Pinyin is column 17, binding is delegated to
	// bindFavoriteItem, and select mode switches to a separate pair of row layouts.
	public class FavoritesOnlineAlphabetAdapter extends ResourceCursorAdapter
			implements SectionIndexer {
		private static final int VIEW_TYPE_GROUP_START = 0;
		private static final int VIEW_TYPE_GROUP_CONT = 1;
		private static final int VIEW_TYPE_COUNT = 2;

		AlphabetIndexer mAlphaIndexer;
		/**
		 * Pinyin column of the online query, used by both the indexer and the header text.
		 */
		private int mPinYinColumn = 17;

		public FavoritesOnlineAlphabetAdapter(Context context, int layout,
				Cursor c) {
			super(context, layout, c);
			// The same space-plus-A–Z alphabet as the alphabetical adapter, over column 17.
			mAlphaIndexer = new AlphabetIndexer(c, mPinYinColumn,
					" ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			int nViewType = VIEW_TYPE_GROUP_CONT;
			if (position == 0) {
				nViewType = VIEW_TYPE_GROUP_START;
			} else {
				Cursor cursor = getCursor();
				cursor.moveToPosition(position);
				boolean newGroup = isNewGroup(cursor, position);
				if (newGroup) {
					nViewType = VIEW_TYPE_GROUP_START;
				}
			}
			return nViewType;
		}

		/**
		 * Section test on the first pinyin letter only; empty pinyin on either side counts as a
		 * new section. The cursor is returned to position.
		 */
		private boolean isNewGroup(Cursor cursor, int position) {
			boolean result;
			String pinyin = cursor.getString(mPinYinColumn);
			cursor.moveToPosition(position - 1);
			String prevPinyin = cursor.getString(mPinYinColumn);
			cursor.moveToPosition(position);
			if (pinyin.length() > 0 && prevPinyin.length() > 0) {
				result = pinyin.charAt(0) != prevPinyin.charAt(0);
			} else {
				result = true;
				MyLog.d(TAG, "pinyin " + pinyin + " prev " + prevPinyin);
			}
			return result;
		}

		/**
		 * The choice between header and plain row follows getItemViewType, and mInSelectMode picks
		 * between the two pairs of layouts.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final int position = cursor.getPosition();
			final long lastEdit = cursor.getLong(16);
			int nViewType = VIEW_TYPE_GROUP_CONT;
			if (position == 0) {
				nViewType = VIEW_TYPE_GROUP_START;
			} else {
				boolean newGroup = isNewGroup(cursor, position);
				if (newGroup) {
					nViewType = VIEW_TYPE_GROUP_START;
				}
			}
			View v;
			// Select mode uses the item_favorite layouts and normal mode the item_favorite2
			// layouts, with a header variant in each pair.
			if (mInSelectMode) {
				if (nViewType == VIEW_TYPE_GROUP_START) {
					v = mInflater.inflate(R.layout.item_favorite_with_header,
							parent, false);
				} else {
					v = mInflater.inflate(R.layout.item_favorite, parent, false);
				}
			} else {
				if (nViewType == VIEW_TYPE_GROUP_START) {
					v = mInflater.inflate(R.layout.item_favorite_with_header2,
							parent, false);
				} else {
					v = mInflater.inflate(R.layout.item_favorite2, parent,
							false);
				}
			}
			return v;
		}

		/**
		 * The indexer moves to the new cursor before the adapter does, so fast-scroll sections
		 * match the rows shown.
		 */
		@Override
		public void changeCursor(Cursor cur) {
			mAlphaIndexer.setCursor(cur);
			super.changeCursor(cur);
		}

		public int getPositionForSection(int sectionIndex) {
			return mAlphaIndexer.getPositionForSection(sectionIndex);
		}

		public int getSectionForPosition(int position) {
			return mAlphaIndexer.getSectionForPosition(position);
		}

		public Object[] getSections() {
			MyLog.d(TAG, "getSections "
					+ mAlphaIndexer.getSections().length);
			return mAlphaIndexer.getSections();
		}

		/**
		 * Any bound row hides the empty hint; the row content itself comes from bindFavoriteItem.
		 */
		@Override
		public void bindView(View rl, Context context, Cursor cur) {
			final long lastEdit = cur.getLong(16);
			mFavoritesIsNull = false;
			hideNoFavoritesHint();

			// Fills the row from mOnlineItemMap and records the View for getOnlineItemView.
			bindFavoriteItem(rl, context, cur);

			TextView headerTV = (TextView) rl
					.findViewById(R.id.tv_alphabet_header);
			// Only the header layouts contain this view.
			if (headerTV != null) {
				String pinyin = cur.getString(mPinYinColumn);
				// Pinyin that contains the system plugin label or the multi-chat title gets that
				// label as its header; other rows show their first pinyin letter.
				if (pinyin.trim().contains(
						getString(R.string.system_plugin))) {
					headerTV.setText(R.string.system_plugin);
				} else if (pinyin.trim().contains(getString(R.string.muc_title))) {
					headerTV.setText(R.string.muc_title);
				} else {
					headerTV.setText((pinyin.length() > 0) ? (pinyin.substring(
							0, 1)) : "");
				}
			}
		}
	}
}
