/*
 * An Android activity that shows a menu of entries opening other screens, sending feedback, and
 * joining a nearby grid group chat. onCreate loads two preference files, wires one click listener
 * per entry and registers a receiver for the "weiyouActionGridGet" action. The grid chat entry
 * uses stored coordinates and a cached chat id. When no id is cached, it shows a loading dialog
 * and broadcasts a request; openPeriphery and geoMucGetFailed each remove that dialog. Feedback
 * needs composeFeedbackPrefix to run before the feedback dialog is built, because onCreateDialog
 * sizes the input limit from the shared prefix field.
 */
package com.weibo.messenger.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.PollParameters;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.component.MyMaxLengthTextWatcher;
import com.weibo.messenger.view.favs.SearchGroupView;

public class MoreView extends AbstractView{
	private static final String TAG = "MoreView";
	
	/**
	 * Ids passed to showDialog and onCreateDialog; the Activity caches each created dialog until
	 * removeDialog is called for that id.
	 */
	public static final int LOADING_DIALOG = 12;
	public static final int FEEDBACK_DIALOG = 1;
	public ProgressDialog mLocateProgressDialog = null;
	private SharedPreferences mUserInfo;
	private SharedPreferences mCoordinate;
	
	/**
	 * The field is not cleared by removeDialog, so the isShowing check is what tells whether the
	 * loading dialog is really up.
	 */
	public boolean isLocateProgressDialogOn(){
		return ((mLocateProgressDialog != null) && (mLocateProgressDialog.isShowing()));
	}
	
	//发送消息去服务端采集周边信息
	public void collectPeripheryInfo(){
		// The spinner is shown before the broadcast so it is already up when openPeriphery or
		// geoMucGetFailed removes it.
		showDialog(LOADING_DIALOG);
		
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 113);
		mContext.sendBroadcast(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 设置页返回退出登录时通知主界面
		if(resultCode == 10)
			UIUtil.sendStatus2TabView(mContext, 13);
	}
	
	public void openPeriphery(){
		// removeDialog rather than dismiss, so the next showDialog builds a fresh ProgressDialog.
		removeDialog(LOADING_DIALOG);
		
		Intent intent = new Intent(mContext, MultiChatsGridBox.class);
		// The id is stored as a long but passed as a string extra, and is "0" if the key is
		// absent.
		intent.putExtra("phoneno", Long.toString(mCoordinate.getLong("grid_chat_id", 0L)));
		intent.putExtra("name", getString(R.string.grid_chat));
		mContext.startActivity(intent);
	}
	
	//   获取周边信息失败
	public void geoMucGetFailed(){
		removeDialog(LOADING_DIALOG);
		showToast(R.string.get_periphery_fails);
	}
	
	private AlertDialog.Builder mBuilder;
	private EditText feedbackET;
	private MoreView mContext;
	private Toast mToast;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyLog.d(TAG, "MoreView - onCreate()!");
		// The activity refers to itself through mContext for intents, dialogs and resources.
		mContext = this;
		mUserInfo = getSharedPreferences("PerfUserInfo", MODE_PRIVATE);
		mCoordinate = getSharedPreferences("PerfCoordinate", MODE_PRIVATE);
		// One Toast is reused, so each showToast call replaces the shown text instead of queueing
		// a new toast.
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		setContentView(R.layout.list_more);
		
		LinearLayout UserinfoBt = (LinearLayout)findViewById(R.id.bt_userinfo);
		LinearLayout AddBt = (LinearLayout)findViewById(R.id.bt_add);
		LinearLayout AddGroupBt = (LinearLayout)findViewById(R.id.bt_search_group);
		LinearLayout GridChatBt = (LinearLayout)findViewById(R.id.bt_grid_chat);
		LinearLayout HelpBt = (LinearLayout)findViewById(R.id.bt_help);
		LinearLayout SettingBt = (LinearLayout)findViewById(R.id.bt_setting);
		LinearLayout FeedBackBt = (LinearLayout)findViewById(R.id.bt_feedback);
		
		
		UserinfoBt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(MoreView.this.mContext,MyInfoView.class);
				mContext.startActivity(intent);
	
			}});
		
		FeedBackBt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Must run before showDialog: onCreateDialog reads prefix.length(), and because
				// the dialog is cached, the limit computed on first creation stays in use.
				composeFeedbackPrefix();
				showDialog(FEEDBACK_DIALOG);
			}
		});
		
		AddBt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(MoreView.this.mContext,AddFavoritesView.class);
				mContext.startActivity(intent);
	
			}});
		
		AddBt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreView.this.mContext,AddFavoritesView.class);
				mContext.startActivity(intent);
			}});
		
		AddGroupBt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreView.this.mContext, SearchGroupView.class);
				mContext.startActivity(intent);
			}});
		
		GridChatBt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A coordinate of exactly 0 counts as no location fix; for example, latitude 39.9
				// with longitude 0 still shows locate_fails and stops.
				double lat = StringUtil.parseNullToDouble(mCoordinate.getString("latitude", ""));
				double lon = StringUtil.parseNullToDouble(mCoordinate.getString("longitude", ""));

				if(lat == 0 || lon == 0){
					showToast(R.string.locate_fails);
					return;
				}
				// A zero cached id means no chat is known yet, so it is requested first; otherwise
				// the chat opens directly.
				if(mCoordinate.getLong("grid_chat_id", 0) == 0){
					collectPeripheryInfo();
				}else{
					openPeriphery();
				}
			}});
		
		HelpBt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				Intent it = new Intent(MoreView.this.mContext, WebPageView.class);
				it.putExtra("target_url", "http://faq.example/faqs?platform=android&version=2.3.528");
				startActivity(it);
			}
		});
		
		SettingBt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreView.this.mContext, SettingView.class);
				// Request code 0; the settings result arrives in onActivityResult.
				mContext.startActivityForResult(intent, 0);
			}});
		
		registerReceivers(); 
	
	}
	private String prefix;
	
	/**
	 * Builds the text appended to each feedback message. It takes the active network's type name;
	 * for a mobile network, the name of the preferred APN row replaces it when one is found.
	 */
	private void composeFeedbackPrefix() {
		
		// get network type
		if(cm == null)
			cm = (ConnectivityManager) mContext.getSystemService(CONNECTIVITY_SERVICE);
		String networktype = "";
		// With no active network, networktype stays empty and the prefix ends in ",,".
		if(cm.getActiveNetworkInfo() != null)
		{
			networktype = cm.getActiveNetworkInfo().getTypeName();
			if (networktype.equalsIgnoreCase("mobile")) {
				// The query may return null or an empty cursor; in both cases the plain type name
				// "mobile" is kept.
				Cursor mCursor = getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"), 
						new String[] { "name" }, null, null,null); 
				try {
					if (mCursor != null && mCursor.moveToFirst()) {
						//	CMNET,CMWAP,CTNET,CTWAP,3GNET,3GWAP,UNINET,UNIWAP
						networktype = mCursor.getString(0);
						
					
					}
				} finally {
					if(mCursor != null) {
						mCursor.close();
					}
				}
				if(mCursor != null) {
					mCursor.close();
				}
			}
		}
		
		// Argument 1 is used twice, for the mention and the hashtag, followed by version, device
		// model, OS release and network type.
		prefix = String.format("@%1$s #%1$s意见反馈# 版本%2$s,型号%3$s,系统%4$s,%5$s,", mContext.getString(R.string.official_account_name),
				PollParameters.getVersionString(), Build.MODEL, Build.VERSION.RELEASE, networktype);
		MyLog.d(TAG, "Networktype " + networktype);
	}


	public ConnectivityManager cm = null;
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case LOADING_DIALOG:
				// Cancelable so the user can leave the loading state with back.
				mLocateProgressDialog = new ProgressDialog(mContext);
				mLocateProgressDialog.setMessage(mContext.getString(R.string.loading));
				mLocateProgressDialog.setCancelable(true);
				dialog = mLocateProgressDialog;
				break;
			case FEEDBACK_DIALOG:
				mBuilder = new AlertDialog.Builder(this);
				final View view = mContext.getLayoutInflater().inflate(R.layout.feedback_box, null);
				// The whole post is capped at 140 characters, so the prefix length is reserved;
				// for example, a 45-character prefix leaves 95 for the user.
				int maxFeedBack = 140 - prefix.length();
				feedbackET = (EditText) view.findViewById(R.id.et_feedback);
				feedbackET.addTextChangedListener(new MyMaxLengthTextWatcher(mContext, maxFeedBack,
							String.format(mContext.getString(R.string.max_length_limit), maxFeedBack),false));   
				mBuilder
				.setTitle(R.string.setting_feedback)
				.setPositiveButton(R.string.bt_send, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			        	// Whitespace-only input is rejected with a toast; the button still closes
			        	// the dialog.
			        	if(feedbackET.getText().toString().trim().length()>0){
							Intent intent = new Intent("weiyouUserLogInAndOut");
							// 意见反馈
							intent.putExtra("ActionType", 34);
							//要用带前缀的内容发送
							String feedBackMessage = StringUtil.parseNull(feedbackET.getText().toString()+prefix);
							intent.putExtra("par1", feedBackMessage.trim());
							MyLog.d(TAG, "feedbacknew" + feedBackMessage);
							intent.putExtra("IsPostWeibo", false);
							mContext.sendBroadcast(intent);
							// The prefix is rebuilt after sending so a later send picks up the
							// current network type; the cached dialog keeps its old length limit.
							composeFeedbackPrefix();
			        	}
						else  
							showToast(R.string.toast_no_empty);
						
				} })	
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Cancel also rebuilds the prefix, which keeps it current for the next
						// send.
						composeFeedbackPrefix();
				} })
				.setView(view);
				dialog = mBuilder.create(); 
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}	
	
	public void showToast(int res){
		  mToast.setText(res);
		  mToast.show();
		 }
	 
	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ImageView  UserinfoIV = (ImageView)findViewById(R.id.iv_userinfo);
		// The avatar is reloaded on every resume from the stored path and gender, so changes saved
		// while another screen was open show on return.
		UserinfoIV.setImageBitmap(BitmapUtil.getAvatarBitmap(mUserInfo.getString("UserAvatarPath", ""),mContext,mUserInfo.getInt("UserGender", 0)));

	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();

	}
	
	private ActionReceiver mRefreshRec = null;
	private void registerReceivers() {
		
		// The receiver is created only once, so repeated calls reuse the same instance for the
		// registration below.
		if(mRefreshRec == null){
			// 周边群聊获取结果的接收器
			mRefreshRec = ReceiverFactory.create(190);
		}
		
	    IntentFilter intentFilter=new IntentFilter();
	    intentFilter.addAction("weiyouActionGridGet");
        registerReceiver(mRefreshRec, intentFilter);
	    
		
	}

}
