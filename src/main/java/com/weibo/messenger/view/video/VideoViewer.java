/*
 * Plays a video file with a standard MediaController and lets the user save a copy or go back.
 * onCreate reads video_path and wires the controls; onResume reloads the file and seeks to the
 * position stored by the last onPause, starting playback only on the first resume and leaving
 * later resumes paused. Save copies the file on a background thread and shows a toast when done.
 */
package com.weibo.messenger.view.video;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.view.AbstractView;

public class VideoViewer extends AbstractView {

    private static final String TAG = "videoviewer";

    private VideoViewer mContext;
    private VideoView mVideoView;
    private Button mSaveButton;
    private Button mBackButton;
    private MediaController mMediaController;
    private Toast mToast;
    /**
     * Milliseconds; the initial 10 makes the first resume seek 10 ms into the clip.
     */
    private int currentPosition = 10;
    private String videoPath;
    /**
     * True until the first onResume; later resumes keep the video paused at the restored position
     * instead of playing it.
     */
    private boolean isFirstFlag = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.download_video_viewer);
      mContext   = this;
      mToast = Toast.makeText(mContext,"", Toast.LENGTH_SHORT);
      mVideoView = (VideoView) findViewById(R.id.mvideo_viewer);
      mBackButton = (Button) findViewById(R.id.btnBack);
      mSaveButton = (Button) findViewById(R.id.btnSave);
      videoPath = this.getIntent().getExtras().getString("video_path");
      mMediaController = new MediaController(mContext);
      mMediaController.setAnchorView(mVideoView);
      mVideoView.setMediaController(mMediaController);
      mVideoView.setKeepScreenOn(true);
      
      mSaveButton.setOnClickListener(new View.OnClickListener() {
        
                @Override
                public void onClick(View v) {

                    new VideoSaveThread().start();

                    // Disabling the button keeps repeated taps from starting another copy thread.
                    mSaveButton.setClickable(false);

                }
            });
      
      mBackButton.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
              finish();
          }
      });
  }

    @Override
    protected void onResume() {
      super.onResume();
      // With a null path nothing is loaded and no message is shown, unlike the recording preview.
      if(videoPath != null) {
          mVideoView.setVideoPath(videoPath);
          if(!Build.MODEL.contains("880")) {
              mVideoView.seekTo(currentPosition);
          }
          if(isFirstFlag){
              mVideoView.start();
          }else {
              mVideoView.pause();
          }
          isFirstFlag = false;
      }
    }

    @Override
    protected void onPause() {
      super.onPause();
      MyLog.d(TAG, "onPause");
      mVideoView.setKeepScreenOn(false);
      currentPosition = mVideoView.getCurrentPosition();
      // Pausing here, together with isFirstFlag, leaves the viewer paused when the user comes
      // back.
      mVideoView.pause();
    }

    public void showToast(int toastResource){
      mToast.setText(toastResource);
      mToast.show();
    }

    
    class VideoSaveThread extends Thread{
      @Override
      public void run() {
          // Copies through FileUtil off the UI thread, then posts the save toast to the UI thread.
          if(videoPath != null){
              FileUtil.saveFileToSavePath(mContext, videoPath);
              VideoViewer.this.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                  showToast(R.string.save_hint);
                    
                }
              });
              
        }
      }
    }
}
