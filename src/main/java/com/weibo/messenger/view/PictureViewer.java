/*
 * Shows one picture attached to a message: either a file already on disk, or one still downloading
 * whose progress arrives as intents. onCreate reads the message id, address, path and protocol
 * from the launching intent and registers a receiver for download actions. showWholeView then
 * either shows the progress widgets or displays the image at once. Still images go through an
 * ImageView whose Matrix is centred and then changed by drag and pinch gestures. GIFs go to a
 * GifView. In preview mode, Save writes the image back over its own path and returns it to the
 * caller.
 */
package com.weibo.messenger.view;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.view.gif.GifView;

import java.util.Timer;
import java.util.TimerTask;

public class PictureViewer extends AbstractView implements OnTouchListener {

	private static final String TAG = "PictureViewer";
	
	/**
	 * Shows the message subject with emoticons; hidden while downloading and by the tap toggle.
	 */
	private TextView notesTV;
	//展示大图BUTTON返回按钮
	private Button mBackBtn;
	//展示大图BUTTON保存按钮
	private Button mSaveBtn;
	/**
	 * View that displayGif hides 20 ms after setting up the GifView.
	 */
	private View mTriggerRefreshView;
	private ImageView mDownloadImageView;
	private ProgressBar mDownloadProgressBar;
	private RelativeLayout mDownloadProgressBarRL;
	private Button mDownloadStopBt;
	private TextView mDownloadprogressTextView;
	/**
	 * Preferences file where the stop button records "<smsId>_stopDownload"; nothing in this class
	 * reads that key back.
	 */
	private SharedPreferences mRunnings;
	// these matrices will be used to scale points of the image
	Matrix matrix = new Matrix();
	/**
	 * Snapshot of matrix taken when a gesture starts; each move event rebuilds matrix from this
	 * copy, so translations and scales do not pile up from one event to the next.
	 */
	Matrix savedMatrix = new Matrix();

	// 触屏动作的不同状态
	static final int NONE = 0;
	/**
	 * Touch gesture states kept in mTouchMode: one finger drags, two fingers far enough apart
	 * zoom.
	 */
	static final int DRAG = 1;
	static final int ZOOM = 2;

	// 单击切换的显示模式：DO_ROTATE 隐藏顶部栏和备注，NO_ROTATE 显示
	static final int DO_ROTATE = 0;
	/**
	 * Display modes toggled by a tap: DO_ROTATE hides the top bar and notes, NO_ROTATE (the start
	 * value) shows them.
	 */
	static final int NO_ROTATE = 1;

	// 原始座标（拖动和缩放使用）
	PointF start = new PointF();
	// 发生缩放时的中点座标
	PointF mid = new PointF();
	/**
	 * Finger spacing when the second finger went down; the denominator of each zoom factor.
	 */
	float oldDist = 0f;
	/**
	 * Set from the "mode" extra only inside displayImage's non-GIF branch, so it stays MODE_VIEW
	 * for GIFs and downloads.
	 */
	private int mPreviewMode = 0;
	public static final int MODE_VIEW = 0;
	public static final int MODE_PREVIEW = 1;
	/**
	 * Current gesture state; reset to NONE when a second finger lifts, so the finger left down
	 * does not drag until a new ACTION_DOWN.
	 */
	private int mTouchMode = NONE;
	private int mRotateMode = NO_ROTATE;
	boolean isBitmapShow = false;
	/**
	 * The activity itself, used where anonymous listeners need a context.
	 */
	private PictureViewer mContext = null;
	/**
	 * Zoom factor of the pinch in progress, relative to savedMatrix; multiplied into totalScale
	 * when a finger lifts, then reset to 1.
	 */
	private float scale = 1f;

	private RelativeLayout frame;
	private ImageView view;

	/**
	 * Rotation applied, modulo 360, to the bitmap saved in preview mode.
	 */
	private int mTotalRotateDegree = 0;

	/**
	 * Size of the decoded bitmap, or of the GIF bounds, used to centre it on screen.
	 */
	private int sourceWidth = 0;
	private int sourceHeight = 0;

	/**
	 * Screen size from creation or the last configuration change; bounds the decode and fixes the
	 * centre.
	 */
	private int displayWidth = 0;
	private int displayHeight = 0;
	//最大放大倍数
	static final float MAXSCALE = 5f;
	//最小缩小倍数
	static final float MINSCALE = 0.2f;
	/**
	 * Product of all finished pinch scales. Each new pinch is limited so that totalScale * scale
	 * stays within MINSCALE..MAXSCALE.
	 */
	private float totalScale = 1f;

	/**
	 * Replaced with the downloaded file's path once a download finishes.
	 */
	private String mFilePath = "";

	/**
	 * Message protocol from the intent (default 1). 1 and 4 have save branches, 3 shows a video
	 * icon and returns the path on completion.
	 */
	private int mProtocol = 1;

	// 是否需要下载
	private int needDownloadPic = -1;

	//短信id号
	private long mSmsId = 0;

	/**
	 * Address matched against incoming progress and failure intents together with mSmsId.
	 */
	private String mSmsNumber = "";

	// 是否完成或取消下载
	private boolean mIsFinish = false;

	/**
	 * Type string from FileUtil.getImageFileType; "GIF" routes display to the GifView and skips
	 * rotation on configuration change.
	 */
	private String mImageType = "";

	private GifView mGifView = null;
	
	/**
	 * Created once, registered in onCreate and unregistered in onDestroy.
	 */
	private ActionReceiver mActionReceiver;

	//手指首次按下的横坐标X
	private float beforex;
	//手指首次按下的纵坐标Y
	private float beforey;
	//照片的原始横坐标X
	private int initx;
	//照片的原始纵坐标Y
	private int inity;

	/**
	 * Hidden and shown by the tap toggle in onTouch.
	 */
	private RelativeLayout topButtonBar;

	/**
	 * Order matters: the timer must exist before onDestroy can cancel it, and the screen size must
	 * be known before showWholeView decodes and centres the image.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		
		//下载完成后延时显示图片用的Timer
		showViewTimer = new Timer();

		// Screen size in pixels, used both as the decode bound and to find the centre.
		displayWidth = mContext.getWindowManager().getDefaultDisplay()
				.getWidth();
		displayHeight = mContext.getWindowManager().getDefaultDisplay()
				.getHeight();
		// Screen centre. Images are translated so that their centre lands here, e.g. a 300x200
		// bitmap on a 480x800 screen gets translate(90, 300).
		initx = displayWidth / 2;
		inity = displayHeight / 2;
		
		

		registerReceivers();

		// 获取短信id跟大图路径
		needDownloadPic = this.getIntent().getIntExtra("needDownLoad", -1);
		// Missing extras fall back to -1 for needDownLoad and SmsId and to 1 for the protocol.
		mSmsId = this.getIntent().getLongExtra("SmsId", -1);
		mSmsNumber = this.getIntent().getStringExtra("SmsAddress");
		mFilePath = this.getIntent().getStringExtra("PATH");
		mProtocol = this.getIntent().getIntExtra("SmsProtocol", 1);


		showWholeView();
	}

	/**
	 * Builds the layout and wires the buttons. When needDownLoad is 0 it shows the progress
	 * widgets and disables Save until updateDownloadingPictureStatus finishes; otherwise it marks
	 * the view finished and displays the file.
	 */
	@SuppressWarnings("deprecation")
	private void showWholeView() {
		setContentView(R.layout.main_image_viewer);

		frame = (RelativeLayout) findViewById(R.id.frame);
		view = (ImageView) findViewById(R.id.imageView);

		mRunnings = getSharedPreferences("PerfRunningInfo", 0);

		mDownloadImageView = (ImageView) findViewById(R.id.iv_download);

		if (mProtocol == 3) {
			mDownloadImageView.setImageResource(R.drawable.icon_dowload_video);
		}

		mDownloadProgressBar = (ProgressBar) findViewById(R.id.pb_download);
		mDownloadProgressBarRL = (RelativeLayout) findViewById(R.id.pb_rl_download);
		mDownloadStopBt = (Button) findViewById(R.id.bt_stop_download);
		mDownloadprogressTextView = (TextView) findViewById(R.id.tv_downloadprogress);

		// Gestures act only on the ImageView's matrix; the GifView gets no touch listener here.
		view.setOnTouchListener(this);

		notesTV = (TextView) findViewById(R.id.notes);
		notesTV.setMovementMethod(ScrollingMovementMethod.getInstance());

		topButtonBar = (RelativeLayout) findViewById(R.id.top_button_bar);

		String msgSubject = this.getIntent().getStringExtra("SmsSubject");
		// The subject is converted with emoticons sized to the message emoticon width.
		notesTV.setText(StringUtil.translateToEditableBottom(msgSubject, mContext, mContext.getResources().getDimensionPixelSize(R.dimen.emoticon_width_in_msg)));

		//两个点击按钮
		mBackBtn = (Button) findViewById(R.id.btnBack);
		mBackBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mContext.onBackPressed();
			}
		});
		//点击停止下载按钮时
		mDownloadStopBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only writes the stop flag, keyed by message id; the progress widgets stay as
				// they are until a status intent arrives.
				mRunnings
						.edit()
						.putBoolean(mSmsId + "_stopDownload", true)
						.commit();
			}
		});
		mSaveBtn = (Button) findViewById(R.id.btnSave);
		
		//保存大图btn
		mSaveBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Preview save: decodes with 600 and 800 bounds, rotates by mTotalRotateDegree,
				// overwrites mFilePath, and returns that path as the result before finishing.
				if (mPreviewMode == MODE_PREVIEW) {
					Bitmap bitmap = BitmapUtil.scaleCheckImage(mFilePath,
							600.0F, 800.0F);

					Matrix localMatrix = new Matrix();
					localMatrix.postRotate(mTotalRotateDegree % 360);
					//得到一个目标文件图片
					Bitmap distBitmap = Bitmap.createBitmap(bitmap, 0, 0,
							bitmap.getWidth(), bitmap.getHeight(), localMatrix,
							true);

					// 图片预览模式下，直接保存到当前路径
					//将bitmap保存在SD卡上，文件path为mFilePath
					FileUtil.saveImageToSDCardWithPath(distBitmap, mContext,
							mFilePath);
					// Both bitmaps are recycled only after the file is written.
					bitmap.recycle();
					distBitmap.recycle();

					Intent result = new Intent();
					result.putExtra("PATH", mFilePath);
					PictureViewer.this.setResult(RESULT_OK, result);
					mContext.finish();
				} else {

					// View-mode save. Protocol 1 copies the file, and protocol 4 first fills
					// transparent pixels with white. The result lands in the path field, and a
					// null there gives the failure toast.
					if (mProtocol == 1) {
						// 查看模式下，复制到保存路径
						path = FileUtil.saveFileToSavePath(mContext, mFilePath);
					}

					if (mProtocol == 4) {
						Bitmap bitmap = BitmapUtil
								.loadBitmapFromFilePath(mFilePath);
						//透明区域填成白色后再保存
						Bitmap dist = createRGBImage(bitmap, Color.WHITE);
						path = FileUtil.saveImageToSavePath(dist, mContext,
								mFilePath);
					}

					if (path != null) {
						Toast.makeText(
								mContext,
								String.format(
										mContext.getString(R.string.save_to_path),
										path), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, R.string.save_to_path_failed,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// needDownLoad 0 means the picture is still being fetched, so progress UI shows and Save
		// stays disabled.
		if (needDownloadPic == 0) {
			// 需要立即下载图片
			mDownloadImageView.setVisibility(View.VISIBLE);
			mDownloadProgressBarRL.setVisibility(View.VISIBLE);
			mDownloadprogressTextView.setVisibility(View.VISIBLE);
			notesTV.setVisibility(View.GONE);
			mSaveBtn.setEnabled(false);			
		} else {
			// 需要查看图片不需要立即下载
			mIsFinish = true;
			mDownloadImageView.setVisibility(View.INVISIBLE);
			mDownloadProgressBarRL.setVisibility(View.INVISIBLE);
			mDownloadprogressTextView.setVisibility(View.INVISIBLE);
			notesTV.setVisibility(View.VISIBLE);

			// Image and doodle protocols go through displayImage.
			if (mProtocol == Sms.PROTOCOL_IMAGE || mProtocol == Sms.PROTOCOL_DOODLE) {
				displayImage();
			}
			// The type is checked again regardless of protocol, so a GIF file is also handed to
			// the GifView here.
			mImageType = FileUtil.getImageFileType(mFilePath);
			if (mImageType.equals("GIF")) {
				displayGif(mFilePath);
			}
		}
	}

	//将图片透明区域都置为color image为原始
	public Bitmap createRGBImage(Bitmap image, int color) {
		// Walks the bitmap row by row, filling a pixel array at index i * width + j. Only pixels
		// exactly equal to Color.TRANSPARENT (0) are replaced, so half-transparent pixels keep
		// their alpha.
		int bitmap_w = image.getWidth();
		int bitmap_h = image.getHeight();
		int[] arrayColor = new int[bitmap_w * bitmap_h];
		int count = 0;
		for (int i = 0; i < bitmap_h; i++) {
			for (int j = 0; j < bitmap_w; j++) {
				// 获取一个像素的值
				int color1 = image.getPixel(j, i);
				if (color1 == Color.TRANSPARENT) {
					color1 = color;
				}
				// 保存
				arrayColor[count] = color1;
				count++;
			}
		}
		// The new bitmap is built in ARGB_4444, which keeps 4 bits per channel.
		return Bitmap.createBitmap(arrayColor, bitmap_w, bitmap_h,
				Config.ARGB_4444);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer drops a pending 500 ms display task, so it cannot touch views after
		// destruction.
		if (mActionReceiver != null) {
			mContext.unregisterReceiver(mActionReceiver);
			mActionReceiver = null;
		}
		showViewTimer.cancel();
		super.onDestroy();
	}
	
	// 注册接收图片下载状态改变消息action
	private void registerReceivers() {
		// The receiver comes from ReceiverFactory with id 115 and listens for both
		// download-refresh and chat-box-refresh actions.
		if (mActionReceiver == null) {
			mActionReceiver = ReceiverFactory
			.create(115);
		}
		IntentFilter filter = new IntentFilter(
				"weiyouActionPictureDownloadRefresh");
		filter.addAction("weiyouChatsBoxRefresh");

		registerReceiver(mActionReceiver, filter);
	}

	//下载完成后延时显示图片用的Timer
	private Timer showViewTimer;
	
	//显示图片
	private void displayImage() {
		// Decodes the file within the display size, centres it with a pure translation, and copies
		// that translation into matrix so gestures start from the centred position.
		String path = mFilePath;
		// 取得图片的类型
		mImageType = FileUtil.getImageFileType(path);
		MyLog.d(TAG, "show Image " + path);
		//若是Gif图片则专门显示gif图片
		if (mImageType.equals("GIF")) {
			// 显示GIF图片
			displayGif(path);
		} else {
			// Decode is bounded by the current screen size.
			source = BitmapUtil.scaleCheckImage(path, displayWidth,
					displayHeight);
			//从路径中解析为Bitmap

			mPreviewMode = this.getIntent().getIntExtra("mode", MODE_VIEW);
		//获得在运行此活动的Intent并得到关键字"mode"所对应的对象  未找到则返回0即后者MODE_VIEW

			MyLog.e(TAG, path);
			sourceWidth = source.getWidth();
			sourceHeight = source.getHeight();

			MyLog.d(TAG, " left " + view.getLeft() + " top " + view.getTop()
					+ " height " + view.getHeight() + " width "
					+ view.getWidth());

			// Despite its name, rotateMatrix holds only the centring translation.
			rotateMatrix = new Matrix();
			rotateMatrix.postTranslate(initx - sourceWidth / 2, inity
					- sourceHeight / 2);

			
			
			view.setImageBitmap(source);
			
			
			// Protocol 4 images get a white frame behind them.
			if(mProtocol == 4){
				frame.setBackgroundColor(Color.WHITE);
				
			}
			
			view.setImageMatrix(rotateMatrix);
			matrix.set(rotateMatrix);

			// Preview mode starts with the bar state DO_ROTATE and relabels the buttons as OK and
			// Cancel; taps do not toggle the bar in this mode.
			if (mPreviewMode == MODE_PREVIEW) {
				mRotateMode = DO_ROTATE;
				mSaveBtn.setText(R.string.button_ok);
				mBackBtn.setText(R.string.button_cancel);
			}
		}
	}

	//展示gif图片  download与显示图片中都用的到  从Path解析
	private void displayGif(String path) {
		// Reads only the GIF's bounds, then gives the path and size to the GifView.
		MyLog.d(TAG, "Display Gif " + path);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating pixels.
		opts.inJustDecodeBounds = true;
		//解析流
		BitmapFactory.decodeStream(BitmapUtil.getStreamFromFile(path), null,
				opts);
		sourceWidth = opts.outWidth;
		sourceHeight = opts.outHeight;
		//从mContext中获得对应GifView的自定义view.
		mGifView = (GifView) mContext.findViewById(R.id.gifView1);
		mGifView.setGifPath(path);
		mGifView.setShowDimension(sourceWidth, sourceHeight);
		mGifView.setWillNotDraw(false);
		mGifView.setBackgroundColor(Color.TRANSPARENT);
		mTriggerRefreshView = mContext.findViewById(R.id.for_refresh_view);
		
		// The helper view is hidden after 20 ms on the UI thread.
		mTriggerRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
			mTriggerRefreshView.setVisibility(View.GONE);
			}
		}, 20);
	}

	@Override
	public void onBackPressed() {
		// The message id is returned only once the picture is available, meaning a finished
		// download or a file that needed none.
		if (mIsFinish) {
			//返回短信id
			Intent data = new Intent();
			data.putExtra("SmsId", mSmsId);
			mContext.setResult(RESULT_OK, data);
		}
		super.onBackPressed();
	}

	/**
	 * Bitmap currently shown; reused by onConfigurationChanged instead of decoding again.
	 */
	private Bitmap source = null;

	/**
	 * Path of the last save, shown in the toast.
	 */
	private String path = null;
	//图片居中显示用的矩阵
	private Matrix rotateMatrix;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		float x = 0;
		float y = 0;
		// Masking the action lets ACTION_POINTER_DOWN and ACTION_POINTER_UP match for any pointer
		// index.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// save the start place
			beforex = event.getX();
			beforey = event.getY();
			// A new touch snapshots the matrix and the start point; later moves are measured from
			// here.
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			MyLog.d(TAG, "mode=DRAG");// write to LogCat
		
			
			mTouchMode = DRAG;
			break;
		case MotionEvent.ACTION_UP:
			// Total finger travel since down. Under 10 px counts as a tap: a move of (6, 8) is
			// exactly 10 and does not toggle.
			x = event.getX() - beforex;
			y = event.getY() - beforey;
			if (FloatMath.sqrt(x * x + y * y) < 10f && mPreviewMode != MODE_PREVIEW) {
				// 从照片模式转为观看模式
				if (mRotateMode == NO_ROTATE && mIsFinish) {
					MyLog.d(TAG, "action up : show rotate");
					mRotateMode = DO_ROTATE;
					topButtonBar.setVisibility(View.GONE);
					notesTV.setVisibility(View.GONE);
				} else {
					// 从观察模式转为照片模式
					if (mRotateMode == DO_ROTATE && mIsFinish) {
						MyLog.d(TAG, "action up : hide rotate");
						mRotateMode = NO_ROTATE;
						topButtonBar.setVisibility(View.VISIBLE);
						notesTV.setVisibility(View.VISIBLE);
					}
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Folds the finished pinch into totalScale. Scale is reset to 1, so a finger lift
			// without zooming leaves totalScale unchanged.
			totalScale *= scale;
			scale = 1f;
			mTouchMode = NONE;
			MyLog.d(TAG, "mode=NONE");
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Zoom starts only if the fingers are more than 10 px apart, which keeps the ratio
			// away from a tiny denominator.
			oldDist = spacing(event);
			MyLog.d(TAG, "oldDist=" + oldDist);
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mTouchMode = ZOOM;
				MyLog.d(TAG, "mode=ZOOM");
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchMode == DRAG) {
				// Each move rebuilds matrix from savedMatrix and the offset from start, so the
				// drag is absolute, not incremental.
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY()
						- start.y);
			}else if (mTouchMode == ZOOM) {
				float newDist = spacing(event);
				MyLog.d(TAG, "newDist=" + newDist);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// Clamp example: with totalScale 2, the allowed range is 0.1 to 2.5, so a
					// spread ratio of 3 becomes 2.5 and the total zoom stays at 5.
					scale = newDist / oldDist;

					if (scale < MINSCALE / totalScale) {
						scale = MINSCALE / totalScale;
					} else if (scale > MAXSCALE / totalScale) {
						scale = MAXSCALE / totalScale;
					}
					matrix.postScale(scale, scale, mid.x, mid.y);
					MyLog.d("ZOOM", "totalScale = " + totalScale + "  scale = "
							+ scale);
				}
			} 
			break;
		}

		// The matrix is reapplied after every event, and true is returned so the view keeps
		// receiving the rest of the gesture.
		view.setImageMatrix(matrix);
		return true;
	}

	private void midPoint(PointF point, MotionEvent event) {
		// Average of the first two pointers, used as the zoom pivot.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/** 两点的距离 */
	private float spacing(MotionEvent event) {
		// Straight-line distance between the first two pointers.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * 更新图片下载进度
	 * 
	 * @param intent
	 */
	public void updateDownloadingPictureStatus(Intent intent) {
		// Intents for other messages are ignored; both the id and the address must match.
		long smsId = intent.getLongExtra("SmsId", -1);
		String smsAddress = StringUtil.parseNull(intent
				.getStringExtra("SmsAddress"));

		if (smsId != mSmsId || !smsAddress.equals(mSmsNumber)) {
			return;
		}

		String smsBodyPath = intent.getStringExtra("SmsBody");

		long smsProgress = intent.getLongExtra("SmsProgress", 0);
		boolean isFinish = intent.getBooleanExtra("IsFinish", false);
		Long contentSize = intent.getLongExtra("ContentSize", 0);
		// mIsFinish follows each matching intent, which controls the tap toggle and the back
		// result.
		mIsFinish = isFinish;
		if (smsProgress < contentSize && !isFinish) {
			// 没下载好，更新下载进度
			//下载的整数进度
			int progressPrecent = (int) (smsProgress * 100 / contentSize);
			mDownloadProgressBar.setProgress(progressPrecent);
			// Units: B below 1024, KB up to 1024 * 1000, MB above it, with MB dividing by 1024 *
			// 1000. Values are rounded to two decimals, so 1536000 bytes shows as 1.5MB.
			if (contentSize < 1024) {
				mDownloadprogressTextView.setText(""
						+ (String) getText(R.string.reading) + smsProgress + "B/"
						+ contentSize + "B");
			}
			if (contentSize >= 1024 && contentSize < 1024 * 1000) {
				double tempContentSize = (double) contentSize / 1024;
				double tempSmsProgress = (double) smsProgress / 1024;
				mDownloadprogressTextView
						.setText(""
								+ (String) getText(R.string.reading)
								+ (Math.round(tempSmsProgress * 100)) / 100.0
								+ "KB/"
								+ (Math.round(tempContentSize * 100)) / 100.0
								+ "KB");
			}
			if (contentSize >= 1024 * 1000) {
				double tempContentSize = (double) contentSize / (1024 * 1000);
				double tempSmsProgress = (double) smsProgress / (1024 * 1000);
				mDownloadprogressTextView
						.setText(""
								+ (String) getText(R.string.reading)
								+ (Math.round(tempSmsProgress * 100)) / 100.0
								+ "MB/"
								+ (Math.round(tempContentSize * 100)) / 100.0
								+ "MB");
			}
		} else if (mProtocol == 3) {
			// 视频下载完成，返回文件路径
			Intent data = new Intent();
			data.putExtra("SmsId", mSmsId);
			data.putExtra("PATH", smsBodyPath);
			mContext.setResult(RESULT_OK, data);
			finish();
			
		} else {
			//完毕，过0.5s后显示图片
			mImageType = FileUtil.getImageFileType(smsBodyPath);
			// 图片已经下载好了直间展示 
			mFilePath = smsBodyPath;
			mDownloadProgressBar.setProgress(100);
			showViewTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer runs on its own thread, so view changes are posted to the UI
					// thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mSaveBtn.setEnabled(true);
							PictureViewer.this.mDownloadImageView
									.setVisibility(View.INVISIBLE);
							PictureViewer.this.mDownloadProgressBarRL
									.setVisibility(View.INVISIBLE);
							PictureViewer.this.mDownloadprogressTextView
									.setVisibility(View.INVISIBLE);
							PictureViewer.this.notesTV
									.setVisibility(View.VISIBLE);
							if (mImageType.equals("GIF")) {
								// 显示GIF图片
								PictureViewer.this.needDownloadPic = 1;
								displayGif(mFilePath);
							} else {
								PictureViewer.this.needDownloadPic = 1;
								source = BitmapUtil.scaleCheckImage(mFilePath,
										displayWidth, displayHeight);
								MyLog.d(TAG, " source "
										+ String.valueOf(source) + " body "
										+ smsBodyPath);
								view.setImageBitmap(source);

								// The view is re-centred only when the decode returned a bitmap.
								if (source != null) {
									sourceWidth = source.getWidth();
									sourceHeight = source.getHeight();
									MyLog.d(TAG, "sourceWidth" + sourceWidth
											+ " sourceHeight " + sourceHeight
											+ " left " + PictureViewer.this.view.getLeft()
											+ " top "
											+ PictureViewer.this.view.getTop() + " height "
											+ PictureViewer.this.view.getHeight() + " width "
											+ PictureViewer.this.view.getWidth());

									rotateMatrix = new Matrix();
									rotateMatrix.postTranslate(initx
											- sourceWidth / 2, inity
											- sourceHeight / 2);
									PictureViewer.this.view.setImageMatrix(rotateMatrix);
									matrix.set(rotateMatrix);
									PictureViewer.this.view.invalidate();
								}

							}
						}
					});
				}
			}, 500);
		}
	}

	/**
	 * Returning false suppresses the search key in this screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * 图片下载失败
	 * 
	 * @param intent
	 */
	public void updateDownloadingFaild(Intent intent) {
		// 获取下载失败的短信号码
		String smsAddressFrom = intent.getStringExtra("SmsAddress");
		// Failure intents for another address are logged and ignored.
		if (!smsAddressFrom.equals(mSmsNumber)) {
			MyLog.w(TAG, "Not fit sms address for download failed status "
					+ smsAddressFrom);
			return;
		}

		// 获取下载失败的短信ID
		long[] smsIds = intent.getLongArrayExtra("SmsId");

		// Only the first id in the array is compared with this message.
		if (smsIds[0] == mSmsId) {
			finish();
			return;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Skips work while downloading, for protocols other than 1 and 4, and for GIFs.
		if (needDownloadPic == 0 || (mProtocol != 1 && mProtocol != 4) || mImageType.equals("GIF")) {
			return;
		}

		displayWidth = mContext.getWindowManager().getDefaultDisplay()
				.getWidth();
		displayHeight = mContext.getWindowManager().getDefaultDisplay()
				.getHeight();
		// Recomputes the screen centre for the new orientation.
		initx = displayWidth / 2;
		inity = displayHeight / 2;
		// A bitmap already decoded is kept as is; decoding happens only if none exists yet.
		if (source == null) {
			source = BitmapUtil.scaleCheckImage(mFilePath, displayWidth,
					displayHeight);
		}

		view.setImageBitmap(source);

		if (source != null) {
			sourceWidth = source.getWidth();
			sourceHeight = source.getHeight();
			MyLog.d(TAG, "sourceWidth" + sourceWidth + " sourceHeight "
					+ sourceHeight + " left " + view.getLeft() + " top "
					+ view.getTop() + " height " + view.getHeight() + " width "
					+ view.getWidth());

			// Re-centring replaces matrix, so any pan or zoom done before rotation is dropped from
			// the view.
			rotateMatrix = new Matrix();
			rotateMatrix.postTranslate(initx - sourceWidth / 2, inity
					- sourceHeight / 2);
			view.setImageMatrix(rotateMatrix);
			matrix.set(rotateMatrix);
			view.invalidate();
		}
	}
}
