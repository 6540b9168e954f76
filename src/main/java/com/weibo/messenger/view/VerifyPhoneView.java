/*
 * Runs the phone-number step of registration. The user enters a mobile number and the characters
 * shown in a server-issued picture code. The screen never calls the server directly: it sends
 * "weiyouUserLogInAndOut" broadcasts whose ActionType is 95 (fetch a picture), 96 (refresh it with
 * the current token) or 81 (submit number and code). Replies arrive through the receiver
 * registered in onCreate and are handled by the public photoVerifyAfterServer,
 * updateVerifyCodeAfterServer and registMobileAfterServer methods, which touch views and so must
 * run on the UI thread. The token stored by the first reply is sent with every later refresh and
 * submit, and is handed to RegisterView on success.
 */
package com.weibo.messenger.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.StringUtil;

/**
 * 验证手机[验证码图片]界面
 */

public class VerifyPhoneView extends AbstractView{

	private static final String TAG="VerifyPhoneView";
	
	/**
	 * Holds this activity and is used as the Context for dialogs, toasts, the animation and
	 * receiver unregistration.
	 */
	private VerifyPhoneView mContext;
	
	private TextView mNextStepTextView;

	private ImageView mBackImageView;

	/**
	 * Mobile-number input; the watcher on it decides whether the next-step button is enabled.
	 */
	private EditText mInputnumberEditText;

	/**
	 * Input for the picture-code characters; it has no watcher and is checked only when the user
	 * submits.
	 */
	private EditText mInputVerifyPictureCharEditText;
	
	/**
	 * Spinner image that stays animated until the first picture arrives, then is removed from the
	 * layout.
	 */
	private ImageView mAnimationImageView;

	/**
	 * Layout whose background is replaced by each picture that is fetched.
	 */
	private RelativeLayout mVerifyCodePicutreRelativeLayout;
	
	private Animation mCodePictureAnimation;
	
	/**
	 * A single toast, reused so that a new message replaces the visible text instead of queueing
	 * another toast.
	 */
	private Toast mToast;

	/**
	 * Registered in onCreate and released in onDestroy; null means not registered.
	 */
	private ActionReceiver mReceiver;
	
	private TextView mChangePictureTextView;
	
	//[验证码]图片的判断标志
	private String token;
	
	/**
	 * Copied from the input on each submit and forwarded to RegisterView when the server accepts
	 * it.
	 */
	private String mobile;
	
	private String picVerifycode;
	
	/**
	 * Dialog ids passed to showDialog/removeDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_UPDATE_VERIFY_CODE = 0;
	
	private static final int DIALOG_REGIST_MOBILE = 1;
	
	//刷新验证码
	private ProgressDialog mUpdateVerifyCodeProgressDialog;
	//注册手机号
	private ProgressDialog mRegistMobileProgressDialog;
	
	/**
	 * One listener class is shared by three views and dispatches by comparing the clicked view's
	 * identity.
	 */
	class OnClickCheckListener implements View.OnClickListener
	{
		public void onClick(View v) {
			
			if(mNextStepTextView == v)
			{
				//下一步==>点击按钮，提交手机号码和[验证码]验证码
				registMobile();
			}
			else if(mBackImageView == v) {
				
				//回退
				onBackPressed();
			}
			else if(mChangePictureTextView == v) {
				
				//更新图片
				updateVerifyCode();
				
				// The label stays blue while a refresh is pending; updateVerifyCodeAfterServer
				// sets it back to black whatever the outcome.
				mChangePictureTextView.setTextColor(Color.BLUE);
			}
			
		}
	}
	
	class PhoneTextWatch implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			// A whitespace-only number keeps the button disabled; format checks happen later in
			// validateMobilenumberAndVerifycode.
			mNextStepTextView.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	} 
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key-up events with key code 227 are consumed here and never reach the default handling.
		if(event.getKeyCode() == 227)
		{
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.regist_checktelephonenumber);
		
		mContext = this;

		mVerifyCodePicutreRelativeLayout = (RelativeLayout)findViewById(R.id.rl_picture);
		
		mAnimationImageView = (ImageView)findViewById(R.id.iv_animation);
		
		mNextStepTextView = (TextView)findViewById(R.id.btn_nextstep);

		// Starts disabled because the number field is empty until the watcher sees text.
		mNextStepTextView.setEnabled(false);
		
		mInputnumberEditText = (EditText)findViewById(R.id.et_inputnumber);

		mInputnumberEditText.addTextChangedListener(new PhoneTextWatch());
		
		mInputVerifyPictureCharEditText = (EditText)findViewById(R.id.et_picture_char);
		
		mBackImageView = (ImageView)findViewById(R.id.bt_left);

		mNextStepTextView.setOnClickListener(new OnClickCheckListener());
		
		mBackImageView.setOnClickListener(new OnClickCheckListener());
		
		//[验证码]图片 【看不清，换一张】
		mChangePictureTextView = (TextView)findViewById(R.id.tv_change_picture);
		
		// Underlined text so the label reads as a clickable link.
		mChangePictureTextView.setText(Html.fromHtml("<u>" + "看不清？换一张" + "<u>"));
		
		mChangePictureTextView.setOnClickListener(new OnClickCheckListener());
		
		//加载动画
		loadCodePictureAnimation();
		
		// Registered here, before onResume sends the first request, so a reply cannot arrive while
		// no receiver is listening.
		registReceiver();
	}
	
	@Override
	protected void onDestroy() {

		// The null check makes the unregister happen at most once per registration.
		if(mReceiver != null)
	    {
	    	mContext.unregisterReceiver(mReceiver);
	    	
	    	mReceiver = null;
	    }
	    
	    super.onDestroy();
	}
	
	//创建动画
	private void loadCodePictureAnimation() {
		// The animation stays on the image view until photoVerifyAfterServer clears it.
		mCodePictureAnimation = AnimationUtils.loadAnimation(mContext, R.anim.codeanimation);
		
		mAnimationImageView.setAnimation(mCodePictureAnimation);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog creates each dialog once and caches it; removeDialog discards it, so these
		// fields are reassigned on the next show.
		switch (id) {
			case DIALOG_UPDATE_VERIFY_CODE:
			{
				mUpdateVerifyCodeProgressDialog = new ProgressDialog(mContext);
	
				// Cancelable, so the user can back out of a wait that gets no reply.
				mUpdateVerifyCodeProgressDialog.setCancelable(true);
	
				mUpdateVerifyCodeProgressDialog.setMessage(mContext.getText(R.string.waitserver));
	
				return mUpdateVerifyCodeProgressDialog;
			}
			case DIALOG_REGIST_MOBILE:
			{
				mRegistMobileProgressDialog = new ProgressDialog(mContext);
	
				mRegistMobileProgressDialog.setCancelable(true);
	
				mRegistMobileProgressDialog.setMessage(mContext.getText(R.string.sta_verify));
	
				return mRegistMobileProgressDialog;

			}
		default:
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Every resume asks for a new picture, including returning from RegisterView, so a fresh
		// code is shown each time.
		photoVerify();
	}

	private void photoVerify()
	{
		MyLog.d(TAG, "photoverify");
		
		//添加超时处理机制
	    if (mUpdateVerifyCodeProgressDialog != null && mUpdateVerifyCodeProgressDialog.isShowing()) {
	    	
	    	// A refresh dialog still visible at resume means the earlier refresh got no reply; it
	    	// is dropped and a server-error toast shown.
	    	removeDialog(DIALOG_UPDATE_VERIFY_CODE);

	    	showToast(R.string.servererror);
	    }

		// Action type 95 asks for a picture and a new token; the reply goes to
		// photoVerifyAfterServer.
		Intent intent = new Intent("weiyouUserLogInAndOut");
		
		intent.putExtra("ActionType", 95);
		
		sendBroadcast(intent);
	}
	
	public void photoVerifyAfterServer(int code,String picUrlPath,String token) {
		
		// Only code 0 is success; any other code is just logged, so the spinner keeps running and
		// the token is unchanged.
		if(code == 0) {
			MyLog.d(TAG, "code "+ code +" pic "+ picUrlPath +" token" + token);
			
			// Stored for the refresh and submit requests that follow.
			this.token = token;
			
			//获取[验证码]图片
			Bitmap bitMap = BitmapUtil.loadBitmapFromFilePath(picUrlPath);
			
			//停止动画
			mAnimationImageView.clearAnimation();
			// GONE, not INVISIBLE, so the spinner no longer takes layout space over the picture.
			mAnimationImageView.setVisibility(View.GONE);
			
			// The picture is drawn as the layout's background and is stretched to the layout's
			// size.
			mVerifyCodePicutreRelativeLayout.setBackgroundDrawable(new BitmapDrawable(bitMap));
		}
		else {
			MyLog.d(TAG, "photo verify false");
		}
	}
	
	private void updateVerifyCode() {
		
		// The dialog is shown before the broadcast and stays up until updateVerifyCodeAfterServer
		// or the resume check in photoVerify removes it.
		showDialog(DIALOG_UPDATE_VERIFY_CODE);

		// With no token yet, a picture request (95) is sent first; the refresh below is still
		// sent, carrying the null token.
		if(token == null){
			
			MyLog.d(TAG, "token " + token + " when token==null  fetch picturecode also to photoverify interface");
			
			//查看此时的后台token
			Intent intent = new Intent("weiyouUserLogInAndOut");
		
			intent.putExtra("ActionType", 95);
		
			sendBroadcast(intent);
		}
		
		// Action type 96 refreshes the picture for the given token; the reply goes to
		// updateVerifyCodeAfterServer.
		Intent intent = new Intent("weiyouUserLogInAndOut");
		
		intent.putExtra("ActionType", 96);
		
		intent.putExtra("token", token);
		
		sendBroadcast(intent);
	}

	private void updateVerifyCodeWhenNextStepFalse()
	{
		// Same requests as updateVerifyCode but without the progress dialog, since it runs right
		// after a failed submit has already closed its own dialog.
		if(token == null){
			
			MyLog.d(TAG, "token " + token + " when token==null  fetch picturecode also to photoverify interface");
			
			//查看此时的后台token
			Intent intent = new Intent("weiyouUserLogInAndOut");
		
			intent.putExtra("ActionType", 95);
		
			sendBroadcast(intent);
		}
		
		Intent intent = new Intent("weiyouUserLogInAndOut");
		
		intent.putExtra("ActionType", 96);
		
		intent.putExtra("token", token);
		
		sendBroadcast(intent);
	}
	
	/**
	 * Removes the refresh dialog, restores the label colour, and on code 0 swaps in the new
	 * picture; on failure the old picture stays and a toast explains.
	 */
	public void updateVerifyCodeAfterServer(int code,String picUrlPath) {
		
		//添加超时处理机制
	    if (mUpdateVerifyCodeProgressDialog != null && mUpdateVerifyCodeProgressDialog.isShowing()) {
	    	
	    	// Guarded because the dialog may already be gone, for example removed by photoVerify
	    	// on resume.
	    	removeDialog(DIALOG_UPDATE_VERIFY_CODE);
	    }
	    
		mChangePictureTextView.setTextColor(Color.BLACK);
		
		if(code == 0) {
			MyLog.d(TAG, "code "+ code +" pic "+ picUrlPath);
			
			//获取[验证码]图片
			Bitmap bitmap = BitmapUtil.loadBitmapFromFilePath(picUrlPath);
			
			mVerifyCodePicutreRelativeLayout.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}
		else {
			MyLog.d(TAG, "code"+code);
			showToast(R.string.updateverifycodefalse);
		}
	}
	
	//'下一步'，向服务器提交手机号码，进行手机号码校验
	private void  registMobile() {

		// Raw text, not trimmed: a number with spaces fails the pattern check in validation.
		mobile = mInputnumberEditText.getText().toString();

		picVerifycode = mInputVerifyPictureCharEditText.getText().toString();

		//手机号和[验证码]判断
		if(validateMobilenumberAndVerifycode()) {

			// Shown only after local validation passes, so invalid input never produces a request.
			showDialog(DIALOG_REGIST_MOBILE);

			Intent intent = new Intent("weiyouUserLogInAndOut");
		
			// Action type 81 submits number, token and typed code; the reply goes to
			// registMobileAfterServer.
			intent.putExtra("ActionType", 81);
		
			intent.putExtra("mobile_number", mobile);
		
			intent.putExtra("token", token);
		
			intent.putExtra("pic_verifycode", picVerifycode);	
		
			MyLog.d(TAG, "token "+ token +" picVerifycode " + picVerifycode);
		
			mContext.sendBroadcast(intent);
		}
	}
	
	public void registMobileAfterServer(int code,String errmsg) {

		// Removed unconditionally, because any reply ends the submit wait.
		removeDialog(DIALOG_REGIST_MOBILE);
		
		if(code == 0) {
			//0跳到注册界面
			MyLog.d(TAG, "registerMobile success");
			
			// On success RegisterView continues with the same token and number; request code 0.
			Intent intent = new Intent(mContext,RegisterView.class);
			intent.putExtra("token", token);
			intent.putExtra("mobile_number", mobile);
			
			startActivityForResult(intent, 0);
		}
		else {
			MyLog.d(TAG, "registMobile falseerrmsg "+errmsg);
			
			//错误提示(手机号或[验证码]错误)
			showToast(StringUtil.isBlank(errmsg)?getString(R.string.requesterror):errmsg);
			
			//刷新[验证码]图片
			updateVerifyCodeWhenNextStepFalse();
		}
	}
	
	private void showToast(int res)
	{
		// Created lazily once and then reused by both overloads.
		if(mToast == null)
		{
			mToast = Toast.makeText(mContext,"",Toast.LENGTH_LONG);
		}
		
		//对吐司进行装入
		mToast.setText(res);
		
		//对吐司进行显示
		mToast.show();
	}
	
	private void showToast(String msg)
	{
		if(mToast == null)
		{
			mToast = Toast.makeText(mContext,"",Toast.LENGTH_LONG);
		}
		
		//对吐司进行装入
		mToast.setText(msg);
		
		//对吐司进行显示
		mToast.show();
	}
	
	private void registReceiver() {
		if(mReceiver == null)
		{
			// Created only when absent; onDestroy resets it to null, so each activity instance
			// gets its own receiver.
			mReceiver = ReceiverFactory.create(102);
		}
		
		//接受消息
		IntentFilter filter = new IntentFilter("weiyouActionPhotoVerify");
		
		filter.addAction("weiyouActionUploadPhotoVerify");
		
		filter.addAction("weiyouActionRegistMobile");
		
		registerReceiver(mReceiver, filter);
	}
	
	private boolean validateMobilenumberAndVerifycode() {
		
		boolean b = false;
		
		// Checks run in order and only the first failure shows its toast: empty number, then
		// format, then empty picture code.
		if(!StringUtil.isNotBlank(mobile))
		{
			mContext.showToast(R.string.mobilenull);
		}
		else if(!mobile.matches("[1][0-9]{10}"))
		{
			mContext.showToast(R.string.mobilepatternerror);
		}
		else if(!StringUtil.isNotBlank(picVerifycode))
		{
			mContext.showToast(R.string.picverifycodenull);
		}
		else
		{
			b = true;
		}

		return b;
	}

	@Override
    public boolean onSearchRequested() {
        // Returning false stops the search key from opening search on this screen.
        return false;
    }
}
