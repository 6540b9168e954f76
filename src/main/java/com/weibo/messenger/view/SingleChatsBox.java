package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.table.AbstractTable;

/**
 * Chat screen for a one-to-one chat. Every service broadcast sent here uses the action
 * "weiyouUserLogInAndOut" with ThreadCategory 0; its preference keys are the friend's weibo id.
 */
@SuppressLint("ParserError")
public class SingleChatsBox extends ChatsBoxView implements SensorEventListener {

	private final static String TAG = "SingleChatsBox";

	private SingleChatsBox mContext;
	private String mFriendAvatarFile = "";
	private View mTypingFootView = null;
	private long mTypingSentAt = 0L;
	private ImageView mFlowersView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		MyLog.d(TAG, "SingleChatsBox - onCreate()!");

		mContext = this;
		
		// The value 0 must stay in step with the category passed to UIUtil.getBackground and the
		// ThreadCategory sent when clearing records.
		mCategory = 0;
		mDraftSuffix = "";
		mAttachmentDraftSuffix = "";
		mSmsTableName = "sms";
		mIdsExtra = "single_weibos";
		mLocalsExtra = "single_locals";
		mSendTextActionType = 15;
		mOlderOnServer = true;
		mRawIdColumn = "rawId";
	 	
		if (!startChat()) {
			return;
		}
		// A remark given to the friend is shown instead of the nickname.
		String remark = getIntent().getStringExtra("remark");
		if (StringUtil.isNotBlank(remark)) {
			setChatName(remark);
		}
		mFriendAvatarFile = StringUtil.parseNull(WeiyouService.mTabCollection.getAvatarid(mChatNumber));
		mUnreadCount = getUnreadCount();
		showChat(R.layout.list_singlechats, "weiyouActionUnusedchatFinishSingle");
	}

	// One receiver instance handles every action below. It is only created when none exists.
	protected void registerReceivers() {
		if (mChatsRefreshRec == null) {
			mChatsRefreshRec = ReceiverFactory.create(23);
		}

		IntentFilter myFil = new IntentFilter("weiyouChatsBoxRefresh");
		String[] actions = { "weiyouUpdateSmsStatus", "weiyouActionRemoveSmsFinish",
				"weiyouActionBigMsgProgress", "weiyouActionBigMsgForward", "weiyouActionOnLine",
				"weiyouActionAddBuddy", "weiyouActionHideAudioImageView", "weiyouActionCancelAudioFinish",
				"weiyouActionSenderCancelAudio", "weiyouActionUpdateAudioRemainTime", "weiyouActionEndAudio",
				"weiyouActionLoadMoreConversation", "weiyouActionThumnailDownloadFinish", "weiyouActionForceExit",
				"weiyouActionLoginFail", "weiyouActionChatsBoxContentRefresh", "weiyouActionCloundsFailure",
				"weiyouActionNetworkFail", "weiyouReceiveMsgTyping", "weiyouActionClearThreadResult",
				"weiyouActionClearThreadResultFalse", "weiyouActionGetFilteredPhoto", "weiyouActionMsgPriview",
				"weiyouBuddySuggestRefresh", "weiyouActionAddBlackList", "weiyouWishRefresh",
				"weiyouActionGetRecordVideo", "weiyouActionPictureDownloadRefresh",
				"weiyouActionUnusedchatFinishMulti", "weiyouActionUnusedchatFinishPoitopicMulti",
				"weiyouActionUnusedchatFinishGridMulti" };
		for (String action : actions) {
			myFil.addAction(action);
		}

		registerReceiver(mChatsRefreshRec, myFil);
	}

	public void removeDeleteLoadingDialog() {
		removeDialog(DELETE_LOADING_DIALOG);
	}

	// A received rose shows a rose over the chat for three seconds.
	public void checkFlowersShow(String smsbody) {
		if (!smsbody.contains("[玫瑰]")) {
			return;
		}
		if (mFlowersView == null) {
			mFlowersView = new ImageView(mContext);
			mFlowersView.setImageResource(R.drawable.icon_rose);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mOuterLayout.addView(mFlowersView, lp);
		}
		mFlowersView.setVisibility(View.VISIBLE);
		mFlowersView.startAnimation(mFlyInAnimation);
		mFlowersView.postDelayed(new Runnable() {
			public void run() {
				mFlowersView.setVisibility(View.GONE);
			}
		}, 3000);
	}

	// Answer to adding the friend (RespCode 0 is success); "again" marks a repeated request.
	public void parseAddBuddyResult(int code, boolean again) {
		removeDialog(LOADING_DIALOG);
		if (code == 0) {
			findViewById(R.id.bt_addfriend).setVisibility(View.GONE);
			showToast(again ? R.string.already_add_to_favs_list : R.string.after_add);
		} else {
			showToast(R.string.add_buddy_fails);
		}
	}

	public void setMoreRecordRLProgressing(boolean progressing) {
		setMoreRecordRLProgressing(progressing, false);
	}

	// After a network failure the cached rows are dropped so the list is rebuilt from the table.
	public void clearData() {
		mItemMap.clear();
		mLastTimeStamp = 0L;
	}

	// The friend is typing: a typing row shows under the messages for five seconds.
	public void showTypingFootview(String weiboid) {
		if (!getChatNumber().equals(weiboid)) {
			return;
		}
		if (mTypingFootView == null) {
			mTypingFootView = mInflater.inflate(R.layout.item_typing_message, null);
			mListView.addFooterView(mTypingFootView, null, false);
		}
		mTypingFootView.setVisibility(View.VISIBLE);
		ImageView typing = (ImageView) mTypingFootView.findViewById(R.id.iv_typing);
		((AnimationDrawable) typing.getDrawable()).start();
		scrollToBottom();
		mTypingFootView.removeCallbacks(mHideTyping);
		mTypingFootView.postDelayed(mHideTyping, 5000);
	}

	private Runnable mHideTyping = new Runnable() {
		public void run() {
			mTypingFootView.setVisibility(View.GONE);
		}
	};

	// Answer to putting the friend on the blacklist (action 78); 0 is success.
	public void addblackafterserver(int statusCode) {
		removeDialog(LOADING_DIALOG);
		if (statusCode == 0) {
			showToast(R.string.addblacksuccess);
			findViewById(R.id.talk_block).setVisibility(View.VISIBLE);
		} else {
			showToast(R.string.addblackfail);
		}
	}

	@Override
	protected AbstractTable getSmsTable() {
		return WeiyouService.mTabCollection.weiSmsTable;
	}

	// The thread list counts what is still unread here.
	@Override
	protected void setSmsReadState(long[] rawids, boolean played) {
		super.setSmsReadState(rawids, played);
		ContentValues cv = new ContentValues();
		cv.put("unread_count", getUnreadCount());
		WeiyouService.mTabCollection.weiThreadsTable.update(cv, "phoneno=?", new String[] { getChatNumber() });
	}

	@Override
	protected long insertSms(String number, String body, String subject, int protocol, String thumbnail) {
		return WeiyouService.mTabCollection.sendSms(number, body, subject, protocol, thumbnail);
	}

	@Override
	protected int showReadCount(TextView lastmarktv, long id) {
		lastmarktv.setText(R.string.status_sms_read);
		return 1;
	}

	@Override
	protected void putClearThreadTarget(Intent intent) {
		// A one-to-one chat is cleared on the server by its address.
		intent.putExtra("SingleMode", true);
		intent.putExtra("SmsAddress", new String[] { mChatNumber });
	}

	@Override
	protected void putChatIdExtra(Intent intent) {
		intent.putExtra("UserWeiboId", getChatNumber());
	}

	@Override
	protected void openSelectBackground() {
		UIUtil.openSelectBackgroundView(mContext, getChatNumber(), WeiyouService.mTabCollection.weiThreadsTable.getBackgroundId(getChatNumber()));
	}

	@Override
	protected void openChatSettings() {
		openUserInfoView(getChatNumber());
	}

	@Override
	protected void showWholeThreadView() {
		super.showWholeThreadView();

		// Someone who is not yet a friend can be added from the header (action 75).
		View addFriend = findViewById(R.id.bt_addfriend);
		if (!WeiyouService.mTabCollection.weiFavsTable.isFriend(getChatNumber())) {
			addFriend.setVisibility(View.VISIBLE);
		}
		addFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("weiyouUserLogInAndOut");
				intent.putExtra("ActionType", 75);
				intent.putExtra("UserWeiboId", getChatNumber());
				mContext.sendBroadcast(intent);
				showDialog(LOADING_DIALOG);
			}
		});
	}

	@Override
	protected void onSendTextChanged(Editable text) {
		// The friend is told of the typing (action 102), at most once in the five
		// seconds the friend's typing row shows.
		long now = System.currentTimeMillis();
		if (text.length() > 0 && now - mTypingSentAt > 5000) {
			mTypingSentAt = now;
			Intent typing = new Intent("weiyouUserLogInAndOut");
			typing.putExtra("ActionType", 102);
			typing.putExtra("UserWeiboId", getChatNumber());
			mContext.sendBroadcast(typing);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DELETE_LOADING_DIALOG) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage(mContext.getText(R.string.deleteing_msg));
			return mProgressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void removeCurrentSms() {
		super.removeCurrentSms();
		showDialog(DELETE_LOADING_DIALOG);
	}

	// Rows carry no sender; a received row is the friend's, any other is mine.
	@Override
	protected String rowSender(Cursor cur, int type) {
		return type == 1 ? getChatNumber() : mRunnings.getString("UserWeiboId", "");
	}

	@Override
	protected String rowAvatar(Cursor cur) {
		return mFriendAvatarFile;
	}

	@Override
	protected int rowReadCount(Cursor cur) {
		return 0;
	}

	@Override
	protected String rowName(Cursor cur) {
		return getChatName();
	}

	@Override
	protected String rowRemark(Cursor cur) {
		return "";
	}
}
