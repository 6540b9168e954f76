package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.MessageManager;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "ParserError", "ParserError" })
public class MultiChatsPoiTopicBox extends ChatsBoxView implements SensorEventListener {
	
	private MessageListAdapter mAdapter;
	private MultiChatsPoiTopicBox mContext;
	private GestureDetector mGestureDetector;
	private boolean mHasMore;
	// These are sender ids collected while building items; they filter avatar and user-info
	// updates.
	private HashSet<String> mMemberSet = new HashSet<String>();
	
	private Bitmap mAvatarBitmapSelf = null;  
	
	GetCountTask mGetCountTask = new GetCountTask();

	class ChatGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A larger end Y means the finger moved down, toward older messages at the top.
			if (e2.getY() > e1.getY()) {
				mScrollStateNow = OnScrollListener.SCROLL_STATE_FLING;
				if (mListView.getFirstVisiblePosition() == 0 && !isLoadingMore
						&& mMoreRecordRL != null && mMoreRecordRL.getVisibility() == View.VISIBLE) {
					isLoadingMore = true;
					new LoadMoreTask().execute();
				}
				// Dropping the detector stops dispatchTouchEvent from feeding it, so only the
				// first downward fling can start a load.
				mGestureDetector = null;
			}
			return true;
		}
	}

	class EndCounterTimerTask extends TimerTask {
		/**
		 * The current value is broadcast before it is decremented. Starting from 1, the runs
		 * broadcast 1, then 0, then -1 about 800 ms later, and nothing more is scheduled.
		 * updateAudioRemainTime closes the recorder on a negative value.
		 */
		public void run() {
			Intent remainActionIntent = new Intent("weiyouActionUpdateAudioRemainTime");
			remainActionIntent.putExtra("Remainder", mMicRemainSeconds);
			mContext.sendBroadcast(remainActionIntent);
			mMicRemainSeconds--;
			if (mMicRemainSeconds > 0) {
				endCounterTimer.schedule(new EndCounterTimerTask(), 950);
			} else if (mMicRemainSeconds == 0) {
				endCounterTimer.schedule(new EndCounterTimerTask(), 800);
			} else {
				MyLog.d("MultiChatsPoiTopicBox", "maxium duration reached!");	
				Intent remainActionIntent2 = new Intent("weiyouActionUpdateAudioRemainTime");				
				remainActionIntent2.putExtra("Remainder", mMicRemainSeconds);
				mContext.sendBroadcast(remainActionIntent2);						
			}
		}
	}

	private class LoadMoreTask extends AsyncTask<Void, Void, Void> {
		private Cursor cur = null;
		@Override
		protected void onPreExecute() {
			ProgressBar prb = (ProgressBar) mMoreRecordRL.findViewById(R.id.more_progress_bar);
			prb.setVisibility(View.VISIBLE);			
		}

		@Override
		protected Void doInBackground(Void... params) {
			MyLog.d("Opt", "LoadMoreTask doInBackground Start");
			isLoadingMore = true;
			mTotalSmsCount += 20;
			cur = WeiyouService.mTabCollection.getLatestChats("poitopicsms", mChatNumber, mTotalSmsCount);
			return null;
		}

		protected void onPostExecute(Void result) {
			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			
			// Example: the previous limit was 40 and is now 60. A full 60 rows gives minus 0, so
			// more may exist and the list jumps 20 rows down to keep the old top row in view. 55
			// rows gives minus 5, which means no more rows, a jump of 15 and a limit of 55.
			int minus = mTotalSmsCount - cur.getCount();
			if (minus == 0) {
				mHasMore = true;		
				mJumpLoadMorePosition = 20;  
			} else {
				mHasMore = false;
				mJumpLoadMorePosition = 20 -  minus;
				mTotalSmsCount = cur.getCount();
			}
			showLoadMore(mHasMore);
			
			// Resetting this makes the time stamps start again from the first row of the new
			// cursor, since rows are bound from the top.
			mLastTimeStamp = 0;			
			refreshCursorUIPart(cur);
			if (mJumpLoadMorePosition >= 0) {
				mListView.setSelection(mJumpLoadMorePosition);
			}			

			if (mMoreRecordRL != null) {
				ProgressBar prb = (ProgressBar) mMoreRecordRL.findViewById(R.id.more_progress_bar);
				prb.setVisibility(View.GONE);
			}
			if (mTimer == null) {
				mTimer = new Timer();
			}
			// re-allow loading more one second after this load finished
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					isLoadingMore = false;					
				}
			};
			mTimer.schedule(mTimerTask, 1000);
		}
	}

	public class MessageListAdapter extends ResourceCursorAdapter {

		public MessageListAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		@Override
		@SuppressLint("ParserError")
		public void bindView(View view, Context context, Cursor cur) {
			// Items are built once per _id and reused from mItemMap on later binds.
			long lid = cur.getLong(cur.getColumnIndex("_id"));
			if (mItemMap.get(lid) == null) {
				composeDataItemMap(cur);
			}
			HashMap<String, Object> item = mItemMap.get(lid);
			drawItem(item, view);
		}
	}
	
	
	
		
	public void notifyAttachmentForward(Long lid, String number, String savePath,
			 String subject, int protocol, String sha1, String fid,int duration) {

		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 154);
		// A single id and local id are sent, each wrapped in a one-element array.
		intent.putExtra("poitopic_ids", new String[]{number});
		long[] local = {lid};
		intent.putExtra("poitopic_locals", local);
		intent.putExtra("SHA1", sha1);
		intent.putExtra("CheckSum", fid);
		intent.putExtra("PATH", savePath);
		intent.putExtra("SmsProtocol", protocol);
		intent.putExtra("SmsSubject", subject);	
		intent.putExtra("duration", duration);			
		mContext.sendBroadcast(intent);
	}	
		

	private void composeDataItemMap(Cursor cur) {
		// This caps the cache: past 3000 entries every item is dropped and rebuilt on the next
		// bind.
		if (mItemMap.size() > 3000) {
			mItemMap.clear();
		}
		HashMap<String, Object> item;
		boolean isPlaying = false, isDownloading = false;
		long lid = cur.getLong(cur.getColumnIndex("_id"));
		item = mItemMap.get(lid);
		String subject = StringUtil.parseNull(cur.getString(cur.getColumnIndex("subject")));		
		if (lid == mPlayingAudioId && lid > -1) {
			isPlaying = true;
		}				
		long date = cur.getLong(cur.getColumnIndex("date"));	
		// Zero means no date has been seen yet; after that this keeps the oldest date bound so
		// far.
		if (mEarliestDate == 0) {
			mEarliestDate = date;
		} else {
			if (date < mEarliestDate) {
				mEarliestDate = date;
			}
		}
		if (item == null) {   
			// This is read by position, the third column from the end, not by name.
			String avatarfile = StringUtil.parseNull(cur.getString(cur.getColumnCount() - 3));//头像			
			int readCount = cur.getInt(cur.getColumnIndex("read_count"));
			String senderid =  StringUtil.parseNull(cur.getString(cur.getColumnIndex("sender")));//发送者
			int type = cur.getInt(cur.getColumnIndex("type"));
			if (!TextUtils.isEmpty(senderid)) {
				// Any sender other than the current user is treated as an incoming message, type
				// 1.
				if (!senderid.equals(mRunnings.getString("UserWeiboId", ""))) {//收到的消息
					type = 1;
				}
			}
			Integer protocol = cur.getInt(cur.getColumnIndex("protocol"));
			int read = cur.getInt(cur.getColumnIndex("read"));
			String body = StringUtil.parseNull(cur.getString(cur.getColumnIndex("body")));
			long progress = StringUtil.parseNull(Long.valueOf(cur.getLong(cur.getColumnIndex("status"))));
			int duration = cur.getInt(cur.getColumnIndex("duration"));
			// Durations for protocol 2 are capped at 60.
			if (protocol==2) {
				if (duration >60 ) {
					duration = 60;
				}
			}
			long size = cur.getLong(cur.getColumnIndex("size"));
			long raw_id = cur.getLong(cur.getColumnIndex("global_id"));
			int source = cur.getInt(cur.getColumnIndex("source"));
			int flag = cur.getInt(cur.getColumnIndex("flag"));
			String thumbnail = StringUtil.parseNull(cur.getString(cur.getColumnIndex("thumbnail")));//缩略图			
			long readtime = cur.getLong(cur.getColumnIndex("readtime"));//阅读时间
			String sha1 = StringUtil.parseNull(cur.getString(cur.getColumnIndex("mid")));
            String fid = StringUtil.parseNull(cur.getString(cur.getColumnIndex("checksum")));
            String name = StringUtil.parseNull(cur.getString(cur.getColumnIndex("nick")));
            String remark = StringUtil.parseNull(cur.getString(cur.getColumnIndex("remark")));
            int rotate = cur.getInt(cur.getColumnIndex("rotate"));  
            item = new HashMap<String, Object>();  
            item.put("avatarfile", avatarfile);  
            item.put("readCount", readCount);
            item.put("SmsId", lid);
            item.put("SmsUnreadTagCount", 0);
            item.put("SmsRotate", rotate);
            item.put("SmsBody", body);  
            item.put("SmsType", type);
            item.put("SmsRead", read);
            item.put("SmsDate", date);
            item.put("SmsProtocol", (protocol == null) ? 0 : protocol);
            item.put("SmsSubject", subject);
            item.put("ContentSize", cur.getLong(cur.getColumnIndex("size")));
            item.put("SmsSource", source);  
            item.put("SmsProgress", progress);
            item.put("duration", duration);
            item.put("ContentSize", size);
            item.put("SmsRawId", raw_id);  
            item.put("IsPlaying", isPlaying);
            item.put("isdowloading", isDownloading);
            item.put("SmsFlag", flag);
            item.put("thumb", thumbnail);  
            item.put("SmsReadTime", readtime);
            item.put("SmsSender",senderid);  
            item.put("SHA1", sha1);
            item.put("fid", fid);
            // The remark wins over the nick. With neither, the sender id is shown and the profile
            // is requested.
            if (!TextUtils.isEmpty(remark)) {
            	item.put("UserNick", remark);
            } else  if(!TextUtils.isEmpty(name)) {
            	item.put("UserNick", name);
            } else {
            	queryFromServer(senderid); 
            	item.put("UserNick", senderid);
            }
            
            
            if (!TextUtils.isEmpty(senderid)) {
            	mMemberSet.add(senderid);	
            }            
                       
            // Only the search target gets 0 here; every other row gets 1.
            if (mIsSearchStatus && lid == mTargetId) {
            	item.put("isHighlightItem", 0);
            } else {
            	item.put("isHighlightItem", 1);
            }
            // Outside search, only the row matching unreadTagLid carries the unread count.
            if (!mIsSearchStatus && unreadTagLid == lid) {
            	item.put("SmsUnreadTagCount", unreadCountTag);
            }
			mItemMap.put(lid, item);
		}
		// show a time stamp when more than five minutes passed since the last one
		boolean timeStamp;
		if (mLastTimeStamp == 0 || date - mLastTimeStamp > 300000L) {
			timeStamp = true;
			mLastTimeStamp = date;
		} else {
			timeStamp = false;
		}		
		// This is computed on every bind, even for a cached item, so the result depends on bind
		// order.
		item.put("TimeStamp", timeStamp);
	}
	

	private void openUserInfoView(String sid) {
		Intent intent = new Intent(mContext, UserInfoView.class);
		intent.putExtra("UserWeiboId", sid);
		mContext.startActivity(intent);
	}
	
	public void updateAudioRemainTime(Intent intent) {
		int remainderSeconds = intent.getIntExtra("Remainder", 0);
		MyLog.d("MultiChatsPoiTopicBox", "Remain seconds " + remainderSeconds);
		// Updates apply only while the recording indicator is visible. For example, 7 shows "00 :
		// 07", and a negative value closes the recorder.
		if (mMicVolumnImageView.getVisibility() == View.VISIBLE) {
			if (remainderSeconds >= 0) {
				mMicRemainSecondsTextView.setVisibility(View.VISIBLE);			
				mMicRemainSecondsTextView.setText(String.format("00 : %1$02d", remainderSeconds));
			} else {
				closeAudioRecorder(true, false);				
			}			
		}
	}	
	
	public void endAudioRecord(Intent intent) {
		// A missing extra counts as cancelled.
		boolean isCanceled = intent.getBooleanExtra("IsCancel", true);
		MyLog.d("MultiChatsPoiTopicBox", "After 1 second, audio cancel " + isCanceled);
		closeAudioRecorder(!isCanceled, isCanceled);
	}
	
	
	
	public void loadMoreConversation(Intent intent){
		int messagecount = intent.getIntExtra("Count", 0);
		boolean ismore = intent.getBooleanExtra("ismore", false);
		
		int tempInt = 0;
		if(ismore){
			tempInt = 1;
		}
		new loadMoreConversationTask().execute(messagecount,tempInt);
	}
	
	private class loadMoreConversationTask extends AsyncTask<Integer, Void, Void>{
		
		int messagecount = 0;
		int ismore = 0;
		int totalCount = 0;
		Cursor cur = null;
		@Override
		protected Void doInBackground(Integer... params) {
			MyLog.e("MultiChatsPoiTopicBox", "loadMoreConversationTask called");
			return null;
		}
		protected void onPostExecute(Void result) {
			mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			if(totalCount > 20 && ismore == 0)
			{
				mMoreRecordRL.setVisibility(View.VISIBLE); 
				 
			}
			
			mAdapter.changeCursor(cur);			
		}
	}

	@Override
	public void notifyDataChanged() {
		if (mAdapter != null) {
			// Nothing is requeried until the adapter holds a cursor.
			if (mAdapter.getCursor() != null) {
				boolean result = mAdapter.getCursor().requery();
				MyLog.d("MultiChatsPoiTopicBox", "notifyDataChanged! requery " + result);
			}
		}

	}
	
	@SuppressWarnings("deprecation")
	private void bubbleStartAnimation(View smsRL, int type, boolean isDownloading) {		
		LinearLayout picll;
		ProgressBar downloadingProgressBar;
		TextView tv_duration =  (TextView)smsRL.findViewById(R.id.tv_duration) ;		
		ImageView iv_audio =  (ImageView)smsRL.findViewById(R.id.iv_audio) ;
		// The duration and audio views are hidden first, so only the progress bar or the animation
		// shows.
		tv_duration.setBackgroundResource(0);
		tv_duration.setVisibility(View.GONE); 
		iv_audio.setVisibility(View.GONE); 
				
		// Received messages always show the progress bar; sent ones show it only while downloading
		// and otherwise animate the bubble.
		if (type == 1) {
			downloadingProgressBar = (ProgressBar) smsRL.findViewById(R.id.downloading_progress_bar);
			downloadingProgressBar.setVisibility(View.VISIBLE);
		}  else {
			if (isDownloading) {
				downloadingProgressBar = (ProgressBar) smsRL.findViewById(R.id.downloading_progress_bar);
				downloadingProgressBar.setVisibility(View.VISIBLE);
				
			} else {
				picll = (LinearLayout) smsRL.findViewById(R.id.ll_piccontent);
				picll.startAnimation(mScaleRightAnimation);				
			}
		}
	}

	
	private void bubbleStopAnimation(View smsRL) {
		LinearLayout  picll = (LinearLayout) smsRL.findViewById(R.id.ll_piccontent);
		picll.clearAnimation();
		ProgressBar downloadingProgressBar = (ProgressBar) smsRL.findViewById(R.id.downloading_progress_bar);
		downloadingProgressBar.setVisibility(View.GONE);
	}
	

	public void changeThumbnail(Intent intent) {
		String number = intent.getStringExtra("SmsAddress");
		if (!getChatNumber().equals(number)) {
			MyLog.w("MultiChatsPoiTopicBox", "This is not right conversation! from " + number);
			return;
		}
		long lid = intent.getLongExtra("SmsId", 0);
		// Zero is the default when SmsId is absent, so the message can't be located.
		if (lid == 0) {
			return;
		}
		HashMap<String, Object> item = mItemMap.get(lid);
		String thumbpath = intent.getStringExtra("thumb");
		if (item != null) {
			item.put("thumb", thumbpath);
			String body = (String) item.get("SmsBody");
			// The cached bitmap is keyed by the body; removing it forces the new thumbnail to
			// load.
			mMemoryCache.remove(body);
			mAdapter.notifyDataSetChanged();
		}
		
	}

	private void closesoftkeybroad(EditText editText) {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}	
	
	
	@SuppressLint("ParserError")
	public void changeAvatar(Intent data) {
		String wbid = data.getStringExtra("UserWeiboId"); 
		// Only senders seen in this conversation matter. The old bitmap keyed by their id is
		// replaced.
		if (mMemberSet.contains(wbid)) {
			String avatarpath = data.getStringExtra("UserAvatarId");  
			Bitmap bt = BitmapUtil.getAvatarBitmap(avatarpath, mContext); 
			if (bt != null) {  
				mMemoryCache.remove(wbid);  
				mMemoryCache.put(wbid, bt);  
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}						
			}	
		}		
	}
	
	 public void refreshUserInfo(String  weiboid) { 
		 // This refreshes only when the user has sent a message shown here.
		 if (mMemberSet.contains(weiboid)) {
			 refreshCursor(true);				
		 }
	 }

	protected void doCropPhoto(File f) {
		try {
			Intent intent = getCropImageIntent(Uri.fromFile(f));
			startActivityForResult(intent, 13);
		} catch (Exception e) {
		}
	}
	
	
	public Intent getCropImageIntent(Uri photoUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		// Using the same values for aspect and output keeps the crop ratio equal to the output
		// size.
		intent.putExtra("aspectX", mWidth);
		intent.putExtra("aspectY", mHeight);
		intent.putExtra("outputX", mWidth );
		intent.putExtra("outputY", mHeight );
		intent.putExtra("return-data", true);
		return intent;
	}	
	

	
	private void function_selectVideo() {
		UIUtil.notifyServerFrontBackStatus(mContext, 2, SingleChatsBox.class);
		UIUtil.selectVideoFromAlbum(mContext);
	}
	private void function_selectImageAndVideo() {
		
			UIUtil.notifyServerFrontBackStatus(mContext, 2, SingleChatsBox.class);
		
		UIUtil.selectVideoAndPhotoFromAlbum(mContext);
	}
	
	private void function_talkBack() {
		changeTextMicInputMode();
		// The mode has just been toggled; the keyboard opens only when the switch was into text
		// input.
		if (mTextAndImageInputMode) {			
			mSendEditText.requestFocus();
			mInputmm.showSoftInput(mSendEditText, 0);			
		}
	}

	private void function_selectPic() {
		UIUtil.notifyServerFrontBackStatus(mContext, 2, SingleChatsBox.class);
		BitmapUtil.pickImageFromGallery(mContext);
	}

	public void refreshForwardSms(Intent intent) {
		MyLog.d("MultiChatsPoiTopicBox", "in refreshForwardSms");
		String number = intent.getStringExtra("SmsAddress");
		// Events for other conversations are logged and ignored.
		if (!number.equals(getChatNumber())) {
			MyLog.w("MultiChatsPoiTopicBox", "Not fit sms address for refresh Image Progress " + number);
		} else {
			refreshCursor(true);
		}
	}
	
	public class GetCountTask implements Runnable {

		private Cursor cur = null;
		private int totalCount =0;
		private boolean mCountTaskRunning = false;
		
		public void tryLoadData() {
			// Requests within 300 ms collapse into one run. The flag is cleared before the query,
			// so a request that arrives during the query schedules one more run.
			synchronized (mGetCountTask) {
				if (!mCountTaskRunning) {
					mCountTaskRunning = true;
					MessageManager.getInstance().postADelayed(this, 300);
				}
			}
		}

		@Override
		public void run() {
			MyLog.i("MultiChatsPoiTopicBox", "GetCountTask is running");
			synchronized (mGetCountTask) {
				mCountTaskRunning = false;
			}			

			cur = WeiyouService.mTabCollection.getLatestChats("poitopicsms", mChatNumber, mTotalSmsCount);
			// Without an adapter cursor there is nothing to swap, so the new cursor is not shown.
			if (mAdapter == null || mAdapter.getCursor() == null) {
				return;
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					MyLog.i("MultiChatsPoiTopicBox", "GetCountTask is running in main thread");
					onPostExecute();
				}
			});
		}

		/**
		 * This runs on the UI thread through runOnUiThread. A short cursor means no more history,
		 * and the limit shrinks to the real count.
		 */
		protected void onPostExecute() {
			int minus = mTotalSmsCount - cur.getCount();
			if (minus == 0) {
				mHasMore = true;				
			} else {
				mHasMore = false;
				mTotalSmsCount = cur.getCount();
			}
			
			refreshCursorUIPart(cur);
		}
	}

	

	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
	
	private void recyleAllBitmaps() {		
		// The isRecycled check keeps a second call from recycling twice.
		if (mAvatarBitmapSelf != null && !mAvatarBitmapSelf.isRecycled()) {
			mAvatarBitmapSelf.recycle();
		}
	}	
	
}
