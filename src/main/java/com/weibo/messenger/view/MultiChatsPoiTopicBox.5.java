package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.SensorEventListener;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.component.DynamicHorizontalScrollLayout;
import com.weibo.messenger.view.component.MyMaxLengthTextWatcher;

@SuppressLint({ "ParserError", "ParserError" })
public class MultiChatsPoiTopicBox extends ChatsBoxView implements
		SensorEventListener {

	private MultiChatsPoiTopicBox mContext;
	
	
	private RelativeLayout mHeaderRL;
	private TextView mMemberCountTextView;

	

	// Binds the views of the group chat screen and wires their listeners. The scroll layouts must
	// be found before setGridViewInScrollLayout and setDoodleViewLayout run.
	private void showWholeThreadView() {
		MyLog.d("MultiChatsPoiTopicBox", "showWholeThreadView() - open thread no "
				+ getChatNumber());

		mListView = (ListView) findViewById(R.id.lv_message);
		mOuterLayout = (RelativeLayout) findViewById(R.id.rl_outer);
		// A tap outside the input area closes both the emoticon and function panels.
		mOuterLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
				mFunctionHorizontalScrollLayoutLinerLayout
						.setVisibility(View.GONE);
			}
		});

		// top header bar
		mHeaderGap = (TextView) findViewById(R.id.tv_header_gap);
		mHeaderTextView = (TextView) findViewById(R.id.tv_header);
		mMemberCountTextView = (TextView) findViewById(R.id.tv_member_count);

		mSendEditText = (EditText) findViewById(R.id.et_send);
		mSendButton = (Button) findViewById(R.id.bt_send);
		mTalkImageView = (ImageView) findViewById(R.id.image_talk);
		mUploadImageView = (ImageView) findViewById(R.id.image_upload);
		mNotificationIV = (ImageView) findViewById(R.id.image_notification);
		mBackButton = (ImageView) findViewById(R.id.bt_left);
		mRightButton = (ImageView) findViewById(R.id.bt_right);
		mPopMenu = (RelativeLayout) findViewById(R.id.rl_menu);
		// The guard keeps the pop menu from being inflated and added twice if this method runs
		// again. Index 0 puts it beneath mPopMenu's other children.
		if (mPopMenuView == null) {
			mPopMenuView = (RelativeLayout) mContext.getLayoutInflater()
					.inflate(R.layout.popmenu, null);
			mPopMenu.addView(mPopMenuView, 0);
			menuAvatar = (ImageView) mPopMenuView.findViewById(R.id.iv_avatar);
			menuClose = (ImageView) mPopMenuView
					.findViewById(R.id.iv_menu_close);
			menuName = (TextView) mPopMenuView.findViewById(R.id.tv_menu_name);
			menuGender = (ImageView) mPopMenuView.findViewById(R.id.iv_gender);
			menuAge = (TextView) mPopMenuView.findViewById(R.id.tv_age);
			menuConstellation = (TextView) mPopMenuView
					.findViewById(R.id.tv_constellation);
			menuAtta = (TextView) mPopMenuView.findViewById(R.id.tv_TA);
			menuUserinfo = (TextView) mPopMenuView
					.findViewById(R.id.tv_userinfo);

		}
		mAlphaRL = (RelativeLayout) findViewById(R.id.rl_alpha);
		mAlphaRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAlphaRL.setVisibility(View.GONE);
			}
		});
		mHeaderRL = (RelativeLayout) findViewById(R.id.rl_header);
		mHeaderRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
				mFunctionHorizontalScrollLayoutLinerLayout
						.setVisibility(View.GONE);
				// Closing the doodle panel re-enables sensor rotation when the setting allows it.
				if (mDoodleRelativeLayout.getVisibility() == View.VISIBLE) {
					mDoodleRelativeLayout.setVisibility(View.GONE);
					int flag = 0;
					// ACCELEROMETER_ROTATION is 0 when auto-rotate is off and 1 when on. It only
					// picks the default for SettingCommon4; a stored preference wins either way.
					// Any other value leaves mSettingCommon4 unchanged. The same block appears at
					// 412 and 461, so keep all three in step.
					flag = Settings.System.getInt(
							mContext.getContentResolver(),
							Settings.System.ACCELEROMETER_ROTATION, 0);
					if (flag == 0) {
						mSettingCommon4 = mPrefs.getBoolean("SettingCommon4",
								false);
					}
					if (flag == 1) {
						mSettingCommon4 = mPrefs.getBoolean("SettingCommon4",
								true);
					}
					// Sensor orientation is only ever turned on here, never reset when the setting
					// is false.
					if (mSettingCommon4) {
						mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}

				}
			}
		});
		mMicRemainSecondsTextView = (TextView) findViewById(R.id.tv_remain_counter);
		mAudioRecorderRL = (RelativeLayout) findViewById(R.id.rl_audio_recorder);
		mMicVolumnImageView = (ImageView) findViewById(R.id.iv_audio);
		mLittlePointRelativeLayout = (LinearLayout) findViewById(R.id.ll_littlepoint);
		mHorizontalScrollLayoutLinerLayout = (RelativeLayout) findViewById(R.id.ll_horizontalScrollLayout); // 表情的布局部分
		mEmojiSelectLinerLayout = (LinearLayout) findViewById(R.id.ll_emojiselect); // 选择表情类型的布局（上方）
		mTextViewEmoji = (TextView) findViewById(R.id.tv_emoji);
		mTextViewGif = (TextView) findViewById(R.id.tv_gif);
		mTextViewLxh = (TextView) findViewById(R.id.tv_lxh);
		mFunctionHorizontalScrollLayoutLinerLayout = (RelativeLayout) findViewById(R.id.function_ll_horizontalScrollLayout);
		mGridViewScrollLayout = (DynamicHorizontalScrollLayout) findViewById(R.id.emotion_gridviewscrollview);
		mGridViewScrollLayout.setOutBoundary(true);
		mFunctionGridViewScrollLayout = (DynamicHorizontalScrollLayout) findViewById(R.id.function_gridviewscrollview);
		mFunctionGridViewScrollLayout.setOutBoundary(true);
		mGifGridViewScrollLayout = (DynamicHorizontalScrollLayout) findViewById(R.id.gif_gridviewscrollview);
		mGifGridViewScrollLayout.setOutBoundary(true);
		mLxhGridViewScrollLayout = (DynamicHorizontalScrollLayout) findViewById(R.id.lxh_gridviewscrollview);
		mLxhGridViewScrollLayout.setOutBoundary(true);
		setGridViewInScrollLayout();
		setDoodleViewLayout();
		mTextViewEmoji.setOnClickListener(new View.OnClickListener() { // 表情种类标签的（emoji）监听
					@Override
					public void onClick(View arg0) {
						setPageControl(0, mPageCount);
						selectPannel(0);
					}
				});

		mTextViewLxh.setOnClickListener(new View.OnClickListener() { // 表情种类标签的（lxh）监听
					@Override
					public void onClick(View arg0) {
						setPageControl(0, mLxhPageCount);
						selectPannel(1);
					}
				});

		mTextViewGif.setOnClickListener(new View.OnClickListener() { // 表情种类标签的（gif）监听
					@Override
					public void onClick(View arg0) {
						setPageControl(0, mGifPageCount);
						selectPannel(2);
					}
				});

		mMicVolumnImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent me) {
				MyLog.d("MultiChatsPoiTopicBox", "MotionEvent " + me.getX() + " "
						+ me.getY());

				// Only logs and returns false, so the view's own touch handling is not blocked.
				return false;
			}
		});

		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mContext.onBackPressed();
			}
		});

		mRightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Group type 0 opens the topic settings screen; any other type opens the POI
				// settings screen. Both get the chat number as "MucId".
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
		});

		mTextInputRL = (RelativeLayout) findViewById(R.id.rl_input);
		mMicInputRL = (RelativeLayout) findViewById(R.id.rl_audio_input);
		mMicInputTextView = (TextView) findViewById(R.id.tv_mic_text);
		mMicInputTextView.setText(R.string.press_to_talk);
		mMicInputButton = (ImageView) findViewById(R.id.bt_audio);
		mMicInputButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (UIUtil.isSdcardAbsent()) {
					mIsAudioRecorderOn = false;
					showToast(R.string.sdcard_failed); // sdcard不存在
				} else {
					if (mAudioRecorderRL != null) {
						// This runs on every touch event, before the action switch. While the
						// finger is over the recorder area the cancel icon is shown.
						if (isInTheSqure(mAudioRecorderRL, event)) { // 手指触屏于某空间
							mMicVolumnImageView
									.setImageResource(R.drawable.mic_cancel);
						} else {
							displayAudioVolumeChange();
						}
					}

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Any pending end timer from an earlier recording is dropped before a new
						// one opens.
						if (micEndTimer != null) {
							micEndTimer.cancel();
							micEndTimer = null;
						}
						openAudioRecorder(); // 触屏，开始录制语音
						break;
					case MotionEvent.ACTION_UP:
						// Lifting the finger inside mAudioRecorderRL cancels the recording;
						// anywhere else saves it. The two flags are always opposites.
						boolean isCanceled = isInTheSqure(mAudioRecorderRL, event); // 根据手指是否在指定位置为判断值
						boolean isSaved = isCanceled ? false : true;
						closeAudioRecorder(isSaved, isCanceled);
						break;
					default:
						break;
					}

				}
				// The button consumes every event, even without an SD card, so it keeps receiving
				// ACTION_UP after ACTION_DOWN.
				return true;
			}
		});
		mSendEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				boolean retValue = false;
				scrollToBottom();
				// -1 lets the next delete at position 0 open the dialog without a second press.
				mLastSelectionStart = -1;
				MyLog.d("MultiChatsPoiTopicBox", "mHorizontalScrollLayoutLL="
						+ mHorizontalScrollLayoutLinerLayout
								.getVisibility());
				// When a panel is open, this touch only closes the panels and raises the keyboard.
				// Returning true keeps the EditText from also handling it. Otherwise false leaves
				// normal handling.
				if (mHorizontalScrollLayoutLinerLayout.getVisibility() == View.VISIBLE
						|| mFunctionHorizontalScrollLayoutLinerLayout
								.getVisibility() == View.VISIBLE) {
					mHorizontalScrollLayoutLinerLayout
							.setVisibility(View.GONE);
					mFunctionHorizontalScrollLayoutLinerLayout
							.setVisibility(View.GONE);
					mInputmm.showSoftInput(mSendEditText, 0); // 弹出软键盘
					retValue = true;
				}

				return retValue;
			}
		});

		// The limit passed is 300 * 2 = 600 and the message is formatted with 300 and 600.
		// changeParameters at 384 must use the same values.
		mSendETTextWatcher = new MyMaxLengthTextWatcher(
				mContext,
				300 * 2,
				String.format(
						mContext.getString(R.string.max_length_limit_different),
						300, 300 * 2), false);
		mSendEditText.addTextChangedListener(mSendETTextWatcher);
		mSendEditText.addTextChangedListener(new TextWatcher() { // 控制是否可发送信息
					@Override
					public void onTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {
					}

					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {
					}

					@Override
					public void afterTextChanged(Editable arg0) {
						// An attachment allows sending with an empty field; the send handler then
						// fills in a default subject.
						boolean isEnable = ((arg0.length() > 0) || (mSendEditText
								.getCompoundDrawables()[0] != null));
						mSendButton.setEnabled(isEnable);
						mSendButton
								.setTextColor(mContext
										.getResources()
										.getColor(
												isEnable ? R.color.send_btn_text_enable_color
														: R.color.send_btn_text_disable_color));
					}
				});
		mSendButton
				.setTextColor(mContext.getResources().getColor(
						R.color.send_btn_text_disable_color));
		mSendEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() { // 设置点击enter发送信息
					@Override
					public boolean onEditorAction(TextView arg0, int actioncode,
							KeyEvent arg2) {
						MyLog.d("MultiChatsPoiTopicBox", "Editor Action code "
								+ actioncode);
						// This is a bit test, not an equality test. Any action code with the SEND
						// bit set matches, so IME_ACTION_DONE (6 & 4 == 4) also sends.
						if ((actioncode & EditorInfo.IME_ACTION_SEND) == EditorInfo.IME_ACTION_SEND) {
							mSendButton.performClick();
							mInputmm.hideSoftInputFromWindow(
									mSendEditText.getWindowToken(), 0);
						}
						// Returning false lets the editor still run its default action handling.
						return false;
					}
				});

		mSendEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {

				// 67 is KeyEvent.KEYCODE_DEL. The listener sees both key down and key up, and
				// mLastSelectionStart is updated after every event. So deleting the last character
				// (down at 1, up at 0) does not open the dialog; only a further delete while
				// already at 0 does. After a touch the value is -1, so the first delete at 0 opens
				// it at once.
				if (keyCode == 67) {
					if (mSendEditText.getSelectionStart() == 0
							&& mLastSelectionStart <= 0) {
						MyLog.d("MultiChatsPoiTopicBox", "KeyCode is " + keyCode);
						// The left compound drawable marks an attached image or doodle. Dialog 2
						// is only shown while one is attached.
						if (mSendEditText.getCompoundDrawables()[0] != null) {
							showDialog(2);
						}
					}
				}
				mLastSelectionStart = mSendEditText.getSelectionStart();
				return false;
			}

		});

		// The preference key is "SmsProtocol" plus the chat number from encodeId(mChatNumber, 6),
		// defaulting to 2. An intent extra overrides it. 2 selects audio input; any other value
		// selects text.
		int smsProtocol = mPrefs.getInt(
				"SmsProtocol" + StringUtil.encodeId(mChatNumber, 6), 2);

		int intentProtocol = getIntent().getIntExtra("SmsProtocol",
				smsProtocol);

		// 决定消息是图片文字还是音频消息
		if (intentProtocol == 2) {
			changeToAudioInputMode();
		} else {
			changeToTextInputMode();
		}

		mTalkImageView.setOnClickListener(new View.OnClickListener() { // 图片文字和音频按钮区别

			@Override
			public void onClick(View view) {
				scrollToBottom();
				if (mTextAndImageInputMode)
					changeToAudioInputMode(); // 改变为声音输入模式
				else
					changeToTextInputMode(); // 改变为短信模式
			}

		});

		mUploadImageView.setOnClickListener(new View.OnClickListener() { // 打开功能界面或者弹出键盘

			@Override
			public void onClick(View view) {
				scrollToBottom();
				int mEmotionHLVisibility = mHorizontalScrollLayoutLinerLayout
						.getVisibility(); // 表情布局是否可显示
				int mFunctionHLVisibility = mFunctionHorizontalScrollLayoutLinerLayout
						.getVisibility(); // 功能布局是否可显示
				int mDoodleHLVisibility = mDoodleRelativeLayout.getVisibility();
				// Every press forces text mode first, whichever panel branch runs below.
				mSendEditText.setPadding(paddingLeft, padding, padding, padding);
				mSendEditText.setHint(R.string.hint_input_sms);
				mTextAndImageInputMode = true;
				mSendETTextWatcher.changeParameters(
						300 * 2,
						String.format(mContext
								.getString(R.string.max_length_limit_different),
								300, 300 * 2), false);
				mTalkImageView.setImageResource(R.drawable.custom_image_talk); // 由声音按钮改为文字按钮
				mMicInputRL.setVisibility(View.GONE);
				mSendEditText.setVisibility(View.VISIBLE);
				mSendButton.setVisibility(View.VISIBLE);
				mSendEditText.requestFocus();

				// With the function panel open, every branch misses and the final else closes it,
				// so the button toggles the panel.
				if ((mFunctionHLVisibility == View.GONE)
						&& (mEmotionHLVisibility == View.GONE)
						&& mDoodleHLVisibility == View.GONE) { // 均不可显示的情况下
					if (mInputmm.isActive()) { // 如果软键盘已打开，隐藏键盘
						mInputmm.hideSoftInputFromWindow(
								mSendEditText.getWindowToken(), 0);
						// The panel is shown 100 ms after the keyboard is asked to hide, not in
						// the same pass.
						mFunctionHorizontalScrollLayoutLinerLayout.postDelayed(
								new Runnable() {

									@Override
									public void run() {
										MyLog.d("MultiChatsPoiTopicBox",
												"Open FunctionView when InputMethod is active!");
										mFunctionHorizontalScrollLayoutLinerLayout
												.setVisibility(View.VISIBLE);// 显示功能布局
										int flag;
										flag = 0;
										flag = Settings.System
												.getInt(mContext
														.getContentResolver(),
														Settings.System.ACCELEROMETER_ROTATION,
														0);
										if (flag == 0) {

											mSettingCommon4 = mPrefs
													.getBoolean(
															"SettingCommon4",
															false);
										}

										if (flag == 1) {
											mSettingCommon4 = mPrefs
													.getBoolean(
															"SettingCommon4",
															true);
										}
										if (mSettingCommon4){
											mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
										}

									}

								}, 100);
					} else {
						MyLog.d("MultiChatsPoiTopicBox",
								"Open FunctionView when InputMethod is off!");
						mFunctionHorizontalScrollLayoutLinerLayout
								.setVisibility(View.VISIBLE);
					}
				}

				else if ((mFunctionHLVisibility == View.GONE)
						&& (mEmotionHLVisibility == View.VISIBLE)) // 功能布局不可显示但表情布局可显示的情况下
				{
					MyLog.d("MultiChatsPoiTopicBox", "Open FunctionView when emoticon is off!");
					mFunctionHorizontalScrollLayoutLinerLayout
							.setVisibility(View.VISIBLE);
					mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
				}

				else if ((mDoodleHLVisibility == View.VISIBLE)
						&& (mFunctionHLVisibility == View.GONE)) {
					mDoodleRelativeLayout.setVisibility(View.GONE);
					mFunctionHorizontalScrollLayoutLinerLayout
							.setVisibility(View.VISIBLE);
					int flag = 0;
					flag = Settings.System.getInt(mContext
							.getContentResolver(),
							Settings.System.ACCELEROMETER_ROTATION, 0);
					if (flag == 0)
						mSettingCommon4 = mPrefs.getBoolean("SettingCommon4",
								false);
					if (flag == 1)
						mSettingCommon4 = mPrefs.getBoolean("SettingCommon4",
								true);
					if (mSettingCommon4)
						mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

				}

				else { // 其它情况都设为功能布局不可显示
					MyLog.d("MultiChatsPoiTopicBox", "Open FunctionView when all is off!");
					mFunctionHorizontalScrollLayoutLinerLayout
							.setVisibility(View.GONE);

				}
			}

		});

		mHeaderTextView.setText(getChatName()); // 显示详细时的标题
		mSendButton.setOnClickListener(new View.OnClickListener() { // 短信发送的总按钮

					@Override
					public void onClick(View arg0) {

						// Only protocols 1 (image) and 4 (doodle) send an attachment. With a
						// drawable set and any other protocol, nothing is sent. A blank subject is
						// replaced by a default string.
						if (mSendEditText.getCompoundDrawables()[0] != null) // 如果是图片文字模式
						{
							if (mInsertTextBoxProtocol == 1) // 传递一个图片类型的短信
							{
								String subject = mSendEditText.getText()
										.toString();
								MyLog.d("MultiChatsPoiTopicBox",
										"Send Image "
												+ mSelectedImageFilePath
												+ " with subject " + subject);
								if (subject.trim().length() == 0)
									subject = getString(R.string.share_image);
								saveAndUploadAttachment(
										mSelectedImageFilePath, subject,
										1, ""); // 存储并上传附件，由相关参数决定附件类型
								clearImageAndChange2TextMode(true); // 发送图片后，仍然是文字模式
							} else if (mInsertTextBoxProtocol == 4) // 传递一个Doodle类型
							{
								String subject = mSendEditText.getText()
										.toString();
								if (subject.trim().length() == 0)
									subject = getString(R.string.share_doodle);
								MyLog.d("MultiChatsPoiTopicBox", "Send Doodle "
										+ mSelectedDoodleFilePath
										+ " with subject " + subject);
								saveAndUploadAttachment(
										mSelectedDoodleFilePath, subject,
										4, "");
								clearImageAndChange2TextMode(true);
							}
						} else {
							if (mSendEditText.getTextSize() > 0) {
								if (mSendEditText.getText().toString().trim()
										.length() > 0) { // 发送一个文本类型的短信
									sendTextSms(mSendEditText.getText()
											.toString());
								}
								// The field is cleared even when only whitespace was typed and
								// nothing was sent.
								mSendEditText.setText("");

							}
						}
						scrollToBottom();
					}
				});

	}
}
