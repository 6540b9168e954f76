/*
 * Shows a just-recorded video in full-screen landscape and lets the user replay, save, send or
 * re-record it. onCreate reads the path, saved flag and info text from the launching intent,
 * writes a thumbnail and wires the controls; onResume then loads and starts the video, and onPause
 * stores the position that the next resume seeks back to. Send broadcasts the video and thumbnail
 * paths and closes, save copies the file on a background thread, and re-record returns to
 * VideoRecorderView, first asking to delete the file if it was never saved.
 */
package com.weibo.messenger.view.video;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.AbstractView;

public class RecordedVideoPreview extends AbstractView {

    private static final String TAG = RecordedVideoPreview.class.getSimpleName();

    private RecordedVideoPreview mContext;
    private VideoView mVideoView;
    private Button mSaveButton;
    private Button mSendButton;
    private ImageButton mRecordButton;
    private ImageButton mPlayVideoButton;
    private TextView mRecordHintView;
    /**
     * Playback position in milliseconds, restored on resume; the initial 10 makes the first resume
     * seek 10 ms into the clip.
     */
    private int currentPosition = 10;
    private String videoPath;
    private Toast mToast;
    private String fromActivity = "";// 启动录制的来源页面
    private boolean isVideoSaved = false;// 保存视频的状态
    private String videoInfo;
    private String thumbnailPath;// 保存该视频的截图
    /**
     * Set once the delete-and-re-record dialog is confirmed; while it is true, further record
     * clicks on an unsaved video do nothing.
     */
    private boolean dialogFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 全屏并强制横屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.recorded_video_preview);
        mContext = this;
        // 初始化Toast
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);

        // Passed on unchanged both to the recorder intent and to the send broadcast.
        fromActivity = getIntent().getStringExtra("from_activity");
        // These extras are read through getExtras() directly, so the launching intent must carry a
        // Bundle; a missing key yields null or false.
        videoPath = this.getIntent().getExtras().getString("video_path");
        isVideoSaved = this.getIntent().getExtras().getBoolean("isVideoSaved");
        videoInfo = this.getIntent().getExtras().getString("videoInfo");
        //保存视频截图
        if(videoPath != null){
        	// Written once per onCreate, before playback; this path is what the send broadcast
        	// carries as video_preview_image_path.
        	thumbnailPath = UIUtil.saveThumbnailToFile(videoPath);
        	MyLog.d(TAG, "save path:" + thumbnailPath);
        }
        
        

        // find Views.
        mRecordHintView = (TextView) mContext.findViewById(R.id.tv_video_hint);
        mVideoView = (VideoView) mContext.findViewById(R.id.video_preview);
        mPlayVideoButton = (ImageButton) mContext.findViewById(R.id.ib_play);
        mSaveButton = (Button) mContext.findViewById(R.id.btn_video_save);
        mSendButton = (Button) mContext.findViewById(R.id.btn_video_send);
        mRecordButton = (ImageButton) mContext.findViewById(R.id.btn_record);
        
        mSaveButton.setVisibility(View.VISIBLE);
        mSendButton.setVisibility(View.VISIBLE);
        mRecordButton.setVisibility(View.VISIBLE);
        mRecordHintView.setText(videoInfo);

        mVideoView.setKeepScreenOn(true);

        mVideoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN toggles playback and reports the event as handled; other
                // actions return false, so one tap toggles once.
                boolean isHandled = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mVideoView.isPlaying()) {
                        mVideoView.pause();
                        mPlayVideoButton.setVisibility(View.VISIBLE);
                    } else {
                        mVideoView.start();
                        mPlayVideoButton.setVisibility(View.INVISIBLE);
                    }
                    isHandled = true;
                }
                return isHandled;
            }
        });

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Hides the play overlay 100 ms after the media is prepared; onResume has already
                // called start, so the overlay clears once playback can run.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mPlayVideoButton.setVisibility(View.INVISIBLE);

                    }
                }, 100);
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of the clip the overlay comes back so the user can tap to start it
                // again.
                mPlayVideoButton.setVisibility(View.VISIBLE);
            }
        });

        mPlayVideoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                    mPlayVideoButton.setVisibility(View.VISIBLE);
                } else {
                    mVideoView.start();
                    mPlayVideoButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        mRecordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A saved video stays on disk, so re-recording goes straight to the recorder; an
                // unsaved one first goes through the confirm dialog, which deletes it.
                if (isVideoSaved) {
                    Intent intent = new Intent(RecordedVideoPreview.this, VideoRecorderView.class);
                    intent.putExtra("from_activity", fromActivity);
                    startActivity(intent);
                    finish();
                } else {
                    if (dialogFlag == false) {
                        showConfirmDialog();
                    }
                }
            }
        });

        mSendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyLog.d(TAG, "send button clicked");
                // A custom broadcast action: any receiver registered for it gets the video path,
                // thumbnail path and origin page, and this screen closes right after sending.
                Intent intent = new Intent("weiyouActionGetRecordVideo");
                intent.putExtra("video_path", videoPath);
                intent.putExtra("video_preview_image_path", thumbnailPath);
                intent.putExtra("from_activity", fromActivity);
                sendBroadcast(intent);
                finish();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // isVideoSaved is set here rather than when the copy thread finishes, and the
                // button is made unclickable so repeated taps do not start another copy.
                new VideoSaveThread().start();
                isVideoSaved = true;
                mSaveButton.setClickable(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reloads the file and seeks to the position saved by onPause, except on
        // devices whose Build.MODEL contains "880", where the seek is skipped.
        if (videoPath != null) {
            MyLog.d(TAG, "video path:" + videoPath);
            mVideoView.setVideoPath(videoPath);
            if (!Build.MODEL.contains("880")) {
                mVideoView.seekTo(currentPosition);
            }
            mVideoView.start();
        } else {
            // With no path, nothing can be played or sent, so send is disabled and a not-found
            // toast is shown, while save and re-record stay active.
            MyLog.d(TAG, "video path is null");
            mSendButton.setClickable(false);
            showToast(R.string.video_not_found);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        MyLog.d(TAG, "onPause");
        mVideoView.setKeepScreenOn(false);
        currentPosition = mVideoView.getCurrentPosition();
    }

    public void showToast(int toastResource) {
        mToast.setText(toastResource);
        mToast.show();
    }

    private void showConfirmDialog() {

        // Confirm deletes the recorded file and opens the recorder with the same origin page;
        // cancel only dismisses, and setCancelable(false) means back cannot close the dialog.
        new AlertDialog.Builder(this).setMessage("重拍将删除之前拍摄的视频").setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogFlag = true;
                        FileUtil.deleteFile(videoPath);
                        Intent intent = new Intent(RecordedVideoPreview.this,
                                VideoRecorderView.class);
                        intent.putExtra("from_activity", fromActivity);
                        startActivity(intent);
                        finish();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    /**
     * Copies the video with FileUtil off the UI thread, then posts the save toast to the UI
     * thread; nothing is reported when videoPath is null.
     */
    class VideoSaveThread extends Thread {
        @Override
        public void run() {
            if (videoPath != null) {
                FileUtil.saveFileToSavePath(mContext, videoPath);
                RecordedVideoPreview.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showToast(R.string.save_hint);

                    }
                });

            }
        }
    }
}
