/*
 * Loads a picture, lets the user apply one of six color filters or rotate it, then saves it as a
 * JPEG and broadcasts the saved path before closing. Each action calls showDialog with an id;
 * onCreateDialog builds or labels the shared progress dialog, and onPrepareDialog starts a worker
 * thread for that id. The worker writes mCurrentBitmap and mTempBitmap, then posts a message to
 * mHandler, which runs on the UI thread, dismisses the dialog, swaps the selection masks and shows
 * the result. The load dialog must be shown first, because only its case creates mProgressDialog.
 */
package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.PictureOperations;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.cropimage.PickImageResultTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class OperatePictureActivity extends AbstractView {

	private static final String TAG = "OperatePictureActivity";
	/**
	 * Message codes for mHandler; these are a separate space from the dialog ids, so message 0
	 * here and dialog id 0 below are unrelated.
	 */
	private static final int SHOW_CURRENT_PICTURE_MESSENGE_ID = 0;
	private static final int SHOW_ORIGIN_PICTURE_MESSENGE_ID = 1;
	private static final int EXIT_MESSENGE_ID = 2;

	/**
	 * Dialog ids for showDialog; the filter clicks also pass R.id.choice0 to R.id.choice5 as
	 * dialog ids, so these small values and those resource ids share one key space.
	 */
	private static final int LOAD_ORIGIN_PICUTRE_PROGRESSDIALOG_ID = 0;
	private static final int ROTATE_PICTURE_PROGRESSDIALOG_ID = 1;
	private static final int SAVE_PICTURE_PROGRESSDIALOG_ID = 2;
	private static final int PICK_IMAGE_RESULT_TASK_DIALOG = 20;

	private OperatePictureActivity mContext;
	private Intent mIntent;
	private ImageView mOperatingPictureImageView;
	/**
	 * mCurrentBitmap is the base that every filter reads and that rotation updates; mTempBitmap is
	 * what the image view shows and what OK saves. Both are written on worker threads and read on
	 * the UI thread after the handler message arrives.
	 */
	private Bitmap mCurrentBitmap, mTempBitmap;

	private LinearLayout mOperationsBarLinearLayout;
	private RelativeLayout mOperationRelativeLayout0, mOperationRelativeLayout1, mOperationRelativeLayout2,
			mOperationRelativeLayout3, mOperationRelativeLayout4, mOperationRelativeLayout5;
	private Animation mInAnimation;
	private Animation mOutAnimation;

	/**
	 * Multiplied by 90 in the rotate worker, so LEFT gives -90 degrees and RIGHT gives +90.
	 */
	private static final int ROTATE_LEFT = -1;
	private static final int ROTATE_RIGHT = 1;
	private int mRotateDirection = ROTATE_RIGHT;
	private ImageView mBackImageView, mRotateLeftImageView, mRotateRightImageView;
	private ImageView mOKImageView;
	private HorizontalScrollView mHorizontalScrollView;
	/**
	 * Indices 0 to 5 match choice0 to choice5 and their mask views; the current index is the
	 * requested filter, and the last index is the one whose mask is showing, updated only when the
	 * handler finishes.
	 */
	private int mCurrentMyImageViewIndex = 0;
	private int mLastMyImageViewIndex = 0;
	private ImageView mOriginImageView, mVioletImageView, mFeilinImageView, mLomoImageView, mAutumnImageView,
			mOldImageView;

	private ProgressDialog mProgressDialog;

	private Handler mHandler;
	private Toast mToast;
	String pathString;

	private String mFinalSavedPicturePath;

	private String fromActivity;
	
	private int photoType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.operation_picture);
		init();
		pathString = mIntent.getStringExtra("picture_path");
		// Showing this dialog makes onCreateDialog create mProgressDialog and onPrepareDialog
		// start the load thread; later dialog cases other than 20 reuse that instance.
		showDialog(LOAD_ORIGIN_PICUTRE_PROGRESSDIALOG_ID);
	}

	@SuppressLint("ShowToast")
	private void init() {
		mContext = this;
		// A single Toast is reused by showToast, so each call replaces its text instead of
		// queueing new toasts.
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);

		mIntent = getIntent();
		fromActivity = getIntent().getStringExtra("from_activity");
		// Falls back to 1 when the intent has no photo_type extra.
		photoType = getIntent().getIntExtra("photo_type", 1);
		mOperatingPictureImageView = (ImageView) findViewById(R.id.operatingPictureImageView);
		mOperatingPictureImageView.setOnClickListener(new MyOnClickListener());
		mOperationsBarLinearLayout = (LinearLayout) mContext.findViewById(R.id.operationsLinearLayout);
		mOriginImageView = (ImageView) mContext.findViewById(R.id.choice0_picture_mask);
		mVioletImageView = (ImageView) mContext.findViewById(R.id.choice1_picture_mask);
		mFeilinImageView = (ImageView) mContext.findViewById(R.id.choice2_picture_mask);
		mLomoImageView = (ImageView) mContext.findViewById(R.id.choice3_picture_mask);
		mAutumnImageView = (ImageView) mContext.findViewById(R.id.choice4_picture_mask);
		mOldImageView = (ImageView) mContext.findViewById(R.id.choice5_picture_mask);

		mOperationRelativeLayout0 = (RelativeLayout) mContext.findViewById(R.id.choice0);
		mOperationRelativeLayout1 = (RelativeLayout) mContext.findViewById(R.id.choice1);
		mOperationRelativeLayout2 = (RelativeLayout) mContext.findViewById(R.id.choice2);
		mOperationRelativeLayout3 = (RelativeLayout) mContext.findViewById(R.id.choice3);
		mOperationRelativeLayout4 = (RelativeLayout) mContext.findViewById(R.id.choice4);
		mOperationRelativeLayout5 = (RelativeLayout) mContext.findViewById(R.id.choice5);
		mOperationRelativeLayout0.setOnClickListener(new MyOnClickListener());
		mOperationRelativeLayout1.setOnClickListener(new MyOnClickListener());
		mOperationRelativeLayout2.setOnClickListener(new MyOnClickListener());
		mOperationRelativeLayout3.setOnClickListener(new MyOnClickListener());
		mOperationRelativeLayout4.setOnClickListener(new MyOnClickListener());
		mOperationRelativeLayout5.setOnClickListener(new MyOnClickListener());

		mBackImageView = (ImageView) mContext.findViewById(R.id.backImageview);
		mRotateLeftImageView = (ImageView) mContext.findViewById(R.id.rotateLeftImageview);
		mRotateRightImageView = (ImageView) mContext.findViewById(R.id.rotateRightImageview);
		mOKImageView = (ImageView) mContext.findViewById(R.id.OKImageview);
		mBackImageView.setOnClickListener(new MyOnClickListener());
		mRotateLeftImageView.setOnClickListener(new MyOnClickListener());
		mRotateRightImageView.setOnClickListener(new MyOnClickListener());
		mOKImageView.setOnClickListener(new MyOnClickListener());
		mHorizontalScrollView = (HorizontalScrollView) mContext.findViewById(R.id.operation_scrollview);
		mHorizontalScrollView.setHorizontalScrollBarEnabled(false);
		mHorizontalScrollView.setVerticalScrollBarEnabled(false);

		mInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.flyin);
		mOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.flyout);

		// Only the fly-out animation needs the listener, because the bar is hidden after fly-out
		// ends, while fly-in makes it visible at once.
		mOutAnimation.setAnimationListener(new MyAnimationListener());

		// Created on the UI thread inside onCreate, so messages sent by the worker threads are
		// handled where views may be touched.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {

				case SHOW_CURRENT_PICTURE_MESSENGE_ID:
					mProgressDialog.dismiss();

					// Hide the previously selected mask before showing the new one, so exactly one
					// mask is visible when both indices are in 0 to 5.
					switch (mLastMyImageViewIndex) {

					case 0:
						mOriginImageView.setVisibility(View.INVISIBLE);
						break;

					case 1:
						mVioletImageView.setVisibility(View.INVISIBLE);
						break;

					case 2:
						mFeilinImageView.setVisibility(View.INVISIBLE);
						break;

					case 3:
						mLomoImageView.setVisibility(View.INVISIBLE);
						break;

					case 4:
						mAutumnImageView.setVisibility(View.INVISIBLE);
						break;

					case 5:
						mOldImageView.setVisibility(View.INVISIBLE);
						break;

					default:
						break;
					}

					switch (mCurrentMyImageViewIndex) {

					case 0:
						mOriginImageView.setVisibility(View.VISIBLE);
						break;

					case 1:
						mVioletImageView.setVisibility(View.VISIBLE);
						break;

					case 2:
						mFeilinImageView.setVisibility(View.VISIBLE);
						break;

					case 3:
						mLomoImageView.setVisibility(View.VISIBLE);
						break;

					case 4:
						mAutumnImageView.setVisibility(View.VISIBLE);
						break;

					case 5:
						mOldImageView.setVisibility(View.VISIBLE);
						break;

					default:
						break;
					}

					// Recording the index here, not on click, means a second click on the same
					// choice is ignored only after this update.
					mLastMyImageViewIndex = mCurrentMyImageViewIndex;
					mOperatingPictureImageView.setImageBitmap(mTempBitmap);
					break;

				// Reached only from the choice0 worker, where the current index is 0, so the
				// original mask is shown directly.
				case SHOW_ORIGIN_PICTURE_MESSENGE_ID:
					mProgressDialog.dismiss();
					switch (mLastMyImageViewIndex) {

					case 0:
						mOriginImageView.setVisibility(View.INVISIBLE);
						break;

					case 1:
						mVioletImageView.setVisibility(View.INVISIBLE);
						break;

					case 2:
						mFeilinImageView.setVisibility(View.INVISIBLE);
						break;

					case 3:
						mLomoImageView.setVisibility(View.INVISIBLE);
						break;

					case 4:
						mAutumnImageView.setVisibility(View.INVISIBLE);
						break;

					case 5:
						mOldImageView.setVisibility(View.INVISIBLE);
						break;

					default:
						break;
					}

					mOriginImageView.setVisibility(View.VISIBLE);
					mLastMyImageViewIndex = mCurrentMyImageViewIndex;
					mOperatingPictureImageView.setImageBitmap(mTempBitmap);
					break;
					
				case EXIT_MESSENGE_ID:
					mProgressDialog.dismiss();
					// hand the saved picture back to the requesting screen
					Intent intent = new Intent("weiyouActionGetFilteredPhoto");
					
					intent.putExtra("picture_path", mFinalSavedPicturePath);
					intent.putExtra("from_activity", fromActivity);
					sendBroadcast(intent);
					// Closes the screen once the broadcast carrying the saved path and
					// fromActivity has been sent.
					mContext.finish();
					break;

				default:
					break;
				}
			}
		};
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialogDetails = null;

		// The activity calls this once per id and caches the result, so each filter id sets the
		// message only on its first show, and all of them get the same mProgressDialog. The rotate
		// case sets no message, so it keeps whatever text the shared dialog had last.
		switch (id) {

		case LOAD_ORIGIN_PICUTRE_PROGRESSDIALOG_ID:
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage("正在加载图片");
			mProgressDialog.setCancelable(true);
			break;

		case R.id.choice0:
		case R.id.choice1:
		case R.id.choice2:
		case R.id.choice3:
		case R.id.choice4:
		case R.id.choice5:
			mProgressDialog.setMessage("操作中");
			break;

		case ROTATE_PICTURE_PROGRESSDIALOG_ID:
			break;

		case SAVE_PICTURE_PROGRESSDIALOG_ID:
			mProgressDialog.setMessage("图片保存中");
			break;
		case PICK_IMAGE_RESULT_TASK_DIALOG:
			// A separate indeterminate dialog that is returned directly rather than through
			// mProgressDialog, with the search key suppressed.
			dialogDetails = new ProgressDialog(mContext) {

				@Override
				public boolean onSearchRequested() {
					return false;
				}

			};
			((ProgressDialog) dialogDetails).setMessage(this.getString(R.string.running_face_detection));
			((ProgressDialog) dialogDetails).setIndeterminate(true);
			return dialogDetails;
		}

		dialogDetails = mProgressDialog;
		return dialogDetails;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Runs on every showDialog, so each show starts a fresh worker thread that ends by posting
		// a message whose handling dismisses the dialog.
		switch (id) {

		case LOAD_ORIGIN_PICUTRE_PROGRESSDIALOG_ID:
			new Thread() {

				@Override
				public void run() {
					pathString = mIntent.getStringExtra("picture_path");
					// BitmapUtil scales the file against 600 by 800 bounds; the same call is used
					// on every reload path below.
					mTempBitmap = BitmapUtil.scaleOperateImage(pathString, 600, 800);
					mCurrentBitmap = mTempBitmap;
					mHandler.sendEmptyMessage(SHOW_CURRENT_PICTURE_MESSENGE_ID);
				}
			}.start();
			break;

		case R.id.choice0:
			new Thread() {

				@Override
				public void run() {
					// Reloading from the file replaces the base, so a rotation applied earlier is
					// not present in the new mCurrentBitmap.
					mTempBitmap = BitmapUtil.scaleOperateImage(pathString, 600, 800);
					mCurrentBitmap = mTempBitmap;
					mHandler.sendEmptyMessage(SHOW_ORIGIN_PICTURE_MESSENGE_ID);
				}
			}.start();
			break;

		case R.id.choice1:
			new Thread() {

				@Override
				public void run() {
					// Filters read mCurrentBitmap, not mTempBitmap, so they do not stack: picking
					// violet and then film yields film applied to the base.
					mTempBitmap = PictureOperations.changeToViolet(mCurrentBitmap);
					mHandler.sendEmptyMessage(SHOW_CURRENT_PICTURE_MESSENGE_ID);
				}
			}.start();

			break;

		case R.id.choice2:
			new Thread() {

				@Override
				public void run() {
					mTempBitmap = PictureOperations.changeToFilm(mCurrentBitmap);
					mHandler.sendEmptyMessage(SHOW_CURRENT_PICTURE_MESSENGE_ID);
				}
			}.start();

			break;

		case R.id.choice3:
			new Thread() {

				@Override
				public void run() {
					mTempBitmap = PictureOperations.changeToLomo(mCurrentBitmap);
					mHandler.sendEmptyMessage(SHOW_CURRENT_PICTURE_MESSENGE_ID);
				}
			}.start();

			break;

		case R.id.choice4:
			new Thread() {

				@Override
				public void run() {
					mTempBitmap = PictureOperations.changeToAutumn(mCurrentBitmap);
					mHandler.sendEmptyMessage(SHOW_CURRENT_PICTURE_MESSENGE_ID);
				}
			}.start();
			break;

		case R.id.choice5:
			new Thread() {

				@Override
				public void run() {
					mTempBitmap = PictureOperations.changeToIndigo(mCurrentBitmap);
					mHandler.sendEmptyMessage(SHOW_CURRENT_PICTURE_MESSENGE_ID);
				}
			}.start();

			break;

		case ROTATE_PICTURE_PROGRESSDIALOG_ID:
			new Thread() {

				@Override
				public void run() {

					Matrix matrix = new Matrix();
					matrix.setRotate(mRotateDirection * 90);

					// These reloads cover a rotate request made before the load thread has set the
					// bitmaps.
					if (mCurrentBitmap == null) {
						mCurrentBitmap = BitmapUtil.scaleOperateImage(pathString, 600, 800);
					}

					if (mTempBitmap == null) {
						mTempBitmap = BitmapUtil.scaleOperateImage(pathString, 600, 800);
					}
					// Both bitmaps are rotated so that later filters and the displayed or saved
					// picture keep one orientation; for example, a 600 by 800 bitmap becomes 800
					// by 600, and the true flag asks for filtered sampling.
					mCurrentBitmap = Bitmap.createBitmap(mCurrentBitmap, 0, 0, mCurrentBitmap.getWidth(),
							mCurrentBitmap.getHeight(), matrix, true);
					mTempBitmap = Bitmap.createBitmap(mTempBitmap, 0, 0, mTempBitmap.getWidth(),
							mTempBitmap.getHeight(), matrix, true);

					// The indices are unchanged, so the handler re-shows the same mask and only
					// the image changes.
					mHandler.sendEmptyMessage(SHOW_CURRENT_PICTURE_MESSENGE_ID);
				}
			}.start();
			break;

		case SAVE_PICTURE_PROGRESSDIALOG_ID:
			new Thread() {

				@Override
				public void run() {

					// Saves mTempBitmap, which is the picture on screen with its filter and
					// rotation.
					mFinalSavedPicturePath = getPicturePathFromDate();
					MyLog.d(TAG, "mTempBitmap " + mTempBitmap + "mFinalSavedPicturePath " + mFinalSavedPicturePath);

					savePictureToSDcard(mTempBitmap, mFinalSavedPicturePath);

					// Sent even when saving fails, since savePictureToSDcard catches its own
					// exceptions.
					mHandler.sendEmptyMessage(EXIT_MESSENGE_ID);
				}
			}.start();
			break;

		}
	}

	/**
	 * Writes the bitmap as JPEG to the given path, using a quality that
	 * FileUtil.searchCompressQuality picks for this bitmap; I/O errors are printed and not
	 * rethrown.
	 */
	public static void savePictureToSDcard(Bitmap bitmap, String pathString) {// 保存picture至SD Card中

		File photoFile = new File(pathString);

		try {
			FileOutputStream fos = new FileOutputStream(photoFile);
			// The stream is flushed and closed only inside this branch, when compress reports
			// success.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, FileUtil.searchCompressQuality(bitmap), fos)) {
				fos.flush();
				fos.close();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a save path in a folder under external storage; the folder name comes from
	 * UIUtil.getMD5FolderString applied to the file name.
	 */
	private String getPicturePathFromDate() {

		Date date = new Date(System.currentTimeMillis());
		// The quoted IMG is literal, so names follow IMG_ then eight date digits, an underscore
		// and six time digits. Because the resolution is one second, two saves in the same second
		// produce the same path.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		String imageDir = Environment.getExternalStorageDirectory() + "/"
				+ UIUtil.getMD5FolderString(dateFormat.format(date) + ".jpg");
		File mkdirFile = new File(imageDir);
		// Creates any missing folders so that the FileOutputStream in savePictureToSDcard can open
		// the file.
		mkdirFile.mkdirs();

		// The same date object is formatted again, so the file name matches the name the folder
		// was derived from.
		imageDir = imageDir + "/" + dateFormat.format(date) + ".jpg";

		return imageDir;
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * A single listener type serves the buttons, the picture and the six filter choices, and it
	 * branches on the view id.
	 */
	private class MyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			switch (view.getId()) {

			case R.id.backImageview:
				mContext.finish();
				break;

			case R.id.rotateLeftImageview:
				mRotateDirection = ROTATE_LEFT;
				showDialog(ROTATE_PICTURE_PROGRESSDIALOG_ID);
				break;

			case R.id.rotateRightImageview:
				mRotateDirection = ROTATE_RIGHT;
				showDialog(ROTATE_PICTURE_PROGRESSDIALOG_ID);
				break;

			case R.id.OKImageview:
				showDialog(SAVE_PICTURE_PROGRESSDIALOG_ID);
				break;

			case R.id.operatingPictureImageView:

				// Tapping the picture toggles the operations bar; hiding waits for the fly-out
				// listener to set GONE.
				if (View.VISIBLE == mOperationsBarLinearLayout.getVisibility()) {

					mOperationsBarLinearLayout.startAnimation(mOutAnimation);

				} else {
					mOperationsBarLinearLayout.startAnimation(mInAnimation);
					mOperationsBarLinearLayout.setVisibility(View.VISIBLE);
				}
				break;

			case R.id.choice0:
				// A tap on the filter that is already shown does nothing; the other choices follow
				// the same rule with their own index.
				if (mLastMyImageViewIndex != 0) {
					mCurrentMyImageViewIndex = 0;
					showDialog(R.id.choice0);
				}
				break;

			case R.id.choice1:
				if (mLastMyImageViewIndex != 1) {
					mCurrentMyImageViewIndex = 1;
					showDialog(R.id.choice1);
				}
				break;

			case R.id.choice2:
				if (mLastMyImageViewIndex != 2) {
					mCurrentMyImageViewIndex = 2;
					showDialog(R.id.choice2);
				}
				break;

			case R.id.choice3:
				if (mLastMyImageViewIndex != 3) {
					mCurrentMyImageViewIndex = 3;
					showDialog(R.id.choice3);
				}
				break;

			case R.id.choice4:
				if (mLastMyImageViewIndex != 4) {
					mCurrentMyImageViewIndex = 4;
					showDialog(R.id.choice4);
				}
				break;

			case R.id.choice5:
				if (mLastMyImageViewIndex != 5) {
					mCurrentMyImageViewIndex = 5;
					showDialog(R.id.choice5);
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Shows a string resource through the shared Toast.
	 */
	public void showToast(int strId) {
		mToast.setText(strId);
		mToast.show();
	}

	/**
	 * Reacts only to the end of mOutAnimation, hiding the bar after it has flown out.
	 */
	public class MyAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
			if (animation.equals(mOutAnimation))
				mOperationsBarLinearLayout.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		// Request codes 1002 and 1003 are handled the same way, by passing the returned intent to
		// PickImageResultTask with this class and fromActivity; any exception is logged, not
		// thrown.
		switch (requestCode) {
		case 1002:
		case 1003:

			try {
				new PickImageResultTask(requestCode, imageReturnedIntent, mContext, OperatePictureActivity.class, fromActivity, true)
						.execute();
			} catch (Exception e) {
				MyLog.e(TAG, e.getMessage(), e);
			}

			break;

		}

	}

}
