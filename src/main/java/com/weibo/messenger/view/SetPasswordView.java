/*
 * Password setting screen: it checks that the two entered passwords match, broadcasts the password
 * as ActionType 87 and waits behind a progress dialog. A receiver from ReceiverFactory is
 * registered in onCreate for the set password reply, and the public startMainView takes the
 * resulting status: zero opens the main frame, anything else keeps the screen with an error toast.
 */
package com.weibo.messenger.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;

public class SetPasswordView extends AbstractView {
	// UI构建
	private EditText mPasswordEditText, mConfrimPasswordEditText;
	private Button mFinishButton;
	private ImageView mBackImageView;
	private SetPasswordView mContext;
	private Toast toast;

	/**
	 * Dialog id used with showDialog and removeDialog; its dialog is built in onCreateDialog.
	 */
	private static final int SET_PASSWORD = 0;
	private ProgressDialog mProgressDialogSetPassword;

	// 屏蔽掉搜索按钮
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	// 屏蔽键码227的抬起事件
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The up event for key code 227 is consumed here, so the superclass never receives it.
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
		setContentView(R.layout.setpassword);
		mContext = this;
		registReceivers();
		
		mBackImageView = (ImageView) findViewById(R.id.bt_left);
		
		mPasswordEditText = (EditText) findViewById(R.id.et_password);
		mConfrimPasswordEditText = (EditText) findViewById(R.id.et_confirmpassword);

		mFinishButton = (Button) findViewById(R.id.btn_finish);

		mBackImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// The back image acts exactly like the system back key.
				onBackPressed();
			}
		});
		
		mFinishButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				setpassword();
			}
		});
	}
	
	/**
	 * 创建对话框
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case SET_PASSWORD: 
			{
				mProgressDialogSetPassword = new ProgressDialog(mContext);
				mProgressDialogSetPassword.setCancelable(true);
				mProgressDialogSetPassword.setTitle(mContext.getText(R.string.waitserver));
				return mProgressDialogSetPassword;
			}
			default:{
				return super.onCreateDialog(id);
			}
		}
	}

	// ////////////////////////////////////////逻辑
	private void setpassword() {
		String password = mPasswordEditText.getText().toString();
		String cofirmPassword = mConfrimPasswordEditText.getText().toString();
		// Only equality is checked, with no length or character rules; two empty fields count as a
		// match and are sent.
		if (!password.equals(cofirmPassword)) {
			showToast(R.string.passwordfalse);//密码不一致
		} else {
			Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("password", password);
			intent.putExtra("ActionType", 87);//发送密码
			intent.setPackage(getPackageName());
			sendBroadcast(intent);

			// The progress dialog is shown after the broadcast and stays up until startMainView
			// removes it.
			showDialog(SET_PASSWORD);
		}
	}
	
	private void showToast(int res){
		// A single Toast is created lazily and reused, so repeated errors replace the text rather
		// than stacking.
		if(toast == null)
			toast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
		
		toast.setText(res);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
	
	// /////////////////////////////////数据接收
	private ActionReceiver mReceiver;
	private void registReceivers(){
		if (mReceiver == null)
			mReceiver = ReceiverFactory.create(94);
		IntentFilter filter = new IntentFilter("weiyouActionSetPassword");//发送密码
		registerReceiver(mReceiver, filter);
	}

	public void startMainView(int status)
	{
		// The dialog is removed before the status check, so it closes on both success and failure.
		removeDialog(SET_PASSWORD);
		if (status == 0){
			Intent intent = new Intent(mContext.getApplicationContext(), TabMainFrame.class);
			// REORDER_TO_FRONT brings an already running main frame forward instead of starting a
			// second copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);		
			startActivity(intent);
			mContext.finish();
		}else
			showToast(R.string.set_password_false);

	}

}
