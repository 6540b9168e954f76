/*
 * Activity for the last registration step: it shows the phone number passed in with a token,
 * collects verification code, nickname and password twice, validates them locally, then broadcasts
 * a register request with the token. registerPasswordAfterServer, loginFail and loginSuccess are
 * public and not called in this class; they take the results, close dialogs and go on. On success
 * the user's phone is saved and a success dialog sends a login broadcast with the same password
 * and phone. The receiver is registered in onCreate and released once, either on leaving for the
 * main screen or in onDestroy.
 */
package com.weibo.messenger.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.utils.StringUtil;

public class RegisterView extends AbstractView {
	private String mobile, token;//传入的数据
	private String code, passwd, confirmPasswd, nickName; //注册传入的数据
	
	private ImageView mBackImageView;//返回
	private Button mRegistButton;//注册

	public SharedPreferences mRunnings;//正在使用的信息
	public SharedPreferences mUserInfo;//用户信息
	
	private TextView mIdentifyTextView;
	private TextView mSinaprotocalTextView;
	private ImageView mChoseProtocalImageView;
	private EditText mIndentifyCodeEditText, mNicknameEditText, mSetPasswordEditText, mConfirmPasswordEditText;
	/**
	 * Starts true so the agreement is accepted by default; each click on the checkbox image flips
	 * it.
	 */
	private Boolean chose = true;//协议是否选中
	
	private static String TAG = "RegisterView";
	private static final int LOGGING_DIALOG = 1;
	private static final int REGISTSUCCESS_DIALOG = 2;
	private static final int  ENTER_DIALOG = 3;
	private ProgressDialog mLoggingProgressDialog, mEnterProgressDialog;
	private AlertDialog.Builder mBuilder;
	private AlertDialog mRegistSuccessAlertDialog;
	private RegisterView mContext;
	
	private Toast mToast;//提醒

	//屏蔽掉搜索按钮
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	//屏蔽键码227的抬起事件
  	@Override
  	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The up event for key code 227 is consumed here so it never reaches the superclass
		// handler.
		if (event.getKeyCode() == 227) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
  	}

  	/**
	 * 创建页面后，关联资源
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inputidentifycode);
		// Kept so the anonymous listeners and dialogs can reach the activity instance directly.
		mContext = this;
		
		mRunnings = mContext.getSharedPreferences("PerfRunningInfo", 0);//读取在用的数据
		mUserInfo = mContext.getSharedPreferences("PerfUserInfo", 0);
		
		registerReceivers();
		
		Intent intent = getIntent();
		mobile = intent.getStringExtra("mobile_number");	
		token =  intent.getStringExtra("token");
		MyLog.d(TAG, "mobile " + mobile + " token " + token);
		
		/*const_text*/
		mSinaprotocalTextView = (TextView) findViewById(R.id.tv_sinaprotocal);
		// Wraps the label in u tags so Html.fromHtml renders it underlined like a link.
		mSinaprotocalTextView.setText(Html.fromHtml("<u>" + "新浪网络服务使用协议"+"<u>"));//设置下划线
		mSinaprotocalTextView.setOnClickListener(new onIndentifyClickListener());
		
		mIdentifyTextView = (TextView) findViewById(R.id.tv_identify);
		// Builds the prompt as the telephoneahead string, then the mobile extra, then the
		// telephoenlast string.
		mIdentifyTextView.setText(new StringBuilder(getString(R.string.telephoneahead)).append(mobile).append(getString(R.string.telephoenlast)).toString());//设置手机号码
		
		/*editText*/
		mIndentifyCodeEditText = (EditText) findViewById(R.id.et_identify);
		mNicknameEditText = (EditText) findViewById(R.id.et_nickname);
		
		mSetPasswordEditText = (EditText) findViewById(R.id.et_setpassword);
		mConfirmPasswordEditText = (EditText) findViewById(R.id.et_confirmpassword);
		
		mBackImageView = (ImageView) findViewById(R.id.bt_left);
		mBackImageView.setOnClickListener(new onIndentifyClickListener());
		
		mChoseProtocalImageView = (ImageView) findViewById(R.id.iv_chose);
		mChoseProtocalImageView.setOnClickListener(new onIndentifyClickListener());
		
		mRegistButton = (Button) findViewById(R.id.btn_regist);
		mRegistButton.setOnClickListener(new onIndentifyClickListener());
	}
	
	/**
	 * 创建对话框
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    // showDialog builds each id once and caches it; removeDialog discards it, so the next
	    // showDialog rebuilds a fresh dialog.
	    switch (id) {
			case LOGGING_DIALOG:
			{
				mLoggingProgressDialog = new ProgressDialog(mContext);
				mLoggingProgressDialog.setMessage(mContext.getText(R.string.regist_in));
				mLoggingProgressDialog.setCancelable(true);
				return mLoggingProgressDialog;
			}
			case REGISTSUCCESS_DIALOG:
			{
				mBuilder = new AlertDialog.Builder(mContext);
				// Not cancelable, so the only way out is OK, which always starts the login.
				mBuilder.setIcon(R.drawable.alertdialog_icon)  
					   .setTitle(R.string.logging_successtitle)
					   .setMessage(R.string.login_successmessage)
					   .setCancelable(false)
					   .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() 
					   {	
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// ActionType 3 carries the password just registered as par1 and the
							// phone number as par2; showDialog(3) then opens ENTER_DIALOG.
							Intent logIntent = new Intent("weiyouUserLogInAndOut");
							logIntent.putExtra("ActionType", 3);
							logIntent.putExtra("par1", passwd);
							logIntent.putExtra("par2", mobile);
							logIntent.setPackage(mContext.getPackageName());
							mContext.sendBroadcast(logIntent);							
							showDialog(3);
						}
					});
				mRegistSuccessAlertDialog = mBuilder.create();
				return mRegistSuccessAlertDialog;
			}
			case ENTER_DIALOG:
			{
				mEnterProgressDialog = new ProgressDialog(mContext);
				mEnterProgressDialog.setMessage(mContext.getText(R.string.logging_in));
				mEnterProgressDialog.setCancelable(true);
				return mEnterProgressDialog;
			}
			default:{
				return super.onCreateDialog(id);
			}
	    }
	}
	/**
	 * 页面销毁时注销广播
	 */
	@Override
	protected void onDestroy() {
		unregisterReceivers();
		super.onDestroy();
	}
	
	//注销广播
	private void unregisterReceivers(){
		// The null check and reset make a second call a no-op; startMainView unregisters and then
		// finish leads to onDestroy calling this again, and unregistering one receiver twice would
		// throw.
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
	
	//设置选中方框
	private void setChoseProtocalImage(boolean chose){
		// Checked shows checkbox_2 and an active button; unchecked shows checkbox_1, an inactive
		// background and turns off button clicks.
		mChoseProtocalImageView.setImageResource(chose == true? R.drawable.checkbox_2 : R.drawable.checkbox_1);
		mRegistButton.setBackgroundResource(chose == true? R.drawable.button_send_sms_selector: R.drawable.button_send_sms_unclick);
		mRegistButton.setClickable(chose);
	}
	
	/**
	 * 注册
	 */
	private void registerPassword(){		
		// Fields are copied first because validateInputMessage and the success dialog read these
		// members, not the edit texts.
		passwd = mSetPasswordEditText.getText().toString();
		code = mIndentifyCodeEditText.getText().toString();
		confirmPasswd = mConfirmPasswordEditText.getText().toString();
		nickName = mNicknameEditText.getText().toString();
		MyLog.d(TAG, "nickName "+nickName);
		if (validateInputMessage()) {//记录用户的验证码，密码，昵称
			// The progress dialog stays up until registerPasswordAfterServer removes it.
			showDialog(LOGGING_DIALOG);
			
			Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 98);
			intent.putExtra("token", token);
			intent.putExtra("password", passwd);
			intent.putExtra("code", code);
			intent.putExtra("UserNick", nickName);
			intent.setPackage(getPackageName());
			MyLog.d(TAG, "token " + token + " code " + code + " nickName"+nickName);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * 输入完密码等验证后，连接服务器
	 */
	public void registerPasswordAfterServer(int code, String errmsg)
	{
		removeDialog(LOGGING_DIALOG);
		// Zero means success; any other code keeps the user on this screen with a toast.
		if (code == 0){
			MyLog.d(TAG, "Register success,enter login par2 "+ mobile);
			
			mUserInfo.edit().putString("user_phone_number", mobile ).commit();		// 保存当前登陆帐号
			
			// Two separate commits: the phone number is stored and the profile is flagged for a
			// refresh.
			mUserInfo.edit().putBoolean("UserInfoNeedUpdate", true).commit();
			
			showDialog(REGISTSUCCESS_DIALOG);
		} else {
			MyLog.d(TAG, "regist false" + "errmsg "+ errmsg);
			// Falls back to the generic request error text when the server message is null or
			// blank.
			showToast(StringUtil.isBlank(errmsg) ? getString(R.string.requesterror) : errmsg);
		}
	}

	/**
	 * 注册接收
	 */
	private ActionReceiver mReceiver;
	private void registerReceivers(){
		// An existing receiver is reused, so only one instance is ever created per activity.
		if (mReceiver == null)
			mReceiver = ReceiverFactory.create(87);
		IntentFilter filter = new IntentFilter("weiyouActionRegisterPassword");
		filter.addAction("weiyouActionLoginFail");
		filter.addAction("weiyouActionOnLine");
		registerReceiver(mReceiver, filter);
	}
	
	/**
	 * 转到首页
	 */
	private void startMainView() {
		Intent intent = new Intent(mContext, TabMainFrame.class);
		// CLEAR_TOP removes activities above an existing main frame instead of stacking a new
		// copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		unregisterReceivers();
		mContext.finish();
	}
	
	/**
	 * Checks run in order and stop at the first failure, so each attempt shows one toast at most
	 * and returns true only if every check passes.
	 */
	private boolean validateInputMessage(){
		boolean result = false;
        if(StringUtil.isBlank(code))
        	mContext.showToast(R.string.codenull);	//验证码不能为空
        else if (StringUtil.isBlank(passwd)) 
        	mContext.showToast(R.string.passwordnull);			//密码不能为空
        else if((nickName!=null) && (nickName.length()!=0)//默认情况为空
        	&& ( !nickName.matches("\\b\\w{4,20}\\b")||!nickName.matches("\\b\\w*[a-zA-Z]+\\w*\\b") )){//匹配昵称是否符合规定，需要包含字母
        	mContext.showToast(R.string.nicknamepatternfalse);	//昵称4-20个字符，只能使用数字、字母、下划线
        }
        else if(!passwd.matches("\\b[a-zA-Z0-9]{6,16}\\b")){//匹配密码是否符合规定
        	mContext.showToast(R.string.passwdpatternfalse);	//密码6-16字符，必须是数字或者字母
        }
		else if(!passwd.equals(confirmPasswd)){		//输入密码不一致
			mContext.showToast(R.string.passwordinputunlike);
		}
        else 
        	result = true;
		
		return result;
	}
	
	public void loginFail() {
		removeDialog(LOGGING_DIALOG);			//注销dialog
		// After a failed login the user is still sent to the main screen, with only a toast as
		// notice.
		showToast(R.string.logging_false);	//登录失败
		startMainView();			//跳转首页
	}

	public void loginSuccess() {
		startMainView();
	}

	//提醒
	private void showToast(int res){
		// One Toast is created lazily and reused, so a new message replaces the text on screen
		// rather than queuing another toast.
		if(mToast == null){
			mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
		}
		mToast.setText(res);
		mToast.show();
	}
	
	//提醒
	private void showToast(String res){
		if(mToast == null){
			mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
		}
		mToast.setText(res);
		mToast.show();
	}
	
	//点击事件处理
	class onIndentifyClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			
			if(mBackImageView == v){//返回键
				// The receiver is also unregistered here, before finish, so it stops receiving at
				// once.
				onBackPressed();
				
				unregisterReceivers();
				mContext.finish();
			}else if(mChoseProtocalImageView == v){//协议是否被选中
				chose = !chose;
				setChoseProtocalImage(chose);
				// Repeats the clickable state already set by setChoseProtocalImage.
				if(!chose){
					mRegistButton.setClickable(false);
				}else{
					mRegistButton.setClickable(true);
				}
			}else if(mRegistButton== v){//注册密码
			    registerPassword();
			}else if(mSinaprotocalTextView == v){
				Intent intent = new Intent(mContext, ViewSinaprotocalActivity.class);
				startActivity(intent);
			}
		}
	}

}
