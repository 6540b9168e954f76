/*
 * Screen for adding contacts: four rows open WeiboFavsView, MobileFavsView, SearchNickView and
 * SearchGroupView. On resume it may offer, once per account, to upload the phone's contacts.
 * Accepting either opens BindTelephoneNumberView when no phone number is stored, or shows a
 * progress dialog and broadcasts an upload request. A receiver registered in onCreate and
 * unregistered in onDestroy listens for the related weiyou actions. networkFail closes the upload
 * progress dialog if it is showing.
 */
package com.weibo.messenger.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.favs.MobileFavsView;
import com.weibo.messenger.view.favs.SearchGroupView;
import com.weibo.messenger.view.favs.SearchNickView;
import com.weibo.messenger.view.favs.WeiboFavsView;

/**
 * 添加好友
 */
public class AddFavoritesView extends AbstractView {
    
    /**
     * These ids are passed to showDialog and handled in onCreateDialog; the activity builds each
     * dialog once and reuses it until removeDialog is called for that id.
     */
    private static final int CONTACTS_UPLOAD_DIALOG = 21;
    private static final int ING_UPLOAD_DIALOG = 22;
    private static final String TAG = "AddFavoritesView";
    
    private AddFavoritesView mContext = null;
    private ActionReceiver mReceiver = null;
    private ProgressDialog mDeleteDialog;
    private Toast mToast = null;
    
    //性能参数
    public SharedPreferences mUserInfo;  //个人信息
    public SharedPreferences mRunnings;  //服务运行信息
    public SharedPreferences mFirstLogins; //首次登录信息
    
    private RelativeLayout mAddWeiboRL                     = null; //微博好友
    private RelativeLayout mAddMobileRL                    = null; //按照电话搜索用户
    private RelativeLayout mSearchNickRL                   = null; //搜索昵称加好友
    private RelativeLayout mGroupChatsRL                   = null; //群聊组
    
    /**
     * Kept as a field so networkFail can check whether the upload progress dialog is currently
     * showing.
     */
    public ProgressDialog mCancelingBindProgressDialog = null;
    
    @Override
    @SuppressLint("ShowToast")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        MyLog.d(TAG, "AddFavoritesView - onCreate()!");
        
        //初始化性能参数
        mUserInfo = getSharedPreferences("PerfUserInfo",Context.MODE_PRIVATE);
        mRunnings = getSharedPreferences("PerfRunningInfo",Context.MODE_PRIVATE);
        mFirstLogins = getSharedPreferences("PerfFirstLogin",Context.MODE_PRIVATE);
        
        mContext = this;
        
        // Registered before the view is built; unregisterReceivers in onDestroy balances this
        // call.
        registerReceivers();
        
        // One Toast is built up front with empty text and reused by showToast, so a new message
        // replaces the visible one rather than stacking.
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
        
        showWholeView();
    }
    
    @Override
    public void onDestroy() {
        MyLog.d(TAG, "AddFavoritesView - onDestroy()!");
        
        unregisterReceivers();
        
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        UIUtil.serviceStopped(mContext);
        
        // The flag key is UserFirstUploadContacts followed by the id from XmsConn, so each account
        // gets its own first-time check.
        if (!mFirstLogins.getBoolean("UserFirstUploadContacts"+XmsConn.getWeiboId(mContext), false)) {
            // The prompt shows when either condition holds: no stored phone number, or
            // user_addlist equal to 0.
            if (TextUtils.isEmpty(mUserInfo.getString("user_phone_number", "")) || mUserInfo.getInt("user_addlist", 0) == 0) {
                showUploadContacts();
            }
        }
        // The flag is set after the check whatever the outcome, so the prompt can appear only on
        // the first resume for this account; commit writes synchronously.
        mFirstLogins.edit().putBoolean("UserFirstUploadContacts"+XmsConn.getWeiboId(mContext), true).commit();
    }
    
    /**
     * 弹出上传通讯录提示框
     */
    public void showUploadContacts() {
        showDialog(CONTACTS_UPLOAD_DIALOG);
    }
    
    private void registerReceivers() {
        if (mReceiver == null) {
            // Created only when absent, so a repeated call reuses the existing receiver.
            mReceiver = ReceiverFactory.create(126);
        }
        
        // The filter covers three actions, including weiyouActionPopUploadingContacts, which
        // BindTelephoneNumberVerificationView broadcasts after a number is bound on the
        // first-upload path.
        IntentFilter mFilter = new IntentFilter("weiyouActionRefreshLocation");
        mFilter.addAction("weiyouActionGetContactsFavsListFnish");
        mFilter.addAction("weiyouActionPopUploadingContacts");
        registerReceiver(mReceiver, mFilter);
    }

    /**
     * UI
     */
    public void showWholeView() {
        setContentView(R.layout.add_favs_main);
        ImageView leftButton = (ImageView) findViewById(R.id.bt_left);
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // 初始化控件
        mAddWeiboRL = (RelativeLayout) findViewById(R.id.rl_weibo_favs);
        mAddMobileRL = (RelativeLayout) findViewById(R.id.rl_mobile_favs);
        mSearchNickRL = (RelativeLayout) findViewById(R.id.rl_search_from_nick);
        mGroupChatsRL = (RelativeLayout) findViewById(R.id.rl_group_nearby);

        // Each row only starts its screen, and this activity stays on the back stack beneath it.
        mAddWeiboRL.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View arg0) {
                //微博好友界面
                openWeiboFavsView();
            }
        });
        
        mAddMobileRL.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View arg0) {
            	//根据电话号码搜索添加好友界面
                openMobileFavsView();
            }
        });
        
        mSearchNickRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //搜索昵称加好友
                openSearchNickView();
            }
        });
        
        mGroupChatsRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //搜索群组界面
                openSearchGroupView();
            }
        });
    }
    
    public void openSearchGroupView() {
        Intent intent = new Intent(mContext,SearchGroupView.class);
        mContext.startActivity(intent);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case CONTACTS_UPLOAD_DIALOG:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The Cancel button has no listener, so it only dismisses the dialog.
            builder.setNegativeButton(R.string.button_cancel, null)
                    .setTitle(R.string.upload_mobile_dialog_title)
                    .setIcon(R.drawable.alertdialog_icon)
                    .setMessage(R.string.upload_mobile_contacts_hint)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Without a stored phone number, the user is sent to bind one first,
                            // and the UserFirstUploadContacts extra marks this first-upload path;
                            // otherwise the upload starts at once.
                            if (TextUtils.isEmpty(mUserInfo.getString("user_phone_number", ""))) {
                                Intent intent = new Intent(mContext,BindTelephoneNumberView.class);
                                intent.putExtra("UserFirstUploadContacts", true);
                                startActivity(intent);
                            } else {
                                getContactsFavsList();
                            }
                        }
                    });
            dialog = builder.create();
            break;
        case ING_UPLOAD_DIALOG:
            // Returning false from onSearchRequested stops the search key from opening search over
            // the progress dialog, which can still be cancelled with Back.
            mCancelingBindProgressDialog = new ProgressDialog(this) {
                
                @Override
                public boolean onSearchRequested() {
                    return false;
                }
            };
            mCancelingBindProgressDialog.setMessage(getText(R.string.uploading_mobile_contacts));
            mCancelingBindProgressDialog.setIndeterminate(true);
            mCancelingBindProgressDialog.setCancelable(true);
            dialog = mCancelingBindProgressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    /**
     * 上传通讯录并获取确认好友列表
     */
    public void getContactsFavsList() { 
        // The progress dialog is shown before the ActionType 85 broadcast and stays until
        // removeUploadDoalog or networkFail removes it.
        showDialog(ING_UPLOAD_DIALOG);
        Intent intent = new Intent("weiyouUserLogInAndOut");
        intent.putExtra("ActionType", 85);
        mContext.sendBroadcast(intent); //发送广播
    }
    
    public void removeUploadDoalog() {
        // removeDialog is used rather than dismiss, so the next showDialog for this id builds a
        // fresh progress dialog.
        removeDialog(ING_UPLOAD_DIALOG);
    }
    
    /**
     * 搜索昵称
     */
    private void openSearchNickView() {
        Intent intent = new Intent(mContext,SearchNickView.class);
        mContext.startActivity(intent);
    }
    
    /**
     * 根据电话搜索
     */
    private void openMobileFavsView() {
        Intent intent = new Intent(mContext,MobileFavsView.class);
        mContext.startActivity(intent);
    }

    /**
     * 搜索微博好友
     */
    private void openWeiboFavsView() {
        Intent intent = new Intent(mContext,WeiboFavsView.class);
        mContext.startActivity(intent);
    }
    
    @Override
    public boolean onSearchRequested() {
        return false; // don't go ahead and show the search box
    }
    
    private void unregisterReceivers() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            // Cleared after unregistering, so a repeated call does not unregister twice.
            mReceiver = null;
        }
    }
    
    private void showToast(int res) {
        mToast.setText(res);
        mToast.show();
    }

    public void networkFail(Intent intent) {
        // 关闭对话框
        if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
            mDeleteDialog.dismiss();
            showToast(R.string.toast_network_fails);
        }
        
        if (this.mCancelingBindProgressDialog != null && this.mCancelingBindProgressDialog.isShowing()){
            this.removeUploadDoalog(); //关闭上传联系人框
        }
    }
}
