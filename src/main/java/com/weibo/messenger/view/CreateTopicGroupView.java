/*
 * Runs the screen for creating a topic group: the user enters a name and description, picks a
 * location, sets the location, stealth, verification and share toggles, and submits. Every server
 * request is a broadcast to the app's own package. Replies arrive as broadcasts that the
 * registered receiver handles, and the three public reply methods each read one reply Intent and
 * update the screen. Picking a location goes from the type dialog to a location-list request, then
 * to getLocation, then to LocationListView, and back through onActivityResult. The toggle flags,
 * shareFlag and the two input counts are written by listeners and read when the commit button is
 * pressed.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;

public class CreateTopicGroupView extends AbstractView {
	private static final String TAG = "CreateTopicGroupView";

	/**
	 * Values sent in the "share" extra of the create request; they also decide which checkbox
	 * image the share toggle shows.
	 */
	private static final int SHARE_TO_WEIBO = 1;
	private static final int NOT_SHARE_TO_WEIBO = 0;

	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog.
	 */
	private static final int CLOSE_LOCATION_DIALOG = 0;
	private static final int CHOOSE_LOCATION_TYPE = 1;
	private static final int GET_LOCATION_DIALOG = 2;
	private static final int NOTIFY_INPUTCOUNT_DIALOG = 3;
	private static final int NOT_EMPTY_DIALOG = 4;
	private static final int APPLY_WAIT_DIALOG = 5;
	private static final int ENABLE_STEALTH_DIALOG = 6;

	private String location;
	private String locationType;
	/**
	 * Sent as "poi_id" with the create request; it comes from the launching Intent or from the
	 * LocationListView result, and stays null if neither supplies one.
	 */
	private String locationId;

	private ImageView mLocationCheck;
	private ImageView mStealthCheck;
	private ImageView mVerifyCheck;
	private RelativeLayout mShowLocationRL;
	private RelativeLayout mStealthRL;
	private RelativeLayout mVerifyRL;
	private ImageView mBackButton;
	private RelativeLayout mLocationRL;
	private Button mCommitButton;
	private ImageView mShareImage;
	private EditText mInputname;
	private EditText mInputDescription;

	/**
	 * Updated by the text watchers after every edit and read by the commit listener; both start at
	 * 0, so committing untouched fields shows the not-empty dialog.
	 */
	private int mInputNameCount;
	private int mInputDescriptionCount;

	private TextView mCheckTV;
	private TextView mLocationTV;
	private TextView mLocationSelected;
	private LinearLayout mLocationLL;

	/**
	 * This activity itself, used both as the Context for dialogs, toasts and broadcasts and as the
	 * target of finish().
	 */
	private CreateTopicGroupView mContext;

	/**
	 * Boxed flags that are unboxed in if-tests, so they must be assigned in onCreate before
	 * showWholeView reads them, or unboxing null throws.
	 */
	private Boolean mShowLocation;
	private Boolean mEnableStealth;
	private Boolean mEnableVerify;

	private ProgressDialog mGetLocationListProgressDialog;
	private ProgressDialog mApplyProgressDialog;

	/**
	 * Replaced with a fresh builder on every onCreateDialog call, so settings from one dialog
	 * never carry into another.
	 */
	private AlertDialog.Builder mBuilder;

	/**
	 * Null while no receiver is registered; registerReceivers and unregisterReceivers keep it
	 * paired with the registration.
	 */
	private ActionReceiver mRefreshRec = null;
	private AlertDialog mConfirmCloseLocationDialog = null;
	private AlertDialog mChooseLocationTypeDialog = null;
	private AlertDialog mNotifyCountDialog = null;
	private AlertDialog mNotifyEmptyDialog = null;
	private SharedPreferences mPrefs;

	/**
	 * Sharing starts on, matching the checkbox_on image expected at first display.
	 */
	private int shareFlag = SHARE_TO_WEIBO;

	/**
	 * Order matters: the flags are set before showWholeView reads them, and the receiver is
	 * registered before the status broadcast so its reply is not missed.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		mContext = this;
		mPrefs = getSharedPreferences("PerfStatus", Context.MODE_PRIVATE);
		// May be null when the launcher passes no location; showWholeView then skips the database
		// lookup.
		locationId = getIntent().getStringExtra("LocationId");
		MyLog.d(TAG, "locationId \uff1a" + locationId);

		mEnableStealth = false;
		mShowLocation = true;
		mEnableVerify = false;
		super.onCreate(savedInstanceState);
		registerReceivers();

		showWholeView();

		// ask the service how many groups may still be created
		Intent intent_getStatus = new Intent("weiyouUserLogInAndOut");
		intent_getStatus.putExtra("ActionType", 149);
		intent_getStatus.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent_getStatus);
	}

	public void onDestroy() {
		MyLog.d(TAG, "onDestroy()!");
		unregisterReceivers();
		super.onDestroy();
	}

	/**
	 * Clearing the field after unregistering makes a second call a no-op instead of unregistering
	 * an unknown receiver.
	 */
	private void unregisterReceivers() {
		if (null != mRefreshRec) {
			mContext.unregisterReceiver(mRefreshRec);
			mRefreshRec = null;
		}
	}

	/**
	 * Only request code 0 is handled, and that is the code getLocation uses to start
	 * LocationListView. Cancelled results leave the previous location in place.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyLog.d(TAG, "onAcivityResult  requestCode : " + requestCode
				+ " resultCode " + resultCode);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				locationId = data.getStringExtra("LocationId");
				location = data.getStringExtra("Location");
				// A missing LocationType extra falls back to 0 before the map lookup.
				locationType = (String) StringUtil.locationTypeMap().get(
						data.getIntExtra("LocationType", 0));
				mLocationSelected.setText(location);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The Activity calls this the first time each id is shown and reuses the returned dialog on
	 * later showDialog calls, so listeners are bound once per id.
	 */
	protected Dialog onCreateDialog(int id) {
		mBuilder = new AlertDialog.Builder(this);
		switch (id) {
		// Confirmation before hiding the location. OK hides both location views, clears the flag
		// and saves "IsShowLocation" as false; cancel changes nothing.
		case CLOSE_LOCATION_DIALOG:
			mBuilder
					.setTitle(R.string.close_location_title)
					.setMessage(R.string.close_location_notify)
					.setIcon(R.drawable.alertdialog_icon)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mLocationCheck
											.setImageResource(R.drawable.checkbox_1);
									mLocationTV.setVisibility(View.GONE);
									mLocationLL.setVisibility(View.GONE);
									mShowLocation = false;
									mPrefs
											.edit()
											.putBoolean(
													"IsShowLocation",
													false).commit();
								}
							}).setNegativeButton(R.string.bt_cancel, null);
			mConfirmCloseLocationDialog = mBuilder.create();
			return mConfirmCloseLocationDialog;

		// Item index maps to request type index+1. For example, tapping the second item (which 1)
		// broadcasts ActionType 132 with type 2 and then shows the progress dialog that
		// getLocation dismisses.
		case CHOOSE_LOCATION_TYPE:
			mBuilder
					.setTitle(R.string.please_choose)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setItems(
							new CharSequence[] { "\u697c\u5b87", "\u5b66\u6821", "\u5c0f\u533a", "\u666f\u70b9" },
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										Intent intent_get_location_0 = new Intent(
												"weiyouUserLogInAndOut");
										intent_get_location_0
												.putExtra(
														"ActionType",
														132);
										intent_get_location_0.putExtra("type",
												1);
										intent_get_location_0.setPackage(mContext
												.getPackageName());
										mContext.sendBroadcast(intent_get_location_0);
										showDialog(GET_LOCATION_DIALOG);
										break;
									case 1:
										Intent intent_get_location_1 = new Intent(
												"weiyouUserLogInAndOut");
										intent_get_location_1
												.putExtra(
														"ActionType",
														132);
										intent_get_location_1.putExtra("type",
												2);
										intent_get_location_1.setPackage(mContext
												.getPackageName());
										mContext.sendBroadcast(intent_get_location_1);
										showDialog(GET_LOCATION_DIALOG);
										break;
									case 2:
										Intent intent_get_location_2 = new Intent(
												"weiyouUserLogInAndOut");
										intent_get_location_2
												.putExtra(
														"ActionType",
														132);
										intent_get_location_2.putExtra("type",
												3);
										intent_get_location_2.setPackage(mContext
												.getPackageName());
										mContext.sendBroadcast(intent_get_location_2);
										showDialog(GET_LOCATION_DIALOG);
										break;
									case 3:
										Intent intent_get_location_3 = new Intent(
												"weiyouUserLogInAndOut");
										intent_get_location_3
												.putExtra(
														"ActionType",
														132);
										intent_get_location_3.putExtra("type",
												4);
										intent_get_location_3.setPackage(mContext
												.getPackageName());
										mContext.sendBroadcast(intent_get_location_3);
										showDialog(GET_LOCATION_DIALOG);
										break;
									default:
										break;

									}
								}

							}).setNegativeButton(R.string.bt_cancel, null);
			mChooseLocationTypeDialog = mBuilder.create();
			return mChooseLocationTypeDialog;

		// Cancelable so the user can back out if no reply comes; getLocation checks isShowing
		// before dismissing.
		case GET_LOCATION_DIALOG:
			mGetLocationListProgressDialog = new ProgressDialog(mContext);
			mGetLocationListProgressDialog.setCancelable(true);
			mGetLocationListProgressDialog.setMessage(mContext
					.getText(R.string.waitserver));
			return mGetLocationListProgressDialog;

		// Shown when the description has fewer than 15 characters; OK only dismisses.
		case NOTIFY_INPUTCOUNT_DIALOG:
			mBuilder
					.setTitle(R.string.close_location_title)
					.setMessage(R.string.topic_description_limit)
					.setIcon(R.drawable.alertdialog_icon)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			mNotifyCountDialog = mBuilder.create();
			return mNotifyCountDialog;

		// Shown when either the name or the description is empty.
		case NOT_EMPTY_DIALOG:
			mBuilder
					.setTitle(R.string.close_location_title)
					.setMessage(R.string.input_not_empty)
					.setIcon(R.drawable.alertdialog_icon)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
			mNotifyEmptyDialog = mBuilder.create();
			return mNotifyEmptyDialog;

		// Shown just before the create broadcast and dismissed by createResult.
		case APPLY_WAIT_DIALOG:
			mApplyProgressDialog = new ProgressDialog(mContext);
			mApplyProgressDialog.setCancelable(true);
			mApplyProgressDialog.setMessage(mContext
					.getText(R.string.waitserver));
			return mApplyProgressDialog;

		// Turning stealth on needs confirmation, but the stealth row listener turns it off without
		// a dialog.
		case ENABLE_STEALTH_DIALOG:
			mBuilder
					.setTitle(R.string.enable_stealth_title)
					.setMessage(R.string.enable_stealth_notify)
					.setIcon(R.drawable.alertdialog_icon)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mStealthCheck
											.setImageResource(R.drawable.checkbox_2);
									mEnableStealth = true;
								}
							}).setNegativeButton(R.string.bt_cancel, null);
			mConfirmCloseLocationDialog = mBuilder.create();
			return mConfirmCloseLocationDialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Reuses an existing receiver if there is one, and listens for three actions: the location
	 * list reply, the create reply and the create-check reply.
	 */
	private void registerReceivers() {
		if (mRefreshRec == null) {
			mRefreshRec = ReceiverFactory.create(157);
		}
		IntentFilter filter = new IntentFilter(
				"weiyouActionGetLocationList");
		filter.addAction("weiyouActionQunGreate");
		filter.addAction("weiyouActionQunGreateVerity");
		registerReceiver(mRefreshRec, filter);

	}

	/**
	 * Reads "max_created" and "created" (each -1 if absent) and places both numbers into a fixed
	 * message. For example, 5 and 2 produce the message with 5 and then 2. It also makes the
	 * hidden check line visible.
	 */
	public void qunCreateVerity(Intent intent) {
		int code = intent.getIntExtra("code", -1);
		int result = intent.getIntExtra("result", -1);
		int max_num = intent.getIntExtra("max_created", -1);
		int add_num = intent.getIntExtra("created", -1);
		int left = max_num - add_num;
		String errormsg = intent.getStringExtra("error_msg");
		mCheckTV.setVisibility(View.VISIBLE);
		mCheckTV.setText("\u60a8\u5f53\u524d\u53ef\u4ee5\u521b\u5efa" + max_num
				+ "\u4e2a\u7fa4\u7ec4\uff0c\u5df2\u521b\u5efa" + add_num
				+ "\u4e2a");
	}

	/**
	 * Dismisses the location progress dialog first, then branches on code. Code 0 with entries
	 * opens LocationListView for result (request 0); code 0 with no entries shows location_fail;
	 * any other code, including -1 when the extra is missing, shows the mapped group error.
	 */
	public void getLocation(Intent intent) {
		if (mGetLocationListProgressDialog != null
				&& mGetLocationListProgressDialog.isShowing()) {
			mGetLocationListProgressDialog.dismiss();
		}
		int code = intent.getIntExtra("code", -1);
		String[] locationArray = StringUtil
				.parseNullArray(intent
						.getStringArrayExtra("location_list"));
		MyLog.d(TAG, "locationcode" + code);
		MyLog.d(TAG, "locationLength" + locationArray.length);
		for (int i = 0; i < locationArray.length; i++) {
			MyLog.d(TAG, "locationArray" + locationArray[i]);
		}
		if (code == 0 && locationArray.length != 0) {
			Intent locationGetIntent = new Intent(mContext,
					LocationListView.class);
			locationGetIntent.putExtra("location_list",
					locationArray);
			startActivityForResult(locationGetIntent, 0);
		} else if (code == 0 && locationArray.length == 0) {
			Toast.makeText(mContext, R.string.location_fail, Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(mContext, StringUtil.getGroupErrToastId(code),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Dismisses the wait dialog and acts on the reply code. On 0 it toasts success and finishes
	 * the screen. On 9 it shows the "errmsg" text from the reply, and any other code gets the
	 * mapped group error. On failure the screen stays open so the user can edit and resubmit.
	 */
	public void createResult(Intent i) {
		if (mApplyProgressDialog != null && mApplyProgressDialog.isShowing()) {
			mApplyProgressDialog.dismiss();
		}
		int code = i.getIntExtra("code", -1);
		if (code == 0) {
			Toast.makeText(mContext, R.string.create_group_success,
					Toast.LENGTH_SHORT).show();
			mCommitButton.setClickable(true);
			mContext.finish();
		} else if (code == 9) {
			String errormsg = i.getStringExtra("errmsg");
			Toast.makeText(mContext, errormsg, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mContext, StringUtil.getGroupErrToastId(code),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Binds the views, prefills the location name from the local table when an id was passed in,
	 * sets each checkbox image from its current flag, and attaches all listeners.
	 */
	private void showWholeView() {
		setContentView(R.layout.create_topic_group);
		mLocationCheck = (ImageView) findViewById(R.id.iv_location);
		mStealthCheck = (ImageView) findViewById(R.id.iv_stealth);
		mVerifyCheck = (ImageView) findViewById(R.id.iv_group_verify);
		mBackButton = (ImageView) findViewById(R.id.bt_left);
		mCheckTV = (TextView) findViewById(R.id.tv_check_detail);
		mShowLocationRL = (RelativeLayout) findViewById(R.id.rl_show_location);
		mLocationSelected = (TextView) findViewById(R.id.tv_choose_location);
		mLocationLL = (LinearLayout) findViewById(R.id.ll_location_detail);
		mLocationRL = (RelativeLayout) findViewById(R.id.rl_location);
		mStealthRL = (RelativeLayout) findViewById(R.id.rl_enable_stealth);
		mVerifyRL = (RelativeLayout) findViewById(R.id.rl_group_verify);
		mInputname = (EditText) findViewById(R.id.input_topic_name);
		mLocationTV = (TextView) findViewById(R.id.tv_location_detail);
		mShareImage = (ImageView) findViewById(R.id.iv_share);
		mInputDescription = (EditText) findViewById(R.id.input_topic_description);
		mCommitButton = (Button) findViewById(R.id.bt_commit);
		mCheckTV.setVisibility(View.GONE);
		// Only the first row of the lookup is used; if the cursor is empty the label keeps its
		// layout text.
		if (locationId != null) {
			Cursor cur = WeiyouService.mTabCollection.getLocationInfo(locationId);
			if (cur.moveToFirst()) {
				String location = cur.getString(cur
						.getColumnIndex("location"));
				int type = cur.getInt(cur
						.getColumnIndex("type"));
				MyLog.d(TAG, " location" + location + "type" + type);
				cur.close();
				String typeName = (String) StringUtil.locationTypeMap().get(type);
				mLocationSelected.setText(location);
			}
		}
		// mShowLocation is true after onCreate, so the location views start visible.
		if (mShowLocation) {
			mLocationCheck.setImageResource(R.drawable.checkbox_2);
			mLocationTV.setVisibility(View.VISIBLE);
			mLocationLL.setVisibility(View.VISIBLE);

		} else {
			mLocationCheck.setImageResource(R.drawable.checkbox_1);
			mLocationTV.setVisibility(View.GONE);
			mLocationLL.setVisibility(View.GONE);
		}
		// Turning the location off asks for confirmation through CLOSE_LOCATION_DIALOG; turning it
		// on applies at once and saves true.
		mShowLocationRL.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (mShowLocation) {
					showDialog(CLOSE_LOCATION_DIALOG);
				} else {
					mLocationCheck.setImageResource(R.drawable.checkbox_2);
					mLocationTV.setVisibility(View.VISIBLE);
					mLocationLL.setVisibility(View.VISIBLE);
					mShowLocation = true;
					mPrefs.edit().putBoolean("IsShowLocation",
							true).commit();
				}

			}
		});
		if (mEnableStealth) {
			mStealthCheck.setImageResource(R.drawable.checkbox_2);
		} else {
			mStealthCheck.setImageResource(R.drawable.checkbox_1);
		}
		mStealthRL.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (mEnableStealth) {
					mStealthCheck.setImageResource(R.drawable.checkbox_1);
					mEnableStealth = false;
				} else {
					showDialog(ENABLE_STEALTH_DIALOG);
				}
			}
		});

		if (mEnableVerify) {
			mVerifyCheck.setImageResource(R.drawable.checkbox_2);
		} else {
			mVerifyCheck.setImageResource(R.drawable.checkbox_1);
		}
		// Verification toggles directly, with no dialog; the flag is sent as 2 or 0 on commit.
		mVerifyRL.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (mEnableVerify) {
					mVerifyCheck.setImageResource(R.drawable.checkbox_1);
					mEnableVerify = false;
				} else {
					mVerifyCheck.setImageResource(R.drawable.checkbox_2);
					mEnableVerify = true;
				}
			}
		});

		// Flips shareFlag between the two constants and swaps the checkbox image to match.
		mShareImage.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				if (shareFlag == SHARE_TO_WEIBO) {
					mShareImage
							.setImageResource(R.drawable.checkbox_off_22);
					shareFlag = NOT_SHARE_TO_WEIBO;
				} else {
					mShareImage.setImageResource(R.drawable.checkbox_on_22);
					shareFlag = SHARE_TO_WEIBO;
				}
			}

		});

		mLocationRL.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				showDialog(CHOOSE_LOCATION_TYPE);
			}
		});
		// Checks run in order. An empty field wins first, then a description under 15 characters,
		// and only then is the request sent. For example, a name "abc" with a 10-character
		// description shows the count dialog, while a 20-character description sends the request.
		mCommitButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (mInputDescriptionCount == 0 || mInputNameCount == 0) {
					showDialog(NOT_EMPTY_DIALOG);
				} else if (mInputDescriptionCount < 15) {
					showDialog(NOTIFY_INPUTCOUNT_DIALOG);
				} else {
					final String subject = mInputname.getText().toString();
					final String description = mInputDescription.getText()
							.toString();
					// The wait dialog is shown before broadcasting so createResult has a dialog to
					// dismiss when the reply comes back.
					showDialog(APPLY_WAIT_DIALOG);
					Intent intent_create_qun = new Intent(
							"weiyouUserLogInAndOut");
					intent_create_qun.putExtra("ActionType", 135);
					intent_create_qun.putExtra("MucSubject", subject);
					intent_create_qun.putExtra("MucDescription",
							description);
					intent_create_qun.putExtra("poi_id",
							locationId);
					intent_create_qun.putExtra("share",
							shareFlag);

					// Stealth is sent as privacy 1 or 0.
					intent_create_qun.putExtra("privacy",
							mEnableStealth ? 1 : 0);
					intent_create_qun
							.putExtra(
									"GroupVerifyCheck",
									mEnableVerify ? 2 : 0);
					intent_create_qun.setPackage(mContext.getPackageName());
					mContext.sendBroadcast(intent_create_qun);
					MyLog.d(TAG, "create TopicGroup share " + shareFlag
							+ "  description " + description);

				}
			}

		});
		mBackButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				mContext.onBackPressed();
			}
		});

		// The name is capped at 15 characters. When an edit goes past the cap, the excess characters
		// just before the cursor are removed, so typing a 16th character at the end
		// removes it.
		mInputname.addTextChangedListener(new TextWatcher() {
			// temp holds the text passed to onTextChanged, and afterTextChanged measures its
			// length.
			private CharSequence temp;
			private int selectionStart;
			private int selectionEnd;
			private int num = 15;

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				temp = s;
			}

			// A paste shows the trimming best: with 13 characters and the cursor at the end,
			// pasting 5 gives length 18 and excess 3, so characters 15 to 18 are deleted and the
			// first two pasted characters remain. setText fires the watcher again, but the new
			// length is within the cap, so nothing more is removed.
			public void afterTextChanged(Editable s) {
				int number = num - s.length();
				selectionStart = mInputname.getSelectionStart();
				selectionEnd = mInputname.getSelectionEnd();
				if (temp.length() > num) {
					int excess = temp.length() - num;
					int tempSelection = selectionStart - excess;
					s.delete(tempSelection, selectionEnd);
					mInputname.setText(s);
					mInputname.setSelection(tempSelection);
				}
				mInputNameCount = temp.length();
			}

		});
		// Same trimming scheme as the name watcher, with a 300-character cap; the commit listener
		// separately requires at least 15 characters.
		mInputDescription.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int selectionStart;
			private int selectionEnd;
			private int num = 300;

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				temp = s;
			}

			// With the cursor at 305 in a 305-character description, excess is 5 and characters
			// 300 to 305 are removed, leaving the cursor at 300.
			public void afterTextChanged(Editable s) {
				int number = num - s.length();
				selectionStart = mInputDescription.getSelectionStart();
				selectionEnd = mInputDescription.getSelectionEnd();
				if (temp.length() > num) {
					int excess = temp.length() - num;
					int tempSelection = selectionStart - excess;
					s.delete(tempSelection, selectionEnd);
					mInputDescription.setText(s);
					mInputDescription.setSelection(tempSelection);
				}
				mInputDescriptionCount = temp.length();
			}

		});

	}

}
