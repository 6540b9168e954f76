/*
 * Shows the member grid and settings screen of a chat. A blank MucId extra selects single mode for
 * a one-to-one chat; otherwise it is the multi-user chat identified by mMucID. Member ids from the
 * intent or the local tables fill mMemberMap through acquireMembersData. ImageAdapter pages then
 * draw them into one GridView per page inside a horizontal scroll layout, and each page has an
 * add-member cell. Requests such as setting the subject, saving, sharing, removing a member or
 * quitting are sent as "weiyouUserLogInAndOut" broadcasts carrying an ActionType, with a progress
 * dialog shown by id. The public methods that take an Intent read the result extras of the actions
 * registered in registerReceivers, close the matching dialog, and update the screen or show a
 * toast.
 */
package com.weibo.messenger.view;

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
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.weibo.messenger.view.component.DynamicHorizontalScrollLayout.PageListener;
import com.weibo.messenger.view.component.MyMaxLengthTextWatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatMembersView extends AbstractView {

	/**
	 * Dialog ids passed to showDialog. onCreateDialog builds each one once until removeDialog
	 * drops it, and onPrepareDialog refreshes the text dialogs each time they open.
	 */
	private static final int SAVE_MULTICHAT_DIALOG = 3;
	private static final int THREAD_TOPIC_DIALOG = 2;
	private static final int CLEAR_RECORD_DIALOG = 1;
	private static final int DELETE_AND_QUIT_DIALOG = 4;
	private static final int ING_DELETE_AND_QUIT_DIALOG = 5;
	private static final int ING_MUC_SET_DIALOG = 6;
	private static final int SAVE_MULTI_PROGRESS_DIALOG = 7;
	private static final int CANCEL_MULTI_DIALOG = 8;
	private static final int CANCEL_MULTI_PROGRESS_DIALOG = 9;
	private static final int CLEAR_THREAD_DIALOG = 10;
	private static final int ING_REMOVE_MEMBER_DIALOG = 11;
	private static final int WEIBO_EDIT_DIALOG = 12;
	private static final int ING_SHARE_MULTI_CHATS = 13;
	private ChatMembersView mContext = null;
	/**
	 * Member weibo ids in display order, with the owner kept at index 0 by moveOwner2First. List
	 * index i maps to an overall grid position of i plus the number of add-member cells on earlier
	 * pages.
	 */
	private String[] mMemberIdList = null;
	private List<String> mGridViewPageIdlist = null;

	/**
	 * Per-member data keyed by weibo id: UserWeiboId, UserNick, UserAvatarPath, UserGender and
	 * UserRemark, plus AvatarPosition once the adapter has drawn the cell.
	 */
	private HashMap<String, HashMap<String, Object>> mMemberMap = new HashMap<String, HashMap<String, Object>>();
	private ActionReceiver mReceiver = null;

	private String mThreadTopic = "";
	private EditText setThreadTopicEditText = null;
	private EditText saveMultiChatEditText=null;
	private LinearLayout postWeiboLL = null;
	private EditText postWeiboEditText = null;
	private Dialog setThreadTopicDialog = null;
	private Dialog saveMultiChatDialog = null;
	private Dialog weiboEditDialog = null;
	private TextView mSubjectTextView = null;

	private GridView mGridAvatar[] = null;

	private boolean mSingleMode = false;
	private boolean mMessageNotifySelected = false;
	private String mMucID = null;
	private Toast mToast = null;

	private ProgressDialog mSaveMultiProgressDialog = null;
	private ProgressDialog mCancelMultiProgressDialog = null;
	private TextView mSaveOrCancelTV = null;
	private ImageAdapter mAdapter[] = null;
	private SharedPreferences mRunnings;
	private ProgressDialog mClearThreadDialog = null;
	/**
	 * Cells per grid page, 4 columns by 3 rows. One cell of each page is the add-member cell, so a
	 * page holds at most 11 members.
	 */
	private int mPageSize = 12;
	private boolean calledFromWeibo = false; 
	private boolean mInRemoveMembersMode = false;
	private ProgressDialog mRemoveMemberDialog = null;
	private String mMemberToRemove = null;
	/**
	 * mIsPrivacy is true when the stored privacy value is 0. mIsSaved mirrors the saved flag of
	 * the multi-chat table and is changed by the save and cancel results.
	 */
	private boolean mIsPrivacy = true, mIsSaved;
	private String mMucOwnerId = "";
	private ProgressDialog mShareMultiChatProgressDialog = null;
	/**
	 * Makes the first onResume build the screen with isFirstTimeShow true, so the member list is
	 * requested from the server once; later resumes rebuild from local data.
	 */
	private boolean mFirstTime = true;
	private Button rightButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initMemoryCache();
		MyLog.d("ChatMembersView", "ChatMemberList - onCreate()!");
		mContext = this;
		registerReceivers();
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		mRunnings = getSharedPreferences("PerfRunningInfo",
				Activity.MODE_PRIVATE);
		// The intent supplies the member ids, whether the screen was opened from Weibo, and the
		// MucId; a blank MucId selects single mode.
		mMemberIdList = getIntent().getStringArrayExtra("UserWeiboId");
		calledFromWeibo = getIntent().getBooleanExtra("called_from_weibo", false); 
		mMucID = getIntent().getStringExtra("MucId");

		if (StringUtil.isBlank(mMucID))
			mSingleMode = true;
		else {
			// For a multi-user chat, a request broadcast is sent first. Privacy, owner, subject,
			// saved state and ads URL are then read from the local tables, before the owner is
			// moved to the front.
			Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 126);
			intent.putExtra("MucId", mMucID);
			mContext.sendBroadcast(intent);
			mIsPrivacy =(WeiyouService.mTabCollection.weiMultiChatsTable
							.getPrivacy(mMucID)==0)? true:false;
			mMucOwnerId = WeiyouService.mTabCollection.weiMultiChatsTable
					.getOwnerId(mMucID);
			mThreadTopic = WeiyouService.mTabCollection
					.getMultiChatSubjectInDB(mMucID);
			mIsSaved = WeiyouService.mTabCollection.weiMultiChatsTable
					.isSaved(mMucID);
			mMucAdsUrl = WeiyouService.mTabCollection.weiMultiChatsTable
					.getAdsUrl(mMucID);
			moveOwner2First();
		}
	}

	/**
	 * Swaps the owner's id with whatever sits at index 0, so only those two entries move. Example:
	 * [a, b, owner] becomes [owner, b, a]. Nothing changes when the list is null, the owner id is
	 * blank, or the owner is not in the list.
	 */
	private void moveOwner2First() {
		MyLog.d("ChatMembersView", "moveOwner2First");
		if (mMemberIdList == null || StringUtil.isBlank(mMucOwnerId))
			return;
		for (int i = 0; i < mMemberIdList.length; i++) {
			if (mMucOwnerId.equals(mMemberIdList[i])) {
				if (i != 0) {
					String temp = mMemberIdList[0];
					mMemberIdList[0] = mMemberIdList[i];
					mMemberIdList[i] = temp;
				}
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		MyLog.d("ChatMembersView", "ChatMemberList - onDestroy()!");
		unregisterReceivers();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the whole screen on every resume. mFirstTime is true only for the first call,
		// which triggers the server member-list request.
		showMemberListView(mFirstTime);
		MyLog.d("ChatMembersView", "onResume");
		UIUtil.serviceStopped(mContext);
	}

	private void registerReceivers() {
		if (mReceiver == null) {
			// The receiver is created once and reused; unregisterReceivers releases it and sets it
			// back to null in onDestroy.
			mReceiver = ReceiverFactory.create(50);
		}
		// Actions whose results this screen handles: refresh, subject set, member removal, save,
		// cancel, share and clear-thread outcomes, avatar change and network failure.
		IntentFilter filter = new IntentFilter(
				"weiyouActionChatMembersRefresh");
		filter.addAction("weiyouActionMucSubjectSet");
		filter.addAction("weiyouActionExitMultiChatsFinish");
		filter.addAction("weiyouActionNetworkFail");
		filter.addAction("weiyouChangeAvatar");
		filter.addAction("weiyouActionSaveMultiFinish");
		filter.addAction("weiyouActionCancelMultiFinish");
		filter.addAction("weiyouActionClearThreadResult");
		filter.addAction("weiyouActionClearThreadResultFalse");
		filter.addAction("weiyouActionSearchResultsShow");
		filter.addAction("weiyouActionGetMucMembersList");
		filter.addAction("weiyouActionMemberRemoveMultiChatsFinish");
		filter.addAction("weiyouActionShareMultiChatsFinish");
		filter.addAction("weiyouActionFinishCreateMultichat");
		filter.addAction("weiyouActionUnusedchatFinishSingle");
		mContext.registerReceiver(mReceiver, filter);

	}

	/**
	 * Hides the loading view. On code 0 it rebuilds from local data with isFirstTimeShow false, so
	 * no new server request is made.
	 */
	public void parseRefreshResult(int code) {
		if (mLoadingView != null && mLoadingView.getVisibility() == View.VISIBLE)
			mLoadingView.setVisibility(View.GONE);
		if (code == 0) {
			showMemberListView(false);
		}
	}

	/**
	 * Like parseRefreshResult, but for a multi-user chat it first rereads owner and subject, which
	 * the member-list reply may have changed.
	 */
	public void parseRefreshMucMembersResult(int code) {
		if (mLoadingView != null && mLoadingView.getVisibility() == View.VISIBLE)
			mLoadingView.setVisibility(View.GONE);
		if (code == 0 && !TextUtils.isEmpty(mMucID)) {
			mMucOwnerId = WeiyouService.mTabCollection.weiMultiChatsTable
					.getOwnerId(mMucID);
			mThreadTopic = WeiyouService.mTabCollection
					.getMultiChatSubjectInDB(mMucID);
			showMemberListView(false);
		}
	}

	/**
	 * Runs each time a cached dialog is shown, so the text fields reflect the current topic even
	 * though each dialog is built only once.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case THREAD_TOPIC_DIALOG:
			super.onPrepareDialog(id, dialog);
			setThreadTopicEditText.setText(mThreadTopic);
			// Selecting all the text lets the user's typing replace the old topic.
			setThreadTopicEditText.selectAll();
			break;
		case SAVE_MULTICHAT_DIALOG:
			super.onPrepareDialog(id, dialog);
			saveMultiChatEditText.setText(mThreadTopic);
			saveMultiChatEditText.selectAll();
			break;

		case WEIBO_EDIT_DIALOG:
			super.onPrepareDialog(id, dialog);
			// The subject is wrapped in # marks unless blank. It is then formatted with the ads
			// URL into the template saved in preferences, or into the bundled template when none
			// is saved. showButtonView composes the same text.
			mWeiboSubject = StringUtil.isBlank(mThreadTopic) ? ""
					: "#" + mThreadTopic + "#";
			String templateString = mRunnings.getString("weibo_text_template",
					"");
			if(TextUtils.isEmpty(templateString))
				templateString =getString(R.string.weibo_text_template_version0);
			mPostWeibo = String.format(
					templateString,
					mWeiboSubject, mMucAdsUrl);
			// Turns each backslash-at pair in the formatted text into a plain at sign.
			mPostWeibo = mPostWeibo.replace("\\@", "@");
			postWeiboEditText.setText(mPostWeibo);
			break;

		default:
			super.onPrepareDialog(id, dialog);
		}
	}

	/**
	 * Builds a dialog the first time its id is shown, and the Activity keeps it until
	 * removeDialog. Result handlers that call removeDialog therefore get a freshly built dialog on
	 * the next showDialog.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case CLEAR_RECORD_DIALOG:
			mBuilder = new AlertDialog.Builder(this);
			mBuilder.setTitle(R.string.clear_thread_record)
					.setIcon(R.drawable.alertdialog_icon)
					.setMessage(
							mSingleMode ? R.string.confirm_clear_record
									: R.string.confirm_clear__multi_record)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									// Requests the clear with the chat id, the mode and the member
									// ids; SmsId is sent as null. The wait dialog stays open until
									// clearThreadResult removes it.
									Intent intent = new Intent(
											"weiyouUserLogInAndOut");
									intent.putExtra("ActionType", 59);
									intent.putExtra("MucId", mMucID);
									intent.putExtra("SingleMode", mSingleMode);
									intent.putExtra("SmsAddress", mMemberIdList);
									String sms_ids = null;
									intent.putExtra("SmsId", sms_ids);
									mContext.sendBroadcast(intent);
									showDialog(CLEAR_THREAD_DIALOG);
								}
							}).setNegativeButton(R.string.button_cancel, null);
			dialog = mBuilder.create();
			break;
		case THREAD_TOPIC_DIALOG:
			mBuilder = new AlertDialog.Builder(this);
			mBuilder.setNegativeButton(R.string.button_cancel, null)
					.setTitle(R.string.set_thread_topic)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									// A blank entry shows a toast and keeps the old topic. A
									// request is sent only when the text differs from
									// mThreadTopic, so pressing OK with an unchanged topic does
									// nothing.
									String txt = setThreadTopicEditText
											.getText().toString();
									if (StringUtil.isBlank(txt)) {
										showToast(R.string.toast_thread_topic_null);
										txt = mThreadTopic;
									}
									if (!mThreadTopic.equals(txt)) {
										// mThreadTopic is updated before the server replies;
										// setSubject handles the reply.
										mThreadTopic = txt;
										MyLog.d("ChatMembersView", "topic "
												+ mThreadTopic);
										showDialog(ING_MUC_SET_DIALOG);

										Intent intent = new Intent(
												"weiyouUserLogInAndOut");
										intent.putExtra("ActionType", 58);
										intent.putExtra("MucSubject",
												mThreadTopic);
										intent.putExtra("MucId", mMucID);
										mContext.sendBroadcast(intent);
									}
								}
							}).setView(setThreadTopicEditText);
			setThreadTopicDialog = mBuilder.create();
			// The EditText is the dialog's content view, so it must exist before this case runs;
			// showMemberListView creates it.
			setThreadTopicEditText.setHint(R.string.please_set_thread_topic);
			setThreadTopicEditText
					.setOnFocusChangeListener(new OnFocusChangeListener() {

						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								// Keeps the soft keyboard visible whenever the field gains focus,
								// in addition to the same setting applied right after the dialog
								// is created.
								setThreadTopicDialog
										.getWindow()
										.setSoftInputMode(
												WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						}
					});
			setThreadTopicDialog
					.getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			dialog = setThreadTopicDialog;
			break;
		case SAVE_MULTICHAT_DIALOG:
			mBuilder = new AlertDialog.Builder(this);
			mBuilder.setNegativeButton(R.string.button_cancel, null)
					.setTitle(R.string.save_multichats)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									// Unlike the topic dialog, blank text is accepted here. A
									// non-blank name is set on the server first, and setSubject
									// then saves because mInSaveMultiMode is true; a blank name
									// saves straight away.
									String txt = saveMultiChatEditText
											.getText().toString();
									mThreadTopic = txt;
									MyLog.d("ChatMembersView", "topic "
											+ mThreadTopic);
									if (StringUtil
											.isNotBlank(mThreadTopic)) {
										showDialog(ING_MUC_SET_DIALOG);
										Intent intent = new Intent(
												"weiyouUserLogInAndOut");
										intent.putExtra("ActionType", 58);
										intent.putExtra("MucSubject",
												mThreadTopic);
										intent.putExtra("MucId", mMucID);
										mContext.sendBroadcast(intent);
									} 
									else 
									{		saveMultiChats();}
								}
							}).setView(saveMultiChatEditText);
			saveMultiChatDialog = mBuilder.create();
			saveMultiChatEditText.setHint(R.string.please_set_thread_topic);
			saveMultiChatEditText
					.setOnFocusChangeListener(new OnFocusChangeListener() {

						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								saveMultiChatDialog
										.getWindow()
										.setSoftInputMode(
												WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						}
					});
			saveMultiChatDialog
					.getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			dialog = saveMultiChatDialog;
			break;
		case DELETE_AND_QUIT_DIALOG:
			mBuilder = new AlertDialog.Builder(this);
			mBuilder.setTitle(R.string.exit_and_delete_current_thread)
					.setIcon(R.drawable.alertdialog_icon)
					.setMessage(R.string.confirm_delete_and_quit_dialog)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									showDialog(ING_DELETE_AND_QUIT_DIALOG);
									Intent intent = new Intent(
											"weiyouUserLogInAndOut");
									intent.putExtra("ActionType", 57);
									intent.putExtra("MucId", mMucID);
									mContext.sendBroadcast(intent);
								}
							}).setNegativeButton(R.string.button_cancel, null);
			dialog = mBuilder.create();
			break;
		case ING_DELETE_AND_QUIT_DIALOG:
			// mDeleteDialog is shared by the quit and subject progress dialogs and points to
			// whichever was built last. setSubject and exitMuc check it before removing their
			// dialog.
			mDeleteDialog = new ProgressDialog(mContext);
			mDeleteDialog
					.setMessage(mContext
							.getString(R.string.ing_delete_and_quit_multichat));
			dialog = mDeleteDialog;
			break;
		case ING_MUC_SET_DIALOG:
			mDeleteDialog = new ProgressDialog(mContext);
			mDeleteDialog
					.setMessage(mContext.getString(R.string.ing_muc_set_subject));
			dialog = mDeleteDialog;
			break;
		case SAVE_MULTI_PROGRESS_DIALOG:
			mSaveMultiProgressDialog = new ProgressDialog(mContext);
			mSaveMultiProgressDialog
					.setMessage(mContext
							.getString(R.string.save_multichats_progress));
			dialog = mSaveMultiProgressDialog;
			break;
		case CANCEL_MULTI_DIALOG:
			mBuilder = new AlertDialog.Builder(this);
			mBuilder.setTitle(R.string.cancel_multichats)
					.setIcon(R.drawable.alertdialog_icon)
					.setMessage(R.string.confirm_cancel_multichats)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									// Confirming goes straight to cancelMultiChats, which shows
									// its own progress dialog.
									cancelMultiChats();
								}
							}).setNegativeButton(R.string.button_cancel, null);
			dialog = mBuilder.create();
			break;
		case CANCEL_MULTI_PROGRESS_DIALOG:
			mCancelMultiProgressDialog = new ProgressDialog(mContext);
			mCancelMultiProgressDialog.setMessage(mContext
					.getString(R.string.cancel_multichats_progress));
			dialog = mCancelMultiProgressDialog;
			break;
		case CLEAR_THREAD_DIALOG:
			mClearThreadDialog = new ProgressDialog(mContext);
			mClearThreadDialog.setMessage(mContext.getText(R.string.waitserver));
			dialog = mClearThreadDialog;
			break;
		case ING_REMOVE_MEMBER_DIALOG:
			mRemoveMemberDialog = new ProgressDialog(mContext);
			mRemoveMemberDialog.setMessage(mContext
					.getString(R.string.ing_remove_muc_member));
			dialog = mRemoveMemberDialog;
			break;
		case WEIBO_EDIT_DIALOG:
			mBuilder = new AlertDialog.Builder(this);
			mBuilder.setNegativeButton(R.string.button_cancel, null)
					.setTitle(R.string.share_to_weibo)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									// The edited text is passed through StringUtil.parseNull and
									// sent unchanged to share2Weibo.
									String txt = StringUtil.parseNull(postWeiboEditText
											.getText().toString());
									share2Weibo(txt);
								}
							}).setView(postWeiboLL);
			// postWeiboLL is the inflated share layout holding postWeiboEditText;
			// showMemberListView builds it once and later calls reuse it.
			weiboEditDialog = mBuilder.create();
			postWeiboEditText
					.setOnFocusChangeListener(new OnFocusChangeListener() {

						public void onFocusChange(View v, boolean hasFocus) {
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

			dialog = weiboEditDialog;
			break;
		case ING_SHARE_MULTI_CHATS:
			mShareMultiChatProgressDialog = new ProgressDialog(mContext);
			mShareMultiChatProgressDialog.setMessage(mContext
					.getText(R.string.waitserver));
			dialog = mShareMultiChatProgressDialog;
			break;

		}
		return dialog;
	}

	/**
	 * Shows the cancel progress dialog before sending the request. cancelMultiChatsFinish removes
	 * the dialog and flips mIsSaved on success.
	 */
	protected void cancelMultiChats() {
		showDialog(CANCEL_MULTI_PROGRESS_DIALOG);
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 93);
		intent.putExtra("MucId", mMucID);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Avatar and grid sizes in pixels, refilled by setPixelSize before each rebuild. Avatars are
	 * scaled to AVATAR_WIDTH by AVATAR_HEIGHT, and the grid height is built from the other two
	 * values.
	 */
	private int AVATAR_HEIGHT;
	private int AVATAR_WIDTH;
	private int GRID_SUB_HEIGHT;
	private int GRID_BOTTOM_MARGIN;

	private void setPixelSize() {
		AVATAR_HEIGHT = UIUtil
				.getPixel(
						mContext.getResources().getDimensionPixelSize(
								R.dimen.chat_member_avatar_height), mContext);
		AVATAR_WIDTH = UIUtil
				.getPixel(
						mContext.getResources().getDimensionPixelSize(
								R.dimen.chat_member_avatar_width), mContext);
		GRID_SUB_HEIGHT = UIUtil
				.getPixel(
						mContext.getResources().getDimensionPixelSize(
								R.dimen.chat_member_grid_sub_height), mContext);
		GRID_BOTTOM_MARGIN = UIUtil
				.getPixel(
						mContext.getResources().getDimensionPixelSize(
								R.dimen.chat_member_grid_bottom_margin),
						mContext);

		MyLog.d("ChatMembersView",
				AVATAR_HEIGHT + "   " + AVATAR_WIDTH + "   " + GRID_SUB_HEIGHT);
	}

	/**
	 * Rebuilds the screen from scratch: setContentView replaces the layout, so every view field is
	 * looked up again and every listener reattached. isFirstTimeShow decides whether members are
	 * requested from the server and whether old grid pages are removed before new ones are added.
	 */
	public void showMemberListView(boolean isFirstTimeShow) {
		setPixelSize();
		setContentView(R.layout.main_chat_members);
		mLoadingView = (RelativeLayout) findViewById(R.id.loading);
		rl_item1 = (RelativeLayout) findViewById(R.id.rl_item1);
		rl_item2 = (RelativeLayout) findViewById(R.id.rl_item2);
		rl_item3 = (RelativeLayout) findViewById(R.id.rl_item3);
		rl_item4 = (RelativeLayout) findViewById(R.id.rl_item4);
		rl_item5 = (RelativeLayout) findViewById(R.id.rl_item5);
		rl_change_background = (RelativeLayout) findViewById(R.id.rl_change_background);
		tv_topic_clear = (TextView) findViewById(R.id.tv_topic_clear);
		tv_notify_add = (TextView) findViewById(R.id.tv_notify_add);
		iv_notify = (ImageView) findViewById(R.id.iv_notify);
		iv_add = (ImageView) findViewById(R.id.iv_add);
		tv_status = (TextView) findViewById(R.id.tv_status);
		mLittlePointRelativeLayout = (LinearLayout) findViewById(R.id.ll_littlepoint);
		mHorizontalScrollLayoutLinerLayout = (RelativeLayout) findViewById(R.id.ll_horizontalScrollLayout);
		mGridViewScrollLayout = (DynamicHorizontalScrollLayout) findViewById(R.id.gridviewscrollview);
		mGridViewScrollLayout.setOutBoundary(true);
		mSubjectTextView = (TextView) findViewById(R.id.tv_subject);
		tv_status.setText((mIsPrivacy) ? R.string.multi_privacy
				: R.string.multi_public);
		// The topic EditText is recreated only while no topic dialog exists, because a built
		// dialog keeps using the same EditText as its view.
		if (setThreadTopicDialog == null)
			setThreadTopicEditText = new EditText(mContext);

		setThreadTopicEditText.setSingleLine(true);
		setThreadTopicEditText.addTextChangedListener(new MyMaxLengthTextWatcher(mContext, 60,
				String.format(
						mContext.getString(R.string.thread_topic_length_limit),
						30,60)));
		
		// 保存多人会话
		if (saveMultiChatEditText == null) {
			saveMultiChatEditText= new EditText(mContext);			
		}
		saveMultiChatEditText.setSingleLine(true);
		saveMultiChatEditText.addTextChangedListener(new MyMaxLengthTextWatcher(
				mContext, 60,
				String.format(
						mContext.getString(R.string.thread_topic_length_limit),
						30, 60)));

		// 分享到微博
		if (postWeiboLL == null) {
			postWeiboLL = (LinearLayout) LayoutInflater.from(mContext).inflate(
					R.layout.share_dialog, null);
		}
		postWeiboEditText = (EditText) postWeiboLL.findViewById(R.id.share_weibo_et);
		postWeiboEditText.addTextChangedListener(new MyMaxLengthTextWatcher(mContext,280,String.format(mContext.getString(R.string.weibo_share_topic_length_limit),140,280)));
		
		// Re-derives single mode from the MucId whenever there are members.
		if (mMemberIdList.length > 0) {
			mSingleMode = StringUtil.isBlank(mMucID);
		}
		showButtonView();

		// Member data must be loaded before the grid pages are built, because the adapters read
		// mMemberMap and mMemberIdList.
		acquireMembersData(isFirstTimeShow);
		setGridViewInScrollLayout(isFirstTimeShow);
		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		rightButton = (Button) findViewById(R.id.bt_right);
		// Only the chat owner sees this button. It toggles remove mode, and its label names the
		// action that leaves the current mode.
		rightButton.setVisibility(IamOwner()?View.VISIBLE:View.GONE);
		rightButton.setText(mInRemoveMembersMode?R.string.finish:R.string.delete_member);
		rightButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SetDeleteMembersMode(!mInRemoveMembersMode);
			}
		});
		mFirstTime = false;
	}

	/**
	 * Shows or hides the remove badge on every drawn member cell and relabels the right button.
	 * Each entry's AvatarPosition, recorded by ImageAdapter.getView, is split into a page index
	 * and a child index to reach the cell.
	 */
	public void SetDeleteMembersMode(boolean b) {
		MyLog.d("ChatMembersView", "change2RemoveMembersMode  "
				+ b);
		mInRemoveMembersMode = b;
		if (mMemberMap != null) {
			for (HashMap<String, Object> item : mMemberMap.values()) {
				if (item != null) {
					int position = (Integer) item.get("AvatarPosition");
					View child_view = mGridAvatar[getPageIndexByPostion(position)]
							.getChildAt(getGridIndexByPostion(position));
					ImageView delete_iv = (ImageView) child_view
							.findViewById(R.id.image_remove_icon);
					delete_iv
							.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
				}
			}
			rightButton.setText(b?R.string.finish:R.string.delete_member);
		}
	}

	/**
	 * Splits members into pages of mPageSize - 1 members plus one add-member cell. Example with
	 * mPageSize 12: 11 members give 11 / 11 = 1 with no remainder, so 1 page; 15 members give 1
	 * plus 1 for the remainder, so 2 pages. An empty list still gets 1 page holding only the add
	 * cell.
	 */
	private void setGridViewInScrollLayout(boolean clear) {
		MyLog.d("ChatMembersView", "setGridViewInScrollLayout");
		if (clear) {
			mGridViewScrollLayout.removeAllViews();
		}
		int id_num = mMemberIdList.length;
		int more = 0;
		if (mMemberIdList.length == 0) {
			more = 0;
			mPageCount = 1 + more;
		} else {
			more = mMemberIdList.length / (mPageSize - 1);
			mPageCount = more
					+ (((mMemberIdList.length % (mPageSize - 1)) == 0) ? 0 : 1);
		}
		// A single page has nothing to scroll to, so scrolling past the edge is turned off.
		if (mPageCount == 1) {
			mGridViewScrollLayout.setOutBoundary(false);
		}

		MyLog.d("ChatMembersView", "mPageCount" + mPageCount);
		// Both arrays are replaced on every build, so mGridAvatar only reaches the cells of the
		// latest build.
		mGridAvatar = new GridView[mPageCount];
		mAdapter = new ImageAdapter[mPageCount];
		for (int currIndex = 0; currIndex < mPageCount; currIndex++) {
			mGridAvatar[currIndex] = new GridView(mContext);
			mGridAvatar[currIndex].setNumColumns(4);
			mGridAvatar[currIndex].setPadding(10, 10, 10, 10);
			mGridAvatar[currIndex].setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			mGridAvatar[currIndex].setVerticalSpacing(8);
			mGridAvatar[currIndex].setSelector(new ColorDrawable(0));// click
																		// no
																		// effect
			mGridAvatar[currIndex].setClickable(true);
			// Height depends on the total member count. Fewer than 4 members plus the add cell fit
			// one row of 4, fewer than 8 fit two, and otherwise the full mPageSize / 4 = 3 rows
			// are used. The same height goes on both containers for every page.
			int height = 0;
			if (id_num < 4) {
				height = (int) (GRID_SUB_HEIGHT + GRID_BOTTOM_MARGIN);
			} else if (id_num < 8) {
				height = (int) (GRID_SUB_HEIGHT * 2 + GRID_BOTTOM_MARGIN);
			} else {
				height = (int) ((mPageSize / 4 * GRID_SUB_HEIGHT) + GRID_BOTTOM_MARGIN);
			}
			MyLog.d("ChatMembersView", "gridHeight " + height
					+ " gv_avater " + mGridAvatar[currIndex]);
			mHorizontalScrollLayoutLinerLayout.getLayoutParams().height = height;
			mGridViewScrollLayout.getLayoutParams().height = height;
			// adapter
			mAdapter[currIndex] = new ImageAdapter(mContext, mMemberIdList,
					currIndex);
			mGridAvatar[currIndex].setAdapter(mAdapter[currIndex]);
			mGridAvatar[currIndex]
					.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							MyLog.d("ChatMembersView", "onItemClick position "
									+ position);
							// Converts the page-local index to an overall position, then subtracts
							// one add cell per earlier page to get the list index. Example: the
							// first cell of page 1 is position 12 and list index 11.
							position = position
									+ mGridViewScrollLayout.mCurrentScreen
									* (mPageSize);
							int listposition = position
									- mGridViewScrollLayout.mCurrentScreen;
							// In remove mode the add cell does nothing and a member cell sends a
							// removal request. Otherwise the add cell opens member selection and a
							// member cell opens that user's profile.
							if (isAddMemberPosition(position)) {
								if(!mInRemoveMembersMode)
									composeNewThreadView();
							} else {
								if (mInRemoveMembersMode) {
									removeMucMember(listposition);
								}
								else {
									mSelectedItem = mMemberMap
											.get(mMemberIdList[listposition]);
									if (mSelectedItem != null)
										openUserInfoView();
								}
							}
						}
					});

			mGridAvatar[currIndex]
					.setOnItemLongClickListener(new OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							MyLog.d("ChatMembersView", "onItemClick position "
									+ position);
							position = position
									+ mGridViewScrollLayout.mCurrentScreen
									* (mPageSize);
							// A long press on a member cell enters remove mode, only for the owner
							// and only when not already in it. Returning true consumes the press.
							if (!isAddMemberPosition(position)
									&& !mInRemoveMembersMode&&IamOwner()) {
								SetDeleteMembersMode(!mInRemoveMembersMode);
							}
							return true;
						}
					});

			mGridViewScrollLayout.addView(mGridAvatar[currIndex]);
			MyLog.d("ChatMembersView", "after addView");
			// Draws the page dots with the first page highlighted; the PageListener below moves
			// the highlight as pages change.
			if (mPageCount > 1)
				setCurrentPage(0);
		}

		mGridViewScrollLayout.setPageListener(new PageListener() {
			public void page(int page) {
				setCurrentPage(page);
			}
		});
	}

	/**
	 * Sends the removal request for the member at this list index and shows the wait dialog;
	 * removeMemberFinish handles the reply. Nothing is sent when the member has no entry in
	 * mMemberMap.
	 */
	protected void removeMucMember(int listposition) {
		HashMap<String, Object> item = mMemberMap
				.get(mMemberIdList[listposition]);
		if (item == null) {
			MyLog.d("ChatMembersView", "item null : listposition "
					+ listposition);
			return;
		}
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 123);
		intent.putExtra("MucId", mMucID);
		intent.putExtra("UserWeiboId", (String) item.get("UserWeiboId"));
		sendBroadcast(intent);
		mMemberToRemove = (String) item.get("UserWeiboId");
		showDialog(ING_REMOVE_MEMBER_DIALOG);
	}

	/**
	 * Rebuilds the page dots: one ImageView per page, with its id equal to the page index, and the
	 * dot whose id equals page gets the selected background. Nothing is drawn for a single page.
	 */
	protected void setCurrentPage(int page) {

		if (mPageCount != 1) {

			mLittlePointRelativeLayout.removeAllViews();

			for (int i = 0; i < mPageCount; i++) {

				mLittlePointImageView = new ImageView(mContext);

				mLittlePointImageView
						.setBackgroundResource(R.drawable.bg_img_item);

				mLittlePointImageView.setId(i);

				if (mLittlePointImageView.getId() == page) {
					mLittlePointImageView
							.setBackgroundResource(R.drawable.bg_img_item_true);
				}

				mLittlePointRelativeLayout.addView(mLittlePointImageView);

			}

		}

	}

	private void refreshSaveOrDeleteMultiButton() {
		mSaveOrCancelTV.setText(mIsSaved?R.string.cancel_multichats
				:R.string.save_multichats);
	}

	/**
	 * The reply carries the chat id as a long in the phoneno extra, and replies for other chats
	 * are ignored. On success the ids are reread from the local table and the member map and
	 * avatar cache are emptied. The rebuild with isFirstTimeShow true then redraws everyone and
	 * requests the member list from the server again.
	 */
	public void removeMemberFinish(Intent intent) {
		int resp_code = intent.getIntExtra("RespCode", -1);
		long chatsid = intent.getLongExtra("phoneno", 0);
		if (mMucID.equals(String.valueOf(chatsid))) {
			if (mRemoveMemberDialog != null && mRemoveMemberDialog.isShowing()) {
				mRemoveMemberDialog.cancel();
			}
			if (resp_code != 0) {
				showToast(StringUtil.getMultiChatErrToastId(resp_code));
			} else {
				refreshMemberList();
				mMemberMap.clear();
				mMemoryCache.evictAll();
				// Leaves remove mode when no members are left.
				if(mMemberIdList==null||mMemberIdList.length==0){
					SetDeleteMembersMode(false);
				}
				showMemberListView(true);
			}
		}
	}

	/**
	 * Parses mMucID as a long for the table lookup, so it must be numeric here.
	 */
	private void refreshMemberList() {
		mMemberIdList = WeiyouService.mTabCollection
				.getMultiChatMemberIDs(Long.parseLong(mMucID));
		moveOwner2First();
	}

	/**
	 * Sets row labels, visibility and click handlers for the current mode. In single mode row 1
	 * changes the background, row 2 is hidden and row 3 clears the record. In a multi-user chat
	 * row 1 edits the topic, row 2 toggles notifications, row 3 saves or cancels the chat, row 4
	 * clears the record, and the exit button quits.
	 */
	private void showButtonView() {
		if (mSingleMode) {
			tv_topic_clear.setText(R.string.clear_thread_record);
			tv_notify_add.setText(R.string.add_member);
			iv_add.setVisibility(View.VISIBLE);
			RelativeLayout rl_12 = (RelativeLayout) findViewById(R.id.rl_12);
			rl_12.setVisibility(View.GONE);
		} else {
			tv_topic_clear.setText(R.string.thread_topic);
			tv_notify_add.setText(R.string.message_notify_setting);
		}
		mSubjectTextView.setText(mThreadTopic);
		setThreadTopicEditText.setText(mThreadTopic);
		saveMultiChatEditText.setText(mThreadTopic);
		mWeiboSubject = StringUtil.isBlank(mThreadTopic) ? ""
				: "#" + mThreadTopic + "#";
		String templateString = mRunnings.getString("weibo_text_template", "");
		if(TextUtils.isEmpty(templateString))
			templateString =getString(R.string.weibo_text_template_version0);
		mPostWeibo = String.format(
				templateString,
				mWeiboSubject, mMucAdsUrl);
		mPostWeibo = mPostWeibo.replace("\\@", "@");
		postWeiboEditText.setText(mPostWeibo);
		int visble = mSingleMode ? View.INVISIBLE : View.VISIBLE;
		rl_item4.setVisibility(visble);
		rl_item5.setVisibility(visble);
		Button deleteAndQuitButton = (Button) findViewById(R.id.bt_exit);

		mSaveOrCancelTV = (TextView) findViewById(R.id.tv_save_cancel);
		rl_item3.findViewById(R.id.tv_save_cancel);
		if (mSaveOrCancelTV == null) {
			MyLog.d("ChatMembersView", "mSaveOrCancelTV null");
		}
		mSaveOrCancelTV.setText(mIsSaved ? R.string.cancel_multichats
				: R.string.save_multichats);
		if (mSingleMode) {
			mSaveOrCancelTV.setText(R.string.clear_thread_record);
		}
		iv_notify.setVisibility(visble);
		if (mSingleMode) {
			rl_item1.setVisibility(View.VISIBLE);
			rl_item2.setVisibility(View.GONE);
			tv_topic_clear
					.setText(R.string.chatmember_changebackground);
			rl_change_background.setVisibility(View.GONE);
		}
		// The topic row is disabled only for a public multi-user chat whose owner is unknown or
		// someone else; single mode and private chats always allow it.
		boolean mUpdateSubjectFlag = ((TextUtils.isEmpty(mMucOwnerId) || !mMucOwnerId
				.equals(XmsConn.getWeiboId(mContext)))
				&& !mIsPrivacy && !mSingleMode) ? false : true;
		rl_item1.setEnabled(mUpdateSubjectFlag);
		ImageView image_goto_subject = (ImageView) findViewById(R.id.image_goto_subject);
		image_goto_subject
				.setVisibility(mUpdateSubjectFlag ? View.VISIBLE : View.GONE);
		rl_item1.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				if (mSingleMode) {
					openBackgroundView();
				} else {
					mInSaveMultiMode = false;
					MyLog.d("ChatMembersView", "mInSaveMultiMode1 "
							+ mInSaveMultiMode);
					showDialog(THREAD_TOPIC_DIALOG);
				}
			}
		});
		if (!mSingleMode) {
			mMessageNotifySelected = WeiyouService.mTabCollection
					.getMultiChatNotificationFlag(Long.parseLong(mMucID));
			changeCheckBoxBackground(iv_notify, mMessageNotifySelected);
		}
		rl_item2.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				if (mSingleMode) {
					composeNewThreadView();
				} else {
					// The checkbox state flips first. The stored value is 0 when the box is
					// checked and 1 when it is cleared.
					mMessageNotifySelected = !mMessageNotifySelected;
					WeiyouService.mTabCollection
							.setMultiChatNotificationFlag(
									Long.parseLong(mMucID),
									!mMessageNotifySelected ? 1 : 0);
					changeCheckBoxBackground(iv_notify, mMessageNotifySelected);
				}
			}
		});

		rl_change_background.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openBackgroundView();
			}
		});

		rl_item3.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				if (mSingleMode) {
					showDialog(CLEAR_RECORD_DIALOG);
				} else {
					// An unsaved chat is saved at once when it already has a topic, or when the
					// user is neither the owner nor in a private chat. Otherwise the save dialog
					// asks for a name first, with mInSaveMultiMode set so setSubject continues the
					// save.
					if (!mIsSaved) {				
						MyLog.d("ChatMembersView", "IamOwner="+IamOwner()+" mIsPrivacy="+mIsPrivacy);
						if(StringUtil.isNotBlank(mThreadTopic)||!(IamOwner()||mIsPrivacy))
							saveMultiChats();
						else{
							mInSaveMultiMode = true;
							MyLog.d("ChatMembersView", "mInSaveMultiMode2 "
									+ mInSaveMultiMode);
							showDialog(SAVE_MULTICHAT_DIALOG);
						}
					} else {
						showDialog(CANCEL_MULTI_DIALOG);
					}
				}
			}
		});
		rl_item4.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				showDialog(CLEAR_RECORD_DIALOG);
			}
		});
		deleteAndQuitButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(DELETE_AND_QUIT_DIALOG);
			}
		});
	}

	/**
	 * Returns false when the user's own weibo id is empty, so an unknown user never counts as
	 * owner even if mMucOwnerId is also empty.
	 */
	private boolean IamOwner() {
		String MyId = XmsConn.getWeiboId(mContext);
		return !TextUtils.isEmpty(MyId)? MyId.equals(mMucOwnerId) : false;
	}

	/**
	 * MucId is sent as a Long here, unlike the other requests, which send the string.
	 * share2WeiboFinish closes the wait dialog.
	 */
	protected void share2Weibo(String txt) {
		MyLog.d("ChatMembersView", "share to weibo ");
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("weibo_content", txt);
		intent.putExtra("ActionType", 120);
		intent.putExtra("MucId", Long.valueOf(mMucID));
		mContext.sendBroadcast(intent);
		showDialog(ING_SHARE_MULTI_CHATS);
	}

	private void saveMultiChats() {
		showDialog(SAVE_MULTI_PROGRESS_DIALOG);
		Intent i = new Intent("weiyouUserLogInAndOut");
		i.putExtra("ActionType", 84);
		i.putExtra("MucId", mMucID);
		mContext.sendBroadcast(i);
	}

	/**
	 * RespCode defaults to 0 when absent, which counts as success.
	 */
	public void saveMultiChatsFinish(Intent intent) {
		int code = intent.getIntExtra("RespCode", 0);
		if (mSaveMultiProgressDialog != null
				&& mSaveMultiProgressDialog.isShowing()) {
			removeDialog(SAVE_MULTI_PROGRESS_DIALOG);
		}
		if (code == 0) {
			mIsSaved = true;
			refreshSaveOrDeleteMultiButton();
		} else {
			showToast(R.string.save_multichats_failed);
		}
	}

	private void changeCheckBoxBackground(ImageView view, boolean CheckStatus) {
		view.setImageResource(CheckStatus ? R.drawable.checkbox_2
				: R.drawable.checkbox_1);
	}


	/**
	 * mSelectedItem must be set by the grid click handler before this runs.
	 */
	protected void openUserInfoView() {

		Intent intent = new Intent(mContext, UserInfoView.class);
		String weiboid = (String) mSelectedItem.get("UserWeiboId");
		intent.putExtra("UserWeiboId", weiboid);
		mContext.startActivity(intent);
	}

	/**
	 * Opens member selection with the current members; the result returns to onActivityResult with
	 * request code 6.
	 */
	private void composeNewThreadView() {
		Intent intent = new Intent(mContext, CreateMultiChatsView.class);
		intent.putExtra("Title", mContext.getText(R.string.select_fav));
		intent.putExtra("SmsAddress", mMemberIdList);
		intent.putExtra("MultiChatOpen", true);
		intent.putExtra("MucId", mMucID);
		intent.putExtra("ModeDirectOpen", mSingleMode);
		mContext.startActivityForResult(intent, 6);

	}

	/**
	 * Result code 17 finishes this screen. Ids returned in SmsAddress are appended after the
	 * current members, and the screen is rebuilt with isFirstTimeShow true.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent selectFavIntent) {
		MyLog.d("ChatMembersView", "resultCode " + resultCode
				+ " requestCode " + requestCode);
		if(resultCode == 17){
			mContext.finish();
		}
		if (selectFavIntent != null) {
			ArrayList<String> list = new ArrayList<String>();
			for (String string : mMemberIdList) {
				list.add(string);
			}
			String tmp[] = selectFavIntent.getStringArrayExtra("SmsAddress");
			String string;
			for (int i = 0, length = tmp.length; i < length; i++) {
				string = tmp[i];
				list.add(string);
			}
			mMemberIdList = new String[list.size()];
			list.toArray(mMemberIdList);
			MyLog.d("ChatMembersView", "returned num "
					+ mMemberIdList.length);
			showMemberListView(true);
			super.onActivityResult(requestCode, resultCode, selectFavIntent);
		}

	}

	/**
	 * Fills mMemberMap for each id in mMemberIdList. On the first multi-chat show it asks the
	 * server for the member list but uses the ids it already holds. On later multi-chat shows it
	 * rereads ids from the local table, puts the owner first and empties the map. Single mode uses
	 * the ids it was given.
	 */
	private void acquireMembersData(boolean isFirstShow) {
		if (isFirstShow && !mSingleMode) {
			// query members' info from server.
			getMucMembersList();
		}
		if(!isFirstShow && !mSingleMode){
			mMemberIdList = WeiyouService.mTabCollection
					.getMultiChatMemberIDs(Long.parseLong(mMucID));
			moveOwner2First();
			mMemberMap.clear();
		}
		Cursor cur;
		for (int i = 0; i < mMemberIdList.length; i++) {
			cur = WeiyouService.mTabCollection
					.getNameAndAvatar(mMemberIdList[i]);
			// When the screen was opened from Weibo and the first member is unknown locally, a
			// placeholder is stored, that member is queried from the server and the loop stops.
			// Later members may therefore get no entry on this pass.
			if (isFirstShow&&i == 0&&!cur.moveToFirst()&&calledFromWeibo) {
				HashMap<String, Object> item = mMemberMap
						.get(mMemberIdList[i]);
				if (item == null) {
					item = new HashMap<String, Object>();
					item.put("UserWeiboId", mMemberIdList[i]);
					item.put("UserNick", "");
					item.put("UserGender", 2);
					mMemberMap.put(mMemberIdList[i], item);
				}
				cur.close();
				queryFromServer(mMemberIdList[i]);
				break;
			}
			// Cursor columns are id, name, avatar file, gender and remark; a remark, when present,
			// is shown instead of the name. Existing entries are updated in place, so a recorded
			// AvatarPosition survives.
			if (cur.moveToFirst()) {
				String weiboid = cur.getString(0);
				String name = cur.getString(1);
				String avatarfile = cur.getString(2);
				int gender = cur.getInt(3);
				String remark = cur.getString(4);
				HashMap<String, Object> item = mMemberMap
						.get(mMemberIdList[i]);
				if (item == null) {
					item = new HashMap<String, Object>();
					item.put("UserWeiboId", weiboid);
					item.put("UserNick",TextUtils.isEmpty(remark)?StringUtil.parseNull(name):remark);
					item.put("UserAvatarPath", StringUtil.parseNull(avatarfile));
					item.put("UserGender", gender);
					item.put("UserRemark", remark);
					mMemberMap.put(weiboid, item);
				} else {
					item.put("UserWeiboId", weiboid);
					item.put("UserNick",TextUtils.isEmpty(remark)?StringUtil.parseNull(name):remark);
					item.put("UserAvatarPath", StringUtil.parseNull(avatarfile));
					item.put("UserGender", gender);
					item.put("UserRemark", remark);
				}
			}else{
				HashMap<String, Object> item = mMemberMap
						.get(mMemberIdList[i]);
				// Members with no local row get a placeholder with an empty nickname and gender 2.
				if (item == null) {
					item = new HashMap<String, Object>();
					item.put("UserWeiboId", mMemberIdList[i]);
					item.put("UserNick", "");
					item.put("UserGender", 2);
					mMemberMap.put(mMemberIdList[i], item);
				}
			}
			cur.close();
		}

	}

	// This method is used to query the account from server
	public void queryFromServer(String id) {
		// set progress bar.
		MyLog.d("ChatMembersView", "queryFromServer id: "
				+ id);
		// Shows the loading view, which parseRefreshResult or parseRefreshMucMembersResult hides
		// again.
		mLoadingView.setVisibility(View.VISIBLE);
		int action = 20;
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", action);
		intent.putExtra("UserWeiboId", id);
		mContext.sendBroadcast(intent);
	}

	public void getMucMembersList() {
		// set progress bar.
		MyLog.d("ChatMembersView", "getMucMembersList mucid: "
				+ mMucID);
		mLoadingView.setVisibility(View.VISIBLE);
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 105);
		intent.putExtra("MucId", mMucID);
		mContext.sendBroadcast(intent);
	}

	private void unregisterReceivers() {
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	/**
	 * The subject progress dialog is removed and the three topic views updated only when that
	 * dialog is showing. On success during a save, the save request follows. On failure,
	 * mThreadTopic is taken from the topic field's text and the error toast is chosen from the
	 * code.
	 */
	public void setSubject(Intent intent) {
		int code = intent.getIntExtra("RespCode", 0);
		if (code == 0) {
			if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
				removeDialog(ING_MUC_SET_DIALOG);
				setThreadTopicEditText.setText(mThreadTopic);
				saveMultiChatEditText.setText(mThreadTopic);
				mSubjectTextView.setText(mThreadTopic);
			}
			if (mInSaveMultiMode) {
				saveMultiChats();
			}
		} else {
			if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
				removeDialog(ING_MUC_SET_DIALOG);
			}
			mThreadTopic = setThreadTopicEditText.getText()
					.toString();
			showToast(StringUtil.getMultiChatErrToastId(code));
		}

	}

	/**
	 * Decides whether an overall position is an add-member cell. Past the first cell of the last
	 * page, the add cell is at member count plus page count minus 1; on earlier positions it is
	 * the last cell of a page, index mPageSize - 1. Example with 15 members and 2 pages: positions
	 * 11 and 16 are add cells, and 12 is a member. With an empty member list every position is the
	 * add cell.
	 */
	public boolean isAddMemberPosition(int position) {
		boolean isAddPosition = true;
		if (mMemberIdList.length != 0) {

			if (position > (mPageCount - 1) * mPageSize) {
				isAddPosition = position == (mMemberIdList.length + mPageCount - 1) ? true
						: false;
			} else {
				isAddPosition = (position > 0 && position % mPageSize == mPageSize - 1) ? true
						: false;
			}
		}
		return isAddPosition;
	}

	/**
	 * Reuses one Toast, so a new message replaces the previous one instead of waiting behind it.
	 */
	private void showToast(int res) {
		mToast.setText(res);
		mToast.show();
	}

	/**
	 * On success this acts only while the quit progress dialog is showing: it removes the dialog,
	 * broadcasts weiyouActionUnusedchatFinishSingle, sets result 7 and finishes.
	 */
	public void exitMuc(Intent intent) {
		int code = intent.getIntExtra("RespCode", 0);
		if (code == 0) {
			if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
				removeDialog(ING_DELETE_AND_QUIT_DIALOG);
				sendBroadcast(new Intent("weiyouActionUnusedchatFinishSingle"));
				setResult(7);
				finish();
			}
		} else {
			if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
				removeDialog(ING_DELETE_AND_QUIT_DIALOG);
			}
			showToast(R.string.muc_exit_failed);
		}
	}

	/**
	 * Closes the quit or subject dialog, the remove-member dialog and the share dialog if showing;
	 * the save, cancel and clear progress dialogs stay open.
	 */
	public void networkFail(Intent intent) {
		if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
			mDeleteDialog.dismiss();
		}
		if (mRemoveMemberDialog != null && mRemoveMemberDialog.isShowing()) {
			mRemoveMemberDialog.dismiss();
		}
		if (mShareMultiChatProgressDialog != null
				&& mShareMultiChatProgressDialog.isShowing()) {
			mShareMultiChatProgressDialog.dismiss();
		}
		showToast(R.string.toast_network_fails);
	}

	/**
	 * Stores the new avatar path. When the member's cell has been drawn, it also decodes the
	 * avatar, shows it scaled, and replaces the cached bitmap under the member's id.
	 */
	public void changeAvatar(Intent intent) {
		String wbid = intent.getStringExtra("UserWeiboId");
		String avatarpath = intent.getStringExtra("UserAvatarId");
		HashMap<String, Object> item = mMemberMap.get(wbid);
		if (item != null) {
			item.put("UserAvatarPath", avatarpath);
			if (item.get("AvatarPosition") != null) {
				int position = (Integer) item.get("AvatarPosition");
				View v = mGridAvatar[getPageIndexByPostion(position)]
						.getChildAt(getGridIndexByPostion(position));
				if (v != null) {
					ImageView iv = (ImageView) v.findViewById(R.id.image_item);
					Bitmap bt = BitmapUtil.getAvatarBitmap(avatarpath, mContext);
					iv.setImageBitmap(BitmapUtil.scaleImageToFixSize(bt,
							AVATAR_WIDTH, AVATAR_HEIGHT));
					mMemoryCache.remove(wbid);
					mMemoryCache.put(wbid, bt);
				}
			}
		}
	}

	// Converts an overall avatar position to the child index inside its page's GridView
	private int getGridIndexByPostion(int position) {
		return (position - (getPageIndexByPostion(position) * mPageSize));
	}

	// The function returns the page index of GridView which take the created
	// avatar at the
	// position
	private int getPageIndexByPostion(int position) {
		return (position / mPageSize);
	}

	public void cancelMultiChatsFinish(Intent intent) {
		int code = intent.getIntExtra("RespCode", 0);
		if (mCancelMultiProgressDialog != null
				&& mCancelMultiProgressDialog.isShowing()) {
			removeDialog(CANCEL_MULTI_PROGRESS_DIALOG);
		}
		if (code == 0) {
			mIsSaved = !mIsSaved;
			refreshSaveOrDeleteMultiButton();
		} else {
			showToast(R.string.cancel_multichats_failed);
		}
	}

	/**
	 * Stores the remark on the member's entry and, when the cell has been drawn, writes the remark
	 * into its nickname text.
	 */
	public void changeRemark(Intent intent) {
		String wbid = intent.getStringExtra("UserWeiboId");
		String remark = intent.getStringExtra("UserRemark");
		if (mMemberMap != null) {
			HashMap<String, Object> item = mMemberMap.get(wbid);
			if (item != null) {
				item.put("UserRemark", remark);
				if (item.get("AvatarPosition") != null) {
					int position = (Integer) item.get("AvatarPosition");
					View v = mGridAvatar[getPageIndexByPostion(position)]
							.getChildAt(getGridIndexByPostion(position));
					if (v != null) {
						TextView tv = (TextView) v.findViewById(R.id.nick_item);
						tv.setText(remark);
						MyLog.d("ChatMembersView", "changeRemark "
								+ remark);
					}
				}
			}
		}
	}
	
	/**
	 * StatusCode defaults to -2 when absent, which counts as failure; either way the wait dialog
	 * is removed.
	 */
	public void clearThreadResult(Intent intent) {
		int status = intent.getIntExtra("StatusCode", -2);
		if (status == 0) {
			removeDialog(CLEAR_THREAD_DIALOG);
			showToast(R.string.clearthreadsuccess);
		} else {
			removeDialog(CLEAR_THREAD_DIALOG);
			showToast(R.string.clearthreadfalse);
		}
	}
	
	/**
	 * Removes the clear-thread wait dialog and shows the offline toast instead of a result.
	 */
	public void clearThreadResult() {	
		removeDialog(CLEAR_THREAD_DIALOG);
		showToast(R.string.relationoffline);
	}

	/**
	 * Adapter for one grid page; curPage fixes which overall positions the page shows. The
	 * member-list argument is not stored, and the outer mMemberIdList is read directly.
	 */
	class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private int curPage;

		public ImageAdapter(Context context, String[] mMemberIdList, int page) {
			mContext = context;
			curPage = page;

		}

		/**
		 * Total cells equal the member count plus one add cell per page. A page shows the leftover
		 * cells when that total ends inside it, and a full page otherwise. Example with 15 members
		 * on 2 pages: total 17, so page 0 shows 12 and page 1 shows 17 - 12 = 5.
		 */
		public int getCount() {
			int i = curPage * mPageSize;
			int iEnd = i + mPageSize;
			int size = mMemberIdList.length + mPageCount;
			if (size > i && size < iEnd) {
				return (size - i);
			} else {
				return mPageSize;
			}
		}

		public Object getItem(int position) {
			return mMemberIdList[position];
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("unchecked")
		public View getView(int p, View convertView, ViewGroup parent) {
			// Overall position of this cell; the list index below subtracts one add cell per
			// earlier page.
			int position = p + curPage * mPageSize;
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.avatar_nickname, null);
			ImageView iv = (ImageView) view.findViewById(R.id.image_item);
			TextView tv = (TextView) view.findViewById(R.id.nick_item);
			ImageView delete_iv = (ImageView) view
					.findViewById(R.id.image_remove_icon);
			ImageView mask_iv = (ImageView) view
					.findViewById(R.id.image_item_mask);
			mask_iv.setImageResource(R.drawable.custom_chatmembers_mask);
			if (isAddMemberPosition(position)) {
				MyLog.d("ChatMembersView",
						"add position getView position : " + position);

				// The add cell shows the add-people image scaled to avatar size and hides the name
				// and the remove badge.
				Bitmap bt = BitmapFactory.decodeResource(getResources(),
						R.drawable.btn_add_people);
				Bitmap test = BitmapUtil.scaleImageToFixSize(bt, AVATAR_WIDTH,
						AVATAR_HEIGHT);
				MyLog.d("ChatMembersView", "avatar " + test.getWidth()
						+ " " + test.getHeight());
				iv.setImageBitmap(BitmapUtil.scaleImageToFixSize(bt,
						AVATAR_WIDTH, AVATAR_HEIGHT));
				tv.setVisibility(View.GONE);
				delete_iv.setVisibility(View.GONE);
			} else {
				if (mInRemoveMembersMode)
					delete_iv.setVisibility(View.VISIBLE);
				else
					delete_iv.setVisibility(View.INVISIBLE);
				int listPosition = position - curPage;
				HashMap<String, Object> item = mMemberMap
						.get(mMemberIdList[listPosition]);
				if (item == null) {
					MyLog.d("ChatMembersView", "cannot find item "
							+ mMemberIdList[listPosition]);
					return view;
				}
				// Records where this member is drawn, so SetDeleteMembersMode, changeAvatar and
				// changeRemark can find the cell later.
				item.put("AvatarPosition", position);

				String weiboid = (String) item.get("UserWeiboId");
				String avatarfile = StringUtil.parseNull((String) item
						.get("UserAvatarPath"));

				int gender = ((Integer) item.get("UserGender"));
				// An empty avatar path triggers a background download request for that member's
				// avatar.
				if (avatarfile.length() == 0) {
					UIUtil.notifyBackgroundDownloadAvatar(mContext,
							mMemberIdList[listPosition],
							"180");
				}
				if (!StringUtil.isBlank(weiboid)) {
					// A bitmap is decoded and cached only on a cache miss or when the cached one
					// was recycled.
					if (mMemoryCache.get(weiboid) == null
							|| mMemoryCache.get(weiboid).isRecycled()) {
						if (StringUtil.isNotBlank(weiboid)) {
							Bitmap bt = BitmapUtil.getAvatarBitmap(avatarfile,
									mContext, gender);
							mMemoryCache.put(weiboid, bt);
						}
					}
					Bitmap avatar_bt = mMemoryCache.get(weiboid);
					iv.setImageBitmap(BitmapUtil.scaleImageToFixSize(avatar_bt,
							AVATAR_WIDTH, AVATAR_HEIGHT));
					tv.setVisibility(View.VISIBLE);
					tv.setText((String) item.get("UserNick"));
				}
			}
			return view;
		}

	}

	/**
	 * Single mode passes the first member's id and that thread's background id; a multi-user chat
	 * passes mMucID and its background id.
	 */
	public void openBackgroundView() {
		UIUtil.openSelectBackgroundView(mContext,mSingleMode?mMemberIdList[0]:mMucID,mSingleMode?WeiyouService.mTabCollection.weiThreadsTable
				.getBackgroundId(mMemberIdList[0]):WeiyouService.mTabCollection.weiMultiChatsTable
				.getBackgroundId(mMucID));
	}

	/**
	 * On success the status label switches to public.
	 */
	public void share2WeiboFinish(Intent intent) {
		long chatsid = intent.getLongExtra("phoneno", 0);
		int code = intent.getIntExtra("RespCode", -1);
		MyLog.d("ChatMembersView", "share2WeiboFinish code "
				+ code + " chatsid " + chatsid + " mMucid " + mMucID);
		if (mShareMultiChatProgressDialog != null
				&& mShareMultiChatProgressDialog.isShowing()) {
			mShareMultiChatProgressDialog.cancel();
		}
		if (code != 0) {
			mContext.showToast(StringUtil.getMultiChatErrToastId(code));
		} else {
			showToast(R.string.share_success);
			tv_status.setText(R.string.multi_public);
		}
	}

	/**
	 * Returning false stops the search key from opening search on this screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Shared by the quit and subject progress dialogs; see onCreateDialog.
	 */
	private ProgressDialog mDeleteDialog;
	private AlertDialog.Builder mBuilder;
	private DynamicHorizontalScrollLayout mGridViewScrollLayout;
	/**
	 * Set by setGridViewInScrollLayout and read by the adapters, setCurrentPage and
	 * isAddMemberPosition.
	 */
	private int mPageCount;
	private RelativeLayout mHorizontalScrollLayoutLinerLayout;
	private RelativeLayout rl_item1;
	private RelativeLayout rl_item2;
	private RelativeLayout rl_item3;
	private RelativeLayout rl_item4;
	private RelativeLayout rl_item5;
	private RelativeLayout rl_change_background;
	private TextView tv_topic_clear;
	private TextView tv_notify_add;
	private ImageView iv_notify;
	private ImageView iv_add;
	private TextView tv_status;
	private ImageView mLittlePointImageView;
	private LinearLayout mLittlePointRelativeLayout;
	private HashMap<String, Object> mSelectedItem;
	private String mWeiboSubject;
	private String mPostWeibo;
	private RelativeLayout mLoadingView;
	/**
	 * True while a save waits for the chat to be named; setSubject then sends the save request.
	 */
	private boolean mInSaveMultiMode;
	private String mMucAdsUrl;

}
