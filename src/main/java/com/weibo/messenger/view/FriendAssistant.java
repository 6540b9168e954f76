/*
 * Shows a settings page with one friend-check toggle and a row that leads to friend suggestions.
 * onCreate opens the "PerfStatus" preferences, registers a receiver for network-failure and
 * suggestion-upload-status broadcasts, then builds the view, seeding the toggle from the
 * "FriendCheck" preference. A tap on the toggle flips the in-memory value, redraws the checkbox,
 * opens the uploading dialog and broadcasts the new value. This class only reads the preference,
 * so the change leaves only through that broadcast.
 */
package com.weibo.messenger.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.utils.UIUtil;

public class FriendAssistant extends AbstractView {
    
	private static final String TAG = "FriendAssistant";

    /**
     * Opened in onCreate before showSettingView, which reads "FriendCheck" from it; swapping that
     * order would read through a null reference.
     */
    public SharedPreferences mPrefs;
    private FriendAssistant mContext = null;
    private RelativeLayout mFriendshipAssistantRL, mFriendCheckRL;
    private ImageView mFriendCheckCheckBox;
    private ActionReceiver mReceiver = null;
    private Toast mToast = null;
    /**
     * Assigned each time onCreateDialog builds the uploading dialog; public, so code outside this
     * class can reach it.
     */
    public ProgressDialog queryProgressDialog = null;
    public static final int UPLOADING_DIALOG = 0;
    /**
     * Current toggle state; it starts from the saved preference and is inverted on each tap of the
     * check row.
     */
    private boolean mFriendCheck;  
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.d(TAG, "FriendshipAssistant - onCreate()!");
        mContext = this;
        mPrefs = getSharedPreferences("PerfStatus", 0);
        
        registerReceivers();
      //获取控件值
        showSettingView();
        // Created once with empty text and reused by showToast, which only swaps its text, so
        // repeated calls reuse one Toast object; calling showToast before this point would hit a
        // null mToast.
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        UIUtil.serviceStopped(mContext);
    }
    
    @Override
    public void onDestroy() {
        MyLog.d(TAG, "FriendAssistant - onDestroy()!");
        // Pairs with registerReceivers in onCreate.
        unregisterReceivers();
        super.onDestroy();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only UPLOADING_DIALOG is built; any other id gets null.
        switch(id) {
            case UPLOADING_DIALOG: {
                this.queryProgressDialog=new ProgressDialog(this) ;
                this.queryProgressDialog.setMessage(this.getString(R.string.status_uploading));
                this.queryProgressDialog.setCancelable(true);                                           
                return this.queryProgressDialog;    
                }
            }
        return null; 
    }
    /**
     * 显示SettingView
     */
	public void showSettingView() {
        setContentView(R.layout.friendassistant_plugin_setting);
        
        mFriendshipAssistantRL = (RelativeLayout)findViewById(R.id.rl_friendassistant_info);
        mFriendCheckRL = (RelativeLayout)findViewById(R.id.rl_friendassistant_check);
        mFriendCheckCheckBox = (ImageView)findViewById(R.id.iv_friendassistant_check);
        
        // Defaults to true when the key has never been stored.
        mFriendCheck = mPrefs.getBoolean("FriendCheck", true);
        changeCheckBoxBackground(mFriendCheckCheckBox, mFriendCheck);
        
        ImageView backButton = (ImageView) findViewById(R.id.bt_left);
        backButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                finish();
            }
        });
      
        mFriendshipAssistantRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				friendAssistantInfo();
			}
        });
        mFriendCheckRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is flipped before the intent is filled, so the broadcast carries the
				// new value: with the toggle on (true), a tap sends FriendCheck=false. The
				// progress dialog opens before the send, and this listener does not close it.
				mFriendCheck = !mFriendCheck;
                changeCheckBoxBackground(mFriendCheckCheckBox, mFriendCheck);
                
                showDialog(UPLOADING_DIALOG);
                Intent i=new Intent("weiyouUserLogInAndOut");
                i.putExtra("FriendCheck", mFriendCheck);
                i.putExtra("ActionType", 72);
                mContext.sendBroadcast(i);
			}
        });
    }
    /**
     * 跳转到"好友推荐页面"或者关闭本页
     */
	protected void friendAssistantInfo() {
		// If the page was opened with "duplicate" set to true, tapping the info row just closes it
		// and returns to the caller; if the extra is absent or false, BuddySuggestView is started
		// on top instead.
		if (getIntent().getBooleanExtra("duplicate", false)) {
		      finish();
		    } else {
		    Intent intent = new Intent(FriendAssistant.this,BuddySuggestView.class);
		      startActivity(intent);
		    }
	}
	/**
	 * 改变勾号图片
	 * @param view
	 * @param checked
	 */
    private void changeCheckBoxBackground(ImageView view, boolean checked) {
        // checkbox_2 marks the checked state and checkbox_1 the unchecked one.
        if (checked) 
            view.setImageResource(R.drawable.checkbox_2);
        else
            view.setImageResource(R.drawable.checkbox_1);
    }
    
    public void showToast(int resid) {
        mToast.setText(resid);
        mToast.show();
    }
    /**
     * 注册广播接收器
     */
    private void registerReceivers() {
        // An existing receiver is reused, so only one instance is ever held in mReceiver.
        if (mReceiver == null)   
            mReceiver = ReceiverFactory.create(79);
        IntentFilter mIntentFilter = new IntentFilter("weiyouActionNetworkFail");
        mIntentFilter.addAction("weiyouActionUploadSuggestStatus");
        registerReceiver(mReceiver, mIntentFilter);
    }
    /**
     * 注销广播接收器
     */
    private void unregisterReceivers() {
        // The null check and reset make a second call harmless, since unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

	@Override
	public boolean onSearchRequested() {
		// Returning false means no search UI is launched from this screen.
		return false;
	}

}
