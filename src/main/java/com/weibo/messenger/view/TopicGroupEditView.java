/*
 * Lets the user edit a group chat's name, description and set of photos, then sends the changes as
 * a broadcast to the app's own package. onCreate reads the group id from the launching intent and
 * loads the stored subject, description, location and photo URLs from
 * WeiyouService.mTabCollection. It then builds the form and lays out an eight-tile photo grid.
 * Photos from the camera or the album go through a crop step in onActivityResult, then replace or
 * extend two parallel URL lists that the grid is redrawn from. Save compares the edits with a
 * snapshot taken at load time and broadcasts only when something changed.
 */
package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

import java.io.File;
import java.util.ArrayList;

public class TopicGroupEditView extends AbstractView {

	/**
	 * Reuses the single Toast built in onCreate, so a new message replaces the one on screen
	 * instead of queuing behind it.
	 */
	public void showToast(int resID) {
		mToast.setText(resID);
		mToast.show();
	}

	private static final String TAG = "TopicGroupEditView";

	/**
	 * Holds the activity itself; it is used as the Context for views, dialogs, toasts and
	 * broadcasts.
	 */
	private TopicGroupEditView mContext = null;
	private ActionReceiver mRefreshRec = null;
	private LinearLayout line1;
	private LinearLayout line2;
	private ProgressDialog mGetLocationListProgressDialog;
	private ProgressDialog queryProgressDialog;
	private static final int GET_LOCATION_DIALOG = 2;
	private static final int NOTIFY_INPUTCOUNT_DIALOG = 3;
	private static final int NOT_EMPTY_DIALOG = 4;
	public static final int UPLOADING_DIALOG = 9;
	private static final int CHOOSE_LOCATION_TYPE = 0;

	private Button mBackButton;
	private Button mRightButton;
	private EditText mInputname;
	private EditText mInputDescription;
	private int mInputNameCount = 0;
	private int mInputDescriptionCount = 0;

	private Toast mToast;

	private AlertDialog.Builder mBuilder;

	private String subject;

	private String description;

	private AlertDialog mConfirmCloseLocationDialog = null;
	private AlertDialog mChooseLocationTypeDialog = null;
	private AlertDialog mNotifyEmptyDialog = null;
	private AlertDialog mEditSaveDialog = null;
	/**
	 * Which photo the pending action targets: 0 means append a new photo, 1 to 8 is the tile's
	 * position as stored in its content description, so list index is this minus one.
	 */
	private int mSelectImageIndex = 0;
	private String mucid;
	/**
	 * Full-size photo URLs. Kept parallel to mUploadImageThumbUrls: every add, replace or remove
	 * touches both lists at the same index.
	 */
	private ArrayList<String> mUploadImageUrls = new ArrayList<String>();
	/**
	 * Snapshot of the URLs as loaded, compared by isUpdateImage to decide whether photos changed.
	 */
	private ArrayList<String> mOriginalImageUrls = new ArrayList<String>();
	private ArrayList<String> mUploadImageThumbUrls = new ArrayList<String>();
	private boolean imagesFlag = false;
	private static final int PHOTO_PICKED_WITH_DATA = 13;
	private static final int CAMERA_WITH_DATA = 5;
	private static final int EDIT_SAVE_DIALOG = 5;
	private static final int UPLOAD_IMAGE_DIALOG = 17;
	private static final int UPLOAD_AND_DELETE_IMAGE_DIALOG = 18;
	/** 拍照的照片存储位置 */
	private File mCurrentPhotoFile;

	private String mOriginalSubject;
	private String mOriginalDescription;

	private boolean mShowLocation;
	/**
	 * Set when the user picks camera or album from a photo dialog, and cleared once the cropped
	 * result has been stored, so only crop results from that flow change the lists.
	 */
	private boolean mIsUploadImage = false;

	private static final int MAX_GROUP_PICTURE_SHOW = 8;
	private ImageView[] imageViews = new ImageView[MAX_GROUP_PICTURE_SHOW];
	/**
	 * Side length in pixels of each square photo tile, computed in onCreate from the screen width.
	 */
	private static int imageWidth;

	private String locationId;
	private String location;
	private String locationType;
	private SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Each of these must run before super.onCreate and the view setup below, since the memory
		// cache, prefs, toast and group id are all used while building the form.
		mContext = this;
		initMemoryCache();
		mPrefs = getSharedPreferences("PerfStatus", MODE_PRIVATE);
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);

		mucid = getIntent().getStringExtra("MucId");

		super.onCreate(savedInstanceState);
		registerReceivers();
		// Group info must be loaded before showWholeView, because that method reads subject,
		// description and locationId.
		acquireGroupInfo();
		showWholeView();

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		int width = wm.getDefaultDisplay().getWidth();
		// Four tiles share a row with three gaps and some padding. For example, on a 720 px wide
		// screen, if UIUtil.getPixel(42, ...) returns 84, each tile is (720 - 84) / 4 = 159 px.
		imageWidth = (width - UIUtil.getPixel(42, mContext)) / 4;
		// initImages looks up the rows in the layout set by showWholeView, and it must fill
		// imageViews before showUploadImages reads them.
		initImages();

		showUploadImages();

	}

	/**
	 * Builds two rows of four square ImageViews. The first three in each row get a right margin
	 * from UIUtil.getPixel(6, ...), and the fourth has none, so the row ends flush.
	 */
	private void initImages() {
		line1 = (LinearLayout) findViewById(R.id.image_line1);
		LayoutParams layoutParams = new LayoutParams(imageWidth, imageWidth);
		layoutParams.setMargins(0, 0, UIUtil.getPixel(6, mContext), 0);
		for (int i = 0; i < 3; i++) {
			imageViews[i] = new ImageView(mContext);
			line1.addView(imageViews[i], layoutParams);
			imageViews[i].setScaleType(ScaleType.FIT_XY);

		}
		imageViews[3] = new ImageView(mContext);
		layoutParams = new LayoutParams(imageWidth, imageWidth);
		line1.addView(imageViews[3], layoutParams);
		imageViews[3].setScaleType(ScaleType.FIT_XY);

		line2 = (LinearLayout) findViewById(R.id.image_line2);
		layoutParams = new LayoutParams(imageWidth, imageWidth);
		layoutParams.setMargins(0, 0, UIUtil.getPixel(6, mContext), 0);
		for (int i = 4; i < 7; i++) {
			imageViews[i] = new ImageView(mContext);
			line2.addView(imageViews[i], layoutParams);
			imageViews[i].setScaleType(ScaleType.FIT_XY);

		}
		imageViews[7] = new ImageView(mContext);
		layoutParams = new LayoutParams(imageWidth, imageWidth);
		line2.addView(imageViews[7], layoutParams);
		imageViews[7].setScaleType(ScaleType.FIT_XY);

	}

	/**
	 * Shows a thumbnail from the local file for its URL, decoding it at most once into
	 * mMemoryCache. The bitmap is decoded again only if the cached one is missing or recycled.
	 */
	public void showImage(ImageView image, String url) {
		File imageFile = BitmapUtil.getImageFile(url);
		if (imageFile.exists()) {
			Bitmap bitmap = mMemoryCache.get(url);
			if (bitmap == null || bitmap.isRecycled()) {
				Bitmap realBitmap = BitmapFactory.decodeFile(imageFile
						.getAbsolutePath());
				mMemoryCache.put(url, realBitmap);
			}
			image.setImageBitmap(mMemoryCache.get(url));
		} else {
			// With no local file yet, shows the default avatar and broadcasts the URL inside the
			// app so the image gets fetched; the grid is only redrawn here when showUploadImages
			// runs again.
			image.setImageResource(R.drawable.default_group_avatar);
			// ask the service to fetch the missing image
			Intent photoIntent = new Intent("weiyouUserLogInAndOut");
			photoIntent
					.putExtra("ActionType", 131);
			photoIntent.putExtra("image_url", url);
			photoIntent.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(photoIntent);

		}
	}

	/**
	 * Redraws the grid from the thumbnail list. Tiles 1 to n show photos, tile n+1 becomes the add
	 * button, and the rest are hidden. For example, with n = 2, tiles 1 and 2 are photos, 3 is the
	 * add button, 4 is INVISIBLE and 5 to 8 are GONE. With n = 8 there is no add tile.
	 */
	private void showUploadImages() {

		line1.setVisibility(View.VISIBLE);
		line2.setVisibility(View.VISIBLE);
		// With fewer than four photos the second row holds nothing visible, so its tiles are GONE
		// and the row collapses. Hidden tiles in the first row stay INVISIBLE so the others keep
		// their width.
		boolean hide = false;
		if (mUploadImageThumbUrls.size() < 4) {
			hide = true;
		}
		for (int i = 1; i <= MAX_GROUP_PICTURE_SHOW; i++) {
			ImageView image = imageViews[i - 1];
			if (i <= mUploadImageThumbUrls.size()) {
				MyLog.d("TopicGroupEditView",
						"index " + i + " url " + mUploadImageUrls.get(i - 1));
				showImage(image, mUploadImageThumbUrls.get(i - 1));
				image.setVisibility(View.VISIBLE);
				// The 1-based position is stored on the view so the long-click handler can recover
				// which photo was pressed.
				image.setContentDescription(String.valueOf(i));
				image.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
				image.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						String index = v.getContentDescription().toString();
						mSelectImageIndex = Integer.valueOf(index);
						showDialog(UPLOAD_AND_DELETE_IMAGE_DIALOG);
						return false;
					}
				});

			} else if (i == mUploadImageThumbUrls.size() + 1) {
				image.setVisibility(View.VISIBLE);
				image.setImageResource(R.drawable.edit_add_photo);
				// Clears a long-click handler this tile may still hold from an earlier redraw when
				// it showed a photo.
				image.setOnLongClickListener(null);
				image.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mSelectImageIndex = 0;
						showDialog(UPLOAD_IMAGE_DIALOG);
						MyLog.d("TopicGroupEditView", "on click add image");
					}
				});
			} else {
				// Tiles after the add button are not clickable in practice, since they are GONE or
				// INVISIBLE.
				if (hide && i > 4) {
					image.setVisibility(View.GONE);
				} else {
					image.setVisibility(View.INVISIBLE);
				}

			}

		}

	}

	@SuppressLint("ParserError")
	private void acquireGroupInfo() {
		Cursor cur = WeiyouService.mTabCollection
				.getPoiTopicMultiChatInfo(mucid);
		if (cur.moveToFirst()) {
			locationId = StringUtil.parseNull(cur.getString(cur
					.getColumnIndex("location_id")));
			location = StringUtil.parseNull(cur.getString(cur
					.getColumnIndex("location")));
			// The stored loctype integer is turned into a display name through
			// StringUtil.locationTypeMap.
			locationType = StringUtil.locationTypeMap().get(
					StringUtil.parseNull(cur.getInt(cur
							.getColumnIndex("loctype"))));

			subject = StringUtil.parseNull(cur.getString(cur
					.getColumnIndex("subject")));
			if (TextUtils.isEmpty(location)) {
				mShowLocation = false;
			} else {
				mShowLocation = true;
			}
			description = StringUtil.parseNull(cur.getString(cur
					.getColumnIndex("signature")));

			// Snapshot of the loaded text, so the save handler can tell whether anything was
			// edited.
			mOriginalSubject = subject;
			mOriginalDescription = description;
			MyLog.d("TopicGroupEditView", "location " + location + " subject "
					+ subject);

		}
		cur.close();
		cur = WeiyouService.mTabCollection.picturesMultiChatsUploadTable
				.getImageUrls(mucid);
		// Fresh lists are filled row by row, adding the full URL and thumbnail URL together so
		// both lists stay the same length and order.
		mUploadImageThumbUrls = new ArrayList<String>();
		mUploadImageUrls = new ArrayList<String>();
		if (cur.moveToFirst()) {
			do {
				mUploadImageUrls.add(StringUtil.parseNull(cur.getString(cur
						.getColumnIndex("avatarurl"))));
				mUploadImageThumbUrls.add(StringUtil.parseNull(cur
						.getString(cur.getColumnIndex("thumb_url"))));
			} while (cur.moveToNext());
		}
		// A copy, not a shared reference, so later edits to mUploadImageUrls leave the snapshot
		// unchanged.
		mOriginalImageUrls = new ArrayList<String>(mUploadImageUrls);
		cur.close();
	}

	@Override
	public void onDestroy() {
		MyLog.d(TAG, "onDestroy()!");
		unregisterReceivers();
		super.onDestroy();
	}

	private void unregisterReceivers() {

		// Nulling the field after unregistering means a second call does nothing instead of
		// unregistering twice.
		if (mRefreshRec != null) {
			mContext.unregisterReceiver(mRefreshRec);
			mRefreshRec = null;
		}
	}

	/**
	 * Sends an image file to the crop step; the result comes back to onActivityResult under
	 * PHOTO_PICKED_WITH_DATA. If no activity can start, the user gets an error toast.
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
	 * Constructs an intent for image cropping. 调用图片剪辑程序
	 */
	public Intent getCropImageIntent(Uri photoUri) {
		// Asks for a square 1:1 crop scaled to 180 x 180. With return-data set to true, the
		// cropped bitmap comes back in the result extras under "data".
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 180);
		intent.putExtra("outputY", 180);
		intent.putExtra("return-data", true);
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		MyLog.d(TAG, "onAcivityResult  requestCode : " + requestCode
				+ " resultCode " + resultCode);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Result from LocationListView, which getLocation starts, carrying the chosen place's
			// id, name and type code.
			case CHOOSE_LOCATION_TYPE:
				locationId = data.getStringExtra("LocationId");
				location = data.getStringExtra("Location");
				locationType = StringUtil.locationTypeMap().get(
						data.getIntExtra("LocationType", 0));
				break;
			case PHOTO_PICKED_WITH_DATA:// 裁剪图片后点击完成要执行的
				MyLog.d(TAG, "pic");
				Bundle extras = data.getExtras();
				Bitmap bitmap = (Bitmap) extras.get("data");

				if (mIsUploadImage) {
					// The cropped bitmap is written to a new date-named file, and that local path
					// is used as both the full and the thumbnail URL.
					String urlString = FileUtil.saveImageToSDCardWithPathBigger(
							bitmap, mContext, UIUtil.createDateNameImageFile()
									.getAbsolutePath());
					// Index 0 means the add tile was used, so the photo is appended. Otherwise the
					// photo at tile position mSelectImageIndex is replaced in place: tile 3
					// replaces list index 2.
					if (mSelectImageIndex == 0) {
						mUploadImageUrls.add(urlString);
						mUploadImageThumbUrls.add(urlString);
					} else {
						mUploadImageUrls.remove(mSelectImageIndex - 1);
						mUploadImageUrls.add(mSelectImageIndex - 1, urlString);
						mUploadImageThumbUrls.remove(mSelectImageIndex - 1);
						mUploadImageThumbUrls.add(mSelectImageIndex - 1,
								urlString);

					}
					mIsUploadImage = false;
					showUploadImages();
				}
				break;
			// Request code 1 is a photo picked from the album: its URI is resolved to a file path
			// and sent to be cropped.
			case 1:
				Uri selectedImage = data.getData();
				String filePath = FileUtil.getPathFromUri(selectedImage,
						mContext);
				doCropPhoto(new File(filePath));
				break;
			case CAMERA_WITH_DATA:
				MyLog.d("TopicGroupEditView", "camera");
				// The camera wrote its output to mCurrentPhotoFile, set in getPicFromCapture
				// before the camera was started.
				doCropPhoto(mCurrentPhotoFile);
				break;
			}
		}

	}

	@SuppressLint("ParserError")
	private Boolean isUpdateImage() {
		MyLog.d(TAG, "mUploadImageUrls:" + mUploadImageUrls.size()
				+ "mOriginalImageUrls:" + mOriginalImageUrls.size());
		if (mUploadImageUrls.size() == mOriginalImageUrls.size()) {
			for (int i = 0; i < mUploadImageUrls.size(); i++) {
				String mUploadImageUrl = mUploadImageUrls.get(i);
				String mOriginalImageUrl = mOriginalImageUrls.get(i);
				MyLog.d(TAG, mUploadImageUrl);
				MyLog.d(TAG, mOriginalImageUrl);
				if (!mUploadImageUrl.equals(mOriginalImageUrl)) {
					return true;
				}
			}
			return false;

		} else {
			return true;
		}
	}

	private void showWholeView()
	{
		setContentView(R.layout.topic_group_edit);
		mBackButton = (Button) findViewById(R.id.bt_left);
		mInputname = (EditText) findViewById(R.id.input_topic_name);
		mInputDescription = (EditText) findViewById(R.id.input_topic_description);
		mRightButton = (Button) findViewById(R.id.bt_right);

		// Looks up the stored location for this group; the name and type read here are not shown
		// in the form.
		if (locationId != null) {
			Cursor cursor = WeiyouService.mTabCollection
					.getLocationInfo(locationId);
			if (cursor.moveToFirst()) {
				@SuppressWarnings("unused")
				String locationName = cursor.getString(cursor
						.getColumnIndex("location"));
				int type = cursor.getInt(cursor
						.getColumnIndex("type"));
				cursor.close();
				@SuppressWarnings("unused")
				String locationTypeName = StringUtil.locationTypeMap().get(type);
			}

		}

		mRightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 下面进行判断
				if (mInputDescriptionCount == 0 || mInputNameCount == 0) {
					showDialog(NOT_EMPTY_DIALOG);
				} else if (mInputDescriptionCount < 15) {
					showDialog(NOTIFY_INPUTCOUNT_DIALOG);
				} else {
					String inputSubject = mInputname.getText().toString();
					String inputDescription = mInputDescription.getText()
							.toString();
					MyLog.d(TAG,
							":"
									+ String.valueOf(inputSubject
											.equals(mOriginalSubject)));
					MyLog.d(TAG,
							":"
									+ String.valueOf(inputDescription
											.equals(mOriginalDescription)));
					MyLog.d(TAG, ":"
							+ String.valueOf(isUpdateImage()));
					// If the name, description and photos all match the loaded snapshot, the
					// screen closes without sending anything.
					if(inputSubject.equals(mOriginalSubject) && inputDescription.equals(mOriginalDescription) && !isUpdateImage())
					{
						finish();
						return;
					}
					// The progress dialog stays up until updateResult removes it on failure or
					// finishes the activity on success.
					showDialog(TopicGroupEditView.UPLOADING_DIALOG);
					Intent photoIntent = new Intent("weiyouUserLogInAndOut");
					photoIntent
							.putExtra("ActionType", 147);
					photoIntent.setPackage(mContext.getPackageName());
					photoIntent.putExtra("poi_id", locationId);
					photoIntent.putExtra("MucId", mucid);
					photoIntent.putExtra("MucSubject", inputSubject);
					photoIntent.putExtra("MucDescription", inputDescription);
					// Photos are flattened into the intent as Count plus image0 to image(Count-1),
					// in grid order.
					if (mUploadImageUrls != null) {
						photoIntent.putExtra("Count", mUploadImageUrls.size());
						for (int i = 0; i < mUploadImageUrls.size(); i++) {
							photoIntent.putExtra("image" + i,
									mUploadImageUrls.get(i));

						}
					}
					mContext.sendBroadcast(photoIntent);
				}

			}
		});

		mBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		mInputname.addTextChangedListener(new TextWatcher() {
			// Caps the name at 15 characters. When an edit goes past the cap, the character before
			// the cursor is deleted and the cursor is put back.
			private CharSequence temp;
			private int num = 15;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
			}

			private int selectionStart;
			private int selectionEnd;

			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = mInputname.getSelectionStart();
				selectionEnd = mInputname.getSelectionEnd();

				if (temp.length() > num) {
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionEnd;
					mInputname.setText(s);
					mInputname.setSelection(tempSelection);
				}
				// Records the current length for the save button's empty check.
				mInputNameCount = temp.length();

			}
		});

		// The name watcher is already attached, so this setText passes through it. The description
		// watcher is attached only after its setText, which is why both counts are also set by
		// hand here.
		mInputname.setText(subject);
		mInputDescriptionCount = description.length();
		mInputNameCount = subject.length();
		mInputDescription.setText(description);
		mInputDescription.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			// Same trimming as the name field, with a cap of 300 characters.
			private int num = 300;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
			}

			private int selectionStart;
			private int selectionEnd;

			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = mInputDescription.getSelectionStart();
				selectionEnd = mInputDescription.getSelectionEnd();

				if (temp.length() > num) {
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionEnd;
					mInputDescription.setText(s);
					mInputDescription.setSelection(tempSelection);
				}
				mInputDescriptionCount = temp.length();

			}
		});
	}

	/**
	 * Android caches each dialog by id after its first creation. So builders here run once per id
	 * until removeDialog, and handlers read fields such as mSelectImageIndex at click time rather
	 * than capturing them.
	 */
	@SuppressLint("ParserError")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		mBuilder = new AlertDialog.Builder(this);
		final String[] locationType = { "楼宇", "学校", "小区", "景点" };
		switch (id) {
		case GET_LOCATION_DIALOG:
			mGetLocationListProgressDialog = new ProgressDialog(mContext);
			mGetLocationListProgressDialog.setCancelable(true);
			mGetLocationListProgressDialog.setMessage(mContext
					.getText(R.string.waitserver));
			return mGetLocationListProgressDialog;

		case CHOOSE_LOCATION_TYPE:
			mBuilder.setTitle(R.string.please_choose)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setItems(locationType,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Each place category sends the same location-list request
									// with type set to the item index plus one (1 to 4), then
									// shows a wait dialog that getLocation dismisses.
									switch (which) {
									case 0: // 楼宇
										Intent photoIntent0 = new Intent(
												"weiyouUserLogInAndOut");
										photoIntent0
												.putExtra("ActionType", 132);
										photoIntent0.putExtra("type", 1);
										photoIntent0.setPackage(mContext.getPackageName());
										mContext.sendBroadcast(photoIntent0);
										showDialog(GET_LOCATION_DIALOG);
										break;
									case 1: // 学校
										Intent photoIntent1 = new Intent(
												"weiyouUserLogInAndOut");
										photoIntent1
												.putExtra("ActionType", 132);
										photoIntent1.putExtra("type", 2);
										photoIntent1.setPackage(mContext.getPackageName());
										mContext.sendBroadcast(photoIntent1);
										showDialog(GET_LOCATION_DIALOG);
										break;
									case 2: // 小区
										Intent photoIntent2 = new Intent(
												"weiyouUserLogInAndOut");
										photoIntent2
												.putExtra("ActionType", 132);
										photoIntent2.putExtra("type", 3);
										photoIntent2.setPackage(mContext.getPackageName());
										mContext.sendBroadcast(photoIntent2);
										showDialog(GET_LOCATION_DIALOG);
										break;
									case 3: // 景点
										Intent photoIntent3 = new Intent(
												"weiyouUserLogInAndOut");
										photoIntent3
												.putExtra("ActionType", 132);
										photoIntent3.putExtra("type", 4);
										photoIntent3.setPackage(mContext.getPackageName());
										mContext.sendBroadcast(photoIntent3);
										showDialog(GET_LOCATION_DIALOG);

										break;
									default:
										break;
									}

								}
							}).setNegativeButton(R.string.bt_cancel, null);
			mChooseLocationTypeDialog = mBuilder.create();
			dialog = mChooseLocationTypeDialog;
			break;
		case NOTIFY_INPUTCOUNT_DIALOG:
			mBuilder.setTitle(R.string.close_location_title)
					.setMessage(R.string.topic_description_limit)
					.setIcon(R.drawable.alertdialog_icon)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
			mConfirmCloseLocationDialog = mBuilder.create();
			dialog = mConfirmCloseLocationDialog;
			break;
		case NOT_EMPTY_DIALOG:
			mBuilder.setTitle(R.string.close_location_title)
					.setMessage(R.string.input_not_empty)
					.setIcon(R.drawable.alertdialog_icon)
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
			mNotifyEmptyDialog = mBuilder.create();
			dialog = mNotifyEmptyDialog;
			break;
		// Cancelable, so the user can dismiss it while the update request is still pending.
		case UPLOADING_DIALOG:
			queryProgressDialog = new ProgressDialog(mContext);
			queryProgressDialog.setMessage(mContext
					.getString(R.string.status_uploading));
			queryProgressDialog.setCancelable(true);
			return queryProgressDialog;
		// The add tile's chooser: camera or album. Either choice arms mIsUploadImage so the crop
		// result is stored as a new photo.
		case UPLOAD_IMAGE_DIALOG:
			mBuilder = new AlertDialog.Builder(this);
			final String[] WaysOfImageUploading = { (String) mContext
					.getText(R.string.through_camera),
					(String) mContext.getText(R.string.through_photo) };

			mBuilder.setTitle(R.string.upload_image)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setItems(WaysOfImageUploading,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									imagesFlag = true;
									switch (which) {
									case 0:
										mIsUploadImage = true;
										getPicFromCapture();
										break;
									case 1:
										mIsUploadImage = true;
										UIUtil.selectPictureFromAlbum(mContext);
										break;

									default:
										break;
									}

								}

							}).setNegativeButton(R.string.bt_cancel, null);
			dialog = mBuilder.create();
			break;
		// The long-press chooser for an existing photo: replace it by camera or album, or delete
		// it.
		case UPLOAD_AND_DELETE_IMAGE_DIALOG:
			mBuilder = new AlertDialog.Builder(this);
			final String[] WaysOfImageDealing = { (String) mContext
					.getText(R.string.through_camera),
					(String) mContext.getText(R.string.through_photo),
					(String) mContext.getText(R.string.delete) };

			mBuilder.setTitle(R.string.upload_image)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setItems(WaysOfImageDealing,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									imagesFlag = true;
									switch (which) {
									case 0:
										mIsUploadImage = true;
										getPicFromCapture();
										break;
									case 1:
										mIsUploadImage = true;
										UIUtil.selectPictureFromAlbum(mContext);
										break;
									case 2:
										// At least one photo must remain. With one left the delete
										// is refused with a toast; otherwise both parallel lists
										// drop the same index and the grid is redrawn.
										if (mUploadImageUrls.size() <= 1) {
											showToast(R.string.cant_delete_all_images);
											return;
										} else {
											mUploadImageUrls
													.remove(mSelectImageIndex - 1);
											mUploadImageThumbUrls
													.remove(mSelectImageIndex - 1);
											showUploadImages();
											return;

										}
									default:
										break;
									}

								}

							}).setNegativeButton(R.string.bt_cancel, null);
			dialog = mBuilder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;

		}

		return dialog;
	}

	private void getPicFromCapture() {
		// The camera writes to external storage, so without mounted media there is nowhere to put
		// the photo.
		String sdStatus = Environment.getExternalStorageState();
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) // 检测sd是否可用
		{
			showToast(R.string.sdcard_not_prepared);
			return;
		}
		// The photo goes into a folder named by UIUtil.getMD5FolderString under the external
		// storage root, and mkdir creates that folder if it is missing. EXTRA_OUTPUT tells the
		// camera to write the full image to mCurrentPhotoFile.
		String name = UIUtil.getPhotoFileName();
		File tempFile = new File(Environment.getExternalStorageDirectory(),
				UIUtil.getMD5FolderString(name));

		tempFile.mkdir();
		mCurrentPhotoFile = new File(tempFile, name);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri = Uri.fromFile(mCurrentPhotoFile);
		String url = uri.toString();
		MyLog.d(TAG, url);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(mCurrentPhotoFile));
		startActivityForResult(intent, CAMERA_WITH_DATA);
	}

	private void registerReceivers() {
		// The receiver is created once and reused, and it listens for the location-list reply and
		// the group-update finish action. onDestroy unregisters it.
		if (mRefreshRec == null) {
			mRefreshRec = ReceiverFactory.create(174);
		}

		IntentFilter filter = new IntentFilter(
				"weiyouActionGetLocationList");
		filter.addAction("weiyouActionGetLocationList");
		filter.addAction("weiyouActionQunUpdateFinish");
		registerReceiver(mRefreshRec, filter);
	}

	/**
	 * Handles the location-list reply. It always closes the wait dialog, then opens
	 * LocationListView with the names, or shows a failure toast when code is not 0 (it defaults to
	 * -1 if missing) or the list is empty.
	 */
	public void getLocation(Intent intent) {
		if (mGetLocationListProgressDialog != null
				&& mGetLocationListProgressDialog.isShowing()) {
			mGetLocationListProgressDialog.dismiss();

		}
		int code = intent.getIntExtra("code", -1);
		String[] locationArray = intent.getStringArrayExtra("location_list");
		MyLog.d(TAG, "locationLength" + locationArray.length);
		for (int i = 0; i < locationArray.length; i++) {
			MyLog.d(TAG, "locationArray" + locationArray[i]);
		}
		if (code != 0 || locationArray.length == 0) {
			Toast.makeText(mContext, R.string.cloud_syn_failure, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent1 = new Intent(mContext, LocationListView.class);
			intent1.putExtra("location_list", locationArray);
			startActivityForResult(intent1, CHOOSE_LOCATION_TYPE);
		}

	}

	/**
	 * Handles the update reply. On failure, removeDialog drops the cached progress dialog so the
	 * next save builds a fresh one, and the server's error text is shown. On success it shows a
	 * toast and closes the screen.
	 */
	public void updateResult(Intent intent) {
		int code = intent.getIntExtra("code", -1);
		String errormsg = intent.getStringExtra("error_msg");
		if (code != 0) {
			removeDialog(UPLOADING_DIALOG);
			Toast.makeText(mContext, errormsg, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(mContext, R.string.update_group_success, Toast.LENGTH_SHORT).show();
			mContext.finish();

		}
	}

}
