/*
 * Shows the user's favorite contacts from the service's table collection, either as a grouped
 * expandable list or as a flat list indexed by pinyin initial, with a search box added as a list
 * header. onCreate registers a broadcast receiver and builds the frame. When the last successful
 * fetch is more than five minutes old, it broadcasts a fetch request, and finishGetWeiboFavs
 * records the time and refilters. filterContent and refreshFavoritesView rebuild the list through
 * setupListView, which must run before any cursor swap because it creates the adapters. Each bound
 * row is cached in mItemMap by weibo id together with its current view, so the avatar,
 * online-status and add-buddy callbacks can patch visible rows in place without requerying.
 */
package com.weibo.messenger.view.favs;

import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.ExpandableListView;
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
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.PinYinUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.AbstractView;
import com.weibo.messenger.view.UserInfoView;
import com.weibo.messenger.view.component.MyMaxLengthTextWatcher;

import java.util.Calendar;
import java.util.HashMap;

public class WeiboFavsView extends AbstractView {

	private static final String TAG = "WeiboFavsView";
	/**
	 * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog.
	 */
	private static final int CREATE_MULTI_CHATS_DIALOG = 0;
	private static final int JOIN_MULTI_CHATS_DIALOG = 1;
	private static final int FETCH_FAVS__LIST_DIALOG = 2;
	protected static final int PICK_CONTACT = 3;
	private static final int ADD_BUDDY_DIALOG = 4;
	/**
	 * Set to this activity in onCreate; the inner listeners and adapters use it as their Context.
	 */
	private WeiboFavsView mContext;
	private boolean friendlistViewShow = true;
	private boolean maybefriendlistViewShow = true;
	private boolean blacklistViewShow = true;

	private LayoutInflater mInflater;

	/**
	 * Per-contact data keyed by weibo id. bindFavoriteItem fills it, including the key "View" for
	 * the row last bound to that contact. refreshCursor(true) empties it.
	 */
	private HashMap<String, HashMap<String, Object>> mItemMap = new HashMap<String, HashMap<String, Object>>();

	private FavoritesListAdapter mAdapter;

	private ActionReceiver mRefreshRec = null;

	/**
	 * The row last chosen by click or long click. onCreateContextMenu, onContextItemSelected and
	 * openUserInfoView read it.
	 */
	private HashMap<String, Object> mSelectedItem = null;

	private ListView mListView;
	private RelativeLayout mSearchRL = null;
	private RelativeLayout mSearchBar = null;
	private LinearLayout mContentLL;
	/**
	 * SQL LIKE pattern built from the search text. getChildrenCursor also reads it to query the
	 * search-result group.
	 */
	private StringBuffer mLikepattern;
	private String mFilterStr = "";
	/**
	 * Text restored from saved state. refreshFavoritesView writes it back into the search box.
	 */
	private String mRestoreFilterStr = "";
	private PinYinUtil mPinyinUtil = new PinYinUtil();
	private Handler mHandler = new Handler();

	private EditText searchET = null;
	/**
	 * Stops the nested onSaveInstanceState call that Instrumentation triggers from writing the
	 * state a second time.
	 */
	private boolean inSaveInstanceState = false;
	/**
	 * showSearchBox runs on every list rebuild, but the search EditText is the same view each
	 * time, so its text watchers are attached only once.
	 */
	private boolean mSearchWatchersAdded = false;

	private Toast mToast;

	/**
	 * Both sizes are in dp and are converted with UIUtil.getPixel. The close icon is 43dp wide and
	 * 26dp high.
	 */
	public static final float SEARCH_ICON_WIDTH = 26f;		// dp
	public static final float SEARCH_ICON_BIG_WIDTH = 43f;	// dp

	private boolean mIsQuickSearchBarOn = false;


	/**
	 * Taken from the "IsOnLine" intent extra. When false, the spinner is suppressed, group online
	 * counts show 0 and the online icon stays hidden.
	 */
	private boolean mOnLine = true;

	/**
	 * Number of rows in the group cursor. expandAllGroup acts only when it is exactly 1.
	 */
	private int mGroupCount = 0;

	private SharedPreferences mPrefs;

	/**
	 * Selects which adapter setupListView builds and which cursor refreshCursor loads.
	 * setupListView overwrites it with its argument.
	 */
	private boolean mAlphabetMode = false;

	private RelativeLayout mProgressRelativeLayout;

	private ProgressDialog mMultiChatCreateDialog = null;
	private ProgressDialog mFetchFavsListDialog = null;

	private String selectedWeiboId = null;

	private ProgressDialog mIngDialog = null;

	private InputMethodManager mInputMM;
	private FavoritesAlphabetAdapter mAlphabetAdapter;

	private TextView mHeaderTextView;
	private Drawable closeDraw;
	private Drawable searchDraw;
	private ImageView mAddFavImageView;
	private int mAvatarWidth = 0;
	/**
	 * Holds the time of the last successful favorites fetch.
	 */
	private SharedPreferences mRunnings;

	/**
	 * 1000 * 60 * 5 = 300000 ms.
	 */
	private static final long FETCH_WEIBO_LIST_TIME_SPACE = 1000 * 60 * 5; // 5分钟

	/**
	 * The spinner shows only when the caller asks for it, the user is online and no fetch time has
	 * ever been stored. After one successful fetch it stays hidden. INVISIBLE keeps its layout
	 * space.
	 */
	public void setProgressBarShow(Boolean isShow) {
		Boolean isShowProgressBar = isShow;
		if (!mOnLine) {
			isShowProgressBar = false;
		}

		if (getFetchWeiboListTime() != 0) {
			isShowProgressBar = false;
		}

		if (isShowProgressBar) {
			mProgressRelativeLayout.setVisibility(View.VISIBLE);
		} else {
			mProgressRelativeLayout.setVisibility(View.INVISIBLE);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before any row is bound, because bindFavoriteItem and changeAvatar read and write
		// mMemoryCache.
		initMemoryCache();
		
		mContext = this;

		mRunnings = getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
		mPrefs = getSharedPreferences("PerfStatus", Context.MODE_PRIVATE);

		mInflater = this.getLayoutInflater();

		mOnLine = getIntent().getBooleanExtra("IsOnLine", true);
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		MyLog.d(TAG, "WeiboFavoritesView - onCreate()!  mOnLine " + mOnLine);

		mInputMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Alphabet mode is the inverse of the "OpenGroupView" preference, which defaults to false,
		// so with no stored value it starts true.
		mAlphabetMode = !mPrefs.getBoolean("OpenGroupView", false);

		mAvatarWidth = getResources().getDimensionPixelSize(R.dimen.buddy_item_avatar_width);

		// The receiver is registered before showFavoritesView can broadcast a fetch request, so
		// the finish action is already subscribed when the reply comes.
		registerReceivers();

		showFavoritesView();
		
		// showFavoritesView only builds the frame; this call creates the list, its adapter and its
		// cursor.
		filterContent();
	}

	private void recordFetchWeiboListTime() {
		// Stores the wall-clock time in ms. commit writes synchronously, so needFetchWeiboFavsList
		// sees the new value right away.
		mRunnings.edit()
				.putLong("get_weibo_favs_list_time", Calendar.getInstance().getTimeInMillis())
				.commit();
	}

	private long getFetchWeiboListTime() {
		// 0 means no fetch has been recorded, which makes needFetchWeiboFavsList true and lets
		// setProgressBarShow show the spinner.
		return mRunnings.getLong("get_weibo_favs_list_time", 0);
	}

	private void getWeiboFavsList() {
		// The fetch is requested by broadcast. Its result comes back later through the
		// "weiyouActionGetWeiboFavsListFnish" action registered in registerReceivers.
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 69);
		mContext.sendBroadcast(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Runs only when hosted inside a parent activity. The filter text and search-bar flag are
		// saved, then Instrumentation calls back into this method. Because the flag is set, that
		// nested call takes the super branch. If it throws, super saves instead, and finally
		// clears the flag for the next save.
		if (getParent() != null && !inSaveInstanceState) {
			outState.putString("Input", mFilterStr);
			outState.putBoolean("QuickSearch", mIsQuickSearchBarOn);
			inSaveInstanceState = true;
			try {
				Instrumentation instrumentation = new Instrumentation();
				instrumentation.callActivityOnSaveInstanceState(this, outState);
			} catch (Exception e) {
				super.onSaveInstanceState(outState);
			} finally {
				inSaveInstanceState = false;
			}
		} else {
			super.onSaveInstanceState(outState);
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		// The create and join cases share mMultiChatCreateDialog, which networkFails dismisses.
		case CREATE_MULTI_CHATS_DIALOG:
			mMultiChatCreateDialog = new ProgressDialog(mContext);
			mMultiChatCreateDialog.setMessage(mContext.getText(R.string.creating_multi_chats));
			return mMultiChatCreateDialog;

		case JOIN_MULTI_CHATS_DIALOG:
			mMultiChatCreateDialog = new ProgressDialog(mContext);
			mMultiChatCreateDialog.setMessage(mContext.getText(R.string.joining_multi_chats));
			return mMultiChatCreateDialog;
		case FETCH_FAVS__LIST_DIALOG:
			mFetchFavsListDialog = new ProgressDialog(mContext);
			mFetchFavsListDialog.setMessage(mContext.getText(R.string.fetch_weibo_favslist));
			return mFetchFavsListDialog;
		case ADD_BUDDY_DIALOG:
			mIngDialog = new ProgressDialog(mContext);
			mIngDialog.setMessage(mContext.getText(R.string.adding_buddy));
			return mIngDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Only cached here. The text reaches the search box when refreshFavoritesView next runs
		// with an empty filter.
		mRestoreFilterStr = StringUtil.parseNull(state.getString("Input"));
		mIsQuickSearchBarOn = state.getBoolean("QuickSearch", false);
		MyLog.d(TAG, "filter str " + mRestoreFilterStr);
		super.onRestoreInstanceState(state);
	}

	@Override
	public boolean onSearchRequested() {
		// searchET is assigned only by showSearchBox, so this needs a list to have been built
		// first.
		searchET.requestFocus();
		mInputMM.showSoftInput(searchET, InputMethodManager.SHOW_FORCED);
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	protected boolean isFavoriteMatch(String name, String nick, String searchStr) {
		boolean isMatch = false;

		// An empty search string matches every contact.
		if (searchStr.length() == 0) {
			isMatch = true;
		} else {

			// Name and nick are joined and converted to pinyin. If the conversion changed the
			// text, the raw text is appended, so a search can match either the romanized or the
			// original characters. Both sides are upper-cased, so matching ignores case.
			String rawinfo = name + " " + nick;
			String pinyin = HanziToPinyin.getInstance().getPinyin(rawinfo);
			if (!rawinfo.equals(pinyin)) {
				pinyin += " " + rawinfo;
			}

			isMatch = mPinyinUtil.match(pinyin.toUpperCase(), searchStr.toUpperCase());

		}
		return isMatch;
	}

	protected void hideSearchBar() {
		// Drops the EditText reference and removes the bar view. Clearing mIsQuickSearchBarOn
		// keeps onDestroy from touching searchET.
		if (searchET != null) {
			searchET = null;
		}

		if (mSearchBar != null) {
			mSearchRL.removeView(mSearchBar);
			mSearchBar = null;
		}
		mIsQuickSearchBarOn = false;
	}

	protected void showSearchBox() {

		// The EditText lives inside mSearchRL, which is inflated once in showFavoritesView and
		// re-added as a header on each rebuild, so the same view is found every time.
		searchET = (EditText) mSearchRL.findViewById(R.id.et_search);

		searchET.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Clears the selection so a long press on the search box does not open the context
				// menu for a previously chosen row.
				mSelectedItem = null;
				return false;
			}

		});

		closeDraw = mContext.getResources().getDrawable(R.drawable.close_btn);
		closeDraw.setBounds(0, 0, UIUtil.getPixel(SEARCH_ICON_BIG_WIDTH, mContext),
				UIUtil.getPixel(SEARCH_ICON_WIDTH, mContext));

		if (!mSearchWatchersAdded) {
		// Limits input to 30 characters. The warning is formatted from max_length_limit_different
		// with the numbers 15 and 30.
		searchET.addTextChangedListener(new MyMaxLengthTextWatcher(mContext, 30,
				String.format(mContext.getString(R.string.max_length_limit_different), 15, 30)));
		}

		searchET.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mInputMM.showSoftInputFromInputMethod(searchET.getWindowToken(), 0);
			}

		});

		if (!mSearchWatchersAdded) {
		mSearchWatchersAdded = true;
		searchET.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				// The list is refiltered only when the text differs ignoring case: changing "ab"
				// to "AB" does not query again.
				if (!mFilterStr.equalsIgnoreCase(editable.toString())) {
					if (editable.toString() != null) {
						MyLog.d(TAG, "after changed " + editable.toString());
						mFilterStr = editable.toString();
						filterContent();
					}
				}
				// The close icon is shown whenever the box has text and removed when it is empty.
				searchET.setCompoundDrawables(null, null,
						(editable.length() > 0) ? closeDraw : null, null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		});
		}
		// The hint is the favorites count from the table followed by fixed text.
		searchET.setHint(WeiyouService.mTabCollection.weiFavsTable.getWeiboFavsCount() + "个微博互粉");
		mIsQuickSearchBarOn = true;
	}

	private boolean getStoredAlphabetMode() {
		// Always false, so filterContent with an empty filter always calls expandAllGroup.
		return false;
	}

	public void filterContent() {
		// Non-empty filter: each character is wrapped in wildcards, so "abc" becomes "%a%b%c%" and
		// matches any text containing those characters in that order. The list is rebuilt in
		// grouped mode, the search cursor is swapped in, and mGroupCount is set to 1 so the single
		// result group is expanded.
		if (mFilterStr.length() != 0) {
			Cursor cur = null;

			mLikepattern = new StringBuffer("%");

			for (int i = 0; i < mFilterStr.length(); i++) {
				mLikepattern.append(mFilterStr.charAt(i)).append("%");
			}

			cur = WeiyouService.mTabCollection.getWeiboSearchGroup(mLikepattern.toString(), null);

			setupListView(false);

			if (!mAlphabetMode) {
				adapterChangeCursor(cur);
			}

			searchET.requestFocus();
			mGroupCount = 1;

			expandAllGroup();

			return;
		} else {
			// Empty filter: refreshFavoritesView reloads the group list and restores
			// mRestoreFilterStr into the box. If that text is non-empty, the text watcher calls
			// filterContent again with it.
			boolean storedMode = getStoredAlphabetMode();
			refreshFavoritesView();

			if (!storedMode) {
				expandAllGroup();
			}
		}
		// Reached only on the empty-filter path, because the search path returns early.
		searchET.setHint(WeiyouService.mTabCollection.weiFavsTable.getWeiboFavsCount() + "个微博互粉");
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.d(TAG, "Favs - onResume() ");
		// Rebuilds the whole list on every resume, so on first start filterContent runs from both
		// onCreate and onResume.
		filterContent();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	protected final void focusTotheUp() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
			}
		}, 10);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// A menu is built only after a long click has set mSelectedItem. Its title is the remark
		// when one is set, otherwise the full contact name.
		if (mSelectedItem != null) {
			this.getMenuInflater().inflate(R.menu.favs_context_menu, menu);
			menu.setHeaderTitle(TextUtils.isEmpty((String) mSelectedItem.get("UserRemark")) ? (String) mSelectedItem
					.get("ContactFullName") : (String) mSelectedItem.get("UserRemark"));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		// 显示信息
		case R.id.item_info:
			// Items made by bindFavoriteItem carry ThreadCategory 0, so they open the info view.
			if ((Integer) mSelectedItem.get("ThreadCategory") != 2) {
				openUserInfoView();
			}
			res = true;
			break;
		default:
			res = super.onContextItemSelected(item);
		}

		return res;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void removeFetchFavsListDialog() {
		// Only hides the spinner; no dialog is dismissed.
		setProgressBarShow(false);
		MyLog.d(TAG, "remove FETCH_FAVS_LIST_DIALOG ");
	}

	public void finishGetWeiboFavs(Intent intent) {
		// A missing RespCode defaults to 0 and counts as success, which records the fetch time.
		int code = intent.getIntExtra("RespCode", 0);
		if (code == 0) {
			// 记录拉取时间
			recordFetchWeiboListTime();
		} else {
			// On failure the toast appears only when nothing is listed, so a stale but non-empty
			// list is shown without an error.
			if (mAdapter == null || mAdapter.getCursor() == null
					|| mAdapter.getCursor().getCount() == 0) {
				showToast(R.string.get_weibo_favs_failed);
			}
		}
		removeFetchFavsListDialog();
		// Refilters so rows written by the fetch appear.
		filterContent();
	}

	public void refreshFavoritesView() {
		// Returns early when the service is stopped, because every query goes through the
		// service's static table collection.
		if (UIUtil.serviceStopped(mContext)) {
			return;
		}

		setupListView(false);
		// true empties mItemMap, so every row is rebuilt from fresh cursor columns.
		refreshCursor(true);

		if (StringUtil.isNotBlank(mRestoreFilterStr)) {
			searchET.setText(mRestoreFilterStr);
		} else {
			searchET.setText("");
		}
	}

	private void expandAllGroup() {
		// The cast needs mListView to be the expandable variant, which setupListView(false)
		// inflates. Only a single group is expanded automatically.
		if (mGroupCount == 1) {
			((ExpandableListView) mListView).expandGroup(0);
		}
	}

	private void showFavoritesView() {
		setContentView(R.layout.list_weibofavs);

		mProgressRelativeLayout = (RelativeLayout) findViewById(R.id.spinner_layout);

		mHeaderTextView = (TextView) findViewById(R.id.tv_header);
		mHeaderTextView.setText(R.string.weibo_favs_title);

		// Inflated once with no parent. Each rebuilt list adds this same view as its header.
		mSearchRL = (RelativeLayout) mInflater.inflate(R.layout.search_bar, null);

		mContentLL = (LinearLayout) findViewById(R.id.ll_content);

		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}

		});

		// Fetches only when more than 300000 ms have passed since the last recorded success. For
		// example, 200000 ms ago means no fetch, and 400000 ms ago means a fetch.
		if (needFetchWeiboFavsList()) {
			setProgressBarShow(true);
			MyLog.d(TAG, "show FETCH_FAVS_LIST_DIALOG");
			getWeiboFavsList();
		}
	}

	private boolean needFetchWeiboFavsList() {
		// Strictly greater, so a gap of exactly five minutes does not trigger a fetch.
		return Calendar.getInstance().getTimeInMillis() - getFetchWeiboListTime() > FETCH_WEIBO_LIST_TIME_SPACE;
	}

	private void registerReceivers() {
		if (mRefreshRec == null) {
			// The factory is called only the first time; later registrations reuse the same
			// receiver object.
			mRefreshRec = ReceiverFactory.create(72);
		}
		IntentFilter intentFilter = new IntentFilter("weiyouActionFavsStatusRefresh");
		intentFilter.addAction("weiyouActionGetWeiboFavsListFnish");
		intentFilter.addAction("weiyouChangeAvatar");
		intentFilter.addAction("weiyouActionAddBuddy");
		intentFilter.addAction("weiyouActionActiveExit");
		registerReceiver(mRefreshRec, intentFilter);

	}

	@Override
	public void onDestroy() {
		MyLog.d(TAG, "FavoritesView - OnDestroy()!");
		// The keyboard is hidden only while the search bar is on, because searchET is cleared when
		// it is off.
		if (mInputMM.isActive() && mIsQuickSearchBarOn) {
			mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
		}
		closeCursor();
		unregisterReceivers();
		super.onDestroy();
	}

	private void closeCursor() {
		// An adapter with a null cursor is kept. When a cursor exists, it is closed if still open
		// and the adapter reference is dropped.
		if (mAlphabetAdapter != null) {
			if (mAlphabetAdapter.getCursor() != null) {
				if (!mAlphabetAdapter.getCursor().isClosed()) {
					mAlphabetAdapter.getCursor().close();
				}
				mAlphabetAdapter = null;
			}
		}
		if (mAdapter != null) {
			if (mAdapter.getCursor() != null) {
				if(!mAdapter.getCursor().isClosed()) {
					mAdapter.getCursor().close();
				}
				mAdapter = null;
			}
		}
	}

	/**
	 * 释放broadcast接收器
	 */
	private void unregisterReceivers() {
		// The null check and reset make repeated calls do nothing after the first.
		if (mRefreshRec != null) {
			unregisterReceiver(mRefreshRec);
			mRefreshRec = null;
		}
	}

	private void openUserInfoView() {
		// Needs mSelectedItem to be set. The click listeners set it from the row's content
		// description just before calling.
		String weiboid = (String) mSelectedItem.get("UserWeiboId");
		Intent intent = new Intent(mContext, UserInfoView.class);
		intent.putExtra("UserType", 1);
		intent.putExtra("isShowRelation", true);
		intent.putExtra("UserWeiboId", weiboid);
		mContext.startActivity(intent);
	}

	public void changeStatus(Intent intent) {

		notifyAdapterDataChanged();

	}

	private void notifyAdapterDataChanged() {
		// Does nothing when the table collection is absent. Alphabet mode and grouped mode with no
		// filter just requery the current cursor. Grouped mode with a filter builds the pattern
		// with StringUtil.needEscapeSqlite rather than the per-character wildcard loop, swaps in a
		// new search cursor and expands the single group.
		if (WeiyouService.mTabCollection != null) {
			Cursor cur = null;
			MyLog.d(TAG, "Notify Adapter Data Changed!");
			if (mAlphabetMode) {
				if (mAlphabetAdapter != null && mAlphabetAdapter.getCursor() != null)
					mAlphabetAdapter.getCursor().requery();
			} else {
				if (mAdapter != null) {
					if (mFilterStr.length() == 0) {
						if (mAdapter.getCursor() != null)
							mAdapter.getCursor().requery();
					} else {
						mLikepattern = StringUtil.needEscapeSqlite(mFilterStr);
						cur = WeiyouService.mTabCollection.getWeiboSearchGroup(
								mLikepattern.toString(), null);

						if (!mAlphabetMode) {
							adapterChangeCursor(cur);
						}

						searchET.requestFocus();
						mGroupCount = 1;

						expandAllGroup();

					}
				}
			}
		}
	}

	/**
	 * List rows are recycled, and bindFavoriteItem sets each row's content description to the
	 * weibo id it currently shows. A cached view whose description no longer equals gid now shows
	 * another contact and is not returned.
	 */
	private View getItemView(String gid) {
		HashMap<String, Object> item = mItemMap.get(gid);
		View view = null;
		if (item == null) {
			MyLog.w(TAG, "Cannot find related item!");
		} else {
			view = (View) item.get("View");
			boolean visible = gid.equals(view.getContentDescription().toString());
			if (view == null || !visible) {
				MyLog.w(TAG, "Cannot find responding view, or view is invisible");
				view = null;
			}
		}
		return view;
	}

	public void changeAvatar(Intent intent) {
		String weiboid = intent.getStringExtra("UserWeiboId");
		String avatarfile = intent.getStringExtra("UserAvatarId");

		// The cache entry is rebuilt with the gender overload of getAvatarBitmap, and the stored
		// avatar id is updated so later binds use the new file.
		HashMap<String, Object> item = mItemMap.get(weiboid);
		if (item != null) {
			int gender = (Integer) item.get("UserGender");
			Bitmap avatarSoftRef = BitmapUtil.getAvatarBitmap(avatarfile, mContext, gender);
			mMemoryCache.put(weiboid, avatarSoftRef);

			item.put("UserAvatarId", avatarfile);
		}

		MyLog.d(TAG, "weiboid " + weiboid + " change avatar " + avatarfile);

		// A visible row is updated at once, using the width overload of getAvatarBitmap.
		View view = getItemView(weiboid);
		if (view != null) {
			ImageView imageIcon = (ImageView) view.findViewById(R.id.image_icon);
			imageIcon.setImageBitmap(BitmapUtil.getAvatarBitmap(avatarfile, mContext, mAvatarWidth));
		}
	}

	public void changeOnLine(Intent intent) {
		// The extra holds "Count" plus keys suffixed by index. With Count 2, entries _0 and _1 are
		// read.
		ContentValues mResult = (ContentValues) intent
				.getParcelableExtra("ContentValue");

		int count = mResult.getAsInteger("Count");
		for (int i = 0; i < count; ++i) {
			String number = mResult.getAsString("FavoritesNumber_" + i);
			int status = mResult.getAsInteger("UserStatus_" + i);
			String statusRes = mResult.getAsString("UserStatusResource_" + i);

			HashMap<String, Object> item = mItemMap.get(number);
			// The loop stops at the first entry with no cached item or no visible row, so entries
			// after it are not processed.
			if (item == null) {
				break;
			}
			item.put("UserStatus", status);
			item.put("UserStatusText", statusRes);
			View view = getItemView(number);
			if (view == null) {
				break;
			}

			TextView tv_statusText;

			tv_statusText = (TextView) view.findViewById(R.id.tv_statustext);

			ImageView image_isOnline = (ImageView) view.findViewById(R.id.image_isonline);
			// Status text is shown only for a positive status. The green icon also needs the user
			// to be online.
			if (status > 0) {
				tv_statusText.setVisibility(View.VISIBLE);
				tv_statusText.setText(statusRes);
			} else {
				tv_statusText.setVisibility(View.INVISIBLE);
				tv_statusText.setText(getResources().getString(R.string.status_offline));
			}
			if (status > 0 && mOnLine) {// 从灰色图片改到绿色
				image_isOnline.setVisibility(View.VISIBLE);
				image_isOnline.setBackgroundResource(R.drawable.image_isonline);
			} else {// 设置为灰色头像
				image_isOnline.setVisibility(View.INVISIBLE);
				image_isOnline.setBackgroundResource(R.drawable.image_notonline);
			}
		}
	}

	public void refreshCursor(boolean isClear) {
		if (UIUtil.serviceStopped(mContext)) {
			return;
		}
		// With isClear false, cached items keep their stored status and avatar and only nick and
		// remark are refreshed on bind.
		if (isClear) {
			mItemMap.clear();
		}

		Cursor cur = null;
		if (mAlphabetMode) {
			cur = WeiyouService.mTabCollection.getAlphabetWeiboFavsList(0, null);
		} else {
			cur = WeiyouService.mTabCollection.getWeiboGroupsList();
		}

		// mGroupCount is the number of rows in the loaded cursor. expandAllGroup uses it, so a
		// single group is expanded automatically.
		mGroupCount = cur.getCount();

		// Needs the adapter for the current mode, which setupListView creates.
		adapterChangeCursor(cur);

	}

	private void adapterChangeCursor(Cursor cur) {
		// The old cursor is closed by the adapter's changeCursor; FavoritesAlphabetAdapter also
		// repoints its indexer.
		if (mAlphabetMode) {
			mAlphabetAdapter.changeCursor(cur);
		} else {
			mAdapter.changeCursor(cur);
		}
	}

	private void changeCheckBoxBackground(ImageView view, boolean selected) {
		view.setImageResource(selected ? R.drawable.checkbox_2 : R.drawable.checkbox_1);
	}

	/**
	 * Inflates a new flat or expandable list, replaces the content area with it, adds the search
	 * header and closes the old adapters' cursors. It then checks whether the list is empty to add
	 * the empty-state header, and creates the adapter and listeners. The grouped adapter starts
	 * with a null cursor; refreshCursor or adapterChangeCursor supplies one afterwards.
	 */
	private void setupListView(boolean newAlphabetMode) {

		if (UIUtil.serviceStopped(mContext)) {
			return;
		}
		
		Cursor cur = null;
		MyLog.d(TAG, "AlphabetMode " + newAlphabetMode + " prefs "
				+ mPrefs.getBoolean("OpenGroupView", false));
		mAlphabetMode = newAlphabetMode;

		mListView = null;
		mListView = (ListView) mInflater.inflate(mAlphabetMode ? R.layout.listview_favs
				: R.layout.expandablelistview_favs, null);
		mContentLL.removeAllViews();
		mContentLL.addView(mListView);
		// Set after addView, because a view inflated with a null parent gets its layout params
		// from addView.
		mListView.getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
		// A freshly inflated list has no headers, so the search header is attached and wired on
		// each rebuild.
		if (mListView.getHeaderViewsCount() == 0) {
			MyLog.d(TAG, "Add SearchBox Header");
			mListView.addHeaderView(mSearchRL);
			showSearchBox();
		}

		// Releases the previous adapters' cursors before new adapters replace them.
		closeCursor();

		if (mAlphabetMode) {
			cur = WeiyouService.mTabCollection.getAlphabetWeiboFavsList(0, null);
		} else {
			cur = WeiyouService.mTabCollection.getWeiboGroupsList();
		}

		// The empty-state header is added only when there are no rows, no fetch is due and no
		// filter is set, so it does not appear while a refetch is pending or during a search.
		if (cur.getCount() == 0 && !needFetchWeiboFavsList()
				&& (mFilterStr == null || (mFilterStr != null && mFilterStr.length() == 0))) {
			View headView = mInflater.inflate(R.layout.weibofavsnull, null);
			mListView.addHeaderView(headView);
		}
		// This cursor only checks the count; each adapter runs its own query.
		if (cur != null) {
			cur.close();
		}

		if (mAlphabetMode) {

			mAlphabetAdapter = new FavoritesAlphabetAdapter(mContext, R.layout.item_weibofavs,
					WeiyouService.mTabCollection.getAlphabetWeiboFavsList(0, null));
			mListView.setAdapter(mAlphabetAdapter);
			// Fast scroll takes its sections from the adapter's SectionIndexer.
			mListView.setFastScrollEnabled(true);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (view.getContentDescription() != null) {

						mSelectedItem = mItemMap.get(view.getContentDescription().toString());
						openUserInfoView();
					}
				}
			});

		} else {

			mAdapter = new FavoritesListAdapter(mContext, null,
					R.layout.header_friend, R.layout.item_weibofavs);

			((ExpandableListView) mListView).setAdapter(mAdapter);
			((ExpandableListView) mListView)
					.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
						public boolean onGroupClick(ExpandableListView listview, View groupview,
								int groupPosition, long id) {
							// Runs before the list toggles the group, so an expanded group gets
							// the collapsed arrow. Returning false lets the default expand or
							// collapse happen.
							ImageView iv = (ImageView) groupview.findViewById(R.id.iv_group_indicator);
							iv.setImageResource(listview.isGroupExpanded(groupPosition) ? R.drawable.cat_arrow1
									: R.drawable.cat_arrow2);
							return false;
						}
					});

			((ExpandableListView) mListView)
					.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
						public boolean onChildClick(ExpandableListView parent, View view,
								int groupPosition, int childPosition, long id) {
							// Rows carry their weibo id as content description, which is the key
							// into mItemMap.
							if (view.getContentDescription() != null) {
								mSelectedItem = mItemMap.get(view.getContentDescription()
										.toString());
								openUserInfoView();
							}

							return false;
						}
					});
		}
		mListView.setOnCreateContextMenuListener(this);

		// Transparent cache hint. setSaveEnabled(false) stops the list saving its own state, since
		// it is recreated on every rebuild.
		mListView.setCacheColorHint(0);
		mListView.setSaveEnabled(false);
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The selection is recorded before the context menu is built. Returning false lets
				// the long press go on to open the menu.
				if (view.getContentDescription() != null) {
					mSelectedItem = mItemMap.get(view.getContentDescription().toString());
				} else {
					mSelectedItem = null;
				}
				return false;
			}
		});
	}

	/**
	 * Reads cursor columns by index. isweiyou and isfriend are true when their column holds 0. The
	 * first bind of a weibo id builds and caches the item. Later binds reuse the cached fields and
	 * take only nick and remark from the cursor. Either way, the row view and its content
	 * description are tied to the weibo id so getItemView and the click handlers can find it.
	 */
	private void bindFavoriteItem(View rowView, Context context, Cursor cur) {
		String number = StringUtil.parseNull(cur.getString(2));
		Long lid = StringUtil.parseNull(cur.getLong(0));
		String weiboid = cur.getString(8);
		HashMap<String, Object> item = mItemMap.get(weiboid);
		
		int verified = cur.getInt(13); // constant VERIFIED
		int verifiedtype = cur.getInt(14); // constant VERIFIEDTYPE
		boolean isweiyou = cur.getInt(18) == 0 ? true : false; // is_weiyou
		boolean isfriend = cur.getInt(19) == 0 ? true : false; // is_friend
		String remark = StringUtil.parseNull(cur.getString(20)); // remark

		String name;

		int gender;
		String sign;
		String nick;
		String num;

		String address;
		String intro;
		int friend;
		int favflag;
		int status;
		String status_text;

		String avatarfile;

		if (item == null) {
			avatarfile = StringUtil.parseNull(cur.getString(7)); // avatar
			nick = StringUtil.parseNull(cur.getString(5)); // nick
			sign = StringUtil.parseNull(cur.getString(6)); // signature
			num = cur.getString(1); // numbertype
			weiboid = cur.getString(8); // weiboid
			name = TableCollection.getContactName(nick, num, weiboid);

			gender = cur.getInt(9); // gender
			address = StringUtil.parseNull(cur.getString(10)); // address
			intro = StringUtil.parseNull(cur.getString(11)); // intro
			friend = StringUtil.parseNull(cur.getInt(12)); // flag1

			favflag = cur.getInt(15); // flag2
			status = cur.getInt(3); // online_status

			status_text = StringUtil.parseNull(cur.getString(4)); // status_text

			item = new HashMap<String, Object>();
			item.put("ContactFullName", name);
			item.put("FavoritesNumber", number);
			item.put("UserStatus", status);
			item.put("UserStatusText", status_text);
			item.put("UserNick", nick);
			item.put("UserSignature", sign);
			item.put("FavoritesId", lid);
			item.put("UserWeiboId", cur.getString(8));
			item.put("UserGender", gender);
			item.put("UserCity", address);
			item.put("UserNote", intro);
			item.put("UserRelation", friend);
			item.put("FavoritesFlag", favflag);
			item.put("ThreadCategory", 0);
			item.put("user_is_friend", isfriend);
			item.put("user_is_weiyou", isweiyou);
			item.put("UserRemark", remark);
			item.put("UserAvatarId", avatarfile);
			mItemMap.put(weiboid, item);

		} else {
			Long favoritesId = (Long) item.get("FavoritesId");
			name = (String) item.get("ContactFullName");

			status = (Integer) item.get("UserStatus");
			status_text = (String) item.get("UserStatusText");
			nick = StringUtil.parseNull(cur.getString(5));
			item.put("UserNick", nick);
			sign = (String) item.get("UserSignature");
			weiboid = (String) item.get("UserWeiboId");
			gender = (Integer) item.get("UserGender");
			favflag = (Integer) item.get("FavoritesFlag");
			avatarfile = (String) item.get("UserAvatarId");
			item.put("UserRemark", remark);
		}
		MyLog.d(TAG, "Bind Child View " + weiboid + "name " + name + " isweiyou " + isweiyou
				+ " isfriend " + isfriend + " remark" + remark +"remark.length " + remark.length());
		// Points the item at the row it now occupies, so getItemView can reach it while it stays
		// bound to this contact.
		item.put("View", rowView);
		rowView.setContentDescription(weiboid);
		ImageView image_icon = (ImageView) rowView.findViewById(R.id.image_icon);

		// Avatars are cached by weibo id and rebuilt when absent or recycled.
		Bitmap avatarSoftRef = mMemoryCache.get(weiboid);
		if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
			avatarSoftRef = BitmapUtil.getAvatarBitmap(avatarfile, mContext, gender, mAvatarWidth);
			mMemoryCache.put(weiboid, avatarSoftRef);
		}
		image_icon.setImageBitmap(avatarSoftRef);

		image_icon.setContentDescription(weiboid);
		image_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectedItem = mItemMap.get(v.getContentDescription().toString());
				openUserInfoView();
			}

		});

		// Bit 0x20 of FavoritesFlag marks that a download was already requested. A missing avatar
		// file therefore triggers one request per cached item; for example, flag 0x05 becomes 0x25
		// and is not requested again.
		if (!UIUtil.isAvatarBitmapExists(avatarfile)
				&& ((favflag & 0x20) != 0x20)) {
			MyLog.d(TAG, "avatarfile " + avatarfile + " "
					+ UIUtil.isAvatarBitmapExists(avatarfile));
			item.put("FavoritesFlag", favflag | 0x20);
			UIUtil.notifyBackgroundDownloadAvatar(mContext, weiboid, "50");
		}

		ImageView vicon = (ImageView) rowView.findViewById(R.id.image_v_icon);
		UIUtil.setNoneVipIcon(verified, verifiedtype, vicon);

		TextView tv_statusText;

		tv_statusText = (TextView) rowView.findViewById(R.id.tv_statustext);

		ImageView image_isOnline = (ImageView) rowView.findViewById(R.id.image_isonline);
		if (status > 0) {
			tv_statusText.setVisibility(View.VISIBLE);
			tv_statusText.setText(status_text);
		} else {
			tv_statusText.setVisibility(View.INVISIBLE);
			tv_statusText.setText(getResources().getString(R.string.status_offline));
		}
		if (status > 0 && mOnLine) {// 从灰色图片改到绿色
			image_isOnline.setVisibility(View.VISIBLE);
			image_isOnline.setBackgroundResource(R.drawable.image_isonline);
		} else {// 设置为灰色头像
			image_isOnline.setVisibility(View.INVISIBLE);
			image_isOnline.setBackgroundResource(R.drawable.image_notonline);
		}

		TextView tv_name;
		tv_name = (TextView) rowView.findViewById(R.id.tv_name);
		// Shows the remark when one is set, otherwise the contact name.
		if (StringUtil.isBlank(remark)){
			remark = name;
		}
		tv_name.setText(remark);

		TextView tv_signature;
		tv_signature = (TextView) rowView.findViewById(R.id.tv_signature);
		tv_signature.setVisibility(View.GONE);

		ImageView imageGoto;
		imageGoto = (ImageView) rowView.findViewById(R.id.image_goto);
		imageGoto.setVisibility(View.INVISIBLE);

		ImageView iv_weiyouIcon = (ImageView) rowView.findViewById(R.id.iv_weiyou_icon);

		MyLog.d(TAG, "name " + name + "  is_weiyou " + isweiyou);

		TextView tv_addStatus = (TextView) rowView.findViewById(R.id.tv_add_status);
		TextView bt_right = (TextView) rowView.findViewById(R.id.bt_right);
		iv_weiyouIcon.setVisibility(View.GONE);

		bt_right.setContentDescription(weiboid);
		// For a friend, the add button is hidden and the status label shown. Otherwise the button
		// carries the weibo id and starts addFavorites.
		if (isfriend) {
			bt_right.setVisibility(View.GONE);
			bt_right.setClickable(false);
			tv_addStatus.setVisibility(View.VISIBLE);

		} else {

			bt_right.setVisibility(View.VISIBLE);
			bt_right.setClickable(true);
			bt_right.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedWeiboId = (String) v.getContentDescription();
					addFavorites();
				}

			});
			tv_addStatus.setVisibility(View.INVISIBLE);
		}

	}

	private void addFavorites() {
		MyLog.d(TAG, "addFavorites");
		// Requests the add through a broadcast and shows the progress dialog. parseAddBuddyResult
		// removes the dialog when the result arrives.
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 75);
		intent.putExtra("UserWeiboId", selectedWeiboId);
		mContext.sendBroadcast(intent);
		showDialog(ADD_BUDDY_DIALOG);
		
	}

	public void parseAddBuddyResult(int code, boolean again) {
		// The dialog is removed only while showing. A code of 0 counts as success; either way the
		// data is refreshed.
		if (mIngDialog != null && mIngDialog.isShowing()) {
			removeDialog(ADD_BUDDY_DIALOG);
		}
		if (code != 0) {
			showToast(R.string.add_buddy_fails);
		} else {
			showToast(R.string.already_add_to_favs_list);
		}
		notifyAdapterDataChanged();
	}

	String getGroupName(int groupNum) {
		String groupNames;
		// Group 0 and group 2 get their own titles. Every other number, including 1, maps to the
		// search-result title.
		switch (groupNum) {
		case 0:
			groupNames = mContext.getString(R.string.favorites_view_relation_friends);
			break;

		case 2:
			groupNames = mContext.getString(R.string.favorites_view_relation_follows);
			break;
		default:
			groupNames = mContext.getString(R.string.favorites_view_search_result);
			break;
		}
		return groupNames;
	}

	public void showToast(int res) {
		// The single Toast is reused, so a new message replaces the shown text instead of queuing
		// another toast.
		mToast.setText(res);
		mToast.show();
	}

	public void showToast(String str) {
		mToast.setText(str);
		mToast.show();
	}

	/**
	 * 
	 * 无网络广播接收器
	 */
	public void networkFails(Intent intent) {
		// The network toast appears only when the multi-chat dialog was showing.
		if (mMultiChatCreateDialog != null && mMultiChatCreateDialog.isShowing()) {
			mMultiChatCreateDialog.dismiss();
			showToast(R.string.toast_network_fails);
		}
	}

	/**
	 * Flat adapter with two row layouts: a row with a letter header starts each run of contacts
	 * sharing a pinyin initial, and plain rows follow it. The index uses the pinyin column. The
	 * section string starts with a space, so section 0 is the space.
	 */
	public class FavoritesAlphabetAdapter extends ResourceCursorAdapter implements SectionIndexer {
		private int mPinYinColumn = 17;

		AlphabetIndexer mAlphaIndexer;

		private static final int VIEW_TYPE_GROUP_START = 0;
		private static final int VIEW_TYPE_GROUP_CONT = 1;
		private static final int VIEW_TYPE_COUNT = 2;

		public FavoritesAlphabetAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);

			mAlphaIndexer = new AlphabetIndexer(c, mPinYinColumn, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			// Position 0 always starts a group. For example, rows "LI" then "LIU" give the second
			// row GROUP_CONT, and "LIU" then "MA" give the next row GROUP_START.
			int viewType = VIEW_TYPE_GROUP_START;
			if (position != 0) {

				Cursor cursor = this.getCursor();
				cursor.moveToPosition(position);
				boolean isNewGroup = isNewGroup(cursor, position);
				if (!isNewGroup) {
					viewType = VIEW_TYPE_GROUP_CONT;
				}
			}

			return viewType;
		}

		/**
		 * Moves back one row to read the previous pinyin, then restores the position for the
		 * caller. If either string is empty, the row counts as a new group.
		 */
		private boolean isNewGroup(Cursor cursor, int position) {
			boolean ret = true;
			String pinyin = cursor.getString(mPinYinColumn);
			cursor.moveToPosition(position - 1);
			String prevPinyin = cursor.getString(mPinYinColumn);
			cursor.moveToPosition(position);

			if (pinyin.length() > 0 && prevPinyin.length() > 0) {
				ret = pinyin.charAt(0) != prevPinyin.charAt(0);
			} else {
				MyLog.d(TAG, "pinyin " + pinyin + " prev " + prevPinyin);
			}
			return ret;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			// Uses the same test as getItemViewType, so a new view matches the type the list will
			// recycle it under.
			int position = cursor.getPosition();
			int viewType = VIEW_TYPE_GROUP_START;
			if (position == 0) {
				viewType = VIEW_TYPE_GROUP_START;
			} else {
				boolean isNewGroup = isNewGroup(cursor, position);
				if (isNewGroup) {
					viewType = VIEW_TYPE_GROUP_START;
				} else {
					viewType = VIEW_TYPE_GROUP_CONT;
				}
			}

			View v;
			if (viewType == VIEW_TYPE_GROUP_START) {
				v = mInflater.inflate(R.layout.item_weibofavs_with_header, parent, false);
				TextView headerTV = (TextView) v.findViewById(R.id.tv_alphabet_header);
				// An empty listener still makes the header clickable, so a tap on the header is
				// handled there.
				headerTV.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
					}
				});
			} else {
				v = mInflater.inflate(R.layout.item_weibofavs, parent, false);
			}

			return v;
		}

		@Override
		public void changeCursor(Cursor cur) {
			// The indexer is repointed before super swaps and closes the old cursor.
			mAlphaIndexer.setCursor(cur);
			super.changeCursor(cur);
		}

		@Override
		public int getPositionForSection(int section) {
			return mAlphaIndexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return mAlphaIndexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			MyLog.d(TAG, "getSections " + mAlphaIndexer.getSections().length);
			return mAlphaIndexer.getSections();
		}

		@Override
		public void bindView(View rowView, Context context, Cursor cur) {

			// Rows whose column 16 equals 1 are not bound as contacts, but their letter header is
			// still set.
			if (cur.getLong(16) != 1) {
				bindFavoriteItem(rowView, context, cur);

			}

			TextView headerTV = (TextView) rowView.findViewById(R.id.tv_alphabet_header);
			if (headerTV != null) {
				String pinyin = cur.getString(mPinYinColumn);
				// The system-plugin label is shown in full. Other values show their first
				// character, and empty pinyin shows nothing.
				if (pinyin.trim().equals(getString(R.string.system_plugin)))
					headerTV.setText(pinyin);
				else
					headerTV.setText(pinyin.length() > 0 ? pinyin.substring(0, 1) : "");
			}

		}

	}

	/**
	 * Tree adapter whose group cursor supplies id, name, online count and total in columns 0 to 3.
	 * Each group's child rows come from a separate query made in getChildrenCursor.
	 */
	public class FavoritesListAdapter extends ResourceCursorTreeAdapter {

		public FavoritesListAdapter(Context context, Cursor cursor, int groupLayout,
				int childLayout) {
			super(context, cursor, groupLayout, childLayout);

		}

		@Override
		protected void bindChildView(View rowView, Context context, Cursor cur, boolean isLastChild) {
			bindFavoriteItem(rowView, context, cur);
		}

		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {

			String groupName = cursor.getString(1);
			int onlinecount;
			// When offline, the online count shows 0, so the header reads like " (0/10)" rather
			// than " (3/10)".
			if (mOnLine)
				onlinecount = cursor.getInt(2);
			else
				onlinecount = 0;
			int count = cursor.getInt(3);
			MyLog.d(TAG, "groups num " + cursor.getCount());
			TextView tv = (TextView) view.findViewById(R.id.tv_classheader);
			tv.setText(groupName);

			ImageView iv = (ImageView) view.findViewById(R.id.iv_group_indicator);
			iv.setImageResource(isExpanded ? R.drawable.cat_arrow2 : R.drawable.cat_arrow1);

			TextView tvNum = (TextView) view.findViewById(R.id.tv_num);
			tvNum.setText(" (" + onlinecount + "/" + count + ")");

		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			String groupid = groupCursor.getString(0);

			Cursor cur = null;
			// A null or "-1" group id is the search-result group, queried with the current
			// mLikepattern, which filterContent sets before installing the search cursor. Other
			// ids load that group's members.
			if (groupid == null || groupid.equals("-1")) {
				cur = WeiyouService.mTabCollection.getWeiboFavoritesList(mLikepattern.toString(),
						null);

			} else {
				cur = WeiyouService.mTabCollection.getWeiboFavoritesInOneGroup(groupid);
			}

			return cur;
		}

	}
	
	class SetupListViewTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The background step only posts to the UI thread, so the rebuild and refilter both
			// run on the main thread, where view changes are allowed.
			mContext.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					setupListView(mAlphabetMode);
					filterContent();
				}
				
			});
			return null;
		}
		
	}
}
