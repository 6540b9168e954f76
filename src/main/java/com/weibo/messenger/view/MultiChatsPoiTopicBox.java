/*
 * Runs a multi-member chat screen for poi-topic groups as a subclass of ChatsBoxView. onCreate
 * fills the inherited configuration fields (category, draft suffixes, SMS table name, intent extra
 * keys, action codes) before calling startChat. The protected overrides send every storage,
 * read-state and settings call to the poi-topic tables of WeiyouService.mTabCollection. Status
 * broadcasts reach updateSmsStatusWithGlobalId, which updates cached row maps in mItemMap and any
 * row views still showing them. refreshCursor rechecks membership and then reloads data through
 * mGetCountTask.
 */
package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weibo.messenger.R;
import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import java.util.HashMap;
import com.weibo.messenger.table.AbstractTable;

@SuppressLint("ParserError")
public class MultiChatsPoiTopicBox extends ChatsBoxView implements SensorEventListener {

	private final static String TAG = "MultiChatsPoiTopicBox";

	/**
	 * Holds this same activity and is used wherever a Context is needed.
	 */
	private MultiChatsPoiTopicBox mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		MyLog.d(TAG, "MultiChatsBoxPoiTopic - onCreate()!");

		mContext = this;
		
		// These are set before startChat so they are already in place when it runs.
		mCategory = 6;
		mDraftSuffix = "_poi";
		mAttachmentDraftSuffix = "_poi";
		mSmsTableName = "poitopicsms";
		mIdsExtra = "poitopic_ids";
		mLocalsExtra = "poitopic_locals";
		mSendTextActionType = 55;
		mRefreshReceiverNumber = 175;
	 	
		// If startChat reports failure, setup stops here: no unread count is read and no layout is
		// shown.
		if (!startChat()) {
			return;
		}

		// The unread count is read once here and later passed on by getUnreadChats.
		mUnreadCount = WeiyouService.mTabCollection.poiTopicMultiChatsTable.getUnreadCount(mChatNumber);
		showChat(R.layout.list_multichats, "weiyouActionUnusedchatFinishPoitopicMulti");
	}
	/**
	 * Sets the header and chat name to the subject stored in the database. Nothing happens when
	 * the service is stopped or the stored subject is blank, so a blank subject never replaces the
	 * current title.
	 */
	public void refreshSubject()
	{
		if (!UIUtil.serviceStopped(mContext)) {
			
			String subject= WeiyouService.mTabCollection.getPoiTopicMultiChatSubjectInDB(getChatNumber());
			if(StringUtil.isNotBlank(subject)){
				mHeaderTextView.setText(subject);				
				setChatName(subject);
			}			
		}
	}	
	/**
	 * Fills the member-count view with the table's count through the member_count format, while
	 * the view itself stays hidden.
	 */
	public void setMemberCountTextView()
	{
		mMemberCountTextView.setVisibility(View.GONE);
		mMemberCountTextView.setText(String.format(
				mContext.getString(R.string.member_count),
				WeiyouService.mTabCollection.poiTopicMultiChatsTable
				.getMemberCount(getChatNumber())));
		mMemberCountTextView.setText(String.format(
				mContext.getString(R.string.member_count),
				WeiyouService.mTabCollection.poiTopicMultiChatsTable
				.getMemberCount(getChatNumber())));
	}
    
    /**
     * Blocks input whenever the current user is not in the group; otherwise input is unblocked.
     * States 4 and 3 add a frozen or dismissed toast, but only for a non-member.
     */
    protected void checkRemovedState() {
        int state = WeiyouService.mTabCollection.poiTopicMultiChatsTable.getGroupState(getChatNumber());
        boolean isMeIn = WeiyouService.mTabCollection.poiTopicMultiChatsTable.isMeIn(getChatNumber());

        if (!isMeIn) {
            if (state == 4) {
                showToast(R.string.approving_frozen);
            }
            if (state == 3) {
                showToast(R.string.approving_dismiss);
            }
        }
        blockInput(!isMeIn);
    }

	/**
	 * Handles a status broadcast for every id in the "SmsId" array and ignores broadcasts for
	 * another chat number. For each id it finds the cached item whose "SmsRawId" matches. If no
	 * item matches, it calls refreshCursor(false). Items that are off screen only get their cached
	 * fields updated, while visible rows also get new status icons, progress bar and marks. The
	 * status value indexes the Sms status arrays.
	 */
	public void updateSmsStatusWithGlobalId(Intent intent) {
		String number = intent.getStringExtra("SmsAddress");
		int source = intent
				.getIntExtra("SmsSource", 0);
		long readtime = intent.getLongExtra("SmsReadTime", 0L);

		if (!number.equals(getChatNumber())) {
			MyLog.w("MultiChatsPoiTopicBox",
					"Not fit sms address for update status " + number);
			return;
		}
		long[] globaldArr = intent.getLongArrayExtra("SmsId");
		int status = intent.getIntExtra("SmsProgress", -1);

		if (mAdapter.getCursor() != null)
			mAdapter.getCursor().requery();

		for (long globalId : globaldArr) {
			long lid = 0;
			HashMap<String, Object> item = null;
			// Linear search over the cache, which is keyed by local id, so each global id costs
			// one pass over mItemMap.
			for (Long key : mItemMap.keySet()) {
				if (((Long) mItemMap.get(key).get("SmsRawId")).longValue() == globalId) {
					lid = key;
					item = mItemMap.get(lid);
					break;
				}
			}
			if (item == null) {
				MyLog.d("MultiChatsPoiTopicBox",
						"Invalid sms id, no item found or visiable! " + lid
								+ " " + status);
				refreshCursor(false);
				continue;
			}

			Long progress = (Long) item
					.get("SmsProgress");
			Long size = (Long) item
					.get("ContentSize");
			int protocol = ((Integer) item
					.get("SmsProtocol")).intValue();
			boolean showflag = true;
			View smsView = (View) item.get("View");
			// Row views are reused. The content description holds the local id that the view shows
			// now, so a different id means this item is no longer on screen.
			if (smsView != null) {
				if (lid != Long.parseLong(smsView
						.getContentDescription().toString()))
					showflag = false;
			} else {
				showflag = false;
			}
			if (!showflag) {
				MyLog.w("MultiChatsPoiTopicBox",
						"refreshSmsStatus() - view is invisible id " + lid
								+ " status " + status);
				item.put("SmsSource", source);
				item.put("SmsType", Sms.STATUS_TYPE_ARR[status]);
				if (status == 3)
					item.put("SmsRead", 1);
			} else {
				MyLog.d("MultiChatsPoiTopicBox", "update sms status "
						+ status + " id " + lid + " type "
						+ Sms.STATUS_TYPE_ARR[status]); 
				ImageView iv = (ImageView) smsView
						.findViewById(R.id.img_sms_status);
				TextView statusBottomTV = (TextView) smsView
						.findViewById(R.id.tv_last_mark);
				statusBottomTV.setVisibility(8);
				int type = ((Integer) item.get("SmsType"))
						.intValue();
				String senderId = (String) item
						.get("SmsSender");
				// A message from anyone other than the logged-in user ("UserWeiboId" in mRunnings)
				// is treated as type 1 and uses the left layout; the user's own messages use the
				// right one.
				if (!TextUtils.isEmpty(senderId)
						&& !senderId.equals(this.mRunnings.getString(
								"UserWeiboId", "")))
					type = 1;
				ViewGroup statusRL = (ViewGroup) smsView
						.findViewById(type == 1 ? R.id.rl_left
								: R.id.rl_right);
				ProgressBar statusSendingPB = (ProgressBar) smsView
						.findViewById(R.id.img_sms_sending_progress_bar);
				statusSendingPB.setVisibility(View.GONE);

				// Statuses 0 and 1 only change a message still of type 4. Status 1 refreshes the
				// adapter and shows the large status icon; status 0 hides the icon.
				if ((status < 2) 
						&& (type == 4)) {
					item.put("SmsSource", source);
					item.put("SmsType", Sms.STATUS_TYPE_ARR[status]);
					MyLog.d("MultiChatsPoiTopicBox",
							"Sms status text " + Sms.STATUS_TEXT_ARR[status]);
					if (status == 1) 
					{
						if (this.mAdapter != null) {
							this.mAdapter.notifyDataSetChanged(); 
						}
						iv.setVisibility(View.VISIBLE);
						iv.setImageResource(Sms.STATUS_LARGE_ICON_ARR[status]);
					} else { 
						iv.setVisibility(View.GONE);
					}

				}
				// 处理状态大于已发送的逻辑，status 大于等于2 已发出比较特殊
				else {
					MyLog.d(
							"MultiChatsPoiTopicBox",
							"Status >=2 status " + status + " progress "
									+ progress + " size " + size
									+ " protocol " + protocol + " id " + lid);
					// Status 2 counts as delivered only when Sms.isSendingFinish accepts the
					// protocol, progress and size and the type is not already 8. The item then
					// becomes type 8 with the read time.
					if ((status == 2)
							&& (Sms.isSendingFinish(protocol, progress, size))
							&& (type != 8)) {

						MyLog.d("MultiChatsPoiTopicBox",
								"update deliveray status");
						iv.setVisibility(View.GONE); 

						item.put("SmsReadTime",
								Long.valueOf(readtime));
						item.put("SmsType", 8);
						if (this.mAdapter != null) {
							this.mAdapter.notifyDataSetChanged();

						}
					} else if (status == 3) {

						MyLog.d("MultiChatsPoiTopicBox", "update read status");
						iv.setVisibility(View.GONE); 

						// Status 3 marks the item read and sets it to type 8. It also caches the
						// count returned by changeLastReadAndDeliveryMark under "readCount".
						item.put("SmsRead", 1);
						item.put("SmsType", 8); 
						item.put("SmsReadTime",
								Long.valueOf(readtime));

						// 改变已读未读
						int readCount = changeLastReadAndDeliveryMark(lid, readtime);
						item.put("readCount", Integer.valueOf(readCount));

					} // 处理发送中逻辑，status=1
					else if (status == 1
							&& protocol == 2) {

						// A message still sending over protocol 2 forces a full reload and
						// returns, so any remaining ids in this broadcast are skipped.
						refreshCursor(true);
						return;
					}
				}
			}

		}
	}

	/**
	 * Ignores needClean. When the table collection and the poi-topic chats table exist, it
	 * rechecks membership and, if the service is running, asks mGetCountTask to load again.
	 */
	@Override
	public void refreshCursor(boolean needClean) {
		MyLog.e("MultiChatsPoiTopicBox", "refreshCursor called!");
		if (WeiyouService.mTabCollection != null && WeiyouService.mTabCollection.poiTopicMultiChatsTable != null) {
			checkRemovedState();
			if(!UIUtil.serviceStopped(mContext))
				mGetCountTask.tryLoadData();
		}
	}

	/**
	 * Returns null when the service is stopped. Otherwise it queries "poitopicsms" for this chat,
	 * passing the unread count read in onCreate.
	 */
	public Cursor getUnreadChats() {
		MyLog.d("MultiChatsPoiTopicBox", "refreshCursorDataPart");
		Cursor cur = UIUtil.serviceStopped(mContext) ? null
				: WeiyouService.mTabCollection.getUnreadChats("poitopicsms",
								getChatNumber(), mUnreadCount);
		return cur;
	}
	private void function_selectImageAndVideo() {
		
			UIUtil.notifyServerFrontBackStatus(mContext, 2, SingleChatsBox.class);
		
		UIUtil.selectVideoAndPhotoFromAlbum(mContext);
	}
	
	/**
	 * Switches between voice and text input. After a switch to text it focuses the edit box and
	 * opens the soft keyboard.
	 */
	private void function_talkBack() {
		changeTextMicInputMode();
		if (mTextAndImageInputMode) {			
			mSendEditText.requestFocus();
			mInputmm.showSoftInput(mSendEditText, 0);			
		}
	}

	@Override
	protected AbstractTable getSmsTable() {
		return WeiyouService.mTabCollection.poiTopicSmsTable;
	}

	@Override
	protected long insertSms(String number, String body, String subject, int protocol, String thumbnail) {
		return WeiyouService.mTabCollection.sendPoiTopicMultiChatSms(number, body, subject, protocol, thumbnail);
	}

	@Override
	protected void markSending(long lid) {
		WeiyouService.mTabCollection.resendPoiTopicMultiChatSms(lid);
	}

	@Override
	protected Cursor getUnReadAndFakeReadSms() {
		return WeiyouService.mTabCollection
				.getUnReadAndFakeReadPoiTopicMultiChatSms(getChatNumber());
	}

	@Override
	protected void setSmsReadState(long[] rawids, boolean played) {
		WeiyouService.mTabCollection.setPoiTopicSmsReadState(getChatNumber(), rawids, played);
	}

	@Override
	protected Cursor getUnreadAudioAfterDate(long date) {
		return WeiyouService.mTabCollection
				.getUnreadAudioAfterDatePoiTopicMultiChats(
						getChatNumber(), date);
	}

	/**
	 * Writes the read count of message id into the mark view through the last_read_at format and
	 * returns that count.
	 */
	@Override
	protected int showReadCount(TextView lastmarktv, long id) {
		int smsReadCountPoiTopicMultiChats = WeiyouService.mTabCollection
				.getSmsReadCountPoiTopicMultiChats(getChatNumber(), id);
		lastmarktv.setText(String.format(
				getString(R.string.last_read_at),
				Integer.toString(smsReadCountPoiTopicMultiChats)));
		return smsReadCountPoiTopicMultiChats;
	}

	@Override
	protected void putChatIdExtra(Intent intent) {
		intent.putExtra("PoiGroupId", getChatNumber());
	}

	@Override
	protected void openSelectBackground() {
		UIUtil.openSelectBackgroundViewPoiTopic(mContext,
				getChatNumber(), WeiyouService.mTabCollection.
				poiTopicMultiChatsTable.getBackgroundId(
								getChatNumber()));
	}

	/**
	 * Group type 0 opens topic group settings and any other type opens the POI settings screen.
	 * Both pass the chat number as "MucId".
	 */
	@Override
	protected void openChatSettings() {
		if(WeiyouService.mTabCollection.poiTopicMultiChatsTable.getGroupType(getChatNumber())==0){
			Intent intent = new Intent(mContext,TopicGroupSettingView.class);
			intent.putExtra("MucId", getChatNumber());
			startActivity(intent);
			
		}
		else {
			Intent intent = new Intent(mContext, POISettingView.class);
			intent.putExtra("MucId",getChatNumber());
			startActivity(intent);
		}
	}

	@Override
	protected void addKindActions(IntentFilter filter) {
		filter.addAction("weiyouActionUnusedchatFinishMulti");
		filter.addAction("weiyouActionUnusedchatFinishGridMulti");
	}

	/**
	 * Shows the icon when the chat's notification flag is false and hides it when the flag is
	 * true.
	 */
	@Override
	protected void refreshNotificationIcon() {
		if (!WeiyouService.mTabCollection.getPoiTopicMultiChatNotificationFlag(Long.valueOf(getChatNumber()))) {
			mNotificationIV.setVisibility(View.VISIBLE);
		} else {
			mNotificationIV.setVisibility(View.GONE);
		}
	}
}
