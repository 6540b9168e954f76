package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weibo.messenger.R;
import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.UIUtil;
import java.util.HashMap;

@SuppressLint({ "ParserError", "ParserError" })
public class MultiChatsPoiTopicBox extends ChatsBoxView implements
		SensorEventListener {

	private MultiChatsPoiTopicBox mContext;

	private Bitmap mAvatarBitmapSelf = null;
	private MessageListAdapter mAdapter;
	private int mUnreadCount = 0;

	public Cursor mCursor = null; 
	
	GetCountTask mGetCountTask = new GetCountTask();

	// Marks one message as failed (type 5) in poiTopicSmsTable off the UI thread, then refreshes
	// the list once the write is done. Only params[0] is read, so each execute call handles
	// exactly one local id.
	private class changeSmsTask extends AsyncTask<Long, Void, Void> {
		ContentValues cv = new ContentValues();

		@Override
		protected Void doInBackground(Long... params) {
			MyLog.d(TAGTest, "changeSms01");

			cv.put("type", Integer.valueOf(5));
			Long lid = params[0];

			int changeSmsStatus = WeiyouService.mTabCollection.poiTopicSmsTable
					.update(
							cv,
							"_id=?",
							new String[] { Long.toString(lid) });

			MyLog.d("MultiChatsPoiTopicBox", "cancel\u2014picture changeSmsStatus "
					+ changeSmsStatus + " lid " + lid);
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			MyLog.d(TAGTest, "changeSms02");
			// onPostExecute runs on the UI thread, so it is the place to notify the list after the
			// database write.
			notifyDataChanged();

		}
	}

	// Applies a status broadcast keyed by local message ids to the open chat. Status is used as an
	// index into the Sms status arrays, so it has to stay within their bounds.
	public void updateSmsStatus(Intent intent) {
		String number = intent.getStringExtra("SmsAddress");
		int source = intent
				.getIntExtra("SmsSource", 0);
		long readtime = intent.getLongExtra("SmsReadTime", 0L);

		// Broadcasts for any chat other than the open one are dropped here.
		if (!number.equals(getChatNumber())) {
			MyLog.w("MultiChatsPoiTopicBox",
					"Not fit sms address for update status " + number);
			return;
		}
		long[] lidArr = intent.getLongArrayExtra("SmsId");
		int status = intent.getIntExtra("SmsProgress", -1);
		// Values above 3 are folded to 1 (sending) before status is used as an array index. For
		// example, 7 becomes 1.
		if (status > 3)
			status = 1;

		// The requery runs once before the loop, so the rows rebuilt after it see the new database
		// state.
		if (mAdapter.getCursor() != null)
			mAdapter.getCursor().requery();

		for (long lid : lidArr) {
			HashMap<String, Object> item = mItemMap.get(lid);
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
			// Views are recycled. The content description holds the id of the message the view
			// currently shows, so a mismatch means this view now belongs to another row.
			View smsView = (View) item.get("View");
			if (smsView != null) {
				if (lid != Long.parseLong(smsView
						.getContentDescription().toString()))
					showflag = false;
			} else {
				showflag = false;
			}
			// When no visible view matches, only the cached item is updated. The next bind of that
			// row picks the change up from the item.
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
				// A non-empty sender id that is not the current user means an incoming message.
				// Type 1 selects the left-hand bubble.
				if (!TextUtils.isEmpty(senderId)
						&& !senderId.equals(this.mRunnings.getString(
								"UserWeiboId", "")))
					type = 1;
				ViewGroup statusRL = (ViewGroup) smsView
						.findViewById(type == 1 ? R.id.rl_left
								: R.id.rl_right);
				ProgressBar statusSendingPB = (ProgressBar) smsView
						.findViewById(R.id.img_sms_sending_progress_bar);
				statusSendingPB.setVisibility(8);

				// Type 4 is the in-progress state that resendHandler sets. Only such items take
				// the sending (1) or the lower status.
				if ((status < 2)
						&& (type == 4)) {
					item.put("SmsSource", source);
					item.put("SmsType", Sms.STATUS_TYPE_ARR[status]);
					MyLog.d("MultiChatsPoiTopicBox",
							"Sms status text " + Sms.STATUS_TEXT_ARR[status]);

					if (status == 1) { 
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
					// Status 2 marks the item delivered (type 8) only once Sms.isSendingFinish
					// accepts its progress and size. An item already at 8 is skipped, so a
					// repeated broadcast does nothing.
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

						// A sending update for protocol 2 reloads the whole cursor and returns, so
						// any ids left in the array are not handled by this call.
						refreshCursor(true);
						return;
					}
				}
			}

		}
	}

	// Same handling as updateSmsStatus, but the ids are global ids matched against each item's
	// SmsRawId. Status is not clamped here.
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
			// Linear scan over the cached items. lid stays 0 when no item matches, and that 0 is
			// what gets logged.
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

						refreshCursor(true);
						return;
					}
				}
			}

		}
	}

	// Read path of showLastReadOrDeliveryMark. The returned count is stored on the item as
	// readCount.
	private int changeLastReadAndDeliveryMark(long lid, long date) {
		int res = showLastReadOrDeliveryMark(lid, date, 1);
		return res;
	}

	/**
	 * 改变当前阅读总数
	 * 
	 * @param id
	 */
	private int showLastReadOrDeliveryMark(long id, long date, int isRead) {
		// Returns 0 without querying when the message has no view on screen.
		View view = getItemView(id);
		int smsReadCountPoiTopicMultiChats = 0;
		if (view != null) {
			TextView lastmarktv = (TextView) view
					.findViewById(R.id.tv_last_mark);
			// The fade-in animation runs only when the mark was hidden (8 is GONE), so repeated
			// read updates do not replay it.
			if (lastmarktv.getVisibility() == 8) {
				lastmarktv.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.transparent_up_in));
			}
			lastmarktv.setVisibility(View.VISIBLE);
			smsReadCountPoiTopicMultiChats = WeiyouService.mTabCollection
					.getSmsReadCountPoiTopicMultiChats(getChatNumber(), id);
			lastmarktv.setText(String.format(
					getString(R.string.last_read_at),
					Integer.toString(smsReadCountPoiTopicMultiChats)));
			lastmarktv.invalidate();
		}
		return smsReadCountPoiTopicMultiChats;
	}

	public void updateDownloadingFaild(Intent intent) {
		String number = intent.getStringExtra("SmsAddress");
		if (number.equals(getChatNumber())) {
			long[] lidArr = intent.getLongArrayExtra("SmsId");
			int status = intent.getIntExtra("SmsProgress", -1);

			// Only status 1 clears the downloading flag and resets progress to 0. Ids that are not
			// cached are skipped.
			for (long lid : lidArr) {
				if (status == 1
						&& mItemMap != null && mItemMap.get(lid) != null) {
					mItemMap.get(lid).put("isdowloading", Boolean.valueOf(false));
					mItemMap.get(lid).put("SmsProgress",
							Long.valueOf(0L));
				}
			}
			// The adapter is notified once after every id is processed, not once per id.
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		} else {
			MyLog.w("MultiChatsPoiTopicBox",
					"Not fit sms address for download failed status " + number);
		}
	}

	@Override
	public void refreshCursor(boolean needClean) {
		MyLog.e("MultiChatsPoiTopicBox", "refreshCursor called!");
		// Does nothing until the service's table collection exists. The load is then handed to
		// mGetCountTask unless the service has stopped.
		if (WeiyouService.mTabCollection != null && WeiyouService.mTabCollection.poiTopicMultiChatsTable != null) {
			checkRemovedState();
			if(!UIUtil.serviceStopped(mContext))
				mGetCountTask.tryLoadData();
		}
	}

	public Cursor getUnreadChats() {
		MyLog.d("MultiChatsPoiTopicBox", "refreshCursorDataPart");
		// Returns null while the service is stopped. Callers must accept a null cursor.
		Cursor cur = UIUtil.serviceStopped(mContext) ? null
				: WeiyouService.mTabCollection.getUnreadChats("poitopicsms",
								getChatNumber(), mUnreadCount);
		return cur;
	}

	@SuppressLint({ "NewApi" })
	public void refreshCursorUIPart(Cursor cur) {
		MyLog.d("MultiChatsPoiTopicBox", "refreshCursorUIPart");
		// mCursor keeps a reference to the cursor the adapter currently shows.
		mCursor = cur;  
		mAdapter.changeCursor(cur);
	}
	
	public void showLoadMore(Boolean arg) {
		if (mMoreRecordRL != null) {
			if (arg == false) {
				mMoreRecordRL.setVisibility(View.GONE);
			} else {
				mMoreRecordRL.setVisibility(View.VISIBLE);
			}
		}
	}

	// Action 40 asks the service to resend an attachment from its saved progress. par3 is a long
	// here, but it is the save path string for action 39.
	private void notifyAttachmentReSend(long lid, String number, long progress, int protocol) {
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 40);
		intent.putExtra("par1", lid);
		intent.putExtra("par2", number);
		intent.putExtra("par3", progress);
		intent.putExtra("ThreadCategory", 6);
		intent.putExtra("SmsProtocol", protocol);
		mContext.sendBroadcast(intent);
	}

	public void notifyAttachmentSend(Long lid, String number, String savePath,
			String subject, int protocol) {
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 39);
		intent.putExtra("ThreadCategory", 6);
		intent.putExtra("par1", lid);
		intent.putExtra("par2", number);
		intent.putExtra("par3", savePath);
		intent.putExtra("SmsProtocol", protocol);
		intent.putExtra("SmsSubject", subject);
		mContext.sendBroadcast(intent);

	}

	/**
	 * 切换当前会话
	 */
	public void changeThread(Intent intent) {
		setChatName(intent.getStringExtra("name"));
		setChatNumber(intent.getStringExtra("phoneno"));

		// Name and number are stored with a "_poi" suffix, and drafts are read under the number
		// plus "_pic_poi" and "_doodle_poi". This keeps the state of this box apart from other
		// chat types.
		mPrefs.edit()
				.putString("name",
						getChatName() + "_poi").commit();
		mPrefs.edit()
				.putString("phoneno",
						getChatNumber() + "_poi").commit();
		mSelectedImageFilePath = mDrafts.getString(
				mChatNumber + "_pic_poi", "");
	 
		mSelectedDoodleFilePath = mDrafts.getString(
				mChatNumber + "_doodle_poi", "");

		mHeaderTextView.setText(getChatName());

		mSendEditText.setCompoundDrawables(null, null, null, null);
		mSendEditText.setText("");
		
		int protocolmode = intent.getIntExtra("SmsProtocol", 0);
		mInsertTextBoxProtocol = protocolmode;
		
		MyLog.d("MultiChatsPoiTopicBox","protocolmode " + protocolmode);
		// Protocol 2 selects the text-and-image input mode, and changeTextMicInputMode below
		// applies it.
		mTextAndImageInputMode = protocolmode == 2;
		
		changeTextMicInputMode();
		
		mChangeThreadFlag = true;
		mAvatarBitmapSelf = BitmapUtil.getAvatarBitmap(
				mUserInfo.getString("UserAvatarPath", ""),
				mContext, mUserInfo.getInt("UserGender", 0));

		// This runs last so the reload queries the number that was just set.
		refreshCursor(true);
	}


	/**
	 * 给图片发送进度圈和提示文字绑定onclick事件
	 */
	private void bindProgressBar(View smsRL, long lid) {
		ImageView iv_tip = (ImageView) smsRL.findViewById(R.id.iv_cancleandresent);
		// The id is kept on the view as text because the listener reads it at click time. It then
		// looks up the current view by id, since the one bound here may have been recycled.
		iv_tip.setContentDescription((lid)+"");
		iv_tip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				long lid = Long.parseLong(v.getContentDescription().toString());
				View view = getItemView(lid);
				if (view == null) {
					MyLog.w("MultiChatsPoiTopicBox","bindProgressBar iv_tip onClick getItemView null lid: " + lid);
					return;
				}
				ImageView smsSendStatus = (ImageView) view
						.findViewById(R.id.img_sms_status);
				ImageView iv_tip = (ImageView) view.findViewById(R.id.iv_cancleandresent);
				ProgressBar pb_tip = (ProgressBar) view.findViewById(R.id.pb_tip);
				smsSendStatus.setVisibility(View.VISIBLE);
				smsSendStatus.setImageResource(R.drawable.q_fail_l_selector);
				pb_tip.setVisibility(View.GONE);
				iv_tip.setVisibility(View.GONE);
				

				ContentValues cv = new ContentValues();
				cv.put("type", Integer.valueOf(5));

				// The in-memory type is set to 5 (failed) at once so the row redraws correctly
				// before changeSmsTask persists it.
				HashMap<String, Object> item = mItemMap.get(lid);
				if (item != null)
					item.put("SmsType",
							5);

				new changeSmsTask().execute(lid);

			}

		});

	}

	/**
	 * 重新发送处理逻辑
	 * 
	 * @param statusiv
	 */
	private void resendHandler(View statusiv) {
		// The status icon carries the message id as its content description, set when the row was
		// bound.
		long lid = Long.parseLong(statusiv.getContentDescription().toString());

		HashMap<String, Object> item = mItemMap.get(lid);
		if (item == null) {
			MyLog.e("MultiChatsPoiTopicBox",
					"clicked item null id " + lid);
			return;
		}

		View view = getItemView(lid);
		if (view == null) {
			MyLog.e("MultiChatsPoiTopicBox",
					"Can't find related view for lid " + lid);
			return;
		}

		ProgressBar statusSendingPB = (ProgressBar) view
				.findViewById(R.id.img_sms_sending_progress_bar);
		statusSendingPB.setVisibility(View.VISIBLE);

		Integer protocol = (Integer) item
				.get("SmsProtocol");
		int type = ((Integer) item.get("SmsType")).intValue();
		String senderId = (String) item
				.get("SmsSender");
		// Messages from other senders become type 1, so neither branch below runs and nothing is
		// resent for them.
		if (!TextUtils.isEmpty(senderId)
				&& !senderId.equals(this.mRunnings.getString(
						"UserWeiboId", "")))
			type = 1;
		// Type 5 is a failed send. Protocol 0 resends text, protocol 5 resends a dice message, and
		// every other protocol goes back to the service as an attachment.
		if (type == 5) {
			if (protocol.intValue() == 0) {
				this.mSelectedItem = item;

				resendTextSms();
			} else if (protocol.intValue() == 5) {
				this.mSelectedItem = item;

				resendDiceSms();
			} else {
				// Protocols 1 to 4 hide the bubble's sending spinner. Protocols 1, 3 and 4 show
				// their own progress ring, reset to 0, with the cancel button next to it.
				if ((2 == protocol.intValue())
						|| (1 == protocol.intValue())
						|| (4 == protocol.intValue())
						|| (3 == protocol.intValue())) {
					statusSendingPB.setVisibility(View.GONE);
				} else {
					statusSendingPB.setVisibility(View.VISIBLE);
				}
				statusiv.setVisibility(View.GONE);
				item.put("SmsType",
						4);
				ViewGroup statusRL = (ViewGroup) view
						.findViewById(type == 1 ? R.id.rl_left
								: R.id.rl_right);

				String s = (String) item
						.get("SmsBody");

				String subject = (String) item
						.get("SmsSubject");
				// A null subject falls back to the share-image text. An empty subject is kept as
				// it is.
				if (subject == null) {
					subject = (String) getText(R.string.share_image);
				}

				if ((1 == protocol.intValue())
						|| (4 == protocol.intValue())
						|| (3 == protocol.intValue())) {
					notifyAttachmentReSend(lid,
							getChatNumber(),
							((Long) item
									.get("SmsProgress")).longValue(),
							protocol.intValue());
					ProgressBar pb_tip = (ProgressBar) statusRL
							.findViewById(R.id.pb_tip);
					ImageView iv_tip = (ImageView) statusRL
							.findViewById(R.id.iv_cancleandresent);
					pb_tip.setVisibility(View.VISIBLE);
					pb_tip.setProgress(0);

					iv_tip.setVisibility(View.VISIBLE);

				} else {
					notifyAttachmentReSend(lid,
							getChatNumber(),
							((Long) item
									.get("SmsProgress")).longValue(),
							protocol.intValue());
				}
			}
		} else if (type == 6) { 
			statusiv.setVisibility(View.GONE);
			item.put("SmsType",
					4); 
			String path = (String) item
					.get("SmsBody");

			String subject = (String) item
					.get("SmsSubject");
			String sha1 = (String) item.get("SHA1");
			String fid = (String) item.get("fid");
			int duration = ((Integer) item.get("duration"))
					.intValue();

			notifyAttachmentForward(lid, getChatNumber(),
					path, subject, protocol.intValue(), sha1, fid,
					duration);

		} 
	}
}
