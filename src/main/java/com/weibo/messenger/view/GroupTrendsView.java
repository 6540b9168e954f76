/*
 * Shows the list of group notification rows and the action buttons for each row, reading rows
 * through a cursor adapter over WeiyouService.mTabCollection.getMultiNotify(). bindView copies
 * each row's columns into mItemMap under the row's _ID and tags the row view and its icons with
 * that id as content description, so click handlers can find the row again. Row buttons start
 * requests by broadcasting "weiyouUserLogInAndOut" intents with an ActionType code, and show a
 * progress dialog while they wait. The public handlers then take result intents carrying
 * "RespCode", update the table state, clear mItemMap and swap in a fresh cursor. They rely on
 * selectedLid or mSelectedGroupId having been set by the button click that started the request.
 */
package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.DateUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.component.MyMaxLengthTextWatcher;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mMemoryCache and initMemoryCache are not declared in this class and come from AbstractView; rows
 * cache user avatars under the user id and group avatars under the row id string.
 */
public class GroupTrendsView extends AbstractView
{
	private static final String TAG = "ChatGroupTrendsView";
	/**
	 * Set to this activity in onCreate, and used both as the Context and as the activity whose
	 * dialogs, toasts and finish() are driven.
	 */
	private GroupTrendsView mContext;
	private GroupTrendsAdapter mAdapter;
	
	private ListView mListView;
	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog builds the matching dialog the
	 * first time each id is shown.
	 */
	protected static final int SHUTDOWN_SERVICE_DIALOG = 1;
	protected static final int CLEAR_RECORD_DIALOG = 2;
	protected static final int ING_LOGOUT_DIALOG = 3;
	protected static final int CLEAR_THREAD_DIALOG = 4;
	protected static final int APPLY_VERIFY_DIALOG = 5;
	protected static final int APPLY_GROUP = 6;
	protected static final int APPROVED_DIALOG = 7;	
	protected static final int INVITE_RESPONSE_DIALOG = 8;
	protected static final int WEIBO_EDIT_DIALOG = 9;
	protected static final int ING_SHARE_MULTI_CHATS = 10;
	
	private MenuItem item1;
	private MenuItem item2;	
	/**
	 * Kept so changeOnLine can tell whether the logout progress dialog is on screen before it
	 * finishes the activity.
	 */
	private ProgressDialog mResetingDialog = null;
	
	/**
	 * Comes from the "IsOnLine" extra, defaulting to true, and is updated by changeOnLine.
	 */
	private Boolean mOnLine;
	private AlertDialog.Builder builder;
	/**
	 * Maps a row _ID to that row's column values plus "View" and "UserAvatarPath". It is filled
	 * lazily in bindView, and the finish handlers clear it so the next bind reads the columns
	 * again.
	 */
	private HashMap<Long, HashMap<String, Object>> mItemMap = new HashMap<Long, HashMap<String, Object>>();
	/**
	 * Set from a view's content description by click and long-click handlers; the context menu
	 * title and CloseCurrentThread read it.
	 */
	private HashMap<String, Object> mSelectedItem = null;
	private AlertDialog weiboEditDialog = null;
	private EditText applyET = null;

	/**
	 * Set by a share button click and read by onPrepareDialog to fill the share text template.
	 */
	private String subject;
	private String adsurl;	
	
	private ActionReceiver mRefreshRec;
	private SharedPreferences mRunnings = null;
	private EditText postWeiboEditText;
	private CheckBox postWeiboCheckBox;
	private LinearLayout postWeiboLL;
	private SharedPreferences mUserInfo;
	
	private String mSubject;
	private String mPostWeibo;
	private ProgressDialog mInviteResponseDialog;
	private ProgressDialog mApprovedGroupDialog;
	private ProgressDialog mShareMultiChatProgressDialog;
	private ProgressDialog mApplyGroupDialog;
	/**
	 * Row id of the row whose button last started an apply, approve or invite request; the finish
	 * handlers read that row's item from mItemMap. It stays 0 until a button is pressed.
	 */
	private long selectedLid = 0;
	/**
	 * Group id string passed through Long.valueOf when an apply or share intent is sent, so it
	 * must be numeric.
	 */
	private String mSelectedGroupId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		// The memory cache must exist before any row is bound, because bindView reads and writes
		// mMemoryCache.
		initMemoryCache();
		
		mContext = this;
		
		mOnLine = getIntent().getBooleanExtra("IsOnLine", true);
		registerReceivers();
		
		// The share layout is inflated once and reused as the view of the share dialog, so its
		// length watcher (limit 280, message formatted with 140 and 280) is attached only once.
		if(postWeiboLL == null)
		{
			postWeiboLL = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.share_dialog, null);
		}
		postWeiboEditText = (EditText) postWeiboLL.findViewById(R.id.share_weibo_et);
		postWeiboEditText.addTextChangedListener(new MyMaxLengthTextWatcher(mContext, 280, String.format(mContext.getString(R.string.weibo_share_topic_length_limit), 140,
				280)));
		
		// bindView reads mUserInfo, which is assigned below; rows are bound during the list's
		// layout pass, not inside this call.
		showGroupTrendsListView();
		
		mUserInfo = this.getSharedPreferences("PerfUserInfo", MODE_PRIVATE);
		mRunnings = this.getSharedPreferences("PerfRunningInfo", MODE_PRIVATE);
	}
	
	/**
	 * Click handler for the buttons built from a row's JSON "action" array. The name argument is
	 * not kept.
	 */
	class OnActionClickListener implements View.OnClickListener
	{
		private String url;
		private int flag;
		
		public OnActionClickListener(String name, String url, int flag)
		{
			this.url = url;
			this.flag = flag;
		}

		@Override
		public void onClick(View v) {
			Intent it = null;
			// Flag 0 opens the url in the in-app WebPageView, fitted to the page. Flag 1 hands it
			// to whatever activity handles ACTION_VIEW. Any other flag does nothing.
			if(flag == 0)
			{
				it = new Intent(mContext, WebPageView.class);
				it.putExtra("target_url", url);
				it.putExtra("fit_web_in_page", true);
				startActivity(it);
			}
			else if(flag == 1)
			{
				it = new Intent(Intent.ACTION_VIEW);
				it.setData(Uri.parse(url));
				startActivity(it);				
			}
		}
	}
	
	/**
	 * Replaces the whole content view and rebuilds the adapter; clearRecord calls it too, to
	 * reload the list after deleting every row.
	 */
	public void showGroupTrendsListView()
	{
		setContentView(R.layout.list_grouptrends);   
		mListView = (ListView)findViewById(R.id.lv_content);
		ImageView leftButton = (ImageView)findViewById(R.id.bt_left);
		leftButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					finish();
				}});
		setUpListView();
	}
	
	/**
	 * Does nothing once closeCursor has cleared mAdapter. changeCursor closes the previous cursor,
	 * and read() is then called on the table, as in setUpListView and onStop.
	 */
	public void notifyDataChanged() {
		if (mAdapter != null) {
			Cursor cursor = WeiyouService.mTabCollection.getMultiNotify();
			mAdapter.changeCursor(cursor);
			WeiyouService.mTabCollection.multiNotifyTable.read();
		}
	}
	
	/**
	 * One receiver, built once by ReceiverFactory with 137, listens for every action below;
	 * onDestroy unregisters it.
	 */
	private void registerReceivers()
	{
		if (mRefreshRec == null)
			mRefreshRec = ReceiverFactory.create(137);
		
		IntentFilter intentFilter = new IntentFilter("weiyouChangeAvatar");
		intentFilter.addAction("weiyouActionGroupTrendsRefresh");
		intentFilter.addAction("weiyouActionOnLine");
		intentFilter.addAction("weiyouActionActiveExit");
		intentFilter.addAction("weiyouChangeCustomImage");
		intentFilter.addAction("weiyouActionGroupMemberApplyResponseFinish");
		intentFilter.addAction("weiyouActionGroupMemberInviteResponseFinish");
		intentFilter.addAction("weiyouActionGroupMemberApplyFinish");
		intentFilter.addAction("weiyouActionGroupShareFinish");
		intentFilter.addAction("weiyouActionNetworkFail");

		registerReceiver(mRefreshRec, intentFilter);
	}

	/**
	 * Only the four listed command numbers count, and a missing "CmdNum" gives -1, which is
	 * ignored. All four progress dialogs are removed whichever one was showing, since the intent
	 * does not say which request failed.
	 */
	public void networkFail(Intent intent)
	{
		int cmd = intent.getIntExtra("CmdNum", -1);
		if(cmd == 163 || cmd == 165 
				|| cmd == 172 || cmd == 162)
		{
			removeDialog(ING_SHARE_MULTI_CHATS);
			removeDialog(INVITE_RESPONSE_DIALOG);
			removeDialog(APPLY_GROUP);	
			removeDialog(APPROVED_DIALOG);	
			showToast(R.string.toast_net_error);
		}
	}
	
	private void unregisterReceivers()
	{
		if (mRefreshRec != null)
		{
			this.unregisterReceiver(mRefreshRec);
			mRefreshRec = null;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onStop()
	{
		WeiyouService.mTabCollection.multiNotifyTable.read();
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		MyLog.d(TAG, "FavoritesView - OnDestroy()!");
		// The cursor is closed before the receiver goes, and closeCursor nulls mAdapter, so
		// notifyDataChanged calls that still arrive after this do nothing.
		closeCursor();
		unregisterReceivers();
		super.onDestroy();
	}
	
	/**
	 * mAdapter is cleared only when it has a cursor; an adapter with a null cursor is left in
	 * place.
	 */
	private void closeCursor() 
	{
		if (mAdapter != null && mAdapter.getCursor() != null) 
		{
			if (!mAdapter.getCursor().isClosed())
				mAdapter.getCursor().close();
			mAdapter = null;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// mSelectedItem is set by the long-click listener, which returns false so this menu still
		// opens. Without a selection no items are added.
		if (mSelectedItem == null)
			MyLog.d(TAG, "null!");
		else {
			menu.add(ContextMenu.NONE, 1, ContextMenu.NONE,
					R.string.close_group_trends);
			menu.setHeaderTitle((String) mSelectedItem.get(("SmsSubject")));
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		item1 = menu.add(0, 1, Menu.NONE, R.string.clear_group_trends);
		item2 = menu.add(0, 2, Menu.NONE, R.string.item_exit);
		item1.setIcon(R.drawable.menu_clear);
		item2.setIcon(R.drawable.menu_exit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bl = true;

		// Ids 1 and 2 match the items added in onCreateOptionsMenu.
		switch (item.getItemId()) {
		case 1:
			showDialog(CLEAR_RECORD_DIALOG);
			break;
		case 2:
			showDialog(SHUTDOWN_SERVICE_DIALOG);
			break;
		default:
			bl = super.onOptionsItemSelected(item);
		}
		return bl;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean bl = true;
		switch (item.getItemId()) {
		// Id 1 is the only item onCreateContextMenu adds.
		case 1:
			CloseCurrentThread();
			break;
		case 2:
			Intent intentMul = new Intent(mContext.getApplicationContext(),
					ChatMembersIntroduce.class);
			String mucId = (String) mSelectedItem.get("GroupId");
			intentMul.putExtra("MucId", mucId);
			intentMul.putExtra("UserWeiboId", WeiyouService.mTabCollection
					.getMultiChatMemberIDs(Long.parseLong(mucId)));
			intentMul.putExtra("MucSubject", WeiyouService.mTabCollection
					.getMultiChatSubjectInDB(mucId));
			intentMul.putExtra("IsOnLine", mOnLine);
			mContext.startActivity(intentMul);
			break;
		default:
			bl = super.onContextItemSelected(item);
		}
		return bl;
	}
	
	/**
	 * Activity keeps each built dialog until removeDialog. The finish handlers remove their
	 * progress dialogs, so the next show builds a fresh one and the field is pointed at it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
		case CLEAR_RECORD_DIALOG:
			this.builder = new AlertDialog.Builder(this);
			this.builder
					.setTitle(R.string.group_trends)
					.setIcon(R.drawable.alertdialog_icon)
					.setMessage(R.string.delete_group_trends)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									clearRecord();
								}
							}).setNegativeButton(R.string.button_cancel, null);
			result = builder.create();
			break;		
	
		case ING_LOGOUT_DIALOG:
			mResetingDialog = new ProgressDialog(this.mContext);
			mResetingDialog.setMessage(mContext.getText(R.string.sta_logouting));
			mResetingDialog.setCancelable(true);
			result = this.mResetingDialog;			
			break;
		
		// On confirm, the cursor is closed before the logout broadcasts and the logout progress
		// dialog is shown. changeOnLine finishes the activity once an offline intent arrives while
		// that progress dialog is up.
		case SHUTDOWN_SERVICE_DIALOG:
			this.builder = new AlertDialog.Builder(this);
			this.builder
					.setTitle(R.string.title_exit_vliao)
					.setIcon(R.drawable.alertdialog_icon)
					.setMessage(R.string.content_exit)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									closeCursor();
									Intent intent = new Intent("weiyouUserLogInAndOut");
									intent.putExtra("ActionType", 50);
									mContext.sendBroadcast(intent);				
									mContext.sendBroadcast(new Intent("weiyouActionActiveExit"));				
									
									showDialog(ING_LOGOUT_DIALOG);
								}
							}).setNegativeButton(R.string.button_cancel, null);
			result = this.builder.create();
			break;
			
		// This dialog is built once and then reused by Activity, so the same applyET and checkbox
		// are shown again and keep their previous contents.
		case APPLY_VERIFY_DIALOG:
		{
			this.builder = new AlertDialog.Builder(this);
			View applyLL = mContext.getLayoutInflater().inflate(
					R.layout.apply_dialog, null);
			postWeiboCheckBox = (CheckBox) applyLL
					.findViewById(R.id.cb_post_weibo);
			postWeiboCheckBox.setChecked(true);
			applyET = (EditText) applyLL.findViewById(R.id.et_apply);
			applyET.addTextChangedListener(new MyMaxLengthTextWatcher(mContext,140,String.format(
					mContext.getString(R.string.max_length_limit), 140), false));
			this.builder
					.setTitle(R.string.setting_apply_verify)
					.setPositiveButton(R.string.bt_send,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// send apply to verify to owner
									String applyString = applyET.getText().toString().trim();
									// Text that is empty after trimming only shows a toast, and no
									// request is sent; the dialog still closes, as AlertDialog
									// buttons do.
									if(applyString.length() > 0)
									{
										boolean postweibo = postWeiboCheckBox.isChecked();
										Intent intent = new Intent("weiyouUserLogInAndOut");
										intent.putExtra("ActionType", 136);
										// mSelectedGroupId was set by the apply button just before
										// this dialog was shown; IsPostWeibo is sent as 1 or 0
										// from the checkbox.
										intent.putExtra("MucId", Long.valueOf(mSelectedGroupId));
										intent.putExtra("note", applyString);
										intent.putExtra("IsPostWeibo", postweibo ? 1 : 0);
										intent.putExtra("GroupType", 0);
										sendBroadcast(intent);
										showDialog(APPLY_GROUP);
									}
									else
									{
										showToast(R.string.toast_no_empty);
									}
								}
							})
					.setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).setView(applyLL);
			result = this.builder.create();
			break;
		}
		
		case APPLY_GROUP:
			mApplyGroupDialog = new ProgressDialog(this.mContext);			
			mApplyGroupDialog.setMessage(mContext.getString(R.string.applying_to_joingroup));
			result = this.mApplyGroupDialog;
			break;
		
		case APPROVED_DIALOG:
			mApprovedGroupDialog = new ProgressDialog(this.mContext);
			mApprovedGroupDialog.setMessage(mContext.getString(R.string.agreeing_to_joingroup));
			result = this.mApprovedGroupDialog;
			break;
			
		case INVITE_RESPONSE_DIALOG:
			mInviteResponseDialog = new ProgressDialog(this.mContext);
			mInviteResponseDialog.setMessage(mContext.getString(R.string.agreeing_to_joingroup));
			result = this.mInviteResponseDialog;
			break;
			
		// The text is not set here; onPrepareDialog refills postWeiboEditText each time the dialog
		// is shown.
		case WEIBO_EDIT_DIALOG:
		{
			this.builder = new AlertDialog.Builder(this);
			this.builder
					.setNegativeButton(R.string.button_cancel, null)
					.setTitle(R.string.share_to_weibo)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									String txt;
									txt = StringUtil.parseNull(postWeiboEditText
											.getText().toString());
									share2Weibo(txt);
								}
							}).setView(postWeiboLL);
			weiboEditDialog = this.builder.create();
			postWeiboEditText
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// The keyboard is asked to stay visible both when the field gains
							// focus and, below, when the dialog is built.
							if (hasFocus) {
								weiboEditDialog
										.getWindow()
										.setSoftInputMode(
												WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						}
					});
			weiboEditDialog
					.getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			result = weiboEditDialog;

			break;		
		}
		
		case ING_SHARE_MULTI_CHATS:
		{
			mShareMultiChatProgressDialog = new ProgressDialog(mContext);
			mShareMultiChatProgressDialog.setMessage(mContext.getText(R.string.waitserver));
			result = mShareMultiChatProgressDialog;
			break;
		}
		
		default:
			break;
		}

		return result;
	}
	
	/**
	 * Deletes only the row whose _ID is the selected item's SmsId, then swaps in a fresh cursor;
	 * the mItemMap entry for that id stays.
	 */
	private void CloseCurrentThread() 
	{
		
		long currentLid = (Long)mSelectedItem.get("SmsId");
		int deleteNum = WeiyouService.mTabCollection.multiNotifyTable.delete(BaseColumns._ID + "=?", new String[]{String.valueOf(currentLid)});
		MyLog.d(TAG, "delete " + deleteNum + " item");
		Cursor cursor = WeiyouService.mTabCollection.getMultiNotify();
		mAdapter.changeCursor(cursor);	
	}
	
	/**
	 * A null selection deletes every row. The list is then rebuilt from scratch, and setUpListView
	 * closes the old cursor first.
	 */
	private void clearRecord() 
	{
		WeiyouService.mTabCollection.multiNotifyTable.delete(null,null);	
		showGroupTrendsListView();
	}

	private void setUpListView()
	{
		// Closing first keeps each rebuild from leaving the previous cursor open.
		closeCursor();
		Cursor cursor = WeiyouService.mTabCollection.getMultiNotify();		
		mAdapter = new GroupTrendsAdapter(mContext, R.layout.item_peripheric,cursor);
		mListView.setAdapter(mAdapter);
		mListView.setOnCreateContextMenuListener(this);		
		
		mListView.setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
					{
						// The content description holds the row _ID set in bindView, which is how
						// the clicked view is matched back to its cached item.
						if (view.getContentDescription() != null)
							mSelectedItem = mItemMap.get(Long.parseLong(view.getContentDescription().toString()));
						return false;
					}
				});
		
		mListView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
					{
						if (view.getContentDescription() != null)
						{
							mSelectedItem = mItemMap.get(Long.parseLong(view.getContentDescription().toString()));
							String groupId = (String)mSelectedItem.get("GroupId");
							UIUtil.goIntoTopicPage(groupId, mContext);
						}

					}
				});	
		
		WeiyouService.mTabCollection.multiNotifyTable.read();
	}
	
	/**
	 * The dialog check runs even when the value did not change. Example: after the exit confirm,
	 * an intent with IsOnLine false arrives while the logout progress is showing, so the dialog is
	 * removed and the activity finishes.
	 */
	public void changeOnLine(Intent intent) {
		boolean isOnLine = intent.getBooleanExtra("IsOnLine", false);
		
		if (isOnLine != mOnLine) 
		{
			mOnLine = isOnLine;			
		} 
		
		if (mResetingDialog != null && !mOnLine && mResetingDialog.isShowing())
		{
			removeDialog(GroupTrendsView.ING_LOGOUT_DIALOG);
			mContext.finish();
		}
	}
	
	class GroupTrendsAdapter extends ResourceCursorAdapter 
	{	
		public GroupTrendsAdapter(Context context, int layout, Cursor c) 
		{
			super(context, layout, c);
		}

		@SuppressLint( { "NewApi", "NewApi" })
		@Override
		public void bindView(View view, Context context, Cursor cur) 
		{
			String userId, base64id, action;
			String name_s , avatarfile;
			long date,lid;
			int type, status, read,category;
			
			String ownerId = "", originalNick,oldUrl;
			String groupId = "";
			String subject = "";
			String avatarUrl = "";
			
			lid = cur.getLong(cur.getColumnIndex(BaseColumns._ID));						
			HashMap<String, Object> item = mItemMap.get(lid);			
			originalNick = StringUtil.parseNull(cur.getString(cur.getColumnIndex("nick")));
			avatarfile= StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarlocalfile")));			
			if (item == null)
			{			
				userId = StringUtil.parseNull(cur.getString(cur.getColumnIndex("buddyid")));	
				date = cur.getLong(cur.getColumnIndex("date"));		
				read = cur.getInt(cur.getColumnIndex("read"));
				base64id = cur.getString(cur.getColumnIndex("body"));
				action =  cur.getString(cur.getColumnIndex("action"));
				status =  cur.getInt(cur.getColumnIndex("status"));
				type = cur.getInt(cur.getColumnIndex("type"));
				groupId =  StringUtil.parseNull(cur.getString(cur.getColumnIndex("groupid")));
				subject =  StringUtil.parseNull(cur.getString(cur.getColumnIndex("subject")));
				oldUrl = StringUtil.parseNull(cur.getString(cur.getColumnIndex("ads_url")));
				name_s = StringUtil.parseNull(cur.getString(cur.getColumnIndex("name")));
				ownerId = StringUtil.parseNull(cur.getString(cur.getColumnIndex("owner_id")));
				avatarUrl= StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarurl")));
				
				item = new HashMap<String, Object>();
				item.put("SmsId", lid);
				item.put("BuddyId", userId);
				item.put("SmsType", type);
				item.put("SmsRead", read);
				item.put("SmsDate", date);
				item.put("BuddyName", name_s);
				
				item.put("GroupId", groupId);
				item.put("body", base64id);
				item.put("action", action);
				item.put("status", status);
				item.put("SmsSubject", subject);
				
				item.put("OwnerId", ownerId);
				item.put("AvatarUrl", avatarUrl);
				item.put("URL", oldUrl);
	
				mItemMap.put(lid, item);
			}			
			// Refreshed on every bind, so the cached item always holds the latest local avatar
			// path.
			item.put("UserAvatarPath", avatarfile);
			
			type = (Integer) item.get("SmsType");	
			read = (Integer)item.get("SmsRead");
			userId = (String) item.get("BuddyId");
			date = (Long) item.get("SmsDate");
			groupId = (String) item.get("GroupId");
			subject = (String) item.get("SmsSubject");
			name_s = (String) item.get("BuddyName");
			category = cur.getInt(cur.getColumnIndex("category"));
			ownerId = (String) item.get("OwnerId");
			base64id= (String) item.get("body");
			action = cur.getString(cur.getColumnIndex("action"));
			status =  cur.getInt(cur.getColumnIndex("status"));
			avatarUrl =  (String) item.get("AvatarUrl");
			oldUrl = (String) item.get("URL");
			
			// Stored so getItemView can find the view later. The content description lets handlers
			// and getItemView check that a recycled view still shows this row.
			item.put("View", view);
			view.setContentDescription(String.valueOf(lid));

			// For types 6, 1 and 2 the two image slots swap, so the group avatar goes into
			// image_icon2 and the sender avatar into image_icon1.
			boolean mNeedExchange = needExchange(type);

			ImageView image_icon2;
			ImageView image_icon1;
			if (mNeedExchange) 
			{
				image_icon2 = (ImageView) view.findViewById(R.id.image_icon1);
				image_icon1 = (ImageView) view.findViewById(R.id.image_icon2);
			} 
			else 
			{
				image_icon1 = (ImageView) view.findViewById(R.id.image_icon1);
				image_icon2 = (ImageView) view.findViewById(R.id.image_icon2);
			}			
			TextView group_name = (TextView) view.findViewById(R.id.tv_name);
			TextView group_date = (TextView) view.findViewById(R.id.tv_date);
			TextView group_summary = (TextView) view.findViewById(R.id.tv_summary);
			TextView button = (TextView)view.findViewById(R.id.bt_bottom);
			TextView buttonAfter = (TextView)view.findViewById(R.id.bt_bottom_after);
			LinearLayout llActions = (LinearLayout) view.findViewById(R.id.ll_actions);
			String uid = XmsConn.getWeiboId(context);
			// A non-empty action string replaces the default buttons with generated ones.
			// setButtonView at the end of this method sets the visibility of button and
			// buttonAfter again from type and status.
			if(action != null && action.length() >= 1)
			{
				button.setVisibility(View.GONE);
				buttonAfter.setVisibility(View.GONE);
				llActions.setVisibility(View.VISIBLE);
				llActions.removeAllViews();
				try 
				{
					JSONArray jactions = new JSONArray(action);
					int actionSize = jactions.length();
					// Example: five actions give three buttons. Entries with a blank url are
					// skipped, so fewer than three may appear.
					int showCount = actionSize > 3 ? 3 : actionSize;
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.leftMargin = 5;
					params.rightMargin = 5;
					for(int i = 0; i < showCount; i++)
					{
						JSONObject jaction = (JSONObject) jactions.get(i);
						String actionName = StringUtil.getJsonString(jaction, "name");
						String actionUrl = StringUtil.getJsonString(jaction, "url");
						int actionFlag = StringUtil.getJsonInt(jaction, "flag");
						
						if(!StringUtil.isBlank(actionUrl))
						{
							TextView buttonAction = new TextView(context);
							buttonAction.setBackgroundResource(R.drawable.custom_action_button);
							buttonAction.setGravity(Gravity.CENTER);
							buttonAction.setTextSize(15);
							buttonAction.setTextColor(0xFFFFFFFF);
							buttonAction.setText(actionName);
							buttonAction.setOnClickListener(new GroupTrendsView.OnActionClickListener(actionName, actionUrl, actionFlag));
							llActions.addView(buttonAction, params);
						}
					}
				} 
				catch (JSONException e) 
				{
					MyLog.e(TAG, "parse JSON actions", e);
				}
			}
			else
			{
				button.setVisibility(View.VISIBLE);
				buttonAfter.setVisibility(View.VISIBLE);
				llActions.setVisibility(View.GONE);
			}
			group_name.setText(subject);
			
			// The sender avatar is loaded when it is missing from the cache or recycled. With no
			// local file, a background download is requested and the result of getAvatarBitmap for
			// the empty path is cached anyway; changeAvatar later evicts the entry so a rebind
			// reloads it.
			if (StringUtil.isNotBlank(userId)
					&& (mMemoryCache.get(userId) == null || mMemoryCache
							.get(userId).isRecycled())) {
				if (avatarfile.length() == 0) {
					UIUtil.notifyBackgroundDownloadAvatar(mContext, userId,
							"180");
				}
				Bitmap senderBmp = BitmapUtil.getAvatarBitmap(
						avatarfile, mContext);
				mMemoryCache.put(userId, senderBmp);
			}
			if (StringUtil.isNotBlank(userId)) {
				image_icon2.setImageBitmap(mMemoryCache.get(userId));
			} 
			else
			{
				image_icon2.setImageBitmap(BitmapUtil.getAvatarBitmap(avatarfile, mContext));
			}
			// Without the swap, the sender icon is hidden when the sender is blank or is the
			// logged-in user, and the summary then uses the stored own nick instead.
			if (!mNeedExchange) 
			{
				if(!userId.equals(uid) && !StringUtil.isBlank(userId))
				{
					image_icon2.setVisibility(View.VISIBLE);
				} 
				else 
				{
					name_s = mUserInfo.getString("UserNick", "");
					image_icon2.setVisibility(View.GONE);
				}
			}
			else
			{
				image_icon1.setVisibility(View.VISIBLE);
			}
			
			// Group avatars are cached under the row id as a string, so they cannot collide with
			// user-id keys; each is decoded at size 50 from the file path derived from avatarUrl.
			Bitmap avatarSoftRef = mMemoryCache.get(String.valueOf(lid));
			String respath = BitmapUtil.getImageFilePath(avatarUrl);
			if(avatarSoftRef == null || avatarSoftRef.isRecycled())
			{
				avatarSoftRef = BitmapUtil.getGroupAvatarBitmap(respath,
						50.0F, mContext);
				mMemoryCache.put(String.valueOf(lid), avatarSoftRef);
			}
			image_icon1.setImageBitmap(avatarSoftRef);
			
			// This listener is replaced by the one set on image_icon1 further down before bindView
			// returns.
			image_icon1.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) 
				{
					mSelectedItem = mItemMap.get(v.getContentDescription().toString());	
					String groupId = (String) mSelectedItem.get("GroupId");
					UIUtil.goIntoTopicPage(groupId, GroupTrendsView.this.mContext);
				}});
			
			// download group avatar
			if (!UIUtil.isAvatarBitmapExists(respath)) {
				
				Intent intent = new Intent("weiyouUserLogInAndOut");
				intent.putExtra("ActionType", 131);
				intent.putExtra("image_url",avatarUrl);
				mContext.sendBroadcast(intent);
				
				MyLog.d(TAG, "download group avatar ");
			}

			// The logged-in user's id is passed as selfId, so setButtonView can tell whether this
			// user owns the group.
			setButtonView(type,ownerId,userId,XmsConn.getWeiboId(mContext),status,button,buttonAfter,groupId,lid);
			
			String msg = StringUtil.getGroupTrendSummary(type, ownerId, subject, name_s, userId, XmsConn.getWeiboId(context), base64id, status, groupId,category);
			group_summary.setText(msg);			
			
			group_date.setText(DateUtil.getDisplaytime(date, System
					.currentTimeMillis(),mContext));
			// Both icons carry the row id, so their click handlers can look the row up in
			// mItemMap.
			image_icon1.setContentDescription(String.valueOf(lid));
			image_icon2.setContentDescription(String.valueOf(lid));			
			
			image_icon1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
					mSelectedItem = mItemMap.get(Long.parseLong(v.getContentDescription().toString()));
					MyLog.d(TAG,"mSelectedItem " + String.valueOf(mSelectedItem));
					String groupId = (String) mSelectedItem.get("GroupId");
					UIUtil.goIntoTopicPage(groupId,GroupTrendsView.this.mContext);
				}});
			
			image_icon2.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
					mSelectedItem = mItemMap.get(Long.parseLong(v.getContentDescription().toString()));
				
					Intent intent = new Intent(mContext, UserInfoView.class);					
					String weiboid = (String)mSelectedItem.get("BuddyId");
					intent.putExtra("UserWeiboId", weiboid);								
					mContext.startActivity(intent);
				}});
		}
	}
	
	private boolean needExchange(int type)
	{
		// Returns true for types 6, 1 and 2, the types whose image slots bindView and
		// AvatarRefreshTask swap.
		return (type == 6 || type == 1 || type == 2) ? true : false;
	}
	
	/**
	 * Success only counts if the apply progress dialog is still showing; if networkFail already
	 * removed it, the table is left unchanged. Every row matching the selected row's group,
	 * sender, state and type is set to status 2, which setButtonView renders as a label with no
	 * button. A missing code gives -1, which is turned into an error toast.
	 */
	public void applyGroupFinish(Intent intent)
	{
		int code =  intent.getIntExtra("RespCode", -1);
		MyLog.d(TAG, "code:" + code);
		if (code == 0)
		{
			if (mApplyGroupDialog != null && mApplyGroupDialog.isShowing())
			{
				showToast(R.string.apply_sent);
				
				HashMap<String, Object> item = mItemMap.get(selectedLid);
				String groupid =(String) item.get("GroupId");
				String buddyid = (String) item.get("BuddyId");
				int state =  (Integer) item.get("status");
				int type =  (Integer) item.get("SmsType");
				
				WeiyouService.mTabCollection.multiNotifyTable.setStateForAllSameNotify(groupid, buddyid, state,type, 2);
				// Clearing the cache forces bindView to reread the updated columns after the
				// cursor swap.
				mItemMap.clear();						
				Cursor cursor = WeiyouService.mTabCollection.getMultiNotify();
				mAdapter.changeCursor(cursor);	
			}
		}
		else
		{
			showToast(StringUtil.getGroupErrToastId(code));
		}		
		removeDialog(APPLY_GROUP);	
	}
	
	/**
	 * Same flow as applyGroupFinish, driven by the approve progress dialog.
	 */
	public void applyResponseFinish(Intent intent)
	{
		int code =  intent.getIntExtra("RespCode", -1);
		MyLog.d(TAG, "code:" + code);
		if (code == 0)
		{
			if (mApprovedGroupDialog != null && mApprovedGroupDialog.isShowing())
			{
				showToast(R.string.agree_to_joingroup);
				
				HashMap<String, Object> item = mItemMap.get(selectedLid);
				String groupid =(String) item.get("GroupId");
				String buddyid = (String) item.get("BuddyId");
				int state =  (Integer) item.get("status");
				int type =  (Integer) item.get("SmsType");
				
				WeiyouService.mTabCollection.multiNotifyTable.setStateForAllSameNotify(groupid, buddyid, state,type, 2);
				mItemMap.clear();						
				Cursor cursor = WeiyouService.mTabCollection.getMultiNotify();
				mAdapter.changeCursor(cursor);	
			}
		}
		else
		{
			showToast(StringUtil.getGroupErrToastId(code));
		}		
		removeDialog(APPROVED_DIALOG);		
	}
	
	/**
	 * Code 0 behaves like the other finish handlers. Code 8 updates the rows to status 3 whether
	 * or not the dialog is showing, and for type 10 that state brings the apply button back.
	 */
	public void inviteResponseFinish(Intent intent)
	{
		int code =  intent.getIntExtra("RespCode", -1);	
		if(code == 0)
		{
			if (mInviteResponseDialog != null && mInviteResponseDialog.isShowing())
			{
				showToast(R.string.agree_to_joingroup);
				
				HashMap<String, Object> item = mItemMap.get(selectedLid);
				String groupid =(String) item.get("GroupId");
				String buddyid = (String) item.get("BuddyId");
				int state =  (Integer) item.get("status");
				int type =  (Integer) item.get("SmsType");
				
				WeiyouService.mTabCollection.multiNotifyTable.setStateForAllSameNotify(groupid, buddyid, state,type, 2);
				mItemMap.clear();						
				Cursor cursor = WeiyouService.mTabCollection.getMultiNotify();
				mAdapter.changeCursor(cursor);	
			}
		}	
		else if(code == 8)//fulled
		{
			if (mInviteResponseDialog != null && mInviteResponseDialog.isShowing())
			{
				showToast(R.string.fullgroup_applylater);
			}
			
			HashMap<String, Object> item = mItemMap.get(selectedLid);
			String groupid =(String) item.get("GroupId");
			String buddyid = (String) item.get("BuddyId");
			int state =  (Integer) item.get("status");
			int type =  (Integer) item.get("SmsType");
			WeiyouService.mTabCollection.multiNotifyTable.setStateForAllSameNotify(groupid, buddyid, state,type, 3);
			mItemMap.clear();						
			Cursor cursor = WeiyouService.mTabCollection.getMultiNotify();
			mAdapter.changeCursor(cursor);
		}
		else
		{
			showToast(StringUtil.getGroupErrToastId(code));
		}
		removeDialog(INVITE_RESPONSE_DIALOG);
	}

	/**
	 * Both views are hidden first, so any type or status not handled below ends with no button.
	 * Example: type 12 with status 2 shows nothing, and type 13 shows a button only when ownerId
	 * equals selfId.
	 */
	public void setButtonView(final int type , final String ownerId, final String buddyId,
			String selfId , final int status ,TextView button, TextView buttonTextView,final String groupId,final long lid)
	{
		boolean isGroupOwner = false;
		if(ownerId.equals(selfId))
		{
			isGroupOwner = true;
		}
		buttonTextView.setVisibility(View.GONE);
		button.setVisibility(View.GONE);
		
		// Types 0 and 14 behave alike: status 2 shows only the label; otherwise the button records
		// the row and group and opens the apply dialog.
		if(type == 0)
		{
			if(status == 2)
			{
				buttonTextView.setVisibility(View.VISIBLE);
				buttonTextView.setText("已申请");
				button.setVisibility(View.GONE);
			}
			else
			{
				buttonTextView.setVisibility(View.GONE);
				
				button.setVisibility(View.VISIBLE);
				button.setText("申请");
				button.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) 
					{
						selectedLid = lid;
						mSelectedGroupId = groupId;
						showDialog(APPLY_VERIFY_DIALOG);
					}});
			}
		}	
		else if(type == 14)
		{
			if(status == 2)
			{
				buttonTextView.setVisibility(View.VISIBLE);
				buttonTextView.setText("已申请");
				button.setVisibility(View.GONE);
			}
			else
			{
				buttonTextView.setVisibility(View.GONE);
				button.setVisibility(View.VISIBLE);
				button.setText("申请");
				button.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) 
					{
						selectedLid = lid;
						mSelectedGroupId = groupId;
						showDialog(APPLY_VERIFY_DIALOG);
					}});
			}
		}
		else if(type == 6)
		{
			if(status == 2)
			{
				buttonTextView.setVisibility(View.VISIBLE);
				buttonTextView.setText("已同意");
				button.setVisibility(View.GONE);
			}
			else
			{
				buttonTextView.setVisibility(View.GONE);
				
				button.setVisibility(View.VISIBLE);
				button.setText("同意");
				button.setOnClickListener(new View.OnClickListener(){
												@Override
												public void onClick(View v) 
												{
													selectedLid = lid;
													String nick = (String)mItemMap.get(lid).get("BuddyName");
													showDialog(APPROVED_DIALOG);
													Intent intent = new Intent("weiyouUserLogInAndOut");
													intent.putExtra("ActionType", 137);
													intent.putExtra("code", 0);										
													intent.putExtra("MucId", Long.valueOf(groupId));		
													intent.putExtra("UserWeiboId", buddyId);							
													intent.putExtra("UserNick", nick);
													mContext.sendBroadcast(intent);
												}});
			}
		}	
		else if(type == 10)
		{
			// Type 10 with status 3 offers applying again; any status other than 2 or 3 offers
			// accepting, which sends ActionType 139 with the row id.
			if(status == 3)
			{
				buttonTextView.setVisibility(View.GONE);		
				button.setVisibility(View.VISIBLE);
				button.setText("申请");
				button.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) 
					{
						selectedLid = lid;
						mSelectedGroupId = groupId;
						showDialog(APPLY_VERIFY_DIALOG);
					}});
			}
			else if(status == 2)
			{
				buttonTextView.setVisibility(View.VISIBLE);
				buttonTextView.setText("已同意");
				button.setVisibility(View.GONE);
			}
			else
			{
				buttonTextView.setVisibility(View.GONE);
				
				button.setVisibility(View.VISIBLE);
				button.setText("同意");
				button.setOnClickListener(new View.OnClickListener(){
												@Override
												public void onClick(View v) 
												{
													selectedLid = lid;
													showDialog(INVITE_RESPONSE_DIALOG);
													Intent intent = new Intent("weiyouUserLogInAndOut");
													intent.putExtra("ActionType", 139);
													intent.putExtra("code", 0);										
													intent.putExtra("MucId", Long.valueOf(groupId));		
													intent.putExtra("id", lid);					
													mContext.sendBroadcast(intent);
												}});
			}
		}	
		else if(type == 12)
		{
			// The share button stores the group, url and subject that onPrepareDialog formats into
			// the text; the edit button opens TopicGroupEditView for the group.
			if(status == 0)
			{
				button.setVisibility(View.VISIBLE);
				button.setText("分享");
				button.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) 
					{
						mSelectedGroupId = groupId;
						HashMap<String, Object> item = mItemMap.get(lid);
						adsurl = (String) item.get("URL");
						subject = (String) item.get("SmsSubject");
						showDialog(WEIBO_EDIT_DIALOG);
					}});
			}
			else if(status == 1)		
			{
				button.setVisibility(View.VISIBLE);
				button.setText("编辑");
				button.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) 
					{
						Intent it = new Intent(mContext, TopicGroupEditView.class);
						it.putExtra("MucId", groupId);
						startActivity(it);
					}});
			}
		}
		else if  (type == 13)
		{
			if(isGroupOwner)
			{
				if(status == 0)
				{
					button.setVisibility(View.VISIBLE);
					button.setText("分享");
					button.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) 
						{
							mSelectedGroupId = groupId;
							HashMap<String, Object> item = mItemMap.get(lid);
							adsurl = (String) item.get("URL");
							subject = (String) item.get("SmsSubject");
							showDialog(WEIBO_EDIT_DIALOG);
						}});
				}
				else if(status == 1)		
				{
					button.setVisibility(View.VISIBLE);
					button.setText("编辑");
					button.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) 
						{
							Intent it = new Intent(mContext, TopicGroupEditView.class);
							it.putExtra("MucId", groupId);
							startActivity(it);
						}});
				}
			}
		}
	}
	
	/**
	 * Returns the int in column 2 of the first row from getCategory, or 0 when there is no row.
	 */
	public int identifyMember(String groupid, String jid)
	{
		Cursor cur = WeiyouService.mTabCollection.getCategory(groupid,jid);
		int role = 0;
		if (cur.moveToFirst())
		{
			role = cur.getInt(2);	
		}
		return role;
	}
	
	/**
	 * The group id comes from mSelectedGroupId set by the share button; share2WeiboFinish later
	 * closes the progress dialog shown here.
	 */
	protected void share2Weibo(String txt) 
	{
		MyLog.d(TAG, "share to weibo ");
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("weibo_content", txt);
		intent.putExtra("ActionType", 140);
		intent.putExtra("MucId", Long.valueOf(mSelectedGroupId));		
		mContext.sendBroadcast(intent);
		showDialog(ING_SHARE_MULTI_CHATS);
	}
	
	/**
	 * cancel() is used rather than removeDialog, so the cached progress dialog is shown again next
	 * time. The toast appears even when the dialog had already gone.
	 */
	public void share2WeiboFinish(Intent intent) 
	{
		
		int code = intent.getIntExtra("RespCode", -1);
		if (mShareMultiChatProgressDialog != null
				&& mShareMultiChatProgressDialog.isShowing()) 
		{
			mShareMultiChatProgressDialog.cancel();
		}
		if (code != 0) 
		{
			mContext.showToast(StringUtil.getMultiChatErrToastId(code));
		} 
		else 
		{
			showToast(R.string.share_success);
		}

	}
	
	/**
	 * Only rows already bound, and so present in mItemMap, are refreshed. The same intent is
	 * reused for each match, which works because each AvatarRefreshTask reads "GroupId" in its
	 * constructor before the next putExtra.
	 */
	public void changeGroupAvatar(Intent intent) 
	{
		int code = intent.getIntExtra("code", -1);
		if (code == 0)
		{
			String avatarurl = intent.getStringExtra("image_url");
			MyLog.d(TAG, "change Avatar Url " + avatarurl);
			if(!StringUtil.isBlank(avatarurl)&& mItemMap != null && mItemMap.size()>0)
			{
				Iterator<Long> itr = mItemMap.keySet().iterator();		
				while(itr.hasNext())
				{
					long lid = itr.next();
					String url = (String) mItemMap.get(lid).get("AvatarUrl");
					if(avatarurl.equals(url))
					{
						MyLog.d(TAG, "url " + url + " lid " + lid + " avatar url " + url);
						intent.putExtra("GroupId", lid);
						new AvatarRefreshTask(intent, mContext).execute(avatarurl);				
					}
				}
			}
		}
	}
	
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch(id)
		{			
		case WEIBO_EDIT_DIALOG:
		{
			super.onPrepareDialog(id, dialog);	
			// Runs on every show, so the text reflects the row last chosen. Example: subject "abc"
			// becomes "#abc#", and with a template "%s %s" the text is "#abc# " followed by
			// adsurl; a literal backslash before @ is then dropped.
			mSubject = StringUtil.isBlank(subject) ? "" : "#"+ subject+ "#";						
			String templateString = mRunnings.getString("weibo_text_template", "");
			if(TextUtils.isEmpty(templateString))
			{
				templateString = getString(R.string.weibo_text_template_version0);
			}
			mPostWeibo = String.format(templateString, mSubject, adsurl);
			mPostWeibo = mPostWeibo.replace("\\@", "@");
			postWeiboEditText.setText(mPostWeibo);
			break;
		}
		default:
			super.onPrepareDialog(id, dialog);			
			break;			
		}
	}
	
	/**
	 * Evicts the sender's cached bitmap when any cached row has that BuddyId, then rebinds through
	 * notifyDataChanged so bindView reloads it; with no match nothing is refreshed.
	 */
	public void changeAvatar(Intent intent)
	{
		String wbid = intent.getStringExtra("UserWeiboId");
		boolean update = false;
		if (!TextUtils.isEmpty(wbid) && mItemMap != null && mItemMap.size() > 0) 
		{
			Iterator<Long> itr = mItemMap.keySet().iterator();
			while (itr.hasNext()) 
			{
				long lid = itr.next();
				String buddyId = (String) mItemMap.get(lid).get("BuddyId");
				if (buddyId.equals(wbid))
				{
					mMemoryCache.remove(wbid);
					update = true;
				}
			}
		}
		if (update)
			notifyDataChanged();
	}
	
	/**
	 * Returns the stored view only while its content description still equals lid. A view recycled
	 * for another row returns null, so a late result is not drawn into the wrong row.
	 */
	private View getItemView(long lid) {
		HashMap<String, Object> item= mItemMap.get(lid);
		View view;
		if(item == null)
		{
			MyLog.w(TAG, "Cannot find related item!");
			view = null;
		}
		else
		{
			view = (View)item.get("View");
			
			boolean visible = String.valueOf(lid).equals(view.getContentDescription().toString());
			if(view == null || !visible)
			{
				MyLog.w(TAG, "Cannot find responding view, or view is invisible");
				view = null;
			}
		}
		return view;
	}
	
	private void showToast(int res)
	{
		// The toast is built with empty text and then set from the resource id.
		Toast toast = Toast.makeText(mContext,"", Toast.LENGTH_SHORT);
		toast.setText(res);		
		toast.show();	
	}
	
	/**
	 * Reloads one row's group avatar after a download: the file is decoded off the UI thread, then
	 * the bitmap is cached and drawn on the UI thread. mKey is the row id taken from "GroupId",
	 * and is 0 when the extra is absent.
	 */
	class AvatarRefreshTask extends AsyncTask<String, Void, Bitmap> {
		private long mKey = 0;

		public AvatarRefreshTask(Intent intent, Activity context) {
			mKey = intent.getLongExtra("GroupId", 0);
			MyLog.d(TAG, "Init mKey " + mKey);
		}

		@Override
		protected Bitmap doInBackground(String... params)
		{
			String avatarfile = BitmapUtil.getImageFilePath(params[0]);
			MyLog.d(TAG, "change avatarfile " + avatarfile );
			Bitmap bitmap = BitmapUtil.getGroupAvatarBitmap(avatarfile,
					50.0F, mContext);			
			HashMap<String, Object> item= mItemMap.get(mKey);
			if(item != null)
				item.put("UserAvatarId", params[0]);
			return bitmap;

		}

		protected void onPostExecute(Bitmap result) 
		{

			if (result != null) 
			{
				// A null bitmap leaves both the cache and the view unchanged.
				mMemoryCache.put(String.valueOf(mKey), result);

				View view = getItemView(mKey);
				if (view != null)
				{					
					HashMap<String, Object> item = mItemMap.get(mKey);
					int type = (Integer)item.get("SmsType");
					boolean needExchange = needExchange(type);
					
					ImageView imageIcon;
					// This mirrors the slot swap in bindView, where the group avatar sits in
					// image_icon2 for swapped types.
					if (needExchange) {
						imageIcon = (ImageView) view.findViewById(R.id.image_icon2);
					} else {
						imageIcon = (ImageView) view.findViewById(R.id.image_icon1);
					}
					imageIcon.setImageBitmap(result);				
				}
							
				MyLog.d(TAG, "onPostExecute() - mKey " + mKey + " Change Avatar view isNull " + (view==null));
				super.onPostExecute(result);
			}
		}
	}
}
