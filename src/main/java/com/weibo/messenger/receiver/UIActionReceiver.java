package com.weibo.messenger.receiver;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.weibo.messenger.error.log.MyLog;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receiver for UI actions. ACTION_TYPE and PAR1 to PAR5 are the extra keys, and the TYPE_
 * constants are the action codes. Each broadcast is wrapped in a ReceiverRunnable and queued
 * rather than handled on the spot.
 */
public class UIActionReceiver extends ActionReceiver {

	/** Hands a received intent on to onReceivePorting and then drops its references. */
	public class ReceiverRunnable implements Runnable {
		Context mContext;
		Intent mIntent;

		/**
		 * Keeps the given Context and Intent as they are, without copying them, so the runnable
		 * sees the intent exactly as it was delivered.
		 */
		public ReceiverRunnable(Context ctx, Intent intent) {
			mContext = ctx;
			mIntent = intent;
		}

		@Override
		public void run() {
			MyLog.i("UIActionReceiver", "ReceiverRunnable run with " + mIntent);
			// This runs on the enclosing receiver instance, so that instance is reachable for as
			// long as any of its runnables sits in the queue.
			UIActionReceiver.this.onReceivePorting(mContext, mIntent);
			// After clearing, a second call to run would pass nulls to onReceivePorting. Each
			// runnable is meant to run once.
			mContext = null;
			mIntent = null;
		}
	}

	/** 发送普通短信 */
	public static final int TYPE_SEND_SMS = 15;

	/** 切换message thread */
	public static final int TYPE_THREADS_SHOW = 14;

	public static final int TYPE_FAVS_REFRESH = 16;

	/** 设置message thread已经读完 */
	public static final int TYPE_MARK_READ = 18;

	/**
	 * Codes 4 to 7 form the cancel and retry group for running work.
	 */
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
	 * Key under which the sender puts one of the TYPE_ codes.
	 */
	public static final String ACTION_TYPE = "ActionType";

	/**
	 * Positional argument keys. What each PARn holds depends on the action code, not on the key.
	 */
	public static final String PAR1 = "par1";
	public static final String PAR2 = "par2";
	public static final String PAR3 = "par3";
	public static final String PAR4 = "par4";
	public static final String PAR5 = "par5";

	/**
	 * Because TYPE_LOGIN is 0, a reader that falls back to 0 for a missing ACTION_TYPE extra would
	 * treat the intent as a login.
	 */
	public static final int TYPE_LOGIN = 0;
	/**
	 * TYPE_LOGOUT and TYPE_LOGOUT_ACCOUNT are distinct codes, 1 and 27.
	 */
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

	private SharedPreferences mPrefs;
	private SharedPreferences mUserInfo;

	private final static String TAG = "UIActionReceiver";

    public static final int TYPE_ADD_BUDDY = 75;

	public static final int TYPE_SWITCH_SERVER = 74;

	public static final int TYPE_SET_FRIENDCHECK = 72;

	public static final int TYPE_CHANGE_RELATION = 73;

    /**
     * The codes are not declared in numeric order, so check the whole class before picking a new
     * value.
     */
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

	private Timer notifyServerTimer = null;
	public static final int TYPE_REFRESH_SELF_INFO = 109;

	public static final int TYPE_TRY_TO_RELOGIN = 118;

	public static final int TYPE_ADD_BUDDY_BY_MOBILE = 89;

	public static final int TYPE_LOCATION_UPDATE = 114;

	public static final int TYPE_RESET_DOWNLOAD_STATE = 110;

	/**
	 * Group member actions take consecutive codes from 136 to 143. The related verify and role
	 * codes, 161 and 160, sit outside that run.
	 */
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

	/**
	 * Every code must stay unique across this class. Between 0 and 163 only 10, 29, 33 and 80 are
	 * unassigned, and anything above 163 is free.
	 */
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
		// Only the enqueue happens here, so processing takes place after onReceive has returned.
		// Anything the handler needs must be carried in the intent or the context captured now.
		MessageManager.getInstance().postAWithPri(new ReceiverRunnable(context, intent));
	}

	private boolean mPrevent = false;

	private ContentValues res;

	private Timer mQueryOnlineTimer = null;
	private TimerTask mTask;

}
