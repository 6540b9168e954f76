/*
 * Guides a user with a bound phone number through uploading the phone's contacts for matching, or
 * through unbinding the number. onCreate reads two preference files and registers a receiver for
 * three result actions. onResume picks one of three paths from the stored phone number and the
 * user_addlist value. Upload and unbind are requested by broadcasting a weiyouUserLogInAndOut
 * intent with an ActionType extra while a progress dialog is shown. The public result methods then
 * close that dialog, show a toast, and either redraw the done screen or finish.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.view.favs.MobileFavsView;

/**
 * 联系人通信录匹配的引导页
 *
 */

public class ContactsMatchStartView extends AbstractView {
	/** log tag */
	private static final String TAG = "ContactsMatchStartView";
	/** View */
	private TextView mMobileBindStartTextView;
	private TextView changeNumberTextView;
	private TextView mCancelBindTextView;
	private TextView mTelephoneTextView;
	private TextView mOpenMobileFavsTextView;
	/** Toast */
	private Toast mToast;
	/** 共享信息 */
	private SharedPreferences mUserInfo;
	private SharedPreferences mRunnings;
	/**
	 * Read only once, in onCreate, from isMobileContactsNull (true when the key is missing).
	 * onResume does not re-read it, so the done screen keeps choosing between the finish button
	 * and the cancel-bind button by this value.
	 */
	private boolean mIsNeedShowFinish; //第一次弹到其它界面, 再返回后, 该值仍为true 

	/** 收广播的类 */
	private ActionReceiver mReceiver;

	/**
	 * Holds this activity itself, set first thing in onCreate, and is used as the Context for
	 * receivers, dialogs and intents.
	 */
	private ContactsMatchStartView mContext;

	/** mobile解绑前，确认dialog */
	protected static final int CONFIRM_CANCELBIND_DIALOG = 0;

	/** mobile解绑进度view */
	private ProgressDialog mCancelingBindProgressDialog = null;
	/** mobile解绑进度正在进行中 */
	protected static final int ING_CANCELBIND_DIALOG = 1;
	/**
	 * Ids passed to showDialog and built in onCreateDialog, next to ids 0 and 1; all five must
	 * stay distinct.
	 */
	private static final int CONTACTS_MATCH_DIALOG = 2;
	private static final int CONTACTS_UPLOAD_DIALOG = 3;
	private static final int ING_UPLOAD_DIALOG = 4;

	/** mobile解绑，确认dialog */
	private AlertDialog mConfirmCancelBindAlertDialog = null;
	/** 修改号码 */
	private AlertDialog mContactsMatchDialog;

	/** 对话框 builder */
	private AlertDialog.Builder mBuilder;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		MyLog.d(TAG, "ContactsMatchStartView - onCreate()!");
		mContext = this;

		mUserInfo = getSharedPreferences("PerfUserInfo", MODE_PRIVATE);
		mRunnings = getSharedPreferences("PerfRunningInfo", MODE_PRIVATE);

		registerReceivers();

		// Upload starts by itself only when a number is bound, user_addlist is nonzero and
		// isMobileContactsNull is true or absent. The progress dialog is shown first so
		// mobileUploadResult finds it showing.
		mIsNeedShowFinish = mRunnings.getBoolean("isMobileContactsNull", true);
		if (!TextUtils.isEmpty(mUserInfo.getString("user_phone_number", ""))
				&& mUserInfo.getInt("user_addlist", 0) != 0
				&& mRunnings.getBoolean("isMobileContactsNull", true)) {
			showDialog(ING_UPLOAD_DIALOG);
			getContactsFavsList();
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 1.没有绑定手机
		if (TextUtils.isEmpty(mUserInfo.getString("user_phone_number", ""))) {
			Intent intent = new Intent(mContext, BindTelephoneNumberView.class);
			startActivity(intent);
			finish();
		}
		// 2.绑定手机但是没有上传通讯录
		else if (mUserInfo.getInt("user_addlist", 0) == 0) {
			// A zero user_addlist, the default, means the contacts have not been uploaded yet.
			showContactsMatchStartView();
		}
		// 3.绑定手机并且上传了通讯录
		else {
			showContactsMatchDoneView(mIsNeedShowFinish);
		}

	}

	/** When destroy, some resource need to release, for example receiver */
	@Override
	protected void onDestroy() {
		unregisterReceivers();
		super.onDestroy();
	}

	/** unregister receiver */
	private void unregisterReceivers() {
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	/** register receiver */
	private void registerReceivers() {
		if (mReceiver == null) {
			// The receiver is created once and kept; the filter is rebuilt on each call.
			mReceiver = ReceiverFactory.create(104);
		}
		IntentFilter filter = new IntentFilter("weiyouActionMobileStopResult");
		filter.addAction("weiyouActionGetContactsFavsListFnish");
		filter.addAction("weiyouActionNetworkFail");

		mContext.registerReceiver(mReceiver, filter);
	}

	/** 创建对话框 */
	protected Dialog onCreateDialog(int id) {

		Dialog downloadDialog = null;
		// A new Builder per id keeps the title, message and buttons of one dialog out of another.
		// The activity builds each id only once until removeDialog is called, which is why the
		// result methods remove the progress dialogs rather than only hiding them.
		mBuilder = new AlertDialog.Builder(this);
		switch (id) {
		case CONFIRM_CANCELBIND_DIALOG:
			mBuilder.setTitle(R.string.cancelbind_dialog_title)
					.setMessage(R.string.intro_cancelbind)
					.setIcon(R.drawable.alertdialog_icon)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// 显示等待dialog
									showDialog(ING_CANCELBIND_DIALOG);

									// 请求解除手机绑定
									Intent i = new Intent("weiyouUserLogInAndOut");
									// Action type 97 asks for the phone binding to be removed.
									// mobileStopResult handles the outcome.
									i.putExtra("ActionType", 97);

									mContext.sendBroadcast(i);
								}
							}).setNegativeButton(R.string.bt_cancel, null);
			mConfirmCancelBindAlertDialog = mBuilder.create();
			downloadDialog = mConfirmCancelBindAlertDialog;
			break;

		case ING_CANCELBIND_DIALOG:
			mCancelingBindProgressDialog = new ProgressDialog(mContext);
			mCancelingBindProgressDialog.setMessage(getText(R.string.ing_cancelbind));
			downloadDialog = mCancelingBindProgressDialog;
			break;
		case CONTACTS_MATCH_DIALOG:
			mBuilder.setTitle(R.string.title_contactsmatch_changenumber).setIcon(R.drawable.alertdialog_icon)
					.setNegativeButton(R.string.button_cancel, null).setMessage(R.string.intro_contactsmatch_changenumber)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent(ContactsMatchStartView.this.mContext, BindTelephoneNumberView.class);
							startActivity(intent);
						}
					});
			mContactsMatchDialog = mBuilder.create();
			downloadDialog = mContactsMatchDialog;
			break;
		case CONTACTS_UPLOAD_DIALOG:
			mBuilder.setNegativeButton(R.string.button_cancel, null)
					.setTitle(R.string.upload_mobile_dialog_title).setIcon(R.drawable.alertdialog_icon)
					.setMessage(R.string.upload_mobile_contacts_hint)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							showDialog(ING_UPLOAD_DIALOG);
							getContactsFavsList();
						}
					});
			mContactsMatchDialog = mBuilder.create();
			downloadDialog = mContactsMatchDialog;
			break;
		case ING_UPLOAD_DIALOG:
			// 当点击上传后, 禁用搜索按钮 
			mCancelingBindProgressDialog = new ProgressDialog(this) {
				@Override
				public boolean onSearchRequested() {
					return false;
				}
			};
			mCancelingBindProgressDialog.setMessage(getText(R.string.uploading_mobile_contacts));
			mCancelingBindProgressDialog.setIndeterminate(true);
			// Cancelable, so back closes the dialog while the request continues.
			// mobileUploadResult then skips its toast but still draws the done screen.
			mCancelingBindProgressDialog.setCancelable(true);
			downloadDialog = mCancelingBindProgressDialog;
			break;
		default:
			downloadDialog = super.onCreateDialog(id);
			break;
		}
		return downloadDialog;
	}

	/** 获取联系人的收藏列表 */
	private void getContactsFavsList() {
		// 请求好友关注列表
		Intent i = new Intent("weiyouUserLogInAndOut");
		// Action type 85 asks for the contacts favourites list; mobileUploadResult and networkFail
		// handle the outcome.
		i.putExtra("ActionType", 85);

		mContext.sendBroadcast(i);
	}

	/**
	 * 联系人通讯录匹配 之 上传完成
	 * 
	 * @param isAfterUploading: true - 完成 ; false - 取消绑定
	 */
	private void showContactsMatchDoneView(final boolean isAfterUploading) {

		setContentView(R.layout.contacts_done);
		// 电话号码
		mTelephoneTextView = (TextView) findViewById(R.id.tv_number);
		// The full stored number is shown here. The start screen masks it with
		// hide4to7numberForTelephone.
		mTelephoneTextView.setText(String.format(getString(R.string.tv_telephonenumber),
				mUserInfo.getString("user_phone_number", "")));

		// 联系人列表
		mOpenMobileFavsTextView = (TextView) findViewById(R.id.tv_viewcontacts);
		mOpenMobileFavsTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ContactsMatchStartView.this.mContext.getApplicationContext(),MobileFavsView.class);
                // CLEAR_TOP reuses a MobileFavsView already in the task and closes any activities
                // above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
			}
		});

		// 取消绑定 or 完成
		if (isAfterUploading) {
			mCancelBindTextView = (TextView) findViewById(R.id.tv_cancelbind);
			mCancelBindTextView.setText(R.string.regist_finish);
			mCancelBindTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ContactsMatchStartView.this.finish();

				}
			});
		} else {
			mCancelBindTextView = (TextView) findViewById(R.id.tv_cancelbind);
			mCancelBindTextView.setText(R.string.cancelbind);
			mCancelBindTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDialog(CONFIRM_CANCELBIND_DIALOG);

				}
			});

		}

		// back button
		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// On this screen back goes through onBackPressed, while the start screen calls
				// finish directly. Both end the activity.
				ContactsMatchStartView.this.onBackPressed();
			}
		});
	}

	/**
	 * 联系人通讯录匹配 之 引导页
	 */
	private void showContactsMatchStartView() {

		setContentView(R.layout.contacts_start);
		// 电话号码
		mTelephoneTextView = (TextView) findViewById(R.id.tv_number);

		// The masked form is only displayed; the preference keeps the full number.
		String user_phone_number = hide4to7numberForTelephone(mUserInfo.getString(
				"user_phone_number", ""));

		mTelephoneTextView.setText(String.format(getString(R.string.tv_telephonenumber), user_phone_number));
		// 继续
		mMobileBindStartTextView = (TextView) findViewById(R.id.iv_nextstep);
		mMobileBindStartTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(CONTACTS_UPLOAD_DIALOG);

			}
		});
		// 修改号码
		changeNumberTextView = (TextView) findViewById(R.id.tv_change_number);
		changeNumberTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(CONTACTS_MATCH_DIALOG);
			}
		});

		// back button
		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ContactsMatchStartView.this.finish();
			}
		});
	}

	/**
	 * 将手机号码最后四位之前的四个字符替换为*
	 * 
	 * @param orgNumber:原始手机号码
	 */
	private String hide4to7numberForTelephone(String orgNumber) {

		String newNumber = orgNumber;
		// Numbers shorter than 11 characters, or empty, are returned unchanged.
		if (!TextUtils.isEmpty(orgNumber) && orgNumber.length() >= 11) {
			// The four characters before the last four are replaced. For "13812345678" (length
			// 11), firstPart is substring(0, 3) = "138" and lastPart is substring(7, 11) = "5678",
			// giving "138****5678". For a 13-character number, firstPart keeps the first 5
			// characters.
			String firstPart = orgNumber.substring(0, orgNumber.length() - 8);
			String lastPart = orgNumber.substring(orgNumber.length() - 4, orgNumber.length());
			newNumber = firstPart + "****" + lastPart;
		}
		return newNumber;
	}

	/**
	 * 手机结束服务 请求回调结果
	 * 
	 * @param intent
	 */
	public void mobileStopResult(Intent intent) {

		// A missing RespCode reads as 0 and is handled as success. Any other value keeps the
		// activity open after the failure toast.
		int respCode = intent.getIntExtra("RespCode", 0);

		if (respCode == 0) {

			removeDialog(ING_CANCELBIND_DIALOG);

			showToast(R.string.title_cancelbind_already);
			ContactsMatchStartView.this.finish();

		} else {
			removeDialog(ING_CANCELBIND_DIALOG);
			showToast(R.string.toast_mobile_bind_fails);
		}
	}

	/**
	 * 通讯录上传完成的回调
	 */
	public void mobileUploadResult() {
		// The toast shows only when the upload progress dialog is still visible, that is, when the
		// user did not cancel it.
		if (mCancelingBindProgressDialog != null && mCancelingBindProgressDialog.isShowing()) {
			removeDialog(ING_UPLOAD_DIALOG);
			showToast(R.string.contacts_match_successful);
		}
		// The done screen is drawn in finish mode whatever the earlier state was. user_addlist is
		// not written here.
		showContactsMatchDoneView(true);

	}

	public void networkFail() {
		// Only the upload progress dialog is removed here; removeDialog on an id that was never
		// shown has no effect.
		removeDialog(ING_UPLOAD_DIALOG);;
		showToast(R.string.toast_network_fails);
	}

	/**
	 * Showing Toast
	 * 
	 * @param resourceID
	 */
	public void showToast(int resourceID) {
		// One Toast is created and reused, and setText swaps its message, so quick successive
		// calls update a single toast instead of queueing several.
		if (mToast == null) {
			mToast = Toast.makeText(mContext, resourceID, Toast.LENGTH_SHORT);
		}

		mToast.setText(resourceID);
		mToast.show();
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false ignores the search key on this screen. The upload progress dialog
		// overrides the same method so that the key is ignored while that dialog has focus.
		return false;
	}
}
