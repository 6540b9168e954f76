/*
 * Shows the members of a group chat as horizontally paged grids of avatars and nicknames, with a
 * row of dots marking the current page; with no group id it only shows the ids passed in. onCreate
 * reads the ids, group id and online flag from the intent, broadcasts action 126 for the group,
 * reads owner, topic and membership from WeiyouService's tables, and moves the owner to the front.
 * Each onResume rebuilds the whole layout through showMemberListView. The first build broadcasts a
 * member-list request (action 105); parseRefreshMucMembersResult rebuilds from the local database
 * when status 0 comes back. mMemberIdList, mMemberMap and mMemoryCache are shared by data loading,
 * the per-page adapters and changeAvatar.
 */
package com.weibo.messenger.view;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.component.DynamicHorizontalScrollLayout;

import java.util.HashMap;
import java.util.List;

/**
 * Avatar bitmaps live in mMemoryCache, which initMemoryCache sets up in onCreate and which is
 * keyed by weibo id.
 */
public class ChatMembersIntroduce extends AbstractView {
	private static final String TAG = "ChatMembersIntroduce";

	/**
	 * Holds the activity itself, used wherever a Context is needed, so it must be set before
	 * registerReceivers runs.
	 */
	private ChatMembersIntroduce mContext = null;
	/**
	 * Pixel sizes are recomputed on every showMemberListView, before any grid is built.
	 */
	private int AVATAR_HEIGHT;
	private int AVATAR_WIDTH;
	private int GRID_SUB_HEIGHT;
	private int GRID_BOTTOM_MARGIN;

	private RelativeLayout mLoadingView;
	/**
	 * Member ids in display order, with the owner at index 0 when known; every grid and page
	 * position indexes into this array.
	 */
	private String[] mMemberIdList = null;
	private List<String> mGridViewPageIdlist = null;

	/**
	 * One entry per member, keyed by weibo id, with keys UserWeiboId, UserNick, UserAvatarPath,
	 * UserGender and UserRemark, plus AvatarPosition once getView has drawn it.
	 */
	private HashMap<String, HashMap<String, Object>> mMemberMap = new HashMap<String, HashMap<String, Object>>();
	private String mThreadTopic = "";
	private ActionReceiver mReceiver = null;
	/**
	 * One GridView and one adapter per page, at matching indexes.
	 */
	private GridView[] mGridAvatar = null;
	private String mMucID = null;
	private Boolean mOnline = false;
	private ImageAdapter[] mAdapter = null;
	/**
	 * Twelve per page with four columns gives three rows per page.
	 */
	private int mPageSize = 12; // 每页12个成员
	private SharedPreferences mPrefs;
	private LinearLayout mLittlePointRelativeLayout;
	private ImageView mLittlePointImageView;
	private String mMucOwnerId = null;
	private boolean mIsMein = false;
	private RelativeLayout mHorizontalScrollLayoutLinerLayout;
	private DynamicHorizontalScrollLayout mGridViewScrollLayout;
	/**
	 * Stays true until the first showMemberListView, so only that first build sends the network
	 * request.
	 */
	private boolean mFirshTime = true;
	/**
	 * 没有圈子ID时为单人模式，不请求圈子成员列表
	 */
	private boolean mSingleMode;
	private SharedPreferences mUserInfo;
	private int mPageCount;
	/**
	 * Member entry last tapped in a grid, read by openUserInfoView.
	 */
	private HashMap<String, Object> mSelectedItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initMemoryCache();
		mContext = this;
		registerReceivers();
		mPrefs = getSharedPreferences("PerfStatus", MODE_PRIVATE);
		mUserInfo = getSharedPreferences("PerfUserInfo", MODE_PRIVATE);

		mMemberIdList = getIntent().getStringArrayExtra("UserWeiboId");
		mMucID = getIntent().getStringExtra("MucId");
		// Defaults to true when the caller omits the extra.
		mOnline = getIntent().getBooleanExtra("IsOnLine", true);
		if(StringUtil.isNotBlank(mMucID))
		{
			Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 126);
			intent.putExtra("MucId", mMucID);
			mContext.sendBroadcast(intent);
			
			mMucOwnerId = WeiyouService.mTabCollection.weiMultiChatsTable.getOwnerId(mMucID);
			mThreadTopic = WeiyouService.mTabCollection.getMultiChatSubjectInDB(mMucID);
			mIsMein = WeiyouService.mTabCollection.weiMultiChatsTable.isMeIn(mMucID);
			moveOwner2First();
		}
		// A blank group id means single mode: no member request and no reload from the database.
		if(StringUtil.isBlank(mMucID)){
			mSingleMode = true;
		}
	}

	/**
	 * If the current user is in the group, their own id is appended to the end. The owner is then
	 * swapped with index 0, so the rest keep their places except the old first member. Example:
	 * [a, b, owner, c] becomes [owner, b, a, c].
	 */
	private void moveOwner2First()
	{
		MyLog.d(TAG, "moveOwner2First");
		if(mIsMein)
		{
			String[] mMembersTemp = new String[mMemberIdList.length+1];
			for(int i=0;i<mMemberIdList.length;i++)
			{
				mMembersTemp[i] = mMemberIdList[i];
			}
			mMembersTemp[mMemberIdList.length] = XmsConn.getWeiboId(mContext);
			mMemberIdList = mMembersTemp;
		}
		// Without an owner id the list stays in its current order.
		if(null != mMemberIdList && null != mMucOwnerId)
		{
			for(int i=0;i<mMemberIdList.length;i++)
			{
				if(mMucOwnerId.equals(mMemberIdList[i]))
				{
					if(i!=0){
						String temp = mMemberIdList[0];
						mMemberIdList[0] = mMemberIdList[i];
						mMemberIdList[i] = temp;
					}
					return;
				}
			}
		}
		else{
			return;
		}
	}
	private void registerReceivers() {

		if (mReceiver == null) {
			// The receiver is created once and reused if registration runs again.
			mReceiver = ReceiverFactory.create(121);
		}
		IntentFilter filter = new IntentFilter("weiyouActionGetMucMembersList");
		filter.addAction("weiyouChangeAvatar");
		filter.addAction("weiyouActionUnusedchatFinishSingle");
		mContext.registerReceiver(mReceiver, filter);
	}

	private void unregisterReceivers() {
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			// Cleared so that a second call does nothing.
			mReceiver = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The layout is rebuilt on every resume; only the first pass asks the server for members.
		showMemberListView(mFirshTime);
		MyLog.d(TAG, "onResume");
		UIUtil.serviceStopped(mContext);
	}

	@Override
	public void onDestroy() {
		MyLog.d(TAG, "ChatMemberList - onDestroy()!");
		unregisterReceivers();
		super.onDestroy();
	}

	/**
	 * Hides the loading view whatever the result. On status 0 it rereads owner, topic and
	 * membership and rebuilds with false, so the ids come from the local database. Any other
	 * status leaves the current grid as it is.
	 */
	public void parseRefreshMucMembersResult(int statuscode) {
		if (mLoadingView != null && mLoadingView.getVisibility() == View.VISIBLE) {
			mLoadingView.setVisibility(View.GONE);
		}
		if (statuscode == 0) {

			mMucOwnerId =  WeiyouService.mTabCollection.weiMultiChatsTable.getOwnerId(mMucID);
			mThreadTopic = WeiyouService.mTabCollection.getMultiChatSubjectInDB(mMucID);
			mIsMein = WeiyouService.mTabCollection.weiMultiChatsTable.isMeIn(mMucID);
			showMemberListView(false);
		}
	}

	/**
	 * Stores the new avatar path. If the member has been drawn, it finds the view by page and
	 * in-page index, shows the scaled bitmap and replaces the cache entry, so later getView calls
	 * use the new picture.
	 */
	public void changeAvatar(Intent intent) {
		String wbid = intent.getStringExtra("UserWeiboId");
		String avatarpath = intent.getStringExtra("UserAvatarId");
		HashMap<String, Object> item = mMemberMap.get(wbid);
		if (item != null) {
			item.put("UserAvatarPath", avatarpath);

			if (item.get("AvatarPosition") != null) {
				int position = (Integer) item.get("AvatarPosition");
				View v = mGridAvatar[getPageIndexByPostion(position)].getChildAt(getGridIndexByPostion(position));
				if (v != null) {
					ImageView iv = (ImageView) v.findViewById(R.id.image_item);
					Bitmap bt = BitmapUtil.getAvatarBitmap(avatarpath, mContext);
					iv.setImageBitmap(BitmapUtil.scaleImageToFixSize(bt, AVATAR_WIDTH, AVATAR_HEIGHT));
					mMemoryCache.remove(wbid);
					mMemoryCache.put(wbid, bt);
				}
			}
		}
	}

	/**
	 * In-page index. Example: position 14 with 12 per page gives page 1 and index 14 - 12 = 2.
	 */
	private int getGridIndexByPostion(int position) {
		return position - getPageIndexByPostion(position) * mPageSize;
	}

	/**
	 * Integer division: positions 0 to 11 are page 0, 12 to 23 are page 1.
	 */
	private int getPageIndexByPostion(int position) {
		return position / mPageSize;
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false turns off the search key for this screen.
		return false;
	}

	private void setPixelSize() {
		AVATAR_HEIGHT = UIUtil.getPixel(
				mContext.getResources().getDimensionPixelSize(R.dimen.chat_member_avatar_height), mContext);
		AVATAR_WIDTH = UIUtil
				.getPixel(mContext.getResources().getDimensionPixelSize(R.dimen.chat_member_avatar_width), mContext);
		GRID_SUB_HEIGHT = UIUtil.getPixel(
				mContext.getResources().getDimensionPixelSize(R.dimen.chat_member_grid_sub_height), mContext);
		GRID_BOTTOM_MARGIN = UIUtil.getPixel(
				mContext.getResources().getDimensionPixelSize(R.dimen.chat_member_grid_bottom_margin), mContext);

		MyLog.d(TAG, AVATAR_HEIGHT + "   " + AVATAR_WIDTH + "   " + GRID_SUB_HEIGHT);

	}

	/**
	 * setContentView replaces the whole view tree on each call, so all views are looked up again
	 * and the grids are rebuilt. acquireMembersData must run after mLoadingView is found, because
	 * getMucMembersList shows it. It must also run before setGridViewInScrollLayout, which sizes
	 * the pages from the id count.
	 */
	public void showMemberListView(boolean isFirstShow) {
		setPixelSize();
		setContentView(R.layout.main_chat_members_introduce);
		mLoadingView = (RelativeLayout) findViewById(R.id.loading);
		mLittlePointRelativeLayout = (LinearLayout) findViewById(R.id.ll_littlepoint);
		mHorizontalScrollLayoutLinerLayout  = (RelativeLayout) findViewById(R.id.ll_horizontalScrollLayout);
		mGridViewScrollLayout = (DynamicHorizontalScrollLayout)findViewById(R.id.gridviewscrollview);
		// Enabled here and turned off again in setGridViewInScrollLayout when there is only one
		// page.
		mGridViewScrollLayout.setOutBoundary(true);
		if(mMemberIdList.length>0){
			mSingleMode = StringUtil.isBlank(mMucID);
		}
		acquireMembersData(isFirstShow);
		setGridViewInScrollLayout();
		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button sendButton = (Button) findViewById(R.id.btn_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A member goes straight into the group chat box. Otherwise the group id is saved
				// as OpenGroupId and the main tab frame is brought up with the activities above it
				// cleared.
				if(mIsMein)
				{
					Intent intent = new Intent(mContext.getApplicationContext(), MultiChatsBox.class);
					intent.putExtra("name", mThreadTopic);
					intent.putExtra("phoneno", mMucID);
					intent.putExtra("IsOnLine", mOnline);
					startActivity(intent);
					finish();
				}
				else{
					mPrefs.edit().putString("OpenGroupId", mMucID).commit();
					Intent intent  = new Intent(mContext, TabMainFrame.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}
		});
		
		mFirshTime = false;
	}

	/**
	 * Page count is the id count divided by 12, rounded up. Example: 25 ids give 25/12 = 2 plus 1
	 * for the remainder, so 3 pages.
	 */
	private void setGridViewInScrollLayout() {

		int idCount = mMemberIdList.length;
		if (mMemberIdList.length != 0) {
			mPageCount = (mMemberIdList.length / mPageSize) + ((mMemberIdList.length % mPageSize == 0) ? 0 : 1);
			if(mPageCount == 1){
				mGridViewScrollLayout.setOutBoundary(false);
			}
			MyLog.d(TAG, "mPageCount" + mPageCount);
			mGridAvatar = new GridView[mPageCount];
			mAdapter = new ImageAdapter[mPageCount];
			
			for(int curPage = 0; curPage < mPageCount; curPage++){
				mGridAvatar[curPage] = new GridView(mContext);
				mGridAvatar[curPage].setNumColumns(4);
				mGridAvatar[curPage].setPadding(10, 10, 10, 10);
				mGridAvatar[curPage].setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				mGridAvatar[curPage].setVerticalSpacing(8);
				mGridAvatar[curPage].setSelector(new ColorDrawable(0));
				mGridAvatar[curPage].setClickable(true);
				int gridHeight;

				// Height comes from the total id count, not from this page. Fewer than 5 ids need
				// one row and fewer than 9 need two; otherwise three rows (12/4). Example: 7 ids
				// give 2 * GRID_SUB_HEIGHT + GRID_BOTTOM_MARGIN.
				if (idCount < 5) {
					gridHeight = GRID_SUB_HEIGHT + GRID_BOTTOM_MARGIN;
				} else if (idCount < 9) {
					gridHeight = GRID_SUB_HEIGHT * 2 + GRID_BOTTOM_MARGIN;
				} else {
					gridHeight = (mPageSize / 4) * GRID_SUB_HEIGHT + GRID_BOTTOM_MARGIN;
				}
				MyLog.d(TAG, "gridHeight " + gridHeight + " gv_avater " + mGridAvatar[curPage]);
				// Both containers get the same height on each pass, so the last value set stands.
				mHorizontalScrollLayoutLinerLayout.getLayoutParams().height = gridHeight;
				mGridViewScrollLayout.getLayoutParams().height = gridHeight;

				mAdapter[curPage] = new ImageAdapter(mContext, mMemberIdList, curPage);
				mGridAvatar[curPage].setAdapter(mAdapter[curPage]);
				mGridAvatar[curPage].setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						MyLog.d(TAG, "onItemClick position " + position);
						// The grid reports an in-page position; adding the current screen times 12
						// turns it into an index into mMemberIdList.
						position += mGridViewScrollLayout.mCurrentScreen*mPageSize;
						mSelectedItem = mMemberMap.get(mMemberIdList[position]);
						if(null != mSelectedItem){
							openUserInfoView();
						}
					}
				});
				mGridViewScrollLayout.addView(mGridAvatar[curPage]);
				// Redraws the dots on each pass, which leaves the first dot marked once the loop
				// ends.
				if (mPageCount > 1) {
					setCurrentPage(0);
				}
			}
			mGridViewScrollLayout.setPageListener(new com.weibo.messenger.view.component.DynamicHorizontalScrollLayout.PageListener() {
				
				@Override
				public void page(int index) {
					setCurrentPage(index);
				}
			});
		} else {
			// With no ids the grid area collapses to zero height. A page count of 1 keeps
			// setCurrentPage from drawing dots.
			mPageCount = 1;
			mHorizontalScrollLayoutLinerLayout.getLayoutParams().height = 0;
		}
	}

	/**
	 * The current user's own id opens MyInfoView; any other id opens UserInfoView for that id.
	 */
	protected void openUserInfoView() {
		final String weiboid = (String)mSelectedItem.get("UserWeiboId");
		if(XmsConn.getWeiboId(mContext).equals(weiboid))
    	{
        	Intent intent = new Intent(mContext, MyInfoView.class);
 			mContext.startActivity(intent);
    	}
    	else{ 
    		Intent intent = new Intent(mContext, UserInfoView.class);
			intent.putExtra("UserWeiboId", weiboid);
			mContext.startActivity(intent);
    	} 
	}

	/**
	 * Rebuilds the dot row from scratch. Each dot's id is its page index, so only the dot whose id
	 * equals index gets the highlighted background.
	 */
	protected void setCurrentPage(int index) {
		if(mPageCount == 1){
			return;
		}
		mLittlePointRelativeLayout.removeAllViews();
		for (int i = 0; i < mPageCount; i++) {
			mLittlePointImageView = new ImageView(mContext);
			mLittlePointImageView.setBackgroundResource(R.drawable.bg_img_item);
			mLittlePointImageView.setId(i);
			if (mLittlePointImageView.getId() == index) {
				mLittlePointImageView.setBackgroundResource(R.drawable.bg_img_item_true);
			}
			mLittlePointRelativeLayout.addView(mLittlePointImageView);
		}

	}

	/**
	 * In group mode the first show requests members from the server and draws the ids from the
	 * intent. Later shows reload ids from the database, which needs mMucID to parse as a long,
	 * reorder them and clear the map. Each id then gets or refreshes its entry.
	 */
	private void acquireMembersData(boolean isFirstTimeShow) {
		if(isFirstTimeShow && !mSingleMode){
			getMucMembersList();
		}
		if(!isFirstTimeShow && !mSingleMode){
			mMemberIdList = WeiyouService.mTabCollection.getMultiChatMemberIDs(Long.parseLong(mMucID));
			moveOwner2First();
			mMemberMap.clear();
		}
		for (int i = 0; i < mMemberIdList.length; i++) {
			// The current user's entry comes from the PerfUserInfo preferences, with gender 2 and
			// an empty remark by default. continue skips the database lookup for them.
			if (mMemberIdList[i].equals(XmsConn.getWeiboId(mContext))) {
				HashMap<String, Object> item = mMemberMap.get(XmsConn.getWeiboId(mContext));
				if (item == null) {
					HashMap<String, Object> newitem = new HashMap<String, Object>();
					newitem.put("UserWeiboId", XmsConn.getWeiboId(mContext));
					newitem.put("UserNick", mUserInfo.getString("UserNick", ""));
					newitem.put("UserAvatarPath", mUserInfo.getString("UserAvatarPath", ""));
					newitem.put("UserGender", mUserInfo.getInt("UserGender", 2));
					newitem.put("UserRemark", "");
					mMemberMap.put(XmsConn.getWeiboId(mContext), newitem);
				} else {
					item.put("UserWeiboId", XmsConn.getWeiboId(mContext));
					item.put("UserNick", mUserInfo.getString("UserNick", ""));
					item.put("UserAvatarPath", mUserInfo.getString("UserAvatarPath", ""));
					item.put("UserGender", mUserInfo.getInt("UserGender", 2));
					item.put("UserRemark", "");
				}
				continue;
			}
			Cursor c = WeiyouService.mTabCollection.getNameAndAvatar(mMemberIdList[i]);
			// Columns 0 to 4 are id, name, avatar file, gender and remark. The shown nick is the
			// remark when it is non-empty, otherwise the name.
			if (c.moveToFirst()) {
				String weiboid = c.getString(0);
				String name = c.getString(1);
				String avatarfile = c.getString(2);
				int gender = c.getInt(3);
				String remark = c.getString(4);

				HashMap<String, Object> item = mMemberMap.get(mMemberIdList[i]);
				if (item == null) {
					HashMap<String, Object> newitem = new HashMap<String, Object>();
					newitem.put("UserWeiboId", weiboid);
					newitem.put("UserNick", TextUtils.isEmpty(remark) ? StringUtil.parseNull(name) : remark);
					newitem.put("UserAvatarPath", StringUtil.parseNull(avatarfile));
					newitem.put("UserGender", gender);
					newitem.put("UserRemark", remark);
					mMemberMap.put(weiboid, newitem);
				} else {
					item.put("UserWeiboId", weiboid);
					item.put("UserNick", TextUtils.isEmpty(remark) ? StringUtil.parseNull(name) : remark);
					item.put("UserAvatarPath", StringUtil.parseNull(avatarfile));
					item.put("UserGender", gender);
					item.put("UserRemark", remark);
				}
			} else {
				// With no database row, a placeholder with an empty nick and gender 2 is added,
				// but only if no entry exists yet.
				HashMap<String, Object> item = mMemberMap.get(mMemberIdList[i]);
				if (item == null) {
					HashMap<String, Object> newitem = new HashMap<String, Object>();
					newitem.put("UserWeiboId", mMemberIdList[i]);
					newitem.put("UserNick", "");
					newitem.put("UserGender", 2);
					mMemberMap.put(mMemberIdList[i], newitem);
				}
			}
			// Closed after both the found and the not-found branch.
			c.close();

		}
	}

	/**
	 * Shows the loading view and broadcasts action 105 with the group id;
	 * parseRefreshMucMembersResult hides the view again.
	 */
	public void getMucMembersList() {
		MyLog.d(TAG, "getMucMembersList mucid: " + mMucID);
		mLoadingView.setVisibility(View.VISIBLE);
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 105);
		intent.putExtra("MucId", mMucID);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Reads mMemberIdList and mMemberMap from the activity, so it always sees the current arrays;
	 * curPage shifts its positions to list indexes.
	 */
	class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private int curPage;

		public ImageAdapter(Context c, String[] ids, int curPage) {
			mContext = c;
			this.curPage = curPage;
		}

		/**
		 * Example with 25 ids: page 2 has start 24 and stop 36, and 25 lies strictly between them,
		 * so the count is 1. Earlier pages return 12.
		 */
		public int getCount() {
			int start = curPage*mPageSize;
			int stop = start + mPageSize;
			int listSize = mMemberIdList.length;
			if(listSize > start && listSize < stop){
				listSize = listSize - start;
			}else{
				listSize = mPageSize;
			}
			return listSize;
		}

		public Object getItem(int position) {
			return mMemberIdList[position];
		}

		public long getItemId(int position) {
			return position;
		}

		//为每个条目加载头像及昵称
		public View getView(int position, View convertView, ViewGroup parent) {
			// Turns the in-page position into an index into the full id list.
			position +=  curPage*mPageSize;
			// A new view is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(mContext).inflate(R.layout.avatar_nickname, null);
			ImageView iv = (ImageView) view.findViewById(R.id.image_item);
			TextView tv = (TextView) view.findViewById(R.id.nick_item);
			ImageView ivMask = (ImageView) view.findViewById(R.id.image_item_mask);
			ivMask.setImageResource(R.drawable.custom_chatmembers_mask);
			MyLog.d(TAG, "position " + position + " mMemberIdList.length " + mMemberIdList.length);
			HashMap<String, Object> item = mMemberMap.get(mMemberIdList[position]);
			if (item == null) {
				MyLog.d(TAG, "cannot find item " + mMemberIdList[position]);
				return view;
			}
			// Records where the member is drawn so changeAvatar can find the view later.
			item.put("AvatarPosition", position);
			String weiboid = (String) item.get("UserWeiboId");
			String avatarfile = StringUtil.parseNull((String) item.get("UserAvatarPath"));
			int gender = (Integer) item.get("UserGender");
			// An empty avatar path asks for a background download of the avatar at size "180".
			if (avatarfile.length() == 0) {
				UIUtil.notifyBackgroundDownloadAvatar(mContext, mMemberIdList[position], "180");
			}
			if (!StringUtil.isBlank(weiboid) ) {
				// Loads and caches the bitmap when none is cached or the cached one has been
				// recycled.
				if ((mMemoryCache.get(weiboid) == null || mMemoryCache.get(weiboid).isRecycled())
						&& StringUtil.isNotBlank(weiboid)) {
					Bitmap bt = BitmapUtil.getAvatarBitmap(avatarfile, mContext, gender);
					mMemoryCache.put(weiboid, bt);
				}
				Bitmap avatar_bt = mMemoryCache.get(weiboid);
				
				iv.setImageBitmap(BitmapUtil.scaleImageToFixSize(avatar_bt, AVATAR_WIDTH, AVATAR_HEIGHT));
				tv.setText((String) item.get("UserNick"));
			}
			return view;
		}
	}
	
	

}
