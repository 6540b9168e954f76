/*
 * Lets the user pick friends from a list sorted and sectioned by pinyin letter, then creates a
 * multi-person chat, adds the picked people to an existing chat, or invites them to a group by
 * broadcasting an action intent. onCreate builds the layout, registers one receiver for many
 * actions, creates the alphabet adapter and loads the first cursor. After that, the search box,
 * the all/online tabs and the public callbacks all go through filterContent, refreshCursor or
 * notifyAdapterDataChanged, which swap or requery that cursor. Row data is cached in mItemMap by
 * user id together with the last row view bound to it, so status, signature and avatar updates can
 * redraw a single visible row. Selections live in mSelectFavoriteItems and are mirrored as avatars
 * in a horizontal bottom bar. finishSelectItems turns the selection into the outgoing broadcast
 * and shows a progress dialog, which callbacks such as openNewMultiChats and networkFails later
 * close.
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
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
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
import com.weibo.messenger.view.holder.BuddyItemHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements PullDownView.UpdateHandle, so pulling the list down calls onUpdate; mMemoryCache and
 * initMemoryCache come from AbstractView.
 */
public class SelectFavoritesView extends AbstractView implements PullDownView.UpdateHandle {
	
	private static final String TAG = "SelectFavoritesView";
	
	/**
	 * Dialog ids passed to showDialog and removeDialog. onCreateDialog builds only some of them;
	 * any other id goes to the superclass.
	 */
	private static final int WHETHER_DELETE_BUDDY_DIALOG = 4;
	private static final int CANCEL_MULTI_DIALOG = 5;
	private static final int CANCEL_MULTI_PROGRESS_DIALOG = 6;
	private static final int FIND_FAVS_CONFIRM_DIALOG = 7;
	private static final int OPEN_MULTICHATS_DIALOG = 8;
	private static final int SHARE_MULTI_CHATS = 9;
	private static final int SETTING_SUBJECT_DIALOG = 10;
	private static final int ING_ADD_BUDDY_DIALOG = 11;
	private static final int MAX_SELECT_FAVORITE_NUM = 9999;
	/**
	 * Values of mShowFavsMode: which of the two tabs, all friends or online friends, the list and
	 * the search box currently serve.
	 */
	private static final int SHOW_ALL_FAVS = 0;
	private static final int SHOW_ONLINE_FAVS = 1;
	/**
	 * Width and height passed to UIUtil.getPixel to size the clear icon drawn at the right end of
	 * the search box.
	 */
	private static final float SEARCH_ICON_BIG_WIDTH = 43.0f;
	private static final float SEARCH_ICON_WIDTH = 26.0f;

	/**
	 * Self reference, used in place of this inside listeners and tasks.
	 */
	private SelectFavoritesView mContext;
	
	private SharedPreferences	mPrefs;
	private SharedPreferences 	mUserInfo;
	private SharedPreferences 	mRunnings;
	private SharedPreferences   mFirstLogins;
	private SharedPreferences   mCoordinate;
	
	private LayoutInflater 		mInflater;
	private InputMethodManager  mInputMM;
	private Toast               mToast;
	private SimpleDateFormat    formatter;
	private AlertDialog.Builder mBuilder;
	/**
	 * Posts delayed work on the UI thread, such as ending the pull-down refresh.
	 */
	private Handler             mHandler = new Handler();

	/**
	 * Row cache keyed by user id. Each entry holds the fields read from the cursor, the
	 * SelectCheckbox flag and, under View, the row view it was last bound to. refreshCursor(true)
	 * and refreshAllCursors clear it so rows are rebuilt from fresh data.
	 */
	private HashMap<String, HashMap<String, Object>> mItemMap = new HashMap<String, HashMap<String, Object>>();
    /**
     * Same structure for group rows. changeCustomAvatar and GroupAvatarRefreshTask read it, and it
     * is cleared together with mItemMap.
     */
    private HashMap<String, HashMap<String, Object>> mGroupItemMap = new HashMap<String, HashMap<String, Object>>();
	private ActionReceiver 		mRefreshRec = null;
	/**
	 * Row under the last long press. The list's long-click listener sets it, openUserInfoView and
	 * openMultiInfo read it, and a long press on the search box clears it.
	 */
	private HashMap<String, Object> mSelectedItem = null;
    private RelativeLayout      mSearchRL = null;
	private RelativeLayout 		mSearchBar = null;
	/**
	 * Search text per view: mFilterStr for all friends, mFilterStrOnline for online friends,
	 * mFilterStrGroups when groups are shown. An empty string means the unfiltered list.
	 */
	private String              mFilterStr = "";
	/**
	 * Filter text read back in onRestoreInstanceState; refreshFavoritesView later puts it into the
	 * search box.
	 */
	private String              mRestoreFilterStr = "";
	private String              mFilterStrOnline = "";
	private String              mRestoreFilterStrOnline;
	private String              mFilterStrGroups = "";
	/**
	 * Last SQL LIKE pattern built from the active filter.
	 */
	private StringBuffer        mLikepattern;
	private PinYinUtil          mPinyinUtil = new PinYinUtil();

	private EditText searchET = null;
	
	private String                  mTitle = null;
	private TextView                mHeaderTextView;
	
	/**
	 * Guard that lets onSaveInstanceState tell its nested call through Instrumentation apart from
	 * the outer one.
	 */
	private boolean inSaveInstanceState = false;
	private boolean mIsQuickSearchBarOn = false;
	
	private boolean mOnLine = true;
	private int mGroupCount = 0;
	private int mFavsCount = 0;
	private int mMyGroupCount = 0;
	
	/**
	 * When true the list uses mAlphabetAdapter; adapterChangeCursor and notifyAdapterDataChanged
	 * branch on it.
	 */
	private boolean mAlphabetMode = false;
	private boolean mAddonVisibleMode= true;
	
	/**
	 * Upper bound on getSelectedChatMembersCount, checked on each tick; set in onStart.
	 */
	private int mMaxSelectLimit = 9999;
	/**
	 * Read from ModeDirectOpen. In direct mode the selection creates a new chat; otherwise it goes
	 * to the chat named by the MucId extra.
	 */
	private boolean mDirectOpenMode = true;
	/**
	 * When set, bindFavoriteItem collapses rows whose id is in mFilterFavoriteItems to zero
	 * height.
	 */
	private boolean mMultiChatOpen = false;
	private boolean mWishGroupSelect = false;
	/**
	 * Invite mode. onStart sets it from SelectCategory == 1, and it selects the friend queries'
	 * first argument of 0 instead of 100.
	 */
	private boolean mGroupInviteSelect = false;
	/**
	 * Progress dialogs kept by onCreateDialog so result callbacks can test isShowing before
	 * dismissing them.
	 */
	private ProgressDialog mMultiChatCreateDialog = null;
	private ProgressDialog mGroupInviteDialog = null;
	private ProgressDialog mMultiChatShareDialog = null;
	private EditText setThreadTopicEditText = null;
	private Dialog setThreadTopicDialog = null;
	
	private Button mFinishButton;
	private String mMucID = null;
	private int selectNum;
	
	/**
	 * Ids the user has ticked, in tap order. The list is created only while null, so ticks survive
	 * a stop and restart.
	 */
	private ArrayList<String> mSelectFavoriteItems;
	/**
	 * Ids passed in the SmsAddress extra. They are excluded from every query and count toward the
	 * selection unless mCategory is 1.
	 */
	private String[] mFilterFavoriteItems;
	
	/**
	 * Set true before each cursor change and cleared by the adapter's bindView. It stays true only
	 * when no row was bound, and refreshFavoritesHint shows the empty hint from it.
	 */
	private boolean mFavoritesIsNull = true;
	private ImageView mAddButton;
	private LinearLayout mSelectedItemBottomLayout;
	private HorizontalScrollView mSelectedItemHorizontalScrollView;
	/**
	 * Bottom-bar avatar views keyed by user id. Its keys follow the ids in mSelectFavoriteItems
	 * that currently have an avatar in the bar.
	 */
	private HashMap<String, LinearLayout> mSelectedItemBottomMap = new HashMap<String, LinearLayout>();
	private RelativeLayout mNoFavsHintRL = null;
	private RelativeLayout mOnlineFriendRL = null;
	private RelativeLayout mAllFriendRL = null;
	private LinearLayout mFriendLL = null;
	
	private ListView mListView;
	private PullDownView mPullDownView;

    private FavoritesAlphabetAdapter  mAlphabetAdapter;
    private OldFavoritesView.FavoritesListAdapter mAdapter;

    private ProgressDialog mDeleteBuddyProgressDialog = null;
    private AlertDialog mWhetherDeleteBuddyAlertDialog = null;
    private boolean isActivityPaused = false;
    private ProgressDialog mCancelMultiProgressDialog = null;
    /**
     * Holds SHOW_ALL_FAVS or SHOW_ONLINE_FAVS.
     */
    private int mShowFavsMode = 0;
    /**
     * When true, refreshCursor loads groups instead of friends, and the search bar shows the
     * switch button in place of the tabs.
     */
    public boolean mIsShowGroups = false;
    private RelativeLayout mSwichFavsGroupRL = null;
    private TextView mShowGroupsTextView = null;
    private TextView mShowFavsTextView = null;
    private ImageView mShowModeGroupsImage = null;
    private ImageView mShowModeFavsImage = null;
    private Animation am1 = null;
    private Animation am2 = null;
    /**
     * Slide distance in pixels for am2.
     */
    private int mAnimationLength = 120;
    private int mAvatarWidth = 0;
    /**
     * Chat id from the last create result. It stays -1 until a chat is created, and networkFails
     * checks it again.
     */
    private long multichatid = -1L;
    private ProgressDialog mAddBuddyDialog = null;
    public boolean mNeedPopContactsDialog = false;
    /**
     * Set in onStart when exactly one preset id arrives. In direct mode, finishSelectItems sends
     * the create broadcast only when this is set.
     */
    private boolean mIsStartFromSingle = false;
    /**
     * Decode width for group avatars; onCreate sets it equal to mAvatarWidth.
     */
    private int mGroupAvatarWidth = 80;
    public ProgressDialog mLocateProgressDialog = null;
	
	private Button mSwitchButton = null;
	private OldFavoritesView.GroupAdapter mGroupAdapter = null;
	
	private TextView mNoneTextView=null;
	
	public static final int LOADING_DIALOG = 12;

	/**
	 * SelectCategory extra. A value of 1 means group invite, which also stops preset ids counting
	 * toward the selection.
	 */
	private int mCategory = 0;
	
	private static final int JOIN_MULTI_CHATS_DIALOG = 1;
	private static final int CREATE_MULTI_CHATS_DIALOG = 0;
	final static protected int PICK_CONTACT = 3;
		
	private static final int GROUP_MEMBER_INVITE_DIALOG = 23;

    @Override
    @SuppressLint("ShowToast")
	protected void onCreate(Bundle savedInstanceState) {
		// The call order matters. showFavoritesView must create the views and the search box, and
		// setupListView must create mAlphabetAdapter, before filterContent reads searchET and the
		// adapter.
		super.onCreate(savedInstanceState);
		
		this.initMemoryCache();
		MyLog.d(TAG, "onCreate()");
		mContext = this;
		// Pull-down timestamp format: a fixed label followed by the date, with 24-hour or am/pm
		// time depending on the system setting.
		formatter = new SimpleDateFormat(
				DateFormat.is24HourFormat(mContext) ?  
				"\u6700\u540e\u66f4\u65b0\uff1a yyyy-MM-dd HH:mm" :
				"\u6700\u540e\u66f4\u65b0  yyyy-MM-dd ahh:mm");

		mRunnings = 
				mContext.getSharedPreferences("PerfRunningInfo", 
						Context.MODE_PRIVATE);
		mPrefs = mContext.getSharedPreferences("PerfStatus",
    			Context.MODE_PRIVATE);
		
		mUserInfo =
				mContext.getSharedPreferences("PerfUserInfo",
						Context.MODE_PRIVATE);
		mFirstLogins = 
				mContext.getSharedPreferences("PerfFirstLogin",
						Context.MODE_PRIVATE);
		mCoordinate =
				mContext.getSharedPreferences("PerfCoordinate",
						Context.MODE_PRIVATE);
		mInflater = this.getLayoutInflater();
		mOnLine = getIntent().getBooleanExtra("IsOnLine", true);
		
		mToast =  Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		MyLog.d(TAG, "FavoritesView - onCreate()!  mOnLine " + mOnLine);

		mInputMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// setupListView(true) below overwrites this value, and onResume sets it again, so the list
		// always runs in alphabet mode.
		mAlphabetMode = !mPrefs.getBoolean("OpenGroupView", false);
		
		mMucID = getIntent().getStringExtra("MucId");
		
        mAvatarWidth = getResources().getDimensionPixelSize(R.dimen.buddy_item_avatar_width);
        mGroupAvatarWidth = mAvatarWidth;
        
        registerReceivers();
        showFavoritesView();
        setupListView(true);
        filterContent();

        searchET = (EditText)mSearchRL.findViewById(R.id.et_search);
        
        // filterContent has just filled mFavsCount through refreshCursor; the hint shows that
        // count followed by a fixed label.
        searchET.setHint(String.valueOf(mFavsCount) + "个好友");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// When this screen is hosted in a parent activity, the filters and the search-bar flag are
		// written first. Instrumentation.callActivityOnSaveInstanceState then re-enters this
		// method, and inSaveInstanceState makes that nested call skip this branch and reach super.
		// finally clears the flag so later saves work again, and if the call throws, super runs
		// directly.
		if(getParent() != null && !inSaveInstanceState) {
			outState.putString("Input", mFilterStr);
			outState.putString("Input2", mFilterStrOnline);
			outState.putBoolean("QuickSearch", mIsQuickSearchBarOn);
			inSaveInstanceState = true;
			try {
				Instrumentation inst = new Instrumentation();
				inst.callActivityOnSaveInstanceState(this, outState);
			} catch (Exception e) {
				super.onSaveInstanceState(outState);
			} finally {
				inSaveInstanceState = false;
			}
			return;
		}
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch(id) {
		// Each case keeps its dialog in a field so result callbacks can test isShowing and then
		// dismiss or remove it.
		case CREATE_MULTI_CHATS_DIALOG:
			mMultiChatCreateDialog = new ProgressDialog(mContext);
			mMultiChatCreateDialog.setMessage(mContext.getText(R.string.creating_multi_chats));
			return mMultiChatCreateDialog;
		case JOIN_MULTI_CHATS_DIALOG:
			// Join reuses mMultiChatCreateDialog, so openNewMultiChats and networkFails see
			// whichever of the two dialogs is current.
			mMultiChatCreateDialog = new ProgressDialog(mContext);
			mMultiChatCreateDialog.setMessage(mContext.getText(R.string.joining_multi_chats));
			return mMultiChatCreateDialog;
		case GROUP_MEMBER_INVITE_DIALOG:
            mGroupInviteDialog = new ProgressDialog(mContext);
            mGroupInviteDialog.setMessage(mContext.getText(R.string.inviting_friends));
            return mGroupInviteDialog;
		case ING_ADD_BUDDY_DIALOG:
        	mAddBuddyDialog = new ProgressDialog(mContext);
        	mAddBuddyDialog.setMessage(mContext.getText(R.string.adding_buddy));
        	return mAddBuddyDialog;
		case LOADING_DIALOG:
            mLocateProgressDialog = new ProgressDialog(mContext);
            mLocateProgressDialog.setMessage(mContext.getString(R.string.loading));
            mLocateProgressDialog.setCancelable(true);
			return mLocateProgressDialog;
		// The OK listener does nothing, so pressing the button only dismisses the dialog.
		case FIND_FAVS_CONFIRM_DIALOG:
            mBuilder = new AlertDialog.Builder(this);
            mBuilder.setMessage(R.string.find_favs_confirm)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                }
            });
            return mBuilder.create();
		case CANCEL_MULTI_PROGRESS_DIALOG:
            mCancelMultiProgressDialog = new ProgressDialog(mContext);
            mCancelMultiProgressDialog.setMessage(mContext.getString(R.string.cancel_multichats_progress));
            return mCancelMultiProgressDialog;
		}
		return super.onCreateDialog(id);
	}

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // The restored text is stored here but not applied; refreshFavoritesView later puts it
        // into the search box, which fires the text watcher and refilters.
        mRestoreFilterStr = StringUtil.parseNull(state.getString("Input"));
        mRestoreFilterStrOnline = StringUtil.parseNull(state.getString("Input2"));
        mIsQuickSearchBarOn = state.getBoolean("QuickSearch", false);

        MyLog.d(TAG, "filter str " + mRestoreFilterStr + " filter str online " + mRestoreFilterStrOnline);
        super.onRestoreInstanceState(state);
    }

    @Override
    public boolean onSearchRequested() {
        // The search request focuses the header search box and forces the keyboard open; returning
        // true reports the request as handled.
        searchET.requestFocus();
        mInputMM.showSoftInput(searchET, InputMethodManager.SHOW_FORCED);

        return true;
    }
    
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up events with code 227 are consumed here and never reach the superclass.
        if (event.getKeyCode() == 227) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        MyLog.d(TAG, " onBackPressed ");
        // When hosted in a parent activity, the parent handles back instead of this child.
        if(getParent() != null) {
            getParent().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
    
    protected boolean isFavoriteMatch(String strFull, String strNick,
            String filter) {
        boolean result = false;
        // An empty filter matches every contact.
        if (filter.length() == 0) {
            return true;
        } else {
            // Full name and nick are joined with a space and converted to pinyin. If the
            // conversion leaves the text unchanged, only one copy is matched; otherwise the pinyin
            // and the original are joined so a filter can hit either form. Both sides are
            // upper-cased, so matching ignores case.
            String matchStr = strFull + " " + strNick;
            String nameStr = HanziToPinyin.getInstance().getPinyin(matchStr);
            String matchNameStr;
            if (matchStr.equals(nameStr)) {
                matchNameStr = nameStr;
            } else {
                matchNameStr = nameStr + " " + matchStr;
            }
            result = mPinyinUtil.match(matchNameStr.toUpperCase(), filter.toUpperCase());
        }

        return result;
    }

    protected void hideSearchBar() {
        // Drops the search box reference and removes mSearchBar from mSearchRL. Afterwards
        // searchET is null, so showSearchBox must run again before filterContent or the hint
        // setters use it.
        if(searchET != null) {
            searchET = null;
        }
        if(mSearchBar != null) {
            mSearchRL.removeView(mSearchBar);
            mSearchBar = null;
        }
        mIsQuickSearchBarOn = false;
    }

    private Drawable closeDraw;
    
    protected void showSearchBox() {
        // Wires the search box found in the list header: a 30-character limit, a tap that opens
        // the keyboard, and a watcher that refilters.
        searchET = (EditText)mSearchRL.findViewById(R.id.et_search);
        searchET.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
                MyLog.d(TAG, "mSearchRL longclick");
                mSelectedItem = null;
                return false;
            }
        });
        closeDraw = mContext.getResources().getDrawable(R.drawable.close_btn);
        closeDraw.setBounds(0, 0, UIUtil.getPixel(SEARCH_ICON_BIG_WIDTH, mContext), UIUtil.getPixel(SEARCH_ICON_WIDTH, mContext));
        // Caps input at 30 characters; the warning text is formatted with 15 and 30.
        searchET.addTextChangedListener(new MyMaxLengthTextWatcher(mContext, 
                        30, String.format(mContext.getString(R.string.max_length_limit_different), 
                                15, 30)));
        searchET.setOnClickListener(new View.OnClickListener() {                
            @Override
            public void onClick(View view) {
                if(!mInputMM.isActive(searchET)) {
                    mInputMM.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 
                                    InputMethodManager.SHOW_FORCED);
                }
            }
        });

        searchET.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {      
            }
            // Only the filter of the current view is updated, and only when the text differs from
            // it ignoring case. Setting the same text again, as the tab handlers do, therefore
            // starts no extra query.
            public void afterTextChanged(Editable s) {
                if(mIsShowGroups) {
                    if(!mFilterStrGroups.equalsIgnoreCase(s.toString())
                            && s.toString() != null) {
                        MyLog.d(TAG, "after changed " + s.toString());
                        mFilterStrGroups = s.toString();
                        filterContent();
                    }
                } else {
                    if(mShowFavsMode == SHOW_ALL_FAVS) {
                        if(!mFilterStr.equalsIgnoreCase(s.toString()) && s.toString() != null) {
                            MyLog.d(TAG, "after changed " + s.toString());
                            mFilterStr = s.toString();
                            filterContent();
                        }
                    } else  {
                        if(!mFilterStrOnline.equalsIgnoreCase(s.toString()) && s.toString() != null) {
                            MyLog.d(TAG, "after changed " + s.toString());
                            mFilterStrOnline = s.toString();
                            filterContent();
                        }
                    }
                }
                // The clear icon shows only while the box holds text.
                searchET.setCompoundDrawables(null, null, s.length() > 0 ? closeDraw : null, null);
            }
        });
        
        mIsQuickSearchBarOn = true;
    }
    
    public void filterContent() {
        Cursor cursor = null;
        
        // An empty filter for the active tab reloads the full list and resets the hint. The online
        // tab's count is the adapter's row count; the all-friends count is mFavsCount as set by
        // refreshCursor.
        if((mShowFavsMode == SHOW_ALL_FAVS && mFilterStr.length() == 0)
                || (mShowFavsMode != SHOW_ALL_FAVS && mFilterStrOnline.length() == 0)) {
            refreshCursor(false);
            if(mShowFavsMode == SHOW_ONLINE_FAVS) {
                mGroupCount = mAlphabetAdapter.getCount();
                searchET.setHint(String.valueOf(mGroupCount) + "个在线好友");
            } else {
                searchET.setHint(String.valueOf(mFavsCount) + "个好友");
            }
        } else {
        if(mShowFavsMode == SHOW_ALL_FAVS) {
            // A non-empty filter is escaped for SQLite LIKE, and the search query is chosen by tab
            // and invite mode. mFilterFavoriteItems is passed so preset members stay out of the
            // results.
            mLikepattern = StringUtil.needEscapeSqlite(mFilterStr);
            if(mGroupInviteSelect) {
                cursor = WeiyouService.mTabCollection.getFriendsAndHufenSearchResult(isParentExist(),
                                             mLikepattern.toString(), mFilterFavoriteItems, true);               
            } else {
                cursor = WeiyouService.mTabCollection.getOnlyFriendsSearchResult(isParentExist(),
                            mLikepattern.toString(), mFilterFavoriteItems, true);
            }
        } else {
            mLikepattern = StringUtil.needEscapeSqlite(mFilterStrOnline);
            if(mGroupInviteSelect) {
                cursor = WeiyouService.mTabCollection.getFavsSearchResultOnline(isParentExist(),
                             mLikepattern.toString(), mFilterFavoriteItems, true, 0);
            } else {
                cursor = WeiyouService.mTabCollection.getFavsSearchResultOnline(isParentExist(),
                             mLikepattern.toString(), mFilterFavoriteItems, true, 100);
            }
        }
        // The none label is visible with natural height only for an empty result; height 0 removes
        // its space from the layout.
        mNoneTextView.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
        mNoneTextView.getLayoutParams().height = cursor.getCount() == 0 ? 
                                                    LinearLayout.LayoutParams.WRAP_CONTENT : 0;
        // Reset before the cursor change. bindView clears it if any row binds, and
        // refreshFavoritesHint below then shows or hides the empty hint.
        mFavoritesIsNull = true;
        searchET.requestFocus();
        adapterChangeCursor(cursor);
        }
        refreshFavoritesHint();
    }

    
    private void showNoFavoritesHint() {
    	// Sets only the text's visibility; the visibility of mNoFavsHintRL itself is left as it
    	// is.
    	TextView mTextContent = (TextView)mNoFavsHintRL.findViewById(R.id.iv_blacknulltoast);
    	mTextContent.setVisibility(View.VISIBLE);
    	mTextContent.setText(R.string.no_friend_to_select);
    }
    private void hideNoFavoritesHint() {
        mNoFavsHintRL.setVisibility(View.GONE);
        ((TextView)mNoFavsHintRL.findViewById(R.id.iv_blacknulltoast)).setVisibility(View.GONE);
    }


    
    @Override
    public void onStart() {
        super.onStart();
        
        // Intent extras are read on every start rather than once in onCreate.
        mTitle = mContext.getIntent().getStringExtra("Title");
        mDirectOpenMode = getIntent().getBooleanExtra("ModeDirectOpen", true);
        mMultiChatOpen = getIntent().getBooleanExtra("MultiChatOpen", false);
        mGroupInviteSelect = getIntent().getBooleanExtra("TopicGroupInvite", false);
        // The WishGroupLimit extra applies only when mWishGroupSelect is set; otherwise the cap is
        // 9999.
        mMaxSelectLimit = mWishGroupSelect ? getIntent().getIntExtra("WishGroupLimit", 9999) : 9999;
        mCategory = getIntent().getIntExtra("SelectCategory", 0);
        // This replaces the TopicGroupInvite value read just before, so invite mode follows
        // SelectCategory alone.
        mGroupInviteSelect = mCategory == 1;
        if(mSelectFavoriteItems == null) {
			mSelectFavoriteItems = new ArrayList<String>();
			MyLog.d(TAG, "mSelectFavoriteItems null");	
		}
        mFilterFavoriteItems = getIntent().getStringArrayExtra("SmsAddress");

		
		if(mFilterFavoriteItems != null) {
			MyLog.d(TAG, mFilterFavoriteItems.toString());	
			// A single preset id sets mIsStartFromSingle, which finishSelectItems checks in direct
			// mode.
			if(mFilterFavoriteItems.length == 1) {
				mIsStartFromSingle = true;
			}
		}
        mFinishButton = (Button) findViewById(R.id.bt_right);
        // A title means picker mode: the header count, back button and finish button are set up.
        // Without a title the header keeps its default text.
        if(mTitle != null) {
            mSelectedItemHorizontalScrollView.setVisibility(View.VISIBLE);
            String[] tempSelectedFriends = getIntent().getStringArrayExtra("users_muc_suggest");            
            if(tempSelectedFriends != null) {
                // The suggestion stored for the current user is cleared before the suggested ids
                // are preselected into the bar and the selection.
                mFirstLogins.edit().putString("UserFirstMucSuggest"+XmsConn.getWeiboId(mContext), "").commit();
                if(tempSelectedFriends.length > 0) {
                // preselect the suggested members
                addBottomLinearLayoutPrepare(tempSelectedFriends); 
                
                // Redraws the rows so the preselected checkboxes appear; the guide overlay hides
                // itself when tapped.
                mAlphabetAdapter.notifyDataSetChanged();
                
                View freshGuide = findViewById(R.id.fresh_guid_overlay);
                freshGuide.setVisibility(View.VISIBLE);
                freshGuide.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        v.setVisibility(View.GONE);
                    }
                });
                }
            }
			// The header shows the title plus getSelectedChatMembersCount, which includes preset
			// ids unless mCategory is 1.
			mHeaderTextView.setText(mTitle + 
					String.format(mContext.getString(R.string.favorites_view_already_choose), getSelectedChatMembersCount()));
			mHeaderTextView.setVisibility(View.VISIBLE);
			ImageView backButton = (ImageView)findViewById(R.id.bt_left);
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MyLog.d(TAG, "my Back Button pressed");	
					SelectFavoritesView.this.finish();
				}
			});
			if(mSelectFavoriteItems.size()==0) {
				mFinishButton.setEnabled(false);
			}
			mFinishButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					finishSelectItems();
				}
			});
		}
        
        mSelectedItemHorizontalScrollView.setVisibility(View.VISIBLE);
        MyLog.d(TAG, "Favs - onStart() " + mTitle);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    
    
    public void finishSelectItems() {
		// Hides the keyboard, then acts on the count. Zero shows a toast, one with no MucId just
		// closes the screen, and any count up to mMaxSelectLimit leads to a broadcast. A count
		// above the limit matches no branch and nothing happens.
		mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
		if(mSelectFavoriteItems != null) {
			selectNum = getSelectedChatMembersCount();
			MyLog.d(TAG, "selectNum : " +selectNum);
			
			if(selectNum == 0) {
				this.showToast(mContext.getString(R.string.favorites_view_choose_friend));
			} else if(selectNum == 1 && mMucID == null){
				String[] selectItem = new String[1];
				selectItem[0] = mDirectOpenMode ? 
						mSelectFavoriteItems.get(0) : mFilterFavoriteItems[0];
				this.finish();
			} else if(selectNum <= mMaxSelectLimit) {
				Intent intent = new Intent("weiyouUserLogInAndOut");
				intent.putExtra("ActionType", 54);
				
				// Direct mode merges the preset ids into the selection before converting it to an
				// array. The create broadcast and its progress dialog happen only when
				// mIsStartFromSingle is set. Example: 1 preset id and 2 ticks give selectNum 3, so
				// the SmsAddress array is sized for three ids.
				if(mDirectOpenMode) {
					String[] selectItem = new String[selectNum];
					StringUtil.addStringArrayList(mSelectFavoriteItems, mFilterFavoriteItems);
					intent.putExtra("SmsAddress", mSelectFavoriteItems.toArray(selectItem));
					
					if (mIsStartFromSingle) {
						intent = new Intent("weiyouUserLogInAndOut");
						intent.putExtra("ActionType", 54);
						intent.putExtra("MucSubject", "");
						intent.putExtra("is_public", false);
						selectItem = new String[selectNum];
						StringUtil.addStringArrayList(mSelectFavoriteItems,
								mFilterFavoriteItems);
						intent.putExtra("SmsAddress",
								mSelectFavoriteItems.toArray(selectItem));

						mContext.sendBroadcast(intent);
						showDialog(CREATE_MULTI_CHATS_DIALOG);
					}
				} else {
                    String[] selectItem = new String[mSelectFavoriteItems.size()];
                    intent.putExtra("SmsAddress", mSelectFavoriteItems.toArray(selectItem));
                    // Otherwise the ticked ids go to the chat or group named by the MucId extra:
                    // action 138 with the invite dialog in invite mode, action 56 with the join
                    // dialog otherwise. Preset ids are not merged on this path.
                    if(mGroupInviteSelect) {
                        intent = new Intent("weiyouUserLogInAndOut");
                        intent.putExtra("ActionType", 138);
                        intent.putExtra("SmsAddress", mSelectFavoriteItems.toArray(selectItem));
                        intent.putExtra("MucId", this.getIntent().getStringExtra("MucId"));
                        this.sendBroadcast(intent);
                        mContext.showDialog(GROUP_MEMBER_INVITE_DIALOG);
                    } else {
                        intent = new Intent("weiyouUserLogInAndOut");
                        intent.putExtra("ActionType", 56);
                        intent.putExtra("MucId", mContext.getIntent().getStringExtra("MucId"));
                        intent.putExtra("SmsAddress", selectItem);
                        mContext.sendBroadcast(intent);
                        mContext.showDialog(JOIN_MULTI_CHATS_DIALOG);
                    }
				}
			}
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        
        isActivityPaused = false;
        
        MyLog.d(TAG, "Favs - onResume() ");
        mFavoritesIsNull = true;
        // Forces alphabet mode and refilters so the list reflects any changes made while paused.
        mAlphabetMode = true;
        filterContent();
        MyLog.d(TAG, "mFavoritesIsNull" + mFavoritesIsNull);
        refreshFavoritesHint();
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityPaused = true;
    }

    public void refreshFavoritesHint() {
    	if(mFavoritesIsNull) {
    		showNoFavoritesHint();
    	} else {
    		hideNoFavoritesHint();
    	}
    }


    final protected void focusTotheUp() {

        mHandler.postDelayed(new Runnable() {

            public void run() {
            }
        }, 10);

    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    
    
    public void openMultiInfo() {
		Intent intentMul = new Intent(mContext.getApplicationContext(), ChatMembersIntroduce.class);
		// Requires mSelectedItem from a long press, whose SmsAddress must parse as a long to fetch
		// the member ids.
		String mucId = (String)mSelectedItem.get("SmsAddress");
		intentMul.putExtra("MucId", mucId);
		intentMul.putExtra("UserWeiboId", 
				WeiyouService.mTabCollection.getMultiChatMemberIDs(Long.parseLong(mucId)));				
		intentMul.putExtra("MucSubject",  WeiyouService.mTabCollection.getMultiChatSubjectInDB(mucId));
		mContext.startActivity(intentMul);
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        MyLog.d(TAG, "onConfigrationChanged");
        super.onConfigurationChanged(newConfig);
        // After a configuration change the bar is measured, and 500 ms later it is scrolled to its
        // right end, where the latest added avatars sit.
        mSelectedItemHorizontalScrollView.measure( 0, 0 );
        MyLog.d(TAG, "mSelectedItemHorizontalScrollView run " + mSelectedItemHorizontalScrollView.getMeasuredWidth());
        mSelectedItemHorizontalScrollView.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                MyLog.d(TAG, "mSelectedItemHorizontalScrollView run ");
                mSelectedItemHorizontalScrollView.measure( 0, 0 );
                mSelectedItemHorizontalScrollView.smoothScrollTo(mSelectedItemHorizontalScrollView.getMeasuredWidth(), 0);
            }
        }, 500);
        
    }
 
    public void refreshFavoritesView() {
        // Does nothing while the service is stopped. Otherwise it rebuilds the list with a cleared
        // cache, then puts any restored filter back; setText fires the watcher, which runs
        // filterContent.
        if (!UIUtil.serviceStopped(mContext)) {
        mFavoritesIsNull = true;
    	refreshCursor(true);
        refreshFavoritesHint();
        
        if(mShowFavsMode == SHOW_ALL_FAVS) {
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
    
    private void showFavoritesView() {

        // Builds the view tree. The search bar is inflated separately and becomes the list's
        // header view.
        setContentView(R.layout.list_select_favs);
        
		mHeaderTextView = (TextView) findViewById(R.id.tv_header);
		mHeaderTextView.setText(R.string.menu_favs);

	    mNoneTextView = (TextView)findViewById(R.id.tv_none);
        
        mSearchRL = (RelativeLayout)mInflater.inflate(R.layout.favs_search_bar, null);
        mSwitchButton = (Button)mSearchRL.findViewById(R.id.bt_switch_favs);
        mFriendLL = (LinearLayout)mSearchRL.findViewById(R.id.ll_search);
        mOnlineFriendRL = (RelativeLayout)mSearchRL.findViewById(R.id.rl_search_subject);
        mAllFriendRL = (RelativeLayout)mSearchRL.findViewById(R.id.rl_search_id);
        
        // Group mode shows the switch button; friend mode shows the all/online tabs.
        if(mIsShowGroups) {
            mFriendLL.setVisibility(View.GONE);
            mSwitchButton.setVisibility(View.VISIBLE);
        } else {
            mSwitchButton.setVisibility(View.GONE);
            mFriendLL.setVisibility(View.VISIBLE);
        }
        
        // Each tab handler switches the mode first, then refilters and puts that mode's text back
        // into the box. Because the mode has already changed, the watcher sees equal text and does
        // not query again.
        mOnlineFriendRL.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mShowFavsMode = SHOW_ONLINE_FAVS;
				mAllFriendRL.setBackgroundColor(0);
				mOnlineFriendRL.setBackgroundResource(R.drawable.btn_swtich);
				filterContent();
				refreshFavoritesHint();
		        searchET.setHint(String.valueOf(mGroupCount) + "个在线好友");
		        searchET.setText(mFilterStrOnline);
			}
		});
        
        mAllFriendRL.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mShowFavsMode = SHOW_ALL_FAVS;
				mOnlineFriendRL.setBackgroundColor(0);
				mAllFriendRL.setBackgroundResource(R.drawable.btn_swtich);
				filterContent();
		        searchET.setHint(String.valueOf(mFavsCount) + "个好友");
		        searchET.setText(mFilterStr);
			}
		});
        
        
        // Topic editor limited to 60 characters, with 30 and 60 in its warning text.
        setThreadTopicEditText = new EditText(mContext);
        setThreadTopicEditText.setSingleLine(true);
        setThreadTopicEditText.addTextChangedListener(new MyMaxLengthTextWatcher(
                mContext, 60, 
                String.format(mContext.getString(
                        R.string.thread_topic_length_limit), 30, 60)));

        // Slides mAnimationLength pixels over 500 ms and stays at its end position.
        am2 = new TranslateAnimation(0, mAnimationLength, 0, 0);
        am2.setFillAfter(true);
        am2.setRepeatCount(0);
        am2.setDuration(500);

        mNoFavsHintRL = (RelativeLayout) mInflater.inflate(R.layout.no_favorites_hint, null);
		mPullDownView = (PullDownView)findViewById(R.id.pd_blog_list);
        mPullDownView.setTitleText(getString(R.string.updating_favs_info));

		mSelectedItemBottomLayout = (LinearLayout) findViewById(R.id.selected_favs_linear);
		mSelectedItemHorizontalScrollView = (HorizontalScrollView)findViewById(R.id.selected_favs_bottom_scrollview);
		
		mListView = (ListView)findViewById(R.id.lv_alpha_content);
		
		// Header and footer are added only when absent, so the search box listeners are attached
		// once.
		if (mListView.getHeaderViewsCount() == 0) {
	        MyLog.d(TAG, "Add SearchBox Header");
	        mListView.addHeaderView(mSearchRL, null ,false);
	        
	        mListView.setCacheColorHint(0);
	        
	        showSearchBox();
		}
		
        if (mListView.getFooterViewsCount() == 0) {
            MyLog.d(TAG, "Add No Favorites Hint ");
            mListView.addFooterView(mNoFavsHintRL);
            mListView.setFooterDividersEnabled(false);
        }
        
        // When hosted in a parent activity, an extra footer layout is added below the hint.
        if(getParent() != null) {
            LinearLayout bottomLessBox = (LinearLayout)mInflater.inflate(R.layout.bottom_tab_list_invisible, null);
            mListView.addFooterView(bottomLessBox);
            mListView.setFooterDividersEnabled(false);
        }
        
        mListView.setOnCreateContextMenuListener(this);
        mListView.setCacheColorHint(0);

        // The framework does not save the list's state; onSaveInstanceState stores the filters
        // itself.
        mListView.setSaveEnabled(false);

        // A long press only records the row's cached item, found by the content description that
        // bindView set. Returning false leaves the event unconsumed, so the context menu still
        // opens.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if(view.getContentDescription() != null) {
                    mSelectedItem = mItemMap.get(view.getContentDescription().toString());
                }
                
                return false;
            }
        });
    }

    private void registerReceivers() {
        // One receiver built by ReceiverFactory for id 184 handles every action below. It is
        // created once, reused, and unregistered in onDestroy.
        if (mRefreshRec == null)
            mRefreshRec = ReceiverFactory.create(184);
        
        IntentFilter filter = new IntentFilter("weiyouFavoritesRefresh");
        filter.addAction("weiyouActionNewFavPush");
        filter.addAction("weiyouActionChangeFavorites");
        filter.addAction("weiyouChangeAvatar");
        filter.addAction("weiyouFavoriteStatusChange");
        filter.addAction("weiyouActionOpenQuickSearch");
        filter.addAction("weiyouActionOnLine");
        filter.addAction("weiyouActionFavSignatureChange");
        filter.addAction("weiyouActionFavContentUpdate");
        filter.addAction("weiyouActionFavNickUpdate");
        filter.addAction("weiyouActionActiveExit");
        filter.addAction("weiyouActionCreateMultiChatsFinish");
        filter.addAction("weiyouActionJoinMultiChatsFinish");
        filter.addAction("weiyouActionNetworkFail");
        filter.addAction("weiyouActionDelBuddy");
        filter.addAction("weiyouActionCancelMultiFinish");
        filter.addAction("weiyouFavoritesPullDownRefresh");
        filter.addAction("weiyouRefreshLastestWeiboList");
        filter.addAction("weiyouActionFavsStatusRefresh");
        filter.addAction("weiyouActionShareMultiChatsFinish");
        filter.addAction("weiyouActionAddBuddy");
        filter.addAction("weiyouChangeCustomImage");
        filter.addAction("weiyouActionGroupCreationVerified");
        filter.addAction("weiyouActionGroupModificationVerified");
        filter.addAction("weiyouActionGroupMemberInviteFinish");
        filter.addAction("weiyouActionChangeMyGroupState");
        filter.addAction("weiyouActionGridGet");
        filter.addAction("weiyouActionFavsTabChange");
        registerReceiver(mRefreshRec, filter);
    }

	@Override
    public void onDestroy() {
		MyLog.d(TAG, "FavoritesView - OnDestroy()!");
        // The keyboard is hidden only while the search bar is on. Cursors are then closed and the
        // receiver removed before the superclass tears down.
        if(mInputMM.isActive() && mIsQuickSearchBarOn) {
            mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
        }
        closeCursor();
		unregisterReceivers();
        super.onDestroy();
    }
	
	private void closeCursor() {
        // Each adapter's cursor is closed if still open and the adapter is dropped; an adapter
        // whose cursor is null stays in place.
        if(mAlphabetAdapter != null
                && mAlphabetAdapter.getCursor() != null) {
            if(!mAlphabetAdapter.getCursor().isClosed()) {
                mAlphabetAdapter.getCursor().close();
            }
            mAlphabetAdapter = null;
        }
        if(mAdapter != null
                && mAdapter.getCursor() != null) {
            if(!mAdapter.getCursor().isClosed()) {
                mAdapter.getCursor().close();
            }
            mAdapter = null;
        }
        if(mGroupAdapter != null
                && mGroupAdapter.getCursor() != null) {
            if(!mGroupAdapter.getCursor().isClosed()) {
                mGroupAdapter.getCursor().close();
            }
            mGroupAdapter = null;
        }
        
	}

    public void refreshAllCursors() {
        // Clearing the caches first makes the next binds rebuild their items from the requeried
        // rows.
        if(mItemMap != null) {
        	mItemMap.clear();
        }
        if(mGroupItemMap != null) {
            mGroupItemMap.clear();
        }
        if(mAlphabetAdapter != null
                && mAlphabetAdapter.getCursor() != null) {
            mAlphabetAdapter.getCursor().requery();
        }
        if(mAdapter != null
                && mAdapter.getCursor() != null) { 
            mAdapter.getCursor().requery();
        }
    }

    private void unregisterReceivers() {
        if (mRefreshRec != null) {
            unregisterReceiver(mRefreshRec);
            mRefreshRec = null;
        }
    }


    // show UserInfo View
    private void openUserInfoView() {
        // Requires mSelectedItem, set by a long press.
        String weiboid =  (String)mSelectedItem.get("UserWeiboId");
        Intent intent = new Intent(mContext, UserInfoView.class);
        intent.putExtra("UserWeiboId", weiboid);
        mContext.startActivity(intent);
    }



    public void changeStatus(Intent intent) {
		
		// In the online tab, the online count for the hint is recomputed from a temporary cursor
		// that is closed at once, and then the list is refreshed.
		if(mShowFavsMode == SHOW_ONLINE_FAVS) {
			Cursor tempCursor = null;
			if(mGroupInviteSelect) {
			    tempCursor = WeiyouService.mTabCollection
			            .getAlphabetFavoritesOnLineList(0, mFilterFavoriteItems, isParentExist());                
			} else {
			    tempCursor = WeiyouService.mTabCollection
	                    .getAlphabetFavoritesOnLineList(100, mFilterFavoriteItems, isParentExist());
			}
			mGroupCount = tempCursor.getCount();
			searchET.setHint(String.valueOf(mGroupCount) + "个在线好友");
			tempCursor.close();
			notifyAdapterDataChanged();
		}
		
	    // The extra holds Count entries under suffixed keys: FavoritesNumber_k, UserStatus_k and
	    // UserStatusResource_k, for k from 0 to Count - 1.
	    ContentValues mResult = intent.getParcelableExtra("ContentValue");
        int count   = mResult.getAsInteger("Count");
        for(int k = 0; k < count; k++) {
        String number   = mResult.getAsString("FavoritesNumber_" + k);
        int status = mResult.getAsInteger("UserStatus_" + k);
        String statusRes = mResult.getAsString("UserStatusResource_" + k);
        // The cache is updated and, when the row is on screen, redrawn directly. The loop stops at
        // the first id with no cache entry or no visible row, so later entries in the same
        // broadcast are not applied here.
        HashMap<String, Object> item = mItemMap.get(number);
        if (item == null) break;
        item.put("UserStatus", status);
        item.put("UserStatusText", statusRes);
        View tempView = getItemView(number);
        if (tempView == null) break;
        BuddyItemHolder tempHolder = (BuddyItemHolder)tempView.getTag();
        
		// Online display needs both a positive status and mOnLine.
		if (status > 0 && mOnLine) {
			tempHolder.tv_statusText.setVisibility(View.VISIBLE);
			tempHolder.tv_statusText.setText(statusRes);
			tempHolder.image_isOnline.setVisibility(View.VISIBLE);
			tempHolder.image_isOnline.setBackgroundResource(R.drawable.image_isonline);
		} else {			
			tempHolder.tv_statusText.setVisibility(View.INVISIBLE);
			tempHolder.tv_statusText.setText(getResources().getString(R.string.status_offline));
			tempHolder.image_isOnline.setVisibility(View.INVISIBLE);
			tempHolder.image_isOnline.setBackgroundResource(R.drawable.image_notonline);
		}
        }
    }
    
    public void notifyAdapterDataChanged() {
    	// Returns early while the service table is absent.
    	if(WeiyouService.mTabCollection == null) {
    		return;
    	}
    	MyLog.d(TAG, "Notify Adapter Data Changed!");
    	if(mAlphabetMode) {
    		if (mAlphabetAdapter != null) {
    	        Cursor cursor = null;
    	        
    	        // With an empty filter, the current cursor is requeried in place and the hint
    	        // count refreshed; the all-friends count comes from getFavsNumber rather than from
    	        // the row count.
    	        if((mShowFavsMode == SHOW_ALL_FAVS && mFilterStr.length() == 0)
    	                || (mShowFavsMode != SHOW_ALL_FAVS && mFilterStrOnline.length() == 0)) {
    	            mAlphabetAdapter.getCursor().requery();
    	            if(mShowFavsMode == SHOW_ONLINE_FAVS) {
    	                mGroupCount = mAlphabetAdapter.getCount();
    	                searchET.setHint(String.valueOf(mGroupCount) + "个在线好友");
    	            } else {
    	                mFavsCount = WeiyouService.mTabCollection.getFavsNumber();
    	                searchET.setHint(String.valueOf(mFavsCount) + "个好友");
    	            }
    	        } else {
                // build a LIKE pattern, escaping '_' and '%' with '/'
                boolean escapeValid = false;
                // Each character is followed by %, and _ or % are escaped with /, so the pattern
                // matches names that contain the filter's characters in order with anything
                // between them. Example: filter a_b gives %a%/_%b% with escapeValid true; filter
                // ab gives %a%b% with escapeValid false.
                if(mShowFavsMode == SHOW_ALL_FAVS) {
                    mLikepattern = new StringBuffer("%");
                    for(int i = 0; i < mFilterStr.length(); i++) {
                        if(mFilterStr.charAt(i) == '_') {
                            mLikepattern.append("/_").append("%");
                            escapeValid = true;
                        } else if(mFilterStr.charAt(i) == '%') {
                            mLikepattern.append("/%").append("%");
                            escapeValid = true;
                        } else {
                        mLikepattern.append(mFilterStr.charAt(i)).append("%");
                        }
                    }
                } else {
                    mLikepattern = new StringBuffer("%");
                    for(int i = 0; i < mFilterStrOnline.length(); i++) {
                        if(mFilterStrOnline.charAt(i) == '_') {
                            mLikepattern.append("/_").append("%");
                            escapeValid = true;
                        } else if(mFilterStrOnline.charAt(i) == '%') {
                            mLikepattern.append("/%").append("%");
                            escapeValid = true;
                        } else {
                        mLikepattern.append(mFilterStrOnline.charAt(i)).append("%");
                        }
                    }
                }
                // Same query choice as in filterContent, but escapeValid is passed instead of
                // true.
                if(mShowFavsMode == SHOW_ALL_FAVS) {
                    if(mGroupInviteSelect) {
                        cursor = WeiyouService.mTabCollection.getFriendsAndHufenSearchResult(isParentExist(),
                                mLikepattern.toString(), mFilterFavoriteItems, escapeValid);                
                    } else {
                        cursor = WeiyouService.mTabCollection.getOnlyFriendsSearchResult(isParentExist(),
                                mLikepattern.toString(), mFilterFavoriteItems, escapeValid);
                    }
                } else {
                    if(mGroupInviteSelect) {
                        cursor = WeiyouService.mTabCollection.getFavsSearchResultOnline(isParentExist(),
                                mLikepattern.toString(), mFilterFavoriteItems, escapeValid, 0);                        
                    } else {
                        cursor = WeiyouService.mTabCollection.getFavsSearchResultOnline(isParentExist(),
                                mLikepattern.toString(), mFilterFavoriteItems, escapeValid, 100);
                    }
                }
                mNoneTextView.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
                mNoneTextView.getLayoutParams().height = cursor.getCount() == 0 ? 
                                                            LinearLayout.LayoutParams.WRAP_CONTENT : 0;
                mFavoritesIsNull = true;
                searchET.requestFocus();
                adapterChangeCursor(cursor);
    	        }
    		}
    	} else {
    		// Outside alphabet mode, only mAdapter's cursor is requeried.
    		if (mAdapter != null) {
            	mAdapter.getCursor().requery();
            }
    	}
    }

    
    /**
     * Returns the cached row view for an id only while that view still shows the id. List views
     * are recycled and bindView rewrites the content description on every bind, so a mismatch
     * means the view now belongs to another row.
     */
    private View getItemView(String gid) {
    	View tempView = null;
    	HashMap<String, Object> item = mItemMap.get(gid);
    	if (item == null) {
    		MyLog.w(TAG, "Cannot find related item!");
    		return null;
    	}
    	tempView = (View) item.get("View");
    	if(tempView == null) {
    		MyLog.w(TAG, "Cannot find responding view");
    	    return null;
    	}
    	boolean canFind = gid.equals(tempView.getContentDescription().toString());
    	if(!canFind) {
    		MyLog.w(TAG, "Cannot find responding view, or view is invisible");
    		return null;
    	}
    	return tempView;
    }
    
    /**
     * Same lookup against mGroupItemMap, used for group rows.
     */
    private View getGroupItemView(String gid) {
        View tempView = null;
        HashMap<String, Object> item = mGroupItemMap.get(gid);
        if (item == null) {
            MyLog.w(TAG, "Cannot find related item!");
            return null;
        }
        tempView = (View) item.get("View");
        if(tempView == null) {
            MyLog.w(TAG, "Cannot find responding view");
            return null;
        }
        boolean canFind = gid.equals(tempView.getContentDescription().toString());
        if(!canFind) {
            MyLog.w(TAG, "Cannot find responding view, or view is invisible");
            return null;
        }
        return tempView;
    }

    public void changeAvatar(Intent intent) {
        // The bottom-bar avatar is swapped at once when the user is selected and the file exists.
        // The list row is updated by AvatarRefreshTask, which loads the image off the UI thread.
        String weiboid = intent.getStringExtra("UserWeiboId");
        String avatarfile = intent.getStringExtra("UserAvatarId");
        if(mSelectedItemBottomMap.containsKey(weiboid) && UIUtil.isAvatarBitmapExists(avatarfile)) {
            ImageView img = (ImageView)(mSelectedItemBottomMap.get(weiboid).findViewById(R.id.img_avatar));
            img.setImageBitmap(BitmapUtil.getAvatarBitmap(avatarfile, mContext));
        }
        MyLog.d(TAG, "weiboid " + weiboid + " change avatar " + avatarfile);
        new AvatarRefreshTask(intent, mContext).execute(avatarfile);
    }
    
    public void changeOnLine(Intent intent) {
		boolean isOnLine = intent.getBooleanExtra("IsOnLine", true);
		// Refreshes only when the online state actually changes.
		if (isOnLine != mOnLine) {
			mOnLine = isOnLine;
			notifyAdapterDataChanged();
		}
	}

    public void refreshCursor(boolean isClear) {
        // Skipped while the service is stopped. isClear drops the cached items so they are rebuilt
        // from the new cursor.
        if (!UIUtil.serviceStopped(mContext)) {
        Cursor tempCursor = null;
        if(isClear) {
            mItemMap.clear();
            mGroupItemMap.clear();
        }
        
        // Group mode loads the current user's groups. Friend mode picks the online or the full
        // query, with a first argument of 0 in invite mode and 100 otherwise, and excludes preset
        // ids.
        if(mIsShowGroups) {
            tempCursor = WeiyouService.mTabCollection
                    .getGroupsListInFavoritesView(XmsConn.getWeiboId(mContext));
            mMyGroupCount = tempCursor.getCount();
            searchET.setHint(String.valueOf(mMyGroupCount) + "个群");
        } else {
        if(mShowFavsMode == SHOW_ONLINE_FAVS) {
            if(mGroupInviteSelect) {
                tempCursor = WeiyouService.mTabCollection
                        .getAlphabetFavoritesOnLineList(0, mFilterFavoriteItems, isParentExist());
            } else {
                tempCursor = WeiyouService.mTabCollection
                        .getAlphabetFavoritesOnLineList(100, mFilterFavoriteItems, isParentExist());
            }
        } else {
            if(mGroupInviteSelect) {
                tempCursor = WeiyouService.mTabCollection
                        .getAlphabetFavoritesList(0, mFilterFavoriteItems, isParentExist());
            } else {
                tempCursor = WeiyouService.mTabCollection
                        .getAlphabetFavoritesList(100, mFilterFavoriteItems, isParentExist());
            }
        }
        }
        MyLog.d(TAG, "Favorites Count " + tempCursor.getCount());
        mNoneTextView.setVisibility(tempCursor.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
        mNoneTextView.getLayoutParams().height = tempCursor.getCount() == 0 ? 
                                                    LinearLayout.LayoutParams.WRAP_CONTENT : 0;
            
        // mGroupCount takes the row count in every mode, while mFavsCount comes from
        // getFavsNumber.
        mGroupCount = tempCursor.getCount();
        mFavsCount = WeiyouService.mTabCollection.getFavsNumber();
        
        adapterChangeCursor(tempCursor);
        }
    }
    
    /**
     * True when hosted in a parent activity; every friend query receives this value.
     */
    private boolean isParentExist() {
        return mContext.getParent() != null;
    }

	private void adapterChangeCursor(Cursor tempCursor) {
	    // Only the alphabet adapter takes the new cursor; CursorAdapter.changeCursor closes the
	    // cursor it replaces.
	    if(mAlphabetMode) {
    		mAlphabetAdapter.changeCursor(tempCursor);    		
    	}
	}
	
	private void changeCheckBoxBackground(ImageView ch_checkbox, boolean isCheck) {
		if(isCheck){
			ch_checkbox.setImageResource(R.drawable.checkbox_2);
		} else {
			ch_checkbox.setImageResource(R.drawable.checkbox_1);
		}
	}
    
    private void setupListView(boolean alphabetMode) {
		// Skipped while the service is stopped. Otherwise it creates mAlphabetAdapter, which
		// filterContent, refreshCursor and the selection code all use.
		if (!UIUtil.serviceStopped(mContext)) {
		MyLog.d(TAG, "AlphabetMode " + alphabetMode + " prefs " + mPrefs.getBoolean("OpenGroupView", false));
		mAlphabetMode = alphabetMode;
		mPullDownView.setUpdateHandle(this);
		// Stamps the pull-down header with the current time.
		mPullDownView.setUpdateDate(formatter.format(System.currentTimeMillis()));

	    refreshFavoritesHint();
		
		if(mAlphabetMode) {
		    Cursor tempCursor = null;
		    if(mShowFavsMode == SHOW_ONLINE_FAVS) {
		        if(mGroupInviteSelect) {
                    tempCursor = WeiyouService.mTabCollection
                            .getAlphabetFavoritesOnLineList(0, mFilterFavoriteItems, isParentExist());                
		        } else {
                    tempCursor = WeiyouService.mTabCollection
                            .getAlphabetFavoritesOnLineList(100, mFilterFavoriteItems, isParentExist());
		        }
            } else {
                if(mGroupInviteSelect) {
                    tempCursor = WeiyouService.mTabCollection
                            .getAlphabetFavoritesList(0, mFilterFavoriteItems, isParentExist());
                } else {
                    tempCursor = WeiyouService.mTabCollection
                            .getAlphabetFavoritesList(100, mFilterFavoriteItems, isParentExist());
                }
            }
            mNoneTextView.setVisibility(tempCursor.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
            mNoneTextView.getLayoutParams().height = tempCursor.getCount() == 0 ? 
                                                        LinearLayout.LayoutParams.WRAP_CONTENT: 0;
    		// The adapter builds its AlphabetIndexer from this cursor, and fast scroll uses the
    		// indexer's sections.
    		mAlphabetAdapter = new FavoritesAlphabetAdapter(mContext, 
    												R.layout.item_favorite,
    												tempCursor);
    		mListView.setAdapter(mAlphabetAdapter);
    		mListView.setFastScrollEnabled(true);

    		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    			@Override
    			public void onItemClick(AdapterView<?> parent, View view,
    					int position, long id) {
    				if(view.getContentDescription() != null) {
    					String selectID = view.getContentDescription().toString();
    					// The new state is the inverse of the cached SelectCheckbox flag, so the
    					// cache, not the drawn checkbox, decides the toggle.
    					boolean selectItem = !((Boolean)(mItemMap.get(selectID).get("SelectCheckbox"))).booleanValue();
    					
                        if(selectItem) {
                            if(!mSelectFavoriteItems.contains(selectID)) {
                                // A tick past mMaxSelectLimit shows a toast and leaves the row
                                // unchanged. Example: with a limit of 9, 8 ticks and 1 preset id,
                                // the count is 9, 9 < 9 is false, and the tap is refused.
                                if(getSelectedChatMembersCount() < mMaxSelectLimit) {
                                    mSelectFavoriteItems.add(selectID);
                                } else {
                                    showToast(String.format(mContext.getString(R.string.toast_select_fav_limit), mMaxSelectLimit));
                                    return;
                                }
                                addBottomLinearLayout(selectID);
                                MyLog.d(TAG, "add " + selectID);
                            }
                            if(mSelectFavoriteItems.size()>0) {
                                mFinishButton.setEnabled(true);
                            }
                        } else {
                            // Unticking removes the bar avatar with needUpdateListviewItem false,
                            // because this listener updates the header, the checkbox and the cache
                            // itself right after.
                            if(mSelectFavoriteItems.contains(selectID)) {
                                mSelectFavoriteItems.remove(selectID);
                                removeBottomLinearLayout(selectID, false);
                                MyLog.d(TAG, "delete " + selectID);
                            }
                            if(mSelectFavoriteItems.size()==0) {
                                mFinishButton.setEnabled(false);
                            }
                        }

                        mHeaderTextView.setText(mTitle + 
                                String.format(mContext.getString(R.string.favorites_view_already_choose), getSelectedChatMembersCount()));
                        MyLog.d(TAG, "weiboid " + selectID + "  selectItem " + selectItem);
                        ImageView ch_checkbox = (ImageView)view.findViewById(R.id.select_checkbox);
                        changeCheckBoxBackground(ch_checkbox, selectItem);
                        mItemMap.get(view.getContentDescription().toString()).put("SelectCheckbox", selectItem);
    				}
    			}
    		});
    	}
		}
    }


    
    private void composeFriendDataItemMap(Cursor tempCursor){
    	// Walks the whole cursor once, creating cache entries for ids not yet cached, then
    	// restores the starting position because the caller is binding the row at that position.
    	int position = tempCursor.getPosition();
        tempCursor.moveToFirst();
        
        while(!tempCursor.isAfterLast()) {
        	// Column layout used here and in bindFavoriteItem: 8 id; 1 and 2 name parts with 5
        	// nick; 3 status; 4 status text; 6 signature; 7 avatar file; 9 gender; 10 city; 11
        	// note; 15 flags; 19 remark; 20 contact name; 21 friend flag.
        	String weiboid = tempCursor.getString(8);
        	HashMap<String, Object> item = mItemMap.get(weiboid);
        	if (item == null) {
        		String remark = StringUtil.parseNull(tempCursor.getString(19));
                String contactName = StringUtil.parseNull(tempCursor.getString(20));
                
                String name = TableCollection.getContactName(tempCursor.getString(5), tempCursor.getString(1), tempCursor.getString(2));
                String nick = StringUtil.parseNull(tempCursor.getString(5));

                String signature = StringUtil.parseNull(tempCursor.getString(6));
                weiboid = tempCursor.getString(8);
                int gender = tempCursor.getInt(9);
                String address = StringUtil.parseNull(tempCursor.getString(10));
                String intro = StringUtil.parseNull(tempCursor.getString(11));
                int friend = tempCursor.getInt(21);
                int favflag = tempCursor.getInt(15);
                String avatarfile = StringUtil.parseNull(tempCursor.getString(7));

                int status = tempCursor.getInt(3);
                String status_text = StringUtil.parseNull(tempCursor.getString(4));
                
                item = new HashMap<String, Object>();
                item.put("ContactFullName", name);
                item.put("UserStatus", status);
                item.put("UserStatusText", status_text);
                item.put("UserNick", nick);
                item.put("UserSignature", signature);
                item.put("UserWeiboId", weiboid);
                item.put("UserGender", gender);
                item.put("UserCity", address);
                item.put("UserNote", intro);
                item.put("FavoritesFlag", favflag);
                item.put("UserRemark", remark);
                item.put("user_is_friend", friend);
                item.put("UserContactName", contactName);
                
                item.put("ThreadCategory", 0);
                item.put("UserAvatarId", avatarfile);
                
                // Checkbox state comes from the current selection, so ids ticked or preselected
                // earlier show as ticked.
                if(mSelectFavoriteItems.contains(weiboid)) {
                	item.put("SelectCheckbox", true);
                } else {
                	item.put("SelectCheckbox", false);
                }
                mItemMap.put(weiboid, item);
        	}
        	tempCursor.moveToNext();
        }
        tempCursor.moveToPosition(position);
    }

	
	private void bindFavoriteItem(View view, Context context, Cursor tempCursor) {
			
        // The first bind of an uncached id fills the cache for the whole cursor.
        String weiboid = tempCursor.getString(8);
        
        if (mItemMap.get(weiboid) == null) {
        	composeFriendDataItemMap(tempCursor);
        }
        
        HashMap<String, Object> item = mItemMap.get(weiboid);

        // Name, nick, signature, remark, contact name and status are refreshed from the cursor on
        // every bind. Gender, flags and avatar file keep their cached values, so updates written
        // by AvatarRefreshTask survive a rebind.
        String remark = StringUtil.parseNull(tempCursor.getString(19));
        String contactName = StringUtil.parseNull(tempCursor.getString(20));
        
        String name = TableCollection.getContactName(tempCursor.getString(5), tempCursor.getString(1), tempCursor.getString(2));
        String nick = StringUtil.parseNull(tempCursor.getString(5));
        
        String signature = StringUtil.parseNull(tempCursor.getString(6));
        int status = tempCursor.getInt(3);
        String status_text = StringUtil.parseNull(tempCursor.getString(4));
        
        String itemWeiboId = (String)item.get("UserWeiboId");
        int gender = (Integer)item.get("UserGender");
        int favFlag = (Integer)item.get("FavoritesFlag");
        String avatarfile = (String)item.get("UserAvatarId");
        int userIsFriend = (Integer)item.get("user_is_friend");
        item.put("UserNick", nick);
        item.put("UserSignature", signature);
        item.put("ContactFullName", name);
        item.put("UserRemark", remark);
        item.put("UserContactName", contactName);
        item.put("UserStatus", status);
        item.put("UserStatusText", status_text);
        // Storing the view here and setting the content description lets getItemView find this row
        // later.
        item.put("View", view);
        
        
		view.setContentDescription(itemWeiboId);
		
		BuddyItemHolder tempHolder = null;
		// A BuddyItemHolder is created once per inflated view and reused when the view is
		// recycled.
		if (view.getTag() == null) {
			tempHolder = new BuddyItemHolder(view);
			view.setTag(tempHolder);
		} else {
			tempHolder = (BuddyItemHolder)view.getTag();
		}
		
        if(mMultiChatOpen) {
            // already chosen members are collapsed
            if(StringUtil.containsString(mFilterFavoriteItems, itemWeiboId)) {
                view.getLayoutParams().height = 0;
                view.invalidate();
                MyLog.d(TAG, "hide "+  nick);
            } else {
                // Recycled views can carry a zero height, so rows that are not preset get their
                // height reset.
                view.getLayoutParams().height = ListView.LayoutParams.WRAP_CONTENT;
            }
        }
        
		tempHolder.selectView.setVisibility(View.VISIBLE);
		changeCheckBoxBackground(tempHolder.selectView, mSelectFavoriteItems.contains(itemWeiboId));

		tempHolder.tv_signature.setVisibility(View.GONE);
		
		// Avatar bitmaps are cached by id; a missing or recycled bitmap is reloaded at
		// mAvatarWidth.
		Bitmap bitmap = mMemoryCache.get(itemWeiboId);
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = BitmapUtil.getAvatarBitmap(avatarfile, mContext, gender, mAvatarWidth);
			mMemoryCache.put(itemWeiboId, bitmap);
		}
		tempHolder.image_icon.setImageBitmap(bitmap);
		tempHolder.image_icon.setContentDescription(itemWeiboId);
		// With no avatar file on disk, a background download is requested and bit 0x20 is set in
		// the cached flags, so later binds of the same cached item skip the request. Rebuilding
		// the cache takes the flags from the cursor again.
		if(!UIUtil.isAvatarBitmapExists(avatarfile) && (favFlag & 0x20) != 0x20) {
			MyLog.d(TAG, "avatarfile " + avatarfile + " " + UIUtil.isAvatarBitmapExists(avatarfile));
			
			item.put("FavoritesFlag", favFlag | 0x20);
			UIUtil.notifyBackgroundDownloadAvatar(mContext, itemWeiboId, 
					"50");
		} 
		
		UIUtil.setGrayColorFilter(tempHolder.image_icon, 1.0f, avatarfile);
		
		if (status > 0 && mOnLine) {
			tempHolder.tv_statusText.setVisibility(View.VISIBLE);
			tempHolder.tv_statusText.setText(status_text);
			tempHolder.image_isOnline.setVisibility(View.VISIBLE);
			tempHolder.image_isOnline.setBackgroundResource(R.drawable.image_isonline);
		} else {			
			tempHolder.tv_statusText.setVisibility(View.INVISIBLE);
			tempHolder.tv_statusText.setText(getResources().getString(R.string.status_offline));
			tempHolder.image_isOnline.setVisibility(View.INVISIBLE);
			tempHolder.image_isOnline.setBackgroundResource(R.drawable.image_notonline);
		}
		
        String lastText = "";
        // The remark takes priority over the contact name when it is not blank.
        lastText = !StringUtil.isBlank(remark) ? remark : name;
        tempHolder.tv_name.setText(lastText);
        tempHolder.tv_name.setPadding(0, 0, 70, 0);        
        tempHolder.tv_signature.setVisibility(View.GONE);
	}

	public void showToast(int res) {
        mToast.setText(res);
        mToast.show();
    }
	
	public void showToast(String str) {
        mToast.setText(str);
        mToast.show();
    }

    public void changeSignature(Intent intent) {
    	String weiboid = intent.getStringExtra("UserWeiboId");
		String signature = intent.getStringExtra("UserSignature"); 
		// An off-screen row triggers a full rebuild. A visible row only gets its cache updated,
		// since signatures stay hidden in this list.
		View view= getItemView(weiboid);
		if(view == null) {
			refreshCursor(true);
		} else {
    		TextView  tv_signature = (TextView) view.findViewById(R.id.tv_signature);
    		tv_signature.setVisibility(View.GONE);
    		mItemMap.get(weiboid).put("UserSignature", signature);
		}
	}
    
    public void openNewMultiChats(Intent intent) {
    	// A phoneno of -1, which is also the default, means creation failed. Otherwise the new
    	// chat opens, a finish broadcast is sent, and this screen closes.
    	multichatid = intent.getLongExtra("phoneno", -1);
    	if(mMultiChatCreateDialog != null && mMultiChatCreateDialog.isShowing()) {
    		removeDialog(CREATE_MULTI_CHATS_DIALOG);
    	}
		if(multichatid > -1) {
			Intent netIntent = new Intent(getApplicationContext(), MultiChatsBox.class);
	    	netIntent.putExtra("phoneno", Long.toString(multichatid));
	    	netIntent.putExtra("SmsProtocol", 1);
	    	startActivity(netIntent);
	    	mContext.sendBroadcast(new Intent("weiyouActionFinishCreateMultichat"));
	    	mContext.finish();
		} else {
			mContext.showToast(R.string.creating_multi_chats_fails);
		}
    }
    
    public void openAfaterShareWeibo(Intent intent) {
    	long chatsid = intent.getLongExtra("phoneno", 0);
    
    	int code = intent.getIntExtra("RespCode", -1);

    	// A nonzero code only adds a failure toast; the chat opens either way.
    	if(code != 0) {
    		mContext.showToast(R.string.sending_share_weibo_failed);
    	}

		Intent netIntent = new Intent(getApplicationContext(), MultiChatsBox.class);
    	netIntent.putExtra("phoneno", Long.toString(chatsid));
    	netIntent.putExtra("SmsProtocol", 1);
    	startActivity(netIntent);
    	mContext.finish();
    }
    
    /**
     * Example: 2 ticks and 1 preset id count as 3 normally, but as 2 when mCategory is 1.
     */
    private int getSelectedChatMembersCount() {
        int result = 0;
        if(mSelectFavoriteItems != null) {
            result += mSelectFavoriteItems.size();
        }
        if(mFilterFavoriteItems != null
                && mCategory != 1) {
            result += mFilterFavoriteItems.length;
        }
        return result;
    }
    
    public void networkFails(Intent intent) {
        // A pending create is cancelled, and the same two lists that finishSelectItems merged are
        // passed to StringUtil.removeStringArrayList.
        if(mMultiChatCreateDialog != null && mMultiChatCreateDialog.isShowing()) {
            mMultiChatCreateDialog.dismiss();
            StringUtil.removeStringArrayList(mSelectFavoriteItems, mFilterFavoriteItems);
            showToast(R.string.toast_network_fails);
        }
        // A failed share still opens the chat when a chat id was recorded.
        if(mMultiChatShareDialog != null && mMultiChatShareDialog.isShowing()) {
            mMultiChatShareDialog.dismiss();
            showToast(R.string.toast_network_fails);
        	if(multichatid > -1) {
    			Intent netIntent = new Intent(getApplicationContext(), MultiChatsBox.class);
    	    	netIntent.putExtra("phoneno", Long.toString(multichatid));
    	    	netIntent.putExtra("SmsProtocol", 1);
    	    	startActivity(netIntent);
    	    	mContext.finish();
    		}
        }
        // Only a failure reported for command 164 closes the invite dialog.
        if(intent.getIntExtra("CmdNum", -1) == 164) {
            removeDialog(GROUP_MEMBER_INVITE_DIALOG);
            showToast(R.string.toast_net_error);
        }
    }

    private void addBottomLinearLayout(String weiboid) {
    	// Requires the id to be cached in mItemMap, since its avatar file and gender are read from
    	// there.
    	if(mSelectedItemBottomMap.containsKey(weiboid)) {
    		return;
    	}
    	
    	HashMap<String, Object> item = mItemMap.get(weiboid);
    	
    	LinearLayout image_layout = (LinearLayout)mInflater.inflate(R.layout.image_avatar, null);
    	ImageView image_icon = (ImageView)image_layout.findViewById(R.id.img_avatar);
    	String avatarfile = (String)item.get("UserAvatarId");
    	int gender = (Integer)item.get("UserGender");
        image_icon.setImageDrawable(BitmapUtil.getAvatarDrawable(avatarfile, mContext, gender));
        image_icon.setContentDescription(weiboid);
        image_icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping a bar avatar unticks that user and updates the list row.
				removeBottomLinearLayout(v.getContentDescription().toString(), true);				
			}
		});
    	mSelectedItemBottomMap.put(weiboid, image_layout);
    	// Inserted before the last child, which stays at the end of the bar.
    	mSelectedItemBottomLayout.addView(image_layout, (mSelectedItemBottomLayout.getChildCount() - 1));
    	// Posted so the scroll runs after layout. measure(0, 0) gives the full content width, and
    	// scrolling to it shows the right end.
    	mSelectedItemHorizontalScrollView.post(new Runnable() {
			
			@Override
			public void run() {
				mSelectedItemHorizontalScrollView.measure( 0, 0 );
				mSelectedItemHorizontalScrollView.smoothScrollTo(
						mSelectedItemHorizontalScrollView.getMeasuredWidth(), 0);
			}
		});
    	// Refreshes the list so the checkboxes match the selection.
    	notifyAdapterDataChanged();
    }
    
    // adds the given friends to the selected bar
    private void addBottomLinearLayoutPrepare(String[] weiboIds) {
       
        // Columns read: 0 avatar file, 1 id, 2 gender. Ids already in the bar are skipped; the
        // others are ticked and shown, and the cursor is closed here. The list itself is not
        // refreshed, and onStart follows with notifyDataSetChanged.
        Cursor cursor = WeiyouService.mTabCollection.getFavoritesInList(weiboIds);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            String weiboid = cursor.getString(1);
            String avatarfile = cursor.getString(0);
            int gender = cursor.getInt(2);
            if(mSelectedItemBottomMap.containsKey(weiboid)) {
                cursor.moveToNext();
                continue;
            }
            
        	mSelectFavoriteItems.add(weiboid);
        	
        	LinearLayout image_layout = (LinearLayout)mInflater.inflate(R.layout.image_avatar, null);
        	ImageView image_icon = (ImageView)image_layout.findViewById(R.id.img_avatar);
            image_icon.setImageDrawable(BitmapUtil.getAvatarDrawable(avatarfile, mContext, gender));
                        
            image_icon.setContentDescription(weiboid);
            image_icon.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				removeBottomLinearLayout(v.getContentDescription().toString(), true);				
    			}
    		});
        	mSelectedItemBottomMap.put(weiboid, image_layout);
        	mSelectedItemBottomLayout.addView(image_layout, (mSelectedItemBottomLayout.getChildCount() - 1));
            cursor.moveToNext();
        }
        cursor.close();
        mSelectedItemHorizontalScrollView.post(new Runnable() {
            
            @Override
            public void run() {
                mSelectedItemHorizontalScrollView.measure( 0, 0 );
                mSelectedItemHorizontalScrollView.smoothScrollTo(
                        mSelectedItemHorizontalScrollView.getMeasuredWidth(), 0);
            }
        });
    }

    private void removeBottomLinearLayout(String weiboid, boolean needUpdateListviewItem) {
    	// Ids without a bar avatar are ignored.
    	if(!mSelectedItemBottomMap.containsKey(weiboid)) {
    		return;
    	}
    	LinearLayout image_layout = mSelectedItemBottomMap.get(weiboid);
    	mSelectedItemBottomLayout.removeView(image_layout);
    	mSelectedItemBottomMap.remove(weiboid);
    	mSelectFavoriteItems.remove(weiboid);
        notifyAdapterDataChanged();
    	
    	// needUpdateListviewItem is true when the tap came from the bar, so the finish button, the
    	// header count, the row's checkbox and the cached flag are updated here. The list listener
    	// passes false and does those steps itself.
    	if(needUpdateListviewItem) {
    		if(mSelectFavoriteItems.size() == 0) {
    			mFinishButton.setEnabled(false);
    		}
    		mHeaderTextView.setText(mTitle + 
    				String.format(mContext.getString(R.string.favorites_view_already_choose), getSelectedChatMembersCount()));
    		HashMap<String, Object> selectItem = mItemMap.get(weiboid);
    		if(selectItem != null) {
    			View view = (View)selectItem.get("View");
    			if(view != null) {
    			    ImageView ch_checkbox = (ImageView)view.findViewById(R.id.select_checkbox);
    			    changeCheckBoxBackground(ch_checkbox, false);
    			}
    			selectItem.put("SelectCheckbox", false);
    		}
    	}
    }
    
	public void cancelMultiChatsFinish(Intent intent) {
        int RespCode = intent.getIntExtra("RespCode", 0);
        // Acts only while its progress dialog is showing. A RespCode of 0 refreshes the list; any
        // other code shows a toast.
        if (mCancelMultiProgressDialog != null
                && mCancelMultiProgressDialog.isShowing()) {
            removeDialog(CANCEL_MULTI_PROGRESS_DIALOG);

            if (RespCode == 0) {
                refreshCursor(true);
            } else {
                showToast(R.string.cancel_multichats_failed);
            }
        }
    }
	
	@Override
	public void onUpdate() {
		// A pull-down sends action 108; closeRefreshUpdate later ends the refresh indicator.
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 108);
		sendBroadcast(intent);
	}

	public void closeRefreshUpdate() {
		// Waits 100 ms, then ends the refresh with the current time as its stamp.
		mHandler.postDelayed(new Runnable() {
	        @Override
	        public void run()
	        {
	        	mPullDownView.endUpdate(formatter.format(System.currentTimeMillis()));
	        }
	    }, 100);
	}
    
	
	public void changeCustomAvatar(Intent intent){
		int code = intent.getIntExtra("code", -1);
		// Only code 0 is handled; a blank url or an empty group cache ends early.
		if(code == 0) {
		    String avatarurl = intent.getStringExtra("image_url");		    
		    MyLog.d(TAG, "change Group Avatar Url " + avatarurl);
		    
			if(StringUtil.isBlank(avatarurl)) {
			    return;
			}
			if(mGroupItemMap == null || mGroupItemMap.size() <= 0) {
			    return;
			}
			Iterator<String> itr = mGroupItemMap.keySet().iterator();
			
			while(itr.hasNext()) {
			    String lid = itr.next();
			    String url = (String)mGroupItemMap.get(lid).get("GroupAvatarFile");
			    
			    int type = (Integer) mGroupItemMap.get(lid).get("GroupType");			
			    if(avatarurl.equals(url)) {
	                MyLog.d(TAG, "url " + url + " lid " + lid + " avatar url " + url);
	                // The same intent is reused for every match, but each task copies GroupId in
	                // its constructor, so every task keeps its own group id.
	                intent.putExtra("GroupId", lid);
			        new GroupAvatarRefreshTask(intent, mContext).execute(avatarurl);
			    }
			}
		}
	}
	
	public void changeGroupVerifyState(Intent intent) {
		MyLog.d(TAG, "group create or modification state changed");
		refreshCursor(true);
	}
	
	public void inviteGroupMembersFinish(Intent intent) {
	    // Handled only in picker mode. Success returns result code 6 with the intent and closes
	    // the screen; the invite dialog is removed in either case.
	    if(StringUtil.isNotBlank(mTitle)) {
	        int code = intent.getIntExtra("RespCode", -1);
	        if (code == 0) {
	            showToast(R.string.invite_friends_send);
                setResult(6, intent);
                this.finish();
	        } else {
	            StringUtil.getGroupErrToastId(code);
	        }
	        removeDialog(GROUP_MEMBER_INVITE_DIALOG);
	    }
	}
	
	/**
	 * Loads a changed avatar off the UI thread, then applies it to the bitmap cache and the
	 * visible row.
	 */
	class AvatarRefreshTask extends AsyncTask<String, Void, Drawable> {
		private String mWeiboId;
		private String mMucKey;
		private String mKey;
		private boolean isMucAvatar = false;
		
		public AvatarRefreshTask(Intent intent, Activity context) {
			mWeiboId = intent.getStringExtra("UserWeiboId");
			mMucKey = intent.getStringExtra("MucId");
			isMucAvatar = StringUtil.isNotBlank(mMucKey);
			// The key is the MucId when one is present, otherwise the user id encoded by
			// StringUtil.encodeId.
			mKey = isMucAvatar ? mMucKey : StringUtil.encodeId(mWeiboId, 0);
			MyLog.d(TAG, "Init mKey " + mKey + " mWeiboId " + mWeiboId);
		}

		@Override
		protected Drawable doInBackground(String... params) {
			Drawable newDrawable = new BitmapDrawable(mContext.getResources(),
					BitmapUtil.getAvatarBitmap(params[0], mContext, mAvatarWidth));
				// For a chat avatar, the plain bitmap is cached under the user id and a requery is
				// posted to the UI thread, because views must not be touched from the background.
				// The returned image is composed from the member avatars, or is the empty-group
				// icon when the member count is 0. A null return makes onPostExecute skip its
				// work.
				if(isMucAvatar) {
					mMemoryCache.put(mWeiboId, UIUtil.drawableToBitmap(newDrawable));
					mContext.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if(mAlphabetAdapter != null
				                    && mAlphabetAdapter.getCursor() != null) {
				                mAlphabetAdapter.getCursor().requery();
				            }
						}
					});
					HashMap<String, Object> mItem = mItemMap.get(mKey);
					if(mItem != null && mItem.get("IdCount") != null) {
					    int memberCount = (Integer) mItem.get("IdCount");
	                    if(memberCount == 0) {
	                        newDrawable = getResources().getDrawable(R.drawable.icon_group_null);
	                    } else {
						newDrawable = 
	                        BitmapUtil.composeMutiChatIcon(
							WeiyouService.mTabCollection.getMultiChatMemberAvatarFileList(Long.parseLong(StringUtil.decodeId(mMucKey, 1))),
							mContext, 44.0f,
							WeiyouService.mTabCollection.weiMultiChatsTable.isMeIn(StringUtil.decodeId(mMucKey, 1)));
	                    }
					} else {
					    newDrawable = null;
					}
				} else {
					// For a user, the new file name goes into the cache so later binds load it.
					HashMap<String, Object> item = mItemMap.get(mKey);
					if (item != null) {
						item.put("UserAvatarId", params[0]);
					}
				}
			return newDrawable;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// Runs on the UI thread: caches the result under mKey and updates the row only if
			// getItemView confirms it is still on screen.
			if(result != null) {
			mMemoryCache.put(mKey, UIUtil.drawableToBitmap(result));
			View view = getItemView(mKey);

			if(view != null) {
				ImageView imageIcon = ((ImageView) view.findViewById(R.id.image_icon));
                imageIcon.setImageDrawable(result);
			}
			MyLog.d(TAG, "onPostExecute() - mKey " + mKey + " Change Avatar view isNull " + (view == null));
			super.onPostExecute(result);
			}
		}
	}

	
    /**
     * Group counterpart of AvatarRefreshTask. It resolves the local file for the url, decodes it
     * at mGroupAvatarWidth and records the url in the group cache, then on the UI thread updates
     * the bitmap cache and the visible group row.
     */
    class GroupAvatarRefreshTask extends AsyncTask<String, Void, Bitmap> {
        private String mKey;
        
        public GroupAvatarRefreshTask(Intent intent, Activity context) {
            mKey = intent.getStringExtra("GroupId");
            MyLog.d(TAG, "Init mKey " + mKey);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String avatarfile = BitmapUtil
                    .getImageFilePath(params[0]);
            MyLog.d(TAG, "change avatarfile " + avatarfile);
            Bitmap bitmap = BitmapUtil
                .getGroupAvatarBitmap(avatarfile,
                        mGroupAvatarWidth, mContext);
            HashMap<String, Object> item = mGroupItemMap.get(mKey);
            if (item != null) {
                item.put("UserAvatarId", params[0]);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if(result != null) {
            mMemoryCache.put(mKey, result);
            View view = getGroupItemView(mKey);

            if(view != null) {
                ImageView imageIcon = ((ImageView) view.findViewById(R.id.image_icon));
                imageIcon.setImageBitmap(result);
            }
            MyLog.d(TAG, "onPostExecute() - mKey " + mKey + " Change Group Avatar view isNull " + (view == null));
            super.onPostExecute(result);
            }
        }
    }

    
    /**
     * Cursor adapter whose rows are sectioned by the first letter of the pinyin in column 17; a
     * row that starts a new letter uses a layout with a header.
     */
    public class FavoritesAlphabetAdapter extends ResourceCursorAdapter 
                implements SectionIndexer {
    	private static final int VIEW_TYPE_GROUP_START = 0;
        private static final int VIEW_TYPE_GROUP_CONT = 1;
        private static final int VIEW_TYPE_COUNT = 2;
    	AlphabetIndexer mAlphaIndexer;
    	private int mPinYinColumn = 17;

        public FavoritesAlphabetAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
            
            // The sections are a space followed by A to Z, 27 in all; AlphabetIndexer maps
            // fast-scroll positions to them.
            final String alphabet = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            mAlphaIndexer = new AlphabetIndexer(c, mPinYinColumn, alphabet);
            
        }
        
        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }
        
        @Override
        public int getItemViewType(int position) {
            // Two view types keep recycled header rows and plain rows apart; this rule must agree
            // with newView.
            if (position == 0) {
                return VIEW_TYPE_GROUP_START;
            }
            boolean isNewGroup = true;
            Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            isNewGroup = isNewGroup(cursor, position);
            return isNewGroup ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;
        }
        
        // an item starts a new section when its first pinyin letter differs from the previous item's
        private boolean isNewGroup(Cursor cursor, int position) {
            // An empty pinyin on either side counts as a new section. The cursor moves to the
            // previous row and back, so callers keep their position. Example: Li followed by Liu
            // share L, so Liu gets the plain layout; Li followed by Ma starts section M.
            boolean isNewGroup = true;
            
            String firstC = cursor.getString(mPinYinColumn);
            cursor.moveToPosition(position - 1);
            String lastC = cursor.getString(mPinYinColumn);
            cursor.moveToPosition(position);
            
            if(firstC.length() > 0 && lastC.length() > 0) {
                isNewGroup = firstC.charAt(0) == lastC.charAt(0) ? false : true;
            } else {
                MyLog.d(TAG, "pinyin " + firstC + " prev " + lastC);
            }
            return isNewGroup;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v;
            int viewType = -1;
            int position = cursor.getPosition();
            long posId = cursor.getLong(16);

            if (position == 0) {
                viewType = VIEW_TYPE_GROUP_START;
            } else {
                boolean isNewGroup = true;
                isNewGroup = isNewGroup(cursor, position);    
                viewType = isNewGroup ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;
            }
            // The layout is chosen by the same rule as getItemViewType.
            v = viewType == VIEW_TYPE_GROUP_START ? 
                    mInflater.inflate(R.layout.item_favorite_with_header, parent, false) : 
                    mInflater.inflate(R.layout.item_favorite, parent, false);
            
            return v;
        }
        @Override
        public void changeCursor(Cursor cursor) {
        	// The indexer switches to the new cursor before the adapter does, so its sections
        	// follow the new rows.
        	mAlphaIndexer.setCursor(cursor);
        	super.changeCursor(cursor);
        }
        @Override
        public int getPositionForSection(int sectionIndex) {
        	return mAlphaIndexer.getPositionForSection(sectionIndex);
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
        public void bindView(View view, Context context, Cursor cursor) {
        	long posId = cursor.getLong(16);
        	// Any bound row marks the list as non-empty and hides the hint.
        	mFavoritesIsNull = false;
			hideNoFavoritesHint();
        	bindFavoriteItem(view, context, cursor);
			
			TextView headerTV = (TextView) view.findViewById(R.id.tv_alphabet_header);
			// Only header layouts have this label. It shows the first pinyin letter, or nothing
			// when the pinyin is empty.
			if (headerTV != null) {
	            String headerText = "";
	            String firstContact = cursor.getString(mPinYinColumn);
	            if(firstContact.length() > 0) {
	                headerText = firstContact.substring(0, 1);
	            } else {
	                headerText = "";
	            }

	            headerTV.setText(headerText);
			}
        }
    }
}
