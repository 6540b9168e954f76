/*
 * Shows two switchable lists of chat groups: a hot/recommended list and a nearby list that loads
 * page by page, both inside a pull-to-refresh container. Data is requested by broadcasting
 * "weiyouUserLogInAndOut" intents with a numeric ActionType. Results come back through a receiver
 * registered for several actions, and public handlers such as getNearbyGroupsFinished,
 * getHotTopicGroupsFinished and changeAvatar requery or swap the cursors from
 * WeiyouService.mTabCollection. mItemMap, keyed by group id string, holds each row's fields and
 * its bound view. The adapters, click handlers and avatar loaders share it, while decoded avatars
 * live in an LRU bitmap cache under the same keys.
 */
package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.AvatarLoadManager;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.LruCache;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.component.PullDownView;
import com.weibo.messenger.view.favs.SearchGroupView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that also serves as the PullDownView's update handle, so a pull gesture calls onUpdate;
 * mIsShowPeriphery decides which of the two lists and adapters is live.
 */
@SuppressLint("ParserError")
public class GroupsView extends AbstractView implements PullDownView.UpdateHandle {
	private static final String TAG = "GroupsView";

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds LOADING_MORE_NEARBY_GROUPS and
	 * LOADING_DIALOG itself and hands any other id to the superclass.
	 */
	private static final int LOADING_MORE_NEARBY_GROUPS = 2;

	private static final int UPDATING_HOT_GROUPS = 3;
	public static final int LOADING_DIALOG = 4;


	/**
	 * Set to this activity in onCreate so inner classes and listeners can use it wherever a
	 * Context or the activity is needed.
	 */
	private GroupsView mContext = null;

	private SimpleDateFormat formatter = null;

	private ActionReceiver mRefreshRec = null;

	private RelativeLayout mSearchRL = null;

	protected Animation mFlyInAnimation = null;

	private GroupItemAdapter mAdapter = null;

	/**
	 * Per-row data keyed by group id as a decimal string (from the _id column), holding entries
	 * such as GroupTopic, GroupType, GroupId and View. composeGroupItemMap and
	 * GroupHotItemAdapter.bindView fill it; clicks, getItemView, changeAvatar and loadAvatar read
	 * it.
	 */
	private HashMap<String, HashMap<String, Object>> mItemMap = new HashMap<String, HashMap<String, Object>>();

	/**
	 * Target width handed to the bitmap decoder and AvatarLoadManager for every group avatar in
	 * both lists.
	 */
	private int mGroupAvatarWidth = 50;

	/**
	 * True unless the "OpenGroupView" preference is set, as read in onCreate.
	 */
	private boolean mAlphabetMode;

	/**
	 * Starts from the "IsOnLine" intent extra (default true); changeOnLine updates it and
	 * requeries when it flips.
	 */
	private boolean mOnLine;

	/**
	 * Search text for filterContent; an empty value means the unfiltered list.
	 */
	private String mFilterStr = "";

	private RelativeLayout mPeripheryHintRL;

	/**
	 * Page requested by getPeripheryGroupList; starts at 1, goes up by one for each load-more, and
	 * onUpdate resets it to 1.
	 */
	private int mPageIndex = 1;

	private LayoutInflater mInflater;

	private ProgressDialog mUpdatingNearbyGroupsDialog = null;

	private ProgressDialog mLoadingMoreNearbyGroupsDialog = null;

	private InputMethodManager mInputMM;

	/**
	 * Main-thread handler used for the delayed end of a pull refresh; getHotTopicGroupsFinished
	 * replaces it with one that also hides the guide banner.
	 */
	private Handler mHandler = new Handler();

	private ListView mListView;



	/**
	 * Footer row of the nearby list; it is visible only in nearby mode, and tapping it requests
	 * the next page.
	 */
	private RelativeLayout mMoreResultsRL = null;

	private String mMucID;

	protected boolean isFirstClick = true;

	/**
	 * false shows the hot list, true the nearby list; setupListView uses it to pick the cursor,
	 * adapter, title and footer visibility.
	 */
	public boolean mIsShowPeriphery = false;

	private ProgressDialog mUpdatingHotTopicGroupsDialog = null;

	private PullDownView mPullDownView;

	private SharedPreferences mPrefs;

	private RelativeLayout mIsShowPeripheryGroup;

	private TextView mShowHotTextView;

	private TextView mShowPeripheryTextView;

	/**
	 * Horizontal distance between the two tab labels, measured again on each tab tap and used as
	 * the indicator slide length.
	 */
	private float mAnimationLength;

	private ImageView mShowModePeripheryImage;

	private TranslateAnimation am2;

	private TranslateAnimation am1;

	private ImageView mShowModeHotImage;

	private Timer mTimer;

	private TimerTask mTimerTask;

	private SharedPreferences mUserInfo;

	private Button mGuideButton;

	private int mAvatarWidth;

	private SharedPreferences mRunnings;

	private GroupHotItemAdapter mHotAdapter = null;

	/**
	 * Built by onCreateDialog(LOADING_DIALOG); isLocateProgressDialogOn reports whether it is on
	 * screen.
	 */
	public ProgressDialog mLocateProgressDialog = null;

	private SharedPreferences mFirstLogins;

	/**
	 * Holds the last "latitude" and "longitude" as strings and the "grid_chat_id" long used to
	 * open the grid chat.
	 */
	private SharedPreferences mCoordinate;

	/**
	 * Its visibility doubles as the "page request pending" flag: load-more runs only while it is
	 * GONE, and getNearbyGroupsFinished sets it back to GONE.
	 */
	private ProgressBar mMoreProgressBar;

	private Toast mToast;

	/**
	 * Row last opened through an avatar click in either adapter.
	 */
	protected HashMap<String, Object> mSelectedItem;

	/**
	 * Callback shared by all AvatarLoadManager requests from this screen; it routes each loaded
	 * bitmap to loadAvatar.
	 */
	private GroupAvatarLoadFinish mGroupAvatarLoad = new GroupAvatarLoadFinish();

	private EditText setThreadTopicEditText;

	private EditText searchET;


	/**
	 * bitmap cache of group avatars
	 */
	protected LruCache<String, Bitmap> mMemoryCache;

	/**
	 * initialize memory cache
	 */
	@Override
	protected void initMemoryCache() {

		// Heap limit in kilobytes; the cache gets one eighth of it, e.g. a 64 MB heap gives 65536
		// KB and a cache of 8192 KB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {

				// Size is counted in KB to match the capacity units, e.g. a 50x50 ARGB_8888 bitmap
				// is 200 bytes per row * 50 rows = 10000 bytes, which integer-divides to 9.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}

			@Override
			protected void entryRemoved(boolean evicted, String key,
					Bitmap oldValue, Bitmap newValue) {
				// Only entries removed with the evicted flag set are recycled, and only once;
				// recycling frees the pixel memory, so no view may still draw that bitmap.
				if (evicted && oldValue != null && !oldValue.isRecycled()) {
					oldValue.recycle();
				}
			}
		};

	}




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initMemoryCache();

		MyLog.d(TAG, "on Create()!");
		mContext = this;
		// The pattern uses HH:mm under the 24-hour setting and "a hh:mm" otherwise; it formats the
		// pull-down view's last-updated label.
		formatter = new SimpleDateFormat(
				DateFormat.is24HourFormat(mContext) ? "\u6700\u540e\u66f4\u65b0\uff1a yyyy-MM-dd HH:mm"
						: "\u6700\u540e\u66f4\u65b0  yyyy-MM-dd ahh:mm");

		mRunnings = getSharedPreferences(
				"PerfRunningInfo", MODE_PRIVATE);
		mPrefs = getSharedPreferences(
				"PerfStatus", MODE_PRIVATE);
		mUserInfo = getSharedPreferences(
				"PerfUserInfo", MODE_PRIVATE);
		mFirstLogins = getSharedPreferences(
				"PerfFirstLogin", MODE_PRIVATE);
		mCoordinate = getSharedPreferences(
				"PerfCoordinate", MODE_PRIVATE);
		mInflater = this.getLayoutInflater();
		mOnLine = getIntent().getBooleanExtra("IsOnLine", true);
		mFlyInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.transparent_down_in);
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		MyLog.d(TAG, "FavoritesView - onCreate()!  mOnLine "
				+ mOnLine);

		mInputMM = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The stored preference is inverted here, so a missing key yields true.
		mAlphabetMode = !mPrefs.getBoolean(
				"OpenGroupView", false);
		mMucID = getIntent().getStringExtra("MucId");
		mAvatarWidth = getResources().getDimensionPixelSize(
				R.dimen.buddy_item_avatar_width);

		this.showGroupsView();
		// set up the listview
		this.setupListView();
		// Registering the receiver and sending both list requests run off the main thread; the
		// replies arrive later through the receiver.
		new CreateTask().execute();

	}

	/**
	 * Background starter with an empty onPostExecute, so nothing is shown here; the screen updates
	 * only when the result broadcasts are handled.
	 */
	class CreateTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			registerReceivers();
			getPeripheryGroupList();
			getHotTopicGroupList();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}

	}

	/**
	 * False both before the dialog is first built and after it is dismissed.
	 */
	public boolean isLocateProgressDialogOn() {
		return mLocateProgressDialog != null
				&& mLocateProgressDialog.isShowing();
	}

	/**
	 * Shows the loading dialog and asks for action 113; openPeriphery or geoMucGetFailed later
	 * remove that dialog.
	 */
	public void collectPeripheryInfo() {
		showDialog(LOADING_DIALOG);
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 113);
		mContext.sendBroadcast(intent);
	}

	public void openPeriphery() {
		// removeDialog drops the cached instance, so the next showDialog(LOADING_DIALOG) builds a
		// new ProgressDialog through onCreateDialog.
		removeDialog(LOADING_DIALOG);
		Intent mIntent = new Intent(mContext, MultiChatsGridBox.class);
		// Passes the stored grid chat id as a string; the stored default is 0, which becomes "0".
		mIntent.putExtra("phoneno",
				Long.toString(mCoordinate.getLong("grid_chat_id", 0)));
		mIntent.putExtra("name", getString(R.string.grid_chat));
		mContext.startActivity(mIntent);
	}

	public void geoMucGetFailed() {
		removeDialog(LOADING_DIALOG);
		showToast(R.string.get_periphery_fails);
	}

	/**
	 * Action 133 asks for one page of nearby groups; the page is whatever mPageIndex holds when
	 * this is called.
	 */
	public void getPeripheryGroupList() {
		MyLog.d(TAG, "getPeripheryGroupList page " + mPageIndex);
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 133);
		intent.putExtra("Page", mPageIndex);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Action 146 requests the hot list; no page index is sent.
	 */
	public void getHotTopicGroupList() {
		MyLog.d(TAG, "getHotTopicGroupList ");
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 146);
		mContext.sendBroadcast(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Broadcasts action 111, then requeries both cursors so rows changed while the screen was
		// paused are shown again.
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 111);
		sendBroadcast(intent);

		this.notifyAdapterDataChanged();

		super.onResume();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Teardown order: evict and recycle the cached avatars, close both cursors and drop the
		// adapters, then unregister the receiver.
		MyLog.d(TAG, "GroupsView - OnDestroy()!");
		recyleAllBitmaps();
		closeCursor();
		unregisterReceivers();
		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * recycle group list bitmaps from cache
	 */
	private void recyleAllBitmaps() {

		// evictAll removes every entry as an eviction, so the cache's entryRemoved recycles each
		// bitmap.
		if (mMemoryCache != null && mMemoryCache.size() > 0) {
			mMemoryCache.evictAll();
		}

	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Each call builds a new ProgressDialog and keeps it in a field so other methods can test
		// or cancel it; the locate dialog can be cancelled with back.
		Dialog dialog = null;
		switch (id) {
		case LOADING_MORE_NEARBY_GROUPS:
			mLoadingMoreNearbyGroupsDialog = new ProgressDialog(mContext);
			mLoadingMoreNearbyGroupsDialog
					.setMessage(mContext
							.getText(R.string.loading_more_nearby_groups));

			dialog = mLoadingMoreNearbyGroupsDialog;
			break;
		case LOADING_DIALOG:

			mLocateProgressDialog = new ProgressDialog(mContext);
			mLocateProgressDialog.setMessage(mContext
					.getString(R.string.loading));
			mLocateProgressDialog.setCancelable(true);
			dialog = mLocateProgressDialog;

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	private void closeCursor() {
		// Close the cursor if it is not closed
		if (mAdapter != null && mAdapter.getCursor() != null) {
			if (!mAdapter.getCursor().isClosed()) {
				mAdapter.getCursor().close();
			}
			// Nulling the adapter makes notifyAdapterDataChanged and refreshCursor skip it, so
			// nothing touches the closed cursor later.
			mAdapter = null;
		}
		if (mHotAdapter != null && mHotAdapter.getCursor() != null) {
			if (!mHotAdapter.getCursor().isClosed()) {
				mHotAdapter.getCursor().close();
			}
			mHotAdapter = null;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void showGroupsView() {
		// Sets the layout and caches its child views, and builds the detached header, hint and
		// footer rows used later by setupListView.
		setContentView(R.layout.list_groups);
		mSearchRL = (RelativeLayout) mInflater
				.inflate(R.layout.search_bar, null);
		searchET = (EditText) mSearchRL.findViewById(R.id.et_search);
		mGuideButton = (Button) findViewById(R.id.iv_guide);

		searchET.setHint(R.string.search_group_subject);
		mPeripheryHintRL = (RelativeLayout) mInflater.inflate(
				R.layout.periphery_hint, null);

		ImageView mCreateGroupButton = (ImageView) this
				.findViewById(R.id.bt_left);
		// The left title button opens the create-group screen and the right one opens group
		// search.
		mCreateGroupButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent mIntent = new Intent(mContext, CreateTopicGroupView.class);
				mContext.startActivity(mIntent);
			}
		});

		ImageView mSearchGroupButton = (ImageView) this
				.findViewById(R.id.bt_right);

		mSearchGroupButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent mIntent = new Intent(mContext,
						SearchGroupView.class);
				mContext.startActivity(mIntent);
			}
		});

		mMoreResultsRL = (RelativeLayout) mInflater.inflate(
				R.layout.rl_more_group, null);
		mMoreProgressBar = (ProgressBar) mMoreResultsRL
				.findViewById(R.id.more_progress_bar);

		mIsShowPeripheryGroup = (RelativeLayout) findViewById(R.id.rg_periphery);
		mShowHotTextView = (TextView) findViewById(R.id.rb_hot_topic);

		mShowPeripheryTextView = (TextView) findViewById(R.id.rb_periphery);

		mShowModeHotImage = (ImageView) findViewById(R.id.image_show_hot);
		mShowModePeripheryImage = (ImageView) findViewById(R.id.image_show_periphery);
		// The nearby indicator starts hidden because the screen opens on the hot tab.
		mShowModePeripheryImage.setVisibility(View.INVISIBLE);

		am2 = new TranslateAnimation(0, mAnimationLength, 0, 0);

		am2.setFillAfter(true);
		am2.setRepeatCount(0);
		am2.setDuration(500);
		mShowHotTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHot();
			}
		});

		mShowPeripheryTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showPeriphery();
			}
		});
		mMoreResultsRL.setVisibility(mIsShowPeriphery ? View.VISIBLE
				: View.GONE);
			// A tap starts the next page only while the progress bar is GONE, so a second tap
			// during a pending request does nothing; e.g. page 1 becomes 2 and that page is
			// requested.
			mMoreResultsRL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mMoreProgressBar.getVisibility() == View.GONE) {
						// 设置进度条可见
						mMoreProgressBar.setVisibility(View.VISIBLE);
						// 请求下一页数据
						mPageIndex++;
						getPeripheryGroupList();
					}
				}
			});
	}

	public void showHot() {
		int[] location_to = new int[2];
		int[] location_from = new int[2];
		mShowHotTextView.getLocationInWindow(location_from);
		mShowPeripheryTextView.getLocationInWindow(location_to);
		// Indicator slide distance = hot label x minus nearby label x, e.g. labels at x=0 and
		// x=240 give -240.
		mAnimationLength = location_from[0] - location_to[0];
		// The pull-down hint banner is shown while the stored GuideCount is at most 10 and more
		// than 20 s have passed since it last showed; e.g. count 10 and 30 s elapsed shows it and
		// stores 11, which stops further showings.
		int guideCount = mUserInfo.getInt("GuideCount", 1);
		Long guideTime = mUserInfo.getLong("GuideTime", 0);
		Long currentTime = System.currentTimeMillis();
		Long intervalTime = currentTime - guideTime;
		MyLog.d(TAG, "guideCount:" + guideCount + "intervalTime" + intervalTime);
		if (guideCount <= 10 && intervalTime > 20000) {
			mGuideButton
					.setBackgroundResource(R.drawable.pull_down_bg_default);
			mGuideButton.setText(R.string.guide_pull_down_default);
			mGuideButton.setTextColor(0xff7c6e5f);
			mGuideButton.setVisibility(View.VISIBLE);
			mGuideButton.startAnimation(mFlyInAnimation);

			mUserInfo.edit()
					.putInt("GuideCount", ++guideCount).commit();
			mUserInfo.edit().putLong("GuideTime", currentTime)
					.commit();
		} else {
			mGuideButton.setVisibility(View.GONE);
		}
		// Switches only when coming from the nearby tab, so tapping the already active hot tab
		// leaves the list alone.
		if (mIsShowPeriphery) {
			mShowModePeripheryImage.setVisibility(View.INVISIBLE);
			mShowModeHotImage.setVisibility(View.INVISIBLE);
			mShowModeHotImage.clearAnimation();
			// Slides the indicator image from 5 px to the measured distance over
			// UIUtil.ANIMATION_SPEED and keeps it at the end position.
			am2 = new TranslateAnimation(5.0f, mAnimationLength, 0, 0);
			am2.setFillAfter(true);
			am2.setRepeatCount(0);
			am2.setDuration(UIUtil.ANIMATION_SPEED);
			mShowModePeripheryImage.setAnimation(am2);
			am2.start();
			mShowModePeripheryImage.setVisibility(View.INVISIBLE);
			mIsShowPeriphery = false;
			// Rebuilds the list for hot mode with a fresh hot cursor and adapter.
			this.setupListView();
		}
	}

	/**
	 * Always hides the guide banner, then switches to the nearby list only if the hot list is
	 * showing.
	 */
	public void showPeriphery() {
		int[] location_to = new int[2];
		int[] location_from = new int[2];
		mShowHotTextView.getLocationInWindow(location_from);
		mShowPeripheryTextView.getLocationInWindow(location_to);
		mAnimationLength = location_from[0] - location_to[0];
		mGuideButton.setVisibility(View.GONE);
		if (!mIsShowPeriphery) {
			mShowModePeripheryImage.setVisibility(View.VISIBLE);
			mShowModeHotImage.setVisibility(View.INVISIBLE);
			mShowModePeripheryImage.clearAnimation();
			// The mirror of the slide in showHot: it runs from -5 px to the negated distance.
			am1 = new TranslateAnimation(-5.0f, 0 - mAnimationLength, 0, 0);
			am1.setFillAfter(true);
			am1.setRepeatCount(0);
			am1.setDuration(UIUtil.ANIMATION_SPEED);
			mShowModeHotImage.setAnimation(am1);
			am1.start();
			mShowModePeripheryImage.setVisibility(View.INVISIBLE);
			mIsShowPeriphery = true;
			mShowModeHotImage.setVisibility(View.GONE);
			this.setupListView();
		}
	}

	private void setupListView() {

		// Nothing is built when UIUtil reports the service stopped, leaving the previous list in
		// place.
		if (UIUtil.serviceStopped(mContext))
			return;

		mPullDownView = null;
		mPullDownView = (PullDownView) findViewById(R.id.pd_blog_list);

		if (!mIsShowPeriphery) {
			mPullDownView.setTitleText(this
					.getString(R.string.updating_hotgroups_info));
		} else {
			mPullDownView.setTitleText(this
					.getString(R.string.updating_neargroups_info));
		}

		// Every call drops the old ListView from the pull-down container and inflates a new one,
		// so a tab switch starts with a fresh list, adapter and listeners.
		if (mListView != null) {
			mPullDownView.removeView(mListView);
			mListView = null;
		}
		mListView = (ListView) mInflater.inflate(R.layout.listview_favs, null);

		// A freshly inflated list has no footers yet, so the more-results row is attached here.
		if (mListView.getFooterViewsCount() == 0) {
			mListView.addFooterView(mMoreResultsRL);
		}

		// When the activity runs inside a parent activity, a blank footer from the bottom-tab
		// layout is appended so the last rows can scroll clear of the parent's bottom area.
		if (getParent() != null) {
			LinearLayout bottomDummy = (LinearLayout) mInflater.inflate(
					R.layout.bottom_tab_list_invisible, null);
			mListView.addFooterView(bottomDummy);
			mListView.setFooterDividersEnabled(false);
		}

		mMoreResultsRL.setVisibility(mIsShowPeriphery ? View.VISIBLE
				: View.GONE);

		mListView.setOnCreateContextMenuListener(this);
		mListView.setCacheColorHint(0);
		mListView.setSaveEnabled(false);

		mPullDownView.setUpdateHandle(this);
		// The last-updated label starts at the moment the list is built.
		mPullDownView.setUpdateDate(formatter.format(Long
				.valueOf(System.currentTimeMillis())));
		mPullDownView.addView(mListView);

		if (mIsShowPeriphery) {
			// Nearby mode: GroupItemAdapter picks one of three row layouts by position and the
			// row's type column.
			Cursor cur = WeiyouService.mTabCollection.getGroupList();
			mAdapter = new GroupItemAdapter(mContext, R.layout.item_groups_lbs,
					cur);
			mListView.setAdapter(mAdapter);
			mListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View view,
								int position, long arg3) {
							// Bind methods store each row's group id as its content description;
							// that id is the key into mItemMap for the row's data.
							if (view.getContentDescription() != null) {

								String topic = view.getContentDescription()
										.toString();
								MyLog.d(TAG, "list click groupid "
										+ view.getContentDescription()
												.toString());

								showGroupInfoView(mItemMap.get(view
										.getContentDescription().toString()));
							}
						}
					});
			mListView.setFastScrollEnabled(true);
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					if (scrollState == SCROLL_STATE_IDLE) {
						// Auto load-more: when scrolling stops with the last item (footers
						// included) in view and no request is pending, the next page is requested,
						// the same as tapping the footer.
						if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
							// 设置进度条可见
							if (mMoreProgressBar.getVisibility() == View.GONE) {
								mMoreProgressBar.setVisibility(View.VISIBLE);
								// 请求下一页数据
								mPageIndex++;
								getPeripheryGroupList();
							}
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

				}
			});
		} else {
			// Hot mode: one row layout, and a row click goes to showHotGroupInfoView instead.
			Cursor cur = WeiyouService.mTabCollection.getHotTopicList();
			MyLog.d(TAG, "expand count " + cur.getCount());
			mHotAdapter = new GroupHotItemAdapter(mContext,
					R.layout.item_groups_hot, cur);
			mListView.setAdapter(mHotAdapter);
			mListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View view,
								int position, long arg3) {
							if (view.getContentDescription() != null) {

								String topic = view.getContentDescription()
										.toString();
								MyLog.d(TAG, "list click groupid "
										+ view.getContentDescription()
												.toString());

								showHotGroupInfoView(mItemMap.get(view
										.getContentDescription().toString()));
							}
						}
					});
		}

	}

	/**
	 * Opens a screen by GroupType. Type 0 goes to the settings screen if the user is already a
	 * member and to the introduction otherwise, with HotRemark 1. Type 1 opens the POI
	 * introduction. Type 2 opens the grid chat. Any other type does nothing.
	 */
	protected void showHotGroupInfoView(HashMap<String, Object> item) {

		int mType = (Integer) item.get("GroupType");
		switch (mType) {
		case 0: {

			Intent mIntent;
			if (WeiyouService.mTabCollection.poiTopicMultiChatsTable
					.isMeIn((String) item.get("GroupId"))) {
				mIntent = new Intent(mContext, TopicGroupSettingView.class);
			} else {
				mIntent = new Intent(mContext, TopicGroupIntroduceView.class);
			}
			mIntent.putExtra("MucId",
					(String) item.get("GroupId"));
			mIntent.putExtra("HotRemark",1);
			mContext.startActivity(mIntent);
			break;

		}
		case 1: {
			Intent mIntent = new Intent(mContext, POIIntroduceView.class);

			mIntent.putExtra("MucId",
					(String) item.get("GroupId"));

			startActivity(mIntent);
			break;

		}
		case 2: {

			// Coordinates are stored as strings; a zero latitude or longitude counts as no
			// location and shows a toast. A grid chat id of 0 means it must first be fetched by
			// collectPeripheryInfo; otherwise the grid chat opens directly.
			double latitude = StringUtil.parseNullToDouble(mCoordinate
					.getString("latitude", ""));
			double longitude = StringUtil.parseNullToDouble(mCoordinate
					.getString("longitude", ""));
			if (latitude != 0 && longitude != 0) {

				if (mCoordinate.getLong("grid_chat_id", 0) == 0) {
					collectPeripheryInfo();
				} else {
					openPeriphery();
				}
			} else {
				showToast(R.string.locate_fails);
			}
			break;
		}
		}
	}

	/**
	 * Same dispatch as showHotGroupInfoView, except that type 0 hands the group id to
	 * UIUtil.goIntoTopicPage.
	 */
	protected void showGroupInfoView(HashMap<String, Object> item) {

		int mType = (Integer) item.get("GroupType");
		switch (mType) {
		case 0: {
			UIUtil.goIntoTopicPage((String) item.get("GroupId"),mContext);
			break;

		}
		case 1: {
			Intent mIntent = new Intent(mContext, POIIntroduceView.class);

			mIntent.putExtra("MucId",
					(String) item.get("GroupId"));

			startActivity(mIntent);
			break;

		}
		case 2: {

			double latitude = StringUtil.parseNullToDouble(mCoordinate
					.getString("latitude", ""));
			double longitude = StringUtil.parseNullToDouble(mCoordinate
					.getString("longitude", ""));

			if (latitude != 0 && longitude != 0) {

				if (mCoordinate.getLong("grid_chat_id", 0) == 0) {
					collectPeripheryInfo();
				} else {
					openPeriphery();
				}
			} else {
				showToast(R.string.locate_fails);
			}
			break;
		}
		}
	}

	public void filterContent() {
		// Searches through mAdapter, the nearby adapter; the pattern is escaped for SQLite LIKE
		// before the query, and the result cursor replaces the adapter's current one.
		if (mFilterStr.length() == 0) {
			// 没有搜索内容时显示全部
			this.refreshCursor(false);
		} else {
			// 如果有代搜索的内容
			StringBuffer mLikepattern = StringUtil
					.needEscapeSqlite(mFilterStr);
			Cursor cur = WeiyouService.mTabCollection.getGroupsSearchResult(
					mLikepattern.toString(), true);
			searchET.requestFocus();
			mAdapter.changeCursor(cur);

		}
	}

	/**
	 * Swaps in a fresh cursor for whichever list is showing; with clear=true the cached rows are
	 * dropped so the bind methods rebuild them from the new cursor.
	 */
	private void refreshCursor(boolean clear) {

		if (clear) {
			mItemMap.clear();
		}
		if (mIsShowPeriphery && mAdapter != null

		) {
			Cursor cur = WeiyouService.mTabCollection.getGroupList();

			// CursorAdapter.changeCursor closes the previous cursor, so the old one needs no
			// separate close.
			mAdapter.changeCursor(cur);

		} else if (!mIsShowPeriphery && mHotAdapter != null) {
			Cursor cur = WeiyouService.mTabCollection.getHotTopicList();

			mHotAdapter.changeCursor(cur);
		}
	}

	private void registerReceivers() {
		// The receiver is created once, through factory code 148, and reused if this runs again.
		if (mRefreshRec == null)
			mRefreshRec = ReceiverFactory.create(148);
		// Listens for eight actions: view refresh, nearby groups, group info, location change,
		// custom image change, hot topic finish, grid fetch and tab change.
		IntentFilter intentFilter = new IntentFilter("weiyouActionGroupViewRefresh");

		intentFilter.addAction("weiyouActionGetNearbyGroups");
		intentFilter.addAction("weiyouActionGetQunInfo");
		intentFilter.addAction("weiyouActionRefreshLocation");
		intentFilter.addAction("weiyouChangeCustomImage");
		intentFilter
				.addAction("weiyouActionQunHotTopicInfoFinish");
		intentFilter.addAction("weiyouActionGridGet");
		intentFilter
		.addAction("weiyouActionGroupTabChange");
		registerReceiver(mRefreshRec, intentFilter);
	}

	private void unregisterReceivers() {

		// Nulling the receiver makes a second call a no-op and lets registerReceivers build a new
		// one.
		if (mRefreshRec != null) {
			unregisterReceiver(mRefreshRec);
			mRefreshRec = null;
		}

	}



	/**
	 * Binds the row at position 0. If the row has no cached entry, the whole cursor is read into
	 * mItemMap first; then the row's view and id are recorded and the topic and signature shown,
	 * with the member count hidden.
	 */
	public void bindGridGroupItem(View rl, Context context, Cursor cur) {
		int account = 0;
		String lid = String.valueOf(cur.getLong(cur.getColumnIndex("_id")));

		// 如果hash表中不存在或错误的时候重新去读取数据库
		if (mItemMap.get(lid) == null) {
			composeGroupItemMap(cur);
		}
		HashMap<String, Object> groupItem = mItemMap.get(lid);
		String topic = (String) groupItem.get("GroupTopic");
		String signature = (String) groupItem
				.get("GroupSignature");
		int type = (Integer) groupItem.get("GroupType");


		groupItem.put("View", rl);

		mItemMap.put(lid, groupItem);

		rl.setContentDescription(lid);
		MyLog.d(TAG, " topic " + topic + " id " + lid + " type "
				+ type + " membercount " + account);

		TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
		tv_name.setText(topic);

		TextView tv_count = (TextView) rl.findViewById(R.id.tv_count);
		tv_count.setVisibility(View.GONE);
		
		TextView tv_signature = (TextView) rl.findViewById(R.id.tv_signature);
		tv_signature.setText(signature);
	}

	/**
	 * Walks the whole cursor from the first row and creates or updates one entry per _id, reusing
	 * existing maps so a stored View survives, then moves back to the original position so the row
	 * being bound is unchanged. An empty cursor leaves the map as it was.
	 */
	private void composeGroupItemMap(Cursor cur) {
		int position = cur.getPosition();
		cur.moveToFirst();
		while (!cur.isAfterLast()) {

			long lid = cur.getLong(cur.getColumnIndex("_id"));
			HashMap<String, Object> groupItem = mItemMap.get(String
					.valueOf(lid));
			if (groupItem == null) {
				groupItem = new HashMap<String, Object>();

			}

			String topic = StringUtil.parseNull(cur.getString(cur
					.getColumnIndex("subject")));
			String signature = StringUtil.parseNull(cur.getString(cur
					.getColumnIndex("signature")));
			int type = cur.getInt(cur
					.getColumnIndex("type"));


			groupItem.put("GroupSignature", signature);
			groupItem.put("GroupTopic", topic);
			groupItem.put("GroupId", String.valueOf(lid));
			groupItem.put("GroupType", type);

			// The row with _id -100 keeps only the four basic fields. Other rows also read columns
			// 3, 4, 7, 9, 10 and 11 by index, so those indexes must match the column order of the
			// group list query.
			if (lid != -100L) {
				int member_count = cur.getInt(3);
				int max_member_count = cur.getInt(4);
				// Distance is stored as text already formatted by StringUtil.distanceFormat from
				// the raw integer column.
				String distance = StringUtil.distanceFormat(cur.getInt(11));
				String avatar_url = StringUtil.parseNull(cur.getString(7));
				String location = StringUtil.parseNull(cur.getString(10));
				int poi_group_id = cur.getInt(9);
				
				groupItem.put("GroupCount", member_count);
				groupItem.put("MaxGroupCount", max_member_count);
				groupItem.put("GroupDistance", distance);
				groupItem.put("GroupAvatarFile", avatar_url);
				groupItem.put("GroupLocation", location);
				groupItem.put("GroupPoiId", poi_group_id);
				

				MyLog.d(TAG, " location " + location + " distance " + distance
						+ " lid=" + lid );
			}
			mItemMap.put(String.valueOf(lid), groupItem);
			cur.moveToNext();
		}
		cur.moveToPosition(position);
	}

	/**
	 * Binds the row at position 1. The map is rebuilt when the entry is missing or lacks
	 * GroupCount, which is the case for entries written by the hot adapter or for the -100 row.
	 */
	public void bindPoiGroupItem(View rl, Context context, Cursor cur) {
		String lid = String.valueOf(cur.getLong(cur.getColumnIndex("_id")));

		// 如果hash表中不存在或错误的时候重新去读取数据库
		if (mItemMap.get(lid) == null || mItemMap.get(lid).get("GroupCount") == null) {
			composeGroupItemMap(cur);
		}
		HashMap<String, Object> groupItem = mItemMap.get(lid);
		int member_count = (Integer) groupItem.get("GroupCount");
		String topic = (String) groupItem.get("GroupTopic");
		String signature = (String) groupItem
				.get("GroupSignature");
		String distance = (String) groupItem
				.get("GroupDistance");
		String location = (String) groupItem.get("GroupLocation");

		MyLog.d(TAG, " location " + location + " distance " + distance
				+ " membercount " + member_count);
		groupItem.put("View", rl);

		mItemMap.put(lid, groupItem);

		rl.setContentDescription(lid);
		
		TextView tv_location = (TextView) rl.findViewById(R.id.tv_location);
		tv_location.setText(location);
		
		TextView tv_distance = (TextView) rl.findViewById(R.id.tv_distance);
		tv_distance.setText(distance);
		
		ImageView goto_image = (ImageView) rl.findViewById(R.id.image_goto);
		
	}


	/**
	 * Binds rows from position 2 on. It uses the same rebuild rule as the POI row, shows name,
	 * count and signature, loads the avatar from the cache or from disk, and asks the service for
	 * avatar data when needed.
	 */
	public void bindLbsGroupItem(View rl, Context context, Cursor cur) {
		String lid = String.valueOf(cur.getLong(cur.getColumnIndex("_id")));

		// 如果hash表中不存在或错误的时候重新去读取数据库
		if (mItemMap.get(lid) == null || mItemMap.get(lid).get("GroupCount") == null) {
			composeGroupItemMap(cur);
		}
		HashMap<String, Object> groupItem = mItemMap.get(lid);

		if (groupItem == null) {
			MyLog.e(TAG, "why item is null the lid=" + lid);
		} else {

			int member_count = (Integer) groupItem.get("GroupCount");
			int max_member_count = (Integer) groupItem
					.get("MaxGroupCount");
			String topic = (String) groupItem.get("GroupTopic");
			String signature = (String) groupItem
					.get("GroupSignature");
			String distance = (String) groupItem
					.get("GroupDistance");
			String location = (String) groupItem.get("GroupLocation");
			String avatar_url = (String) groupItem
					.get("GroupAvatarFile");
			int poi_group_id = (Integer) groupItem.get("GroupPoiId");
			int type = (Integer) groupItem.get("GroupType");

			groupItem.put("View", rl);

			mItemMap.put(lid, groupItem);

			rl.setContentDescription(lid);
			MyLog.d(TAG, " topic " + topic + " avatar_url " + avatar_url
					+ " id " + lid + " type " + type
					+ " membercount " + member_count);
			ImageView group_icon = (ImageView) rl.findViewById(R.id.image_icon);

			// Cache hit first; on a miss or a recycled bitmap the file for the URL is decoded at
			// mGroupAvatarWidth and stored under the group id.
			Bitmap avatarSoftRef = mMemoryCache.get(lid);

			String avatarfile = BitmapUtil.getImageFilePath(avatar_url);
			if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
				avatarSoftRef = BitmapUtil.getGroupAvatarBitmap(avatarfile,
						mGroupAvatarWidth, mContext);
				mMemoryCache.put(lid, avatarSoftRef);
			}
			MyLog.d(TAG, "group_icon null " + (group_icon == null)
					+ " ref null " + (avatarSoftRef == null));

			group_icon.setImageBitmap(avatarSoftRef);
			group_icon.setContentDescription(lid);
			// Tapping the avatar opens the same screen as tapping the row, looked up by the id
			// stored on the icon.
			group_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSelectedItem = mItemMap.get(v.getContentDescription()
							.toString());
					showGroupInfoView(mSelectedItem);
				}
			});

			// A blank URL asks the service for the group's info (action 134 with the group id); a
			// known URL whose file is not on disk asks for a download (action 131).
			if (StringUtil.isBlank(avatar_url)) {
				Intent intent = new Intent("weiyouUserLogInAndOut");
				intent.putExtra("ActionType", 134);
				intent.putExtra("MucId", lid);
				mContext.sendBroadcast(intent);
			} else if (!UIUtil.isAvatarBitmapExists(avatarfile)) {
				Intent intent = new Intent("weiyouUserLogInAndOut");
				intent.putExtra("ActionType", 131);
				intent.putExtra("image_url", avatar_url);
				mContext.sendBroadcast(intent);
				MyLog.d(TAG, "download group avatar ");
			}
			TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
			tv_name.setText(topic);

			TextView tv_count = (TextView) rl.findViewById(R.id.tv_count);
			// Member count shown as current/maximum, e.g. 12 and 50 give "12/50".
			tv_count.setText(String.valueOf(member_count) + "/"
					+ max_member_count);

			TextView tv_signature = (TextView) rl.findViewById(R.id.tv_signature);
			tv_signature.setText(signature);

			
			// poi_group_id links this group to a POI row; if that row's view is bound, its goto
			// arrow is made visible.
			HashMap<String, Object> item = mItemMap.get(String.valueOf(poi_group_id));
			if (item != null) {
				View poi_View = (View) item.get("View");
				if (poi_View != null) {
					ImageView goto_image = (ImageView) poi_View.findViewById(R.id.image_goto);
					if (goto_image != null) {
						goto_image.setVisibility(View.VISIBLE);
					}
				}
			} 
			

		}
	}

	/**
	 * Acts only on code 0 and a non-blank URL. A request tagged with view 1 and an int key is
	 * reloaded through AvatarLoadManager and ends in loadAvatar. Otherwise the first type 0 entry
	 * whose avatar URL matches gets its id put into the intent and its bitmap decoded by
	 * AvatarRefreshTask.
	 */
	public void changeAvatar(Intent intent) {
		int code = intent.getIntExtra("code", -1);

		if (code == 0) {
			String avatarurl = intent.getStringExtra("image_url");

			MyLog.d(TAG, "change Avatar Url " + avatarurl);
			if (StringUtil.isBlank(avatarurl)) {
				return;
			}
			Bundle requester = (Bundle) intent
					.getBundleExtra("image_download_requester");
			if (requester != null) {
				switch (requester.getInt("image_download_view", -1)) {
				case 1:
					int intKey = requester.getInt(
							"image_download_intkey", -1);
					if (intKey != -1) {
						AvatarLoadManager.AvatarLoadItem loadItem = new AvatarLoadManager.AvatarLoadItem(mContext,
								1, intKey);
						loadItem.setAvatarUrl(avatarurl)
								.setAvatarWidth(mGroupAvatarWidth)
								.setLoadFinishCb(mGroupAvatarLoad);
						AvatarLoadManager.getInstance().loadAvatar(loadItem);
						return;
					}
					break;
				}

			}

			if (mItemMap != null && mItemMap.size() > 0) {
				Iterator<String> itr = (Iterator<String>) mItemMap.keySet()
						.iterator();
				while (itr.hasNext()) {
					String lid = itr.next();

					String url = (String) mItemMap.get(lid).get(
							"GroupAvatarFile");
					int type = (Integer) mItemMap.get(lid).get(
							"GroupType");
					// Only the first matching entry is refreshed, since the method returns right
					// after starting the task.
					if (avatarurl.equals(url)
							&& type == 0) {
						MyLog.d(TAG, "url " + url + " lid " + lid + " avatar url " + url );
						intent.putExtra("GroupId", lid);
						new AvatarRefreshTask(intent, mContext).execute(avatarurl);
						return;
					}
				}
			}
		}
	}

	public void changeOnLine(Intent intent) {
		boolean isOnLine = intent.getBooleanExtra("IsOnLine", true);
		// Requeries only on an actual change of online state.
		if (isOnLine != mOnLine) {
			mOnLine = isOnLine;
			notifyAdapterDataChanged();
		}
	}

	public void notifyAdapterDataChanged() {
		MyLog.d(TAG, "NotifyDataAdapterChanged");
		if (mAdapter != null) {
			// requery reruns the cursor's query in place; the adapter's observer then rebinds the
			// visible rows.
			mAdapter.getCursor().requery();
		}
		if (mHotAdapter != null) {
			mHotAdapter.getCursor().requery();
		}
	}

	/**
	 * Returns a view only if it is still bound to gid. A list reuses row views and the bind
	 * methods overwrite their content description, so e.g. a view stored for "12" that now carries
	 * "30" yields null.
	 */
	private View getItemView(String gid) {
		HashMap<String, Object> item = mItemMap.get(gid);
		View view = null;
		if (item == null) {
			MyLog.w(TAG, "Cannot find related item!");
			return view;
		}
		view = (View) item.get("View");
		if (view == null) {
			MyLog.w(TAG, "Cannot find responding view");
			return view;
		}
		boolean visible = gid.equals(view.getContentDescription().toString());
		if (!visible) {
			MyLog.w(TAG, "Cannot find responding view, or view is invisible");
			view = null;
		}
		return view;
	}


	public void locationChanged(Intent intent) {
		double lat = intent.getDoubleExtra("latitude", 0);
		double lng = intent.getDoubleExtra("longitude", 0);
		// Fetches nearby groups again when either coordinate is nonzero, using the current page
		// index.
		if (lat != 0 || lng != 0) {
			this.getPeripheryGroupList();
		}
	}

	/**
	 * Cancels both nearby dialogs. On success while the nearby tab is showing, it clears mItemMap
	 * and requeries so rows are rebuilt from the new data; on failure it shows a toast. In both
	 * cases it hides the progress bar, which allows the next load-more, and ends the pull refresh.
	 */
	public void getNearbyGroupsFinished(Intent intent) {
		if (mUpdatingNearbyGroupsDialog != null
				&& mUpdatingNearbyGroupsDialog.isShowing()) {
			mUpdatingNearbyGroupsDialog.cancel();
		}
		if (mLoadingMoreNearbyGroupsDialog != null
				&& mLoadingMoreNearbyGroupsDialog.isShowing()) {
			mLoadingMoreNearbyGroupsDialog.cancel();
		}
		int code = intent.getIntExtra("code", -1);
		if (code == 0) {
			if (mIsShowPeriphery) {
				mItemMap.clear();
				this.notifyAdapterDataChanged();
			}
		} else {
			this.showToast(R.string.get_nearby_groups_failed);
		}

		mMoreProgressBar.setVisibility(View.GONE);
		this.closeRefreshUpdate();
	}

	/**
	 * On success in hot mode, requeries the hot cursor and shows a result banner with the count;
	 * on failure in hot mode, shows a failure banner. A visible banner is hidden 3 s later, and
	 * the pull refresh is ended in every case.
	 */
	@SuppressLint("HandlerLeak")
	public void getHotTopicGroupsFinished(Intent intent) {
		if (mUpdatingHotTopicGroupsDialog != null
				&& mUpdatingHotTopicGroupsDialog.isShowing()) {
			mUpdatingHotTopicGroupsDialog.cancel();
		}
		int code = intent.getIntExtra("code", -1);
		int count = intent.getIntExtra("Count", 0);
		if (code == 0) {
			if (!mIsShowPeriphery) {
				if (mHotAdapter != null) {
					mHotAdapter.getCursor().requery();
				}

				String msg = String.format(mContext
						.getString(R.string.guide_pull_down_result, count));
				mGuideButton
						.setBackgroundResource(R.drawable.pull_down_bg_result);
				mGuideButton.setText(msg);
				mGuideButton.setTextColor(0xffffffff);
				mGuideButton.setVisibility(View.VISIBLE);
				mGuideButton.startAnimation(mFlyInAnimation);
				// Selects the row at count-1, e.g. Count 5 selects position 4; a count of 0 or 1
				// leaves the scroll position alone.
				if (count > 1) {
					mListView.setSelection(count - 1);
				}
			}
		} else {
			if (!mIsShowPeriphery) {
				mGuideButton
						.setBackgroundResource(R.drawable.pull_down_bg_fail);
				mGuideButton.setText(R.string.guide_pull_down_fail);
				mGuideButton.setTextColor(0xffffffff);
				mGuideButton.setVisibility(View.VISIBLE);
				mGuideButton.startAnimation(mFlyInAnimation);
			}
		}
		if (mGuideButton.getVisibility() == View.VISIBLE) {
			mTimer = new Timer();
			// The timer runs on its own thread, so it only posts message 0 to this Handler, which
			// hides the banner on the thread that created it. closeRefreshUpdate below already
			// uses this new handler.
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0:
						mGuideButton.setVisibility(View.GONE);
						break;
					default:
						break;
					}
				};
			};
			mTimerTask = new TimerTask() {

				@Override
				public void run() {
					mHandler.sendEmptyMessage(0);
				}
			};
			mTimer.schedule(mTimerTask, 3000);
		}
		this.closeRefreshUpdate();
	}

	@Override
	public void onUpdate() {
		MyLog.d(TAG, "pullDownUpdate");

		mPageIndex = 1;
		if (mIsShowPeriphery) {
			this.getPeripheryGroupList();
			Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 111);
			intent.putExtra("force", true);
			sendBroadcast(intent);
		} else {
			this.showDialog(UPDATING_HOT_GROUPS);
			this.getHotTopicGroupList();
		}
	}

	public void closeRefreshUpdate() {
		MyLog.d(TAG, "closeRefreshUpdate");

		// Ends the refresh 100 ms later and stamps the label with the time it actually ends.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullDownView.endUpdate(formatter.format(Long
						.valueOf(System.currentTimeMillis())));
			}
		}, 100);
	}

	/**
	 * One shared Toast is reused, so rapid messages replace its text instead of queuing separate
	 * toasts.
	 */
	public void showToast(int res) {
		mToast.setText(res);
		mToast.show();
	}

	public void showToast(String str) {
		mToast.setText(str);
		mToast.show();
	}

	/**
	 * Called through GroupAvatarLoadFinish; it caches the bitmap under the key's string and, if
	 * the row's view is stored, sets its icon directly.
	 */
	private void loadAvatar(int key, Bitmap avatar) {
		HashMap<String, Object> groupHotItem = mItemMap.get(String
				.valueOf(key));
		mMemoryCache.put(String.valueOf(key), avatar);
		if (groupHotItem != null) {
			View view = (View) groupHotItem.get("View");
			if (view != null) {
				ImageView iv_avatar = (ImageView) view.findViewById(R.id.image_icon);
				iv_avatar.setImageBitmap(avatar);
			}
		}
	}

	/**
	 * Adapter from AvatarLoadManager's finish callback to loadAvatar; the key is the int group id
	 * given when the load item was built.
	 */
	public class GroupAvatarLoadFinish implements AvatarLoadManager.AvatarLoadFinish {

		@Override
		public void onAvatarAvailable(int key, Bitmap avatar) {
			loadAvatar(key, avatar);
		}

	}

	/**
	 * Decodes a changed avatar in the background and swaps it into its row. The group id is taken
	 * from the intent's "GroupId" extra when the task is built.
	 */
	class AvatarRefreshTask extends AsyncTask<String, Void, Bitmap> {
		private String mKey;

		public AvatarRefreshTask(Intent intent, Activity context) {

			mKey = intent.getStringExtra("GroupId");
			MyLog.d(TAG, "Init mKey " + mKey);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String avatarfile = BitmapUtil.getImageFilePath(params[0]);
			MyLog.d(TAG, "change avatarfile " + avatarfile);
			Bitmap drawable = BitmapUtil.getGroupAvatarBitmap(
					avatarfile, mGroupAvatarWidth, mContext);

			HashMap<String, Object> item = mItemMap.get(mKey);
			if (item != null) {
				// Records the avatar URL on the row entry under "UserAvatarId".
				item.put("UserAvatarId", params[0]);
			}

			return drawable;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null decode changes nothing; otherwise the bitmap is cached, and the icon is
			// updated only when getItemView confirms the view still shows this group.
			if (result != null) {
				mMemoryCache.put(mKey, result);
				View view = getItemView(mKey);
				if (view != null) {
					ImageView imageIcon = (ImageView) view
							.findViewById(R.id.image_icon);
					imageIcon.setImageBitmap(result);
				}

				MyLog.d(TAG, "onPostExecute() - mKey " + mKey
								+ " Change Avatar view isNull " + (view == null));

				super.onPostExecute(result);
			}
		}

	}


	public class GroupHotItemAdapter extends ResourceCursorAdapter {

		public GroupHotItemAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		@Override
		@SuppressLint( {"NewApi", "NewApi", "ParserError"})
		public void bindView(View view, Context context, Cursor cur) {
			int groupid = cur.getInt(cur.getColumnIndex("_id"));
			HashMap map = mItemMap.get(String
					.valueOf(groupid));

			int reason_type = cur.getInt(cur
					.getColumnIndex("reason_type"));
			String topic = StringUtil.parseNull(cur.getString(cur
					.getColumnIndex("subject")));
			String avatar_url = StringUtil.parseNull(cur.getString(cur
					.getColumnIndex("avatarurl")));
			String signature = StringUtil.parseNull(cur.getString(cur
					.getColumnIndex("signature")));

			String reason = StringUtil.parseNull(cur.getString(cur
					.getColumnIndex("reason")));
			int type = cur.getInt(cur
					.getColumnIndex("type"));

			HashMap<String, Object> groupHotItem = new HashMap<String, Object>();

			groupHotItem.put("Subject", topic);
			groupHotItem.put("GroupAvatarFile", avatar_url);
			groupHotItem.put("Description", signature);
			groupHotItem.put("hotReason", reason);
			groupHotItem.put("GroupType", type);
			groupHotItem.put("GroupReasonType", reason_type);
			mItemMap.put(String.valueOf(groupid),
					groupHotItem);

			int type1 = (Integer) groupHotItem
					.get("GroupType");
			int reasonType = (Integer) groupHotItem
					.get("GroupReasonType");
			String subject = (String) groupHotItem.get("Subject");
			String description = (String) groupHotItem.get("Description");
			String hotReason = (String) groupHotItem.get("hotReason");
			String avatarFile = (String) groupHotItem
					.get("GroupAvatarFile");

			groupHotItem.put("GroupId", String.valueOf(groupid));
			groupHotItem.put("View", view);
			mItemMap.put(String.valueOf(groupid),
					groupHotItem);
			view.setContentDescription(String.valueOf(groupid));

			TextView tv_topic = (TextView) view.findViewById(R.id.tv_name);
			tv_topic.setText(subject);

			TextView tv_signature = (TextView) view.findViewById(R.id.tv_signature);
			tv_signature.setText(description);

			TextView tv_reason = (TextView) view.findViewById(R.id.tv_reason);
			tv_reason.setText(hotReason);
			ImageView iv_avatar = (ImageView) view.findViewById(R.id.image_icon);
			
			ImageView iv_reason = (ImageView) view
					.findViewById(R.id.image_hot);
			// On a cache miss a placeholder is shown at once and AvatarLoadManager is asked for
			// the real image; the result reaches loadAvatar under this group id.
			Bitmap avatarSoftRef = mMemoryCache.get(String
					.valueOf(groupid));
			if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
				avatarSoftRef = BitmapUtil.loadBitmapFromResource(
						getResources(), R.drawable.group_type_loading);
				AvatarLoadManager.AvatarLoadItem loadItem = new AvatarLoadManager.AvatarLoadItem(
						context, 1, groupid);
				loadItem.setAvatarUrl(avatarFile)
						.setAvatarWidth(mGroupAvatarWidth)
						.setLoadFinishCb(mGroupAvatarLoad);
				AvatarLoadManager.getInstance().loadAvatar(loadItem);
			}

			iv_avatar.setImageBitmap(avatarSoftRef);

			iv_avatar.setContentDescription(String.valueOf(groupid));
			iv_avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSelectedItem = mItemMap.get(v
							.getContentDescription().toString());
					showHotGroupInfoView(mSelectedItem);
				}
			});
			// reason_type selects the badge image and reason text color; types 5 and 8 look the
			// same, and any value outside 1 to 8 uses the type 1 look.
			if (reason_type == 1) {
				iv_reason.setImageResource(R.drawable.recommend_group_new);
				tv_reason.setTextColor(0xff38cfba);

			} else if (reason_type == 2) {
				iv_reason.setImageResource(R.drawable.recommend_group_hot);
				tv_reason.setTextColor(0xfff66464);

			} else if (reason_type == 3) {
				iv_reason.setImageResource(R.drawable.recommend_group_editor);
				tv_reason.setTextColor(0xff5c452b);

			} else if (reason_type == 4) {
				iv_reason.setImageResource(R.drawable.recommend_group_nearby);
				tv_reason.setTextColor(0xfffab55a);

			} else if (reason_type == 5) {
				iv_reason.setImageResource(R.drawable.recommend_group_info);
				tv_reason.setTextColor(0xffac732f);
			} else if (reason_type == 6) {
				iv_reason.setImageResource(R.drawable.recommend_group_friends);
				tv_reason.setTextColor(0xff42a2e6);
			} else if (reason_type == 7) {
				iv_reason.setImageResource(R.drawable.recommend_group_up);
				tv_reason.setTextColor(0x0ff54b7e);
			} else if (reason_type == 8) {
				iv_reason.setImageResource(R.drawable.recommend_group_info);
				tv_reason.setTextColor(0xffac732f);
			} else {
				iv_reason.setImageResource(R.drawable.recommend_group_new);
				tv_reason.setTextColor(0xff38cfba);
			}

		}

	}

	/**
	 * Nearby-list adapter with three row layouts: position 0 is the grid row, position 1 the POI
	 * row, and later rows use the cursor's type column, which must be 0, 1 or 2 to fit the three
	 * view types.
	 */
	@SuppressLint("ParserError")
	public class GroupItemAdapter extends ResourceCursorAdapter {

		private static final int VIEW_TYPE_COUNT = 3;

		private static final int VIEW_TYPE_GROUP_GRID = 2;
		private static final int VIEW_TYPE_GROUP_POI = 1;
		private static final int VIEW_TYPE_GROUP_LBS = 0;

		public GroupItemAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return VIEW_TYPE_GROUP_GRID;
			} else if (position == 1) {
				return VIEW_TYPE_GROUP_POI;
			} else {
				// lbs
				Cursor cursor = getCursor();
				// Moves the shared cursor, but newView and bindView ask about the position the
				// cursor already holds, so for them it stays on the same row.
				cursor.moveToPosition(position);
				return cursor.getInt(cursor.getColumnIndex("type"));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The row type decides the layout inflated: type 1 gets the POI layout, type 0 the LBS
			// layout, and any other type the grid layout.
			int position = cursor.getPosition();
			int nViewType = getItemViewType(position);
			View v;
			if (nViewType == VIEW_TYPE_GROUP_POI) {
				v = mInflater.inflate(R.layout.item_groups_poi, parent, false);
			} else if (nViewType == VIEW_TYPE_GROUP_LBS) {
				v = mInflater.inflate(R.layout.item_groups_lbs, parent, false);
			} else {
				// grid 
				v = mInflater.inflate(R.layout.item_groups_grid, parent, false);
			}
			return v;
		}

		@Override
		public void changeCursor(Cursor cur) {
			super.changeCursor(cur);
		}

		@Override
		public void bindView(View rl, Context context, Cursor cur) {
			int position = cur.getPosition();
			// Dispatches on the same type as newView, so each row is bound by the method written
			// for its layout.
			int grouptype = getItemViewType(position);
			if (grouptype == VIEW_TYPE_GROUP_POI) {
				bindPoiGroupItem(rl, context, cur);
			} else if (grouptype == VIEW_TYPE_GROUP_LBS) {
				bindLbsGroupItem(rl, context, cur);
			} else {
				bindGridGroupItem(rl, context, cur);
			}

		}

	}

}
