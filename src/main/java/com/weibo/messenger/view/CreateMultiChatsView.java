/*
 * Activity screen where the user picks friends from the friend tables in
 * WeiyouService.mTabCollection to start a multi-person chat, add members to an existing one or
 * invite them into a group, and then passes the picked IDs on through broadcasts or an activity
 * result. onCreate builds the layout with the search bar as a list header, loads a cursor into
 * FavoritesAlphabetAdapter and applies the current filter. onStart then reads the launching
 * intent's extras, which set the mode, the preset members and the selection limit. Each bound row
 * caches its data and view in mItemMap, keyed by weibo ID, and a tap updates mSelectFavoriteItems,
 * the bottom avatar strip and the header count together. finishSelectItems sends the request and
 * shows a progress dialog, and the public Intent-taking handlers such as openNewMultiChats,
 * joinMucMembersResult and networkFails close those dialogs and act on the result codes.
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
import com.weibo.messenger.view.wish.WishChatView;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements PullDownView.UpdateHandle so that the pull-down list can call onUpdate; setupListView
 * registers this activity with mPullDownView.
 */
public class CreateMultiChatsView extends AbstractView implements PullDownView.UpdateHandle {
	
	public static final int LOADING_DIALOG				= 12;
	protected static final int PICK_CONTACT 			= 3;
	private static final String TAG = "CreateMultiChatsView";
	private static final float SEARCH_ICON_WIDTH		= 26;
	private static	final float SEARCH_ICON_BIG_WIDTH	= 43;
	/**
	 * Dialog IDs passed to showDialog and removeDialog and switched on in onCreateDialog. CREATE
	 * and JOIN both store their dialog in mMultiChatCreateDialog, so a result handler that checks
	 * that field sees whichever of the two was shown last.
	 */
	private static final int CREATE_MULTI_CHATS_DIALOG	= 0;
	private static final int JOIN_MULTI_CHATS_DIALOG	= 1;
	/**
	 * Values of mShowFavsMode, which picks between the all-friends queries and the online-friends
	 * queries, and which filter string the search box edits.
	 */
	private static final int SHOW_ALL_FAVS              = 0;
    private static final int SHOW_ONLINE_FAVS           = 1;

	private static final int CANCEL_MULTI_DIALOG        = 5;
	private static final int CANCEL_MULTI_PROGRESS_DIALOG = 6;
	private static final int FIND_FAVS_CONFIRM_DIALOG   = 7;
	private static final int OPEN_MULTICHATS_DIALOG     = 8;
    private static final int SHARE_MULTI_CHATS          = 9;
    private static final int WHETHER_DELETE_BUDDY_DIALOG = 4;
    private static final int ING_ADD_BUDDY_DIALOG       = 11;
    private static final int GROUP_MEMBER_INVITE_DIALOG = 23;
	private static final int SETTING_SUBJECT_DIALOG		= 10; 
	/**
	 * Default selection cap, used unless wish-group mode supplies its own WishGroupLimit extra in
	 * onStart.
	 */
	private static final int MAX_SELECT_FAVORITE_NUM    = 9999;
	
	private CreateMultiChatsView mContext;
	private SharedPreferences mRunnings;
	private SharedPreferences mPrefs;
	private SharedPreferences mFirstLogins;
	private SharedPreferences mUserInfo;
	private SharedPreferences mCoordinate;
	private LayoutInflater mInflater;
	private InputMethodManager mInputMM;
	private StringBuffer mLikepattern;
	private Toast mToast;
	private OldFavoritesView.FavoritesListAdapter mAdapter;
	private FavoritesAlphabetAdapter mAlphabetAdapter;
	private AlertDialog.Builder mBuilder;
    /**
     * Addresses from the launching intent's SmsAddress extra, which are members already fixed
     * before this screen opens. They are passed to every list query, hidden in MultiChatOpen mode
     * and counted by getSelectedChatMembersCount unless mCategory is 1.
     */
    private String[] mFilterFavoriteItems;
    /**
     * IDs the user has ticked, in tick order. onStart creates the list only when it is null, so
     * picks survive a stop and restart of the activity.
     */
    private ArrayList<String> mSelectFavoriteItems;
    
	private TextView mHeaderTextView;
	private ListView mListView;
	/**
	 * Row cache keyed by weibo ID. Each entry holds the user fields read from the cursor, a
	 * "SelectCheckbox" flag and the last row "View" it was bound to; clearing it forces
	 * bindFavoriteItem to rebuild entries from the cursor.
	 */
	private HashMap<String, HashMap<String,Object>> mItemMap = new HashMap<String,HashMap<String, Object>>();
	/**
	 * Group rows keyed by group ID. changeCustomAvatar and GroupAvatarRefreshTask read it;
	 * refreshCursor and refreshAllCursors clear it.
	 */
	private HashMap<String, HashMap<String,Object>> mGroupItemMap = new HashMap<String,HashMap<String, Object>>();
	private ActionReceiver mRefreshRec = null;
	/**
	 * Item under the last long-pressed row, or null after a long press on the search box.
	 * openUserInfoView and openMultiInfo read it.
	 */
	private HashMap<String, Object> mSelectedItem = null;
	private RelativeLayout mSearchRL = null;
	private RelativeLayout mSearchBar = null;
    /**
     * Active filter text for the all-friends mode; the online mode keeps its own in
     * mFilterStrOnline, so switching tabs restores each mode's own query.
     */
    private String mFilterStr = "";
    /**
     * Filter text recovered in onRestoreInstanceState. It is applied only when
     * refreshFavoritesView writes it back into the search box, which then fires the text watcher.
     */
    private String mRestoreFilterStr = "";
    private String mRestoreFilterStrOnline;
    private String mFilterStrOnline = "";
    private PinYinUtil mPinyinUtil = new PinYinUtil();
    private Handler mHandler = new Handler();
	private EditText searchET = null;
	private String mTitle = null;
	/**
	 * Re-entry guard for onSaveInstanceState while it runs the Instrumentation call.
	 */
	private boolean inSaveInstanceState = false; 
	private boolean mIsQuickSearchBarOn = false;
    private boolean mOnLine = true;
    private int mGroupCount = 0;
    private int mFavsCount = 0;
    private int mMyGroupCount = 0;
    private Button mFinishButton; 
    private boolean mAlphabetMode = false;
    private boolean mAddonVisibleMode = true;
    /**
     * Upper bound checked both when a row is ticked and in finishSelectItems; the count includes
     * preset members unless mCategory is 1.
     */
    private int mMaxSelectLimit = MAX_SELECT_FAVORITE_NUM; 
    private boolean mDirectOpenMode = true ; // true mean select fav and open multi page now
    private boolean mMultiChatOpen = false;
    private boolean mWishGroupSelect = false;
    private boolean mGroupInviteSelect = false;
    private ProgressDialog mMultiChatCreateDialog = null;
    private ProgressDialog mGroupInviteDialog = null;
    private ProgressDialog mMultiChatShareDialog = null;
   
    private EditText setThreadTopicEditText = null;
    private Dialog setThreadTopicDialog = null;
    
    private String mMucID = null;
    
	/**
	 * True until bindView binds at least one row. Each filter or refresh sets it back to true, so
	 * refreshFavoritesHint shows the empty hint only when nothing was bound.
	 */
	private boolean mFavoritesIsNull = true;
	
	private RelativeLayout mNoFavsHintRL = null;
    private RelativeLayout mOnlineFriendRL = null;
    private RelativeLayout mAllFriendRL = null;
    private LinearLayout mFriendLL = null;
    private ProgressDialog mDeleteBuddyProgressDialog = null;
    private AlertDialog mWhetherDeleteBuddyAlertDialog = null;
    private boolean isActivityPaused = false;
    /**
     * Weibo ID to the avatar layout shown for it in the bottom strip; presence here means the
     * avatar is already shown.
     */
    private HashMap<String,LinearLayout> mSelectedItemBottomMap = new HashMap<String, LinearLayout>();
    private LinearLayout mSelectedItemBottomLayout;
    private HorizontalScrollView mSelectedItemHorizontalScrollView;
    private ProgressDialog mCancelMultiProgressDialog = null;
    private int mShowFavsMode = SHOW_ALL_FAVS;
    public boolean mIsShowGroups = false;
    
    private RelativeLayout mSwichFavsGroupRL = null;
    private TextView mShowGroupsTextView = null;
    private TextView mShowFavsTextView = null;
    private ImageView mShowModeGroupsImage = null;
    private ImageView mShowModeFavsImage = null;
    private Animation am1 = null;
    private Animation am2 = null;
    private int mAnimationLength = 120;
    private int mAvatarWidth = 0;
    private Drawable closeDraw;
    /**
     * Chat ID from the last create result, or -1. networkFails uses it to open the chat after a
     * failed share.
     */
    private long multichatid = -1;
    private ProgressDialog mAddBuddyDialog = null;
    public boolean mNeedPopContactsDialog = false;
    /**
     * Set when exactly one preset member was passed in.
     */
    private boolean mIsStartFromSingle = false;
    private Button mSwitchButton = null;
    
    private String mFilterStrGroups = "";
    private int mGroupAvatarWidth = 80;
    
    private SimpleDateFormat formatter;
    
	private int selectNum = 0;
	
	private OldFavoritesView.GroupAdapter mGroupAdapter = null;  
	private PullDownView mPullDownView;
	private TextView mNoneTextView = null;
	
	public ProgressDialog mLocateProgressDialog = null;
	/**
	 * SelectCategory extra; the value 1 turns on group-invite selection and stops preset members
	 * from counting.
	 */
	private int mCategory = 0;
	
	/**
	 * Key code 227 is consumed here and never reaches the superclass; every other key goes through
	 * normally.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event){
		int code = event.getKeyCode();
		if(code == 227){
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initMemoryCache();
        MyLog.d(TAG, "onCreate()");
        mContext = this;
        // Formats the "last updated" label of the pull-down list, choosing a 24-hour or AM/PM
        // pattern from the system setting.
        formatter = new SimpleDateFormat(DateFormat.is24HourFormat(mContext) ? "最后更新： yyyy-MM-dd HH:mm" : "最后更新  yyyy-MM-dd ahh:mm" );
        mRunnings = getSharedPreferences("PerfRunningInfo", 0);
        mPrefs = getSharedPreferences("PerfStatus", 0);
        mUserInfo = getSharedPreferences("PerfUserInfo", 0);
        mFirstLogins = getSharedPreferences("PerfFirstLogin", 0);
        mCoordinate = getSharedPreferences("PerfCoordinate", 0);
        mInflater = getLayoutInflater();
        mOnLine = getIntent().getBooleanExtra("IsOnLine", true);
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
        MyLog.d(TAG, "FavoritesView - onCreate()!  mOnLine " + mOnLine);
        mInputMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Seeds the mode from a preference, but setupListView(true) below and onResume both set it
        // to true afterwards.
        mAlphabetMode =  !mPrefs.getBoolean("OpenGroupView", false);
        mMucID = getIntent().getStringExtra("MucId");
        mAvatarWidth = getResources().getDimensionPixelSize(R.dimen.buddy_item_avatar_width);
        // Group avatars share the buddy avatar size, which replaces the field's default of 80.
        mGroupAvatarWidth = mAvatarWidth;
        registerReceivers();
        // Order matters here. showFavoritesView creates mListView, mPullDownView, mNoneTextView
        // and searchET; setupListView needs them to build mAlphabetAdapter; filterContent then
        // needs that adapter and searchET.
        showFavoritesView();
        setupListView(true);
        filterContent();
        searchET = ((EditText)mSearchRL.findViewById(R.id.et_search));
        // mFavsCount was just set by refreshCursor inside filterContent, so the hint shows the
        // current friend count.
        searchET.setHint(String.valueOf(mFavsCount) + "个好友");
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only when the screen is hosted inside a parent activity does it save its own keys and
        // then run the framework save through Instrumentation. That call re-enters this method,
        // and the flag sends the nested call to the else branch so the framework state is saved
        // once.
        if (getParent() != null && !inSaveInstanceState) {
            outState.putString("Input", mFilterStr);
            outState.putString("Input2", mFilterStrOnline);
            outState.putBoolean("QuickSearch", mIsQuickSearchBarOn);
            inSaveInstanceState = true;
            try {
                Instrumentation instrumentation = new Instrumentation();
                instrumentation.callActivityOnSaveInstanceState(this, outState);
            } catch (Exception doesntWorkAnyMore) {
                super.onSaveInstanceState(outState);
            } finally {
                inSaveInstanceState = false;
            }
        } else {
            super.onSaveInstanceState(outState);
        }
    }

    @SuppressLint("ShowToast") @Override
    public Dialog onCreateDialog(int id) {
        Dialog mDialog = null;
        switch (id) {
        
            case CREATE_MULTI_CHATS_DIALOG:
                mMultiChatCreateDialog = new ProgressDialog(mContext);
                mMultiChatCreateDialog.setMessage(mContext.getText(R.string.creating_multi_chats));
                mDialog = mMultiChatCreateDialog;
                break;
            case JOIN_MULTI_CHATS_DIALOG:
                mMultiChatCreateDialog = new ProgressDialog(mContext);
                mMultiChatCreateDialog.setMessage(mContext.getText(R.string.joining_multi_chats));
                mDialog = mMultiChatCreateDialog;
                break;
            case CANCEL_MULTI_PROGRESS_DIALOG:
                mCancelMultiProgressDialog = new ProgressDialog(mContext);
                mCancelMultiProgressDialog.setMessage(mContext.getString(R.string.cancel_multichats_progress));
                mDialog = mCancelMultiProgressDialog;
                break;
            case FIND_FAVS_CONFIRM_DIALOG:
                // An information dialog whose OK button does nothing beyond closing it.
                mBuilder = new AlertDialog.Builder(this);
                mBuilder
                    .setMessage(R.string.find_favs_confirm)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
               mDialog = mBuilder.create();
                break;
               
            case ING_ADD_BUDDY_DIALOG:
                mAddBuddyDialog = new ProgressDialog(mContext);
                mAddBuddyDialog.setMessage(mContext.getText(R.string.adding_buddy));
                mDialog = mAddBuddyDialog;
                break;
            case LOADING_DIALOG:		
            	mLocateProgressDialog = new ProgressDialog(mContext);
            	mLocateProgressDialog.setMessage(mContext.getString(R.string.loading));
            	// Only the loading dialog can be dismissed with back; the other progress dialogs
            	// here stay until a result handler removes them.
            	mLocateProgressDialog.setCancelable(true);
            	mDialog = mLocateProgressDialog;
            	break;
            case GROUP_MEMBER_INVITE_DIALOG:
                mGroupInviteDialog = new ProgressDialog(mContext);
                mGroupInviteDialog.setMessage(mContext.getText(R.string.inviting_friends));
                mDialog = mGroupInviteDialog;
                break;
            default:
                mDialog = super.onCreateDialog(id);
                break;
      
        }
        return mDialog;
    }
	
	/**
	 * 入群结果回调
	 * 
	 * @param intent
	 */
	public void joinMucMembersResult(Intent intent) {
		MyLog.d(TAG, "in joinMucMemberResult");
		// A missing RespCode reads as 0 and counts as success. The join dialog is removed either
		// way.
		int code = intent.getIntExtra("RespCode", 0);
		if (mMultiChatCreateDialog != null && mMultiChatCreateDialog.isShowing()) {
			removeDialog(JOIN_MULTI_CHATS_DIALOG);
		}
		if (code == 0) {
			String[] memberlist = intent.getStringArrayExtra("SmsAddress");
			if (memberlist != null && memberlist.length > 0) {
				// Result code 6 is the success code this screen returns on every path that calls
				// setResult. When hosted in a parent, the screen is not finished here.
				setResult(6, intent);
				if (getParent() == null)
					finish();
			}
		} else {
			// The failure path makes the same removeStringArrayList call as networkFails on a
			// failed create; finishSelectItems merges presets into the selection with
			// addStringArrayList before it sends a create request.
			StringUtil.removeStringArrayList(mSelectFavoriteItems, mFilterFavoriteItems);
			showToast(R.string.joining_multi_chats_fails);
		}
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // parseNull is applied because the keys are absent when the save went through the plain
        // superclass path.
        mRestoreFilterStr = StringUtil.parseNull(state.getString("Input"));
        mRestoreFilterStrOnline = StringUtil.parseNull(state.getString("Input2"));
        mIsQuickSearchBarOn = state.getBoolean("QuickSearch", false);
        MyLog.d(TAG, "filter str "+ mRestoreFilterStr + " filter str online " + mRestoreFilterStrOnline);
        super.onRestoreInstanceState(state);
    }

    @Override
    public boolean onSearchRequested() {
        // Handles the search key by focusing the header search box and forcing the soft keyboard
        // open. Returning true stops the system search from opening.
        searchET.requestFocus();
        mInputMM.showSoftInput(searchET, InputMethodManager.SHOW_FORCED);
        return true;
    }

    @Override
    public void onBackPressed() {
        MyLog.d(TAG, " onBackPressed ");
        // When embedded, back is handed to the parent activity so the host decides what closes.
        if (getParent() != null) {
            getParent().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    protected boolean isFavoriteMatch(String name, String nick, String searchStr) {
        // An empty query matches every entry. Otherwise name and nick are joined with a space and
        // converted to pinyin; if conversion changed the text, the raw text is appended, so both
        // the pinyin and the original characters can match. Both sides are upper-cased before
        // PinYinUtil.match.
        if (searchStr.length() == 0) return true;
		String rawStr = name + " " + nick;
		String sequence = HanziToPinyin.getInstance().getPinyin(rawStr);
		if (!rawStr.equals(sequence)) {
			sequence = sequence + " " + rawStr;
		}
		return mPinyinUtil.match(sequence.toUpperCase(), searchStr.toUpperCase());
    }

    protected void hideSearchBar() {
        // Only drops the reference to the search box and removes mSearchBar if one is attached;
        // the header layout mSearchRL stays in the list.
        if (searchET != null) searchET = null;
        if (mSearchBar != null) {
            mSearchRL.removeView(mSearchBar);
            mSearchBar = null;
        }
        mIsQuickSearchBarOn = false;
    }
    
	protected void showSearchBox() {
		//搜索
        searchET = ((EditText)mSearchRL.findViewById(R.id.et_search));
        // A long press on the search box clears mSelectedItem. Returning false lets the normal
        // long-press text handling continue.
        searchET.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				MyLog.d(TAG, "mSearchRL longclick");
				mSelectedItem = null;
				return false;
			}
		});
		// Clear icon shown at the right of the box while it has text, sized SEARCH_ICON_BIG_WIDTH
		// by SEARCH_ICON_WIDTH via UIUtil.getPixel.
		closeDraw = mContext.getResources().getDrawable(
				R.drawable.close_btn);
		closeDraw.setBounds(0, 0,
				UIUtil.getPixel(SEARCH_ICON_BIG_WIDTH, mContext),
				UIUtil.getPixel(SEARCH_ICON_WIDTH, mContext));
		// Caps the query through MyMaxLengthTextWatcher at 30, and the toast text is formatted
		// with 15 and 30.
		searchET.addTextChangedListener(new MyMaxLengthTextWatcher(mContext, 30,
				String.format(mContext.getString(R.string.max_length_limit_different), 15, 30)));
		searchET.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap opens the keyboard only when the box is not already the active input
                // target.
                if(!mInputMM.isActive(searchET)){
                    mInputMM.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,  InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
		searchET.addTextChangedListener(new TextWatcher() {
        	public void onTextChanged(CharSequence s, int start, int before,
        			int count) {
        	}
        	public void beforeTextChanged(CharSequence s, int start, int count,
        			int after) {
        	}
        	public void afterTextChanged(Editable s) {
                // Picks the filter string of the current view (groups, all friends or online
                // friends). The list is re-queried only when the text differs ignoring case, so
                // changing just the case of a letter leaves the list as it is.
                if (mIsShowGroups) {
                    if (!mFilterStrGroups.equalsIgnoreCase(s.toString()) && s.toString() != null) {
                        MyLog.d(TAG, "after changed " + s.toString());
                        mFilterStrGroups = s.toString();
                        filterContent();
                    }
                } else {
                    if (mShowFavsMode == SHOW_ALL_FAVS) {
                        if (!mFilterStr.equalsIgnoreCase(s.toString()) && s.toString() != null) {
                            MyLog.d(TAG, "after changed " + s.toString());
                            mFilterStr = s.toString();
                            filterContent();
                        }
                    } else {
                        if (!mFilterStrOnline.equalsIgnoreCase(s.toString()) && s.toString() != null) {
                            MyLog.d(TAG, "after changed " + s.toString());
                            mFilterStrOnline = s.toString();
                            filterContent();
                        }
                    }
                }
                // Shows the clear icon only while the text is non-empty.
                searchET.setCompoundDrawables(null, null, s.length() > 0 ? closeDraw : null, null);
            }
        });
        mIsQuickSearchBarOn = true;
    }

    public void filterContent() {
        Cursor cur;
        // The && terms bind before ||. The branch is taken when the filter string of the active
        // mode is empty, for example all mode with mFilterStr "" even if mFilterStrOnline holds
        // text.
        if ( (mShowFavsMode == SHOW_ALL_FAVS) && (mFilterStr.length() == 0) || 
                ( (mShowFavsMode != SHOW_ALL_FAVS) && (mFilterStrOnline.length() == 0) ) ) {
            // false keeps mItemMap, so cached rows and their tick flags survive a cleared search.
            refreshCursor(false);
            if (mShowFavsMode == SHOW_ONLINE_FAVS) {
                // In online mode the hint count comes from the adapter's new cursor; in all mode
                // it uses mFavsCount, which refreshCursor just refreshed.
                mGroupCount = mAlphabetAdapter.getCount();
                searchET.setHint(String.valueOf(mGroupCount) + "个在线好友");
            } else {
                searchET.setHint(String.valueOf(mFavsCount) + "个好友");
            }

        } else {
            if (mShowFavsMode == SHOW_ALL_FAVS) {
                // The query text is escaped by StringUtil.needEscapeSqlite, and true is passed as
                // the escape flag. Group-invite mode searches friends plus Hufen; other modes
                // search friends only. The online queries pass 0 in invite mode and 100 otherwise,
                // the same values the unfiltered list queries use.
                mLikepattern = StringUtil.needEscapeSqlite(mFilterStr);
                if (mGroupInviteSelect) {
                    cur = WeiyouService.mTabCollection.getFriendsAndHufenSearchResult(isParentExist(), mLikepattern.toString(), mFilterFavoriteItems, true);
                } else {
                    cur = WeiyouService.mTabCollection.getOnlyFriendsSearchResult(isParentExist(), mLikepattern.toString(), mFilterFavoriteItems, true);
                }
            } else {
                mLikepattern = StringUtil.needEscapeSqlite(mFilterStrOnline);
                if (mGroupInviteSelect) {
                    cur = WeiyouService.mTabCollection.getFavsSearchResultOnline(isParentExist(), mLikepattern.toString(), mFilterFavoriteItems, true, 0);
                } else {
                    cur = WeiyouService.mTabCollection.getFavsSearchResultOnline(isParentExist(), mLikepattern.toString(), mFilterFavoriteItems, true, 100);
                }
            }
            // With no hits, the "none" text is shown at natural height; with hits its height is
            // set to 0 so it takes no space.
            mNoneTextView.setVisibility(cur.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
            mNoneTextView.getLayoutParams().height = (cur.getCount() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
            // Reset before the cursor swap; bindView sets it back to false for any row that gets
            // bound.
            mFavoritesIsNull = true;
			searchET.requestFocus();
            adapterChangeCursor(cur);
         }
        refreshFavoritesHint();
    }

    private void showNoFavoritesHint() {
        ((TextView)mNoFavsHintRL.findViewById(R.id.iv_blacknulltoast)).setVisibility(View.VISIBLE);
        ((TextView)mNoFavsHintRL.findViewById(R.id.iv_blacknulltoast)).setText(R.string.no_friend_to_select);
    }
    
    private void hideNoFavoritesHint() {
        // Hides the whole footer layout as well as its text, so the hint takes no list space.
        mNoFavsHintRL.setVisibility(View.GONE);
        ((TextView)mNoFavsHintRL.findViewById(R.id.iv_blacknulltoast)).setVisibility(View.GONE);
    }
    

	@Override
    public void onStart() {
        super.onStart();
	    // All launch extras are re-read on every start, so the mode follows the intent that
	    // started this activity.
	    mTitle = mContext.getIntent().getStringExtra("Title");
        mDirectOpenMode = getIntent().getBooleanExtra("ModeDirectOpen", true);
        mMultiChatOpen = getIntent().getBooleanExtra("MultiChatOpen", false);
        mGroupInviteSelect = getIntent().getBooleanExtra("TopicGroupInvite", false);
        // The limit from WishGroupLimit applies only when mWishGroupSelect is true; otherwise it
        // is MAX_SELECT_FAVORITE_NUM.
        mMaxSelectLimit = mWishGroupSelect ? getIntent().getIntExtra("WishGroupLimit", MAX_SELECT_FAVORITE_NUM) : MAX_SELECT_FAVORITE_NUM;
        mCategory = getIntent().getIntExtra("SelectCategory", 0);
        // This overwrites the TopicGroupInvite value read above, so invite mode ends up set only
        // by SelectCategory being 1.
        mGroupInviteSelect = (mCategory == 1);
        if (mSelectFavoriteItems == null) {
            mSelectFavoriteItems = new ArrayList<String> ();
            MyLog.d(TAG, "mSelectFavoriteItems null");
        }
        mFilterFavoriteItems = getIntent().getStringArrayExtra("SmsAddress");
        if (mFilterFavoriteItems != null) {
            MyLog.d(TAG, mFilterFavoriteItems.toString());
            // A single preset member marks a start from a one-to-one chat.
            if (mFilterFavoriteItems.length == 1) {
                mIsStartFromSingle = true;
            }
        }
        mFinishButton = (Button)findViewById(R.id.bt_right);
		// Title present means the screen runs as a picker with a header, back button and finish
		// button; the suggestion and header setup below apply only then.
		if(mTitle != null){
			mSelectedItemHorizontalScrollView.setVisibility(View.VISIBLE);
			// Suggested users are ticked in advance. The stored suggestion entry for this account
			// is overwritten with an empty string.
			String[] tempSelectedFriends = getIntent().getStringArrayExtra("users_muc_suggest");
			if(tempSelectedFriends != null){
				mFirstLogins.edit().putString("UserFirstMucSuggest"+ XmsConn.getWeiboId(mContext), "").commit();
				if(tempSelectedFriends.length > 0){
					addBottomLinearLayoutPrepare(tempSelectedFriends);
					// addBottomLinearLayoutPrepare does not notify the adapter itself, so the list
					// is redrawn here to show the new ticks.
					mAlphabetAdapter.notifyDataSetChanged();
                    View freshGuid = findViewById(R.id.fresh_guid_overlay);
                    // Overlay shown with the suggestions; a tap on it hides it.
                    freshGuid.setVisibility(View.VISIBLE);
                    freshGuid.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
                            v.setVisibility(View.GONE);
						}
					});
				}
			}
       	    // Header shows the title plus the count from getSelectedChatMembersCount, which
       	    // includes preset members unless mCategory is 1.
       	    mHeaderTextView.setText(mTitle + String.format(mContext.getString(R.string.favorites_view_already_choose),getSelectedChatMembersCount()));
       	    mHeaderTextView.setVisibility(View.VISIBLE);
	        ImageView backButton = (ImageView)findViewById(R.id.bt_left);
	        backButton.setVisibility(View.VISIBLE);
	        backButton.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View arg0) {
	                    MyLog.d(TAG, "my Back Button pressed");
	                    finish();
	                }
	           });
	        // Finish starts disabled only when nothing is ticked; the row click handler enables
	        // and disables it later.
	        if(mSelectFavoriteItems.size() == 0){
       	    	mFinishButton.setEnabled(false);
	        }
       	    mFinishButton.setOnClickListener(new View.OnClickListener() {
       	    	public void onClick(View v) {
       	    		finishSelectItems();
       	    	 }
       	    });
		}
		mSelectedItemHorizontalScrollView.setVisibility(View.VISIBLE);
        MyLog.d(TAG, "Favs - onStart() "+mTitle);
	}
	
	public void onStop() {
	        super.onStop();
	    	}
	
    
    public void finishSelectItems(){
    	// Hides the keyboard first, then branches on the total from getSelectedChatMembersCount: 0
    	// shows a toast, 1 with no MucId opens a one-to-one chat, up to mMaxSelectLimit sends a
    	// group request, and above the limit nothing happens.
    	mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
        if (mSelectFavoriteItems != null) {
        	selectNum = getSelectedChatMembersCount();
        	MyLog.d(TAG, "selectNum : " + selectNum);
        	if (selectNum == 0) {
        		showToast(mContext.getString(R.string.favorites_view_choose_friend));
        	}else if (selectNum == 1 && mMucID == null) {
                  String[] selectItem = new String[1];
                  // Direct mode takes the one ticked ID; otherwise the single preset address. The
                  // user fields then come from mItemMap, so that ID must have been bound into the
                  // cache.
                  selectItem[0] = mDirectOpenMode ? mSelectFavoriteItems.get(0) : mFilterFavoriteItems[0];
                  mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
                  Intent sendIntent = new Intent(mContext.getApplicationContext(), SingleChatsBox.class);
                  sendIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                  sendIntent.putExtra("name", mItemMap.get(selectItem[0]).get("UserNick").toString());
                  sendIntent.putExtra("remark", mItemMap.get(selectItem[0]).get("UserRemark").toString());
                  sendIntent.putExtra("phoneno", mItemMap.get(selectItem[0]).get("UserWeiboId").toString());
                  sendIntent.putExtra("IsOnLine", mOnLine);
                  sendIntent.putExtra("FromFavoriteview", true);
                  mContext.getIntent().getStringExtra("SmsBody");
                  startActivity(sendIntent);
    	    	  mContext.finish();
        	}else if (selectNum <= mMaxSelectLimit){
        		Intent sendIntent = new Intent("weiyouUserLogInAndOut");
        		sendIntent.putExtra("ActionType", 54);
        		if (mDirectOpenMode) {         		
        			// The array is sized from selectNum, which already counts presets. toArray
        			// fills it when the merged list fits and allocates a new one when the list is
        			// longer.
        			String[] array = new String[selectNum];
        			
        			// Presets are merged into the selection before the array is built, so the
        			// request carries ticked plus preset members.
        			StringUtil.addStringArrayList(mSelectFavoriteItems, mFilterFavoriteItems);
        			// Wish-group mode hands the members to WishChatView and closes this screen
        			// without any broadcast.
        			if (mWishGroupSelect) {
    		        	Intent createIntent = new Intent(mContext, WishChatView.class);
                        createIntent.putExtra("SmsAddress", mSelectFavoriteItems.toArray(array));
                        startActivity(createIntent);
                        finish();	
                   	
                    } else {
                        sendIntent.putExtra("SmsAddress", mSelectFavoriteItems.toArray(array));
                        // Both branches build the same create request: ActionType 54, an empty
                        // MucSubject, is_public false and the merged members. The create dialog
                        // then waits for openNewMultiChats or networkFails.
                        if (mIsStartFromSingle) {
                            sendIntent = new Intent("weiyouUserLogInAndOut");
                            sendIntent.putExtra("ActionType", 54);
                            sendIntent.putExtra("MucSubject", "");
                            sendIntent.putExtra("is_public", false);
                            array = new String[selectNum];

                            StringUtil.addStringArrayList(mSelectFavoriteItems, mFilterFavoriteItems);
                            sendIntent.putExtra("SmsAddress", mSelectFavoriteItems.toArray(array));
                            mContext.sendBroadcast(sendIntent);
                            showDialog(CREATE_MULTI_CHATS_DIALOG);
        
                        } else {
                            
                            sendIntent = new Intent("weiyouUserLogInAndOut");
                            sendIntent.putExtra("ActionType", 54);
                            sendIntent.putExtra("MucSubject", "");
                            sendIntent.putExtra("is_public", false);
                            array = new String[selectNum];

                            
                            StringUtil.addStringArrayList(mSelectFavoriteItems, mFilterFavoriteItems);
                            sendIntent.putExtra("SmsAddress", mSelectFavoriteItems.toArray(array));
                            mContext.sendBroadcast(sendIntent);
                            showDialog(CREATE_MULTI_CHATS_DIALOG);        
                        }
                    }
        		} else {
        			// Non-direct mode sends only the ticked IDs; presets are not merged.
        			String[] array = new String[mSelectFavoriteItems.size()];
        			sendIntent.putExtra("SmsAddress", (String[])mSelectFavoriteItems.toArray(array));   
        			if (mWishGroupSelect) {
        			    MyLog.d(TAG, "now wish setResult");
                        // Wish mode returns the picked IDs to the caller with result code 6.
                        setResult(6, sendIntent);
                        finish();
                    } else if (mGroupInviteSelect) {
                        Intent inviteMuc = new Intent("weiyouUserLogInAndOut");
                        inviteMuc.putExtra("ActionType", 138);
                        inviteMuc.putExtra("SmsAddress", (String[])mSelectFavoriteItems.toArray(array));
                        inviteMuc.putExtra("MucId", getIntent().getStringExtra("MucId"));
                        sendBroadcast(inviteMuc);
                        mContext.showDialog(GROUP_MEMBER_INVITE_DIALOG);
                    } else {
            			// Adding to an existing chat: ActionType 56 with MucId.
            			// joinMucMembersResult closes the join dialog.
            			Intent updateMuc = new Intent("weiyouUserLogInAndOut");
            			updateMuc.putExtra("ActionType", 56);
            			updateMuc.putExtra("MucId", mContext.getIntent().getStringExtra("MucId"));
            			updateMuc.putExtra("SmsAddress", array);
                        mContext.sendBroadcast(updateMuc);
                        mContext.showDialog(JOIN_MULTI_CHATS_DIALOG);
            		}
                }
        	}
        }
    }

	@Override
	public void onResume() {
		super.onResume();

		// Every resume forces alphabet mode and re-runs the filter, so the list reflects data
		// changed while the screen was hidden.
		isActivityPaused = false;
        MyLog.d(TAG, "Favs - onResume() ");
		mFavoritesIsNull = true;
		mAlphabetMode = true;
		filterContent();
		MyLog.d(TAG, "mFavoritesIsNull"+ mFavoritesIsNull);
		refreshFavoritesHint();
	}

	
	@Override
	public void onPause(){
		super.onPause();
		isActivityPaused = true;
	}
	
	public void refreshFavoritesHint() {
        // mFavoritesIsNull is true only when no row has been bound since the last reset.
        if (mFavoritesIsNull) {
            showNoFavoritesHint();
        } else {
            hideNoFavoritesHint();
        }
    }
	 
	protected final void focusTotheUp() {
		mHandler.postDelayed(new Runnable() {
			public void run() {

			}
		}, 10);
	}
	
	public void onActivityResult(int reqCode, int resultCode, Intent data){	
		super.onActivityResult(reqCode, resultCode, data);
	}
	

	 public void openMultiInfo() {
		 Intent intentMul = new Intent(mContext.getApplicationContext(), ChatMembersIntroduce.class);
				// Needs mSelectedItem to be set and its SmsAddress to parse as a long; otherwise
				// this throws before any activity starts.
				String mucId = (String)mSelectedItem.get("SmsAddress");
				intentMul.putExtra("MucId", mucId);
				intentMul.putExtra("UserWeiboId", WeiyouService.mTabCollection.getMultiChatMemberIDs(Long.parseLong(mucId)));
				intentMul.putExtra("MucSubject", WeiyouService.mTabCollection.getMultiChatSubjectInDB(mucId));
				mContext.startActivity(intentMul);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		MyLog.d(TAG, "onConfigrationChanged");
		super.onConfigurationChanged(newConfig);
		// Measures once now, then again after 500 ms, and scrolls the bottom strip to its measured
		// width so the newest avatar stays in view after rotation.
		mSelectedItemHorizontalScrollView.measure(0, 0);
		MyLog.d(TAG, "mSelectedItemHorizontalScrollView run " + mSelectedItemHorizontalScrollView.getMeasuredWidth());
		mSelectedItemHorizontalScrollView.postDelayed(new Runnable() {
			public void run() {
				MyLog.d(TAG, "mSelectedItemHorizontalScrollView run ");
				mSelectedItemHorizontalScrollView.measure(0, 0);
				mSelectedItemHorizontalScrollView.smoothScrollTo(mSelectedItemHorizontalScrollView.getMeasuredWidth(), 0);
			}
		}, 500);
		
	}

	public void refreshFavoritesView(){
		// Does nothing while the service is stopped, because mTabCollection is needed for the
		// queries.
		if (UIUtil.serviceStopped(mContext)) {
			return;
		}
		mFavoritesIsNull = true;
		// true clears both item maps, so every row is rebuilt from the new cursor.
		refreshCursor(true);
		refreshFavoritesHint();
        if (mShowFavsMode == SHOW_ALL_FAVS) {
            // Writing the saved query into the box fires the text watcher, which stores it as the
            // filter and runs filterContent.
            if (StringUtil.isNotBlank(mRestoreFilterStr)) {
                searchET.setText(mRestoreFilterStr);
            }
        } else {
            if (StringUtil.isNotBlank(mRestoreFilterStrOnline)) {
                searchET.setText(mRestoreFilterStrOnline);
            }
        }
	}
	
    private void showFavoritesView() {
        // Builds the screen: header, search bar as a list header, empty-hint footer and bottom
        // selection strip.
        setContentView(R.layout.list_select_favs);
        mHeaderTextView = (TextView)findViewById(R.id.tv_header);
        mHeaderTextView.setText(R.string.menu_favs);
        mNoneTextView = (TextView)findViewById(R.id.tv_none);

        // The search bar is inflated on its own because it is added to the list as a header rather
        // than placed in the layout.
        mSearchRL = (RelativeLayout)mInflater.inflate(R.layout.favs_search_bar,null);
        
        mSwitchButton = (Button)mSearchRL.findViewById(R.id.bt_switch_favs);
        
        mFriendLL = (LinearLayout)mSearchRL.findViewById(R.id.ll_search);
        mOnlineFriendRL = (RelativeLayout)mSearchRL.findViewById(R.id.rl_search_subject);
        mAllFriendRL = (RelativeLayout)mSearchRL.findViewById(R.id.rl_search_id);
        
        // In group view the friend tabs are hidden and the switch button shown; otherwise the
        // reverse.
        if(mIsShowGroups){
        	mFriendLL.setVisibility(View.GONE);
        	mSwitchButton.setVisibility(View.VISIBLE);
        }else{
        	mSwitchButton.setVisibility(View.GONE);
        	mFriendLL.setVisibility(View.VISIBLE);
        }
        
        // Switching tabs sets the mode, moves the highlight and re-queries. Setting the box to
        // that mode's own saved query then does not re-query again, because the watcher sees equal
        // text.
        mOnlineFriendRL.setOnClickListener(new View.OnClickListener() {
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
            public void onClick(View v) {
                mShowFavsMode = SHOW_ALL_FAVS;
                mOnlineFriendRL.setBackgroundColor(0);
                mAllFriendRL.setBackgroundResource(R.drawable.btn_swtich);
                filterContent();
                searchET.setHint(String.valueOf(mFavsCount) + "个好友");
                searchET.setText(mFilterStr);
            }
        });

        // Single-line topic field capped at 60 by MyMaxLengthTextWatcher, with a toast formatted
        // with 30 and 60.
        setThreadTopicEditText = new EditText(mContext);
		setThreadTopicEditText.setSingleLine(true);
		setThreadTopicEditText.addTextChangedListener(new MyMaxLengthTextWatcher(mContext, 60,
				String.format(mContext.getString(R.string.thread_topic_length_limit), 30, 60)));
        // Horizontal slide by mAnimationLength pixels over 500 ms that keeps its end position.
        am2 = new TranslateAnimation(0, mAnimationLength, 0, 0);
        am2.setFillAfter(true);
        am2.setRepeatCount(0);
        am2.setDuration(500);
        
        mNoFavsHintRL = (RelativeLayout)mInflater.inflate(R.layout.no_favorites_hint,null);
        mPullDownView = (PullDownView)findViewById(R.id.pd_blog_list);
        mPullDownView.setTitleText(getString(R.string.updating_favs_info));
        mSelectedItemBottomLayout = (LinearLayout)findViewById(R.id.selected_favs_linear);
        mSelectedItemHorizontalScrollView = (HorizontalScrollView)findViewById(R.id.selected_favs_bottom_scrollview);

        mListView = (ListView) findViewById(R.id.lv_alpha_content);
        
        // Header and footer are added only when missing, so calling this again does not stack
        // duplicates. The header is not selectable.
        if (mListView.getHeaderViewsCount() == 0) {
        	MyLog.d(TAG, "Add SearchBox Header");
            mListView.addHeaderView(mSearchRL, null, false);
            mListView.setCacheColorHint(0);
            showSearchBox();
        }
        if (mListView.getFooterViewsCount() == 0) {
        	MyLog.d(TAG, "Add No Favorites Hint ");
            mListView.addFooterView(mNoFavsHintRL);
            mListView.setFooterDividersEnabled(false);
        }
        // When hosted inside a parent, an invisible footer is added so the last rows are not
        // covered by the parent's bottom tabs.
        if (getParent() != null) {
            LinearLayout bottomDummy = (LinearLayout)mInflater.inflate(R.layout.bottom_tab_list_invisible, null);
            mListView.addFooterView(bottomDummy);
            mListView.setFooterDividersEnabled(false);
        }
        mListView.setOnCreateContextMenuListener(this);
        mListView.setCacheColorHint(0);
        mListView.setSaveEnabled(false);
        // Records the pressed row's item through the weibo ID stored as the row's content
        // description. Returning false lets the list continue to the context menu registered
        // above.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (view.getContentDescription() != null) {
                    mSelectedItem = mItemMap.get(view.getContentDescription().toString());
                }
                return false;
            }
        });
     }
	 

    private void registerReceivers() {
        // The receiver is created once and reused across re-registration.
        if (mRefreshRec == null) {
            mRefreshRec = ReceiverFactory.create(196);
        }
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
        intentFilter.addAction("weiyouActionGridGet");
        intentFilter.addAction("weiyouActionFavsTabChange");
        // Registers for all the actions above; unregisterReceivers in onDestroy releases it.
        registerReceiver(mRefreshRec, intentFilter);
    }

    @Override
    public void onDestroy() {
        MyLog.d(TAG, "FavoritesView - OnDestroy()!");
        // The keyboard is hidden only if the search bar is still marked on; searchET must still be
        // set then.
        if (mInputMM.isActive() && mIsQuickSearchBarOn) {
            mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
        }
        closeCursor();
        unregisterReceivers();
        super.onDestroy();
    }
    
    private void closeCursor() {
        // Closes each adapter's cursor if still open and drops the adapter, so later callbacks
        // that check the adapter for null skip their work.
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
    
    public void refreshAllCursors() {
        // Clears both item maps before re-querying, so rows re-read their fields and tick state on
        // the next bind.
        if (mItemMap != null) {
            mItemMap.clear();
        }
        
        if (mGroupItemMap != null){
        	mGroupItemMap.clear();
        }
        
        if (mAlphabetAdapter != null && mAlphabetAdapter.getCursor() != null) {
            mAlphabetAdapter.getCursor().requery();
        }
        if (mAdapter != null && mAdapter.getCursor() != null) {
            mAdapter.getCursor().requery();
        }
    }

    private void unregisterReceivers() {
        if (mRefreshRec != null) {
            unregisterReceiver(mRefreshRec);
            mRefreshRec = null;
        }
    }

    private void openUserInfoView() {
        // Uses the weibo ID of the last long-pressed row; mSelectedItem must not be null.
        String weiboid = (String)mSelectedItem.get("UserWeiboId");
        Intent intent = new Intent(mContext, UserInfoView.class);
        intent.putExtra("UserWeiboId", weiboid);
        mContext.startActivity(intent);
    }
    
	public void changeStatus(Intent intent) {
        // In online mode a separate cursor is opened only to count online friends for the hint,
        // then closed, and the list is refreshed.
        if (mShowFavsMode == SHOW_ONLINE_FAVS) {
            Cursor cur;
            if (mGroupInviteSelect) {
                cur = WeiyouService.mTabCollection.getAlphabetFavoritesOnLineList(0, mFilterFavoriteItems, isParentExist());
            } else {
                cur = WeiyouService.mTabCollection.getAlphabetFavoritesOnLineList(100, mFilterFavoriteItems, isParentExist());
            }
            mGroupCount = cur.getCount();
            searchET.setHint(String.valueOf(mGroupCount) + "个在线好友");
            cur.close();
            notifyAdapterDataChanged();
        }

        // The intent carries a ContentValues batch: "Count", then FavoritesNumber_i, UserStatus_i
        // and UserStatusResource_i for i from 0 to Count - 1.
        ContentValues mResult = (ContentValues)intent.getParcelableExtra("ContentValue");

        int count = mResult.getAsInteger("Count");

        // Updates each cached item and, if visible, its row. The loop stops at the first entry
        // that is not cached or not on screen; for example with Count 3 and entry 1 scrolled off,
        // entry 2 is left unchanged.
        for (int i = 0; i < count; i++) {
            String number = mResult.getAsString("FavoritesNumber_" + i);
            int status =  mResult.getAsInteger("UserStatus_" + i);
            String statusRes = mResult.getAsString("UserStatusResource_" + i);

            HashMap<String, Object> item = mItemMap.get(number);
            if (item != null) {
                item.put("UserStatus", status);
                item.put("UserStatusText", statusRes);

                View view = getItemView(number);
                if (view == null) {
                	break;
                }

                BuddyItemHolder holder = (BuddyItemHolder) view.getTag();
                // A friend shows as online only when the status is above 0 and this client itself
                // is online.
                if ((status > 0) && mOnLine) {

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
            } else {
                break;
            }
        }
    }

    public void notifyAdapterDataChanged() {
        if (WeiyouService.mTabCollection != null) {
        	MyLog.d(TAG, "Notify Adapter Data Changed!");
            // Alphabet mode has two paths: with no query the current cursor is re-queried in
            // place; with a query a new search cursor is built and swapped in.
            if (mAlphabetMode) {
                if (mAlphabetAdapter != null) {
                    Cursor cur = null;
                    if ((mShowFavsMode == SHOW_ALL_FAVS) && (mFilterStr.length() == 0) || 
                            ( (mShowFavsMode != SHOW_ALL_FAVS) && (mFilterStrOnline.length() == 0) ) ) {
                        // Re-running the same cursor keeps the adapter; the hint then shows the
                        // online row count or the table's total friend count.
                        mAlphabetAdapter.getCursor().requery();
                        //初始状态或者关闭搜索框
                        if (mShowFavsMode == SHOW_ONLINE_FAVS) {
                            mGroupCount = mAlphabetAdapter.getCount();
                            searchET.setHint(String.valueOf(mGroupCount) + "个在线好友");
                        } else {
                            // The all-friends count comes from the table rather than the cursor.
                            mFavsCount = WeiyouService.mTabCollection.getFavsNumber();
                            searchET.setHint(String.valueOf(mFavsCount) + "个好友");
                        }
                    } else {
                        // Builds a LIKE pattern that matches the query's characters in order with
                        // anything between. For example "a_b" becomes "%a%/_%b%": '_' and '%' are
                        // prefixed with '/' and needEscape is set so the query applies that
                        // escape.
                        boolean needEscape = false;
                        if (mShowFavsMode == SHOW_ALL_FAVS) {
                            mLikepattern = new StringBuffer("%");
                            for (int i = 0; i < mFilterStr.length(); i++) {
                                if (mFilterStr.charAt(i) == '_') {
                                    mLikepattern.append('/').append('_').append('%');
                                    needEscape = true;
                                } else if (mFilterStr.charAt(i) == '%') {
                                    mLikepattern.append('/').append('%').append('%');
                                    needEscape = true;
                                } else {
                                    mLikepattern.append(mFilterStr.charAt(i)).append('%');
                                }
                            }
                        } else {
                            mLikepattern = new StringBuffer("%");
                            for (int i = 0; i < mFilterStrOnline.length(); i++) {
                                if (mFilterStrOnline.charAt(i) == '_') {
                                    mLikepattern.append('/').append('_').append('%');
                                    needEscape = true;
                                } else if (mFilterStrOnline.charAt(i) == '%') {
                                    mLikepattern.append('/').append('%').append('%');
                                    needEscape = true;
                                } else {
                                    mLikepattern.append(mFilterStrOnline.charAt(i)).append('%');
                                }
                            }
                        }
                        if (mShowFavsMode == SHOW_ALL_FAVS) {
                            if (mGroupInviteSelect) {
                                cur = WeiyouService.mTabCollection.getFriendsAndHufenSearchResult(isParentExist(), mLikepattern.toString(), mFilterFavoriteItems, needEscape);
                            } else {
                                cur = WeiyouService.mTabCollection.getOnlyFriendsSearchResult(isParentExist(), mLikepattern.toString(), mFilterFavoriteItems, needEscape);
                            }
                        } else {
                            if (mGroupInviteSelect) {
                                cur = WeiyouService.mTabCollection.getFavsSearchResultOnline(isParentExist(), mLikepattern.toString(), mFilterFavoriteItems, needEscape, 0);
                            } else {
                                cur = WeiyouService.mTabCollection.getFavsSearchResultOnline(isParentExist(), mLikepattern.toString(), mFilterFavoriteItems, needEscape, 100);
                            }
                        }
                        // Same empty-result handling as filterContent: the "none" text takes space
                        // only when the search has no rows.
                        mNoneTextView.setVisibility(cur.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
                        mNoneTextView.getLayoutParams().height = (cur.getCount() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
                        mFavoritesIsNull = true;
                        searchET.requestFocus();
                        adapterChangeCursor(cur);
                    }
                }
            } else {
                // Outside alphabet mode only mAdapter is re-queried.
                if (mAdapter != null) mAdapter.getCursor().requery();
            }
        }
}

    /**
     * Returns the row view only if it still carries this ID as its content description. Recycled
     * list rows are rebound to other friends, so a stored view whose description no longer matches
     * is treated as off screen and null is returned.
     */
    private View getItemView(String gid) {
        final HashMap<String, Object> item = mItemMap.get(gid);
        View view = null;
        if (item == null) {
        	MyLog.w(TAG, "Cannot find related item!");
        } else {
        	view = (View) item.get("View");
            if (view != null) {
                boolean visiable = gid.equals(view.getContentDescription().toString());
                if (!visiable) {
                    view = null;
                    MyLog.w(TAG, "Cannot find responding view, or view is invisible");
                }
            } else {
                MyLog.w(TAG, "Cannot find responding view");
            }
            
        }
        return view;
    }

    /**
     * Same check as getItemView, but against the group map.
     */
    private View getGroupItemView(String gid) {
		final HashMap<String, Object> item = mGroupItemMap.get(gid);
		View view = null;
		if (item == null) {
			MyLog.w(TAG, "Cannot find related item!");
		} else {
			view = (View) item.get("View");
			if (view != null) {
				boolean visiable = gid.equals(view.getContentDescription()
						.toString());
				if (!visiable) {
					view = null;
					MyLog.w(TAG,"Cannot find responding view, or view is invisible");
				}
			} else {
				MyLog.w(TAG, "Cannot find responding view");
			}

		}
		return view;
	}

    public void changeAvatar(Intent intent) {
        String weiboid = intent.getStringExtra("UserWeiboId");
        String avatarfile = intent.getStringExtra("UserAvatarId");
        // Updates the bottom-strip avatar only for ticked users whose avatar file exists.
        if (mSelectedItemBottomMap.containsKey(weiboid) && UIUtil.isAvatarBitmapExists(avatarfile)) {
            ImageView img;
            img = (ImageView) mSelectedItemBottomMap.get(weiboid).findViewById(R.id.img_avatar);
            img.setImageBitmap(BitmapUtil.getAvatarBitmap(avatarfile, mContext));
        }
        // AvatarRefreshTask then reloads the avatar off the main thread and updates the list row.
        MyLog.d(TAG, "weiboid "+weiboid + " change avatar "+avatarfile);
        (new AvatarRefreshTask(intent, mContext)).execute(avatarfile);
    }
    
    public void changeOnLine(Intent intent) {
        boolean isOnLine = intent.getBooleanExtra("IsOnLine", true);
        // Re-queries only when the online state really changed, because the status display depends
        // on mOnLine.
        if (isOnLine != mOnLine) {
            mOnLine = isOnLine;
            notifyAdapterDataChanged();
        }
    }

    public void refreshCursor(boolean isClear) {
        // Returns without touching the list when the service is stopped.
        if (UIUtil.serviceStopped(mContext)) {
            return;
        }
        Cursor cur;
        
        // With isClear the maps are emptied, so every row rebuilds its cache entry at the next
        // bind.
        if (isClear) {
        mItemMap.clear();
        mGroupItemMap.clear();
        }
        // Group view lists the current account's groups and shows the count as the hint; otherwise
        // the online or full friend list, with 0 for group invite and 100 otherwise.
        if (mIsShowGroups) {
            cur = WeiyouService.mTabCollection.getGroupsListInFavoritesView(XmsConn.getWeiboId(mContext));	
        	mMyGroupCount = cur.getCount();
            searchET.setHint(String.valueOf(mMyGroupCount) + "个群");
        } else { 
            if (mShowFavsMode == SHOW_ONLINE_FAVS) {
                if (mGroupInviteSelect) {
                    cur = WeiyouService.mTabCollection.getAlphabetFavoritesOnLineList(0, mFilterFavoriteItems, isParentExist());
                } else {
                    cur = WeiyouService.mTabCollection.getAlphabetFavoritesOnLineList(100, mFilterFavoriteItems, isParentExist());
                }
            } else {
                if (mGroupInviteSelect) {
                    cur = WeiyouService.mTabCollection.getAlphabetFavoritesList(0, mFilterFavoriteItems, isParentExist());
                } else {
                    cur = WeiyouService.mTabCollection.getAlphabetFavoritesList(100, mFilterFavoriteItems, isParentExist());
                }
            }
        }

        MyLog.d(TAG, "Favorites Count " + cur.getCount());
        mNoneTextView.setVisibility(cur.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
        mNoneTextView.getLayoutParams().height = (cur.getCount() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
        // mGroupCount takes the row count of whichever cursor was loaded; mFavsCount always comes
        // from the table.
        mGroupCount = cur.getCount();
        mFavsCount = WeiyouService.mTabCollection.getFavsNumber();
        // changeCursor closes the previous cursor, so callers must not keep using it.
        adapterChangeCursor(cur);
    }
    
    private boolean isParentExist() {
        // True when embedded in a parent activity; the flag is passed to every list query.
        return mContext.getParent() != null;
    }

    private void adapterChangeCursor(Cursor cur) {
        // Only alphabet mode has a cursor adapter to receive the cursor.
        if (mAlphabetMode) {
            mAlphabetAdapter.changeCursor(cur);
        }
    }

    private void changeCheckBoxBackground(ImageView iv, boolean check) {
        iv.setImageResource(check ? R.drawable.checkbox_2 : R.drawable.checkbox_1);
    }

    private void setupListView(boolean flag) {
        // Returns early while the service is stopped, so mAlphabetAdapter stays unset in that
        // case.
        if (UIUtil.serviceStopped(mContext)) {
            return;
        }
        MyLog.d(TAG, "AlphabetMode " + flag + " prefs " + mPrefs.getBoolean("OpenGroupView", false));
        mAlphabetMode = flag;
        // Sets this activity as the pull-to-refresh handler and stamps the current time as the
        // last update.
        mPullDownView.setUpdateHandle(this);
        mPullDownView.setUpdateDate(formatter.format(Long.valueOf(System.currentTimeMillis())));
        refreshFavoritesHint();
        if (mAlphabetMode) {
            Cursor cur;
            if (mShowFavsMode == SHOW_ONLINE_FAVS) {
                if (mGroupInviteSelect) {
                    cur = WeiyouService.mTabCollection.getAlphabetFavoritesOnLineList(0, mFilterFavoriteItems, isParentExist());
                } else {
                    cur = WeiyouService.mTabCollection.getAlphabetFavoritesOnLineList(100, mFilterFavoriteItems, isParentExist());
                }
            } else {
                if (mGroupInviteSelect) {
                    cur = WeiyouService.mTabCollection.getAlphabetFavoritesList(0, mFilterFavoriteItems, isParentExist());
                } else {
                    cur = WeiyouService.mTabCollection.getAlphabetFavoritesList(100, mFilterFavoriteItems, isParentExist());
                }
            }
            mNoneTextView.setVisibility(cur.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
            mNoneTextView.getLayoutParams().height = (cur.getCount() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : 0);
            // The cursor choice matches refreshCursor's friend branch: online or full list, with 0
            // for group invite and 100 otherwise.
            mAlphabetAdapter = new FavoritesAlphabetAdapter(mContext, R.layout.item_favorite, cur);
            mListView.setAdapter(mAlphabetAdapter);
            // Fast scroll uses the adapter's SectionIndexer to jump between initials.
            mListView.setFastScrollEnabled(true);
            // Row clicks toggle selection. The ID comes from the row's content description, so the
            // search header's position offset does not matter. The new state is the opposite of
            // the cached SelectCheckbox flag.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    boolean selectItem;
                    if (view.getContentDescription() != null) {
                        final String selectID = view.getContentDescription().toString();
                        selectItem = !((Boolean)mItemMap.get(selectID).get("SelectCheckbox")).booleanValue();
                        if (selectItem) {
                    		if (!mSelectFavoriteItems.contains(selectID)) {
                        		// The limit is checked before any change. For example with a wish
                        		// limit of 5, one preset and four ticks give a count of 5, so a
                        		// fifth tick shows the toast and nothing changes.
                        		if (getSelectedChatMembersCount() >= mMaxSelectLimit) {
                        			showToast(String.format(mContext.getString(R.string.toast_select_fav_limit),mMaxSelectLimit));
                          		    return;
                        		}
                        		mSelectFavoriteItems.add(selectID);
                        		addBottomLinearLayout(selectID);
                            	MyLog.d(TAG, "add " + selectID);
                        	}  
                    		if (mSelectFavoriteItems.size() > 0) {
                    			mFinishButton.setEnabled(true);
                    		}
                        } else {
                        	if(mSelectFavoriteItems.contains(selectID)) {
                        		mSelectFavoriteItems.remove(selectID);
                        		// false leaves the header, button and checkbox updates to this
                        		// handler, which does them just below.
                        		removeBottomLinearLayout(selectID, false);
                            	MyLog.d(TAG, "delete " + selectID);
                        	}
                        	if (mSelectFavoriteItems.size() == 0) {
                    			mFinishButton.setEnabled(false);
                    		}
                        }
                        mHeaderTextView.setText(mTitle + String.format(mContext.getString(R.string.favorites_view_already_choose),getSelectedChatMembersCount()));
                        MyLog.d(TAG, "weiboid "+ selectID + "  selectItem " + selectItem);
                        // The row image and the cached flag are updated together so a rebind shows
                        // the same state.
                        changeCheckBoxBackground((ImageView)view.findViewById(R.id.select_checkbox), selectItem);
                        mItemMap.get(view.getContentDescription().toString()).put(
                                "SelectCheckbox",
                                selectItem);
                    } 
                }
            });
        }
    }

    
    private void composeFriendDataItemMap(Cursor cur) {
        // Saves the cursor position, walks the whole cursor once to cache every row not yet in
        // mItemMap, then restores the position so the caller's bind keeps reading its own row.
        final int position = cur.getPosition();
        HashMap<String, Object> newItem;
        String weiboid;
        // Columns used: 8 weibo ID, 1, 2 and 5 for the contact name, 3 and 4 status, 6 signature,
        // 7 avatar file, 9 gender, 10 city, 11 note, 15 flags, 19 remark, 20 contact name, 21
        // friend flag.
        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
            weiboid = cur.getString(8);
            HashMap<String, Object> item = mItemMap.get(weiboid);
            if (item == null) {
                String remark = StringUtil.parseNull(cur.getString(19));
                String phone = StringUtil.parseNull(cur.getString(20));
                String name;
                name = TableCollection.getContactName(cur.getString(5), cur.getString(1), cur.getString(2));
                String nick = StringUtil.parseNull(cur.getString(5));
                String signature = StringUtil.parseNull(cur.getString(6));
                weiboid = cur.getString(8);
                int gender = cur.getInt(9);
                String address = StringUtil.parseNull(cur.getString(10));
                String intro = StringUtil.parseNull(cur.getString(11));
                int friend = cur.getInt(21);
                int favflag = cur.getInt(15);
                String avatarfile = StringUtil.parseNull(cur.getString(7));
                int status = cur.getInt(3);
                String status_text = StringUtil.parseNull(cur.getString(4));
                newItem = new HashMap<String, Object>();
                newItem.put("ContactFullName", name);
                newItem.put("UserStatus", status);
                newItem.put("UserStatusText", status_text);
                newItem.put("UserNick", nick);
                newItem.put("UserSignature", signature);
                newItem.put("UserWeiboId", weiboid);
                newItem.put("UserGender", gender);
                newItem.put("UserCity", address);
                newItem.put("UserNote", intro);
                newItem.put("FavoritesFlag", favflag);
                newItem.put("UserRemark", remark);
                newItem.put("user_is_friend", friend);
                newItem.put("UserContactName", phone);
                newItem.put("ThreadCategory", 0);
                newItem.put("UserAvatarId", avatarfile);
                // New entries take their tick state from the current selection, so a re-query
                // keeps earlier picks.
                if (mSelectFavoriteItems.contains(weiboid)) {
                    newItem.put("SelectCheckbox", true);
                } else {
                    newItem.put("SelectCheckbox", false);
                }
                mItemMap.put(weiboid, newItem);
            }
        }
        // Restoring the position matters because the adapter is in the middle of binding the row
        // at that position.
        cur.moveToPosition(position);
    }
  
    /*
     * 绑定friend
     */
    @SuppressWarnings("deprecation")
    private void bindFavoriteItem(View rl, Context context, Cursor cur) {
        // The first bind of an unknown ID fills the cache for the whole cursor; later binds find
        // their entry directly.
        String weiboid = cur.getString(8);
        if (mItemMap.get(weiboid) == null) {
            composeFriendDataItemMap(cur);
        }
        // Fields that change often are re-read from the cursor on every bind, while gender, flags
        // and avatar file come from the cache so an avatar set by AvatarRefreshTask is kept.
        HashMap<String, Object> item = mItemMap.get(weiboid);
        String remark = StringUtil.parseNull(cur.getString(19));
        String phone = StringUtil.parseNull(cur.getString(20));
        String name;
        name = TableCollection.getContactName(cur.getString(5), cur.getString(1), cur.getString(2));
        String nick = StringUtil.parseNull(cur.getString(5));
        String signature = StringUtil.parseNull(cur.getString(6));
        int status = cur.getInt(3);
        String status_text = StringUtil.parseNull(cur.getString(4));
        String itemWeiboId = (String)item.get("UserWeiboId");
        int gender = ((Integer)item.get("UserGender")).intValue();
        int favflag = ((Integer)item.get("FavoritesFlag")).intValue();
        String avatarfile = (String)item.get("UserAvatarId");
        ((Integer)item.get("user_is_friend")).intValue();
        item.put("UserNick", nick);
        item.put("UserSignature", signature);
        item.put("ContactFullName", name);
        item.put("UserRemark", remark);
        item.put("UserContactName", phone);
        item.put("UserStatus", status);
        item.put("UserStatusText", status_text);
        // Stores the view and stamps the ID as its content description. getItemView and the click
        // handlers rely on both.
        item.put("View", rl);
        rl.setContentDescription(itemWeiboId);
        BuddyItemHolder holder;
        if (rl.getTag() == null) {
            holder = new BuddyItemHolder(rl);
            rl.setTag(holder);
        } else {
            holder = (BuddyItemHolder)rl.getTag();
        }
            // When adding to an open chat, rows of preset members are collapsed to height 0; other
            // rows are reset to natural height because views are recycled.
            if (mMultiChatOpen) {
                if (StringUtil.containsString(mFilterFavoriteItems, itemWeiboId)) {
                    rl.getLayoutParams().height = 0;
                    rl.invalidate();
                    MyLog.d(TAG, new StringBuilder("hide ").append(nick).toString());
                } else {
                    rl.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
            holder.selectView.setVisibility(View.VISIBLE);
            // The checkbox follows the selection list, not the cached flag.
            changeCheckBoxBackground(holder.selectView, mSelectFavoriteItems.contains(itemWeiboId));
            holder.tv_signature.setVisibility(View.GONE);
        // Avatar bitmaps are cached in mMemoryCache under the weibo ID; a missing or recycled
        // bitmap is rebuilt from the file and stored again.
        Bitmap avatarSoftRef = (Bitmap) mMemoryCache.get(itemWeiboId);
	    if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
			avatarSoftRef = UIUtil.drawableToBitmap(BitmapUtil.getAvatarDrawable(avatarfile, mContext, gender, mAvatarWidth));
			 mMemoryCache.put(itemWeiboId, avatarSoftRef);
		}
		holder.image_icon.setImageBitmap(avatarSoftRef);
        holder.image_icon.setContentDescription(itemWeiboId);
        
        // Flag bit 32 records that a download was already requested. When the file is missing the
        // bit is set in the cache and one background download is asked for, so repeated binds do
        // not request it again.
        if (!UIUtil.isAvatarBitmapExists(avatarfile) && (favflag & 32) != 32) {
        	MyLog.d(TAG, new StringBuilder("avatarfile ").append(
            		avatarfile).append(" ").append(UIUtil.isAvatarBitmapExists(avatarfile)).toString());
            item.put("FavoritesFlag", favflag | 32);
            UIUtil.notifyBackgroundDownloadAvatar(mContext, itemWeiboId, "50");
        }
        UIUtil.setGrayColorFilter((ImageView)holder.image_icon, 1f, avatarfile);

        // Same online rule as changeStatus: status above 0 and this client online.
        if ((status > 0) && mOnLine) {
            holder.tv_statusText.setVisibility(View.VISIBLE);
            holder.tv_statusText.setText(status_text);

            holder.image_isOnline.setVisibility(View.VISIBLE);
            holder.image_isOnline.setBackgroundResource(R.drawable.image_isonline);
        } else {
            holder.tv_statusText.setVisibility(View.INVISIBLE);
            holder.tv_statusText.setText(getResources().getString(R.string.status_offline));

            holder.image_isOnline.setVisibility(View.INVISIBLE);
            holder.image_isOnline.setBackgroundResource(R.drawable.image_notonline);
        }

        // A non-blank remark takes the place of the contact name.
        String displayName = StringUtil.isBlank(remark) ? name : remark;
        holder.tv_name.setText(displayName);
        holder.tv_name.setPadding(0, 0, 70, 0);
        holder.tv_signature.setVisibility(View.GONE);
    }

    public void showToast(int res) {
        // One shared Toast is reused, so a new message replaces the one showing instead of queuing
        // behind it.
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
		View view = getItemView(weiboid);
		// If the row is not on screen the whole list is refreshed; otherwise the signature is kept
		// hidden, as rows here never show it, and only the cache is updated.
		if (view == null) {
			refreshCursor(true);
		} else {
			TextView tv = (TextView) view.findViewById(R.id.tv_signature);
			tv.setVisibility(View.GONE);

			mItemMap.get(weiboid).put("UserSignature", signature);
		}
	}
	
	public void openNewMultiChats(Intent intent) {
        // A missing ID reads as -1 and means failure; any value from 0 up opens the new chat.
        multichatid = intent.getLongExtra("phoneno", -1);
        if (mMultiChatCreateDialog != null && mMultiChatCreateDialog.isShowing()) {
            removeDialog(CREATE_MULTI_CHATS_DIALOG);
		}
        // On success the new chat opens, the finish-create broadcast is sent and this screen
        // closes.
        if (multichatid > -1) {
            Intent netIntent = new Intent(getApplicationContext(), MultiChatsBox.class);
            netIntent.putExtra("phoneno", Long.toString(multichatid));
            netIntent.putExtra("SmsProtocol", 1);
            startActivity(netIntent);
            sendBroadcast(new Intent("weiyouActionFinishCreateMultichat"));
            mContext.finish();
        } else {
            mContext.showToast(R.string.creating_multi_chats_fails);
        }
	}
			
	public void openAfaterShareWeibo(Intent intent) {
		// The chat opens whatever the result; a non-zero RespCode, or a missing one (read as -1),
		// only adds a failure toast first.
		long chatsid = intent.getLongExtra("phoneno", 0L);
		int code = intent.getIntExtra("RespCode", -1);
		if(code != 0){ //如果分享失败
			mContext.showToast(R.string.sending_share_weibo_failed);
		}
        Intent netIntent = new Intent(getApplicationContext(), MultiChatsBox.class);
        netIntent.putExtra("phoneno", Long.toString(chatsid));
        netIntent.putExtra("SmsProtocol", 1);
        startActivity(netIntent);
        mContext.finish();
	}
	
	private int getSelectedChatMembersCount() {
		// Counts ticked IDs plus preset members, except in category 1. For example 2 ticks and 3
		// presets give 5, or 2 when mCategory is 1.
		int count = 0;
		if(mSelectFavoriteItems != null){
			count += mSelectFavoriteItems.size();
		}
		if(mFilterFavoriteItems != null && mCategory != 1){
			count += mFilterFavoriteItems.length;
		}
		return count;	
	}
	
	public void networkFails(Intent intent){
		// Each showing progress dialog is closed with a network toast. A failed create also calls
		// removeStringArrayList on the selection and the presets.
		if(mMultiChatCreateDialog != null && mMultiChatCreateDialog.isShowing()){
			mMultiChatCreateDialog.dismiss();
			StringUtil.removeStringArrayList(mSelectFavoriteItems, mFilterFavoriteItems);
			showToast(R.string.toast_network_fails);
		}
		// If a chat ID is known, the chat opens anyway after a failed share.
		if(mMultiChatShareDialog != null && mMultiChatShareDialog.isShowing()){
			mMultiChatShareDialog.dismiss();
			showToast(R.string.toast_network_fails);
            if (multichatid > -1) {
                Intent netIntent = new Intent(getApplicationContext(), MultiChatsBox.class);
                netIntent.putExtra("phoneno", Long.toString(multichatid));
                netIntent.putExtra("SmsProtocol", 1);
                startActivity(netIntent);
                mContext.finish();
            }
		}
		// When CmdNum is 164 the invite progress dialog is removed.
		if(intent.getIntExtra("CmdNum", -1) == 164){
            removeDialog(GROUP_MEMBER_INVITE_DIALOG);
            showDialog(R.string.toast_net_error);
        }
	}

	private void addBottomLinearLayout(String weiboid){
		// Adds one avatar per ID; the cached item must exist to supply the avatar file and gender.
		if (!mSelectedItemBottomMap.containsKey(weiboid)) {
			HashMap<String, Object> item = mItemMap.get(weiboid);
			LinearLayout mImageLayout = (LinearLayout)mInflater.inflate(R.layout.image_avatar, null);
			ImageView image_icon = (ImageView) mImageLayout.findViewById(R.id.img_avatar);
			String avatarfile = (String)item.get("UserAvatarId");
			int gender = ((Integer)item.get("UserGender")).intValue();
	        SoftReference<Drawable> avatarSoftRef = new SoftReference<Drawable>(BitmapUtil.getAvatarDrawable(avatarfile, mContext, gender));
	        image_icon.setImageDrawable(avatarSoftRef.get());
	        image_icon.setContentDescription(weiboid);
	        // Tapping the avatar unticks that user with full UI updates.
	        image_icon.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					 removeBottomLinearLayout(v.getContentDescription().toString(),true);
				}
			});
            mSelectedItemBottomMap.put(weiboid, mImageLayout);
            // Inserted before the last child, so the layout's final child stays at the end; the
            // layout needs at least one child here.
            mSelectedItemBottomLayout.addView(mImageLayout, mSelectedItemBottomLayout.getChildCount() - 1);
            // Scrolls after layout, through post, so the measured width includes the new avatar.
            mSelectedItemHorizontalScrollView.post(new Runnable() {
                public void run() {
                    mSelectedItemHorizontalScrollView.measure(0, 0);
                    mSelectedItemHorizontalScrollView.smoothScrollTo(mSelectedItemHorizontalScrollView.getMeasuredWidth(), 0);
                }
            });
			notifyAdapterDataChanged();
		}
	}
	
	private void addBottomLinearLayoutPrepare(String[] weiboIds){
        // Reads avatar file (column 0), weibo ID (1) and gender (2) from the table, since
        // suggested users may not be in mItemMap yet.
        Cursor cursor = WeiyouService.mTabCollection.getFavoritesInList(weiboIds);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
        	String weiboid = cursor.getString(1);
        	String avatarfile = cursor.getString(0);
            int gender = cursor.getInt(2);
        	// The shared map guards against duplicates, so an ID already in the strip is neither
        	// added twice nor re-ticked.
        	if (!mSelectedItemBottomMap.containsKey(weiboid)) {
        		mSelectFavoriteItems.add(weiboid);
			
	            LinearLayout mImageLayout = (LinearLayout)mInflater.inflate(R.layout.image_avatar, null);
				ImageView image_icon = (ImageView) mImageLayout.findViewById(R.id.img_avatar);
		        SoftReference<Drawable> avatarSoftRef = new SoftReference<Drawable>(BitmapUtil.getAvatarDrawable(avatarfile, mContext, gender));
		        image_icon.setImageDrawable(avatarSoftRef.get());
		        image_icon.setContentDescription(weiboid);
		        image_icon.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						 removeBottomLinearLayout(v.getContentDescription().toString(),true);
					}
				});
	            mSelectedItemBottomMap.put(weiboid, mImageLayout);
	            mSelectedItemBottomLayout.addView(mImageLayout, mSelectedItemBottomLayout.getChildCount() - 1);
        	}
            cursor.moveToNext();
        }
        // The cursor is closed here because no adapter owns it.
        cursor.close();
        mSelectedItemHorizontalScrollView.post(new Runnable() {
            public void run() {
                mSelectedItemHorizontalScrollView.measure(0, 0);
                mSelectedItemHorizontalScrollView.smoothScrollTo(mSelectedItemHorizontalScrollView.getMeasuredWidth(), 0);
            }
        });
	}
	
	private void removeBottomLinearLayout(String weiboid, boolean isChangeSelected){
		// Removes the avatar and the selection entry, then refreshes the list. Only taps from the
		// strip (isChangeSelected true) update the finish button, header and row checkbox here;
		// the row click handler does those itself.
		if(mSelectedItemBottomMap.containsKey(weiboid)){
			LinearLayout mImageLayout = mSelectedItemBottomMap.get(weiboid);
			mSelectedItemBottomLayout.removeView(mImageLayout);
			mSelectedItemBottomMap.remove(weiboid);
        	mSelectFavoriteItems.remove(weiboid);
			notifyAdapterDataChanged();
			if(isChangeSelected){
	            if (mSelectFavoriteItems.size() == 0) {
	            	mFinishButton.setEnabled(false);
	    		}
	            mHeaderTextView.setText(mTitle + String.format(mContext.getString(R.string.favorites_view_already_choose),getSelectedChatMembersCount()));
	            HashMap<String, Object> selectItem = mItemMap.get(weiboid);
	            if (selectItem != null) {
                    View view = (View)selectItem.get("View");
                    // The row checkbox is reset only if the item has a stored view; the cached
                    // flag is cleared either way.
                    if (view != null) {
                        changeCheckBoxBackground((ImageView)view.findViewById(R.id.select_checkbox), false);
                    }
					selectItem.put("SelectCheckbox", false);
				}
			}
		}
	}
	
	public void cancelMultiChatsFinish(Intent intent){
		int code = intent.getIntExtra("RespCode", 0);
        // Acts only while its progress dialog is showing; on RespCode 0 (also the default) the
        // list is fully refreshed.
        if (mCancelMultiProgressDialog != null && mCancelMultiProgressDialog.isShowing()) {
        	removeDialog(CANCEL_MULTI_PROGRESS_DIALOG);
        	if (code == 0) {
                refreshCursor(true);
            } else {
            	showToast(R.string.cancel_multichats_failed);
            }
        }
	}
	
    @Override
    public void onUpdate() {
        // Pull-down refresh sends an ActionType 108 broadcast; the list's updating state ends in
        // closeRefreshUpdate.
        Intent uploadIntent = new Intent("weiyouUserLogInAndOut");
        uploadIntent.putExtra("ActionType", 108);
        sendBroadcast(uploadIntent);
    }
    
    public void closeRefreshUpdate(){
        // Ends the pull-down after 100 ms and stamps the new update time.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mPullDownView.endUpdate(formatter.format(Long.valueOf(System.currentTimeMillis())));
            }
        }, 100);
    }


    public void changeCustomAvatar(Intent intent) {
        int code = intent.getIntExtra("code", -1);
        if (code == 0) {
            String avatarurl = intent.getStringExtra("image_url");
          	MyLog.d(TAG,  "change Group Avatar Url " + avatarurl);
            // Runs only for code 0, a non-blank URL and a non-empty group map.
            if(!StringUtil.isBlank(avatarurl) && (mGroupItemMap != null && mGroupItemMap.size() > 0)){
            	Iterator<String> itr = mGroupItemMap.keySet().iterator();
            	while (itr.hasNext()) {
                    String lid = itr.next();
                    String url = (String)mGroupItemMap.get(lid).get("GroupAvatarFile");
                    ((Integer) mGroupItemMap.get(lid).get("GroupType")).intValue();

                    if (avatarurl.equals(url)) {
                        MyLog.d(TAG, "url "+url + " lid "+lid + " avatar url "+url);
                        // The shared intent's GroupId is overwritten for each match, but each task
                        // reads it in its constructor, so every task keeps its own group ID.
                        intent.putExtra("GroupId", lid);
                        (new GroupAvatarRefreshTask(intent, mContext)).execute(avatarurl); 
                    }
                
            	}
            }
        }
    }
    
    /**
     * Loads an avatar off the main thread and puts it into the memory cache and the visible row.
     * The key is the MucId when one is given, otherwise the ID from StringUtil.encodeId.
     */
    class AvatarRefreshTask extends AsyncTask<String, Void, Drawable> {
        /**
         * 更新头像时的缓存键值
         */
        private String mKey;
        /**
         * 用户的微博id
         */
        private String mWeiboId;
        /**
         * 群的缓存键值
         */
        private String mMucKey;
        /**
         * 是否为群组头像
         */
        private boolean isMucAvatar = false;

        public AvatarRefreshTask(Intent intent, Activity context) {
        	
            mWeiboId = intent.getStringExtra("UserWeiboId");
            
            mMucKey = intent.getStringExtra("MucId");
            isMucAvatar = StringUtil.isNotBlank(mMucKey);

            // A non-blank MucId marks a group avatar.
            mKey = (isMucAvatar ? mMucKey : StringUtil.encodeId(mWeiboId, 0));
            MyLog.d(TAG, "Init mKey " + mKey + " mWeiboId " + mWeiboId);
        }

        @Override
        protected Drawable doInBackground(String... params) {
            // params[0] is the avatar file name passed to execute.
            Drawable drawable = new BitmapDrawable(mContext.getResources(),BitmapUtil.getAvatarBitmap(params[0], mContext, mAvatarWidth));
            // For a group, the plain bitmap is cached under the weibo ID and the list is
            // re-queried on the UI thread. The drawable is then replaced with an empty-group icon
            // or a composite of member avatars, or set to null when the item is not cached.
            if (isMucAvatar) {
            	try {
					mMemoryCache.put(mWeiboId, UIUtil.drawableToBitmap(drawable));
				} catch (Exception e) {
					MyLog.e(TAG, ":"+mWeiboId+"&"+UIUtil.drawableToBitmap(drawable));
				}
                mContext.runOnUiThread(new Runnable(){
					public void run() {
						  if (mAlphabetAdapter != null && mAlphabetAdapter.getCursor() != null) {
	                            mAlphabetAdapter.getCursor().requery();
	                        }
					}
                	
                });
                HashMap<String, Object> mItem = mItemMap.get(mKey);
				// IdCount 0 selects the empty-group icon.
				if (mItem != null && mItem.get("IdCount") != null) {
					int memberCount = (Integer) mItem.get("IdCount");
					if (memberCount == 0) {
						drawable = getResources().getDrawable(R.drawable.icon_group_null);
					} else {
                        drawable = BitmapUtil.composeMutiChatIcon(WeiyouService.mTabCollection.getMultiChatMemberAvatarFileList(Long.parseLong(StringUtil.decodeId(mMucKey, 1))), mContext, 44f,
                                WeiyouService.mTabCollection.weiMultiChatsTable.isMeIn(StringUtil.decodeId(mMucKey, 1)));
                       
					}
				} else {
					drawable = null;
				}
            } else {
                // For a single user only the cached avatar file name is updated in the background
                // step.
                HashMap<String, Object> item = mItemMap.get(mKey);
                if (item != null) {
                    item.put("UserAvatarId", params[0]);
                }
            }
            return drawable;
        }
        @Override
        protected void onPostExecute(Drawable result) {
            if (result != null) {
            	// A null result leaves the cache and the row unchanged.
            	mMemoryCache.put(mKey, UIUtil.drawableToBitmap(result));
                // The row is updated only if it is still bound to this key.
                View view = getItemView(mKey);
                if (view != null) {
                    ImageView imageIcon = (ImageView)view.findViewById(R.id.image_icon);
                    imageIcon.setImageDrawable(result);
                }
                MyLog.d(TAG, "onPostExecute() - mKey "+mKey + " Change Avatar view isNull "+(view == null));
                 super.onPostExecute(result);
            }
        }
    }
    
    /**
     * Cursor adapter whose rows come in two layouts: one with a letter header for the first row of
     * each initial, one without. An AlphabetIndexer over pinyin column 17 supplies fast-scroll
     * sections.
     */
    public class FavoritesAlphabetAdapter extends ResourceCursorAdapter implements SectionIndexer {

        private static final int VIEW_TYPE_GROUP_START = 0;
        private static final int VIEW_TYPE_GROUP_CONT = 1;
        private static final int VIEW_TYPE_COUNT = 2;
        private int mPinYinColumn = 17; 
        AlphabetIndexer mAlphaIndexer;

        public FavoritesAlphabetAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
            // Sections are a space followed by A to Z.
            mAlphaIndexer = new AlphabetIndexer(c, mPinYinColumn,
                    " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }

        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

        /**
         * Row 0 always gets a header; any other row gets one when its pinyin initial differs from
         * the previous row's. Returning the type lets the list recycle header and plain rows
         * separately.
         */
        public int getItemViewType(int position) {
            if (position == 0) {
                return VIEW_TYPE_GROUP_START;
            }
            Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            boolean newGroup = isNewGroup(cursor, position);
            if (newGroup) {
                return VIEW_TYPE_GROUP_START;
            }
            return VIEW_TYPE_GROUP_CONT;
        }

        /**
         * Moves the cursor back one row to compare initials, then returns to the original row. For
         * example previous "LI" and current "LIU" share 'L', so no header. An empty pinyin on
         * either side counts as a new group.
         */
        private boolean isNewGroup(Cursor cursor, int position) {
            boolean result = true;
            String pinyin = cursor.getString(mPinYinColumn);
            cursor.moveToPosition(position - 1);
            String prevPinyin = cursor.getString(mPinYinColumn);
            cursor.moveToPosition(position);
            if (pinyin.length() > 0 && prevPinyin.length() > 0) {
                if (pinyin.charAt(0) == prevPinyin.charAt(0)) {
                    result = false;
                }
            } else {
                MyLog.d(TAG, "pinyin " + pinyin + " prev " + prevPinyin);
            }

            return result;
        }

      @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final int viewType;
            // Uses the same rule as getItemViewType so the inflated layout matches the reported
            // view type.
            final int position = cursor.getPosition();
            cursor.getLong(16);
            if (position == 0) {
                viewType = VIEW_TYPE_GROUP_START;
            } else {
                boolean newGroup = isNewGroup(cursor, position);
                if (newGroup) {
                    viewType = VIEW_TYPE_GROUP_START;
                } else {
                    viewType = VIEW_TYPE_GROUP_CONT;
                }
            }
            
            View view;
            if (viewType == VIEW_TYPE_GROUP_START) {
                view = mInflater.inflate(R.layout.item_favorite_with_header, parent, false);
            } else {
                view = mInflater.inflate(R.layout.item_favorite, parent, false);
            }
            
            return view;
        }  

        /**
         * The indexer is pointed at the new cursor before the swap, so fast-scroll sections match
         * the new rows.
         */
        public void changeCursor(Cursor cursor) {
            mAlphaIndexer.setCursor(cursor);
            super.changeCursor(cursor);
        }

        public int getPositionForSection(int sectionIndex) {
            return mAlphaIndexer.getPositionForSection(sectionIndex);
        }

        public int getSectionForPosition(int position) {
            return mAlphaIndexer.getSectionForPosition(position);
        }

        public Object[] getSections() {
            MyLog.d(TAG, "getSections " + mAlphaIndexer.getSections().length);
            return mAlphaIndexer.getSections();
        }

        @Override
        public void bindView(View rl, Context context, Cursor cur) {
            cur.getLong(16);
				// Binding any row marks the list as non-empty and hides the empty hint.
				mFavoritesIsNull = false;
		        hideNoFavoritesHint();
		        bindFavoriteItem(rl, context, cur);

		        TextView headerTV = (TextView)rl.findViewById(R.id.tv_alphabet_header);
		        // Only header layouts contain the letter view; it shows the first pinyin
		        // character, or nothing when the pinyin is empty.
		        if (headerTV != null) {
		            String pinyin = cur.getString(mPinYinColumn);
		            headerTV
		                    .setText(pinyin.length() > 0 ? pinyin
		                            .substring(0, 1) : "");
		        }
        }
    }
    
    /**
     * 群头像刷新任务
     * 
     */
    class GroupAvatarRefreshTask extends AsyncTask<String, Void, Drawable> {
        /**
         * 更新头像时的缓存键值
         */
        private String mKey;

        /**
         * The group ID is read when the task is created, before the caller reuses the intent for
         * another match.
         */
        public GroupAvatarRefreshTask(Intent intent, Activity context) {
            mKey = intent.getStringExtra("GroupId");
            MyLog.d(TAG, "Init mKey " + mKey);
        }

        @Override
        protected Drawable doInBackground(String... params) {
        	    	
            // Turns the URL into a local file path and loads a drawable at the group avatar width.
            String avatarfile = BitmapUtil.getImageFilePath(params[0]);
            MyLog.d(TAG, "change avatarfile " + avatarfile);

            // The cached group entry, if there is one, records the new URL.
            BitmapDrawable drawable = (BitmapDrawable)BitmapUtil.getGroupAvatarDrawable(avatarfile, mGroupAvatarWidth, mContext);
            HashMap<String, Object> item = mGroupItemMap.get(mKey);
            if (item != null) {
                item.put("UserAvatarId", params[0]);
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // The visible group row is updated only when still bound to this group ID.
            if (result != null) {
                    View view = getGroupItemView(mKey);
                    if (view != null) {
                        ImageView imageIcon = (ImageView) view.findViewById(R.id.image_icon);
                        imageIcon.setImageDrawable(result);
                    }
                    MyLog.d(TAG, "onPostExecute() - mKey " + mKey + " Change Group Avatar view isNull " + (view == null));
                    super.onPostExecute(result);
                }
            }

    }
	
	public void changeGroupVerifyState(Intent intent) {  
        MyLog.d(TAG, "group create or modification state changed");
        // A group create or edit verification result triggers a full refresh with cleared maps.
        refreshCursor(true);
    }

	   public void inviteGroupMembersFinish(Intent intent){
	        // Handled only when a title was given, that is in picker mode. Success shows a toast,
	        // returns code 6 and finishes; the invite dialog is removed in both cases.
	        if(StringUtil.isNotBlank(mTitle)){
	        	int code = intent.getIntExtra("RespCode", -1);
	        	if(code == 0){	        	
	        		showToast(R.string.invite_friends_send);
	                setResult(6, intent);
	                finish();
	        	}else {
	        		StringUtil.getGroupErrToastId(code);
	        	}
	            removeDialog(GROUP_MEMBER_INVITE_DIALOG);
	        }
	    }
}
