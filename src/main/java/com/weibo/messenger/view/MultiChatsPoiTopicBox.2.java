package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorEventListener;
import android.os.Environment;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.handler.runnable.ReceiveMessage;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.component.MyGestureControl;
import java.util.HashMap;

@SuppressLint({ "ParserError", "ParserError" })
public class MultiChatsPoiTopicBox extends ChatsBoxView implements SensorEventListener {

	private int mFixPictureListViewPosition;

	private GestureDetector mGestureDetector;

	private MultiChatsPoiTopicBox mContext;

	private MessageListAdapter mAdapter;

	// Watches flings on the list so that pulling down at the top loads older messages.
	class ChatGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// downward fling at the top of the list loads older messages
			if (e2.getY() > e1.getY()) {
				// Marking the state as fling lifts the onScroll guard that ignores the top of the
				// list while the state is still -1.
				mScrollStateNow = AbsListView.OnScrollListener.SCROLL_STATE_FLING;
				if (mListView.getFirstVisiblePosition() == 0 && !isLoadingMore) {
					if (mMoreRecordRL != null) {
						if (mMoreRecordRL.getVisibility() == View.VISIBLE) {
							isLoadingMore = true;
							new LoadMoreTask().execute();
						}
					}
				}
				// Dropping the detector means later flings are not routed through this listener.
				// setupListView creates a new one.
				mGestureDetector = null;
			}

			return true;
		}
	}

	// One receiver instance handles every action below. It is only created when none exists.
	private void registerReceivers() {
		if (mChatsRefreshRec == null) {
			mChatsRefreshRec = ReceiverFactory.create(175);
		}

		IntentFilter myFil = new IntentFilter("weiyouChatsBoxRefresh");
		myFil.addAction("weiyouUpdateSmsStatus");
		myFil.addAction("weiyouActionRemoveSmsFinish");
		myFil.addAction("weiyouActionOnLine");// 上线
		myFil.addAction("weiyouActionBigMsgProgress");
		myFil.addAction("weiyouActionHideAudioImageView");
		myFil.addAction("weiyouActionCancelAudioFinish");
		myFil.addAction("weiyouActionSenderCancelAudio");
		myFil.addAction("weiyouActionUpdateAudioRemainTime");
		myFil.addAction("weiyouActionEndAudio");
		myFil.addAction("weiyouActionLoadMoreConversation");
		myFil.addAction("weiyouActionThumnailDownloadFinish");
		myFil.addAction("weiyouActionForceExit");

		myFil.addAction("weiyouActionLoginFail");
		myFil.addAction("weiyouActionChatsBoxContentRefresh");
		myFil.addAction("weiyouChangeAvatar");

		myFil.addAction("weiyouActionClearThreadResult");
		myFil.addAction("weiyouActionClearThreadResultFalse");
		myFil.addAction("weiyouActionUnusedchatFinishSingle");

		myFil.addAction("weiyouActionUnusedchatFinishMulti");

		myFil.addAction("weiyouActionGetFilteredPhoto");

		myFil.addAction("weiyouActionGetRecordVideo");

		myFil.addAction("weiyouActionMsgPriview");

		myFil.addAction("weiyouBuddySuggestRefresh");
		myFil.addAction("weiyouWishRefresh");
		
		myFil.addAction("weiyouActionPictureDownloadRefresh");

		myFil.addAction("weiyouActionMucBigMsgForward");

		myFil.addAction("weiyouActionMucNotIn");

		myFil.addAction("weiyouActionUnusedchatFinishGridMulti");

		myFil.addAction("weiyouActionSearchResultsShow");

		myFil.addAction("weiyouActionBigMsgForwardBatch");

		registerReceiver(mChatsRefreshRec, myFil);
	}

	public void refreshForwardSmsBatch(Intent intent) {

		String fromNumber = null;

		if (intent.getStringArrayExtra("poitopic_ids") != null) {
			fromNumber = intent.getStringArrayExtra("poitopic_ids")[0];

		}

		// Only forward results for the chat on screen are handled. Results for other chats are
		// logged and dropped.
		if (!fromNumber.equals(getChatNumber())) {
			MyLog.w("MultiChatsPoiTopicBox", "Not fit sms address for refresh Image Progress " + fromNumber);
		} else {

			long lid = intent.getLongArrayExtra("poitopic_locals")[0];

			int recvCode = intent.getIntExtra("RespCode", 0);
			// A RespCode of -1 shows a toast and refreshes, and the else branch below refreshes
			// again. With 5 the item is resent, and any other code refreshes once.
			if (recvCode == -1) {
				showToast(R.string.failed_to_forward);
				refreshCursor(true);
			}

			if (recvCode == 5) {
				resendHandlerForForward(lid);
			} else {
				refreshCursor(true);
			}
		}

	}

	// Resends a forwarded message by its local id. The row is updated only if its view is still on
	// screen. Otherwise the message is sent without touching the UI.
	private void resendHandlerForForward(long lid) {

		MyLog.d("MultiChatsPoiTopicBox", "Resend handler!");
		HashMap<String, Object> map = mItemMap.get(lid);

		if (map == null) {
			MyLog.e("MultiChatsPoiTopicBox", "clicked item null id " + lid);
		} else {
			String path = (String) map.get("SmsBody");
			String name = (String) map.get("SmsSubject");

			View item = getItemView(lid);

			// item has been delete,just send
			if (item == null) {
				MyLog.e("MultiChatsPoiTopicBox", "Can't find related view for lid " + lid);

				Integer protocol = (Integer) map.get("SmsProtocol");
				int type = (Integer) map.get("SmsType");

				// With no view, type 5 is resent by protocol: 0 as text, 5 as dice, anything else
				// as an attachment. Type 6 always goes as an attachment.
				if (type == 5) {

					if (protocol.intValue() == 0) {
						mSelectedItem = map;
						resendTextSms();
					} else if (protocol.intValue() == 5) {
						mSelectedItem = map;
						resendDiceSms();
					} else {

						if (name == null) {
							name = (String) getText(R.string.share_image);
						}

						// SmsType 4 is set before sending. The click handler will not start audio
						// for a type-4 row.
						map.put("SmsType", 4);

						notifyAttachmentSend(lid, getChatNumber(), path, name, protocol);

					}
				} else if (type == 6) {
					map.put("SmsType", 4);

					notifyAttachmentSend(lid, getChatNumber(), path, name,
							protocol);

				}

			} else {

				ProgressBar statusSendingPB = (ProgressBar) item.findViewById(R.id.img_sms_sending_progress_bar);
				statusSendingPB.setVisibility(View.VISIBLE);

				ImageView statusiv = (ImageView) item.findViewById(R.id.img_sms_status);

				Integer protocol = (Integer) map.get("SmsProtocol");

				if (protocol.intValue() == 0) {
					mSelectedItem = map;
					resendTextSms();
				} else {

					if (name == null) {
						name = (String) getText(R.string.share_image);
					}

					// Protocols 1, 3 and 4 show the tip progress bar from 0 with the cancel icon
					// instead of the row spinner. Other protocols keep the spinner.
					if (1 == protocol.intValue()
							|| 4 == protocol.intValue()
							|| 3 == protocol.intValue()) {
						statusSendingPB.setVisibility(View.GONE);
					} else {
						statusSendingPB.setVisibility(View.VISIBLE);
					}

					statusiv.setVisibility(View.GONE);
					map.put("SmsType", 4);

					ViewGroup smsRL = (ViewGroup) item.findViewById(R.id.rl_right);

					if (1 == protocol.intValue()
							|| 4 == protocol.intValue()
							|| 3 == protocol.intValue()) {

						notifyAttachmentSend(lid, getChatNumber(), path, name,
								protocol);

						ProgressBar pb_tip = (ProgressBar) smsRL.findViewById(R.id.pb_tip);
						ImageView iv_tip = (ImageView) smsRL.findViewById(R.id.iv_cancleandresent);

						statusSendingPB.setVisibility(View.GONE);
						pb_tip.setVisibility(View.VISIBLE);
						pb_tip.setProgress(0);
						iv_tip.setVisibility(View.VISIBLE);
					} else {

						notifyAttachmentSend(lid, getChatNumber(), path, name,
								protocol);
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		MyLog.d("MultiChatsPoiTopicBox", "ChatsBox - onDestroy()!");
		// The input mode is stored per chat under "SmsProtocol" plus the encoded id: 0 for
		// text-and-image mode, 2 otherwise.
		mPrefs.edit().putInt("SmsProtocol" + StringUtil.encodeId(mChatNumber, 6), mTextAndImageInputMode
		? 0 : 2).commit();

		if ((mInputmm != null) && (mSendEditText != null)) {
			mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
		}

		// The cursor, receivers and bitmaps are released before the superclass teardown.
		closeCursor();
		unregisterReceivers();
		recyleAllBitmaps();

		super.onDestroy();
	}

	// The field is nulled so the next registerReceivers creates a fresh receiver.
	private void unregisterReceivers() {
		if (mChatsRefreshRec != null) {
			unregisterReceiver(mChatsRefreshRec);
			mChatsRefreshRec = null;
		}
	}

	@Override
	public void onNewIntent(Intent intent) {

		String msg = mRunnings.getString("SmsBody", null);
		String sub = mRunnings.getString("SmsSubject", null);
		mRunnings.getInt("SmsProtocol", 0);

		mForwardSms = msg;
		mForwardSubject = sub;

		// Removing the body means a later onNewIntent reads null for the forward text.
		mRunnings.edit().remove("SmsBody").commit();

		MyLog.d("MultiChatsPoiTopicBox", "onNewIntent() " + mForwardSubject);

		changeThread(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		// -1 means no position was saved for this chat.
		mFixPictureListViewPosition = mDrafts.getInt(mChatNumber + "_position", -1);
		MyLog.d("MultiChatsPoiTopicBox", "ChatsBox - onStart()!");

		new StartTask().execute();

	}

	private void setupListView() {

		// When the service has stopped, no adapter, header or listeners are installed.
		if (UIUtil.serviceStopped(mContext)) {
			return;
		}

		// The timestamp and item map are reset because the adapter is rebuilt from scratch.
		mLastTimeStamp = 0L;
		mItemMap.clear();

		mAdapter = new MessageListAdapter(mContext, R.layout.item_message_new, null);

		RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.rl_more_record_top_auto_load, null);
		mMoreRecordRL = (RelativeLayout) layout.findViewById(R.id.rl_more_record);
		// The header stays hidden, so load-more only fires once it is made visible.
		mMoreRecordRL.setVisibility(View.GONE);
		TextView tvMoreRecord = (TextView) layout.findViewById(R.id.tv_more_record);
		tvMoreRecord.setVisibility(View.GONE);

		// The header takes list position 0 and is added before setAdapter, as older ListView
		// versions require.
		mListView.addHeaderView(layout);

		mListView.setAdapter(mAdapter);

		mListView.setDividerHeight(0);

		mListView.setOnCreateContextMenuListener(this);

		this.mListView.setCacheColorHint(0);

		MyGestureControl myGestureControl = new MyGestureControl(mContext);
		mOuterLayout.setOnTouchListener(myGestureControl.getMyOnTouchListener());
		mOuterLayout.setLongClickable(true);
		mListView.setOnTouchListener(myGestureControl.getMyOnTouchListener());
		mListView.setLongClickable(true);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				closesoftkeybroad(mSendEditText);
				mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
				mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);

				if(mDoodleRelativeLayout.getVisibility() == View.VISIBLE){
					mDoodleRelativeLayout.setVisibility(View.GONE);
					mTextInputRL.setVisibility(View.VISIBLE);
					
					ContentResolver resolver = mContext.getContentResolver();
					// Auto-rotate defaults to off when unset. The SettingCommon4 default follows
					// the system setting. Orientation 4 is SCREEN_ORIENTATION_SENSOR.
					int accelerometerDefault = Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
					if(accelerometerDefault == 0){
						mSettingCommon4 = mPrefs.getBoolean("SettingCommon4", false);
					}
					
					if(accelerometerDefault == 1){
						mSettingCommon4 = mPrefs.getBoolean("SettingCommon4", true);
					}
					if(mSettingCommon4){
						mContext.setRequestedOrientation(4);
					}
				}

				mScrollStateNow = scrollState;

			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				if (firstVisibleItem == 0) {
					// While no scroll or fling has been seen (-1), reaching row 0 on the first
					// layout does not trigger a load.
					if (mScrollStateNow == -1) {
						return;
					}
					if (!isLoadingMore) {

						if (mMoreRecordRL != null) {
							if (mMoreRecordRL.getVisibility() == View.VISIBLE) {
								// The flag is set before the task starts, so repeated onScroll
								// calls at row 0 do not start a second LoadMoreTask.
								isLoadingMore = true;
								new LoadMoreTask().execute();
							}
						}
					}
				}
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				CharSequence cs = view.getContentDescription();

				if (cs == null) {
					MyLog.e("MultiChatsPoiTopicBox", "long click item with null desp");
					return false;
				}
				// The content description holds the local id as a decimal string, and parseLong
				// throws if it is not numeric. Returning false lets the context menu still open.
				long lid = Long.parseLong(cs.toString());
				mSelectedItem = mItemMap.get(lid);
				return false;
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
				mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);

				if(mDoodleRelativeLayout.getVisibility() == View.VISIBLE){
					mDoodleRelativeLayout.setVisibility(View.GONE);
					mTextInputRL.setVisibility(View.VISIBLE);
					
					ContentResolver resolver = mContext.getContentResolver();
					int accelerometerDefault = Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
					if(accelerometerDefault == 0){
						mSettingCommon4 = mPrefs.getBoolean("SettingCommon4", false);
					}
					
					if(accelerometerDefault == 1){
						mSettingCommon4 = mPrefs.getBoolean("SettingCommon4", true);
					}
					if(mSettingCommon4){
						mContext.setRequestedOrientation(4);
					}
				}

				// the "more records" header is not a message
				if (position == 0) {
					// Position 0 is skipped only when a header is actually present.
					if(mListView.getHeaderViewsCount() > 0){
						return;
					}
				}
				long lid = Long.parseLong(view.getContentDescription().toString());
				HashMap<String, Object> map = mItemMap.get(lid);

				if (map == null) {
					MyLog.e("MultiChatsPoiTopicBox", "clicked item null id " + lid);
					return;
				}
				
				closesoftkeybroad(mSendEditText);

				Integer protocol = (Integer) map.get("SmsProtocol");
				int type = (Integer) map.get("SmsType");
				int read = (Integer) map.get("SmsRead");
				String body = (String) map.get("SmsBody");
				MyLog.d("MultiChatsPoiTopicBox", "onClick type " + type + " read  " + read + " body " + body + " lid " + lid);
				long progress = (Long) map.get("SmsProgress");
				long size = (Long) map.get("ContentSize");

				// Text (0) and dice (5) messages have nothing to open.
				if (protocol.intValue() == 0 || protocol == null
						|| protocol.intValue() == 5) {
					return;
				}

				if (FileUtil.isFileExists(body)) {

					switch (protocol) {
					case 1:
						// Images open only once fully downloaded (progress equals size) or when
						// the type is 5.
						if ((progress == size) || type == 5) {

							UIUtil.openDownloadImageGallery(mContext, lid, mEarliestDate, 6,
									getChatNumber());
						}

						break;
					case 2:
						// Clicking the row that is already playing stops it. Any other row stops
						// the current audio and starts its own.
						if (lid != mPlayingAudioId) {
							if (read != 1) {
								// An unread incoming audio is marked read in the unread count, the
								// tab collection, by broadcast and in the row. SmsRead is then set
								// to 1 so a second click skips this.
								if (type == 1) {
									Long rawid = (Long) map.get("SmsRawId");

									MyLog.d("MultiChatsPoiTopicBox", "Audio read " + read + " rawid " + rawid);

									ReceiveMessage.decreaseUnreadNumbersByOne(getChatNumber() + "_poi", 1,
									mContext);


									WeiyouService.mTabCollection.setPoiTopicSmsReadState(getChatNumber(), new long[] { rawid }, true);



									Intent intent = new Intent("weiyouUserLogInAndOut");
									intent.putExtra("ActionType", 18);
									intent.putExtra("par1", getChatNumber());
									intent.putExtra("SmsSender", new String[] { (String) map.get("SmsSender") });
									intent.putExtra("IdArray", new long[] { (Long) map.get("SmsId") });

									intent.putExtra("ThreadCategory", 6);
									intent.putExtra("par2", new long[] { rawid.longValue() });

									mContext.sendBroadcast(intent);

									ImageView iv =(ImageView) view.findViewById(R.id.iv_unread);
									iv.setVisibility(View.INVISIBLE);


									map.put("SmsRead", 1);
								}
							}
							map.put("IsPlaying", false);

							closeAudioPlayer();

							MyLog.d("MultiChatsPoiTopicBox", "onclick audio type : " + type);
							if (type != 4) {
								// A zero size means there is no audio content, so nothing is
								// played.
								if (size > 0) {
									mPlayingAudioId = lid;
									setPlayingView(lid, true);
									playAudio(body, (Long) map.get("SmsDate"), (read == 0)
											|| (read == 4));
									if (mPrefs.getBoolean("SettingCommon1", false)) {
										showToast(R.string.now_speaker_off);
									}
								}
							}
						} else {
							closeAudioPlayer();
						}

						break;
					case 3:
						if ((progress == size) || type == 5) {
							UIUtil.openImageViewer(mContext, body, (String) map.get("SmsSubject"));
							UIUtil.callSystemVideoPlayer(mContext, body);
						}

						break;
					case 4:
						if ((progress == size) || type == 5) {
							UIUtil.openDoodleViewer(mContext, body, 4,
									(String) map.get("SmsSubject"));
						}

						break;

					default:
						break;
					}

				} else {

					// A missing file with no SD card only shows a toast. Otherwise download is
					// decided from the stored progress.
					if (UIUtil.isSdcardAbsent()) {
						showToast(R.string.sdcard_removed);
					} else {
						decideWhetherDownload(map, progress, body, lid, protocol);
					}

					MyLog.w("MultiChatsPoiTopicBox", "File doesn't exist with sdcard state " + Environment.getExternalStorageState());
				}

			}
		});

		// The framework does not save or restore this list's state.
		mListView.setSaveEnabled(false);

		mGestureDetector = new GestureDetector(mContext, new ChatGestureListener());

	}

}
