/*
 * Collects a mobile number to bind, checks it locally and passes it on by broadcast. The reply
 * comes back through inputIndentifyCode, which either opens the verification screen or shows an
 * error. onCreate attaches one shared OnClickCheckListener type, which dispatches by view
 * identity, to the clickable views. A text watcher enables the next-step button only while the
 * trimmed input is non-empty. Dialogs use the managed showDialog/onCreateDialog path keyed by the
 * three int ids, and a receiver registered in onCreate is released in onDestroy.
 */
package com.weibo.messenger.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.utils.StringUtil;

public class BindTelephoneNumberView extends AbstractView {
	private static final String TAG = "BindTelephoneNumberView";
	
    private BindTelephoneNumberView mContext;
    private TextView mNextStepTextView;
    private ImageView mProtocalImageView;
    private TextView mProtocalTextView;
    private EditText mInputnumberEditText;
    private ImageView mBackImageView;
    /**
     * Starts true and is flipped by the protocol image; it controls only whether next step is
     * clickable, never whether it is enabled.
     */
    private Boolean mAgreeprotocal = true;
    private TextView mprotocalTextView;
    private Toast mToast;
    private ActionReceiver mReceiver;
    private Dialog mMobileNumberWrongAlertDialog;
    private Dialog mResultErrmsgFromServer;
    private ProgressDialog mSendNumberToServerProgressDialog;
    
    private static final int SEND_NUMBER_TO_SERVER = 0;
    private static final int CONTACTS_MATCH_DIALOG = 1;
    private static final int DIALOG_WRONG_MOBILE_NUMBER_PATTERN = 2;
    
    /**
     * Holds the raw, untrimmed input captured on each next-step tap; inputIndentifyCode reads it
     * later to forward it, so it must be set before any reply arrives.
     */
    String telephone;


	@Override
	public boolean onKeyUp(int keyCode,KeyEvent event){
		// key code 227 is consumed here
		if(event.getKeyCode() == 227){
			return true;
		}
		return super.onKeyUp(keyCode,event);
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search UI from opening on this screen.
		return false;
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_telephone_number);
        
        mContext = this;
        
        mNextStepTextView = (TextView) findViewById(R.id.btn_nextstep);
        // Starts disabled because the field starts empty; the watcher below flips it as text
        // changes.
        mNextStepTextView.setEnabled(false);
        mProtocalImageView = (ImageView) findViewById(R.id.iv_sinaprotocal);
        mProtocalTextView = (TextView) findViewById(R.id.tv_protocal);
        mInputnumberEditText = (EditText)findViewById(R.id.et_inputnumber);
        mBackImageView = (ImageView) findViewById(R.id.bt_left);
        
        mNextStepTextView.setOnClickListener(new OnClickCheckListener());
        mProtocalImageView.setOnClickListener(new OnClickCheckListener());
        mProtocalTextView.setOnClickListener(new OnClickCheckListener());
        mInputnumberEditText.setOnClickListener(new OnClickCheckListener());
        mInputnumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Trimming applies only to this check: "   " keeps the button disabled, while "
                // 1..." enables it but later fails the pattern, since telephone is stored
                // untrimmed.
                mNextStepTextView.setEnabled(!TextUtils.isEmpty(s.toString().trim()));

            }

        });
        mBackImageView.setOnClickListener(new OnClickCheckListener());

        mprotocalTextView = (TextView)findViewById(R.id.tv_protocal);
        mprotocalTextView.setText(Html.fromHtml(getString(R.string.regist_sinaprotocal)));
        
        registReceiver();
        
        // When the extra is absent or false, the contacts-upload hint opens first; its cancel
        // button finishes the activity, while OK only dismisses it.
        if(!getIntent().getBooleanExtra("UserFirstUploadContacts" , false)){
             showDialog(CONTACTS_MATCH_DIALOG);
        }
    }
    /**
     * The framework calls this once per id on the first showDialog; the returned dialog is cached
     * and reused until removeDialog discards it.
     */
    protected Dialog onCreateDialog(int id) {        
        switch (id) {
        case SEND_NUMBER_TO_SERVER: {
            mSendNumberToServerProgressDialog = new ProgressDialog(mContext);
            // Cancelable, so back dismisses the wait; the broadcast already sent is not withdrawn.
            mSendNumberToServerProgressDialog.setCancelable(true);
            mSendNumberToServerProgressDialog.setMessage(mContext
                        .getText(R.string.waitserver));
            return mSendNumberToServerProgressDialog;
        }
        case CONTACTS_MATCH_DIALOG: {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        
            mBuilder.setPositiveButton(R.string.button_ok, null)
                    .setTitle(R.string.upload_mobile_dialog_title)
                    .setIcon(R.drawable.alertdialog_icon)
                    .setMessage(R.string.upload_mobile_contacts_hint)
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                             
                        }

                    });

            AlertDialog mAlertDialog = mBuilder.create();
            return mAlertDialog;
        }
        case DIALOG_WRONG_MOBILE_NUMBER_PATTERN:{
            mMobileNumberWrongAlertDialog = new AlertDialog.Builder(mContext)
            .setTitle("提示")
            .setPositiveButton("确定", null)
            .setIcon(R.drawable.alertdialog_icon)
            .setMessage(R.string.mobilepatternerror).create();
            return mMobileNumberWrongAlertDialog;
        }
    }

    return super.onCreateDialog(id);
}
    

    
    class OnClickCheckListener implements View.OnClickListener {
        public void onClick(View v) {
            // Finds the tapped view by reference; the input field shares this listener but matches
            // no branch, so its taps do nothing here.
            if (mNextStepTextView == v) {
                sendMobileNumberToServer();
            } else if (mProtocalImageView == v) {
                changeprotocalselectedstatus();
            }else if (mProtocalTextView == v){
                viewsinaprotocal();
            }else if (mBackImageView == v){
                onBackPressed();
            }
          
        }

    }

    private void sendMobileNumberToServer() {

        telephone = mInputnumberEditText.getText().toString();

        if (validateMobilenumberAndVerifycode()) {
            // Limited to this package; the ActionType and mobile_number extras carry the request,
            // and the progress dialog shown next stays up until inputIndentifyCode removes it.
            Intent myIntent = new Intent("weiyouUserLogInAndOut");
            myIntent.setPackage(mContext.getPackageName());
            myIntent.putExtra("ActionType", 91);
            myIntent.putExtra("mobile_number" , telephone);
            mContext.sendBroadcast(myIntent);
            showDialog(SEND_NUMBER_TO_SERVER);
        }
    }


    private boolean validateMobilenumberAndVerifycode() {

        boolean valid = false;

        // Blank input gives a toast; non-blank input must be exactly 11 digits starting with 1, so
        // "12345678901" passes while "1234567890" (10 digits) or "22345678901" opens the pattern
        // dialog.
        if (!StringUtil.isNotBlank(telephone)) {
            mContext.showToast(R.string.mobilenull);
        } else if (!telephone.matches("[1][0-9]{10}")) {
            showDialog(DIALOG_WRONG_MOBILE_NUMBER_PATTERN);
        } else {
            valid = true;
        }
        return valid;
    }
    
    public void inputIndentifyCode(int status , String errmsg) {
        // Status 0 means success: the wait dialog goes and the verification screen opens with the
        // number and the same first-upload flag; any other status removes the wait dialog and
        // reports an error.
        if (status == 0) {
           removeDialog(SEND_NUMBER_TO_SERVER);
           Intent myIntent = new Intent(mContext ,BindTelephoneNumberVerificationView.class);
           myIntent.putExtra("FavoritesNumber", telephone);
           myIntent.putExtra("UserFirstUploadContacts", getIntent().getBooleanExtra("UserFirstUploadContacts", false));
           startActivity(myIntent);
        }else {
            removeDialog(SEND_NUMBER_TO_SERVER);
            // A null or empty errmsg falls back to a generic toast; otherwise the server text is
            // shown in a one-off dialog outside the managed dialog ids.
            if(TextUtils.isEmpty(errmsg)){
                showToast(R.string.addblackflase);
            }else{
                mResultErrmsgFromServer = new AlertDialog.Builder(mContext)
                .setTitle("提示")
                .setPositiveButton("确定", null)
                .setIcon(R.drawable.alertdialog_icon)
                .setMessage(errmsg).create();
                mResultErrmsgFromServer.show();
            }
        }
        
    }

    
    private void showToast(int res) {
        // One Toast is reused, so quick repeats replace its text instead of queueing several
        // toasts.
        if (mToast == null) {
            mToast = Toast.makeText(mContext, "", Toast.LENGTH_LONG);
        }
        mToast.setText(res);
        mToast.show();
    }
   
    private void changeprotocalselectedstatus() {
        mAgreeprotocal = !mAgreeprotocal;
        changeSelectStatus(mProtocalImageView, mAgreeprotocal);
        // Only clickability changes here; enabled state still follows the text watcher, and both
        // must allow it for a tap to reach the listener.
        if (!mAgreeprotocal) {
            mNextStepTextView.setClickable(false);
        } else {
            mNextStepTextView.setClickable(true);
        }
    }
    
    private void changeSelectStatus(ImageView view, Boolean selected) {
        view.setImageResource(selected ? R.drawable.chose : R.drawable.nochose);
    }
    

    private void viewsinaprotocal() {
        Intent myIntent = new Intent(mContext, ViewSinaprotocalActivity.class);
        startActivity(myIntent);

    }
    
    private void registReceiver(){
        // The receiver is built once by the factory and kept; registration pairs with
        // unregisterReceivers in onDestroy.
        if (mReceiver == null) {
            int actionType = 96;
            mReceiver = ReceiverFactory.create(actionType);
        }

        IntentFilter filter = new IntentFilter("weiyouActionSendMobile");
        filter.addAction("weiyouActionSendMobileFinish");

        this.registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
    	MyLog.d(TAG, "BindTelephoneNumberView - onDestroy()!");
    	unregisterReceivers();
        super.onDestroy();
    }

    private void unregisterReceivers() {
        // The null check and reset make a second call do nothing instead of unregistering twice.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
