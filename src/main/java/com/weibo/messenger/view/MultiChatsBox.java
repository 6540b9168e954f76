/*
 * Configures the shared chat base for group chats by setting its fields before startChat, then
 * supplies the group's storage and actions through overrides. Reads go to weiMultiSmsTable and
 * weiMultiChatsTable, keyed by the chat number, which is parsed as a long for member and avatar
 * queries. The unread count, subject, membership and notification flag all come from the service's
 * table collection.
 */
package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.View;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.table.AbstractTable;

/**
 * Chat screen for a multi-person chat. Every service broadcast sent here uses the action
 * "weiyouUserLogInAndOut" with ThreadCategory 1; its preference keys are the chat id.
 */
@SuppressLint("ParserError")
public class MultiChatsBox extends ChatsBoxView implements SensorEventListener {

	private final static String TAG = "MultiChatsBox";

	private MultiChatsBox mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		MyLog.d(TAG, "MultiChatsBox - onCreate()!");

		mContext = this;
		
		// The value 1 must stay in step with the category passed to UIUtil.getBackground and the
		// ThreadCategory sent when clearing records.
		mCategory = 1;
		// Empty suffixes mean the draft keys are the bare chat number.
		mDraftSuffix = "";
		mAttachmentDraftSuffix = "";
		mSmsTableName = "multisms";
		mIdsExtra = "multichat_ids";
		mLocalsExtra = "multichat_locals";
		mSendTextActionType = 55;
		mRefreshReceiverNumber = 51;
	 	
		// The fields are set before this call. When it returns false, onCreate stops without
		// reading the unread count or showing the chat.
		if (!startChat()) {
			return;
		}

		// Read from the chats table's stored count, not counted from the messages.
		mUnreadCount = WeiyouService.mTabCollection.weiMultiChatsTable.getUnreadCount(mChatNumber);
		showChat(R.layout.list_groupchats, "weiyouActionUnusedchatFinishMulti");
	}
	public void refreshSubject()
	{
		// Skipped entirely while the service is stopped, leaving the header as it was.
		if (!UIUtil.serviceStopped(mContext)) {
			
			String subject= WeiyouService.mTabCollection.getMultiChatSubjectInDB(getChatNumber());
			// A blank subject leaves the header and chat name unchanged.
			if(StringUtil.isNotBlank(subject)){
				mHeaderTextView.setText(subject);				
				setChatName(subject);
			}			
		}
	}	
	public void setMemberCountTextView()
	{
		mMemberCountTextView.setVisibility(View.VISIBLE);
		// The count is the length of the stored member id array. A chat number that isn't numeric
		// makes Long.parseLong throw.
		mMemberCountTextView.setText(String.format(
				mContext.getString(R.string.member_count),
				WeiyouService.mTabCollection.getMultiChatMemberIDs(
						Long.parseLong(getChatNumber())).length));
	}
    
    protected void checkRemovedState() {
        // A member who has left or was removed can no longer write here.
        blockInput(!WeiyouService.mTabCollection.weiMultiChatsTable.isMeIn(getChatNumber()));
    }

	// Members who joined may have no avatar yet; their avatars are fetched in the background.
	public void acquireMembersData() {
		for (String weiboid : WeiyouService.mTabCollection
				.getMissingAvatarWeiboIdsInMuc(Long.parseLong(getChatNumber()))) {
			// Sends one background request for each weibo id without an avatar, with "180" passed
			// as is.
			UIUtil.notifyBackgroundDownloadAvatar(mContext, weiboid, "180");
		}
	}

	@Override
	protected AbstractTable getSmsTable() {
		return WeiyouService.mTabCollection.weiMultiSmsTable;
	}

	// The thread list counts what is still unread here.
	@Override
	protected void setSmsReadState(long[] rawids, boolean played) {
		// The base marks the messages first, and the unread count is then copied into this chat's
		// row.
		super.setSmsReadState(rawids, played);
		ContentValues cv = new ContentValues();
		cv.put("unread_count", getUnreadCount());
		WeiyouService.mTabCollection.weiMultiChatsTable.update(cv, "_id=?", new String[] { getChatNumber() });
	}

	@Override
	protected long insertSms(String number, String body, String subject, int protocol, String thumbnail) {
		return WeiyouService.mTabCollection.sendMultiChatSms(number, body, subject, protocol, thumbnail);
	}

	@Override
	protected void markSending(long lid) {
		// Resending goes through resendMultiChatSms with the local id instead of inserting a new
		// message.
		WeiyouService.mTabCollection.resendMultiChatSms(lid);
	}

	@Override
	protected void putChatIdExtra(Intent intent) {
		// Uses the MucId key, the same key openChatSettings uses.
		intent.putExtra("MucId", getChatNumber());
	}

	@Override
	protected void openSelectBackground() {
		UIUtil.openSelectBackgroundView(mContext, getChatNumber(), WeiyouService.mTabCollection.weiMultiChatsTable.getBackgroundId(getChatNumber()));
	}

	@Override
	protected void openChatSettings() {
		Intent intent = new Intent(mContext, ChatMembersView.class);
		intent.putExtra("MucId", getChatNumber());
		// The member id array is sent as the UserWeiboId extra.
		intent.putExtra("UserWeiboId", WeiyouService.mTabCollection
				.getMultiChatMemberIDs(Long.parseLong(getChatNumber())));
		startActivity(intent);
	}

	@Override
	protected void addKindActions(IntentFilter filter) {
		// This box registers the poitopic and grid finish actions, while its own finish action
		// goes to showChat. The grid box registers this box's action in turn, so each chat kind
		// listens for the others.
		filter.addAction("weiyouActionUnusedchatFinishPoitopicMulti");
		filter.addAction("weiyouActionUnusedchatFinishGridMulti");
	}

	@Override
	protected void refreshNotificationIcon() {
		// The notification icon is shown when the notification flag for this chat is false.
		if (!WeiyouService.mTabCollection.getMultiChatNotificationFlag(Long.valueOf(getChatNumber()))) {
			mNotificationIV.setVisibility(View.VISIBLE);
		} else {
			mNotificationIV.setVisibility(View.GONE);
		}
	}
}
