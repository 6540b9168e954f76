/*
 * Second step of binding a phone number. It shows the number passed in the FavoritesNumber extra
 * and takes the verification code. It sends the code, or a resend request, as a
 * weiyouUserLogInAndOut broadcast limited to this package. A wait dialog covers each request until
 * the matching AfterServer method receives an error code and message. On success it either signals
 * the first-upload flow to start uploading contacts or opens ContactsMatchStartView, and then it
 * finishes.
 */
package com.weibo.messenger.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;

public class BindTelephoneNumberVerificationView extends AbstractView {
    
    private BindTelephoneNumberVerificationView mContext;
    
    private TextView mIdentifyTextView;
    private TextView mNextStepTextView;
    private EditText mIndentifyCodeEditText;
    private TextView mResendCodeTextView;
    private ImageView mBackImageView;

    /**
     * The number being bound, read once from the FavoritesNumber extra and sent with every verify
     * and resend request.
     */
    private String telephone;
    private Toast mToast;
    
    private ActionReceiver mReceiver;
    
    private static String TAG = "BindTelephoneNumberVerificationView";
    
    /**
     * Dialog id shared by verify and resend; each reply removes the dialog, so the next request
     * gets a fresh one.
     */
    private static final int VERIFY_MOBILE = 0;

    // 吞掉键码为227的按键抬起事件
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == 227) {
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.bind_telephone_number_verification);
        
        mContext = this;
        
        registerReceivers();
        
        Intent mIntent = getIntent();
        telephone = mIntent.getStringExtra("FavoritesNumber");
        
        mIdentifyTextView = (TextView)findViewById(R.id.tv_identify);
        mIdentifyTextView.setText(getString(R.string.telephoneahead) + telephone + getString(R.string.telephoenlast));
        
        // 输入验证码
        mIndentifyCodeEditText = (EditText)findViewById(R.id.et_identify);
        // The watcher refers to mNextStepTextView, which is assigned a few lines below; the
        // callback runs only when the text changes after creation.
        mIndentifyCodeEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is trimmed, so a code of only spaces keeps the button disabled: "  "
                // disables it and " 12 " enables it.
                mNextStepTextView.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
            }
        });
        
        // 确定按钮
        mNextStepTextView = (TextView)findViewById(R.id.tv_nextstep);
        // Starts disabled because the code field is empty when the screen opens.
        mNextStepTextView.setEnabled(false);
        
        mResendCodeTextView = (TextView)findViewById(R.id.tv_resentidentifycode);
        mBackImageView = (ImageView)findViewById(R.id.bt_left);
        
        // Each view gets its own instance of the same listener class, which picks the action by
        // comparing v with these fields.
        mNextStepTextView.setOnClickListener(new onIndentifyClickListener());
        mResendCodeTextView.setOnClickListener(new onIndentifyClickListener());
        mBackImageView.setOnClickListener(new onIndentifyClickListener());
    }
    
    // 注册接收
    private void registerReceivers() {
        if (mReceiver == null) {
            // Created only when absent; onDestroy unregisters it.
            mReceiver = ReceiverFactory.create(97);
        }
        
        // Four actions are filtered, covering verify and send replies, the contacts list result
        // and network failure.
        IntentFilter mFilter = new IntentFilter("weiyouActionVerifyMobile");
        mFilter.addAction("weiyouActionSendMobile");
        mFilter.addAction("weiyouActionGetContactsFavsListFnish");
        mFilter.addAction("weiyouActionNetworkFail");
        
        registerReceiver(mReceiver, mFilter);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case VERIFY_MOBILE:
            // Only a message is set, so the wait ends when an AfterServer method removes the
            // dialog.
            ProgressDialog progressDialog = new ProgressDialog(mContext);
            dialog = progressDialog;
            progressDialog.setMessage(mContext.getText(R.string.waitserver));
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    class onIndentifyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mNextStepTextView == v) { //验证手机号码，绑定手机号
                //强制隐藏键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mIndentifyCodeEditText.getWindowToken(), 0); 
                verifyMobile();
            } else if (mResendCodeTextView == v) { //验证重新发送
                resendIndentifyCode();
            } else if (mBackImageView == v) { //往后退出按钮
                onBackPressed();
            }

        }
    }
    
    /**
     * 重新发送校验码
     */
    private void resendIndentifyCode() {
        Intent myIntent = new Intent("weiyouUserLogInAndOut");
        myIntent.setPackage(mContext.getPackageName());
        // ActionType 94 asks for a new code for the same number.
        myIntent.putExtra("ActionType", 94);
        myIntent.putExtra("mobile_number", telephone);
        mContext.sendBroadcast(myIntent);
        // Here the wait dialog is shown after the broadcast, whereas verifyMobile shows it before.
        showDialog(VERIFY_MOBILE);
    }
    
    public void resendVerificationAfterServer(int errcode,String errmsg) {
        // Both branches remove the wait dialog; on failure the server message is shown, or the
        // addblackflase string when the message is empty.
        if (errcode == 0) {
            removeDialog(VERIFY_MOBILE);
        } else {
            removeDialog(VERIFY_MOBILE);
            if (TextUtils.isEmpty(errmsg)) {
                showToast(R.string.addblackflase);
            } else {
                showToast(errmsg);
            }
        }
    }
    
    /**
     * 验证电话号码
     */
    private void verifyMobile() {
        showDialog(VERIFY_MOBILE);

        //发送验证码和电话号码进行校验
        String verify_code = mIndentifyCodeEditText.getText().toString() ;
        Intent intent = new Intent("weiyouUserLogInAndOut");
        intent.setPackage(getPackageName());
        intent.putExtra("ActionType", 92);
        intent.putExtra("verify_code", verify_code);
        intent.putExtra("mobile_number", telephone);
        sendBroadcast(intent);
    }
    
    public void verifyMobileAfterServer(int errcode,String errmsg) {
        // errcode 0 is treated as success and any other value as failure.
        if (errcode == 0) {
            removeDialog(VERIFY_MOBILE);
            
            // The UserFirstUploadContacts extra, the same name AddFavoritesView puts on its
            // binding intent, selects the first-upload path; when it is absent, the default is
            // false.
            if (getIntent().getBooleanExtra("UserFirstUploadContacts", false)) {
                mContext.sendBroadcast(new Intent("weiyouActionSendMobileFinish"));
                
                // 在首次登陆时，绑定电话号码后开始上传通讯录
                Intent intent = new Intent("weiyouActionPopUploadingContacts");
                mContext.sendBroadcast(intent);
                
                mContext.finish();
            } else {
                //打开通讯录匹配界面
                Intent intent = new Intent(mContext,ContactsMatchStartView.class);
                // CLEAR_TOP reuses an existing ContactsMatchStartView in the task and closes the
                // activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
                mContext.sendBroadcast(new Intent("weiyouActionSendMobileFinish"));
                
                mContext.finish();
            }
            
        } else {
            removeDialog(VERIFY_MOBILE);
            // An empty message gets a local alert using verify_number_wrong, while a non-empty one
            // is shown as a long toast.
            if (TextUtils.isEmpty(errmsg)) {
                Dialog errmsgFromServer = new AlertDialog.Builder(mContext).setTitle("提示")
                        .setPositiveButton("确定", null)
                        .setIcon(R.drawable.alertdialog_icon)
                        .setMessage(R.string.verify_number_wrong).create();
                errmsgFromServer.show();
            } else {
                showToast(errmsg);
            }
        }
    }
    
    private void showToast(int res){
        // The toast is created lazily and shared by both overloads, so only the latest message
        // stays on screen.
        if (mToast == null) {
            mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
        }
        mToast.setText(res);
        mToast.show();
    }
    
    private void showToast(String toastString){
        if (mToast == null) {
            mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
        }
        mToast.setText(toastString);
        mToast.show();
    }
    
    @Override
    public void onDestroy() {
        MyLog.d(TAG, "BindTelephoneNumberVerificationView - onDestroy()!");
        
        unregisterReceivers();
        
        super.onDestroy();
    }
    
    private void unregisterReceivers() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            // Cleared so a second call skips unregistering.
            mReceiver = null;
        }
    }
    
    @Override
    public boolean onSearchRequested() {
        return false; // don't go ahead and show the search box
    }
}
