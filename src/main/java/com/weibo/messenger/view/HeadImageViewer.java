/*
 * Shows one user's avatar full-screen and closes with a zoom animation on any touch or back press.
 * onCreate resolves the avatar file path, gender and flag, either from the "PerfUserInfo"
 * preferences for the signed-in user or from a cursor over a table chosen by "UserType". If the
 * flag has bit 0x40 set and the user is someone else, it requests a background download of a
 * larger avatar and shows a loading dialog; otherwise it draws the local file at once.
 * changeAvatar takes a new path, redraws and removes that dialog.
 */
package com.weibo.messenger.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

public class HeadImageViewer extends AbstractView  implements  View.OnTouchListener
{

	private final String TAG = "HeadImageViewer";
	/**
	 * The full-screen image; this activity is its touch listener.
	 */
	private ImageView view = null;
	private HeadImageViewer mContext = null;
	private ProgressDialog mDownloadingProgressDialog = null;
	private ActionReceiver mActionReceiver = null;
	/**
	 * Id of the displayed user, from the "phoneno" extra; compared with the signed-in id and with
	 * the id carried by each avatar-change intent.
	 */
	private String mFavsId = null;
	private int mGender = 0;
	private String mFilePath = "";
	private static final int DOWNLOAD_BIG_PICTURE_DIALOG = 1;
	/**
	 * Starts at 64, which equals 0x40, the bit showBigImage tests; only the table branch of
	 * acquireUserData overwrites it.
	 */
	private int mFlag = 64;
	private SharedPreferences mUserInfo;
	/**
	 * -1 until onCreate reads "UserType", where a missing extra gives 1, which falls to the
	 * weiFavsTable branch.
	 */
	private int mUserType = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.head_image_viewer);
		mContext = this;
		
		this.mUserInfo = this.getSharedPreferences("PerfUserInfo", 0);
		view = (ImageView)mContext.findViewById(R.id.imageView);
	    view.setOnTouchListener(mContext);
	    
		// Done before showBigImage may request a download, so the receiver is in place for the
		// whole wait.
		registerReceivers();
		
		this.mFavsId = getIntent().getStringExtra("phoneno");
		this.mUserType = getIntent().getIntExtra("UserType", 1);
		// When no row matches, the default boy drawable is shown and no download is requested.
		if(this.acquireUserData())
		{
		  this.showBigImage();
		}
		else
		{
		  MyLog.d(TAG, "no such people in the database!");
		  view.setImageBitmap(BitmapUtil.loadBitmapFromResource(mContext.getResources(), R.drawable.boy));
		}
	}
	
	
	@Override
	public void onDestroy()
	{
  	    MyLog.d(TAG, "onDestroy()!");
		this.unregisterReceivers();
		super.onDestroy();
	}
	
	private boolean acquireUserData()
	{
	    MyLog.d(TAG, "acquireUserData "+mFavsId);
	    // For the signed-in user, path and gender come from preferences and mFlag keeps its
	    // default; showBigImage then skips the download because of its id check.
	    if(this.mFavsId.equals(XmsConn.getWeiboId(this.mContext)))
	    {
	    	this.mFilePath = this.mUserInfo.getString("UserAvatarPath", "");
	    	this.mGender = this.mUserInfo.getInt("UserGender", 0);
	    }
	    else
	    {
            Cursor cur = null;
            // Type 3 reads from weiNickSearchTable; every other type, including the default 1,
            // reads from weiFavsTable.
            switch(this.mUserType)
            {
              case 3:
            	  cur = WeiyouService.mTabCollection.weiNickSearchTable.getWeiUserInfo(this.mFavsId);
            	  break;
              default:
            	  cur = WeiyouService.mTabCollection.weiFavsTable.getWeiUserInfo(this.mFavsId);
            	  break;
            }
            // An empty cursor means no such user; it is closed before returning false, and the
            // reads below take only the first row.
            if (!cur.moveToFirst())
            {
            	cur.close();
            	return false;
            }
            this.mFlag = cur.getInt(cur.getColumnIndex("flag"));
            this.mFilePath = StringUtil.parseNull(cur.getString(cur.getColumnIndex("avatarlocalfile")));
            this.mGender = cur.getInt(cur.getColumnIndex("gender"));
            cur.close();
	    }
	    return true;
	}
	
	private void showBigImage()
	{
		MyLog.d(TAG, "flag "+mFlag);
		// Example: flag 64 (0x40) for another user requests the 180 avatar and shows the loading
		// dialog; flag 0, or the signed-in user's own id, draws the stored file straight away.
		if ((mFlag & 0x40) == 0x40 && !this.mFavsId.equals(XmsConn.getWeiboId(mContext)))
		{
			MyLog.d(TAG, "download big avatar");
			UIUtil.notifyBackgroundDownloadAvatar(mContext, mFavsId, "180", 1);
			showDialog(DOWNLOAD_BIG_PICTURE_DIALOG);
		}
		else
		{
			displayImage();
		}
	}
	private void displayImage()
	{
    	MyLog.d(TAG,"show Image "+ mFilePath);
    	Bitmap bitmap = BitmapUtil.getAvatarBitmap(mFilePath, mContext, mGender);
    	MyLog.d(TAG, mFilePath);
    	view.setImageBitmap(bitmap);
	  }
	
	private void registerReceivers()
	{
		if(this.mActionReceiver == null)
		{
			// An existing receiver is reused rather than replaced.
			this.mActionReceiver = ReceiverFactory.create(119);
		}
		IntentFilter mIntentFilter = new IntentFilter("weiyouChangeAvatar");
		mContext.registerReceiver(this.mActionReceiver, mIntentFilter);
	}
	private void unregisterReceivers() 
	{
		if (this.mActionReceiver != null) 
		{
			// Reset to null so a repeated call does not unregister twice, which would throw.
			mContext.unregisterReceiver(mActionReceiver);
			this.mActionReceiver = null;
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) 
	{
		switch(id)
		{
		  case DOWNLOAD_BIG_PICTURE_DIALOG:
			  // showDialog caches the dialog after its first creation; removeDialog in
			  // changeAvatar discards it so a later showDialog builds a fresh one.
			  this.mDownloadingProgressDialog = new ProgressDialog(mContext);
			  this.mDownloadingProgressDialog.setMessage(mContext.getText(R.string.loading));
			  return this.mDownloadingProgressDialog;
		  default:
			  // Unknown ids fall back to the superclass.
			  return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event){ 
	    // Any touch event, including the first ACTION_DOWN, closes the viewer, and returning true
	    // consumes it; calling overridePendingTransition right after finish applies the zoom-out
	    // exit.
	    mContext.finish();
	    mContext.overridePendingTransition(R.anim.zoom_left_top, R.anim.zoom_back_left_top);
    	return true;
	}
	
	@Override
	public void onBackPressed() {
		mContext.finish();
		overridePendingTransition(R.anim.zoom_left_top, R.anim.zoom_back_left_top);
	}
	
	public void changeAvatar(Intent intent) 
	{
		// mFilePath is updated before the id check; only when wbid equals mFavsId and the view
		// exists is the image redrawn and the loading dialog removed.
		String wbid = intent.getStringExtra("UserWeiboId");
		this.mFilePath = intent.getStringExtra("UserAvatarId");
		if (this.mFavsId.equals(wbid) && this.view != null)
		{
			this.displayImage();
			this.removeDialog(DOWNLOAD_BIG_PICTURE_DIALOG);
		}
	}
}
