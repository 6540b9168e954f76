package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.component.BackgroundView;
import com.weibo.messenger.view.cropimage.PickImageResultTask;

import java.io.File;
import java.util.HashMap;

/**
 * Chat screen for a poi-topic multi-chat. Every service broadcast sent here uses the action
 * "weiyouUserLogInAndOut" with ThreadCategory 6. Its preference keys end in "_poi", which keeps
 * them apart from keys without that suffix.
 */
@SuppressLint({"ParserError", "ParserError"})
public class MultiChatsPoiTopicBox extends ChatsBoxView implements SensorEventListener {
	private MultiChatsPoiTopicBox mContext;

    private Bitmap mAvatarBitmapSelf = null;

    private BackgroundView BV = null;


    // Decides what a tap on an attachment does. Expects item to hold "isdowloading" as Boolean,
    // "SmsFlag" as Integer and, for the third branch, "ContentSize" as Long. A missing entry
    // throws on unboxing.
    private void decideWhetherDownload(HashMap<String, Object> item, long progress, String body, long lid, int protocol) {
        boolean isDownloading = (Boolean)item.get("isdowloading");
        int flag = ((Integer)item.get("SmsFlag")).intValue();

        // First tap on a pending attachment (flag bit 4 set, nothing received yet) starts the
        // download and opens the viewer.
        if ((flag & 4) == 4 && progress == 0 && !isDownloading) {
        	// Set before the broadcast, so a repeated tap takes the isDownloading branch and only
        	// reopens the viewer instead of requesting the file twice.
        	item.put("isdowloading", true);
            Intent download = new Intent("weiyouUserLogInAndOut");
            download.putExtra("ActionType", 48);
            download.putExtra("ThreadCategory", 6);

        	// With no fid and a body without a dot, the body itself is the attachment id, e.g.
        	// body "abc123" gives AttchId "abc123". A body like "clip.mp4" sends its suffix and
        	// uses fid as the id.
        	if (TextUtils.isEmpty((String)item.get("fid")) && !body.contains(".")) {
        		download.putExtra("AttchId", body);
        	} else {
        		download.putExtra("Suffix", FileUtil.getSuffixNameOrEmpty(body));
        		download.putExtra("AttchId", (String)item.get("fid"));
        	}

            download.putExtra("SmsId", lid);
            download.putExtra("SHA1", (String)item.get("SHA1"));
            download.putExtra("SmsAddress", getChatNumber());
            download.putExtra("SmsProtocol", protocol);
            mContext.sendBroadcast(download);

            if (protocol == 4 || protocol == 3) {
            	UIUtil.openDownloadImageView(mContext, lid, (String)item.get("SmsSubject"), getChatNumber(), protocol);
            } else if (protocol == 1) {
            	UIUtil.openDownloadImageGallery(mContext, lid, mEarliestDate, 6, getChatNumber());
            }
        } else if (isDownloading) {
            if (protocol == 4 || protocol == 3) {
            	UIUtil.openDownloadImageView(mContext, lid, (String)item.get("SmsSubject"), getChatNumber(), protocol);
            } else if (protocol == 1) {
            	UIUtil.openDownloadImageGallery(mContext, lid, mEarliestDate, 6, getChatNumber());
            }
        } else if (protocol == 3 && !isDownloading && ((Integer)item.get("SmsFlag")).intValue() == 0 && progress == ((Long)item.get("ContentSize")).longValue()) {
        	Intent intent = new Intent("weiyouUserLogInAndOut");
            intent.putExtra("ActionType", 110);
            intent.putExtra("SmsId", lid);
            intent.putExtra("ThreadCategory", 6);
            this.sendBroadcast(intent);

            // Modify view visually
            item.put("SmsProgress", 0);
            // Flag 4 and isdowloading true make later taps fall into the branch above.
            item.put("SmsFlag", 4);
            item.put("isdowloading", true);

            // download
            Intent download = new Intent("weiyouUserLogInAndOut");
            download.putExtra("ActionType", 48); // Load attachment
            download.putExtra("ThreadCategory", 6);
            
        	if (TextUtils.isEmpty((String)item.get("fid")) && !body.contains(".")) {
        		download.putExtra("AttchId", body);
        	} else {
        		download.putExtra("Suffix", FileUtil.getSuffixNameOrEmpty(body));
        		download.putExtra("AttchId", (String)item.get("fid"));
        	}

            download.putExtra("SmsId", lid);
            download.putExtra("SHA1", (String)item.get("SHA1"));
            download.putExtra("SmsAddress", getChatNumber());
            download.putExtra("SmsProtocol", protocol);
            mContext.sendBroadcast(download);
            
            UIUtil.openDownloadImageView(mContext, lid, (String)item.get("SmsSubject"), getChatNumber(), protocol);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mAlphaRL.setVisibility(View.GONE);

        mAvatarBitmapSelf = BitmapUtil.getAvatarBitmap(mUserInfo.getString("UserAvatarPath", ""), mContext, mUserInfo.getInt("UserGender", 0));
        
        MyLog.d("MultiChatsPoiTopicBox", "ChatsBox - onResume()!");

        UIUtil.serviceStopped(mContext);
        // Get subject
        refreshSubject();

        // Stores the open chat as e.g. "12345_poi" for chat number 12345.
        mPrefs.edit().putString("phoneno", new StringBuilder(String.valueOf(getChatNumber())).append("_poi").toString()).commit();
        
        BV = (BackgroundView)findViewById(R.id.backgroundview);
        
        BV.SetView((int)mDisplayHeight, (int)mDisplayWidth);
        
        // The notification icon is shown when the notification flag for this chat is false.
        if (!WeiyouService.mTabCollection.getPoiTopicMultiChatNotificationFlag(Long.valueOf(getChatNumber()))) {
    		mNotificationIV.setVisibility(View.VISIBLE);
    	} else {
    		mNotificationIV.setVisibility(View.GONE);
    	}

    	UIUtil.getBackground(mContext, getChatNumber(), mPrefs, 6);
        
        // Runs after the views above are set up, so a member who is no longer in the group ends
        // with the input blocked.
        checkRemovedState();
        
    }
    
    private void checkRemovedState() {
        // Toasts are shown only for state 4 (frozen) and 3 (dismissed). Any state with isMeIn
        // false still blocks input.
        int state = WeiyouService.mTabCollection.poiTopicMultiChatsTable.getGroupState(getChatNumber());
        boolean isMeIn = WeiyouService.mTabCollection.poiTopicMultiChatsTable.isMeIn(getChatNumber());

        if (!isMeIn) {
            if (state == 4) {
                showToast(R.string.approving_frozen);
            }
            if (state == 3) {
                showToast(R.string.approving_dismiss);
            }
            
            mRightButton.setVisibility(View.INVISIBLE);
            
            View talk = findViewById(R.id.talk_block);
            talk.setVisibility(View.VISIBLE);
            // Swallow clicks so the blocked input area cannot be used
            talk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
            
            if (mInputmm != null && mSendEditText != null) {
                mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
            }

            if (mHorizontalScrollLayoutLinerLayout != null) {
                mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
            }

            if (mFunctionHorizontalScrollLayoutLinerLayout != null) {
                mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
            }
        } else {
        	mRightButton.setVisibility(View.VISIBLE);
            
            View talk = findViewById(R.id.talk_block);
            talk.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        MyLog.d("MultiChatsPoiTopicBox", "onBackPressed!");
        // Each back press closes one layer, in this order: emoji panel, function panel, doodle
        // panel. Only when none is open does the screen leave. These views are used without null
        // checks here.
        if (mHorizontalScrollLayoutLinerLayout.getVisibility() == View.VISIBLE) {
            mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
        } else if (mFunctionHorizontalScrollLayoutLinerLayout.getVisibility() == View.VISIBLE) {
            mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
        } else if (mDoodleRelativeLayout.getVisibility() == View.VISIBLE) {
            mDoodleRelativeLayout.setVisibility(View.GONE);
            mTextInputRL.setVisibility(View.VISIBLE);
            mFunctionHorizontalScrollLayoutLinerLayout.setVisibility(View.VISIBLE);
            mSendEditText.requestFocus();

            // When the SettingCommon4 preference is unset, its default follows the system
            // auto-rotate setting. Any value other than 0 or 1 keeps the previous mSettingCommon4.
            int accelerometerDefault = Settings.System.getInt(mContext.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);

            if (accelerometerDefault == 0) {
                mSettingCommon4 = mPrefs.getBoolean("SettingCommon4", false);
            }

            if (accelerometerDefault == 1) {
                mSettingCommon4 = mPrefs.getBoolean("SettingCommon4", true);
            }

            if (mSettingCommon4) {
                mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);// resume the Orientation
            }
        } else {
            // Returns to the first tab of TabMainFrame unless opened from the favorites view or no
            // weibo id is stored. The activity is finished in both cases.
            if (!getIntent().getBooleanExtra("FromFavoriteview", false) && !TextUtils.isEmpty(XmsConn.getWeiboId(mContext))) {
                int status = mPrefs.getInt("StatusUIInFront", 0);

                Intent intent = new Intent(mContext.getApplication().getBaseContext(),
                		TabMainFrame.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("StatusUIInFront", status);
                intent.putExtra("tab_index", 0);
                mContext.startActivity(intent);
            }
            super.onBackPressed();
        }
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim){
        super.overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterSensorListener();
        MyLog.d("MultiChatsPoiTopicBox", "ChatsBox - onPause()!");

        if(mMediaPlayer != null){
        	closeAudioPlayer();
        }

        if(mAudioRecorder != null){
        	closeAudioRecorder(true, false);
        }
    }
    
    @Override
    public void onStop() {
        MyLog.d("MultiChatsPoiTopicBox", "ChatsBox - onStop()!");

        // Persisting the current draft to preferences
        String draft = mSendEditText.getText().toString();
        mDrafts.edit().putString(new StringBuilder(String.valueOf(mChatNumber)).append("_poi").toString(), draft).commit();
        mDrafts.edit().putString(new StringBuilder(String.valueOf(mChatNumber)).append("_pic_poi").toString(), mSelectedImageFilePath).commit();
        mDrafts.edit().putInt(new StringBuilder(String.valueOf(mChatNumber)).append("_protocol_poi").toString(), mInsertTextBoxProtocol).commit();
        mDrafts.edit().putString(new StringBuilder(String.valueOf(mChatNumber)).append("_doodle_poi").toString(), mSelectedDoodleFilePath).commit();
        mDrafts.edit().putInt(new StringBuilder(String.valueOf(mChatNumber)).append("_position").toString(), mListView.getFirstVisiblePosition()).commit();

        if (mInputmm.isActive()) {
            MyLog.d("MultiChatsPoiTopicBox", "close mInputmm in on");
            mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
        }

        // Returns audio routing to normal once the screen is no longer visible.
        am.setMode(AudioManager.MODE_NORMAL);

        super.onStop();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // A break inside a case only leaves this switch. The resultCode switch below still runs.
        switch(requestCode) {

            case 1:
                if(resultCode == RESULT_OK) {
                    // Assumes a non-null result intent whenever the result is OK.
                    Uri selectedImage = imageReturnedIntent.getData();
                    String filePath = FileUtil.getPathFromUri(selectedImage, mContext);
                    doCropPhoto(new File(filePath)); // do the crop
                }
            break;

            case 1002:
                try {
                    if (resultCode == RESULT_OK) {
                        // A new PickImageResultTask starts only when checkTask returns false for
                        // the current one. Exceptions are logged and dropped.
                        if (!BitmapUtil.checkTask(pickImageResultTask)) {
                            pickImageResultTask = new PickImageResultTask(requestCode, imageReturnedIntent, mContext, OperatePictureActivity.class, mContext.getComponentName().getClassName()).execute();
                        }
                    }
                }
                catch(Exception e) {
                    MyLog.e("MultiChatsPoiTopicBox", e.getMessage(), e);
                }
            break;

            case 10:
                if (resultCode == RESULT_OK) {
                	MyLog.d("MultiChatsPoiTopicBox", "PICK_VIDEO");
                    if (imageReturnedIntent != null) {
                        Uri selectedVideo = imageReturnedIntent.getData();
                        String filePath = FileUtil.getPathFromUri(selectedVideo, mContext);
                        // Only 3gp and mp4 videos are accepted, compared case-insensitively.
                        if(!"3gp".equalsIgnoreCase(FileUtil.getExtensionName(filePath)) && !"mp4".equalsIgnoreCase(FileUtil.getExtensionName(filePath))) {
                        	showToast(R.string.format_not_support);
                        	break;
                        }
                        String thumbnail = UIUtil.saveThumbnailToFile(filePath);
                        MyLog.d("MultiChatsPoiTopicBox", "PICK_VIDEO: " + filePath + " thumbnail: " + thumbnail);
                        getRecordVideo(filePath, thumbnail);
                    }
                }
            break;

            case 13:
                if (resultCode == RESULT_OK) {
                	MyLog.d("MultiChatsPoiTopicBox", "pic");
                    Bitmap scaleImage = (Bitmap) imageReturnedIntent.getExtras().get("data");
                    // Scales the returned bitmap to height mHeight, keeping the aspect ratio. E.g.
                    // a 400x300 bitmap with mHeight 600 gives rate 0.5, scaleH 600 and scaleW 800.
                    float rate = (float)scaleImage.getHeight() / mHeight;
                    Bitmap changeScaleImage = null;

                    scaleH = ((float)scaleImage.getHeight()) / rate;
                    scaleW = ((float)scaleImage.getWidth()) / rate;

                    // Retry after freeing memory until the scaled bitmap can be created
                    while (changeScaleImage == null) {
                        try {
                            changeScaleImage = Bitmap.createScaledBitmap(scaleImage, (int)scaleW, (int)scaleH, true);
                            scaleImage.recycle();
                        } catch (Throwable e) {
                            MyLog.e("MultiChatsPoiTopicBox" ,"changScaleImage OOM:", e);
                            System.gc();
                            changeScaleImage = null;
                        }
                    }

                    mDoodleView.setBackBitmap(changeScaleImage);
                    mDoodleView.getmCanvas().drawColor(Color.WHITE);
                    mDoodleView.getmCanvas().drawBitmap(mDoodleView.getBackBitmap(), 0 ,0 , mDoodleView.getmPaint());
                    mDoodleView.setFlag(true);
                    mDoodleView.redrawOnBitmap();
                    mDoodleView.invalidate();
                }
            break;

            case 16:
                if (resultCode == RESULT_OK && imageReturnedIntent != null) {
                    long smsid = imageReturnedIntent.getLongExtra("SmsId", -1);
                    MyLog.d("MultiChatsPoiTopicBox", "Download Image Complete with smsid " + smsid);
                    // SmsId -1 means the extra was missing. Removing the cached item makes the
                    // list rebuild it, and a returned PATH is played in the system video player.
                    if (smsid > -1) {
                        mItemMap.remove(smsid);
                        notifyDataChanged();
                        if (!TextUtils.isEmpty(imageReturnedIntent.getStringExtra("PATH")))
                            UIUtil.callSystemVideoPlayer(mContext, imageReturnedIntent.getStringExtra("PATH"));
                    }
                }
            break;
            case 18:
                if (resultCode == RESULT_OK) {
                	MyLog.d("MultiChatsPoiTopicBox", "doodle finish");
                    getDoodle(imageReturnedIntent.getStringExtra("PATH"));
                }
                break;

            case 1003:
                if (resultCode == RESULT_OK && imageReturnedIntent != null) {
                    Uri selectedImage = imageReturnedIntent.getData();
                    String filePath = FileUtil.getPathFromUri(selectedImage, mContext);

                    // Only jpg, png, bmp and gif images are accepted.
                    if(!"jpg".equalsIgnoreCase(FileUtil.getExtensionName(filePath)) && !"png".equalsIgnoreCase(FileUtil.getExtensionName(filePath))
                            && !"bmp".equalsIgnoreCase(FileUtil.getExtensionName(filePath)) && !"gif".equalsIgnoreCase(FileUtil.getExtensionName(filePath))) {
                    	showToast(R.string.format_not_support);
                    	break;
                    }

                    try {
                        if (!BitmapUtil.checkTask(pickImageResultTask)) {
                            pickImageResultTask = new PickImageResultTask(requestCode, imageReturnedIntent,
                                    mContext, OperatePictureActivity.class, mContext.getComponentName().getClassName()).execute();
                        }
                    }
                    catch(Exception e) {
                        MyLog.e("MultiChatsPoiTopicBox", e.getMessage(), e);
                    }
                }
                break;
        }

        switch(resultCode) {
            // Result code 7 closes this screen whatever the request code was.
            case 7: {
                finish();
            }
            break;

            default:
            break;
        }
    }

    public void getFilteredPhoto(String filterPicturePath) {
    	insertIntoTextBox(filterPicturePath, "", 1);
    }
    
    public void getRecordVideo(String videoPath, String videoPreviewImagePath) {
    	saveAndUploadAttachment(videoPath, "", 3, videoPreviewImagePath);
    }
    
    @Override
    public void getDoodle(String doodlePicture){
    	saveAndUploadAttachment(doodlePicture, "", 4, "");
    	clearImageAndChange2TextMode(true);
    }

    // Shows a 48dp thumbnail in the input box and records the draft attachment. Protocol 1 keeps
    // only the image path and protocol 4 only the doodle path, so one draft clears the other.
    // Other protocols change nothing here.
    private void insertIntoTextBox(String filePath, String previewImagePath,  int protocolImage) {
        int edge = UIUtil.getPixel(48.0f, mContext);

        if (protocolImage == 1) {
            if (!FileUtil.isFileExists(filePath)) {
            	showToast(R.string.open_image_failed);
            	return;
            }

            Bitmap scaleImage = BitmapUtil.scaleImage(filePath, edge, edge);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), scaleImage);
            bitmapDrawable.setBounds(0, 0, edge, edge);// set the size of the image
            mSendEditText.setCompoundDrawablePadding(10);// set the distance between the text and image
            mSendEditText.setCompoundDrawables(bitmapDrawable, null, null, null); // insert the image into the edittext on corresponding part
            mSendButton.setEnabled(true);
            mSendButton.setTextColor(mContext.getResources().getColor(R.color.send_btn_text_enable_color));
            
            mSelectedDoodleFilePath = "";
            mSelectedImageFilePath = filePath;
            mInsertTextBoxProtocol = 1;
            changeToImageInputMode();
        } else if (protocolImage == 4){
            if (!FileUtil.isFileExists(filePath)) {
            	showToast(R.string.open_image_failed);
            	return;
            }

            Bitmap scaleImage = BitmapUtil.scaleImage(filePath, edge, edge);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), scaleImage);
            bitmapDrawable.setBounds(0, 0, edge, edge);// set the size of the image
            mSendEditText.setCompoundDrawablePadding(10);// set the distance between the text and image
            mSendEditText.setCompoundDrawables(bitmapDrawable, null, null, null); // insert the image into the edittext on corresponding part
            mSendButton.setEnabled(true);
            mSendButton.setTextColor(mContext.getResources().getColor(R.color.send_btn_text_enable_color));

            mSelectedDoodleFilePath = filePath;
            mSelectedImageFilePath = "";
            mInsertTextBoxProtocol = 4;
            changeToImageInputMode();
        }
        // Re-applied after the input mode change so a removed member stays blocked.
        checkRemovedState();
    }
    
    // Sends one chunk of an attachment starting at offset start. ContentSize is 0 for every chunk
    // except the last one. Only the last chunk also saves the file and sends its stored name.
    private void saveAndUploadPieceOfAttachment(String filePath, int protocol, byte[] body, long start, boolean isFinished) {
    	long fileSize = 0;

        MyLog.d("MultiChatsPoiTopicBox", "Id " + mAttachmentId +  " offset " + start + " file size " +  fileSize + " path " + filePath);
    	Intent intent = new Intent("weiyouUserLogInAndOut");
        intent.putExtra("ActionType", 41);
        intent.putExtra("ThreadCategory", 6);
        intent.putExtra("par1", mAttachmentId);
        intent.putExtra("par2", getChatNumber());
        intent.putExtra("par3", Long.toString(mAttachmentTimestamp));
        intent.putExtra("SmsProtocol", protocol);
        intent.putExtra("OffsetFirst", start);
        intent.putExtra("SmsBody", body);
        
        if(isFinished) {
        	fileSize = FileUtil.getFileSize(filePath);
        	intent.putExtra("SmsFileName", UIUtil.saveAttachmentToSDCard(mContext, filePath, protocol));
        }
        
        intent.putExtra("ContentSize", fileSize);
        mContext.sendBroadcast(intent);
    }

    // Protocol 2 copies the file into the app's storage. Protocols 1 and 4 are scaled to fit
    // 600x800 and saved under a SHA1 name. Protocol 3 sends the original path. Files already in
    // the app directory that are not temporary are reused unchanged.
    public void saveAndUploadAttachment(String filePath, String subject, int protocol, String videoImagePath) {
        if (!FileUtil.isFileExists(filePath)) {
        	showToast(R.string.open_image_failed);
        	return;
        }

    	String destinationPath = filePath;

        switch (protocol) {
            case 2:
                if (!UIUtil.alreadyExistInVliaoDirButNotTmpFile(filePath, protocol)) {
                    destinationPath = UIUtil.saveAttachmentToSDCard(mContext, filePath, protocol);
                }
            break;
            case 4:
                if (!UIUtil.alreadyExistInVliaoDirButNotTmpFile(filePath, protocol)) {
                    Bitmap scaleImage = BitmapUtil.scaleImage(filePath, 600.0F, 800.0F);
                    destinationPath = FileUtil.saveImageToSDCardWithSHA1Name(scaleImage, mContext, false, 4);
                    // Release the bitmap
                    if(scaleImage != null) {
                        scaleImage.recycle();
                    }
                }
            break;

            case 1:
                if (!UIUtil.alreadyExistInVliaoDirButNotTmpFile(filePath, protocol)) {
                    Bitmap scaleImage = BitmapUtil.scaleOperateImage(filePath, 600.0F, 800.0F);
                    destinationPath = FileUtil.saveImageToSDCardWithSHA1Name(scaleImage, mContext, false, 1);
                    // Release the bitmap
                    if(scaleImage != null) {
                        scaleImage.recycle();
                    }
                }
            break;
        }

        // Null means the copy or save failed, so nothing is sent.
        if (destinationPath == null) {
        	showToast(R.string.send_image_failed);
            return;
        }

        File sendFile = new File(destinationPath);

        // Files larger than StringUtil.LIMIT_FILE_SIZE are refused. A file of exactly that size is
        // still sent.
        if (sendFile.length() > StringUtil.LIMIT_FILE_SIZE) {
        	showToast(R.string.send_file_failed_too_big);
            return;
        }else{

            new sendPoiTopicMultiChatSms().execute(getChatNumber(), destinationPath, subject, String.valueOf(protocol), videoImagePath);
        }
    }

}
