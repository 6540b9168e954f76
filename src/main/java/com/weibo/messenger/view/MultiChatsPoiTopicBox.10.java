package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.handler.runnable.ReceiveMessage;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint(value = { "ParserError", "ParserError" })
public class MultiChatsPoiTopicBox extends ChatsBoxView implements
		SensorEventListener {
	private MultiChatsPoiTopicBox mContext;
	private String TAGTest = "MultiChatsSmooth";
	private int mUnreadCount = 0;

	private boolean mHasMore;
	private int mFixPictureListViewPosition;
	private MessageListAdapter mAdapter;

	public Cursor mCursor = null;

	private class StartTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (UIUtil.serviceStopped(mContext)) {
				return null;
			}

			// The timer is reused if one already exists, so repeated starts add tasks to the same
			// thread.
			if (mTimer == null) {
				mTimer = new Timer();
			}

			TimerTask t = new TimerTask() {

				@Override
				public void run() {
					MyLog.e("Opt","getUnReadAndFakeReadPoiTopicMultiChatSms begin");
					Cursor cur = WeiyouService.mTabCollection
							.getUnReadAndFakeReadPoiTopicMultiChatSms(getChatNumber());

					int tmpTotalCount = cur.getCount();
					// Caps the batch at 100 so the three parallel arrays stay bounded. Rows past
					// the 100th are left for a later pass.
					if (tmpTotalCount > 100)
						tmpTotalCount = 100;
					long[] rawid = new long[tmpTotalCount];
					String[] senderlist = new String[tmpTotalCount];
					long[] smsId = new long[tmpTotalCount];
					MyLog.d("MultiChatsPoiTopicBox","StartTask---mIsSearchStatus "+mIsSearchStatus);
					int unreadIndex = 0;

					// unreadIndex advances for every row visited, fake-read ones included, so
					// after the loop it is the number of rows walked (at most tmpTotalCount), not
					// the number of unread rows. Slots for fake-read rows keep their defaults: 0
					// in rawid and smsId, null in senderlist.
					for (cur.moveToFirst(); 
							!cur.isAfterLast() && unreadIndex < tmpTotalCount; 
							unreadIndex++,cur.moveToNext()) {
						if (cur.getInt(3) != 2) { // fakeread  status(=2)
							//unread and read status(!=2)
							rawid[unreadIndex] = cur.getLong(0);
							senderlist[unreadIndex] = cur.getString(5);
							smsId[unreadIndex] = cur.getLong(4);
						} else {
							// With exactly one row, a fake-read message still gets its id into
							// rawid so the read-state update below has a real id rather than 0.
							if (tmpTotalCount == 1) {
								rawid[unreadIndex] = cur.getLong(0);
							}							
						}				
					}

					cur.close();

					if(unreadIndex>0){
						// The unread counter is keyed by the chat number plus "_poi" and is
						// reduced by every row walked, e.g. 3 unread and 2 fake-read rows reduce
						// it by 5.
						ReceiveMessage.decreaseUnreadNumbersByOne(getChatNumber()+"_poi",unreadIndex,mContext);
						WeiyouService.mTabCollection.setPoiTopicSmsReadState(getChatNumber(), rawid,
								false);

						// Read receipts are sent unless the user turned "OpenReceipt" off; a
						// missing preference counts as on.
						if (mPrefs.getBoolean("OpenReceipt", true)) {
							final Intent intent = new Intent(
									"weiyouUserLogInAndOut");
							intent.putExtra("ActionType", 18);
							intent.putExtra("par1", mChatNumber);
							intent.putExtra("SmsSender", senderlist);
							intent.putExtra("par2", rawid);
							intent.putExtra("IdArray", smsId);
							intent.putExtra("ThreadCategory", 6);
							mContext.sendBroadcast(intent);
						}
					}
					MyLog.e("Opt","getUnReadAndFakeReadPoiTopicMultiChatSms end");
				}
			};
			// Runs once, one second later, on the timer thread, so marking messages read does not
			// delay loading the chat list below.
			mTimer.schedule(t, 1000);

			// mUnreadCount is both the page size and the query limit, so the cursor never holds
			// more rows than this.
			mUnreadCount = unreadChatLoadStrategy(mUnreadCount);
			mCursor = WeiyouService.mTabCollection.getLatestChats(
					"poitopicsms", getChatNumber(),
					mUnreadCount);
			mTotalSmsCount = mCursor.getCount();

			Cursor cur = mCursor;
			if (cur.getCount() > mUnreadCount) {
				MyLog.e("MultiChatsPoiTopicBox",
						"Unexpected! unreadMessage is overlap whole messages in the database");
			}

			// Needs at least three rows. With 10 rows the tag count is 8 and the tag id comes from
			// the row at position 2.
			if (cur.getCount() > 2) {
				cur.moveToPosition(2);
				unreadCountTag = cur.getCount() - 2;

				int tc = cur.getColumnIndex("_id");
				unreadTagLid = cur.getLong(tc);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The first-use flag is stored per weibo user id and is cleared once, on the first
			// load.
			if (mFirstLogins.getBoolean("UserFirstUserMessages"
					+ mRunnings.getString("UserWeiboId", ""), true)) {
				mFirstLogins.edit()
						.putBoolean(
								"UserFirstUserMessages"
										+ mRunnings.getString(
												"UserWeiboId", ""),
								false).commit();
			}

			setMemberCountTextView();
			refreshSubject();

			if (mCursor != null) {		
				// A full page means older messages may exist, e.g. limit 20 with 20 rows returned
				// shows "load more".
				mHasMore = mUnreadCount == mCursor.getCount();
				showLoadMore(mHasMore);

				refreshCursorUIPart(mCursor);
			}

			// Scrolls to the top only on the first load. Later loads keep the user's position.
			if (!isAfterJumped) {
				mListView.setSelection(0);
				isLoadingMore = false;
			}
			isAfterJumped = true;
			// -1 means no picture position needs to be restored.
			if (mFixPictureListViewPosition != -1) {
				mListView.setSelection(mFixPictureListViewPosition);
			}
			// Protocol 0 inserts forwarded text, 1 an image plus optional text, and 4 a doodle.
			// Any other case only resets mChangeThreadFlag.
			if (mInsertTextBoxProtocol == 0
					&& !mChangeThreadFlag
					&& (mForwardSms != null && mForwardSms.length() > 0)) {
				mSendEditText.append(StringUtil
						.translateToEditableWithoutPinyinConvert(
								mForwardSms.trim(),
								mContext,
								(int) mContext
										.getResources()
										.getDimensionPixelSize(
												R.dimen.emoticon_width_in_msg)));

				// The watcher is added after the append, so the inserted text does not reach it.
				mSendEditText.addTextChangedListener(mSendETTextWatcher);
				// Cleared so the forwarded text is inserted only once.
				mForwardSms = "";
			} else if (mInsertTextBoxProtocol == 1
					&& !mChangeThreadFlag) {
				insertIntoTextBox(mSelectedImageFilePath, "",
						1);
				if (!TextUtils.isEmpty(mForwardSms)) {
					mSendEditText.append(StringUtil.translateToEditableWithoutPinyinConvert(mForwardSms.trim(),
							mContext, (int) mContext.getResources().getDimensionPixelSize(R.dimen.emoticon_width_in_msg)));

					mSendEditText.addTextChangedListener(mSendETTextWatcher);
					mForwardSms = "";
				}
			} else if (mInsertTextBoxProtocol == 4
					&& !mChangeThreadFlag) {
				getDoodle(mSelectedDoodleFilePath);

			} else {
				mChangeThreadFlag = false;
			}

			if (!mOnLine) {
				showNotifyView(R.string.sta_logining);
			} else {
				hideNotifyView();
			}
		}
	}

	private class sendTextSmsTask extends AsyncTask<String, Void, Void> {
		private String mForwardSms = "";
		private String smsBody = "";
		private long lid = 0;

		@Override
		protected Void doInBackground(String... params) {
			MyLog.d(TAGTest, "sendText1");
			smsBody = params[0];
			// Protocol 0 is plain text. The returned local id is broadcast after the row exists.
			lid = WeiyouService.mTabCollection.sendPoiTopicMultiChatSms(
					mChatNumber, smsBody, "", 0, "");
			mTotalSmsCount++;
			refreshCursor(false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			MyLog.d(TAGTest, "sendText2");
			final Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 55);
			intent.putExtra("par1", lid);
			intent.putExtra("par2", getChatNumber());
			intent.putExtra("par3", smsBody);
			intent.putExtra("ThreadCategory", 6);
			mContext.sendBroadcast(intent);
		}
	}

	private class sendDiceSmsTask extends AsyncTask<String, Void, Void> {
		private String mForwardSms = "";
		private String smsBody = "";
		private long lid = 0;
		private String[] topicchatsIds = new String[1];
		private String[] topicSmsLids = new String[1];

		@Override
		protected Void doInBackground(String... params) {
			MyLog.d(TAGTest, "sendText1");
			smsBody = params[0];
			// Protocol 5 is a dice message, and 5 is sent again in the broadcast.
			lid = WeiyouService.mTabCollection.sendPoiTopicMultiChatSms(
					mChatNumber, smsBody, "", 5, "");
			mTotalSmsCount++;
			refreshCursor(false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			MyLog.d(TAGTest, "sendText2");
			topicchatsIds[0] = getChatNumber();
			topicSmsLids[0] = String.valueOf(lid);
			final Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 162);
			intent.putExtra("poitopic_locals", topicSmsLids);
			intent.putExtra("poitopic_ids", topicchatsIds);
			intent.putExtra("SmsBody", smsBody);
			intent.putExtra("SmsProtocol", 5);
			mContext.sendBroadcast(intent);
		}
	}

	private class sendPoiTopicMultiChatSms extends AsyncTask<String, Void, Void> {
		private Long lid = (long) 0;
		private int protocol = 0;
		private String savePath = null;
		private String subject = null;
		private String videoImagePath = null;

		@Override
		protected Void doInBackground(String... params) {
			MyLog.d(TAGTest, "sendPoi1");
			savePath = params[1];
			subject = params[2];
			// params needs at least five entries, and params[3] must be an integer string or this
			// throws.
			protocol = Integer.valueOf(params[3]);
			videoImagePath = params[4];

			lid = WeiyouService.mTabCollection.sendPoiTopicMultiChatSms(
					getChatNumber(), savePath, subject, protocol, videoImagePath);
			mTotalSmsCount++;
			refreshCursor(false);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			MyLog.d(TAGTest, "sendPoi2");
			notifyAttachmentSend(lid, getChatNumber(), savePath, subject,
					protocol);
		}
	}

	private class sendAudioChatSmsTask extends AsyncTask<Long, Void, Void> {

		@Override
		protected Void doInBackground(Long... params) {
			MyLog.d(TAGTest, "sendAudio01");
			mAttachmentId = WeiyouService.mTabCollection
					.sendPoiTopicMultiChatSms(getChatNumber(),
							UIUtil.getAudioTempFilePath(), "", 2,
							"");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			MyLog.d(TAGTest, "sendAudio02");
			Intent intent = new Intent("weiyouChatsBoxRefresh");
			intent.putExtra("weiyouParActionCategory", 2);
			mContext.sendBroadcast(intent);
		}
	}

	class MicEndTimerTask extends TimerTask {
		boolean isCanceled;

		public MicEndTimerTask(boolean iscan) {
			this.isCanceled = iscan;
		}

		@Override
		public void run() {
			Intent intent = new Intent("weiyouActionEndAudio");
			intent.putExtra("IsCancel", isCanceled);
			mContext.sendBroadcast(intent);
		}
	}

	class RecordTimerTask extends TimerTask {

		@Override
		public void run() {
			MyLog.d("MultiChatsPoiTopicBox", "RecordTimer is triggered!");
			recordCurrentPartAudio(false);
		}
	}

	private class loadMoreConversationTask extends
			AsyncTask<Integer, Void, Void> {
		int messagecount = 0;
		int ismore = 0;
		int totalCount = 0;
		Cursor cur = null;

		@Override
		protected Void doInBackground(Integer... params) {
			MyLog.e("MultiChatsPoiTopicBox", "loadMoreConversationTask called");

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
			if (totalCount > 20 && ismore == 0) {
				mMoreRecordRL.setVisibility(View.VISIBLE);
			}
			
			mAdapter.changeCursor(cur);
		}
	}

	private class changeSmsTask extends AsyncTask<Long, Void, Void> {
		ContentValues cv = new ContentValues();

		@Override
		protected Void doInBackground(Long... params) {
			MyLog.d(TAGTest, "changeSms01");
			// Sets type 5 on the row whose _id is lid. The update returns 0 if no row matches.
			cv.put("type", 5);
			Long lid = params[0];
			int changeSmsStatus = 0;
			changeSmsStatus = WeiyouService.mTabCollection.poiTopicSmsTable
					.update(cv, "_id=?", new String[] {
							Long.toString(lid.longValue()), });
			MyLog.d("MultiChatsPoiTopicBox", "cancel\u2014picture changeSmsStatus "
					+ changeSmsStatus + " lid " + lid);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			MyLog.d(TAGTest, "changeSms02");
			notifyDataChanged();

		}
	}

	private class resendPoiTopicMultiChatSmsTask extends
			AsyncTask<String, Void, Void> {
		private Long lid = (long) 0;
		private String smsBody = null;

		@Override
		protected Void doInBackground(String... params) {
			MyLog.d(TAGTest, "resendPoi1");
			// params[0] must be a numeric local id, or Long.valueOf throws.
			lid = Long.valueOf(params[0]);
			smsBody = params[1];
			WeiyouService.mTabCollection.resendPoiTopicMultiChatSms(lid);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			MyLog.d(TAGTest, "resendPoi2");
			// Status 4 is applied to the selected item only after the database resend returns.
			changeItemStatus(mSelectedItem, 4, lid);

			final Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 55);
			intent.putExtra("par1", lid);
			intent.putExtra("par2", getChatNumber());
			intent.putExtra("par3", smsBody);
			intent.putExtra("ThreadCategory", 6);
			mContext.sendBroadcast(intent);
		}
	}

}
