/*
 * Records a short landscape video from a device camera and lets the user play, save or send it.
 * onResume resets the screen, counts cameras, opens a camera on StartCameraThread and builds the
 * timer handler, while the PreviewHandler surface callbacks attach the preview; onPause and
 * surfaceDestroyed tear the recorder and camera down. The record button runs startRecording, which
 * stops preview, unlocks the camera and configures a MediaRecorder, falling back to a second
 * configuration if prepare fails. While recording, mTimerHandler reposts itself every second and
 * half second and forwards messages to MyHandler on the main looper, which updates the views and
 * calls stopRecording at 60 seconds. The flags isRecording, isRecorderStarted, isVideoSaved and
 * dialogFlag decide what each button press does.
 */
package com.weibo.messenger.view.video;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.AbstractView;

@SuppressWarnings("deprecation")
public class VideoRecorderView extends AbstractView {

	/**
	 * Applies the timer's messages to the views; mTimerHandler posts to it through
	 * mUIThreadHandler, which is bound to the main looper, so each branch runs on the UI thread.
	 */
	class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TIME_UPDATE_COMMAND:
				// videoDuration keeps the last shown value after stopRecording resets
				// recordDuration to 0, so the play button can still report the clip length.
				mTimerTextView.setText(timeToString(recordDuration));
				videoDuration = recordDuration;
				break;
			case RECORD_STOP_COMMAND:
				stopRecording();
				break;
			case RECORD_COUNTDOWN_COMMAND:
				// Sent for each second from recordDuration 50 on; timeCount starts at 10, so the
				// hint reads 10, 9 and so on down to 0 at second 60, just before the stop message
				// arrives.
				mRecordHintView.setText("拍摄时间还剩" + timeCount + "秒");
				timeCount--;
				break;
			// Posted every DOT_TWINKLE_PEROID (500 ms) during recording, so flipping visibility
			// makes the dot blink on a one-second cycle.
			case DOT_TWINKLE_COMMAND:
				// just display dot_twinkle
				if (mRecordDot.getVisibility() == View.INVISIBLE) {
					mRecordDot.setVisibility(View.VISIBLE);
				} else {
					mRecordDot.setVisibility(View.INVISIBLE);
				}
				break;
			case READY_STOP_COMMAND:
				// startRecording makes the record button unclickable; it is re-enabled here once
				// recordDuration reaches READY_STOP_TIME, so a recording can't be stopped in its
				// first two seconds.
				mRecordButton.setClickable(true);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Keeps mSurfaceHolder current and starts preview when the surface appears; the camera may
	 * open before or after the surface exists, so both this callback and StartCameraThread try to
	 * start preview.
	 */
	class PreviewHandler implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			mSurfaceHolder = holder;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

			mSurfaceHolder = holder;
			MyLog.d(TAG, "surface created :camera is null "
					+ (mCamera == null));

			try {
				if (mCamera != null) {
					mCamera.setPreviewDisplay(holder);
					mCamera.startPreview();
					isPreviewMode = true;
				}
			} catch (Exception e) {

				// A failed preview drops the camera, leaving mCamera null, so startRecording does
				// nothing until a camera is opened again.
				releaseCamera();
			}

			MyLog.d(TAG, "surfaceCreated() finish!");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

			// if in record mode
			if (mMediaRecorder != null) {
				MyLog
						.d(TAG,
								"surfaceDestroyed: mediarecorder is not null and release");
				releaseMediaRecorder();

				// if camera was not release, then lock it;
				if (mCamera != null) {
					try {
						mCamera.lock();
					} catch (Exception e) {
						MyLog
								.d(TAG,
										"camera lock failed when surface destory");
					}
				}
				recordDuration = 0;
				// The raw values 0 and 3 are TIME_UPDATE_COMMAND and DOT_TWINKLE_COMMAND, the two
				// codes that repost themselves.
				mTimerHandler.removeMessages(0);
				mTimerHandler.removeMessages(3);
			}

			// relase camera
			releaseCamera();
			// With the surface view field cleared, startRecording looks the view up again before
			// using it.
			mSurfaceview = null;
			mSurfaceHolder = null;
			MyLog.d(TAG, "surfaceDestroyed: clean finished");
		}

	}

	/**
	 * Opens a camera off the UI thread, trying the default camera, then id 1, then id 0 (the last
	 * two only on API 9 and up), then returns to the UI thread to start preview or, if none
	 * opened, keep recording disabled and show the not-found toast.
	 */
	class StartCameraThread extends Thread {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			MyLog.d(TAG, "start camera thread run");

			if (mCamera == null) {
				try {
					mCamera = Camera.open();
				} catch (Exception e) {
					MyLog.e(TAG, "camera open failed ");
					mCamera = null;
				}
			}

			if ((mCamera == null) && (Build.VERSION.SDK_INT >= 9)) {
				try {
					mCamera = Camera.open(1);
				} catch (Exception e) {
					MyLog.e(TAG, "front camera open failed ");
					mCamera = null;
				}
			}

			if ((mCamera == null) && (Build.VERSION.SDK_INT >= 9)) {
				try {
					mCamera = Camera.open(0);
				} catch (Exception e) {
					MyLog.e(TAG, "back camera open failed ");
					mCamera = null;
				}
			}

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// If the activity paused while the camera was opening, onPause has already
					// run, so the camera just opened is released instead of being held in the
					// background.
					if (isPaused) {
						releaseCamera();
						return;
					}
					if (mCamera != null) {
						mRecordButton.setClickable(true);
						try {
							MyLog.d(TAG,
									"start camera thread try to start preview");
							// Uses whichever holder init or the surface callbacks stored last; any
							// failure releases the camera.
							mCamera.setPreviewDisplay(mSurfaceHolder);
							mCamera.startPreview();
							isPreviewMode = true;
						} catch (Exception e) {
							releaseCamera();
						}
					} else {
						mRecordButton.setClickable(false);
						showToast(R.string.camera_not_found);
					}
				}
			});
		}
	}

	/**
	 * Copies the recorded file with FileUtil.saveFileToSavePath on a worker thread, then shows the
	 * saved toast on the UI thread; nothing happens when videoPath is null.
	 */
	class VideoSaveThread extends Thread {

		@Override
		public void run() {
			if (videoPath != null) {
				FileUtil.saveFileToSavePath(mContext, videoPath);

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showToast(R.string.save_hint);
					}
				});

			}
		}
	}

	private static final String TAG = "VideoRecorderView";

	/**
	 * recordDuration counts seconds; recording stops at 60, and the countdown hint covers the last
	 * RECORDING_TIME_COUNTDOWN (10) of them.
	 */
	private final static int MAX_RECORDING_TIME = 60;
	private final static int RECORDING_TIME_COUNTDOWN = 10;
	/**
	 * These what codes are shared by mTimerHandler and MyHandler; mTimerHandler forwards each of
	 * them to MyHandler, and reposts 0 and 3 to itself.
	 */
	private static final int TIME_UPDATE_COMMAND = 0;
	private static final int RECORD_STOP_COMMAND = 1;
	private static final int RECORD_COUNTDOWN_COMMAND = 2;

	private static final int DOT_TWINKLE_COMMAND = 3;
	private static final int TIME_UPDATE_PERIOD = 1000;
	private static final int DOT_TWINKLE_PEROID = 500;

	private static final int READY_STOP_COMMAND = 4;
	/**
	 * Seconds of recording before the record button can stop it.
	 */
	private static final int READY_STOP_TIME = 2;

	private Toast mToast = null;

	/**
	 * Stays 1 below API 9, where Camera.getNumberOfCameras is not called; it decides whether the
	 * switch button shows and which toast a failed start uses.
	 */
	private int numberOfCameras = 1;
	/**
	 * Not reassigned in this class, so switchCamera's choice rests on isFrontCamera.
	 */
	private int defaultCameraId = 0;
	private int recordDuration = 0;

	// mediarecorder used to record
	private MediaRecorder mMediaRecorder;
	private Camera mCamera;
	private boolean isPreviewMode = false;
	private boolean isFrontCamera = false;

	private boolean isRecording = false;
	/**
	 * Set once a recorder starts and not cleared here; it enables the play button, makes onPause
	 * call stopRecording and makes onResume show the last clip's thumbnail.
	 */
	private boolean isRecorderStarted = false;
	private boolean isFirstTime = true;
	/**
	 * Starts true so the first press records at once; stopRecording clears it and the save button
	 * sets it again.
	 */
	private boolean isVideoSaved = true;
	/**
	 * Read by StartCameraThread's UI step to release a camera that finished opening after onPause.
	 */
	private boolean isPaused = false;

	int currentapiVersion = android.os.Build.VERSION.SDK_INT;
	private int timeCount = 10;
	private String fromActivity = "";

	// handler for timer
	private static Handler mTimerHandler;

	// handler for update ui from other threads
	private Handler mUIThreadHandler;

	// view components
	private ImageButton mRecordButton;
	private ImageButton mSwitchButton;

	private Button mSaveButton;
	private Button mSendButton;
	private ImageButton mPlayVideoButton;
	private TextView mRecordHintView;
	private TextView mTimerTextView;
	private LinearLayout mTimeLayout;
	private ImageView mRecordDot;
	private ImageView mVideoMask;

	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceview;
	private VideoRecorderView mContext;

	/**
	 * -1 means no size is known for videoPath, which makes the hint ask to record again.
	 */
	private long videoSize = -1;
	private String videoPath = "";
	private String thumbnailPath = "";
	/**
	 * Set while the confirm dialog is showing so repeated presses don't open a second one.
	 */
	private boolean dialogFlag = false;
	private int videoDuration;

	/**
	 * Asks before a new recording replaces an unsaved clip; confirming deletes the old file and
	 * starts recording, and either button clears dialogFlag.
	 */
	private void showConfirmDialog() {
		new AlertDialog.Builder(this).setMessage("重拍将删除之前拍摄的视频").setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(
						"确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								FileUtil.deleteFile(videoPath);
								startRecording();
								dialogFlag = false;
							}
						}).setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialogFlag = false;
							}
						}).show();
	}

	/**
	 * Configures a recorder on the unlocked camera for a 176x144 H.264 video with AAC audio in a
	 * 3GP file at videoPath, previewing on the current surface. The setter order follows
	 * MediaRecorder's states: sources before output format, format before encoders and size.
	 */
	private void initMediaRecorder() {
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setCamera(mCamera);
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mMediaRecorder.setVideoSize(176, 144);
		mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
		mMediaRecorder.setOutputFile(videoPath);
	}

	/**
	 * Like initMediaRecorder but with the platform's default video encoder and no fixed video
	 * size; startRecording uses it when preparing the first configuration throws.
	 */
	private void initMediaRecorder2() {
		MyLog.d(TAG, "init 2");
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setCamera(mCamera);
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
		mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
		mMediaRecorder.setOutputFile(videoPath);
	}

	/**
	 * Stops then releases the recorder; stop can throw when nothing was recorded, which is logged
	 * so release still runs. Once the field is null, further calls only log.
	 */
	private void releaseMediaRecorder() {
		MyLog.d(TAG, "release meidarecorder");
		if (mMediaRecorder != null) {
			try {
				MyLog.d(TAG, "release meidarecorder-->stop ");
				mMediaRecorder.stop();
				MyLog.d(TAG, "release meidarecorder stop finish");
			} catch (Exception e) {
				MyLog.d(TAG, "mediarecorder stop failed when release");
			}
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
	}

	/**
	 * Does nothing without an open camera. Otherwise it hides the result controls, stops preview
	 * and unlocks the camera so MediaRecorder can take it, names a new output file and tries two
	 * recorder configurations.
	 */
	private void startRecording() {
		if (mCamera != null) {
			MyLog.d(TAG, "start recording!");

			isFirstTime = false;
			// Re-enabled by READY_STOP_COMMAND two seconds in, or straight away below if the
			// recorder could not start.
			mRecordButton.setClickable(false);

			mSurfaceview = (SurfaceView) mContext
					.findViewById(R.id.surfaceview);
			mSurfaceview.setVisibility(View.VISIBLE);
			mVideoMask.setVisibility(View.INVISIBLE);
			mPlayVideoButton.setVisibility(View.INVISIBLE);
			mSendButton.setVisibility(View.INVISIBLE);
			mSaveButton.setVisibility(View.INVISIBLE);

			// stop the preview and unlock the camera
			if ((mCamera != null) && (isPreviewMode)) {
				try {
					mCamera.stopPreview();
				} catch (Exception e) {
					MyLog.d(TAG, "camera can not stop preview:"
							+ e.toString());
				}
				try {
					mCamera.unlock();
				} catch (Exception e) {
					MyLog.d(TAG, "camera can not unlocked:"
							+ e.toString());
				}
				isPreviewMode = false;
			}

			// then new videoPath
			videoPath = UIUtil.createDateFilePathForVideo();
			MyLog.d(TAG, "video saved and the path is:"
					+ videoPath);

			try {
				initMediaRecorder();
			} catch (Exception e) {
				MyLog.d(TAG, "mMediaRecorder init error:"
						+ e.toString());
				mMediaRecorder.reset();
				releaseMediaRecorder();
			}

			try {
				// Prepare configured MediaRecorder
				if (mMediaRecorder != null)
					mMediaRecorder.prepare();
			} catch (Exception e) {
				MyLog.d(TAG,
						"mMediaRecorder prepare error:"
								+ e.toString());
				releaseMediaRecorder();

				// try again with the default encoder
				try {
					initMediaRecorder2();
					mMediaRecorder.prepare();
				} catch (Exception e1) {
					MyLog.d(TAG, "mMediaRecorder init error:"
							+ e1.toString());
					mMediaRecorder.reset();
					releaseMediaRecorder();
				}
			}

			// mMediaRecorder is null here whenever both configurations failed, and the rest of the
			// method uses that to detect failure.
			try {
				// if recorder is prepared
				if (mMediaRecorder != null) {
					mMediaRecorder.start();
					isRecorderStarted = true;
				}
			} catch (Exception e) {
				mMediaRecorder.reset();
				releaseMediaRecorder();
			}

			// Set even if start failed; the else branch below resets it.
			isRecording = true;
			mRecordButton.setImageResource(R.drawable.btn_video_stop);

			if (mMediaRecorder != null) {
				mSwitchButton.setVisibility(View.GONE);
				mTimeLayout.setVisibility(View.VISIBLE);
				mTimerTextView.setVisibility(View.VISIBLE);
				mRecordDot.setVisibility(View.VISIBLE);
				mRecordHintView.setText("点击红点停止拍摄");

				// One message starts each loop: the first TIME_UPDATE is handled at once, so
				// recordDuration becomes 1 immediately and then grows by one per
				// TIME_UPDATE_PERIOD until removeMessages clears the loop.
				mTimerHandler.sendEmptyMessage(TIME_UPDATE_COMMAND);
				mTimerHandler.sendEmptyMessage(DOT_TWINKLE_COMMAND);
			} else {
				// If the recorder did not start, the UI goes back to the start state; with more
				// than one camera a hint to switch is shown, with one camera the error toast.
				mRecordButton.setClickable(true);
				isRecording = false;
				mRecordButton.setImageResource(R.drawable.btn_video_start);
				if (numberOfCameras > 1) {
					showToast(R.string.camera_switch_hint);
				} else {
					showToast(R.string.camera_switch_error);
				}
			}
		}
	}

	/**
	 * Acts only while a recorder exists: it releases it, shows play, send and save, shows the file
	 * size or a retry hint, marks the clip unsaved, resets the counters and timer loops, and
	 * leaves the camera unlocked with preview off.
	 */
	private void stopRecording() {
		MyLog.d(TAG, "stop recording!");

		mRecordButton.setClickable(false);

		if (mMediaRecorder != null) {
			MyLog.d(TAG, " mediarecorder is not null ");
			releaseMediaRecorder();
			MyLog.d(TAG, " mediarecorder is  null ");
			isRecording = false;
			mRecordButton.setImageResource(R.drawable.btn_video_start);

			mPlayVideoButton.setVisibility(View.VISIBLE);
			mSendButton.setVisibility(View.VISIBLE);
			mSaveButton.setVisibility(View.VISIBLE);
			mRecordButton.setClickable(true);
			mSaveButton.setClickable(true);
			mRecordDot.setVisibility(View.VISIBLE);

			// For example 153856 bytes shows as 150.25KB through fileSizeFormat.
			videoSize = FileUtil.getFileSize(videoPath);
			if (videoSize == -1) {
				mRecordHintView.setText("点击红点重新拍摄");
			} else {
				mRecordHintView.setText(fileSizeFormat(videoSize));
			}

			// not saved yet
			isVideoSaved = false;
			recordDuration = 0;
			timeCount = RECORDING_TIME_COUNTDOWN;
			mTimerHandler.removeMessages(0);
			mTimerHandler.removeMessages(3);

			releaseMediaRecorder();

			if (mCamera != null) {
				mCamera.stopPreview();
				try {
					mCamera.unlock();
				} catch (Exception e) {
					MyLog.d(TAG, "camera can not unlocked:"
							+ e.toString());
				}
				isPreviewMode = false;
			}
		}
	}

	/**
	 * Stops preview, logging any failure, then releases the camera and nulls the field; later
	 * calls only log.
	 */
	@SuppressLint("NewApi")
	private void releaseCamera() {
		MyLog.d(TAG, "release camera!!!");
		if (mCamera != null) {
			MyLog.d(TAG, "mCamera is not null");
			try {
				mCamera.stopPreview();
				isPreviewMode = false;
			} catch (Exception e) {
				MyLog.d(TAG, "camera stop preview failed:"
						+ e.toString());
			}
			mCamera.release();
			MyLog.d(TAG, "camera release success");
			mCamera = null;
		}
	}

	/**
	 * Releases the current camera and opens id 1 when on the back camera, otherwise id 0, then
	 * restarts preview on the stored holder. Both buttons are disabled meanwhile and re-enabled at
	 * the end even when opening failed, in which case mCamera stays null and the switch hint toast
	 * shows.
	 */
	@SuppressLint("NewApi")
	private void switchCamera() {
		mSwitchButton.setClickable(false);
		mRecordButton.setClickable(false);
		releaseCamera();

		if ((isFrontCamera == false) && (defaultCameraId == 0)) {

			// try to open front camera
			MyLog.d(TAG, "try to open front camera");

			try {
				mCamera = Camera.open(1);
				isFrontCamera = true;
			} catch (Exception e) {
				MyLog.e(TAG, "try to open front camera failed");
			}
		} else {
			// try to open back camera
			MyLog.d(TAG, "try to open back camera");

			try {
				mCamera = Camera.open(0);
				isFrontCamera = false;
			} catch (Exception e) {
				MyLog.d(TAG, "try to open back camera failed");
			}
		}

		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(mSurfaceHolder);
				MyLog.d(TAG, "start preview");
				mCamera.startPreview();
				isPreviewMode = true;
			} catch (Exception e) {
				MyLog.d(TAG, "start preview failed");
				releaseCamera();
			}
		} else {
			showToast(R.string.camera_switch_hint);
		}
		mSwitchButton.setClickable(true);
		mRecordButton.setClickable(true);
	}

	/**
	 * Window features and flags are set before setContentView, since requestWindowFeature must
	 * come before content is added; fromActivity is later passed on to the preview activity and
	 * the send broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MyLog.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// landscape and full screen
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.video_recorder);
		mContext = this;
		fromActivity = this.getIntent().getStringExtra("from_activity");
		init();
	}

	/**
	 * Reuses one Toast so a new message replaces the current one rather than queuing behind it.
	 */
	public void showToast(int toastResource) {
		if (mToast == null) {
			mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		}
		mToast.setText(toastResource);
		mToast.show();
	}

	/**
	 * Binds the views, registers PreviewHandler on the surface holder and wires the buttons; the
	 * push-buffers surface type is what camera preview needs on older platforms.
	 */
	@SuppressLint("NewApi")
	private void init() {
		mTimeLayout = (LinearLayout) mContext.findViewById(R.id.timer_layout);
		mRecordDot = (ImageView) mContext.findViewById(R.id.record_dot_hint);
		mVideoMask = (ImageView) mContext.findViewById(R.id.videothumb);
		mPlayVideoButton = (ImageButton) mContext.findViewById(R.id.ib_play);
		mSaveButton = (Button) mContext.findViewById(R.id.btn_video_save);
		mSendButton = (Button) mContext.findViewById(R.id.btn_video_send);

		mRecordHintView = (TextView) mContext.findViewById(R.id.tv_video_hint);
		mTimerTextView = (TextView) mContext.findViewById(R.id.tv_timercount);

		mRecordButton = (ImageButton) mContext.findViewById(R.id.btn_record);
		mSwitchButton = (ImageButton) mContext.findViewById(R.id.btn_switch);

		// initialize the surface view
		mSurfaceview = (SurfaceView) mContext.findViewById(R.id.surfaceview);
		mSurfaceHolder = mSurfaceview.getHolder();
		mSurfaceHolder.addCallback(new PreviewHandler());
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// 播放视频
		mPlayVideoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only after a recording has started: opens RecordedVideoPreview with the path,
				// save state and a label such as "00:12 / 150.25KB", then closes this screen.
				if (isRecorderStarted) {

					Intent i = new Intent(VideoRecorderView.this,
							RecordedVideoPreview.class);
					i.putExtra("video_path", videoPath);
					i.putExtra("from_activity", fromActivity);
					i.putExtra("isVideoSaved", isVideoSaved);
					i.putExtra("videoInfo",
							timeToString(videoDuration) + " / "
									+ fileSizeFormat(videoSize));

					startActivity(i);
					finish();
				}

			}
		});

		// 发送视频
		mSendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Writes a thumbnail for the clip, broadcasts the video path and thumbnail path
				// with the custom action, and finishes.
				if (videoPath != null) {
					thumbnailPath = UIUtil.saveThumbnailToFile(videoPath);

					Intent i = new Intent("weiyouActionGetRecordVideo");
					i.putExtra("video_path", videoPath);
					i.putExtra("video_preview_image_path", thumbnailPath);
					i.putExtra("from_activity", fromActivity);

					sendBroadcast(i);
					finish();
				}
			}
		});

		mSaveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// isVideoSaved is set as soon as the copy thread starts, and the button is
				// disabled so the same clip is not copied again.
				Thread t = new VideoSaveThread();
				t.start();
				isVideoSaved = true;
				mSaveButton.setClickable(false);
			}
		});

		mRecordButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An unsaved earlier clip opens the confirm dialog, whose confirm button starts
				// recording; a saved clip, or the first run where isVideoSaved is still true,
				// records directly.
				if (!isRecording) {
					if ((isVideoSaved == false) && (!isFirstTime)
							&& (!dialogFlag)) {
						dialogFlag = true;
						showConfirmDialog();
					}
					if (isVideoSaved) {
						startRecording();
					}
				} else {
					// recording is now
					dialogFlag = false;
					stopRecording();
				}

			}
		});

		mSwitchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switchCamera();
			}
		});

	}

	@Override
	protected void onStart() {
		MyLog.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		MyLog.d(TAG, "onDestroy");
	}

	/**
	 * Returns the screen to its start state, keeps recording disabled until StartCameraThread has
	 * a camera, and creates both handlers anew; if a clip already exists it shows its thumbnail,
	 * size and result buttons instead of the switch button.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {

		super.onResume();
		MyLog.d(TAG, "onResume");
		isPaused = false;
		timeCount = RECORDING_TIME_COUNTDOWN;
		Looper looper = Looper.getMainLooper();
		mUIThreadHandler = new MyHandler(looper);
		mRecordHintView.setVisibility(View.VISIBLE);
		mRecordHintView.setText("点击红点开始拍摄");

		mTimeLayout.setVisibility(View.INVISIBLE);
		mTimerTextView.setVisibility(View.INVISIBLE);
		mRecordDot.setVisibility(View.INVISIBLE);
		mPlayVideoButton.setVisibility(View.INVISIBLE);
		mSendButton.setVisibility(View.INVISIBLE);
		mSaveButton.setVisibility(View.INVISIBLE);

		isRecording = false;
		mRecordButton.setImageResource(R.drawable.btn_video_start);

		// disable the record button until the camera is open
		mRecordButton.setClickable(false);

		// Camera.getNumberOfCameras exists from API 9.
		if (currentapiVersion >= 9) {
			numberOfCameras = Camera.getNumberOfCameras();
		}

		if (numberOfCameras > 1)
			mSwitchButton.setVisibility(View.VISIBLE);

		// 相机未打开时，在后台线程中打开
		if (mCamera == null) {
			MyLog.d(TAG, "onResume-->camera open");
			StartCameraThread t = new StartCameraThread();
			t.start();
		}

		// 录制定时器
		mTimerHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == DOT_TWINKLE_COMMAND) {
					mTimerHandler.sendMessageDelayed(mTimerHandler
							.obtainMessage(DOT_TWINKLE_COMMAND),
							DOT_TWINKLE_PEROID);
					mUIThreadHandler.sendEmptyMessage(DOT_TWINKLE_COMMAND);
				} else {

					recordDuration++;
					mTimerHandler.sendMessageDelayed(mTimerHandler
							.obtainMessage(TIME_UPDATE_COMMAND),
							TIME_UPDATE_PERIOD);
					mUIThreadHandler.sendEmptyMessage(TIME_UPDATE_COMMAND);

					// 最后10秒显示倒计时
					if (recordDuration >= MAX_RECORDING_TIME
							- RECORDING_TIME_COUNTDOWN) {
						mUIThreadHandler
								.sendEmptyMessage(RECORD_COUNTDOWN_COMMAND);
					}

					if (recordDuration == MAX_RECORDING_TIME) {
						mUIThreadHandler.sendEmptyMessage(RECORD_STOP_COMMAND);
					}

					if (recordDuration == READY_STOP_TIME) {
						mUIThreadHandler.sendEmptyMessage(READY_STOP_COMMAND);
					}
				}
			}
		};

		// 如果已录制过，则显示按钮和视频缩略图
		if (isRecorderStarted) {
			mSendButton.setVisibility(View.VISIBLE);
			mSaveButton.setVisibility(View.VISIBLE);
			if ((videoPath != null) && (currentapiVersion > 7)) {
				Bitmap bitmap = null;
				// if it is api version 8 then get the frame
				try {
					bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, 2);
				} catch (Exception ex) {
					bitmap = null;
				}

				if (bitmap != null) {

					mVideoMask = (ImageView) mContext
							.findViewById(R.id.videothumb);
					// Measured sizes are 0 before layout, in which case the bitmap is shown
					// unscaled.
					int sizeWidth = mVideoMask.getMeasuredWidth();
					int sizeheight = mVideoMask.getMeasuredHeight();
					MyLog.d(TAG, "bitmap width:" + sizeWidth + "height:"
							+ sizeheight);

					if (sizeWidth > 0 && sizeheight > 0) {
						try {
							bitmap = BitmapUtil.scaleImageToFixSize(bitmap,
									sizeWidth, sizeheight);
						} catch (Exception e) {
							MyLog.d(TAG,
									"bitmap mask resize failed ");
						}
					}
					mVideoMask.setImageBitmap(bitmap);
				}

			}

			mVideoMask.setVisibility(View.VISIBLE);
			mSurfaceview = (SurfaceView) mContext
					.findViewById(R.id.surfaceview);

			mPlayVideoButton.setVisibility(View.VISIBLE);

			if (videoSize == -1) {
				mRecordHintView.setText("点击红点重新拍摄");
			} else {
				mRecordHintView.setText(fileSizeFormat(videoSize));
			}
			mSwitchButton.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Ends any recording and frees the camera so it is not held in the background; onResume
	 * reopens it. isPaused makes a StartCameraThread still running release the camera it opens.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		MyLog.d(TAG, "onPause");
		isPaused = true;

		// 如果已开始录制，则停止录制
		if (isRecorderStarted)
			stopRecording();

		if (mMediaRecorder != null) {
			releaseMediaRecorder();// if you are using MediaRecorder, release it
			// first
			recordDuration = 0;
			mTimerHandler.removeMessages(2);
			mTimerHandler.removeMessages(0);
		}

		releaseCamera();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		MyLog.d(TAG, "onRestart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		MyLog.d(TAG, "onStop");

	}

	/**
	 * Converts bytes to kilobytes rounded to two decimals: 153856 bytes gives 150.25KB.
	 */
	private String fileSizeFormat(long value) {

		double size = value / 1024.0;
		size = Math.round(size * 100.0) / 100.0;
		return size + "KB";
	}

	/**
	 * Formats seconds as two-digit mm:ss: 75 gives 01:15 and 7 gives 00:07; minutes above 99 print
	 * all their digits.
	 */
	private String timeToString(int time) {
		String result = null;

		if (time >= 60) {
			int m = time / 60;
			String min = null;
			if (m > 9) {
				min = m + "";
			} else {
				min = "0" + m;
			}

			int s = time % 60;
			String second = null;
			if (s > 9) {
				second = s + "";
			} else {
				second = "0" + s;
			}

			result = min + ":" + second;
		} else {
			result = "00:";

			if (time > 9) {
				result += time;
			} else {
				result += "0" + time;
			}
		}
		return result;
	}

}
