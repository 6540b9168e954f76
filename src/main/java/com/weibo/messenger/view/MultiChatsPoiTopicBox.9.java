package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.weibo.messenger.R;
import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.DateUtil;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.holder.MessageItemHolder;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "ParserError", "ParserError" })
public class MultiChatsPoiTopicBox extends ChatsBoxView implements
		SensorEventListener {

	private MultiChatsPoiTopicBox mContext;

	private Bitmap mAvatarBitmapSelf = null;

	public class MessageListAdapter extends ResourceCursorAdapter {

		// 短信列表的显示。
		private void drawItem(HashMap<String, Object> item, View view) {
			final long lid = (Long) item.get("SmsId");
			if (lid == mPlayingAudioId && lid > -1) {
			}

			mMaxBubbleWidth = (int) (mDisplayWidth * 0.62);
			int maxSujectWidth = (int) ((mDisplayWidth < mDisplayHeight ? mDisplayWidth
					: mDisplayHeight) * 0.5);

			String avatarfile = (String) item.get("avatarfile");
			String subject = (String) item.get("SmsSubject");
			int readCount = (Integer) item.get("readCount");

			int mSmsType = (Integer) item.get("SmsType");
			String senderid = (String) item.get("SmsSender");
			// 他人发送的消息按接收处理
			if (!TextUtils.isEmpty(senderid)
					&& !senderid.equals(mRunnings.getString("UserWeiboId", ""))) {
				mSmsType = 1;
			}
			int sms_read = (Integer) item.get("SmsRead");

			int sms_rotate = (Integer) item.get("SmsRotate");
			final String sms_body = (String) item.get("SmsBody");

			Integer sms_protocol = (Integer) item.get("SmsProtocol");
			long sms_date = (Long) item.get("SmsDate");
			long sms_progress = (Long) item.get("SmsProgress");
			int isHighlightItem = (Integer) item.get("isHighlightItem");
			int audio_duration = (Integer) item.get("duration");
			long ContentSize = (Long) item.get("ContentSize");
			boolean ifPlaying = (Boolean) item.get("IsPlaying");
			int sms_flag = (Integer) item.get("SmsFlag");
			final String mThumb = (String) item.get("thumb");
			long weiboReadTime = (Long) item.get("SmsReadTime");

			item.put("View", view);
			view.setContentDescription(Long.toString(lid));
			MessageItemHolder holder;
			if (view.getTag() == null) {
				holder = new MessageItemHolder(view, mSmsType);
				view.setTag(holder);
			} else {
				holder = (MessageItemHolder) view.getTag();
				holder.setType(mSmsType);
			}
			holder.newsTV.setVisibility(View.GONE);
			// 时间标签
			boolean isTimeStample = (Boolean) item.get("TimeStamp");
			if (isTimeStample) {
				if (holder.timeTextView == null) {
					LayoutInflater li = mContext.getLayoutInflater();
					holder.timeTextView = (LinearLayout) li.inflate(
							R.layout.sms_time, null);
					((LinearLayout) view).addView(holder.timeTextView, 0);
				}
				TextView timeText = (TextView) holder.timeTextView
						.findViewById(R.id.tv_smstime);
				timeText.setText(DateUtil.getDisplaytimeInChatBox(sms_date,
						System.currentTimeMillis(), mContext));
			} else {
				if (holder.timeTextView != null) {
					((LinearLayout) view).removeView(holder.timeTextView);
					holder.timeTextView = null;
				}
			}

			// 未读消息标签
			int unreadTagCount = (Integer) item.get("SmsUnreadTagCount");
			if (unreadTagCount != 0) {
				if (holder.unreadCountTagTextView == null) {

					LayoutInflater li = mContext.getLayoutInflater();
					holder.unreadCountTagTextView = (LinearLayout) li.inflate(
							R.layout.sms_unread_tag, null);
					((LinearLayout) view).addView(
							holder.unreadCountTagTextView, 0);
				}
				TextView timeText = (TextView) holder.unreadCountTagTextView
						.findViewById(R.id.tv_smsunreadcounttag);
				timeText.setText(getString(R.string.n_piece_of_notif,
						(Integer) item.get("SmsUnreadTagCount")));
			} else {
				if (holder.unreadCountTagTextView != null) {
					((LinearLayout) view)
							.removeView(holder.unreadCountTagTextView);
					holder.unreadCountTagTextView = null;
				}
			}
			holder.hideRL.setVisibility(View.GONE);
			holder.smsRL.setVisibility(View.VISIBLE);
			// 设置利于复用的view初始可见性
			holder.subjectTV.setVisibility(View.VISIBLE);
			holder.subjectTV.setText("");
			holder.iv_unread.setVisibility(View.GONE);
			holder.statusSendingPB.setVisibility(View.GONE);
			holder.hideSmsContentRL.setVisibility(View.GONE);
			holder.hidesubjectTV.setVisibility(View.GONE);
			holder.hrlSizeDuration.setVisibility(View.GONE);
			holder.tv_duration.setVisibility(View.GONE);
			holder.iv_audio.setVisibility(View.GONE);
			holder.statusBottomTV.setVisibility(View.GONE);
			holder.picll.clearAnimation();
			holder.gifView.setVisibility(View.GONE);
			holder.iv_dice.setVisibility(View.GONE);
			holder.downloadingProgressBar.setVisibility(View.GONE);
			holder.pb_tip.setVisibility(View.GONE);
			holder.iv_tip.setVisibility(View.GONE);
			holder.rlSizeDuration.setVisibility(View.GONE);
			holder.ivVideo.setVisibility(View.GONE);
			holder.hivVideo.setVisibility(View.GONE);
			holder.rl_download.setVisibility(View.GONE);
			holder.hrl_download.setVisibility(View.GONE);
			holder.nickTV.setVisibility(View.GONE);

			if (mSmsType == 1) {
				holder.nickTV.setVisibility(View.VISIBLE);
				holder.nickTV.setText((String) item.get("UserNick"));
				if (mMemoryCache.get(senderid) == null
						|| mMemoryCache.get(senderid).isRecycled()) {
					if (StringUtil.isNotBlank(senderid)) {
						if (avatarfile.length() == 0) {
							UIUtil.notifyBackgroundDownloadAvatar(mContext,
									senderid, "180");
						}
						Bitmap senderBmp = BitmapUtil.getAvatarBitmap(
								avatarfile, mContext);

						mMemoryCache.put(senderid, senderBmp);
					}
				}

				if (StringUtil.isNotBlank(senderid)) {
					holder.iconIV.setContentDescription(senderid);
					holder.iconIV.setImageBitmap(mMemoryCache.get(senderid));
					holder.iconIV.setOnClickListener(new View.OnClickListener() {

						public void onClick(View arg0) {
							String sid = arg0.getContentDescription()
									.toString();
							openUserinfoMenu(sid);
						}

					});

					holder.iconIV
							.setOnLongClickListener(new View.OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {
									mHorizontalScrollLayoutLinerLayout
											.setVisibility(View.GONE);
									mFunctionHorizontalScrollLayoutLinerLayout
											.setVisibility(View.GONE);
									String sid = v.getContentDescription()
											.toString();
									String name = "";
									Cursor cur = WeiyouService.mTabCollection
											.getUserinfo(sid);
									if (cur.moveToFirst()) {
										name = cur
												.getString(cur
														.getColumnIndex("nick"));
									}
									String editinput = "@" + name + "  ";
									changeToTextInputMode();
									String filter = mSendEditText.getText()
											.toString();
									mSendEditText.setText(filter + editinput);
									int i = mSendEditText.getText().toString()
											.length();
									mSendEditText.setSelection(i);
									return true;
								}

							});

				} else {
					holder.iconIV.setImageBitmap(null);
				}

			} else {
				bindProgressBar(view, lid);
				holder.statusImageView.setVisibility(View.VISIBLE);
				holder.statusImageView.setContentDescription(Long
						.toString(lid));
				holder.statusImageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View statusiv) {
						// 重发
						resendHandler(statusiv);
					}
				});

				if (sms_read > 0) {
					holder.statusBottomTV.setVisibility(View.VISIBLE);
					holder.statusBottomTV.setText(String.format(
							getString(R.string.last_read_at),
							Integer.toString(readCount)));
					holder.statusImageView.setVisibility(View.GONE);
				} else {
					switch (mSmsType) {
						case 2:
							holder.statusImageView.setVisibility(View.GONE);
							break;
						case 4:
							holder.statusImageView.setVisibility(View.GONE);

							if (2 != sms_protocol.intValue()
									&& 1 != sms_protocol.intValue()
									&& 4 != sms_protocol.intValue()
									&& 3 != sms_protocol.intValue()) {
								holder.statusSendingPB.setVisibility(View.VISIBLE);
							}

							break;
						case 5:
							holder.statusImageView
									.setImageResource(R.drawable.q_fail_l_selector);
							break;
						case 6:
							holder.statusImageView
									.setImageResource(R.drawable.q_fail_l_selector);
							break;
						case 8:
							holder.statusImageView.setVisibility(View.GONE);

							holder.statusBottomTV.setVisibility(View.VISIBLE);
							holder.statusBottomTV
									.setText(String
											.format(getString(R.string.last_delivery_at),
													DateUtil.getLastReadOrDeliveryTimeDisplayString(
															weiboReadTime,
															System.currentTimeMillis(),
															mContext)));
							break;
						default:
							break;
					}
				}

				holder.iconIVSelf.setImageBitmap(mAvatarBitmapSelf);
				holder.iconIVSelf.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						Intent intent = new Intent(mContext, MyInfoView.class);
						mContext.startActivity(intent);
					}

				});

			}
			// 文本
			if (Sms.isTextLikeProtocol(sms_protocol)) {

				if (StringUtil.isNotBlank(senderid)
						|| mSmsType != 1) {
					Editable sms_body_Editable = StringUtil
							.translateToEditable(sms_body, mContext,
									mContext.getResources()
											.getDimensionPixelSize(
													R.dimen.emoticon_width_in_msg));
					holder.smsContentRL.setVisibility(View.VISIBLE);
					holder.smsContentView.setVisibility(View.VISIBLE);
					holder.smsContentView.setContentDescription(Long
							.toString(lid));
					if (sms_protocol.intValue() == 10000) {
						// 链接自动识别方法
						holder.smsContentView.setAutoLinkMask(0);
						// 设置链接可点击
						holder.smsContentView.setMovementMethod(LinkMovementMethod.getInstance());
						// 解析链接并设置到文本控件
						holder.smsContentView.setText(Html.fromHtml(sms_body.replace("%1$s",
								XmsConn.getSessionId(mContext))));
						MyLog.d("MultiChatsPoiTopicBox", sms_body);
					} else {
						holder.smsContentView.setText(sms_body_Editable);
						holder.smsContentView.setTextSize(0, mMessageTextSize);
						if (((Integer) item.get("isHighlightItem")).intValue() == 0
								&& mIsSearchStatus) {
							mIsSearchStatus = false;
							MyLog.d("MultiChatsPoiTopicBox", "hightLight2SecondsForTargerItem");
							highLight2SecondsForTargetItem(
									holder.smsContentRL, holder.picll,
									mSmsType);
							item.put("isHighlightItem", 1);
						} else {
							holder.smsContentRL
									.setBackgroundResource(mSmsType == 1 ? R.drawable.custom_left_bubble
											: R.drawable.custom_right_bubble);
						}
					}
					holder.smsContentView.setMaxWidth(mMaxBubbleWidth);
				} else {
					// 无发送者的接收消息按资讯样式显示
					holder.smsContentRL
							.setBackgroundResource(mSmsType == 1 ? R.drawable.custom_left_bubble
									: R.drawable.custom_right_bubble);
					holder.picll
							.setBackgroundResource(mSmsType == 1 ? R.drawable.custom_left_bubble
									: R.drawable.custom_right_bubble);
					holder.newsTV.setText(sms_body);
					holder.newsTV.setVisibility(View.VISIBLE);
					holder.newsTV.setMaxWidth((int) (mDisplayWidth * mNewsWidthRate));
					holder.newsTV.setTextSize(0, mMessageTextSize - 2.0F);
					holder.smsRL.setVisibility(View.GONE);
				}
				holder.piciv.setImageBitmap(null);
				holder.subjectTV.setText("");
				holder.picll.setVisibility(View.INVISIBLE);
				holder.rlSizeDuration.setVisibility(View.GONE);
				holder.hpiciv.setImageBitmap(null);
				holder.hsmsContentView.setText("");
				holder.piciv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				holder.piciv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				// 表情
				if (StringUtil.isSMSGifType(sms_body)
						&& sms_protocol.intValue() != 5) {
					holder.smsContentRL.setBackgroundColor(Color.TRANSPARENT);
					holder.smsContentRL.setVisibility(View.GONE);
					holder.gifView.setVisibility(View.GONE);
					holder.iv_dice.setVisibility(View.GONE);
					holder.picll.setBackgroundColor(Color.TRANSPARENT);
					holder.picll.setVisibility(View.GONE);
					int gifIndex = StringUtil.translateToGif(sms_body,
							mContext, mContext.getResources()
									.getDimensionPixelSize(
											R.dimen.emoticon_width_in_msg));
					if (gifIndex >= 0) {
						holder.gifView.setGifResourceID(gifIndex);
						holder.gifView.setShowDimension(originGifSize,
								originGifSize);

						holder.gifView.setVisibility(View.VISIBLE);
						holder.gifView.setBackgroundColor(Color.TRANSPARENT);
						holder.gifView
								.setContentDescription(Long.toString(lid));
						holder.gifView.setWillNotDraw(false);
						holder.gifView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
						holder.gifView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					}
				} else if (sms_protocol.intValue() == 5) {

					holder.smsContentRL.setBackgroundColor(Color.TRANSPARENT);
					holder.smsContentRL.setVisibility(View.GONE);
					holder.gifView.setVisibility(View.GONE);
					holder.iv_dice.setVisibility(View.GONE);
					holder.picll.setBackgroundColor(Color.TRANSPARENT);
					holder.picll.setVisibility(View.GONE);
					if (sms_rotate == 0) {
						holder.gifView.setGifResourceID(R.drawable.gif_dice);
						holder.gifView.setShowDimension(
								UIUtil.getPixel(40.0F, mContext), UIUtil
										.getPixel(40.0F, mContext));
						holder.gifView.setVisibility(View.VISIBLE);
						holder.gifView.setBackgroundColor(Color.TRANSPARENT);
						holder.gifView
								.setContentDescription(Long.toString(lid));
						holder.gifView.setWillNotDraw(false);
						holder.gifView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
						holder.gifView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
						MyLog.d("MultiChatsPoiTopicBox",
								" LayoutParams.WRAP_CONTENT1:"
										+ ViewGroup.LayoutParams.WRAP_CONTENT);
						if (mTimer == null) {
							mTimer = new Timer();
						}
						final String diceBody = sms_body;
						final int diceType = mSmsType;
						// 2秒后停止骰子转动
						mTimerTask = new TimerTask() {
							@Override
							public void run() {
								WeiyouService.mTabCollection.poiTopicSmsTable.updateSmsRotate(lid);
								mItemMap.get(lid).put("SmsRotate", 1);
								Message msg = new Message();
								Bundle b = new Bundle();
								b.putLong("UserWeiboId2", lid);
								b.putInt("type", diceType);
								b.putString("body", diceBody);
								msg.setData(b);
								mDiceHandler.sendMessage(msg);
							}
						};
						mTimer.schedule(mTimerTask, 2000L);
					} else if (sms_rotate == 1) {
						holder.gifView.setVisibility(View.GONE);
						holder.iv_dice.setVisibility(View.VISIBLE);
						holder.iv_dice
								.setBackgroundResource(StringUtil
										.translateToDice(sms_body, mContext));
					}

				}

			} else {
				Bitmap selectedImage = null;
				float height = 0;
				float width = 0;
				float rate = 0;
				switch (sms_protocol) {
				// 图片
					case 1:
					case 3:
					case 4:
						holder.picll
								.setBackgroundResource(mSmsType == 1 ? R.drawable.custom_left_bubble
										: R.drawable.custom_right_bubble);
						holder.picll.setVisibility(View.VISIBLE);
						if (sms_protocol.intValue() == 3) {
							holder.smsContentRL
									.setBackgroundResource(mSmsType == 1 ? R.drawable.custom_left_bubble
											: R.drawable.custom_right_bubble);
							holder.picll
									.setBackgroundResource(mSmsType == 1 ? R.drawable.custom_left_bubble
											: R.drawable.custom_right_bubble);
							holder.picll.setVisibility(View.VISIBLE);
							holder.smsContentRL.setVisibility(View.VISIBLE);
							holder.rlSizeDuration.setVisibility(View.VISIBLE);
							holder.tv_tip.setText(StringUtil
									.FormatFileSize(ContentSize));
							if (audio_duration == 0) {
								holder.tvVideoDuration
										.setVisibility(View.GONE);
							} else {
								holder.tvVideoDuration
										.setVisibility(View.VISIBLE);
								holder.tvVideoDuration.setText(StringUtil
										.FormatPlayTime(audio_duration));
							}
							holder.ivVideo.setVisibility(View.VISIBLE);
							if (FileUtil.isFileExists(sms_body)) {
								holder.ivVideo
										.setImageResource(R.drawable.icon_msg_video1);
							} else {
								holder.ivVideo
										.setImageResource(R.drawable.icon_msg_video2);
							}
						} else if (isHighlightItem == 0 && mIsSearchStatus) {
							// 由搜索进入, 有1的时候代表已经获得焦点
							mIsSearchStatus = false;
							MyLog.d("MultiChatsPoiTopicBox", "hightLight2SecondsForTargerItem");
							// 该item获得焦点之后，在2s内高亮;
							highLight2SecondsForTargetItem(
									holder.smsContentRL, holder.picll,
									mSmsType);

							item.put("isHighlightItem", 1);
						} else {
							if (sms_protocol.intValue() == 1
									|| sms_protocol.intValue() == 3) {
								holder.smsContentRL
										.setBackgroundResource(mSmsType == 1 ? R.drawable.custom_left_bubble
												: R.drawable.custom_right_bubble);
								holder.picll
										.setBackgroundResource(mSmsType == 1 ? R.drawable.custom_left_bubble
												: R.drawable.custom_right_bubble);
								holder.picll.setVisibility(View.VISIBLE);
								holder.smsContentRL
										.setVisibility(View.VISIBLE);
							}
							if (sms_protocol.intValue() == 4) {
								holder.picll.setBackgroundColor(Color.TRANSPARENT);
							}
						}
						// 各种情况选出一个用于显示的第一张缩略图
						// 1.已存在于缓存,显示缓存中的图
						selectedImage = mMemoryCache.get(sms_body);
						if (selectedImage != null
								&& !selectedImage.isRecycled()) {
							height = selectedImage.getHeight();
							width = selectedImage.getWidth();

							if (height > 2 * width) {
								holder.piciv.getLayoutParams().width = UIUtil
										.getPixel(65.0F, mContext);
								holder.piciv.getLayoutParams().height = UIUtil
										.getPixel(130.0F, mContext);
								holder.piciv.setScaleType(ImageView.ScaleType.CENTER);
							} else {
								holder.piciv.setScaleType(ImageView.ScaleType.CENTER);
								holder.piciv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
								holder.piciv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
							}

							holder.piciv.setImageBitmap(selectedImage);
						} else {

							if (sms_protocol.intValue() == 1
									|| sms_protocol.intValue() == 4) {
								// 2.缓存中不存在,尝试读取原图
								selectedImage = BitmapUtil
										.loadBitmapFromFilePath(sms_body);
								if (Sms.isDownloadNeed(sms_flag, sms_progress)
										&& selectedImage == null
										&& !UIUtil.checkNeedDownload(mThumb)) {
									// 无法读取原图,读取缩略图
									selectedImage = BitmapUtil
											.loadBitmapFromFilePath(mThumb);
								}
							} else if (sms_protocol.intValue() == 3) {
								// 从缩略图获得图片;
								selectedImage = BitmapUtil
										.loadBitmapFromFilePath(mThumb);
							}
							// 3.没有原图,使用默认缩略图
							if (selectedImage == null) {
								if (sms_protocol.intValue() == 3) {
									selectedImage = BitmapFactory
											.decodeResource(getResources(),
													R.drawable.bg_video_preview);
								} else {
									selectedImage = BitmapFactory
											.decodeResource(getResources(),
													R.drawable.default_photo);
								}
								if (sms_progress == ContentSize) {
									if (UIUtil.isSdcardAbsent()) {
										holder.rlSizeDuration
												.setVisibility(View.VISIBLE);
										holder.tv_tip
												.setText(R.string.sdcard_not_prepared);
										holder.tvVideoDuration
												.setVisibility(View.GONE);
									} else {
										if (sms_protocol.intValue() != 3) {
											holder.rlSizeDuration
													.setVisibility(View.VISIBLE);
											holder.tv_tip
													.setText(R.string.open_image_failed);
											holder.tvVideoDuration
													.setVisibility(View.GONE);
											MyLog.w("MultiChatsPoiTopicBox",
													"Open image failed! "
															+ sms_body);
										}
									}
								}
							}

							height = selectedImage.getHeight();
							if (height < 0) {
								height = UIUtil.getPixel(10.0F, mContext);
							}
							width = selectedImage.getWidth();
							if (width < 0) {
								width = UIUtil.getPixel(10.0F, mContext);
							}

							if (sms_protocol.intValue() == 3
									|| sms_protocol.intValue() == 1) {
								float rate2 = 0;
								rate = height / maxEdge;
								rate2 = width / maxEdge;
								float tipwidth = holder.tv_tip.getPaint()
										.measureText(
												holder.tv_tip.getText()
														.toString())
										+ UIUtil.getPixel(10.0F, mContext);
								float tipheight = holder.tv_tip
										.getLineHeight();
								if (rate < rate2) {
									rate = rate2;
								}
								if (width / rate < tipwidth) {
									rate = width / tipwidth;
								}
								if (height / rate < tipheight) {
									rate = height / tipheight;
								}
								if (rate < 0.35f) {
									rate = 0.35f;
								}
							}
							if (sms_protocol.intValue() == 4) {
								rate = width / mMaxBubbleWidth;
							}
							if (height > 2 * width) {
								float tempRate = width
										/ UIUtil.getPixel(65.0F, mContext);
								selectedImage = Bitmap.createScaledBitmap(
										selectedImage, (int) (width / tempRate),
										(int) (height / tempRate), true);
								selectedImage = BitmapUtil
										.getRoundedCornerBitmap(selectedImage,
												UIUtil.ROUND_CORNER_RADIUS);

								holder.piciv.getLayoutParams().width = UIUtil
										.getPixel(65.0F, mContext);
								holder.piciv.getLayoutParams().height = UIUtil
										.getPixel(130.0F, mContext);
								holder.piciv.setScaleType(ImageView.ScaleType.CENTER);
							} else {
								selectedImage = Bitmap.createScaledBitmap(
										selectedImage, (int) (width / rate),
										(int) (height / rate), true);
								selectedImage = BitmapUtil
										.getRoundedCornerBitmap(selectedImage,
												UIUtil.ROUND_CORNER_RADIUS);

								holder.piciv.setScaleType(ImageView.ScaleType.CENTER);
								holder.piciv.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
								holder.piciv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
							}
							holder.piciv.setImageBitmap(selectedImage);

							mMemoryCache.put(sms_body, selectedImage);

							height = height / rate;
							width = width / rate;
						}
						holder.subjectTV.setMaxWidth(maxSujectWidth);
						// 下载被取消
						if ((sms_protocol.intValue() == 1 || sms_protocol.intValue() == 3)
								&& sms_progress < ContentSize
								&& !Sms.isDownloadNeed(sms_flag, sms_progress)) {
							if ((Boolean) item.get("isdowloading")) {
								holder.rl_download
										.setVisibility(View.VISIBLE);
								holder.downloadingBottomProgressBar
										.setProgress((int) (100 * sms_progress / ContentSize));
								holder.iv_cancel_download
										.setContentDescription(String
												.valueOf(lid));
								holder.iv_cancel_download
										.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												long lid = Long.valueOf(v
														.getContentDescription()
														.toString());
												mItemMap.get(lid).put(
														"isdowloading", false);
												mRunnings
														.edit()
														.putBoolean(
																lid
																		+ "_stopDownload",
																true).commit();
											}
										});
								holder.pb_tip.setVisibility(View.GONE);
								holder.iv_tip.setVisibility(View.GONE);
							} else if (mSmsType != 1
									&& mSmsType != 5
									&& FileUtil.isFileExists(sms_body)) {
								holder.pb_tip
										.setProgress((int) (100 * sms_progress / ContentSize));
								holder.pb_tip.setVisibility(View.VISIBLE);
								holder.iv_tip.setVisibility(View.VISIBLE);
								MyLog.d("MultiChatsPoiTopicBox", "not failed!");
							} else {
								holder.pb_tip.setVisibility(View.GONE);
								holder.iv_tip.setVisibility(View.GONE);
								MyLog.d("MultiChatsPoiTopicBox", "gone!");
							}
						}

						if (sms_protocol.intValue() == 4) {
							if (mSmsType == 4) {
								holder.statusSendingPB
										.setVisibility(View.VISIBLE);
							} else {
								holder.statusSendingPB
										.setVisibility(View.GONE);
							}
						}
						if (UIUtil.isSdcardAbsent()) {
							holder.rlSizeDuration.setVisibility(View.VISIBLE);
							holder.tv_tip
									.setText(R.string.sdcard_not_prepared);
							holder.tvVideoDuration.setVisibility(View.GONE);
						}
						break;

					case 2:
						holder.subjectTV.setVisibility(View.GONE);
						holder.rlSizeDuration.setVisibility(View.GONE);
						holder.tv_duration.setText("");
						holder.tv_duration.setVisibility(View.INVISIBLE);
						holder.iv_audio.setVisibility(View.VISIBLE);
						holder.smsContentRL
								.setBackgroundResource(mSmsType == 1 ? R.drawable.custom_left_bubble
										: R.drawable.custom_right_bubble);
						holder.picll
								.setBackgroundResource(mSmsType == 1 ? R.drawable.custom_left_bubble
										: R.drawable.custom_right_bubble);

						// 选中的语音
						if (ifPlaying) {
							holder.iv_audio
									.setImageResource(mSmsType == 1 ? R.anim.playing_audio_left_frame
											: R.anim.playing_audio_right_frame);
							((AnimationDrawable) holder.iv_audio.getDrawable())
									.start();
						} else {
							if (holder.iv_audio.getDrawable() != null) {
								if (holder.iv_audio.getDrawable() instanceof AnimationDrawable) {
									((AnimationDrawable) holder.iv_audio
											.getDrawable()).stop();
								}
							}
							holder.iv_audio
									.setImageResource(mSmsType == 1 ? R.drawable.voice_left
											: R.drawable.voice_right);
						}

						if (sms_progress >= ContentSize && ContentSize != 0
								|| mSmsType == 5) {
							holder.iv_unread
									.setVisibility((sms_read == 0 || sms_read == 4) ? View.VISIBLE
											: View.GONE);
							holder.tv_duration.setBackgroundResource(0);
							holder.tv_duration.setText(audio_duration + "\"");

							holder.iv_audio.setVisibility(View.VISIBLE);
						} else {
							if (holder.statusImageView != null) {
								if (!Sms.isDownloadNeed(sms_flag, sms_progress)) {
									holder.statusImageView
											.setVisibility(View.INVISIBLE);
								}
							}
							bubbleStartAnimation(holder.smsRL, mSmsType,
									(Boolean) item.get("isdowloading"));
						}

						// 下载失败
						if (Sms.isDownloadNeed(sms_flag, sms_progress)) {
							bubbleStopAnimation(holder.smsRL);
							audio_duration = 8;
							holder.rlSizeDuration.setVisibility(View.GONE);
							holder.tv_duration.setText("");
							holder.tv_duration
									.setBackgroundResource(R.drawable.mic_download_btn);
							holder.iv_audio.setVisibility(View.VISIBLE);
							if (!UIUtil.isSdcardAbsent()) {
								decideWhetherDownload(item, sms_progress,
										sms_body, lid, sms_protocol);
							}
						}

						// 长度
						height = UIUtil.getPixel(30.0F, mContext); // 高度恒定
						width = calculateAudioBoxLength(audio_duration,
								MAX_DURATION / 1000);
						rate = 1;
						if (mMaxBubbleWidth < width) {
							width = mMaxBubbleWidth;
							rate = width / mMaxBubbleWidth;
						}
						height = height / rate;
						width = width / rate;

						if (mSmsType != 1) {
							int paddingWidth = (int) (width - 10 - UIUtil
									.getPixel(25.0F, mContext));
							if (Sms.isDownloadNeed(sms_flag, sms_progress)
									&& !(Boolean) item.get("isdowloading")) {
								paddingWidth -= 18;
							}
							holder.iv_audio.setPadding(paddingWidth, 0, 0, 0);
						}
						holder.tv_duration.setVisibility(View.VISIBLE);
						break;

					default:
						break;
				}

				if (selectedImage == null) {
					holder.piciv.setImageBitmap(null);
					holder.piciv.getLayoutParams().width = (int) width;
					holder.piciv.getLayoutParams().height = (int) height;
				}

				if (sms_protocol.intValue() == 1) {
					holder.subjectTV
							.setText(StringUtil
									.translateToEditableWithMaxWidth(
											subject,
											mContext,
											20.0F,
											width, holder.subjectTV));
				} else if (sms_protocol.intValue() == 3
						|| sms_protocol.intValue() == 4) {
					holder.subjectTV.setVisibility(View.GONE);
				}

				holder.picll.setVisibility(View.VISIBLE);
				holder.smsContentRL.setVisibility(View.INVISIBLE);
				holder.smsContentView.setText("");
				holder.smsContentView.setVisibility(View.INVISIBLE);
				holder.hpiciv.setImageBitmap(null);
				holder.hsmsContentView.setText("");

			}

			CharSequence text = holder.smsContentView.getText();
			if (text instanceof Spannable) {

				int end = text.length();
				Spannable sp = (Spannable) text;
				URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
				SpannableStringBuilder style = new SpannableStringBuilder(text);
				for (URLSpan url : urls) {
					if (url.getURL().startsWith("http://")) {

						WeiyouURLSpan myURLSpan = new WeiyouURLSpan(
								url.getURL());
						style.setSpan(myURLSpan, sp.getSpanStart(url),
								sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					}

				}

				holder.smsContentView.setText(style);
				if (urls != null && urls.length > 0) {
					if (Build.VERSION.SDK_INT >= 11) {
						holder.smsContentView
								.setMovementMethod(new WeiyouMovementMethod(urls[0].getURL()));
					} else {
						holder.smsContentView.setMovementMethod(null);
					}
				} else {
					holder.smsContentView.setMovementMethod(null);
				}

			}

		}
	}


}
