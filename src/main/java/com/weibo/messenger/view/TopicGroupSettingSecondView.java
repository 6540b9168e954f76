/*
 * Shows the settings screen for one topic group chat, named by the MucId extra: it reads the
 * group's row from the shared table collection, builds the title and the toggles, and lets the
 * user clear the chat record, leave the group or, as owner, dismiss it, and flip the notification,
 * stealth and verify flags. Each server-bound action is sent as a broadcast carrying an ActionType
 * extra, and a progress dialog is shown. The public methods taking an Intent then remove that
 * dialog and apply the reply's extras or show a toast. The receiver is registered in onCreate and
 * unregistered in onDestroy, and acquireGroupInfo must run before showWholeView because the title
 * and the owner-only controls depend on the fields it fills.
 */
package com.weibo.messenger.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

public class TopicGroupSettingSecondView extends AbstractView {

	private static final String TAG = "TopicGroupSettingSecondView";

	/**
	 * Holds this activity itself, so anonymous listeners can call its methods and use it as a
	 * Context.
	 */
	private TopicGroupSettingSecondView mContext = null;

	private ActionReceiver mReceiver = null;

	private TextView mTitleView;
	private RelativeLayout clearSmsRL;

	private String topicId;
	private String location;
	private String subject;

	/**
	 * Ids for showDialog and onCreateDialog; they must stay distinct because the activity caches
	 * one dialog per id until removeDialog discards it.
	 */
	private static final int DISMISS_GROUP = 0;
	private static final int EXIT_GROUP = 1;
	private static final int CLEAR_RECORD_DIALOG = 2;
	private static final int CLEAR_THREAD_DIALOG = 3;
	private static final int DISMISS_GROUP_DIALOG = 4;
	private static final int EXIT_GROUP_DIALOG = 5;
	private static final int UPLOADING_DIALOG = 6;
	private static final int ENABLE_STEALTH_DIALOG = 7;
	private static final int GROUP_VERIFY_DIALOG = 8;

	private AlertDialog.Builder mBuilder=null;

	private ProgressDialog mClearThreadDialog;
	private ProgressDialog mDismissGroupDialog;
	private ProgressDialog mExitGroupDialog;
	private ProgressDialog queryProgressDialog;
	private AlertDialog mEnableStealthDialog;

	/**
	 * Set only in acquireGroupInfo; it decides between dismiss and exit and whether the stealth
	 * and verify rows are shown.
	 */
	private boolean isGroupOwner = false;
	/**
	 * Mirror the stored flags; they are loaded only for the owner, so for members they keep their
	 * default false.
	 */
	private boolean mEnableStealth;
	private boolean mEnableVerify;
	private String creatorId;
	private SharedPreferences mPrefs;
	private boolean mMessageNotifySelected = false;
	private ImageView iv_notify;
	private ImageView iv_stealth;
	private ImageView iv_verify;

	/**
	 * One Toast reused by showToast, so a new message replaces the text instead of queuing another
	 * toast.
	 */
	private Toast mToast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyLog.d(TAG, "POISettingView - onCreate()!");

		mContext=this;
		// Registered before any view exists, so the receiver is in place before this screen can
		// send a request.
		registerReceivers();
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);

		topicId = getIntent().getStringExtra("MucId");
		setContentView(R.layout.setting_topic);
		// Must precede any dismiss or exit reply, which reads StatusUIInFront from these
		// preferences.
		mPrefs = this.getSharedPreferences("PerfStatus",  Context.MODE_PRIVATE);
		acquireGroupInfo();
		showWholeView();
	}

	/**
	 * StatusCode 0 means success; any other value, including -2 when the extra is absent, gives
	 * the failure toast. Both branches remove the dialog so the next clear builds a fresh one.
	 */
	public void clearThreadResult(Intent intent) {
		int status = intent.getIntExtra("StatusCode", -2);
		if(status==0){
			removeDialog(CLEAR_THREAD_DIALOG);
			showToast(R.string.clearthreadsuccess);
		}
		else {
			removeDialog(CLEAR_THREAD_DIALOG);
			showToast(R.string.clearthreadfalse);
		}
	}

	/**
	 * Variant without reply data: closes the clear progress and shows the offline toast.
	 */
	public void clearThreadResult() {
		removeDialog(CLEAR_THREAD_DIALOG);
		showToast(R.string.relationoffline);
	}

	/**
	 * Only the first row is read; with an empty cursor, location, subject and creatorId stay null
	 * and isGroupOwner stays false, so the screen falls back to the member layout.
	 */
	private void acquireGroupInfo(){
		Cursor cur = WeiyouService.mTabCollection.getPoiTopicMultiChatInfo(topicId);
		if (cur.moveToFirst()) {
			location = StringUtil.parseNull(cur.getString(cur
					.getColumnIndex("location")));
			subject = StringUtil.parseNull(cur.getString(cur
					.getColumnIndex("subject")));
			creatorId = StringUtil.parseNull(cur.getString(cur
					.getColumnIndex("owner_id")));
			// Owner only when owner_id is non-empty and equals the current account id; an empty
			// owner_id never matches.
			if((!TextUtils.isEmpty(creatorId))&&creatorId.equals(XmsConn.getWeiboId(mContext))){
				isGroupOwner = true;
			}
			MyLog.d(TAG, " subject " + subject);
		}
		cur.close();
	}

	/**
	 * Android calls this once per id and reuses the result on later showDialog calls, which is why
	 * the handlers call removeDialog rather than only dismissing progress dialogs. Ids not handled
	 * here go to the superclass.
	 */
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case DISMISS_GROUP:
			mDismissGroupDialog = new ProgressDialog(mContext);
			mDismissGroupDialog.setMessage(mContext.getString(R.string.dismissing_group));
			return mDismissGroupDialog;
		case EXIT_GROUP:
			mExitGroupDialog = new ProgressDialog(mContext);
			mExitGroupDialog.setMessage(mContext.getString(R.string.exiting_group));
			return mExitGroupDialog;
		case ENABLE_STEALTH_DIALOG:{
			mBuilder = new AlertDialog.Builder(this);
			mBuilder.setTitle(R.string.enable_stealth_title)
			.setMessage(R.string.enable_stealth_notify)
		.setIcon(R.drawable.alertdialog_icon)
		.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				// This dialog is shown only while stealth is off, so the negation at click time
				// requests true. The progress dialog goes up before the broadcast.
				showDialog(UPLOADING_DIALOG);
				final Intent intent = new Intent("weiyouUserLogInAndOut");
				intent.putExtra("PoiGroupId", topicId);
				intent.putExtra("GroupStealthCheck", !mEnableStealth);
				// change group stealth status
				intent.putExtra("ActionType", 157);
				mContext.sendBroadcast(intent);
			}
		}).setNegativeButton(R.string.bt_cancel, null);
		mEnableStealthDialog = mBuilder.create();
		return mEnableStealthDialog;
	}
		case CLEAR_THREAD_DIALOG:
			mClearThreadDialog = new ProgressDialog(mContext);
			mClearThreadDialog.setMessage(mContext.getText(R.string.waitserver));
			return mClearThreadDialog;
		case CLEAR_RECORD_DIALOG:{
			mBuilder = new AlertDialog.Builder(this);
			mBuilder.setTitle(R.string.clear_thread_record)
			.setIcon(R.drawable.alertdialog_icon)
			.setMessage(R.string.confirm_clear__multi_record)
			.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent(
				"weiyouUserLogInAndOut");
					// clear thread record
					intent.putExtra("ActionType", 59);
				intent.putExtra("MucId", topicId);
				intent.putExtra("SingleMode", false);
				intent.putExtra("ThreadCategory", 6);
				mContext.sendBroadcast(intent);
				// The progress dialog stays until clearThreadResult removes it.
				showDialog(CLEAR_THREAD_DIALOG);
			}
		}).setNegativeButton(R.string.button_cancel, null);
		return mBuilder.create();
	}
		case DISMISS_GROUP_DIALOG:
			mBuilder = new AlertDialog.Builder(this);
			mBuilder.setTitle(R.string.group_dismiss)
			.setIcon(R.drawable.alertdialog_icon)
			.setMessage(R.string.need_to_dismiss_group)
			.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					Intent intent = new Intent(
							"weiyouUserLogInAndOut");
					// dismiss group
					intent.putExtra("ActionType", 143);
					intent.putExtra("MucId", topicId);
					mContext.sendBroadcast(intent);
					// This progress dialog is closed by dismissGroup, or by networkFail when the
					// command fails.
					showDialog(DISMISS_GROUP);
				}
			}).setNegativeButton(R.string.button_cancel, null);
			return mBuilder.create();

		case EXIT_GROUP_DIALOG:
			mBuilder = new AlertDialog.Builder(this);
			mBuilder.setTitle(R.string.exit_and_delete_current_thread)
			.setIcon(R.drawable.alertdialog_icon)
			.setMessage(R.string.need_to_exit_group)
			.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					Intent intent = new Intent(
							"weiyouUserLogInAndOut");
					// member exits group
					intent.putExtra("ActionType", 141);
					intent.putExtra("MucId", topicId);
					mContext.sendBroadcast(intent);
					showDialog(EXIT_GROUP);
				}
			}).setNegativeButton(R.string.button_cancel, null);
		return mBuilder.create();
		case UPLOADING_DIALOG:
			queryProgressDialog = new ProgressDialog(mContext);
			queryProgressDialog
					.setMessage(mContext
							.getString(R.string.status_uploading));
			// Cancelable, so the user can back out of a slow reply; the result handlers still
			// remove it by id.
			queryProgressDialog.setCancelable(true);
			return queryProgressDialog;
	}
		return super.onCreateDialog(id);
	}

	public void networkFail(Intent intent){
        int cmd = intent.getIntExtra("CmdNum", -1);
        // dismiss group or member exit group command
        if (cmd == 166 || cmd == 175) {
            // Both progress dialogs are removed whichever of the two commands failed; other CmdNum
            // values, including -1 when absent, are ignored.
            removeDialog(EXIT_GROUP);
            removeDialog(DISMISS_GROUP);
            showToast(R.string.toast_net_error);
        }
	}

	public void showWholeView() {
		mTitleView = (TextView) findViewById(R.id.tv_header);
		// With location "A" and subject "B" the title reads "A|B"; with no location only the
		// subject is shown.
		if (TextUtils.isEmpty(location)) {
			mTitleView.setText(subject);
		} else {
			mTitleView.setText(location + "|" + subject);
		}
		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		clearSmsRL = (RelativeLayout) findViewById(R.id.rl_clear_sms);
		clearSmsRL.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showDialog(CLEAR_RECORD_DIALOG);
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mContext.finish();
			}
		});
		Button exitButton = (Button) findViewById(R.id.bt_exit);

		if (isGroupOwner) {
			exitButton.setText(R.string.group_dismiss);
			exitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(DISMISS_GROUP_DIALOG);
				}
			});
		} else {
			exitButton.setText(R.string.exit_and_delete_current_thread);
			exitButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(EXIT_GROUP_DIALOG);
				}
			});
		}
		iv_notify = (ImageView) findViewById(R.id.iv_notify);
		// topicId must parse as a long here, or Long.parseLong throws and the screen fails to
		// build.
		mMessageNotifySelected = WeiyouService.mTabCollection
				.getPoiTopicMultiChatNotificationFlag(Long.parseLong(topicId));
		changeCheckBoxBackground(iv_notify, mMessageNotifySelected);
		RelativeLayout rl_item1 = (RelativeLayout) findViewById(R.id.rl_item1);
		rl_item1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stored flag is the inverse of the checkbox: checked stores 0, unchecked
				// stores 1. It is written locally at once, with no broadcast and no dialog.
				mMessageNotifySelected = !mMessageNotifySelected;
				WeiyouService.mTabCollection
						.setPoiTopicMultiChatNotificationFlag(
								Long.parseLong(topicId),
								mMessageNotifySelected ? 0 : 1);
				changeCheckBoxBackground(iv_notify, mMessageNotifySelected);
			}
		});

		RelativeLayout rl_stealth = (RelativeLayout) findViewById(R.id.rl_enable_stealth);
		RelativeLayout rl_verify = (RelativeLayout) findViewById(R.id.rl_group_verify);
		// Members never get the stealth or verify rows, so iv_stealth and iv_verify stay null for
		// them.
		if (isGroupOwner) {
			 iv_stealth = (ImageView) findViewById(R.id.iv_stealth);
			 iv_verify = (ImageView) findViewById(R.id.iv_group_verify);
			mEnableStealth = WeiyouService.mTabCollection
					.getPoiTopicMultiChatStealthFlag(Long.parseLong(topicId));
			mEnableVerify = WeiyouService.mTabCollection
					.getGroupPropertyFlag(Long.parseLong(topicId));
			changeCheckBoxBackground(iv_stealth, mEnableStealth );
			changeCheckBoxBackground(iv_verify, mEnableVerify);
			rl_stealth.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Turning stealth off goes straight to the server; turning it on first asks
					// for confirmation through ENABLE_STEALTH_DIALOG.
					if(mEnableStealth){
						showDialog(UPLOADING_DIALOG);
						final Intent intent = new Intent("weiyouUserLogInAndOut");
						intent.putExtra("PoiGroupId", topicId);
						intent.putExtra("GroupStealthCheck", !mEnableStealth);
						intent.putExtra("ActionType", 157);
						mContext.sendBroadcast(intent);
					}
					else {
						showDialog(ENABLE_STEALTH_DIALOG);
					}
				}
			});
			rl_verify.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MyLog.d(TAG, "mEnableVerify:" + mEnableVerify);
					showDialog(UPLOADING_DIALOG);
					final Intent intent = new Intent("weiyouUserLogInAndOut");
					intent.putExtra("PoiGroupId", topicId);
					// Sends the current state, 2 for on and 0 for off; getPropertyResult flips the
					// checkbox from the value it gets back.
					intent.putExtra("GroupVerifyCheck", mEnableVerify ? 2	: 0);
					// change group property flag
					intent.putExtra("ActionType", 161);
					mContext.sendBroadcast(intent);
				}
			});
		} else {
			rl_stealth.setVisibility(View.GONE);
			rl_verify.setVisibility(View.GONE);
		}

	}

	/**
	 * On failure only the dialog is removed; the checkbox stays as it was and no toast is shown.
	 * On success the value comes from the reply, not from a local guess, and is stored as 1 or 0.
	 */
	public void getStealthResult(Intent intent) {
		removeDialog(UPLOADING_DIALOG);
		Boolean success = intent.getBooleanExtra("UploadStatus", false);
		Boolean enableStealth = intent.getBooleanExtra("GroupStealthCheck", false);
		if(success){
			mEnableStealth=enableStealth;
			changeCheckBoxBackground(iv_stealth, mEnableStealth );
			WeiyouService.mTabCollection.setPoiTopicMultiChatStealthFlag(Long.parseLong(topicId), mEnableStealth ? 1	: 0);
		}

	}

    /**
     * With code 0, a reply value of 0 stores 2 and checks the box, and 2 stores 0 and clears it.
     * Any other value, such as the default 1 when absent, is stored unchanged and leaves the box
     * and mEnableVerify as they were. A nonzero code, including -2 when absent, shows the failure
     * toast.
     */
    public void getPropertyResult(final Intent intent) {
        removeDialog(UPLOADING_DIALOG);
        final int code = intent.getIntExtra("code", -2);
        int groupVerify = intent.getIntExtra("GroupVerifyCheck", 1);
        MyLog.d(TAG, "getPropertyResult  code:" + code + "groupVerify"
                + groupVerify);
        if (code == 0) {
            if (groupVerify == 0) {
                groupVerify = 2;
                changeCheckBoxBackground(iv_verify, true);
                mEnableVerify = true;
            } else {
                if (groupVerify == 2) {
                    groupVerify = 0;
                    changeCheckBoxBackground(iv_verify, false);
                    mEnableVerify = false;
                }
            }
            WeiyouService.mTabCollection.setPoiTopicMultiChatVerifyFlag((Long.parseLong(topicId)), groupVerify);
        } else {
            showToast(R.string.change_failure);
        }
    }

	/**
	 * checkbox_2 marks the selected state and checkbox_1 the cleared one.
	 */
	private void changeCheckBoxBackground(ImageView view,
			boolean isSelected) {
		view
		.setImageResource(isSelected ? R.drawable.checkbox_2 : R.drawable.checkbox_1);
	}

	/**
	 * On RespCode 0 it returns to TabMainFrame, clearing the activities above it, and finishes
	 * this screen; otherwise the code, -1 when absent, is mapped to a toast by StringUtil. The
	 * progress dialog is removed in both cases.
	 */
	public void dismissGroup(Intent intent) {
        int code = intent.getIntExtra("RespCode", -1);
        if (code == 0) {
    		int status = mPrefs.getInt("StatusUIInFront", 0);
    		Intent mainIntent = new Intent(mContext,TabMainFrame.class);
    		if(status == 1){
    			// setFlags replaces all flags, so it must run before addFlags or it would wipe
    			// CLEAR_TOP and NEW_TASK.
    			mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			mainIntent.putExtra("StatusUIInFront", status);
    		}
    		mainIntent
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
            this.finish();
        } else {
            showToast(StringUtil.getGroupErrToastId(code));
        }
        removeDialog(DISMISS_GROUP);
	}

    /**
     * Same flow as dismissGroup for a member leaving, closing the EXIT_GROUP progress instead.
     */
    public void exitGroup(Intent intent) {
        int code = intent.getIntExtra("RespCode", -1);
        if (code == 0) {
            int status = mPrefs.getInt("StatusUIInFront", 0);
		Intent mainIntent = new Intent(mContext,TabMainFrame.class);
		if (status == 1) {
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			mainIntent.putExtra("StatusUIInFront", status);
		}
		mainIntent
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainIntent);
            this.finish();
        } else {
            showToast(StringUtil.getGroupErrToastId(code));
        }
        removeDialog(EXIT_GROUP);
	}

	/**
	 * An existing receiver is reused; the filter lists every reply action this screen handles, so
	 * a new request type needs its action added here.
	 */
	private void registerReceivers() {
		if (mReceiver == null) {
			mReceiver = ReceiverFactory.create(178);
		}
		IntentFilter intentFilter = new IntentFilter(
				"weiyouActionGroupDismissFinish");
		intentFilter.addAction("weiyouActionGroupMemberExitFinish");
		intentFilter.addAction("weiyouActionNetworkFail");
		intentFilter.addAction("weiyouActionClearThreadResult");
		intentFilter
				.addAction("weiyouActionClearThreadResultFalse");
		intentFilter.addAction("weiyouGroupStealthStatus");
		intentFilter.addAction("weiyouActionGroupVerityFinish");
		mContext.registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * Cleared after unregistering so a second call does nothing.
	 */
	private void unregisterReceivers() {
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
		MyLog.d(TAG, "onDestroy()!");
		unregisterReceivers();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLog.d(TAG, "onResume");
		UIUtil.serviceStopped(mContext);
	}

	private void showToast(int res) {
		mToast.setText(res);
		mToast.show();
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

}
