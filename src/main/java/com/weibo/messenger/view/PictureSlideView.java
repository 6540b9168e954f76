/*
 * Activity that shows a row of full-size pictures the user can swipe through horizontally, with a
 * page counter, a back button and a save button. onCreate reads the full-image and thumbnail URLs
 * from the intent, builds one ImageView per URL and opens on the requested page. Each time a page
 * is shown, the cached full image is decoded if its file exists; otherwise the thumbnail or a
 * default drawable is shown and a download is requested by broadcast while a progress dialog is
 * up. refreshImage takes a download result and updates every page whose URL matches.
 */
package com.weibo.messenger.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.view.component.DynamicHorizontalScrollLayout;

import java.io.File;
import java.util.ArrayList;

public class PictureSlideView extends AbstractView {
	private static final String TAG = "PictureSlideView";
	private static final int DOWNLOAD_IMAGE_DIALOG = 0;

	private PictureSlideView mContext = null;

	private ActionReceiver mReceiver = null;

	private ProgressDialog mDownloadProgressDialog = null;

	private DynamicHorizontalScrollLayout scrollLayout;
	private ImageView[] mScrollLayoutImageView;
	private Button mBackButton;
	private Button mSaveButton;

	private String[] imageUrls;
	private String[] imageThumbUrls;

	private int pageGetFirst;
	private boolean mOwnMode = false;
	/**
	 * Start empty and are replaced only in list mode; the rest of the class reads the array
	 * copies.
	 */
	private ArrayList<String> imageThumbUrls2 = new ArrayList<String>();
	private ArrayList<String> imageUrls2 = new ArrayList<String>();

	private TextView mPictureCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		registerReceivers();

		mContext = this;

		Intent getInfoIntent = getIntent();

		// "flag" set: the URLs arrive as ArrayLists instead of arrays
		boolean mode = getInfoIntent.getBooleanExtra("flag", false);
		if (!mode) {
			MyLog.d(TAG, "array");
			imageThumbUrls = getInfoIntent
					.getStringArrayExtra("ImageThumbUrls");
			imageUrls = getInfoIntent
					.getStringArrayExtra("ImageUrls");
		} else {
			mOwnMode = true;
			MyLog.d(TAG, "arraylist");
			imageThumbUrls2 = getInfoIntent
					.getStringArrayListExtra("ImageThumbUrls");
			imageUrls2 = getInfoIntent
					.getStringArrayListExtra("ImageUrls");
			// Converting to arrays lets both intent formats share one code path, with thumbnails
			// and full images paired by index.
			imageThumbUrls = (String[]) imageThumbUrls2
					.toArray(new String[imageThumbUrls2.size()]);
			imageUrls = (String[]) imageUrls2.toArray(new String[imageUrls2
					.size()]);
		}
		// Used directly as an array index with no bounds check, so it must lie between 0 and
		// imageUrls.length - 1; a missing extra opens the first page.
		pageGetFirst = getInfoIntent.getIntExtra(
				"CurrentSelected", 0);

		MyLog.d(TAG, "pageGetFirst:" + pageGetFirst);

		showWholeView();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void showWholeView() {
		setContentView(R.layout.picture_slide_view);
		scrollLayout = (DynamicHorizontalScrollLayout) findViewById(R.id.ScrollLayoutDemo);
		mBackButton = (Button) findViewById(R.id.btnBack);
		mSaveButton = (Button) findViewById(R.id.btnSave);
		mPictureCount = (TextView) findViewById(R.id.tvPictureCount);

		// Add all the pictures into a scrollable view
		scrollLayout.setOutBoundary(false);
		// One view per full-image URL; imageThumbUrls must be at least as long, since both arrays
		// are read with the same page index.
		mScrollLayoutImageView = new ImageView[imageUrls.length];

		for (int i = 0; i < imageUrls.length; i++) {
			mScrollLayoutImageView[i] = new ImageView(mContext);
			scrollLayout.addView(mScrollLayoutImageView[i]);
		}

		// The starting page is loaded and the layout's current screen set before any page listener
		// exists, so the first page is handled here rather than through the listener.
		setContentPicture(pageGetFirst);
		scrollLayout.mCurrentScreen = pageGetFirst;
		setCurrentPage(pageGetFirst);

		// Pages are loaded lazily: only visited pages get a bitmap, and revisiting a page decodes
		// the file again or issues a new request.
		scrollLayout.setPageListener(new DynamicHorizontalScrollLayout.PageListener() {
			@Override
			public void page(int page) {
				setCurrentPage(page);
				setContentPicture(page);
			}
		});

		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mContext.onBackPressed();
			}
		});
	}

	private void registerReceivers() {
		if (null == mReceiver) {
			// The null check keeps an existing receiver when this runs again, so only one instance
			// is created.
			mReceiver = ReceiverFactory.create(159);
		}

		IntentFilter filter = new IntentFilter(
				"weiyouChangeCustomImage");
		// Registered in onCreate and released in onDestroy, which clears the field so a second
		// unregister call does nothing.
		registerReceiver(mReceiver, filter);
	}

	private void unregisterReceivers() {
		if (null != mReceiver) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceivers();
		super.onDestroy();
	}

	private void setContentPicture(int page) {
		if (null != imageUrls) {
			MyLog.d(TAG, "setContentPicture page " + page + " imageurl "
					+ imageUrls[page]);
			File file = BitmapUtil.getImageFile(imageUrls[page]);
			// Only the full-image branch catches OutOfMemoryError; thumbnail decoding is not
			// guarded.
			if (file.exists()) {
				try {
					mScrollLayoutImageView[page].setImageBitmap(BitmapFactory
							.decodeFile(file.getAbsolutePath()));
					showSaveButton(page, file);
				} catch (OutOfMemoryError e) {
					MyLog.e(TAG, "OOM", e);
				}
			} else {
				// No full file yet, so nothing can be saved for this page.
				mSaveButton.setVisibility(View.INVISIBLE);
				File thumbFile = BitmapUtil.getImageFile(imageThumbUrls[page]);
				if (thumbFile.exists()) {
					mScrollLayoutImageView[page].setImageBitmap(BitmapFactory
							.decodeFile(thumbFile.getAbsolutePath()));
				} else {
					mScrollLayoutImageView[page]
							.setImageResource(R.drawable.default_group_avatar);
				}
				// A download is requested even when a thumbnail is available, so the thumbnail is
				// only a placeholder.
				getImage(imageUrls[page]);
			}

		}
	}

	protected void setCurrentPage(int page) {
		// Integer addition runs before string concatenation, so page 1 of 5 images shows "2/5".
		mPictureCount.setText(page + 1 + "/" + imageUrls.length);
		MyLog.d(TAG, "setCurrentPage page " + page + " imageurl "
				+ imageUrls[page] + " imageThumb " + imageThumbUrls[page]);
	}

	public void showSaveButton(int page, final File file) {
		mSaveButton.setVisibility(View.VISIBLE);
		// Each call replaces the listener, so the button saves whichever file was passed last.
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String path = FileUtil.saveFileToSavePath(mContext, file.getAbsolutePath());
				// A null path is treated as a failed save.
				if (path != null) {
					Toast.makeText(mContext, String.format(mContext.getString(R.string.save_to_path), path),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, R.string.save_to_path_failed, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Created once through the Activity's managed dialogs; later showDialog calls reuse it,
		// and the field lets refreshImage dismiss it.
		case DOWNLOAD_IMAGE_DIALOG:
			mDownloadProgressDialog = new ProgressDialog(mContext);
			mDownloadProgressDialog.setMessage(mContext
					.getString(R.string.downloading));
			dialog = mDownloadProgressDialog;
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	public void getImage(String imageUrl) {
		showDialog(DOWNLOAD_IMAGE_DIALOG);
		// The request carries action type 131 and the URL; its result comes back as an intent with
		// "code" and "image_url" extras.
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 131);
		intent.putExtra("image_url", imageUrl);
		mContext.sendBroadcast(intent);
	}

	public void refreshImage(Intent intent) {
		// A missing code defaults to -1, which falls into the failure branch; only 0 counts as
		// success.
		int code = intent.getIntExtra("code", -1);
		String url = intent
				.getStringExtra("image_url");
		MyLog.d(TAG, "code:" + code + "url:" + url + "exist:"
				+ BitmapUtil.getImageFile(url).exists());
		if (null != imageUrls) {
			// Counts from 1 but indexes with i - 1, and does not stop at the first match, so every
			// page sharing this URL is updated and the dialog dismissal runs for each match.
			for (int i = 1; i <= imageUrls.length; i++) {
				if (url.equals(imageUrls[i - 1])) {
					if (code == 0) {
						if (null != mDownloadProgressDialog
								&& mDownloadProgressDialog.isShowing()) {
							mDownloadProgressDialog.dismiss();
						}
						MyLog.d(TAG, "scrolllayoutimageview" + i);
						File file = BitmapUtil.getImageFile(url);
						mScrollLayoutImageView[i - 1].setImageBitmap(BitmapFactory
								.decodeFile(file.getAbsolutePath()));
						showSaveButton(i - 1, file);
						// Forces a redraw of the updated page.
						mScrollLayoutImageView[i - 1].invalidate();
					} else {
						if (null != mDownloadProgressDialog
								&& mDownloadProgressDialog.isShowing()) {
							mDownloadProgressDialog.dismiss();
						}
						Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		}
	}
}
