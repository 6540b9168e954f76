/*
 * Runs the settings screen: it builds the main settings layout, points each row at a sub-screen,
 * dialog or web page, and fills the profile header from the "PerfUserInfo" preferences. Account
 * work such as logout, clearing history, sending feedback or refreshing the profile is not done
 * here. It is requested by broadcasting a "weiyouUserLogInAndOut" intent whose integer ActionType
 * selects the operation, and the receiver registered in onCreate listens for the matching result
 * actions. The public handlers (removeIngDialog, uploadSignatureResult, activeNetworkFail,
 * closeWithoutNetwork) are not called from within this class. showPrefView must run before
 * refreshUserData, because refreshUserData writes into the header views that showPrefView looks
 * up.
 */
package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.PollParameters;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.component.MyMaxLengthTextWatcher;

/***
 * 此类是设置界面的显示类
 * 职责是页面的显示和各种子界面的跳转
 */
public class SettingView extends AbstractView {

	private static final String TAG = "SettingView";
	/**
	 * The three preference files are opened once in onCreate; mUserInfo holds every profile key
	 * that refreshUserData and refreshIsBoundImage read.
	 */
	public SharedPreferences mPrefs;
	public SharedPreferences mUserInfo;
	public SharedPreferences mRunnings;
	/**
	 * Stays null until the UPLOADING_DIALOG id is first built by onCreateDialog.
	 */
	public ProgressDialog queryProgressDialog = null;
	protected View mResetConfirmView = null;

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; an id with no case there
	 * makes onCreateDialog return null.
	 */
	protected static final int SIGNATURE_DIALOG = 2;
	protected static final int CLEAR_HISTORY_DIALOG = 3;
	protected static final int ING_CLEAR_DIALOG = 4;
	private static final int RESET_DIALOG = 0;
	private static final int ING_RESET_DIALOG = 1;
	public static final int SOUND_SETTING_DIALOG = 10;
	public static final int FEEDBACK_DIALOG = 5;
	public static final int UPLOADING_DIALOG = 13;
	public static final int RESET_NET_BYTES_DIALOG = 14;

	public static final int TELEPHONELINK_DIALOG = 12;
	/**
	 * The activity itself, set in onCreate and used as the Context inside the anonymous listeners.
	 */
	private SettingView mContext;

	/**
	 * Created together with the feedback dialog, so composeFeedbackPrefix may only run after
	 * FEEDBACK_DIALOG was built; its only callers are that dialog's own buttons.
	 */
	private EditText feedbackET;
	/**
	 * Re-entrancy guard for onSaveInstanceState when the save is routed through Instrumentation.
	 */
	private boolean inSaveInstanceState = false;
	/**
	 * Shared by the logout and clear-history progress dialogs; it holds whichever of the two was
	 * built last.
	 */
	private ProgressDialog mResetingDialog = null;
	private AlertDialog.Builder mBuilder;
	private ActionReceiver mReceiver = null;

	// Checkfriend option
	public boolean mOpencheckfriend = false;
	public boolean mOpenthroughnumberfriend = true;
	public boolean mOpenrecommendfriend = true;
	public boolean mOpenreceipt = true;
	public ProgressDialog mHoriDialog = null;
	public static final int GET_TIME = 1;
	private String signature = "";
	private String nick = "";
	/**
	 * Layout resource currently shown; onBackPressed compares it with setting_main.
	 */
	private int mContentViewResID = 0;

	private int verified = 0;

	private int verifiedtype = 0;
	/**
	 * One Toast is reused, so a new message replaces the text of the current one instead of
	 * queueing another toast.
	 */
	private Toast mToast;
	/**
	 * Fetched lazily by composeFeedbackPrefix on first use.
	 */
	public ConnectivityManager cm = null;

	/**
	 * Null until showPrefView looks it up, which is why refreshIsBoundImage checks it.
	 */
	private ImageView isBoundTelephone = null;
	
	private ImageView mGenderIV;
	
	private TextView mNickTV;
	
	private ImageView mAvatarIV;
	
	private ImageView mVipIV;
	
	private TextView mWeiboTV;
	

	@Override
	@SuppressLint("ShowToast")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.d(TAG, "SettingsView - onCreate()!");
		mContext = this;
		mBuilder = new AlertDialog.Builder(this);
		mUserInfo = getSharedPreferences("PerfUserInfo", Context.MODE_PRIVATE);
		mPrefs = getSharedPreferences("PerfStatus", Context.MODE_PRIVATE);
		mRunnings = getSharedPreferences("PerfRunningInfo",
				Context.MODE_PRIVATE);
		// Created with empty text; showToast swaps in the real message each time.
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		// The receiver is registered before the layout is built. The header itself is filled
		// later, by onResume, which follows onCreate.
		registerReceivers();
		showPrefView();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		// Reloads the header on every return to the screen, so preference changes made while
		// another activity was on top appear here.
		refreshUserData();
		refreshIsBoundImage();
		super.onResume();
	}
	
	/**
	 * Shows the bound icon only when both conditions hold. For example, a stored phone number with
	 * user_addlist 0 still shows not_bound_tele.
	 */
	private void refreshIsBoundImage() {
		if (isBoundTelephone != null) {
			if (!TextUtils.isEmpty(mUserInfo.getString(
					"user_phone_number", ""))
					&& mUserInfo.getInt("user_addlist", 0) != 0) {// 如果绑定了电话号码
				isBoundTelephone.setImageResource(R.drawable.bound_tele);
			} else {
				isBoundTelephone.setImageResource(R.drawable.not_bound_tele);
			}
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceivers();
		super.onDestroy();
	}

	private void unregisterReceivers() {
		// The null check and reset let this run twice safely; unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered.
		if (null != mReceiver) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	private void registerReceivers() {
		// An existing receiver is kept; the filter below lists every action it is registered for.
		if (null == mReceiver) {
			mReceiver = ReceiverFactory
					.create(37);
		}
		IntentFilter fil = new IntentFilter(
				"weiyouActionCloseSettingviewNoNetwork");
		fil.addAction("weiyouActionClearHistoryFinish");
		fil.addAction("weiyouActionSignatureUpload");
		fil.addAction("weiyouActionNetworkFail");
		fil.addAction("weiyouActionProfileAvatarChange");
		fil.addAction("weiyouActionRefreshSelfInfo");
		fil.addAction("weiyouActionExitAndFinishSetting");
		mContext.registerReceiver(mReceiver, fil);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog mDialog = null;
		switch (id) {
		case RESET_DIALOG:
			mBuilder = new AlertDialog.Builder(mContext);
			mBuilder.setTitle(R.string.setting_exit)
					.setMessage(R.string.confirm_exit)
					.setIcon(R.drawable.alertdialog_icon)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// The progress dialog is shown first, then the broadcast asks
									// for the operation with ActionType 27 and par1 set to true.
									showDialog(ING_RESET_DIALOG);
									Intent intent = new Intent(
											"weiyouUserLogInAndOut");
									intent.putExtra("ActionType", 27);
									intent.putExtra("par1", true);
									mContext.sendBroadcast(intent);
								}
							})
					.setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {

								}
							});
			mDialog = mBuilder.create();
			break;
		// if user clicked exit button,show this dialog
		case ING_RESET_DIALOG:
			mResetingDialog = new ProgressDialog(mContext);
			mResetingDialog.setMessage(mContext
					.getText(R.string.sta_logouting));
			mResetingDialog.setCancelable(true);
			mDialog = mResetingDialog;
			break;
		case CLEAR_HISTORY_DIALOG:
			mBuilder = new AlertDialog.Builder(this);
			mBuilder.setTitle(R.string.setting_clear_history)
					.setMessage(R.string.confirm_clear_history)
					.setIcon(R.drawable.alertdialog_icon)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// The clearing progress dialog opened here is removed by
									// removeIngDialog.
									showDialog(ING_CLEAR_DIALOG);
									Intent intent = new Intent(
											"weiyouUserLogInAndOut");
									intent.putExtra("ActionType", 43);
									mContext.sendBroadcast(intent);
								}
							})
					.setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {

								}
							});
			mDialog = mBuilder.create();
			break;
		case ING_CLEAR_DIALOG:
			mResetingDialog = new ProgressDialog(mContext);
			mResetingDialog.setMessage(mContext
					.getText(R.string.sta_clearing));
			mResetingDialog.setCancelable(true);
			mDialog = mResetingDialog;
			break;

		case FEEDBACK_DIALOG:
			mBuilder = new AlertDialog.Builder(this);
			LayoutInflater mInflater = mContext.getLayoutInflater();
			View view = mInflater.inflate(R.layout.feedback_box, null);
			feedbackET = (EditText) view.findViewById(R.id.et_feedback);
			// The watcher caps input at 140 characters and is given the limit message already
			// formatted with that same number.
			feedbackET.addTextChangedListener(new MyMaxLengthTextWatcher(
					mContext, 140, String.format(
							mContext.getString(R.string.max_length_limit), 140),
					false));
			mBuilder.setTitle(R.string.setting_feedback)
					.setPositiveButton(R.string.bt_send,
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// Whitespace-only input is rejected with a toast; otherwise
									// the untrimmed text is sent with IsPostWeibo false.
									if (feedbackET.getText().toString().trim()
											.length() > 0) {
										Intent intent = new Intent(
												"weiyouUserLogInAndOut");
										intent.putExtra("ActionType", 34);
										intent.putExtra("par1", feedbackET
												.getText().toString());
										intent.putExtra("IsPostWeibo", false);
										mContext.sendBroadcast(intent);
										// Resets the field to the prefix, so the cached dialog
										// shows it the next time it opens. On the very first open
										// the field starts empty, because the prefix is written
										// only by these button handlers.
										composeFeedbackPrefix();
									} else {
										showToast(R.string.toast_no_empty);
									}

								}
							})
					.setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// Cancel also discards typed text and restores the prefix.
									composeFeedbackPrefix();

								}
							}).setView(view);
			mDialog = mBuilder.create();
			break;
		case UPLOADING_DIALOG:
			queryProgressDialog = new ProgressDialog(mContext);
			queryProgressDialog.setMessage(mContext
					.getString(R.string.status_uploading));
			queryProgressDialog.setCancelable(true);
			mDialog = queryProgressDialog;
			break;
		}
		return mDialog;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// When this activity is hosted inside a parent activity, the state is saved through
		// Instrumentation. That call calls back into this method, so the flag sends the nested
		// call down the super path. Any exception falls back to super, and finally clears the
		// flag.
		if (getParent() == null || inSaveInstanceState) {
			super.onSaveInstanceState(outState);
		} else {
			inSaveInstanceState = true;
			try {
				Instrumentation i = new Instrumentation();
				i.callActivityOnSaveInstanceState(this, outState);
			} catch (Exception e) {
				super.onSaveInstanceState(outState);
			} finally {
				inSaveInstanceState = false;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request and result codes are ignored; any sub-screen started for a result triggers a
		// header reload.
		refreshUserData();

	}

	// 让退格直接跳到离开设置页面
	@Override
	public void onBackPressed() {
		// If another layout is showing, the main layout is rebuilt and the header refilled instead
		// of leaving the screen.
		if (mContentViewResID != R.layout.setting_main) {
			showPrefView();
			refreshUserData();
		} else
			super.onBackPressed();
	}

	// 让屏蔽搜索按钮
	@Override
	public boolean onSearchRequested() {
		// Returning false means the search key does nothing on this screen.
		return false;
	}

	public void refreshUserData() {

		// An empty nick means no profile is stored yet: a refresh is requested, and the header is
		// left as it is.
		nick = mUserInfo.getString("UserNick", "");
		if (TextUtils.isEmpty(nick)) {
			Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 109);
			sendBroadcast(intent);
		} else {
			// Also requests a refresh when last_templates_update_time is over 30 minutes old
			// (1000*60*30 = 1,800,000 ms). With the default of 0 the difference equals the current
			// epoch time, so every resume asks again until a time is stored.
			if ((System.currentTimeMillis() - mUserInfo.getLong(
					"last_templates_update_time", 0)) > (1000 * 60 * 30)) {
				Intent intent = new Intent("weiyouUserLogInAndOut");
				intent.putExtra("ActionType", 109);
				sendBroadcast(intent);
			}
			
			signature = mUserInfo.getString("UserSignature", "");
			mNickTV.setText(nick);
			mWeiboTV.setText(signature);
			int gender = mUserInfo.getInt("UserGender", 0);
			MyLog.d("SettingView", "Avatar path " + mUserInfo.getString("UserAvatarPath", ""));
			// The stored avatar path and the gender go to BitmapUtil. Gender 1 selects the girl
			// icon; any other value selects the boy icon.
			mAvatarIV.setImageBitmap(BitmapUtil.getAvatarBitmap(mUserInfo.getString("UserAvatarPath", ""), mContext, gender));
			mGenderIV.setImageResource((gender == 1) ? R.drawable.profile_girl : R.drawable.profile_boy);
			
			verified = mUserInfo.getInt("UserVerified", 0);
			// The verified type defaults to -1 while verified defaults to 0; UIUtil.setVipIcon
			// receives both.
			verifiedtype = mUserInfo.getInt("UserVerifiedType", -1);
			UIUtil.setVipIcon(verified, verifiedtype, mVipIV);
		}
	}

	private void showPrefView() {
		// setContentView replaces every view, so all view fields are looked up and all listeners
		// are attached again below.
		setContentView(R.layout.setting_main);
		mContentViewResID = R.layout.setting_main;
		RelativeLayout editInfoRelativeLayout = (RelativeLayout) findViewById(R.id.rl_edit_info);
		RelativeLayout weiboRL = (RelativeLayout) findViewById(R.id.rl_weibo);
		RelativeLayout notificationRL = (RelativeLayout) findViewById(R.id.rl_notification);
		RelativeLayout backgroundRL = (RelativeLayout) findViewById(R.id.rl_changebackground);
		RelativeLayout telephonelinkRL = (RelativeLayout) findViewById(R.id.rl_telephonelink);
		RelativeLayout privatesettingRL = (RelativeLayout) findViewById(R.id.rl_privatesetting);
		RelativeLayout bannedlistRL = (RelativeLayout) findViewById(R.id.rl_bannedlist);
		RelativeLayout commonsettingRL = (RelativeLayout) findViewById(R.id.rl_common);
		RelativeLayout pluginRL = (RelativeLayout) findViewById(R.id.rl_plugin);
		RelativeLayout trafficRL = (RelativeLayout) findViewById(R.id.rl_traffic);
		RelativeLayout givemarkRL = (RelativeLayout) findViewById(R.id.rl_givemark);
		RelativeLayout helpRL = (RelativeLayout) findViewById(R.id.rl_help);
		RelativeLayout aboutRL = (RelativeLayout) findViewById(R.id.rl_about);
		RelativeLayout clearRL = (RelativeLayout) findViewById(R.id.rl_clear);
		Button logoutBt = (Button) findViewById(R.id.bt_logout);
		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SettingView.this.finish();

			}
		});

		isBoundTelephone = (ImageView) findViewById(R.id.image_is_bound);
		
		mGenderIV = (ImageView) findViewById(R.id.iv_gender);
		mNickTV = (TextView) findViewById(R.id.tv_nick_name2);
		
		mAvatarIV = (ImageView) findViewById(R.id.image_avatar);

		mVipIV = (ImageView) findViewById(R.id.image_v_icon);
		mWeiboTV = (TextView) findViewById(R.id.tv_weibo_value);
		// Sets the bound icon as soon as its view exists, without waiting for onResume.
		refreshIsBoundImage();

		editInfoRelativeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext,
						MyInfoView.class);
				mContext.startActivity(intent);

			}
		});
		weiboRL.setOnClickListener(new OnClickListener()

		{
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(
						mContext, WebPageView.class);
				// The profile page address is built from the account id that XmsConn.getWeiboId
				// returns.
				it.putExtra(
						"target_url",
						"http://m.weibo.cn/u/"
								+ XmsConn.getWeiboId(mContext) + "?wm=3002");
				startActivity(it);
			}
		});
		notificationRL.setOnClickListener(new OnClickListener()

		{
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(
						mContext,
						SecondaryFlingSettingView.class);
				// settingIntoFlag picks the section SecondaryFlingSettingView opens; this screen
				// uses 0, 1, 2, 4 and 5. Starting it for a result makes onActivityResult refresh
				// the header on return.
				intent.putExtra("settingIntoFlag", 0);
				startActivityForResult(intent, 0);

			}
		});
		backgroundRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(
						mContext,
						SecondaryFlingSettingView.class);
				intent.putExtra("settingIntoFlag", 1);
				startActivityForResult(intent, 0);

			}
		});
		telephonelinkRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent myIntent = new Intent(
						mContext,
						ContactsMatchStartView.class);
				startActivity(myIntent);
			}
		});
		privatesettingRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						SecondaryFlingSettingView.class);
				intent.putExtra("settingIntoFlag", 2);
				startActivityForResult(intent, 0);
			}
		});
		bannedlistRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(
						mContext,
						WeiboBlacklistsView.class);
				startActivity(myIntent);
			}
		});
		commonsettingRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						SecondaryFlingSettingView.class);
				intent.putExtra("settingIntoFlag", 4);
				startActivityForResult(intent, 0);
			}
		});
		pluginRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						FriendAssistant.class);
				mContext.startActivity(intent);
			}
		});
		trafficRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						SecondaryFlingSettingView.class);
				intent.putExtra("settingIntoFlag", 5);
				startActivityForResult(intent, 0);
			}
		});
		givemarkRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				giveMark();
			}
		});
		helpRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext,
						WebPageView.class);
				it.putExtra("target_url",
						"http://liao.sina.cn/weiyou_faqs?platform=android&version=2.3.528");
				startActivity(it);
			}
		});
		aboutRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						SecondarySettingView.class);
				// Title carries a string resource id, not the text.
				intent.putExtra("Title", R.string.setting_about);
				mContext.startActivity(intent);
			}
		});
		clearRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(CLEAR_HISTORY_DIALOG);
			}
		});
		logoutBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(RESET_DIALOG);
			}
		});

	}

	public void closeWithoutNetwork() {

		// Hands result code 10 to the caller before closing.
		setResult(10);
		finish();

	}

	public void removeIngDialog() {
		// removeDialog, unlike dismiss, drops the cached instance, so the next ING_CLEAR_DIALOG is
		// built anew. The success toast is shown whether or not a dialog was open.
		if (mResetingDialog != null && mResetingDialog.isShowing()) {
			removeDialog(ING_CLEAR_DIALOG);
		}
		showToast(R.string.clearthreadsuccess);

	}

	public void uploadSignatureResult(Intent intent) {

		// A missing RespCode reads as 0 and is handled as success.
		final int code = intent.getIntExtra("RespCode", 0);

		if (code == 0) {
			// On success the signature held in the field is persisted; on any other code the
			// header is reloaded from the stored preferences.
			mUserInfo.edit()
					.putString("UserSignature", signature)
					.commit();
		} else
			refreshUserData();
	}

	private void composeFeedbackPrefix() {

		if (cm == null)
			cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Stays empty when there is no active network, leaving the last field of the prefix blank.
		String networktype = "";
		if (cm.getActiveNetworkInfo() != null) {
			networktype = cm.getActiveNetworkInfo().getTypeName();
			// getTypeName returns names such as "WIFI" or "MOBILE". For mobile data, the name of
			// the preferred APN replaces it when the telephony provider returns a row.
			if (networktype.equalsIgnoreCase("mobile")) {
				
				// use the preferred APN name as the network type
				Cursor mCursor = getContentResolver().query(
						Uri.parse("content://telephony/carriers/preferapn"),
						new String[] { "name" }, 
						null,
						null,
						null);
				if (mCursor != null)
					try {
						if (mCursor.moveToFirst()) {
							networktype = mCursor.getString(0);
						}
					} finally {
						// The cursor is closed in finally even if reading the row throws.
						mCursor.close();
					}
			}
		}

		// %1$s appears twice, so the official account name fills both the mention and the tag. On
		// Wi-Fi, for example, the prefix ends with ",WIFI,".
		String prefix = String
				.format("@%1$s #%1$s意见反馈# 版本%2$s,型号%3$s,系统%4$s,%5$s,",
						this.getString(R.string.official_account_name),
						PollParameters.getVersionString(),
						android.os.Build.MODEL,
						android.os.Build.VERSION.RELEASE, networktype);
		feedbackET.setText("");
		feedbackET.append(prefix);
		MyLog.d(TAG, "Networktype " + networktype);
	}

	private void giveMark() {
		try {
			// The market: URI opens the store entry for this package.
			Uri uri = Uri.parse("market://details?id=com.weibo.messenger");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {

			showToast(R.string.setting_no_market);
		}
	}

	public void showToast(int res) {
		mToast.setText(res);
		mToast.show();
	}

	public void activeNetworkFail(Intent intent) {

		// After a network failure the header is reloaded from the preferences, discarding unsaved
		// on-screen values.
		showToast(R.string.toast_network_fails);
		refreshUserData();
	}
}
