/*
 * Lists wish threads from the service's wishes cursor, binding rows through WishThreadAdapter. The
 * adapter caches each thread's fields in mItemMap, keyed by the id as a string, and its composed
 * avatar in mAvatarMap. Each row view's content description holds that id, and the click,
 * long-click and avatar listeners use it to look up mItemMap. A long press sets mSelectedItem for
 * the context menu, whose remove action broadcasts a request to the service. onResume clears both
 * caches and swaps in a fresh cursor while the service runs. A receiver for the thread refresh and
 * remove actions lives from onCreate to onDestroy, and onDestroy also closes the adapter's cursor.
 */
package com.weibo.messenger.view.wish;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.DateUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.AbstractView;
import com.weibo.messenger.view.OldFavoritesView;
import com.weibo.messenger.view.UserInfoView;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class WishThreadView extends AbstractView {
	
	private static final String TAG = "WishThreadView";
	
	private WishThreadView mContext = null;
	
	/**
	 * Keyed by thread id as a decimal string, matching row content descriptions; filled lazily in
	 * bindView and emptied by refreshCursor(true).
	 */
	private HashMap<String, HashMap<String, Object>> mItemMap = new HashMap<String, HashMap<String, Object>>();
	
	/**
	 * Soft references let the garbage collector drop composed avatars under memory pressure;
	 * bindView rebuilds any entry whose referent is gone.
	 */
	private HashMap<Long, SoftReference<Drawable>> mAvatarMap = new HashMap<Long, SoftReference<Drawable>>();
	private ActionReceiver mReceiver = null;
	
	private Toast mToast = null;
	
	private ImageView mBackButton = null;
	private Button mSettingButton = null;
	private RelativeLayout mGroupWishRL = null;
	
	private ListView mListView = null;
	
	private WishThreadAdapter mAdapter = null;
	
	/**
	 * Reference time for DateUtil.getDisplaytime, reset in onCreate and on each refresh so
	 * relative dates stay current.
	 */
	private long mCurrentTime = 0;
	
	/**
	 * Screen width in pixels, used to fit each row's body text.
	 */
	private float mDisplayWidth = 0;
	
	/**
	 * Set by a long press or an avatar tap; while null, onCreateContextMenu builds no menu.
	 */
	private HashMap<String, Object> mSelectedItem;
	
	private TextView mNoneTextView = null;
	
	private static final int MAX_GROUP_LIMIT = 9999;
	
	/**
	 * swallow key code 227
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(event.getKeyCode() == 227){
			return true; 
		}
		return super.onKeyUp(keyCode, event);
	}

	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		MyLog.d(TAG, "WishThreadView - onCreate()!");

		mContext = this;

        // Receivers
        registerReceivers();
        
        mCurrentTime = System.currentTimeMillis();
        mDisplayWidth = mContext.getWindowManager().getDefaultDisplay().getWidth();
        
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
        
		// If the service is stopped, setupListView returns without a layout and leaves mAdapter
		// null, so refreshCursor later skips all cursor work.
		setupListView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		UIUtil.serviceStopped(mContext);
		// Runs on every return to the foreground, including right after onCreate, so on first
		// start the cursor from setupListView is replaced at once.
		refreshListView();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * refresh ListView with a new cursor.
	 */
	public void refreshListView() {
		mCurrentTime = System.currentTimeMillis();
		
		refreshCursor(true);
	}
	
	private void refreshCursor(boolean clean) {
		
		// Works only while the service runs; otherwise the current cursor and caches stay
		// untouched.
		if (!UIUtil.serviceStopped(mContext)) {
	
			if (clean) {
				// clear old cursor items.
				mItemMap.clear();
				// Clearing forces bindView to re-query names, member lists and avatars; otherwise
				// cached entries keep showing the first-bound values.
				mAvatarMap.clear();
			}
			
			if (mAdapter != null) {
				Cursor cur = WeiyouService.mTabCollection.getWishesList();
				// CursorAdapter.changeCursor closes the previous cursor, so only the newest one
				// stays open.
				mAdapter.changeCursor(cur);
				
				mNoneTextView.setVisibility(cur.getCount() == 0 ? View.VISIBLE
						: View.INVISIBLE);
				// Height drops to 0 when rows exist, because INVISIBLE alone would still reserve
				// the empty notice's space.
				mNoneTextView.getLayoutParams().height = cur.getCount() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT
						: 0;
			}
		}
	}
	
	/*                     Context menu code for wish thread list                    */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		// Reached when the long-pressed view had no content description.
		if (mSelectedItem == null) {
			MyLog.d(TAG, "mSelectedItem is null!");
			return;
		}
		MyLog.d(TAG, "mSelectedItem in menu" + mSelectedItem.toString());
			
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wish_threads_context_menu, menu);
		menu.setHeaderTitle((String)mSelectedItem.get("ContactFullName"));
		// Adds the info entry only when the selected item carries a FavoritesId.
		if (mSelectedItem.get("FavoritesId") != null) {
			menu.add(0, R.id.item_info, 0, R.string.menu_info);
		}
	}
	
	@Override
	public void onContextMenuClosed(Menu menu){
		super.onContextMenuClosed(menu);
	}
	
	public boolean onContextItemSelected(MenuItem item) {
	    
		switch (item.getItemId()) {
	    case R.id.item_remove_thread:
	  		directCloseCurrentThread();
	    break;
	    case R.id.item_info:
	    break;
	    default:
	    	// Unhandled ids go to the base class; handled ones return true to mark the selection
	    	// consumed.
	    	return super.onContextItemSelected(item);
		}
		return true;
	}
	
	private void directCloseCurrentThread() {
		
		MyLog.d(TAG, "close WishThread");
		
		// SmsId holds the thread id as a Long, so toString yields the same key used in mItemMap.
		String number = mSelectedItem.get("SmsId").toString();
    	
		Intent intent = new Intent("weiyouUserLogInAndOut");
		// ActionType 62 with the id as par1 asks the service to remove the thread; the local map
		// entry is dropped at once, but the cursor is not refreshed here.
		intent.putExtra("ActionType", 62);
		intent.putExtra("par1", number);
		mContext.sendBroadcast(intent);
		mItemMap.remove(number);
		mSelectedItem = null;
	}

	private void setupListView() {
		// A stopped service leaves the activity without content or adapter.
		if (UIUtil.serviceStopped(mContext)) {
			MyLog.d(TAG, "Service is stopped, finish!");
			return;
		}

		setContentView(R.layout.main_wish_thread);
		mBackButton = (ImageView) findViewById(R.id.bt_left);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		mNoneTextView = (TextView)findViewById(R.id.tv_none);
		
		mSettingButton = (Button) findViewById(R.id.bt_right);
		mSettingButton.setVisibility(View.GONE);

		mGroupWishRL = (RelativeLayout) findViewById(R.id.rl_send_wish);
		mGroupWishRL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectFavorites();
			}
		});

		mListView = (ListView) findViewById(R.id.lv_message);

		Cursor cur = WeiyouService.mTabCollection.getWishesList();
		// This first cursor is later closed by changeCursor or onDestroy.
		mAdapter = new WishThreadAdapter(mContext, R.layout.item_wish, cur);
		
		WeiyouService.mTabCollection.weiWishesTable.setWishesFakeRead();
		mListView.setAdapter(mAdapter);
		mListView.setDividerHeight(0);

		mListView.setOnCreateContextMenuListener(this);
		mListView.setCacheColorHint(0);
		mListView.setSaveEnabled(false);
		
		mListView.setOnCreateContextMenuListener(this);
		// use click listener to set current selected item in listview and get its context data
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// set current selected item in listview 
				// use view description Description
				if (view.getContentDescription() != null) {
					mSelectedItem = mItemMap.get(view.getContentDescription()
							.toString());
					MyLog.d(TAG, "mSelectedItem "+ mSelectedItem.toString());
					MyLog.d(TAG, "item description "+ view.getContentDescription().toString());
				} 
				
				// Returning false leaves the long press unconsumed, so the registered context-menu
				// listener still runs.
				return false; // return false to show context menu
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// open single thread
				if (view.getContentDescription() != null) {
					String content = view.getContentDescription().toString();
					// Looks up the map by the description bindView set, so recycled views open the
					// thread they currently show.
					openSingleWish(mItemMap.get(content));
				}
			}
		});
	}
	
	private void openSingleWish(HashMap<String, Object> item) {
		
		Intent intent = new Intent(mContext.getApplicationContext(), WishReceiveView.class);
		// Each cast must match the type bindView stored: Long for id and background, Integer for
		// protocol, type and read, String for body and subject, String[] for members.
		intent.putExtra("SmsId", (Long)item.get("SmsId"));
		intent.putExtra("SmsProtocol", (Integer)item.get("SmsProtocol"));
		intent.putExtra("SmsBody", (String)item.get("SmsBody"));
		intent.putExtra("SmsSubject", (String)item.get("SmsSubject"));
		intent.putExtra("SmsType", (Integer)item.get("SmsType"));
		intent.putExtra("SmsAddress", (String[])item.get("SmsAddress"));
		intent.putExtra("SmsRead", (Integer)item.get("SmsRead"));
		intent.putExtra("Background", (Long)item.get("Background"));
		startActivity(intent);
	}
	
	protected void wishGroupSetting() {
		Intent intent = new Intent(mContext, WishSettingView.class);
		// Request code 0; the outcome is handled in onActivityResult.
		mContext.startActivityForResult(intent, 0);
	}
	
	private void selectFavorites() {
		Intent intent = new Intent(mContext, OldFavoritesView.class);
		intent.putExtra("Title", mContext.getText(R.string.select_fav));
		intent.putExtra("WishGroupLimit", MAX_GROUP_LIMIT);
		intent.putExtra("ModeDirectOpen", true);
		intent.putExtra("WishGroupSelect", true);
		mContext.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 10 acts: it becomes this activity's result and the activity finishes, so an
		// uninstall from settings also closes this list.
		switch (resultCode) {
		case 10:
			setResult(resultCode);
			finish();
			break;
		default:
			break;
	}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy() {
		MyLog.d(TAG, "ChatMemberList - onDestroy()!");
		
		// close cursor cache
		if (mAdapter != null && mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
			mAdapter.getCursor().close();
		}
		
		unregisterReceivers();
		
		super.onDestroy();
	}
	
	private void registerReceivers() {
		
		// Service to UI actions
        if (mReceiver == null) {
        	mReceiver = ReceiverFactory.create(60);
		}
        // More complete actions for threads.
        IntentFilter intentFilter = new IntentFilter("weiyouActionWishThreadRefresh");
        // Registers one receiver for three actions: thread refresh, threads show, and
        // remove-finished.
        intentFilter.addAction("weiyouThreadsShow");
        intentFilter.addAction("weiyouActionRemoveWishThreadFinish");
        
        mContext.registerReceiver(mReceiver, intentFilter);

	}

	private void unregisterReceivers() {
		// remove Service listener
        if (mReceiver != null) {
        	mContext.unregisterReceiver(mReceiver);
        	mReceiver = null;
		}

	}
	
	/**
	 * toast
	 */
	public void showToast(int textId) {
		mToast.setText(textId);
		mToast.show();
	}
	
	protected void openUserInfoView(String weiboid) {
		Intent intent = new Intent(mContext, UserInfoView.class);
		intent.putExtra("UserWeiboId", weiboid);
		mContext.startActivity(intent);
	}
	
	public class WishThreadAdapter extends ResourceCursorAdapter {

		public WishThreadAdapter(Context context, int layout, Cursor c) {			
			super(context, layout, c);
		}

		/**
		 * Reads the row, then builds or reuses the cached item map, sets text, date, name and
		 * avatar, and picks the type and unread markers.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cur) {		
			// get database info
			long id = cur.getLong(cur.getColumnIndex("_id"));
			int protocol = cur.getInt(cur.getColumnIndex("protocol"));
			int type = cur.getInt(cur.getColumnIndex("type"));
			int read = cur.getInt(cur.getColumnIndex("read"));
			long bgid = cur.getLong(cur.getColumnIndex("background"));
			
			// On a cache hit the name and member-list queries are skipped, so body, date and name
			// come from the first binding until a clean refresh.
			HashMap<String, Object> item = mItemMap.get(Long.toString(id));
			long date;
			String body;
			String name;
			if (item == null) {
				// date & body & name
				date = cur.getLong(cur.getColumnIndex("date"));
				body = cur.getString(cur.getColumnIndex("body"));
				name = WeiyouService.mTabCollection.getWishName(id);
				String subject = cur.getString(cur.getColumnIndex("subject"));
				
				// build map
				item = new HashMap<String, Object>();
				item.put("SmsBody", body);
				item.put("SmsDate", date);
				item.put("UserNick", name);
				
				item.put("SmsType", type);
				item.put("SmsProtocol", protocol);
				item.put("SmsSubject", subject);
				item.put("SmsAddress", WeiyouService.mTabCollection.getWishMemberList(id));
				item.put("SmsId", id);
				item.put("SmsRead", read);
				item.put("Background", bgid);
				
				// put into cursor items map
				mItemMap.put(Long.toString(id), item);
			}
			else {
				body = (String)item.get("SmsBody");
				date = (Long)item.get("SmsDate");
				name = (String)item.get("UserNick");
			}
			
			// set itemid in reuse view
			view.setContentDescription(Long.toString(id));
			
			// set body
			TextView msgTV = (TextView) view.findViewById(R.id.tv_summary);
			Editable msg;
			// Text protocols render the body at 15.0F within the screen width minus a fixed
			// margin; other protocols show only the protocol's name string.
			if(Sms.isAbsoluteTextProtocol(protocol)) {
				msg = StringUtil.translateToEditableWithMaxWidth(body, mContext,
								15.0F, 
								mDisplayWidth - UIUtil.getPixel(UIUtil.REST_LENGTH_DP, mContext), msgTV);
			} else {
				msg = Editable.Factory.getInstance()
						.newEditable(mContext.getString(
								Sms.getProtocolName(protocol)));
			}
			msgTV.setText(msg);
			
			// set date
			TextView dateTV = (TextView) view.findViewById(R.id.tv_date);
			dateTV.setText(DateUtil.getDisplaytime(date,
					mCurrentTime, context));
			
			// set name
			TextView nameTV = (TextView) view.findViewById(R.id.tv_name);
			nameTV.setText(name);
			
			// set avatar image
			
			SoftReference<Drawable> avatarSoftRef = mAvatarMap.get(id);
			
			// A missing entry or a cleared soft reference both trigger composing an 80.0F icon
			// from the members' avatar files.
			if (avatarSoftRef == null || avatarSoftRef.get() == null) {
				
				Drawable avatarDrawable = BitmapUtil
						.composeWishChatIcon(WeiyouService.mTabCollection
								.getWishesMembersAvatarFileList(id), mContext,
								80.0F);
				
				SoftReference<Drawable> newAvatarSoftRef = new SoftReference<Drawable>(avatarDrawable);
				mAvatarMap.put(id, newAvatarSoftRef);
				
			}
			
			ImageView iconIV = (ImageView) view.findViewById(R.id.image_icon);
			iconIV.setImageDrawable(mAvatarMap.get(id).get());
			
			iconIV.setContentDescription(Long.toString(id)); 
			iconIV.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The id comes from the icon's content description set just above, not from
					// the row cursor, which has moved on by the time of the click.
					String number = v.getContentDescription().toString();
					mSelectedItem = mItemMap.get(number);
					MyLog.d(TAG, "select iconIV: "+number
							+" mSelectedItem "+ mSelectedItem.toString());
					String[] idArr = WeiyouService.mTabCollection.getWishMemberList(Long.parseLong(number));
					// A single member opens that user's info; two or more open the member list
					// with WishReceive set.
					if(idArr.length == 1)
						openUserInfoView(idArr[0]);
					else{
						Intent intent = new Intent(mContext.getApplicationContext(), WishMembersView.class);
						intent.putExtra("UserWeiboId", idArr);
						intent.putExtra("WishReceive", true);
						mContext.startActivity(intent);
					}
				}
			});
			
			TextView tv_type = (TextView) view.findViewById(R.id.tv_type);
			TextView tv_unread = (TextView) view.findViewById(R.id.tv_unread);
			MyLog.d(TAG, "lid "+id+" read "+read+" body "+body);
			// For type 1 the type label is hidden at zero width and the unread marker shows when
			// read is not 1 (read 0 shows it); any other type shows "[me]" and never the unread
			// marker.
			if(type == 1){
				tv_type.setText("");
				tv_type.setVisibility(View.INVISIBLE);
				tv_type.getLayoutParams().width = 0;
				if(read != 1){
					tv_unread.setVisibility(View.VISIBLE);
				}
				else{
					tv_unread.setVisibility(View.INVISIBLE);
				}
			}
			else{
				tv_type.setVisibility(View.VISIBLE);
				tv_type.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				tv_type.setText("["+ mContext.getString(R.string.me) +"]");
				tv_unread.setVisibility(View.INVISIBLE);
			}
		}	
	}
	
    /**
     * Returning false keeps the search UI from opening.
     */
    public boolean onSearchRequested() {
        // Disable search key
        return false;
    }
	
}
