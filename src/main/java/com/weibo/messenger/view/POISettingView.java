/*
 * Shows the settings screen for one POI group chat whose id arrives as the "MucId" extra: the
 * group avatar, title and member count, up to seven member avatars plus an arrow, a notification
 * toggle and a leave-group button. onCreate builds the avatar row, then showWholeView and
 * showMemberListView fill it from WeiyouService.mTabCollection. Missing images fall back to
 * placeholders and a download is requested by broadcast. Later broadcasts are handled by
 * changeAvatar, showMemberImage, exitGroup and networdFail to update the screen. Leaving runs as a
 * chain: a confirm dialog, then a progress dialog, closed by exitGroup or networdFail.
 */
package com.weibo.messenger.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.favs.MembersView;

import java.io.File;

public class POISettingView extends AbstractView{
	private static final String TAG = "POISettingView";

	/**
	 * The views
	 */
	private POISettingView mContext = null;
	private ImageView poiImageView;
	private TextView mTitleView;

	/**
	 * Broadcast receiver and toast.
	 */
	private ActionReceiver mReceiver = null;
	private Toast mToast = null;

	private SharedPreferences mPrefs;
	private static final int EXIT_GROUP = 0;
	private static final int EXIT_GROUP_DIALOG = 1;

	/** The builder for all AlertDialog */
	private AlertDialog.Builder mBuilder = null;
	/** The progress dialog shown while leaving the group */
	private ProgressDialog mExitGroupDialog;
	private String poiId;
	private boolean mMessageNotifySelected = false;
	private ImageView iv_notify;
	private LinearLayout line1;
	private RelativeLayout memberAvatarRL;

	private TextView mCountTV;

	private String poiName;

	private int member_count;

	/**
	 * Seven member avatar slots followed by one arrow slot, all in the same row.
	 */
	private ImageView[] imageViews = new ImageView[8];

	/**
	 * Side length in pixels shared by all eight slots, computed once per onCreate.
	 */
	private static int imageWidth;

	private int me_in;

	/**
	 * Parallel to avatarFiles and to the first maxCount entries of imageViews, so index i links a
	 * member id to its slot.
	 */
	private String[] weiboIds;

	private String[] avatarFiles;
	
	/**
	 * Number of member rows loaded by showMemberListView; it stays 0 and the arrays stay null when
	 * no member row came back.
	 */
	private int maxCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.d(TAG, "POISettingView - onCreate()!");

		// Must be set before registerReceivers, which registers through mContext.
		mContext = this;

		this.registerReceivers();

		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);

		Intent intent = getIntent();
		poiId = intent.getStringExtra("MucId");

		mPrefs = getSharedPreferences("PerfStatus", MODE_PRIVATE);
		// The layout must be inflated before any findViewById below, including the one inside
		// initImages.
		setContentView(R.layout.poi_setting);
		line1 = (LinearLayout) this.findViewById(R.id.image_line1);
		
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		// Screen width minus UIUtil.getPixel(66) is split into eight equal squares; if that call
		// gave 66 on a 480-pixel-wide screen, each slot is (480 - 66) / 8 = 51 pixels.
		imageWidth = (width - UIUtil.getPixel(6 * 11f, this)) / 8;
		initImages();

		// Runs before showMemberListView because that method draws into poiImageView, which is
		// looked up here.
		this.showWholeView();
		
		showMemberListView();		
	}
	
	
	private void initImages() {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
		// Each of the seven avatar slots gets a right margin from UIUtil.getPixel(6f); the arrow
		// in the last slot gets new params with no margin.
		layoutParams.setMargins(0, 0, UIUtil.getPixel(6f, this), 0);
		for (int i = 0; i < 7; i++) {
			imageViews[i] = new ImageView(mContext);
			line1.addView(imageViews[i], layoutParams);
			imageViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
		}

		layoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
		imageViews[7] = new ImageView(mContext);
		line1.addView(imageViews[7], layoutParams);
		imageViews[7].setScaleType(ImageView.ScaleType.FIT_XY);
		imageViews[7].setImageResource(R.drawable.poi_info_arrow);

	}

	public void showWholeView() {
		mTitleView = (TextView) findViewById(R.id.tv_header);

		poiImageView = (ImageView) this.findViewById(R.id.iv_image);

		ImageView backButton = (ImageView) this.findViewById(R.id.bt_left);
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				mContext.finish();
			}
		});
		
		memberAvatarRL = (RelativeLayout) findViewById(R.id.rl_member_avatar);
		memberAvatarRL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, MembersView.class);
				// The member list is given the id as a long, so a non-numeric poiId throws here.
				intent.putExtra("MucId", Long.parseLong(poiId));
				intent.putExtra("type", 3);
				mContext.startActivity(intent);
			}
		});
	}
	
	/**
	 * Puts a newly available avatar into every loaded slot whose member id matches the intent's
	 * "UserWeiboId". When maxCount is 0 the loop does nothing and the null arrays are never read.
	 */
	public void showMemberImage(Intent intent) {
		String weiboid = intent.getStringExtra("UserWeiboId");
		String avatarfile = intent.getStringExtra("UserAvatarId");
		
		MyLog.d(TAG, "maxCount" + maxCount); 
		
		MyLog.d(TAG, "weiboid:" + weiboid + "  avatarfile:" + avatarfile);
		for (int i = 0; i < maxCount; i++) {
			if (weiboid.equals(weiboIds[i])) {
				ImageView image = imageViews[i];
				image.setVisibility(ImageView.VISIBLE);
				image.setImageBitmap(BitmapFactory.decodeFile(avatarfile));
			}
		}
	}

	public void changeAvatar(Intent intent) {
		String url = intent.getStringExtra("image_url");
		// Loads the image from the new URL through showImage, so a file now on disk replaces the
		// placeholder.
		this.showImage(poiImageView, url);
	}

	

	/**
	 * Register broadcast receivers.
	 */
	private void registerReceivers() {
		// If the receiver has not been initialized, initialize it.
		if (mReceiver == null) {
			mReceiver = ReceiverFactory
					.create(177);
		}
		// Register for the actions this view handles.
		IntentFilter intentFilter = new IntentFilter("weiyouChangeCustomImage");
		intentFilter.addAction("weiyouChangeAvatar");
		intentFilter.addAction("weiyouActionGroupMemberExitFinish");
		intentFilter.addAction("weiyouActionNetworkFail");
		// The receiver stays registered until onDestroy, so the broadcast handlers can run while
		// the screen is covered by another activity.
		mContext.registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * Unregister the broadcast receivers.
	 */
	private void unregisterReceivers() {
		// If the receiver has been initialized, unregister it.
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			// Clearing the field lets a later registerReceivers create a new receiver instead of
			// reusing this one.
			mReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
		MyLog.d(TAG, "onDestroy()!");
		// Unregister the broadcast receivers.
		unregisterReceivers();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.d(TAG, "onResume");
		UIUtil.serviceStopped(mContext);
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		switch(id) {
		case EXIT_GROUP:
			this.mExitGroupDialog = new ProgressDialog(mContext);
			this.mExitGroupDialog.setMessage(mContext.getString(R.string.exiting_group));
			return this.mExitGroupDialog;
		case EXIT_GROUP_DIALOG:
			mBuilder = new AlertDialog.Builder(this);
			mBuilder.setTitle(R.string.exit_and_delete_current_thread)
			.setIcon(R.drawable.alertdialog_icon)
			.setMessage(R.string.need_to_exit_group)
			.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {
							// Asks for leaving with action type 141 and the group id, then shows
							// the progress dialog, which stays up until exitGroup or networdFail
							// removes it.
							Intent intent = new Intent("weiyouUserLogInAndOut");
							intent.putExtra("ActionType", 141);
							intent.putExtra("MucId", poiId);
							mContext.sendBroadcast(intent);
							showDialog(EXIT_GROUP);
						}

					}).setNegativeButton(R.string.button_cancel, null);
			AlertDialog alertDialog = mBuilder.create();
			return alertDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	public void exitGroup(Intent intent) {

		// A missing "RespCode" reads as -1 and so takes the error branch.
		int code = intent.getIntExtra("RespCode", -1);
		
		if (code == 0) {
		
		int status = mPrefs.getInt("StatusUIInFront", 0);
		Intent intent1 = new Intent(mContext, TabMainFrame.class);
		if (status == 1) {
			// setFlags replaces any earlier flags; the addFlags below then ORs NEW_TASK and
			// CLEAR_TOP onto it, so the reorder flag stays set.
			intent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent1.putExtra("StatusUIInFront", status);
		}
		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent1);
		finish();	
	} else {
		// A non-zero code is turned into a toast string id by StringUtil.getGroupErrToastId, and
		// this screen stays open.
		showToast(StringUtil.getGroupErrToastId(code));		
	}
		// The progress dialog is removed on both paths; removeDialog also drops it so
		// onCreateDialog builds a new one next time.
		removeDialog(EXIT_GROUP);
	}
	
	public void showMemberListView() {
		ImageView backButton = (ImageView) this.findViewById(R.id.bt_left);
		mCountTV = (TextView) this.findViewById(R.id.members_count);
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				mContext.finish();
			}
		});
		
		mTitleView = (TextView) this.findViewById(R.id.tv_header);
		// Sets the title from the chat subject first; when the POI row is found, the title is
		// replaced by its "subject" column.
		this.mTitleView.setText(WeiyouService.mTabCollection.getMultiChatSubject(poiId));
		
		Cursor cur = WeiyouService.mTabCollection.getPoiInfo(poiId);
		if (cur.moveToFirst()) {
			poiName = cur.getString(cur.getColumnIndex("subject"));
			String avatarURL = cur.getString(cur.getColumnIndex("avatarurl"));
			me_in = cur.getInt(cur.getColumnIndex("me_in"));
			member_count = cur.getInt(cur.getColumnIndex("member_count"));
			int max_member_count = cur.getInt(cur.getColumnIndex("max_member_count"));
			MyLog.d(TAG, "member_count:" + member_count);
			this.showImage(poiImageView, avatarURL);
			mTitleView.setText(poiName);
			// Shown as "(members/maximum)", for example "(12/50)".
			mCountTV.setText("(" + member_count + "/" + max_member_count + ")");
		}
		cur.close();
		
		int i = 0;
		// Asks for 7 members to match the seven avatar slots; index i walks both the cursor rows
		// and imageViews.
		cur = WeiyouService.mTabCollection.getMemberImageURL(poiId, 7);
		MyLog.d(TAG, "pictureCount:" +cur.getCount());
		if (cur.moveToFirst()) {
			maxCount = cur.getCount();
			weiboIds = new String[maxCount];
			avatarFiles = new String[maxCount];
			do {
				weiboIds[i] = StringUtil.parseNull(cur.getString(cur.getColumnIndex("weiboid")));
				avatarFiles[i] = StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarlocalfile")));
				ImageView image = imageViews[i];
				image.setVisibility(ImageView.VISIBLE);
				MyLog.d(TAG, "avatarfile " + avatarFiles[i]);
				// With no local avatar file, the slot shows a default image and a background
				// download for that member id is requested; the finished file later arrives
				// through showMemberImage.
				if (!UIUtil.isAvatarBitmapExists(avatarFiles[i])) {
					image.setImageResource(R.drawable.boy);
					MyLog.d(TAG, "avatarfile " + avatarFiles[i] + " " + UIUtil.isAvatarBitmapExists(avatarFiles[i]));
					UIUtil.notifyBackgroundDownloadAvatar(mContext, weiboIds[i], "50", 1);
				} else {
					image.setImageBitmap(BitmapFactory.decodeFile(avatarFiles[i]));
				}
				i++;
			} while (cur.moveToNext());
		} 
		
		// Hides the slots left unfilled, for example slots 3 to 6 when only three members came
		// back, so the arrow stays in its place in the row.
		for (; i < 7; i++) {
			imageViews[i].setVisibility(ImageView.INVISIBLE);
		}
		
		cur.close();
		
		iv_notify = (ImageView) this.findViewById(R.id.iv_notify);
		mMessageNotifySelected = WeiyouService.mTabCollection.getPoiTopicMultiChatNotificationFlag(Long.parseLong(poiId));
		changeCheckBoxBackground(iv_notify, mMessageNotifySelected);
		RelativeLayout rl_item1 = (RelativeLayout) findViewById(R.id.rl_item1);
		Button exitButton = (Button) findViewById(R.id.bt_exit);
		exitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(EXIT_GROUP_DIALOG);
			}
		});
		rl_item1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mMessageNotifySelected = !mMessageNotifySelected;
				// The stored flag is the reverse of the checkbox: 0 is written when notifications
				// are selected and 1 when they are not.
				WeiyouService.mTabCollection.setPoiTopicMultiChatNotificationFlag(Long.parseLong(poiId), mMessageNotifySelected ? 0 : 1);
				changeCheckBoxBackground(iv_notify, mMessageNotifySelected);
			}
		});
	}
	
	
	private void changeCheckBoxBackground(ImageView view, boolean selected) {
		view.setImageResource(selected ? R.drawable.checkbox_2 : R.drawable.checkbox_1);
	}

	/**
	 * Only a failure for command number 166 is handled here: the exit progress dialog is removed
	 * and an error dialog is requested. Failures for other commands are ignored.
	 */
	public void networdFail(Intent intent) {
		int cmdNum = intent.getIntExtra("CmdNum", -1);
		if (cmdNum == 166) {
			removeDialog(EXIT_GROUP);
			showDialog(R.string.toast_net_error);
		}
	}
	
	private void showToast(int id) {
		// Reuses the single Toast made in onCreate, so a new message replaces the text of the one
		// showing instead of stacking another toast.
		mToast.setText(id);
		mToast.show();
	}

	public void showImage(ImageView imageView, String imageUrl) {
		File imageFile = BitmapUtil.getImageFile(imageUrl);
		// When the image is already cached on disk it is decoded directly; otherwise a group
		// placeholder is shown and a download is requested with action type 131. After that
		// download, the image is redrawn through changeAvatar.
		if (imageFile.exists()) {
			imageView.setImageBitmap(BitmapFactory
					.decodeFile(imageFile.getAbsolutePath()));
		} else {
			imageView.setImageResource(R.drawable.default_group_avatar);
			Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType",
					131);
			intent.putExtra("image_url", imageUrl);
			mContext.sendBroadcast(intent);
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Do nothing
		return false;
	}

	
	
}
