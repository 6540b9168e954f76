/*
 * An Android screen that shows a grid of chat backgrounds read from the local background table and
 * lets the user pick one, either as the app-wide default kept in preferences or for one
 * conversation row written to the database. Rows whose thumbnail or full image is missing are
 * requested by broadcasting "weiyouUserLogInAndOut" intents (ActionType 103). The whole list is
 * asked for with ActionType 101, at most once an hour. Public callbacks such as downloadBackground
 * and refreshBackgroundList update the shared mMemberMap and redraw the adapter. A custom photo
 * from the camera or gallery goes through a crop step and is stored with background id 100 and its
 * file path.
 */
package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.DateUtil;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.cropimage.PickImageResultTaskForCrop;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Grid state lives in mMemberMap, keyed by background id as a string. Both the adapter and the
 * click handler look entries up by grid position, so position and id are treated as the same
 * number.
 */
public class SelectBackground extends AbstractView {
	/**
	 * Holds this activity so the anonymous listeners and callbacks can reach it as a context.
	 */
	private SelectBackground mContext;
	private ActionReceiver mReceiver = null;
	/**
	 * Each entry holds backgroundId, backgroundSha, BackgroundThumbUrl, Backgroundfull_url,
	 * Backgroundthumbnail (local thumbnail path), BackgroundBody (local full image),
	 * BackgroundFlag, CustomBackground (1 when checked, else 0), and the last cell View drawn for
	 * it.
	 */
	private HashMap<String, HashMap<String, Object>> mMemberMap = new HashMap<String, HashMap<String, Object>>();
	private GridView mBackgroundListGridView;
	private ImageAdapter mBackgroundAdapter;
	private ImageView mBackButton;
	/**
	 * Side of each square cell, one third of the display width; for example, 720 px gives 240 px.
	 */
	private int mBackgroundImageWidth;
	private int mDisplayWidth;
	// 聊天背景
	private Button mSelectCustomBackgroundButton;
	private RelativeLayout mProgressRelativeLayout;// loading

	/**
	 * Comes from the "CustomBackground" intent extra. When true, a choice is saved as the app
	 * default in preferences; when false, it is written to the conversation named by
	 * mMucOrSingleID.
	 */
	private boolean mIsDefaultBackground = false;
	/**
	 * Preference "CustomBackgroundId", 0 when unset; it becomes 100 once a custom photo is chosen
	 * as the default.
	 */
	private int mDefaultBackgroundID = 0;
	/**
	 * The conversation's current background from the intent, falling back to the default id.
	 */
	private int mSelectedBackgroundID = -1;

	private static final int LOADING = 10;

	private Toast mToast;

	private static final String TAG = "SelectBackground";

	private static final int THROUGH_CAMERA = 0;
	private static final int THROUGH_PHOTO = 1;
	private AlertDialog mSetAvatarDialog;
	/**
	 * Request code for the camera result; it is a different namespace from the dialog item index
	 * THROUGH_CAMERA, although both are 0.
	 */
	private static final int CAMERA_WITH_DATA = 0;
	private File mCurrentPhotoFile;
	/**
	 * Request code under which the crop activity returns its bitmap.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 13;

	/**
	 * Grid position that currently shows the check mark, or -1 for none. The click handler sets
	 * it, and getView also sets it whenever it draws a checked cell.
	 */
	private int mLastPosition = -1;

	private ProgressBar mDownloadProgressBar;

	private static final int SETTING_BACKGROUND_DIALOG = 0;

	/**
	 * "PerfStatus" keeps the default background id and path; "PerfRunningInfo" keeps the last list
	 * refresh time.
	 */
	private SharedPreferences mPrefs;
	private SharedPreferences mRunnings;

	/**
	 * The null check matters because acquireMembersData first runs inside showSelectBackgroundView
	 * before mProgressRelativeLayout is looked up, so that early call does nothing. INVISIBLE
	 * keeps the spinner's layout space.
	 */
	public void setProgressBarShow(Boolean isShow) {
		if (mProgressRelativeLayout != null) {
			if (isShow) {
				mProgressRelativeLayout.setVisibility(View.VISIBLE);
			} else {
				mProgressRelativeLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Intent extra "type"; the value 6 sends background writes to the topic multi-chat table
	 * instead of the thread and multi-chat tables.
	 */
	private int mType = 0;

	/**
	 * Intent extra "_id", matched against "phoneno" in the threads table and "_id" in the
	 * multi-chat and topic tables.
	 */
	private String mMucOrSingleID;

	/**
	 * Marks positions where the user started a full-image download, so getView keeps showing the
	 * downloading state after redraws.
	 */
	private boolean[] isItemClicked;

	@SuppressLint("ShowToast")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initMemoryCache();
		// Indexed by grid position in the click handler and in getView; the click handler grows it
		// when a position past the end is tapped.
		isItemClicked = new boolean[10];
		for (int i = 0; i < 10; i++) {
			isItemClicked[i] = false;
		}

		mContext = this;
		mPrefs = mContext.getSharedPreferences("PerfStatus",
				MODE_PRIVATE);
		mRunnings = mContext.getSharedPreferences(
				"PerfRunningInfo", MODE_PRIVATE);
		// A single toast is reused; showToast only swaps its text, so quick repeated messages
		// replace each other instead of queueing.
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);

		mIsDefaultBackground = mContext.getIntent().getBooleanExtra(
				"CustomBackground", false);
		mMucOrSingleID = mContext.getIntent().getStringExtra(
				"_id");
		mDefaultBackgroundID = mPrefs.getInt(
				"CustomBackgroundId", 0);
		mSelectedBackgroundID = getIntent().getIntExtra(
				"backgroundId", mDefaultBackgroundID);
		mType = getIntent().getIntExtra("type",
				0);

		mDisplayWidth = getWindowManager().getDefaultDisplay().getWidth();
		mBackgroundImageWidth = (int) (mDisplayWidth / 3);
		MyLog.d(TAG, "mSelectedBackgroundID " + mSelectedBackgroundID
				+ " mDefaultBackgroundID " + mDefaultBackgroundID);
		// Without an SD card the screen closes before receivers are registered, so onDestroy's
		// unregister finds a null receiver and skips.
		if (!BitmapUtil.isSDCARDMounted()) {
			showToast(R.string.sdcard_not_prepared);
			finish();
			return;

		} else {
			registerReceivers();
			showSelectBackgroundView();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the cell size for the new width, then reloads the map and redraws the grid.
		mDisplayWidth = getWindowManager().getDefaultDisplay().getWidth();
		mBackgroundImageWidth = (int) (mDisplayWidth / 3);
		refreshBackgroundList();
	}

	/**
	 * SETTING_BACKGROUND_DIALOG builds the camera/gallery chooser. LOADING builds an indeterminate
	 * progress dialog. Any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		AlertDialog.Builder builder;
		switch (id) {
		case SETTING_BACKGROUND_DIALOG:
			new AlertDialog.Builder(this);
			builder = new AlertDialog.Builder(this);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				// which is the index in the item array below, so 0 is the camera and 1 is the
				// gallery.
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {

					case THROUGH_CAMERA:
						BitmapUtil.pickImageFromCamera(mContext);
						break;

					case THROUGH_PHOTO:
						BitmapUtil.pickImageFromGallery(mContext);
						break;
					}
				}
			};

			// The order of the two strings must match THROUGH_CAMERA and THROUGH_PHOTO, or a tap
			// launches the wrong picker.
			builder.setTitle(R.string.custom_background_title)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setItems(
							new String[] {
									(String) mContext
											.getText(R.string.through_camera),
									(String) mContext
											.getText(R.string.through_photo) },
							listener).setNegativeButton(
							R.string.bt_cancel, null);
			mSetAvatarDialog = builder.create();
			dialog = mSetAvatarDialog;
			break;

		case LOADING:
			dialog = new ProgressDialog(mContext) {
				// Returning false stops the search key from acting while the dialog is up.
				public boolean onSearchRequested() {
					return false;
				}
			};
			((ProgressDialog) dialog)
					.setMessage(getString(R.string.running_face_detection));
			((ProgressDialog) dialog).setIndeterminate(true);

		}

		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		MyLog.d(TAG, "onDestroy()!");
		unregisterReceivers();
		super.onDestroy();
	}

	/**
	 * The map is filled before the adapter is attached so the first getCount sees the rows. A
	 * server refresh may then be requested depending on the last update time.
	 */
	public void showSelectBackgroundView() {
		setContentView(R.layout.select_background);
		mBackButton = (ImageView) this.findViewById(R.id.bt_left);
		mSelectCustomBackgroundButton = (Button) findViewById(R.id.bt_right);
		mBackgroundListGridView = (GridView) this.findViewById(R.id.background_list);

		acquireMembersData();

		mBackgroundAdapter = new ImageAdapter(mContext);
		mBackgroundListGridView.setAdapter(mBackgroundAdapter);

		mBackgroundListGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						MyLog.d(TAG, "position " + position + " id " + id
								+ " customFlag " + mIsDefaultBackground
								+ " lastPosition " + mLastPosition);
						// Tapping the already-checked cell does nothing.
						if (position != mLastPosition) {
							// A cell can be chosen only when both the download button and the
							// progress bar are hidden. getView does this for position 0 and for
							// rows whose BackgroundBody is non-blank.
							if (view.findViewById(R.id.button).getVisibility() != View.VISIBLE
									&& view.findViewById(R.id.dl_progressbar)
											.getVisibility() != View.VISIBLE) {
								// In default mode the position is saved and the screen stays open
								// with the check moved. In conversation mode the row is updated
								// and the screen finishes with result 17, while the check
								// bookkeeping below still runs.
								if (mIsDefaultBackground) {
									mPrefs.edit()
											.putInt(
													"CustomBackgroundId",
													position).commit();
								} else {
									ContentValues cv = new ContentValues();
									cv.put("background_id", position);
									// For types other than 6, both tables are updated with the
									// same id, so whichever one has a matching row takes the
									// change.
									if (mType != 6) {
										WeiyouService.mTabCollection.weiThreadsTable
												.update(cv,
														"phoneno=?",
														new String[] { mMucOrSingleID });
										WeiyouService.mTabCollection.weiMultiChatsTable
												.update(cv,
														"_id=?",
														new String[] { mMucOrSingleID });
									}else{
										WeiyouService.mTabCollection.poiTopicMultiChatsTable
										.update(cv,
												"_id=?",
												new String[] { mMucOrSingleID });
									}
									setResult(17);
									mContext.finish();
								}

								// Clears the previous check in the map before setting the new one,
								// so only one entry has CustomBackground 1 when drawn.
								if (mLastPosition != -1) {
									mMemberMap.get(
											Integer.toString(mLastPosition))
											.put("CustomBackground", 0);
								}
								mLastPosition = position;
								mMemberMap.get(Integer.toString(mLastPosition))
										.put("CustomBackground", 1);
								mBackgroundAdapter.notifyDataSetChanged();
							} else {
								// For example, tapping position 12 with a 10-slot array copies it
								// to 13 slots, and the new slots are false.
								if (position >= isItemClicked.length) {
									isItemClicked = Arrays.copyOf(isItemClicked, position + 1);
								}
								isItemClicked[position] = true;
								view.findViewById(R.id.dl_progressbar).setVisibility(View.VISIBLE);
								TextView mTextView = (TextView) view.findViewById(R.id.tv_progress_hint);
								mTextView.setText(R.string.downloading_now);
								mTextView.setVisibility(View.VISIBLE);
								// The same broadcast that acquireMembersData sends for missing
								// thumbnails, here with IsThumbnail false and the full-size URL.
								Intent intent = new Intent("weiyouUserLogInAndOut");
								intent.putExtra("ActionType",
										103);
								intent.putExtra("backgroundId",
										position);
								intent.putExtra("IsThumbnail", false);
								intent.putExtra("URL",
										(String) (mMemberMap.get(Integer
												.toString(position)).get(
												"Backgroundfull_url")));
								mContext.sendBroadcast(intent);
							}
						}
					}
				});

		mBackButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		mSelectCustomBackgroundButton
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						showDialog(SETTING_BACKGROUND_DIALOG);
					}
				});

		mProgressRelativeLayout = (RelativeLayout) this
				.findViewById(R.id.spinner_layout);

		// The count of rows with flag 1 is only logged; the cursor is closed right away.
		Cursor curGet = WeiyouService.mTabCollection.backgroundTable.query(
				new String[] { "_id" },
				"flag=?",
				new String[] { "1" }, null);
		curGet.moveToFirst();
		MyLog.d(TAG, "curGet.getCount() " + curGet.getCount());
		curGet.close();
		updateBackgroundPictures();
	}

	/**
	 * Shows the spinner, which downloadBackground hides again, and broadcasts ActionType 101 to
	 * ask for the background list.
	 */
	private void getBackgroundList() {
		mProgressRelativeLayout.setVisibility(View.VISIBLE);
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType",
				101);
		mContext.sendBroadcast(intent);
	}

	private void updateBackgroundPictures() {
		// Defaults to 0 when recordUpdateTime has never stored it, so the first visit always asks
		// the server.
		long lastUpdateTime = mRunnings.getLong(
				"LastUpdateBackgroundTime", 0);
		long currentTime = DateUtil.getCurrentMilliSeconds();
		MyLog.d(TAG, "current Time : " + currentTime + "   lastUpdateTime : "
				+ lastUpdateTime);
		// refresh the list from the server at most once an hour
		if (currentTime - lastUpdateTime > 3600000L) {
			MyLog.d(TAG, "now get backgroud from server");
			getBackgroundList();
		}
	}

	/**
	 * Constructs an intent for image cropping.
	 */
	public Intent getPhotoPickIntent() {
		// The longer screen side maps to 180 and the shorter side scales down. For 480x800
		// portrait, aspectx is 0.6, giving width 108 and height 180. aspectX/outputX receive the
		// height value and aspectY/outputY the width, so 180 and 108. A square screen gives 180
		// for both.
		int displaywidth = getWindowManager().getDefaultDisplay().getWidth();
		int displayheight = getWindowManager().getDefaultDisplay().getHeight();
		double aspectx = 1;
		double aspecty = 1;
		if (displayheight > displaywidth) {
			aspectx = (double) displaywidth / (double) displayheight;
			aspecty = 1;
			displaywidth = (int) (aspectx * 180);
			displayheight = (int) (aspecty * 180);
		} else {
			aspecty = (double) displayheight / (double) displaywidth;
			aspectx = 1;
			displaywidth = (int) (aspectx * 180);
			displayheight = (int) (aspecty * 180);
		}
		Intent intent = new Intent("android.intent.action.PICK",
				android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", displayheight);
		intent.putExtra("aspectY", displaywidth);
		intent.putExtra("outputX", displayheight);
		intent.putExtra("outputY", displaywidth);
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
			case CAMERA_WITH_DATA:
				MyLog.d(TAG, "camera");
				doCropPhoto(mCurrentPhotoFile);
				break;

			case 1: {
				Uri selectedImage = data.getData();
				String filePath = FileUtil.getPathFromUri(selectedImage, mContext);
				doCropPhoto(new File(filePath));
			}
				break;

			case PHOTO_PICKED_WITH_DATA: {

				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				// Saves the returned bitmap to a date-named file; that path is what preferences or
				// the table record.
				String filePath = FileUtil.saveImageToSDCardWithPath(bitmap, mContext, UIUtil.createDateNameImageFile().getAbsolutePath());
				if (mIsDefaultBackground) {
					mPrefs.edit()
							.putInt("CustomBackgroundId",
									100)
							.commit();
					mPrefs.edit()
							.putString("BackgroundBody",
									filePath).commit();
					mDefaultBackgroundID = 100;
					// No grid row has id 100 unless the table holds one, so after the reload no
					// cell is checked. Resetting to -1 also lets the next tap on any cell,
					// including position 0, count as a change.
					mLastPosition = -1;
					refreshBackgroundList();

				} else {
					ContentValues cv = new ContentValues();
					cv.put("background_id",
							100);
					cv.put("background_path",
							filePath);
					MyLog.d(TAG, "MucID " + mMucOrSingleID);
					if (mType != 6) {
						WeiyouService.mTabCollection.weiThreadsTable
								.update(cv, "phoneno=?",
										new String[] { mMucOrSingleID });
						WeiyouService.mTabCollection.weiMultiChatsTable.update(
								cv, "_id=?",
								new String[] { mMucOrSingleID });
					}else{
						WeiyouService.mTabCollection.poiTopicMultiChatsTable.update(
								cv, "_id=?", new String[] { mMucOrSingleID }
								);
					}
					setResult(17);
					finish();
				}
			}
				break;
			case 1002: {
				try {
					// Codes 1002 and 1003 are handled identically. A failure to start the task is
					// logged and the result is dropped.
					new PickImageResultTaskForCrop(requestCode, data, mContext,
							CropImageCustomizedView.class, UIUtil
									.getPhotoFileName(), getWindowManager()
									.getDefaultDisplay().getWidth(),
							getWindowManager().getDefaultDisplay().getHeight())
							.execute();
				} catch (Exception e) {
					MyLog.e(TAG, e.getMessage(), e);
					break;
				}
			}
				break;
			case 1003: {
				try {
					new PickImageResultTaskForCrop(requestCode, data, mContext,
							CropImageCustomizedView.class, UIUtil
									.getPhotoFileName(), getWindowManager()
									.getDefaultDisplay().getWidth(),
							getWindowManager().getDefaultDisplay().getHeight())
							.execute();
				} catch (Exception e) {
					MyLog.e(TAG, e.getMessage(), e);
					break;
				}
			}
				break;
			case 1001: {
				// Handled the same way as PHOTO_PICKED_WITH_DATA, except that the path comes
				// straight from the crop screen instead of a saved bitmap.
				String filePath = data.getStringExtra("image_crop_path");
				if (mIsDefaultBackground) {
					mPrefs.edit()
							.putInt("CustomBackgroundId",
									100)
							.commit();
					mPrefs.edit()
							.putString("BackgroundBody",
									filePath).commit();
					mDefaultBackgroundID = 100;
					mLastPosition = -1;
					refreshBackgroundList();

				} else {
					ContentValues cv = new ContentValues();
					cv.put("background_id",
							100);
					cv.put("background_path",
							filePath);
					MyLog.d(TAG, "MucID " + mMucOrSingleID);
					// As in the PHOTO_PICKED_WITH_DATA branch, type 6 updates the topic table.
					if (mType != 6) {
						WeiyouService.mTabCollection.weiThreadsTable.update(cv,
								"phoneno=?",
								new String[] { mMucOrSingleID });
						WeiyouService.mTabCollection.weiMultiChatsTable.update(cv,
								"_id=?",
								new String[] { mMucOrSingleID });
					} else {
						WeiyouService.mTabCollection.poiTopicMultiChatsTable.update(
								cv, "_id=?", new String[] { mMucOrSingleID });
					}
					setResult(17);
					finish();
				}
			}
				break;
			}
		}
	}

	/**
	 * 从拍照和从图库选择背影时对应截取图片到本地
	 */
	protected void doCropPhoto(File f) {
		// Any exception while building or starting the crop intent shows error_crop instead of
		// ending the screen.
		try {
			Intent intent = getCropImageIntent(Uri.fromFile(f));
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (Exception e) {
			showToast(R.string.error_crop);
		}
	}

	/**
	 * Uses the same 180-based sizing as getPhotoPickIntent, but sends the image to the system crop
	 * action. With return-data true, the bitmap comes back in the "data" extra that the
	 * PHOTO_PICKED_WITH_DATA case reads.
	 */
	public Intent getCropImageIntent(Uri photoUri) {
		int displaywidth = getWindowManager().getDefaultDisplay().getWidth();
		int displayheight = getWindowManager().getDefaultDisplay().getHeight();
		double aspectx = 1;
		double aspecty = 1;

		if (displayheight > displaywidth) {
			aspectx = (double) displaywidth / (double) displayheight;
			aspecty = 1;
			displaywidth = (int) (aspectx * 180);
			displayheight = (int) (aspecty * 180);
		} else {
			aspecty = (double) displayheight / (double) displaywidth;
			aspectx = 1;
			displaywidth = (int) (aspectx * 180);
			displayheight = (int) (aspecty * 180);
		}
		MyLog.d(TAG, "width " + displaywidth + " height " + displayheight + " aspectx " + aspectx
				+ " aspecty " + aspecty);

		// Open image crop page
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", displayheight);
		intent.putExtra("aspectY", displaywidth);
		intent.putExtra("outputX", displayheight);
		intent.putExtra("outputY", displaywidth);
		intent.putExtra("return-data", true);
		return intent;
	}

	public void showToast(int res) {
		mToast.setText(res);
		mToast.show();
	}

	private void unregisterReceivers() {
		// Clearing the field makes repeated calls harmless and matches the null check in
		// registerReceivers.
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	private void registerReceivers() {
		// The receiver is created once from the factory and reused. The filter covers the
		// network-failure, list-status, download-status and download-refresh actions.
		if (mReceiver == null) {
			mReceiver = ReceiverFactory
					.create(116);
		}

		IntentFilter filter = new IntentFilter(
				"weiyouActionNetworkFail");
		filter.addAction("weiyouActionBackgroundListGetStatus");
		filter.addAction("weiyouActionDownloadBackgroundStatus");
		filter.addAction("weiyouActionBackgroundDownloadRefresh");

		mContext.registerReceiver(mReceiver, filter);
	}

	private void acquireMembersData() {
		MyLog.d(TAG, "in acquireMembersData");
		// Columns are read by index: 0 id, 1 sha, 2 thumbnail URL, 3 full URL, 4 local thumbnail
		// path, 5 local body path, 6 flag. Each row replaces any map entry with the same id;
		// entries for ids missing from the cursor are kept.
		Cursor cur = WeiyouService.mTabCollection.getBackgroundList();

		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			int id = cur.getInt(0);
			String sha = cur.getString(1);

			String thumburl = cur.getString(2);

			String fullurl = cur.getString(3);
			String thumbnail = cur.getString(4);

			String body = cur.getString(5);

			int flag = cur.getInt(6);

			MyLog.d(TAG, "id " + id + " intent url " + thumburl + "  thunbnail " + thumbnail);
			// A row with a thumbnail URL but no local thumbnail triggers a download request. That
			// request has no IsThumbnail extra, which downloadBackground reads as true.
			if (StringUtil.isNotBlank(thumburl) && StringUtil.isBlank(thumbnail)) {
				setProgressBarShow(true);
				Intent intent = new Intent(
						"weiyouUserLogInAndOut");
				intent.putExtra("ActionType",
						103);
				intent.putExtra("backgroundId", id);
				intent.putExtra("URL", thumburl);
				mContext.sendBroadcast(intent);
			}

			HashMap<String, Object> item = new HashMap<String, Object>();

			item.put("backgroundId", id);

			item.put("backgroundSha", StringUtil.parseNull(sha));
			item.put("BackgroundThumbUrl", StringUtil
					.parseNull(thumburl));
			item.put("Backgroundfull_url", StringUtil
					.parseNull(fullurl));
			item.put("Backgroundthumbnail", StringUtil
					.parseNull(thumbnail));

			item.put("BackgroundBody", StringUtil
					.parseNull(body));
			item.put("BackgroundFlag", flag);

			// Default mode checks the row matching the saved default; conversation mode checks the
			// row matching the conversation's id.
			if (mIsDefaultBackground) {
				item.put("CustomBackground", mDefaultBackgroundID == id ? 1
						: 0);
			} else {
				item.put("CustomBackground", mSelectedBackgroundID == id ? 1
						: 0);
			}
			mMemberMap.put(Integer.toString(id), item);
			cur.moveToNext();
		}
		cur.close();
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	public void downloadBackground(Intent intent) {
		// A missing id extra becomes -1. The cached bitmap for this id is dropped so getView
		// decodes the new file. The URL extra is stored as the thumbnail path (IsThumbnail missing
		// or true) or as the full body.
		int backid = intent.getIntExtra("backgroundId", -1);
		boolean isThumbNail = intent.getBooleanExtra("IsThumbnail", true);
		String urlback = intent.getStringExtra("URL");
		HashMap<String, Object> item = mMemberMap.get(Integer.toString(backid));
		mMemoryCache.remove(String.valueOf(backid));
		if (isThumbNail) {
			item.put("Backgroundthumbnail", urlback);
		} else {
			item.put("BackgroundBody", urlback);
		}
		mBackgroundAdapter.notifyDataSetChanged();
		setProgressBarShow(false);
	}

	public void refreshBackgroundList() {
		acquireMembersData();
		mBackgroundAdapter.notifyDataSetChanged();
	}

	public void updateDownloadingBackgroundStatus(Intent intent) {
		if (mDownloadProgressBar != null) {
			// With a bar set, progress 250 of size 1000 shows 25. The progress < size test keeps
			// the value under 100 and also skips the division when size is 0.
			long progress = intent.getLongExtra("SmsProgress", 0);
			boolean isFinish = intent.getBooleanExtra("IsFinish", false);
			Long size = intent.getLongExtra("ContentSize", 0);
			if (progress < size && !isFinish)
				mDownloadProgressBar.setProgress((int) (progress * 100 / size));
			if (isFinish)
				mDownloadProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Stores the timestamp that updateBackgroundPictures compares against for its hourly refresh.
	 */
	public void recordUpdateTime() {
		long currentTime = DateUtil.getCurrentMilliSeconds();
		mRunnings
				.edit()
				.putLong("LastUpdateBackgroundTime", currentTime)
				.commit();
	}

	/**
	 * Row count is the map size, and both item and id are just the position; the real data is
	 * fetched from mMemberMap by position.
	 */
	class ImageAdapter extends BaseAdapter {

		private Context mContext;

		public ImageAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			MyLog.d(TAG, "getCount(): mMemberMap.size() " + mMemberMap.size());
			return mMemberMap.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled cells keep old visibility, so every child is reset first and then set again
		 * from the row's data. The cell View is stored in the row entry.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(mContext).inflate(
						R.layout.item_background, null);
			}
			ImageView iv = (ImageView) v.findViewById(R.id.image_item);
			RelativeLayout checkCustom = (RelativeLayout) v
					.findViewById(R.id.check_bg);
			RelativeLayout button = (RelativeLayout) v
					.findViewById(R.id.button);
			ProgressBar mProgressBar = (ProgressBar) v
					.findViewById(R.id.dl_progressbar);
			final TextView mDownloadTextView = (TextView)v.findViewById(R.id.tv_progress_hint);
			button.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mDownloadTextView.setText(R.string.downloading);
			mDownloadTextView.setVisibility(View.INVISIBLE);
			HashMap<String, Object> item = mMemberMap
					.get(Integer.toString(position));
			int customBackground = (Integer) item
					.get("CustomBackground");
			v.setContentDescription(Integer.toString(position));
			item.put("View", v);
			// The check also shows when a conversation's id is 99 and this position is the saved
			// default, so such a conversation displays the default's cell as checked.
			if (customBackground == 1
					|| (!mIsDefaultBackground
							&& mSelectedBackgroundID == 99 && mDefaultBackgroundID == position)) {
				checkCustom.setVisibility(View.VISIBLE);
				mLastPosition = position;
			} else {
				checkCustom.setVisibility(View.INVISIBLE);
			}
			Bitmap bmpSoftRef =  mMemoryCache.get(String.valueOf(position));

			// Position 0 always shows a built-in drawable and never gets a download button, which
			// keeps it selectable at all times.
			if (position != 0) {
				if (StringUtil.isBlank((String)mMemberMap
						.get(Integer.toString(position)).get(
								"BackgroundBody"))) {
					// The length test is needed because the array only grows when a high position
					// is tapped.
					if (position < isItemClicked.length && isItemClicked[position]) {
						button.setVisibility(View.VISIBLE);
						mProgressBar.setVisibility(View.VISIBLE);
						mDownloadTextView.setText(R.string.downloading_now);
						mDownloadTextView.setVisibility(View.VISIBLE);
					}else {
						button.setVisibility(View.VISIBLE);
						mProgressBar.setVisibility(View.GONE);
						mDownloadTextView.setText(R.string.downloading);
						mDownloadTextView.setVisibility(View.VISIBLE);
					}
				} else {
					button.setVisibility(View.INVISIBLE);
					mProgressBar.setVisibility(View.GONE);
					mDownloadTextView.setVisibility(View.INVISIBLE);
				}
				
				// On a cache miss, the local thumbnail is decoded at cell size when the SD card is
				// present, with a placeholder drawable as fallback. It is then forced to exactly
				// the cell size and cached by position.
				if (bmpSoftRef == null || bmpSoftRef.isRecycled()) {
					Bitmap bt = null;
					if (!UIUtil.isSdcardAbsent()) {
						bt = BitmapUtil
								.scaleImage(
										(String) mMemberMap
												.get(Integer.toString(position))
												.get(
														"Backgroundthumbnail"),
										mBackgroundImageWidth,
										mBackgroundImageWidth);
					}
					if (bt == null) {
						bt = BitmapUtil
								.loadBitmapFromResource(
										getResources(),
										R.drawable.default_downloading_background);
					}
					bt = BitmapUtil.scaleImageToFixSize(bt,
							mBackgroundImageWidth, mBackgroundImageWidth);
					bmpSoftRef = bt;
					mMemoryCache.put(String.valueOf(position), bmpSoftRef);
				}

			} else {
				if (bmpSoftRef == null || bmpSoftRef.isRecycled()) {
					Bitmap bt = BitmapUtil.loadBitmapFromResource(getResources(),
							R.drawable.default_background_online);
					bt = BitmapUtil.scaleImageToFixSize(bt,
							mBackgroundImageWidth, mBackgroundImageWidth);
					bmpSoftRef = bt;
					mMemoryCache.put(String.valueOf(position), bmpSoftRef);
				}
			}
			iv.setImageBitmap(bmpSoftRef);

			return v;
		}
	}
}
