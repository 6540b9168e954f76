/*
 * Builds one of six settings screens, chosen by the integer extra settingIntoFlag: notification,
 * chat background, private, plugin, general and traffic statistics. showPrefView picks the screen
 * in both onCreate and onResume, so each resume inflates the layout anew and reloads every toggle
 * from SharedPreferences. Most toggles flip a boolean field, redraw a checkbox image through
 * changeCheckBoxBackground and commit the value to the PerfStatus preferences. The private and
 * plugin toggles instead broadcast the "weiyouUserLogInAndOut" action with an ActionType code. A
 * receiver is registered in onCreate and unregistered in onDestroy, while onActivityResult and
 * onCreateDialog handle the notification-time picker and the traffic reset.
 */
package com.weibo.messenger.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.NetUtil;
import com.weibo.messenger.utils.UIUtil;

/**
 * 抽屉菜单◇--设置◇-----
--------[个人设置]
--------[通用设置]
--------[通知设置]
--------[插件设置]
 
 */
public class SecondaryFlingSettingView extends AbstractView
{
	private final static String TAG = "SecondaryFlingSettingView";
	/**
	 * mUserInfo supplies the bound phone number, and mPrefs (the PerfStatus file) stores every
	 * toggle and the notification hours these screens edit; all three are opened in onCreate
	 * before any screen is built.
	 */
	public SharedPreferences mUserInfo, mPrefs, mRunnings;	
	/**
	 * Points at this activity itself, so anonymous listeners can pass it wherever a Context is
	 * needed without qualifying the outer this.
	 */
	private SecondaryFlingSettingView mContext;
	/**
	 * Replaced with a fresh builder each time the reset-traffic dialog is created, so the one made
	 * in onCreate only serves until then.
	 */
	private AlertDialog.Builder mBuilder;
	
	
	
	//小喇叭时间
	public final static int GET_TIME = 1;
	
	/**
	 * Dialog id for the progress dialog built in onCreateDialog; it must differ from
	 * RESET_NET_BYTES_DIALOG because showDialog caches dialogs per id.
	 */
	public final static int INSTALL_PLUGIN_DIALOG = 11;
	private ProgressDialog mInstallPluginDialog;
	//插件设置
	private RelativeLayout mFriendassistantInstallRL;
	private ImageView pluginDisplayCheckBox;
	/**
	 * Initial value only; refreshPluginDisplay overwrites it from the add-ons table before the
	 * plugin checkbox is first drawn.
	 */
	private boolean mPluginDisplay = true;
			
	//通知设置
	private ImageView mVibrateIV, mSoundIV, mNotifyIV;
	/**
	 * These three defaults match the defaults passed to getBoolean in showNotificationSetting, so
	 * with no stored values sound and popup show on and vibrate off.
	 */
	private boolean mNotifyVibrate = false;
	private boolean mNotifySound = true;
	private boolean mNotifyPopup = true;	
	private RelativeLayout notifytimerl;
	private RelativeLayout soundAndVibraterl;
	
	//通用设置
	private ImageView settingCommonCheckBox1, settingCommonCheckBox2, settingCommonCheckBox4; 
	private RelativeLayout mSettingCommonRL1, mSettingCommonRL2, mSettingCommonRL4;
	/**
	 * Flags for the general and private screens; each is replaced from mPrefs before its checkbox
	 * is drawn.
	 */
	private boolean mSettingCommon1 = false;
	private boolean mSettingCommon2 = false;
	private boolean mSettingCommon4 = false;
	/**
	 * Holds 1 when auto-rotation is being switched on and 0 when off; its decimal string is the
	 * value written to the system setting.
	 */
	private int settingCommon4Value;	
	private ImageView backgroundLogoCheckBox;
	private boolean mOpenBackgroundLogo = true;
	
	//个人设置
	private ImageView readReceiptCheckBox, checkFriendCheckBox, throughNumberFriendCheckBox, recommendFriendCheckBox, showGroupCheckBox;
	/**
	 * Public flags for the private screen, reloaded in showPrivateSetting and sent together by
	 * savePrivateSettings; the initializers match the getBoolean defaults used there.
	 */
	public boolean mOpenCheckFriend = false;
	public boolean mOpenThroughNumberFriend = true;
	public boolean mOpenRecommendFriend = true;
	public boolean mOpenReceipt = true;
	public boolean mOpenGroup = true;
	/**
	 * Spinner overlay for the private screen; setProgressBarShow toggles it and relies on
	 * showPrivateSetting having assigned it first.
	 */
	private RelativeLayout mProgressRelativeLayout;
	//流量统计
	private TextView mWifiHistotyTextView, mMoblieHistotyTextView, mWifiTodayTextView, mMobileTodayTextView, mHistoryStatisticsTitle;
	
	//接受广播
	private ActionReceiver mReciver = null;

	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one already on
	 * screen instead of queuing another toast.
	 */
	private Toast mToast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		MyLog.d(TAG, "SettingsView - onCreate()!");
		mContext = this;
		
		mBuilder = new AlertDialog.Builder(this);
		
		// Preferences must be opened before registerReceivers and showPrefView, because the screen
		// builders read mPrefs and mUserInfo right away.
		mUserInfo = getSharedPreferences("PerfUserInfo", Context.MODE_PRIVATE);
		mPrefs = getSharedPreferences("PerfStatus", Context.MODE_PRIVATE);
		mRunnings = getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE); 
		
		// Created with empty text; showToast sets the real message before each show.
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		// Registration happens before showPrefView, which may send broadcasts from the private or
		// plugin screen; unregisterReceivers in onDestroy undoes it.
		registerReceivers();
		showPrefView();	
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// Rebuilding the screen here reloads every toggle from preferences, so values changed
		// while the activity was in the background show up on return; it also means the first
		// screen is built twice, once in onCreate and once here.
		showPrefView();
	}
	
	@Override
	public void onBackPressed() 
	{
		// Every screen's back arrow calls this method, so the arrow and the back key behave alike.
		super.onBackPressed();
	}

	/**
	 * 显示选定的状态视图
	 * 
	 */
	private void showPrefView()
	{
		// A missing extra defaults to 0, the notification screen; a value outside 0 to 5 falls to
		// default and sets no layout at all.
		int intentFlag = getIntent().getIntExtra("settingIntoFlag", 0);
		switch(intentFlag){			
		case 0:
			showNotificationSetting();
			break;
		case 1:
			showChangeBackground();
			break;
		case 2:
		{
			showPrivateSetting();
			break;	
		}
		case 3:
		{
			showPluginSetting();			
			break;
		}
		case 4:
		{	
			showCommonSetting();
			break;
		}
		case 5:
		{
			showTrafficStatistics();
			break;
		}
		default:
			break;
		}		
	}
	
	/**
	 * 显示通知设置
	 */
	private void showNotificationSetting(){
		
		// Each screen calls setContentView, which discards the previous view tree, so every view
		// field is looked up again after it and listeners from an earlier build go away with their
		// views.
		setContentView(R.layout.setting_notification);		
						
		//设置震动
		RelativeLayout vibraterl = (RelativeLayout) findViewById(R.id.rl_vibrate);
		
		//设置声音
		RelativeLayout soundrl = (RelativeLayout) findViewById(R.id.rl_sound);
		
		notifytimerl = (RelativeLayout) findViewById(R.id.rl_notification_time);
		
		soundAndVibraterl = (RelativeLayout) findViewById(R.id.rl_sound_vibrate);
		
		//开启弹窗提示
		RelativeLayout notifyrl = (RelativeLayout) findViewById(R.id.rl_notification);
		
		//设置提示时间		
		TextView notifyTimeValue = (TextView) findViewById(R.id.tv_notifytime_value);
		// Hours are whole numbers with defaults 0 and 24. Example: 8 and 22 shows "8:00~22:00"; 22
		// and 8 wraps past midnight and shows "22:00~次日8:00"; equal hours such as 9 and 9 show
		// "无". onActivityResult repeats the same three-way formatting.
		int notifyTimeStart = mPrefs.getInt("NotifyTimeStart", 0);
		int notifyTimeEnd = mPrefs.getInt("NotifyTimeEnd", 24);
		if (notifyTimeStart < notifyTimeEnd){
			notifyTimeValue.setText(notifyTimeStart + ":00~" + notifyTimeEnd + ":00");
		}
		else if (notifyTimeStart > notifyTimeEnd){
			notifyTimeValue.setText(notifyTimeStart + ":00" + "~" + "次日" + notifyTimeEnd + ":00");
		}
		else{
			notifyTimeValue.setText("无");
		}					
		
		//震动复选框
		mVibrateIV = (ImageView) findViewById(R.id.iv_vibrate);		
		//声音复选框
		mSoundIV = (ImageView ) findViewById(R.id.iv_sound);		
		//开启弹窗提示复选框
		mNotifyIV = (ImageView ) findViewById(R.id.iv_notification);
		
		// The keys and defaults here must stay in step with the field initializers and with the
		// writes in the click handlers below.
		mNotifyVibrate = mPrefs.getBoolean("NotificationVibrate", false);										
		mNotifySound = mPrefs.getBoolean("NotificationSound", true);							
		mNotifyPopup = mPrefs.getBoolean("NotificationPopup", true);			
		
		changeCheckBoxBackground(mVibrateIV, mNotifyVibrate);								
		changeCheckBoxBackground(mSoundIV, mNotifySound);								
		changeCheckBoxBackground(mNotifyIV, mNotifyPopup);
		
		// The time row and the sound/vibrate row only apply while popups are on, so their
		// visibility follows mNotifyPopup both here and in the popup handler.
		if (mNotifyPopup)
		{
			notifytimerl.setVisibility(RelativeLayout.VISIBLE);
			soundAndVibraterl.setVisibility(RelativeLayout.VISIBLE);
		}
		else
		{
			notifytimerl.setVisibility(RelativeLayout.GONE);		
			soundAndVibraterl.setVisibility(RelativeLayout.GONE);
		}
												
								
		//开启弹窗提示
		notifyrl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) 
			{
				{
					
					// The flag flips first, then the dependent rows are hidden or shown, and the
					// popup value itself is committed last.
					mNotifyPopup = !mNotifyPopup;
			
					if (mNotifyPopup)
					{
						notifytimerl.setVisibility(RelativeLayout.VISIBLE);
						soundAndVibraterl.setVisibility(RelativeLayout.VISIBLE);
					}
					else
					{
						notifytimerl.setVisibility(RelativeLayout.GONE);						
						soundAndVibraterl.setVisibility(RelativeLayout.GONE);
						
						// Turning popups off also forces vibrate and sound off and commits both,
						// so re-enabling popups later shows them unchecked until the user turns
						// them on again.
						mNotifyVibrate = false;										
						mNotifySound = false;	
						
						changeCheckBoxBackground(mVibrateIV, mNotifyVibrate);								
						mPrefs.edit().putBoolean("NotificationVibrate", mNotifyVibrate).commit();
						
						changeCheckBoxBackground(mSoundIV, mNotifySound);								
						mPrefs.edit().putBoolean("NotificationSound", mNotifySound).commit();	
					}
					
					changeCheckBoxBackground(mNotifyIV, mNotifyPopup);
					mPrefs.edit().putBoolean("NotificationPopup", mNotifyPopup).commit();
														
				}
			}
		});
		
		//设置震动
		vibraterl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) 
			{							
				// Vibrates once only when the new state is on, as a preview; turning it off is
				// silent.
				mNotifyVibrate = !mNotifyVibrate;
												
				if (mNotifyVibrate)
				{
					UIUtil.performVibrate(mContext);
				}
								
				changeCheckBoxBackground(mVibrateIV, mNotifyVibrate);
				
				mPrefs.edit().putBoolean("NotificationVibrate", mNotifyVibrate).commit();
			}
		});
				
				
		//设置声音
		soundrl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) 
			{
				// Unlike the vibrate handler, this one commits the new value before playing the
				// preview sound.
				mNotifySound = !mNotifySound;					
				changeCheckBoxBackground(mSoundIV, mNotifySound);
				mPrefs.edit().putBoolean("NotificationSound", mNotifySound).commit();
														
				if (mNotifySound)
				{
					UIUtil.performMyNotificationSound(mContext);
				}
			}
					
		});
						
				
		notifytimerl.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View arg0) 
			{
				// Uses request code GET_TIME; onActivityResult expects the picker to finish with
				// result code GET_TIME and an int array extra holding the start and end hours.
				Intent intent = new Intent();
				intent.setClass(mContext, NotifyTime.class);
				startActivityForResult(intent, GET_TIME);						
			}
		});	
		
		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});		
	}
	
	/**
	 * Shows checkbox_2 for true and checkbox_1 for false; every toggle on all screens redraws
	 * through this, so a new checkbox style needs only this change.
	 */
	private void changeCheckBoxBackground(ImageView changeCheckBox, boolean checkBoxControl){
		
		if (checkBoxControl){
			changeCheckBox.setImageResource(R.drawable.checkbox_2);
		}
		else{
			changeCheckBox.setImageResource(R.drawable.checkbox_1);
		}
	}
	
	private void showChangeBackground(){
		
		// Chat background screen: one row opens SelectBackground, the other stamps a single
		// background on every conversation.
		setContentView(R.layout.setting_changebackground);
		RelativeLayout selectbackgroundrl=(RelativeLayout) findViewById(R.id.rl_selectbackground);
		
		RelativeLayout applyforallbackgroundrl=(RelativeLayout) findViewById(R.id.rl_applyforallbackground);
		
		selectbackgroundrl.setOnClickListener(new OnClickListener(){			

			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(SecondaryFlingSettingView.this.mContext, SelectBackground.class);
				it.putExtra("CustomBackground", true);
				SecondaryFlingSettingView.this.startActivity(it);
				}	
			}			
		);
			
		applyforallbackgroundrl.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Sets background_id to 99 in both the threads and multi-chat tables; the null
				// where clause and arguments mean every row in each table is updated.
				ContentValues cv = new ContentValues();
				cv.put("background_id", 99);

				// The two row counts are summed only to decide feedback: with both tables empty
				// the sum is 0 and no toast appears. Example: 3 thread rows and 2 group-chat rows
				// give 5 and the success toast.
				int updateCount = 0;
				updateCount += WeiyouService.mTabCollection.weiThreadsTable.update(cv, null, null);
				updateCount += WeiyouService.mTabCollection.weiMultiChatsTable.update(cv, null, null);
				MyLog.d(TAG, "updateCount " + updateCount);				
				if (updateCount > 0){
					showToast(R.string.update_success);	
				}								
			}		
			
		});
		
		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});		
	}
	
	/**
	 * 显示个人设置
	 */
	
	public void showPrivateSetting()
	{			
		// Private screen: SettingCommon2 lives here and is stored only in mPrefs, while the five
		// privacy flags are pushed out by savePrivateSettings.
		setContentView(R.layout.setting_privatesetting);
		
		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
				
		mSettingCommon2 = mPrefs.getBoolean("SettingCommon2", false);
		
		settingCommonCheckBox2 = (ImageView) findViewById(R.id.iv_setting_common2);
		changeCheckBoxBackground(settingCommonCheckBox2, mSettingCommon2);
		
		mSettingCommonRL2 = (RelativeLayout) findViewById(R.id.rl_setting_common2);
		mSettingCommonRL2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				mSettingCommon2 = !mSettingCommon2;
				changeCheckBoxBackground(settingCommonCheckBox2, mSettingCommon2);
				mPrefs.edit().putBoolean("SettingCommon2", mSettingCommon2).commit();
			}
		});
				
		RelativeLayout checkFriendRL = (RelativeLayout) findViewById(R.id.rl_check_friend);
		RelativeLayout throughNumberFriendRL = (RelativeLayout) findViewById(R.id.rl_throughnumber_friend);
		
		//如果没有绑定手机号，就隐藏"通过手机号查找好友"
		TextView tv_mobile_tip = (TextView) findViewById(R.id.tv_mobile_tip);
		// An empty or missing user_phone_number hides both the tip and the find-by-number row, so
		// that flag can only be toggled once a number is stored.
		if(TextUtils.isEmpty(mUserInfo.getString("user_phone_number", ""))) 
		{
			tv_mobile_tip.setVisibility(View.GONE);
			throughNumberFriendRL.setVisibility(View.GONE);
		}
		else
		{
			tv_mobile_tip.setVisibility(View.VISIBLE);
			throughNumberFriendRL.setVisibility(View.VISIBLE);
		}		
		
		RelativeLayout recommendFriendRL = (RelativeLayout) findViewById(R.id.rl_recommend_friend);
		RelativeLayout readReceiptRL = (RelativeLayout) findViewById(R.id.rl_receipt);
		RelativeLayout showGroupRL = (RelativeLayout) findViewById(R.id.rl_show_group);	
		
		checkFriendCheckBox = (ImageView) findViewById(R.id.iv_check_friend);
		throughNumberFriendCheckBox = (ImageView) findViewById(R.id.iv_throughnumber_friend);
		recommendFriendCheckBox = (ImageView) findViewById(R.id.iv_recommend_friend);
		readReceiptCheckBox = (ImageView) findViewById(R.id.iv_receipt);
		showGroupCheckBox = (ImageView) findViewById(R.id.iv_show_group);
		
		
		mProgressRelativeLayout = (RelativeLayout) findViewById(R.id.spinner_layout);
		//第一次启动时，显示转轮，
		if(!mPrefs.contains("OpenGroup"))
		{						
			mProgressRelativeLayout.setVisibility(RelativeLayout.VISIBLE);	
			
			Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 68);			
			mContext.sendBroadcast(intent);
		}
		
		// Read right after the broadcast is sent, so these reflect whatever is stored at this
		// moment; later changes appear on the next showPrefView.
		mOpenCheckFriend = mPrefs.getBoolean("OpenCheckFriend", false);
		mOpenThroughNumberFriend = mPrefs.getBoolean("OpenThroughNumberFriend", true);
		mOpenRecommendFriend = mPrefs.getBoolean("OpenRecommendFriend", true);
		mOpenReceipt = mPrefs.getBoolean("OpenReceipt", true);
		mOpenGroup = mPrefs.getBoolean("OpenGroup", true);
		
		changeCheckBoxBackground(checkFriendCheckBox, mOpenCheckFriend);
		changeCheckBoxBackground(throughNumberFriendCheckBox, mOpenThroughNumberFriend);
		changeCheckBoxBackground(recommendFriendCheckBox, mOpenRecommendFriend);
		changeCheckBoxBackground(readReceiptCheckBox, mOpenReceipt);		
		changeCheckBoxBackground(showGroupCheckBox, mOpenGroup);		
						
		checkFriendRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				{
					// Each of the first four privacy toggles flips its flag, redraws, and
					// broadcasts the full set; none of them writes mPrefs here.
					mOpenCheckFriend = !mOpenCheckFriend;
					changeCheckBoxBackground(checkFriendCheckBox, mOpenCheckFriend);
					savePrivateSettings();
				}				
			}
		});
		
		throughNumberFriendRL.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							{
								mOpenThroughNumberFriend = !mOpenThroughNumberFriend;
								changeCheckBoxBackground(throughNumberFriendCheckBox, mOpenThroughNumberFriend);
								savePrivateSettings();
							}				
						}
					});
		
		recommendFriendRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				{
					mOpenRecommendFriend = !mOpenRecommendFriend;
					changeCheckBoxBackground(recommendFriendCheckBox, mOpenRecommendFriend);	
					savePrivateSettings();
				}				
			}
		});
		
		readReceiptRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				{
					mOpenReceipt = !mOpenReceipt;
					changeCheckBoxBackground(readReceiptCheckBox, mOpenReceipt);
					savePrivateSettings();
				}				
			}
			
		});		
		
		//开启分组
		showGroupRL.setOnClickListener(new OnClickListener() {
							
			@Override
			public void onClick(View v) {
				{
					// The group toggle is the only privacy flag also committed to mPrefs, which
					// stops the first-visit branch above on later visits.
					mOpenGroup = !mOpenGroup;
					changeCheckBoxBackground(showGroupCheckBox, mOpenGroup);	
					savePrivateSettings();
					mPrefs.edit().putBoolean("OpenGroup", mOpenGroup).commit();
				}				
			}
		});		
	}
	
	/**
	 * Public, so it can be called from outside this class; false uses INVISIBLE rather than GONE,
	 * so the overlay keeps its layout space.
	 */
	public void setProgressBarShow(Boolean isShow){
		if(isShow){
			mProgressRelativeLayout.setVisibility(RelativeLayout.VISIBLE);
		}else{
			mProgressRelativeLayout.setVisibility(RelativeLayout.INVISIBLE);
		}		
	}
	
	/**
	 * Sends all five privacy flags at once with ActionType 67 on the weiyouUserLogInAndOut action,
	 * so a listener always gets the complete state rather than the single change.
	 */
	private void savePrivateSettings()
	{
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("OpenCheckFriend", mOpenCheckFriend);
		intent.putExtra("OpenThroughNumberFriend", mOpenThroughNumberFriend);
		intent.putExtra("OpenReceipt", mOpenReceipt);
		intent.putExtra("OpenGroup", mOpenGroup);
		intent.putExtra("OpenRecommendFriend", mOpenRecommendFriend);
		intent.putExtra("ActionType", 67);
				
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * 显示插件设置
	 */
	
	private void showPluginSetting(){
		
		// Plugin screen: one row opens FriendAssistant, the other toggles plugin display in the
		// favorites list.
		setContentView(R.layout.setting_plugin);
		
		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		
		mFriendassistantInstallRL = (RelativeLayout) findViewById(R.id.rl_friendassistant_plugin);
		mFriendassistantInstallRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{		
				MyLog.d(TAG, "Friendassistant plugin click!");
				Intent intent = new Intent(mContext, FriendAssistant.class);
				mContext.startActivity(intent);
			}
		});
		
		RelativeLayout pluginDisplayLL = (RelativeLayout) findViewById(R.id.rl_plugin_display);
		pluginDisplayCheckBox = (ImageView) findViewById(R.id.iv_plugin_display);		
		pluginDisplayLL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// The new value is only broadcast with ActionType 64 and par1; it is not written
				// locally, and refreshPluginDisplay later reloads it from the add-ons table.
				mPluginDisplay = !mPluginDisplay;
				
				changeCheckBoxBackground(pluginDisplayCheckBox, mPluginDisplay);
				
				Intent intent = new Intent("weiyouUserLogInAndOut");
				intent.putExtra("ActionType", 64);
				intent.putExtra("par1", mPluginDisplay);				
				mContext.sendBroadcast(intent);
			}
		});
		
		// Must follow the findViewById for pluginDisplayCheckBox, since refreshPluginDisplay draws
		// into that view.
		refreshPluginDisplay();
	}
	
	public void refreshPluginDisplay()
	{
		// The add-ons table decides the checkbox state here; this method also runs when
		// onActivityResult receives result code 10.
		mPluginDisplay = WeiyouService.mTabCollection.weiAddOnsTable.isVisibleInFavList();

		changeCheckBoxBackground(pluginDisplayCheckBox, mPluginDisplay);
	}
	
	private void showCommonSetting(){
		
		// General screen: two toggles are plain preferences, and the rotation toggle both mirrors
		// and writes the system ACCELEROMETER_ROTATION setting.
		setContentView(R.layout.setting_common);
		
		//是否开启重力感应
		int accelerometerDefault = Settings.System.getInt(
				mContext.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);		
		// The system setting wins over the stored preference: it is read with default 0, any
		// nonzero value counts as on, and the result is committed before being read back. Example:
		// a system value of 1 stores and shows SettingCommon4 as true, whatever was stored before.
		if (accelerometerDefault == 0) {
			mSettingCommon4 = false;			
		} else {
			mSettingCommon4 = true;
		}
		
		mPrefs.edit().putBoolean("SettingCommon4", mSettingCommon4).commit();
		
		mSettingCommon1 = mPrefs.getBoolean("SettingCommon1", false);										
		mSettingCommon4 = mPrefs.getBoolean("SettingCommon4", false);
		
		settingCommonCheckBox1 = (ImageView) findViewById(R.id.iv_setting_common1);
		settingCommonCheckBox4 = (ImageView) findViewById(R.id.iv_setting_common4);
		
		changeCheckBoxBackground(settingCommonCheckBox1, mSettingCommon1);
		changeCheckBoxBackground(settingCommonCheckBox4, mSettingCommon4);
				
		// The default false here differs from the field initializer true; the stored value, or
		// false when absent, is what gets drawn.
		mOpenBackgroundLogo = mPrefs.getBoolean("OpenBackgroundIcon", false); 
		backgroundLogoCheckBox = (ImageView) findViewById(R.id.iv_background_view);
		changeCheckBoxBackground(backgroundLogoCheckBox, mOpenBackgroundLogo);
		
		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mSettingCommonRL1 = (RelativeLayout) findViewById(R.id.rl_setting_common1);
		mSettingCommonRL4 = (RelativeLayout) findViewById(R.id.rl_setting_common4);
		RelativeLayout backgroundLogoRL = (RelativeLayout) findViewById(R.id.rl_background_view);
		
		mSettingCommonRL1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				mSettingCommon1 = !mSettingCommon1;
				changeCheckBoxBackground(settingCommonCheckBox1, mSettingCommon1);
				mPrefs.edit().putBoolean("SettingCommon1", mSettingCommon1).commit();
			}
		});
				
		//重力感应
		mSettingCommonRL4.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{							
				mSettingCommon4 = !mSettingCommon4;
				changeCheckBoxBackground(settingCommonCheckBox4, mSettingCommon4);
				
				ContentValues values = new ContentValues();
				ContentResolver resolver = mContext.getContentResolver();
				Uri uri = Uri.parse("content://settings/system");
				String name = Settings.System.ACCELEROMETER_ROTATION;
				String value;			
				if(mSettingCommon4)
					settingCommon4Value = 1;
				else 
					settingCommon4Value = 0;
				value = Integer.toString(settingCommon4Value);
				values.put("name", name);
				values.put("value", value);
				resolver.insert(uri, values);
				
				// Committed after the system write so both agree; showCommonSetting overwrites it
				// from the system value on the next visit anyway.
				mPrefs.edit().putBoolean("SettingCommon4", mSettingCommon4).commit();				
			}
		});
		
		backgroundLogoRL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mOpenBackgroundLogo = !mOpenBackgroundLogo;
				changeCheckBoxBackground(backgroundLogoCheckBox, mOpenBackgroundLogo);
				mPrefs.edit().putBoolean("OpenBackgroundIcon", mOpenBackgroundLogo).commit();				
			}
		});
		
	}
	
	private void showTrafficStatistics(){
		
		// Traffic screen: the five text views must be assigned before refreshTrafficDisplay, which
		// writes into them.
		setContentView(R.layout.setting_traffic);
		
		mHistoryStatisticsTitle = (TextView) findViewById(R.id.tv_history_statistics);
		mWifiHistotyTextView = (TextView) findViewById(R.id.tv_history_wifi_value);
		mMoblieHistotyTextView = (TextView) findViewById(R.id.tv_history_mobile_value);
		mWifiTodayTextView = (TextView) findViewById(R.id.tv_today_wifi_value);
		mMobileTodayTextView = (TextView) findViewById(R.id.tv_today_mobile_value);
		
		refreshTrafficDisplay();
		
		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		Button clearButton = (Button) findViewById(R.id.bt_right);
		clearButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Opens the confirmation built in onCreateDialog; the byte counts are reset only
				// when the user confirms.
				showDialog(RESET_NET_BYTES_DIALOG);								
			}
		});
	}
	
	private void refreshTrafficDisplay(){
						
		// Runs before the four reads below, so they see the figures after this NetUtil update.
		NetUtil.setTotalNetworkBytes(mContext);
		
		long wifiTraffic = NetUtil.getUsedWifiNetworkBytes(mContext);		
		long mobileTraffic = NetUtil.getUsedMobileNetworkBytes(mContext);
		
		long todayWifiTraffic = NetUtil.getTodayWifiNetworkBytes(mContext);		
		long todayMobileTraffic = NetUtil.getTodayMobileNetworkBytes(mContext);
		
		MyLog.d("SecondaryFlingSettingView", wifiTraffic + "  " + mobileTraffic + " " + todayWifiTraffic + "  " + todayMobileTraffic );
		
		// Each byte count becomes display text through trafficTranslate; the title then appends
		// the start date, formatted into history_statistics_title, to history_network_statistics.
		mWifiHistotyTextView.setText(NetUtil.trafficTranslate(wifiTraffic));
		mMoblieHistotyTextView.setText(NetUtil.trafficTranslate(mobileTraffic));
		mWifiTodayTextView.setText(NetUtil.trafficTranslate(todayWifiTraffic));
		mMobileTodayTextView.setText(NetUtil.trafficTranslate(todayMobileTraffic));
		
		String mDate = String.format(mContext.getString(R.string.history_statistics_title), NetUtil.getStartTrafficStatisticsDate(mContext));
		mHistoryStatisticsTitle.setText(mContext.getString(R.string.history_network_statistics) + mDate);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
		// Branches on resultCode, not requestCode: GET_TIME stores the notification hours and 10
		// reloads the plugin flag; other codes only reach super.
		switch(resultCode) 
		{
			case GET_TIME:  //取得通知时间
				// A null intent leaves the stored hours unchanged; the extra must hold at least
				// two ints, the start hour at index 0 and the end hour at index 1.
				if (data != null)
				{
					//从消息中取得时间
					int []arrayReturn = data.getIntArrayExtra("notifyTimeArrayReturn");
					int notifyTimeStart = arrayReturn[0];
					int notifyTimeEnd = arrayReturn[1];
					
					mPrefs.edit().putInt("NotifyTimeStart", notifyTimeStart).commit();
					mPrefs.edit().putInt("NotifyTimeEnd", notifyTimeEnd).commit();			
					MyLog.d(TAG, "notifyTimeStart " + notifyTimeStart + " notifyTimeEnd " + notifyTimeEnd);
														
					// Looked up by id because the view is local to showNotificationSetting; the
					// text follows the same rules as that method.
					TextView notifyTimeValue = (TextView) findViewById(R.id.tv_notifytime_value);												
					if (notifyTimeStart < notifyTimeEnd){									
						notifyTimeValue.setText(notifyTimeStart + ":00~" + notifyTimeEnd + ":00");									
					}else if (notifyTimeStart > notifyTimeEnd){
						notifyTimeValue.setText(notifyTimeStart + ":00" + "~" + "次日" + notifyTimeEnd + ":00");									
					}else{
						notifyTimeValue.setText("无");								
					}										
				}
									
				break;	
			case 10:
				refreshPluginDisplay();				
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 注册广播接收器
	 */
	private void registerReceivers()
	{
		// The receiver is created only once, but the filter is rebuilt and registered on every
		// call, so each call must be paired with unregisterReceivers.
		if (mReciver == null) 
		{
			mReciver = ReceiverFactory.create(118);
	    }
		IntentFilter ifilter = new IntentFilter();
		
		ifilter.addAction("weiyouActionInstallPluginFinish");	
		ifilter.addAction("weiyouActionUploadPrivateStatus");	
		ifilter.addAction("weiyouActionPrivateGetStatus");
		
		mContext.registerReceiver(mReciver, ifilter);
	}
	
	public void showToast(int res)
	{
		mToast.setText(res);
		mToast.show();
	}
	
	/**
	 * Public handler that only shows the network-failure toast; the intent is not read.
	 */
	public void activeNetworkFail(Intent intent)
	{
		showToast(R.string.toast_network_fails);
	}
	
	/**
	 * Declared late, but as a compile-time constant it is usable in showTrafficStatistics and in
	 * the switch above.
	 */
	private final static int RESET_NET_BYTES_DIALOG = 14;
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Stays null for any id other than the two handled, and a null result makes showDialog
		// show nothing.
		Dialog dialog = null;
		
		switch (id) 
		{
			case INSTALL_PLUGIN_DIALOG:
				// The message is install_plugin_dialog formatted with an empty string as its
				// argument.
				mInstallPluginDialog = new ProgressDialog(mContext);
				mInstallPluginDialog.setMessage(String.format(mContext.getString(R.string.install_plugin_dialog), ""));
				return mInstallPluginDialog;
			case RESET_NET_BYTES_DIALOG:
				// showDialog caches the created dialog, so this builder runs once per id while the
				// activity lives.
				mBuilder = new AlertDialog.Builder(this);
				mBuilder.setTitle(mContext.getString(R.string.clear_net_traffic_bytes_title))
				.setIcon(R.drawable.alertdialog_icon)
				.setMessage(R.string.clear_net_traffic_bytes)	
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// Reset comes before the refresh so the screen shows the cleared figures
						// immediately.
						NetUtil.resetNetworkBytes(mContext);
						refreshTrafficDisplay();
					}
				})
				.setNegativeButton(R.string.button_cancel, null);					
				return mBuilder.create();
				

			default:
				break;
		}
		
		return dialog;
	}
	
	private void unregisterReceivers()
	{
		// The null check and the reset to null make repeated calls harmless, matching the lazy
		// creation in registerReceivers.
		if (mReciver != null)
		{
			mContext.unregisterReceiver(mReciver);
			mReciver = null;
		}
	}
	
	@Override
	public void onDestroy() 
	{
		// Unregisters before super.onDestroy so the receiver never outlives the activity that
		// registered it.
		unregisterReceivers();
		super.onDestroy();			
	}
	
	/**
	 * Returning false tells the framework no search was started, so the search key does nothing on
	 * these screens.
	 */
	@Override
	public boolean onSearchRequested()
	{
		//屏蔽搜索键
		return false;
	}

}
