/*
 * Lists the user's phone-book contacts that have been matched against the messaging service, lets
 * the user filter them through a search bar, and offers per-row actions: add as favorite, follow,
 * or invite by SMS. Requests go out as "weiyouUserLogInAndOut" broadcasts carrying a numeric
 * ActionType, and replies arrive through one receiver registered for several actions; public
 * methods such as networkFail, parseAddBuddyResult and changeRelationShip then update dialogs,
 * toasts and the cursor. Row data is cached in mItemMap, keyed by phone number, and each row view
 * and button carries that number as its content description so click handlers can find the entry.
 * onCreate must build the views and adapter before setupListView runs.
 */
package com.weibo.messenger.view.favs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.AbstractView;
import com.weibo.messenger.view.ContactsMatchStartView;
import com.weibo.messenger.view.MobileUserInfoView;
import com.weibo.messenger.view.UserInfoView;
import com.weibo.messenger.view.component.MyMaxLengthTextWatcher;

import java.util.HashMap;

public class MobileFavsView extends AbstractView {
	/**
	 * Used as the width and height, in dp converted by UIUtil.getPixel, of the bounds of the close
	 * icon shown at the end of the search field.
	 */
	private static final float SEARCH_ICON_BIG_WIDTH = 43f;
	private static final float SEARCH_ICON_WIDTH = 26f;
	private static final String TAG = "MobileFavoritesView";
	private MobileFavsView mContext;
	private LayoutInflater mInflater;
	private TextView mNoneTipTextView;
	private LinearLayout mContentLL;
	private RelativeLayout mProgressRelativeLayout;
	private ListView mListView;
	private ContactsFavoritesItemAdapter mAdapter;
	/**
	 * Filled lazily by bindFavoriteItem, one entry per phone number. Click handlers read it back
	 * through the view's content description. refreshCursor(true) clears it, so the next bind
	 * rereads contact names and avatars from the cursor.
	 */
	private HashMap<String, HashMap<String, Object>> mItemMap = new HashMap<String, HashMap<String, Object>>();
	private Toast mToast;
	private ActionReceiver mRefreshRec = null;
	/**
	 * The row the last click or button targeted. addFavorites, changeRelation, openUserInfoView
	 * and the confirm dialog's OK button all read it, so it must be set before any of them runs.
	 */
	private HashMap<String, Object> mSelectedItem = null;
	private SharedPreferences mRunnings;
	private SharedPreferences mUserInfo;
	private boolean mOnLine = true;
	/**
	 * True when cached rows already exist at first setup; refreshFavoritesView then sends one
	 * update request (ActionType 99) and clears the flag.
	 */
	private boolean needUpdateContacts = false;
	/**
	 * Stays true until the first refreshFavoritesView, and makes setupListView request the full
	 * list.
	 */
	private boolean needUploadContacts = true;
	/**
	 * When true, onResume requeries the cursor. A row click clears it, and onActivityResult or the
	 * upload hint can set it again.
	 */
	private boolean updateAfterBack = true;
	public ProgressDialog uploadingDialog = null;
	public ProgressDialog mIngDialog = null;
	private static final int LOADING_DIALOG = 0;
	private static final int UPDATE_LOADING_DIALOG = 1;
	private static final int ADD_BUDDY_BY_MOBILE_DIALOG = 2;
	private static final int ADD_FAVS_CONFIRM_DIALOG = 3;
	private static final int ADD_BUDDY_DIALOG = 4;
	private static final int CHANGE_RELATION = 5;
	/**
	 * Request code for the user info screens; onActivityResult switches on the result code only.
	 */
	private static final int REQUEST_FOR_NOT_REFRESH = 0;
	private HashMap<String, Object> selectedItem;
	protected EditText setConfirmMessageEditText = null;
	protected String mConfirmMessage = null;
	private InputMethodManager mInputMM;
	private RelativeLayout mSearchRL = null;
	private EditText searchET = null;
	private String mFilterStr = "";
	private Drawable closeDraw;
	private StringBuffer mLikepattern;
	private AlertDialog setConfirmMessageDialog;

	/**
	 * When offline the spinner is always hidden. INVISIBLE rather than GONE keeps the layout
	 * space.
	 */
	public void setProgressBarShow(Boolean isShow) {
		if (!mOnLine)
			isShow = false;
		if (isShow) {
			mProgressRelativeLayout.setVisibility(View.VISIBLE);
		} else {
			mProgressRelativeLayout.setVisibility(View.INVISIBLE);
		}
	}

	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initMemoryCache();
		mContext = this;
		mRunnings = getSharedPreferences("PerfRunningInfo", 0);
		mUserInfo = getSharedPreferences("PerfUserInfo", 0);
		mInflater = getLayoutInflater();
		// Defaults to online when the starting intent has no "IsOnLine" extra.
		mOnLine = getIntent().getBooleanExtra("IsOnLine", true);
		// A single Toast is reused by both showToast overloads, so a new message replaces the
		// current text instead of queuing another toast.
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		mInputMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		MyLog.d(TAG, "MobileFavoritesView - onCreate()!  mOnLine " + mOnLine);
		registerReceivers();
		// Inflates mSearchRL and creates mAdapter. The next line and setupListView depend on both,
		// so this call must come first.
		showWholeView();
		searchET = (EditText) mSearchRL.findViewById(R.id.et_search);
		// One EditText kept for the confirm-message dialog, created here because onCreateDialog
		// only attaches it.
		setConfirmMessageEditText = new EditText(mContext);
		setConfirmMessageEditText.setSingleLine(true);
		setupListView();
	}

	@Override
	public void onBackPressed() {
		// When hosted inside a parent activity, back is handled by the parent so the whole
		// container closes.
		if (getParent() != null)
			getParent().onBackPressed();
		else
			super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();
		MyLog.d(TAG, "Favs - onStart() ");
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.d(TAG, "Favs - onResume() ");
		// Skipped after a child screen returns RESULT_OK, or after a row click with no result code
		// 14.
		if (updateAfterBack) {
			notifyAdapterDataChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case LOADING_DIALOG:
			// Overriding onSearchRequested stops the search key from opening search over the
			// progress dialog.
			uploadingDialog = new ProgressDialog(this) {
				@Override
				public boolean onSearchRequested() {
					// Prevent the search bar from being opened
					return false;
				}
			};
			uploadingDialog.setMessage(getText(R.string.fetch_mobile_favslist));
			uploadingDialog.setIndeterminate(true);
			uploadingDialog.setCancelable(true);
			dialog = uploadingDialog;
			break;
		case UPDATE_LOADING_DIALOG: {
			ProgressDialog d = new ProgressDialog(this) {
				@Override
				public boolean onSearchRequested() {
					// Prevent the search bar from being opened
					return false;
				}
			};
			d.setMessage(getText(R.string.update_mobile_favslist));
			d.setIndeterminate(true);
			d.setCancelable(true);
			dialog = d;
			break;
		}
		case ADD_BUDDY_BY_MOBILE_DIALOG: {
			ProgressDialog addbuddy_dialog = new ProgressDialog(mContext);
			addbuddy_dialog.setCancelable(true);
			addbuddy_dialog.setMessage(mContext.getText(R.string.adding_buddy));
			dialog = addbuddy_dialog;
			break;
		}
		case ADD_FAVS_CONFIRM_DIALOG:
			setConfirmMessageEditText.setText("");
			AlertDialog.Builder bulider = new AlertDialog.Builder(this);
			bulider.setNegativeButton(R.string.button_cancel, null)
					.setTitle(R.string.set_confirm_message)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								// OK re-sends the add-favorite request (ActionType 75) for
								// mSelectedItem, now with the typed text as confirm_message, then
								// shows the adding progress dialog.
								public void onClick(DialogInterface dialog,
										int which) {
									String txt = setConfirmMessageEditText
											.getEditableText().toString();
									mConfirmMessage = txt;
									MyLog.d(TAG, "confirm message "
											+ mConfirmMessage);
									Intent intent = new Intent(
											"weiyouUserLogInAndOut");
									intent.putExtra("ActionType", 75);
									intent.putExtra("UserWeiboId",
											(String) mSelectedItem.get("UserWeiboId"));
									intent.putExtra("confirm_message",
											mConfirmMessage);
									mContext.sendBroadcast(intent);
									showDialog(ADD_BUDDY_DIALOG);
								}
							}).setView(setConfirmMessageEditText);
			setConfirmMessageDialog = bulider.create();
			setConfirmMessageEditText
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								setConfirmMessageDialog
										.getWindow()
										.setSoftInputMode(
												WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						}
					});
			setConfirmMessageDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog = setConfirmMessageDialog;
			break;
		case ADD_BUDDY_DIALOG: {
			ProgressDialog addbuddy_dialog = new ProgressDialog(mContext);
			addbuddy_dialog.setMessage(mContext.getText(R.string.adding_buddy));
			// ADD_BUDDY_DIALOG and CHANGE_RELATION both write mIngDialog, so it holds whichever of
			// the two was created last. parseAddBuddyResult checks it before removing.
			mIngDialog = addbuddy_dialog;
			dialog = addbuddy_dialog;
			break;
		}
		case CHANGE_RELATION: {
			ProgressDialog change_relation = new ProgressDialog(mContext);
			change_relation.setMessage(mContext.getText(R.string.waitserver));
			mIngDialog = change_relation;
			dialog = change_relation;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Does nothing once the service is stopped. Clearing needUploadContacts here stops a later
	 * setupListView from fetching the full list again.
	 */
	public void refreshFavoritesView() {
		if (!UIUtil.serviceStopped(mContext)) {
			filterContent();
			needUploadContacts = false;
			if (needUpdateContacts)
				updateContactsFavsList();
		}
	}

	private void showWholeView() {
		setContentView(R.layout.mobile_contacts_book);
		mProgressRelativeLayout = (RelativeLayout) findViewById(R.id.spinner_layout);
		mContentLL = (LinearLayout) findViewById(R.id.ll_content);
		mNoneTipTextView = (TextView) findViewById(R.id.tv_none);
		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Closes any earlier adapter's cursor before a new adapter replaces it.
		closeCursor();
		// Full favorites list for the phone number stored in preferences; an empty string is
		// passed when none is stored.
		Cursor tempCursor = WeiyouService.mTabCollection
				.getMobileFavoritesList(mUserInfo.getString("user_phone_number",
						""));
		mAdapter = new ContactsFavoritesItemAdapter(mContext,
				R.layout.item_mobile_favorite, tempCursor);
		// Inflated without a parent; setupListView attaches it as the list header.
		mSearchRL = (RelativeLayout) mInflater.inflate(R.layout.search_bar,
				null);
	}

	private void setupListView() {
		if (UIUtil.serviceStopped(mContext))
			return;
		View rl_upload_hint = findViewById(R.id.rl_upload_hint);
		// No stored phone number, or user_addlist still 0, means contacts were never uploaded. The
		// list is replaced by a hint that opens ContactsMatchStartView, and updateAfterBack is set
		// so the cursor is requeried on return.
		if (TextUtils.isEmpty(mUserInfo.getString("user_phone_number", ""))
				|| mUserInfo.getInt("user_addlist", 0) == 0) {
			mContentLL.removeAllViews();
			rl_upload_hint.setVisibility(View.VISIBLE);
			rl_upload_hint.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent(mContext,
							ContactsMatchStartView.class);
					startActivity(myIntent);
					updateAfterBack = true;
				}
			});
		} else {
			// A fresh ListView is inflated each time, so the header check below always finds zero
			// headers and adds the search bar once per list.
			mListView = null;
			mListView = (ListView) mInflater.inflate(
					R.layout.listview_favs, null);
			mContentLL.removeAllViews();
			mContentLL.addView(mListView);
			// -1 is MATCH_PARENT.
			mListView.getLayoutParams().height = -1;
			if (mListView.getHeaderViewsCount() == 0) {
				MyLog.d(TAG, "Add SearchBox Header");
				// Added as not selectable, so taps on the search bar don't reach the item click
				// listener.
				mListView.addHeaderView(mSearchRL, null, false);
				mListView.setCacheColorHint(0);
				showSearchBox();
			}
			rl_upload_hint.setVisibility(View.GONE);
			if (needUploadContacts) {
				// If cached rows exist they stay visible and an update is sent later by
				// refreshFavoritesView. With zero rows the spinner shows while the full list
				// (ActionType 85) is fetched.
				needUpdateContacts = mAdapter.getCount() > 0 ? true : false;
				if (!needUpdateContacts)
					setProgressBarShow(true);
				MyLog.d(TAG, "show FETCH_FAVS_LIST_DIALOG");
				getContactsFavsList();
			}
			if (mAdapter.getCount() == 0) {
				mNoneTipTextView.setVisibility(View.VISIBLE);
			} else
				mNoneTipTextView.setVisibility(View.GONE);
			mListView.setAdapter(mAdapter);
			mListView.setFastScrollEnabled(true);
			mListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Views without a content description are ignored. Clearing
							// updateAfterBack keeps the list from being requeried when the user
							// info screen returns, unless it returns result code 14.
							if (view.getContentDescription() != null) {
								updateAfterBack = false;
								mSelectedItem = mItemMap.get(view
										.getContentDescription().toString());
								openUserInfoView();
							}
						}
					});
			mListView.setOnCreateContextMenuListener(this);
			mListView.setCacheColorHint(0);
			mListView.setSaveEnabled(false);
		}
	}

	protected void showSearchBox() {
		searchET.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				MyLog.d(TAG, "mSearchRL longclick");
				mSelectedItem = null;
				return false;
			}
		});
		closeDraw = mContext.getResources().getDrawable(R.drawable.close_btn);
		closeDraw.setBounds(0, 0,
				UIUtil.getPixel(SEARCH_ICON_BIG_WIDTH, mContext),
				UIUtil.getPixel(SEARCH_ICON_WIDTH, mContext));
		// Caps the search text; 30 is the limit, and 15 and 30 fill the two placeholders of the
		// limit message.
		searchET.addTextChangedListener(new MyMaxLengthTextWatcher(mContext,
				30, String
						.format(mContext
								.getString(R.string.max_length_limit_different),
								15,
								30)));
		searchET.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only toggles the keyboard when the field is not already the active input target.
				if (!mInputMM.isActive(searchET))
					mInputMM.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 2);
			}
		});
		searchET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Compared case-insensitively, so changing "ab" to "AB" does not run the query
				// again.
				if (!mFilterStr.equalsIgnoreCase(s.toString())
						&& s.toString() != null) {
					MyLog.d(TAG, "after changed " + s.toString());
					mFilterStr = s.toString();
					filterContent();
				}
				// The close icon appears only while the field has text.
				searchET.setCompoundDrawables(null, null,
						s.length() > 0 ? closeDraw : null, null);
			}
		});
	}

	private void getContactsFavsList() {
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 85);
		mContext.sendBroadcast(intent);
	}

	/**
	 * The flag is cleared before sending, so each refresh sends at most one update.
	 */
	private void updateContactsFavsList() {
		needUpdateContacts = false;
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 99);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Result 0 reloads with the current filter. On failure a toast appears only when there are no
	 * rows to show, so cached rows are kept without complaint.
	 */
	public void updateContactsFavsListResult(int result) {
		if (result == 0) {
			filterContent();
		} else {
			if (mAdapter == null || mAdapter.getCursor() == null
					|| mAdapter.getCursor().getCount() == 0)
				showToast(R.string.update_mobile_favs_failed);
		}
	}

	private void registerReceivers() {
		// One receiver from the factory serves all seven actions below; it is created lazily and
		// released in unregisterReceivers.
		if (mRefreshRec == null)
			mRefreshRec = ReceiverFactory
					.create(91);
		IntentFilter intentFilter = new IntentFilter(
				"weiyouActionContactsFavsRefresh");
		intentFilter.addAction("weiyouActionGetContactsFavsListFnish");
		intentFilter.addAction("weiyouActionNetworkFail");
		intentFilter.addAction("weiyouActionMobileUpdateResult");
		intentFilter.addAction("weiyouActionAddBuddyByMobile");
		intentFilter.addAction("weiyouActionAddBuddy");
		intentFilter.addAction("weiyouActionChangeRelation");
		registerReceiver(mRefreshRec, intentFilter);
	}

	/**
	 * Result 0 means already added: toast and requery. Result 2 shows "verification sent" for a
	 * service user, otherwise the confirm-message dialog. Any other value shows a failure toast.
	 */
	public void parseAddBuddyByMobileResult(int result, String aim,
			boolean isWeiyouUser) {
		removeDialog(ADD_BUDDY_BY_MOBILE_DIALOG);
		if (result == 0 || result == 2) {
			if (result == 2) {
				if (isWeiyouUser) {
					showToast(R.string.verification_sent);
				} else
					showDialog(ADD_FAVS_CONFIRM_DIALOG);
			} else {
				showToast(R.string.already_add_to_favs_list);
				notifyAdapterDataChanged();
			}
		} else
			showToast(R.string.add_buddy_fails);
	}

	/**
	 * Drops any pending update and hides the spinner. The toast appears only when the list is
	 * empty.
	 */
	public void networkFail() {
		needUpdateContacts = false;
		setProgressBarShow(false);
		if (mAdapter == null || mAdapter.getCursor() == null
				|| mAdapter.getCursor().getCount() == 0) {
			showToast(R.string.toast_network_fails);
		}
	}

	@Override
	public void onDestroy() {
		MyLog.d(TAG, "FavoritesView - OnDestroy()!");
		// Closes the cursor before unregistering, so a late broadcast can't act on an open cursor
		// after destroy.
		closeCursor();
		unregisterReceivers();
		super.onDestroy();
	}

	private void closeCursor() {
		if (mAdapter != null && mAdapter.getCursor() != null) {
			if (!mAdapter.getCursor().isClosed()) {
				mAdapter.getCursor().close();
			}
			// mAdapter becomes null only when a cursor was present. Later adapter calls guard
			// against null.
			mAdapter = null;
		}
	}

	private void unregisterReceivers() {
		if (mRefreshRec != null) {
			unregisterReceiver(mRefreshRec);
			mRefreshRec = null;
		}
	}

	private void openUserInfoView() {
		// An empty weibo id means a plain phone contact, which opens MobileUserInfoView with
		// number, name and avatar. Otherwise UserInfoView opens with UserType 1. String.valueOf
		// turns a missing value into the text "null".
		String mConversationTo = (String) mSelectedItem.get("UserWeiboId");
		if (TextUtils.isEmpty(mConversationTo)) {
			Intent intent = new Intent(mContext, MobileUserInfoView.class);
			String avatar = String.valueOf(mSelectedItem.get("UserAvatarPath"));
			intent.putExtra("mobile_number",
					String.valueOf(mSelectedItem.get("mobile_number")));
			intent.putExtra("UserContactName",
					String.valueOf(mSelectedItem.get("UserContactName")));
			intent.putExtra("isWeiyouUser", false);
			intent.putExtra("isWeiyouFavs", false);
			intent.putExtra("UserAvatarId", avatar);
			startActivityForResult(intent, REQUEST_FOR_NOT_REFRESH);
		} else {
			Intent intent = new Intent(mContext, UserInfoView.class);
			intent.putExtra("UserType", 1);
			intent.putExtra("mobile_number",
					String.valueOf(mSelectedItem.get("mobile_number")));
			intent.putExtra("UserContactName",
					String.valueOf(mSelectedItem.get("UserContactName")));
			intent.putExtra("UserWeiboId",
					String.valueOf(mSelectedItem.get("UserWeiboId")));
			startActivityForResult(intent, REQUEST_FOR_NOT_REFRESH);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// RESULT_OK suppresses the next requery, 14 forces it, and any other code leaves the flag
		// as the row click set it (false).
		switch (resultCode) {
		case Activity.RESULT_OK:
			updateAfterBack = false;
			break;
		case 14:
			updateAfterBack = true;
			break;
		default:
			break;
		}
		MyLog.d(TAG, "resultCode " + resultCode + " updateAfterBack "
				+ updateAfterBack);
	}

	/**
	 * Requeries in place only when the service's collection exists and an adapter is present;
	 * otherwise it does nothing.
	 */
	private void notifyAdapterDataChanged() {
		if (WeiyouService.mTabCollection != null) {
			MyLog.d(TAG, "Notify Adapter Data Changed!");
			if (mAdapter != null) {
				mAdapter.getCursor().requery();
			}
		}
	}

	/**
	 * Returns the row view only if it still shows this id. A recycled list view may now display
	 * another row, in which case null is returned.
	 */
	private View getItemView(String gId) {
		View view = null;
		HashMap<String, Object> item = mItemMap.get(gId);
		if (item == null) {
			MyLog.w(TAG, "Cannot find related item!");
		} else {
			view = (View) item.get("View");
			boolean visiable = view != null && gId.equals(view.getContentDescription()
					.toString());
			if (view == null || !visiable) {
				MyLog.w(TAG,
						"Cannot find responding view, or view is invisible");
				view = null;
			}
		}
		return view;
	}

	public void changeAvatar(Intent intent) {
		String weiboid = intent.getStringExtra("UserWeiboId");
		String avatarfile = intent.getStringExtra("UserAvatarId");
		MyLog.d(TAG, "weiboid " + weiboid + " change avatar " + avatarfile);
		// Updates the visible row's icon right away, then requeries so rebound rows pick up the
		// new avatar.
		View view = getItemView(weiboid);
		if (view != null) {
			ImageView imageIcon = (ImageView) view
					.findViewById(R.id.image_icon);
			imageIcon.setImageBitmap(BitmapUtil.getAvatarBitmap(avatarfile,
					mContext));
		}
		notifyAdapterDataChanged();
	}

	public void changeOnLine(Intent intent) {
		boolean isOnLine = intent.getBooleanExtra("IsOnLine", true);
		// Requeries only when the online state actually changes.
		if (isOnLine != mOnLine) {
			mOnLine = isOnLine;
			notifyAdapterDataChanged();
		}
	}

	/**
	 * Swaps in a fresh full-list cursor and toggles the empty tip from its row count. clearmap
	 * drops cached row data so names and avatars are reread.
	 */
	public void refreshCursor(boolean clearmap) {
		if (!UIUtil.serviceStopped(mContext)) {
			if (clearmap) {
				mItemMap.clear();
			}
			if (mAdapter != null) {
				Cursor cur = WeiyouService.mTabCollection
						.getMobileFavoritesList(mUserInfo.getString(
								"user_phone_number", ""));
				if (cur.getCount() > 0)
					mNoneTipTextView.setVisibility(View.GONE);
				else
					mNoneTipTextView.setVisibility(View.VISIBLE);
				mAdapter.changeCursor(cur);
			}
		}
	}

	public void filterContent() {
		// An empty filter shows the full list. Otherwise the text is escaped for an SQLite LIKE
		// pattern and a search query is run.
		if (mFilterStr.length() == 0) {
			refreshCursor(true);
		} else {
			mLikepattern = StringUtil.needEscapeSqlite(mFilterStr);
			Cursor cur = WeiyouService.mTabCollection
					.getMobileFavoritesListSearchResult(
							mUserInfo.getString("user_phone_number", ""),
							mLikepattern.toString());
			// A search with results hides the empty tip; one with zero rows leaves it as it was.
			if (cur.getCount() > 0)
				mNoneTipTextView.setVisibility(View.GONE);
			// Keeps focus in the search field after the cursor swap.
			searchET.requestFocus();
			mAdapter.changeCursor(cur);
		}
	}

	/**
	 * The first bind for a phone number caches name, avatar and the service fields. Later binds
	 * reuse the cached name and avatar but reread the service fields, so friend and relation
	 * changes show after a requery. When isweibo is null the defaults apply: weiboId "", isWeiyou
	 * 99, isFriend 1, relation 3.
	 */
	public void bindFavoriteItem(View rl, Context context, Cursor cur) {
		String displayName = null;
		String ctaname = null;
		String avatarId = null;
		String phoneNumber = cur.getString(cur.getColumnIndex("phonenumber"));
		HashMap<String, Object> item = mItemMap.get(phoneNumber);
		int isFriend = 1;
		int isWeiyou = 99;
		String weiboId = "";
		String name = "";
		int relation = 3;
		if (item == null) {
			item = new HashMap<String, Object>();
			ctaname = cur.getString(cur.getColumnIndex("ctaname"));
			avatarId = cur.getString(cur.getColumnIndex("ctaavatar"));
			if (!cur.isNull(cur.getColumnIndex("isweibo"))) {
				weiboId = cur.getString(cur.getColumnIndex("weiboid"));
				isWeiyou = cur.getInt(cur.getColumnIndex("isweibo"));
				name = cur.getString(cur.getColumnIndex("nick"));
				isFriend = cur.getInt(cur.getColumnIndex("isfriend"));
				relation = cur.getInt(cur.getColumnIndex("friend"));
			}
			item.put("UserContactName", ctaname);
			item.put("mobile_number", phoneNumber);
			item.put("UserWeiboId", weiboId);
			item.put("UserAvatarPath", avatarId);
			if (!TextUtils.isEmpty(weiboId)) {
				item.put("isWeiyouFavs", isFriend);
				item.put("isWeiyouUser", isWeiyou);
				item.put("UserRelation", relation);
				item.put("UserNick", name);
			}
			mItemMap.put(phoneNumber, item);
		} else {
			if (!cur.isNull(cur.getColumnIndex("isweibo"))) {
				weiboId = cur.getString(cur.getColumnIndex("weiboid"));
				isWeiyou = cur.getInt(cur.getColumnIndex("isweibo"));
				name = cur.getString(cur.getColumnIndex("nick"));
				isFriend = cur.getInt(cur.getColumnIndex("isfriend"));
				relation = cur.getInt(cur.getColumnIndex("friend"));
			}
			avatarId = (String) item.get("UserAvatarPath");
			item.put("isWeiyouFavs", isFriend);
			item.put("isWeiyouUser", isWeiyou);
			item.put("UserNick", name);
			item.put("UserWeiboId", weiboId);
			item.put("UserRelation", relation);
			ctaname = (String) item.get("UserContactName");
		}
		// Row click and getItemView identify the row by this phone number.
		rl.setContentDescription(phoneNumber);
		TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
		if (TextUtils.isEmpty(name)) {
			displayName = String.valueOf(ctaname);
		} else {
			// With a nick, "Ann" and "annie" display as "Ann（annie）" with full-width parentheses;
			// without one only the contact name shows, or "null" if it is missing.
			displayName = ctaname + "（" + name + "）";
		}
		tv_name.setText(displayName);
		ImageView iv_weiyou_icon = (ImageView) rl
				.findViewById(R.id.iv_weiyou_icon);
		TextView tv_add_status = (TextView) rl.findViewById(R.id.tv_add_status);
		TextView bt_add = (TextView) rl.findViewById(R.id.bt_add);
		TextView bt_follow = (TextView) rl.findViewById(R.id.bt_follow);
		TextView bt_invite = (TextView) rl.findViewById(R.id.bt_invite);
		// Branches: no weibo id gives an SMS invite. isWeiyou 0 with isFriend 0 shows the added
		// status, otherwise an add button. Any other isWeiyou with isFriend 0 shows the added
		// status. With isFriend nonzero, relation 0 shows add, 2 shows the followed status, and
		// any other value shows follow. Example: isweibo 1, isfriend 1, friend 1 shows the follow
		// button.
		if (!TextUtils.isEmpty(weiboId)) {
			if (isWeiyou == 0) {
				iv_weiyou_icon.setVisibility(View.VISIBLE);
				iv_weiyou_icon.setImageResource(R.drawable.icon_weiyou);
				if (isFriend == 0) {
					tv_add_status.setVisibility(View.VISIBLE);
					tv_add_status.setText(R.string.after_add);
					bt_add.setVisibility(View.GONE);
					bt_follow.setVisibility(View.GONE);
					bt_invite.setVisibility(View.GONE);
				} else {
					bt_add.setVisibility(View.VISIBLE);
					bt_add.setClickable(true);
					bt_add.setContentDescription(phoneNumber);
					bt_add.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mSelectedItem = mItemMap.get(v.getContentDescription().toString());
							addFavorites();
						}
					});
					tv_add_status.setVisibility(View.INVISIBLE);
					bt_follow.setVisibility(View.GONE);
					bt_invite.setVisibility(View.GONE);
				}
			} else {
				iv_weiyou_icon.setVisibility(View.VISIBLE);
				iv_weiyou_icon.setImageResource(R.drawable.icon_weibo);
				if (isFriend != 0) {
					if (relation == 0) {
						bt_add.setVisibility(View.VISIBLE);
						bt_add.setClickable(true);
						bt_add.setContentDescription(phoneNumber);
						bt_add.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mSelectedItem = mItemMap.get(v
										.getContentDescription().toString());
								addFavorites();
							}
						});
						tv_add_status.setVisibility(View.INVISIBLE);
						bt_follow.setVisibility(View.GONE);
						bt_invite.setVisibility(View.GONE);
					} else if (relation == 2) {
						tv_add_status.setVisibility(View.VISIBLE);
						tv_add_status.setText(R.string.after_follow);
						bt_add.setVisibility(View.GONE);
						bt_follow.setVisibility(View.GONE);
						bt_invite.setVisibility(View.GONE);
					} else {
						bt_follow.setVisibility(View.VISIBLE);
						bt_follow.setClickable(true);
						bt_follow.setContentDescription(phoneNumber);
						bt_follow.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mSelectedItem = mItemMap.get(v
										.getContentDescription().toString());
								changeRelation();
							}
						});
						tv_add_status.setVisibility(View.INVISIBLE);
						bt_add.setVisibility(View.GONE);
						bt_invite.setVisibility(View.GONE);
					}
				} else {
					tv_add_status.setVisibility(View.VISIBLE);
					tv_add_status.setText(R.string.after_add);
					bt_add.setVisibility(View.GONE);
					bt_follow.setVisibility(View.GONE);
					bt_invite.setVisibility(View.GONE);
				}
			}
		} else {
			iv_weiyou_icon.setVisibility(View.GONE);
			tv_add_status.setVisibility(View.INVISIBLE);
			bt_invite.setVisibility(View.VISIBLE);
			bt_invite.setClickable(true);
			bt_invite.setContentDescription(phoneNumber);
			bt_invite.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Opens the SMS app addressed to the row's number with the invite text. A
					// device without an SMS app gets a toast instead of a crash.
					Uri smsToUri = Uri.parse("smsto:"
							+ arg0.getContentDescription().toString());
					Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					intent.putExtra("sms_body",
							getString(R.string.invite_friend_text));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						showToast(R.string.no_sms_sender);
					}
				}
			});
			bt_add.setVisibility(View.GONE);
			bt_follow.setVisibility(View.GONE);
		}
	}

	/**
	 * Requests adding by mobile number (ActionType 89) using selectedItem, not mSelectedItem, and
	 * shows the progress dialog first.
	 */
	private void addBuddyWithMobileNumber() {
		showDialog(ADD_BUDDY_BY_MOBILE_DIALOG);
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 89);
		intent.putExtra("ContactsNumber",
				(String) selectedItem.get("mobile_number"));
		intent.putExtra("UserContactName",
				(String) selectedItem.get("UserContactName"));
		mContext.sendBroadcast(intent);
	}

	/**
	 * Requests adding the selected service user (ActionType 75) without a confirm message, then
	 * shows the progress dialog.
	 */
	private void addFavorites() {
		MyLog.d(TAG, "addFavorites");
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 75);
		intent.putExtra("UserWeiboId", (String) mSelectedItem.get("UserWeiboId"));
		mContext.sendBroadcast(intent);
		showDialog(ADD_BUDDY_DIALOG);
	}

	/**
	 * Same result mapping as parseAddBuddyByMobileResult, but the progress dialog is removed only
	 * while it is showing.
	 */
	public void parseAddBuddyResult(int result, boolean isWeiyouUser) {
		if (mIngDialog != null && mIngDialog.isShowing())
			removeDialog(ADD_BUDDY_DIALOG);
		if (result == 0 || result == 2) {
			if (result == 2) {
				if (isWeiyouUser) {
					showToast(R.string.verification_sent);
				} else
					showDialog(ADD_FAVS_CONFIRM_DIALOG);
			} else {
				showToast(R.string.already_add_to_favs_list);
				notifyAdapterDataChanged();
			}
		} else
			showToast(R.string.add_buddy_fails);
	}

	private void changeRelation() {
		MyLog.d(TAG, "好友关注更改");
		// Relation 0 or 2 sends changerelation 0; 1 or 3 sends 1; any other value keeps 0. The
		// follow button appears for relations other than 0 and 2, so with relation 1 or 3 it sends
		// 1. The cast assumes UserRelation is present, which holds only for rows with a weibo id.
		int changeRelation = 0;
		int relation = (Integer) mSelectedItem.get("UserRelation");
		switch (relation) {
		case 0:
		case 2:
			changeRelation = 0;
			break;
		case 1:
		case 3:
			changeRelation = 1;
			break;
		default:
			break;
		}
		Intent myIntent = new Intent("weiyouUserLogInAndOut");
		myIntent.putExtra("ActionType", 73);
		myIntent.putExtra("UserWeiboId", (String) mSelectedItem.get("UserWeiboId"));
		myIntent.putExtra("changerelation", changeRelation);
		myIntent.putExtra("UserRelation", relation);
		sendBroadcast(myIntent);
		showDialog(CHANGE_RELATION);
	}

	/**
	 * The outcome is decided by relation alone: 0 means success and requery, -3 means offline,
	 * anything else failure. result is not read.
	 */
	public void changeRelationShip(int result, int relation) {
		if (relation == 0) {
			removeDialog(CHANGE_RELATION);
			showToast(R.string.relationchangesuccess);
			notifyAdapterDataChanged();
		} else if (relation == -3) {
			removeDialog(CHANGE_RELATION);
			showToast(R.string.relationoffline);
		} else {
			removeDialog(CHANGE_RELATION);
			showToast(R.string.relationchangefalse);
		}
	}

	/**
	 * Disables the search key for the whole screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	public void showToast(int res) {
		mToast.setText(res);
		mToast.show();
	}

	public void showToast(String str) {
		mToast.setText(str);
		mToast.show();
	}
}
