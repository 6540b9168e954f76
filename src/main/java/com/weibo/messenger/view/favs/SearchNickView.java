/*
 * Runs a screen where the user looks up contacts by nickname and pages through the results. Typing
 * updates mFilterStr, and the title-bar button calls searchNick. searchNick advances mPageIndex,
 * saves it to shared preferences, shows a progress dialog and broadcasts the request.
 * searchNickFinished then either swaps the search bar for a list built from the service's search
 * cursor (first page) or re-queries that cursor (later pages). bindFavoriteItem caches each row's
 * data in mItemMap, keyed by weibo id; row clicks and avatar updates read that cache. Pressing
 * back clears the results and returns to the search bar with the page count reset.
 */
package com.weibo.messenger.view.favs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.AbstractView;
import com.weibo.messenger.view.MyInfoView;
import com.weibo.messenger.view.UserInfoView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class SearchNickView extends AbstractView {

    /** 每页记录数 */
	public final static int PAGE_COUNT = 10;
	
	/**
	 * Height of the clear icon in the search field; SEARCH_ICON_BIG_WIDTH is its width. Both go
	 * through UIUtil.getPixel before being used as drawable bounds.
	 */
	public final static float SEARCH_ICON_WIDTH = 26;
	public final static float SEARCH_ICON_BIG_WIDTH = 43; //搜索条图标宽度
	private EditText mSearchET = null;
	private Drawable closeDraw = null;
	/**
	 * The current search text, kept by the TextWatcher. searchNick sends a request only when this
	 * is not blank.
	 */
	protected String mFilterStr = "";
	
	private final static String TAG="SearchNickView";
	
	private ListView mListView;
	private FavoritesItemAdapter mAdapter;
	/**
	 * Per-user row data keyed by weibo id, filled by bindFavoriteItem. The "View" entry holds the
	 * last view bound for that user. refreshCursor(true) empties it so rows are read again from
	 * the cursor.
	 */
	private HashMap<String, HashMap<String, Object>> mItemMap =
		new HashMap<String, HashMap<String, Object>>();
	/**
	 * Dialog id shared by showDialog, onCreateDialog and removeDialog.
	 */
	private static final int SEARCH_NICK_PROGRESS_DIALOG = 0;
	
	private ActionReceiver mRefreshRec = null;
	
	private HashMap<String, Object> mSelectedItem = null;
	/**
	 * Starts from the IsOnLine intent extra. changeOnLine re-queries the list only when a new
	 * value differs from it.
	 */
	private boolean mOnLine = true;
	private SearchNickView mContext;
	private LayoutInflater mInflater;

    private LinearLayout mContentLL;
    private Toast mToast;
    /**
     * True once a search has succeeded. onBackPressed uses it to choose between going back to the
     * search bar and leaving the activity.
     */
    private boolean mSearchReslutShow = false;
    
    /** Title bar 搜索按钮 */
    private Button mSearchButton = null;
    
	private TextView mHeadTextView;
	private TextView mNoneTipTextView;

	private ProgressDialog mSearchNickProgressDialog = null;
	
	protected InputMethodManager mInputMM;
	
	/**
	 * Number of pages requested so far. It goes up before each request, goes back down when a
	 * request fails, and returns to 0 when leaving the results.
	 */
	private int mPageIndex = 0;//当前页

	private RelativeLayout mMoreResultsRL = null;
	private LinearLayout mSearchRL;
	
	/**
	 * Cleared while a footer click runs the next-page search and set again afterwards, so the
	 * footer branch only runs while it is true.
	 */
	protected boolean isFirstClick = true;
	
	/**
	 * Set by setIsMoreResults and read by setLoadMoreResultsShow to show or hide the "more"
	 * footer.
	 */
	private boolean mIsMoreResults = true;
	
	/**
	 * Stores search_nick_page_index. searchNickFinished reads the page index back through
	 * UIUtil.getSearchNickPageIndex to tell a first page from a later one.
	 */
	private SharedPreferences mRunnings;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The avatar cache has to exist before any row is bound, because bindFavoriteItem reads
        // and writes mMemoryCache.
        initMemoryCache();
        mContext = this;
        mRunnings = getSharedPreferences("PerfRunningInfo", 0);
        mInflater = getLayoutInflater();
        mOnLine = getIntent().getBooleanExtra("IsOnLine", true);
        // One toast is reused, so a new message replaces the text instead of stacking another
        // toast.
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
        mInputMM = (android.view.inputmethod.InputMethodManager) 
        		this.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        MyLog.d(TAG, "MobileFavoritesView - onCreate()!  mOnLine " + mOnLine);
        registerReceivers();
        
        showWholeView();
        
    }
    
    @Override
    public void onBackPressed() {
    	
    	// When results are showing, back returns to the search state instead of closing the
    	// activity.
    	if (mSearchReslutShow) {
    		mPageIndex = 0;
    		mContentLL.removeAllViews();
    		// This must become false before showVirturalKeyboard runs, because that method does
    		// nothing while results are shown.
    		mSearchReslutShow = !mSearchReslutShow;
    		mSearchRL.setVisibility(View.VISIBLE);
    		mSearchButton.setVisibility(View.VISIBLE);
    		mNoneTipTextView.setVisibility(View.GONE);
    		//显示键盘
        	showVirturalKeyboard();
    		mHeadTextView.setText(R.string.search_fav_from_nick);
    	} else {
    		super.onBackPressed();
    	}
    	
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        // The dialog is built on the first showDialog. searchNickFinished calls removeDialog, so
        // the next search builds a fresh one.
        switch (id) {
        case SEARCH_NICK_PROGRESS_DIALOG:
            mSearchNickProgressDialog = new ProgressDialog(mContext);
            mSearchNickProgressDialog.setMessage(mContext.getText(R.string.nick_search_progress));

            return mSearchNickProgressDialog;

        default:
            return super.onCreateDialog(id);
        }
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
        // Re-queries the adapter's cursor so rows changed while paused show up.
        notifyAdapterDataChanged();
    }

    
    @Override
    public void onPause() {       
        super.onPause();
    }
    

    /**
     * Reloads the search cursor and clears the row cache, but only while the service is running.
     */
    public void refreshFavoritesView() {
        if (!UIUtil.serviceStopped(mContext)) {
            refreshCursor(true);
        }
    }
	
    /**
     * 延时弹出软键盘
     */
    private void showVirturalKeyboard(){
    	// Runs only when the search bar is active. toggleSoftInput runs on a Timer thread 100 ms
    	// later and toggles the keyboard so it appears.
    	if (!mSearchReslutShow) {
	    	Timer timer = new Timer();   
			timer.schedule(new TimerTask() {
	
				@Override
				public void run() {
					if (mInputMM != null) {
						mInputMM.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
					
				}   
			}, 100);
    	}
    }
	
    /**
     * 显示搜索条目
     */
    private void showSearchBar(){
    	//搜索
	    mSearchRL = (LinearLayout)findViewById(R.id.ll_search_by_nick);
	    mSearchRL.setVisibility(View.VISIBLE);
	    mSearchET = (EditText)mSearchRL.findViewById(R.id.et_search);
	    
	    //为搜索栏输入框添加删除按钮功能
		closeDraw = mContext.getResources().getDrawable(
				R.drawable.close_btn);
		// The clear icon is 43 by 26 units before pixel conversion.
		closeDraw.setBounds(0, 0, UIUtil.getPixel(SEARCH_ICON_BIG_WIDTH,mContext),
				UIUtil.getPixel(SEARCH_ICON_WIDTH,mContext));
		
		mSearchET.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				// Case-only edits are ignored. Changing "Bob" to "bob" keeps "Bob" as the search
				// text.
				if (!mFilterStr.equalsIgnoreCase(arg0.toString())
						&& arg0.toString() != null) {
					MyLog.d(TAG, "after changed " + arg0.toString());
					mFilterStr = arg0.toString();
				} 
				
				//为搜索栏输入框添加删除按钮功能				
				mSearchET.setCompoundDrawables(null, null,
						arg0.length()>0 ? closeDraw:null, null);
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
		});
	    
	    
	    // The title bar's right button starts the search. hideSearchBar hides it once results
	    // appear.
	    mSearchButton = (Button) findViewById(R.id.bt_right);
	    mSearchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				searchNick();
			}
		});
    }
    
    
    /**
     * 显示整个界面
     */
	private void showWholeView() {
		// The layout must be set before showSearchBar and the lookups below, since they all use
		// findViewById on it.
		setContentView(R.layout.search_by_nick);
		
		showSearchBar();
		
		//当前列表内容，用来切换到列表页面
        mContentLL = (LinearLayout) findViewById(R.id.ll_content);
        mHeadTextView = (TextView)findViewById(R.id.tv_header);
        mNoneTipTextView = (TextView)findViewById(R.id.tv_none);
        
      //加载更多按钮
        mMoreResultsRL = (RelativeLayout) mInflater.inflate(R.layout.rl_more_record, null);
        ImageView iv = (ImageView)mMoreResultsRL.findViewById(R.id.iv_tip);
        iv.setImageResource(R.drawable.more_icon_down);
        
        //返回按钮
        ImageView backButton = (ImageView) findViewById(R.id.bt_left);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
	}
	
	/**
	 *根据昵称搜索好友
	 */
	protected void searchNick(){
		//根据昵称搜索
		if(StringUtil.isNotBlank(mFilterStr)){
			if (mInputMM != null) {
				//隐藏键盘
				mInputMM.hideSoftInputFromWindow(mSearchET.getWindowToken(), 0);
			}
            showDialog(SEARCH_NICK_PROGRESS_DIALOG);
            // Incremented before sending, so the first search asks for page 1. It is saved before
            // the broadcast so the finish handler sees the same value.
            mPageIndex++;
            recordPageIndex();
            // The broadcast carries the nickname, page size and page number. The reply is expected
            // on the actions registered in registerReceivers.
            Intent intent = new Intent("weiyouUserLogInAndOut");
            intent.putExtra("ActionType", 76);
            intent.putExtra("SearchNick", mFilterStr);
            intent.putExtra("Count", PAGE_COUNT);
            intent.putExtra("Page", mPageIndex);
            mContext.sendBroadcast(intent);
		}
	}

	private void recordPageIndex() {
		mRunnings.edit().putInt("search_nick_page_index", mPageIndex).commit();
	}
	
	/**
	 * Builds a new list in place of the content area. It closes the old adapter's cursor, attaches
	 * a new "more" footer and binds a fresh cursor from the service. The service must be running,
	 * otherwise nothing changes.
	 */
	private void setupListView() {
        MyLog.d(TAG, "setupListView()");
        if (!UIUtil.serviceStopped(mContext)) {
        	mListView = null;
        	mListView = (ListView) mInflater.inflate(R.layout.listview_favs, null);
            mContentLL.removeAllViews();
            mContentLL.addView(mListView);
            LayoutParams lp = mListView.getLayoutParams();
            lp.height = LayoutParams.FILL_PARENT;
        	closeCursor();
        	mMoreResultsRL = (RelativeLayout) mInflater.inflate(R.layout.rl_more_record, null);
            ImageView iv = (ImageView)mMoreResultsRL.findViewById(R.id.iv_tip);
            iv.setImageResource(R.drawable.more_icon_down);
            mListView.addFooterView(mMoreResultsRL);
            // The footer is already attached to the list in the content area, so the activity-wide
            // lookup finds its label.
            TextView tv = (TextView)findViewById(R.id.tv_more_record);
            tv.setText(R.string.more_nick_search);

    		Cursor cur = null;
            cur = WeiyouService.mTabCollection.getSearchNickFavsList();
    		// setIsMoreResults has to run first because setLoadMoreResultsShow reads the flag it
    		// sets.
    		setIsMoreResults(cur);
    		setLoadMoreResultsShow();

            mAdapter = new FavoritesItemAdapter(mContext, R.layout.item_favorite, cur,1);
            mListView.setAdapter(mAdapter);
            mListView.setFastScrollEnabled(true);
            mListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view,
						int position, long arg3) {
					// The footer is the last position whenever one is attached. Clicking it asks
					// for the next page instead of opening a user.
					if (position == (mListView.getCount()-1) && 
							mListView.getFooterViewsCount() > 0 &&
							isFirstClick) {
						MyLog.d(TAG, "Footer view is clicked!");
						isFirstClick = false;
						SearchMoreResults(true);
						isFirstClick = true;
	            	} else if (view.getContentDescription() != null) {
	            		
	                    // bindFavoriteItem sets each row's content description to the user's weibo
	                    // id, which is the key into mItemMap.
	                    mSelectedItem = mItemMap.
	                        get(view.getContentDescription().toString());
	                    openUserInfoView();
	                }
				}
			});
            mListView.setOnCreateContextMenuListener(this);
            mListView.setCacheColorHint(0);
            mListView.setSaveEnabled(false);
            // Records the pressed user for the context menu. Returning false leaves the long press
            // unconsumed, so the context menu registered above still opens.
            mListView.setOnItemLongClickListener(new OnItemLongClickListener(){

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (view.getContentDescription() != null) {
	            		
	                    mSelectedItem = mItemMap.
	                        get(view.getContentDescription().toString());
	                }
					return false;
				}
            	
            });
        }
	}
	
	private boolean isMoreReults() {
		return mIsMoreResults;
	}
	
	/**
	 * A null cursor leaves both the flag and the empty tip unchanged. On page 2, 20 rows keep the
	 * footer and 17 rows hide it. 0 rows also show the "none" tip.
	 */
	private void setIsMoreResults(Cursor cur) {
		if (cur != null) {
			MyLog.d(TAG, "curCount : " + cur.getCount() + " pageIndex : " + 
					mPageIndex + " pageCount : " + PAGE_COUNT);
			//无结果
			mNoneTipTextView.setVisibility(cur.getCount()==0?View.VISIBLE:View.GONE);
			
			//如果返回的数据个数等于当前页，则还有更多结果
			if (cur.getCount() == (mPageIndex * PAGE_COUNT)) mIsMoreResults = true;
			else mIsMoreResults = false;
		}
	}
	   
	/**
	 * 点击加载更多搜索结果
	 */
    private void SearchMoreResults(boolean isMore) {
    	searchNick();
    }
    
	    
    /**
     * The receiver is created once and listens for search refresh, search finish and avatar change
     * actions until onDestroy unregisters it.
     */
    private void registerReceivers() {       
        if (mRefreshRec == null) {
            mRefreshRec = ReceiverFactory.create(81);
        }

        IntentFilter intentFilter = 
            new IntentFilter("weiyouActionSearchNickRefresh");

        intentFilter.addAction("weiyouActionSearchNickFinish");
        intentFilter.addAction("weiyouChangeAvatar");
        registerReceiver(mRefreshRec, intentFilter);
    }
    
    
    @Override
    public void onDestroy() {
        MyLog.d(TAG, "FavoritesView - OnDestroy()!");
        closeCursor();
        unregisterReceivers();
        super.onDestroy();
    }

    /**
     * Closes the adapter's cursor if it is still open and drops the adapter. setupListView calls
     * this before binding a new cursor.
     */
    private void closeCursor() {
        if ((mAdapter != null) &&
            (mAdapter.getCursor() != null)) {
            if (!mAdapter.getCursor().isClosed()) {
                mAdapter.getCursor().close();
            }
            mAdapter = null;
        }
    }

    private void unregisterReceivers() {
        if (mRefreshRec != null) {
            unregisterReceiver(mRefreshRec);
            mRefreshRec = null;
        }

    }
    
    /**
     * A missing RespCode reads as 0 and is handled the same as success.
     */
    public void searchNickFinished(Intent intent) {
    	MyLog.d(TAG, "searchNickFinished");
    	int code = intent.getIntExtra("RespCode", 0);
    	
    	if (mSearchNickProgressDialog != null 
    			&& mSearchNickProgressDialog.isShowing()) {
    		// The header changes to the result title only when the progress dialog was still
    		// showing.
    		removeDialog(SEARCH_NICK_PROGRESS_DIALOG);
    		mHeadTextView.setText(R.string.favorites_view_search_result);
    	}
    	
    	if (code == 0) {

    		mSearchReslutShow = true;
    		// Page 1 swaps the search bar for a new list. Later pages keep the list and reload its
    		// cursor, which includes the newly fetched rows.
    		if (UIUtil.getSearchNickPageIndex(mContext) == 1) {
    			hideSearchBar();
    			setupListView();
    		} else {
    			refreshFavoritesView();
			}
    			
    	} else {
    		// Undoes the increment from searchNick, so a retry asks for the same page. A failed
    		// page 2 goes back to 1, and the next tap requests 2 again.
    		mPageIndex--;
    		recordPageIndex();
    		showToast(R.string.nick_search_failed);
    	}
    }
    
    private void hideSearchBar() {
    	if (mSearchRL != null) {
			mSearchRL.setVisibility(View.GONE);
		}
		if (mSearchButton != null) {
			mSearchButton.setVisibility(View.GONE);
		}
    }
    
    
    /**
     * Needs mSelectedItem to be set. The user's own weibo id opens MyInfoView; any other id opens
     * UserInfoView with that id and UserType 3.
     */
    private void openUserInfoView()
    {
    	String weiboid = (String)mSelectedItem.get("UserWeiboId");
    	
    	if (weiboid.equals(XmsConn.getWeiboId(mContext))) { //本人资料
    		Intent intent = new Intent(mContext, MyInfoView.class);
    		mContext.startActivity(intent);
    	} else {
	        Intent intent = new Intent(mContext, UserInfoView.class);
	        intent.putExtra("UserWeiboId", weiboid);
	        intent.putExtra("UserType", 3);
	        mContext.startActivity(intent);
    	}
    }
    
        
    /**
     * Re-queries only when the service's table collection and an adapter both exist.
     */
    private void notifyAdapterDataChanged() {
        if (WeiyouService.mTabCollection != null) {
            MyLog.d(TAG, "Notify Adapter Data Changed!");
            
            if (mAdapter != null) {
            	mAdapter.getCursor().requery();
            }
        }
    }

    // May not find the item (return null)
    private View getItemView(String name) {
        boolean isVisible = false;
        
        HashMap<String, Object> item = mItemMap.get(name);
        View view = null;
        if (item == null) {
            MyLog.w(TAG, "Cannot find related item!");
        } else {
            view = (View)item.get("View");
            
            if (view == null) {
                MyLog.w(TAG, "Cannot find responding view");
            } else {
                isVisible = name.equals(view.getContentDescription().toString());
                if (!isVisible) {
                    view = null;
                    MyLog.w(TAG, "Cannot find responding view, or view is invisible");
                }
            }
        }
        
        return view;
    }
    

    /* ---------------------- Action receivers begin ------------------------ */    
    public void changeAvatar(Intent intent) {

        String weiboid = intent.getStringExtra("UserWeiboId");
        String avatarfile = intent.getStringExtra("UserAvatarId");

		HashMap<String, Object> item = mItemMap.get(weiboid);
        if (item != null) {
			int gender = (Integer)item.get("UserGender");
			Bitmap avatarSoftRef = BitmapUtil.getAvatarBitmap(avatarfile, 
										mContext, gender);
			//更新图像缓存
			mMemoryCache.put(weiboid, avatarSoftRef);
			item.put("UserAvatarId", avatarfile);
        }
        MyLog.d(TAG, "weiboid " + weiboid + " change avatar " + avatarfile);

        View view = getItemView(weiboid);        
        if (view != null) {
            ImageView imageIcon = (ImageView) view.findViewById(R.id.image_icon);
            imageIcon.setImageBitmap(BitmapUtil.getAvatarBitmap(avatarfile, mContext));
        }

    }
    
    /**
     * A change in online state triggers a re-query so rows can redraw.
     */
    public void changeOnLine(Intent intent) {

        boolean isOnLine = intent.getBooleanExtra("IsOnLine", true);
        if (isOnLine != mOnLine) {
            mOnLine = isOnLine;
            notifyAdapterDataChanged(); // User on line info changed, so notify
        }
    }
    
    
    /**
     * isClear drops the cached rows so the next binds read the new cursor's columns. The adapter
     * gets the new cursor only if one exists.
     */
    public void refreshCursor(boolean isClear) {
        if (!UIUtil.serviceStopped(mContext)) {
	        if (isClear) { mItemMap.clear(); }
	        Cursor cur = WeiyouService.mTabCollection.getSearchNickFavsList();
			setIsMoreResults(cur);
			setLoadMoreResultsShow();
	        if (mAdapter != null) {
	            mAdapter.changeCursor(cur);
	        }
        }
    }
    
    /**
     * Shows the footer content when setIsMoreResults last judged that more results exist, and
     * hides it otherwise.
     */
    private void setLoadMoreResultsShow() {
    	RelativeLayout rlMoreRecordContent = (RelativeLayout)mMoreResultsRL.findViewById(R.id.rl_more_record);
		rlMoreRecordContent.setVisibility(isMoreReults()?View.VISIBLE:View.GONE);
	}
    
    /* ---------------------- Action receivers end ------------------------ */

	public void bindFavoriteItem(View rl, Context context, Cursor cur) {
		String name = null;
        String nick = null;
        int gender = 0;
        Long lid  = null;
        String weiboid = null;
        String number = StringUtil.parseNull(cur.getString(cur.getColumnIndex("phoneno")));
        int favflag = 0;
        int verifiedtype = 0;
        int isWeiyou = 0;
        String avatarfile = null; 

        lid = StringUtil.parseNull(cur.getLong(
        		cur.getColumnIndex("accountid")));
        weiboid = cur.getString(
        		cur.getColumnIndex("weiboid"));
        HashMap<String, Object> item = mItemMap.get(weiboid);

        // Use item as flag to store the view information
        if (item == null) {
        	//昵称 -> 微号 -> 号码
        	name = TableCollection.getContactName(	
        			cur.getString(cur.getColumnIndex("nick")),
        			cur.getString(cur.getColumnIndex("name")), 
        			cur.getString(cur.getColumnIndex("phoneno")));
        	
            nick = StringUtil.parseNull(
            		cur.getString(cur.getColumnIndex("nick")));
            gender = cur.getInt(
            		cur.getColumnIndex("gender"));
            favflag = cur.getInt(
            		cur.getColumnIndex("flag"));
            verifiedtype = cur.getInt(
            		cur.getColumnIndex("verifiedtype"));
            isWeiyou = cur.getInt(
            		cur.getColumnIndex("isweibo"));
            avatarfile = StringUtil.parseNull(
            		cur.getString(cur.getColumnIndex("avatarlocalfile")));

            item = new HashMap<String, Object>();
            
            item.put("ContactFullName", name);
            item.put("FavoritesNumber", number);
            item.put("UserNick", nick);
            item.put("FavoritesId", lid);
            item.put("UserWeiboId", weiboid);
            item.put("UserGender", gender);
            item.put("UserVerifiedType", verifiedtype);
            item.put("FavoritesFlag", favflag);
            item.put("isWeiyouUser", isWeiyou);
            item.put("UserAvatarId", avatarfile);

            mItemMap.put(weiboid, item); // Use item as a signal

        } else {
            lid = (Long) item.get("FavoritesId");
            name = (String) item.get("ContactFullName");
            gender = (Integer) item.get("UserGender");
            StringUtil.parseNull(cur.getString(5) );
            weiboid = (String) item.get("UserWeiboId");
            favflag = (Integer) item.get("FavoritesFlag");
            verifiedtype = (Integer) item.get("UserVerifiedType");
            isWeiyou = (Integer) item.get("isWeiyouUser");
            avatarfile = (String) item.get("UserAvatarId");
        }

        MyLog.d(TAG, "Bind View lid : " + lid + " name " + name + " avatarfile " + avatarfile);
        // Storing the view lets getItemView and changeAvatar reach the row later.
        item.put("View", rl);
        rl.setContentDescription(weiboid);

        ImageView image_icon = (ImageView) rl.findViewById(R.id.image_icon);
        Bitmap avatarSoftRef = mMemoryCache.get(weiboid);
        //设置本地头像, 图像缓存不能回收且未被回收
    	if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
    		avatarSoftRef = BitmapUtil.getAvatarBitmap(
        			avatarfile, mContext, gender);
    		//更新图像缓存
    		mMemoryCache.put(weiboid, avatarSoftRef);
        }
    	image_icon.setImageBitmap(avatarSoftRef);
        //设置好友id, 用于头像点击
        image_icon.setContentDescription(weiboid);
        image_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	            mSelectedItem = mItemMap.get(v.getContentDescription().toString());
	            openUserInfoView();
			}
		});
       
        // Bit 0x20 marks that a download was requested. Setting it in the cached entry limits the
        // background avatar request to one per user while the entry lives.
        if (!UIUtil.isAvatarBitmapExists(avatarfile)
                && (favflag & 0x20) != 0x20 ) {
            MyLog.d(TAG, "avatarfile "
                + avatarfile + " " + UIUtil.isAvatarBitmapExists(avatarfile));
            item.put("FavoritesFlag", favflag | 0x20);           
            UIUtil.notifyBackgroundDownloadAvatar(
                    mContext, weiboid, "50", 3);
        }

        ImageView vicon = (ImageView)rl.
    		findViewById(R.id.image_v_icon);
        UIUtil.setVipIcon(verifiedtype, vicon);        
        
        TextView tv_name = (TextView)rl.findViewById(R.id.tv_name);
        tv_name.setText(name);
        
        ImageView iv_weiyou_icon = (ImageView)rl.findViewById(R.id.iv_weiyou_icon);
        // The icon is hidden when isweibo is 1 and shown for any other value.
        if(isWeiyou == 1)
        {
        	iv_weiyou_icon.setVisibility(View.GONE);
        }else
        {
        	iv_weiyou_icon.setVisibility(View.VISIBLE);
        }
        
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning false turns off the system search for this screen.
		return false;
	}
	
	/**
	 * Uses the shared toast, so a quick second message replaces the first.
	 */
	public void showToast(int res) {
		mToast.setText(res);
		mToast.show();
	}
	
	public void showToast(String str) {
		mToast.setText(str);
		mToast.show();
	}
}
