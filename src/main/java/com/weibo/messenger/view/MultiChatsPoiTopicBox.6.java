package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.ImageView;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.handler.runnable.ReceiveMessage;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "ParserError", "ParserError" })
public class MultiChatsPoiTopicBox extends ChatsBoxView implements
		SensorEventListener {

	private MultiChatsPoiTopicBox mContext;
	private MessageListAdapter mAdapter;

	class RecordTimerTask extends TimerTask {
		/**
		 * Runs on the Timer thread and uploads the audio recorded since the last piece.
		 */
		public void run() {
			MyLog.d("MultiChatsPoiTopicBox", "RecordTimer is triggered!");
			recordCurrentPartAudio(false);
		}
	};

	protected void setCurrentFunctionPage(int data) {
	}

	protected void scrollToBottom() {
		// Posting defers the selection until after the list has laid out, and lets timer and
		// recorder callbacks call this from other threads.
		mListView.post(new Runnable() {

			public void run() {
				mListView.setSelection(mAdapter.getCount());
			}

		});
	}

	private void clearImageAndChange2TextMode(boolean needCustomClear) {
		clearImageTextMode(needCustomClear);
	}

	private void sendDiceSms(String smsBodyInString) {
		// 检查输入的合法性
		if ((smsBodyInString == null) || smsBodyInString.length() == 0) {
			/** 若不合法, 则返回 */
			return;
		} else {
			/** 若合法, 则去掉左右的空白符, 获取短信内容 */
			String smsMsg = StringUtil.customTrim(smsBodyInString);
			/** 异步发送消息 */
			new sendDiceSmsTask()
					.execute(new String[] { smsMsg });
		}

	}

	private void sendTextSms(String smsBodyInString) {
		// 检查输入的合法性
		if ((smsBodyInString == null) || smsBodyInString.length() == 0) {
			/** 若不合法, 则返回 */
			return;
		} else {
			/** 若合法, 则去掉左右的空白符, 获取短信内容 */
			String smsMsg = StringUtil.customTrim(smsBodyInString);
			/** 异步发送消息 */
			new sendTextSmsTask()
					.execute(new String[] { smsMsg});
		}

	}

	private void changeTextMicInputMode() {
		if (mTextAndImageInputMode) {
			/** Change to audio */
			MyLog.d("MultiChatsPoiTopicBox", "Change to audio");
			mSendEditText.setCompoundDrawables(null, null, null, null);

			changeToAudioInputMode();
		} else {
			MyLog.d("MultiChatsPoiTopicBox", "Change to text");
			// Protocol 1 puts the selected image back into the box. Protocol 4 only hides the two
			// panels and leaves the input as it is.
			if (mInsertTextBoxProtocol == 1) {
				mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
				mFunctionHorizontalScrollLayoutLinerLayout
						.setVisibility(View.GONE);

				/** 插入图片 */
				insertIntoTextBox(mSelectedImageFilePath, "", 1);
			} else if (mInsertTextBoxProtocol == 4) {
				mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
				mFunctionHorizontalScrollLayoutLinerLayout
						.setVisibility(View.GONE);
			} else {
				/** 切换短信输入框变成text */
				changeToTextInputMode();
			}
		}
	}

	/**
	 * 转换成图片输入模式
	 */
	private void changeToImageInputMode() {
		MyLog.d("MultiChatsPoiTopicBox", "Change To Image Mode");
		mSendEditText.setPadding(paddingLeft, padding, padding, padding);
		mSendEditText.setHint(R.string.hint_input_image);
		mTextAndImageInputMode = true;
		changeToTextInputMode();
		mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
		mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
	}

	/**
	 * 转换成短信输入模式
	 * 短信输入模式和音频输入模式想斥. 类似于共享一块屏幕的感觉
	 */
	private void changeToTextInputMode() {
		MyLog.d("MultiChatsPoiTopicBox", "Change To Text Mode");
		mSendEditText.setPadding(paddingLeft, padding, padding, padding);
		mSendEditText.setHint(R.string.hint_input_sms);
		mTextAndImageInputMode = true;
		mSendETTextWatcher.changeParameters(
				600,
				String.format(mContext.getString(
						R.string.max_length_limit_different),
						Integer.valueOf(300),
						Integer.valueOf(600)), false);
		mTalkImageView.setImageResource(R.drawable.custom_image_talk);
		mMicInputRL.setVisibility(View.GONE);
		mSendEditText.setVisibility(View.VISIBLE);
		mSendButton.setVisibility(View.VISIBLE);
		mSendEditText.requestFocus();
		mInputmm.showSoftInput(mSendEditText, 0);
	}

	/**
	 * 转换成音频输入模式
	 * 短信输入模式和音频输入模式想斥. 类似于共享一块屏幕的感觉
	 */
	private void changeToAudioInputMode() {
		mTextAndImageInputMode = false;
		mTalkImageView.setImageResource(R.drawable.custom_image_text);
		mSendEditText.setVisibility(View.GONE);
		mSendButton.setVisibility(View.GONE);
		mMicInputRL.setVisibility(View.VISIBLE);

		// The keyboard is closed because the text box is hidden in audio mode.
		closesoftkeybroad(mSendEditText);

		if (mHorizontalScrollLayoutLinerLayout.getVisibility() == View.VISIBLE) {
			mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
		}
		if (mFunctionHorizontalScrollLayoutLinerLayout.getVisibility() == View.VISIBLE) {
			mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
		}
	}

	private void displayAudioVolumeChange() {
		if (mAudioRecorder != null) {
			int maxAmplitude = mAudioRecorder.getMaxAmplitude();
			// map the amplitude onto one of the 5 volume images
			int mapped = maxAmplitude * 5;
			mapped = mapped / MAX_AMPLITUDE;
			mapped = mapped % 5;
			mMicVolumnImageView.setImageResource(mMicVolume[mapped]);
		}
	}

	private void openAudioRecorder() {
		// The flag is set first, so a second press while recording does nothing. It is cleared
		// again if there is no SD card.
		if (!mIsAudioRecorderOn) {
			mIsAudioRecorderOn = true;
			scrollToBottom();
			closeAudioPlayer();

			if (UIUtil.isSdcardAbsent()) {
				mIsAudioRecorderOn = false;
				showToast(R.string.sdcard_failed);
			} else {
				/**
				 * Initiate recorder if it's not
				 */
				if (mAudioRecorder == null) {
					mMicVolumnImageView.setVisibility(View.VISIBLE);
					mMicRemainSecondsTextView.setVisibility(View.INVISIBLE);
					mMicInputTextView.setText(R.string.release_stop_talk);
					mMicInputButton
							.setBackgroundResource(R.drawable.a_mic_btn2);

					mAudioRecorder = new MediaRecorder();
					// MediaRecorder needs the source, then the format, then the encoder and output
					// file, all before prepare().
					mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mAudioRecorder
							.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
					mAudioRecorder
							.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					mAudioRecorder.setOutputFile(UIUtil.getAudioTempFilePath());
					mAudioRecorder.setMaxDuration(MAX_DURATION);

					mAudioRecorder
							.setOnInfoListener(new MediaRecorder.OnInfoListener() {

								public void onInfo(MediaRecorder arg0,
										int what, int extra) {
									switch (what) {
									// Reaching MAX_DURATION closes and sends the recording as if
									// the button were released.
									case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
										MyLog.d("MultiChatsPoiTopicBox",
												"1 min reached!");
										closeAudioRecorder(true, false);
										scrollToBottom();
										break;
									}

								}
							});
				}

				try {
					am.setMode(AudioManager.MODE_NORMAL);
					mAudioRecorder.prepare();
					mAudioRecorder.start();
					MyLog.d("MultiChatsPoiTopicBox", "Open Audio Recorder!");

					recordTimer = new Timer();
					recordTimer.schedule(new RecordTimerTask(), 1000L);

					// Any earlier countdown is cancelled before a new one is started.
					// mMicRemainSeconds starts the countdown at 10.
					if (endCounterTimer != null) {
						endCounterTimer.cancel();
						endCounterTimer = null;
					}
					endCounterTimer = new Timer();
					endCounterTimer.schedule(new EndCounterTimerTask(),
							WILL_END_DURATION);
					mMicRemainSeconds = 10;

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	void recordCurrentPartAudio(boolean isEndRecording) {
		if (mIsAudioRecorderOn) {
			try {
				MyLog.d("MultiChatsPoiTopicBox", "Record CurrentPartAudio offset "
						+ mAttachmentOffset + " isEnd "
						+ isEndRecording);
				RandomAccessFile raf = new RandomAccessFile(
						UIUtil.getAudioTempFilePath(), "r");

				long endOffsize = raf.length();
				synchronized (lockForRecorder) {
					// Only the first piece of a recording inserts the message record. This is
					// detected by offset 0 with no id yet, and it runs under lockForRecorder, the
					// same lock the discard paths in closeAudioRecorder use to reset the id and
					// offset.
					if (mAttachmentOffset == 0 && mAttachmentId == -1L) {
						/** Insert this sms */
						MyLog.d("MultiChatsPoiTopicBox", "Insert Audio Sms first!");

						mAttachmentId = WeiyouService.mTabCollection
								.sendPoiTopicMultiChatSms(getChatNumber(),
										UIUtil.getAudioTempFilePath(), "", 2,
										"");
						Intent intent = new Intent("weiyouChatsBoxRefresh");
						intent.putExtra("weiyouParActionCategory", 2);
						mContext.sendBroadcast(intent);
					}
				}

				if (endOffsize > 0 && endOffsize > mAttachmentOffset) {
					// Holding a byte back is done only when at least two new bytes exist, so an
					// intermediate piece is never empty.
					if ((endOffsize > (mAttachmentOffset + 1))
							&& !isEndRecording) {
						// While recording, the newest byte is held back and sent with the next
						// piece. Since the file only grows, the final call (isEndRecording true)
						// then always finds at least one new byte, so an end piece is always
						// uploaded. Example: offset 100, length 500 sends bytes 100..498 and
						// leaves offset at 499.
						endOffsize -= 1;
					}

					byte[] source = new byte[(int) (endOffsize - mAttachmentOffset)];
					raf.seek(mAttachmentOffset);
					raf.read(source, 0, source.length);
					arros.write(source);

					// The timestamp of the first piece is later sent as SmsFileName when a
					// recording is discarded.
					if (mAttachmentOffset == 0) {
						mAttachmentTimestamp = System.currentTimeMillis();
					}

					saveAndUploadPieceOfAttachment(
							UIUtil.getAudioTempFilePath(),
							2,// protocol
							source,
							mAttachmentOffset,
							isEndRecording);
					mAttachmentOffset = (int) endOffsize;
				} else {
					MyLog.w(
							"MultiChatsPoiTopicBox",
							"Record output is not updated with file size "
									+ endOffsize + " last offset "
									+ mAttachmentOffset);
				}

				// Each intermediate piece schedules the next one two seconds later. The first
				// piece comes one second after start, from openAudioRecorder. The end piece clears
				// the id and offset so the next recording inserts a new record.
				if (!isEndRecording) {
					if (recordTimer == null) {
						recordTimer = new Timer();
					}
					recordTimer.schedule(new RecordTimerTask(), 2000L);
				} else {
					mAttachmentId = -1L;
					mAttachmentOffset = 0;
				}

				raf.close();

			} catch (Exception e) {
				e.printStackTrace();
				MyLog.e("MultiChatsPoiTopicBox", "Record Audio File failed!", e);
			}
		}
	}

	private void closeAudioRecorder(boolean isSend, boolean cancel) {
		MyLog.d("MultiChatsPoiTopicBox", "closeAudioRecorder isSave " + isSend);
		try {
			if (mIsAudioRecorderOn && mAudioRecorder != null) {
				// stop() throws a RuntimeException when no valid audio was captured. The catch
				// below then ends the method.
				mAudioRecorder.stop();
				mAudioRecorder.release();
				mAudioRecorder = null;

				if (recordTimer != null) {
					recordTimer.cancel();
					recordTimer = null;
				}

				if (endCounterTimer != null) {
					endCounterTimer.cancel();
					endCounterTimer = null;
				}

				mMicInputTextView.setText(R.string.press_to_talk);
				mMicInputButton.setBackgroundResource(R.drawable.a_mic_btn);

				/**
				 * Final push to send
				 */
				if (isSend) {
					// Recordings whose duration is not above 1 are not sent. Any record already
					// inserted for them is withdrawn with action 44 below, and the warning image
					// is shown.
					if (UIUtil.getFileDuration(2,
							UIUtil.getAudioTempFilePath()) > 1) {
						recordCurrentPartAudio(true);
						// Cleared only after the final piece, because recordCurrentPartAudio does
						// nothing once mIsAudioRecorderOn is false.
						mIsAudioRecorderOn = false;

						hideAudioMicImageView();
						mAttachmentOffset = 0;
						mAttachmentId = -1L;

						MyLog.d("MultiChatsPoiTopicBox",
								"Active call recordCurrentPartAudio");
					} else {
						/**
						 * Display short-recording warning UI
						 */
						mMicVolumnImageView.setImageResource(R.drawable.mic_warning);

						synchronized (lockForRecorder) {
							mIsAudioRecorderOn = false;

							if (mAttachmentId > -1L) {
								Intent intent = new Intent("weiyouUserLogInAndOut");
								intent.putExtra("ActionType", 44);
								intent.putExtra("ThreadCategory", 6);
								intent.putExtra("SmsId", mAttachmentId);
								intent.putExtra("SmsAddress", getChatNumber());
								intent.putExtra("SmsFileName",
										Long.toString(mAttachmentTimestamp));
								mContext.sendBroadcast(intent);
							}

							mAttachmentOffset = 0;
							mAttachmentId = -1L;
						}

						// Hidden through a broadcast one second later, so the warning stays
						// visible briefly. The task runs on the Timer thread, not the UI thread.
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							public void run() {
								mContext.sendBroadcast(new Intent(
										"weiyouActionHideAudioImageView"));
							}
						}, 1000L);
					}
				} else {
					if (cancel) {
						synchronized (lockForRecorder) {
							mIsAudioRecorderOn = false;
							if (mAttachmentId > -1L) {
								Intent intent = new Intent("weiyouUserLogInAndOut");
								intent.putExtra("ThreadCategory", 6);
								intent.putExtra("ActionType", 44);
								intent.putExtra("SmsId", mAttachmentId);
								intent.putExtra("SmsAddress", getChatNumber());
								intent.putExtra("SmsFileName",
										Long.toString(mAttachmentTimestamp));
								mContext.sendBroadcast(intent);
							}

							mAttachmentOffset = 0;
							mAttachmentId = -1L;
						}
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							public void run() {
								mContext.sendBroadcast(new Intent(
										"weiyouActionHideAudioImageView"));
							}
						}, 1000L);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.e("MultiChatsPoiTopicBox", "closeAudioRecorder", e);
		}
	}

	/**
	 * 播放语音并自动播放剩余的语音消息
	 */
	private void playAudio(final String audioPath, final long date,
			final boolean isNeedAutoPlayRest) {
		try {
			boolean lockScreen = mPrefs.getBoolean("SettingCommon1", false);

			// When the SettingCommon1 preference is off, the proximity sensor listener is used.
			// When it is on, the speaker flag is forced off for playback, and closeAudioPlayer
			// turns it back on.
			if (!lockScreen) {
				regiseterSensorListener();
			} else {
				mIsSpeakerOn = false;
				runSpeakerMode();
			}

			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}

			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.reset();

			mMediaPlayer.setDataSource(audioPath);
			int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Volume is only set when the music stream is at 0, which mutes this player.
			if (volume == 0) {
				mMediaPlayer.setVolume(volume, volume);
			}
			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer arg0) {
							closeAudioPlayer();
							UIUtil.performSmsOverSound(mContext);

							// Auto-play takes the first unread audio after this message's date. It
							// continues only if nothing else started playing, since
							// closeAudioPlayer has just reset mPlayingAudioId to -1.
							if (!isNeedAutoPlayRest) {
								return;
							} else {
								/** 找下一条相邻的新语音消息，并播放 */
								Cursor cur = WeiyouService.mTabCollection
										.getUnreadAudioAfterDatePoiTopicMultiChats(
												getChatNumber(), date);
								if (cur != null) {
									if (cur.moveToFirst()
											&& mPlayingAudioId == -1L) {
										long lid = cur.getLong(cur.getColumnIndex("_id"));

										HashMap<String, Object> item = mItemMap
												.get(lid);
										// The chain stops if that message has no entry in mItemMap
										// or no view. The cursor is closed on every path.
										if (item == null) {
											cur.close();
											return;
										}

										/** 获取界面上的item */
										View view = (View) item.get("View");
										if (view == null) {
											cur.close();
											return;
										}

										/** 删除红点 */
										long contentSize = (Long) item
												.get("ContentSize");
										Long rawId = (Long) item
												.get("SmsRawId");

										// The message is marked read in three places: the unread
										// count under the chat number plus "_poi", the stored read
										// state, and a broadcast with action 18.
										ReceiveMessage
												.decreaseUnreadNumbersByOne(
														getChatNumber()
																	+ "_poi",
														1, mContext);

										WeiyouService.mTabCollection
												.setPoiTopicSmsReadState(
														getChatNumber(),
														new long[] { rawId },
														true);

										Intent intent = new Intent("weiyouUserLogInAndOut");
										intent.putExtra("ActionType", 18);
										intent.putExtra("ThreadCategory", 6);
										intent.putExtra("par1", mChatNumber);
										intent.putExtra("par2",
												new long[] { rawId.longValue() });

										intent.putExtra(
												"SmsSender",
												new String[] { (String) item
														.get("SmsSender") });
										intent.putExtra(
												"IdArray",
												new long[] { ((Long) item
														.get("SmsId")).longValue() });

										mContext.sendBroadcast(intent);

										ImageView iv = (ImageView) view
												.findViewById(R.id.iv_unread);
										iv.setVisibility(View.INVISIBLE);
										item.put("SmsRead", 1);

										/** 播放语音 */

										item.put("IsPlaying", false);
										closeAudioPlayer();
										String smsfilePath = (String) item
												.get("SmsBody");
										// The next message plays only if its file exists and has
										// content. Its own completion then continues the chain.
										if (contentSize > 0
												&& FileUtil
														.isFileExists(smsfilePath)) {
											mPlayingAudioId = lid;
											setPlayingView(lid, true);
											playAudio(smsfilePath,
													(Long) item.get("SmsDate"),
													true);
										}

									}
									cur.close();
								}
							}
						}

					});
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (IOException e) {
			MyLog.e("MultiChatsPoiTopicBox", "playAudio prepare() failed", e);
		}
	}

	private void closeAudioPlayer() {
		unregisterSensorListener();
		boolean lockScreen = mPrefs.getBoolean("SettingCommon1", false);
		if (lockScreen) {
			mIsSpeakerOn = true;
			runSpeakerMode();
		}

		// -1 means no message is playing.
		if (mPlayingAudioId != -1L) {

			setPlayingView(mPlayingAudioId, false);

			HashMap<String, Object> item = mItemMap.get(mPlayingAudioId);
			if (item != null) {
				item.put("IsPlaying", false);
			}

			mPlayingAudioId = -1L;
		}

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

	}
}
