/*
 * Settings screen for the wish plugin, with three actions: toggle festival notifications, send
 * wishes to a group, or uninstall. The notification flag is read from the service's add-ons table,
 * and each toggle is broadcast as a "weiyouUserLogInAndOut" intent carrying an ActionType code.
 * Uninstall is broadcast the same way and then shows a progress dialog. A receiver registered in
 * onCreate and unregistered in onDestroy listens for "weiyouActionUninstallPluginFinish".
 * uninstallPluginFinish closes the dialog and finishes with result 10, which
 * WishThreadView.onActivityResult passes on by finishing itself as well.
 */
package com.weibo.messenger.view.wish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.AbstractView;
import com.weibo.messenger.view.OldFavoritesView;

public class WishSettingView extends AbstractView{

	private static final String TAG = "QWishSettingView";
	
	/**
	 * Holds this activity, set first in onCreate; every context call goes through it, so it must
	 * be set before registerReceivers and the toast are created.
	 */
	private WishSettingView mContext = null;
	
	private ActionReceiver mReceiver = null;
	
	/**
	 * The default true lasts only until showSettingView reads the stored flag; after that it
	 * follows the on-screen toggle and is sent with each toggle broadcast.
	 */
	private boolean mFestivalNotify = true;
	
	/**
	 * A single Toast is reused, so repeated showToast calls replace the text instead of queuing
	 * new toasts.
	 */
	private Toast mToast = null;
	
	private ProgressDialog mUninstallPluginDialog;
	
	/**
	 * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog.
	 */
	protected static final int IS_UNINSTALL_DIALOG = 0;
	protected static final int UNINSTALL_PLUGIN_PROGRESS_DIALOG = 1;
	
	/**
	 * Upper bound on group members the favorites picker may return, sent as WishGroupLimit.
	 */
	private static final int MAX_GROUP_LIMIT = 9999;
	
	private RelativeLayout mSendWishesRL;
	private RelativeLayout mFestivalNotifyRL;
	private ImageView mFestivalNotifyCheckBox;
	
	private Button mUninstallButton = null;
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// swallow key code 227
		if(event.getKeyCode() == 227){
			return true; 
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		MyLog.d(TAG, "QWishSettingView - onCreate()!");

		mContext = this;

        // Receivers
        registerReceivers();
        
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
        
		showSettingView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The returned flag is ignored here, unlike in WishThreadView where it gates list
		// refreshes.
		UIUtil.serviceStopped(mContext);
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		case IS_UNINSTALL_DIALOG:
		{
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		        builder.setTitle(R.string.unistall)
		            	.setMessage(R.string.detail_uninstall)
		            	.setPositiveButton(R.string.clear_and_uninstall, new DialogInterface.OnClickListener() {
		                	public void onClick(DialogInterface dialog, int which) {
		                		// Confirming only sends the request and shows progress; the screen
		                		// closes later, in uninstallPluginFinish.
		                		uninstallAndClearPlugin(); 
		                	}
		            	})
		            	.setNegativeButton(R.string.button_cancel, null);
		        dialog = builder.create();
		    break;
		}
		    
	    case UNINSTALL_PLUGIN_PROGRESS_DIALOG:
		{
			mUninstallPluginDialog = new ProgressDialog(mContext);
			// The format string is filled with an empty argument.
			mUninstallPluginDialog.setMessage(String.format(mContext.getString(R.string.uninstall_plugin_dialog), ""));
			dialog =  mUninstallPluginDialog;
		}
	    break;
	    default:		
	    break;
		}
		return dialog;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		MyLog.d(TAG, "WishMemberList - onDestroy()!");
		
		unregisterReceivers();
		
		super.onDestroy();
	}
	
	private void registerReceivers() {
		
		// Service to UI actions
        if (mReceiver == null) {
        	// Reused if already present; unregisterReceivers nulls it, so a later registration
        	// builds a fresh one.
        	mReceiver = ReceiverFactory.create(65);
		}
        IntentFilter ifilter = new IntentFilter("weiyouActionUninstallPluginFinish");
        
        // Must be matched by unregisterReceivers in onDestroy, or Android reports a leaked
        // receiver.
        mContext.registerReceiver(mReceiver, ifilter);

	}
	
	private void showSettingView() {
		
		setContentView(R.layout.wish_plugin_setting);

		mSendWishesRL = (RelativeLayout)findViewById(R.id.rl_send_wishes);
		// Reads the stored flag for add-on 2; relies on WeiyouService.mTabCollection being
		// populated before this screen opens.
		mFestivalNotify = WeiyouService.mTabCollection.weiAddOnsTable.isNotificationOn(2);
		mFestivalNotifyRL = (RelativeLayout)findViewById(R.id.rl_festival_notify);
		mUninstallButton = (Button)findViewById(R.id.bt_unistall);
		mFestivalNotifyCheckBox = (ImageView)findViewById(R.id.iv_festival_notify);
		changeCheckBoxBackground(mFestivalNotifyCheckBox, mFestivalNotify);
		
		
		ImageView backButton = (ImageView) findViewById(R.id.bt_left);
	    backButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		finish();
	    	}
	    });
	    
	    mSendWishesRL.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		sendWishes();
	    	}
	    });
	    
	    mFestivalNotifyRL.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Local state and the checkbox flip at once; the new value goes to the service as
	    		// par1 with ActionType 66, and nothing here waits for confirmation.
	    		mFestivalNotify = !mFestivalNotify;
	    		changeCheckBoxBackground(mFestivalNotifyCheckBox, mFestivalNotify);
				
	    		// notify the service one time
				Intent intent = new Intent("weiyouUserLogInAndOut");
				intent.putExtra("ActionType", 66);
				intent.putExtra("par1", mFestivalNotify);
				mContext.sendBroadcast(intent);
	    	}
	    });
	    
	    mUninstallButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		showDialog(WishSettingView.IS_UNINSTALL_DIALOG);
	    	}
	    });
	    
	}
	
	protected void uninstallAndClearPlugin() {
		
		Intent actionIntent = new Intent("weiyouUserLogInAndOut");
		// ActionType 63 asks the service to uninstall and clear; completion arrives as the finish
		// broadcast this activity registered for.
		actionIntent.putExtra("ActionType", 63);
		mContext.sendBroadcast(actionIntent);
		
		showDialog(WishSettingView.UNINSTALL_PLUGIN_PROGRESS_DIALOG);
	}

	public void uninstallPluginFinish() {
		// removeDialog rather than dismiss, so the cached progress dialog is discarded, and result
		// 10 lets WishThreadView close too.
		removeDialog(WishSettingView.UNINSTALL_PLUGIN_PROGRESS_DIALOG);
		
		// Result 10 means uninstall
		setResult(10);
		// Finish current pluginview activity
		finish();

	}
	
	protected void sendWishes() {
		// Opens the favorites picker in direct group-selection mode, with the same extras
		// WishThreadView.selectFavorites uses.
		Intent intent = new Intent(mContext, OldFavoritesView.class);
		intent.putExtra("Title", mContext.getText(R.string.select_fav));
		intent.putExtra("WishGroupLimit", MAX_GROUP_LIMIT);
		intent.putExtra("ModeDirectOpen", true);
		intent.putExtra("WishGroupSelect", true);
		mContext.startActivity(intent);
	}
	
	private void changeCheckBoxBackground(ImageView checkbox, boolean checked) {
		// checkbox_2 is shown when on, checkbox_1 when off.
		checkbox.setImageResource(checked ? R.drawable.checkbox_2 : R.drawable.checkbox_1);
	}
	
	private void unregisterReceivers() {
		// remove Service listener
        if (mReceiver != null) {
        	// Nulling after unregistering makes a second call a no-op instead of an
        	// IllegalArgumentException from unregisterReceiver.
        	mContext.unregisterReceiver(mReceiver);
        	mReceiver = null;
		}

	}
	
	public void showToast(int textId) {
		mToast.setText(textId);
		mToast.show();
	}
	
    /**
     * Returning false keeps the search UI from opening.
     */
    public boolean onSearchRequested() {
        // Disable search key
        return false;
    }
	
}
