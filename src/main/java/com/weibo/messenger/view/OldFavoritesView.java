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
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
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
import com.weibo.messenger.receiver.OldFavsRefreshReceiver;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.PinYinUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.component.MyMaxLengthTextWatcher;
import com.weibo.messenger.view.component.PullDownView;
import com.weibo.messenger.view.favs.SearchGroupView;
import com.weibo.messenger.view.holder.BuddyItemHolder;
import com.weibo.messenger.view.wish.WishChatView;
import com.weibo.messenger.view.wish.WishSettingView;
import com.weibo.messenger.view.wish.WishThreadView;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements PullDownView.UpdateHandle so that setupListView can register this activity with the
 * pull-down header; onUpdate starts a refresh request and closeRefreshUpdate ends the header's
 * spinner with a new timestamp.
 */
@SuppressLint({ "ParserError", "ParserError" })
public class OldFavoritesView extends AbstractView implements PullDownView.UpdateHandle {
	private static final String TAG = "OldFavoritesView";
	// Default cap on chosen members, preset members included; getSelectedChatMembersCount is
	// compared against mMaxSelectLimit, which StartTask may replace with the WishGroupLimit extra
	// during wish selection.
	private static final int MAX_SELECT_FAVORITE_NUM = 9999;

	// The activity itself, set first thing in onCreate, so that anonymous listeners and inner
	// tasks can reach outer methods such as showToast or showDialog.
	private OldFavoritesView mContext;
	private ActionReceiver mRefreshRec = null;
	private LayoutInflater mInflater = null;
	private ListView mListView = null;
	private ExpandableListView mCategoryListView = null;
	private RelativeLayout mSearchRL = null;
	private RelativeLayout mSearchBar = null;
	// Last LIKE pattern built from a filter string; FavoritesListAdapter.getChildrenCursor reads
	// it for the group with id -1, so a filter must have set it before that child cursor is
	// requested.
	private StringBuffer mLikepattern;
	// Search text for the all-contacts mode; mFilterStrOnline and mFilterStrGroups hold the online
	// and groups modes' text, so switching mode writes back that mode's own text into the box.
	private String mFilterStr = "";
	// Filled only by onRestoreInstanceState and applied later by refreshFavoritesView when not
	// blank, because the search box may not exist when state is restored.
	private String mRestoreFilterStr = "";
	private String mFilterStrOnline = "";
	private String mRestoreFilterStrOnline;
	private PinYinUtil mPinyinUtil = new PinYinUtil();
	private FavoritesListAdapter mAdapter;
	private FavoritesAlphabetAdapter mAlphabetAdapter;
	private SimpleDateFormat formatter;
	private InputMethodManager mInputMM;
	private Handler mHandler = new Handler();
	private EditText searchET = null;
	private ImageView mAddButton = null;
	private Button mFinishButton = null;
	private TextView mHeaderTextView = null;
	// Re-entrancy guard for onSaveInstanceState: the Instrumentation call there calls back into
	// onSaveInstanceState, and while this flag is set that nested call goes straight to super
	// instead of looping.
	private boolean inSaveInstanceState = false;
	private boolean mIsQuickSearchBarOn = false;
	private boolean mOnLine = true;
	private String mTitle = null;
	// Ids picked in picker mode; preset ids from the launch intent live in mFilterFavoriteItems,
	// and getSelectedChatMembersCount adds both sizes together.
	private ArrayList<String> mSelectFavoriteItems;
	// Combined count set by finishSelectItems; it sizes the String arrays passed to toArray in the
	// dialogs' creation requests, so those dialogs must open after finishSelectItems has run.
	private int selectNum;
	private HorizontalScrollView mSelectedItemHorizontalScrollView;
	private LinearLayout mSelectedItemBottomLayout;
	// Per-row data for contact, multi-chat and add-on rows, keyed by the id each binder puts in
	// the row's content description; click handlers look rows up here. It is cleared after
	// deletes, adds and refreshes with isClear so the binders rebuild entries from fresh cursor
	// rows.
	private HashMap<String, HashMap<String, Object>> mItemMap = new HashMap<String, HashMap<String, Object>>();
	// Row that the context menu, info, delete and cancel actions work on; set by long-click, icon
	// click or group click. A long press on the search box clears it so no contact menu is built.
	private HashMap<String, Object> mSelectedItem = null;
	private PullDownView mPullDownView;
	// Count shown in the online-mode hint, taken from the online cursor's row count;
	// expandAllGroup also branches on it.
	private int mGroupCount = 0;
	// Value of getFavsNumber, shown in the all-contacts hint and refreshed on every refreshCursor.
	private int mFavsCount = 0;
	private int mMyGroupCount = 0;
	// Chooses which adapter adapterChangeCursor and notifyAdapterDataChanged drive when groups are
	// not shown; setupListView stores its argument here.
	private boolean mAlphabetMode = false;
	private boolean mAddonVisibleMode = true;
	// Picker mode, decided in StartTask from the Title extra; it switches rows to checkbox
	// layouts, shows the bottom strip of chosen avatars and makes row taps toggle selection
	// instead of opening chats.
	private boolean mInSelectMode = false;
	// Starts at the default cap and is narrowed by StartTask for wish selection; both row click
	// handlers refuse a new pick once the combined count reaches it.
	private int mMaxSelectLimit = MAX_SELECT_FAVORITE_NUM;
	// From the ModeDirectOpen extra (default true); in finishSelectItems true means a new chat is
	// requested here, false means the choice is returned, sent as an invite or sent as a join for
	// an existing chat.
	private boolean mDirectOpenMode = true;
	// When true, bindFavoriteItem gives rows of preset members a height of zero so they cannot be
	// picked again.
	private boolean mMultiChatOpen = false;
	private boolean mWishGroupSelect = false;
	private boolean mGroupInviteSelect = false;
	// Shared by the creating and joining dialogs, so handlers test this one field whichever of the
	// two is on screen.
	private ProgressDialog mMultiChatCreateDialog = null;
	private ProgressDialog mGroupInviteDialog = null;
	private ProgressDialog mMultiChatShareDialog = null;

	// new thread topic
	private EditText setThreadTopicEditText = null;
	// Dialog holding setThreadTopicEditText; the edit text is created once in showFavoritesView
	// and handed to this dialog as its content view.
	private Dialog setThreadTopicDialog = null;
	// MucId extra; when present, finishSelectItems takes the multi-member path even with a single
	// chosen member.
	private String mMucID = null;

	// Set true before each cursor swap and set false by any adapter bindView; refreshFavoritesHint
	// reads it, so the empty hint appears at once and is hidden again as soon as a row binds.
	private boolean mFavoritesIsNull = true;
	private RelativeLayout mNoFavsHintRL = null;

	private static final int SHOW_ONLINE_FAVS = 1;
	private static final int SHOW_ALL_FAVS = 0;
	private RelativeLayout mOnlineFriendRL = null;
	private RelativeLayout mAllFriendRL = null;
	private LinearLayout mFriendLL = null;
	// Preset addresses from the SmsAddress extra; passed to every contact query and counted toward
	// the selection limit, and in picker mode finishSelectItems falls back to its first entry when
	// nothing was picked.
	private String[] mFilterFavoriteItems;
	private ProgressDialog mDeleteBuddyProgressDialog = null;
	private AlertDialog mWhetherDeleteBuddyAlertDialog = null;
	private boolean isActivityPaused = false;
	private Toast mToast;
	// Avatar tiles in the bottom strip keyed by contact id; checked before adding so one contact
	// never gets two tiles, and used to update or remove a tile.
	private HashMap<String, LinearLayout> mSelectedItemBottomMap = new HashMap<String, LinearLayout>();
	protected static final int PICK_CONTACT = 3;
	private ProgressDialog mCancelMultiProgressDialog = null;
	private SharedPreferences mRunnings;
	private SharedPreferences mPrefs;
	private SharedPreferences mUserInfo;
	private SharedPreferences mFirstLogins;
	private SharedPreferences mCoordinate;
	// Sizes in dp for the search box's close icon; showSearchBox converts them to pixels, 43 wide
	// by 26 high.
	private static final float SEARCH_ICON_WIDTH = 26;
	private static final float SEARCH_ICON_BIG_WIDTH = 43;
	private int mShowFavsMode = SHOW_ALL_FAVS;

	public boolean mIsShowGroups = false;
	private RelativeLayout mSwitchFavsGroupRL = null;
	private TextView mShowGroupsTextView = null;
	private TextView mShowFavsTextView = null;
	private ImageView mShowModeGroupsImage = null;
	private ImageView mShowModeFavsImage = null;
	private Animation am1 = null;
	private Animation am2 = null;
	// Horizontal distance between the two tab labels, recomputed on every tab switch from their
	// window positions and used as the slide distance of the tab indicator.
	private int mAnimationLength = 120;
	private int mAvatarWidth = 0;
	// Id of the chat created by the last request, stored by openNewMultiChats; -1 means none, and
	// networkFails opens the chat only when the value is above -1.
	private long multichatid = -1;

	private ProgressDialog mAddBuddyDialog = null;
	public boolean mNeedPopContactsDialog = false;
	// True when exactly one preset address arrived, so finishSelectItems treats the selection as
	// growing a single chat into a multi chat.
	private boolean mIsStartFromSingle = false;
	private Button mSwitchButton = null;

	private String mFilterStrGroups = "";
	private int mGroupAvatarWidth = 80;
	private GroupAdapter mGroupAdapter = null;
	private CategoryListAdapter mCategoryAdapter = null;
	private TextView mNoneTextView=null;
	public  ProgressDialog mLocateProgressDialog = null;

	// Group row data keyed by the group's _ID as a string, filled by composeGroupItemMap and read
	// by group click handlers and GroupAvatarRefreshTask.
	private  HashMap<String, HashMap<String, Object>> mGroupItemMap = new HashMap<String, HashMap<String, Object>>();

	private Drawable closeDraw;
	
	/**
	 * Avatar drawables held by soft references, keyed by item id
	 */
	private HashMap<String, SoftReference<Drawable>> mAvatarMap = new HashMap<String, SoftReference<Drawable>>();
	// Group avatars keyed by group id; bindGroupItem replaces the entry on every bind and
	// GroupAvatarRefreshTask replaces it when a new image arrives.
	private  HashMap<String, SoftReference<Drawable>> mGroupAvatarMap =new HashMap<String, SoftReference<Drawable>>();

	// True only while the loading dialog exists and is on screen.
	public boolean isLocateProgressDialogOn() {
		return mLocateProgressDialog != null && mLocateProgressDialog.isShowing();
	}


    // Shows the loading dialog and broadcasts action 113 to ask for the nearby grid chat;
    // openPeriphery and geoMucGetFailed both remove that dialog when the outcome is known.
    public void collectPeripheryInfo()
    {
    	showDialog(LOADING_DIALOG);
    	Intent intent = new Intent("weiyouUserLogInAndOut");
    	intent.putExtra("ActionType", 113);
    	mContext.sendBroadcast(intent);
    }

    public void openPeriphery() {
    	removeDialog(LOADING_DIALOG);
    	Intent intent = new Intent(mContext, MultiChatsGridBox.class);
		// The stored grid_chat_id is sent as a decimal string; showGroupInfoView calls this method
		// only when that stored value is non-zero.
		intent.putExtra("phoneno", Long.toString(mCoordinate.getLong("grid_chat_id", 0)));
		intent.putExtra("name", getString(R.string.grid_chat));
		mContext.startActivity(intent);
    }

    public void geoMucGetFailed()
    {
    	removeDialog(LOADING_DIALOG);
    	showToast(R.string.get_periphery_fails);
    }


	// Swallows key 227 while picking members and passes every other key to the default handling.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(event.getKeyCode() == 227 && mInSelectMode) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	// Views are inflated synchronously before CreateTask starts because its onPostExecute uses
	// mListView, mSearchRL and the search box built here.
	@SuppressLint("ShowToast")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.d(TAG, "FavoritesView - onCreate()! ");

		mContext = this;
		mInflater = getLayoutInflater();
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		showFavoritesView();

		// createTask
		isCreateTaskFinish = false;
		mListView.setFastScrollEnabled(true);
		// CreateTask finishes by starting StartTask, so the create, start and resume work runs in
		// that order.
		new CreateTask().execute(null, null, null);
	}

	// Only when hosted inside a parent activity are the three search values stored; outside a
	// parent the default save runs and the filters are not kept.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (getParent() == null || inSaveInstanceState) {
			super.onSaveInstanceState(outState);
		} else {
			outState.putString("Input", mFilterStr);
			outState.putString("Input2", mFilterStrOnline);
			outState.putBoolean("QuickSearch", mIsQuickSearchBarOn);
			// Set before the Instrumentation call re-enters this method, and reset in finally so a
			// thrown exception does not leave it set.
			inSaveInstanceState = true;
			try {
				Instrumentation i = new Instrumentation();
				i.callActivityOnSaveInstanceState(this, outState);
			} catch (Exception e) {
				super.onSaveInstanceState(outState);
			} finally {
				inSaveInstanceState = false;
			}
		}
	}

	private static final int CREATE_MULTI_CHATS_DIALOG = 0;
	private static final int JOIN_MULTI_CHATS_DIALOG = 1;
	private static final int DELETE_BUDDY_DIALOG = 2;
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
	// Shared builder; each alert case creates a fresh one before configuring it.
	private AlertDialog.Builder mBuilder;
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case CREATE_MULTI_CHATS_DIALOG:
			mMultiChatCreateDialog = new ProgressDialog(mContext);
			mMultiChatCreateDialog.setMessage(mContext.getText(R.string.creating_multi_chats));
			dialog = mMultiChatCreateDialog;
			break;
		case JOIN_MULTI_CHATS_DIALOG:
			mMultiChatCreateDialog = new ProgressDialog(mContext);
			mMultiChatCreateDialog.setMessage(mContext.getText(R.string.joining_multi_chats));
			dialog = mMultiChatCreateDialog;
			break;
		case DELETE_BUDDY_DIALOG:
			mDeleteBuddyProgressDialog = new ProgressDialog(mContext);
			mDeleteBuddyProgressDialog.setMessage(mContext.getText(R.string.waitserver));
			dialog = mDeleteBuddyProgressDialog;
			break;
		case WHETHER_DELETE_BUDDY_DIALOG:
			mBuilder = new AlertDialog.Builder(mContext);
			mBuilder.setNegativeButton(R.string.button_cancel, null).setTitle(R.string.whether_delete_buddy)
			.setMessage(R.string.delete_buddy_dialog_message).setIcon(R.drawable.alertdialog_icon)
			.setPositiveButton(R.string.button_ok, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Reads mSelectedItem set by the long-click before the menu; with an empty
					// weibo id nothing is sent and the alert just closes.
					String weiboid = (String) mSelectedItem.get("UserWeiboId");
					if(!TextUtils.isEmpty(weiboid)) {
						Intent intent = new Intent("weiyouUserLogInAndOut");
						intent.putExtra("UserWeiboId", weiboid);
						intent.putExtra("ActionType", 88);
						sendBroadcast(intent);
						showDialog(DELETE_BUDDY_DIALOG);
					}
				}});
			mWhetherDeleteBuddyAlertDialog = mBuilder.create();
			dialog = mWhetherDeleteBuddyAlertDialog;
			break;
		case CANCEL_MULTI_DIALOG: 
			mBuilder = new AlertDialog.Builder(this); 
			mBuilder.setTitle(R.string.cancel_multichats).setIcon(R.drawable.alertdialog_icon) 
			.setMessage(R.string.confirm_cancel_multichats) 
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface arg0, int arg1) { 

					cancelMulti(); 
				} 
			}).setNegativeButton(R. string.button_cancel, null); 
			dialog = mBuilder.create(); 
			break; 
		case CANCEL_MULTI_PROGRESS_DIALOG: 
			mCancelMultiProgressDialog = new ProgressDialog(mContext); 
			mCancelMultiProgressDialog.setMessage(mContext.getString(R.string.cancel_multichats_progress)); 
			dialog = mCancelMultiProgressDialog; 
			break; 
		case FIND_FAVS_CONFIRM_DIALOG:
			mBuilder = new AlertDialog.Builder(this); 
			mBuilder.setMessage(R.string.find_favs_confirm)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface arg0, int arg1) {
					
				}});
			dialog = mBuilder.create();
			break;
		case OPEN_MULTICHATS_DIALOG: 
			mBuilder = new AlertDialog.Builder(this); 
			mBuilder.setTitle(R.string.openchats_dialog_title)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					showDialog(SETTING_SUBJECT_DIALOG); 
				} 
			}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Cancel path of the open-chat question: sends the creation request with an
					// empty subject and is_public false, while the OK path opens the subject
					// dialog, which sends is_public true.
					Intent intent = new Intent("weiyouUserLogInAndOut"); 
					intent.putExtra("ActionType", 54); 
					intent.putExtra("MucSubject", ""); 
					intent.putExtra("is_public", false); 
					// Sized from selectNum set in finishSelectItems; toArray fills this array when
					// the list fits and allocates a larger one when the list is longer.
					String[] selectedItems = new String[selectNum]; 
					StringUtil.addStringArrayList(mSelectFavoriteItems, mFilterFavoriteItems); 
					intent.putExtra("SmsAddress", (String[]) mSelectFavoriteItems.toArray(selectedItems)); 
					mContext.sendBroadcast(intent); 
					showDialog(CREATE_MULTI_CHATS_DIALOG); 
				} 
			}); 
			dialog = mBuilder.create(); 
			break;
		case SHARE_MULTI_CHATS: 
			mMultiChatShareDialog = new ProgressDialog(mContext); 
			mMultiChatShareDialog.setMessage(mContext.getText(R.string.sending_share_weibo)); 
			dialog = mMultiChatShareDialog; 
			break; 
		case SETTING_SUBJECT_DIALOG: 
			mBuilder = new AlertDialog.Builder(this); 
			mBuilder.setTitle(R.string.add_thread_topic).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int id) {  
					String txt = StringUtil.parseNull(setThreadTopicEditText.getText().toString()); 
					MyLog.d(TAG, "subject = " + txt);

					// Only a non-empty subject made of blanks is refused; an empty subject goes to
					// the else branch and is sent as-is.
					if (StringUtil.isBlank(txt) && txt.length() > 0)  
					{ 
						showToast(R.string.subject_cannot_blank);
						// keep the dialog open by clearing its private showing flag
						try {
							Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}  
					else
					{
						// Sets the private flag back to true so that a dialog held open by an
						// earlier refusal is dismissed normally after this click.
						try {
							Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, true);
						} catch (Exception e) {
							e.printStackTrace();
						}

						Intent intent = new Intent("weiyouUserLogInAndOut");
						intent.putExtra("MucSubject", txt);
						intent.putExtra("ActionType", 54);
						intent.putExtra("is_public", true);
						String[] selectedItems = new String[selectNum];
						StringUtil.addStringArrayList(mSelectFavoriteItems, mFilterFavoriteItems);
						intent.putExtra("SmsAddress", (String[])mSelectFavoriteItems.toArray(selectedItems));
						mContext.sendBroadcast(intent);
						showDialog(CREATE_MULTI_CHATS_DIALOG);
					} 
				}
			})

			.setView(setThreadTopicEditText); 

			setThreadTopicDialog = mBuilder.create(); 
			// The hint is set after create because the edit text instance is reused each time this
			// dialog is rebuilt.
			setThreadTopicEditText.setHint(R.string.please_set_thread_topic); 

			// Asks for the keyboard whenever the subject field gains focus, and again right after
			// creation so the keyboard shows when the dialog opens.
			setThreadTopicEditText.setOnFocusChangeListener(new OnFocusChangeListener() { 

				@Override  
				public void onFocusChange(View v, boolean hasFocus) { 
					if(hasFocus) 
						setThreadTopicDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); 
				}
			});

			setThreadTopicDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); 


			dialog = setThreadTopicDialog;
			break; 
		case ING_ADD_BUDDY_DIALOG:
			mAddBuddyDialog = new ProgressDialog(mContext); 
			mAddBuddyDialog.setMessage(mContext.getText(R.string.adding_buddy)); 
			dialog = mAddBuddyDialog; 
			break;
		case GROUP_MEMBER_INVITE_DIALOG: 
			mGroupInviteDialog = new ProgressDialog(mContext); 
			mGroupInviteDialog.setMessage(mContext.getText(R.string.inviting_friends));
			dialog = mGroupInviteDialog;
			break;
		case LOADING_DIALOG:
			mLocateProgressDialog = new ProgressDialog(mContext); 
			mLocateProgressDialog.setMessage(mContext.getString(R.string.loading)); 
			// Cancelable so the user can leave the wait; the grid request itself is not withdrawn.
			mLocateProgressDialog.setCancelable(true);
			dialog = mLocateProgressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	// Values go into the restore fields and not into the live filters, since refreshFavoritesView
	// applies them once the list and search box are ready.
	protected void onRestoreInstanceState(Bundle state) {
		mRestoreFilterStr = StringUtil.parseNull(state.getString("Input"));
		mRestoreFilterStrOnline = StringUtil.parseNull(state.getString("Input2"));
		mIsQuickSearchBarOn = state.getBoolean("QuickSearch", false);
		MyLog.d(TAG, "filter str " + mRestoreFilterStr + " filter str online " + mRestoreFilterStrOnline);
		super.onRestoreInstanceState(state);
	}

	// Returning true stops the system search UI; instead the list's own search box takes focus
	// with a forced keyboard.
	public boolean onSearchRequested() {
		searchET.requestFocus();
		mInputMM.showSoftInput(searchET, InputMethodManager.SHOW_FORCED);
		return true;
	}

	// Inside a tab host the parent handles Back, so the whole tab activity goes back as one.
	public void onBackPressed() {
		MyLog.d(TAG, " onBackPressed ");
		if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	// An empty query matches every row; otherwise name and nick are joined, converted to pinyin,
	// the original text appended when conversion changed it, and both sides upper-cased before
	// PinYinUtil.match, so typing pinyin or the original characters can match.
	protected boolean isFavoriteMatch(String favName, String favNick, String compStr) {
		boolean res = false;
		if (compStr.length() == 0) {
			res = true;
		} else {
			String ss = favName + " " + favNick;
			String ps = HanziToPinyin.getInstance().getPinyin(ss);
			if (!ss.equals(ps)) {
				ps = ps + " " + ss;
			}
			res = mPinyinUtil.match(ps.toUpperCase(), compStr.toUpperCase());
		}

		return res;
	}

	// Drops the reference to the search field and removes the bar view if one was added, then
	// records that quick search is off.
	protected void hideSearchBar() {
		if (searchET != null) {
			searchET = null;
		}
		if(mSearchBar != null) {
			mSearchRL.removeView(mSearchBar);
			mSearchBar = null;
		}
		mIsQuickSearchBarOn = false;
	}

	// Wires the edit text inside the search header: a long press clears mSelectedItem, a length
	// watcher caps input, a tap raises the keyboard, and a second watcher reruns the filter.
	protected void showSearchBox() {
		
		searchET = (EditText) mSearchRL.findViewById(R.id.et_search); 
		searchET.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				MyLog.d(TAG, "mSearchRL longclick");
				mSelectedItem = null;
				return false;
			}
		});

		// Close icon bounds are fixed here once, since setCompoundDrawables uses the bounds as set
		// on the drawable.
		closeDraw = mContext.getResources().getDrawable(R.drawable.close_btn);
		closeDraw.setBounds(0, 0, UIUtil.getPixel(SEARCH_ICON_BIG_WIDTH, mContext),
				UIUtil.getPixel(SEARCH_ICON_WIDTH, mContext));
		// Caps search input at 30 characters, formatting the warning text with 15 and 30.
		searchET.addTextChangedListener(new MyMaxLengthTextWatcher(mContext, 30, String.format(
		mContext.getString(R.string.max_length_limit_different), 15, 30)));
		searchET.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Toggles the keyboard only when it is not already active for this field, so a tap
				// while typing does not hide it.
				if (!mInputMM.isActive(searchET)) {
					mInputMM.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

		searchET.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				// Stores the text into the filter of the current mode; the case-insensitive
				// comparison means a change in letter case only, or a mode switch writing back the
				// same text, does not rerun filterContent.
				if(mIsShowGroups) {
					if (!mFilterStrGroups.equalsIgnoreCase(arg0.toString()) && 
							arg0.toString() != null) {
						MyLog.d(TAG, "after changed " + arg0.toString());
						mFilterStrGroups = arg0.toString();
						filterContent();
					}
				} else { 
					if(mShowFavsMode == SHOW_ALL_FAVS) {
						if ( (!mFilterStr.equalsIgnoreCase(arg0.toString()) ) && 
								arg0.toString() != null ) {
							MyLog.d(TAG, "after changed " + arg0.toString());
							mFilterStr = arg0.toString();
							filterContent();
						}
					} else {
						if ( (!mFilterStrOnline.equalsIgnoreCase(arg0.toString()) )
								&& arg0.toString() != null ) {
							MyLog.d(TAG, "after changed " + arg0.toString());
							mFilterStrOnline = arg0.toString();
							filterContent();
						}
					}
				}
				// Shows the close drawable at the right end only while the box holds text.
				searchET.setCompoundDrawables(null, null, arg0.length() > 0 ? closeDraw : null, null);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}
		});
		// Marks quick search as on; onSaveInstanceState stores this flag.
		mIsQuickSearchBarOn = true;
	}

	private boolean getAddOnVisible() {
		return WeiyouService.mTabCollection.weiAddOnsTable.isVisibleInFavList();
	}

	// 根据用户设置返回是否显示分类列表
	private boolean getStoredAlphabetMode() {
		// True unless the OpenGroupView preference is set, in which case filterContent expands
		// groups after refreshing.
		return !mPrefs.getBoolean("OpenGroupView", false);
	}

	// Chooses one of three paths from the mode and its filter text: groups with text run a group
	// search, an empty contact filter reloads the full list, and non-empty contact text runs a
	// search query; every path swaps the active adapter's cursor and ends by updating the empty
	// hint.
	public void filterContent() {
		if (mIsShowGroups) {
			if (mFilterStrGroups.length() == 0) {
				mFavoritesIsNull = true;
				refreshCursor(false);
			} else {
				// needEscapeSqlite builds the LIKE pattern from the group text, and it is kept in
				// mLikepattern for later queries.
				mLikepattern = StringUtil.needEscapeSqlite(mFilterStrGroups);

				Cursor cur = WeiyouService.mTabCollection.getGroupsListInFavoritesView(XmsConn.getWeiboId(mContext), mLikepattern.toString());

				mFavoritesIsNull = true;
				// An empty result shows the none text at its natural height; otherwise it is
				// invisible with zero height so it takes no room above the list.
				mNoneTextView.setVisibility(cur.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
				mNoneTextView.getLayoutParams().height = cur.getCount() == 0 ? LayoutParams.WRAP_CONTENT : 0;
				searchET.requestFocus();
				adapterChangeCursor(cur);
			}
			// Read after the swap so the hint count matches the rows now in the adapter.
			mMyGroupCount = mGroupAdapter.getCount();
			searchET.setHint(String.valueOf(mMyGroupCount) + "个群组");
		} else if ( ( (mShowFavsMode == SHOW_ALL_FAVS) && (mFilterStr.length() == 0) ) ||
				( (mShowFavsMode != SHOW_ALL_FAVS) && (mFilterStrOnline.length() == 0) )
		) {
			// Picker mode always uses the alphabetical layout, so groups are expanded only outside
			// picker mode when the stored preference asks for the grouped view.
			boolean alphabetMode = (mInSelectMode ? true : getStoredAlphabetMode());
			refreshCursor(false);
			if (!alphabetMode) {
				expandAllGroup();
			}
			if (mShowFavsMode == SHOW_ONLINE_FAVS) {
				mGroupCount = mAlphabetAdapter.getCount();
				searchET.setHint(String.valueOf(mGroupCount) + "个在线好友");
			} else {
				mFavsCount = WeiyouService.mTabCollection.getFavsNumber();
				searchET.setHint(String.valueOf(mFavsCount) + "个好友");
			}
		} else {
			Cursor cur;
			if (mShowFavsMode == SHOW_ALL_FAVS) {
				mLikepattern = StringUtil.needEscapeSqlite(mFilterStr);
				// Picker searches use the friends-only query so only contacts that can be added to
				// a chat are offered.
				if (mInSelectMode) {
					cur = WeiyouService.mTabCollection.getOnlyFriendsSearchResult(isParentExist(), mLikepattern.toString(),
							mFilterFavoriteItems, true);
				} else {
					cur = WeiyouService.mTabCollection.getFavsSearchResult(isParentExist(), mLikepattern.toString(),
							mFilterFavoriteItems, true);
				}
			} else {
				mLikepattern = StringUtil.needEscapeSqlite(mFilterStrOnline);
				cur = WeiyouService.mTabCollection.getFavsSearchResultOnline(isParentExist(), mLikepattern.toString(), 
						mFilterFavoriteItems, true);
			}
			mNoneTextView.setVisibility(cur.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
			mNoneTextView.getLayoutParams().height = cur.getCount() == 0 ? LayoutParams.WRAP_CONTENT : 0;

			mFavoritesIsNull = true;
			searchET.requestFocus();
			adapterChangeCursor(cur);
		}

		// Runs before rows are bound, so the hint shows now and each adapter's bindView hides it
		// again when the first row binds.
		refreshFavoritesHint();
	}

	// Picks the message in priority order: groups mode (no search result or no joined group),
	// picker mode, a contact search with no result, no contacts in the all mode, and finally no
	// one online.
	private void showNoFavoritesHint() {
		((TextView) mNoFavsHintRL.findViewById(R.id.iv_blacknulltoast)).setVisibility(View.VISIBLE);
		if(mIsShowGroups) {
			if (mFilterStrGroups.length() != 0) {
				((TextView) mNoFavsHintRL.findViewById(R.id.iv_blacknulltoast)).setText(R.string.no_search_result);
			} else {
				((TextView) mNoFavsHintRL.findViewById(R.id.iv_blacknulltoast)).setText(R.string.notjoinedgroup);
			}
		} else if (mInSelectMode) {
			((TextView) mNoFavsHintRL.findViewById(R.id.iv_blacknulltoast)).setText(R.string.no_friend_to_select);
		} else if ( ((mShowFavsMode == SHOW_ALL_FAVS) && mFilterStr.length() != 0) ||
				((mShowFavsMode != SHOW_ALL_FAVS) && mFilterStrOnline.length() != 0)
		) {
			((TextView) mNoFavsHintRL.findViewById(R.id.iv_blacknulltoast)).setText(R.string.no_search_result);
		} else if (mShowFavsMode == SHOW_ALL_FAVS) {
			((TextView) mNoFavsHintRL.findViewById(R.id.iv_blacknulltoast)).setText(R.string.notaddfriend);
		} else {
			((TextView) mNoFavsHintRL.findViewById(R.id.iv_blacknulltoast)).setText(R.string.notonlinefriend);			
		}

		// The hint is a list footer, so making it visible adds it below any rows.
		mNoFavsHintRL.setVisibility(View.VISIBLE);
	}

	private void hideNoFavoritesHint() {
		mNoFavsHintRL.setVisibility(View.GONE);
		((TextView) mNoFavsHintRL.findViewById(R.id.iv_blacknulltoast)).setVisibility(View.GONE);
	}

	// isCreateTaskFinish lets onStart rerun StartTask only after the first CreateTask finished,
	// and isStartTaskFinish lets onResume start ResumeTask only after StartTask finished.
	private boolean isCreateTaskFinish = false;
	private boolean isStartTaskFinish = false;
	public void onStart() {
		super.onStart();
		MyLog.d(TAG, "FavoritesView - onStart()!");

		isStartTaskFinish = false;
		// On the first start after onCreate CreateTask has usually not finished, and its
		// onPostExecute starts StartTask itself; on later restarts StartTask is rerun here to
		// reread the launch extras.
		if (isCreateTaskFinish) {
			new StartTask().execute(null, null, null);
		}
	}

	public void onStop() {
		super.onStop();
	}

	// Sends the picker's result; the path depends on the combined count, the MucId extra and the
	// mode flags, each path showing a progress dialog or finishing the activity.
	public void finishSelectItems(){
		mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(),0);
		if(mSelectFavoriteItems != null){
			// Picked plus preset; for example one preset member from a single chat plus two picks
			// gives 3.
			selectNum = getSelectedChatMembersCount();
			MyLog.d(TAG,"selectNum : " + selectNum);
			// Nothing is sent when nobody is chosen, only a prompt toast.
			if (selectNum == 0){
				showToast(mContext.getString(R.string.favorites_view_choose_friend));
			}else if (selectNum>1 || mMucID != null){
				// Requests go out only when the count is within mMaxSelectLimit.
				if(selectNum <= mMaxSelectLimit){
					Intent intent = new Intent("weiyouUserLogInAndOut");
					intent.putExtra("ActionType", 54);
					// Direct mode creates a new chat from here; in wish selection it instead opens
					// WishChatView with the addresses and finishes.
					if (mDirectOpenMode) {
						String[] selectedItems = new String[selectNum];
						StringUtil.addStringArrayList(mSelectFavoriteItems,mFilterFavoriteItems);
						if(mWishGroupSelect) {
							intent = new Intent(mContext, WishChatView.class);
							intent.putExtra("SmsAddress", (String[])mSelectFavoriteItems.toArray(selectedItems));
							startActivity(intent);
							finish();
						} else {
							intent.putExtra("SmsAddress", (String[])mSelectFavoriteItems.toArray(selectedItems));

							// Either branch broadcasts action 54 with an empty subject and
							// is_public false, then shows the creating dialog that
							// openNewMultiChats or networkFails later closes.
							if (mIsStartFromSingle) {
								intent = new Intent("weiyouUserLogInAndOut");
								intent.putExtra("MucSubject", "");
								intent.putExtra("ActionType", 54);
								intent.putExtra("is_public", false);
								selectedItems = new String[selectNum];
								StringUtil.addStringArrayList(mSelectFavoriteItems, mFilterFavoriteItems);
								intent.putExtra("SmsAddress", (String[]) mSelectFavoriteItems.toArray(selectedItems));
								mContext.sendBroadcast(intent);
								showDialog(CREATE_MULTI_CHATS_DIALOG);
							} else {
								Intent tempIntent = new Intent("weiyouUserLogInAndOut");
								tempIntent.putExtra("ActionType", 54);
								tempIntent.putExtra("MucSubject", "");
								tempIntent.putExtra("is_public", false);
								String[] tempSelectedItems = new String[selectNum];
								StringUtil.addStringArrayList(mSelectFavoriteItems, mFilterFavoriteItems);
								tempIntent.putExtra("SmsAddress", (String[]) mSelectFavoriteItems.toArray(tempSelectedItems));
								mContext.sendBroadcast(tempIntent);
								showDialog(CREATE_MULTI_CHATS_DIALOG);
							}
						}
					} else {
						// Sized from the picked list alone; the preset ids are not added in this
						// mode.
						String[] selectedItems = new String[mSelectFavoriteItems.size()];
						intent.putExtra("SmsAddress", (String[])mSelectFavoriteItems.toArray(selectedItems));
						// Wish selection returns the addresses to the caller with result code 6
						// and closes.
						if (mWishGroupSelect) {
							MyLog.d(TAG, "now wish setResult");
							setResult(6, intent);
							finish();
						} else if(mGroupInviteSelect) {
							
							// Invite selection sends action 138 with the MucId extra and waits
							// under the invite dialog, which inviteGroupMembersFinish or
							// networkFails removes.
							Intent tintent = new Intent("weiyouUserLogInAndOut");
							tintent.putExtra("ActionType", 138);
							tintent.putExtra("SmsAddress", (String[])mSelectFavoriteItems.toArray(selectedItems));
							tintent.putExtra("MucId", getIntent().getStringExtra("MucId"));
							sendBroadcast(tintent);

							mContext.showDialog(GROUP_MEMBER_INVITE_DIALOG);
						}else {
							// Otherwise the picks are sent as action 56 for the chat named by
							// MucId, and joinMucMembersResult closes the joining dialog.
							Intent tintent = new Intent("weiyouUserLogInAndOut");
							tintent.putExtra("ActionType", 56);
							tintent.putExtra("MucId", mContext.getIntent().getStringExtra("MucId"));
							tintent.putExtra("SmsAddress", selectedItems);
							mContext.sendBroadcast(tintent);
							mContext.showDialog(JOIN_MULTI_CHATS_DIALOG);
						}
					}
				}

			}else {
				String[] selectedItems = new String[1];
				// In the single-member case the address is the pick, or the only preset member
				// when nothing was picked.
				selectedItems[0] = mSelectFavoriteItems.isEmpty() ? mFilterFavoriteItems[0] : mSelectFavoriteItems.get(0);
				// Wish selection opens the wish chat with the single address; otherwise the row
				// data cached for that id decides what showWholeThreadView opens.
				if (mWishGroupSelect) {
					Intent intent = new Intent(mContext, WishChatView.class);
					intent.putExtra("SmsAddress", selectedItems);
					startActivity(intent);
				} else {
					showWholeThreadView(mItemMap.get(selectedItems[0]));
				}
				finish();
			}
		}
	}

	public void onResume() {
		super.onResume();
		isActivityPaused = false;
		MyLog.d(TAG, "FavoriteView - onResume() "+ mInSelectMode);
		// ResumeTask runs only after StartTask has completed once.
		if (isStartTaskFinish) {
			new ResumeTask().execute(null, null, null);
		}
	}

	// isActivityPaused stops parseDelBuddyResult from showing a failure toast while the screen is
	// not in front.
	public void onPause() {
		super.onPause();
		isActivityPaused = true;
	}

	// Depends on mFavoritesIsNull, which adapters clear on binding, so callers set it to true
	// before swapping cursors.
	public void refreshFavoritesHint() {
		if(mFavoritesIsNull) {
			showNoFavoritesHint();
		} else {
			hideNoFavoritesHint();
		}
	}

	protected final void focusTotheUp() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
			}

		}, 10L);
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
	}

	// Builds the menu only outside picker mode and only when a long-click recorded a row;
	// ThreadCategory is 0 for contacts and 1 for multi chats as the binders store it, while add-on
	// rows carry their own category, 2 and 3 opening the wish and suggestion screens.
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (!mInSelectMode) {
			if (mSelectedItem != null) {
				MenuInflater inflater = getMenuInflater();

				MyLog.d(TAG, "orz "+mSelectedItem.toString());
				// Contacts and multi chats get the menu with delete; add-on entries get the plain
				// menu with a fixed title.
				switch( (Integer)mSelectedItem.get("ThreadCategory") ) {
				case 0:
					inflater.inflate(R.menu.favs_context_menu_withdelete, menu);
					String showText = (String) mSelectedItem.get("UserRemark");
					if(TextUtils.isEmpty(showText)) {
						showText = (String) mSelectedItem.get("UserNick");
					}
					menu.setHeaderTitle(showText);
					break;
				case 1:
					inflater.inflate(R.menu.favs_context_menu_withdelete, menu);
					menu.setHeaderTitle((String)mSelectedItem.get("ContactFullName"));
					break;
				case 2:
					inflater.inflate(R.menu.favs_context_menu, menu);
					menu.setHeaderTitle(R.string.weizhufu);
					break;
				case 3:
					inflater.inflate(R.menu.favs_context_menu, menu);
					menu.setHeaderTitle(R.string.friendassistant);
					break;
				}
			}
		}
	}

	// Info opens the settings screen of an add-on, the member list of a multi chat or the user
	// info of a contact; delete cancels a multi chat through a confirmation or asks to delete a
	// contact.
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int categoryId = (Integer)mSelectedItem.get("ThreadCategory");
		switch (item.getItemId()) {
		case R.id.item_info:
			if( categoryId  == 2 ) {
				MyLog.d(TAG, "wish1");
				wishViewSetting();
			} else if( categoryId == 3 ) {
				MyLog.d(TAG, "friend1");
				friendAssistant();
			} else if( categoryId == 1 ) {
				openMultiInfo();
			} else {
				openUserInfoView();
			}
			break;
		case R.id.item_delete:
			if( categoryId == 1) {
				showDialog(CANCEL_MULTI_DIALOG);
			} else {
				deleteFavs();
			}
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	// Shows the cancelling dialog before broadcasting action 93 so cancelMultiChatsFinish finds it
	// on screen when the reply arrives.
	private void cancelMulti() {
		showDialog(CANCEL_MULTI_PROGRESS_DIALOG);
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 93);
		// For multi-chat rows SmsAddress holds the decoded numeric chat id stored by
		// bindMultiItem.
		String mid =(String) mSelectedItem.get("SmsAddress");
		intent.putExtra("MucId", mid);
		mContext.sendBroadcast(intent);
	}

	private void deleteFavs() {
		MyLog.d(TAG, "deleteFavs");
		showDialog(WHETHER_DELETE_BUDDY_DIALOG);
	}

	// Code 0 clears the row cache and refilters so the deleted contact disappears; any other code
	// shows a failure toast unless the activity is paused.
	public void parseDelBuddyResult(int code) {
		if (mDeleteBuddyProgressDialog != null && mDeleteBuddyProgressDialog.isShowing()){
			removeDialog(DELETE_BUDDY_DIALOG);
		}
		if(code != 0){
			if (!isActivityPaused){
				showToast(R.string.del_buddy_fails);
			}
		}
		else{
			mItemMap.clear();
			filterContent();
		}
	}

	// SmsAddress of a multi-chat row is parsed as a long to load member ids; the subject is read
	// by the string id, and both go to ChatMembersIntroduce.
	public void openMultiInfo() {
		Intent intentMul = new Intent(mContext.getApplicationContext(), ChatMembersIntroduce.class);
		String mucId = (String) mSelectedItem.get("SmsAddress");
		intentMul.putExtra("MucId", mucId);
		String[] memberIDs = WeiyouService.mTabCollection.getMultiChatMemberIDs(Long.parseLong(mucId));
		intentMul.putExtra("UserWeiboId", memberIDs);
		String subj = WeiyouService.mTabCollection.getMultiChatSubjectInDB(mucId);
		intentMul.putExtra("MucSubject", subj);
		mContext.startActivity(intentMul);

	}

	public void wishViewSetting() {
		Intent intent = new Intent(mContext, WishSettingView.class);
		mContext.startActivity(intent);
	}

	public void friendAssistant() {
		Intent intent = new Intent(mContext, FriendAssistant.class);
		mContext.startActivity(intent);
	}

	// After a rotation the bottom strip is measured again and, after 500 ms, scrolled to its end
	// so the newest chosen avatar stays in view.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MyLog.d(TAG, "onConfigrationChanged");
		super.onConfigurationChanged(newConfig);
		mSelectedItemHorizontalScrollView.measure(0, 0);
		MyLog.d(TAG, "mSelectedItemHorizontalScrollView run " + mSelectedItemHorizontalScrollView.getMeasuredWidth());
		mSelectedItemHorizontalScrollView.postDelayed(new Runnable() {
			public void run()
			{
				MyLog.d(TAG, "mSelectedItemHorizontalScrollView run ");
				mSelectedItemHorizontalScrollView.measure(0, 0);
				mSelectedItemHorizontalScrollView.smoothScrollTo(
						mSelectedItemHorizontalScrollView.getMeasuredWidth(), 0);
			}
		}, 500L);
	}

	// Reloads the list and then writes any restored search text into the box; setText fires the
	// search watcher, which stores the text and filters.
	public void refreshFavoritesView() {
		if(!UIUtil.serviceStopped(mContext)) {
			mFavoritesIsNull = true;
			refreshCursor(true);
			refreshFavoritesHint();
			if (mShowFavsMode == SHOW_ALL_FAVS) {
				if(StringUtil.isNotBlank(mRestoreFilterStr)) {
					searchET.setText(mRestoreFilterStr);
				}
			} else {
				if(StringUtil.isNotBlank(mRestoreFilterStrOnline)) {
					searchET.setText(mRestoreFilterStrOnline);
				}
			}
		}
	}

	// With one group only group 0 is expanded; with two or more only group 1 is, for example three
	// groups expand the second.
	private void expandAllGroup() {
		if (mGroupCount > 0) {
			switch (mGroupCount) {
			case 1:
				((ExpandableListView)mListView).expandGroup(0);
				break;
			default:
				((ExpandableListView)mListView).expandGroup(1);
				break;                
			}
		}
	}

	// Switches to the groups tab only when not already there: slides the indicator, builds or
	// refreshes the group adapter and writes back the saved group search text.
	public void showGroups() {
		MyLog.d(TAG, "showGroups()");
		mPullDownView.setTitleText(getString(R.string.updating_group_info));
		mAddButton.setImageResource(R.drawable.btn_search_group);
		mFriendLL.setVisibility(View.GONE);
		mSwitchButton.setVisibility(View.VISIBLE);
		int location_to[] = new int[2];
		int location_from[] = new int[2];
		mShowGroupsTextView.getLocationInWindow(location_from);
		mShowFavsTextView.getLocationInWindow(location_to);
		// Positive when the groups label sits to the right of the contacts label; the
		// TranslateAnimation moves the indicator by this many pixels.
		mAnimationLength = location_from[0] - location_to[0];
		if (!mIsShowGroups) {
			mShowModeFavsImage.setVisibility(View.INVISIBLE);
			mShowModeGroupsImage.setVisibility(View.INVISIBLE);
			mShowModeGroupsImage.clearAnimation();
			am2 = new TranslateAnimation(5,
					(float)mAnimationLength, 0, 0);
			am2.setFillAfter(true);
			am2.setRepeatCount(0);
			am2.setDuration(UIUtil.ANIMATION_SPEED);
			mShowModeFavsImage.setAnimation(am2);
			am2.start();
			mShowModeFavsImage.setVisibility(View.INVISIBLE);
			mIsShowGroups = true;
			// The first visit builds the group adapter through setupListView, which also sets
			// mAlphabetMode to true; later visits reuse the adapter with a fresh cursor and
			// reattach its click listener.
			if (mGroupAdapter == null) {
				setupListView(true);
				filterContent();
			} else {
				refreshCursor(true);
				mListView.setAdapter(mGroupAdapter);
				mListView.setFastScrollEnabled(true);
				mListView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int arg2, long arg3) {
						if (view.getContentDescription() != null) {
							MyLog.d(TAG, "Group Item clicked");
							mSelectedItem = mGroupItemMap.get(view.getContentDescription().toString());
							showGroupInfoView(mSelectedItem);
						}
					}
				});
			}
			hideNoFavoritesHint();
			mSwitchButton.setText("申请创建群组");
			mMyGroupCount = mGroupAdapter.getCount();
			searchET.setHint(String.valueOf(mMyGroupCount) + "个群组");

			// Writing back the saved group text fires the search watcher, which refilters only if
			// the text differs from mFilterStrGroups ignoring case.
			searchET.setText(mFilterStrGroups);
		}
	}

	// Mirror of showGroups for the contacts tab: acts only when groups are shown, restores the
	// alphabet adapter and writes back the filter and hint for the current all or online mode.
	public void showFavorites() {
		mPullDownView.setTitleText(getString(R.string.updating_favs_info));
		MyLog.d(TAG, "showFavorites()");
		mAddButton.setImageResource(R.drawable.btn_search_user);
		mSwitchButton.setVisibility(View.GONE);
		mFriendLL.setVisibility(View.VISIBLE);
		int location_to[] = new int[2];
		int location_from[] = new int[2];
		mShowGroupsTextView.getLocationInWindow(location_from);
		mShowFavsTextView.getLocationInWindow(location_to);
		mAnimationLength = location_from[0] - location_to[0];
		if (mIsShowGroups) {
			mShowModeFavsImage.setVisibility(View.VISIBLE);
			mShowModeGroupsImage.setVisibility(View.INVISIBLE);
			mShowModeFavsImage.clearAnimation();

			am1 = new TranslateAnimation(-5,
					(float)(0 - mAnimationLength), 0, 0);
			am1.setFillAfter(true);
			am1.setRepeatCount(0);
			am1.setDuration(UIUtil.ANIMATION_SPEED);

			mShowModeGroupsImage.setAnimation(am1);
			am1.start();
			mShowModeFavsImage.setVisibility(View.INVISIBLE);

			mIsShowGroups = false;
			mFavoritesIsNull = true;
			mShowModeGroupsImage.setVisibility(View.GONE);
			// Normally the alphabet adapter already exists from CreateTask, so this tab switch
			// only refreshes its cursor and reattaches the click handler.
			if (mAlphabetAdapter == null) {
				setupListView(true);
				filterContent();
			} else {
				refreshCursor(true);
				mListView.setAdapter(mAlphabetAdapter);
				mListView.setFastScrollEnabled(true);
				mListView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int arg2, long arg3) {
						if (view.getContentDescription() != null ) {
							MyLog.d(TAG, view.getContentDescription().toString());
							showWholeThreadView( mItemMap.get(view.getContentDescription().toString()) );
						}
					}
				});
			}
			refreshFavoritesHint();
			// The hint and text come from the mode that was active before groups were shown, so
			// each mode's filter survives a tab round trip.
			if (mShowFavsMode == SHOW_ONLINE_FAVS) {
				searchET.setHint(String.valueOf(mGroupCount) + "个在线好友");
				searchET.setText(mFilterStrOnline);
				mSwitchButton.setText("显示全部");
			} else if (mShowFavsMode == SHOW_ALL_FAVS) {
				searchET.setHint(String.valueOf(mFavsCount) + "个好友");
				searchET.setText(mFilterStr);
				mSwitchButton.setText("显示在线");
			}
		}
	}

	// Sets the layout, builds the search header, tab labels, subject edit text and list header and
	// footers, and wires their listeners; CreateTask relies on every view found here.
	private void showFavoritesView() {
		setContentView(R.layout.list_favs);
		mHeaderTextView = (TextView)findViewById(R.id.tv_header);
		mHeaderTextView.setText(R.string.menu_favs);

		mNoneTextView =(TextView)findViewById(R.id.tv_none);

		// The search bar is inflated on its own and added as a non-selectable list header so it
		// scrolls with the rows.
		mSearchRL = (RelativeLayout) mInflater.inflate(R.layout.favs_search_bar, null);
		mSwitchButton = (Button)mSearchRL.findViewById(R.id.bt_switch_favs);

		mFriendLL = (LinearLayout)mSearchRL.findViewById(R.id.ll_search);
		mOnlineFriendRL = (RelativeLayout)mSearchRL.findViewById(R.id.rl_search_subject);
		mAllFriendRL = (RelativeLayout)mSearchRL.findViewById(R.id.rl_search_id);
		if (mIsShowGroups) {
			mFriendLL.setVisibility(View.GONE);
			mSwitchButton.setVisibility(View.VISIBLE);
		} else {
			mSwitchButton.setVisibility(View.GONE);
			mFriendLL.setVisibility(View.VISIBLE);
		}
		// Each tap flips between the all and online modes, changes which half shows the switch
		// background, refilters, and writes back that mode's own text and count hint.
		mFriendLL.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mShowFavsMode == SHOW_ALL_FAVS) {
					mShowFavsMode = SHOW_ONLINE_FAVS;
					mAllFriendRL.setBackgroundColor(Color.TRANSPARENT);
					mOnlineFriendRL.setBackgroundResource(R.drawable.btn_swtich);
					filterContent();
					refreshFavoritesHint();
					searchET.setHint(String.valueOf(mGroupCount) + "个在线好友");
					searchET.setText(mFilterStrOnline);
				} else if ( mShowFavsMode == SHOW_ONLINE_FAVS ) {
					mShowFavsMode = SHOW_ALL_FAVS;
					mOnlineFriendRL.setBackgroundColor(Color.TRANSPARENT);
					mAllFriendRL.setBackgroundResource(R.drawable.btn_swtich);
					filterContent();
					searchET.setHint(String.valueOf(mFavsCount) + "个好友");
					searchET.setText(mFilterStr);
				}
			}
		});

		// This button is shown only in groups mode and opens the screen for requesting a new
		// group.
		mSwitchButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent mIntent =new Intent(mContext, CreateTopicGroupView.class);
				mContext.startActivity(mIntent);
				MyLog.d(TAG, "apply_create groups");
			}
		});


		mSwitchFavsGroupRL = (RelativeLayout)findViewById(R.id.rg_online);
		mShowGroupsTextView = (TextView) findViewById(R.id.rb_show_groups);
		mShowFavsTextView = (TextView) findViewById(R.id.rb_show_favs);
		mShowModeGroupsImage = (ImageView)findViewById(R.id.image_show_groups);
		mShowModeFavsImage = (ImageView)findViewById(R.id.image_show_favs);
		mShowModeGroupsImage.setVisibility(View.INVISIBLE);

		setThreadTopicEditText = new EditText(mContext); 
		setThreadTopicEditText.setSingleLine(true); 
		setThreadTopicEditText.addTextChangedListener(new MyMaxLengthTextWatcher( 
				mContext, 60, String.format(mContext.getString(R.string.thread_topic_length_limit), 
						30, 60))); 

		// Built with the starting distance of 120 pixels; showGroups and showFavorites replace the
		// indicator animation with one measured from the labels.
		am2 = new TranslateAnimation(0,
				(float)mAnimationLength, 0, 0);
		am2.setFillAfter(true);
		am2.setRepeatCount(0);
		am2.setDuration(500);


		mShowGroupsTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showGroups();

			}
		});

		mShowFavsTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showFavorites();
			}
		});

		mNoFavsHintRL = (RelativeLayout)mInflater.inflate(R.layout.no_favorites_hint, null);
		mPullDownView = (PullDownView) findViewById(R.id.pd_blog_list);
		mPullDownView.setTitleText(getString(R.string.updating_favs_info));
		mSelectedItemBottomLayout =(LinearLayout)findViewById(R.id.selected_favs_linear);
		mSelectedItemHorizontalScrollView =(HorizontalScrollView)findViewById(R.id.selected_favs_bottom_scrollview);
		mListView = (ListView)findViewById(R.id.lv_alpha_content);
		mCategoryListView = (ExpandableListView)findViewById(R.id.lv_category);
		// The header is added only once, and showSearchBox runs right after because it looks the
		// edit text up inside that header.
		if (mListView.getHeaderViewsCount() == 0) {
			MyLog.d(TAG, "Add SearchBox Header");
			mListView.addHeaderView(mSearchRL, null, false);
			mListView.setCacheColorHint(0);
			showSearchBox();
		}
		// The empty hint is a footer so it scrolls with the list and appears below any rows.
		if (mListView.getFooterViewsCount() == 0) {
			MyLog.d(TAG, "Add No Favorites Hint ");
			mListView.addFooterView(mNoFavsHintRL);
			mListView.setFooterDividersEnabled(false);
		}
		// Inside a tab host an extra invisible footer is added, so the last rows can scroll above
		// the tab bar.
		if (getParent() != null) { // In Tab View
			LinearLayout ll = (LinearLayout)mInflater.inflate(R.layout.bottom_tab_list_invisible, null);
			mListView.addFooterView(ll);
			mListView.setFooterDividersEnabled(false);
		}

		mListView.setOnCreateContextMenuListener(this);
		mListView.setCacheColorHint(0);
		// The list does not save its own state, so restored scroll or selection cannot point into
		// a cursor that has since changed.
		mListView.setSaveEnabled(false);

		// Records the pressed row before the context menu is built, and returns false so the long
		// press still opens that menu.
		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick (AdapterView<?> parent, View view, int position, long id) {
				if (view.getContentDescription() != null ) {
					mSelectedItem =  mItemMap.get(view.getContentDescription().toString());
				}

				return false;
			}
		});
	}


	protected void changeListViewAdapter(BaseAdapter adapter) {
	}

	// Category 2 and 3 open add-on screens, 1 opens the multi-chat member list, and anything else
	// is a contact, handled as a forward, a picker chat or a profile view.
	private void showWholeThreadView(HashMap<String, Object> item) {
		int categoryId = (Integer) item.get("ThreadCategory");
		switch (categoryId) {
		case 2:
		case 3:
			openAddons(categoryId);
			break;
		case 1:
			mSelectedItem = item;
			openMultiInfo();
			break;
		default:
			mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(),0);
			Intent intent = new Intent(mContext.getApplicationContext(), SingleChatsBox.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("name", item.get("UserNick").toString());
			intent.putExtra("remark", item.get("UserRemark").toString());
			intent.putExtra("phoneno", item.get("UserWeiboId").toString());
			intent.putExtra("IsOnLine", mOnLine);
			intent.putExtra("FromFavoriteview", true);
			String title = mContext.getIntent().getStringExtra("SmsBody");
			String subject;
			int protocol;
			String SHA1;
			String fid;
			long ContentSize;
			String thumb;
			int duration;
			// A SmsBody extra marks a forward: the forwarded message's fields are saved to the
			// running preferences, the single chat opens and this screen finishes.
			if(title != null) {
				protocol = mContext.getIntent().getIntExtra("SmsProtocol",0);
				SHA1 = getIntent().getStringExtra("SHA1");
				fid = getIntent().getStringExtra("fid");
				ContentSize = getIntent().getLongExtra("ContentSize",0);
				thumb = getIntent().getStringExtra("thumb");
				duration = getIntent().getIntExtra("duration",0);
				// Each field is committed separately, so all of them are on disk before the chat
				// screen starts.
				mRunnings.edit().putString("SmsBody",title).commit();
				mRunnings.edit().putInt("SmsProtocol",protocol).commit();
				mRunnings.edit().putString("SHA1",SHA1).commit();
				mRunnings.edit().putString("fid",fid).commit();
				mRunnings.edit().putLong("ContentSize",ContentSize).commit();
				mRunnings.edit().putString("video_preview_image_path", thumb).commit();
				mRunnings.edit().putInt("duration",duration).commit();
				intent.putExtra("SmsProtocol", protocol);
				subject = mContext.getIntent().getStringExtra("SmsSubject");
				MyLog.d(TAG,"Forward Subject " + subject + " protocol " + protocol);
				mRunnings.edit().putString("SmsSubject", 
						subject).commit();
				startActivity(intent);
				mContext.finish();
			} else if (mInSelectMode) {
				// In picker mode a tapped contact opens the single chat directly.
				startActivity(intent);
			} else {
				// Outside picker mode the tap opens the profile, and when launched with a title
				// the screen closes after opening it.
				mSelectedItem = item;
				openUserInfoView();
				if (mTitle != null) {
					mContext.finish();
				}
			}
			break;
		}

	}

	// Called from CreateTask.doInBackground; one OldFavsRefreshReceiver listens for all the listed
	// actions until unregisterReceivers runs in onDestroy.
	private void registerReceivers() {
		mRefreshRec = new OldFavsRefreshReceiver();
		IntentFilter intentFilter = new IntentFilter("weiyouFavoritesRefresh");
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
		registerReceiver(mRefreshRec, intentFilter);
	}

	// Hides the keyboard, closes adapter cursors, then unregisters the receiver before the
	// activity is torn down.
	public void onDestroy() {
		MyLog.d(TAG, "FavoritesView - OnDestroy()!");
		mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
		closeCursor();
		unregisterReceivers();
		super.onDestroy();
	}

	// Closes any still-open cursor of the three adapters and drops each adapter, so a later
	// refresh call finds them null and skips them.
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
		if (mGroupAdapter != null && mGroupAdapter.getCursor() != null) {
			if (!mGroupAdapter.getCursor().isClosed()) {
				mGroupAdapter.getCursor().close();
			}
			mGroupAdapter = null;
		}
	}

	// Clears both item caches, then reloads whichever adapters exist: the alphabet list by mode,
	// the grouped list by requery and the group list with a new cursor.
	public void refreshAllCursors(){
		if(mItemMap != null ) {
			mItemMap.clear();
		}

		if( mGroupItemMap != null ) {
			mGroupItemMap.clear();
		}

		// Only an adapter that already holds a cursor is reloaded, so this is safe to call before
		// the adapters are built.
		if (mAlphabetAdapter != null && mAlphabetAdapter.getCursor() != null) {
			Cursor cur;
			if (mShowFavsMode == SHOW_ONLINE_FAVS) {
				cur = WeiyouService.mTabCollection.getAlphabetFavoritesOnLineList(100, mFilterFavoriteItems, isParentExist());
			} else {
				cur = WeiyouService.mTabCollection.getAlphabetFavoritesList(100, mFilterFavoriteItems, isParentExist());
			}
			mAlphabetAdapter.changeCursor(cur);
		}
		if (mAdapter != null && mAdapter.getCursor() != null) {
			mAdapter.getCursor().requery();
		}
		if (mGroupAdapter != null && mGroupAdapter.getCursor() != null) {
			Cursor cur = WeiyouService.mTabCollection.getGroupsListInFavoritesView(XmsConn.getWeiboId(mContext));
			mGroupAdapter.changeCursor(cur);
		}
	}

	private void unregisterReceivers() {
		if (mRefreshRec != null) {
			unregisterReceiver(mRefreshRec);
			mRefreshRec = null;
		}
	}

	private void openUserInfoView() {
		String weiboid = (String) mSelectedItem.get("UserWeiboId");
		Intent intent = new Intent(mContext, UserInfoView.class);
		intent.putExtra("UserWeiboId", weiboid);
		mContext.startActivity(intent);
	}

	// In online mode the online count and hint are refreshed first; then the ContentValues Count
	// gives how many FavoritesNumber_i, UserStatus_i and UserStatusResource_i triples to apply to
	// cached items and visible rows.
	public void changeStatus(Intent intent) {
		if (mShowFavsMode == SHOW_ONLINE_FAVS) {
			Cursor cur = WeiyouService.mTabCollection.getAlphabetFavoritesOnLineList(100, mFilterFavoriteItems, isParentExist());
			mGroupCount = cur.getCount();
			searchET.setHint(String.valueOf(mGroupCount) + "个在线好友");
			cur.close();
			notifyAdapterDataChanged();
		}


		// Every index below Count must carry all three keys, since getAsInteger results are
		// unboxed directly into int.
		ContentValues mResult = (ContentValues)intent.getParcelableExtra("ContentValue");

		int count = mResult.getAsInteger("Count");
		for(int i = 0; i < count; i++ ) {
			String number = mResult.getAsString("FavoritesNumber_" + i);
			int status = mResult.getAsInteger("UserStatus_" + i);
			String statusRes = mResult.getAsString("UserStatusResource_" + i);
			HashMap<String, Object> item = mItemMap.get(number);
			// Processing stops at the first number with no cached item or no visible row, so
			// entries after it in the same intent are left as they were.
			if(item == null){
				return;
			}
			item.put("UserStatus", status);
			item.put("UserStatusText", statusRes);

			View view = getItemView(number);
			if(view == null){
				return;
			}

			BuddyItemHolder holder = (BuddyItemHolder)view.getTag();

			// A row shows as online only when its status is above zero and the client itself is
			// online; otherwise the text and icon are hidden and the offline string is set.
			if(status > 0 && mOnLine) {
				holder.tv_statusText.setVisibility(View.VISIBLE);
				holder.tv_statusText.setText(statusRes);
				holder.image_isOnline.setVisibility(View.VISIBLE);
				holder.image_isOnline.setBackgroundResource(R.drawable.image_isonline);
			} else {
				holder.tv_statusText.setVisibility(View.INVISIBLE);
				holder.tv_statusText.setText(getResources().getString(R.string.status_offline));
				holder.image_isOnline.setVisibility(View.INVISIBLE);
				holder.image_isOnline.setBackgroundResource(R.drawable.image_notonline);
			}
		}
	}

	public void notifyAdapterDataChanged() {
		// Runs only while the service's table collection exists and its database is open.
		if ( WeiyouService.mTabCollection != null && WeiyouService.mTabCollection.db.isOpen() ) {
			MyLog.d(TAG, "Notify Adapter Data Changed!");
			// Groups mode with text reruns the group query by the raw group text; with no text it
			// requeries the existing cursor and updates the count hint.
			if (mIsShowGroups) {
				if (mFilterStrGroups.length() != 0) {
					mLikepattern = new StringBuffer("%");
					for (int index = 0; index < mFilterStr.length(); index++) {
						if (mFilterStr.charAt(index) == '_') {
							mLikepattern.append("/_").append("%");
						} else if (mFilterStr.charAt(index) == '%') {
							mLikepattern.append("/%").append("%");
						} else {
							mLikepattern.append(mFilterStr.charAt(index)).append("%");
						}
					}

					Cursor cur = WeiyouService.mTabCollection.getGroupsListInFavoritesView(XmsConn.getWeiboId(mContext), mFilterStrGroups);

					mFavoritesIsNull = true;
					searchET.requestFocus();
					adapterChangeCursor(cur);
				} else {
					mGroupAdapter.getCursor().requery();
					mMyGroupCount = mGroupAdapter.getCount();
					searchET.setHint(String.valueOf(mMyGroupCount) + "个群组");
				}
			} else if (mAlphabetMode) {
				// Marks whether the built pattern contains an escaped character; it is passed to
				// the search query with the pattern.
				boolean needEscape;
				if (mAlphabetAdapter != null) {
					// With no text for the current mode the plain list is reloaded and the mode's
					// count hint updated; otherwise a search pattern is built.
					if ( ( (mShowFavsMode == SHOW_ALL_FAVS) && (mFilterStr.length() == 0) ) ||
							((mShowFavsMode != SHOW_ALL_FAVS) && (mFilterStrOnline.length() == 0))
					) {
						if (mShowFavsMode == SHOW_ONLINE_FAVS) {
							Cursor cur = WeiyouService.mTabCollection.getAlphabetFavoritesOnLineList(100, mFilterFavoriteItems, isParentExist());
							mAlphabetAdapter.changeCursor(cur);
							mGroupCount = mAlphabetAdapter.getCount();
							searchET.setHint(String.valueOf(mGroupCount) + "个在线好友");
						} else {
							Cursor cur = WeiyouService.mTabCollection.getAlphabetFavoritesList(100, mFilterFavoriteItems, isParentExist());
							mAlphabetAdapter.changeCursor(cur);
							mFavsCount = WeiyouService.mTabCollection.getFavsNumber();
							searchET.setHint(String.valueOf(mFavsCount) + "个好友");
						}
					} else {
						needEscape = false;
						if (mShowFavsMode == SHOW_ALL_FAVS) {
							// Every character is followed by %, and _ or % become /_ or /%, so
							// "a_b" becomes "%a%/_%b%", which matches those characters in order
							// with anything between.
							mLikepattern = new StringBuffer("%");
							for (int index = 0; index < mFilterStr.length(); index++) {
								if (mFilterStr.charAt(index) == '_') {
									mLikepattern.append("/_").append("%");
									needEscape = true;
								} else if (mFilterStr.charAt(index) == '%') {
									mLikepattern.append("/%").append("%");
									needEscape = true;
								} else {
									mLikepattern.append(mFilterStr.charAt(index)).append("%");
								}
							}
						} else {
							mLikepattern = new StringBuffer("%");
							for (int index = 0; index < mFilterStrOnline.length(); index++) {
								if (mFilterStrOnline.charAt(index) == '_') {
									mLikepattern.append("/_").append("%");
									needEscape = true;
								} else if (mFilterStrOnline.charAt(index) == '%') {
									mLikepattern.append("/%").append("%");
									needEscape = true;
								} else {
									mLikepattern.append(mFilterStrOnline.charAt(index)).append("%");
								}
							}
						}
						Cursor cur;
						if (mShowFavsMode == SHOW_ALL_FAVS) {
							if (mInSelectMode) {
								cur = WeiyouService.mTabCollection.getOnlyFriendsSearchResult(isParentExist(), mLikepattern.toString(),
										mFilterFavoriteItems, needEscape);
							} else {
								cur = WeiyouService.mTabCollection.getFavsSearchResult(isParentExist(), mLikepattern.toString(),
										mFilterFavoriteItems, needEscape);
							}
						} else {
							cur = WeiyouService.mTabCollection.getFavsSearchResultOnline(isParentExist(), mLikepattern.toString(), 
									mFilterFavoriteItems, needEscape);
						}

						mNoneTextView.setVisibility(cur.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
						mNoneTextView.getLayoutParams().height = cur.getCount() == 0 ? LayoutParams.WRAP_CONTENT : 0;

						mFavoritesIsNull = true;
						searchET.requestFocus();
						adapterChangeCursor(cur);
					}
				}
			} else {
				// In the grouped layout the existing cursor is only requeried.
				if ( mAdapter != null ){
					mAdapter.getCursor().requery();
				}
			}
		}
	}

	// Returns the cached row view only while it still displays this id; list rows are recycled, so
	// a stored view may now show a different contact.
	private View getItemView(String weiboid) {
		HashMap<String, Object> item = mItemMap.get(weiboid);
		if(item == null){
			MyLog.w(TAG, "Cannot find related item!");
			return null;
		}
		View view = (View)item.get("View");
		if (view == null) {
			MyLog.w(TAG, "Cannot find responding view");
			return null;
		}
		// The content description is the id the binder last put on the view, so a mismatch means
		// the view was rebound to another row.
		boolean visiable = weiboid.equals( view.getContentDescription().toString() );
		if(!visiable) {
			MyLog.w(TAG, "Cannot find responding view, or view is invisible");
			return null;
		}
		return view;
	}

	// Same check as getItemView, applied to group rows and mGroupItemMap.
	private View getGroupItemView(String gid) {
		HashMap<String, Object> item = mGroupItemMap.get(gid);
		if(item == null){
			MyLog.w(TAG, "Cannot find related item!");
			return null;
		}
		View view = (View)item.get("View");
		if (view == null) {
			MyLog.w(TAG, "Cannot find responding view");
			return null;
		}
		boolean visiable = gid.equals( view.getContentDescription().toString() );
		if(!visiable) {
			MyLog.w(TAG, "Cannot find responding view, or view is invisible");
			return null;
		}
		return view;
	}

	// The bottom-strip tile is updated at once when the new file exists; the list row is updated
	// by AvatarRefreshTask off the main thread.
	public void changeAvatar(Intent intent) {
		String weiboid = intent.getStringExtra("UserWeiboId");
		String avatarfile = intent.getStringExtra("UserAvatarId");

		if (mSelectedItemBottomMap.containsKey(weiboid) && UIUtil.isAvatarBitmapExists(avatarfile)) {
			LinearLayout ll = mSelectedItemBottomMap.get(weiboid);
			ImageView img = (ImageView)ll.findViewById(R.id.img_avatar);
			img.setImageBitmap( BitmapUtil.getAvatarBitmap(avatarfile, mContext) );
		}

		MyLog.d(TAG, "weiboid " + weiboid + " change avatar " + avatarfile);
		new AvatarRefreshTask(intent, mContext).execute(avatarfile);
	}

	// Loads a changed avatar off the main thread and puts it into the avatar cache and the visible
	// row; a MucId extra marks the change as belonging to a multi chat.
	class AvatarRefreshTask extends AsyncTask<String, Void, Drawable> {
		private String mWeiboId;
		private String mMucKey;
		private String mKey;
		private boolean isMucAvatar = false;

		public AvatarRefreshTask(Intent intent, Activity context) {
			mWeiboId = intent.getStringExtra("UserWeiboId");
			mMucKey = intent.getStringExtra("MucId");
			isMucAvatar = StringUtil.isNotBlank(mMucKey);
			// A multi chat is keyed by its MucId; a contact's key is the weibo id passed through
			// StringUtil.encodeId with 0.
			mKey = isMucAvatar ? mMucKey:  StringUtil.encodeId(mWeiboId, 0);
			MyLog.d(TAG, "Init mKey " + mKey + " mWeiboId " + mWeiboId);    
		}

		/**
		 * Decodes the new file at the row avatar width first; for a contact that drawable is the
		 * result, for a multi chat it is stored for the member and the chat's composite icon is
		 * rebuilt.
		 */
		@Override
		protected Drawable doInBackground(String... params) {
			Drawable drawable = new BitmapDrawable(mContext.getResources(), BitmapUtil.getAvatarBitmap(params[0], mContext, mAvatarWidth));
			// For a contact only the cached item's avatar file is updated here; onPostExecute
			// caches and shows the drawable.
			if (!isMucAvatar) {
				HashMap<String, Object> item = mItemMap.get(mKey);
				if (item != null) {
					item.put("UserAvatarId", params[0]);
				}
			} else {
				// The member's own drawable is cached under the member's weibo id, and the
				// alphabet cursor is requeried on the main thread so its rows rebind.
				mAvatarMap.put(mWeiboId, new SoftReference<Drawable>(drawable));
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mAlphabetAdapter != null && mAlphabetAdapter.getCursor() != null) {
							mAlphabetAdapter.getCursor().requery();
						}
					}  
				});
				HashMap<String, Object> mItem = (HashMap<String, Object>) mItemMap.get(mKey);
				if (mItem != null && mItem.get("IdCount") != null) {
					int memberCount = (Integer) mItem.get("IdCount");
					// A chat whose IdCount is 0 gets the empty-group icon; otherwise the member
					// avatars are composed at size 44 with the flag telling whether the user is a
					// member.
					if (memberCount == 0) {
						drawable = getResources().getDrawable(R.drawable.icon_group_null);
					} else {
						drawable = BitmapUtil.composeMutiChatIcon(WeiyouService.mTabCollection.getMultiChatMemberAvatarFileList(Long.parseLong(StringUtil.decodeId(mMucKey, 1))), mContext, 44, WeiyouService.mTabCollection.weiMultiChatsTable.isMeIn(StringUtil.decodeId(mMucKey, 1)));
					}

				} else {
					// With no cached chat item the task yields null, and onPostExecute then does
					// nothing.
					drawable = null;
				}
			}
			return drawable;
		}  

		/**
		 * Caches the drawable under the task's key and shows it only if getItemView confirms the
		 * row still displays that key.
		 */
		@Override
		protected void onPostExecute(Drawable result) {
			if (result != null) {
				SoftReference<Drawable> ref = new SoftReference<Drawable>(result);
				mAvatarMap.put(mKey, ref);
				View view = getItemView(mKey);
				if (view != null) {
					ImageView imageIcon = (ImageView)view.findViewById(R.id.image_icon);
					imageIcon.setImageDrawable(result);
				}
				MyLog.d(TAG, "onPostExecute() - mKey " + mKey + " Change Avatar view isNull " + (view == null) );
				super.onPostExecute(result);
			}
		}
	}

	// Refreshes rows only when the client's online state actually changes, since binders show
	// status only while online.
	public void changeOnLine(Intent intent) {
		boolean isOnLine = intent.getBooleanExtra("IsOnLine", true);
		if (isOnLine != mOnLine) {
			mOnLine = isOnLine;
			notifyAdapterDataChanged();
		}
	}

	// Runs only while the service is up; isClear drops both item caches so binders rebuild them
	// from the new rows instead of reusing old values.
	public void refreshCursor(boolean isClear) {
		if(!UIUtil.serviceStopped(mContext)) {
			if(isClear) {
				mItemMap.clear();
				mGroupItemMap.clear();
			}
			Cursor cur;
			// Groups, online contacts and all contacts each have their own query; the online query
			// also updates mGroupCount for the hint.
			if (mIsShowGroups){
				cur = WeiyouService.mTabCollection.getGroupsListInFavoritesView(XmsConn.getWeiboId(mContext));
				mMyGroupCount = cur.getCount();
				searchET.setHint(String.valueOf(mMyGroupCount) + "个群组");
			} else if (mShowFavsMode == SHOW_ONLINE_FAVS) {
				cur = WeiyouService.mTabCollection.getAlphabetFavoritesOnLineList(100, mFilterFavoriteItems, isParentExist());
				mGroupCount = cur.getCount();
			} else {
				cur = WeiyouService.mTabCollection.getAlphabetFavoritesList(100, mFilterFavoriteItems, isParentExist());
			}
			MyLog.d(TAG, "Favorites Count " + cur.getCount());

			mNoneTextView.setVisibility(cur.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
			mNoneTextView.getLayoutParams().height = cur.getCount() == 0 ? LayoutParams.WRAP_CONTENT : 0;

			// The all-contacts count is refreshed whatever the mode, so the hint is right when
			// switching back.
			mFavsCount = WeiyouService.mTabCollection.getFavsNumber();

			adapterChangeCursor(cur);
		}
	}

	private boolean isParentExist() {
		return (mContext.getParent() == null ? false : true);
	}

	// Routes the cursor to the adapter of the current mode; the adapter for that mode must already
	// exist. CursorAdapter.changeCursor closes the cursor it replaces.
	private void adapterChangeCursor(Cursor cur) {
		if(mIsShowGroups){
			mGroupAdapter.changeCursor(cur);
		} else if (mAlphabetMode) {
			mAlphabetAdapter.changeCursor(cur);
		} else {
			mAdapter.changeCursor(cur);
		}
	}

	// checkbox_2 shows a checked box and checkbox_1 an empty one.
	private void changeCheckBoxBackground(ImageView chooseFavBox, boolean checked){
		chooseFavBox.setImageResource((checked ? R.drawable.checkbox_2 : R.drawable.checkbox_1));
	}

	// Builds and attaches the adapter for the current mode with its click handlers; it needs the
	// formatter and preferences from CreateTask, so it runs only in CreateTask.onPostExecute or
	// later.
	private void setupListView(boolean newAlphabetMode) {
		if(!UIUtil.serviceStopped(mContext)) {
			mAddonVisibleMode = getAddOnVisible();
			mAlphabetMode = newAlphabetMode;

			mPullDownView.setUpdateHandle(this);
			mPullDownView.setUpdateDate(formatter.format(System.currentTimeMillis()));

			refreshFavoritesHint();
			// Groups mode builds GroupAdapter on the user's groups; a tap opens that group's info
			// screen by the row id.
			if( mIsShowGroups ) {
				Cursor cur = WeiyouService.mTabCollection.getGroupsListInFavoritesView(XmsConn.getWeiboId(mContext));

				mNoneTextView.setVisibility(cur.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
				mNoneTextView.getLayoutParams().height = cur.getCount() == 0 ? LayoutParams.WRAP_CONTENT : 0;
				
				mGroupAdapter = new GroupAdapter(mContext, R.layout.item_group_in_favs, cur);
				mListView.setAdapter(mGroupAdapter);
				mListView.setFastScrollEnabled(true);
				mListView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int arg2, long arg3) {
						if (view.getContentDescription() != null ) {
							MyLog.d(TAG, "Group Item clicked");
							mSelectedItem = mGroupItemMap.get(view.getContentDescription().toString());
							showGroupInfoView(mSelectedItem);
						}
					}
				});
				hideNoFavoritesHint();
			} else if (mAlphabetMode) {
					Cursor cur;
					if (mShowFavsMode == SHOW_ONLINE_FAVS) {
						cur = WeiyouService.mTabCollection.getAlphabetFavoritesOnLineList(100, mFilterFavoriteItems, isParentExist());
					} else {
						cur = WeiyouService.mTabCollection.getAlphabetFavoritesList(100, mFilterFavoriteItems, isParentExist());
					}
					
					mNoneTextView.setVisibility(cur.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
					mNoneTextView.getLayoutParams().height = cur.getCount() == 0 ? LayoutParams.WRAP_CONTENT : 0;
					
					// Picker mode uses the checkbox row layout; otherwise the plain layout, and
					// the add button is hidden when the screen was opened to forward a message.
					if (mInSelectMode) {
						mAlphabetAdapter = new FavoritesAlphabetAdapter(mContext,R.layout.item_favorite, cur);
					} else {
						mAlphabetAdapter = new FavoritesAlphabetAdapter(mContext,R.layout.item_favorite2, cur);
						if(!TextUtils.isEmpty(mContext.getIntent().getStringExtra("SmsBody"))) {
							mAddButton = (ImageView)findViewById(R.id.bt_right_add);
							mAddButton.setVisibility(View.GONE);
						}
					}
					mListView.setAdapter(mAlphabetAdapter);
					// In picker mode a tap flips the row's cached SelectCheckbox state; outside
					// picker mode it opens the row through showWholeThreadView.
					mListView.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View view,
								int arg2, long arg3) {
							if (view.getContentDescription() != null ) {
								String selectID;
								boolean selectItem;
								if(mInSelectMode) {
									selectID = view.getContentDescription().toString();
									// The cached flag decides the new state, so the row cache must
									// exist for the tapped id.
									if ((Boolean) mItemMap.get(selectID).get("SelectCheckbox")) {
										selectItem = false;
									} else {
										selectItem = true;
									}
									if (selectItem) {
										if(!mSelectFavoriteItems.contains(selectID)){
											// Adding is refused at the cap; with a limit of 9, one
											// preset member and eight picks give 9, so a tenth tap
											// only shows the limit toast.
											if(getSelectedChatMembersCount() >= mMaxSelectLimit) {
												showToast(String.format(mContext.getString(R.string.toast_select_fav_limit), mMaxSelectLimit));
												return;
											}
											mSelectFavoriteItems.add(selectID);
											addBottomLinearLayout(selectID);
											MyLog.d(TAG, "add " + selectID);
										}
										if(mSelectFavoriteItems.size() > 0){
											mFinishButton.setEnabled(true);
										}
									} else {
										if (mSelectFavoriteItems.contains(selectID)) {
											mSelectFavoriteItems.remove(selectID);
											removeBottomLinearLayout(selectID,false);
											MyLog.d(TAG, "delete " + selectID);
										}
										// Done is disabled once the last pick is removed and
										// enabled again by the next pick.
										if(mSelectFavoriteItems.size() == 0) mFinishButton.setEnabled(false);
									}
									// The header appends the current count, preset members
									// included, to the launch title.
									mHeaderTextView.setText(mTitle + String.format(mContext
											.getString(R.string.favorites_view_already_choose), getSelectedChatMembersCount()));
									MyLog.d(TAG, "weiboid " + selectID + "  selectItem " + selectItem);
									changeCheckBoxBackground((ImageView)view.findViewById(R.id.select_checkbox),selectItem);
									mItemMap.get(view.getContentDescription().toString()).put("SelectCheckbox", selectItem);
								} else {
									MyLog.d(TAG, view.getContentDescription().toString());
									showWholeThreadView( mItemMap.get(view.getContentDescription().toString()) );
								}
							}
						}
					});
			} else {
				// The grouped layout starts with no group cursor; refreshCursor supplies it
				// through adapterChangeCursor.
				if (mInSelectMode) {
					mAdapter = new FavoritesListAdapter(mContext, null, R.layout.header_friend, R.layout.item_favorite);
				} else {
					mAdapter = new FavoritesListAdapter(mContext, null, R.layout.header_friend, R.layout.item_favorite2);
				}

				((ExpandableListView)mListView).setAdapter(mAdapter);

				((ExpandableListView)mListView).setOnGroupClickListener(new OnGroupClickListener() {
					@Override
                    public boolean onGroupClick(ExpandableListView listview, View groupview, int groupPosition, long arg3) {
                        // Runs before the list changes the expanded state, so an expanded group
                        // gets the collapsed arrow and a collapsed group the expanded one,
                        // matching bindGroupView.
                        ImageView iv = (ImageView)groupview.findViewById(R.id.iv_group_indicator);
                        iv.setImageResource(listview.isGroupExpanded(groupPosition) ? R.drawable.cat_arrow1 : R.drawable.cat_arrow2);
						return false;
					}
				});
				((ExpandableListView)mListView).setOnChildClickListener(new OnChildClickListener() {
					// In picker mode a tap toggles the member like the alphabetical list does;
					// otherwise the row opens through showWholeThreadView.
					@Override
                    public boolean onChildClick(ExpandableListView arg0, View view, int arg2, int arg3, long arg4) {
						if (view.getContentDescription() != null) {
							if(mInSelectMode) {
								String selectID = view.getContentDescription().toString();
								MyLog.d(TAG, "selectID : " + selectID + " mItemMap : " + mItemMap.toString());
								boolean selectItem;
								if ((Boolean) mItemMap.get(selectID).get("SelectCheckbox")) {
									selectItem = false;
								} else {
									selectItem = true;
								}
								if (selectItem) {
									if (!mSelectFavoriteItems.contains(selectID)) {
										if (getSelectedChatMembersCount() >= mMaxSelectLimit) {
											showToast(String.format(mContext
													.getString(R.string.toast_select_fav_limit), mMaxSelectLimit));
											return false;
										}
										mSelectFavoriteItems.add(selectID);
										addBottomLinearLayout(selectID);
										MyLog.d(TAG, "add");
									} 
									if (mSelectFavoriteItems.size() > 0) {
										mFinishButton.setEnabled(true);
									}
								} else {
									if (mSelectFavoriteItems.contains(selectID)) {
										mSelectFavoriteItems.remove(selectID);
									}
								}
								removeBottomLinearLayout(selectID,false);
								mHeaderTextView.setText(mTitle + String.format(mContext.getString(R.string.favorites_view_already_choose), getSelectedChatMembersCount()));
								MyLog.d(TAG, "weiboid "+selectID+"  selectItem "+selectItem);
								changeCheckBoxBackground((ImageView)view.findViewById(R.id.select_checkbox),selectItem);
								mItemMap.get(view.getContentDescription().toString()).put("SelectCheckbox", selectItem);
								if(mSelectFavoriteItems.size() == 0){
									mFinishButton.setEnabled(false);
								}
							} else {
								HashMap<String, Object> item = mItemMap.get(view.getContentDescription().toString());
								showWholeThreadView(item);
							}
						}
						// Returning false lets the list continue its normal child-click handling.
						return false;
					}
				});
			}
		}
	}

	// Category 2 opens the wish thread and 3 the buddy suggestion screen; any other value starts
	// an empty intent.
	private void openAddons(int categoryId) {

		Intent intent = new Intent();
		switch (categoryId) {
		case 2:
			intent = new Intent(mContext, WishThreadView.class);
			break;
		case 3:
			intent = new Intent(mContext, BuddySuggestView.class);
			break;
		default:
			break;
		}
		mContext.startActivity(intent);
	}

	// Binds a multi-chat row: column 18 holds the chat code, column 0 the other-member count and
	// column 1 the subject; the row's cache key is the code encoded with category 1.
	private void bindMultiItem(View rl, Context context, Cursor cur) {
		String mucCode = cur.getString(18);
		int categoryId = 1;
		String mucId = StringUtil.encodeId(mucCode, categoryId);
		int count = cur.getInt(0);
		HashMap<String, Object> item = mItemMap.get(mucId);
		// Decoding the key gives back the numeric chat id used for member queries and stored as
		// the item's SmsAddress.
		long mucid = Long.parseLong( StringUtil.decodeId(mucId, categoryId) );
		String name = cur.getString(1);
		// A blank subject is replaced by one composed from the chat's members.
		if (StringUtil.isBlank(name)) {
			name = WeiyouService.mTabCollection.composeMultiChatSubject(mucCode);
		}
		MyLog.d(TAG, "multi name " + name);
		if (item == null) {
			HashMap<String, Object> newItem = new HashMap<String, Object>();
			newItem.put("ThreadCategory", categoryId);
			newItem.put("ContactFullName", name);
			newItem.put("SmsAddress", Long.toString(mucid));
			mItemMap.put(mucId, newItem);
		} 
		rl.setContentDescription(mucId);

		ImageView image_icon = (ImageView) rl.findViewById(R.id.image_icon);
		image_icon.setContentDescription( Integer.toString(categoryId) );
		UIUtil.setGrayColorFilter(image_icon, 1, "");
		// The composite icon is built only when the soft reference is missing or was cleared;
		// building it also starts background downloads for members whose avatars are absent.
		SoftReference<Drawable> avatarSoftRef = mAvatarMap.get(mucId);
		if (avatarSoftRef == null || avatarSoftRef.get() == null) {
			Drawable drawable;
			if (count == 0) {
				drawable = context.getResources().getDrawable(R.drawable.icon_group_null);
			} else {
				drawable = BitmapUtil.composeMutiChatIcon(WeiyouService.mTabCollection.getMultiChatMemberAvatarFileList(mucid), mContext, 44, WeiyouService.mTabCollection.weiMultiChatsTable.isMeIn(Long.toString(mucid)) );
				ArrayList<String> idArr = WeiyouService.mTabCollection.getMissingAvatarWeiboIdsInMuc(mucid);
				for (String missid : idArr)
				{
					UIUtil.notifyBackgroundDownloadAvatar(mContext, missid, "50", mucId);
				}
			}
			avatarSoftRef = new SoftReference<Drawable>(drawable);
			mAvatarMap.put(mucId, avatarSoftRef);
		} 

		image_icon.setImageDrawable(avatarSoftRef.get());
		image_icon.setContentDescription(mucId);
		image_icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {  
				mSelectedItem =  mItemMap.get(v.getContentDescription().toString());
				openMultiInfo();
			}
		});


		TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
		// Names longer than 14 characters are cut to 12 plus "...", then the member count plus one
		// for the user is added; a 20-character subject with count 3 shows the first 12
		// characters, "...", then "(4)".
		if (name.length() > 14)
			name = name.subSequence(0, 12) + "...";
		name = name + "(" + Integer.toString(count + 1) + ")";
		tv_name.setText(name);

		TextView tv_signature = (TextView) rl.findViewById(R.id.tv_signature);
		tv_signature.setVisibility(View.GONE);

		ImageView image_isOnline = (ImageView) rl.findViewById(R.id.image_isonline);
		image_isOnline.setVisibility(View.GONE);
		TextView tv_statusText = (TextView) rl.findViewById(R.id.tv_statustext);
		tv_statusText.setVisibility(View.INVISIBLE);
		TextView bt_add = (TextView) rl.findViewById(R.id.bt_add);
		bt_add.setVisibility(View.GONE);
	}

	// Binds an add-on row: column 0 is its category and column 1 its name, cached under the
	// category encoded with 2, and the icon comes from UIUtil.getAddOnImage.
	private void bindAddOnItem(View rl, Context context, Cursor cur){
		int categoryId = cur.getInt(0);
		String itemId  = StringUtil.encodeId(Integer.toString(categoryId), 2);
		String name =  cur.getString(1);
		HashMap<String, Object> item = mItemMap.get(itemId);
		if (item == null) {
			HashMap<String, Object> newItem = new HashMap<String, Object>();
			newItem.put("ThreadCategory", categoryId);
			mItemMap.put(itemId, newItem);
		} 

		ImageView image_icon = (ImageView) rl.findViewById(R.id.image_icon);
		image_icon.setImageResource( UIUtil.getAddOnImage(categoryId) );
		image_icon.setContentDescription( Integer.toString(categoryId) );
		UIUtil.setGrayColorFilter(image_icon, 1, "");
		image_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyLog.d(TAG, "addons_icon");
				// The icon's content description holds the category, so "2" opens the wish
				// settings and "3" the friend assistant.
				if( v.getContentDescription().equals("2") ) {
					wishViewSetting();
				} else if ( v.getContentDescription().equals("3") ) {
					friendAssistant();
				}
			}
		});
		TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
		tv_name.setText(name);
		TextView tv_signature = (TextView) rl.findViewById(R.id.tv_signature);
		tv_signature.setText("");
		TextView tv_statusText = (TextView) rl.findViewById(R.id.tv_statustext);
		tv_statusText.setVisibility(View.INVISIBLE);
		rl.setContentDescription(itemId);

		TextView bt_add = (TextView) rl.findViewById(R.id.bt_add);
		bt_add.setVisibility(View.GONE);

	}

	// Walks the whole cursor once and caches an item for every contact id not yet cached, then
	// puts the cursor back where it was, so the first bind fills the cache for all rows.
	private void composeFriendDataItemMap(Cursor cur) {
		int originPosition = cur.getPosition();
		cur.moveToFirst();
		// Each column index here is the one bindFavoriteItem reads, so both methods must change
		// together if the query's columns move.
		while ( ! cur.isAfterLast()) {
			String weiboid = cur.getString(8);
			HashMap<String, Object> item = mItemMap.get(weiboid);
			if (item == null) {
				String remark   = StringUtil.parseNull(cur.getString(19));
				String contactFullName = StringUtil.parseNull(cur.getString(20));
				String name = TableCollection.getContactName(cur.getString(5),
						cur.getString(1), cur.getString(2) );
				String nick = StringUtil.parseNull( cur.getString(5) );
				String signature = StringUtil.parseNull( cur.getString(6) );
				weiboid = cur.getString(8);
				int gender = cur.getInt(9);
				String address = StringUtil.parseNull( cur.getString(10) );
				String intro = StringUtil.parseNull( cur.getString(11) );
				int isFriend = cur.getInt(21);
				int flag = cur.getInt(15);
				String avatarfile = StringUtil.parseNull( cur.getString(7) );
				int status = cur.getInt(3);
				String status_text = StringUtil.parseNull( cur.getString(4) );
				HashMap<String, Object> newItem = new HashMap<String, Object>();
				newItem.put("ContactFullName", name);
				newItem.put("UserStatus", status);
				newItem.put("UserStatusText", status_text);
				newItem.put("UserNick", nick);
				newItem.put("UserSignature", signature);
				newItem.put("UserWeiboId", weiboid);
				newItem.put("UserGender", gender);
				newItem.put("UserCity", address);
				newItem.put("UserNote", intro);
				newItem.put("FavoritesFlag", flag);
				newItem.put("UserRemark", remark);
				newItem.put("user_is_friend", isFriend);
				newItem.put("UserContactName", contactFullName);
				newItem.put("ThreadCategory", 0);
				newItem.put("UserAvatarId", avatarfile);
				// The checkbox state is seeded from the current picks so rows rebuilt after a
				// refresh keep their ticks.
				if(mSelectFavoriteItems.contains(weiboid)) {
					newItem.put("SelectCheckbox", true);
				}else
				{
					newItem.put("SelectCheckbox", false);
				}
				mItemMap.put(weiboid, newItem);
			}
			cur.moveToNext();
		}
		// The adapter is binding at the original position, so the cursor must be back there before
		// the caller reads more columns.
		cur.moveToPosition(originPosition);
	}

	// Binds a contact row: fills the cache if needed, refreshes changeable fields from the cursor,
	// stores the row view, and sets up avatar, status, name, signature and add button.
	private void bindFavoriteItem(View rl, Context context, Cursor cur) {
		String weiboid = cur.getString(8);
		if ( mItemMap.get(weiboid) == null )
		{
			composeFriendDataItemMap(cur);
		}
		HashMap<String, Object> item = mItemMap.get(weiboid);

		String remark   = StringUtil.parseNull(cur.getString(19));
		String contactFullName = StringUtil.parseNull(cur.getString(20));
		String name = TableCollection.getContactName(cur.getString(5), cur.getString(1), cur.getString(2));
		String nick = StringUtil.parseNull( cur.getString(5) );
		String signature = StringUtil.parseNull( cur.getString(6) );
		int status = cur.getInt(3);
		String status_text = StringUtil.parseNull( cur.getString(4) );
		String itemWeiboId = (String) item.get("UserWeiboId");
		int gender = (Integer) item.get("UserGender");
		int flag = (Integer) item.get("FavoritesFlag");
		String avatarfile = (String)item.get("UserAvatarId");
		int isFriend = (Integer)item.get("user_is_friend");

		item.put("UserNick", nick);
		item.put("UserSignature", signature);
		item.put("ContactFullName", name);
		item.put("UserRemark", remark);
		item.put("UserContactName", contactFullName);
		item.put("UserStatus", status);
		item.put("UserStatusText", status_text);
		// The view is stored so getItemView and changeStatus can update this row in place while it
		// still shows this id.
		item.put("View", rl);
		rl.setContentDescription(itemWeiboId);
		BuddyItemHolder holder;
		// A BuddyItemHolder is made once per row view and kept as its tag, so recycled views skip
		// the findViewById lookups.
		if (rl.getTag() == null) {
			holder = new BuddyItemHolder(rl);
			rl.setTag(holder);
		} else {
			holder = (BuddyItemHolder) rl.getTag();
		}
		// When adding members to an existing chat, preset members' rows get zero height and all
		// others regain their natural height.
		if ( mMultiChatOpen ) {
			if ( StringUtil.containsString(mFilterFavoriteItems, itemWeiboId) ) {
				rl.getLayoutParams().height = 0;
				rl.invalidate();
				MyLog.d(TAG, "hide " + nick);
			} else {
				rl.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			}
		}

		if(mInSelectMode) {
			holder.selectView.setVisibility(View.VISIBLE);
			changeCheckBoxBackground(holder.selectView,mSelectFavoriteItems.contains(itemWeiboId));
			holder.tv_signature.setVisibility(View.GONE);
		}
		// Decodes the avatar only when the soft reference is missing or was cleared.
		SoftReference<Drawable> avatarSoftRef = mAvatarMap.get(itemWeiboId);
		if (avatarSoftRef == null || avatarSoftRef.get() == null) {
			Drawable drawable = BitmapUtil.getAvatarDrawable(avatarfile, mContext, gender, mAvatarWidth);
			avatarSoftRef = new SoftReference<Drawable>(drawable);
			mAvatarMap.put(itemWeiboId, avatarSoftRef);
		}

		holder.image_icon.setImageDrawable(avatarSoftRef.get());
		holder.image_icon.setContentDescription(itemWeiboId);
		holder.image_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {   
				if(!mInSelectMode) {
					mSelectedItem = mItemMap.get( v.getContentDescription().toString() );
					openUserInfoView();
				}
			}
		});
		// Requests a download only when the file is missing and bit 0x20 of the cached flag is
		// clear; setting that bit makes later binds of the same row skip a repeat request.
		if ( !UIUtil.isAvatarBitmapExists(avatarfile) && ((flag & 0x20) != 0x20 ) ) {
			MyLog.d(TAG, "avatarfile " + avatarfile   + " " + UIUtil.isAvatarBitmapExists(avatarfile));
			item.put("FavoritesFlag", flag | 0x20);
			UIUtil.notifyBackgroundDownloadAvatar(mContext, itemWeiboId, "50");
		}
		UIUtil.setGrayColorFilter(holder.image_icon, 1, avatarfile);

		// Online display needs a status above zero and the client itself online.
		if (status > 0 && mOnLine) {
			holder.tv_statusText.setVisibility(View.VISIBLE);	
			holder.tv_statusText.setText(status_text);
			holder.image_isOnline.setVisibility(View.VISIBLE);
			holder.image_isOnline.setBackgroundResource(R.drawable.image_isonline);
		} else {
			holder.tv_statusText.setVisibility(View.INVISIBLE);
			holder.tv_statusText.setText( getResources().getString(R.string.status_offline) );	
			holder.image_isOnline.setVisibility(View.INVISIBLE);
			holder.image_isOnline.setBackgroundResource(R.drawable.image_notonline);
		}
		// The remark wins over the contact name, and the weibo id is shown when both are blank.
		String tvName;
		if ( StringUtil.isBlank(remark) )
			tvName = name;
		else
			tvName = remark;

		if(!StringUtil.isBlank(tvName))
			holder.tv_name.setText(tvName);
		else
			holder.tv_name.setText(itemWeiboId);

		// Leaves room on the right of the name for the checkbox in picker mode.
		if(mInSelectMode) 
			holder.tv_name.setPadding(0,0,70,0);

		// A signature shows only outside picker mode and when user_is_friend is not 1.
		if (signature != null && !signature.equals("") && !mInSelectMode && isFriend != 1 ) {
			holder.tv_signature.setVisibility(View.VISIBLE);
			holder.tv_signature.setText(signature);
		} else {
			holder.tv_signature.setVisibility(View.GONE);
		}

		if ( !mInSelectMode )
		{
			holder.bt_add.setContentDescription(itemWeiboId);
			// The add button shows for any user_is_friend value other than 0 and carries the id in
			// its content description for the click handler.
			if (isFriend != 0) {
				holder.bt_add.setVisibility(View.VISIBLE);
				holder.bt_add.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {   
						addFavorites(v.getContentDescription().toString());
					}
				});
			} else {
				holder.bt_add.setVisibility(View.GONE);
			}
		}
	}

	// Broadcasts action 75 for the id and shows the adding dialog, which parseAddBuddyResult
	// cancels.
	protected void addFavorites(String weiboid) {
		MyLog.d(TAG, "addFavorites");
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 75);
		intent.putExtra("UserWeiboId", weiboid);
		mContext.sendBroadcast(intent);
		showDialog(ING_ADD_BUDDY_DIALOG);
	}

	// Code 0 means added, 2 means verification is needed (with a toast only when a request was
	// sent) and anything else fails; in every case the cache is cleared and the list refiltered.
	public void parseAddBuddyResult(int resCode, boolean sendVeriResult) {
		if(mAddBuddyDialog != null && mAddBuddyDialog.isShowing()){
			mAddBuddyDialog.cancel();
		}
		if(resCode != 0 && resCode != 2){
			showToast(R.string.add_buddy_fails);
		}else if(resCode == 2) {
			if(sendVeriResult) {
				showToast(R.string.verification_sent);
			}
		}else {
			showToast(R.string.already_add_to_favs_list);
		}
		mItemMap.clear();
		filterContent();
	}

	// Group 0 and group 2 have fixed names; any other id gets the search-result name.
	String getGroupName(int groupId) {
		String groupName;
		switch (groupId) {
		case 0:
			groupName =  mContext.getString(R.string.favorites_view_relation_friends);
			break;
		case 2:
			groupName = mContext.getString(R.string.favorites_view_relation_follows);
			break;
		default:
			groupName = mContext.getString(R.string.favorites_view_search_result);
		}
		return groupName;
	}

	// One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	// it.
	public void showToast(int resId) {
		mToast.setText(resId);
		mToast.show();
	}
	public void showToast(String msg){
		mToast.setText(msg);
		mToast.show();
	}

	// When the contact's row is not on screen the list is reloaded; otherwise only the row text
	// and cached signature change, and picker mode keeps the signature hidden.
	public void changeSignature(Intent intent)
	{
		String weiboid = intent.getStringExtra("UserWeiboId");
		String signature = intent.getStringExtra("UserSignature");
		View view = getItemView(weiboid);
		if (view == null) {
			refreshCursor(true);
		} else {
			TextView tv_signature = (TextView)view.findViewById(R.id.tv_signature);
			if (mInSelectMode) {
				tv_signature.setVisibility(View.GONE);
			} else {
				if (signature == null) signature = "";
				tv_signature.setText(signature);
			}
			// A visible row implies a cached item, since getItemView found the row through the
			// cache.
			mItemMap.get(weiboid).put("UserSignature", signature);
		}
	}

	// Acts only in picker mode: closes the creating dialog and, for a chat id above -1, opens the
	// chat, broadcasts that creation finished and closes this screen; otherwise shows a failure
	// toast.
	public void openNewMultiChats(Intent intent)
	{
		if (mInSelectMode){
			// Kept in multichatid so networkFails can still open the chat if a later step reports
			// a network failure.
			multichatid = intent.getLongExtra("phoneno", -1);
			if (mMultiChatCreateDialog != null && mMultiChatCreateDialog.isShowing())
				removeDialog(CREATE_MULTI_CHATS_DIALOG);

			if(multichatid > -1) {
				Intent netIntent = new Intent( getApplicationContext(), MultiChatsBox.class);
				netIntent.putExtra("phoneno", Long.toString(multichatid));
				netIntent.putExtra("SmsProtocol",1);
				startActivity(netIntent);
				sendBroadcast(new Intent("weiyouActionFinishCreateMultichat"));
				mContext.finish();
			} else {
				mContext.showToast(R.string.creating_multi_chats_fails);
			}
		}
	}

	// In picker mode the chat opens even after a failed share, the failure being shown only as a
	// toast.
	public void openAfaterShareWeibo(Intent intent){
		if (mInSelectMode){
			long chatsid = intent.getLongExtra("phoneno", 0);
			int resCode = intent.getIntExtra("RespCode", -1);
			if(resCode != 0)
			{
				mContext.showToast(R.string.sending_share_weibo_failed);
			}
			Intent netIntent = new Intent( getApplicationContext(), MultiChatsBox.class);
			netIntent.putExtra("phoneno", Long.toString(chatsid));
			netIntent.putExtra("SmsProtocol",1);
			startActivity(netIntent);
			mContext.finish();
		}
	}

	// Removes the joining dialog; on success a non-empty address list is returned with result code
	// 6 and the screen finishes unless inside a parent, and on failure the preset ids are taken
	// out of the pick list again.
	public void joinMucMembersResult(Intent intent)   {
		MyLog.d(TAG, "in joinMucMemberResult");

		int resCode = intent.getIntExtra("RespCode", 0);

		if (mMultiChatCreateDialog != null && mMultiChatCreateDialog.isShowing())
			removeDialog(JOIN_MULTI_CHATS_DIALOG);
		if (resCode == 0) {
			String[] selectedItems = intent.getStringArrayExtra("SmsAddress");
			if(selectedItems != null && selectedItems.length>0){
				setResult(6,intent);
				if(getParent() == null)
					finish();
			}
		} else {
			StringUtil.removeStringArrayList(mSelectFavoriteItems, mFilterFavoriteItems);
			showToast(R.string.joining_multi_chats_fails);
		}
	}

	// Null lists count as zero, so the count is safe before StartTask has read the preset
	// addresses.
	private int getSelectedChatMembersCount(){
		int count = 0;
		if(mSelectFavoriteItems != null ){
			count += mSelectFavoriteItems.size();
		}
		if(mFilterFavoriteItems != null){
			count += mFilterFavoriteItems.length;
		}
		return count;
	}

	// Closes whichever request dialog is on screen: a failed creation undoes the merged preset
	// ids, a failed share still opens the known chat, and command 164 removes the invite dialog.
	public void networkFails(Intent intent){
		if(mMultiChatCreateDialog != null && mMultiChatCreateDialog.isShowing()){
			mMultiChatCreateDialog.dismiss();
			StringUtil.removeStringArrayList(mSelectFavoriteItems, mFilterFavoriteItems);
			showToast(R.string.toast_network_fails);
		}

		if(mMultiChatShareDialog != null && mMultiChatShareDialog.isShowing()){
			mMultiChatShareDialog.dismiss();
			showToast(R.string.toast_network_fails);
			if(multichatid > -1) {
				Intent netIntent = new Intent( getApplicationContext(), MultiChatsBox.class);
				netIntent.putExtra("phoneno", Long.toString(multichatid));
				netIntent.putExtra("SmsProtocol",1);
				startActivity(netIntent);
				mContext.finish();
			}
		}

		int cmdNum = intent.getIntExtra("CmdNum", -1);
		if(cmdNum == 164) {
			removeDialog(GROUP_MEMBER_INVITE_DIALOG);
			showToast(R.string.toast_net_error);
		}
	}

	// Adds one avatar tile for a newly picked contact, using the avatar file and gender from its
	// cached row; tapping the tile removes the pick.
	private void addBottomLinearLayout(String weiboid) {
		if (!mSelectedItemBottomMap.containsKey(weiboid)) {
			HashMap<String, Object> item = mItemMap.get(weiboid);
			LinearLayout imageLayout = (LinearLayout) mInflater.inflate(R.layout.image_avatar, null);
			ImageView image_icon = (ImageView) imageLayout.findViewById(R.id.img_avatar);
			String avatarfile = (String) item.get("UserAvatarId");
			int gender = (Integer) item.get("UserGender");
			SoftReference<Drawable> avatarSoftRef;
			// The tile's drawable is decoded fresh at its default size and not taken from
			// mAvatarMap.
			avatarSoftRef = new SoftReference<Drawable>(BitmapUtil.getAvatarDrawable(avatarfile, mContext, gender));
			image_icon.setImageDrawable(avatarSoftRef.get());
			image_icon.setContentDescription(weiboid);
			image_icon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { 
					removeBottomLinearLayout(v.getContentDescription().toString(), true);
				}
			});
			mSelectedItemBottomMap.put(weiboid, imageLayout);
			// Inserting at childCount-1 keeps the strip's last child at the end; with one child
			// the tile goes to index 0.
			mSelectedItemBottomLayout.addView(imageLayout,mSelectedItemBottomLayout.getChildCount()-1);
			// Scrolling is posted so it runs after the new tile is laid out and the measured width
			// includes it.
			mSelectedItemHorizontalScrollView.post(new Runnable() {
				public void run()
				{
					mSelectedItemHorizontalScrollView.measure(0, 0);
					mSelectedItemHorizontalScrollView.smoothScrollTo(
							mSelectedItemHorizontalScrollView.getMeasuredWidth(), 0);
				}
			});
			notifyAdapterDataChanged();
		}
	}

	// Pre-fills picks from suggested members: column 0 is the avatar file, 1 the weibo id and 2
	// the gender, and each id without a tile is added to the picks and given one.
	private void addBottomLinearLayoutPrepare(String[] selectMembers){
		Cursor cursor = WeiyouService.mTabCollection.getFavoritesInList(selectMembers);
		cursor.moveToFirst();
		while ( ! cursor.isAfterLast()) {
			String weiboid = cursor.getString(1);
			String avatarfile = cursor.getString(0);
			int gender = cursor.getInt(2);
			if (!mSelectedItemBottomMap.containsKey(weiboid)) {
				mSelectFavoriteItems.add(weiboid);
				LinearLayout imageLayout = (LinearLayout) mInflater.inflate(R.layout.image_avatar, null);
				ImageView image_icon = (ImageView) imageLayout.findViewById(R.id.img_avatar);
				SoftReference<Drawable> avatarSoftRef;
				avatarSoftRef = new SoftReference<Drawable>(BitmapUtil.getAvatarDrawable(avatarfile, mContext, gender));
				image_icon.setImageDrawable(avatarSoftRef.get());
				image_icon.setContentDescription(weiboid);
				image_icon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) { 
						removeBottomLinearLayout(v.getContentDescription().toString(), true);
					}
				});
				mSelectedItemBottomMap.put(weiboid, imageLayout);
				mSelectedItemBottomLayout.addView(imageLayout,mSelectedItemBottomLayout.getChildCount()-1);
			}
			cursor.moveToNext();
		}
		// The cursor is closed here because it is not handed to any adapter.
		cursor.close();
		mSelectedItemHorizontalScrollView.post(new Runnable() {
			public void run()
			{
				mSelectedItemHorizontalScrollView.measure(0, 0);
				mSelectedItemHorizontalScrollView.smoothScrollTo(
						mSelectedItemHorizontalScrollView.getMeasuredWidth(), 0);
			}
		});
	}

	// Removes a tile and its pick; updateAdapter is true when the tile itself was tapped, which
	// also updates the Done button, the header count and the row's checkbox.
	private void removeBottomLinearLayout(String weiboid, boolean updateAdapter) {
		if (mSelectedItemBottomMap.containsKey(weiboid)) {
			LinearLayout imageLayout = mSelectedItemBottomMap.get(weiboid);
			mSelectedItemBottomLayout.removeView(imageLayout);
			mSelectedItemBottomMap.remove(weiboid);
			mSelectFavoriteItems.remove(weiboid);
			notifyAdapterDataChanged();
			if (updateAdapter) {
				if (mSelectFavoriteItems.size() == 0) mFinishButton.setEnabled(false);

				mHeaderTextView.setText(mTitle + String.format(mContext
						.getString(R.string.favorites_view_already_choose), getSelectedChatMembersCount()));
				HashMap<String, Object> selectItem = mItemMap.get(weiboid);
				if( selectItem != null ) {
					View view = (View)selectItem.get("View");
					if(view != null ) {
						changeCheckBoxBackground((ImageView)view.findViewById(R.id.select_checkbox),false);
					}
					selectItem.put("SelectCheckbox",false);
				}
			}
		}
	}

	public void cancelMultiChatsFinish(Intent intent){
		int resCode = intent.getIntExtra("RespCode", 0);
		if(mCancelMultiProgressDialog != null&&mCancelMultiProgressDialog.isShowing()){
			removeDialog(CANCEL_MULTI_PROGRESS_DIALOG);
			// The result is handled only while the cancelling dialog is still up; success reloads
			// the list so the cancelled chat disappears.
			if(resCode == 0){
				refreshCursor(true);
			}else{
				showToast(R.string.cancel_multichats_failed);
			}
		}
	}

	// Called by the pull-down header; broadcasts action 108, and closeRefreshUpdate ends the
	// header once the refresh completes.
	public void onUpdate() {
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 108);
		sendBroadcast(intent);
	}

	// Ends the pull-down after 100 ms with the current time formatted by formatter.
	public void closeRefreshUpdate() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullDownView.endUpdate(formatter.format(System.currentTimeMillis()));
			}
		}, 100);
	}

	// Binds a grid-type group row from the cached item; only name and signature are shown, and the
	// count is hidden.
	public void bindGridGroupItem(View rl, Context context, Cursor cur) {
		long lid = cur.getLong(cur.getColumnIndex(BaseColumns._ID));
		// A missing cache entry triggers a full pass over the cursor that caches every group not
		// yet present.
		if (mGroupItemMap.get(String.valueOf(lid)) == null) {
			composeGroupItemMap(cur);
		}
		HashMap<String, Object> groupItem = mGroupItemMap.get( String.valueOf(lid) );
		String topic = (String) groupItem.get("GroupTopic");
		String signature = (String) groupItem.get("GroupSignature");
		int type = (Integer) groupItem.get("GroupType");
		int member_count = 0;

		groupItem.put("View", rl);
		mGroupItemMap.put(String.valueOf(lid), groupItem);
		rl.setContentDescription(String.valueOf(lid));

		MyLog.d(TAG, " topic " +  topic + " id " + lid + " type " + type + " membercount " + member_count);

		TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
		tv_name.setText(topic);

		TextView tv_count = (TextView) rl.findViewById(R.id.tv_count);
		tv_count.setVisibility(View.GONE);
		TextView tv_signature = (TextView) rl.findViewById(R.id.tv_signature);
		tv_signature.setText(signature);

	}

	// Caches each group row not yet present by its _ID; column 1 is the topic, 3 the signature and
	// 7 the type, and the cursor's position is restored at the end.
	private void composeGroupItemMap(Cursor cur)
	{

		int originPosition = cur.getPosition();
		cur.moveToFirst();
		long lid;
		while ( ! cur.isAfterLast()) {
			lid = cur.getLong(cur.getColumnIndex(BaseColumns._ID));

			if (mGroupItemMap.get( String.valueOf(lid) ) == null) {
				HashMap<String, Object> groupItem = mGroupItemMap.get( String.valueOf(lid) );
				if ( groupItem == null ) {
					String topic = StringUtil.parseNull( cur.getString(1) );
					String signature = StringUtil.parseNull( cur.getString(3) );
					int type = cur.getInt(7);
					HashMap<String, Object> newGroupItem = new HashMap<String, Object>();
					newGroupItem.put("GroupSignature", signature);
					newGroupItem.put("GroupTopic", topic);
					newGroupItem.put("GroupId", String.valueOf(lid));
					newGroupItem.put("GroupType", type);
					// The row with id -100 gets only topic, signature, id and type, so binders
					// must not read the other keys for it.
					if (lid != -100) {
						int member_count = cur.getInt(2);
						int max_member_count   = cur.getInt(8);
						String distance = StringUtil.distanceFormat( cur.getInt(11) );
						String avatar_url = StringUtil.parseNull( cur.getString(5) );
						String location = StringUtil.parseNull( cur.getString(10) );
						int poi_group_id = cur.getInt(6);
						String ownerid = cur.getString(9);
						int state = cur.getInt(4);
						int modifyState = cur.getInt(13);
						// When the owner column differs from the current user the state becomes
						// 99, which bindGroupItem's default branch turns into a hidden status
						// label.
						if (!XmsConn.getWeiboId(mContext).equals(ownerid)) {
							state = 99;
						}
						newGroupItem.put("GroupCount", member_count);
						newGroupItem.put("GroupMaxMemberCount", max_member_count);
						newGroupItem.put("GroupDistance", distance);
						newGroupItem.put("GroupAvatarFile", avatar_url);
						newGroupItem.put("GroupLocation", location);
						newGroupItem.put("GroupPoiId", poi_group_id);
						newGroupItem.put("GroupState", state);
						newGroupItem.put("GroupModification", modifyState);
						MyLog.d(TAG, " location " + location + " distance " + distance + " state " + state);
					}


					mGroupItemMap.put(String.valueOf(lid), newGroupItem);
				}
			}
			cur.moveToNext();
		}
		cur.moveToPosition(originPosition);
	}

	// Cursor adapter for the groups list; the "type" column picks the view type, 0 and 1 using the
	// list row layout and any other value the grid layout.
	public class GroupAdapter extends ResourceCursorAdapter {
		private static final int VIEW_TYPE_GROUP_LBS = 0;
		private static final int VIEW_TYPE_GROUP_POI = 1;
		private static final int VIEW_TYPE_GROUP_GRID = 2;
		private static final int VIEW_TYPE_COUNT = 3;

		public GroupAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Moves the cursor; newView and bindView take the position first and ask for the type
			// of that same row, so the cursor stays on it.
			Cursor cursor = getCursor();
			cursor.moveToPosition(position);                                
			int type = cursor.getInt( cursor.getColumnIndex("type") );
			return type;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			int position = cursor.getPosition();                
			int nViewType = getItemViewType(position);
			View v;
			if ( nViewType == VIEW_TYPE_GROUP_POI ){
				v = mInflater.inflate(R.layout.item_group_in_favs, parent, false);
			} else if ( nViewType == VIEW_TYPE_GROUP_LBS ) {
				v = mInflater.inflate(R.layout.item_group_in_favs, parent, false);
			} else  {
				v = mInflater.inflate(R.layout.item_groups_grid, parent, false);
			}
			return v;
		}

		@Override
		public void changeCursor(Cursor cur)
		{
			super.changeCursor(cur);
		}

		/**
		 * Any bound group row means the list is not empty, so the empty hint is hidden here.
		 */
		@Override
		public void bindView(View rl, Context context, Cursor cur) {

			mFavoritesIsNull = false;
			hideNoFavoritesHint();

			int position = cur.getPosition();                
			int grouptype = getItemViewType(position);
			if (grouptype == VIEW_TYPE_GROUP_POI)
			{
				bindGroupItem(rl, context, cur);
			} else if ( grouptype == VIEW_TYPE_GROUP_LBS) {
				bindGroupItem(rl, context, cur);
			}
			else 
			{
				bindGridGroupItem(rl, context, cur);
			}
		}
	}

	// Binds a list-type group row: caches, avatar, status label and any needed avatar request.
	@SuppressLint("ParserError")
    public void bindGroupItem(View rl, Context context, Cursor cur)
	{
		long lid = cur.getLong(cur.getColumnIndex(BaseColumns._ID));

		// A full cursor pass runs on every bind and adds only missing entries, so an entry cached
		// earlier keeps its old values until the cache is cleared.
		composeGroupItemMap(cur);

		HashMap<String, Object> groupItem = mGroupItemMap.get( String.valueOf(lid) );
		int type = (Integer) groupItem.get("GroupType");
		int member_count = (Integer) groupItem.get("GroupCount");
		int max_member_count   = (Integer) groupItem.get("GroupMaxMemberCount");
		String topic = (String) groupItem.get("GroupTopic");
		String signature = (String) groupItem.get("GroupSignature");
		String distance = (String) groupItem.get("GroupDistance");
		String location = (String) groupItem.get("GroupLocation");
		String avatar_url = (String) groupItem.get("GroupAvatarFile");
		int poi_group_id = (Integer) groupItem.get("GroupPoiId");
		int modification = (Integer) groupItem.get("GroupModification");
		int state = (Integer) groupItem.get("GroupState");

		groupItem.put("View", rl);
		mGroupItemMap.put(String.valueOf(lid), groupItem);
		rl.setContentDescription(String.valueOf(lid));
		MyLog.d(TAG, " topic " +  topic + " avatar_url " + avatar_url + " id " + lid + " type " + type +" state " + state);

		ImageView group_icon = (ImageView) rl.findViewById(R.id.image_icon);

		SoftReference<Drawable> reference = mGroupAvatarMap.get( String.valueOf(lid) );
		String avatarfile = BitmapUtil.getImageFilePath(avatar_url);

		// A new drawable is decoded on every bind and replaces the cached reference, so the soft
		// cache here does not save decoding.
		SoftReference<Drawable> avatarSoftRef = new SoftReference<Drawable>(BitmapUtil.getGroupAvatarDrawable(avatarfile, mGroupAvatarWidth, mContext) );
		mGroupAvatarMap.put( String.valueOf(lid), avatarSoftRef);
		MyLog.d(TAG, "group_icon null " + (group_icon == null) + " ref null " + (avatarSoftRef == null) );
		group_icon.setImageDrawable(avatarSoftRef.get());

		group_icon.setContentDescription(String.valueOf(lid));
		group_icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mSelectedItem = mGroupItemMap.get( v.getContentDescription().toString() );
				showGroupInfoView(mSelectedItem);
			}
		});

		// With no avatar URL, action 134 asks for the group's details; with a URL whose file is
		// missing, action 131 downloads the image, and changeCustomAvatar later fills in the rows.
		if ( StringUtil.isBlank(avatar_url) ) 
		{
			// ask for the group avatar url first
			Intent intentTemp = new Intent("weiyouUserLogInAndOut");
			intentTemp.putExtra("ActionType", 134);
			intentTemp.putExtra("MucId", String.valueOf(lid));
			mContext.sendBroadcast(intentTemp);
		} 
		else 
		{
			if ( !UIUtil.isAvatarBitmapExists(avatarfile) )
			{
				Intent intentTemp = new Intent("weiyouUserLogInAndOut");
				intentTemp.putExtra("ActionType", 131);
				intentTemp.putExtra("image_url", avatar_url);
				mContext.sendBroadcast(intentTemp);
				MyLog.d(TAG, "download group avatar ");
			}
		}

		TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
		// Type 1 groups are named by their location, all others by their topic.
		tv_name.setText( type == 1?location:topic );

		TextView tv_count = (TextView) rl.findViewById(R.id.tv_count);

		// The member count shows as "n/max" only when above zero; 5 members with a cap of 100
		// shows "5/100".
		if( member_count <= 0 ) {
			tv_count.setVisibility(View.INVISIBLE);
		} else {
			tv_count.setVisibility(View.VISIBLE);
			tv_count.setText(String.valueOf(member_count) + "/" + String.valueOf(max_member_count));
		}
		TextView tv_signature = (TextView) rl.findViewById(R.id.tv_signature);
		tv_signature.setText(signature);

		TextView tv_status = (TextView)rl.findViewById(R.id.tv_group_status);
		tv_status.setVisibility(View.VISIBLE);

		// State 0 shows verifying; state 1 shows owner, verifying or failed from the modification
		// state; 2 shows failed; 4 frozen; any other state, including 99 for groups the user does
		// not own, hides the label.
		switch(state) {
		case 0:
			tv_status.setText(R.string.group_verifying);
			tv_status.setBackgroundResource(R.drawable.icon_group_verifying);
			break;
		case 1:
			if(modification == 0) {
				tv_status.setText(R.string.group_owner);
			 	tv_status.setBackgroundResource(R.drawable.icon_group_owner);
			}
			else if(modification == 1) {
				tv_status.setText(R.string.group_verifying);
				tv_status.setBackgroundResource(R.drawable.icon_group_verifying);
			} else if(modification == 2) {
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
	}

	// Type 0 opens the topic group settings, type 1 the location group settings, and type 2 opens
	// the grid chat or first collects nearby information when no grid chat id is stored.
	protected void showGroupInfoView(HashMap<String, Object> item) {
		int type = (Integer) item.get("GroupType");
		switch(type) {
		case 0: {
			Intent intent = new Intent(mContext, TopicGroupSettingView.class);
			intent.putExtra("MucId", (String)item.get("GroupId"));
			startActivity(intent);
		}
		break;
		case 1: {
			Intent intent = new Intent(mContext, POISettingView.class);
			intent.putExtra("MucId", (String)item.get("GroupId"));
			startActivity(intent);
		}
		break;
		case 2: 
			if (mCoordinate.getLong("grid_chat_id", 0) == 0)
			{
				collectPeripheryInfo();
			}
			else
			{
				openPeriphery();
			}
			break;
		}
	}

	// Only code 0 is handled; each cached group whose avatar URL equals the downloaded one gets
	// its own refresh task.
	public void changeCustomAvatar(Intent intent) {
		int code = intent.getIntExtra("code", -1);
		if (code == 0) {
			String avatarurl = intent.getStringExtra("image_url");
			MyLog.d(TAG, "change Group Avatar Url " + avatarurl);
			if (!StringUtil.isBlank(avatarurl) && mGroupItemMap != null && mGroupItemMap.size() > 0) {
				Iterator<String> itr = mGroupItemMap.keySet().iterator();
				while (itr.hasNext()) {
					String lid = itr.next();
					String url = (String) mGroupItemMap.get(lid).get("GroupAvatarFile");
					if (avatarurl.equals(url)) {
						MyLog.d(TAG, "url " + url + " lid " + lid + " avatar url " + url);
						// The task reads GroupId in its constructor, so overwriting the extra for
						// the next match does not affect tasks already created.
						intent.putExtra("GroupId", lid);
						new GroupAvatarRefreshTask(intent, mContext).execute(avatarurl);
					}
				}
			}
		}
	}

	// Reloads with cleared caches so the new verify or modification state is read from the
	// database.
	public void changeGroupVerifyState(Intent intent) {
		MyLog.d(TAG, "group create or modification state changed");
		refreshCursor(true);
	}

	// Handled only when launched with a title; success shows a toast and closes, and the invite
	// dialog is removed in either case.
	public void inviteGroupMembersFinish(Intent intent) {
		if (StringUtil.isNotBlank(mTitle)) {
			int resCode = intent.getIntExtra("RespCode", -1);
			if (resCode == 0) {
				showToast(R.string.invite_friends_send);
				finish();
			} else {
				StringUtil.getGroupErrToastId(resCode);
			}
			removeDialog(GROUP_MEMBER_INVITE_DIALOG);
		}
	}

	// Alphabetical contact adapter: column 17 holds the pinyin sort text, an AlphabetIndexer over
	// " ABCDEFGHIJKLMNOPQRSTUVWXYZ" feeds fast scroll, and a row starts a section when its first
	// letter differs from the previous row's.
	public class FavoritesAlphabetAdapter extends ResourceCursorAdapter implements SectionIndexer {

		private static final int VIEW_TYPE_GROUP_START = 0;
		private static final int VIEW_TYPE_GROUP_CONT = 1;
		private static final int VIEW_TYPE_COUNT = 2;
		AlphabetIndexer mAlphaIndexer;
		private int mPinYinColumn = 17;

		public FavoritesAlphabetAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
			// The indexer keeps its own reference to the cursor, so changeCursor must update it as
			// well.
			mAlphaIndexer = new AlphabetIndexer(c, mPinYinColumn, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		/**
		 * Row 0 always opens a section; other rows compare with the previous row's pinyin.
		 */
		@Override
		public int getItemViewType(int position)
		{
			if (position == 0) {
				return VIEW_TYPE_GROUP_START;
			}
			Cursor cursor = getCursor();
			cursor.moveToPosition(position);
			return isNewGroup(cursor, position)? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;
		}

		/**
		 * Compares first characters with the previous row; previous "LI" and current "LIU" share
		 * 'L' and continue a section, while either string being empty starts a new one. The cursor
		 * is put back on position before returning.
		 */
		private boolean isNewGroup(Cursor cursor, int position) {
			boolean res;
			String pStr = cursor.getString(mPinYinColumn);
			cursor.moveToPosition(position - 1);
			String lStr = cursor.getString(mPinYinColumn);
			cursor.moveToPosition(position);
			if (pStr.length() > 0 && lStr.length() > 0) {
				res = (pStr.charAt(0) != lStr.charAt(0));
			} else {
				res = true;
				MyLog.d(TAG, "pinyin " + pStr + " prev " + lStr);
			}
			return res;
		}

		/**
		 * Section starts get the layout with a letter header; the checkbox variants are used in
		 * picker mode.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			int position = cursor.getPosition();                
			long groupid = cursor.getLong(16);
			int nViewType;
			if ( position == 0 ) {
				nViewType = VIEW_TYPE_GROUP_START;
			} else {
				boolean newGroup = isNewGroup(cursor, position);
				nViewType = newGroup ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;
			}
			View v;
			if (mInSelectMode) {
				if (nViewType == VIEW_TYPE_GROUP_START) {
					v = mInflater.inflate(R.layout.item_favorite_with_header, parent, false);
				} else {
					v = mInflater.inflate(R.layout.item_favorite, parent, false);
				}
			} else {
				if (nViewType == VIEW_TYPE_GROUP_START) {
					v = mInflater.inflate(R.layout.item_favorite_with_header2, parent, false);
				} else {
					v = mInflater.inflate(R.layout.item_favorite2, parent, false);
				}
			}
			return v;
		}

		@Override
		public void changeCursor(Cursor cur)
		{
			// Points the indexer at the new cursor before the adapter switches, so section lookups
			// never use a closed cursor.
			FavoritesAlphabetAdapter.this.mAlphaIndexer.setCursor(cur);
			super.changeCursor(cur);
		}

		@Override
		public int getPositionForSection(int arg0)
		{
			return mAlphaIndexer.getPositionForSection(arg0);
		}

		@Override
		public int getSectionForPosition(int arg0) {
			return mAlphaIndexer.getSectionForPosition(arg0);
		}

		@Override
		public Object[] getSections() {
			MyLog.d(TAG, "getSections " + mAlphaIndexer.getSections().length);
			return mAlphaIndexer.getSections();
		}

		/**
		 * Column 16 picks the binder: 1 is an add-on entry, 4 a multi chat and anything else a
		 * contact; any bound row also hides the empty hint.
		 */
		@Override
		public void bindView(View rl, Context context, Cursor cur) {
			long groupid = cur.getLong(16);
			if (groupid == 1) {
				mFavoritesIsNull = false;
				hideNoFavoritesHint();
				bindAddOnItem(rl, context, cur);
			} else if (groupid == 4){
				mFavoritesIsNull = false;
				hideNoFavoritesHint();
				bindMultiItem(rl, context, cur);
			} else {
				mFavoritesIsNull = false;
				hideNoFavoritesHint();
				bindFavoriteItem(rl, context, cur);
			}
			// Only section-start layouts contain the header text view, so continuation rows skip
			// this block.
			TextView headerTV = (TextView) rl.findViewById(R.id.tv_alphabet_header);
			if (headerTV != null) {
				String pYinStr = cur.getString( mPinYinColumn );
				// Rows whose pinyin text contains the plugin or multi-chat title show that title
				// as the header; others show the first character.
				if (pYinStr.trim().contains(getString(R.string.system_plugin) ) ) {
					headerTV.setText(R.string.system_plugin);
				} else if (pYinStr.trim().contains( getString(R.string.muc_title) ) ) {
					headerTV.setText(R.string.muc_title);
				} else { 
					headerTV.setText( pYinStr.length() > 0 ? pYinStr.substring(0,1) : "" );
				}
			}
		}
	}

	// Grouped contact adapter: group rows carry id, name, online count and total in columns 0 to
	// 3, and children come from the group's own query, except group -1, which uses the current
	// search pattern.
	public class FavoritesListAdapter extends ResourceCursorTreeAdapter {
		public FavoritesListAdapter(Context context, Cursor cursor,
				int groupLayout, int childLayout) {
			super(context, cursor, groupLayout, childLayout);
		}

		/**
		 * Column 16 equal to 1 marks an add-on child; all other children bind as contacts.
		 */
		@Override
		protected void bindChildView(View rl, Context context, Cursor cur,
				boolean isLastChild) {
			if (cur.getLong(16) == 1) {
				bindAddOnItem(rl, context, cur);
			} else {
				bindFavoriteItem(rl, context, cur);
			}
		}

		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor,
				boolean isExpanded) {
			long groupid = cursor.getLong(0);
			String groupName = cursor.getString(1);
			int onlinecount = 0;
			// The online count is shown as 0 while the client is offline.
			if (mOnLine)
				onlinecount = cursor.getInt(2);
			int count = cursor.getInt(3);
			TextView tv = (TextView)view.findViewById(R.id.tv_classheader);
			// Group 1 shows its name alone; others show "name (online/total)", for example
			// "Friends (2/10)".
			if (groupid == 1) {
				tv.setText(groupName);
			} else {
				tv.setText(groupName + " (" + onlinecount + "/" + count + ")");
			}
			ImageView iv = (ImageView)view.findViewById(R.id.iv_group_indicator);
			iv.setImageResource(isExpanded? R.drawable.cat_arrow2:R.drawable.cat_arrow1); 
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			long groupid = groupCursor.getLong(0);
			Cursor cur = null;
			// Group -1 builds its children from mLikepattern, so a search must have set that
			// pattern first.
			if (groupid != -1)
				cur = WeiyouService.mTabCollection.getFavoritesInOneGroup(groupid);
			else
				cur = WeiyouService.mTabCollection.getFavoritesList(mLikepattern.toString(), mFilterFavoriteItems);
			return cur;
		}   
	}

	// Tree adapter over category rows, where category_id 0, 1 and 2 get fixed section headers.
	public class CategoryListAdapter extends ResourceCursorTreeAdapter {
		public CategoryListAdapter(Context context, Cursor cursor,
				int groupLayout, int childLayout) {
			super(context, cursor, groupLayout, childLayout);
		}

		@Override
		protected void bindChildView(View rl, Context context, Cursor cur,
				boolean isLastChild) {
			MyLog.d(TAG, "bindChildView");                     
		}

		/**
		 * The arrow follows the group's expanded state.
		 */
		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor,
				boolean isExpanded) {
			MyLog.d(TAG, "bindGroupView");
			int categoryId = cursor.getInt( cursor.getColumnIndex("category_id") );
			TextView tv = (TextView)view.findViewById(R.id.tv_classheader);

			if (categoryId == 0) {
				tv.setText("我的好友");
			} else if( categoryId == 1 ) {
				tv.setText("多人会话");
			} else if( categoryId == 2 ) {
				tv.setText("群组");
			}

			ImageView iv = (ImageView)view.findViewById(R.id.iv_group_indicator);
			iv.setImageResource(isExpanded ? R.drawable.nearby_hot_arrow_open : R.drawable.nearby_hot_arrow_close); 
		}

		/**
		 * Category ids 0 and 1 both load the alphabetical contact list, and 2 loads the user's
		 * groups.
		 */
		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			MyLog.d(TAG, "getChildrenCursor");
			int distinguishId = groupCursor.getInt( groupCursor.getColumnIndex("category_id") );
			Cursor cur = null;
			if( distinguishId == 0 ) {
				cur = WeiyouService.mTabCollection.getAlphabetFavoritesList(100, mFilterFavoriteItems, isParentExist());
			} else if( distinguishId == 1 ) {
				cur = WeiyouService.mTabCollection.getAlphabetFavoritesList(100, mFilterFavoriteItems, isParentExist());
			} else if ( distinguishId == 2 ) {
				cur = WeiyouService.mTabCollection.getGroupsListInFavoritesView(XmsConn.getWeiboId(mContext));
			}
			return cur;
		}   
	}

	// First startup stage: loads receivers, preferences and flags in the background, then builds
	// the list on the main thread and starts StartTask.
	class CreateTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			registerReceivers();
			// The pattern depends on the device's 24-hour setting; the 12-hour form adds the am/pm
			// marker 'a'.
			formatter = new SimpleDateFormat(DateFormat.is24HourFormat(mContext)
					? "最后更新： yyyy-MM-dd HH:mm" : "最后更新  yyyy-MM-dd ahh:mm");
			mRunnings = getSharedPreferences("PerfRunningInfo", MODE_PRIVATE);
			mPrefs = getSharedPreferences("PerfStatus", MODE_PRIVATE);
			mUserInfo = getSharedPreferences("PerfUserInfo", MODE_PRIVATE);
			mFirstLogins = mContext.getSharedPreferences("PerfFirstLogin", MODE_PRIVATE);
			mCoordinate = mContext.getSharedPreferences("PerfCoordinate", MODE_PRIVATE);
			// IsOnLine defaults to true when the launcher did not pass it.
			mOnLine = getIntent().getBooleanExtra("IsOnLine", true);
			mInputMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Read from the preference here, but onPostExecute then calls setupListView(true),
			// which sets alphabet mode again.
			mAlphabetMode = !mPrefs.getBoolean("OpenGroupView", false);
			mMucID = getIntent().getStringExtra("MucId");
			mAvatarWidth = getResources().getDimensionPixelSize(R.dimen.buddy_item_avatar_width);
			mGroupAvatarWidth = mAvatarWidth;
			// The pick list is created only if still null, so picks made before a restart of the
			// tasks are kept.
			if (mSelectFavoriteItems == null) {
				mSelectFavoriteItems = new ArrayList<String>();
				MyLog.d(TAG, "mSelectFavoriteItems null");
			}
			MyLog.d(TAG, "CreateTask - doInBackground()!");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Builds the adapter and applies the current filter before the hint is set, so
			// mFavsCount already holds the refreshed count.
			setupListView(true);
			filterContent();
			searchET = (EditText) mSearchRL.findViewById(R.id.et_search);
			searchET.setHint(String.valueOf(mFavsCount) + "个好友");
			isCreateTaskFinish = true;
			// The first StartTask is started here, since the onStart that ran before this task
			// finished skipped it.
			new StartTask().execute(null, null, null);
		}
	}

	// Reloads a group avatar after its image is downloaded and shows it in the group row if still
	// visible.
	class GroupAvatarRefreshTask extends AsyncTask<String, Void, Drawable> {
		private String mKey;

		/**
		 * The group id is read at construction because changeCustomAvatar reuses the same intent
		 * for several tasks.
		 */
		public GroupAvatarRefreshTask(Intent intent, Activity context) {
			mKey = intent.getStringExtra("GroupId");
			MyLog.d(TAG, "Init mKey " + mKey);
		}

		/**
		 * Decodes the image at the group avatar width and records the URL in the cached item under
		 * UserAvatarId.
		 */
		@Override
		protected Drawable doInBackground(String... params) {
			String avatarfile = BitmapUtil.getImageFilePath(params[0]);
			MyLog.d(TAG, "change avatarfile " + avatarfile);
			BitmapDrawable drawable = (BitmapDrawable) BitmapUtil.getGroupAvatarDrawable(avatarfile, mGroupAvatarWidth, mContext);
			HashMap<String, Object> item = mGroupItemMap.get(mKey);
			if (item != null) {
				item.put("UserAvatarId", params[0]);
			}
			return drawable;
		}

		/**
		 * Caches the new drawable and shows it only when getGroupItemView confirms the row still
		 * shows this group.
		 */
		@Override
		protected void onPostExecute(Drawable result) {
			if (result != null) {
				SoftReference<Drawable> ref = new SoftReference<Drawable>(result);
				mGroupAvatarMap.put(mKey, ref);
				View view = getGroupItemView(mKey);
				if (view != null) {
					ImageView imageIcon = (ImageView)view.findViewById(R.id.image_icon);
					imageIcon.setImageDrawable(result);
				}
				MyLog.d(TAG, "onPostExecute() - mKey " + mKey + " Change Group Avatar view isNull " + (view == null));
				super.onPostExecute(result);
			}
		}
	}

	class ResumeTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		}
	}

	// Second startup stage: reads the launch extras in the background, then on the main thread
	// decides picker mode and configures the header, buttons and bottom strip.
	class StartTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			mTitle = mContext.getIntent().getStringExtra("Title");
			mDirectOpenMode = getIntent().getBooleanExtra("ModeDirectOpen", true);
			mMultiChatOpen = getIntent().getBooleanExtra("MultiChatOpen", false);
			mWishGroupSelect = getIntent().getBooleanExtra("WishGroupSelect", false);
			mGroupInviteSelect = getIntent().getBooleanExtra("TopicGroupInvite", false);
			// Wish selection may lower the cap through WishGroupLimit; every other launch keeps
			// the default.
			mMaxSelectLimit = mWishGroupSelect
					? getIntent().getIntExtra("WishGroupLimit", MAX_SELECT_FAVORITE_NUM) : MAX_SELECT_FAVORITE_NUM;
			if (mSelectFavoriteItems == null) {
				mSelectFavoriteItems = new ArrayList<String>();
				MyLog.d(TAG, "mSelectFavoriteItems null");
			}
			// Exactly one preset address marks a start from a single chat.
			mFilterFavoriteItems = getIntent().getStringArrayExtra("SmsAddress");
			if (mFilterFavoriteItems != null) {
				MyLog.d(TAG, mFilterFavoriteItems.toString());
				if (mFilterFavoriteItems.length == 1) {
					mIsStartFromSingle = true;
				}
			}
			return null;
		}

		/**
		 * Runs on the main thread, so it can touch the views and adapters built during CreateTask.
		 */
		@Override
		protected void onPostExecute(Void result) {
			mFinishButton = (Button) findViewById(R.id.bt_right);
			// Picker mode turns on only when the title equals one of the three picker titles; any
			// other title shows a plain list under that title.
			if (mTitle != null) {
				if (!mTitle.equals(mContext.getText(R.string.create_multichats))
						&& !mTitle.equals(mContext.getText(R.string.new_thread))
						&& !mTitle.equals(mContext.getText(R.string.select_fav))) {
					mInSelectMode = false;
					mSelectedItemHorizontalScrollView.setVisibility(View.GONE);
				} else {
					mInSelectMode = true;
					mSelectedItemHorizontalScrollView.setVisibility(View.VISIBLE);
					// Suggested members clear the stored suggestion key, are pre-picked into the
					// bottom strip, and bring up the guide overlay, which hides on tap.
					String[] tempSelectedFriends = getIntent().getStringArrayExtra("users_muc_suggest");
					if (tempSelectedFriends != null) {
						mFirstLogins.edit().putString("UserFirstMucSuggest" + XmsConn.getWeiboId(mContext), "").commit();
						if (tempSelectedFriends.length > 0) {
							addBottomLinearLayoutPrepare(tempSelectedFriends);
							mAlphabetAdapter.notifyDataSetChanged();
							View freshGuide = findViewById(R.id.fresh_guid_overlay);
							freshGuide.setVisibility(View.VISIBLE);
							freshGuide.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									v.setVisibility(View.GONE);
								}
							});
						}
					}
				}
				// In picker mode the header shows the title with the current count; otherwise just
				// the title.
				mHeaderTextView.setText(mInSelectMode
						? mTitle + String.format(mContext.getString(R.string.favorites_view_already_choose), getSelectedChatMembersCount())
						: mTitle);
				mHeaderTextView.setVisibility(View.VISIBLE);
				mSwitchFavsGroupRL.setVisibility(View.GONE);
				ImageView backButton = (ImageView) findViewById(R.id.bt_left);
				backButton.setVisibility(View.VISIBLE);
				backButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MyLog.d(TAG, "my Back Button pressed");
						mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
						finish();
					}
				});
				// Done starts disabled with no picks; pre-picked suggestions leave it enabled.
				if (mInSelectMode) {
					if (mSelectFavoriteItems.size() == 0) {
						mFinishButton.setEnabled(false);
					}
					mFinishButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							finishSelectItems();
						}
					});
				}
			}
			// Outside picker mode the strip and Done are hidden and the add button, hidden for
			// forwards, opens group search or contact search depending on the tab.
			if (mInSelectMode) {
				mSelectedItemHorizontalScrollView.setVisibility(View.VISIBLE);
				mFinishButton.setVisibility(View.VISIBLE);
			} else {
				mSelectedItemHorizontalScrollView.setVisibility(View.GONE);
				mFinishButton.setVisibility(View.GONE);
				mAddButton = (ImageView) findViewById(R.id.bt_right_add);
				if (!TextUtils.isEmpty(mContext.getIntent().getStringExtra("SmsBody"))) {
					mAddButton.setVisibility(View.GONE);
				} else {
					mAddButton.setVisibility(View.VISIBLE);
				}
				if (mIsShowGroups) {
					mAddButton.setImageResource(R.drawable.btn_search_group);
				} else {
					mAddButton.setImageResource(R.drawable.btn_search_user);
				}
				mAddButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mIsShowGroups) {
							Intent myIntent = new Intent(mContext, SearchGroupView.class);
							startActivity(myIntent);
						} else {
							Intent myIntent = new Intent(mContext, AddFavoritesView.class);
							startActivity(myIntent);
						}
					}
				});
			}
			// Clears the per-user first-visit flag on the first non-picker visit so later launches
			// see it as false.
			if (!mInSelectMode
					&& mFirstLogins.getBoolean("UserFirstUserFavorites" + mRunnings.getString("UserWeiboId", ""), true)) {
				mFirstLogins.edit()
						.putBoolean("UserFirstUserFavorites" + mRunnings.getString("UserWeiboId", ""), false).commit();
			}
			MyLog.d(TAG, "StartTask - onPostExecute()!");
			// From here on, onResume may start ResumeTask.
			isStartTaskFinish = true;
			new ResumeTask().execute(null, null, null);
		}
	}
}
