package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.component.DynamicHorizontalScrollLayout;
import com.weibo.messenger.view.component.MyMaxLengthTextWatcher;
import com.weibo.messenger.view.holder.MessageItemHolder;
import com.weibo.messenger.view.video.VideoRecorderView;
import com.weibo.messenger.view.wish.WishThreadView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ParserError")
public abstract class ChatsBoxView extends AbstractView implements SensorEventListener,OnScrollListener{
	protected static final String TAG = "ChatsBoxView";
	protected static final int TAKE_CAMERA = 0;
	protected static final int TAKE_PHOTO = 1;
	protected static final int CONFIRM_DELETE_PICTURE_DIALOG = 2;
	protected static final int LOADING_DIALOG = 3;
	protected static final int OPEN_MEDIASTORE_DIALOG = 1;
	protected static final int SHUTDOWN_SERVICE_DIALOG = 4;
	public static final int FORCE_EXIT_DIALOG = 5;
	protected static final int ING_LOGOUT_DIALOG = 6;
	protected static final int CHAT_INVALID_DIALOG = 7;
	protected static final int DELETE_LOADING_DIALOG = 8;
	protected static final int CLEAR_RECORD_DIALOG = 9;
	protected static final int CLEAR_THREAD_DIALOG = 10;
	protected static final int TAKE_CAMERA_OR_PHOTO = 11;
	protected static final int PHOTO_PICKED_WITH_DATA = 13;
	protected static final int PICK_IMAGE_RESULT_TASK_DIALOG = 20;
	
	protected RelativeLayout mOuterLayout;
	protected ImageView mBackButton;
	protected ImageView mRightButton;
	protected RelativeLayout mNoticeLayout;
	protected TextView mHeaderTextView;
	protected TextView mHeaderGap;
	protected TextView mNoticeTextView;
	
	protected AlertDialog.Builder builder;
	
	//internal menu
	protected MenuItem item1;
	protected MenuItem item2;
	protected MenuItem item3;
	protected MenuItem item4;
	
	protected AlertDialog forceExitDialog;

	private ChatsBoxView mContext;
	
	protected ClipboardManager mClipboard;
	protected boolean mOnLine = false;
	
	//reconnection
	private Timer mReloginFrameTimer;
	private int mReloginFrameIndex = 0;
	
	protected SharedPreferences mPrefs;
	protected SharedPreferences mDrafts;
	protected SharedPreferences mRunnings;
	protected SharedPreferences mUserInfo;
	protected LayoutInflater mInflater;
	protected InputMethodManager mInputmm;
	protected Toast mToast;
	protected float mDisplayWidth;
	protected float mDisplayHeight;
	protected float mMinEdge;
	protected float mMessageTextSize;
	protected Animation mScaleRightAnimation;
	protected int paddingLeft;
	protected int padding;
	protected int paddingTopNoImage;
	protected int paddingBottomNoImage;
	protected int day;
	protected int month;
	protected int year;
	protected int mCategory;
	protected int mMaxBubbleWidth;
	protected int mPreviewMsgCount;
	protected long mLastTimeStamp;
	protected Handler mHandler;
	protected Handler mDiceHandler;
	protected MediaPlayer mMediaPlayer;
	protected EditText mSendEditText;
	protected Button mSendButton;
	protected ImageView mEmojiImageView;
	protected ImageView mTalkImageView;
	protected ImageView mUploadImageView;
	protected ImageView mNotificationIV;
	protected RelativeLayout mAudioRecorderRL;
	protected RelativeLayout mMoreRecordRL;
	protected LinearLayout mBlockLL;
	protected LinearLayout mSingleBlock;
	protected ImageView mMicCloseImageView;
	protected ImageView mMicInputButton;
	protected RelativeLayout mMicInputRL;
	protected TextView mMicInputTextView;
	protected TextView mMicRemainSecondsTextView;
	protected ImageView mMicVolumnImageView;
	protected RelativeLayout mPopMenu;
	protected RelativeLayout mPopMenuView;
	protected TextView menuAge;
	protected TextView menuAtta;
	protected ImageView menuAvatar;
	protected ImageView menuClose;
	protected TextView menuConstellation;
	protected ImageView menuGender;
	protected TextView menuName;
	protected TextView menuUserinfo;
	ByteArrayOutputStream arros = new ByteArrayOutputStream();
	protected int mLastSelectionStart = -1;
	protected ProgressDialog progressDialog = null;
	protected ProgressDialog mResetingDialog = null;
	protected ProgressDialog mClearThreadDialog = null;
	protected ProgressDialog mProgressDialog = null;
	protected long mMaxId = 0;
	protected MyMaxLengthTextWatcher mSendETTextWatcher = null;
	protected boolean mChangeThreadFlag = false;
	protected int mLastOrientation = 0;
	protected GridView[] mGridAvatar = null;
	protected GridView[] mGridAvatarLandscape = null;
	protected GridView[] mGridGif = null;
	protected GridView[] mGridGifLandscape = null;
	protected GridView[] mGridLxh = null;
	protected GridView[] mGridLxhLandscape = null;
	protected GridView[] mGridFunction = null;
	protected GridView[] mGridFunctionLandscape = null;
	//current brush width step of the doodle pen
	protected int flag = 0;
	protected boolean pictureSendFlag = false;
	public int mTotalSmsCount = 0;
	protected byte[] lockForRecorder = new byte[0];
	protected String doodlePath = null;
	protected boolean mSettingCommon4 = false;
	protected long blocklid = 0;
	protected float mNewsWidthRate = 0.76f;
	
	public void queryFromServer(String weiboid){
		// An empty weibo id sends nothing.
		if (!TextUtils.isEmpty(weiboid))
		{
			MyLog.d(TAG, "queryFromServer id: " + weiboid);
			int actionType = 20;
			Intent intent =  new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", actionType);
			intent.putExtra("UserWeiboId", weiboid);
			mContext.sendBroadcast(intent);
		}

	}
	
	public void showMsgPreview(Intent closeintent){ 
		
		//messages of the current chat are not previewed
		if (closeintent == null || closeintent.getStringExtra("phoneno")==null  || closeintent.getStringExtra("phoneno").equals(getChatNumber()))
			return;
		
		final String action = closeintent.getAction();
		
	    final RelativeLayout msg_preview = (RelativeLayout) findViewById(R.id.msg_preview);
	    final ImageView previewIV = (ImageView) findViewById(R.id.image_icon_preview);
	    TextView previewTitleTV = (TextView) findViewById(R.id.tv_name);
	    TextView previewContentTV = (TextView) findViewById(R.id.tv_summary);
	    
	    View closeView = findViewById(R.id.close_v);
	  
	    
	    if (action.equals("weiyouActionMsgPriview"))
	    {
	    	msg_preview.setVisibility(View.VISIBLE);
	    	msg_preview.startAnimation(mFlyInAnimation);
	    	
	    	// Cancelling and rescheduling restarts the four-second hide on every new message.
	    	if(endShowMsgPreviewTimer != null){
				endShowMsgPreviewTimer.cancel();
				endShowMsgPreviewTimer = null;
			}

			endShowMsgPreviewTimer = new Timer();
			endShowMsgPreviewTimer.schedule(new HideMsgPreviewTask(), 4 * 1000);
	    	
	    	
	    	final String number = closeintent.getStringExtra("phoneno");
	    	final String name = closeintent.getStringExtra("name");
	    	final int category = closeintent.getIntExtra("category",0);
	    	// The value read here is discarded.
	    	closeintent.getIntExtra("SmsProtocol",0);
	    	final String body = closeintent.getStringExtra("body");
	    	final String remark = closeintent.getStringExtra("remark");
	    	
	    	previewTitleTV.setText(TextUtils.isEmpty(remark)? name:remark);
	    	MyLog.d(TAG ,"body" + body);
	    	previewContentTV.setText(body);
	    
	    	closeView.setOnClickListener(new View.OnClickListener(){
	    		@Override
				public void onClick(View v){
	    			msg_preview.setVisibility(View.GONE);
	    			if(endShowMsgPreviewTimer != null){
	    				endShowMsgPreviewTimer.cancel();
	    				endShowMsgPreviewTimer = null;
	    			}
	    		}
	    	});
	    	
	    	if (category == 0){
	    		String avatarfile = WeiyouService.mTabCollection.getAvatarid(number);
	    		Bitmap senderBmp = BitmapUtil.getAvatarBitmap(avatarfile, mContext);
	    		previewIV.setImageBitmap(senderBmp);
	    	}else if (category == 1){
				// For category 1 the number must parse as a long.
				Drawable avatarDrawable = BitmapUtil.composeMutiChatIcon(
						WeiyouService.mTabCollection.getMultiChatMemberAvatarFileList(Long.parseLong(number)),
						mContext,38f,
						WeiyouService.mTabCollection.weiMultiChatsTable.isMeIn(number));
				
				previewIV.setImageDrawable(avatarDrawable);
	    	}else if(category == 6){
				String avatarfile = WeiyouService.mTabCollection.poiTopicMultiChatsTable.getAvatarUrl(number);
				String avatarImagefile = BitmapUtil.getImageFilePath(avatarfile);
				Drawable avatarDrawable = BitmapUtil.getGroupAvatarDrawable(avatarImagefile,38f,mContext);
				previewIV.setImageDrawable(avatarDrawable);
	    	}else if(category == 4){
	    		previewIV.setImageResource(R.drawable.group_type_default);
	    	}
	    	
	    	msg_preview.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
					if (category== 0){
						Intent psingleChatsIntent = new Intent(mContext.getApplicationContext(), SingleChatsBox.class);
						psingleChatsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						psingleChatsIntent.putExtra("name", name);
						psingleChatsIntent.putExtra("remark", remark);
						psingleChatsIntent.putExtra("phoneno", number);
						psingleChatsIntent.putExtra("FavoritesId", number);
						startActivity(psingleChatsIntent);
						finish();
					}else if (category == 1){
						Intent pMultiChatsIntent = new Intent(mContext.getApplicationContext(), MultiChatsBox.class);
						pMultiChatsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						pMultiChatsIntent.putExtra("name", name);
						pMultiChatsIntent.putExtra("phoneno", number);
						startActivity(pMultiChatsIntent);
						finish();
					}else if(category == 6){
						Intent pMultiChatsIntent = new Intent(mContext.getApplicationContext(),MultiChatsPoiTopicBox.class);
						pMultiChatsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						pMultiChatsIntent.putExtra("name", name);
						pMultiChatsIntent.putExtra("phoneno", number);
						startActivity(pMultiChatsIntent);
						finish();
					}else if(category == 4){
						Intent pMultiChatsIntent = new Intent(mContext.getApplicationContext(),MultiChatsGridBox.class);
						pMultiChatsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						pMultiChatsIntent.putExtra("name", name);
						pMultiChatsIntent.putExtra("phoneno", number);
						startActivity(pMultiChatsIntent);
						finish();
					}
				}
	    	});
	    }else if (action.equals("weiyouBuddySuggestRefresh"))
	    {
	    	//设置头像和标题
		    previewIV.setImageResource(R.drawable.icon_friend);
		    previewTitleTV.setText(R.string.friendassistant);
		    // The cursor is closed after both listeners are set. With no row the preview stays
		    // hidden, but the close listener is still replaced.
		    Cursor c = WeiyouService.mTabCollection.getLastFriendAssistant();
			if(c.moveToFirst()){
		    	msg_preview.setVisibility(View.VISIBLE);
		    	msg_preview.startAnimation(mFlyInAnimation);
		    	
		    	if(endShowMsgPreviewTimer != null){
					endShowMsgPreviewTimer.cancel();
					endShowMsgPreviewTimer = null;
				}

				endShowMsgPreviewTimer = new Timer();
				endShowMsgPreviewTimer.schedule(new HideMsgPreviewTask(), 4 * 1000);
				
				int type_num = c.getInt(c.getColumnIndex("type"));
				String name1 = c.getString(c.getColumnIndex("name"));
				switch (type_num) {
				case 3:
				    previewContentTV.setText( String.format(getString(R.string.suggest_type_checkfriend_threadview), name1));
				    break;
				case 2:
					previewContentTV.setText( String.format(getString(R.string.suggest_type_mayknown_threadview), name1));
					break;
				case 0:
					previewContentTV.setText( String.format(getString(R.string.suggest_type_mobile_threadview), name1));
					break;
				case 1:
					previewContentTV.setText( String.format(getString(R.string.suggest_type_weibo_threadview), name1));
					break;
				default:
					break;
				}
					
		    	
		    	msg_preview.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
						startActivity(new Intent(mContext, BuddySuggestView.class));
						
					}
		    	});
			}
		
	    	closeView.setOnClickListener(new View.OnClickListener(){
	    		@Override
				public void onClick(View v){
	    			msg_preview.setVisibility(View.GONE);
	    			if(endShowMsgPreviewTimer != null){
	    				endShowMsgPreviewTimer.cancel();
	    				endShowMsgPreviewTimer = null;
	    			}
	    		}
	    	});	
		    c.close();
	    }else if (action.equals("weiyouWishRefresh")){
	    	//设置头像和标题
	    	previewIV.setImageResource(R.drawable.icon_vzhufu);
	    	previewTitleTV.setText(R.string.weizhufu);
	    	Cursor c = WeiyouService.mTabCollection.getLastWish();
	    	if(c.moveToFirst()){
				msg_preview.setVisibility(View.VISIBLE);
				msg_preview.startAnimation(mFlyInAnimation);

				if (endShowMsgPreviewTimer != null){
					endShowMsgPreviewTimer.cancel();
					endShowMsgPreviewTimer = null;
				}

				endShowMsgPreviewTimer = new Timer();
				endShowMsgPreviewTimer.schedule(new HideMsgPreviewTask(), 4 * 1000);
	    		// Columns are read by index, so this depends on the column order of the
	    		// getLastWish query: 2 is the body and 9 is the protocol.
	    		String body = c.getString(2);
	    		final int protocol = c.getInt(9);
	    		if (Sms.isAbsoluteTextProtocol(protocol))
	    		{
		    		// The text is fitted to the display width minus REST_LENGTH_DP.
		    		Editable editable = StringUtil.translateToEditableWithMaxWidth(body, mContext, 15f, mDisplayWidth - UIUtil.getPixel(UIUtil.REST_LENGTH_DP, mContext), previewContentTV);
		    		previewContentTV.setText(editable);
	    		}
	    		else if (protocol == 5)
	    		{
	    			previewContentTV.setText(R.string.attachment_dice);
	    		}
	    		else
	    		{
		    		Editable editable = Editable.Factory.getInstance().newEditable(body);
		    		previewContentTV.setText(editable);
	    		}
	    		msg_preview.setOnClickListener(new View.OnClickListener()
	    		{
					@Override
					public void onClick(View v) 
					{
						mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
						startActivity(new Intent(mContext, WishThreadView.class));
					}
	    		});
	    	}
	    	//设置关闭监听器
	    	closeView.setOnClickListener(new View.OnClickListener()
	    	{
	    		@Override
				public void onClick(View v)
	    		{
	    			msg_preview.setVisibility(View.GONE);
	    			if (endShowMsgPreviewTimer != null){
	    				endShowMsgPreviewTimer.cancel();
	    				endShowMsgPreviewTimer = null;
	    			}
	    		}
	    	});	
		    c.close();
	    }
	    
		
	}
		
	//关闭预览消息的任务
	protected class HideMsgPreviewTask extends TimerTask{
		@Override
		public void run() {
			// TimerTask runs on the timer thread, and views may only be changed on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					RelativeLayout msg_preview = (RelativeLayout) findViewById(R.id.msg_preview);
					msg_preview.setVisibility(View.GONE);
			    	msg_preview.startAnimation(mFlyOutAnimation);
				}
			});
		}
	}
	
	
	protected float maxEdge;
	
	protected static float scaleW;
	protected static float scaleH;
	
	protected static float EDITTEXT_EMOTICON_WIDTH = 20;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initMemoryCache();
		// This must come before the first use of mContext, starting with getPixel on the next
		// line.
		mContext = this;
		maxEdge = UIUtil.getPixel(120, mContext);
		// Android only accepts requestWindowFeature before content is set, so subclasses must call
		// setContentView after this onCreate returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		builder = new AlertDialog.Builder(mContext);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		mInflater = mContext.getLayoutInflater();
		mInputmm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		
		mOnLine = WeiyouService.isOnline();
	
		mDisplayWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		mDisplayHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		mMinEdge = mDisplayWidth < mDisplayHeight ? mDisplayWidth : mDisplayHeight;
		
		// Gifs are sized 160 on displays wider than 240 px, otherwise 80.
		originGifSize  = mDisplayWidth >240? 160:80;
		
		mPrefs = getSharedPreferences("PerfStatus", 0);
		mDrafts = getSharedPreferences("PerfChatDrafts", 0);
		mRunnings = getSharedPreferences("PerfRunningInfo", 0);
		mUserInfo = getSharedPreferences("PerfUserInfo", 0);
		mFirstLogins = this.getSharedPreferences("PerfFirstLogin", 0);
	
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		mMessageTextSize = UIUtil.getMessagePixelTextSize(mContext);
		
		//for animation
		mScaleRightAnimation = AnimationUtils.loadAnimation(mContext, R.anim.scaleanim_right);
		paddingLeft = UIUtil.getPixel(8, mContext);
		padding = UIUtil.getPixel(8, mContext);
		paddingTopNoImage = UIUtil.getPixel(1, mContext);
		paddingBottomNoImage = UIUtil.getPixel(2,mContext);
		
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Speaker mode starts on; runSpeakerMode then uses full music volume.
		mIsSpeakerOn = true;
		
		// The starting brightness is kept so it can be restored after the proximity sensor dims
		// the screen.
		initialBrightness = UIUtil.getBrightness(mContext);
		    
		mFlyInAnimation = AnimationUtils.loadAnimation(this, R.anim.transparent_down_in);
		mFlyOutAnimation = AnimationUtils.loadAnimation(this, R.anim.transparent_up_out);
	}
	
	
	protected void setGridViewInScrollLayout(){
		// The orientation is recorded so a later configuration change can be compared against it.
		mLastOrientation = this.getResources().getConfiguration().orientation;
		// Only portrait builds the panels; any other orientation just logs.
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){//compute page number and column
			//Emotion SetGridView INIT
			mGridViewScrollLayout.mCurrentScreen = 0;
			mGridViewScrollLayout.removeAllViews();
			mPageSize = 21;
			// Each page holds mPageSize - 1 emoticons because its last cell is the delete key, so
			// the count is rounded up over 20 per page. For example, 45 emoticons give 45 / 20 = 2
			// with 5 left over, which makes 3 pages.
			mPageCount = StringUtil.EMOTICON_DRAW.length / (mPageSize - 1) + (StringUtil.EMOTICON_DRAW.length % (mPageSize - 1) == 0 ? 0 : 1);
			// With a single page, scrolling past the edge is turned off.
			if(mPageCount == 1){
				mGridViewScrollLayout.setOutBoundary(false);
			}
			MyLog.d(TAG, "mPageCount" + mPageCount);
			//Set height for horizontal scroll layout
			int emoHeight = (int) (mPageSize / 7 * mContext.getResources().getDimension(R.dimen.emotion_width)) + UIUtil.getPixel(100, mContext);
			mHorizontalScrollLayoutLinerLayout.getLayoutParams().height = emoHeight;
			// The doodle area is a third taller than the emoticon area, so 270 gives 360.
			doodleRelativeLayoutHeight = emoHeight + emoHeight/3;
			//Set height for emotion grid view
			mGridViewScrollLayout.getLayoutParams().height = emoHeight - mEmojiSelectLinerLayout.getLayoutParams().height;
			// The grids are built once and then re-added after removeAllViews, so adapters and
			// listeners survive a rebuild.
			if(mGridAvatar == null){
				mGridAvatar = new GridView[mPageCount];
				ImageAdapter[] mImageAdapter = new ImageAdapter[mPageCount];
				for(int i = 0; i < mPageCount; i++){
					mGridAvatar[i] = new GridView(mContext);
					mGridAvatar[i].setNumColumns(7);
					mGridAvatar[i].setPadding(UIUtil.getPixel(15, mContext), UIUtil.getPixel(8, mContext), UIUtil.getPixel(15, mContext), UIUtil.getPixel(8, mContext));
					mGridAvatar[i].setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
					mGridAvatar[i].setVerticalSpacing(UIUtil.getPixel(15, mContext));
					mGridAvatar[i].setSelector(new ColorDrawable(0));
					mGridAvatar[i].setClickable(true);
					mGridAvatar[i].setHorizontalSpacing(UIUtil.getPixel(13, mContext));
					mImageAdapter[i] = new ImageAdapter(mContext, i);
					mGridAvatar[i].setAdapter(mImageAdapter[i]);
					//fill mGridItemClick
					mGridAvatar[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							MyLog.d(TAG, "onItemClick position " + position);
							// i is the flat cell index across pages and counts the delete cells
							// too. Subtracting the screen index below removes one delete cell per
							// earlier page. On page 1, position 0 gives i = 21 and list index 20,
							// the first emoticon after page 0's twenty.
							int i = position + mGridViewScrollLayout.mCurrentScreen * mPageSize;
							if (isDelPosition(i)) {
								View currentView = getCurrentFocus();
								// This expects some view to hold focus, normally the send box. The
								// key event is dispatched to whatever view has focus, so it
								// deletes there.
								currentView.dispatchKeyEvent(new KeyEvent(0, KeyEvent.KEYCODE_DEL));
							} else if (i - mGridViewScrollLayout.mCurrentScreen  < StringUtil.EMOTICON_DRAW.length) {
								int listposition = i - mGridViewScrollLayout.mCurrentScreen;
								addEmoticonAt(listposition);
							}
						}
					});
					mGridViewScrollLayout.addView(mGridAvatar[i]);
				}
			}else{
				for(int i = 0; i < mPageCount; i++){
					mGridViewScrollLayout.addView(mGridAvatar[i]);
				}
			}
			mGridViewScrollLayout.setPageListener(new DynamicHorizontalScrollLayout.PageListener() {
				@Override
				public void page(int page) {
					setPageControl(page, mPageCount);
				}
			});
			//lxh setgridview in scroll layout
			mLxhGridViewScrollLayout.mCurrentScreen = 0;
			mLxhGridViewScrollLayout.removeAllViews();
			mLxhPageSize = 21;
			// The divisor is mPageSize, which was set to 21 just above and equals mLxhPageSize.
			// Keep the two the same, or the lxh page count and delete positions will disagree.
			mLxhPageCount = StringUtil.FACE_LXH_DRAW.length / (mPageSize - 1) + (StringUtil.FACE_LXH_DRAW.length % (mPageSize - 1) == 0 ? 0 : 1);
			if(mLxhPageCount == 1){
				mLxhGridViewScrollLayout.setOutBoundary(false);
			}
			MyLog.d(TAG, "mPageCount" + mLxhPageCount);
			mHorizontalScrollLayoutLinerLayout.getLayoutParams().height = emoHeight;
			doodleRelativeLayoutHeight = emoHeight + emoHeight/3;
			//Set height for emotion grid view
			mLxhGridViewScrollLayout.getLayoutParams().height = emoHeight - mEmojiSelectLinerLayout.getLayoutParams().height;
			if(mGridLxh == null){
				mGridLxh = new GridView[mLxhPageCount];
				LxhAdapter[] mImageAdapter = new LxhAdapter[mLxhPageCount];
				for(int i = 0; i < mLxhPageCount; i++){
					mGridLxh[i] = new GridView(mContext);
					mGridLxh[i].setNumColumns(7);
					mGridLxh[i].setPadding(UIUtil.getPixel(15, mContext), UIUtil.getPixel(8, mContext), UIUtil.getPixel(15, mContext), UIUtil.getPixel(8, mContext));
					mGridLxh[i].setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
					mGridLxh[i].setVerticalSpacing(UIUtil.getPixel(15, mContext));
					mGridLxh[i].setSelector(new ColorDrawable(0));
					mGridLxh[i].setClickable(true);
					mGridLxh[i].setHorizontalSpacing(UIUtil.getPixel(13, mContext));
					mImageAdapter[i] = new LxhAdapter(mContext, i);
					mGridLxh[i].setAdapter(mImageAdapter[i]);
					//fill mGridItemClick
					mGridLxh[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							MyLog.d(TAG, "onItemClick position " + position);
							// The arithmetic is the same as the emoticon grid: flat index first,
							// then one delete cell subtracted per earlier page.
							int i = position + mLxhGridViewScrollLayout.mCurrentScreen * mLxhPageSize;
							if (isDelPosition(i)) {
								View currentView = getCurrentFocus();
								currentView.dispatchKeyEvent(new KeyEvent(0, KeyEvent.KEYCODE_DEL));
							} else if (i - mLxhGridViewScrollLayout.mCurrentScreen  < StringUtil.FACE_LXH_DRAW.length) {
								int listposition = i - mLxhGridViewScrollLayout.mCurrentScreen;
								addLxhAt(listposition);
							}
						}
					});
					mLxhGridViewScrollLayout.addView(mGridLxh[i]);
				}
			}else{
				for(int i = 0; i < mLxhPageCount; i++){
					mLxhGridViewScrollLayout.addView(mGridLxh[i]);
				}
			}
			mLxhGridViewScrollLayout.setPageListener(new DynamicHorizontalScrollLayout.PageListener() {
				@Override
				public void page(int page) {
					setPageControl(page, mLxhPageCount);
				}
			});
			//gif setgridview in scroll layout
			mGifGridViewScrollLayout.mCurrentScreen = 0;
			mGifGridViewScrollLayout.removeAllViews();
			mGifPageSize = 8;
			// This rounds up with no delete key per page. For example, 10 gifs give 9 / 8 + 1 = 2
			// pages.
			mGifPageCount = (StringUtil.GIF_TEXT.length - 1) / mGifPageSize + 1;
			if(mGifPageCount == 1){
				mGifGridViewScrollLayout.setOutBoundary(false);
			}
			//Set height for horizontal scroll layout
			mHorizontalScrollLayoutLinerLayout.getLayoutParams().height = emoHeight;
			//Set height for emotion grid view
			mGifGridViewScrollLayout.getLayoutParams().height = emoHeight - mEmojiSelectLinerLayout.getLayoutParams().height;			
			if(mGridGif == null){
				mGridGif = new GridView[mGifPageCount];
				GifAdapter[] mGifAdapter = new GifAdapter[mGifPageCount];
				for(int i = 0; i < mGifPageCount; i++){
					mGridGif[i] = new GridView(mContext);
					mGridGif[i].setNumColumns(4);
					mGridGif[i].setPadding(UIUtil.getPixel(15, mContext), UIUtil.getPixel(8, mContext), UIUtil.getPixel(15, mContext), UIUtil.getPixel(8, mContext));
					mGridGif[i].setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
					mGridGif[i].setVerticalSpacing(UIUtil.getPixel(15, mContext));
					mGridGif[i].setSelector(new ColorDrawable(0));
					mGridGif[i].setClickable(true);
					mGridGif[i].setHorizontalSpacing(UIUtil.getPixel(13, mContext));
					mGifAdapter[i] = new GifAdapter(mContext, i);
					mGridGif[i].setAdapter(mGifAdapter[i]);
					mGridGif[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							MyLog.d(TAG, "onItemClick position " + position);
							int i = position + mGifGridViewScrollLayout.mCurrentScreen * mGifPageSize;
							// Taps on the padding cells past the end of the list are ignored.
							if (i  < StringUtil.GIF_DRAW.length) {
								addGifAt(i);
							}
						}
					});
					mGifGridViewScrollLayout.addView(mGridGif[i]);
				}
			}else{
				for(int i = 0; i < mGifPageCount; i++){
					mGifGridViewScrollLayout.addView(mGridGif[i]);
				}
			}
			mGifGridViewScrollLayout.setPageListener(new DynamicHorizontalScrollLayout.PageListener() {
				@Override
				public void page(int page) {
					setPageControl(page, mGifPageCount);
				}
			});
			
			//function setgridview in scroll layout
			mFunctionGridViewScrollLayout.mCurrentScreen = 0;
			mFunctionGridViewScrollLayout.removeAllViews();
			mFunctionPageSize = 6;
			mFunctionPageCount = (StringUtil.FUNCTION_TEXT.length - 1) / mFunctionPageSize + 1;
			if(mFunctionPageCount == 1){
				mFunctionGridViewScrollLayout.setOutBoundary(false);
			}
			MyLog.d(TAG, "mFunctionPageCount" + mFunctionPageCount);
			//Set height for horizontal scroll layout
			mFunctionHorizontalScrollLayoutLinerLayout.getLayoutParams().height = emoHeight;
			mFunctionGridViewScrollLayout.getLayoutParams().height = emoHeight;
			if(mGridFunction == null){
				mGridFunction = new GridView[mFunctionPageCount];
				FunctionAdapter[] mFunctionAdapter = new FunctionAdapter[mFunctionPageCount];
				for(int i = 0; i < mFunctionPageCount; i++){
					mGridFunction[i] = new GridView(mContext);
					mGridFunction[i].setNumColumns(3);
					mGridFunction[i].setPadding(UIUtil.getPixel(10, mContext), UIUtil.getPixel(20, mContext), UIUtil.getPixel(10, mContext), UIUtil.getPixel(10, mContext));
					mGridFunction[i].setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
					mGridFunction[i].setVerticalSpacing(UIUtil.getPixel(8, mContext));
					mGridFunction[i].setSelector(new ColorDrawable(0));
					mGridFunction[i].setClickable(true);
					mGridFunction[i].setHorizontalSpacing(UIUtil.getPixel(13, mContext));
					mFunctionAdapter[i] = new FunctionAdapter(mContext, i);
					mGridFunction[i].setAdapter(mFunctionAdapter[i]);
					mGridFunction[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// position is the cell within one page and is not offset by the page
							// index. Only positions 0 to 4 do anything.
							switch (position) {
								case 0:
									function_takePhoto();
									break;
								case 1:
									function_videoRecorder();
									break;
								case 2:
									showDialog(OPEN_MEDIASTORE_DIALOG);
									break;
								case 3:
									function_emoji();
									break;
								case 4:
									function_doodle();
									break;
								default:
								break;
							}	

						}
					});
					mFunctionGridViewScrollLayout.addView(mGridFunction[i]);
				}
			}else{
				for(int i = 0; i < mFunctionPageCount; i++){
					mFunctionGridViewScrollLayout.addView(mGridFunction[i]);
				}
			}
			// The page indicator is updated only when there is more than one page of functions.
			if (mFunctionPageCount > 1) {
				setCurrentFunctionPage(0);
			}
			mFunctionGridViewScrollLayout.setPageListener(new DynamicHorizontalScrollLayout.PageListener() {
				@Override
				public void page(int page) {
					setCurrentFunctionPage(page);
				}
			});
		}else{
			MyLog.e(TAG, "Doesn't support");
		}
		
	}
	
	/**
	 * This is a hook for subclasses; it does nothing here.
	 */
	protected void setCurrentFunctionPage(int page){
		
	}
	
	protected void function_takePhoto(){
		if (UIUtil.isSdcardAbsent()) {
			mIsAudioRecorderOn = false;
			showToast(R.string.sdcard_failed_camera);
		} else {
			PackageManager pm = getPackageManager();
			// A camera activity must exist before launching; otherwise starting the capture intent
			// would throw ActivityNotFoundException.
			List<ResolveInfo> cameraActivities = pm.queryIntentActivities(new Intent("android.media.action.IMAGE_CAPTURE"), PackageManager.MATCH_DEFAULT_ONLY);
			if (cameraActivities.size() > 0) {
				mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
				UIUtil.notifyServerFrontBackStatus(mContext, 2, SingleChatsBox.class);
				BitmapUtil.pickImageFromCamera(mContext);
			} else {
				showToast(R.string.no_camera);
			}
		}
	}
	
	protected void function_videoRecorder(){
		if (UIUtil.isSdcardAbsent()) {
			mIsAudioRecorderOn = false;
			showToast(R.string.sdcard_failed_video);
		} else {
			Intent intent = new Intent(mContext.getApplicationContext(), VideoRecorderView.class);
			intent.putExtra("from_activity", mContext.getComponentName().getClassName());
			mContext.startActivity(intent);
		}
	}
	
	protected void function_emoji(){
		int emotionVisibility = mHorizontalScrollLayoutLinerLayout.getVisibility();
		int functionVisibility = mFunctionHorizontalScrollLayoutLinerLayout.getVisibility();
		mGifGridViewScrollLayout.setVisibility(View.GONE);
		// The cases are: both panels closed (close the keyboard first), the function panel open
		// (swap it for emoticons), or the emoticon panel already showing.
		if (emotionVisibility == View.GONE && functionVisibility == View.GONE) {
			if (mInputmm.isActive()) {
				mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
				//wait for the soft keyboard to close before showing the panel
				mHorizontalScrollLayoutLinerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						MyLog.d(TAG, "Open Emoticon when Inputmethod is active!");
						mHorizontalScrollLayoutLinerLayout.setVisibility(View.VISIBLE);
						mGridViewScrollLayout.setVisibility(View.VISIBLE);
					}
				}, 100);
			} else {
				MyLog.d(TAG, "Open Emoticon when InputMethod is off!");
				mHorizontalScrollLayoutLinerLayout.setVisibility(View.VISIBLE);
				mGridViewScrollLayout.setVisibility(View.VISIBLE);
			}
		} else if (emotionVisibility == View.GONE && functionVisibility == View.VISIBLE) {
			MyLog.d(TAG, "Open Emoticon when FunctionView is on!");
			mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
			mHorizontalScrollLayoutLinerLayout.setVisibility(View.VISIBLE);
			mGridViewScrollLayout.setVisibility(View.VISIBLE);
		} else {
			MyLog.d(TAG, "Open Emoticon when all is off!");
			mHorizontalScrollLayoutLinerLayout.setVisibility(View.VISIBLE);
			mGridViewScrollLayout.setVisibility(View.VISIBLE);
		}
		// Opening always resets to the first emoticon page and the emoji tab.
		setPageControl(0, mPageCount);
		selectPannel(0);
	}
	
	//0: emoji, 1: lxh, 2: gif
	protected void selectPannel(int index){
		switch (index) {
			case 0:
				mTextViewEmoji.setTextColor(0xFFBBBBBB);
				mTextViewLxh.setTextColor(0xFF4F4F4F);
				mTextViewGif.setTextColor(0xFF4F4F4F);
				mTextViewEmoji.setBackgroundResource(R.drawable.tv_emotion_selected_bg);
				mTextViewLxh.setBackgroundResource(R.drawable.tv_emotion_unselected_bg);
				mTextViewGif.setBackgroundResource(R.drawable.tv_emotion_unselected_bg);
				mGridViewScrollLayout.setVisibility(View.VISIBLE);
				mLxhGridViewScrollLayout.setVisibility(View.GONE);
				mGifGridViewScrollLayout.setVisibility(View.GONE);
				break;
			case 1:
				mTextViewEmoji.setTextColor(0xFF4F4F4F);
				mTextViewLxh.setTextColor(0xFFBBBBBB);
				mTextViewGif.setTextColor(0xFF4F4F4F);
				mTextViewEmoji.setBackgroundResource(R.drawable.tv_emotion_unselected_bg);
				mTextViewLxh.setBackgroundResource(R.drawable.tv_emotion_selected_bg);
				mTextViewGif.setBackgroundResource(R.drawable.tv_emotion_unselected_bg);
				mGridViewScrollLayout.setVisibility(View.GONE);
				mLxhGridViewScrollLayout.setVisibility(View.VISIBLE);
				mGifGridViewScrollLayout.setVisibility(View.GONE);
				break;
			case 2:
				mTextViewEmoji.setTextColor(0xFF4F4F4F);
				mTextViewLxh.setTextColor(0xFF4F4F4F);
				mTextViewGif.setTextColor(0xFFBBBBBB);
				mTextViewEmoji.setBackgroundResource(R.drawable.tv_emotion_unselected_bg);
				mTextViewLxh.setBackgroundResource(R.drawable.tv_emotion_unselected_bg);
				mTextViewGif.setBackgroundResource(R.drawable.tv_emotion_selected_bg);
				mGridViewScrollLayout.setVisibility(View.GONE);
				mLxhGridViewScrollLayout.setVisibility(View.GONE);
				mGifGridViewScrollLayout.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}
	
	protected abstract void addGifAt(int index);


	protected abstract void addLxhAt(int index);


	protected abstract void addEmoticonAt(int index);

	
	//----doodle-------------------begin
	protected LinearLayout mLinearLayoutDoodle;//画图View
	protected DoodleView mDoodleView;			//DoodleView可绘图板
	protected ImageView paintImageView;			//画笔的imageview
	protected ImageView removeImageView;		//撤销的imageview
	protected ImageView clearImageView;			//前进的imageview
	protected ImageView pictureImageView;		//从相册选图的imageview
	protected ImageView cancelImageView;		//放弃本次绘图，取消
	protected ImageView sendImageView;			//发送
	protected ImageView blackImageView;			//八种画笔颜色的imagview
	protected ImageView redImageView;			
	protected ImageView yellowImageView;
	protected ImageView blueImageView;
	protected ImageView cyanImageView;			
	protected ImageView purpleImageView;
	protected ImageView whiteImageView;
	protected ImageView brownImageView;
	protected LinearLayout doodleFunction;		//画图工具布局
	protected LinearLayout doodleColor;			//画图颜色布局
	protected RelativeLayout mDoodleRelativeLayout;
	protected String doodleSavePath;			//涂鸦的保存路径
	protected int mWidth;						//视图宽度
	protected int mHeight;						//视图高度
	protected SharedPreferences mFirstLogins;
	protected int doodleRelativeLayoutHeight;
	protected AsyncTask<Void, Void, Boolean> pickImageResultTask;
	//-----doodle-----------------end
	
	protected void setDoodleViewLayout(){
		mDoodleRelativeLayout = (RelativeLayout) findViewById(R.id.rl_doodleview);
		mLinearLayoutDoodle = (LinearLayout) findViewById(R.id.linear_doodle);
		paintImageView = (ImageView) findViewById(R.id.imageview1);
		removeImageView = (ImageView) findViewById(R.id.imageview2);
		clearImageView = (ImageView) findViewById(R.id.imageview3);
		pictureImageView = (ImageView) findViewById(R.id.imageview4);
		cancelImageView = (ImageView) findViewById(R.id.imageview5);
		sendImageView = (ImageView) findViewById(R.id.imageview6);
		blackImageView = (ImageView) findViewById(R.id.imageview7);
		redImageView = (ImageView) findViewById(R.id.imageview8);
		yellowImageView = (ImageView) findViewById(R.id.imageview9);
		blueImageView = (ImageView) findViewById(R.id.imageview10);
		cyanImageView = (ImageView) findViewById(R.id.imageview11);
		purpleImageView = (ImageView) findViewById(R.id.imageview12);
		whiteImageView = (ImageView) findViewById(R.id.imageview13);
		brownImageView = (ImageView) findViewById(R.id.imageview14);
		doodleFunction = (LinearLayout) findViewById(R.id.ll_doodlefunction);
		doodleColor = (LinearLayout) findViewById(R.id.ll_doodlecolor);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		//the doodle board is as wide as the short edge and half the long edge high
		if (dm.heightPixels >= dm.widthPixels) {
			mWidth = dm.widthPixels;
			mHeight = dm.heightPixels / 2;
		}
		if (dm.heightPixels < dm.widthPixels) {
			mWidth = dm.heightPixels;
			mHeight = dm.widthPixels / 2;
		}
		// The board is created once so the drawing survives reopening the panel.
		if (mDoodleView == null) {
			mDoodleView = new DoodleView(this, mWidth, mHeight);
		}
		// A view can have only one parent, so this must run once per layout; a second call with
		// the same board would throw.
		mLinearLayoutDoodle.addView(mDoodleView);
	}
	
	protected void function_doodle(){
		if (UIUtil.isSdcardAbsent()) {
			mIsAudioRecorderOn = false;
			showToast(R.string.sdcard_failed_doodle);
		} else {
			mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
			mTextInputRL.setVisibility(View.GONE);
			// The panel height is the board plus the tool bar and colour bar.
			mDoodleRelativeLayout.getLayoutParams().height = mHeight + doodleFunction.getLayoutParams().height + doodleColor.getLayoutParams().height;
			//portrait
			mContext.setRequestedOrientation(1);
			mDoodleRelativeLayout.setVisibility(View.VISIBLE);
			doodle_details();
		}
	}
	
	@SuppressLint("ParserError")
	protected void doodle_details(){
		// The saved picture is restored only while doodleTag is set and a path is known. It is
		// drawn at the origin over a white canvas.
		if (mPrefs.getBoolean("doodleTag", false) && doodlePath != null) {
			mDoodleView.setBackBitmap(BitmapUtil.loadBitmapFromFilePath(doodlePath));
			mDoodleView.getmCanvas().drawColor(0xFFFFFFFF);
			mDoodleView.getmCanvas().drawBitmap(mDoodleView.getBackBitmap(), 0f, 0f, mDoodleView.getmPaint());
			mDoodleView.setFlag(true);
			mDoodleView.redrawOnBitmap();
			mDoodleView.invalidate();
			pictureSendFlag = true;
		}
		paintImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				Log.d(TAG, "view1");
				//cycle through the three brush widths
				if (flag == 0) {
					paintImageView.setImageResource(R.drawable.icon_brush_2);
					mDoodleView.setPaintWidth(10);
					flag = 1;
				} else if (flag == 1) {
					paintImageView.setImageResource(R.drawable.icon_brush_3);
					mDoodleView.setPaintWidth(15);
					flag = 2;
				} else if (flag == 2) {
					paintImageView.setImageResource(R.drawable.icon_brush_1);
					mDoodleView.setPaintWidth(5);
					flag = 0;
				}
			}
		});
		removeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				mDoodleView.undo();
			}
		});
		clearImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				mDoodleView.redo();
				// Clearing also drops the saved picture flag, so it is not restored on the next
				// open.
				mPrefs.edit().putBoolean("doodleTag", false).commit();
				pictureSendFlag = false;
			}
		});
		pictureImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				UIUtil.selectPictureFromAlbum(mContext);
				// The flag is set when the album opens, before any picture has come back.
				pictureSendFlag = true;
			}
		});
		cancelImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				mDoodleRelativeLayout.setVisibility(View.GONE);
				mTextInputRL.setVisibility(View.VISIBLE);
				mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.VISIBLE);
				mSendEditText.requestFocus();
				// When the SettingCommon4 preference is unset, it defaults to the system
				// auto-rotate setting.
				int accelerometerDefault = Settings.System.getInt(mContext.getContentResolver(), "accelerometer_rotation", 0);
				if (accelerometerDefault == 0) {
					mSettingCommon4 = mPrefs.getBoolean("SettingCommon4", false);
				}
				if (accelerometerDefault == 1) {
					mSettingCommon4 = mPrefs.getBoolean("SettingCommon4", true);
				}
				if (mSettingCommon4) {
					//follow the sensor again
					mContext.setRequestedOrientation(4);
				}
			}
		});
		blackImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				mDoodleView.setMyColor(-16777216);
				// All swatches are reset before the chosen one is highlighted; in the other order
				// the highlight would be overwritten.
				setColorPalette();
				blackImageView.setImageResource(R.drawable.color_1_hl);
			}
		});
		redImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				mDoodleView.setMyColor(-4509686);
				setColorPalette();
				redImageView.setImageResource(R.drawable.color_2_hl);
			}
		});
		yellowImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				mDoodleView.setMyColor(-1988811);
				setColorPalette();
				yellowImageView.setImageResource(R.drawable.color_3_hl);
			}
		});
		blueImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				mDoodleView.setMyColor(-12096395);
				setColorPalette();
				blueImageView.setImageResource(R.drawable.color_4_hl);
			}
		});
		cyanImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				mDoodleView.setMyColor(-8549049);
				setColorPalette();
				cyanImageView.setImageResource(R.drawable.color_5_hl);
			}
		});
		purpleImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				mDoodleView.setMyColor(-5205334);
				setColorPalette();
				purpleImageView.setImageResource(R.drawable.color_6_hl);
			}
		});
		whiteImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				mDoodleView.setMyColor(-1);
				setColorPalette();
				whiteImageView.setImageResource(R.drawable.color_7_hl);
			}
		});
		brownImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View source) {
				mDoodleView.setMyColor(-6062245);
				setColorPalette();
				brownImageView.setImageResource(R.drawable.color_8_hl);
			}
		});
	}
	
	//reset all colors to the unselected image
	protected void setColorPalette(){
		blackImageView.setImageResource(R.drawable.color_1);
		redImageView.setImageResource(R.drawable.color_2);
		yellowImageView.setImageResource(R.drawable.color_3);
		blueImageView.setImageResource(R.drawable.color_4);
		cyanImageView.setImageResource(R.drawable.color_5);
		purpleImageView.setImageResource(R.drawable.color_6);
		whiteImageView.setImageResource(R.drawable.color_7);
		brownImageView.setImageResource(R.drawable.color_8);
	}
	
	protected abstract void getDoodle(String path);

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    item1 = menu.add(0, 1, 1, R.string.item_microphone);
	    item2 = menu.add(0, 2, 2, R.string.item_change_background);
	    item3 = menu.add(0, 3, 3, R.string.item_delete_messages);
	    item4 = menu.add(0, 4, 4, R.string.item_exit);
	    item4.setIcon(R.drawable.menu_exit);
	    item3.setIcon(R.drawable.menu_clear);
	    item2.setIcon(R.drawable.menu_background);	
	    item1.setIcon(R.drawable.menu_microphone);
	    
	    // When SettingCommon1 is set, the first item reads loudspeaker instead of microphone.
	    if (mPrefs.getBoolean("SettingCommon1", false)){
			item1.setTitle(R.string.item_loudspeaker);
		}
	    
	    return super.onCreateOptionsMenu(menu); 
	}
	
	protected String mChatNumber;
	protected String mChatTitle;
	protected MediaRecorder mAudioRecorder;
	protected int MAX_AMPLITUDE = 32767;
	protected int MAX_DURATION = 60000;
	/**
	 * This is computed once at construction as 50000 ms, ten seconds before the cap. Changing
	 * MAX_DURATION later does not move it.
	 */
	protected int WILL_END_DURATION = MAX_DURATION - 10000;

	protected int mMicRemainSeconds;
	
	protected int[] mMicVolume = {R.drawable.mic_1,
			R.drawable.mic_2,
			R.drawable.mic_3,
			R.drawable.mic_4,
			R.drawable.mic_5};

	
	
	protected RelativeLayout mTextInputRL = null;
	protected RelativeLayout mAlphaRL = null;
	protected RelativeLayout mAllInputRL = null;
	protected int getRequestedOrientation;

	protected ListView mListView;
	
	protected TextView mTextViewEmoji;
	protected TextView mTextViewLxh;
	protected TextView mTextViewGif;
	protected LinearLayout mEmojiSelectLinerLayout;

	protected RelativeLayout mHorizontalScrollLayoutLinerLayout;
	protected DynamicHorizontalScrollLayout mGridViewScrollLayout;
	protected int mPageSize;
	protected int mPageCount;
	protected LinearLayout mLittlePointRelativeLayout;

	protected RelativeLayout mFunctionHorizontalScrollLayoutLinerLayout;
	protected DynamicHorizontalScrollLayout mFunctionGridViewScrollLayout;

	protected int mFunctionPageSize;
	protected int mFunctionPageCount;
	
	protected DynamicHorizontalScrollLayout mGifGridViewScrollLayout;
	
	protected int mGifPageSize;
	protected int mGifPageCount;
	
	protected DynamicHorizontalScrollLayout mLxhGridViewScrollLayout;
	
	protected int mLxhPageSize;
	protected int mLxhPageCount;

	
	
	protected int mAttachmentOffset = 0;
	protected long mAttachmentId = -1;
	protected long mAttachmentTimestamp = 0;
	
	
	protected AlertDialog mConfirmDialog;
	protected HashMap<String, Object> mSelectedItem;

	protected HashMap<Long, HashMap<String, Object>> mItemMap = new HashMap<Long, HashMap<String, Object>>();
	
	protected Timer recordTimer = new Timer();
	protected Timer endCounterTimer = new Timer();
	protected Timer endShowMsgPreviewTimer = new Timer();
	protected TimerTask mTimerTask;
	protected Timer mTimer;

	protected boolean mIsAudioRecorderOn;

	protected boolean mTextAndImageInputMode = true;

	protected ActionReceiver mChatsRefreshRec = null;

	//for proximity sensor
	protected SensorManager mSensorManager;
	protected Sensor mProximity;
	
	protected boolean mIsSensorListenerRegistered = false;

	//speaker control
	protected boolean mIsSpeakerOn = false;
	protected AudioManager am;

	protected static final long HIDE_DELAY = 3000;
	protected static final int VISIABLE_INTERVEL = 20;
	
	protected int initialBrightness = 255;
	
	protected String mSelectedImageFilePath = "";
	protected int mInsertTextBoxProtocol = 0;
	
	protected String mSelectedDoodleFilePath = "";
	
	protected int mSmsCountLimit = 20;
	
	protected Animation mFlyInAnimation = null;
	protected Animation mFlyOutAnimation = null;
	
	protected abstract void notifyDataChanged();

	protected abstract void refreshCursor(boolean force);
	
	protected abstract void scrollToBottom();


	protected void clearImageTextMode(boolean clear_text){
	  mSelectedImageFilePath = "";
	  mInsertTextBoxProtocol = 0;
	  mSelectedDoodleFilePath = "";
	  mSendEditText.setCompoundDrawables(null, null, null, null);
      if(clear_text)
          mSendEditText.setText("");
      else{
    // When the text is kept, the send button colour follows whether any text is left.
    mSendButton.setTextColor(mContext.getResources().getColor(
          		    mSendEditText.getText().length() > 0 ? R.color.send_btn_text_enable_color:R.color.send_btn_text_disable_color));
      }
	}

	protected String mForwardSms;
	protected String mForwardSubject;
	
	protected class VideoSaveThread extends Thread {
			String path = "";
			public VideoSaveThread(String optpath) {
				path = optpath;
			}

			public void run() {
				// An empty path does nothing. The copy runs off the UI thread and the toast is
				// posted back to it.
				if(!TextUtils.isEmpty(path)) {
					FileUtil.saveFileToSavePath(mContext, path);
					
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showToast(R.string.save_hint);
						}
						
					});
				}
				
			}
					
		}
	
	//the last cell of every page is the delete key
	public boolean isDelPosition(int postion){
		// The last cell of every page is the delete key. With mPageSize 21 this matches flat
		// positions 20, 41, 62, and so on. The check uses mPageSize for every panel, so the lxh
		// grid depends on mLxhPageSize being equal to it.
		return (postion % mPageSize ) == (mPageSize - 1);
	}

	protected void setPageControl(int current, int pageNum) {
		// The dots are rebuilt and the current page is marked by its id; a single page leaves them
		// unchanged.
		if(pageNum != 1){
			mLittlePointRelativeLayout.removeAllViews();
			for (int i = 0; i < pageNum; i++) {
				mLittlePointImageView = new ImageView(mContext);
				mLittlePointImageView.setBackgroundResource(R.drawable.bg_img_item);
				mLittlePointImageView.setId(i);
				if (mLittlePointImageView.getId() == current) {
					mLittlePointImageView.setBackgroundResource(R.drawable.bg_img_item_true);
				}
				mLittlePointRelativeLayout.addView(mLittlePointImageView);
			}
		}
	}

	protected ImageView mLittlePointImageView;

	public void showToast(int string_res) {
		mToast.setText(string_res);
		mToast.show();
	}
	
	public String getChatNumber() {
		return mChatNumber;
	}

	public void setChatNumber(String mChatNumber) {
		this.mChatNumber = mChatNumber;
	}
	
	public void setChatName(String mChatTitle) {
		this.mChatTitle = mChatTitle;
	}
	
	public String getChatName() {
		return mChatTitle;
	}
	
	
	protected class WeiyouURLSpan extends ClickableSpan{
		private String mUrl;
		
	    WeiyouURLSpan(String url) {
	        mUrl = url;
	    }

	    @Override
	    public void onClick(View widget) {
	    	Intent it = new Intent(mContext,WebPageView.class);
			it.putExtra("target_url",mUrl);
			startActivity(it);
	    }
	}
	
	protected class WeiyouMovementMethod implements MovementMethod
	{
		@Override
		public void initialize(TextView widget, Spannable text)
		{
		}
		
		private long mEventTime;
		private long mDownTime;
		private String mUrl;
		
		public WeiyouMovementMethod(String url)
		{
			mUrl = url;
		}
		
		@Override
		public boolean onTouchEvent(TextView widget, Spannable text, MotionEvent event) 
		{
			int action = event.getAction();
			long et = event.getEventTime();
			long dt = event.getDownTime();

		  	switch (action) 
		  	{
				case MotionEvent.ACTION_DOWN:
					mEventTime = et;
					mDownTime = dt;
					break;

		  		case MotionEvent.ACTION_UP:

		  			int tm =  ViewConfiguration.getLongPressTimeout();
		  			
		  			//a long press is consumed, a short tap opens the link
		  			if (mDownTime == dt && et - mEventTime > tm)
		  				return true;
		  			else
		  			{
		  				if (mDownTime == dt && et - mEventTime < tm)
		  				{
		  					try
		  					{
			  					if(mUrl!=null&&mUrl.startsWith("http://")){
			  						Intent it = new Intent(mContext,WebPageView.class);
			  						it.putExtra("target_url",mUrl);
			  						startActivity(it);
			  					}else if(mUrl!=null&&mUrl.startsWith("tel:")){
			  						Intent it = new Intent(Intent.ACTION_DIAL);
				  					it.setData(Uri.parse(mUrl));
				  					startActivity(it);
			  					}else if(mUrl!=null&&mUrl.startsWith("mailto:")){
			  						Intent it = new Intent(Intent.ACTION_SENDTO);
			  						it.setData(Uri.parse(mUrl));
			  						startActivity(it);
			  					}
		  					}  					
		  					catch (ActivityNotFoundException e)
		  					{
		  						MyLog.e(TAG, e.getMessage());
		  					}
		  				}
		  			}
		  			break;
		  	}
		  	
			// Returning false lets the TextView continue its own handling.
			return false;
		}
		
		@Override
		public boolean onTrackballEvent(TextView widget, Spannable text,
				MotionEvent event) {
			return false;
		}
		
		@Override
		public boolean onKeyDown(TextView widget, Spannable text,
				int keyCode, KeyEvent event) {
			return false;
		}
		
		@Override
		public boolean onKeyUp(TextView widget, Spannable text, int keyCode,
				KeyEvent event) {
			return false;
		}
		
		@Override
		public boolean onKeyOther(TextView view, Spannable text, KeyEvent event) {
			return false;
		}
		
		@Override
		public void onTakeFocus(TextView widget, Spannable text, int direction) {
			
		}
		
		@Override
		public boolean canSelectArbitrarily() {
			return false;
		}
		
		@Override
		public boolean onGenericMotionEvent(TextView widget, Spannable text,
				MotionEvent event) {
			return false;
		}
	}
	
	class ReloginAnimationTask extends TimerTask {
		@Override
		public void run() {	
			// The Timer thread cannot touch views, so each frame is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {	
					setReloginAnimation();
				}
			});
		}
	}
	
	private void setReloginAnimation() {
		
		// A tick that arrives after hideNotifyView finds no layout and does nothing.
		if (mNoticeLayout != null) {
			
			// The text cycles through four frames, one per timer tick: 0, 1, 2, 3, then back to 0.
			switch (mReloginFrameIndex) {
				case 0:
					mNoticeTextView.setText(R.string.sta_connecting);
					mReloginFrameIndex ++;
					break;
				case 1:
					mNoticeTextView.setText(R.string.sta_connecting1);
					mReloginFrameIndex ++;
					break;
				case 2:
					mNoticeTextView.setText(R.string.sta_connecting2);
					mReloginFrameIndex ++;
					break;
				case 3:
					mNoticeTextView.setText(R.string.sta_connecting3);
					mReloginFrameIndex = 0;
					break;
				default:
					break;
			}
			
		}
	
	}

	protected void showNotifyView(int res){
		MyLog.d(TAG, "show Notify view!");
		// The header gap makes room for the banner; hideNotifyView sets it back to 0.
		mHeaderGap.getLayoutParams().height = UIUtil.getPixel(40, mContext);

		if (mNoticeLayout != null)
		{
			// The old banner is removed first so at most one is attached.
			mOuterLayout.removeView(mNoticeLayout);
		}
		switch (res)
		{
			case R.string.sta_logining:
			case R.string.notice_offline:
			mNoticeLayout = (RelativeLayout) mInflater.inflate(R.layout.head_notification, null);
			mNoticeTextView = (TextView) mNoticeLayout.findViewById(R.id.tv_noti);
			mNoticeLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					{
						if (mNoticeTextView != null)
						{
							if (!TextUtils.isEmpty(XmsConn.getWeiboId(mContext)))
							{
								Intent intent =  new Intent("weiyouUserLogInAndOut");
								intent.putExtra("ActionType", 118);
								mContext.sendBroadcast(intent);
								// Only one animation timer runs at a time. Frame 0 is shown
								// immediately, so the index starts at 1, and the timer ticks every
								// second after one second.
								if (mReloginFrameTimer == null)
								{
									mReloginFrameTimer = new Timer();
									mNoticeTextView.setText(R.string.sta_connecting);
									mReloginFrameIndex = 1;
									mReloginFrameTimer.schedule(new ReloginAnimationTask(), 1000,  1000);
								}
								// The listener is removed so repeated taps do not send the relogin
								// broadcast again.
								mNoticeLayout.setOnClickListener(null);
							}
							else
							{
								// With no weibo id stored, ActionType 0 is broadcast instead of
								// starting a relogin.
								Intent intent =  new Intent("weiyouUserLogInAndOut");
								intent.putExtra("ActionType", 0);
								mContext.sendBroadcast(intent);
							}
						}
					}
				}
			});			
			mOuterLayout.addView(mNoticeLayout);
			if (WeiyouService.isRelogging())
			{
				if (mReloginFrameTimer == null)
				{
					mReloginFrameTimer = new Timer();
					mNoticeTextView.setText(R.string.sta_connecting);
					mReloginFrameIndex = 1;
					mReloginFrameTimer.schedule(new ReloginAnimationTask(), 1000,  1000);
				}
			}
			else
			{
				mNoticeTextView.setText(R.string.notice_offline);	
				if (mReloginFrameTimer != null)
				{
					if (mReloginFrameTimer != null)
					{
						mReloginFrameTimer.cancel();
						mReloginFrameTimer = null;
					}
				}
			}
			break;

		}

	}
	
	protected void hideNotifyView()
	{
		if (mNoticeLayout != null)
		{
			if (mReloginFrameTimer != null)
			{
				mReloginFrameTimer.cancel();
				mReloginFrameTimer = null;
			}
			MyLog.d(TAG, "Hide notify view!");
			mHeaderGap.getLayoutParams().height = 0;
			mOuterLayout.removeView(mNoticeLayout);
			mNoticeLayout = null;
			mNoticeTextView = null;
		}
	}
	
	public void loginFail()
	{
		showNotifyView(R.string.sta_logining);
	}
	
	public void showForceExitView(Intent intent){
		int cmd = intent.getIntExtra("CmdNum", 4109);
		
		// Only one force-exit dialog is shown at a time. A missing CmdNum counts as 4109, and any
		// other value shows the chat-invalid dialog.
		if(forceExitDialog == null || !forceExitDialog.isShowing()){
			showDialog(cmd == 4109 ? FORCE_EXIT_DIALOG : CHAT_INVALID_DIALOG);
		}
		
	}
	
	public void clearThreadResult(Intent intent){
		// A missing StatusCode counts as -2, which is a failure; the dialog is removed in both
		// cases.
		int statusCode = intent.getIntExtra("StatusCode", -2);
		if(statusCode == 0){
			removeDialog(CLEAR_THREAD_DIALOG);
			showToast(R.string.clearthreadsuccess);
			refreshCursor(true);
		}else{
			removeDialog(CLEAR_THREAD_DIALOG);
			showToast(R.string.clearthreadfalse);
		}
	}

	public void clearThreadResult(){
		removeDialog(CLEAR_THREAD_DIALOG);
		showToast(R.string.relationoffline);
	}
	
	/**
	 * The raw coordinates are screen-based while the view bounds are relative to its parent, so
	 * this holds only when the parent starts at the screen's top-left corner.
	 */
	protected boolean isInTheSqure(View v,MotionEvent event){
		final float curX = event.getRawX();
		final float curY = event.getRawY();
		return curX >= v.getLeft() && curX <= v.getRight() && curY >= v.getTop() && curY <= v.getBottom(); 
	}
	
	public void hideAudioMicImageView() {
		// The mic image is left alone while recording.
		if (mMicVolumnImageView != null && !mIsAudioRecorderOn) {
			mMicVolumnImageView.setImageResource(R.drawable.mic_1);
			mMicVolumnImageView.setVisibility(View.INVISIBLE);
			mMicRemainSecondsTextView.setVisibility(View.INVISIBLE);
		}
	}
	
	protected long mPlayingAudioId = -1;
	
	protected Timer micEndTimer = new Timer();
	
	protected void setPlayingView(Long rid,boolean isplaying){
		HashMap<String, Object> map = mItemMap.get(rid);
		// Items that are not loaded are skipped.
		if(map != null){
			map.put("IsPlaying", isplaying);
			notifyDataChanged();
		}
	}
	
	protected View getItemView(Long lid){
		HashMap<String,Object> misoutofscreen = mItemMap.get(lid);
		if (misoutofscreen == null){
			MyLog.w(TAG,"Cannot find related item!");
			return null;
		}
		View lastitemview = (View)misoutofscreen.get("View");
		if (lastitemview == null){
			MyLog.w(TAG,"Cannot find responding view");
			return null;
		}
		//the view may have been recycled for another row
		boolean isvisible = (lid.equals(Long.parseLong(lastitemview.getContentDescription().toString())));
		if (!isvisible){
			MyLog.w(TAG, "View is invisible");
			return null;
		}
		return lastitemview;
	}
	
	public void changeOnLine(Intent intent){
		boolean isOnLine = intent.getBooleanExtra("IsOnLine", false);
		boolean inActiveExitProgress = UIUtil.getActiveExitPreference(mContext);
		// The banner changes only when the online state flips, and it stays hidden during an
		// active exit.
		if (isOnLine != mOnLine){
			mOnLine = isOnLine;
			if (!mOnLine && !inActiveExitProgress){
				showNotifyView(R.string.sta_logining);
			}else{
				hideNotifyView();
			}
		}
		// Going offline while the resetting dialog is up ends this screen.
		if (mResetingDialog != null && !mOnLine && mResetingDialog.isShowing()){
			removeDialog(ING_LOGOUT_DIALOG);
			mContext.finish();
		}
	}
	
	public void refreshImageProgress(Intent intent){
		MyLog.d(TAG, "in refreshImageProgress");
		String number = intent.getStringExtra("SmsAddress");
		// SmsAddress must be present in the intent, or this comparison throws.
		if (!number.equals(getChatNumber())){
			MyLog.w(TAG, "Not fit sms address for refresh Image Progress " + number);
			return;
		}
		long progress = intent.getIntExtra("SmsProgress", -1);
		long size = intent.getIntExtra("ContentSize", 0);
		long lid = intent.getLongExtra("SmsId", -1);
		int protocol = intent.getIntExtra("SmsProtocol", 1);
		int duration = intent.getIntExtra("duration", 0);
		int source = intent.getIntExtra("SmsSource", 0);
		View view = getItemView(lid);
		HashMap<String, Object> item = mItemMap.get(lid);
		MyLog.d(TAG, "contentsize " + size + " progress " + progress);
		// getItemView returns non-null only when mItemMap has the item, so below this point item
		// is never null.
		if (view == null){
			MyLog.w(TAG, "lid " + lid + " related view is invisable");
			if (item != null){
				item.put("SmsProgress", progress);
				item.put("ContentSize", size);
				item.put("duration", duration);
				// Type 4 marks a transfer still in progress (set below). A finished transfer with
				// a known size becomes type 2 even while its row is off screen.
				if (progress == size && size != 0){
					// The map must hold SmsType as an Integer, or this unboxing fails.
					int oldtype = (Integer) item.get("SmsType");
					if (oldtype == 4){
						item.put("SmsType", 2);
					}
				}
			}else{
				// The message is not loaded yet, so reloading the cursor picks it up.
				refreshCursor(false);
			}
			return;
		}
		item.put("SmsProgress", progress);
		item.put("ContentSize", size);
		item.put("duration", duration);
		MessageItemHolder holder = (MessageItemHolder) view.getTag();
		holder.statusImageView.setVisibility(View.GONE);
		holder.statusSendingPB.setVisibility(View.GONE);
		if (progress >= size && size != 0){
			if (protocol == 2){
				holder.picll.clearAnimation();
				holder.downloadingProgressBar.setVisibility(View.GONE);
				holder.tv_duration.setVisibility(View.VISIBLE);
				holder.tv_duration.setText(duration + "\"");
				holder.iv_audio.setVisibility(View.VISIBLE);
				// MAX_DURATION is in milliseconds; dividing by 1000 turns 60000 into 60, the same
				// unit as the duration shown with the seconds mark.
				holder.piciv.getLayoutParams().width = calculateAudioBoxLength(duration, MAX_DURATION / 1000);
				if (!TextUtils.isEmpty(intent.getStringExtra("PATH"))){
					item.put("SmsBody", intent.getStringExtra("PATH"));
					item.put("SmsType", 2);
				}
				refreshCursor(true);
			}else{
				holder.pb_tip.setVisibility(View.GONE);
				holder.iv_tip.setVisibility(View.GONE);
				int oldtype = (Integer) item.get("SmsType");
				if (oldtype == 4){
					item.put("SmsType", 2);
					item.put("SmsSource", source);
					holder.statusImageView.setVisibility(View.GONE);
				}
			}
		}else{
			if (protocol == 2){
				holder.pb_tip.setVisibility(View.GONE);
				holder.iv_tip.setVisibility(View.GONE);
			}else if (protocol != 1 && protocol != 3){
				holder.statusSendingPB.setVisibility(View.VISIBLE);
			}else{
				holder.pb_tip.setVisibility(View.VISIBLE);
				// The size is 0 while unknown, so the bar shows 0 instead of dividing by zero. For
				// example, 30 of 120 gives 25.
				holder.pb_tip.setProgress(size > 0 ? (int) (100 * progress / size) : 0);
				holder.iv_tip.setVisibility(View.VISIBLE);
			}
			item.put("SmsType", 4);
			holder.statusImageView.setVisibility(View.GONE);
			if (protocol != 2 && protocol != 1 && protocol != 4 && protocol != 3){
				holder.statusSendingPB.setVisibility(View.VISIBLE);
			}
		}
	}
	
	//audio bubble width grows logarithmically with the duration
	protected int calculateAudioBoxLength(int duration, int max_duration){
		// The width grows with log10 of the duration. A duration of 0 is treated as 1 and gives
		// the 30 dp minimum, and max_duration gives 60% of the display width. For example, 6 of 60
		// seconds is about 0.44 of the span: on a 480 px screen where 30 dp is 45 px, that is 45 +
		// 0.44 * (288 - 45), about 152 px.
		int len = (int) (Math.log10(duration == 0 ? 1 : duration) / Math.log10(max_duration)
				* (mDisplayWidth * 0.6 - UIUtil.getPixel(30, mContext)) + UIUtil.getPixel(30, mContext));
		return len;
	}
	

	public void updateDownloadingPictureStatus(Intent intent){
		String smsaddress = intent.getStringExtra("SmsAddress");
		if (!getChatNumber().equals(smsaddress)){
			return;
		}
		
		long rid = intent.getLongExtra("SmsId", -1);
		String path = intent.getStringExtra("SmsBody");
		long progress = intent.getLongExtra("SmsProgress", 0);
		boolean finish = intent.getBooleanExtra("IsFinish", false);
		Long contentsize = intent.getLongExtra("ContentSize", 0);    
		HashMap<String,Object> misOutOfScreen = mItemMap.get(rid);
		if (misOutOfScreen == null){
			MyLog.w(TAG, "this item is not visiable  " + rid);
			
			if (getChatNumber().equals(smsaddress))
				refreshCursor(false);
			return;
		}else{
			misOutOfScreen.put("SmsProgress", progress);
			// The map must hold SmsProtocol as an Integer.
			int protocol = (Integer)misOutOfScreen.get("SmsProtocol");
			if((protocol == 2) && contentsize > 0)
			{
				misOutOfScreen.put("ContentSize", contentsize);
			}
			// A size of 0 in the intent falls back to the stored size, which was put as a long
			// above and so boxes to Long for this cast.
			if (contentsize == 0)
			{
				contentsize = (Long)misOutOfScreen.get("ContentSize");
			}
			MyLog.d(TAG, "rid " + rid + " progress " + progress + " size " + contentsize + " finish " + finish);
			// When no size is known anywhere (0), any non-negative progress counts as complete.
			if (progress >= contentsize || finish){
				if (protocol == 2){
					int duration = UIUtil.getFileDuration(2, path);				
					misOutOfScreen.put("duration", duration);
					MyLog.d(TAG, "Audio receive is finished! duration " + duration + " body " + path);
				}
				if(path != null){
					misOutOfScreen.put("SmsBody", path);
				}else{
					 showToast(R.string.download_fails);
				}
				misOutOfScreen.put("isdowloading", false);
			}
			
			// The map entry is updated above even when its row is not on screen, so the row shows
			// the right state once it is rebound.
			View item_view = getItemView(rid);
			if (item_view !=null){
				MessageItemHolder holder = (MessageItemHolder)item_view.getTag();
				if (protocol==1||protocol==4||protocol==3){

					if (progress >= contentsize || finish){
						holder.rl_download.setVisibility(View.GONE);
						 if(protocol == 3){
							 holder.ivVideo.setImageResource(R.drawable.icon_msg_video1);
					      }
					}else{
						holder.rl_download.setVisibility(View.VISIBLE);	
						// This is reached only while progress < contentsize, so contentsize is
						// positive whenever progress is non-negative.
						holder.downloadingBottomProgressBar.setProgress((int)(100*progress/contentsize));
						if(protocol == 3){
							 holder.ivVideo.setImageResource(R.drawable.icon_msg_video2);
					     }
					}
				}else{
					 notifyDataChanged();
				}
			}
		}	
	}
	
	//change speaker mode
	protected void unregisterSensorListener(){
		// The flag keeps the listener from being registered twice or unregistered when it is not
		// registered.
		if(mIsSensorListenerRegistered){
			mIsSensorListenerRegistered = false;
			mSensorManager.unregisterListener(this);
		}
	}
	
	protected void regiseterSensorListener(){
		if(!mIsSensorListenerRegistered){
			mIsSensorListenerRegistered = true;
			mSensorManager.registerListener(this, mProximity,SensorManager.SENSOR_DELAY_UI);
		}
	}
	
	protected void changeSpeakerMode(){
		MyLog.d(TAG, "Change Speaker Mode to " + !mIsSpeakerOn);
		mIsSpeakerOn = !mIsSpeakerOn;
		showToast(mIsSpeakerOn ? R.string.speaker_on : R.string.speaker_off);
		runSpeakerMode();
	}
	
	protected void runSpeakerMode(){
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		// The volume is full with the speaker on and half otherwise, using integer division (for
		// example, 15 gives 7). Flag 0 shows no volume UI.
		am.setStreamVolume(AudioManager.STREAM_MUSIC,mIsSpeakerOn ? max:max/2, 0);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The sensor matters only during playback; once playback stops, the listener unregisters
		// itself.
		if(mMediaPlayer!=null&&mMediaPlayer.isPlaying()){
			float value = event.values[0];
			boolean tobechanged = UIUtil.decideSpeakerClose(value,mProximity.getMaximumRange());
			MyLog.d(TAG,"distance "+value+" "+mProximity.getMaximumRange() + " " + mIsSpeakerOn + " " + tobechanged);
			// The mode is toggled when the current speaker state equals the decision, and the
			// screen brightness follows: dimmed with the speaker off, restored with it on.
			if(mIsSpeakerOn == tobechanged){
				changeSpeakerMode();
				if(!mIsSpeakerOn)
					UIUtil.setBrightness(mContext, false,initialBrightness);
				else
					UIUtil.setBrightness(mContext, true,initialBrightness);
			}
		}else{
			unregisterSensorListener();
		}
		
	}	
	
	protected long unreadTagLid = 0;
	protected int unreadCountTag = 0;
	
	protected boolean isAfterJumped = false;
	protected long mTargetId = 0;
	protected boolean mIsSearchStatus = false;
	
	protected int mJumpLoadMorePosition = -1;
	
	protected class JumpListviewSelection implements Runnable {
		private int jumpPosition;
		
		public JumpListviewSelection(int jumpPosition) {
			this.jumpPosition = jumpPosition;
		}
		@Override
		public void run() {
			mListView.setSelection(jumpPosition);
			// The loading flag is cleared only after the jump, so a load started by the jump is
			// not repeated.
			isLoadingMore = false;
		}
		
	}
	
	public void highLight2SecondsForTargetItem(final View currentview,final View othersideview,final int type){
		// Type 1 uses the left bubble and any other type the right. Both are restored after two
		// seconds and the target is cleared.
		currentview.setBackgroundResource(type == 1?R.drawable.bubble_hightlight_left:R.drawable.bubble_hightlight_right);
		othersideview.setBackgroundResource(type == 1?R.drawable.bubble_hightlight_left:R.drawable.bubble_hightlight_right);
		mListView.postDelayed(new Runnable(){
			@Override
			public void run() {
				MyLog.d(TAG,"hightLight2SecondsForTargerItem--ChangeBackground,type"+type);
				currentview.setBackgroundResource(type == 1?R.drawable.custom_left_bubble:R.drawable.custom_right_bubble);
				othersideview.setBackgroundResource(type == 1?R.drawable.custom_left_bubble:R.drawable.custom_right_bubble);
				mTargetId = 0;
			}
		}, 2000);
	}
	
	protected boolean isLoadingMore = false;
	protected int mScrollStateNow = -1;
	
	protected boolean mBusy = false;
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				// mBusy is true while the list is dragged or flung and false only when idle.
				mBusy = false;
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				mBusy = true;
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mBusy = true;
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	protected class GifAdapter extends BaseAdapter {
		private Context mContext;
		private int curPage = 0;
		
		public GifAdapter(Context c, int page) {
			mContext = c;
			curPage = page;
		}

		public int getCount() {
			return mGifPageSize;
		}

		public Object getItem(int position) {
			int lstPosition = curPage * mGifPageSize + position - curPage;
			return lstPosition < StringUtil.GIF_FRONT_DRAW.length //
					? Integer.valueOf(StringUtil.GIF_FRONT_DRAW[lstPosition])//
					: null;
		}

		public long getItemId(int position) {
			return position;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gif, null);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.image_gif);
			// Gif pages have no delete cell, so no page correction is subtracted here.
			int listPosition = position + curPage * mGifPageSize ;
			if (listPosition < StringUtil.GIF_FRONT_DRAW.length) {
				iv.setImageResource(StringUtil.GIF_FRONT_DRAW[listPosition]);
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setImageResource(StringUtil.GIF_FRONT_DRAW[0]);
				iv.setVisibility(View.GONE);
			}
			return convertView;
		}

	}
	
	protected class LxhAdapter extends BaseAdapter {
		private Context mContext;
		private int curPage = 0;

		public LxhAdapter(Context c, int page) {
			mContext = c;
			curPage = page;
		}

		public int getCount() {
			return mLxhPageSize;
		}

		public Object getItem(int position) {
			int lstPosition = curPage * mLxhPageSize + position - curPage;
			return lstPosition < StringUtil.FACE_LXH_DRAW.length ? Integer.valueOf(StringUtil.FACE_LXH_DRAW[lstPosition]) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_emotion, null);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.image_emotion);
			// This uses the same page offset as ImageAdapter: curPage cells are removed for the
			// delete keys on earlier pages.
			int listPosition = curPage * mLxhPageSize + position - curPage;
			if (isDelPosition(position)) {
				iv.setImageResource(R.drawable.tuzi);
				iv.setVisibility(View.VISIBLE);
			} else if (listPosition < StringUtil.FACE_LXH_DRAW.length) {
				iv.setImageResource(StringUtil.FACE_LXH_DRAW[listPosition]);
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setImageResource(R.drawable.tuzi);
				iv.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

	}
	
	protected class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private int curPage = 0;

		public ImageAdapter(Context c, int page) {
			mContext = c;
			curPage = page;
		}

		public int getCount() {
			return mPageSize;
		}

		public Object getItem(int position) {
			int lstPosition = curPage * mPageSize + position - curPage;
			return lstPosition < StringUtil.EMOTICON_DRAW.length ? Integer.valueOf(StringUtil.EMOTICON_DRAW[lstPosition]) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_emotion, null);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.image_emotion);
			// One delete cell per earlier page is skipped. Page 2, position 0 gives 2 * 21 + 0 - 2
			// = 40, the 41st emoticon.
			int listPosition = curPage * mPageSize + position - curPage;
			// position is always within one page, so this is true only for the last cell (20 with
			// 21 per page).
			if (isDelPosition(position)) {
				iv.setImageResource(R.drawable.tuzi);
				iv.setVisibility(View.VISIBLE);
			} else if (listPosition < StringUtil.EMOTICON_DRAW.length) {
				iv.setImageResource(StringUtil.EMOTICON_DRAW[listPosition]);
				iv.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the empty cell's space, so the delete key stays
				// in the last column.
				iv.setImageResource(R.drawable.tuzi);
				iv.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

	}
	
	protected class FunctionAdapter extends BaseAdapter {
		private Context mContext;
		private int curPage = 0;

		public FunctionAdapter(Context c, int page) {
			mContext = c;
			curPage = page;
		}

		public int getCount() {
			return mFunctionPageSize;
		}

		public Object getItem(int position) {
			int lstPosition = curPage * mFunctionPageSize + position - curPage;
			return lstPosition < StringUtil.FUNCTION_DRAW.length ? Integer.valueOf(StringUtil.FUNCTION_DRAW[lstPosition]) : null;
			
		}

		public long getItemId(int position) {
			return position;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_function, null);
			}
			ImageView iv = (ImageView) convertView.findViewById(R.id.image_function);
			int listPosition = curPage * mFunctionPageSize + position - curPage;
			if (listPosition < StringUtil.FUNCTION_DRAW.length) {
				iv.setImageResource(StringUtil.FUNCTION_DRAW[listPosition]);
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setImageResource(StringUtil.FUNCTION_DRAW[0]);
				iv.setVisibility(View.GONE);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.text_function);
			if (listPosition < StringUtil.FUNCTION_TEXT.length) {
				tv.setText(StringUtil.FUNCTION_TEXT[listPosition]);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setText(StringUtil.FUNCTION_TEXT[0]);
				tv.setVisibility(View.GONE);
			}
			return convertView;
		}

	}
	
	protected int originGifSize  = 160;
	protected boolean isInChatBox = true;
	protected long mEarliestDate =0;
}
