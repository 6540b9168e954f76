/*
 * Shows a phone contact's name, number and optional photo taken from intent extras, with one
 * button whose action depends on whether the contact has a Weiyou account. Without an account the
 * button opens an SMS invite. With one, it broadcasts an add-buddy request while a progress dialog
 * is shown. parseAddBuddyByMobileResult handles the reply: it closes the progress dialog and then
 * shows a toast, asks for a confirm message, or opens UserInfoView. The receiver is registered in
 * onCreate and unregistered in onDestroy. The activity result defaults to RESULT_OK and becomes 14
 * only when the child screen returns 14.
 */
package com.weibo.messenger.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;

import java.io.InputStream;

public class MobileUserInfoView extends AbstractView {
	private static final String TAG = "MobileUserInfoView";
	private MobileUserInfoView mContext;

	private ImageView mLeftButton, avatarImageView;
	private TextView  numberTextView, nameTextView, weiyouHintTextView;
	private Button mSendSmsButton;
	private ActionReceiver mRefreshReceiver = null;

	private String contactName = null;
	private String avatarUrl = null;
	private String mobileNumber = null;
	private boolean isWeiyou = false;

	private Toast mToast = null; 
	protected EditText setConfirmMessageEditText = null;
	protected String mConfirmMessage = null;
	private AlertDialog setConfirmMessageDialog;
	private static final int ADD_BUDDY_BY_MOBILE_DIALOG = 1;
	private static final int ADD_FAVS_CONFIRM_DIALOG = 2;
	/**
	 * Request code used to start UserInfoView; onActivityResult never checks it.
	 */
	private int SECOND_REQUEST_FOR_NOT_REFRESH = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.d(TAG, "onCreate()!");
		mContext = this;
		// The receiver is created once and reused if this is called again.
		registerReceivers();
		initUserInfo(getIntent());
		showWholeView();
		
		// Built here because onCreateDialog sets this field as the confirm dialog's input view.
		setConfirmMessageEditText = new EditText(mContext);
		setConfirmMessageEditText.setSingleLine(true);
		// Default result; onActivityResult may replace it with 14.
		setResult(Activity.RESULT_OK);
	}
    
    private void registerReceivers() {
		if (mRefreshReceiver==null) {
			mRefreshReceiver = ReceiverFactory.create(99);
		}
		IntentFilter intentFilter = new IntentFilter("weiyouActionAddBuddyByMobile");
		registerReceiver(mRefreshReceiver, intentFilter);
		return;
	}
	
	private void unregisterReceivers() {
		// The null check and the reset make a second call do nothing.
		if (mRefreshReceiver!=null) {
			mContext.unregisterReceiver(mRefreshReceiver);
			mRefreshReceiver=null;
		}
	}
	
	@Override
	public void onDestroy() {
		unregisterReceivers();
		super.onDestroy();
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search UI from opening on this screen.
		return false;
	}

	private void initUserInfo(Intent it) {
		MyLog.d(TAG, "Init MobileUserInfoView intent isNull "+(it==null));

		// With a null intent every field keeps its default: null strings and isWeiyou false.
		if (it != null) {
			mobileNumber = it.getStringExtra("mobile_number");
			contactName = it.getStringExtra("UserContactName");
			isWeiyou = it.getBooleanExtra("isWeiyouUser", false);
			avatarUrl = it.getStringExtra("UserAvatarId");
			MyLog.d(TAG, "initMobileUserInfo "+mobileNumber
					+ " avatarUri "+avatarUrl);
		}
	}

	private void showWholeView() {
		setContentView(R.layout.user_info_mobile);
		mSendSmsButton = (Button) findViewById(R.id.bt_send_sms);
		mLeftButton = (ImageView) findViewById(R.id.bt_left);
		avatarImageView = (ImageView) findViewById(R.id.iv_avatar);

		numberTextView = (TextView) findViewById(R.id.tv_phone_number);
		nameTextView = (TextView) findViewById(R.id.tv_nick_name);
		weiyouHintTextView = (TextView) findViewById(R.id.tv_hint_isweiyou);

		mLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                mContext.finish();
			}
		});
		showUserInfoView();
	}

	public void showUserInfoView() {
		//show avatar
		if (!TextUtils.isEmpty(avatarUrl)) {
			Uri avatarUri = Uri.parse(avatarUrl);
			// When the contact has no photo this stream is null, and the mask image is hidden
			// instead.
			InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(
					mContext.getContentResolver(), avatarUri);
			if (is != null) {			
				avatarImageView.setImageBitmap(BitmapFactory.decodeStream(is));
			} else {
				((ImageView)findViewById(R.id.image_avatar_mask)).setVisibility(View.GONE);
			}
		}
		
		nameTextView.setText(contactName);
		numberTextView.setText(getString(R.string.tv_ds_number) + mobileNumber);

		// isWeiyou picks both the label and the action: add as favourite, or invite by SMS.
		if (isWeiyou) {
			weiyouHintTextView.setText(getString(R.string.has_weiyou_account, contactName));
			mSendSmsButton.setText(R.string.add_fav);
			mSendSmsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addBuddyWithMobileNumber();
				}
			});
		} else {
			weiyouHintTextView.setText(getString(R.string.has_no_weiyou_account, contactName));
			mSendSmsButton.setText(R.string.invite);
			mSendSmsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An smsto: URI with ACTION_SENDTO targets messaging apps, and "sms_body"
					// prefills the invite text.
					Uri smsToUri = Uri.parse( "smsto:" + mobileNumber );
					Intent intent = new Intent( android.content.Intent.ACTION_SENDTO, smsToUri );
					intent.putExtra("sms_body",
							getString(R.string.invite_friend_text));

					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						showToast(R.string.no_sms_sender);
					}
				}
			});
		}
	}
	
	private void addBuddyWithMobileNumber() {
		// The progress dialog opens before the broadcast goes out; parseAddBuddyByMobileResult
		// removes it.
		showDialog(ADD_BUDDY_BY_MOBILE_DIALOG);
		Intent intent = new Intent("weiyouUserLogInAndOut");
		// The confirm dialog sends this same action type again, adding a confirm message and
		// leaving out the contact name.
		intent.putExtra("ActionType", 89);
		intent.putExtra("ContactsNumber", mobileNumber);
		intent.putExtra("UserContactName", contactName);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Code 0 toasts "already added" and opens UserInfoView for weiboId. Code 2 toasts if a
	 * verification was sent, otherwise it shows the confirm-message dialog. Any other code toasts
	 * a failure. For example, (2, id, false) shows ADD_FAVS_CONFIRM_DIALOG.
	 */
	public void parseAddBuddyByMobileResult(int resultCode, String weiboId, boolean sendVerifyMessage) {
		// removeDialog, rather than dismiss, drops the cached progress dialog so showDialog builds
		// a new one next time.
		removeDialog(ADD_BUDDY_BY_MOBILE_DIALOG);
		if (resultCode == 0 || resultCode == 2) {
			if (resultCode==2) {
				if (sendVerifyMessage) {
					showToast(R.string.verification_sent);
					// Hiding the button prevents a second request once verification has been sent.
					mSendSmsButton.setVisibility(View.GONE);
				} else {
					// set message and send 
					showDialog(ADD_FAVS_CONFIRM_DIALOG);
				}
			} else {
				// buddy already, open UserInfoView
				showToast(R.string.already_add_to_favs_list);
				Intent intent = new Intent(mContext, UserInfoView.class);
				intent.putExtra("UserType", 1);
				intent.putExtra("UserWeiboId", weiboId);
				intent.putExtra("mobile_number", mobileNumber);
				intent.putExtra("UserContactName", contactName);
				startActivityForResult(intent, SECOND_REQUEST_FOR_NOT_REFRESH);
			}
		} else {
			showToast(R.string.add_buddy_fails);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result 14 is passed on; any other code leaves the RESULT_OK set in onCreate.
		switch (resultCode) {
		case 14:
			setResult(14);
			break;
		}
		// Finishes after any child result, so coming back from UserInfoView also closes this
		// screen.
		finish();
		return;
	}

    @Override
	protected Dialog onCreateDialog(int id) {
    	Dialog retDlg = null;
		switch(id) {
		case ADD_BUDDY_BY_MOBILE_DIALOG: {
			ProgressDialog ProgressDlg = new ProgressDialog(mContext);
			// Cancelable, so Back hides the spinner even though the request broadcast has already
			// gone out.
			ProgressDlg.setCancelable(true);
			ProgressDlg.setMessage(mContext.getText(R.string.adding_buddy));
			retDlg = ProgressDlg;
			break;
		}
		case ADD_FAVS_CONFIRM_DIALOG: {
			AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
	        mBuilder.setNegativeButton(R.string.button_cancel, null)
	                .setTitle(R.string.set_confirm_message)
	                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {		
	            @Override
				public void onClick(DialogInterface dialog, int id) {	                  							
					// The text is sent as typed, including when it is empty.
					String txt = setConfirmMessageEditText.getText().toString();
					mConfirmMessage = txt;
					MyLog.d(TAG, "confirm message " + mConfirmMessage);
					Intent intent = new Intent(
							"weiyouUserLogInAndOut");
					intent.putExtra("ActionType",
							89);
					intent.putExtra("ContactsNumber", mobileNumber);
					intent.putExtra("confirm_message", mConfirmMessage);
					mContext.sendBroadcast(intent);
					// Reopening the progress dialog gives the next parseAddBuddyByMobileResult
					// call a dialog to remove.
					showDialog(ADD_BUDDY_BY_MOBILE_DIALOG);
				}
	        })
	        .setView(setConfirmMessageEditText);
			setConfirmMessageDialog = mBuilder.create();
			// The soft keyboard is forced visible both when the dialog is built and whenever the
			// field regains focus.
			setConfirmMessageEditText
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								setConfirmMessageDialog
										.getWindow()
										.setSoftInputMode(
												WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						}
					});
			setConfirmMessageDialog
					.getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			retDlg = setConfirmMessageDialog;
			break;
		}
		default:
			// Unknown ids fall back to the base class.
			retDlg = super.onCreateDialog(id);
			break;
		}
		return retDlg;
	}
    
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    public void showToast(int msgId) {
    	if (mToast == null) {
    		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
    	}
    	mToast.setText(msgId);
    	mToast.show();
    }

}
