/*
 * Turns UI requests into service work: onReceive wraps each intent in a ReceiverRunnable and posts
 * it to MessageManager, and when that runs, onReceivePorting binds the WeiyouService from the
 * context and branches on the intent action and its "ActionType" extra. Most branches build a
 * ContentValues packet keyed by "ActionType" (often with "CmdNum") and either put it on the
 * service's priority queue at priority 6, followed by a "weiyouDataPost" broadcast, or hand it to
 * the connection controller's uploader, downloader or avatar downloader. Some branches first
 * change local tables or preferences, and offline paths broadcast a failure intent back instead of
 * sending. The big-message senders split a file into 4096-byte blocks stored as attachment rows
 * and queue a packet carrying the first block. The res field is shared scratch state that many
 * handlers overwrite, and any Throwable raised during dispatch is logged to ErrLog.
 */
package com.weibo.messenger.receiver;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.weibo.messenger.error.log.MyLog;
import java.util.Timer;
import java.util.TimerTask;
import android.app.NotificationManager;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.net.connect.PollParameters;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.R;
import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.table.AbstractTable;
import com.weibo.messenger.table.FavoritesTable;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.geolocation.LocationUpdater;
import android.annotation.SuppressLint;
import com.weibo.messenger.table.AttachmentTable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import com.weibo.messenger.net.connect.UploadConn;

/**
 * The TYPE_* constants name values of the "ActionType" extra, and onReceivePorting matches those
 * values as literal numbers rather than through the constants. For example, TYPE_SEND_SMS (15) is
 * handled by case 15, so changing a constant without changing the matching case breaks the link.
 * Values with no case, such as TYPE_CANCEL (4), reach the default branch, which only logs an
 * error.
 */
public class UIActionReceiver extends ActionReceiver {

	/** Hands a received intent on to onReceivePorting and then drops its references. */
	public class ReceiverRunnable implements Runnable {
		Context mContext;
		Intent mIntent;

		public ReceiverRunnable(Context ctx, Intent intent) {
			mContext = ctx;
			mIntent = intent;
		}

		@Override
		public void run() {
			MyLog.i("UIActionReceiver", "ReceiverRunnable run with " + mIntent);
			UIActionReceiver.this.onReceivePorting(mContext, mIntent);
			// If run were called a second time, both arguments would be null. onReceivePorting
			// would then fail inside its own try block and only log the error.
			mContext = null;
			mIntent = null;
		}
	}

	/** 发送普通短信 */
	public static final int TYPE_SEND_SMS = 15;

	/** 切换message thread */
	public static final int TYPE_THREADS_SHOW = 14;

	/**
	 * Case 16 is accepted and does nothing, and so does case 114 (TYPE_LOCATION_UPDATE). Location
	 * refreshes go through case 111, which calls updateLocation.
	 */
	public static final int TYPE_FAVS_REFRESH = 16;

	/** 设置message thread已经读完 */
	public static final int TYPE_MARK_READ = 18;

	public static final int TYPE_CANCEL = 4;

	public static final int TYPE_RETRY_CANCEL = 5;

	public static final int TYPE_RETRY_NOW = 6;

	public static final int TYPE_RUNNING_RETRY_CANCEL = 7;

	public static final int TYPE_MARKET_UPDATING = 12;

	public static final int TYPE_DIRECT_UPDATING = 13;

	public static final int TYPE_USERINFO_UPLOAD = 17;

	public static final int TYPE_SEARCH_FAVS_BY_ID = 19;

	public static final int TYPE_SEARCH_FAVS_BY_GID = 20;

	public static final int TYPE_ADD_FAV = 21;

	public static final int TYPE_REMOVE_SMS = 22;

	/** 关闭一个thread */
	public static final int TYPE_THREAD_CLOSE = 23;

	public static final int TYPE_UPDATE_STATUS = 24;

	public static final int TYPE_SEND_IMAGE = 25;

	/** 下载图片时带的action动作 */
	public static final int TYPE_DOWNLOAD_IMAGE = 26;

	public static final int TYPE_LOGOUT_ACCOUNT = 27;

	public static final int TYPE_BIND_SMS = 28;

	public static final int TYPE_CHECK_UPDATE = 30;

	public static final int TYPE_DOWNLOAD_UPDATE = 31;

	public static final int TYPE_CANCEL_DOWNLOAD = 32;

	/**
	 * 取消正在登录
	 */
	public static final int TYPE_CANCEL_LOGIN = 53;

	/**
	 * This is the key of the int extra that onReceivePorting switches on. The dispatcher reads the
	 * literal "ActionType" rather than this constant, so the two must stay equal.
	 */
	public static final String ACTION_TYPE = "ActionType";

	/**
	 * These are generic extra keys whose meaning depends on the action. Handlers read them by
	 * their literal strings. For example, case 3 takes the password from "par1" and the account
	 * from "par2", while case 15 takes the local id, address and body from par1 to par3.
	 */
	public static final String PAR1 = "par1";
	public static final String PAR2 = "par2";
	public static final String PAR3 = "par3";
	public static final String PAR4 = "par4";
	public static final String PAR5 = "par5";

	/**
	 * For case 0, the force-exit and quick-logout flags are cleared before the entrance query is
	 * requested. Case 52 clears the same two flags before calling mobileLogin.
	 */
	public static final int TYPE_LOGIN = 0;
	public static final int TYPE_LOGOUT = 1; // logout account
	public static final int TYPE_SIGN_IN = 2;

	public static final int TYPE_REGISTER = 3;

	public static final int TYPE_UPDATE_STATE = 9;

	public static final int TYPE_SIGN_OUT = 11;

	public static final int TYPE_SEARCH_FAVS_BY_WEIBOID = 42;

    public static final int TYPE_DELETE_AND_QUIT_MUC = 57;

    public static final int TYPE_SELF_JOIN_MULTI_CHATS = 122;

	/**
	 * 设置可见性
	 */
	public static final int TYPE_SET_VISIBLE = 64;

	public static final int TYPE_USERAVATAR_UPLOAD = 36;

	public static final int TYPE_CHANGE_VIEW_STATE = 37;

	public static final int TYPE_CONFIRM_CANCEL = 35;

	public static final int TYPE_LOAD_MORE_SMS = 47;

	public static final int TYPE_SEND_FEEDBACK = 34;

	/**
	 * 切前后台
	 */
	public static final int TYPE_FRONT_BACK_SWITCH = 49;

	/**
	 * 私有空间上传
	 */
	public static final int TYPE_PRIVATE_UPLOAD = 67;

	/**
	 * 私有空间拉取
	 */
	public static final int TYPE_PRIVATE_GET = 68;

	public static final int TYPE_RESEND_BIG_MSG = 40;

	/**
	 * Both fields are reassigned from the service at the start of every onReceivePorting call.
	 * markRead and the group mark-read helpers read "OpenReceipt" from mPrefs, and case 24 and
	 * qunShowHotTopicInfo read mUserInfo.
	 */
	private SharedPreferences mPrefs;
	private SharedPreferences mUserInfo;

	private final static String TAG = "UIActionReceiver";

    public static final int TYPE_ADD_BUDDY = 75;

	public static final int TYPE_SWITCH_SERVER = 74;

	public static final int TYPE_SET_FRIENDCHECK = 72;

	public static final int TYPE_CHANGE_RELATION = 73;

    public static final int TYPE_GET_HOT_WORD = 156;
	public static final int TYPE_GRID_GET = 113;

	public static final int TYPE_SAVE_MULTI_CHATS = 84;

	public static final int TYPE_INVITE_BUDDY = 100;

	/* 获取群成员列表 */
	public static final int TYPE_GET_MUC_MEMBERS_LIST = 105;

	/**
	 * 获取微博的收藏列表
	 */
	public static final int TYPE_GET_WEIBO_FAVS_LIST = 69;

	public static final int TYPE_SEARCH_PERIPHERY_BY_GID = 117;

	public static final int TYPE_MOBILE_BIND_SETTING = 91;

	public static final int TYPE_MOBILE_BIND_VERIFICATION_SETTING = 92;

	public static final int TYPE_SETPASSWORD = 87;

	public static final int TYPE_UPDATE_VERIFYCODE = 96;

	public static final int TYPE_CHANGE_MULTI_CHATS_PRIVACY = 121;

	public static final int TYPE_BACKGROUND_LIST_GET = 101;

	public static final int TYPE_ADD_BUDDY_APPROVED = 90;

	private static final long NOTIFY_OFFLINE_DELAY = 5000;

	/**
	 * This timer holds the delayed "in background" notice. frontBackSwitch creates or cancels it,
	 * and notifyServerFrontBackStatus clears the field after it sends while online.
	 */
	private Timer notifyServerTimer = null;
	public static final int TYPE_REFRESH_SELF_INFO = 109;

	public static final int TYPE_TRY_TO_RELOGIN = 118;

	public static final int TYPE_ADD_BUDDY_BY_MOBILE = 89;

	public static final int TYPE_LOCATION_UPDATE = 114;

	public static final int TYPE_RESET_DOWNLOAD_STATE = 110;

	public static final int TYPE_GROUP_MEMBER_APPLY = 136;
	public static final int TYPE_GROUP_MEMBER_APPLY_RESPONSE = 137;
	public static final int TYPE_GROUP_MEMBER_INVITE = 138;
	public static final int TYPE_GROUP_MEMBER_INVITE_RESPONSE = 139;
	public static final int TYPE_GROUP_SHARE = 140;
	public static final int TYPE_GROUP_MEMBER_EXIT = 141;
	public static final int TYPE_GROUP_MEMBER_REMOVE = 142;
	public static final int TYPE_GROUP_DISMISS = 143;
	public static final int TYPE_GROUP_NEED_VERITY = 161;
	public static final int TYPE_GROUP_ROLE_SET = 160;

	public static final int TYPE_ENABLE_GROUP_STEALTH = 157;

	public static final int TYPE_MSG_SEND_BATCH = 153;

	public static final int TYPE_GENMS_SEND_BATCH = 162;

	public static final int TYPE_SET_MUC_SUBJECT = 58;

	/** 请求转发大消息 */
	public static final int TYPE_FORWARD_BIG_MSG = 106;

	public static final int TYPE_MOBILE_STOP = 97;

	public static final int TYPE_ACTIVE_EXIT = 50;
	public static final int TYPE_ADD_ATTENTION = 71;
	public static final int TYPE_ADD_BLACKLIST = 78;
	public static final int TYPE_ADD_BUDDY_BATCH = 124;
	public static final int TYPE_ATTENTION_BATCH = 148;
	public static final int TYPE_BIGMSG_FORWARD_BATCH = 154;
	public static final int TYPE_BIGMSG_SEND_BATCH = 155;
	public static final int TYPE_CANCEL_ATTENTION = 70;
	public static final int TYPE_CANCEL_AUDIO = 44;
	public static final int TYPE_CANCEL_MULTI_CHATS = 93;
	public static final int TYPE_CHAT_MEMBERS_REFRESH = 126;
	public static final int TYPE_CLEAR_HISTORY = 43;
	public static final int TYPE_CLEAR_LOCATION_AND_EXIT = 115;
	public static final int TYPE_CLEAR_THREAD = 59;
	public static final int TYPE_CLEAR_WISHTHREAD = 62;
	public static final int TYPE_CREATE_MULTI_CHATS = 54;
	public static final int TYPE_DELETE_BUDDY = 88;
	public static final int TYPE_DIRECT_LOGIN = 52;
	public static final int TYPE_DOWNLOAD_ATTACHMENT = 48;
	public static final int TYPE_DOWNLOAD_AVATAR = 51;
	public static final int TYPE_DOWNLOAD_BACKGROUND = 103;
	public static final int TYPE_DOWNLOAD_CUSTOM_IMAGE = 131;
	public static final int TYPE_DOWNLOAD_WEIBO_PHOTO = 159;
	public static final int TYPE_FAVS_PULLDOWN_REFRESH = 108;
	public static final int TYPE_FORCE_EXIT = 46;
	public static final int TYPE_GET_CONTACTS_FAVS_LIST = 85;
	public static final int TYPE_GET_LATEST_WEIBO_STATUS = 107;
	public static final int TYPE_GET_LOCATION_LISTS = 132;
	public static final int TYPE_GET_PERIPHERY_MEMBERS = 116;
	public static final int TYPE_GET_WEIBO_BLACK_LIST = 77;
	public static final int TYPE_GET_WEIBO_PHOTO = 158;
	public static final int TYPE_GRID_GENMSG_SEND = 163;
	public static final int TYPE_INSTALL_ADDON = 65;
	public static final int TYPE_JOIN_MULTI_CHATS = 56;
	public static final int TYPE_MARK_ALL_SMS_READ = 129;
	public static final int TYPE_MEMBER_REMOVE_MULTI_CHATS = 123;
	public static final int TYPE_MOBILE_BIND_SETTING_AGAIN = 94;
	public static final int TYPE_MODIFY_REMARK = 82;
	public static final int TYPE_MSG_TYPING = 102;
	public static final int TYPE_MUCMESSAGE_PUSH = 112;
	public static final int TYPE_MUC_SUGGEST = 127;
	public static final int TYPE_NEW_POST_WEIBO = 119;
	public static final int TYPE_OAUTH_LOGIN = 104;
	public static final int TYPE_PHOTO_VERIFY = 95;
	public static final int TYPE_QUN_CHECKIN_MEMBERS = 145;
	public static final int TYPE_QUN_CREATE = 135;
	public static final int TYPE_QUN_CREATE_CANCEL = 151;
	public static final int TYPE_QUN_CREATE_VERIFY = 149;
	public static final int TYPE_QUN_EDIT_CANCEL = 152;
	public static final int TYPE_QUN_INFO = 134;
	public static final int TYPE_QUN_JOIN_VERIFY = 150;
	public static final int TYPE_QUN_LISTS = 133;
	public static final int TYPE_QUN_MEMBERS = 144;
	public static final int TYPE_QUN_SHOW_HOT_TOPIC_INFO = 146;
	public static final int TYPE_QUN_UPDATE = 147;
	public static final int TYPE_RECORD_IMPORT_PROGRESS = 38;
	public static final int TYPE_REFRESH_LOCATION = 111;
	public static final int TYPE_REGISTER_PASSWORD = 98;
	public static final int TYPE_RIGIST_MOBILE = 81;
	public static final int TYPE_SEARCH_BLACKS_BY_GID = 79;
	public static final int TYPE_SEARCH_GROUP = 130;
	public static final int TYPE_SEARCH_NICK = 76;
	public static final int TYPE_SEARCH_NICK_BY_GID = 83;
	public static final int TYPE_SEARCH_SMS = 8;
	public static final int TYPE_SEND_BIG_MSG = 39;
	public static final int TYPE_SEND_BIG_WISH = 61;
	public static final int TYPE_SEND_MUC_SMS = 55;
	public static final int TYPE_SEND_PIECES = 41;
	public static final int TYPE_SEND_WISHES = 60;
	public static final int TYPE_SET_FESTIVAL_NOTIFY = 66;
	public static final int TYPE_SHARE_MULTI_CHATS = 120;
	public static final int TYPE_SIGNATURE_UPLOAD = 45;
	public static final int TYPE_UNINSTALL_WISH = 63;
	public static final int TYPE_UPDATE_CONTACTS = 99;
	public static final int TYPE_USERS_SUGGEST = 125;
	public static final int TYPE_VERIFY_MOBILE = 86;
	public static final int TYPE_WEIBO_SHARE_USING = 128;

	// queue each received intent for processing through the message manager
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the context and intent are captured here. mService and the two preference fields
		// are assigned later, when the runnable calls onReceivePorting.
		MessageManager.getInstance().postAWithPri(new ReceiverRunnable(context, intent));
	}

	private boolean mPrevent = false;

	/**
	 * Many handlers share this scratch packet. Each one assigns a new ContentValues before filling
	 * it, so a handler never sees the keys of an earlier one. Several cases and helpers declare a
	 * local res that shadows the field. sendBigMsgs does this too, and it runs on its own thread.
	 */
	private ContentValues res;

	private Timer mQueryOnlineTimer = null;
	private TimerTask mTask;

    /**
     * Case 155 starts one of these threads per intent and returns without waiting. sendBigMsgs
     * then reads the file and writes the attachment rows and the queue entry from this new thread.
     */
    class sendBigMsgsThread extends Thread {
        private Intent intent;

        public sendBigMsgsThread(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            UIActionReceiver.this.sendBigMsgs(intent);
        }
    }

    /**
     * Runs once for each queued intent. It refreshes mService, mUserInfo and mPrefs from the
     * context, then handles the "weiyouChangeUser" action or the "weiyouUserLogInAndOut" action
     * and ignores any other. The outer try catches every Throwable, so a bad extra (a null array,
     * a non-numeric id) ends only that request and is logged.
     */
    public void onReceivePorting(Context context, Intent intent) {
        try {

            // The context must be the WeiyouService instance. Any other context throws
            // ClassCastException, which the outer catch logs.
            mService = (WeiyouService) context;
            mUserInfo = mService.mUserInfo;
            mPrefs = mService.mPrefs;
            // A null action would throw NullPointerException on equals and end up in the outer
            // catch.
            String action = intent.getAction();

            if (action.equals("weiyouChangeUser")) {
                // Changing account: reset all the tables.
                mService.getAllTables().resetAllTables(true);
                MyLog.w("UIActionReceiver", "Clear all the settings and status!");
                // The preference files are cleared after the table reset, and each commit writes
                // synchronously before the status is sent to the tab view.
                mService.mPrefs.edit().clear().commit();
                mService.mDraft.edit().clear().commit();
                mService.getRefresher().sendStatus2TabView(13);
            } else if (action.equals("weiyouUserLogInAndOut")) {
                // The default of -1 matches no case, so an intent without the extra falls to the
                // default branch and is logged as unsolved.
                int actionType = intent.getIntExtra("ActionType", -1);
                switch (actionType) {
                case 0:
                    mService.getConnectionController().setForceExitFlag(false);
                    mService.getConnectionController().setQuickLogout(false);
                    mService.getConnectionController().notifyServerToQueryEntrance();
                    break;
                // Case 3 stores the account, the password and LoginMethod 0 in mRunnings. Case 104
                // stores OAuth tokens with LoginMethod 1. Both then reset the login flags and ask
                // the controller to query the entrance, so the login path depends on what was
                // stored here.
                case 3:
                {
                    String password = intent.getStringExtra("par1");
                    String account = intent.getStringExtra("par2");
                    MyLog.d("UIActionReceiver", "sign in with " + account + " password *");
                    // Each value gets its own edit and commit, giving three separate synchronous
                    // writes before the login flags are reset.
                    mService.mRunnings.edit().putString("UserAccountName", account).commit();
                    mService.mRunnings.edit().putString("UserPassword", password).commit();
                    mService.mRunnings.edit().putInt("LoginMethod", 0).commit();
                    mService.getConnectionController().resetLoginFlags();
                    mService.getConnectionController().notifyServerToQueryEntrance();
                }
                    break;
                // When offline, nothing is sent. The local row's "type" is set to 5 and
                // "weiyouUpdateSmsStatus" is broadcast with progress 1 and a one-element id array.
                // When online, a packet with CmdNum 2 and ActionType 3 is queued. sendFeedBack
                // uses the same CmdNum and ActionType pair.
                case 15:
                {
                    long newid = intent.getLongExtra("par1", -1);
                    String number = intent.getStringExtra("par2");
                    String msgBody = intent.getStringExtra("par3");
                    MyLog.d("UIActionReceiver", "Send SMS " + newid +  ": " + msgBody + " to " + number);
                    if (!WeiyouService.isOnline()) {
                        ContentValues cv = new ContentValues();
                        cv.put("type", 5);
                        mService.getAllTables().weiSmsTable.update(
                                cv,
                                "_id=?",
                                new String[] { Long.toString(newid) });
                        Intent intent1 = new Intent("weiyouUpdateSmsStatus");
                        intent1.putExtra("SmsAddress", number);
                        intent1.putExtra("SmsProgress", 1);
                        intent1.putExtra("SmsId", new long[] { newid });
                        mService.sendBroadcast(intent1);
                    } else {
                        res = new ContentValues();
                        res.put("SmsId", newid);
                        res.put("SmsBody", msgBody);
                        res.put("SmsAddress", number);
                        res.put("CmdNum", 2);
                        res.put("ActionType", 3);
                        // As after every other queue call in this class, the "weiyouDataPost"
                        // broadcast follows the enqueue.
                        mService.addToPriorityQueue(res, 6);
                        mService.sendBroadcast(new Intent("weiyouDataPost"));
                    }
                }
                    break;
                case 16:
                case 114:
                    break;
                // Collects the profile fields into one upload packet. Image paths are copied from
                // extras "image0" to "image(Count-1)". With Count 2, the packet gets image0,
                // image1 and Count=2. With the default Count of -1, the loop adds nothing and the
                // Count key is left out.
                case 17:
                {
                    MyLog.d("UIActionReceiver", "UserInfo upload");
                    res = new ContentValues();
                    String savePath = intent.getStringExtra("par1");
                    String nick = intent.getStringExtra("UserNick");
                    String introduction = intent.getStringExtra("UserNote");
                    String gender = intent.getStringExtra("UserGender");
                    // Missing int extras are sent as -1, not left out of the packet.
                    int city = intent.getIntExtra("City", -1);
                    int province = intent.getIntExtra("Province", -1);
                    String birthday = intent.getStringExtra("UserBirthday");
                    String interest = intent.getStringExtra("UserInterest");
                    int industry = intent.getIntExtra("UserIndustry", -1);
                    String occupation = intent.getStringExtra("UserOccupation");
                    String company = intent.getStringExtra("UserCompany");
                    String school = intent.getStringExtra("UserSchool");
                    int count = intent.getIntExtra("Count", -1);
                    MyLog.d("UIActionReceiver", "industry="+industry);
                    for (int i = 0; i < count; i++) {
                        res.put("image" + i, intent.getStringExtra("image" + i));
                    }
                    if (count >= 0) {
                        res.put("Count", count);
                    }
                    res.put("UserAvatarPath", savePath);
                    res.put("UserNick", nick);
                    res.put("Province", province);
                    res.put("City", city);
                    res.put("UserNote", introduction);
                    res.put("UserGender", gender);
                    res.put("UserBirthday", birthday);
                    res.put("UserInterest", interest);
                    res.put("UserIndustry", industry);
                    res.put("UserOccupation", occupation);
                    res.put("UserCompany", company);
                    res.put("UserSchool", school);
                    // The current session id is stamped into the packet here. Most uploader
                    // packets in this class carry it the same way.
                    res.put("SessionID",
                            XmsConn.getSessionId(mService));
                    res.put("ActionType", 24);
                    mService.getConnectionController()
                            .launchUploader(res);
                }
                    break;
                case 18:
                    markRead(intent);
                    break;
                // This lookup uses the priority queue (CmdNum 49) instead of the uploader, unlike
                // case 20.
                case 19:
                {
                    long id = intent.getLongExtra("FavoritesId", -1);
                    String weiboid = intent.getStringExtra("UserWeiboId");
                    MyLog.d("UIActionReceiver", "Search Fav By Id " + id);
                    res = new ContentValues();
                    res.put("ActionType", 27);
                    res.put("FavoritesId", id);
                    res.put("UserWeiboId", weiboid);
                    res.put("CmdNum", 49);
                    mService.addToPriorityQueue(res, 6);
                    mService.sendBroadcast(new Intent("weiyouDataPost"));
                }
                    break;
                // Cases 20, 83 and 117 share one body and differ only in the ActionType sent.
                // forward_reason starts at 29, becomes 89 for case 83 and 142 for case 117. For
                // example, TYPE_SEARCH_PERIPHERY_BY_GID (117) uploads ActionType 142.
                case 20:
                case 83:
                case 117:
                {
                    // When offline, the helper has already broadcast "weiyouActionNetworkFail"
                    // with CmdNum 50. This branch adds a search-results broadcast with RespCode
                    // -1, and the break inside the block leaves the switch without building a
                    // packet.
                    if (isOfflineSendNetworkFailIntentBack(50)) {
                        Intent intent1 = new Intent("weiyouActionSearchResultsShow");
                        intent1.putExtra("RespCode", -1);
                        mService.sendBroadcast(intent1);
                        break;
                    }
                    String number = intent.getStringExtra("UserWeiboId");
                    String contactName = intent.getStringExtra("UserContactName");
                    String mobileNumber = intent.getStringExtra("mobile_number");
                    MyLog.d("UIActionReceiver", "search fav global id " + number);
                    res = new ContentValues();
                    int forward_reason = 29;
                    if (actionType == 83) {
                        forward_reason = 89;
                    } else if (actionType == 117) {
                        forward_reason = 142;
                    }
                    res.put("ActionType", forward_reason);
                    res.put("UserGlobalContactId", number);
                    // SmsId and MucId default to -1 and are always sent, even when the caller did
                    // not supply them.
                    res.put("SmsId", intent.getLongExtra("SmsId", -1));
                    res.put("MucId", intent.getLongExtra("MucId", -1));
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    // The name and mobile number are added only when they are non-empty. Otherwise
                    // the packet has no such keys at all.
                    if (!TextUtils.isEmpty(contactName)) {
                        res.put("UserContactName", contactName);
                    }
                    if (!TextUtils.isEmpty(mobileNumber)) {
                        res.put("mobile_number", mobileNumber);
                    }
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                // Categories 1, 4 and 6 are handed to removeMultiChatSms. Every other category
                // takes the single-chat path below.
                case 22:
                {
                    int category = intent.getIntExtra("ThreadCategory", 0);
                    if (category == 1 || category == 4 || category == 6) {
                        removeMultiChatSms(intent);
                    }
                    else {
                        // Only an explicit SmsRawId of -1 takes the local-only removal in
                        // removeSingleChatSms. The default of 0 keeps the normal path.
                        if (intent.getLongExtra("SmsRawId", 0) == -1) {
                            removeSingleChatSms(intent);
                            break;
                        }
                        long lid = intent.getLongExtra("par1", -1);
                        String number = intent.getStringExtra("par2");
                        String body = intent.getStringExtra("par3");
                        String subject = intent.getStringExtra("par4");
                        boolean sms_progress = intent.getBooleanExtra("SmsProgress", true);
                        // If the query finds no row, idarrstr stays empty. That is not "0", so the
                        // server path below runs with an empty IdArray.
                        String idarrstr = "";
                        Cursor cur = mService.getAllTables().weiSmsTable.query(
                                new String[] { "global_id" },
                                "_id=?",
                                new String[] { Long.toString(lid) }, null);
                        if (cur.moveToFirst()) {
                            idarrstr = idarrstr + cur.getString(0);
                        }
                        cur.close();
                        // A global id of "0" means the server never got the message, so remove it locally.
                        if (idarrstr.equals("0")) {
                            mService.getAllTables().removeSms(body, subject,
                                    sms_progress, lid, number);
                            Intent newintent = new Intent("weiyouActionRemoveSmsFinish");
                            mService.sendBroadcast(newintent);
                        } else {
                            // Here the delete goes through launchUploader with the server id in
                            // IdArray and ActionType 47. The local row is not removed in this
                            // branch.
                            res = new ContentValues();
                            res.put("IdArray", idarrstr);
                            res.put("SmsId", lid);
                            res.put("SmsAddress", number);
                            res.put("SmsBody", body);
                            res.put("SmsSubject", subject);
                            res.put("SmsProgress", sms_progress);
                            res.put("SessionID", XmsConn.getSessionId(mService));
                            res.put("ActionType", 47);
                            mService.getConnectionController()
                                    .launchUploader(res);
                        }
                    }
                }
                    break;
                // closeWholeThread runs to completion before the two notifications, so listeners
                // see the thread already closed.
                case 23:
                {
                    String number = intent.getStringExtra("par1");
                    int thread_category = intent.getIntExtra("ThreadCategory", 0);
                    MyLog.d("UIActionReceiver", "close thread number " + number);
                    closeWholeThread(number, thread_category);
                    mService.sendBroadcast(new Intent("weiyouActionRemoveThreadFinished"));
                    mService.getRefresher().sendStatus2TabView(23);
                }
                    break;
                // The status code comes from stored user info, with a default of 1. Only the text
                // comes from the intent. The offline guard passes 20, the same number as the
                // packet's CmdNum.
                case 24:
                    if (!isOfflineSendNetworkFailIntentBack(20)) {
                        int status = mUserInfo.getInt("UserStatus", 1);
                        String userstatus = intent.getStringExtra("UserStatusText");
                        MyLog.d("UIActionReceiver", "update status " + userstatus);
                        res = new ContentValues();
                        res.put("ActionType", 10);
                        res.put("CmdNum", 20);
                        res.put("UserStatus", status);
                        res.put("UserStatusText", userstatus);
                        mService.addToPriorityQueue(res, 6);
                        mService.sendBroadcast(new Intent("weiyouDataPost"));
                        mService.getRefresher().sendStatus2TabView(43);
                    }
                    break;
                // The image path travels in "SmsBody" and the priority is a key inside the packet,
                // because this goes to the uploader rather than the priority queue.
                case 25:
                {
                    long rawidS = intent.getLongExtra("par1", -1);
                    String number = intent.getStringExtra("par2");
                    String savePath = intent.getStringExtra("par3");
                    res = new ContentValues();
                    res.put("ActionType", 30);
                    res.put("SmsId", rawidS);
                    res.put("SmsAddress", number);
                    res.put("SmsBody", savePath);
                    res.put("priority", 6);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 26:
                    res = new ContentValues();
                    res.put("ActionType", 31);
                    res.put("SmsId", intent.getLongExtra("par1", -1));
                    res.put("ContentType", intent.getStringExtra("par2"));
                    res.put("SmsBody", intent.getStringExtra("par3"));
                    res.put("priority", 6);
                    mService.getConnectionController().launchUploader(res);
                    break;
                // Cases 27 and 46 run the same cleanup: view state 13, removal of "Activate" and
                // "MergeFinished", clearing the force-exit flag and cancelling notification 1.
                // Case 27 then calls mobileWillLogOut. Case 46 calls
                // mobileWillLogOutWithoutNetwork and also sends status 13 to the tab view.
                case 27:
                {
                    mService.sm.changeViewState(13);
                    mService.mPrefs.edit().remove("Activate").commit();
                    mService.mPrefs.edit().remove("MergeFinished").commit();
                    mService.getConnectionController().setForceExitFlag(false);
                    NotificationManager nm = (NotificationManager) mService
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(1);
                    MyLog.d("UIActionReceiver", "MyLog out and cancel tasks!");
                    mService.getLongPoll().mobileWillLogOut(0, false);
                }
                    break;
                // Sends the version numbers held in PollParameters' static fields. The offline
                // guard and CmdNum both use 8.
                case 30:
                    if (!isOfflineSendNetworkFailIntentBack(8)) {
                        res = new ContentValues();
                        res.put("ActionType", 76);
                        res.put("Platform", 3);
                        res.put("VersMajor", PollParameters.sMajorVersion);
                        res.put("VersMinor", PollParameters.sMinorVersion);
                        res.put("VersBuild", PollParameters.sBuildVersion);
                        res.put("CmdNum", 8);
                        mService.getConnectionController().launchUploader(res);
                    }
                    break;
                // The download URL and MD5 are read from PollParameters at the moment of this
                // call.
                case 31:
                    mService.getConnectionController()
                            .launchUpdater(
                                    PollParameters.sUpdateURL,
                                    PollParameters.sMD5);
                    break;
                case 32:
                    mService.getConnectionController().cancelUpdateDownloading();
                    break;
                case 34:
                    sendFeedBack(intent);
                    break;
                case 35:
                    if (mTask != null) {
                        mTask.cancel();
                        mTask = null;
                    }
                    break;
                // The avatar path goes through the uploader with the session id. Case 17 sends a
                // full profile packet instead.
                case 36:
                {
                    String savePath = intent.getStringExtra("par1");
                    res = new ContentValues();
                    res.put("ActionType", 32);
                    res.put("UserAvatarPath", savePath);
                    res.put("priority", 6);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 37:
                {
                    int state = intent.getIntExtra("par1", 0);
                    mService.sm.setViewState(state);
                }
                    break;
                // Only records the import counters on the service's sm object. Nothing is sent to
                // the server.
                case 38:
                    mService.sm.currentImportProgress = intent.getIntExtra("Count", 0);
                    mService.sm.targetImportProgress = intent.getIntExtra("Target", 0);
                    MyLog.d("UIActionReceiver", "Record import progress " + mService.sm.currentImportProgress
                            + " target " + mService.sm.targetImportProgress);
                    break;
                case 39:
                    sendBigMsg(intent);
                    break;
                case 40:
                    resendBigMsg(intent);
                    break;
                case 41:
                    sendPieces(intent);
                    break;
                case 43:
                    clearHistory(intent);
                    break;
                case 44:
                    cancelAudio(intent);
                    break;
                case 45:
                    // The offline guard passes 64, the same as the CmdNum below, so a failure
                    // broadcast names the same command.
                    if (!isOfflineSendNetworkFailIntentBack(64)) {
                        res = new ContentValues();
                        String signature = intent.getStringExtra("UserSignature");
                        res.put("UserSignature", signature);
                        res.put("CmdNum", 64);
                        res.put("ActionType", 10);
                        mService.addToPriorityQueue(res, 6);
                        mService.sendBroadcast(new Intent("weiyouDataPost"));
                        mService.getRefresher().sendStatus2TabView(43);
                    }
                    break;
                // This repeats case 27's cleanup, then logs out without the network and sends tab
                // status 13.
                case 46:
                {
                    mService.sm.changeViewState(13);
                    mService.mPrefs.edit().remove("Activate").commit();
                    mService.mPrefs.edit().remove("MergeFinished").commit();
                    mService.getConnectionController().setForceExitFlag(false);
                    NotificationManager nm = (NotificationManager) mService
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(1);
                    MyLog.d("UIActionReceiver", "MyLog out and cancel tasks!");
                    mService.getLongPoll().mobileWillLogOutWithoutNetwork(0, false);
                    UIUtil
                            .sendStatus2TabView(mService, 13);
                }
                    break;
                case 47:
                    loadMoreSms(intent);
                    break;
                case 48:
                    downloadAttachMent(intent);
                    break;
                case 49:
                    frontBackSwitch(intent);
                    break;
                // The active-exit preference and the quick-logout flag are set before anything
                // else. Because of that flag, a later switch to the background in frontBackSwitch
                // skips the background notification.
                case 50:
                    MyLog.w("UIActionReceiver", "Active Exit!");
                    UIUtil.setActiveExitPreference(mService, true);
                    mService.getConnectionController().setQuickLogout(true);
                    WeiyouService.nm.cancel(1);
                    // Online, the long poll logs out with its second argument true. Offline, the
                    // service broadcasts IsOnLine=false and stops itself. This inner catch only
                    // prints the trace, so a failure here does not reach ErrLog.
                    try {
                        if (WeiyouService.isOnline()) {
                            mService.getLongPoll().mobileWillLogOut(0, true);
                        } else {
                            Intent intent1 = new Intent("weiyouActionOnLine");
                            intent1.putExtra("IsOnLine", false);
                            mService.sendBroadcast(intent1);
                            MyLog.d("UIActionReceiver", "Stop Service in UI Action Receiver");
                            mService.stopSelf();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
                case 51:
                    downloadAvatar(intent);
                    break;
                case 52:
                    mService.getConnectionController().setForceExitFlag(false);
                    mService.getConnectionController().setQuickLogout(false);
                    mService.getLongPoll().mobileLogin();
                    break;
                // The running query is stopped only if the service reports one. Pending long-poll
                // tasks are cancelled in either case.
                case 53:
                    if (WeiyouService.isQuerying()) {
                        mService.getConnectionController().stopQuery();
                    }
                    mService.getLongPoll().mobileCancelTasks();
                    break;
                // Member ids are numbered from zero. ["a","b"] gives UserWeiboId_0=a,
                // UserWeiboId_1=b and Count 2. A missing "SmsAddress" array throws
                // NullPointerException, which the outer catch logs, and nothing is queued.
                case 54:
                    if (!isOfflineSendNetworkFailIntentBack(128)) {
                        String[] memberlist = intent.getStringArrayExtra("SmsAddress");
                        ContentValues res = new ContentValues();
                        res.put("MucSubject", intent.getStringExtra("MucSubject"));
                        res.put("is_public", intent.getBooleanExtra("is_public", false));
                        res.put("ActionType", 52);
                        res.put("CmdNum", 128);
                        res.put("Count", memberlist.length);
                        for (int i = 0; i < memberlist.length; i++) {
                            res.put("UserWeiboId_" + i, memberlist[i]);
                        }
                        mService.addToPriorityQueue(res, 6);
                        mService.sendBroadcast(new Intent("weiyouDataPost"));
                    }
                    break;
                // The thread category decides both the table marked when offline and the command
                // used when online. Category 6 uses CmdNum 168 with ActionType 171, category 4
                // uses 193 with 187, and anything else, including the default 1, uses 132 with 53.
                case 55:
                {
                    long newid = intent.getLongExtra("par1", -1);
                    String number = intent.getStringExtra("par2");
                    String msgBody = intent.getStringExtra("par3");
                    int thread_category = intent.getIntExtra("ThreadCategory", 1);
                    MyLog.d("UIActionReceiver", "Send Multi-Chat SMS " + newid +  ": " + msgBody + " to " + number);
                    if (!WeiyouService.isOnline()) {
                        ContentValues cv = new ContentValues();
                        cv.put("type", 5);
                        if (thread_category == 4) {
                            mService.getAllTables().peripherySmsTable.update(
                                    cv,
                                    "_id=?",
                                    new String[] { Long.toString(newid) });
                        } else if (thread_category == 6){
                            mService.getAllTables().poiTopicSmsTable.update(
                                    cv,
                                    "_id=?",
                                    new String[] { Long.toString(newid) });
                        } else {
                            mService.getAllTables().weiMultiSmsTable.update(
                                    cv,
                                    "_id=?",
                                    new String[] { Long.toString(newid) });
                        }
                        Intent intent1 = new Intent("weiyouUpdateSmsStatus");
                        intent1.putExtra("SmsAddress", number);
                        intent1.putExtra("SmsProgress", 1);
                        intent1.putExtra("SmsId", new long[] { newid });
                        mService.sendBroadcast(intent1);
                    } else {
                        res = new ContentValues();
                        res.put("SmsId", newid);
                        res.put("SmsBody", msgBody);
                        res.put("SmsAddress", number);
                        res.put("ThreadCategory", thread_category);
                        if (thread_category == 6) {
                            res.put("CmdNum", 168);
                            res.put("ActionType", 171);
                        } else if (thread_category == 4) {
                            res.put("CmdNum", 193);
                            res.put("ActionType", 187);
                        } else {
                            res.put("CmdNum", 132);
                            res.put("ActionType", 53);
                        }
                        mService.addToPriorityQueue(res, 6);
                        mService.sendBroadcast(new Intent("weiyouDataPost"));
                    }
                }
                    break;
                // The "MucId" extra is a string parsed to long. A non-numeric value throws
                // NumberFormatException, so no packet is queued and no failure broadcast is sent.
                case 56:
                    if (!isOfflineSendNetworkFailIntentBack(130)) {
                        String[] memberlist = intent.getStringArrayExtra("SmsAddress");
                        String mucid = intent.getStringExtra("MucId");
                        ContentValues res = new ContentValues();
                        res.put("ActionType", 55);
                        res.put("CmdNum", 130);
                        // This case counts members under "IdCount", whereas case 54 uses "Count"
                        // for the same kind of list.
                        res.put("IdCount", memberlist.length);
                        res.put("MucId", Long.parseLong(mucid));
                        for (int i = 0; i < memberlist.length; i++) {
                            res.put("UserWeiboId_" + i, memberlist[i]);
                        }
                        mService.addToPriorityQueue(res, 6);
                        mService.sendBroadcast(new Intent("weiyouDataPost"));
                    }
                    break;
                case 57:
                    if (!isOfflineSendNetworkFailIntentBack(131)) {
                        ContentValues res = new ContentValues();
                        res.put("ActionType", 56);
                        res.put("MucId", Long.parseLong(intent.getStringExtra("MucId")));
                        res.put("CmdNum", 131);
                        mService.addToPriorityQueue(res, 6);
                        mService.sendBroadcast(new Intent("weiyouDataPost"));
                    }
                    break;
                case 58:
                    if (!isOfflineSendNetworkFailIntentBack(129)) {
                        ContentValues res = new ContentValues();
                        res.put("ActionType", 57);
                        res.put("MucId", Long.parseLong(intent.getStringExtra("MucId")));
                        res.put("MucSubject", intent.getStringExtra("MucSubject"));
                        res.put("CmdNum", 129);
                        mService.addToPriorityQueue(res, 6);
                        mService.sendBroadcast(new Intent("weiyouDataPost"));
                    }
                    break;
                // Offline, only the false-result broadcast is sent. SingleMode uploads a clear
                // request for the first address with the "SmsId" string as given. Otherwise the
                // local chat is cleared by category and StatusCode 0 is broadcast.
                case 59:
                {
                    if (!WeiyouService.isOnline()) {
                        mService.sendBroadcast(new Intent("weiyouActionClearThreadResultFalse"));
                        break;
                    }
                    if (intent.getBooleanExtra("SingleMode", false)) {
                        String[] memberlist = intent.getStringArrayExtra("SmsAddress");
                        String sms_ids = intent.getStringExtra("SmsId");
                        ContentValues res = new ContentValues();
                        res.put("SessionID", XmsConn.getSessionId(mService));
                        res.put("UserWeiboId", memberlist[0]);
                        res.put("ActionType", 114);
                        res.put("SmsId", sms_ids);
                        mService.getConnectionController().launchUploader(res);
                        break;
                    }
                    String mucid = intent.getStringExtra("MucId");
                    int thread_category = intent.getIntExtra("ThreadCategory", 1);
                    // A category other than 1, 6 or 4 clears nothing here, but the broadcast below
                    // still reports StatusCode 0.
                    if (thread_category == 1) {
                        mService.getAllTables().clearMultiChat(mucid);
                    } else if (thread_category == 6) {
                        mService.getAllTables().clearPoiTopicMultiChat(mucid);
                    } else if (thread_category == 4) {
                        mService.getAllTables().clearGridChat();
                    }
                    int success = 0;
                    Intent myIntent = new Intent("weiyouActionClearThreadResult");
                    myIntent.putExtra("StatusCode", success);
                    mService.sendBroadcast(myIntent);
                }
                    break;
                // The wish is written locally through sendWishes first, so the queued packet can
                // carry the local id it returns in "SmsId". Each recipient becomes UserWeiboId_i,
                // with IdCount giving how many.
                case 60:
                {
                    if (!WeiyouService.isOnline()) {
                        mService.sendBroadcast(new Intent("weiyouActionWishSendFail"));
                        break;
                    }
                    String[] idArr = intent.getStringArrayExtra("par1");
                    String msgbody = intent.getStringExtra("par2");
                    long background = intent.getLongExtra("Background", 1L);
                    MyLog.d("UIActionReceiver", "backgroud : " + background);
                    long lid = mService.getAllTables()
                            .sendWishes(idArr, msgbody, "", 0, System.currentTimeMillis(), background);
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 63);
                    res.put("SmsId", lid);
                    res.put("SmsBody", msgbody);
                    res.put("Background", background);
                    res.put("IdCount", idArr.length);
                    for (int i = 0; i < idArr.length; i++) {
                        res.put("UserWeiboId_" + i, idArr[i]);
                    }
                    res.put("CmdNum", 144);
                    mService.addToPriorityQueue(res, 6);
                    mService.sendBroadcast(new Intent("weiyouDataPost"));
                }
                    break;
                case 61:
                    sendBigWish(intent);
                    break;
                // getStringExtra returns null when "par1" is absent. toString on it then throws,
                // and the outer catch logs it before anything is cleared.
                case 62:
                {
                    String number = intent.getStringExtra("par1");
                    MyLog.d("UIActionReceiver", "close thread number " + number.toString());
                    mService.getAllTables().clearWishChat(number);
                    mService.sendBroadcast(new Intent("weiyouActionRemoveWishThreadFinish"));
                }
                    break;
                // Removes add-on 2 and all stored wishes locally. Nothing is sent to the server.
                case 63:
                    mService.getAllTables().weiAddOnsTable.uninstall(2);
                    mService.getAllTables().weiWishesTable.clearAlltheWishes();
                    mService.sendBroadcast(new Intent("weiyouActionUninstallPluginFinish"));
                    break;
                // The stored value is inverted from the flag: visible=true stores 0 and false
                // stores 1.
                case 64:
                {
                    boolean isVisible = intent.getBooleanExtra("par1", false);
                    MyLog.d("UIActionReceiver", "SetVisible " + isVisible);
                    mService.getAllTables().weiAddOnsTable.setVisibility(isVisible ? 0 : 1);
                }
                    break;
                // ThreadCategory defaults to 2, the add-on id used by cases 63 and 66.
                case 65:
                {
                    int thread_category = intent.getIntExtra("ThreadCategory", 2);
                    mService.getAllTables().weiAddOnsTable.install(thread_category);
                    mService.sendBroadcast(new Intent("weiyouActionInstallPluginFinish"));
                }
                    break;
                case 66:
                {
                    // As in case 64, true maps to 0 and false to 1, applied to add-on 2.
                    boolean isNotify = intent.getBooleanExtra("par1", true);
                    mService.getAllTables().weiAddOnsTable.setNotification(isNotify ? 0 : 1, 2);
                }
                    break;
                // Each of the five privacy switches defaults to true when its extra is missing, so
                // an intent that omits one sends it as enabled.
                case 67:
                {
                    MyLog.d("UIActionReceiver", "PrivateSetting upload");
                    res = new ContentValues();
                    boolean friend = intent.getBooleanExtra("OpenCheckFriend", true);
                    boolean mobile = intent.getBooleanExtra("OpenThroughNumberFriend", true);
                    boolean suggest = intent.getBooleanExtra("OpenRecommendFriend", true);
                    boolean read = intent.getBooleanExtra("OpenReceipt", true);
                    boolean groups = intent.getBooleanExtra("OpenGroup", true);
                    res.put("OpenCheckFriend", friend);
                    res.put("OpenThroughNumberFriend", mobile);
                    res.put("OpenRecommendFriend", suggest);
                    res.put("OpenReceipt", read);
                    res.put("OpenGroup", groups);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    res.put("ActionType", 70);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 68:
                    MyLog.d("UIActionReceiver", "PrivateGet");
                    res = new ContentValues();
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    res.put("ActionType", 71);
                    mService.getConnectionController().launchUploader(res);
                    break;
                case 69:
                {
                    ContentValues cv = new ContentValues();
                    cv.put("SessionID", XmsConn.getSessionId(mService));
                    cv.put("ActionType", 73);
                    mService.getConnectionController().launchUploader(cv);
                }
                    break;
                case 72:
                {
                    MyLog.d("UIActionReceiver", "FriendCheck upload");
                    res = new ContentValues();
                    boolean friendcheck = intent.getBooleanExtra("FriendCheck", true);
                    res.put("FriendCheck", friendcheck);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    res.put("ActionType", 79);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                // Offline, only the false-result broadcast is sent. Missing relation extras are
                // sent as -1.
                case 73:
                {
                    if (!WeiyouService.isOnline()) {
                        mService.sendBroadcast(new Intent("weiyouActionChangeRelationFalse"));
                        break;
                    }
                    MyLog.d("UIActionReceiver", "change attenion");
                    String changeWeiboid = intent.getStringExtra("UserWeiboId");
                    int changeRelation = intent.getIntExtra("changerelation", -1);
                    int relation = intent.getIntExtra("UserRelation", -1);
                    ContentValues res = new ContentValues();
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    res.put("ActionType", 80);
                    res.put("UserWeiboId", changeWeiboid);
                    res.put("changerelation", changeRelation);
                    res.put("UserRelation", relation);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                // Cases 75, 88, 89 and 102 all send ActionType 77 through the queue, and the
                // CmdNum tells them apart: 53, 57, 56 and 84. "UserWeiboId" must be numeric for
                // 75, 88 and 102, or parseLong throws and nothing is queued.
                case 75:
                {
                    String weiboid = intent.getStringExtra("UserWeiboId");
                    boolean isAuto = intent.getBooleanExtra("IsAuto", false);
                    ContentValues res = new ContentValues();
                    res.put("CmdNum", 53);
                    res.put("UserWeiboId", Long.parseLong(weiboid));
                    res.put("IsAuto", isAuto);
                    // hasExtra decides whether the key appears at all. A present but null message
                    // still goes through parseNull before being stored.
                    if (intent.hasExtra("confirm_message")) {
                        res.put("confirm_message",
                                StringUtil.parseNull(intent.getStringExtra("confirm_message")));
                    }
                    res.put("ActionType", 77);
                    mService.addToPriorityQueue(res, 6);
                    mService.sendBroadcast(new Intent("weiyouDataPost"));
                }
                    break;
                case 76:
                {
                    String searchNick = intent.getStringExtra("SearchNick");
                    // If the caller omits them, paging defaults to 10 results on page 1.
                    int count = intent.getIntExtra("Count", 10);
                    int page = intent.getIntExtra("Page", 1);
                    String ssid = XmsConn.getSessionId(mService);
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 82);
                    res.put("SearchNick", searchNick);
                    res.put("Count", count);
                    res.put("Page", page);
                    res.put("SessionID", ssid);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 78:
                {
                    // Offline, this sends the same action string that the add-blacklist result
                    // uses, and no packet is built.
                    if (!WeiyouService.isOnline()) {
                        mService.sendBroadcast(new Intent("weiyouActionAddBlackList"));
                        break;
                    }
                    MyLog.d("UIActionReceiver", "add blacklist");
                    String blockUid = intent.getStringExtra("UserWeiboId");
                    int change = intent.getIntExtra("add_blocklist", -1);
                    Boolean isBlack = intent.getBooleanExtra("is_black", false);
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 84);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    res.put("add_blocklist", change);
                    res.put("UserWeiboId", blockUid);
                    res.put("is_black", isBlack);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 81:
                {
                    String mobileNumber = intent.getStringExtra("mobile_number");
                    String token = intent.getStringExtra("token");
                    String piccode = intent.getStringExtra("pic_verifycode");
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 87);
                    res.put("mobile_number", mobileNumber);
                    res.put("token", token);
                    res.put("pic_verifycode", piccode);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 82:
                {
                    String remark = intent.getStringExtra("remark");
                    String uids =intent.getStringExtra("UserWeiboId");
                    String name = intent.getStringExtra("UserNick");
                    String ssid =  XmsConn.getSessionId(mService);
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 85);
                    res.put("SessionID", ssid);
                    res.put("UserWeiboId", uids);
                    res.put("remark", remark);
                    res.put("UserNick", name);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 84:
                {
                    String muchid = intent.getStringExtra("MucId");
                    ContentValues res = new ContentValues();
                    res.put("MucId", muchid);
                    res.put("ActionType", 90);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                // Hands off to the contact poller. No packet is built in this class.
                case 85:
                    mService.getConnectionController().cPoll.checkAllContacts();
                    break;
                // Cases 86 and 92 both upload ActionType 97. Case 92 also carries the mobile
                // number being bound.
                case 86:
                {
                    if (!WeiyouService.isOnline()) {
                        mService.sendBroadcast(new Intent("weiyouActionVerifyMobile"));
                    }
                    MyLog.d("UIActionReceiver", "verify mobile");
                    String verify_code = intent.getStringExtra("verify_code");
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 97);
                    res.put("verify_code", verify_code);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 87:
                {
                    if (!WeiyouService.isOnline()) {
                        mService.sendBroadcast(new Intent("weiyouActionSetPassword"));
                    }
                    MyLog.d("UIActionReceiver", "set password");
                    String password = intent.getStringExtra("password");
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 93);
                    res.put("password", password);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 88:
                {
                    String weiboid = intent.getStringExtra("UserWeiboId");
                    ContentValues res = new ContentValues();
                    res.put("CmdNum", 57);
                    res.put("UserWeiboId", Long.parseLong(weiboid));
                    MyLog.d("UIActionReceiver", String.valueOf(Long.parseLong(weiboid)));
                    res.put("ActionType", 77);
                    mService.addToPriorityQueue(res, 6);
                    mService.sendBroadcast(new Intent("weiyouDataPost"));
                }
                    break;
                case 89:
                {
                    String mobileNumber = intent.getStringExtra("ContactsNumber");
                    String contactName = intent.getStringExtra("UserContactName");
                    ContentValues res = new ContentValues();
                    res.put("CmdNum", 56);
                    res.put("ContactsNumber", mobileNumber);
                    res.put("ActionType", 77);
                    res.put("UserContactName", contactName);
                    if (intent.hasExtra("confirm_message")) {
                        res.put("confirm_message",
                                StringUtil.parseNull(intent.getStringExtra("confirm_message")));
                    }
                    mService.addToPriorityQueue(res, 6);
                    mService.sendBroadcast(new Intent("weiyouDataPost"));
                }
                    break;
                case 90:
                {
                    String weiboid = intent.getStringExtra("UserWeiboId");
                    String nick = intent.getStringExtra("UserNick");
                    ContentValues res = new ContentValues();
                    res.put("CmdNum", 58);
                    res.put("UserWeiboId", weiboid);
                    res.put("ActionType", 100);
                    res.put("UserNick", nick);
                    mService.addToPriorityQueue(res, 6);
                    mService.sendBroadcast(new Intent("weiyouDataPost"));
                }
                    break;
                // Cases 91 and 94 both upload ActionType 96. Case 94 adds "again"=true to mark the
                // repeat request.
                case 91:
                {
                    String mobileNumber = intent.getStringExtra("mobile_number");
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 96);
                    res.put("mobile_number", mobileNumber);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 92:
                {
                    if (!WeiyouService.isOnline()) {
                        mService.sendBroadcast(new Intent("weiyouActionVerifyMobile"));
                    }
                    MyLog.d("UIActionReceiver", "verify mobile binding");
                    String verify_code = intent.getStringExtra("verify_code");
                    String number = intent.getStringExtra("mobile_number");
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 97);
                    res.put("verify_code", verify_code);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    res.put("mobile_number", number);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 93:
                {
                    String muchid = intent.getStringExtra("MucId");
                    ContentValues res = new ContentValues();
                    res.put("MucId", muchid);
                    res.put("ActionType", 101);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 94:
                {
                    String mobileNumber = intent.getStringExtra("mobile_number");
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 96);
                    res.put("mobile_number", mobileNumber);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    res.put("again", true);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 95:
                {
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 102);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 96:
                {
                    String token = intent.getStringExtra("token");
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 105);
                    res.put("token", token);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 97:
                {
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 98);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 98:
                {
                    String token = intent.getStringExtra("token");
                    String messageVerifycode = intent.getStringExtra("code");
                    String passwd = intent.getStringExtra("password");
                    String nickName = intent.getStringExtra("UserNick");
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 107);
                    res.put("token", token);
                    res.put("code", messageVerifycode);
                    res.put("password", passwd);
                    res.put("UserNick", nickName);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 99:
                {
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 110);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 100:
                {
                    String weiboid = intent.getStringExtra("UserWeiboId");
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 111);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    res.put("UserWeiboId", weiboid);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 101:
                    MyLog.d("UIActionReceiver", "BackgroundListGet");
                    res = new ContentValues();
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    res.put("ActionType", 113);
                    mService.getConnectionController().launchUploader(res);
                    break;
                case 102:
                {
                    String weiboid = intent.getStringExtra("UserWeiboId");
                    ContentValues res = new ContentValues();
                    res.put("CmdNum", 84);
                    res.put("UserWeiboId", Long.parseLong(weiboid));
                    res.put("ActionType", 77);
                    mService.addToPriorityQueue(res, 6);
                    mService.sendBroadcast(new Intent("weiyouDataPost"));
                }
                    break;
                case 103:
                {
                    // The background id defaults to 0, and "IsThumbnail" defaults to true.
                    String url = intent.getStringExtra("URL");
                    int background_id = intent.getIntExtra("backgroundId", 0);
                    MyLog.d("UIActionReceiver", "id " + background_id + " url " + url);
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 117);
                    res.put("backgroundId", background_id);
                    res.put("URL", url);
                    res.put("IsThumbnail", intent.getBooleanExtra("IsThumbnail", true));
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                // OAuth login: the tokens and expiry (default 0) are committed to mRunnings with
                // LoginMethod 1 before the entrance query. Case 3 uses the same two controller
                // calls for the account and password login.
                case 104:
                {
                    mService.mRunnings.edit()
                        .putString("access_token", intent.getStringExtra("access_token"))
                        .commit();
                    mService.mRunnings.edit()
                        .putLong("expires_in", intent.getLongExtra("expires_in", 0L))
                        .commit();
                    mService.mRunnings.edit()
                        .putString("refresh_token", intent.getStringExtra("refresh_token"))
                        .commit();
                    mService.mRunnings.edit().putInt("LoginMethod", 1).commit();

                    mService.getConnectionController().resetLoginFlags();
                    mService.getConnectionController().notifyServerToQueryEntrance();

                }
                    break;
                case 105:
                {
                    String muchid = intent.getStringExtra("MucId");
                    ContentValues res = new ContentValues();
                    res.put("MucId", muchid);
                    res.put("ActionType", 120);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 106:
                    forwardBigMsg(intent);
                    break;
                case 107:
                {
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 123);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                // The "ClearFavorites" flag is sent as false.
                case 108:
                {
                    ContentValues packet = new ContentValues();
                    packet.put("ActionType", 78);
                    packet.put("SessionID", XmsConn.getSessionId(mService));
                    packet.put("ClearFavorites", false);
                    mService.getConnectionController().launchUploader(packet);
                }
                    break;
                // Uses ActionType 29, the value case 20 sends by default, but targets the user's
                // own id from XmsConn instead of an id taken from the intent.
                case 109:
                {
                    ContentValues packet = new ContentValues();
                    packet.put("ActionType", 29);
                    packet.put("UserGlobalContactId", XmsConn.getWeiboId(mService));
                    packet.put("SessionID", XmsConn.getSessionId(mService));
                    mService.getConnectionController().launchUploader(packet);
                }
                    break;
                case 110:
                    resetDownloadState(intent);
                    break;
                case 111:
                    updateLocation(intent);
                    break;
                case 112:
                    mucMessagesPush(intent);
                    break;
                case 113:
                    gridGet(intent);
                    break;
                case 115:
                    clearAndQuitPeriphery();
                    break;
                case 116:
                    getPeripheryMembers(intent);
                    break;
                case 118:
                    mService.getConnectionController().reLogin();
                    break;
                case 119:
                {
                    MyLog.d("UIActionReceiver", "FeatureIntro PostWeibo");
                    String WeiboBody = intent.getStringExtra("NewPostWeibo");
                    ContentValues res = new ContentValues();
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    res.put("NewPostWeibo", WeiboBody);
                    res.put("ActionType", 136);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                // This case reads "MucId" as a long extra, while cases 121 to 123 read it as a
                // string and parse it. A sender must use the matching extra type, or the default 0
                // or a parse failure results.
                case 120:
                    if (!isOfflineSendNetworkFailIntentBack(135)) {
                        ContentValues res = new ContentValues();
                        res.put("ActionType", 138);
                        res.put("MucId", intent.getLongExtra("MucId", 0L));
                        res.put("weibo_content", intent.getStringExtra("weibo_content"));
                        res.put("CmdNum", 135);
                        mService.addToPriorityQueue(res, 6);
                        mService.sendBroadcast(new Intent("weiyouDataPost"));
                        // The content is logged after the packet has been queued.
                        MyLog.d("UIActionReceiver", "share : weibo content " + intent.getStringExtra("weibo_content"));
                    }
                    break;
                case 121:
                    if (!isOfflineSendNetworkFailIntentBack(136)) {
                        ContentValues res = new ContentValues();
                        res.put("ActionType", 139);
                        res.put("MucId", Long.parseLong(intent.getStringExtra("MucId")));
                        res.put("is_public", true);
                        res.put("CmdNum", 136);
                        mService.addToPriorityQueue(res, 6);
                        mService.sendBroadcast(new Intent("weiyouDataPost"));
                    }
                    break;
                case 122:
                    if (!isOfflineSendNetworkFailIntentBack(137)) {
                        ContentValues res = new ContentValues();
                        res.put("ActionType", 140);
                        res.put("MucId", Long.parseLong(intent.getStringExtra("MucId")));
                        res.put("CmdNum", 137);
                        mService.addToPriorityQueue(res, 6);
                        mService.sendBroadcast(new Intent("weiyouDataPost"));
                    }
                    break;
                case 123:
                    if (!isOfflineSendNetworkFailIntentBack(138)) {
                        ContentValues res = new ContentValues();
                        res.put("ActionType", 141);
                        res.put("MucId", Long.parseLong(intent.getStringExtra("MucId")));
                        res.put("UserWeiboId", Long.parseLong(intent.getStringExtra("UserWeiboId")));
                        res.put("CmdNum", 138);
                        mService.addToPriorityQueue(res, 6);
                        mService.sendBroadcast(new Intent("weiyouDataPost"));
                    }
                    break;
                case 124:
                {
                    // A missing "IdArray" gives null here and throws NullPointerException on
                    // length, which is caught and logged with nothing queued.
                    long[] idarray = intent.getLongArrayExtra("IdArray");
                    ContentValues res = new ContentValues();
                    for (int i = 0; i < idarray.length; i++) {
                        res.put("UserWeiboId_" + i, idarray[i]);
                    }
                    res.put("Count", idarray.length);
                    res.put("CmdNum", 59);
                    res.put("ActionType", 143);
                    mService.addToPriorityQueue(res, 6);
                    mService.sendBroadcast(new Intent("weiyouDataPost"));
                }
                    break;
                case 125:
                {
                    ContentValues res = new ContentValues();
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    res.put("ActionType", 144);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 126:
                {
                    ContentValues res = new ContentValues();
                    res.put("MucId", intent.getStringExtra("MucId"));
                    res.put("ActionType", 58);
                    res.put("priority", 6);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 127:
                {
                    ContentValues res = new ContentValues();
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    res.put("ActionType", 145);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 128:
                {
                    MyLog.d("UIActionReceiver", "FeatureIntro PostWeibo");
                    ContentValues res = new ContentValues();
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    res.put("ActionType", 146);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                // The mark-all-read work is delegated to the service's muhandler with 150 and no
                // intent.
                case 129:
                    mService.muhandler.handleAction(150, mService, null);
                    break;
                case 130:
                {
                    MyLog.d("UIActionReceiver", "searchgroup");
                    String searchGroup = intent.getStringExtra("SearchGroup");
                    // If the caller omits them, the search defaults to Count 20, page 1 and type
                    // 2.
                    int groupCount = intent.getIntExtra("Count", 20);
                    int groupPage = intent.getIntExtra("Page", 1);
                    int searchType = intent.getIntExtra("type", 2);
                    String groupSsid = XmsConn.getSessionId(mService);
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 151);
                    res.put("SearchGroup", searchGroup);
                    res.put("Count", groupCount);
                    res.put("type", searchType);
                    res.put("Page", groupPage);
                    res.put("SessionID", groupSsid);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 131:
                {
                    String url = intent.getStringExtra("image_url");
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 152);
                    res.put("image_url", url);
                    // The requester bundle is optional. Without it, the three image_download_*
                    // keys are left out. With it, missing ints become -1.
                    Bundle b = intent.getBundleExtra("image_download_requester");
                    if (b != null) {
                        res.put("image_download_view", b.getInt("image_download_view", -1));
                        res.put("image_download_intkey", b.getInt("image_download_intkey", -1));
                        res.put("image_download_stringkey", b.getString("image_download_stringkey"));
                    }
                    mService.getConnectionController().launchAvatarDownloader(res);
                }
                    break;
                case 132:
                    getLocationLists(intent);
                    break;
                case 133:
                    getQunLists(intent);
                    break;
                case 134:
                {
                    ContentValues res = new ContentValues();
                    res.put("MucId", intent.getStringExtra("MucId"));
                    res.put("HotRemark", intent.getIntExtra("HotRemark", 0));
                    res.put("ActionType", 156);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                // Group creation goes through launchDownloader rather than the uploader, and so
                // does case 147. Defaults: share 1, privacy 0, GroupVerifyCheck 2.
                case 135:
                {
                    ContentValues res = new ContentValues();
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    res.put("ActionType", 157);
                    res.put("MucSubject", intent.getStringExtra("MucSubject"));
                    res.put("MucDescription", intent.getStringExtra("MucDescription"));
                    res.put("poi_id", intent.getStringExtra("poi_id"));
                    res.put("share", intent.getIntExtra("share", 1));
                    res.put("privacy", intent.getIntExtra("privacy", 0));
                    res.put("GroupVerifyCheck", intent.getIntExtra("GroupVerifyCheck", 2));
                    mService.getConnectionController().launchDownloader(res);
                }
                    break;
                case 136:
                    groupMemberApply(intent);
                    break;
                case 137:
                    groupMemberApplyReponse(intent);
                    break;
                case 138:
                    groupMemberInvite(intent);
                    break;
                case 139:
                    groupMemberInviteResponse(intent);
                    break;
                case 140:
                    groupShare(intent);
                    break;
                case 141:
                    groupExit(intent);
                    break;
                case 142:
                    groupMemberRemove(intent);
                    break;
                case 143:
                    groupDismiss(intent);
                    break;
                case 144:
                    qunMembers(intent);
                    break;
                case 145:
                    qunCheckinMembersInfo(intent);
                    break;
                case 146:
                    qunShowHotTopicInfo(intent);
                    break;
                case 147:
                {
                    ContentValues res = new ContentValues();
                    // Images follow the same scheme as case 17: Count -1 adds no image keys and no
                    // Count key.
                    int count = intent.getIntExtra("Count", -1);
                    for (int i = 0; i < count; i++) {
                        res.put("image" + i, intent.getStringExtra("image" + i));
                    }
                    if (count >= 0) {
                        res.put("Count", count);
                    }
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    res.put("ActionType", 174);
                    res.put("MucId", intent.getStringExtra("MucId"));
                    res.put("MucSubject", intent.getStringExtra("MucSubject"));
                    res.put("MucDescription", intent.getStringExtra("MucDescription"));
                    res.put("poi_id", intent.getStringExtra("poi_id"));
                    mService.getConnectionController().launchDownloader(res);
                }
                    break;
                case 148:
                    attentionBatch(intent);
                    break;
                case 149:
                {
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 185);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 150:
                {
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 186);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                // Cases 151 and 152 send the intent's "MucId" under the key "GroupId".
                case 151:
                {
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 188);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    res.put("GroupId", intent.getStringExtra("MucId"));
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 152:
                {
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 189);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    res.put("GroupId", intent.getStringExtra("MucId"));
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 153:
                    sendMsgs(intent);
                    break;
                case 154:
                    forwardMsgs(intent);
                    break;
                // Unlike case 153, the multi-target file send runs on its own thread, so this case
                // returns as soon as the thread starts.
                case 155:
                {
                    sendBigMsgsThread sbth = new sendBigMsgsThread(intent);
                    sbth.start();
                    break;
                }
                case 156:
                {
                    MyLog.d("UIActionReceiver", "getHotWord");
                    // The version is read as an int despite the extra's name, and defaults to 0.
                    int version = intent.getIntExtra("VersionString", 0);
                    String sid = XmsConn.getSessionId(mService);
                    ContentValues res = new ContentValues();
                    res.put("ActionType", 197);
                    res.put("VersionString", version);
                    res.put("SessionID", sid);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 157:
                {
                    MyLog.d("UIActionReceiver", "GroupStealth upload");
                    res = new ContentValues();
                    // A missing stealth flag is sent as true.
                    boolean stealthCheck = intent.getBooleanExtra("GroupStealthCheck", true);
                    String topicId = intent.getStringExtra("PoiGroupId");
                    res.put("GroupStealthCheck", stealthCheck);
                    res.put("PoiGroupId", topicId);
                    res.put("SessionID",
                            XmsConn.getSessionId(mService));
                    res.put("ActionType", 198);
                    mService.getConnectionController()
                            .launchUploader(res);
                }
                    break;
                case 158:
                {
                    MyLog.d("UIActionReceiver", "GetWeiboPhoto");
                    res = new ContentValues();
                    int pageCount = intent.getIntExtra("Count", 1);
                    String weiboId = intent.getStringExtra("UserWeiboId2");
                    res.put("Count", pageCount);
                    res.put("UserWeiboId2", weiboId);
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    res.put("ActionType", 199);
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 159:
                {
                    // The "IdArray" extra is read here as a plain string, not an array.
                    String photourl = intent.getStringExtra("image_url");
                    String photolid = intent.getStringExtra("IdArray");
                    ContentValues photores = new ContentValues();
                    photores.put("ActionType", 200);
                    photores.put("image_url", photourl);
                    photores.put("IdArray", photolid);
                    mService.getConnectionController().launchAvatarDownloader(photores);
                    break;
                }
                case 160:
                    groupSetRole(intent);
                    break;
                case 161:
                {
                    MyLog.d("UIActionReceiver", "GroupVerity upload");
                    res = new ContentValues();
                    // A missing verify setting is sent as 2, the same default case 135 uses.
                    int verifyCheck = intent.getIntExtra("GroupVerifyCheck", 2);
                    String poitopicId = intent.getStringExtra("PoiGroupId");
                    res.put("GroupVerifyCheck", verifyCheck);
                    res.put("PoiGroupId", poitopicId);
                    res.put("SessionID",
                            XmsConn.getSessionId(mService));
                    res.put("ActionType", 202);
                    mService.getConnectionController()
                            .launchUploader(res);
                }
                    break;
                case 162:
                    sendDiceMsg(intent);
                    break;
                case 163:
                    gridSendGenMsg(intent);
                    break;
                // Any ActionType without a case, including the -1 default for a missing extra, is
                // only logged here.
                default:
                    MyLog.e("UIActionReceiver", "UIActionReceiver - unsolved uiaction type " + actionType);
                    break;
                }
            }


        } catch (Throwable e) {
            // Every Throwable is caught, so one failing request never stops later intents from
            // being processed.
            ErrLog.getInstance().e("UIActionReceiver", "onReceive", e);
        }
    }


    /**
     * Sends a chat message in the periphery (category 4) thread. Offline, it marks the periphery
     * row with type 5 and broadcasts the status. Online, it queues CmdNum 198 with ActionType 187.
     * It matches case 55's category-4 branch except for the CmdNum, which there is 193.
     */
    private void gridSendGenMsg(Intent intent) {
        long newid = intent.getLongExtra("par1", -1);
        String number = intent.getStringExtra("par2");
        String msgBody = intent.getStringExtra("par3");

        MyLog.d("UIActionReceiver", "Send Periphery Chat Dice SMS "+newid+": " + msgBody + " to " + number);
        
        if (!WeiyouService.isOnline() ) {
            ContentValues cv = new ContentValues();
            cv.put("type", 5);
            mService.getAllTables().peripherySmsTable.update(cv, "_id=?",
                    new String[] { Long.toString(newid) });
            
            Intent intent2 = new Intent("weiyouUpdateSmsStatus");
            intent2.putExtra("SmsAddress", number);
            intent2.putExtra("SmsProgress", 1);
            intent2.putExtra("SmsId", new long[] { newid });
            mService.sendBroadcast(intent2);
        } else {
            res = new ContentValues();
            res.put("SmsId", newid);
            res.put("SmsBody", msgBody);
            res.put("SmsAddress", number);
            res.put("CmdNum", 198);
            res.put("ActionType", 187);

            mService.addToPriorityQueue(res, 6);
            mService.sendBroadcast(new Intent("weiyouDataPost"));
        }
    }


    /**
     * Categories 1, 2, 4 and 6 each go to their own handler. Every other value is treated as a
     * single chat and builds a read receipt from the positive raw ids.
     */
    private void markRead(Intent intent) {
        int category = intent.getIntExtra("ThreadCategory", 0);
        if (category == 1) {
            multiChatMarkRead(intent);

        } else if (category == 2) {
            mService.getAllTables().weiWishesTable.markWishRead(intent);
        } else if(category == 4) {
            peripherySmsMarkRead(intent);
        } else if (category == 6) {
            poiTopicMultiChatMarkRead(intent);
        } else {
            String number = intent.getStringExtra("par1");
            long[] rawid = intent.getLongArrayExtra("par2");

            res = new ContentValues();
            res.put("ActionType", 25);
            res.put("SmsAddress", number);
            res.put("SmsProgress", 3);

            // Zero and negative ids are skipped and the rest are renumbered without gaps. {5, 0,
            // 7} gives SmsRawId_0=5, SmsRawId_1=7 and Count 2. A null "par2" array throws, and the
            // outer catch logs it.
            int noZeroCount = 0;
            for (int i = 0; i < rawid.length; i++) {
                if (rawid[i] > 0) {
                    res.put("SmsRawId_" + noZeroCount, rawid[i]);
                    noZeroCount++;
                }
            }
            res.put("Count", noZeroCount);

            // The receipt is queued only if at least one id survived and the "OpenReceipt"
            // preference is on, which it is by default.
            if (noZeroCount > 0 && mPrefs.getBoolean("OpenReceipt", true)) {
                mService.addToPriorityQueue(res, 6);
                mService.sendBroadcast(new Intent("weiyouDataPost"));
            }
        }
    }


    /**
     * Feedback becomes an ordinary message to the official account whose id comes from resources.
     * It is stored locally through sendSms and queued with CmdNum 2 and ActionType 3, as in case
     * 15, plus "IsFromFeedback". When "IsPostWeibo" is true (the default), the same text is also
     * uploaded with ActionType 48.
     */
    private void sendFeedBack(Intent intent) {

        if (isOfflineSendNetworkFailIntentBack(22))
            return;

        // Tab status 43 is sent before the message is stored, only after the offline check has
        // passed.
        mService.getRefresher().sendStatus2TabView(43);

        String msg = intent.getStringExtra("par1");
        boolean isChecked = intent.getBooleanExtra("IsPostWeibo", true);
        String officialid = mService.getString(R.string.official_account_id);
        long newid = mService.getAllTables().sendSms(officialid, msg, "", 0, "");

        res = new ContentValues();
        res.put("SmsId", newid);
        res.put("SmsBody", msg);
        res.put("IsFromFeedback", true);
        res.put("IsPostWeibo", isChecked);
        res.put("SmsAddress", officialid);
        res.put("CmdNum", 2);
        res.put("ActionType", 3);

        mService.addToPriorityQueue(res, 6);
        mService.sendBroadcast(new Intent("weiyouDataPost"));

        if (isChecked) { // Post weibo now...
            MyLog.d("UIActionReceiver", "Post weibo " + msg);
            ContentValues pkt = new ContentValues();
            pkt.put("ActionType", 48);
            pkt.put("SmsBody", msg);
            pkt.put("SessionID", XmsConn.getSessionId(mService));

            mService.getConnectionController().launchUploader(pkt);
        }
    }

    /**
     * First deletes the files named in the body and subject columns of every stored single and
     * multi-chat row whose protocol is not 0. It then records "offlineMsgMaxGid" and empties the
     * message, thread and attachment tables inside one database transaction. The finally block
     * ends the transaction, so the table changes are kept only if setTransactionSuccessful was
     * reached.
     */
    private void clearHistory(Intent intent) {
        try {
            Cursor cur = mService.getAllTables().weiSmsTable.query(new String[] {
                    "body",
                    "subject" }, "protocol!=?", new String[] { Integer
                    .toString(0) }, null);
            // An empty cursor is already after the last row, so the loop is skipped.
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                FileUtil.deleteFile(cur.getString(0)); // Item 0 is the Body Column...
                FileUtil.deleteFile(cur.getString(1)); // Item 1 is the Subject Column...
                cur.moveToNext();
            }
            cur.close();

            cur = mService.getAllTables().weiMultiSmsTable.query(new String[] {
                    "body", "subject" },
                    "protocol!=?", new String[] { Integer.toString(0) }, null);

            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                FileUtil.deleteFile(cur.getString(0)); // Item 0 is the Body Column...
                FileUtil.deleteFile(cur.getString(1)); // Item 1 is the Subject Column...
                cur.moveToNext();
            }
            cur.close();

            // The id is read and saved before the deletions below run.
            mService.mPrefs.edit()
                    .putLong("offlineMsgMaxGid", mService.getAllTables().getLastPrivateMsgId())
                    .commit();

            mService.getAllTables().db.beginTransaction();
            mService.getAllTables().weiThreadsTable.delete(null, null);
            mService.getAllTables().weiSmsTable.delete(null, null);
            mService.getAllTables().weiAttTable.delete(null, null);

            // The same reset values (visible 1, last_sms_id -1, unread_count 0) are applied to
            // every row of both the multi-chat and poi-topic chat tables. The grid chat gets the
            // matching values in the mCoordinate preferences.
            ContentValues cv = new ContentValues();
            cv.put("visible", 1);
            cv.put("last_sms_id", -1);
            cv.put("unread_count", 0);
            mService.getAllTables().weiMultiChatsTable.update(cv, null, null);
            mService.getAllTables().weiMultiAttTable.delete(null, null);
            mService.getAllTables().weiMultiSmsTable.delete(null, null);
            
            mService.getAllTables().poiTopicMultiChatsTable.update(cv, null, null);
            mService.getAllTables().poiTopicAttTable.delete(null, null);
            mService.getAllTables().poiTopicSmsTable.delete(null, null);

            mService.getAllTables().weiWishesTable.clearAlltheWishes();

            mService.getAllTables().friendAssistantTable.delete(null, null);
            mService.getAllTables().multiNotifyTable.delete(null, null);

            mService.mCoordinate.edit().putLong("grid_last_smsid", -1).commit();
            mService.mCoordinate.edit().putInt("grid_visible", 1).commit();
            mService.getAllTables().peripheryAttTable.delete(null, null);
            mService.getAllTables().peripherySmsTable.delete(null, null);

            mService.getAllTables().db.setTransactionSuccessful();

            // These preference removals come after setTransactionSuccessful but are not part of
            // the database transaction. They are committed even if endTransaction later fails.
            mService.mRunnings.edit().remove("SmsBody").commit();
            mService.mRunnings.edit().remove("SmsSubject").commit();
            mService.mRunnings.edit().remove("SmsProtocol").commit();
            mService.mRunnings.edit().remove("SmsProtocol").commit();
            mService.mDraft.edit().clear().commit();
        } finally {
            mService.getAllTables().db.endTransaction();
        }

        mService.getRefresher().sendStatus2TabView(23);

        mService.sendBroadcast(new Intent("weiyouActionClearHistoryFinish"));
    }

    /**
     * Categories 1, 4 and 6 go to cancelMultipleAudio. The single-chat path removes the message
     * and its stored pieces, writes one empty piece, and queues the same CmdNum 34 / ActionType 3
     * pair used for single-chat file pieces. The finish broadcast is sent even when no SmsId was
     * given.
     */
    private void cancelAudio(Intent intent) {
        int category = intent.getIntExtra("ThreadCategory", 0);
        if (category == 1
				|| category == 4
				|| category == 6) {
            cancelMultipleAudio(intent);
        } else {
            long lid = intent.getLongExtra("SmsId", -1);
            String number = intent.getStringExtra("SmsAddress");

            if (lid != -1) {
                mService.getAllTables().deleteOneSms(lid, number);

                mService.getAllTables().weiAttTable.delete(
                        "attachment_id=?", new String[] { Long.toString(lid) });

                // The cancel piece has zero-length content, a 16-byte zeroed checksum, protocol 2
                // and duration 65535. The queued packet below repeats those values.
                byte[] emptyContent = new byte[0];
                byte[] emptyChecksum = new byte[16];

                // insert the 0 length packet as the cancel message into the db.
                ContentValues pkt = new ContentValues();
                pkt.put("offset_first", 0);
                pkt.put("offset_last", 0);
                pkt.put("body", emptyContent);
                pkt.put("subject", "");
                pkt.put("address", number);
                pkt.put("attachment_id", lid);
                pkt.put("total", 0);
                pkt.put("checksum", emptyChecksum);
                pkt.put("duration", 65535);
                pkt.put("file_name", "");
                pkt.put("protocol", 2);
                long result = mService.getAllTables().weiAttTable.insert(pkt);
                MyLog.d("UIActionReceiver", "Insert cancel message into attachtable result " + result);

                res = new ContentValues();
                res.put("CmdNum", 34);
                res.put("ActionType", 3);
                res.put("SmsId", lid);
                res.put("SmsProtocol", 2);
                res.put("SmsAddress", number);

                res.put("SmsSubject", "");
                res.put("SmsFileName", "");
                res.put("ContentSize", 0);
                res.put("duration", 65535);
                res.put("CheckSum", emptyChecksum);
                res.put("OffsetFirst", 0);
                res.put("OffsetLast", 0);
                res.put("SmsBody", emptyContent);
                res.put("PATH", "");

                mService.addToPriorityQueue(res, 6);
                mService.sendBroadcast(new Intent("weiyouDataPost"));
            }

            mService.sendBroadcast(new Intent("weiyouActionCancelAudioFinish"));
        }
    }


    /**
     * Category 4 is handed to loadMorePeripherySms. Otherwise up to 21 known global ids for the
     * address are read, newest first, and capped at MaxId when MaxId is positive. They are sent as
     * a comma-separated list so the server can work out what is missing.
     */
    private void loadMoreSms(Intent intent) {
        int category = intent.getIntExtra("ThreadCategory", 0);
        if (category == 4) {
            loadMorePeripherySms(intent);
        } else {
            String number = intent.getStringExtra("SmsAddress");
            long maxid = intent.getLongExtra("MaxId", 0);
            boolean ismore = intent.getBooleanExtra("ismore", true);
            // maxid is a long, so appending it to the selection adds only digits. The LIMIT clause
            // is passed through the orderBy argument.
            Cursor cur = mService.getAllTables().weiSmsTable.query(new String[] { "global_id" },
                    "address=?"
                            + (maxid > 0 ? (" AND global_id<=" + maxid) : "" ),
                    new String[] { number },
                    "global_id DESC  LIMIT  21");

            ContentValues packet = new ContentValues();
            packet.put("ActionType", 43);
            packet.put("UserWeiboId", XmsConn.getWeiboId(mService));
            packet.put("SessionID", XmsConn.getSessionId(mService));
            packet.put("ismore", ismore);

            int index = 0;
            long sinceid = 0;
            StringBuilder idarr = new StringBuilder("");

            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                if (index > 0) {
                    idarr.append(",");
                }
                idarr.append(cur.getLong(0));
                sinceid = cur.getLong(0);

                index++;
                cur.moveToNext();
            }

            packet.put("SmsAddress", number);
            packet.put("MaxId", maxid);
            // SinceId is the oldest id only when exactly 20 rows came back. For example, 20 rows
            // from 500 down to 481 give "500,...,481" and SinceId 481. 21 rows or 19 rows both
            // give SinceId 0.
            packet.put("SinceId", index == 20 ? sinceid : 0);

            packet.put("SmsId", idarr.toString());
            packet.put("priority", 6);

            // The cursor is closed only after the packet has been handed to the uploader.
            mService.getConnectionController().launchUploader(packet);
            cur.close();
        }
    }


    /**
     * RespCode 0 means the UI came to the front, 1 means it went to the back, 2 sets mPrevent, and
     * 3 cancels a pending background notice. Other codes do nothing. The server hears "back" only
     * after a 5000 ms delay, so a quick round trip sends nothing. For example, going to the back
     * and returning after 3 s cancels the timer before status 1 is sent, and the front branch then
     * skips status 0.
     */
    private void frontBackSwitch(Intent intent) {
        int code = intent.getIntExtra("RespCode", 0);

        MyLog.d("UIActionReceiver", "Notify server recv process status " + code);
        switch (code) {
            case 0:
                // A pending timer means the server was never told about the background, so
                // cancelling it is enough. Otherwise status 0 is sent at once. If the timer fired
                // while offline, the field was left set, so this branch also sends no 0 in that
                // case.
                if (notifyServerTimer != null) {
                    notifyServerTimer.cancel();
                    notifyServerTimer = null;
                } else {
                    notifyServerFrontBackStatus(0);
                }

                mService.getConnectionController().setBackgroundMode(false);
                WeiyouService.nm.cancel(3);
                break;
            case 1:
                if (mQueryOnlineTimer != null) {
                    mQueryOnlineTimer.cancel();
                    mQueryOnlineTimer = null;
                }

                // During an active exit (case 50 sets quick logout), the background notification
                // and the delayed notice are skipped entirely.
                if (mService.getConnectionController().isQuickLogout()) {
                    MyLog.w("UIActionReceiver", "Is Quick logout, no need to show background logo");
                } else {
                    mService.getConnectionController().setBackgroundMode(true);
                    mService.getConnectionController().showBackgroundNotification();

                    // The existing Timer is reused when present. Timer.cancel discards its
                    // scheduled tasks, which is why the other branches set the field to null after
                    // cancelling.
                    if (notifyServerTimer == null)
                        notifyServerTimer = new Timer();

                    notifyServerTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // This runs on the Timer's own thread, not on the thread that handled
                            // the intent.
                            notifyServerFrontBackStatus(1);
                        }
                    }, 5000L);
                } 
                break;
            case 2:
                mPrevent = true;
                break;
            case 3:
                if (notifyServerTimer != null) {
                    notifyServerTimer.cancel();
                    notifyServerTimer = null;
                }

                break;
        }
    }

    /**
     * Picks the table by UserType: 3 uses the nick-search table, 4 the friend-assistant table, and
     * anything else the favorites table. It reads the row's flag and avatar URL by "GlobalId". It
     * skips the request if bit 0x20 is already set or the URL is at most one character. Otherwise
     * it sets the bit before launching the avatar downloader.
     */
    private void downloadAvatar(Intent intent) {
        FavoritesTable weiFavsTable = mService.getAllTables().weiFavsTable;

        int userType = intent.getIntExtra("UserType", 1);

        AbstractTable table;

        switch (userType) {
            case 3:
                table = mService.getAllTables().weiNickSearchTable;
                break;
            case 4:
                table = mService.getAllTables().friendAssistantTable;
                break;
            default:
                table = mService.getAllTables().weiFavsTable;
                break;
        }

        String jid = intent.getStringExtra("GlobalId");
        String avatarsize = intent.getStringExtra("AvatarSize");
        String whereClause = "weiboid=?";
        String[] whereArgs = new String[] {
            jid
        };

        Cursor cur = table.query(
                        new String[] {
                                "flag",
                                "avatarurl"
                        },
                        whereClause, whereArgs, null);

        // When no row matches, nothing is launched and the cursor is closed at the end.
        if (cur.moveToFirst()) {
            int flag = cur.getInt(0);
            String url = StringUtil.parseNull(cur.getString(1));

            // the avatar is already being downloaded
            if ((flag & 0x20) == 0x20) {
                cur.close();
                return;
            }

            // parseNull's result is used for the length test, so an empty or one-character URL
            // returns here.
            if (url.length() <= 1) {
                cur.close();
                return;
            }

            ContentValues cv = new ContentValues();
            // OR-ing the bit keeps the other flags. A flag of 0x05 becomes 0x25, and a repeat
            // request then returns at the check above until something clears the bit.
            cv.put("flag", flag | 0x20 );

            table.update(cv, whereClause, whereArgs);

            MyLog.d("UIActionReceiver", "Notify to download avatar weiboid " + jid + " " + url);
            ContentValues res = new ContentValues();
            res.put("ActionType", 33);
            res.put("UserWeiboId", jid);
            res.put("UserAvatarId", url);
            res.put("AvatarSize", avatarsize);
            res.put("UserType", userType);
            res.put("MucId", StringUtil.parseNull(intent.getStringExtra("MucId")));
            
            res.put("priority", 6);
            mService.getConnectionController().launchAvatarDownloader(res);
        }

        cur.close();
    }    

    /**
     * Offline, it only broadcasts the failure. Online, it reads the whole file into memory and
     * names it by the MD5 of its bytes plus the protocol suffix. It records the wish locally and
     * stores every 4096-byte block in weiWishesAttTable. Then it queues CmdNum 145 / ActionType 63
     * with the first block. Failures are logged under the "onReceive" label.
     */
    private void sendBigWish(Intent intent){
        try {
            if (!WeiyouService.isOnline()) {
                // Send intent back to the UI. Can't send ...
                mService.sendBroadcast(new Intent("weiyouActionWishSendFail"));
                return;
            }

            String[] idArray = intent.getStringArrayExtra("SmsAddress");
            String savePath = intent.getStringExtra("SmsBody");
            int protocol = intent.getIntExtra("SmsProtocol", 0);
            long background = intent.getLongExtra("Background", 1L);
            String subject = StringUtil.parseNull(intent.getStringExtra("SmsSubject")); // Send subject.

            int duration = UIUtil.getFileDuration(protocol, savePath);
            // The entire file is held in memory here, unlike sendBigMsg, which reads it in pieces.
            byte[] content = StringUtil.readByteArrayFromFile(savePath);

            String name = StringUtil.getByteArrayMD5String(content) + Sms.getProtocolSuffix(protocol);
            long rawidS = mService.getAllTables().sendWishes(idArray, savePath, subject, protocol, System
                    .currentTimeMillis(), background);
            res = new ContentValues();

            res.put("CmdNum", 145);
            res.put("ActionType", 63);
            res.put("SmsId", rawidS);
            res.put("SmsProtocol", protocol);
            res.put("IdCount", idArray.length);
            res.put("Background", background);
            for (int i = 0; i < idArray.length; i++) {
                res.put("UserWeiboId_" + i, idArray[i]);
            }
            res.put("SmsSubject", subject);
            res.put("SmsFileName", name);
            res.put("ContentSize", content.length);

            int blocksize = 4096;
            // The first block is the whole file when it is at most 4096 bytes.
            int offset_last = blocksize > content.length ? content.length : blocksize;
            res.put("OffsetFirst", 0);
            res.put("OffsetLast", offset_last);

            res.put("SmsBody", StringUtil.copyOfRange(content, 0, offset_last));

            // number of blocks needed to hold the whole content
            int step = (content.length - 1) / blocksize + 1;

            // The real duration goes in the packet only when the file fits in one block. Otherwise
            // it is carried by the last stored piece.
            res.put("duration", step == 1 ? duration : 0);

            int end = 0;
            MyLog.d("UIActionReceiver", "Step " + step + " size " + content.length + " " + savePath);

            // Each pass stores [begin, end) with end capped at the file length. A 10000-byte file
            // gives three rows: 0-4096, 4096-8192 and 8192-10000. The subject is kept on the first
            // and last rows only.
            for (int i = 0; i < step; i++) {
                int begin = end;
                end = begin + blocksize < content.length ? begin + blocksize : content.length;

                ContentValues pkt = new ContentValues();
                pkt.put("offset_first", begin);
                pkt.put("offset_last", end);
                pkt.put("body", StringUtil.copyOfRange(content, begin, end));
                pkt.put("subject", i == 0 || i == step - 1 ? subject
                        : "");
                pkt.put("attachment_id", rawidS);
                pkt.put("total", content.length);

                pkt.put("duration", i == step - 1 ? duration : 0);
                pkt.put("file_name", name);
                pkt.put("protocol", protocol);

                mService.getAllTables().weiWishesAttTable.insert(pkt);
            }

            mService.addToPriorityQueue(res, 6);
            mService.sendBroadcast(new Intent("weiyouDataPost"));
        } catch (Throwable t) {
            ErrLog.getInstance().e("UIActionReceiver", "onReceive", t);
        }

    }
	/**
	 * Rebuilds the send packet for one stored piece, identified by message id, address and
	 * starting offset. The table is chosen by category: 0 single, 4 periphery, 6 poi topic, and
	 * anything else multi-chat. The message row's type is set to 4 before queuing. If no piece
	 * matches, nothing is queued.
	 */
	private void resendBigMsg(final Intent intent) {
		long lid = intent.getLongExtra("par1", 0);
		String number = intent.getStringExtra("par2");
		long progress = intent.getLongExtra("par3", 0);
		int category = intent.getIntExtra("ThreadCategory", 0);
		Cursor cur = null;
		if (category == 0)
			cur = mService.getAllTables().weiAttTable
					.query(null, "attachment_id=? AND "
							+ "offset_first=? AND "
							+ "address=?", new String[] {
							Long.toString(lid), Long.toString(progress),
							number }, null);
		else if (category == 4)
			cur = mService.getAllTables().peripheryAttTable
					.query(null, "attachment_id=? AND "
							+ "offset_first=? AND "
							+ "address=?", new String[] {
							Long.toString(lid), Long.toString(progress),
							number }, null);
		else if (category == 6)
			cur = mService.getAllTables().poiTopicAttTable
					.query(null, "attachment_id=? AND "
							+ "offset_first=? AND "
							+ "address=?", new String[] {
							Long.toString(lid), Long.toString(progress),
							number }, null);
		else
			cur = mService.getAllTables().weiMultiAttTable
					.query(null, "attachment_id=? AND "
							+ "offset_first=? AND "
							+ "address=?", new String[] {
							Long.toString(lid), Long.toString(progress),
							number }, null);
		MyLog.d("UIActionReceiver", " lid " + lid + " number " + number + " " + progress);
		MyLog.d("UIActionReceiver", "Begin to resend big msg " + cur.getCount());
		if (cur.moveToFirst()) {
			ContentValues res = new ContentValues();
			// CmdNum 133 and ActionType 53 cover category 1 and any category not listed below.
			// Categories 0, 4 and 6 use the same pairs as sendBigMsg.
			int cmd = 133;
			int actionType = 53;
			switch (category) {
			case 0:
				cmd = 34;
				actionType = 3;
				break;
			case 1:
				break;
			case 4:
				cmd = 194;
				actionType = 187;
				break;
			case 6:
				cmd = 169;
				actionType = 171;
				break;
			}
			res.put("CmdNum", cmd);
			res.put("ActionType", actionType);
			res.put("ThreadCategory", category);
			res.put("SmsId", lid);
			res.put("SmsProtocol",
					cur.getInt(cur.getColumnIndex("protocol")));

			res.put("SmsAddress", number);
			res.put("SmsSubject",
					cur.getString(cur.getColumnIndex("subject")));
			res.put("SmsFileName",
					cur.getString(cur.getColumnIndex("file_name")));
			res.put("ContentSize", cur.getInt(cur
					.getColumnIndex("total")));

			res.put("duration", cur.getInt(cur
					.getColumnIndex("duration")));
			res.put("OffsetFirst", cur.getInt(cur
					.getColumnIndex("offset_first")));
			res.put("OffsetLast", cur.getInt(cur
					.getColumnIndex("offset_last")));
			String sha1 = cur.getString(cur
					.getColumnIndex("checksum"));
			// Categories 4 and 6 send the stored checksum as the string "SHA1" plus a fresh SHA-1
			// of this piece. Other categories send the checksum column as a blob under "CheckSum".
			// If hashing fails, packet_SHA1 stays empty and the piece is still sent.
			if (category == 6) {
				byte[] poiTopicPiece = cur.getBlob(cur
						.getColumnIndex("body"));
				String packetSha1 = "";
				try {
					packetSha1 = StringUtil
							.getByteArraySHA1String(poiTopicPiece);
				} catch (Exception e) {
					MyLog.e("UIActionReceiver", e.getMessage(), e);
				}
				res.put("SmsBody", poiTopicPiece);
				res.put("packet_SHA1", packetSha1);
				res.put("SHA1", sha1);
			} else if (category == 4) {
				byte[] poiTopicPiece = cur.getBlob(cur
						.getColumnIndex("body"));
				String packetSha1 = "";
				try {
					packetSha1 = StringUtil
							.getByteArraySHA1String(poiTopicPiece);
				} catch (Exception e) {
					MyLog.e("UIActionReceiver", e.getMessage(), e);
				}
				res.put("SmsBody", poiTopicPiece);
				res.put("packet_SHA1", packetSha1);
				res.put("SHA1", sha1);
			} else {
				res.put("CheckSum",
						cur.getBlob(cur.getColumnIndex("checksum")));
				res.put("SmsBody",
						cur.getBlob(cur.getColumnIndex("body")));
			}

			// reset the message status before resending
			ContentValues cv = new ContentValues();
			cv.put("type", 4);
			if (category == 0)
				mService.getAllTables().weiSmsTable.update(cv,
						"_id=?", new String[] { Long.toString(lid) });
			else if (category == 6)
				mService.getAllTables().poiTopicSmsTable.update(cv,
						"_id=?", new String[] { Long.toString(lid) });
			else if (category == 4)
				mService.getAllTables().peripherySmsTable.update(cv,
						"_id=?", new String[] { Long.toString(lid) });
			else
				mService.getAllTables().weiMultiSmsTable.update(cv,
						"_id=?", new String[] { Long.toString(lid) });
			mService.addToPriorityQueue(res, 6);
			mService.sendBroadcast(new Intent("weiyouDataPost"));
		}
		cur.close();

	}
	/**
	 * Sends only ActionType 130 and the session id. No local table is cleared here.
	 */
	private void clearAndQuitPeriphery() {
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 130);
		packet.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(packet);
	}

	private void qunMembers(final Intent intent) {
		String mucid = intent.getStringExtra("MucId");
		String createId = intent.getStringExtra("CreatorWeiboId");
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 168);
		packet.put("MucId", mucid);
		packet.put("CreatorWeiboId", createId);
		packet.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(packet);
	}

	private void qunCheckinMembersInfo(final Intent intent) {
		String mucid = intent.getStringExtra("MucId");
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 169);
		packet.put("MucId", mucid);
		packet.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(packet);
	}

	private void qunShowHotTopicInfo(final Intent intent) {
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 170);
		packet.put("QunHotAck",
				mUserInfo.getString("QunHotAck", ""));
		packet.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(packet);
	}

	/**
	 * Dismiss, exit and role changes pass "MucId" as a string. Remove, share, apply and the
	 * response helpers read it as a long extra. Callers must supply the matching extra type.
	 */
	private void groupDismiss(final Intent intent) {
		String mucid = intent.getStringExtra("MucId");
		res = new ContentValues();
		res.put("ActionType", 167);
		res.put("CmdNum", 175);
		res.put("MucId", mucid);
		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));


	}

	private void groupMemberRemove(final Intent intent) {
		// A missing or non-long extra yields 0 here rather than an exception.
		final long mucid = intent.getLongExtra("MucId", 0);
		final String uid = intent.getStringExtra("UserWeiboId");
		res = new ContentValues();
		res.put("ActionType", 166);
		res.put("CmdNum", 167);
		res.put("MucId", mucid);
		res.put("UserWeiboId", uid);
		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));

	}

	private void groupSetRole(final Intent intent) {
		String mucid = intent.getStringExtra("MucId");
		String uid = intent.getStringExtra("UserWeiboId");
		int role = intent.getIntExtra("UserRole", 0);
		res = new ContentValues();
		res.put("ActionType", 201);
		res.put("CmdNum", 180);
		res.put("MucId", mucid);
		res.put("UserWeiboId", uid);
		res.put("UserRole", role);
		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));
	}

	private void groupExit(final Intent intent) {
		String mucid = intent.getStringExtra("MucId");
		res = new ContentValues();
		res.put("ActionType", 165);
		res.put("CmdNum", 166);
		res.put("MucId", mucid);
		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));
	}

	private void groupShare(final Intent intent) {
		Long mucid = intent.getLongExtra("MucId", 0);
		String weiboText = intent.getStringExtra("weibo_content");
		res = new ContentValues();
		res.put("ActionType", 164);
		res.put("CmdNum", 172);
		res.put("MucId", mucid);
		res.put("weibo_content", weiboText);
		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));
	}

	/**
	 * Invited members become UserWeiboId_i with IdCount. The optional other-group list adds Count
	 * and MucId_i. The main "MucId" string must be numeric, or parseLong throws and nothing is
	 * queued.
	 */
	private void groupMemberInvite(final Intent intent) {
		String[] memberlist = intent.getStringArrayExtra("SmsAddress");
		String mucid = intent.getStringExtra("MucId");
		String[] otherMucidlist= intent.getStringArrayExtra("MucListId");
		res = new ContentValues();
		res.put("ActionType", 162);
		res.put("CmdNum", 164);
		res.put("IdCount", memberlist.length);
		res.put("MucId", Long.parseLong(mucid));

		for (int i = 0; i < memberlist.length; i++) {
			res.put("UserWeiboId" + "_" + i, memberlist[i]);
		}
		if (otherMucidlist != null) {
			res.put("Count", otherMucidlist.length);
			for (int i = 0; i < otherMucidlist.length; i++) {
				res.put("MucId" + "_" + i, otherMucidlist[i]);
			}
		}

		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));

	}

	private void groupMemberInviteResponse(final Intent intent) {
		long mucid = intent.getLongExtra("MucId", 0);
		int code = intent.getIntExtra("code", 0);
		long multiNofityId = intent.getLongExtra("id", 0);
		String nick=intent.getStringExtra("UserNick");
		res = new ContentValues();
		res.put("ActionType", 163);
		res.put("CmdNum", 165);
		res.put("MucId", mucid);
		res.put("code", code);
		res.put("id", multiNofityId);
		res.put("UserNick", nick);
		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));

	}

	private void groupMemberApply(final Intent intent) {
		long mucid = intent.getLongExtra("MucId", 0);
		String note = intent.getStringExtra("note");
		int postweibo = intent.getIntExtra("IsPostWeibo", 0);
		int type=intent.getIntExtra("GroupType", 0);
		MyLog.d("UIActionReceiver", "mucid " + mucid + " note " + note + " postweibo " + postweibo);
		ContentValues res = new ContentValues();
		res.put("MucId", mucid);
		res.put("note", note);
		res.put("IsPostWeibo", postweibo);
		res.put("ActionType", 160);
		res.put("CmdNum", 162);
		res.put("GroupType", type);
		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));
	}

	private void groupMemberApplyReponse(final Intent intent) {
		int code = intent.getIntExtra("code", 0);
		long mucid = intent.getLongExtra("MucId", 0);
		String note = intent.getStringExtra("note");
		String uid = intent.getStringExtra("UserWeiboId");
		String nick = intent.getStringExtra("UserNick");
		ContentValues res = new ContentValues();
		res.put("MucId", mucid);
		res.put("note", note);
		res.put("ActionType", 161);
		res.put("CmdNum", 163);
		res.put("UserWeiboId", uid);
		res.put("UserNick", nick);
		res.put("code", code);
		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));
	}

	/**
	 * With MucId 0 (the default), it sends the stored coordinates. Otherwise it sends only the
	 * group id. Latitude and longitude are stored as strings in mCoordinate and converted with
	 * parseNullToDouble.
	 */
	private void gridGet(final Intent intent) {
		long mucid = intent.getLongExtra("MucId", 0);
		double lat = 0.0;
		double lon = 0.0;
		if (mucid == 0) {
			lat = StringUtil.parseNullToDouble(mService.mCoordinate.getString(
					"latitude", ""));
			lon = StringUtil.parseNullToDouble(mService.mCoordinate.getString(
					"longitude", ""));
		}
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 128);
		if (mucid == 0) {
			packet.put("latitude", lat);
			packet.put("longitude", lon);
		} else {
			packet.put("MucId", mucid);
		}
		packet.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(packet);
	}

	private void getPeripheryMembers(final Intent intent) {
		long max = intent.getLongExtra("MaxId", 0);
		int count = intent.getIntExtra("Count", 32);
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 183);
		packet.put("SessionID", XmsConn.getSessionId(mService));
		// The group id comes from the stored "grid_chat_id" (default 0), not from the intent.
		// SinceId is always sent as 0, and Count defaults to 32.
		packet.put("GroupId", mService.mCoordinate.getLong(
				"grid_chat_id", 0));
		packet.put("SinceId", 0L);
		packet.put("MaxId", max);
		packet.put("Count", count);
		mService.getConnectionController().launchUploader(packet);
	}

	/**
	 * Unlike getQunLists, the missing-coordinate default passed here is an empty string rather
	 * than "0.0". Either way, the conversion is left to parseNullToDouble.
	 */
	private void getLocationLists(final Intent intent) {
		double lat = StringUtil.parseNullToDouble(mService.mCoordinate.getString(
				"latitude", ""));
		double lon = StringUtil.parseNullToDouble(mService.mCoordinate.getString(
				"longitude", ""));
		int type = intent.getIntExtra("type", 1);
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 154);
		packet.put("latitude", lat);
		packet.put("longitude", lon);
		packet.put("type", type);
		packet.put("SessionID", XmsConn.getSessionId(mService));
		mService.getConnectionController().launchUploader(packet);

	}

	private void getQunLists(final Intent intent) {

		MyLog.d("UIActionReceiver", "getQunList()");
		int page = intent.getIntExtra("Page", 1);
		double lat = StringUtil.parseNullToDouble(mService.mCoordinate.getString(
				"latitude", "0.0"));
		double lon = StringUtil.parseNullToDouble(mService.mCoordinate.getString(
				"longitude", "0.0"));
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 155);
		packet.put("latitude", lat);
		packet.put("longitude", lon);
		packet.put("SessionID", XmsConn.getSessionId(mService));
		packet.put("Page", page);
		mService.getConnectionController().launchUploader(packet);

	}

	private void mucMessagesPush(Intent intent) {
		boolean isEnable = intent.getBooleanExtra("IsEnable", true);
		// The grid chat id comes from stored preferences, with a default of 0.
		long mucid = mService.mCoordinate.getLong("grid_chat_id", 0);
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 131);
		packet.put("SessionID", XmsConn.getSessionId(mService));
		packet.put("IsEnable", isEnable);
		packet.put("grid_chat_id", mucid);
		mService.getConnectionController().launchUploader(packet);
	}

	public void loadMorePeripherySms(final Intent intent) {
		String number = intent.getStringExtra("SmsAddress");
		long maxid = intent.getLongExtra("MaxId", 0);
		long oldMaxid=intent.getLongExtra("OldMaxId", 0);
		boolean ismore = intent.getBooleanExtra("ismore", true);
		ContentValues packet = new ContentValues();
		packet.put("ActionType", 127);
		packet.put("UserWeiboId", XmsConn.getWeiboId(mService));
		packet.put("SessionID", XmsConn.getSessionId(mService));
		packet.put("SmsAddress", number);
		packet.put("priority", 6);
		packet.put("ismore", ismore);
		// ismore=false resets both bounds to 0. A stored OldMaxId below MaxId asks for the gap
		// between them: MaxId 900 and OldMaxId 850 send MaxId 900 and SinceId 850. Otherwise only
		// MaxId is sent, with SinceId 0.
		if(!ismore){
			packet.put("MaxId", 0);
			packet.put("SinceId", 0);

		}else if(oldMaxid<maxid){
			packet.put("MaxId", maxid);
			packet.put("SinceId", oldMaxid);
		}else{
			packet.put("MaxId", maxid);
			packet.put("SinceId", 0);

		}
		mService.getConnectionController().launchUploader(packet);
	}

	/**
	 * Runs only when forced, or when more than 1,200,000 ms (20 minutes) have passed since
	 * "last_locate_update_time" and no position update is marked as running. For example,
	 * 1,199,999 ms since the last update returns early. With no stored time, the default of 0
	 * makes the gap large, so the update runs.
	 */
	public void updateLocation(Intent intent) {
		// The coordinate preferences are opened by name on each call, in mode 0 (private).
		SharedPreferences mCoordinate = mService.getSharedPreferences("PerfCoordinate",
				0);
		boolean isForce = intent.getBooleanExtra("force", false);
		if (!isForce
				&& System.currentTimeMillis()
						- mService.mRunnings.getLong("last_locate_update_time", 0) <= 1200000L)
			return;
		if (!isForce
				&& mCoordinate.getBoolean("update_position_running",
						false))
			return;
		LocationUpdater lu = new LocationUpdater(mService);
		lu.update();
	}
	
	/**
	 * Stores one piece of a message that arrives in parts and sends it if its predecessor is not
	 * stored. A positive ContentSize marks the final piece: it updates the totals, size, duration
	 * and file name of the stored message, and later packets use the new file path. The piece row
	 * is inserted in every case. Offline, the message row is then marked with type 5.
	 */
	private void sendPieces(Intent intent){
		long rawidS = intent.getLongExtra("par1", -1);
		String number = intent.getStringExtra("par2");
		String savePath = intent.getStringExtra("par3");
		int protocol = intent.getIntExtra("SmsProtocol", 0);
		String subject = StringUtil.parseNull(intent.getStringExtra("SmsSubject"));
		int category = intent.getIntExtra("ThreadCategory", 0);
		long contentSize = intent.getLongExtra("ContentSize", 0);
		long progress = intent.getLongExtra("OffsetFirst", 0);
		byte[] content = intent.getByteArrayExtra("SmsBody");
		int duration = 0;
		// The stored file_name is the path given in par3 with ".amr" appended, even on the final
		// piece, where only the message row receives the new name.
		String name = savePath + ".amr";
		ContentValues pkt;
		
		if(contentSize > 0){
			String newFileName = intent.getStringExtra("SmsFileName");
			duration = UIUtil.getFileDuration(protocol, newFileName);
			//Update total number in Audio Table
			pkt = new ContentValues();
			pkt.put("total", contentSize);
			if(category == 0){
				mService.getAllTables().weiAttTable.update(pkt, "attachment_id=? AND " 
						+ "address=?", new String[]{Long.toString(rawidS), number});
			}else if(category == 4){
				mService.getAllTables().peripheryAttTable.update(pkt, "attachment_id=? AND " 
						+ "address=?", new String[]{Long.toString(rawidS), number});
			}else if(category == 6){
				mService.getAllTables().poiTopicAttTable.update(pkt, "attachment_id=? AND " 
						+ "address=?", new String[]{Long.toString(rawidS), number});
			}else{
				mService.getAllTables().weiMultiAttTable.update(pkt, "attachment_id=? AND " 
						+ "address=?", new String[]{Long.toString(rawidS), number});
			}

			//Update Sms Size in Sms Table
			pkt.clear();
			pkt.put("size", contentSize);
			pkt.put("duration", duration);
			if(category == 0){
				mService.getAllTables().weiSmsTable.update(pkt, "_id=?", new String[]{Long.toString(rawidS)});
			}else if(category == 4){
				mService.getAllTables().peripherySmsTable.update(pkt, "_id=?", new String[]{Long.toString(rawidS)});
			}else if(category == 6){
				mService.getAllTables().poiTopicSmsTable.update(pkt, "_id=?", new String[]{Long.toString(rawidS)});
			}else{
				mService.getAllTables().weiMultiSmsTable.update(pkt, "_id=?", new String[]{Long.toString(rawidS)});
			}

			//Update File Name in Sms Table
			pkt.clear();
			pkt.put("size", contentSize);
			pkt.put("body", newFileName);
			if(category == 0){
				mService.getAllTables().weiSmsTable.update(pkt, "_id=?", new String[]{Long.toString(rawidS)});
			}else if(category == 4){
				mService.getAllTables().peripherySmsTable.update(pkt, "_id=?", new String[]{Long.toString(rawidS)});
			}else if(category == 6){
				mService.getAllTables().poiTopicSmsTable.update(pkt, "_id=?", new String[]{Long.toString(rawidS)});
			}else{
				mService.getAllTables().weiMultiSmsTable.update(pkt, "_id=?", new String[]{Long.toString(rawidS)});
			}
			savePath = newFileName;
			MyLog.d("UIActionReceiver", "Save New File Name " + newFileName + " duration " + duration + " rawidS " + rawidS);
		}else{
			MyLog.d("UIActionReceiver", "Save Name " + name); 
		}
		
		//always write to db
		pkt = new ContentValues();
		pkt.put("offset_first", progress);
		// The piece covers [progress, progress + length). A null "SmsBody" array throws here,
		// after any final-piece updates above have already been written.
		pkt.put("offset_last", content.length + progress);
		pkt.put("body", content);
		// The subject is kept on the first piece (offset 0) and on the final piece (ContentSize >
		// 0), and blanked in between.
		if(progress != 0 && contentSize <= 0){
			//only the first piece carries the subject
			pkt.put("subject", "");
		}else{
			pkt.put("subject", subject);
		}
		pkt.put("address", number);
		pkt.put("attachment_id", rawidS);
		pkt.put("total", contentSize);
		pkt.put("duration", duration);
		pkt.put("file_name", name);
		pkt.put("protocol", protocol);

		long insertCount;
		if(category == 0){
			insertCount = mService.getAllTables().weiAttTable.insert(pkt);
		}else if(category == 4){
			insertCount = mService.getAllTables().peripheryAttTable.insert(pkt);
		}else if(category == 6){
			insertCount = mService.getAllTables().poiTopicAttTable.insert(pkt);
		}else{
			insertCount = mService.getAllTables().weiMultiAttTable.insert(pkt);
		}
		MyLog.d("UIActionReceiver", "InsertCount " + insertCount + " " + progress + " contentSize " + contentSize + " pkt subject " + pkt.getAsString("subject"));
		Cursor cur;
		// This looks for a stored piece that ends where this one starts, meaning a predecessor
		// already saved. The first piece (offset 0) normally finds none.
		if(category == 0){
			cur = mService.getAllTables().weiAttTable.query(
				new String[]{"offset_last"}, 
				"attachment_id=? AND offset_last=?", 
				new String[]{Long.toString(rawidS), Long.toString(progress)},
				null);
		}else if(category == 4){
			cur = mService.getAllTables().peripheryAttTable.query(
				new String[]{"offset_last"}, 
				"attachment_id=? AND offset_last=?", 
				new String[]{Long.toString(rawidS), Long.toString(progress)},
				null);
		}else if(category == 6){
			cur = mService.getAllTables().poiTopicAttTable.query(
				new String[]{"offset_last"}, 
				"attachment_id=? AND offset_last=?", 
				new String[]{Long.toString(rawidS), Long.toString(progress)},
				null);
		}else{
			cur = mService.getAllTables().weiMultiAttTable.query(
				new String[]{"offset_last"}, 
				"attachment_id=? AND offset_last=?", 
				new String[]{Long.toString(rawidS), Long.toString(progress)},
				null);
		}
		MyLog.d("UIActionReceiver", "progress " + progress + " exist last " + (cur.getCount() != 0) + " content length " + content.length);
		// The piece is queued only when no predecessor row was found. With pieces 0-1000 and then
		// 1000-2000, the second finds offset_last 1000 and is stored but not queued here.
		if(cur.getCount() == 0){
			res = new ContentValues();
			int actionType;
			int cmd;
			String packetSha1;
			// Categories 4 and 6 add a SHA-1 of this piece and an empty whole-file SHA1. Category
			// 0 uses 34/3, and any other category uses 133/53.
			switch (category){
				case 0:
					cmd = 34;
					actionType = 3;
					break;
				case 6:
					cmd = 169;
					actionType = 171;
					packetSha1 = "";
					try{
						packetSha1 = StringUtil.getByteArraySHA1String(content);
					} catch (Exception e) {
						MyLog.e("UIActionReceiver", e.getMessage(), e);
					}
					res.put("packet_SHA1", packetSha1);
					res.put("SHA1", "");
					break;
				case 4:
					cmd = 194;
					actionType = 187;
					packetSha1 = "";
					try{
						packetSha1 = StringUtil.getByteArraySHA1String(content);
					} catch (Exception e) {
						MyLog.e("UIActionReceiver", e.getMessage(), e);
					}
					res.put("packet_SHA1", packetSha1);
					res.put("SHA1", "");
					break;
				default:
					cmd = 133;
					actionType = 53;
			}
			
			res.put("CmdNum", cmd);
			res.put("ActionType", actionType);
			res.put("ThreadCategory", category);
			
			res.put("SmsId", rawidS);
			res.put("SmsProtocol", protocol);
			res.put("SmsAddress", number);
			res.put("SmsSubject", subject);
			res.put("SmsFileName", name);
			res.put("ContentSize", contentSize);
			res.put("duration", duration);
			
			res.put("OffsetFirst", progress);
			res.put("OffsetLast", progress + content.length);
			res.put("SmsBody", content);
			res.put("PATH", savePath);
			mService.addToPriorityQueue(res, 6);
			mService.sendBroadcast(new Intent("weiyouDataPost"));
			MyLog.d("UIActionReceiver", "Send pieces progress " + progress + " last " + (progress + content.length));
		}
		cur.close();
		
		// This runs whether or not the piece was queued above. Offline, the message row gets type
		// 5 and the UI receives the status broadcast.
		if(!WeiyouService.isOnline()){
			ContentValues cv = new ContentValues();
			cv.put("type", 5);
			if(category == 0){
				mService.getAllTables().weiSmsTable.update(cv, "_id=?",new String[]{Long.toString(rawidS)});
			}else if(category == 4){
				mService.getAllTables().peripherySmsTable.update(cv, "_id=?",new String[]{Long.toString(rawidS)});
			}else if(category == 6){
				mService.getAllTables().poiTopicSmsTable.update(cv, "_id=?",new String[]{Long.toString(rawidS)});
			}else{
				mService.getAllTables().weiMultiSmsTable.update(cv, "_id=?",new String[]{Long.toString(rawidS)});
			}
			Intent intent1 = new Intent("weiyouUpdateSmsStatus");
			intent1.putExtra("SmsAddress", number);
			intent1.putExtra("SmsProgress", 1);
			intent1.putExtra("SmsId", new long[]{rawidS});
			mService.sendBroadcast(intent1);
		}
	}
	
	/**
	 * Sets status 0 and flag 4 on the message row in the table for its category (0, 4, 6, or
	 * multi-chat for any other). A missing SmsId becomes "-1".
	 */
	private void resetDownloadState(Intent intent){
		String smsid = Long.toString(intent.getLongExtra("SmsId", -1));
		int category = intent.getIntExtra("ThreadCategory", 0);
		ContentValues cv = new ContentValues();
		cv.put("status", 0);
		cv.put("flag", 4);
		if(category == 0){
			mService.getAllTables().weiSmsTable.update(cv, "_id=?",
				new String[] { smsid });
		}else if(category == 4){
			mService.getAllTables().peripherySmsTable.update(cv, "_id=?",
				new String[] { smsid });
		}else if(category == 6){
			mService.getAllTables().poiTopicSmsTable.update(cv, "_id=?",
				new String[] { smsid });
		}else{
			mService.getAllTables().weiMultiSmsTable.update(cv, "_id=?",
				new String[] { smsid });
		}
	}
	
	/**
	 * The multi-chat counterpart of cancelAudio's single-chat path. The attachment table is chosen
	 * by category (4, 6, else multi-chat) and the matching delete helper removes the message. One
	 * empty cancel piece is stored and queued with the category's CmdNum and ActionType. The
	 * finish broadcast is sent even when SmsId is -1.
	 */
	private void cancelMultipleAudio(Intent intent){
		long lid = intent.getLongExtra("SmsId", -1);
		String number = intent.getStringExtra("SmsAddress");
		int category = intent.getIntExtra("ThreadCategory", 1);
		AttachmentTable attachmentTable;
		if(category == 4){
			attachmentTable = mService.getAllTables().peripheryAttTable;
		}else if(category == 6){
			attachmentTable = mService.getAllTables().poiTopicAttTable;
		}else{
			attachmentTable = mService.getAllTables().weiMultiAttTable;
		}
		
		if(lid != -1){
			// Category 1 and any category other than 4 and 6 keep 133/53, the same pair sendBigMsg
			// uses for multi-chat.
			int cmd = 133;
			int actionType = 53;
			if(category == 4){
				cmd = 194;
				actionType = 187;
				mService.getAllTables().deleteOnePeripherySms(lid, number);
			}else if(category == 6){
				cmd = 169;
				actionType = 171;
				mService.getAllTables().deleteOnePoiTopicMultiSms(lid, number);
			}else{
				mService.getAllTables().deleteOneMultiSms(lid, number);
			}
			attachmentTable.delete(
					"attachment_id=?",
					new String[] { Long
							.toString(lid) });
			
			int zero = 0;
			byte[] bytes = new byte[0];
			byte[] checksum = new byte[16];
			//an empty piece marks the cancelled audio
			ContentValues pkt = new ContentValues();
			pkt.put("offset_first", zero);
			pkt.put("offset_last", zero);
			pkt.put("body", bytes);
			pkt.put("subject", "");
			pkt.put("address", number);
			pkt.put("attachment_id", lid);
			pkt.put("total", zero);
			pkt.put("checksum", checksum);
			pkt.put("duration", 65535);
			pkt.put("file_name", "");
			pkt.put("protocol", 2);
	
			long insertCount = attachmentTable.insert(pkt);
			MyLog.d("UIActionReceiver", "Insert cancel message into attachtable result "
					+ insertCount);
			
			res = new ContentValues();
			res.put("CmdNum", cmd);
			res.put("ActionType", actionType);
			res.put("ThreadCategory", category);
			
			res.put("SmsId", lid);
			res.put("SmsProtocol", 2);
			res.put("SmsAddress", number);
			res.put("SmsSubject", "");
			res.put("SmsFileName", "");
			res.put("ContentSize", zero);
			res.put("duration", 65535);
			
			res.put("OffsetFirst", zero);
			res.put("OffsetLast", zero);
			res.put("SmsBody", bytes);
			res.put("PATH", "");
			mService.addToPriorityQueue(res, 6);
			mService.sendBroadcast(new Intent(
					"weiyouDataPost"));
		}
		mService.sendBroadcast(new Intent("weiyouActionCancelAudioFinish"));
	}
	
	private void removeSingleChatSms(Intent intent){
		long lid = intent.getLongExtra("par1", 0);
		String number = intent.getStringExtra("par2");
		// The message is removed from local tables only. Nothing is sent to the server.
		mService.getAllTables().removeSingleSystemSms(lid, number);
		Intent newintent = new Intent("weiyouActionRemoveSmsFinish");
		mService.sendBroadcast(newintent);
	}
	
	/**
	 * If the chat holds more than one message, only the given one is removed. With a count of 1 or
	 * less, the whole chat is cleared instead, through clearGridChat, clearPoiTopicMultiChat or
	 * clearMultiChat. "par2" must be a numeric chat id, because it is parsed with parseLong.
	 */
	private void removeMultiChatSms(Intent intent){
		long lid = intent.getLongExtra("par1", -1);
		String mucid = intent.getStringExtra("par2");
		String body = intent.getStringExtra("par3");
		String subject = intent.getStringExtra("par4");
		int category = intent.getIntExtra("ThreadCategory", 
				1);
		if(category == 4){
			int count = mService.getAllTables().peripherySmsTable.getThreadCount(Long.parseLong(mucid));
			if(count > 1){
				mService.getAllTables().removePeripherySms(body, subject, lid, mucid);
			}else{
				mService.getAllTables().clearGridChat();
			}
		}else if(category == 6){
			int count = mService.getAllTables().poiTopicSmsTable.getThreadCount(Long.parseLong(mucid));
			if(count > 1){
				mService.getAllTables().removePoiTopicMultiChatSms(body, subject, lid, mucid);
			}else{
				mService.getAllTables().clearPoiTopicMultiChat(mucid);
			}
		}else{
			int count = mService.getAllTables().weiMultiSmsTable.getThreadCount(Long.parseLong(mucid));
			if(count > 1){
				mService.getAllTables().removeMultiChatSms(body, subject, lid, mucid);
			}else{
				mService.getAllTables().clearMultiChat(mucid);
			}
		}
		
		Intent newintent = new Intent("weiyouActionRemoveSmsFinish");
		mService.sendBroadcast(newintent);
	}
	
	/**
	 * Builds one read receipt for a multi-chat, grouped by sender. Each sender k gets
	 * UserWeiboId_k, SmsProgress_k=3, IdCount_k and SmsRawId_k_j, and FavoritesCount is the number
	 * of senders. It is queued only if some sender qualified and "OpenReceipt" is on.
	 */
	private void multiChatMarkRead(Intent intent){
		String number = intent.getStringExtra("par1");
		long[] rawid = intent.getLongArrayExtra("par2");
		String[] sender = intent.getStringArrayExtra("SmsSender");
		ContentValues res = new ContentValues();
		res.put("ActionType", 54);
		Iterator<Map.Entry<String, ArrayList<Long>>> iter;
		Map.Entry<String, ArrayList<Long>> entry;
		Map<String, ArrayList<Long>> senderMap = new HashMap<String, ArrayList<Long>>();
		ArrayList<Long> rawidArrayForOne;
		String senderForOne;
		int i;
		// group the message ids by sender
		for(i = 0; i < rawid.length; i++){
			if(rawid[i] > 0 && !TextUtils.isEmpty(sender[i])){
				if(senderMap.containsKey(sender[i])){
					senderMap.get(sender[i]).add(rawid[i]);
				}else{
					rawidArrayForOne = new ArrayList<Long>();
					rawidArrayForOne.add(rawid[i]);
					senderMap.put(sender[i], rawidArrayForOne);
				}
			}
		}
		
		int userCount = 0;
		// HashMap iteration order is unspecified, so which sender gets index 0 can differ between
		// runs. The receiver must read the per-index keys together.
		iter = senderMap.entrySet().iterator();
		while(iter.hasNext()){
			entry = iter.next();
			rawidArrayForOne = entry.getValue();
			senderForOne = entry.getKey();
			res.put("UserWeiboId_" + userCount, senderForOne);
			res.put("SmsProgress_" + userCount, 3);
			res.put("IdCount_" + userCount, rawidArrayForOne.size());
			for(i = 0; i < rawidArrayForOne.size(); i++){
				res.put("SmsRawId_" + userCount + "_" + i, rawidArrayForOne.get(i));
			}
			userCount++;
		}
		if(userCount > 0){
			res.put("SmsAddress", number);
			res.put("ThreadCategory", 1);
			res.put("CmdNum", 134);
			res.put("FavoritesCount", userCount);
			if(mPrefs.getBoolean("OpenReceipt", true)){
				mService.addToPriorityQueue(res, 6);
				mService.sendBroadcast(new Intent("weiyouDataPost"));
			}
		}
	}
	
	@SuppressLint("ParserError")
	private void peripherySmsMarkRead(Intent intent){

	}
	
	/**
	 * This is the poi-topic version of multiChatMarkRead, with the same grouping and key layout
	 * but ActionType 172, CmdNum 171 and ThreadCategory 6.
	 */
	private void poiTopicMultiChatMarkRead(Intent intent){
		String number = intent.getStringExtra("par1");
		long[] rawid = intent.getLongArrayExtra("par2");
		String[] sender = intent.getStringArrayExtra("SmsSender");
		ContentValues res = new ContentValues();
		res.put("ActionType", 172);
		Iterator<Map.Entry<String, ArrayList<Long>>> iter;
		Map.Entry<String, ArrayList<Long>> entry;
		Map<String, ArrayList<Long>> senderMap = new HashMap<String, ArrayList<Long>>();
		ArrayList<Long> rawidArrayForOne;
		String senderForOne;
		int i;
		for(i = 0; i < rawid.length; i++){
			if(rawid[i] > 0 && !TextUtils.isEmpty(sender[i])){
				if(senderMap.containsKey(sender[i])){
					senderMap.get(sender[i]).add(rawid[i]);
				}else{
					rawidArrayForOne = new ArrayList<Long>();
					rawidArrayForOne.add(rawid[i]);
					senderMap.put(sender[i], rawidArrayForOne);
				}
			}
		}
		int userCount = 0;
		iter = senderMap.entrySet().iterator();
		while(iter.hasNext()){
			entry = iter.next();
			rawidArrayForOne = entry.getValue();
			senderForOne = entry.getKey();
			res.put("UserWeiboId_" + userCount, senderForOne);
			res.put("SmsProgress_" + userCount, 3);
			res.put("IdCount_" + userCount, rawidArrayForOne.size());
			for(i = 0; i < rawidArrayForOne.size(); i++){
				res.put("SmsRawId_" + userCount + "_" + i, rawidArrayForOne.get(i));
			}
			userCount++;
		}
		if(userCount > 0){
			res.put("SmsAddress", number);
			res.put("ThreadCategory", 6);
			res.put("CmdNum", 171);
			res.put("FavoritesCount", userCount);
			if(mPrefs.getBoolean("OpenReceipt", true)){
				mService.addToPriorityQueue(res, 6);
				mService.sendBroadcast(new Intent("weiyouDataPost"));
			}
	}
	}
	
	/**
	 * Online, it uploads one relation change for every id in "UserWeiboIdArray", with
	 * changerelation defaulting to 1. Offline, it sends the same false-result broadcast as case
	 * 73.
	 */
	private void attentionBatch(Intent intent){
		MyLog.d("UIActionReceiver", "attentionBatch");
		if(WeiyouService.isOnline()){
			String[] weiboIdList = intent.getStringArrayExtra("UserWeiboIdArray");
			int relationchange = intent.getIntExtra("changerelation",1);
			res = new ContentValues();
			res.put("SessionID", XmsConn.getSessionId(mService));
			res.put("IdCount", weiboIdList.length);
			res.put("ActionType", 182);
			res.put("changerelation", relationchange);
			for(int i = 0; i < weiboIdList.length;i++){
				res.put("UserWeiboId_" + i, weiboIdList[i]);
			}
			mService.getConnectionController().launchUploader(res);
		}else{
			mService.sendBroadcast(new Intent("weiyouActionChangeRelationFalse"));
		}
	}
	
	/**
	 * The status goes through the priority queue as ActionType 10 with CmdNum 32. The timer field
	 * is cleared only after a send, so when offline nothing is sent and the field keeps its value.
	 */
	private void notifyServerFrontBackStatus(int status){
		if(WeiyouService.isOnline()){
			MyLog.d("UIActionReceiver", "Notify Server with status " + status);
			ContentValues packet = new ContentValues();
			packet.put("ActionType", 10);
			packet.put("RespCode", status);
			packet.put("CmdNum", 32);
			mService.addToPriorityQueue(packet, 6);
			mService.sendBroadcast(new Intent("weiyouDataPost"));
			notifyServerTimer = null;
		}
	}
	
	/**
	 * Marks every message of the thread as read, then hides or closes the thread according to its
	 * category. Category 0 also deletes the thread row. Categories 1 and 6 set visibility 1 and
	 * clear the unread count. Category 4 sets "grid_visible". Categories 2, 3 and 5 mark their
	 * whole table read and close the add-on thread. Any other category changes nothing.
	 */
	private void closeWholeThread(String number,int category){
		String whereClause = "phoneno=?";
		String[] whereArgs = new String[]{number};
		ContentValues cv = new ContentValues();
		cv.put("read", 1);
		switch(category){
		case 0:
			mService.getAllTables().weiSmsTable.update(cv, "address=?", whereArgs);
			mService.getAllTables().weiThreadsTable.delete(whereClause, whereArgs);
			break;
		case 4:
			mService.getAllTables().peripherySmsTable.update(cv, "address=?", whereArgs);
			mService.mCoordinate.edit().putInt("grid_visible", 1).commit();
			break;
		case 6:
			mService.getAllTables().poiTopicSmsTable.update(cv, "address=?", whereArgs);
			mService.getAllTables().poiTopicMultiChatsTable.setVisiblility(number, 1);
			mService.getAllTables().poiTopicMultiChatsTable.clearUnreadCount(number);
			break;
		case 2:
			// For categories 2, 5 and 3, the update has no selection, so every row of that table
			// is marked read, not just rows for the given number.
			mService.getAllTables().weiWishesTable.update(cv, null, null);
			mService.getAllTables().weiAddOnsTable.closeThread(category);
			break;
		case 1:
			mService.getAllTables().weiMultiSmsTable.update(cv, "address=?", whereArgs);
			mService.getAllTables().weiMultiChatsTable.setVisiblility(number, 1);
			mService.getAllTables().weiMultiChatsTable.clearUnreadCount(number);
			break;
		case 5:
			mService.getAllTables().multiNotifyTable.update(cv, null, null);
			mService.getAllTables().weiAddOnsTable.closeThread(category);
			break;
		case 3:
			mService.getAllTables().friendAssistantTable.update(cv, null, null);
			mService.getAllTables().weiAddOnsTable.closeThread(category);
		}
	}

	/**
	 * Returns true after broadcasting "weiyouActionNetworkFail" when the service is offline, and
	 * false when online. In most guarded cases the value passed matches the packet's CmdNum, for
	 * example 20 for case 24 and 128 for case 54, so the UI can tell which command failed.
	 */
	private boolean isOfflineSendNetworkFailIntentBack(int cmdNum) {
		if (!WeiyouService.isOnline()) {
			Intent lIntent = new Intent("weiyouActionNetworkFail");
			lIntent.putExtra("CmdNum", cmdNum);
			lIntent.putExtra("Active", true);
			mService.sendBroadcast(lIntent);
			return true;
		}
		return false;
	}

	/**
	 * 发送单条微重于
	 * 
	 * @param intent
	 */
	private void sendBigMsg(Intent intent) {
		/* 发送大信息 */
		FileInputStream fis = null;
		try {
			long rawid = intent.getLongExtra("par1", -1l);
			String address = intent.getStringExtra("par2");
			String filePath = intent.getStringExtra("par3");
			int protocol = intent.getIntExtra("SmsProtocol", 0);
			String subject = StringUtil.parseNull(intent.getStringExtra("SmsSubject"));
			int category = intent.getIntExtra("ThreadCategory", 0);
			/* 包括如果是图片的时候的宽和高 */
			int duration = UIUtil.getFileDuration(protocol, filePath);
			long totalSize = new File(filePath).length();

			byte[] content = null;
			fis = new FileInputStream(filePath);
			int index = 1;
			// content holds one piece of the file, numbered by index from 1, and later pieces are
			// read on demand in the loop below.
			content = StringUtil.readByteArrayPiecesFromFile(index, totalSize, fis);

			String fileNameT = FileUtil.getSuffixNameOrEmpty(filePath);
			if (TextUtils.isEmpty(fileNameT))
				fileNameT = Sms.getProtocolSuffix(protocol);
			String fileName = UIUtil.getDateString() + fileNameT;
			res = new ContentValues();
	
			int cmdNum = 0;
			int actionType = 0;
			switch (category) {
			case 0:
				cmdNum = 34;
				actionType = 3;
				break;
				
			case 4:
				cmdNum = 194;
				actionType = 187;
				break;

			case 6:
				cmdNum = 169;
				actionType = 171;
				break;

			default:
				cmdNum = 133;
				actionType = 53;
				break;
			}
			res.put("CmdNum", cmdNum);
			res.put("ActionType", actionType);

			/* 将对应此消息的信息记录，修改进度值为发送中 */
			ContentValues values = new ContentValues();
			values.put("type", 4);
			if (category == 0)
				mService.getAllTables().weiSmsTable.update(values, "_id=?", new String[] { Long.toString(rawid) });
			else if (category == 4)
				mService.getAllTables().peripherySmsTable.update(values, "_id=?", new String[] { Long.toString(rawid) });
			else if (category == 6)
				mService.getAllTables().poiTopicSmsTable.update(values, "_id=?", new String[] { Long.toString(rawid) });
			else
				mService.getAllTables().weiMultiSmsTable.update(values, "_id=?", new String[] { Long.toString(rawid) });
	
			res.put("ThreadCategory", category);
			res.put("SmsId", rawid);
			res.put("SmsProtocol", protocol);
			res.put("SmsAddress", address);
			res.put("SmsSubject", subject);
			res.put("SmsFileName", fileName);
			res.put("ContentSize", totalSize);

			// 每个附件包的大小
			int blockSize = 4096;
			// The first block is the whole file when it is at most 4096 bytes.
			int offset = (int) (totalSize > blockSize ? blockSize : totalSize);
			res.put("OffsetFirst", 0);
			res.put("OffsetLast", offset);
	
			String SHA1 = "";// 本地文件sha1校验码
			// Categories 6 and 4 carry a SHA-1 of the first block and a whole-file SHA1 string.
			// The same string is also written into each stored row's checksum column. If hashing
			// throws, both values stay empty and the send continues.
			if (category == 6) {
				byte[] send_content = StringUtil.copyOfRangePieces(content, 0, offset, index);
				String packet_SHA1 = "";
				try {
					packet_SHA1 = StringUtil.getByteArraySHA1String(send_content);
					SHA1 = StringUtil.getByteArraySHA1String(filePath);// 本地文件sha1校验码
				} catch (Exception e) {
					MyLog.e("UIActionReceiver", e.getMessage(), e);
				}
				res.put("SmsBody", send_content);
				res.put("packet_SHA1", packet_SHA1);
				res.put("SHA1", SHA1);
			}
			else if (category == 4){
				byte[] send_content = StringUtil.copyOfRangePieces(content, 0, offset, index);
				String packet_SHA1 = "";
				try {
					packet_SHA1 = StringUtil.getByteArraySHA1String(send_content);
					SHA1 = StringUtil.getByteArraySHA1String(filePath);// 本地文件sha1校验码
				} catch (Exception e) {
					MyLog.e("UIActionReceiver", e.getMessage(), e);
				}
				res.put("SmsBody", send_content);
				res.put("packet_SHA1", packet_SHA1);
				res.put("SHA1", SHA1);
			}
			else{
				res.put("SmsBody", StringUtil.copyOfRangePieces(content, 0, offset, index));
			}
	
			int size = (int) (totalSize - 1); //// 对于长度正好是FILE_PIECE_SIZE的倍数判断
			// Subtracting one before dividing stops exact multiples from adding a block. 8192
			// bytes give 8191 / 4096 + 1 = 2 blocks, 8193 bytes give 3, and an empty file gives -1
			// / 4096 + 1 = 1.
			int step = size / blockSize + 1;
			res.put("duration", step == 1 ? duration : 0);
	
			/* 将此文件保存到附件表中 */
			int first = 0;
			MyLog.d("UIActionReceiver", "Step " + step + " size " + totalSize + " " + filePath);
	
			mService.getAllTables().db.beginTransaction();
			// Each pass stores [first2, first), with first capped at the file size.
			for (int i = 0; i < step; i++) {
				int first2 = first;
				first = (int) (first2 + blockSize < totalSize ? first2 + blockSize : totalSize);
				ContentValues attachment = new ContentValues();
				attachment.put("offset_first", first2);
				attachment.put("offset_last", first);
				// The next piece is read once the block start passes the bytes already loaded.
				// That total is counted as the current piece's length plus PIECE_SIZE for each
				// earlier piece.
				if (first2 >= content.length + (index - 1) * (StringUtil.PIECE_SIZE)) {
					index += 1;
					content = StringUtil.readByteArrayPiecesFromFile(index, totalSize, fis);
				}
				attachment.put("body", StringUtil.copyOfRangePieces(content, first2, first, index));
				attachment.put("subject", (i == 0 || i == step - 1) ? subject : "");
				attachment.put("address", address);
				attachment.put("attachment_id", rawid);
				attachment.put("total", totalSize);
				attachment.put("duration", (i == step - 1 ? duration : 0));
				attachment.put("file_name", fileName);
				attachment.put("protocol", protocol);

				if (category == 0)
					mService.getAllTables().weiAttTable.insert(attachment);
				else if (category == 4){
					attachment.put("checksum", SHA1);
					mService.getAllTables().peripheryAttTable.insert(attachment);
				}
				else if (category == 6){
					attachment.put("checksum", SHA1);
					mService.getAllTables().poiTopicAttTable.insert(attachment);
				}
				else
					mService.getAllTables().weiMultiAttTable.insert(attachment);
			}
			mService.getAllTables().db.setTransactionSuccessful();
	
			// The packet is queued and the broadcast sent before the finally block's
			// endTransaction commits the attachment rows.
			mService.addToPriorityQueue(res, 6);
			mService.sendBroadcast(new Intent("weiyouDataPost"));
	
		} catch (IOException e) {
			MyLog.e("UIActionReceiver", e.getMessage(), e);
		} finally {
			mService.getAllTables().db.endTransaction();
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					MyLog.e("UIActionReceiver", e.getMessage(), e);
				}
			}
		}
	
	}

	/**
	 * 转发单条微重于
	 * 
	 * @param intent
	 */
	private void forwardBigMsg(Intent intent) {
		long rawid = intent.getLongExtra("par1", -1l);
		String address = intent.getStringExtra("par2");
		String SHA1 = intent.getStringExtra("par3");
		String fid = intent.getStringExtra("par4");
		String PATH = intent.getStringExtra("par5");
		int protocol = intent.getIntExtra("SmsProtocol", 0);
		String subject = StringUtil.parseNull(intent.getStringExtra("SmsSubject"));
		int duration = intent.getIntExtra("duration", 0);

		/* 发送大信息 */
		res = new ContentValues();
		res.put("CmdNum", 35);
		res.put("SmsId", rawid);
		res.put("SmsProtocol", protocol);
		res.put("SmsAddress", address);
		res.put("SmsSubject", subject);

		res.put("SHA1", SHA1);
		res.put("fid", fid);
		res.put("PATH", PATH);
		res.put("duration", duration);

		res.put("ActionType", 122);

		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));
	}

	/**
	 * 发送多个微重于
	 * 
	 * @param intent
	 */
	private void sendMsgs(Intent intent) {
		String body = intent.getStringExtra("body");
		String[] single_weibos = intent.getStringArrayExtra("single_weibos");
		long[] single_locals = intent.getLongArrayExtra("single_locals");
		String[] multichat_ids = intent.getStringArrayExtra("multichat_ids");
		long[] multichat_locals = intent.getLongArrayExtra("multichat_locals");
		String[] poitopic_ids = intent.getStringArrayExtra("poitopic_ids");
		long[] poitopic_locals = intent.getLongArrayExtra("poitopic_locals");

		res = new ContentValues();
		res.put("SmsBody", body);
		if (single_weibos != null) {
			res.put("Count0", single_weibos.length);
			for (int i = 0; i < single_weibos.length; i++) {
				res.put("single_weibo" + i, single_weibos[i]);
				res.put("single_local" + i, single_locals[i]);
			}
		}
		if (multichat_ids != null) {
			res.put("Count1", multichat_ids.length);
			for (int i = 0; i < multichat_ids.length; i++) {
				res.put("multichat_id" + i, multichat_ids[i]);
				res.put("multichat_local" + i, multichat_locals[i]);
			}
		}
		if (poitopic_ids != null) {
			res.put("Count2", poitopic_ids.length);
			for (int i = 0; i < poitopic_ids.length; i++) {
				res.put("poitopic_id" + i, poitopic_ids[i]);
				res.put("poitopic_local" + i, poitopic_locals[i]);
			}
		}
		res.put("CmdNum", 11);
		res.put("ActionType", 3);

		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));
	}

	/**
	 * 发送多条大微信
	 * 
	 * @param intent
	 */
	private void sendBigMsgs(Intent intent) {
		/* 发送大信息 */
		FileInputStream fis = null;
		try {
			String filePath = intent.getStringExtra("PATH");
			int protocol = intent.getIntExtra("SmsProtocol", 0);
			String[] single_weibos = intent.getStringArrayExtra("single_weibos");
			long[] single_locals = intent.getLongArrayExtra("single_locals");
			String[] multichat_ids = intent.getStringArrayExtra("multichat_ids");
			long[] multichat_locals = intent.getLongArrayExtra("multichat_locals");
			String[] poitopic_ids = intent.getStringArrayExtra("poitopic_ids");
			long[] poitopic_locals = intent.getLongArrayExtra("poitopic_locals");

			// 先更新原文件的状态为发送中
			mService.getAllTables().db.beginTransaction();
			// This local packet shadows the shared res field, so this thread never writes the
			// field other handlers use.
			ContentValues res = new ContentValues();
			// 更新到数据库
			ContentValues values = new ContentValues();
			values.put("type", 4);
			if (single_weibos != null) {
				res.put("Count0", single_weibos.length);
				for (int i = 0; i < single_weibos.length; i++) {
					res.put("single_weibo" + i, single_weibos[i]);
					res.put("single_local" + i, single_locals[i]);
					mService.getAllTables().weiSmsTable.update(values, "_id=?", new String[] { Long.toString(single_locals[i]) });
				}
			}
			if (multichat_ids != null) {
				res.put("Count1", multichat_ids.length);
				for (int i = 0; i < multichat_ids.length; i++) {
					res.put("multichat_id" + i, multichat_ids[i]);
					res.put("multichat_local" + i, multichat_locals[i]);
					mService.getAllTables().weiMultiSmsTable.update(values, "_id=?", new String[] { Long.toString(multichat_locals[i]) });
				}
			}
			if (poitopic_ids != null) {
				res.put("Count2", poitopic_ids.length);
				for (int i = 0; i < poitopic_ids.length; i++) {
					res.put("poitopic_id" + i, poitopic_ids[i]);
					res.put("poitopic_local" + i, poitopic_locals[i]);
					mService.getAllTables().poiTopicSmsTable.update(values, "_id=?", new String[] { Long.toString(poitopic_locals[i]) });
				}
			}

			String subject = StringUtil.parseNull(intent.getStringExtra("SmsSubject"));
			/* 包括如果是图片的时候的宽和高 */
			int duration = UIUtil.getFileDuration(protocol, filePath);
			long totalSize = new File(filePath).length();

			int index = 1;
			byte[] content = null;
			fis = new FileInputStream(filePath);
			content = StringUtil.readByteArrayPiecesFromFile(index, totalSize, fis);

			String fileNameT = FileUtil.getSuffixNameOrEmpty(filePath);
			if (TextUtils.isEmpty(fileNameT))
				fileNameT = Sms.getProtocolSuffix(protocol);
			String fileName = UIUtil.getDateString() + fileNameT;

			res.put("CmdNum", 12);
			res.put("ActionType", 3);
			res.put("SmsProtocol", protocol);
			res.put("SmsSubject", subject);
			res.put("SmsFileName", fileName);
			res.put("ContentSize", totalSize);

			// 每个附件包的大小
			int blockSize = 4096;
			int offset = (int) (totalSize > blockSize ? blockSize : totalSize);
			res.put("OffsetFirst", 0);
			res.put("OffsetLast", offset);

			String SHA1 = "";// 本地文件sha1校验码
			byte[] send_content = StringUtil.copyOfRangePieces(content, 0, offset, index);
			String packet_SHA1 = "";
			try {
				packet_SHA1 = StringUtil.getByteArraySHA1String(send_content);
				SHA1 = StringUtil.getByteArraySHA1String(filePath);// 本地文件sha1校验码
			} catch (Exception e) {
				MyLog.e("UIActionReceiver", e.getMessage(), e);
			}
			res.put("SmsBody", send_content);
			res.put("packet_SHA1", packet_SHA1);
			res.put("SHA1", SHA1);

			int size = (int) (totalSize - 1); // 避免整除有一,对于长度正好是FILE_PIECE_SIZE的倍数判断
			int step = size / blockSize + 1;
			res.put("duration", step == 1 ? duration : 0);

			/* 将此文件保存到附件表中 */
			int first = 0;
			MyLog.d("UIActionReceiver", "Step " + step + " size " + totalSize + " " + filePath);

			for (int i = 0; i < step; i++) {
				int first2 = first;
				first = (int) (first2 + blockSize < totalSize ? first2 + blockSize : totalSize);
				ContentValues attachment = new ContentValues();
				attachment.put("offset_first", first2);
				attachment.put("offset_last", first);
				if (first2 >= content.length + (index - 1) * (StringUtil.PIECE_SIZE)) {
					index += 1;
					content = StringUtil.readByteArrayPiecesFromFile(index, totalSize, fis);
				}
				attachment.put("body", StringUtil.copyOfRangePieces(content, first2, first, index));
				attachment.put("subject", (i == 0 || i == step - 1) ? subject : "");
				attachment.put("total", totalSize);
				attachment.put("duration", (i == step - 1 ? duration : 0));
				attachment.put("file_name", fileName);
				attachment.put("protocol", protocol);
				attachment.put("checksum", SHA1);
				// Every block is inserted once per target. A 10000-byte file sent to two single
				// chats and one multi-chat gives 3 blocks × 3 targets = 9 rows. The address and
				// attachment id are overwritten for each target on the same ContentValues before
				// its insert.
				if (single_weibos != null) {
					for (int j = 0; j < single_weibos.length; j++) {
						attachment.put("address", single_weibos[j]);
						attachment.put("attachment_id", single_locals[j]);
						mService.getAllTables().weiAttTable.insert(attachment);
					}
				}
				if (multichat_ids != null) {
					for (int j = 0; j < multichat_ids.length; j++) {
						attachment.put("address", multichat_ids[j]);
						attachment.put("attachment_id", multichat_locals[j]);
						mService.getAllTables().weiMultiAttTable.insert(attachment);
					}
				}
				if (poitopic_ids != null) {
					for (int j = 0; j < poitopic_ids.length; j++) {
						attachment.put("address", poitopic_ids[j]);
						attachment.put("attachment_id", poitopic_locals[j]);
						mService.getAllTables().poiTopicAttTable.insert(attachment);
					}
				}
			}

			// The status updates and attachment rows become visible only when endTransaction runs
			// in the finally block, after the packet has been queued.
			mService.getAllTables().db.setTransactionSuccessful();

			mService.addToPriorityQueue(res, 6);
			mService.sendBroadcast(new Intent("weiyouDataPost"));

		} catch (IOException e) {
			MyLog.e("UIActionReceiver", e.getMessage(), e);
		} finally {
			mService.getAllTables().db.endTransaction();
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					MyLog.e("UIActionReceiver", e.getMessage(), e);
				}
			}
		}

	}
	
	/**
	 * Forwards an existing file to several targets by reference with CmdNum 13. The targets use
	 * the same grouped keys as sendMsgs, and the "CheckSum" extra is sent under "fid". No file is
	 * read.
	 */
	private void forwardMsgs(Intent mIntent) {
		String resPath = mIntent.getStringExtra("PATH");
		int sPtotocol = mIntent.getIntExtra("SmsProtocol", 0);
		
		String[] singleId = (String[]) mIntent
				.getStringArrayExtra("single_weibos");
		long[] localSingleId = (long[]) mIntent
				.getLongArrayExtra("single_locals");
		String[] multiId = (String[]) mIntent
				.getStringArrayExtra("multichat_ids");
		long[] localMultiId = (long[]) mIntent
				.getLongArrayExtra("multichat_locals");
		String[] poiId = (String[]) mIntent.getStringArrayExtra("poitopic_ids");
		long[] localPoiId = (long[]) mIntent
				.getLongArrayExtra("poitopic_locals");

		int i;

		res = new ContentValues();
		
		res.put("PATH", resPath);
		if (singleId != null) {
			res.put("Count0", singleId.length);
			for (i = 0; i < singleId.length; i++) {
				res.put("single_weibo" + i, singleId[i]);
				res.put("single_local" + i, localSingleId[i]);
			}
		}
		if (multiId != null) {
			res.put("Count1", multiId.length);
			for (i = 0; i < multiId.length; i++) {
				res.put("multichat_id" + i, multiId[i]);
				res.put("multichat_local" + i, localMultiId[i]);
			}
		}
		if (poiId != null) {
			res.put("Count2", poiId.length);
			for (i = 0; i < poiId.length; i++) {
				res.put("poitopic_id" + i, poiId[i]);
				res.put("poitopic_local" + i, localPoiId[i]);
			}
		}
		res.put("SmsProtocol", sPtotocol);
		res.put("SHA1", mIntent.getStringExtra("SHA1"));
		res.put("SmsSubject", StringUtil.parseNull(mIntent.getStringExtra("SmsSubject")));
		res.put("fid", mIntent.getStringExtra("CheckSum"));
		res.put("CmdNum", 13);
		res.put("ActionType", 3);
		
		
		res.put("duration", mIntent.getIntExtra("duration",0));

		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));

	}

	/**
	 * Queues a dice message with CmdNum 14 to the grouped targets. Here the local ids arrive as
	 * string arrays rather than long arrays. When offline, it also marks the first local id of
	 * each present group with type 5 and sends one status broadcast, and the packet is still
	 * queued afterwards.
	 */
	private void sendDiceMsg(Intent mIntent) {
		MyLog.d("UIActionReceiver", "dicesend");
		String sms_weiyouMsgBody = mIntent.getStringExtra("SmsBody");
		String[] singleId = (String[]) mIntent
				.getStringArrayExtra("single_weibos");
		String[] localSingleId = (String[]) mIntent
				.getStringArrayExtra("single_locals");
		String[] multiId = (String[]) mIntent
				.getStringArrayExtra("multichat_ids");
		String[] localMultiId = (String[]) mIntent
				.getStringArrayExtra("multichat_locals");
		String[] poiId = (String[]) mIntent.getStringArrayExtra("poitopic_ids");
		String[] localPoiId = (String[]) mIntent
				.getStringArrayExtra("poitopic_locals");
		int sPtotocol = mIntent.getIntExtra("SmsProtocol", 0);

		int i;

		res = new ContentValues();

		res.put("SmsBody", sms_weiyouMsgBody);

		// 离线时将消息标记为发送失败并通知界面
		if (!WeiyouService.isOnline()) {
			ContentValues values;
			Intent msg = new Intent("weiyouUpdateSmsStatus");
			values = new ContentValues();
			values.put("type", 5);

			// All groups write into the same broadcast, so when several groups are present, the
			// last one (poi topic, then multi-chat, then single) decides its address and id.
			if (singleId != null) {
				mService.getAllTables().weiSmsTable.update(values, "_id=?",
						new String[] { localSingleId[0] });
				msg.putExtra("SmsAddress", singleId[0]);
				// Long.valueOf parses the string id, so a non-numeric local id throws before the
				// broadcast is sent.
				msg.putExtra("SmsId",
						new long[] { Long.valueOf(localSingleId[0]) });

			}

			if (multiId != null) {
				mService.getAllTables().weiMultiSmsTable.update(values, "_id=?",
						new String[] { localMultiId[0] });
				msg.putExtra("SmsAddress", multiId[0]);
				msg.putExtra("SmsId",
						new long[] { Long.valueOf(localMultiId[0]) });

			}

			if (poiId != null) {

				mService.getAllTables().poiTopicSmsTable.update(values, "_id=?",
						new String[] { localPoiId[0] });
				msg.putExtra("SmsAddress", poiId[0]);
				msg.putExtra("SmsId", new long[] { Long.valueOf(localPoiId[0]) });

			}

			msg.putExtra("SmsProgress", 1);
			mService.sendBroadcast(msg);
		}

		if (singleId != null) {
			res.put("Count0", singleId.length);
			for (i = 0; i < singleId.length; i++) {
				res.put("single_weibo" + i, singleId[i]);
				res.put("single_local" + i, localSingleId[i]);
			}
		}
		if (multiId != null) {
			res.put("Count1", multiId.length);
			for (i = 0; i < multiId.length; i++) {
				res.put("multichat_id" + i, multiId[i]);
				res.put("multichat_local" + i, localMultiId[i]);
			}
		}
		if (poiId != null) {
			res.put("Count2", poiId.length);
			for (i = 0; i < poiId.length; i++) {
				res.put("poitopic_id" + i, poiId[i]);
				res.put("poitopic_local" + i, localPoiId[i]);
			}
		}
		res.put("CmdNum", 14);// 发送骰子消息14
		res.put("ActionType", 3);
		res.put("SmsProtocol", sPtotocol);
		
		mService.addToPriorityQueue(res, 6);
		mService.sendBroadcast(new Intent("weiyouDataPost"));

	}

	/**
	 * Offline, it broadcasts the network failure without a CmdNum. Online, it builds a download
	 * packet and launches the downloader. In category 0, a real attachment id downloads by id with
	 * ActionType 44. Every other case uses ActionType 45 with a URL that requests either by SHA1
	 * and extension or by attachment id, with the base URL chosen by category.
	 */
	private void downloadAttachMent(Intent mIntent) {
		if (!WeiyouService.isOnline()) {
			mService.sendBroadcast(new Intent("weiyouActionNetworkFail"));
		} else {
			int category = mIntent.getIntExtra("ThreadCategory", 0);
			ContentValues content = new ContentValues();
			String fid = mIntent.getStringExtra("AttchId");
			if (category == 0) {
				// 单聊中格子
				if (TextUtils.isEmpty(fid)
						|| Long.parseLong(fid) == 0) {
					content.put("ActionType", 45);
					content.put("SHA1",
							mIntent.getStringExtra("SHA1"));
					content.put("SmsId",
							mIntent.getLongExtra("SmsId", 0));
					content.put("SmsAddress",
							mIntent.getStringExtra("SmsAddress"));
					content.put("Suffix",
							mIntent.getStringExtra("Suffix"));
					content.put(
							"URL",
							UploadConn.SINGLE_FILE_HTTP_URL
									+ "?ssid="
									+ XmsConn.getSessionId(mService)
									+ "&sha1="
									+ mIntent
											.getStringExtra("SHA1")
									+ "&ext="
									+ (TextUtils.isEmpty(mIntent
											.getStringExtra("Suffix")) ? "3gp"
											: mIntent
													.getStringExtra(
															"Suffix")
													.substring(1)));
					content.put("ThreadCategory", 0);
					content.put(
							"SmsProtocol",
							mIntent.getIntExtra("SmsProtocol", 1));
					content.put("priority", 6);
				} else {
					content.put("ActionType", 44);
					content.put("AttchId",
							mIntent.getStringExtra("AttchId"));
					content.put("Suffix",
							mIntent.getStringExtra("Suffix"));
					content.put("SmsId",
							mIntent.getLongExtra("SmsId", 0));
					content.put("SmsAddress",
							mIntent.getStringExtra("SmsAddress"));
					content.put("SessionID", XmsConn.getSessionId(mService));
					content.put("priority", 6);
				}

			} else if (category == 4) {
				// 多微聊中格子
				content.put("ActionType", 45);
				content.put("SHA1",
						mIntent.getStringExtra("SHA1"));
				content.put("SmsId",
						mIntent.getLongExtra("SmsId", 0));
				content.put("SmsAddress",
						mIntent.getStringExtra("SmsAddress"));
				content.put("Suffix",
						mIntent.getStringExtra("Suffix"));
				// Protocol 3, or a missing or zero attachment id, selects the SHA1 form of the
				// URL. Any other value requests the file by attachment id. The two other category
				// branches below make the same choice.
				if (mIntent
						.getIntExtra("SmsProtocol", 1) == 3
						|| TextUtils.isEmpty(fid) || Long.parseLong(fid) == 0) {
					content.put(
							"URL",
							UploadConn.GRID_FILE_HTTP_URL
									+ "?ssid="
									+ XmsConn.getSessionId(mService)
									+ "&sha1="
									+ mIntent
											.getStringExtra("SHA1")
									+ "&ext="
									+ (TextUtils.isEmpty(mIntent
											.getStringExtra("Suffix")) ? "3gp"
											: mIntent
													.getStringExtra(
															"Suffix")
													.substring(1)));
				} else {
					content.put(
							"URL",
							UploadConn.GRID_FILE_HTTP_URL
									+ "?ssid="
									+ XmsConn.getSessionId(mService)
									+ "&id="
									+ mIntent
											.getStringExtra("AttchId"));
				}
				content.put(
						"SmsProtocol",
						mIntent.getIntExtra("SmsProtocol", 1));
				content.put("priority", 6);
				content.put("ThreadCategory", 4);
			} else if (category == 6) {
				// 多微聊中文件
				content.put("ActionType", 45);
				content.put("SHA1",
						mIntent.getStringExtra("SHA1"));
				content.put("SmsId",
						mIntent.getLongExtra("SmsId", 0));
				content.put("SmsAddress",
						mIntent.getStringExtra("SmsAddress"));
				content.put("Suffix",
						mIntent.getStringExtra("Suffix"));
				if (mIntent
						.getIntExtra("SmsProtocol", 1) == 3
						|| TextUtils.isEmpty(fid) || Long.parseLong(fid) == 0) {
					content.put(
							"URL",
							UploadConn.GROUP_FILE_HTTP_URL
									+ "?ssid="
									+ XmsConn.getSessionId(mService)
									+ "&sha1="
									+ mIntent
											.getStringExtra("SHA1")
									+ "&ext="
									+ (TextUtils.isEmpty(mIntent
											.getStringExtra("Suffix")) ? "3gp"
											: mIntent
													.getStringExtra(
															"Suffix")
													.substring(1)));
				} else {
					content.put(
							"URL",
							UploadConn.GROUP_FILE_HTTP_URL
									+ "?ssid="
									+ XmsConn.getSessionId(mService)
									+ "&id="
									+ mIntent
											.getStringExtra("AttchId"));
				}
				content.put(
						"SmsProtocol",
						mIntent.getIntExtra("SmsProtocol", 1));
				content.put("priority", 6);
				content.put("ThreadCategory", 6);
			} else {
				// 单聊中文件
				content.put("ActionType", 45);
				content.put("SHA1",
						mIntent.getStringExtra("SHA1"));
				content.put("SmsId",
						mIntent.getLongExtra("SmsId", 0));
				content.put("SmsAddress",
						mIntent.getStringExtra("SmsAddress"));
				content.put("Suffix",
						mIntent.getStringExtra("Suffix"));
				if (mIntent
						.getIntExtra("SmsProtocol", 1) == 3
						|| TextUtils.isEmpty(fid) || Long.parseLong(fid) == 0) {
					content.put(
							"URL",
							UploadConn.FILE_HTTP_URL
									+ "?ssid="
									+ XmsConn.getSessionId(mService)
									+ "&sha1="
									+ mIntent
											.getStringExtra("SHA1")
									+ "&ext="
									+ (TextUtils.isEmpty(mIntent
											.getStringExtra("Suffix")) ? "3gp"
											: mIntent
													.getStringExtra(
															"Suffix")
													.substring(1)));
				} else {
					content.put(
							"URL",
							UploadConn.FILE_HTTP_URL
									+ "?ssid="
									+ XmsConn.getSessionId(mService)
									+ "&id="
									+ mIntent
											.getStringExtra("AttchId"));
				}
				content.put(
						"SmsProtocol",
						mIntent.getIntExtra("SmsProtocol", 1));
				content.put("priority", 6);
				// Any category other than 0, 4 and 6 is labelled ThreadCategory 1 in the download
				// packet.
				content.put("ThreadCategory", 1);
			}
			mService.getConnectionController().launchDownloader(content);
		}
	}

}
