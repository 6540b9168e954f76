package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.component.BackgroundView;
import com.weibo.messenger.view.gif.GifView;
import java.util.Calendar;
import java.util.HashSet;

@SuppressLint("ParserError")
public class MultiChatsPoiTopicBox extends ChatsBoxView implements SensorEventListener {

	private final static String TAG = "MultiChatsPoiTopicBox";

	private static final int NEED_HIGHLIGHT_ITEM = 0;
	private static final int COMMON_ITEM = 1;
	private static final int PICK_IMAGE_RESULT_TASK_DIALOG = 20;

	private MultiChatsPoiTopicBox mContext;

	private HashSet<String> mMemberSet = new HashSet<String>();

	private TextView mMemberCountTextView;

	private Bitmap mAvatarBitmapSelf=null;
	private MessageListAdapter mAdapter;
	private boolean mHasMore;
	private int mFixPictureListViewPosition;
	private RelativeLayout mHeaderRL;
	
	private GestureDetector mGestureDetector;
	
	private BackgroundView BV = null;
	private String TAGTest ="MultiChatsSmooth";
	private int mUnreadCount = 0;
	public Cursor mCursor = null;

	GetCountTask mGetCountTask = new GetCountTask();	

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key code 227 is consumed here and never reaches the superclass. The check reads the
		// event's own code, not the keyCode parameter.
		if(event.getKeyCode()==227){
			return true;
		}else{
			return super.onKeyUp(keyCode, event);
		}
		
	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		MyLog.d(TAG, "MultiChatsBoxPoiTopic - onCreate()!");

		mContext = this;
		
		// The value 6 must stay in step with the category passed to UIUtil.getBackground and the
		// ThreadCategory sent when clearing records.
		mCategory = 6;
	 	
		// register broadcasts
		registerReceivers();
		
		setChatNumber(getIntent().getStringExtra("phoneno"));
		setChatName(getIntent().getStringExtra("name"));
		
		
		mTargetId = getIntent().getIntExtra("targetId",
				0);
		
		// Without the table collection nothing can be loaded. The activity closes before any
		// layout is set or the thread is opened.
		if(WeiyouService.mTabCollection==null){
			finish();
			return;
		}		

		mUnreadCount = WeiyouService.mTabCollection.poiTopicMultiChatsTable.getUnreadCount(mChatNumber);
		mIsSearchStatus = getIntent().getBooleanExtra(
				"isSearchStatus", false);
		
		MyLog.d(TAG, "searchstatus----mTargetId "+mTargetId+",mIsSearchStatus "+mIsSearchStatus);
		
		setContentView(R.layout.list_multichats);
		sendBroadcast(new Intent("weiyouActionUnusedchatFinishPoitopicMulti"));   //如果之前未关闭单条别的小组聊天界面
		
		openThread();
		
		mDisplayWidth = getWindowManager().getDefaultDisplay().getWidth();
		mDisplayHeight = getWindowManager().getDefaultDisplay().getHeight();	

		mDiceHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				Bundle b = msg.getData();
				Long lid = b.getLong("UserWeiboId2");
				String body = b.getString("body");
				int type = b.getInt("type");
				View view = getItemView(lid);
				if (null != view) {
					// A type of 1 draws into the left bubble and any other type into the right.
					// The animated gif is swapped for the static dice face taken from the body.
					ViewGroup smsRL = (ViewGroup) view
							.findViewById(type == 1 ? R.id.rl_left
									: R.id.rl_right);					
					MyLog.d(TAG, "type:"+type);
					GifView gifView=(GifView)smsRL.findViewById(R.id.gv_piccontent);
					ImageView iv_dice=(ImageView)smsRL.findViewById(R.id.iv_dice);
					
					gifView.setVisibility(View.GONE);
					iv_dice.setVisibility(View.VISIBLE);
					iv_dice.setBackgroundResource(StringUtil.translateToDice(body,mContext));
					MyLog.d(TAG, " LayoutParams.WRAP_CONTENT2:"+ViewGroup.LayoutParams.WRAP_CONTENT);
				} else {
					// The item view may be absent, for example when it has scrolled out of the
					// list. The dice result is then not drawn.
					MyLog.d(TAG,
							"can not find gif dice view");
				}
			}
		};
	}
	
	private int unreadChatLoadStrategy(int count){
		// Asks for the unread count plus 2, capped at 502. For example, 10 unread gives 12 and 800
		// unread gives 502.
		int num =count + 2;
		if(count > 500){
			num = 500 + 2; 
		}
		return num;
	}

	private void openUserinfoMenu(final String weiboid){


		Cursor cur = WeiyouService.mTabCollection.getUserinfo(weiboid);
		// An empty cursor leaves the popup menu hidden.
		if(cur.moveToFirst()){
			mAlphaRL.setVisibility(View.VISIBLE);
			mPopMenu.setVisibility(View.VISIBLE);
			String name = cur.getString(cur.getColumnIndex("nick"));
			final String remark = cur.getString(cur.getColumnIndex("remark"));
			String birthday = cur.getString(cur.getColumnIndex("birthday"));
			String tvName;
			String avatarFile = cur.getString(cur.getColumnIndex("avatarlocalfile"));
			final int gender = cur.getInt(cur.getColumnIndex("gender"));
			// Gender 1 shows the girl icon, and any other value shows the boy icon.
			if(gender==1){
				menuGender.setBackgroundResource(R.drawable.profile_girl);
			}else{
				menuGender.setBackgroundResource(R.drawable.profile_boy);
			}

			// A non-blank remark is shown in place of the nickname.
			if(StringUtil.isBlank(remark)){
				tvName = name;
			}else{
				tvName = remark;
			}
			menuName.setText(tvName);
			menuAvatar.setImageBitmap(BitmapUtil.getAvatarBitmap(avatarFile, mContext, gender));
			menuAge.setText(cur.getString(cur.getColumnIndex("age")));
			menuConstellation.setText(cur.getString(cur.getColumnIndexOrThrow("constellation")));

			if(!TextUtils.isEmpty(birthday)&&birthday.length()==8){
				// The birthday is read as yyyyMMdd, and only when it is exactly 8 characters. For
				// example, "19900515" gives year 1990, month 5 and day 15.
				year = Integer.valueOf(birthday.substring(0,4));
				month = Integer.valueOf(birthday.substring(4,6));
				day = Integer.valueOf(birthday.substring(6,8));
			}

			
			if(StringUtil.isBlank(birthday)){
				menuAge.setText("");
				menuConstellation.setText("");
			}
			else if (2020 - year < 120 && 2020 - year > 0){
				Calendar car = Calendar.getInstance();
			      int currentYear=car.get(Calendar.YEAR);
			      int currentMonth=car.get(Calendar.MONTH)+1; //Calendar对象默认一月为0,一年中第一个月              
			      int currentDay=car.get(Calendar.DAY_OF_MONTH);
			      if(currentYear < 2020 && currentYear > 2010){
			    	  // The exact age is used only when the device year is 2011 to 2019. It is one
			    	  // less if this year's birthday is still ahead. For example, born 1990-05-15
			    	  // with today 2015-03-01 gives 24.
			    	  if(currentMonth<month||(currentMonth==month&&currentDay<day))
			    		  menuAge.setText(Integer.toString((currentYear-year-1))+ "岁 "); 
			    	  else menuAge.setText(Integer.toString((currentYear-year))+ "岁 "); 
			      }else{
			    	  // outside the expected range the age is computed against a fixed year
			    	  menuAge.setText(Integer.toString((2013-year))+ "岁 ");
			      }
			      menuConstellation.setText(StringUtil.getConstellation(month,day));
			}
			// The @ mention always uses the nickname, even when a remark is shown. It is followed
			// by two spaces.
			final String editinput = "@"+name+"  ";
			menuAtta.setText("@TA");
			menuAtta.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
					mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
					changeToTextInputMode(); 
					String filter = mSendEditText.getText().toString();
					mSendEditText.setText(filter + editinput);
					// Moves the caret to the end so typing continues after the mention.
					mSendEditText.setSelection(mSendEditText.getText().toString().length());
					mAlphaRL.setVisibility(View.GONE);
				}
			});

			menuUserinfo.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					openUserInfoView(weiboid);
				}
			});

			menuClose.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					mPopMenu.setVisibility(View.GONE);
					mAlphaRL.setVisibility(View.GONE);
				}
			});
		}
	}
	public void refreshSubject()
	{
		if (!UIUtil.serviceStopped(mContext)) {
			
			String subject= WeiyouService.mTabCollection.getPoiTopicMultiChatSubjectInDB(getChatNumber());
			// A blank subject leaves the header and chat name unchanged.
			if(StringUtil.isNotBlank(subject)){
				mHeaderTextView.setText(subject);				
				setChatName(subject);
			}			
		}
	}	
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
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		MyLog.d(TAG, "onConfigrationChanged");
		super.onConfigurationChanged(newConfig);
		// The grid is rebuilt only when the orientation really changed. The display size is
		// re-read either way, since rotation swaps width and height.
		if (mLastOrientation != this.getResources()
				.getConfiguration().orientation) {
			setGridViewInScrollLayout();
		}
		mDisplayWidth = getWindowManager().getDefaultDisplay().getWidth();
		mDisplayHeight = getWindowManager().getDefaultDisplay().getHeight();
		
		UIUtil.getBackground(mContext, getChatNumber(), mPrefs, 6);
		
	}

	@Override
	public boolean onSearchRequested() {
		// The search key does nothing on this screen.
		return false;
	}

	// ---------- Dialog Manager ----------//
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog_return = null;

		switch (id) {
		
			case PICK_IMAGE_RESULT_TASK_DIALOG:{
				ProgressDialog clearThreadDialog = new ProgressDialog(mContext){

					@Override
					public boolean onSearchRequested() {
						return false;
					}

					@Override
					public void onBackPressed() {
						MyLog.d(TAG, "Pick Image Dialog onBackPressed");
						// The picking task is checked before the dialog closes on back.
						BitmapUtil.checkTask(pickImageResultTask);
						super.onBackPressed();
					}
					
				};
				clearThreadDialog.setMessage(getString(R.string.running_face_detection));
				clearThreadDialog.setIndeterminate(true);
				dialog_return = clearThreadDialog;
			}
			break;
			case 1:
				builder = new AlertDialog.Builder(mContext);
				builder.setItems(new CharSequence[] {
						mContext.getText(R.string.select_pic),
						mContext.getText(R.string.select_video) },
						new DialogInterface.OnClickListener() {

							public void onClick(final DialogInterface arg0, final int which) {
								switch (which) {
								case 0: // select_pic
									function_selectPic();
									break;
								case 1:// select_video
									function_selectVideo();
									break;
								default:
									break;
								}
							}
						}).setTitle(R.string.action_send_image);
				dialog_return = builder.create();
				break;
			case 2:
				builder = new AlertDialog.Builder(mContext);
				builder
						.setTitle(R.string.delete_image)
						.setIcon(R.drawable.alertdialog_icon)
						.setMessage(R.string.confirm_delete_image)
						.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface arg0,
											final int arg1) {
										clearImageAndChange2TextMode(false);
									}

								})
						.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int which) {
									}
								});
				dialog_return = builder.create();
				break;
			case 3:
				progressDialog = new ProgressDialog(mContext);
				progressDialog.setMessage(mContext
						.getString(R.string.status_loading));
				dialog_return = progressDialog;
				break;
			case 4:
				builder = new AlertDialog.Builder(this);
				builder
						.setTitle(R.string.title_exit_vliao)
						.setIcon(R.drawable.alertdialog_icon)
						.setMessage(R.string.content_exit)
						.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {

									// Closes the list cursor and hides the keyboard before
									// announcing logout. It then shows the logging-out progress
									// dialog (id 6).
									public void onClick(
											final DialogInterface arg0,
											final int arg1) {
										closeCursor();
										mInputmm.hideSoftInputFromWindow(
												mSendEditText.getWindowToken(),
												0);

										Intent intent = new Intent(
												"weiyouUserLogInAndOut");
										intent
												.putExtra(
														"ActionType",
														50);
										mContext.sendBroadcast(intent);
										mContext
												.sendBroadcast(new Intent(
														"weiyouActionActiveExit"));
										showDialog(6);
									}
								}).setNegativeButton(R.string.button_cancel,
								null);
				dialog_return = builder.create();
				break;
			case 5:
				builder = new AlertDialog.Builder(this);
				builder
						.setTitle(R.string.title_force_exit)
						.setMessage(R.string.content_force_exit)
						.setPositiveButton(R.string.bt_relogin,
								new DialogInterface.OnClickListener() {
									// Relogin sends ActionType 0. Cancel sends 46 and leaves the
									// screen. Dialog 7 repeats this with another message.
									public void onClick(
											final DialogInterface arg0,
											final int arg1) {
										Intent intent = new Intent(
												"weiyouUserLogInAndOut");
										intent
												.putExtra(
														"ActionType",
														0);
										mContext.sendBroadcast(intent);
									}
								})
						.setNegativeButton(R.string.bt_cancel,
								new DialogInterface.OnClickListener() {

									public void onClick(
											final DialogInterface dialog,
											final int which) {

										Intent intent = new Intent(
												"weiyouUserLogInAndOut");
										intent
												.putExtra(
														"ActionType",
														46);
										mContext.sendBroadcast(intent);

										onBackPressed();
									}
								});

				forceExitDialog = builder.create();
				dialog_return = forceExitDialog;
				break;
			case 6:
				mResetingDialog = new ProgressDialog(mContext);
				mResetingDialog.setMessage(mContext
						.getText(R.string.sta_logouting));
				mResetingDialog.setCancelable(true);
				dialog_return = mResetingDialog;
				break;
			case 7:
				builder = new AlertDialog.Builder(this);
				builder
						.setTitle(R.string.title_force_exit)
						.setMessage(R.string.content_invalid_chat)
						.setPositiveButton(R.string.bt_relogin,
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface arg0,
											final int arg1) {
										Intent intent = new Intent(
												"weiyouUserLogInAndOut");
										intent
												.putExtra(
														"ActionType",
														0);
										mContext.sendBroadcast(intent);
									}
								})
						.setNegativeButton(R.string.bt_cancel,
								new DialogInterface.OnClickListener() {

									public void onClick(
											final DialogInterface dialog,
											final int which) {

										Intent intent = new Intent(
												"weiyouUserLogInAndOut");
										intent
												.putExtra(
														"ActionType",
														46);
										mContext.sendBroadcast(intent);

										onBackPressed();
									}
								});

				forceExitDialog = builder.create();
				dialog_return = forceExitDialog;
				break;
			case 9:
				builder = new AlertDialog.Builder(this);
				builder
						.setTitle(R.string.clear_thread_record)
						.setIcon(R.drawable.alertdialog_icon)
						.setMessage(R.string.confirm_clear__multi_record)
						.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {

									public void onClick(
											final DialogInterface arg0,
											final int arg1) {

										// The clear request names this chat through MucId, with
										// SingleMode false. The waiting dialog (id 10) stays up
										// while the server answers.
										Intent intent = new Intent(
												"weiyouUserLogInAndOut");
										intent
												.putExtra(
														"ActionType",
														59);
										intent
												.putExtra(
														"SingleMode",
														false);
										intent
												.putExtra(
														"MucId",
														mChatNumber);
										intent
												.putExtra(
														"ThreadCategory",
														6);

										mContext.sendBroadcast(intent);

										showDialog(10);
									}
								}).setNegativeButton(R.string.button_cancel,
								null);

				dialog_return = builder.create();
				break;
			case 10:
				mClearThreadDialog = new ProgressDialog(mContext);
				mClearThreadDialog.setMessage(mContext
						.getText(R.string.waitserver));
				dialog_return = mClearThreadDialog;
				break;
			
			case 11:
				builder = new AlertDialog.Builder(this);
				builder
						.setTitle(R.string.please_choose)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setItems(
								new String[] {
										(String) mContext
												.getText(R.string.function_camera),
										(String) mContext
												.getText(R.string.function_photo) },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										switch (which) {
										case 0:
											function_videoRecorder();
											break;
										case 1:
											function_takePhoto();
											break;
										default:
											break;

										}
									}
								})
						.setNegativeButton(R.string.bt_cancel, null);
				dialog_return = builder.create();
				break;

			// An unknown id yields null, so no dialog is shown.
			default:
				break;
		}

		return dialog_return;
	}

	private void closeCursor(){ 
	    // Guards against a missing adapter, a missing cursor and a cursor that is already closed.
	    if(null != mAdapter&&mAdapter.getCursor()!=null&&!mAdapter.getCursor().isClosed()){
                     
		mAdapter.getCursor().close(); 

	    }
	}         

	private void openThread() {
		// When the service is stopped, no draft, avatar or list is loaded.
		if (!UIUtil.serviceStopped(mContext)) {

			// The forwarded body is removed right after reading, so it is used once only. When one
			// is present it takes precedence over the saved draft below.
			mForwardSms = mRunnings.getString("SmsBody",
					null);
			mRunnings.getInt(
					"SmsProtocol", 0);
			mRunnings.edit().remove("SmsBody")

							.commit();
			// Draft keys carry a "_poi" suffix. This keeps this kind of group chat's drafts apart
			// from other chats that share the same number.
			mSelectedImageFilePath = mDrafts
					.getString(mChatNumber + "_pic_poi", "");
			mSelectedDoodleFilePath = mDrafts.getString(mChatNumber
					+ "_doodle_poi", "");
			mInsertTextBoxProtocol = mDrafts.getInt(
					mChatNumber + "_protocol_poi", 0);
			mAvatarBitmapSelf = BitmapUtil.getAvatarBitmap(mUserInfo
				.getString("UserAvatarPath", ""), mContext,mUserInfo
				.getInt("UserGender", 0));
			
			if (null == mForwardSms) {
				mForwardSms = mDrafts.getString(mChatNumber + "_poi", null);
			}
			// The name and number are stored with a "_poi" suffix added.
			mPrefs.edit().putString("name",getChatName()+"_poi").commit();
			mPrefs.edit().putString("phoneno",getChatNumber()+"_poi").commit();
			
			MyLog.d(TAG, "chat number " +getChatNumber() + " name " + getChatName());
			// The thread view and list are set up only when a chat number was given.
			if (getChatNumber() != null) {
				showWholeThreadView();
				setupListView();
			}
		}
	}

}
