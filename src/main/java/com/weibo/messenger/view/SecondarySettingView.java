/*
 * Shows one of three settings pages, chosen by the "Title" intent extra: an about page with an
 * update check and feedback, a profile editor, or nothing at all for the display entry. In the
 * profile editor, values are loaded from the "PerfUserInfo" preferences. They are edited through
 * managed dialogs, a city picker activity and camera, album and crop activities, and each accepted
 * edit sets a per-field dirty flag. The save button gathers only the flagged fields into one
 * "weiyouUserLogInAndOut" broadcast with ActionType 17. Other ActionType numbers on the same
 * action request version checks, downloads, feedback, avatar upload and missing image fetches,
 * while a receiver registered in onCreate and unregistered in onDestroy listens for status
 * actions.
 */
package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.PollParameters;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.component.MyMaxLengthTextWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Relies on AbstractView for initMemoryCache and mMemoryCache, the bitmap cache that showImage
 * reads and fills.
 */
public class SecondarySettingView extends AbstractView {

	private static final String TAG = "SecondarySettingView";

	/**
	 * Ids for managed dialogs passed to showDialog. onCreateDialog builds each one once per id,
	 * and onPrepareDialog refreshes the text-entry ones before every display, so the ids must stay
	 * distinct.
	 */
	public static final int FEEDBACK_DIALOG = 1;
	public static final int CHECK_UPDATE_DIALOG = 2;
	public static final int NO_UPDATE_DIALOG = 3;
	public static final int UPDATE_EXIST_DIALOG = 4;
	public static final int DOWNLOAD_DIALOG = 5;
	public static final int SOUND_SETTING_DIALOG = 6;
	private static final int NICK_DIALOG = 7;
	private static final int INTRODUCTION_DIALOG = 8;
	public static final int UPLOADING_DIALOG = 9;
	private static final int SETTING_AVATAR_DIALOG = 10;
	private static final int GENDER_DIALOG = 11;
	private static final int INTEREST_DIALOG = 12;
	private static final int OCCUPATION_DIALOG = 13;
	private static final int COMPANY_DIALOG = 14;
	private static final int SCHOOL_DIALOG = 15;
	private static final int SET_BIRTHDAY_DIALOG = 16;
	private static final int UPLOAD_IMAGE_DIALOG = 17;
	private static final int UPLOAD_AND_DELETE_IMAGE_DIALOG = 18;
	private static final int INDUSTRY_DIALOG = 19;
	private static final int UPDATE_SAVEORNOT_DIALOG = 20;

	/**
	 * Two-element array from the city picker: index 0 is the province code and index 1 the city
	 * code.
	 */
	private int[] arrayReturn;
	/**
	 * City label from the last city picker result. It is static, so every instance of this
	 * activity shares it.
	 */
	public static String addressTemp = "";
	/**
	 * Province and city codes, sent with the save broadcast only when addressFlag is set.
	 */
	private int province;
	private int city;
	/**
	 * Stored industry code: 0 means none, and 1 to 11 match industryList entries 0 to 10 (see
	 * industryToList).
	 */
	private int industry;

	private SecondarySettingView mContext;
	private SharedPreferences mPrefs;
	private SharedPreferences mUserInfo;
	/**
	 * Full-size and thumbnail paths for the gallery, kept parallel: every add, replace or remove
	 * touches both lists at the same index.
	 */
	private ArrayList<String> mUploadImageUrls = new ArrayList<String>();
	private ArrayList<String> mUploadImageThumbUrls = new ArrayList<String>();
	/**
	 * True while a camera or album pick is meant for the gallery rather than the avatar. It is
	 * read when the crop result arrives.
	 */
	private boolean mIsUploadImage = false;
	/**
	 * 1-based gallery slot chosen by a long click for replace or delete; 0 means a new image is
	 * appended.
	 */
	private int mSelectImageIndex = 0;

	private EditText feedbackET;
	private EditText setNickEditText;
	private EditText setIntroductionEditText;
	private EditText setInterestEditText;
	private EditText setOccupationEditText;
	private EditText setCompanyEditText;
	private EditText setSchoolEditText;

	private TextView nickNameET;
	private TextView introTV;
	private TextView cityTV;
	private TextView genderTV;
	private TextView birthdayTV;
	private TextView interestTV;
	private TextView industryTV;
	private TextView occupationTV;
	private TextView companyTV;
	private TextView schoolTV;
	/**
	 * Eight gallery slots, four per row, created by initImages.
	 */
	private ImageView[] imageViews = new ImageView[8];
	private LinearLayout line1;
	private LinearLayout line2;

	/**
	 * Working copies of the profile fields. Edits update these and the shown labels, and the save
	 * button sends them.
	 */
	private String nick = "";
	private String introduction = "";
	private String address = "";
	private String interest = "";
	private String occupation = "";
	private String company = "";
	private String school = "";
	private String birthday = "";
	private String genderUpdate = "";

	/**
	 * Birthday parts for the date picker. mMaxYear caps the chosen year at twelve years before the
	 * current one.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mMaxYear;

	/**
	 * Dirty flags, one per field. Each is set when an edit differs from what is shown, cleared by
	 * updateToServer as its field is sent, and checked by onBackPressed before leaving the editor.
	 */
	private boolean nickFlag = false;
	private boolean introFlag = false;
	private boolean genderFlag = false;
	private boolean addressFlag = false;
	private boolean birthdayFlag = false;
	private boolean interestFlag = false;
	private boolean industryFlag = false;
	private boolean occupationFlag = false;
	private boolean companyFlag = false;
	private boolean schoolFlag = false;
	private boolean imagesFlag = false;

	private ActionReceiver mReceiver = null;
	private Toast mToast;
	public ProgressDialog mHoriDialog = null;
	public AlertDialog checkUpdateDialog;
	/**
	 * Set when onStop drops the check-update dialog and cleared once a check result is handled.
	 */
	private boolean isQuery = false;
	public ProgressDialog queryProgressDialog = null;
	public DatePickerDialog datePickerDialog;

	private AlertDialog setNickDialog;
	private AlertDialog setIntroductionDialog;
	private AlertDialog setInterestDialog;
	private AlertDialog setOccupationDialog;
	private AlertDialog setCompanyDialog;
	private AlertDialog setSchoolDialog;

	private static final int MAX_GROUP_PICTURE_SHOW = 8;
	/**
	 * Side length in pixels of each square gallery slot. showEditSetting computes it before
	 * initImages uses it.
	 */
	private static int imageWidth;

	/**
	 * Item positions in the camera/album menus, not request codes.
	 */
	private static final int THROUGH_CAMERA = 0; // 点击相机按钮
	private static final int THROUGH_PHOTO = 1; // 点击图库按钮
	/**
	 * Request codes for startActivityForResult. CAMERA_WITH_DATA shares the value 0 with
	 * THROUGH_CAMERA, but the two are used in separate places.
	 */
	private static final int GET_ADDRESS = 2;
	private static final int CAMERA_WITH_DATA = 0;
	private static final int PHOTO_PICKED_WITH_DATA = 13;

	/**
	 * Industry labels by list index. The last entry stands for no industry and maps to stored code
	 * 0.
	 */
	private String industryList[] = { "计算机/互联网/通信", "生产/工艺/制造", "商业/服务业/个体经营",
			"金融/银行/投资/保险", "文化/广告/传媒", "娱乐/艺术/表演", "医疗/护理/制药", "律师/法务", "教育/培训",
			"公务员/事业单位", "学生", "无" };

	/**
	 * File the camera writes to. getPicFromCapture sets it, and it is read when the camera result
	 * returns for cropping.
	 */
	File mCurrentPhotoFile;

	/**
	 * Clamps a year later than mMaxYear to mMaxYear and shows a toast, keeps the picker's 0-based
	 * month as given, then lets updateDisplay format and flag the date. Example: with mMaxYear
	 * 2012, a picked year of 2015 is stored as 2012.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			if (year > mMaxYear) {
				year = mMaxYear;
				showToast(R.string.toast_max_birthday);
			}

			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};

	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The memory cache is created before showPrefView, because building the edit page renders
		// gallery thumbnails through showImage. The toast is created once and reused by showToast,
		// so repeated messages update a single toast.
		super.onCreate(savedInstanceState);
		initMemoryCache();
		MyLog.d(TAG, "SecondarySettingsView - onCreate()!");
		mContext = this;
		// Profile values on this screen are read only from PerfUserInfo.
		mPrefs = mContext.getSharedPreferences("PerfStatus", MODE_PRIVATE);
		mUserInfo = getSharedPreferences("PerfUserInfo", MODE_PRIVATE);

		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		registerReceivers();
		showPrefView();
	}

	@Override
	public void onDestroy() {
		unregisterReceivers();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		MyLog.d(TAG, "onStart()");
		super.onStart();
	}

	@Override
	public void onStop() {
		// If a version check is still showing when the screen stops, the dialog is removed so it
		// is rebuilt next time. A later result is then ignored by showCheckUpdateDialog, because
		// the dialog is no longer showing.
		if (null != checkUpdateDialog && checkUpdateDialog.isShowing()) {
			isQuery = true;
			removeDialog(CHECK_UPDATE_DIALOG);
		}
		MyLog.d(TAG, "onStop()");
		super.onStop();
	}

	@Override
	public void onPause() {
		MyLog.d(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Portrait is requested again on resume for the about page, in addition to the request
		// made in showAboutSetting.
		if (getIntent().getIntExtra("Title", -1) == R.string.setting_about) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public void onBackPressed() {
		// Only the profile editor guards back navigation. With any dirty flag set it asks through
		// UPDATE_SAVEORNOT_DIALOG, whose confirm button finishes the activity without sending
		// anything.
		if (getIntent().getIntExtra("Title", -1) == R.string.setting_edit) {
			if (nickFlag || introFlag || genderFlag || addressFlag
					|| birthdayFlag || interestFlag || industryFlag
					|| occupationFlag || companyFlag || schoolFlag
					|| imagesFlag) {
				showDialog(UPDATE_SAVEORNOT_DIALOG);
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Nulling the field lets registerReceivers create a new receiver if it is called again.
	 */
	private void unregisterReceivers() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	/**
	 * Each of these reloads one field from preferences. onPrepareDialog calls them only when the
	 * working copy is empty.
	 */
	private void refreshNick() {
		nick = mUserInfo.getString("UserNick", "");
	}

	private void refreshIntroduction() {
		introduction = mUserInfo.getString("UserNote", "");
	}

	private void refreshInterest() {
		interest = mUserInfo.getString("UserInterest", "");
	}

	private void refreshIndustry() {
		industry = mUserInfo.getInt("UserIndustry", 0);
	}

	private void refreshOccupation() {
		occupation = mUserInfo.getString("UserOccupation", "");
	}

	private void refreshCompany() {
		company = mUserInfo.getString("UserCompany", "");
	}

	private void refreshSchool() {
		school = mUserInfo.getString("UserSchool", "");
	}

	/**
	 * Rebuilds both gallery lists from the upload table rows for the current weibo id, replacing
	 * the list objects rather than clearing them. Null columns pass through StringUtil.parseNull,
	 * an empty cursor leaves both lists empty, and the cursor is closed after reading.
	 */
	private void refreshGalleryData() {
		Cursor cur = WeiyouService.mTabCollection.picturesUserUploadTable
				.getImagesURL(XmsConn.getWeiboId(mContext));
		mUploadImageThumbUrls = new ArrayList<String>();
		mUploadImageUrls = new ArrayList<String>();

		if (cur.moveToFirst()) {
			do {
				mUploadImageUrls.add(StringUtil.parseNull(cur.getString(cur
						.getColumnIndex("avatarurl"))));
				mUploadImageThumbUrls.add(StringUtil.parseNull(cur.getString(cur
						.getColumnIndex("thumb_url"))));
			} while (cur.moveToNext());
		}

		cur.close();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case NICK_DIALOG:
			setNickEditText.setText("");
			if (TextUtils.isEmpty(nick)) {
				refreshNick();
			}
			setNickEditText.append(nick);
			setNickEditText.selectAll();
			break;
		case INTRODUCTION_DIALOG:
			setIntroductionEditText.setText("");
			if (TextUtils.isEmpty(introduction)) {
				refreshIntroduction();
			}
			setIntroductionEditText.append(introduction);
			setIntroductionEditText.selectAll();
			break;
		case INTEREST_DIALOG:
			setInterestEditText.setText("");
			if (TextUtils.isEmpty(interest)) {
				refreshInterest();
			}
			setInterestEditText.append(interest);
			setInterestEditText.selectAll();
			break;
		case OCCUPATION_DIALOG:
			setOccupationEditText.setText("");
			if (TextUtils.isEmpty(occupation)) {
				refreshOccupation();
			}
			setOccupationEditText.append(occupation);
			setOccupationEditText.selectAll();
			break;
		case COMPANY_DIALOG:
			setCompanyEditText.setText("");
			if (TextUtils.isEmpty(company)) {
				refreshCompany();
			}
			setCompanyEditText.append(company);
			setCompanyEditText.selectAll();
			break;
		case SCHOOL_DIALOG:
			setSchoolEditText.setText("");
			if (TextUtils.isEmpty(school)) {
				refreshSchool();
			}
			setSchoolEditText.append(school);
			setSchoolEditText.selectAll();
			break;
		case SET_BIRTHDAY_DIALOG:
			// Without this, the picker built on first show would keep its first date. The picker
			// takes a 0-based month, so mMonth 5 becomes index 4.
			datePickerDialog.updateDate(mYear, mMonth - 1, mDay);
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	/**
	 * Collects only flagged fields into one broadcast and clears each flag as it is added, so a
	 * second tap with no new edits sends nothing and shows no dialog. Gallery images go as Count
	 * plus image0 to imageN-1 from the full-size list; an empty list sends Count 0 and no image
	 * extras. The shared action carries an ActionType number that selects the request, and 17 is
	 * used for this profile save.
	 */
	private void updateToServer() {

		boolean needsend = false;
		Intent intent = new Intent("weiyouUserLogInAndOut");

		if (introFlag == true) {
			needsend = true;
			introFlag = false;
			intent.putExtra("UserNote", introduction);
		}

		if (nickFlag == true) {
			needsend = true;
			nickFlag = false;
			intent.putExtra("UserNick", nick);
		}

		if (addressFlag == true) {
			needsend = true;
			addressFlag = false;
			intent.putExtra("City", city);
			intent.putExtra("Province", province);
		}

		if (genderFlag == true) {
			needsend = true;
			genderFlag = false;
			intent.putExtra("UserGender", genderUpdate);
		}

		if (birthdayFlag == true) {
			needsend = true;
			birthdayFlag = false;
			intent.putExtra("UserBirthday", birthday);
		}

		if (interestFlag == true) {
			needsend = true;
			interestFlag = false;
			intent.putExtra("UserInterest", interest);
		}

		if (industryFlag == true) {
			needsend = true;
			industryFlag = false;
			intent.putExtra("UserIndustry", industry);
		}

		if (occupationFlag == true) {
			needsend = true;
			occupationFlag = false;
			intent.putExtra("UserOccupation", occupation);
		}

		if (companyFlag == true) {
			needsend = true;
			companyFlag = false;
			intent.putExtra("UserCompany", company);
		}

		if (schoolFlag == true) {
			needsend = true;
			schoolFlag = false;
			intent.putExtra("UserSchool", school);
		}

		if (imagesFlag == true) {
			needsend = true;
			imagesFlag = false;

			if (mUploadImageUrls != null) {
				intent.putExtra("Count", mUploadImageUrls.size());

				for (int i = 0; i < mUploadImageUrls.size(); i++) {
					intent.putExtra("image" + i, mUploadImageUrls.get(i));
				}
			}
		}

		if (needsend) {
			showDialog(UPLOADING_DIALOG);
			intent.putExtra("ActionType", 17);
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * Maps a stored industry code to an industryList index. Code 0 (none) becomes 11, the last
	 * entry, and codes 1 to 11 become 0 to 10. Example: code 3 gives index 2, and code 0 gives 11.
	 */
	private int industryToList(int industry) {
		if (0 == industry) {
			industry = 12;
		}

		return industry - 1;
	}

	/**
	 * Inverse of industryToList: index 11 becomes code 0, and indexes 0 to 10 become codes 1 to
	 * 11. Example: index 4 gives code 5.
	 */
	private int listToIndustry(int list) {
		if (11 == list) {
			list = -1;
		}

		return list + 1;
	}

	/**
	 * Formats the birthday as yyyyMMdd with zero padding and sets birthdayFlag only when the text
	 * actually changes. Example: year 1990, picker month 4 and day 7 give 19900507.
	 */
	private void updateDisplay() {

		birthdayTV.setText(new StringBuilder()
				// Month is 0 based so add 1
				.append(addZero(String.valueOf(mYear), 4)).append(
						addZero(String.valueOf(mMonth + 1), 2)).append(
						addZero(String.valueOf(mDay), 2)));

		if (!birthday.equals(birthdayTV.getText().toString())) {
			birthday = birthdayTV.getText().toString();
			birthdayFlag = true;
		}
	}

	/**
	 * Left-pads str with zeros to num characters; strings already at or over that length come back
	 * unchanged. Example: addZero("7", 2) gives "07", while addZero("12345", 4) stays "12345".
	 */
	private String addZero(String str, int num) {
		String result = "";

		if (str.length() < num) {
			int lacknum = num - str.length();
			for (int i = 0; i < lacknum; i++) {
				result += "0";
			}
			result += str;

			return result;
		} else {
			return str;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
		case FEEDBACK_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = mContext.getLayoutInflater();
			View layout = inflater.inflate(R.layout.feedback_box, null);
			// A 140-character watcher limits feedback. The text is cleared after both send and
			// cancel, because the same dialog and field are reused.
			feedbackET = (EditText) layout.findViewById(R.id.et_feedback);
			feedbackET.addTextChangedListener(new MyMaxLengthTextWatcher(
					mContext, 140, String.format(
							mContext
									.getString(R.string.max_length_limit),
							140), true));
			builder.setTitle(R.string.setting_feedback)
					.setPositiveButton(R.string.bt_send,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Blank or whitespace-only input only shows a toast. Otherwise
									// the untrimmed text is sent as par1 with ActionType 34.
									if (feedbackET.getText().toString().trim()
											.length() > 0) {
										Intent intent = new Intent(
												"weiyouUserLogInAndOut");
										intent.putExtra("ActionType", 34);
										intent.putExtra("par1", feedbackET
												.getText().toString());
										mContext.sendBroadcast(intent);
										feedbackET.setText("");
									} else {
										showToast(R.string.toast_no_empty);
									}
								}
							})
					.setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									feedbackET.setText("");
								}
							}).setView(layout);
			dlg = builder.create();
			break;
		}

		case CHECK_UPDATE_DIALOG: {
			MyLog.d(TAG, "Check Update Dialog show!");
			// Message-only layout with no buttons. In this file it is closed by
			// showCheckUpdateDialog when a result arrives, or by onStop.
			LinearLayout abLayout = (LinearLayout) getLayoutInflater().inflate(
					R.layout.confirmdialog, null);
			((TextView) abLayout.findViewById(R.id.tv_dialog))
					.setText(R.string.status_check_update);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			checkUpdateDialog = builder.setView(abLayout).create();
			dlg = checkUpdateDialog;
			break;
		}

		case NO_UPDATE_DIALOG: {
			AlertDialog alert3 = new AlertDialog.Builder(this)
					.setMessage(R.string.check_no_update)
					.setTitle(R.string.title_update_tip)
					.setNeutralButton(R.string.button_ok, null).create();
			dlg = alert3;
			break;
		}

		case UPDATE_EXIST_DIALOG: {
			// The message shows the latest version triple and its size divided by 1000, then the
			// current version and the change log. OK broadcasts ActionType 31.
			AlertDialog alert = new AlertDialog.Builder(this)
					.setTitle(R.string.download_update)
					.setMessage(
							String.format(
									(String) getString(R.string.update_to_new),
									PollParameters.sLatestMajorVersion,
									PollParameters.sLatestMinorVersion,
									PollParameters.sLatestBuildVersion,
									PollParameters.sLatestSize / 1000,
									PollParameters.sMajorVersion,
									PollParameters.sMinorVersion,
									PollParameters.sBuildVersion,
									PollParameters.sChangeLog))
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											"weiyouUserLogInAndOut");
									intent.putExtra("ActionType", 31);
									mContext.sendBroadcast(intent);
								}
							})
					.setNegativeButton(R.string.button_cancel, null).create();

			dlg = alert;
			break;
		}

		case DOWNLOAD_DIALOG: {
			// Horizontal bar whose maximum is the update size divided by 1000, so progress must be
			// reported in the same units; a size of 2,500,000 gives a maximum of 2500. Cancel
			// removes the dialog when showing, clears mHoriDialog, and always broadcasts
			// ActionType 32.
			mHoriDialog = new ProgressDialog(mContext);
			mHoriDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mHoriDialog.setTitle(R.string.download_update);
			mHoriDialog.setCancelable(true);
			mHoriDialog.setProgress(0);
			mHoriDialog.setMax((int) (PollParameters.sLatestSize / 1000));
			mHoriDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
					getText(R.string.button_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mHoriDialog != null && mHoriDialog.isShowing()) {
								MyLog.d(TAG, "Cancel downloading!");
								((SecondarySettingView) mContext)
										.removeDialog(DOWNLOAD_DIALOG);
								mHoriDialog = null;
							}

							Intent cintent = new Intent(
									"weiyouUserLogInAndOut");
							cintent.putExtra("ActionType", 32);
							mContext.sendBroadcast(cintent);
						}
					});
			dlg = mHoriDialog;
			break;
		}
		case UPDATE_SAVEORNOT_DIALOG: {
			// Discard confirmation shown by onBackPressed. Confirming finishes without sending,
			// while cancelling closes it and keeps the edits and flags.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final AlertDialog alert = builder
					.setTitle("提示")
					.setMessage("放弃修改吗？")
					.setPositiveButton("放弃",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							})
					.setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			dlg = alert;
			break;
		}
		case NICK_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setNegativeButton(R.string.button_cancel, null)
					.setTitle(R.string.set_nick)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// Empty text, or text for which
									// StringUtil.isStringLessThanMin(txt, 4, false) is positive,
									// is rejected with a length toast, and any space is rejected
									// separately. Accepted text sets nick and nickFlag only when
									// it differs from the label, so re-entering the shown nick
									// leaves nothing to save.
									String txt = setNickEditText.getText()
											.toString();
									MyLog.d(TAG, "on click " + txt);
									TextView nickShow = (TextView) findViewById(R.id.tv_nickname);
									if (txt.equals("")
											|| StringUtil
													.isStringLessThanMin(txt,
															4, false) > 0) {
										showToast(R.string.nick_length_limit2);
									} else if (txt.contains(" ")) {
										showToast(R.string.nick_length_limit3);
									} else {
										if (!nickShow.getText().toString()
												.equals(txt)) {
											nick = txt;
											nickFlag = true;
											nickShow.setText(txt);
										}
									}
								}
							}).setView(setNickEditText);

			setNickDialog = builder.create();
			// The keyboard is forced visible both when the dialog window is created and whenever
			// the field gains focus. The other text dialogs below repeat this pattern.
			setNickEditText
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								setNickDialog
										.getWindow()
										.setSoftInputMode(
												WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						}
					});
			setNickDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dlg = setNickDialog;
			break;
		}

		case INTRODUCTION_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setNegativeButton(R.string.button_cancel, null)
					.setTitle(R.string.set_introduction)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									String txt = setIntroductionEditText
											.getText().toString();

									TextView introShow = (TextView) findViewById(R.id.tv_introduction_value);
									// Whitespace-only input is stored as an empty string, which
									// clears the field. Text identical to the label changes
									// nothing and sets no flag.
									if (StringUtil.isBlank(txt)) {
										txt = "";
									}

									if (!introShow.getText().toString()
											.equals(txt)) {
										introduction = txt;
										introFlag = true;
										introShow.setText(txt);
									}
								}
							}).setView(setIntroductionEditText);

			setIntroductionDialog = builder.create();

			setIntroductionEditText
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								setIntroductionDialog
										.getWindow()
										.setSoftInputMode(
												WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						}
					});

			setIntroductionDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dlg = setIntroductionDialog;
			break;
		}

		case UPLOADING_DIALOG: {
			// Cancelable spinner shown before a profile or avatar upload broadcast. It is kept in
			// a public field.
			queryProgressDialog = new ProgressDialog(mContext);
			queryProgressDialog.setMessage(mContext
					.getString(R.string.status_uploading));
			queryProgressDialog.setCancelable(true);
			dlg = queryProgressDialog;
			break;
		}

		case SETTING_AVATAR_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.change_avatar)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setItems(
							new String[] {
									(String) mContext
											.getText(R.string.through_camera),
									(String) mContext
											.getText(R.string.through_photo) },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// imagesFlag is set as soon as a source is chosen. Leaving
									// mIsUploadImage false routes the later crop result to the
									// avatar upload instead of the gallery.
									imagesFlag = true;
									switch (which) {
									case THROUGH_CAMERA:
										getPicFromCapture();
										break;
									case THROUGH_PHOTO:
										UIUtil.selectPictureFromAlbum(mContext);
										break;
									default:
										break;
									}
								}

							}).setNegativeButton(R.string.bt_cancel, null);
			dlg = builder.create();
			break;
		}

		case GENDER_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			String[] genders = new String[] { "男", "女" };

			// Preselects the second entry when the stored gender is 1, otherwise the first.
			int chosenId = 0;
			if (mUserInfo.getInt("UserGender", 0) == 1) {
				chosenId = 1;
			}

			builder.setTitle(R.string.setting_gender)
					.setSingleChoiceItems(genders, chosenId,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The flag is reset before each choice and set again only by
									// the stored-value check, so choosing twice never keeps an
									// earlier flag. genderUpdate carries "m" or "f" to
									// updateToServer. The dialog is dismissed rather than removed,
									// so it is reused on the next display.
									if (which == 0) {
										genderTV.setText("男");
										genderFlag = false;
										if (mUserInfo.getInt("UserGender", 0) != 2) {
											genderUpdate = "m";
											genderFlag = true;
										}
									} else {
										genderTV.setText("女");
										genderFlag = false;
										if (mUserInfo.getInt("UserGender", 0) != 1) {
											genderUpdate = "f";
											genderFlag = true;
										}
									}
									dismissDialog(GENDER_DIALOG);
								}
							});
			dlg = builder.create();
			break;
		}

		case SET_BIRTHDAY_DIALOG: {
			MyLog.d(TAG, "Create Dialog myear " + mYear + " mMonth " + mMonth
					+ " mDay " + mDay);

			// Built from mYear, mMonth and mDay as set by the birthday row click, which runs
			// before showDialog. Later displays get their date from onPrepareDialog.
			datePickerDialog = new DatePickerDialog(this, mDateSetListener,
					mYear, mMonth - 1, mDay);
			datePickerDialog.setTitle(R.string.set_birth);

			dlg = datePickerDialog;
			break;
		}

		case INTEREST_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setNegativeButton(R.string.button_cancel, null)
					.setTitle(R.string.set_interest)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									String txt = setInterestEditText.getText()
											.toString();

									TextView interestShow = (TextView) findViewById(R.id.tv_interest);
									// Same rules as the note editor: blank input becomes empty,
									// and only a changed value sets interestFlag.
									if (StringUtil.isBlank(txt)) {
										txt = "";
									}

									if (!interestShow.getText().toString()
											.equals(txt)) {
										interest = txt;
										interestFlag = true;
										interestShow.setText(txt);
									}
								}
							}).setView(setInterestEditText);

			setInterestDialog = builder.create();

			setInterestEditText
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								setInterestDialog
										.getWindow()
										.setSoftInputMode(
												WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						}
					});
			setInterestDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dlg = setInterestDialog;
			break;
		}

		case OCCUPATION_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setNegativeButton(R.string.button_cancel, null)
					.setTitle(R.string.set_occupation)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									String txt = setOccupationEditText.getText()
											.toString();

									TextView occupationShow = (TextView) findViewById(R.id.tv_occupation);
									// Blank input becomes empty, and only a value that differs
									// from the label sets occupationFlag.
									if (StringUtil.isBlank(txt)) {
										txt = "";
									}

									if (!occupationShow.getText().toString()
											.equals(txt)) {
										occupation = txt;
										occupationFlag = true;
										occupationShow.setText(txt);
									}
								}
							}).setView(setOccupationEditText);

			setOccupationDialog = builder.create();

			setOccupationEditText
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								setOccupationDialog
										.getWindow()
										.setSoftInputMode(
												WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						}
					});
			setOccupationDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dlg = setOccupationDialog;
			break;
		}

		case COMPANY_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setNegativeButton(R.string.button_cancel, null)
					.setTitle(R.string.set_company)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									String txt = setCompanyEditText.getText()
											.toString();

									TextView companyShow = (TextView) findViewById(R.id.tv_company);
									// Blank input becomes empty, and only a value that differs
									// from the label sets companyFlag.
									if (StringUtil.isBlank(txt)) {
										txt = "";
									}

									if (!companyShow.getText().toString()
											.equals(txt)) {
										company = txt;
										companyFlag = true;
										companyShow.setText(txt);
									}
								}
							}).setView(setCompanyEditText);

			setCompanyDialog = builder.create();

			setCompanyEditText
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								setCompanyDialog
										.getWindow()
										.setSoftInputMode(
												WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						}
					});
			setCompanyDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dlg = setCompanyDialog;
			break;
		}

		case SCHOOL_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setNegativeButton(R.string.button_cancel, null)
					.setTitle(R.string.set_school)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									String txt = setSchoolEditText.getText()
											.toString();

									TextView schoolShow = (TextView) findViewById(R.id.tv_school);
									// Blank input becomes empty, and only a value that differs
									// from the label sets schoolFlag.
									if (StringUtil.isBlank(txt)) {
										txt = "";
									}

									if (!schoolShow.getText().toString()
											.equals(txt)) {
										school = txt;
										schoolFlag = true;
										schoolShow.setText(txt);
									}
								}
							}).setView(setSchoolEditText);

			setSchoolDialog = builder.create();

			setSchoolEditText
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								setSchoolDialog
										.getWindow()
										.setSoftInputMode(
												WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							}
						}
					});
			setSchoolDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dlg = setSchoolDialog;
			break;
		}

		case UPLOAD_IMAGE_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.upload_image)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setItems(
							new String[] {
									(String) mContext
											.getText(R.string.through_camera),
									(String) mContext
											.getText(R.string.through_photo) },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// mIsUploadImage tells onActivityResult to put the cropped
									// image in the gallery lists. The add slot set
									// mSelectImageIndex to 0 before showing this dialog, so the
									// image is appended.
									imagesFlag = true;
									switch (which) {
									case THROUGH_CAMERA:
										mIsUploadImage = true;
										getPicFromCapture();
										break;
									case THROUGH_PHOTO:
										mIsUploadImage = true;
										UIUtil.selectPictureFromAlbum(mContext);
										break;
									default:
										break;
									}
								}
							}).setNegativeButton(R.string.bt_cancel, null);
			dlg = builder.create();
			break;
		}

		case UPLOAD_AND_DELETE_IMAGE_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.upload_image)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setItems(
							new String[] {
									(String) mContext
											.getText(R.string.through_camera),
									(String) mContext
											.getText(R.string.through_photo),
									(String) mContext.getText(R.string.delete) },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Same menu with a delete item at position 2.
									// mSelectImageIndex from the long-clicked slot decides which
									// entry is replaced or removed. Example: a long click on slot
									// 3 sets index 3, and delete removes list entry 2 from both
									// lists before redrawing.
									imagesFlag = true;
									switch (which) {
									case THROUGH_CAMERA:
										mIsUploadImage = true;
										getPicFromCapture();
										break;
									case THROUGH_PHOTO:
										mIsUploadImage = true;
										UIUtil.selectPictureFromAlbum(mContext);
										break;
									case 2:
										mUploadImageUrls
												.remove(mSelectImageIndex - 1);
										mUploadImageThumbUrls
												.remove(mSelectImageIndex - 1);
										showUploadImages();
										break;
									default:
										break;
									}
								}
							}).setNegativeButton(R.string.bt_cancel, null);
			dlg = builder.create();
			break;
		}

		case INDUSTRY_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.set_occupation)
					.setItems(this.industryList,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The list position is converted to a stored code, and the
									// field is marked only when that code changes; choosing the
									// last entry stores code 0.
									TextView industryShow = (TextView) findViewById(R.id.tv_industry);
									if (industry != listToIndustry(which)) {
										industry = listToIndustry(which);
										industryFlag = true;
										industryShow.setText(industryList[which]);
									}
								}
							}).setNegativeButton(R.string.bt_cancel, null);

			setOccupationDialog = builder.create();

			dlg = setOccupationDialog;
			break;
		}
		}

		return dlg;
	}

	/**
	 * Chooses the page from the "Title" extra. The display entry sets no content view, and an
	 * unknown or missing title (-1) only logs an error.
	 */
	private void showPrefView() {

		int title = getIntent().getIntExtra("Title", -1);
		switch (title) {
		case R.string.setting_display:
			break;
		case R.string.setting_about:
			showAboutSetting();
			break;
		case R.string.setting_edit:
			showEditSetting();
			break;

		default:
			MyLog.e(TAG, "Error show Secondary Setting View!");
			break;
		}
	}

	/**
	 * Reloads every profile field and label from preferences and rebuilds the gallery. The views
	 * and editors it writes are created in showEditSetting, so the edit page must already be
	 * built.
	 */
	public void refreshEditSetting() {
		int gender = mUserInfo.getInt("UserGender", 0);
		nick = mUserInfo.getString("UserNick", "");
		address = mUserInfo.getString("UserCity", "");
		introduction = mUserInfo.getString("UserNote", "");
		birthday = mUserInfo.getString("UserBirthday", "");
		interest = mUserInfo.getString("UserInterest", "");
		industry = mUserInfo.getInt("UserIndustry", 0);
		occupation = mUserInfo.getString("UserOccupation", "");
		company = mUserInfo.getString("UserCompany", "");
		school = mUserInfo.getString("UserSchool", "");

		nickNameET.setText(nick);
		cityTV.setText(address);
		introTV.setText(introduction);
		genderTV.setText(gender == 1 ? R.string.gender_female
				: R.string.gender_male);
		birthdayTV.setText(birthday);
		interestTV.setText(interest);
		industryTV.setText(industryList[industryToList(industry)]);
		occupationTV.setText(occupation);
		companyTV.setText(company);
		schoolTV.setText(school);
		setNickEditText.setText(nick);
		setIntroductionEditText.setText(introduction);
		setInterestEditText.setText(interest);
		setOccupationEditText.setText(occupation);
		setCompanyEditText.setText(company);
		setSchoolEditText.setText(school);

		refreshGalleryData();
		showUploadImages();
	}

	/**
	 * Lays out eight slots: slot i shows thumbnail i while i is within the list, the slot after
	 * the last thumbnail becomes the add button, and the rest are hidden. With fewer than four
	 * thumbnails the second row collapses with GONE; otherwise spare slots stay INVISIBLE to keep
	 * the grid. Example: two thumbnails give images in slots 1 and 2, add in 3, slot 4 invisible
	 * and 5 to 8 gone; with eight thumbnails no add slot appears.
	 */
	private void showUploadImages() {

		boolean hideSecondLine = false;

		if (mUploadImageThumbUrls.size() < 4) {
			hideSecondLine = true;
		}

		for (int index = 1; index <= MAX_GROUP_PICTURE_SHOW; index++) {
			ImageView image = imageViews[index - 1];
			if (index <= mUploadImageThumbUrls.size()) {
				MyLog.d(TAG, "index " + index + " url "
						+ mUploadImageUrls.get(index - 1));
				showImage(image, mUploadImageThumbUrls.get(index - 1));
				image.setVisibility(View.VISIBLE);
				// The 1-based slot number is stored as the content description, and the long-click
				// handler reads it back to pick the list entry.
				image.setContentDescription(String.valueOf(index));
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

				image.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						String index = (String) v.getContentDescription()
								.toString();
						mSelectImageIndex = Integer.valueOf(index);
						showDialog(UPLOAD_AND_DELETE_IMAGE_DIALOG);
						// Returning false leaves the long click unconsumed.
						return false;
					}
				});
			} else if (index == mUploadImageThumbUrls.size() + 1) {
				// Listeners are reset on this slot because it may have shown an image, with a
				// long-click handler, on an earlier pass.
				image.setVisibility(View.VISIBLE);
				image.setImageResource(R.drawable.edit_add_photo);
				image.setOnLongClickListener(null);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mSelectImageIndex = 0;
						showDialog(UPLOAD_IMAGE_DIALOG);
						MyLog.d(TAG, "on click add image");
					}
				});
			} else {
				image.setVisibility((hideSecondLine && index > 4) ? View.GONE
						: View.INVISIBLE);
			}
		}
	}

	/**
	 * Shows the cached decode of the local file for imageUrl, decoding and caching it when the
	 * cache has no bitmap or holds a recycled one. When the file is absent, a placeholder is shown
	 * and ActionType 131 is broadcast with the url.
	 */
	public void showImage(ImageView imageView, String imageUrl) {
		File imageFile = BitmapUtil.getImageFile(imageUrl);

		if (imageFile.exists()) {
			Bitmap imageSoftRef = mMemoryCache.get(imageUrl);
			if (imageSoftRef == null || imageSoftRef.isRecycled()) {
				Bitmap bitmap = BitmapFactory.decodeFile(imageFile
						.getAbsolutePath());
				mMemoryCache.put(imageUrl, bitmap);
			}
			imageView.setImageBitmap(mMemoryCache.get(imageUrl));
		} else {
			imageView.setImageResource(R.drawable.default_group_avatar);
			Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 131);
			intent.putExtra("image_url", imageUrl);
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * Redraws every slot, up to eight, whose thumbnail path equals url. A path listed twice
	 * redraws each matching slot.
	 */
	public void refreshUploadImage(String url) {
		if(mUploadImageThumbUrls != null) {
			for (int index = 1; index <= mUploadImageThumbUrls.size() && index <= MAX_GROUP_PICTURE_SHOW; index++) {
				if (url.equals(mUploadImageThumbUrls.get(index - 1))) {
					ImageView image = imageViews[index - 1];
					showImage(image, mUploadImageThumbUrls.get(index - 1));
				}
			}
		}
	}

	/**
	 * Adds four square views of imageWidth to each row. The first three in a row get a right
	 * margin of UIUtil.getPixel(4) and the fourth gets none, so gaps fall only between slots.
	 * imageWidth must already be set.
	 */
	private void initImages() {

		line1 = (LinearLayout) findViewById(R.id.image_line1);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth); 
		layoutParams.setMargins(0, 0, UIUtil.getPixel(4.0f, mContext), 0);
		for (int index = 0; index < 3; index++) {
			imageViews[index] = new ImageView(mContext);
			line1.addView(imageViews[index], layoutParams);
			imageViews[index].setScaleType(ImageView.ScaleType.FIT_XY);
		}
		imageViews[3] = new ImageView(mContext);
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(imageWidth, imageWidth);
		line1.addView(imageViews[3], layoutParams1);
		imageViews[3].setScaleType(ImageView.ScaleType.FIT_XY);

		line2 = (LinearLayout) findViewById(R.id.image_line2);
		layoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
		layoutParams.setMargins(0, 0, UIUtil.getPixel(4.0f, mContext), 0);
		for (int index = 4; index < 7; index++) {
			imageViews[index] = new ImageView(mContext);
			line2.addView(imageViews[index], layoutParams);
			imageViews[index].setScaleType(ImageView.ScaleType.FIT_XY);
		}

		imageViews[7] = new ImageView(mContext);
		layoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
		line2.addView(imageViews[7], layoutParams);
		imageViews[7].setScaleType(ImageView.ScaleType.FIT_XY);
	}

	public void showEditSetting() {
		setContentView(R.layout.setting_userinfo);

		WindowManager wm = (WindowManager) this.
				getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		// Four slots share the screen width minus UIUtil.getPixel(56). Example: a 720-pixel screen
		// where getPixel(56) is 112 gives (720 - 112) / 4 = 152 pixels per slot.
		imageWidth = (width - UIUtil.getPixel(56.0f, mContext)) / 4;
		initImages();

		TextView backButton = (TextView) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		Button rightButton = (Button) findViewById(R.id.bt_right);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateToServer();
			}
		});

		// The gallery only needs imageViews, so it can be drawn here. The editors below must exist
		// before any text dialog is built, because those dialogs embed them as their views.
		refreshGalleryData();
		showUploadImages();

		setNickEditText = new EditText(mContext);
		setNickEditText.setSingleLine(false);
		// The watchers limit the nick to 30 and the other text fields to 280. The pairs 15/30 and
		// 140/280 are passed to the limit messages.
		setNickEditText.addTextChangedListener(new MyMaxLengthTextWatcher(
				mContext, 30, String.format(mContext
						.getString(R.string.nick_length_limit),
						15, 30)));

		setIntroductionEditText = new EditText(mContext);
		setIntroductionEditText.setSingleLine(false);
		setIntroductionEditText.addTextChangedListener(new MyMaxLengthTextWatcher(
				mContext, 280, String.format(mContext
						.getString(R.string.intro_length_limit),
						140, 280)));

		setInterestEditText = new EditText(mContext);
		setInterestEditText.setSingleLine(false);
		setInterestEditText.addTextChangedListener(new MyMaxLengthTextWatcher(
				mContext, 280, String.format(mContext
						.getString(R.string.interest_length_limit),
						140, 280)));

		setOccupationEditText = new EditText(mContext);
		setOccupationEditText.setSingleLine(false);
		setOccupationEditText.addTextChangedListener(new MyMaxLengthTextWatcher(
				mContext, 280, String.format(mContext
						.getString(R.string.occupation_length_limit),
						140, 280)));

		setCompanyEditText = new EditText(mContext);
		setCompanyEditText.setSingleLine(false);
		setCompanyEditText.addTextChangedListener(new MyMaxLengthTextWatcher(
				mContext, 280, String.format(mContext
						.getString(R.string.company_length_limit),
						140, 280)));

		setSchoolEditText = new EditText(mContext);
		setSchoolEditText.setSingleLine(false);
		setSchoolEditText.addTextChangedListener(new MyMaxLengthTextWatcher(
				mContext, 280, String.format(mContext
						.getString(R.string.school_length_limit),
						140, 280)));

		String avatarfile = mUserInfo.getString("UserAvatarPath", "");
		int gender = mUserInfo.getInt("UserGender", 0);
		nick = mUserInfo.getString("UserNick", "");
		address = mUserInfo.getString("UserCity", "");
		introduction = mUserInfo.getString("UserNote", "");
		birthday = mUserInfo.getString("UserBirthday", "");
		interest = mUserInfo.getString("UserInterest", "");
		industry = mUserInfo.getInt("UserIndustry", 0);
		occupation = mUserInfo.getString("UserOccupation", "");
		company = mUserInfo.getString("UserCompany", "");
		school = mUserInfo.getString("UserSchool", "");
		int verified = mUserInfo.getInt("UserVerified", 0);
		int verifiedtype = mUserInfo.getInt("UserVerifiedType", -1);

		RelativeLayout nickRL = (RelativeLayout) findViewById(R.id.rl_nick);
		RelativeLayout genderRL = (RelativeLayout) findViewById(R.id.rl_gender);
		RelativeLayout introductionRL = (RelativeLayout) findViewById(R.id.rl_introduction);
		RelativeLayout addressRL = (RelativeLayout) findViewById(R.id.rl_address);
		RelativeLayout avatarRL = (RelativeLayout) findViewById(R.id.rl_avatar);
		RelativeLayout birthdayRL = (RelativeLayout) findViewById(R.id.rl_birthday);
		RelativeLayout interestRL = (RelativeLayout) findViewById(R.id.rl_interest);
		RelativeLayout industryRL = (RelativeLayout) findViewById(R.id.rl_industry);
		RelativeLayout occupationRL = (RelativeLayout) findViewById(R.id.rl_occupation);
		RelativeLayout companyRL = (RelativeLayout) findViewById(R.id.rl_company);
		RelativeLayout schoolRL = (RelativeLayout) findViewById(R.id.rl_school);

		avatarRL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(SETTING_AVATAR_DIALOG);
			}
		});

		nickRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(NICK_DIALOG);
			}
		});

		introductionRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(INTRODUCTION_DIALOG);
				// Runs after showDialog and onPrepareDialog, refilling the field with the stored
				// note and selecting it.
				setIntroductionEditText.setText("");
				setIntroductionEditText.append(mUserInfo.getString(
						"UserNote", ""));
				setIntroductionEditText.selectAll();
			}
		});

		addressRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Starts the city picker with no preselection (-1, -1); onActivityResult handles
				// its result under GET_ADDRESS.
				Intent intent = new Intent();

				intent.setClass(SecondarySettingView.this, CitiesActivity.class);

				intent.putExtra("arrayReturn", new int[] { -1, -1 });
				startActivityForResult(intent, GET_ADDRESS);
			}
		});

		birthdayRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Caps the year at twelve years before now. A stored birthday is parsed as
				// yyyyMMdd; a parse failure sets mYear to 0, which fails the range check below.
				// Any out-of-range part falls back to today's date twelve years back. Example:
				// 19900512 gives 1990, 5, 12, while 1990ab12 fails to parse and falls back.
				Calendar c = Calendar.getInstance();
				mMaxYear = c.get(Calendar.YEAR) - 12;
				if (StringUtil.isBlank(birthday)) {
					mYear = c.get(Calendar.YEAR) - 12;
					mMonth = c.get(Calendar.MONTH);
					mDay = c.get(Calendar.DAY_OF_MONTH);
				} else {
					MyLog.d(TAG, "birthday=" + birthday);

					try {
						mYear = Integer.parseInt(birthday.subSequence(0, 4)
								.toString());
						mMonth = Integer.parseInt(birthday.substring(4, 6));
						mDay = Integer.parseInt(birthday.substring(6, 8));
					} catch (Exception e) {
						mYear = 0;
						MyLog.e(TAG, "SecondarySettingView - parseInt()", e);
					}

					MyLog.d(TAG, "mYear=" + mYear + " mMonth=" + mMonth
							+ " mDay=" + mDay);

					if (mYear >= 2500 || mMonth >= 13 || mDay >= 32
							|| mYear <= 0 || mMonth <= 0 || mDay <= 0) { // 默认12岁
						mYear = c.get(Calendar.YEAR) - 12;
						mMonth = c.get(Calendar.MONTH);
						mDay = c.get(Calendar.DAY_OF_MONTH);
					}

					MyLog.d(TAG, "mYear=" + mYear + " mMonth=" + mMonth
							+ " mDay=" + mDay);
				}
				showDialog(SET_BIRTHDAY_DIALOG);
			}
		});

		interestRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(INTEREST_DIALOG);
				setInterestEditText.setText("");
				setInterestEditText.append(interest);
				setInterestEditText.selectAll();
			}
		});

		industryRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(INDUSTRY_DIALOG);
			}
		});

		occupationRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(OCCUPATION_DIALOG);
				setOccupationEditText.setText("");
				setOccupationEditText.append(occupation);
				setOccupationEditText.selectAll();
			}
		});

		companyRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(COMPANY_DIALOG);
				setCompanyEditText.setText("");
				setCompanyEditText.append(company);
				setCompanyEditText.selectAll();
			}
		});

		schoolRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(SCHOOL_DIALOG);
				setSchoolEditText.setText("");
				setSchoolEditText.append(school);
				setSchoolEditText.selectAll();
			}
		});

		/* 进入设置界面后，设置认证内容显示文本的信息 */
		TextView verifiedText = (TextView) findViewById(R.id.tv_verified_value);
		// The verified type picks the label: 0, 1 to 8, and 200 or 220 map to three string
		// resources. Any other type, including the default -1, hides the verified rows and
		// restyles the nick row as the top of its group.
		String text = new String();

		if (0 == verifiedtype) {
			text = getString(R.string.verified_v);
		} else if (verifiedtype >= 1 && verifiedtype <= 8) {
			text = getString(R.string.verified_enterprise);
		} else if (200 == verifiedtype || 220 == verifiedtype) {
			text = getString(R.string.verified_daren);
		} else {
			View rl_verified = (View) findViewById(R.id.rl_verified);
			View rl_12 = (View) findViewById(R.id.rl_12);

			rl_12.setVisibility(View.GONE);
			rl_verified.setVisibility(View.GONE);

			View rl_nick = (View) findViewById(R.id.rl_nick);
			rl_nick.setBackgroundResource(R.drawable.custom_setting_bg_top);
			rl_nick.setPadding(UIUtil.getPixel(10.0f, mContext), 0, 0, 0);
		}

		verifiedText.setText(text);

		// The labels are looked up after the row listeners are attached. The listeners use them
		// only when clicked, and by then they are set.
		nickNameET = (TextView) findViewById(R.id.tv_nickname);
		nickNameET.setText(nick);

		cityTV = (TextView) findViewById(R.id.tv_city_value);
		cityTV.setText(address);

		introTV = (TextView) findViewById(R.id.tv_introduction_value);
		introTV.setText(introduction);

		birthdayTV = (TextView) findViewById(R.id.tv_birthday);
		birthdayTV.setText(birthday);

		interestTV = (TextView) findViewById(R.id.tv_interest);
		interestTV.setText(interest);

		industryTV = (TextView) findViewById(R.id.tv_industry);
		industryTV.setText(industryList[industryToList(industry)]);

		occupationTV = (TextView) findViewById(R.id.tv_occupation);
		occupationTV.setText(occupation);

		companyTV = (TextView) findViewById(R.id.tv_company);
		companyTV.setText(company);

		schoolTV = (TextView) findViewById(R.id.tv_school);
		schoolTV.setText(school);

		genderTV = (TextView) findViewById(R.id.tv_gender);
		genderTV.setText(gender == 1 ? R.string.gender_female
				: R.string.gender_male);

		ImageView vicon = (ImageView) findViewById(R.id.image_v_icon);
		UIUtil.setVipIcon(verified, verifiedtype, vicon);

		ImageView avatarIV = (ImageView) findViewById(R.id.iv_avatar);
		// The avatar bitmap is built from the stored path, with the stored gender passed to
		// BitmapUtil.getAvatarBitmap.
		avatarIV.setImageBitmap(BitmapUtil.getAvatarBitmap(avatarfile, mContext,
				gender));

		genderRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(GENDER_DIALOG);
			}
		});
	}

	/**
	 * Inflating the layout runs inside an OutOfMemoryError catch that only logs the error.
	 */
	private void showAboutSetting() {
		try {
			setContentView(R.layout.setting_about);
		} catch (OutOfMemoryError e) {
			MyLog.e(TAG, "OOM", e);
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Button update = (Button) findViewById(R.id.bt_update);
		Button feature = (Button) findViewById(R.id.bt_feature_intro);
		RelativeLayout feedbackrl = (RelativeLayout) findViewById(R.id.rl_feedback);
		TextView versionTV = (TextView) findViewById(R.id.tv_version);

		versionTV.setText(PollParameters.getVersionString());

		// The waiting dialog is shown before ActionType 30 is broadcast. A result handled by
		// showCheckUpdateDialog therefore finds it showing, unless onStop removed it first.
		update.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(CHECK_UPDATE_DIALOG);
				Intent intent = new Intent("weiyouUserLogInAndOut");
				intent.putExtra("ActionType", 30);
				mContext.sendBroadcast(intent);
			}
		});

		feature.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, FeatureIntroView.class);
				intent.putExtra("called_from_about", true);
				startActivity(intent);
			}
		});

		feedbackrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDialog(FEEDBACK_DIALOG);
			}
		});

		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Reuses an existing receiver or creates one with ReceiverFactory type 40. It is then
	 * registered for network failure, version, download, upload status and image change actions.
	 */
	private void registerReceivers() {
		if (mReceiver == null) {
			mReceiver = ReceiverFactory.create(40);
		}

		IntentFilter filter = new IntentFilter("weiyouActionNetworkFail");

		filter.addAction("weiyouActionUpdateVersion");
		filter.addAction("weiyouActionDownloadProgress");
		filter.addAction("weiyouActionDownloadFails");
		filter.addAction("weiyouActionUploadUserinfoStatus");
		filter.addAction("weiyouChangeMyselfAvatar");
		filter.addAction("weiyouChangeCustomImage");
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Acts only while the check dialog is showing. It removes the dialog, then RespCode 0 shows
	 * the no-update dialog and 1 the update dialog; any other code just closes it.
	 */
	public void showCheckUpdateDialog(Intent intent) {
		int code = (int) intent.getIntExtra("RespCode", 0);

		if ((null != checkUpdateDialog)
				&& (checkUpdateDialog.isShowing() == true)) {
			checkUpdateDialog = null;
			removeDialog(CHECK_UPDATE_DIALOG);
			MyLog.d(TAG, "checkUpdateCode:" + code);
			if (code == 0) {
				showDialog(NO_UPDATE_DIALOG);
			} else if (code == 1) {
				showDialog(UPDATE_EXIST_DIALOG);
			}
			isQuery = false;
		}
	}

	/**
	 * Uses the single toast made in onCreate, so a new message replaces the text of the current
	 * one.
	 */
	public void showToast(int res) {
		mToast.setText(res);
		mToast.show();
	}

	/**
	 * Needs mounted external storage; otherwise it only shows a toast. The photo goes into a
	 * folder named by UIUtil.getMD5FolderString(filename), created if missing. EXTRA_OUTPUT makes
	 * the camera write there, so the CAMERA_WITH_DATA result can crop mCurrentPhotoFile.
	 */
	private void getPicFromCapture() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String filename = UIUtil.getPhotoFileName();
			File PHOTO_DIR = new File(Environment.getExternalStorageDirectory(),
					UIUtil.getMD5FolderString(filename));
			PHOTO_DIR.mkdirs();
			mCurrentPhotoFile = new File(PHOTO_DIR, filename);
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			Uri fromFile = Uri.fromFile(mCurrentPhotoFile);
			String string = fromFile.toString();
			MyLog.d(TAG, string);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(mCurrentPhotoFile));
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} else {
			showToast(R.string.sdcard_not_prepared);
		}
	}

	/**
	 * Builds an album pick over internal media, with crop extras for a 1:1 square of 180 by 180
	 * returned as data.
	 */
	public static Intent getPhotoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 180);
		intent.putExtra("outputY", 180);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * Any non-OK result clears mIsUploadImage, so a cancelled gallery pick cannot turn the next
	 * avatar crop into a gallery image. Camera and album results both go through doCropPhoto, and
	 * only the crop result (PHOTO_PICKED_WITH_DATA) stores an image.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		MyLog.d(TAG, "onAcivityResult " + " requestCode : " + requestCode
				+ " resultCode " + resultCode);

		if (resultCode != RESULT_OK) {
			mIsUploadImage = false;
			return;
		}

		switch (requestCode) {

		case GET_ADDRESS: {
			// The city picker returns the city label as the intent action and the codes in
			// arrayReturn.
			addressTemp = data.getAction();
			MyLog.d(TAG, addressTemp);
			TextView cityTV = (TextView) findViewById(R.id.tv_city_value);
			cityTV.setText(addressTemp);
			arrayReturn = data.getIntArrayExtra("arrayReturn");
			province = arrayReturn[0];
			city = arrayReturn[1];
			addressFlag = true;
			break;
		}

		case CAMERA_WITH_DATA: {

			MyLog.d(TAG, "camera");

			doCropPhoto(mCurrentPhotoFile);
			break;
		}

		// picture chosen from the album
		case 1: {
			Uri selectedImage = data.getData();
			// The content uri is turned into a file path so the album pick can use the same
			// file-based crop as the camera.
			String filePath = FileUtil.getPathFromUri(selectedImage, mContext);
			doCropPhoto(new File(filePath));
			break;
		}

		case PHOTO_PICKED_WITH_DATA: {
			MyLog.d(TAG, "pic");
			// The crop activity returns the bitmap in the "data" extra, because return-data is set
			// in getCropImageIntent.
			Bitmap bitmap = (Bitmap) data.getExtras().get("data");

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			MyLog.d(TAG, "imagewith:" + imageWidth);
			MyLog.d(TAG, "width:" + width + " height:" + height);
			// Gallery images are saved under a date-based name. Index 0 appends; otherwise the
			// entry at mSelectImageIndex - 1 is replaced in both lists. Example: replacing slot 2
			// removes list index 1 and reinserts the new path there.
			if (mIsUploadImage) {
				String path = FileUtil.saveImageToSDCardWithPath(bitmap,
						mContext, UIUtil.createDateNameImageFile()
								.getAbsolutePath());

				if (mSelectImageIndex == 0) {
					mUploadImageUrls.add(path);
					mUploadImageThumbUrls.add(path);
				} else {
					mUploadImageUrls.remove(mSelectImageIndex - 1);
					mUploadImageUrls.add(mSelectImageIndex - 1, path);
					mUploadImageThumbUrls.remove(mSelectImageIndex - 1);
					mUploadImageThumbUrls.add(mSelectImageIndex - 1, path);
				}

				mIsUploadImage = false;
				showUploadImages();
			} else {
				// Avatar images are saved to the thumb file and sent for upload with ActionType
				// 36, with the path in par1, while the uploading dialog shows.
				String path = FileUtil.saveImageToSDCardWithPath(bitmap,
						mContext, UIUtil.getThumbFile().getAbsolutePath());

				showDialog(UPLOADING_DIALOG);
				Intent intent = new Intent("weiyouUserLogInAndOut");
				intent.putExtra("ActionType", 36);
				intent.putExtra("par1", path);
				mContext.sendBroadcast(intent);
			}
			break;
		}

		default:
			break;

		}

		return;
	}

	/**
	 * Starts the crop for f. If starting it throws, for example when no activity handles the crop
	 * action, a toast is shown instead.
	 */
	protected void doCropPhoto(File f) {
		try {
			Intent intent = getCropImageIntent(Uri.fromFile(f));
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (Exception e) {
			showToast(R.string.error_crop);
		}
	}

	/**
	 * Redraws the avatar from the currently stored path and gender.
	 */
	public void refreshAvatar() {
		ImageView avatarIV2 = (ImageView) findViewById(R.id.iv_avatar);
		avatarIV2.setImageBitmap(BitmapUtil.getAvatarBitmap(mUserInfo.getString(
				"UserAvatarPath", ""), mContext,
				mUserInfo.getInt("UserGender", 0)));
	}

	/**
	 * Crop request for a square 180 by 180 result, scaled up when the source is smaller, with the
	 * bitmap returned in the result intent.
	 */
	public Intent getCropImageIntent(Uri photoUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 180);
		intent.putExtra("outputY", 180);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * Returning false keeps the search key from opening search on this screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}
}
