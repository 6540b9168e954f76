/*
 * Shows and manages the settings page of one location-based topic group, identified by the "MucId"
 * extra. acquireGroupInfo reads the group from local tables, and then showButtons,
 * showGroupImages, showMembers and refreshCheckInImage draw it. onResume first draws from the
 * local copy and then broadcasts a request for fresh group info. The reply, handled in
 * finishGetQunInfo, redraws the page; when the group has a linked poi group, it also requests that
 * group's info, whose reply refreshes the check-in avatars. User actions go out as
 * "weiyouUserLogInAndOut" broadcasts carrying an ActionType, and their results come back through
 * the public methods that take an Intent, which close the matching progress dialog and then toast
 * or redraw. The fields filled by acquireGroupInfo are state shared by every drawing method and
 * click listener, so it has to run before them.
 */
package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.DateUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.component.MyMaxLengthTextWatcher;
import com.weibo.messenger.view.favs.MembersView;

import java.io.File;

/**
 * Keeps all group data in instance fields that are rewritten on each reload; managed dialogs are
 * looked up by the int ids below, so those ids must stay distinct.
 */
public class TopicGroupSettingView extends AbstractView {   
	private final static String TAG = "TopicGroupSettingView";
	
	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds the dialog that
	 * belongs to each one.
	 */
	private static final int DOWNLOADING_QUN_INFO = 0;
	private final static int APPLY_GROUP = 1;
	private final static int APPLY_VERIFY_DIALOG = 2;
	private final static int ING_SHARE_MULTI_CHATS = 4;
	private final static int WEIBO_EDIT_DIALOG = 3;
	private final static int UPDATE_CANCEL = 6;
	private final static int CREATE_CANCEL = 5;
	
	private final static int CLEAR_RECORD_DIALOG = 7;
	private final static int CLEAR_THREAD_DIALOG = 8;

	/**
	 * Number of group-picture slots: four per row, spread over line1 and line2.
	 */
	private static final int MAX_GROUP_PICTURE_SHOW = 8;
	/**
	 * Avatar count used by showMembers and by the hiding loop in refreshCheckInImage, and passed
	 * to the member and check-in queries as their count argument.
	 */
	private static final int MEMBER_AVATAR_SHOW_NUM = 7;

	/**
	 * Points at this same activity once onCreate runs; serves as the Context for views, dialogs,
	 * broadcasts and started activities, including inside the anonymous listeners.
	 */
	private TopicGroupSettingView mContext = null;
	
	private TextView mTitleView;
	
	private LinearLayout groupWeiboLL;
	private RelativeLayout groupIdRL;
	private RelativeLayout groupGradeRL;
	private RelativeLayout groupCheckInRL;
	 
	private RelativeLayout locationRL;
	private RelativeLayout distanceRL;
	private RelativeLayout groupOwnerRL;
	private RelativeLayout groupDescriptionRL;
	private RelativeLayout groupCreateDateRL;
	private RelativeLayout groupMembersRL;
		
	private RelativeLayout share2WeiboRL;
	private RelativeLayout inviteFriendRL;
	private RelativeLayout memberAttentionRL;
	private RelativeLayout clearSmsRL;
	private LinearLayout groupGradeLL;

	private TextView membersTV;
	
	private RelativeLayout approvingHintRL;
	
	private LinearLayout postWeiboLL;
	private EditText postWeiboEditText;
	
	private AlertDialog.Builder mBuilder;
	
	private ProgressDialog mApplyGroupDialog;
	private ProgressDialog mUpdateCancelDialog;
	private ProgressDialog mCreateCancelDialog;
	
	private ProgressDialog mClearThreadDialog;
	
	private String mSubject;
	private String mPostWeibo;
	private CheckBox postWeiboCheckBox;
	
	private LinearLayout line1;
	private LinearLayout line2;
	private LinearLayout line3;
	private LinearLayout line4;
	
	private SharedPreferences mUserInfo;
	private String mThreadTopic;

	/**
	 * Full-size and thumbnail URLs of the group pictures, where index i of both arrays describes
	 * the same picture; acquireGroupInfo replaces them only when the picture table returns rows.
	 */
	private String[] imageUrls;
	private String[] imageThumbUrls;
	private String[] memberImageUrls;
	/**
	 * Parallel arrays filled by refreshCheckInImage, where index j is check-in slot j;
	 * showCheckInImage searches weiboIds to find the slot for an arriving avatar.
	 */
	private String[] weiboIds;
	private String[] avatarFiles;
	private EditText applyET;
	
	private ActionReceiver mReceiver = null;
	private Toast mToast = null;

	private SharedPreferences mRunnings;

	/**
	 * Group id as a string; the apply, share and members actions call Long.valueOf on it, so it
	 * must be numeric there.
	 */
	private String mMucID = null;
	private String mPoiID = null;
	private String location = "";
	private String subject = "";
	private String creatorId = "";
	private String creatorName = "";
	private String description = "";
	
	private boolean isGroupOwner = false;
	private long createDate = 0;
	private int distance = 0;
	private int maxCount = 0;
	private int meIn = 1;
	private int applyState = 0;
	private int modification = 0;
	private int level = 0;
	
	private ProgressDialog mDownloadingQunInfoDialog = null;
	
	/**
	 * Computed in onCreate from the screen width and read by initImages; being static, the values
	 * are shared by all instances.
	 */
	private static int imageWidth;
	private static int memberImageWidth;
	private ProgressDialog mShareMultiChatProgressDialog;
	private AlertDialog weiboEditDialog;
	private String mTitleString = "";
	
	private String adsurl;
	private long poiGroupId = 0;
	/**
	 * Group state from the "state" column. In showButtons, 1 counts as approved; 0 and 2 hide
	 * chat, settings and sharing and show the cancel button; 3 blocks chat and settings; 4 blocks
	 * share, invite and member attention.
	 */
	private int state = 0;
	
	private int memberCount = 0;
	/**
	 * Holds 30 only until acquireGroupInfo reads max_member_count.
	 */
	private int maxMemberCount = 30;
	
	/**
	 * One array per image row, each sized for eight slots; gradeImageViews holds one star per
	 * level for levels 1 to 4.
	 */
	private ImageView[] imageViews = new ImageView[8];
	private ImageView[] memberImageViews = new ImageView[8];
	private ImageView[] checkInImageViews = new ImageView[8];
	private ImageView[] gradeImageViews = new ImageView[4];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Prepares mMemoryCache, which showImage reads and fills.
		initMemoryCache();
		
		MyLog.d(TAG, "TopicGroupSettingView - onCreate()!");
		
		// Must be set before registerReceivers and the Toast below, because both use mContext.
		mContext = TopicGroupSettingView.this;
		registerReceivers();
		
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		
		// The group id every query and broadcast on this page refers to.
		mMucID = getIntent().getStringExtra("MucId");
		mRunnings = getSharedPreferences("PerfRunningInfo", MODE_PRIVATE);
		mUserInfo = getSharedPreferences("PerfUserInfo", MODE_PRIVATE);
		
		// The layout must be set before initImages, because initImages looks up the row containers
		// with findViewById.
		setContentView(R.layout.topic_group_setting);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE); 
        int width= wm.getDefaultDisplay().getWidth();
         
        // Example: for a 720 px wide screen where getPixel(42) returns 63, each picture is (720 -
        // 63) / 4 = 164 px square; if getPixel(72) returns 108, each avatar is (720 - 108) / 8 =
        // 76 px.
        imageWidth = (width- UIUtil.getPixel(42.0F, mContext))/4;
        memberImageWidth = (width- UIUtil.getPixel(72.0F, mContext))/8;
        		
		initImages();
	}
	
	/**
	 * Builds the image rows in code: line1 and line2 get picture slots 0–3 and 4–7, line3 gets
	 * member avatars and line4 gets check-in avatars. Every view but the last in a row shares one
	 * params object with a right margin; the last view gets params without a margin, so the row
	 * ends with no trailing gap.
	 */
	private void initImages() {
		line1 = (LinearLayout)findViewById(R.id.image_line1);
		 
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
		layoutParams.setMargins(0,0,UIUtil.getPixel(6, mContext),0); 
        
		int i;
		
        for (i = 0 ; i < 3 ; i++) {
        	imageViews[i] = new ImageView(mContext);
    		line1.addView(imageViews[i], layoutParams); 
    		imageViews[i].setScaleType(ImageView.ScaleType.FIT_XY); 
        }
        
        imageViews[3] = new ImageView(mContext);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(imageWidth, imageWidth);
		line1.addView(imageViews[3], layoutParams1); 
		imageViews[3].setScaleType(ImageView.ScaleType.FIT_XY);
		
        line2 = (LinearLayout)findViewById(R.id.image_line2);
        layoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
		layoutParams.setMargins(0,0, UIUtil.getPixel(6, mContext),0);
		
		for (i = 4; i < 7; i++) {
			imageViews[i] = new ImageView(mContext);
    		line2.addView(imageViews[i], layoutParams); 
    		imageViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
		}
		
		imageViews[7] = new ImageView(mContext);
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(imageWidth, imageWidth);
		line2.addView(imageViews[7], layoutParams2); 
		imageViews[7].setScaleType(ImageView.ScaleType.FIT_XY);
				
		line3 = (LinearLayout)findViewById(R.id.image_line3);
		layoutParams = new LinearLayout.LayoutParams(memberImageWidth, memberImageWidth);
		layoutParams.setMargins(0,0, UIUtil.getPixel(4, mContext),0);
		
		for (i = 0; i < 7; i++) {
			memberImageViews[i] = new ImageView(mContext);
    		line3.addView(memberImageViews[i], layoutParams); 
    		memberImageViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
		}
		
		memberImageViews[7] = new ImageView(mContext);
		LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(memberImageWidth, memberImageWidth);
		line3.addView(memberImageViews[7], layoutParams3); 
		memberImageViews[7].setScaleType(ImageView.ScaleType.FIT_XY);
		
		line4 = (LinearLayout)findViewById(R.id.image_line4);
		layoutParams = new LinearLayout.LayoutParams(memberImageWidth, memberImageWidth);
		layoutParams.setMargins(0,0, UIUtil.getPixel(4, mContext),0);
		
		for (i = 0; i < 7; i++) {
			checkInImageViews[i] = new ImageView(mContext);
    		line4.addView(checkInImageViews[i], layoutParams); 
    		checkInImageViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
		}
		
		checkInImageViews[7] = new ImageView(mContext);
		layoutParams = new LinearLayout.LayoutParams(memberImageWidth, memberImageWidth);
		line4.addView(checkInImageViews[7], layoutParams); 
		checkInImageViews[7].setScaleType(ImageView.ScaleType.FIT_XY);
		
	}


	/**
	 * Asks for fresh group info and shows a progress dialog; finishGetQunInfo cancels that dialog
	 * when the reply for mMucID arrives.
	 */
	private void downloadQunInfo() {
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 134);
		intent.putExtra("MucId", mMucID);
		mContext.sendBroadcast(intent);
		showDialog(DOWNLOADING_QUN_INFO);
	}
	
	/**
	 * Sends the same request for the linked poi group, with no progress dialog; finishGetQunInfo
	 * recognises the reply because its id equals poiGroupId.
	 */
	private void downloadPoiInfo() {
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 134);
		intent.putExtra("MucId", String.valueOf(poiGroupId));
		mContext.sendBroadcast(intent);
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// Both branches only defer to the base class, so dialogs are shown as they were built.
		switch (id) {
		case WEIBO_EDIT_DIALOG:
			super.onPrepareDialog(id, dialog);
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;				
		}
	}

	public void networkFail(Intent intent) {
		// Acts only on failures of command 172 or 162; it removes the share and apply progress
		// dialogs so they do not spin forever, then shows a network-error dialog through the base
		// class.
		int cmd = intent.getIntExtra("CmdNum", -1);
		if (cmd == 172 || cmd == 162) {
			removeDialog(ING_SHARE_MULTI_CHATS);
			removeDialog(APPLY_GROUP);
			showDialog(R.string.toast_net_error);
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DOWNLOADING_QUN_INFO:
			mDownloadingQunInfoDialog = new ProgressDialog(mContext);
			mDownloadingQunInfoDialog.setMessage(mContext.getText(R.string.updating_groups_info));
			dialog = mDownloadingQunInfoDialog;
			break;
		case APPLY_VERIFY_DIALOG:
			mBuilder = new AlertDialog.Builder(this);
			View view = mContext.getLayoutInflater().inflate(R.layout.apply_dialog, null);
			postWeiboCheckBox  = (CheckBox)view.findViewById(R.id.cb_post_weibo);
			// The apply dialog starts with posting to the timeline turned on.
			postWeiboCheckBox.setChecked(true);
			
			applyET = (EditText)view.findViewById(R.id.et_apply);
			// Limits the application note to 140 characters; the limit message is filled with that
			// same number.
			applyET.addTextChangedListener(new MyMaxLengthTextWatcher(mContext, 140, 
					String.format(mContext.getString(R.string.max_length_limit), 
							Integer.valueOf(140)), false));
			mBuilder.setTitle(R.string.setting_apply_verify)
		      .setPositiveButton(R.string.bt_send, new DialogInterface.OnClickListener() 
		       {
                 public void onClick(DialogInterface dialog, int id) 
		         {
		        	 // Trims the note first, so a note of only spaces counts as empty and gets a
		        	 // toast instead of being sent.
		        	 String applyString = applyET.getText().toString().trim();
		        	 if (applyString.length() > 0){
		        		 boolean postweibo = postWeiboCheckBox.isChecked();
		        		 Intent intent = new Intent("weiyouUserLogInAndOut");
		        		 intent.putExtra("ActionType", 136);
		        		 intent.putExtra("MucId", Long.valueOf(mMucID));
		        		 intent.putExtra("note", applyString);
		        		 intent.putExtra("IsPostWeibo", postweibo ? 1 : 0);
		        		 intent.putExtra("GroupType", 0);
		        		 mContext.sendBroadcast(intent);
		        		 // The progress dialog stays up until applyGroupFinish or networkFail
		        		 // removes it.
		        		 showDialog(APPLY_GROUP);
		        	 }
		        	 else {
		        		 showToast(R.string.toast_no_empty);
		        	 }
                 }
		       })
		      .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() { 
                  public void onClick(DialogInterface dialog, int id) {}
              }).setView(view); 
			  dialog = mBuilder.create();
			break;
			
		case WEIBO_EDIT_DIALOG:
			mBuilder = new AlertDialog.Builder(this);
			// Wraps the subject in hash marks, so subject "Cafe" becomes "#Cafe#"; a blank subject
			// gives an empty tag.
			mSubject = StringUtil.isBlank(subject) ? ""  : "#" + subject + "#";
			String templateString = mRunnings.getString("weibo_text_template","");
			if (TextUtils.isEmpty(templateString)) {
				templateString = getString(R.string.weibo_text_template_version0);
			}
			// A stored template takes precedence over the resource one, and it is filled with the
			// tag first and adsurl second. The replace then turns each literal backslash-at into a
			// plain @.
			mPostWeibo = String.format(templateString, mSubject, adsurl);
			mPostWeibo = mPostWeibo.replace("\\@", "@");
			
			// The share layout is inflated only once and then reused.
			if (postWeiboLL == null) {
				postWeiboLL = (LinearLayout) LayoutInflater.from(
						mContext).inflate(R.layout.share_dialog, null);
			}

			postWeiboEditText = (EditText) postWeiboLL.findViewById(R.id.share_weibo_et);
			postWeiboEditText.setHint(R.string.hint_share_to_weibo);

			mBuilder.setNegativeButton(R.string.button_cancel, null)
					.setTitle(R.string.share_to_weibo)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									// parseNull and trim make a null or whitespace-only text count
									// as empty, so nothing is shared.
									String txt = StringUtil.parseNull(postWeiboEditText.getText().toString()).trim();
									
									if (txt.equals("")) {
										showToast(R.string.cannot_share_to_weibo);
									} else {
										share2Weibo(txt);
									}
								}
							}).setView(postWeiboLL);

			weiboEditDialog = mBuilder.create();
			
			// Forces the soft keyboard up whenever the text field gains focus inside the dialog.
			postWeiboEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						weiboEditDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
			// the shared text is counted in half-width characters, so the template takes twice its length
			int maxIntroLength = 280 - 2*mPostWeibo.length();
			MyLog.d(TAG, mPostWeibo);
   		    MyLog.d(TAG, ":+"+mPostWeibo.length());
			// Example: with a 40-character generated text, maxIntroLength is 280 - 80 = 200, and
			// the limit message receives 100 and 200 as its two arguments.
			postWeiboEditText.addTextChangedListener(new MyMaxLengthTextWatcher(mContext,maxIntroLength, 
					String.format(mContext.getString(R.string.weibo_share_topic_length_limit)
							, maxIntroLength/2,maxIntroLength)));
				 		
			
			// Requests the keyboard as soon as the dialog window appears.
			weiboEditDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			
			dialog = weiboEditDialog;
			break;
		
		case ING_SHARE_MULTI_CHATS:
			mShareMultiChatProgressDialog = new ProgressDialog(mContext);
			mShareMultiChatProgressDialog.setMessage(mContext.getText(R.string.waitserver));
			dialog = mShareMultiChatProgressDialog;
			break;
		case APPLY_GROUP:
			mApplyGroupDialog = new ProgressDialog(mContext);
			mApplyGroupDialog.setMessage(mContext.getString(R.string.ing_delete_and_quit_multichat));
			dialog = mApplyGroupDialog;
			break;
			
		case UPDATE_CANCEL:
			mUpdateCancelDialog = new ProgressDialog(mContext);
			mUpdateCancelDialog.setMessage(mContext.getString(R.string.ing_update_cancel));
			dialog = mUpdateCancelDialog;
			break;
			
		case CREATE_CANCEL:
			mCreateCancelDialog = new ProgressDialog(mContext);
			mCreateCancelDialog.setMessage(mContext.getString(R.string.ing_create_cancel));
			dialog = mCreateCancelDialog;
			break;
			
		case CLEAR_RECORD_DIALOG:
			mBuilder = new AlertDialog.Builder(this);
			mBuilder.setTitle(R.string.clear_thread_record)
			.setIcon(R.drawable.alertdialog_icon)
			.setMessage(R.string.confirm_clear__multi_record)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Asks for this group's thread records to be cleared and shows the clear
						// progress dialog; clearThreadResult removes that dialog when the answer
						// arrives.
						Intent intent = new Intent("weiyouUserLogInAndOut");
						intent.putExtra("ActionType", 59);
						intent.putExtra("MucId", mMucID);
						intent.putExtra("SingleMode", false);
						intent.putExtra("ThreadCategory", 6);
						mContext.sendBroadcast(intent);
						showDialog(CLEAR_THREAD_DIALOG);
					}
				   }
				).setNegativeButton(R.string.button_cancel, null);
			dialog = mBuilder.create();
			break;
			
		case CLEAR_THREAD_DIALOG:
			mClearThreadDialog = new ProgressDialog(mContext);
			mClearThreadDialog.setMessage(mContext.getText(R.string.waitserver));
			dialog = mClearThreadDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}//end switch

		return dialog;
	}

	/**
	 * Sends the user's text with the generated mPostWeibo appended, so "Join us" becomes "Join us"
	 * followed directly by the tag-and-link text. The progress dialog stays up until
	 * share2WeiboFinish or networkFail closes it.
	 */
	protected void share2Weibo(String txt) {
		MyLog.d(TAG, "share to weibo ");
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("weibo_content", txt+mPostWeibo);
		intent.putExtra("ActionType", 140);
		intent.putExtra("MucId", Long.valueOf(mMucID));
		mContext.sendBroadcast(intent);
		showDialog(ING_SHARE_MULTI_CHATS);
	}
	
	public void refreshUserNick(Intent intent) {
		// Takes the new nick only when the broadcast is about the group's creator. The page is
		// redrawn in every case.
		String weiboId = intent.getStringExtra("UserWeiboId");
		if (!TextUtils.isEmpty(creatorId) && creatorId.equals(weiboId)) {
			creatorName = intent.getStringExtra("UserNick");
		}
		
		showButtons();
	}
	
	/**
	 * Puts a freshly downloaded check-in avatar into the slot whose weiboIds entry matches. It
	 * relies on refreshCheckInImage having filled weiboIds and maxCount beforehand.
	 */
	public void showCheckInImage(Intent intent) {
		String weiboid = intent.getStringExtra("UserWeiboId");
		String avatarfile = intent.getStringExtra("UserAvatarId");		
		MyLog.d(TAG, "weiboid:" +weiboid + "  avatarfile:"+avatarfile);
		for (int i = 0; i < maxCount; i++) {
			if (weiboid.equals(weiboIds[i])) {
				ImageView image = checkInImageViews[i];
				image.setVisibility(View.VISIBLE);
				image.setImageBitmap(BitmapFactory.decodeFile(avatarfile));				
			}
		}
	}
	
	public void createCancel(Intent intent) {
		// A missing code defaults to -1, which is treated as failure and shows error_msg.
		int code = intent.getIntExtra("code", -1);
		String error_msg = intent.getStringExtra("error_msg");
		
		// stop progress circle
		if (mCreateCancelDialog != null && mCreateCancelDialog.isShowing()) {
			mCreateCancelDialog.cancel();
		}
		
		// On success, the local group row is deleted by _id before finish, because the group no
		// longer exists.
		if (code == 0) {
			showToast("取消创建群成功");
			WeiyouService.mTabCollection.poiTopicMultiChatsTable.delete(
					"_id=?", new String [] { mMucID });
			finish();
		}
		else {
			showToast(error_msg);
		}
	}
	
	public void updateCancel(Intent intent) {
		// On success, the page reloads from the database and redraws the buttons and pictures;
		// members and check-ins are not refreshed here.
		int code = intent.getIntExtra("code", -1);
		String error_msg = intent.getStringExtra("error_msg");
		
		// stop progress circle
		if (mUpdateCancelDialog != null && mUpdateCancelDialog.isShowing()) {
			mUpdateCancelDialog.cancel();
		}
		
		// refresh buttons 
		if (code == 0) {
			showToast("取消更改成功");
			acquireGroupInfo();
			showButtons();
			showGroupImages();
		}
		else {
			showToast(error_msg);
		}
	}
	
	/**
	 * Loads everything the page shows from three local queries: the group row, the picture URLs
	 * and up to MEMBER_AVATAR_SHOW_NUM member avatar URLs. Each cursor is closed before the next
	 * one opens.
	 */
	private void acquireGroupInfo() {
		Cursor cur = WeiyouService.mTabCollection.getPoiTopicMultiChatInfo(mMucID);
		// If the group row is missing, every field keeps its previous value, which is the field
		// default on the first call.
		if (cur.moveToFirst()) {
			location = StringUtil.parseNull(cur.getString(cur.getColumnIndex("location")));
			subject = StringUtil.parseNull(cur.getString(cur.getColumnIndex("subject")));
			creatorId = StringUtil.parseNull(cur.getString(cur.getColumnIndex("owner_id")));
			adsurl = StringUtil.parseNull(cur.getString(cur.getColumnIndex("ads_url")));
			// The group counts as owned when owner_id equals the logged-in id. The owner's name
			// then comes from preferences; otherwise it comes from the favourites table or the
			// server.
			if (!TextUtils.isEmpty(creatorId)) {
				if (creatorId.equals(XmsConn.getWeiboId(mContext))) {
					creatorName = mUserInfo.getString("UserNick", "");
					isGroupOwner = true;
				}
				else {
					creatorName = WeiyouService.mTabCollection.getFavoriteNameOrFetchFromServer(creatorId, true);
					isGroupOwner = false;
				}
			}
			// These columns are read without parseNull, so they take whatever getInt and getLong
			// return for the row.
			memberCount = cur.getInt(cur.getColumnIndex("member_count"));
			maxMemberCount = cur.getInt(cur.getColumnIndex("max_member_count"));
			description = StringUtil.parseNull(cur.getString(cur.getColumnIndex("signature")));
			createDate = StringUtil.parseNull(Long.valueOf(cur.getLong(cur.getColumnIndex("time"))));
			distance = StringUtil.parseNull(Integer.valueOf(cur.getInt(cur.getColumnIndex("distance"))));
			meIn = StringUtil.parseNull(Integer.valueOf(cur.getInt(cur.getColumnIndex("me_in"))));
			applyState = StringUtil.parseNull(Integer.valueOf(cur.getInt(cur.getColumnIndex("apply_state"))));
			modification = cur.getInt(cur.getColumnIndex("modification"));
			level = cur.getInt(cur.getColumnIndex("grade"));
			poiGroupId = cur.getLong(cur.getColumnIndex("poigroupid"));
			state = cur.getInt(cur.getColumnIndex("state"));
		}
		cur.close();
		
		cur = WeiyouService.mTabCollection.picturesMultiChatsUploadTable.
				getImageUrls(mMucID);
		// Both URL arrays are sized by the row count and filled in cursor order, so their indexes
		// stay paired.
		if (cur.moveToFirst()) { 
			imageUrls = new String[cur.getCount()];
			imageThumbUrls = new String[cur.getCount()];
			int i = 0;
			do {
				imageUrls[i] = cur.getString(cur.getColumnIndex("avatarurl"));
				imageThumbUrls[i] = cur.getString(cur.getColumnIndex("thumb_url")); 
				++i;
			}while (cur.moveToNext());
		}
		cur.close();
		
		cur = WeiyouService.mTabCollection.getMemberAvatars(mMucID, MEMBER_AVATAR_SHOW_NUM);
		// memberImageUrls is replaced only when rows come back; with no rows, the previous array,
		// or null, stays in place.
		if (cur.moveToFirst()) {
			memberImageUrls= new String[cur.getCount()];
			int i = 0;
			do {
				memberImageUrls[i] = cur.getString(cur.getColumnIndex("avatarurl"));
				++i;
			}while(cur.moveToNext());
		}
		cur.close();
	}
	
	/**
	 * Draws the check-in avatars of the linked poi group, using poiGroupId rather than mMucID. The
	 * row is hidden when the query returns nothing, and slots past the returned count are made
	 * invisible.
	 */
	public void refreshCheckInImage(){
		int i, j;
		MyLog.d(TAG, "poiGroupId:"+poiGroupId);
		Cursor cur = WeiyouService.mTabCollection.getCheckInImageURL(String.valueOf(poiGroupId), MEMBER_AVATAR_SHOW_NUM);
		if (cur.getCount() == 0) {
			groupCheckInRL.setVisibility(View.GONE);
		}
		else {
			groupCheckInRL.setVisibility(View.VISIBLE);
		}
		j = 0;
		
		if (cur.moveToFirst()) {
			maxCount = cur.getCount();
			weiboIds = new String[maxCount];
			avatarFiles = new String[maxCount];
			do {
				weiboIds[j] = StringUtil.parseNull(cur.getString(cur.getColumnIndex("weiboid")));
				avatarFiles[j] = StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarlocalfile")));
				ImageView image = checkInImageViews[j];
				image.setVisibility(View.VISIBLE);
				MyLog.d(TAG, "weiboIds "+weiboIds[j]);
				MyLog.d(TAG, "avatarfile "+avatarFiles[j]);
				// When the local avatar file is absent, a placeholder is shown and a background
				// download is requested for that weiboid. showCheckInImage later swaps in the real
				// picture.
				if (!UIUtil.isAvatarBitmapExists(avatarFiles[j])) {
					image.setImageResource(R.drawable.boy);
					UIUtil.notifyBackgroundDownloadAvatar(
							mContext, weiboIds[j], "50", 1);
				} else {
					image.setVisibility(View.VISIBLE);
					image.setImageBitmap(BitmapFactory.decodeFile(avatarFiles[j]));
				}
				j++;
			}while (cur.moveToNext());
		}
		
		// Example: with 3 rows, j ends at 3, so slots 3 to 6 become invisible; invisible rather
		// than gone keeps the row's spacing.
		for (i = j; i < MEMBER_AVATAR_SHOW_NUM; i++) {
			checkInImageViews[i].setVisibility(View.INVISIBLE);
		}
		cur.close();
	}
	
	/**
	 * Data has to be loaded before anything is drawn, because every show method reads the fields
	 * acquireGroupInfo sets.
	 */
	public void showWholeView() {
		MyLog.d(TAG, "update");
		acquireGroupInfo();
		showButtons();
		
		showGroupImages();
		showMembers();
		refreshCheckInImage();
	}
	
	/**
	 * Example: with 3 URLs, slots 0–2 show avatars tagged "1" to "3" and slots 3–6 become
	 * invisible. Nothing changes when memberImageUrls is null.
	 */
	private void showMembers() {
		if (memberImageUrls != null) {
			int i;
			for (i = 1; i <= MEMBER_AVATAR_SHOW_NUM; i++) {
				ImageView image = memberImageViews[i-1];
				if (i <= memberImageUrls.length) {
					showImage(image, memberImageUrls[i-1], 0);
                    image.setVisibility(View.VISIBLE);	
                                     
                    image.setContentDescription(String.valueOf(i));
				}
				else {
					image.setVisibility(View.INVISIBLE);
				}
			}
			
			for(;i <= MEMBER_AVATAR_SHOW_NUM; i++) {
				memberImageViews[i-1].setVisibility(View.INVISIBLE);
			}
		}	
	}
	
	private boolean isApproved() {
		// Only state 1 counts as approved; showButtons uses this for the owner's hint row.
		return state == 1;
	}
	
	@SuppressLint("ParserError")
	private void showButtons() {
		mTitleView = (TextView) findViewById(R.id.tv_header);
		mTitleString = subject;
		mTitleView.setText(mTitleString);
		approvingHintRL = (RelativeLayout)findViewById(R.id.rl_approving_hint);
		Button updateCancelBT = (Button)findViewById(R.id.bt_update_cancel);
		TextView approvingHintTV = (TextView)findViewById(R.id.tv_approving_hint);
		
		// The owner sees the approving hint whenever a modification is pending or the group is not
		// approved; other users see it only in state 4.
		if(isGroupOwner) {
			if (modification != 0) {
				approvingHintRL.setVisibility(View.VISIBLE);
			}
			else {
				approvingHintRL.setVisibility(isApproved() ? View.GONE : View.VISIBLE);
			}
		} else {
			if (state == 4) {
				approvingHintRL.setVisibility(View.VISIBLE);
			} else {
				approvingHintRL.setVisibility(View.GONE);
			}
		}
		
		membersTV = (TextView) findViewById(R.id.tv_members);
		// Example: 12 members of 30 display as " (12/30)".
		membersTV.setText(" ("+ memberCount + "/" +maxMemberCount + ")");
		
		groupWeiboLL = (LinearLayout) findViewById(R.id.ll_context);
		groupMembersRL = (RelativeLayout) findViewById(R.id.rl_group_members);
		groupCheckInRL = (RelativeLayout) findViewById(R.id.rl_check_in_mumber);

		groupIdRL = (RelativeLayout) findViewById(R.id.rl_groupid);
		groupGradeRL = (RelativeLayout) findViewById(R.id.rl_group_grade);
		groupGradeLL = (LinearLayout) findViewById(R.id.ll_group_grade);
		locationRL = (RelativeLayout) findViewById(R.id.rl_location);
		distanceRL = (RelativeLayout) findViewById(R.id.rl_distance);
		groupOwnerRL = (RelativeLayout) findViewById(R.id.rl_group_owner);
		groupDescriptionRL = (RelativeLayout) findViewById(R.id.rl_group_description);
		groupCreateDateRL = (RelativeLayout) findViewById(R.id.rl_group_createdate);

		share2WeiboRL = (RelativeLayout) findViewById(R.id.rl_share_to_weibo);
		inviteFriendRL = (RelativeLayout) findViewById(R.id.rl_invite_friend);
		memberAttentionRL = (RelativeLayout) findViewById(R.id.rl_member_attention);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0,0,0,0);
		// Clearing the grade container first keeps repeated redraws from stacking stars.
		groupGradeLL.removeAllViews();
		
		// Level 0 shows one empty star, levels 1–4 show that many stars, level 5 shows one star of
		// a second style, above 5 shows a diamond, and a negative level shows nothing.
		if (level ==0) {
			gradeImageViews[0] = new ImageView(mContext);
			groupGradeLL.addView(gradeImageViews[0], layoutParams);
			gradeImageViews[0].setBackgroundResource(R.drawable.level_star_0);
		}
		else if (level >0 && level <5) {
			for (int i = 0; i < level; i++) {
				gradeImageViews[i] = new ImageView(mContext);
				groupGradeLL.addView(gradeImageViews[i], layoutParams);
				gradeImageViews[i].setBackgroundResource(R.drawable.level_star_1);
			}
		}
		else if(level  == 5) {
			gradeImageViews[0] = new ImageView(mContext);
			groupGradeLL.addView(gradeImageViews[0], layoutParams);
			gradeImageViews[0].setBackgroundResource(R.drawable.level_star_2);
			
		}
		else if(level >5){
			gradeImageViews[0] = new ImageView(mContext);
			groupGradeLL.addView(gradeImageViews[0], layoutParams);
			gradeImageViews[0].setBackgroundResource(R.drawable.level_diamond_1);
		}
		
		// Rows in display order; lastIndex from below indexes this array.
		RelativeLayout rlRL[] = new RelativeLayout[6];
		rlRL[0] = groupIdRL;
		rlRL[1] = groupGradeRL;
		rlRL[2] = locationRL;
		rlRL[3] = distanceRL;
		rlRL[4] = groupOwnerRL;
		rlRL[5] = groupDescriptionRL;

		// Separators paired with the rows: entry 1 goes with location, 2 with distance, 3 with
		// owner and 4 with description, and entry 0 is always shown.
		RelativeLayout rl_straightLine[] = new RelativeLayout[5];
		rl_straightLine[0] = (RelativeLayout) findViewById(R.id.rl_01);
		rl_straightLine[1] = (RelativeLayout) findViewById(R.id.rl_45);
		rl_straightLine[2] = (RelativeLayout) findViewById(R.id.rl_12);
		rl_straightLine[3] = (RelativeLayout) findViewById(R.id.rl_23);
		rl_straightLine[4] = (RelativeLayout) findViewById(R.id.rl_34);

		// Rebuilds mPostWeibo from the template, using mSubject as the edit dialog last set it.
		String templateString = mRunnings.getString("weibo_text_template","");
		if (TextUtils.isEmpty(templateString)) {
			templateString = getString(R.string.weibo_text_template_version0);
		}
		mPostWeibo = String.format(templateString, mSubject, adsurl);
		mPostWeibo = mPostWeibo.replace("\\@", "@");
		
		updateCancelBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks to withdraw the pending modification; updateCancel handles the answer and
				// closes the progress dialog.
				Intent intent = new Intent("weiyouUserLogInAndOut");
				intent.putExtra("ActionType", 152);
				intent.putExtra("MucId", mMucID);
				mContext.sendBroadcast(intent);
				showDialog(UPDATE_CANCEL);
			}
		});
		
		groupOwnerRL.setOnClickListener(new View.OnClickListener() {
			private Intent intent;
			@Override
			public void onClick(View v) {
				// Opening your own group shows your profile page; any other creator's profile
				// opens with their id.
				if (creatorId.equals(XmsConn.getWeiboId(mContext))) {
					this.intent = new Intent(mContext, MyInfoView.class);
				}
				else {
					this.intent = new Intent(mContext, UserInfoView.class);
					intent.putExtra("UserWeiboId", creatorId);
				}
				startActivity(this.intent);
			}
		});
		
		locationRL.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(mContext, POIIntroduceView.class);
				// The poi page is opened with the linked poi group id, not mMucID.
				intent.putExtra("MucId",String.valueOf(poiGroupId));
				startActivity(intent);
				
			}
		});

		share2WeiboRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A group in state 4 cannot be shared; otherwise the cached weibo edit dialog
				// opens.
				if (state == 4) {
					showToast(R.string.approving_frozen);
				}
				else {
						showDialog(WEIBO_EDIT_DIALOG);
					}
			}
		});
		
		inviteFriendRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state == 4) {
					showToast(R.string.approving_frozen);
				}
				else {
					Intent mIntent = new Intent(mContext, SelectFavoritesView.class);
					mIntent.putExtra("SelectCategory", 1);
					mIntent.putExtra("MucId", mMucID);
					mIntent.putExtra("ModeDirectOpen", false);
					mIntent.putExtra("Title",mContext.getString(R.string.invite_friend_to_group));
					
					// get topic group members id
					Cursor cur = WeiyouService.mTabCollection.getTopicGroupMembersId(mMucID);
					String membersId[] = null;
                    if (cur.moveToFirst()) { 
                    	do {
                    		if (membersId == null) {
        						membersId = new String[cur.getCount()];
        						int i = 0;
        						
            					do {
            						membersId[i] = cur.getString(0);
            						++i;
            					} while (cur.moveToNext());
        					}
        				} while (cur.moveToNext());
                    }
                    cur.close();
					
					mIntent.putExtra("SmsAddress",membersId);
					mContext.startActivity(mIntent);
				}
			}
		});
		
		memberAttentionRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state == 4) {
					showToast(R.string.approving_frozen);
				}
				else {
					Cursor cur = WeiyouService.mTabCollection.getTopicMembers(mMucID, XmsConn.getWeiboId(mContext));
					// If the query for members other than yourself returns nothing, a toast shows
					// instead of the page.
					if (cur.getCount() ==0) {
						showToast(R.string.tv_attention_all);
					}
					else {
						Intent mIntent = new Intent(mContext, ValueFriendView.class);
						mIntent.putExtra("MucId",mMucID);
						mContext.startActivity(mIntent);
					}
				}
			}
		});

		groupMembersRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(mContext, MembersView.class);
				// The members page is opened with type 4 and the numeric group id; the check-in
				// page below uses type 2 with the poi group id.
				mIntent.putExtra("type", 4);
				mIntent.putExtra("MucId",Long.valueOf(mMucID));
				mIntent.putExtra("CreatorWeiboId", creatorId);
				mContext.startActivity(mIntent);
			}
		});
		
		groupCheckInRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(mContext, MembersView.class);
				mIntent.putExtra("type", 2);
				mIntent.putExtra("MucId",poiGroupId);
				mContext.startActivity(mIntent);
			}
		});

		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.finish();
			}
		});
		
		boolean locationHide, distanceHide, groupOwnerHide, groupDescriptionHide;
		// Distance is shown only when it is positive and the location row is shown as well; the
		// owner row needs a non-blank name.
		locationHide = StringUtil.isNotBlank(location) ? false : true;
		distanceHide = (distance > 0 && !locationHide) ? false : true;
		groupDescriptionHide = StringUtil.isNotBlank(description) ? false : true;
		groupOwnerHide = StringUtil.isBlank(creatorName) ? true : false;
		if(createDate == 0)
		{
		}
		
		TextView groupIdTV = (TextView) findViewById(R.id.tv_groupid_value);
		groupIdTV.setText(mMucID);
		
		TextView groupSubjectTV = (TextView) findViewById(R.id.tv_group_subject_value);
		groupSubjectTV.setText(subject);

		// States 0 and 2 hide the weibo area and the group id row.
		if( state==0 || state==2) {
			groupWeiboLL.setVisibility(View.GONE);
			groupIdRL.setVisibility(View.GONE);
		}
		
		// The grade row is always shown, which is why lastIndex starts at 1.
		rl_straightLine[0].setVisibility(View.VISIBLE);
		groupGradeRL.setVisibility(View.VISIBLE);
		// index in rlRL of the last shown row, which gets the bottom background
		int lastIndex = 1;
		
		if (locationHide) {
			rl_straightLine[1].setVisibility(View.GONE);
			locationRL.setVisibility(View.GONE);
		} else {
			rl_straightLine[1].setVisibility(View.VISIBLE);
			locationRL.setVisibility(View.VISIBLE);
			TextView locationTV = (TextView) findViewById(R.id.tv_location_value);
			locationTV.setText(location);
			lastIndex = 2;
		}
		if (distanceHide) {
			rl_straightLine[2].setVisibility(View.GONE);
			distanceRL.setVisibility(View.GONE);
		} else {
			rl_straightLine[2].setVisibility(View.VISIBLE);
			distanceRL.setVisibility(View.VISIBLE);
			TextView distanceTV = (TextView) findViewById(R.id.tv_distance_value);
			distanceTV.setText(StringUtil.distanceFormat(distance)); 
			lastIndex = 3;
		}
		if (groupOwnerHide) {
			rl_straightLine[3].setVisibility(View.GONE);
			groupOwnerRL.setVisibility(View.GONE);
		} else {
			rl_straightLine[3].setVisibility(View.VISIBLE);
			groupOwnerRL.setVisibility(View.VISIBLE);
			TextView groupOwnerTV = (TextView) findViewById(R.id.tv_group_owner_value);
			groupOwnerTV.setText(creatorName);
			lastIndex = 4;
		}
		
		if (groupDescriptionHide) {
			rl_straightLine[4].setVisibility(View.GONE);
			groupDescriptionRL.setVisibility(View.GONE);
		} else {
			rl_straightLine[4].setVisibility(View.VISIBLE);
			groupDescriptionRL.setVisibility(View.VISIBLE);
			TextView groupDescriptionTV = (TextView) findViewById(R.id.tv_group_description_value);

			groupDescriptionTV.setText(description);
			lastIndex = 5;
		}

		// Every row first gets the middle background, and then the last visible one gets the
		// bottom background. Example: location and owner shown, distance and description hidden,
		// so lastIndex is 4 and the owner row gets the bottom.
		if( lastIndex == 0) {
			rlRL[0].setBackgroundResource(R.drawable.custom_setting_bg_mid);
		} else {
			rlRL[0].setBackgroundResource(R.drawable.custom_setting_bg_mid);
			rlRL[1].setBackgroundResource(R.drawable.custom_setting_bg_mid);
			rlRL[2].setBackgroundResource(R.drawable.custom_setting_bg_mid);
			rlRL[3].setBackgroundResource(R.drawable.custom_setting_bg_mid);
			rlRL[4].setBackgroundResource(R.drawable.custom_setting_bg_mid);
			rlRL[lastIndex].setBackgroundResource(R.drawable.custom_setting_bg_bottom);
		}
		
		// A zero time means no creation date is stored, so that row is hidden.
		if (createDate == 0) {
			groupCreateDateRL.setVisibility(View.GONE);
		} else {
			groupCreateDateRL.setVisibility(View.VISIBLE);
			TextView groupCreateDateTV = (TextView) findViewById(R.id.tv_group_createtime_value);
			groupCreateDateTV.setText(DateUtil.getDisplayDate(createDate));
		}

		LinearLayout cancelButton = (LinearLayout)findViewById(R.id.bt_cancel);
		TextView cancelTV = (TextView)findViewById(R.id.tv_cancel);
		ImageView cancelImageView = (ImageView)findViewById(R.id.iv_cancel);
		
		groupGradeRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, WebPageView.class);
				// The grade page opens in a web view with the group id and the current session id
				// in its query.
				intent.putExtra("target_url", "https://groups.example/grade?id="+ mMucID+"&ssid=" + XmsConn.getSessionId(mContext));
				intent.putExtra("fit_web_in_page", true);
				startActivity(intent);
				
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress dialog is shown before the broadcast so that it is already visible
				// when createCancel looks for it.
				showDialog(CREATE_CANCEL);
				Intent intent = new Intent("weiyouUserLogInAndOut");
				intent.putExtra("ActionType", 151);
				intent.putExtra("MucId", mMucID);
				mContext.sendBroadcast(intent);	
			}
		});
		
		LinearLayout startChatBT = ( LinearLayout ) findViewById(R.id.bt_chat);
		startChatBT.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A group in state 3 blocks both chat and settings with the same toast.
				if (state == 3) {
					showToast(R.string.approving_dismiss);
				}
				else {
					startChat();
				}
			}	
		} );

		LinearLayout settingBT = ( LinearLayout ) findViewById(R.id.bt_setting);
		settingBT.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state == 3) {
					showToast(R.string.approving_dismiss);
				}
				else {
					settingGroup();
				}
			}	
		} );

		MyLog.d(TAG, "modification:"+modification);
		// A pending modification (1) or a rejected one (2) on an owned group takes priority. In
		// that case only the hint text and the withdraw button are set, and the chat, settings and
		// share buttons keep their previous visibility.
		if( isGroupOwner && modification == 1)
		{
			
			approvingHintTV.setText(R.string.approving_hint);
			updateCancelBT.setVisibility(View.VISIBLE);
		}
		else if( isGroupOwner && modification == 2)
		{
			approvingHintTV.setText(R.string.approving_modification_rejected);
			updateCancelBT.setVisibility(View.VISIBLE);	
		}
		else{
			// States 0 and 2 swap the chat, settings and share actions for the cancel button;
			// every other state shows them.
			if (state == 0 || state == 2) {
				startChatBT.setVisibility(View.GONE);
				settingBT.setVisibility(View.GONE);
				share2WeiboRL.setVisibility(View.GONE);
	        	cancelButton.setVisibility(View.VISIBLE);
			} else {		
				startChatBT.setVisibility(View.VISIBLE);
	        	settingBT.setVisibility(View.VISIBLE); 
	        	share2WeiboRL.setVisibility(View.VISIBLE);
			}
			
			if(state == 0) {
				approvingHintTV.setText(R.string.approving_hint_cantuse);
				updateCancelBT.setVisibility(View.GONE);
			}
			else if(state == 2) {
				approvingHintTV.setText(R.string.approving_rejected);
				updateCancelBT.setVisibility(View.GONE);
			}
			else if (state == 3) {
				approvingHintTV.setText(R.string.approving_dismiss);
				updateCancelBT.setVisibility(View.GONE);
			}
			else if (state == 4) {
				approvingHintTV.setText(R.string.approving_frozen);
				updateCancelBT.setVisibility(View.GONE);
			}
		}		
		// Only the owner gets the edit button, and it opens the edit page for this group.
		if(isGroupOwner) {
			Button editBt = (Button) findViewById(R.id.bt_right);
			editBt.setVisibility(View.VISIBLE);
			editBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, TopicGroupEditView.class);
					intent.putExtra("MucId", mMucID);
					startActivity(intent);
				}
			});
		}
		else {
			Button editBt = (Button) findViewById(R.id.bt_right);
			editBt.setVisibility(View.GONE);
		}
	}
	
	protected void settingGroup(){
		Intent intent = new Intent( mContext, TopicGroupSettingSecondView.class );
		intent.putExtra("MucId", mMucID);
		startActivity( intent );
	}
	
	protected void startChat() {
		// The chat screen receives the group title as "name" and the group id as "phoneno".
		Intent intent = new Intent( mContext.getApplicationContext(), MultiChatsPoiTopicBox.class );
		intent.putExtra( "name", mTitleString );
		intent.putExtra( "phoneno", mMucID );
		startActivity( intent );
	}

	private void registerReceivers() {
		// The receiver is created only once, while the filter is rebuilt on every call; it lists
		// every result broadcast this page reacts to.
		if (mReceiver == null) {
			mReceiver = ReceiverFactory.create(176);
		}
		IntentFilter intentFilter = new IntentFilter("weiyouChangeCustomImage");
		intentFilter.addAction("weiyouActionGetQunInfo");
		intentFilter.addAction("weiyouActionSearchResultsShow");
		intentFilter.addAction("weiyouActionGroupMemberApplyFinish");
		intentFilter.addAction("weiyouActionGroupShareFinish");
		intentFilter.addAction("weiyouActionNetworkFail");
		intentFilter.addAction("weiyouActionTopicInfoRefresh");
		intentFilter.addAction("weiyouChangeAvatar");
		intentFilter.addAction("weiyouActionQunCreateCancel");
		intentFilter.addAction("weiyouActionQunEditCancel");
		intentFilter.addAction("weiyouActionClearThreadResult");
		intentFilter.addAction("weiyouActionClearThreadResultFalse");
		mContext.registerReceiver(mReceiver, intentFilter);
	}

	
	public void clearThreadResult(Intent intent) {
		// A missing StatusCode defaults to -2 and counts as failure; the progress dialog is
		// removed either way.
		int status = intent.getIntExtra("StatusCode", -2);
		if (status == 0) {
			removeDialog(CLEAR_THREAD_DIALOG);
			showToast(R.string.clearthreadsuccess);
		}
		else {
			removeDialog(CLEAR_THREAD_DIALOG);
			showToast(R.string.clearthreadfalse);
		}
			
	}
	
	/**
	 * Variant with no result: removes the progress dialog and shows the offline toast.
	 */
	public void clearThreadResult() {
		removeDialog(CLEAR_THREAD_DIALOG);
		showToast(R.string.relationoffline);
	}

	private void unregisterReceivers() {
		// Setting the field to null makes a second call do nothing.
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}



	@Override
	public void onDestroy() {
		MyLog.d(TAG, "TopicGroupSettingView - onDestroy()!");
		// Unregisters before super.onDestroy so the receiver does not outlive the activity.
		unregisterReceivers();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.d(TAG, "onResume");
		// Draws the local copy right away, then asks the server for fresh data; finishGetQunInfo
		// redraws when that data arrives.
		showWholeView();
		downloadQunInfo();
		UIUtil.serviceStopped(mContext);
	}
	
	/**
	 * A single Toast is reused, so a new message replaces the text on screen instead of queueing
	 * behind it.
	 */
	private void showToast(int res) {
		mToast.setText(res);
		mToast.show();
	}
	
	@Override  
    public boolean onSearchRequested() {  
        // Returning false means the search key opens nothing on this page.
        return false;  
    }

	/**
	 * Re-renders every picture or member slot whose URL equals the given one. It does nothing for
	 * a blank URL, or when neither URL array has been loaded; because && binds tighter than ||,
	 * the condition reads as (both null) or blank.
	 */
	public void refreshImage(String url) {
		if (imageThumbUrls == null && memberImageUrls == null || 
				StringUtil.isBlank(url)) {
			return;
		}
		
		if (imageThumbUrls != null) {
			for (int i = 1; i <= imageThumbUrls.length; i++) {
				if (url.equals(imageThumbUrls[i-1])) {
					ImageView image = (ImageView) imageViews[i-1];
					showImage(image, imageThumbUrls[i-1], 1);
				}
			}
		}
		
		if (memberImageUrls != null) {
			for (int i = 1; i <= memberImageUrls.length; i++) {
				if (url.equals(memberImageUrls[i-1])) {
					ImageView image = (ImageView) memberImageViews[i-1];
					showImage(image, memberImageUrls[i-1], 0);
				}
			}
		}
	}
	
	/**
	 * Hides the whole picture area when there are no thumbnails. Otherwise it fills up to eight
	 * slots and decides whether the second row is needed.
	 */
	private void showGroupImages() {
		int i;		
		RelativeLayout avatarRelativeLayout = (RelativeLayout)findViewById(R.id.rl_avatar);
		if (imageThumbUrls == null || imageThumbUrls.length == 0) {
			line1.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
			avatarRelativeLayout.setVisibility(View.GONE);
			return;
		}
		
		boolean isOneLine = false;
		avatarRelativeLayout.setVisibility(View.VISIBLE);
		line1.setVisibility(View.VISIBLE);
		line2.setVisibility(View.VISIBLE);
		// Example: 3 thumbnails fill slots 1–3. Slot 4 becomes invisible to keep the first row's
		// spacing, and slots 5–8 together with line2 are gone. With 6 thumbnails, slots 7 and 8
		// are invisible and line2 stays visible.
		isOneLine = (imageThumbUrls.length <= 4 ? true : false);
		
		for (i = 1; i <= MAX_GROUP_PICTURE_SHOW; i++) {
			ImageView image = (ImageView) imageViews[i-1];
			if (i <= imageThumbUrls.length) {
				showImage(image, imageThumbUrls[i-1], 1);
                image.setVisibility(View.VISIBLE);	
                                     
                // Stores the 1-based slot number on the view, so the shared click listener can
                // find which picture was tapped.
                image.setContentDescription(String.valueOf(i));
                image.setOnClickListener(new View.OnClickListener() {
				  @Override
					public void onClick(View v) {
						String index = v.getContentDescription().toString();
						Intent mIntent = new Intent(mContext, PictureSlideView.class);
						mIntent.putExtras(mIntent);
						// Converts the stored 1-based number back to an array index; "3" selects
						// index 2.
						mIntent.putExtra("CurrentSelected", Integer.valueOf(index) - 1);
						mIntent.putExtra("ImageThumbUrls", imageThumbUrls);
						mIntent.putExtra("ImageUrls", imageUrls);
						mContext.startActivity(mIntent);
					}
				});
			}
			else {
				if (isOneLine && i > 4) {
					image.setVisibility(View.GONE);
					line2.setVisibility(View.GONE);
				}
				else {
					image.setVisibility(View.INVISIBLE);
					line2.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Draws an image from the memory cache, decoding the local file on a miss or when the cached
	 * bitmap was recycled. When the file is missing or cannot be decoded, it broadcasts a download
	 * request; a missing file first shows a placeholder, the person avatar for type 0 and the
	 * group avatar otherwise.
	 */
	public void showImage(ImageView imageView, String imageUrl, int type) {
		File imageFile = BitmapUtil.getImageFile(imageUrl);
		
		if (imageFile.exists()) {
			Bitmap imageSoftRef = mMemoryCache.get(imageUrl);
			if (imageSoftRef == null || imageSoftRef.isRecycled()) {
				Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
				if (bitmap == null) {
					Intent intent = new Intent("weiyouUserLogInAndOut");
					intent.putExtra("ActionType", 131);
					intent.putExtra("image_url", imageUrl);
					mContext.sendBroadcast(intent);
				}
				else {
					mMemoryCache.put(imageUrl, bitmap);
				}
			}
			// After a failed decode nothing was put in the cache, so this sets whatever get
			// returns for the URL.
			imageView.setImageBitmap(mMemoryCache.get(imageUrl));
		}
		else {
			if (type == 0) {
				imageView.setImageResource(R.drawable.boy);
			} else {
				imageView.setImageResource(R.drawable.default_group_avatar);
			}
			
			Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 131);
			intent.putExtra("image_url", imageUrl);
			mContext.sendBroadcast(intent);
		}
	}

	public void applyGroupFinish(Intent intent) {
		// Only acts when the result's id matches this page's group, compared as a long.
		long mucid = intent.getLongExtra("MucId", 0);
		if (Long.valueOf(mMucID) == mucid) {
			removeDialog(APPLY_GROUP);
			int code = intent.getIntExtra("RespCode", -1);
			if (code == 0) {
				acquireGroupInfo();
				showButtons();
			} else if (code == 9) {
				showToast(intent.getStringExtra("errmsg"));
			} else {
				showToast(StringUtil.getGroupErrToastId(code));
			}
		}
	}
	
	private void showToast(String msg) {
		mToast.setText(msg);
		mToast.show();
	}

	/**
	 * Handles the reply to downloadQunInfo or downloadPoiInfo. The loading dialog is cancelled
	 * first in both cases, and then the "phoneno" id decides which request is being answered.
	 */
	public void finishGetQunInfo(Intent intent) {
		MyLog.d(TAG, "finishGetQunInfo");
		int code = intent.getIntExtra("code", -1);
		String mucid = intent.getStringExtra("phoneno");
		// This local state is the one sent with the result, and it hides the field of the same
		// name inside this method.
		int state = intent.getIntExtra("State", 0);
		if (mDownloadingQunInfoDialog != null && mDownloadingQunInfoDialog.isShowing()) {
			mDownloadingQunInfoDialog.cancel();
		}
		
		// Success for the page's own group redraws everything and, when a linked poi group exists,
		// chains the poi request. Code 1 with state 3 or 4 gets a dedicated toast.
		if (mMucID.equals(mucid)) {
			if (code == 0) {
				showWholeView();
				if(poiGroupId != 0) {
					downloadPoiInfo();
				}
				
			}
			else if (code ==1 && state == 3) {
				showToast(R.string.toast_err_dismiss);
			}
			else if (code ==1 && state == 4) {
				showToast(R.string.approving_frozen);
			}
			else {
				showToast(R.string.get_qun_info_failed);
			}
		}	
		else if (String.valueOf(poiGroupId).equals(mucid)) {
			if (code == 0) {
				refreshCheckInImage();
			}
		}
	}

	public void share2WeiboFinish(Intent intent) {
		// The id is only logged; the progress dialog is closed, and any non-zero code gets the
		// mapped error toast.
		long chatsid = intent.getLongExtra("phoneno", 0);
		int code = intent.getIntExtra("RespCode", -1);
		MyLog.d(TAG, "share2WeiboFinish code "+code+" chatsid "
				+chatsid+" mMucid "+mMucID);
		if (mShareMultiChatProgressDialog != null && mShareMultiChatProgressDialog.isShowing()) {
			mShareMultiChatProgressDialog.cancel();
		}
		if (code != 0) {
			mContext.showToast(StringUtil.getMultiChatErrToastId(code));
		}
		else {
			showToast(R.string.share_success);
		}
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, final Intent selectFavIntent )
	{
		// Only logs the result, then defers to the base class.
		MyLog.d(TAG, "resultCode "+resultCode+" requestCode "+requestCode);
		super.onActivityResult(requestCode, resultCode, selectFavIntent);
	}
}
