/*
 * Activity screen that shows one picture attached to a message, either at once from a local file
 * or after a download it follows through broadcasts. onCreate reads the message id, address, file
 * path and protocol from the launching Intent, registers a receiver for download and chat-box
 * actions, then builds the layout. The layout shows either download progress views or the decoded
 * picture. The public update methods handle progress, completion and failure intents; on
 * completion they switch to the picture after a short delay. The decoded bitmap is kept in source
 * and bound by GalleryAdapter into the gallery. Pressing back returns the message id as the result
 * once the picture is available.
 */
package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.view.component.DragImageView;
import com.weibo.messenger.view.component.PictureGallery;

import java.util.Timer;
import java.util.TimerTask;

public class PictureGalleryView extends AbstractView {
	private static final String TAG = "PictureGalleryView";
	private PictureGalleryView mContext;
	private ActionReceiver mActionReceiver;
	/**
	 * Static display size in pixels, shared by all instances; rewritten in onCreate and
	 * onConfigurationChanged and used as the target size when decoding the picture.
	 */
	public static int screenWidth; // 当前屏幕宽度，px
	public static int screenHeight; // 当前屏幕高度，px
	private boolean isScale = false;
	private float beforeLenght = 0.0f; // 两触点距离
	private float afterLenght = 0.0f; // 两触点距离
	private float currentScale = 1.0f; // 当前图片放大倍数
	private long selectedLid = 0L;
	private int threadCategory = 0;

	/**
	 * 0 means the picture still has to be downloaded, -1 means the extra was absent, and it is set
	 * to 1 once a download completes.
	 */
	private int needDownloadPic = -1;
	private long mSmsId = 0;
	private String mSmsNumber = "";
	private String mFilePath = "";
	private RelativeLayout topButtonBar;
	private Button mBackBtn;
	private Button mSaveBtn;
	private SharedPreferences mRunnings;
	private Button mDownloadStopBt;
	private ImageView mDownloadImageView;
	private ProgressBar mDownloadProgressBar;
	private RelativeLayout mDownloadProgressBarRL;
	private TextView mDownloadprogressTextView;
	private PictureGallery gallery;
	private TextView notesTV;
	private Timer showViewTimer;
	private GalleryAdapter mAdapter;
	/**
	 * Only protocol 1 decodes the picture on create; onConfigurationChanged also redraws for
	 * protocol 4.
	 */
	private int mProtocol = 1;
	/**
	 * True once the picture is on hand; onBackPressed only sets an OK result while this is true.
	 */
	private boolean mIsFinish = false;
	private String path = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showViewTimer = new Timer();
		PictureGalleryView.screenWidth = getWindow().getWindowManager()
		                                                                                   .getDefaultDisplay().getWidth(); // 获取当前屏幕宽度，单位是px
		PictureGalleryView.screenHeight = getWindow().getWindowManager()
		                                                                                     .getDefaultDisplay().getHeight();
		needDownloadPic = getIntent().getIntExtra("needDownLoad", -1);
		mSmsId = getIntent().getLongExtra("SmsId", -1);
		mSmsNumber = getIntent().getStringExtra("SmsAddress");
		mFilePath = getIntent().getStringExtra("PATH");
		mProtocol = getIntent().getIntExtra("SmsProtocol", 1);
		this.registerReceivers();
		showWholeView();
	}

	@SuppressWarnings("deprecation")
	private void showWholeView() {
		mContext = this;
		setContentView(R.layout.picture_gallery);
		gallery = (PictureGallery) findViewById(R.id.mygallery);

		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);

		// Mode 0 is private mode; the stop button writes its flag into these preferences.
		mRunnings = getSharedPreferences("PerfRunningInfo", 0);
		mDownloadImageView = (ImageView) findViewById(R.id.iv_download);
		mDownloadProgressBar = (ProgressBar) findViewById(R.id.pb_download);
		mDownloadProgressBarRL = (RelativeLayout) findViewById(R.id.pb_rl_download);
		mDownloadStopBt = (Button) findViewById(R.id.bt_stop_download);
		mDownloadprogressTextView = (TextView) findViewById(R.id.tv_downloadprogress);
		notesTV = (TextView)findViewById(R.id.notes);
		notesTV.setMovementMethod(ScrollingMovementMethod.getInstance());
		topButtonBar = (RelativeLayout)findViewById(R.id.top_button_bar);
		String subject = getIntent().getStringExtra("SmsSubject");
		notesTV.setText(StringUtil.translateToEditableBottom(subject, mContext, mContext.getResources().getDimensionPixelSize(R.dimen.emoticon_width_in_msg)));
		mBackBtn = (Button) findViewById(R.id.btnBack);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mContext.onBackPressed();
			}
		});

		mDownloadStopBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stop button only stores a flag keyed by message id, for example id 42 stores
				// "42_stopDownload" = true; this screen never reads it back.
				mRunnings
				               .edit()
				               .putBoolean(mSmsId + "_stopDownload", true)
				               .commit();
			}
		});

		mSaveBtn = (Button) findViewById(R.id.btnSave);
		mSaveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A null path from the save helper shows the failure toast; otherwise the toast
				// names the returned path.
				path = FileUtil.saveFileToSavePath(mContext, mFilePath);
				if (path != null) {
					Toast.makeText(
									mContext,
									String.format(
													       mContext.getString(R.string.save_to_path),
													       path), Toast.LENGTH_SHORT)
					          .show();
				} else {
					Toast.makeText(mContext, R.string.save_to_path_failed,
					                          Toast.LENGTH_SHORT).show();
				}

			}
		});

		// For a pending download the progress views are shown, the notes are hidden and saving
		// stays disabled until completion re-enables it.
		if (needDownloadPic == 0) {
			mDownloadImageView.setVisibility(View.VISIBLE);
			mDownloadProgressBarRL.setVisibility(View.VISIBLE);
			mDownloadprogressTextView.setVisibility(View.VISIBLE);
			notesTV.setVisibility(View.GONE);
			mSaveBtn.setEnabled(false);
		} else {
			// No download is pending, so the picture counts as finished and back will return the
			// id; protocols other than 1 leave the gallery unset here.
			mIsFinish = true;
			mDownloadImageView.setVisibility(View.INVISIBLE);
			mDownloadProgressBarRL.setVisibility(View.INVISIBLE);
			mDownloadprogressTextView.setVisibility(View.INVISIBLE);
			notesTV.setVisibility(View.VISIBLE);
			if (mProtocol == 1) {
				displayImage();
			}
		}
	}

	/**
	 * Bitmap bound into every gallery row; bindView dereferences it, so it must be non-null before
	 * setupGalleryView runs.
	 */
	private Bitmap source = null;

	private void setupGalleryView() {
		// The adapter's rows come from this cursor, and every row binds the same bitmap.
		Cursor cur = WeiyouService.mTabCollection.dummyCursor();
		mAdapter = new GalleryAdapter(mContext, R.layout.gallery_image, cur);
		gallery.setVisibility(View.VISIBLE);
		gallery.setAdapter(mAdapter);
		// Single taps on the gallery toggle the top bar and notes via SingleClickInstance.
		gallery.setIsc(new SingleClickInstance());
	}

	@Override
	protected void onDestroy() {
		// The null guard and reset let this run safely even if registration never happened.
		if (mActionReceiver != null) {
			mContext.unregisterReceiver(mActionReceiver);
			mActionReceiver = null;
		}
		// Cancelling the timer stops a pending completion task from touching views after the
		// activity is destroyed.
		showViewTimer.cancel();
		super.onDestroy();
	}

	private void registerReceivers() {
		// The receiver is created once and reused, then registered for the picture-download
		// refresh and chat-box refresh actions.
		if (mActionReceiver == null) {
			mActionReceiver = ReceiverFactory
			                .create(194);
		}
		IntentFilter filter = new IntentFilter(
		                "weiyouActionPictureDownloadRefresh");
		filter.addAction("weiyouChatsBoxRefresh");
		registerReceiver(mActionReceiver, filter);
	}

	class GalleryAdapter extends ResourceCursorAdapter {

		public GalleryAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cur) {
			DragImageView imageView = (DragImageView) view
			                .findViewById(R.id.myimage);
			// The bitmap's size is passed to DragImageView before the image itself, and the view
			// fills its parent.
			imageView.setImageHeight(source.getHeight());
			imageView.setImageWidth(source.getWidth());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			imageView.setLayoutParams(layoutParams);
			imageView.setImageBitmap(source);
		}
	}

	private void displayImage() {
		MyLog.d(TAG, "show Image " + mFilePath);
		// The file is decoded scaled to the current screen size; if that yields null, the
		// download-failed drawable is shown instead. Each call builds a new adapter.
		source = BitmapUtil.scaleCheckImage(mFilePath, PictureGalleryView.screenWidth,
		                PictureGalleryView.screenHeight);
		if (source == null) {
			source = BitmapFactory.decodeResource(mContext.getResources(),
			                R.drawable.pic_download_fail);
		}
		if (source != null) {

			MyLog.d(TAG, "width:" + source.getWidth() + "  height:"
			                + source.getHeight());
			setupGalleryView();
		}
	}

	@SuppressLint("ParserError")
	@Override
	public void onBackPressed() {
		// 退出之前判断下载是否完成了
		if (mIsFinish) {
			// 下载完成了
			Intent intent = new Intent();
			// The caller receives the message id only when the picture finished downloading or was
			// already present.
			intent.putExtra("SmsId", mSmsId);
			mContext.setResult(RESULT_OK, intent);
		}
		super.onBackPressed();
	}

	public class SingleClickInstance implements PictureGallery.ISingleClickHandle {

		@Override
		public void singleClick() {
			// Bar and notes are always toggled together, based on the bar's visibility.
			if (topButtonBar.getVisibility() == View.GONE) {
				topButtonBar.setVisibility(View.VISIBLE);
				notesTV.setVisibility(View.VISIBLE);
			} else {
				topButtonBar.setVisibility(View.GONE);
				notesTV.setVisibility(View.GONE);
			}
		}

	}

	public void updateDownloadingPictureStatus(Intent intent) {
		// Intents for any other message are ignored; both the id and the null-safe address must
		// match.
		long SmsId = intent.getLongExtra("SmsId", -1);
		String SmsAddress = StringUtil.parseNull(intent
		                .getStringExtra("SmsAddress"));
		if (SmsId != mSmsId || !SmsAddress.equals(mSmsNumber)) {
			return;
		}
		String body = intent.getStringExtra("SmsBody");
		long progress = intent.getLongExtra("SmsProgress", 0);
		boolean IsFinish = intent.getBooleanExtra("IsFinish", false);
		// With ContentSize missing it defaults to 0, so progress >= 0 makes the download count as
		// complete and the division below is never reached.
		Long ContentSize = intent.getLongExtra("ContentSize", 0);
		mIsFinish = IsFinish;
		if (progress >= ContentSize || IsFinish) {
			mFilePath = body;

			mDownloadProgressBar.setProgress(100);
			// The 500 ms delay runs on the timer's thread, so all view changes are posted back
			// with runOnUiThread.
			showViewTimer.schedule(new TimerTask() {
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mSaveBtn.setEnabled(true);
							mDownloadImageView.setVisibility(View.INVISIBLE);
							mDownloadProgressBarRL.setVisibility(View.INVISIBLE);
							mDownloadprogressTextView.setVisibility(View.INVISIBLE);
							notesTV.setVisibility(View.VISIBLE);
							// Setting 1 marks the download as done, so onConfigurationChanged will
							// redraw the picture from now on.
							needDownloadPic = 1;
						source = BitmapUtil.scaleCheckImage(mFilePath, PictureGalleryView.screenWidth,
							                PictureGalleryView.screenHeight);
						displayImage();
						}
					});

				}
			}, 500);
		} else {
			// Percent of bytes received, for example progress 512 of ContentSize 2048 gives 25.
			mDownloadProgressBar.setProgress((int) (progress * 100 / ContentSize));

			// Sizes under 1024 bytes show as raw bytes, for example "512B/800B".
			if (ContentSize < 1024) {
				mDownloadprogressTextView.setText(getString(R.string.reading)
				                + progress + "B/" + ContentSize + "B");
			}

			// Values are rounded to two decimals by Math.round(x*100)/100.00, for example 1536
			// bytes gives 1.5KB.
			if (ContentSize >= 1024 && ContentSize < 1024 * 1000) {
				Double tempSize = ContentSize / 1024.000;
				Double tempProgress = progress / 1024.000;
				mDownloadprogressTextView.setText(getString(R.string.reading)
				                + Math.round(tempProgress * 100) / 100.00 + "KB/"
				                + Math.round(tempSize * 100) / 100.00 + "KB");
			}

			// Megabytes here divide by 1024*1000, so 2,048,000 bytes shows as 2.0MB.
			if (ContentSize >= 1024 * 1000) {
				Double tempSize = ContentSize / (1024.000 * 1000.000);
				Double tempProgress = progress / (1024.000 * 1000.000);
				mDownloadprogressTextView.setText(getString(R.string.reading)
				                + Math.round(tempProgress * 100) / 100.00 + "MB/"
				                + Math.round(tempSize * 100) / 100.00 + "MB");
			}
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search key from opening search on this screen.
		return false;
	}

	public void updateDownloadingFaild(Intent intent) {

		String SmsAddress = intent.getStringExtra("SmsAddress");
		// A failure for another address is logged and ignored; only the first id in the array is
		// compared before closing the screen.
		if (!SmsAddress.equals(mSmsNumber)) {
			MyLog.w(TAG, "Not fit sms address for download failed status " + SmsAddress);
			return;
		}
		long[] smsID = intent.getLongArrayExtra("SmsId");
		if (smsID[0] == mSmsId) {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only when no download is pending and the protocol is 1 or 4, the new display size is
		// read and displayImage decodes and rebinds the picture at that size.
		if (needDownloadPic != 0) {
			if (mProtocol == 1
			                || mProtocol == 4) {
				PictureGalleryView.screenWidth = getWindow()
				                .getWindowManager().getDefaultDisplay()
				                .getWidth();
				PictureGalleryView.screenHeight = getWindow()
				                .getWindowManager().getDefaultDisplay()
				                .getHeight();

				if (source == null) {
					source = BitmapUtil.scaleCheckImage(mFilePath, PictureGalleryView.screenWidth,
					                PictureGalleryView.screenHeight);
				}
				displayImage();
			}
		}
	}
}
