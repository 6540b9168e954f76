/*
 * Lists the user's blacklisted accounts from a cursor that
 * WeiyouService.mTabCollection.getWeiboBlackList() returns, rebuilding the list on every onResume.
 * The inner adapter binds each row and caches one HashMap per weiboid in mItemMap, tagging the row
 * view with that weiboid as its content description. Clicks and long-clicks use that tag to set
 * mSelectedItem, which the context menu, removeFromBlackList and openUserInfoView then read.
 * Removal sends a broadcast and shows a progress dialog; addblackafterserver later closes it and,
 * on result 0, rebuilds the list.
 */
package com.weibo.messenger.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

import java.util.HashMap;

public class WeiboBlacklistsView extends AbstractView {
	private static final String TAG = "WeiboBlacklistsView";

	/**
	 * Holds this activity itself, set in onCreate, and serves as the Context for dialogs, intents,
	 * toasts and the adapter.
	 */
	private WeiboBlacklistsView mContext = null;

	private LayoutInflater mInflater;

	private BlackListAdapter mAdapter;

	private ListView mListView;
	
	/**
	 * 屏蔽名单数据项的映射表
	 */
	private HashMap<String, HashMap<String, Object>> mItemMap = new HashMap<String, HashMap<String, Object>>();
	/**
	 * Item of the row last clicked or long-clicked, or null before any; removeFromBlackList and
	 * openUserInfoView read it directly, so a row or avatar click must set it first.
	 */
	private HashMap<String, Object> mSelectedItem = null;

	/**
	 * Dialog id passed to showDialog and removeDialog for the removal progress dialog.
	 */
	private static final int REMOVE_BLACKLIST = 0;
	private ProgressDialog mRemoveBlackProgreeDialog = null;

	/**
	 * Created and registered in onCreate and unregistered in onDestroy, so it lives exactly as
	 * long as the activity.
	 */
	private ActionReceiver mRefreshReceiver = null;

	/**
	 * One Toast is reused so a new message replaces the text of the one on screen instead of
	 * queuing another.
	 */
	private Toast mToast = null;

	private TextView mNoneTipTextView;
	private LinearLayout mContentLL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// bindView reads mMemoryCache, so the cache is set up here, before onResume first builds
		// the list.
		initMemoryCache();
		mContext = this;

		MyLog.d(TAG, "WeiboBlackListView create");
		mInflater = getLayoutInflater();

		registerReceivers();

		showBlacklistsView();
	}

	private void registerReceivers() {
		if (mRefreshReceiver == null) {
			// Created only when absent, so a repeated call keeps the same receiver instead of
			// making a second one.
			mRefreshReceiver = ReceiverFactory.create(112);
		}

		IntentFilter filter = new IntentFilter(
				"weiyouActionSearchResultsShow");
		filter.addAction("weiyouChangeAvatar");
		filter.addAction("weiyouActionAddBlackList");
		filter.addAction("weiyouActionOnLine");

		registerReceiver(mRefreshReceiver, filter);
	}

	private void unregisterReceivers() {
		if (mRefreshReceiver != null) {
			// Nulling the field makes a second call a no-op instead of unregistering twice.
			mContext.unregisterReceiver(mRefreshReceiver);
			mRefreshReceiver = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt on every resume, so returning from UserInfoView shows current
		// blacklist data.
		setUpListView();
	}

	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		MyLog.d(TAG, "onDestroy()!");

		unregisterReceivers();

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case REMOVE_BLACKLIST:
			// The framework calls this once per id until removeDialog discards the dialog;
			// addblackafterserver does that, so each removal gets a new dialog.
			mRemoveBlackProgreeDialog = new ProgressDialog(mContext);
			mRemoveBlackProgreeDialog.setMessage(mContext
					.getText(R.string.remove_black));
			dialog = mRemoveBlackProgreeDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The long-click listener returns false so this menu follows it, and it has set
		// mSelectedItem by then; with no item, no menu is built.
		if (mSelectedItem == null) {
			MyLog.d(TAG, "null!");
			return;
		}

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.blacklist_context_menu, menu);

		// 设置上下文菜单的标题
		menu.setHeaderTitle((String) mSelectedItem.get("ContactFullName"));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean done = true;
		switch (item.getItemId()) {
		case R.id.item_remove_blacklist:
			removeFromBlackList();
			break;

		case R.id.item_info:
			openUserInfoView();
			break;

		default:
			done = super.onContextItemSelected(item);
			break;
		}

		return done;
	}

	/**
	 * 从屏蔽名单中删除用户
	 */
	private void removeFromBlackList() {
		MyLog.d(TAG, "remove from BlackList");
		// The action and extras are read by a receiver elsewhere; this method only sends them and
		// shows the progress dialog.
		String weiboid = (String) mSelectedItem.get("UserWeiboId");
		Intent myIntent = new Intent("weiyouUserLogInAndOut");
		myIntent.putExtra("ActionType", 78);
		myIntent.putExtra("UserWeiboId", weiboid);
		myIntent.putExtra("is_black", true);
		myIntent.putExtra("add_blocklist", 0);
		// addblackafterserver acts only while this dialog is showing, so it goes up before the
		// broadcast is sent.
		showDialog(REMOVE_BLACKLIST);
		mContext.sendBroadcast(myIntent);

	}

	/**
	 * 显示屏蔽名单视图
	 */
	private void showBlacklistsView() {
		setContentView(R.layout.list_black);

		mNoneTipTextView = (TextView) findViewById(R.id.tv_none);
		mContentLL = (LinearLayout) findViewById(R.id.ll_content);

		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WeiboBlacklistsView.this.onBackPressed();
			}
		});
	}

	/** 设置屏蔽名单列表的适配器和事件 */
	private void setUpListView() {

		// A new ListView replaces the old one each time, so listeners and adapter are attached
		// fresh on every call.
		mContentLL.removeAllViews();
		mListView = (ListView) mInflater.inflate(R.layout.listview_favs, null);
		mContentLL.addView(mListView);

		// An empty cursor shows the tv_none tip; any rows hide it.
		Cursor cursor = WeiyouService.mTabCollection.getWeiboBlackList();
		if (cursor.getCount() == 0) {
			mNoneTipTextView.setVisibility(View.VISIBLE);
		} else {
			mNoneTipTextView.setVisibility(View.GONE);
		}

		// The old adapter's cursor is closed before it is replaced, since nothing else holds it;
		// the new cursor stays open for the new adapter.
		if (mAdapter != null && mAdapter.getCursor() != null
				&& mAdapter.getCursor().isClosed() == false) {
			mAdapter.getCursor().close();
		}
		mAdapter = new BlackListAdapter(mContext, R.layout.item_blacklist,
				cursor);

		mListView.setAdapter(mAdapter);
		// 为列表视图设置快捷菜单
		mListView.setOnCreateContextMenuListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
				// bindView sets the content description to the row's weiboid, which is the key
				// into mItemMap.
				if (view.getContentDescription() != null) {
					mSelectedItem = mItemMap.get(view.getContentDescription()
							.toString());
					openUserInfoView();
				}
			}
		});

		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						if (view.getContentDescription() != null) {
							mSelectedItem = mItemMap.get(view
									.getContentDescription().toString());
						}

						// Returning false leaves the long press unconsumed, so the context menu
						// registered above still opens.
						return false;
					}
				});

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 查看用户资料
	 */
	private void openUserInfoView() {
		String weiboid = (String) mSelectedItem.get("UserWeiboId");
		Intent intent = new Intent(mContext, UserInfoView.class);
	
		// When weiFavsTable has a row for the weiboid, its stored weiboid is sent; otherwise the
		// item's "SmsAddress" value is used.
		Cursor cur = WeiyouService.mTabCollection.weiFavsTable.query(null,
				"weiboid=?",
				new String[] { weiboid }, null);
		intent.putExtra("UserType", 1);
		intent.putExtra("is_black", 1);
		if (cur.moveToFirst()) {
			intent.putExtra("UserWeiboId", cur.getString(cur.getColumnIndex("weiboid")));
	
			int flag = cur.getInt(cur.getColumnIndex("flag"));
	
			// When the row's flag has bit 0x40 set, a background avatar download of size "180" is
			// also requested.
			if ((flag & 0x40) == 0x40) {
				UIUtil.notifyBackgroundDownloadAvatar(mContext, weiboid,
						"180");
			}
		} else {
			intent.putExtra("UserWeiboId", (String) mSelectedItem
					.get("SmsAddress"));
		}
		// The cursor is closed before the activity starts, since only the first row was needed.
		cur.close();
		mContext.startActivity(intent);
	}

	/**
	 * 服务器返回屏蔽名单操作结果后的处理
	 */
	public void addblackafterserver(int resultcode) {
		// A reply is handled only while the removal dialog is showing; resultcode 0 shows the
		// success toast and rebuilds the list, any other value shows the failure toast.
		if (mRemoveBlackProgreeDialog != null
				&& mRemoveBlackProgreeDialog.isShowing()) {
			removeDialog(REMOVE_BLACKLIST);
			if (resultcode == 0) {
				showToast(R.string.removesuccess);
				refreshView();
			} else {
				showToast(R.string.addblackflase);
			}
		}
	}

	/**
	 * 刷新视图
	 */
	private void refreshView() {
		setUpListView();
	}

	private void showToast(int res) {
		if (mToast == null) {
			// Made with empty text once; setText below fills in each message.
			mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
		}
		mToast.setText(res);
		mToast.show();
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false stops the search key from opening a search on this screen.
		return false;
	}

	/**
	 * Binds blacklist rows by fixed cursor column positions, keeping a per-weiboid item map that
	 * the click handlers and context menu read.
	 */
	class BlackListAdapter extends ResourceCursorAdapter {

		public BlackListAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cur) {
			String number = StringUtil.parseNull(cur.getString(2));
			Long lid = StringUtil
					.parseNull(Long.valueOf(cur.getLong(0)));
			
			String weiboid = cur
					.getString(8);
			
			// The first bind for a weiboid builds its item from the cursor; later binds reuse it
			// and refresh only status (column 3), nick (column 5), avatar file and view.
			HashMap<String, Object> item = mItemMap.get(weiboid);
	
			String avatarfile = StringUtil.parseNull(cur
					.getString(7));
			int verified = cur
					.getInt(13);
			int verifiedtype = cur
					.getInt(14);
	
			String name = TableCollection.getContactName(cur.getString(5),
					cur.getString(1), cur.getString(2));
			int status = 0;
			String status_text = null;
			String signature = null;
			int gender = 1;
			int favflag = 0;
	
			if (item == null) {
				status = cur
						.getInt(3);
				status_text = StringUtil.parseNull
						(cur.getString(4));
	
				String nick = StringUtil.parseNull(cur
						.getString(5));
	
				signature = StringUtil.parseNull(cur.getString(6));
				weiboid = cur
						.getString(8);
				gender = cur
						.getInt(9);
				String address = StringUtil.parseNull(cur
						.getString(10));
				String intro = StringUtil.parseNull(cur
						.getString(11));
				int friend = StringUtil.parseNull(Integer.valueOf(cur
						.getInt(12)));
	
				favflag = cur.getInt(15);
	
				boolean isfriend = false;
				boolean isweiyou = false;
				boolean isblack = false;
	
				// Columns 19 and 20 map to true when 0, while column 21 maps to true when 1.
				if (cur.getInt(19) == 0) {
					isfriend = true;
				} else {
					isfriend = false;
				}
	
				if (cur.getInt(20) == 0) {
					isweiyou = true;
				} else {
					isweiyou = false;
				}
	
				if (cur.getInt(21) == 1) {
					isblack = true;
				} else {
					isblack = false;
				}
	
				item = new HashMap<String, Object>();
				item.put("ContactFullName", name);
				item.put("FavoritesNumber", number);
				item.put("UserStatus", status);
				item.put("UserStatusText", status_text);
				item.put("UserNick", nick);
				item.put("UserSignature", signature);
				item.put("FavoritesId", lid);
				item.put("UserWeiboId", weiboid);
				item.put("UserGender", gender);
				item.put("UserCity", address);
				item.put("UserNote", intro);
				item.put("UserRelation", friend);
				item.put("FavoritesFlag", favflag);
				item.put("ThreadCategory", 0);
				item.put("user_is_friend", isfriend);
				item.put("user_is_weiyou", isweiyou);
				item.put("user_is_black", isblack);
	
				mItemMap.put(weiboid, item);
	
			} else {
				// Values come from the cached item here, so changes in those cursor columns after
				// the first bind are not shown until mItemMap is rebuilt with the activity.
				lid = (Long) item.get("FavoritesId");
				name = (String) item.get("ContactFullName");
				status = cur.getInt(3);
				item.put("UserStatus", status);
				status_text = (String) item.get("UserStatusText");
	
				String nick = StringUtil.parseNull(cur.getString(5));
				item.put("UserNick", nick);
	
				signature = (String) item.get("UserSignature");
				weiboid = (String) item.get("UserWeiboId");
				gender = (Integer) item.get("UserGender");
				favflag = (Integer) item.get("FavoritesFlag");
				boolean isfriend = (Boolean) item.get("user_is_friend");
				boolean isweiyou = (Boolean) item.get("user_is_weiyou");
				boolean isblack = (Boolean) item.get("user_is_black");
			}
	
			item.put("UserAvatarId", avatarfile);
			// Stores the row view so code holding the item can reach the view that shows it.
			item.put("View", view);
	
			/** 设置 contentDescription 以方便监听器取得对应的数据项 */
			view.setContentDescription(weiboid);
	
			/** 设置用户头像 **/
			ImageView image_icon = (ImageView) view
					.findViewById(R.id.image_icon);
	
			// Bitmaps are cached by weiboid; a miss or a recycled bitmap reloads from the avatar
			// file, using gender for the fallback image.
			Bitmap avatarSoftRef = mMemoryCache.get(weiboid);
	
			if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
				avatarSoftRef = BitmapUtil.getAvatarBitmap(avatarfile, mContext, gender);
	
				mMemoryCache.put(weiboid, avatarSoftRef);
			}
	
			image_icon.setImageBitmap(avatarSoftRef);
	
			image_icon.setContentDescription(weiboid);
			// The avatar click handler does the same lookup as a row click, so tapping the image
			// also opens the profile.
			image_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSelectedItem = mItemMap
							.get(v.getContentDescription().toString());
					openUserInfoView();
				}
			});
			
			// Example: favflag 0 with no local file stores 0x20 and requests a download; the next
			// bind reads 0x20 from the cached item, so (0x20 & 0x20) == 0x20 skips it.
			if (UIUtil.isAvatarBitmapExists(avatarfile) == false && (favflag & 0x20) != 0x20) {
				MyLog.d(TAG, "avatarfile " + avatarfile + " "
						+ UIUtil.isAvatarBitmapExists(avatarfile));
				// 标记头像已请求下载，避免重复请求
				item.put("FavoritesFlag", favflag | 0x20);
				UIUtil.notifyBackgroundDownloadAvatar(mContext, weiboid,
						"50");
			}
	
			ImageView vicon = (ImageView) view.findViewById(R.id.image_v_icon);	
			UIUtil.setNoneVipIcon(verified, verifiedtype, vicon);

			TextView tv_statusText = (TextView) view
					.findViewById(R.id.tv_statustext);
	
		
			// Status text is set only when status is 1 and the text is not blank.
			if (status == 1 && StringUtil.isNotBlank(status_text)) {
				tv_statusText.setVisibility(View.INVISIBLE);
				tv_statusText.setText(status_text);
			} else {
				tv_statusText.setVisibility(View.INVISIBLE);
			}
	
			TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
			tv_name.setText(name);
	
			TextView tv_signature = (TextView) view
					.findViewById(R.id.tv_signature);
	
			// A null signature becomes empty text, so a recycled row view does not keep the
			// previous user's signature.
			if (signature == null) {
				signature = "";
			}
			tv_signature.setText(signature);
	
			ImageView imageGoto = (ImageView) view.findViewById(R.id.image_goto);
			imageGoto.setVisibility(View.VISIBLE);
		}

	}

}
