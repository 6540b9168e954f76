/*
 * Defines only constants and no behaviour: String names, most built by joining APP_NAME to a fixed
 * suffix, and int codes, all public static final. Every initializer is a constant expression, so
 * each field is a compile-time constant that javac copies into any class that reads it, and
 * changing a value means rebuilding those classes too. There is no mutable state and no required
 * call order. The class declares no constructor, so Java supplies a public one, though nothing
 * here needs an instance. The String fields and the int fields are separate sets, so a String and
 * an int with similar names have no link in value.
 */
package com.weibo.messenger.receiver;

import android.annotation.SuppressLint;

/**
 * Android Lint annotation only: it silences the lint check named ParserError for this class.
 * SuppressLint has class retention, so it has no effect at runtime.
 */
@SuppressLint("ParserError")
public class ActionType {
	/**
	 * Shared prefix for the String constants that use it; each one is this text followed by its
	 * suffix, so ACTION_SMS_PACK evaluates to "weiyouPackSms". Editing this literal changes every
	 * derived value at once, but not the ones written as full literals, which are ACTION_SMS_SENT,
	 * ACTION_SMS_DELIVERED, ACTION_SMS_SYNC, PAR_ACTION_CATEGORY and PAR_ACTION_PAR1.
	 */
	public static final String APP_NAME = "weiyou";

	/************* WoMobo Action Begin *********************************/

	
	public static final String ACTION_UPDATE_PHOTO_VERIFY = APP_NAME + "ActionUploadPhotoVerify";
	
	/**
	 * Evaluates to "weiyouActionUploadSuggestStatus". Both operands are constants, so the join
	 * happens at compile time and the result is an interned literal; no string is built when the
	 * class loads.
	 */
	public static final String ACTION_UPLOAD_SUGGEST_STATUS = APP_NAME + "ActionUploadSuggestStatus";
		
	/**
	 * Gives "weiyouCheckUnSyncContacts". Suffixes like this one leave out the "Action" word that
	 * many later suffixes carry, so a value cannot be predicted from its field name and has to be
	 * read from its initializer.
	 */
	public static final String ACTION_UNSYNC_CONTACT_CHECK = APP_NAME + "CheckUnSyncContacts";
	public static final String ACTION_UNSYNC_SMS_CHECK = APP_NAME + "CheckUnSyncSms";
	
	public static final String ACTION_SMS_PACK = APP_NAME + "PackSms";
	
	
	/**
	 * Written out in full instead of as APP_NAME + "SMS_SENT". Both spellings give the same value
	 * today, but this one stays fixed if APP_NAME is edited, and the two SMS literals below it
	 * behave the same way.
	 */
	public final static String ACTION_SMS_SENT = "weiyouSMS_SENT";
	public final static String ACTION_SMS_DELIVERED = "weiyouSMS_DELIVERED";
	public final static String ACTION_SMS_SYNC = "weiyouSMS_SYNC";
	
	/**
	 * Gives "weiyouSmsSyncOK". String equality is case-sensitive, so this value and
	 * ACTION_SMS_SYNC's "weiyouSMS_SYNC" are unrelated even though the field names differ only by
	 * the _OK ending.
	 */
	public static final String ACTION_SMS_SYNC_OK = APP_NAME+"SmsSyncOK";
	
	public static final String ACTION_REFRESH_SELF_INFO = APP_NAME + "ActionRefreshSelfInfo";
	
	public static final String ACTION_CONTACT_PACK = APP_NAME + "PackContacts";
	public static final String ACTION_CONTACT_SYNC = APP_NAME + "ContactSync";
		
	
	
	public static final String ACTION_UPLOAD_USERINFO_STATUS = APP_NAME + "ActionUploadUserinfoStatus";
	
	public static final String ACTION_BIGMSG_PROGRESS = APP_NAME + "ActionBigMsgProgress";
	public static final String ACTION_BIGWISH_PROGRESS = APP_NAME + "ActionBigWishProgress";

	
	public static final String ACTION_CHATMEMBERS_REFRESH = APP_NAME + "ActionChatMembersRefresh";
	public static final String ACTION_CHATS_INTRODUCE_REFRESH = APP_NAME + "ActionChatsIntroduceRefresh";
	
	public static final String ACTION_GET_RECORD_VIDEO = APP_NAME + "ActionGetRecordVideo";	
	public static final String ACTION_GET_PHOTO_FINISH = APP_NAME + "ActionGetPhotoFinish";
	public static final String ACTION_TOPIC_INFO_REFRESH = APP_NAME + "ActionTopicInfoRefresh";
	
	


	/**
	 * These String names sit beside int codes with similar names further down, such as ACK_SEND =
	 * 9 and DATA_POST = 11. Nothing in this class maps one set to the other; each is only an
	 * independent constant.
	 */
	public static final String ACTION_SEND_ACK = APP_NAME + "SendAck";
	public static final String ACTION_DATA_POST = APP_NAME + "DataPost";

	

	public static final String ACTION_UPDATE_SMS_STATUS = APP_NAME + "UpdateSmsStatus";
	public static final String ACTION_REFRESH_MESSAGES = APP_NAME + "ActionRefreshMessage";
	public static final String ACTION_RECEIVE_MSG_TYPING = APP_NAME + "ReceiveMsgTyping";



	/**
	 * The field name says REFRESH but the value is "weiyouThreadsShow". Code that matches this
	 * action must use the constant itself, not text rebuilt from the field name.
	 */
	public static final String ACTION_SYNCING = APP_NAME + "Syncing";
	public static final String ACTION_THREADS_REFRESH = APP_NAME + "ThreadsShow";
	/**
	 * Gives "weiyouThreadsShowQuick", which begins with the whole of ACTION_THREADS_REFRESH's
	 * value. A startsWith or contains test for the shorter value would also accept this one, so
	 * only full equals comparisons keep the two apart.
	 */
	public static final String ACTION_THREADS_REFRESH_QUICK = APP_NAME + "ThreadsShowQuick";
	
	public static final String ACTION_VIEW_REFRESH = APP_NAME +"ViewRefresh";

	public static final String ACTION_CHATSBOX_REFRESH = APP_NAME +"ChatsBoxRefresh";		

	/**
	 * The value "weiyouUserLogInAndOut" has no word in common with the field name beyond the
	 * prefix. It is one of several fields whose suffix departs from the name.
	 */
	public static final String ACTION_UIACTION = APP_NAME+"UserLogInAndOut";
	public static final String ACTION_CHANGE_ONLINE = APP_NAME + "ActionOnLine";
	
	public static final String ACTION_BATTERY_CHANGED = APP_NAME+"BatteryChanged";


	public static final String ACTION_WOMOBO_RESTART = APP_NAME+"WomoboRestart";
	
	

	public static final String ACTION_WIPEDATA = APP_NAME + "WipeData";


	// ------- mobile send message setting ---------
	public static final String ACTION_SEND_MOBILE = APP_NAME + "ActionSendMobile";
	public static final String ACTION_MOBILE_STOP_RESULT = APP_NAME + "ActionMobileStopResult";
	public static final String ACTION_MOBILE_UPDATE_RESULT = APP_NAME + "ActionMobileUpdateResult";
	public static final String ACTION_SEND_MOBILE_FINISH = APP_NAME + "ActionSendMobileFinish";


	// ------ set setting -----------
	public static final String ACTION_SETPASSWORD = APP_NAME + "ActionSetPassword";

	
	// 注册并绑定
	public static final String ACTION_REGIST_MOBILE = APP_NAME + "ActionRegistMobile";
	/** 发送更改 用户 信息 **/
	public static final String ACTION_USERINFO_UPLOAD = APP_NAME + "ActionUserInfoUpload";
	
	public static final String ACTION_CHANGE_USER = APP_NAME + "ChangeUser";
	/**
	 * Gives "weiyouActionGridGet". It is unrelated in value to the int GRID_GET (128) declared
	 * further down.
	 */
	public static final String ACTION_GRID_GET = APP_NAME + "ActionGridGet";
	public static final String ACTION_POP_UPLOADINGCONTACTS = APP_NAME + "ActionPopUploadingContacts";
	
	public static final String ACTION_NEW_FAV_PUSH = APP_NAME +"ActionNewFavPush";
	public static final String ACTION_SIGNATURE_UPLOAD = APP_NAME + "ActionSignatureUpload";



	
	public static final String ACTION_CANCEL_ATTENTION = APP_NAME + "ActionCancelAttention";
	public static final String ACTION_ADD_ATTENTION = APP_NAME + "ActionAddAttention";
	
	public static final String ACTION_ATTENTION_BATCH = APP_NAME + "ActionAttentionBatch";
	public static final String ACTION_DEL_BUDDY = APP_NAME + "ActionDelBuddy";
	public static final String ACTION_INVITE_BUDDY_RESULT = APP_NAME + "ActionInviteBuddyResult";

	/**
	 * "weiyouActionAddBuddy" is the leading part of the values of ACTION_ADD_BUDDY_BATCH,
	 * ACTION_ADD_BUDDY_APPROVED and ACTION_ADD_BUDDY_BY_MOBILE. Matching has to compare whole
	 * strings to tell these four apart, and the same holds for ACTION_CHANGE_RELATION and its
	 * _FALSE twin.
	 */
	public static final String ACTION_ADD_BUDDY = APP_NAME + "ActionAddBuddy";
	public static final String ACTION_MSG_SEND_BATCH = APP_NAME + "ActionMsgSendBatch";
	public static final String ACTION_ADD_BUDDY_BATCH = APP_NAME + "ActionAddBuddyBatch";


	public static final String ACTION_ADD_BUDDY_APPROVED = APP_NAME + "ActionAddBuddyApproved";
	
	public static final String ACTION_ADD_BUDDY_BY_MOBILE = APP_NAME + "ActionAddBuddyByMobile";
	
	
	public static final String ACTION_CONTACTS_FAVS_REFRESH = APP_NAME + "ActionContactsFavsRefresh";

	public static final String ACTION_ADD_BLACK_LIST = APP_NAME+"ActionAddBlackList";
	public static final String ACTION_CHANGE_RELATION = APP_NAME + "ActionChangeRelation";
	public static final String ACTION_CHANGE_RELATION_FALSE = APP_NAME + "ActionChangeRelationFalse";

	
	public static final String ACTION_FORCE_EXIT = APP_NAME + "ActionForceExit";


	public static final String ACTION_LOGIN_FAIL = APP_NAME+"ActionLoginFail";
	public static final String ACTION_NETWORK_FAIL = APP_NAME+"ActionNetworkFail";
	public static final String ACTION_LOGIN_ING = APP_NAME+"ActionLoginIng";
	

	public static final String ACTION_ACTIVE_EXIT = APP_NAME +"ActionActiveExit";

	public static final String ACTION_IGNORE_ALL_SMS_FINISH = APP_NAME+"ActionIgnoreAllSmsFinish";
	public static final String ACTION_REMOVE_SMS_FINISH = APP_NAME+"ActionRemoveSmsFinish";
	
	public static final String ACTION_CHANGE_AVATAR = APP_NAME + "ChangeAvatar";
	public static final String ACTION_CHANGE_CUSTOM_IMAGE = APP_NAME + "ChangeCustomImage";
	
	public static final String ACTION_CHANGE_MY_GROUP_STATE = APP_NAME + "ActionChangeMyGroupState";
	public static final String ACTION_WISH_REFRESH = APP_NAME + "WishRefresh";
	public static final String ACTION_WISHTHREAD_REFRESH = APP_NAME + "ActionWishThreadRefresh";
	public static final String ACTION_WISHMEMBERS_REFRESH = APP_NAME + "ActionWishMembersRefresh";
	public static final String ACTION_WISH_SEND_SUCCESS = APP_NAME + "ActionWishSendSuccess";
	public static final String ACTION_WISH_SEND_FAIL = APP_NAME + "ActionWishSendFail";
	
	public static final String ACTION_REFRESH_SPLASH_VIEW = APP_NAME + "ActionRefreshSplashView";
	public static final String ACTION_VERIFY_MOBILE = APP_NAME + "ActionVerifyMobile";
	public static final String ACTION_OPEN_QUICK_SEARCH = APP_NAME + "ActionOpenQuickSearch";
	public static final String ACTION_SENDER_CANCEL_AUDIO = APP_NAME + "ActionSenderCancelAudio";
	
	public static final String ACTION_CLOUDS_FAILURE = APP_NAME + "ActionCloundsFailure";
	public static final String ACTION_END_AUDIO = APP_NAME + "ActionEndAudio";
	public static final String ACTION_PRIVATEGET_STATUS = APP_NAME+"ActionPrivateGetStatus";
	public static final String ACTION_UPLOADPRIVATE_STATUS = APP_NAME+"ActionUploadPrivateStatus";
	public static final String ACTION_WEIBO_BLACKLISTS_REFRESH = APP_NAME + "ActionWeiboBlackListsRefresh";
	
	public static final String ACTION_CHANGE_PRIVACY_MULTICHATS_FINISH = APP_NAME+"ActionChangePrivacyMultiChatsFinish";
	public static final String ACTION_CREATEMULTICHATS_FINISH = APP_NAME+"ActionCreateMultiChatsFinish";
	public static final String ACTION_EXITMULTICHATS_FINISH = APP_NAME+"ActionExitMultiChatsFinish";	
	public static final String ACTION_SHAREMULTICHATS_FINISH = APP_NAME+"ActionShareMultiChatsFinish";
	/**
	 * The field says GRID, but the value is "weiyouActionGetPeripheryMembersFinish". Searching the
	 * code for the value text will not find this field by its name.
	 */
	public static final String ACTION_GET_GRID_MEMBERS_FINISH= APP_NAME+"ActionGetPeripheryMembersFinish";	
	public static final String ACTION_GET_NEARBY_GROUPS= APP_NAME+"ActionGetNearbyGroups";	
	public static final String ACTION_GET_HOT_WORD_FINISH= APP_NAME+"GetHotWordFinish";	
	public static final String ACTION_GET_DOODLE= APP_NAME+"ActionGetDoodle";
	
	public static final String ACTION_BACKGROUND_LIST_GET_STATUS = APP_NAME + "ActionBackgroundListGetStatus";
	public static final String ACTION_CLOSE_SETTINGVIEW_NONETWORK = APP_NAME + "ActionCloseSettingviewNoNetwork";
	public static final String ACTION_CONTACT_ADDORMOD = APP_NAME + "ContactAddOrMod";

	public static final String ACTION_CHANGE_WEIBO_PHOTO = APP_NAME + "ChangeWeiboPhoto";
	
	public static final String ACTION_UPDATE_VERSION = APP_NAME + "ActionUpdateVersion";
	
	
	public static final String ACTION_CANCEL_MULTI_FINISH = APP_NAME+"ActionCancelMultiFinish";
	public static final String ACTION_JOINMULTICHATS_FINISH = APP_NAME+"ActionJoinMultiChatsFinish";
	public static final String ACTION_SELF_JOIN_MULTICHATS_FINISH = APP_NAME+"ActionSelfJoinMultiChatsFinish";
	public static final String ACTION_SAVE_MULTI_FINISH = APP_NAME+"ActionSaveMultiFinish";
	public static final String ACTION_SEARCH_NICK_FINISH = APP_NAME+"ActionSearchNickFinish";
	public static final String ACTION_SEARCH_NICK_REFRESH = APP_NAME +"ActionSearchNickRefresh";
	
	
	public static final String ACTION_HIDE_AUDIO_IMAGEVIEW = APP_NAME+"ActionHideAudioImageView";
	
	public static final String ACTION_CHECK_UPDATE = APP_NAME+"ActionCheckUpdate";	
	
	public static final String ACTION_SHOW_BANNER = APP_NAME+"ActionShowBanner";

	public static final String ACTION_PHOTO_VERIFY = APP_NAME+"ActionPhotoVerify";
	public static final String ACTION_MODIFY_REMARK = APP_NAME+"ActionModifyRemark";
	public static final String ACTION_CLEAR_THREAD_RESULT = APP_NAME+"ActionClearThreadResult";
	public static final String ACTION_CLEAR_THREAD_RESULT_FALSE = APP_NAME+"ActionClearThreadResultFalse";
	
	public static final String ACTION_REMOVE_THREAD_FINISH = APP_NAME+"ActionRemoveThreadFinished";
	public static final String ACTION_PROFILE_AVATAR_CHANGE = APP_NAME+"ActionProfileAvatarChange";
	
	public static final String ACTION_FAV_NICK_UPDATE = APP_NAME+"ActionFavNickUpdate";
	public static final String ACTION_FAV_CONTENT_UPDATE = APP_NAME+"ActionFavContentUpdate";
	public static final String ACTION_MSG_PRIVIEW = APP_NAME+"ActionMsgPriview";
	
	public static final String ACTION_CLEAR_HISTORY_FINISH = APP_NAME+"ActionClearHistoryFinish";
	public static final String ACTION_INSTALL_PLUGIN_FINISH= APP_NAME+"ActionInstallPluginFinish";
	public static final String ACTION_UNINSTALL_PLUGIN_FINISH= APP_NAME+"ActionUninstallPluginFinish";
	
	public static final String ACTION_UPDATE_DB_DIALOG= APP_NAME+"ActionUpdateDbDialog";
		
	
	
	public static final String ACTION_FIRST_LOAD_TEN_CONVERSATION= APP_NAME+"ActionFirstLoadTenConversation";
	public static final String ACTION_LOAD_MORE_CONVERSATION= APP_NAME+"ActionLoadMoreConversation";
	public static final String ACTION_FAVS_POLL_DOWN_REFRESH= APP_NAME+"FavoritesPullDownRefresh";
	public static final String ACTION_LOCATION_CLEAR= APP_NAME+"ActionLocationCLear";
	public static final String ACTION_REFRESH_LOCATION = APP_NAME + "ActionRefreshLocation";
	public static final String ACTION_GET_MUC_MEMBERS_LIST = APP_NAME+"ActionGetMucMembersList";
	
	public static final String ACTION_REGISTER_PASSWORD = APP_NAME+"ActionRegisterPassword";
	/**
	 * Gives "weiyouActionSearchResultsShow". The value names search results while the field names
	 * favourites, so both spellings may need searching when tracing its uses.
	 */
	public static final String ACTION_SEARCH_FAV_SHOW= APP_NAME+"ActionSearchResultsShow";
	public static final String ACTION_FAVS_REFRESH=APP_NAME+"FavoritesRefresh";
	public static final String ACTION_CHANGE_FAVS = APP_NAME+"ActionChangeFavorites";
	public static final String ACTION_FAVS_STATUS_REFRESH = APP_NAME+"ActionFavsStatusRefresh";
	public static final String ACTION_REFRESH_LASTEST_WEIBO_LIST = APP_NAME + "RefreshLastestWeiboList";
	public static final String ACTION_FAV_STATUS_CHANGE = APP_NAME + "FavoriteStatusChange";

	public static final String ACTION_UNUSEDCHAT_FINISH_SINGLE =  APP_NAME +"ActionUnusedchatFinishSingle";
	public static final String ACTION_UNUSEDCHAT_FINISH_MULTI =  APP_NAME +"ActionUnusedchatFinishMulti";
	public static final String ACTION_UNUSEDCHAT_FINISH_POITOPICMULTI =  APP_NAME +"ActionUnusedchatFinishPoitopicMulti";
	/**
	 * The field ends in GRID, but the value ends in "GridMulti", matching the pattern of the
	 * _MULTI and _POITOPICMULTI variants above it. All four values are distinct full strings.
	 */
	public static final String ACTION_UNUSEDCHAT_FINISH_GRID =  APP_NAME +"ActionUnusedchatFinishGridMulti";

	public static final String ACTION_BACKGROUND_DOWNLOAD_REFRESH= APP_NAME + "ActionBackgroundDownloadRefresh"; 
	
	public static final String ACTION_REMOVE_WISHTHREAD_FINISH = APP_NAME+"ActionRemoveWishThreadFinish";
	public static final String ACTION_DOWNLOAD_BACKGROUND_STATUS = APP_NAME+"ActionDownloadBackgroundStatus";
	public static final String ACTION_PICTURE_DOWNLOAD_REFRESH = APP_NAME+"ActionPictureDownloadRefresh";
	public static final String ACTION_THUMBNAIL_DOWNLOAD_FINISH = APP_NAME+"ActionThumnailDownloadFinish";
	
	public static final String ACTION_MULTI_PICTURE_DOWNLOAD_REFRESH = APP_NAME+"ActionMultiPictureDownloadRefresh";
	
	public static final String ACTION_GALLERY_PICTURE_DOWNLOAD_REFRESH = APP_NAME+"ActionGalleryPictureDownloadRefresh";
	
	/**
	 * The only int in this run of String names. It is a plain int code like those further down,
	 * and 119 is used by no other int field in this class.
	 */
	public static final int HEAD_IMAGE_DOWNLOAD_REFRESH = 119;
	
	public static final String ACTION_CHANGE_THREAD_BUTTON = APP_NAME+"ActionChangeThreadButton";
	public static final String ACTION_THREAD_VIEW_REFRESH = APP_NAME+"ActionThreadViewRefresh";
	public static final String ACTION_CHANGE_SELF_AVATAR = APP_NAME + "ChangeMyselfAvatar";
	public static final String ACTION_UPDATE_AUDIO_REMAIN_TIME = APP_NAME + "ActionUpdateAudioRemainTime";
	public static final String ACTION_CANCEL_AUDIO_FINISH = APP_NAME + "ActionCancelAudioFinish";
    
	public static final String ACTION_MUC_NOT_IN= APP_NAME + "ActionMucNotIn";
	public static final String ACTION_MUC_SUBJECT_SET= APP_NAME + "ActionMucSubjectSet";
	
	public static final String ACTION_CHATSBOX_CONTENT_REFRESH= APP_NAME + "ActionChatsBoxContentRefresh";
	public static final String ACTION_FAV_SIGNATURE_CHANGE= APP_NAME + "ActionFavSignatureChange";
	public static final String ACTION_FINISH_CREATE_MULTICHAT= APP_NAME + "ActionFinishCreateMultichat";
	public static final String ACTION_EXIT_AND_FINISH_SETTING= APP_NAME + "ActionExitAndFinishSetting";
	public static final String ACTION_DOWNLOAD_PROGESS= APP_NAME + "ActionDownloadProgress";
	public static final String ACTION_DOWNLOAD_FAILS= APP_NAME + "ActionDownloadFails";
	public static final String ACTION_GET_CONTACTS_FAVS_LIST_FINISH= APP_NAME + "ActionGetContactsFavsListFnish";
	
	public static final String ACTION_GET_WEIBO_FAVS_LIST_FINISH = APP_NAME + "ActionGetWeiboFavsListFnish";
	public static final String ACTION_GET_WEIBO_BLACKLISTS_FINISH = APP_NAME + "ActionGetWeiboBlacklistsFinish";
	public static final String ACTION_QUN_CREATE = APP_NAME + "ActionQunGreate";
	public static final String ACTION_SEARCH_GROUP_FINISH = APP_NAME + "ActionSearchGroupFinish";
	public static final String ACTION_GROUP_CREATION_VERIFYED = APP_NAME + "ActionGroupCreationVerified";
	public static final String ACTION_GROUP_MODIFICATION_VERIFYED = APP_NAME + "ActionGroupModificationVerified";
	public static final String ACTION_GROUP_FROZEN = APP_NAME + "ActionGroupFrozen";
	public static final String ACTION_GROUP_VERITY_FINISH = APP_NAME + "ActionGroupVerityFinish";
	public static final String ACTION_QUN_CREATE_VERITY = APP_NAME + "ActionQunGreateVerity";
	public static final String ACTION_QUN_CHECKIN_MEMBERS_FINISH = APP_NAME + "ActionQunCheckinMembersFinish";
	public static final String ACTION_GROUP_SHARE_FINISH = APP_NAME + "ActionGroupShareFinish";
	public static final String ACTION_GROUP_MEMBER_APPLY_FINISH = APP_NAME + "ActionGroupMemberApplyFinish";
	public static final String ACTION_GROUP_MEMBER_APPLY_RESPONSE_FINISH = APP_NAME + "ActionGroupMemberApplyResponseFinish";
	public static final String ACTION_GROUP_MEMBER_INVITE_FINISH = APP_NAME + "ActionGroupMemberInviteFinish";
	public static final String ACTION_GROUP_MEMBER_INVITE_RESPONSE_FINISH = APP_NAME + "ActionGroupMemberInviteResponseFinish";
	public static final String ACTION_GROUP_MEMBER_EXIT_FINISH = APP_NAME + "ActionGroupMemberExitFinish";
	public static final String ACTION_GROUP_MEMBER_REMOVE_FINISH = APP_NAME + "ActionGroupMemberRemoveFinish";
	public static final String ACTION_GROUP_DISMISS_FINISH = APP_NAME + "ActionGroupDismissFinish";
	public static final String ACTION_MEMBER_REMOVE_MULTICHATS_FINISH = APP_NAME + "ActionMemberRemoveMultiChatsFinish";
	public static final String ACTION_GROUP_VIEW_REFRESH = APP_NAME + "ActionGroupViewRefresh";
	public static final String ACTION_GROUP_TRENDS_REFRESH = APP_NAME + "ActionGroupTrendsRefresh";
	public static final String ACTION_FAVS_TAB_CHANGE = APP_NAME + "ActionFavsTabChange";
	public static final String ACTION_GROUP_TAB_CHANGE = APP_NAME + "ActionGroupTabChange";
	
	public static final String ACTION_QUN_UPDATE_FINISH = APP_NAME + "ActionQunUpdateFinish";

	/**
	 * ACTION_BIGMSG_FORWARD's value is the leading part of ACTION_BIGMSG_FORWARD_BATCH's, so these
	 * two are told apart only by full-string equality.
	 */
	public static final String ACTION_BIGMSG_FORWARD = APP_NAME + "ActionBigMsgForward";
	public static final String ACTION_MUCBIGMSG_FORWARD = APP_NAME + "ActionMucBigMsgForward";
	
	public static final String ACTION_BIGMSG_FORWARD_BATCH = APP_NAME + "ActionBigMsgForwardBatch";
	public static final String ACTION_BIGMSG_SEND_BATCH = APP_NAME + "ActionBigMsgSendBatch";
	public static final String ACTION_GET_QUN_INFO = APP_NAME + "ActionGetQunInfo";
	
	public static final String ACTION_GROUP_STEALTH_STATUS = APP_NAME + "GroupStealthStatus";
	public static final String ACTION_GET_FILTERED_PHOTO = APP_NAME + "ActionGetFilteredPhoto";
	
	public static final String ACTION_GET_LOCATION_LIST = APP_NAME + "ActionGetLocationList";
	public static final String ACTION_BUDDY_SUGGEST_REFRESH = APP_NAME + "BuddySuggestRefresh";
	
	public static final String ACTION_QUN_JOIN_VERITY = APP_NAME + "ActionQunJoinVerity";
	public static final String ACTION_QUN_EDIT_CANCEL = APP_NAME + "ActionQunEditCancel";
	public static final String ACTION_QUN_CREATE_CANCEL = APP_NAME + "ActionQunCreateCancel";
	public static final String ACTION_QUN_HOT_TOPIC_INFO_FINISH = APP_NAME + "ActionQunHotTopicInfoFinish";
	public static final String ACTION_GROUP_MEMBER_ROLE_SET_FINISH = APP_NAME + "ActionGroupMemberRoleSetFinish";
	public static final String ACTION_QUN_MEMBERS_FINISH = APP_NAME + "ActionQunMembersFinish";
	public static final String ACTION_ACHIEVE_FAVORITES = APP_NAME + "AchieveFavorites";
	
	/**
	 * Full literal, not built from APP_NAME, and with no "Action" word after the prefix. It equals
	 * "weiyou" + "ParActionCategory" only while APP_NAME stays as written.
	 */
	public static final String PAR_ACTION_CATEGORY = "weiyouParActionCategory";
	public static final String PAR_ACTION_PAR1 = "weiyouParActionPar1";

	/**
	 * From here on come int compile-time constants, which Java accepts as switch case labels.
	 * Their values are not in declaration order (102, 107, 105, 106, 88...), and the banner
	 * comments group them by name, not by number range. Finding a free value therefore means
	 * checking every int field in the class.
	 */
	public static final int PHOTO_VERIFY = 102;
	public static final int REGISTER_PASSWORD=107;
	public static final int UPDATE_VERIFYCODE  = 105;
	public static final int DOWNLOAD_UPDATE_VERIFYCODE = 106;
	public static final int RIGIST_CHECKTELEPHOENUMBER_RECEIVER = 88;
	/**
	 * The name differs from REGISTER_PASSWORD two lines up only in its second letter, yet this one
	 * holds 92 and that one holds 107. Picking the wrong spelling silently yields the other
	 * number.
	 */
	public static final int RIGISTER_PASSWORD=92;
	public static final int SEARCH_NICK_NUMBER= 89;
	public static final int GET_LATEST_WEIBO_STATUS = 123;
	public static final int DOWNLOAD_WEIBO_PHOTO = 200;
	public static final int GET_HOT_WORD = 197;
	public static final int GET_WEIBO_PHOTO = 199;
	public static final int GET_TOPIC_TEN_SMS = 192;
	
	//微博群管理员轉讓 
	public static final int GROUP_MEMBER_ROLE_SET=201;
	
	
	
	
	
	//微博收藏
	public static final int GET_WEIBO_FAVS_LIST = 73;
	
	/**
	 * 127 falls in the range 124 to 132, which is otherwise spread over several banner sections:
	 * WEIBO_PUSH 124, REFRESH_GRID_CHATS 125, ADD_FAVORITES_VIEW 126, GRID_GET 128,
	 * LOCATION_UPDATE 129, CLEAR_LOCATION_AND_EXIT 130, MUC_MESSAGES_PUSH 131 and
	 * REFRESH_PERYPHERY_MEMBERS 132.
	 */
	public static final int GET_PERIPHERY_DM_CONVERSATION = 127;
	public static final int WEIBO_PUSH = 124;
	public static final int POST_WEIBO = 48;
	public static final int QUERY_ENTRANCE = 49;	
	public static final int TESTCHATSBOX_REFRESH = 35;
	public static final int SEARCH_AVATAR = 34;
	// 聊天记录
	public static final int GET_DM_LIST = 41; // 消息列表
	public static final int GET_DM_USER_LIST = 42; // 指定聊天用户消息列表
	public static final int GET_DM_CONVERSATION = 43; // 指定聊天用户消息
	

	// 设置有关
	public static final int REFRESH_SETTING_SECONDARY_FLING_VIEW = 118;	
	public static final int REFRESH_SETTING_VIEW = 37;
	public static final int REFRESH_SECOND_SETTING = 40;
	public static final int REFRESH_USERINFO = 39;
	
	public static final int REFRESH_SELECT_BACKGROUND = 116;
	public static final int DOWNLOAD_BACKGROUND = 117;
	public static final int REFRESH_SELECT_FAVORITES= 184;	
	// 微语收藏
	public static final int SEARCH_FAV_ID = 27;
	public static final int SEARCH_FAV_NUMBER = 29;
	
	
	
	/**
	 * Values 9 through 18 are all taken inside this group, and 19 and 20 follow in the next
	 * section. The numbers do not follow declaration order: BATTERY_CHANGED is 12 while
	 * VIEW_REFRESH, declared before it, is 13.
	 */
	public static final int ACK_SEND = 9;
	public static final int NOTIFY_SEND = 10;
	public static final int DATA_POST = 11;
	public static final int VIEW_REFRESH = 13;
	public static final int BATTERY_CHANGED = 12;
	public static final int UI_ACTION = 14;

	public static final int WIPE_DATA = 18;

	public static final int WOMOBO_RESTART = 15;
	public static final int CONNECT_STATUS_CHANGED = 16;
	public static final int SYSTEM_STATUS_CHANGED = 17;

	/************* WoMobo Action End *********************************/

	/************** WoMobo Due Begin ******************************/
	public static final int INVITE_BUDDY = 111;
	public static final int USERINFO_UPLOAD = 24;
	public static final int USERS_MUC_SUGGEST = 145; // 推荐群成员列表
	public static final int USERS_SUGGEST = 144; // 推荐好友列表
	public static final int REFRESH_BUDDY_SUGGEST = 109;
	
	public static final int DOWNLOAD_CUSTOM_IMAGE = 152;
	

	
	

	/**
	 * 0 is also Java's default value for an int field or array slot that was never assigned. Such
	 * an unset code reads as equal to this constant.
	 */
	public static final int CONTACT_ADDORMOD = 0; // 联系人发生变化或新增
	public static final int SMS_SEND = 3; // 发短信
	public static final int SMS_DELIVERED = 4; // 短信发送成功
	public static final int SMS_SYNC = 5; // 同步短信
	public static final int SMS_PACK = 6;
	public static final int SMS_FORWARD = 122;
	/**
	 * Holds the same value, 7, as UNSYNC_CONTACT_CHECK on the next line. It is the only value
	 * shared by two int fields in this class. Java rejects duplicate case constants, so one switch
	 * cannot list both fields as labels, and an int comparison gives the same result for either.
	 */
	public static final int SERVER_SYNC = 7;	
	public static final int UNSYNC_CONTACT_CHECK = 7;
	public static final int UNSYNC_SMS_CHECK = 8;

	public static final int REFRESH_THREADS = 20;
	public static final int SYNCING = 19;
	
	
	/**
	 * With CONTACT_ADDORMOD at 0 and SMS_SEND through UNSYNC_SMS_CHECK at 3 to 8, the low range is
	 * filled except for 1, which no int field uses.
	 */
	public static final int CONTACT_PACK = 2;
	
	/*************** WoMobo Due End *******************************/

	/************** WoMobo+ Begin ********************************/
	public static final int SEARCHRESULTS_SHOW = 28;
	public static final int REFRESH_FAVORITES = 26;
	
	public static final int CHATSBOX_REFRESH = 23;
	public static final int MARK_SMS_READ = 25; // 标记为已读
	
	
	
	public static final int DOWNLOAD_IMAGE = 31;
	public static final int UPLOAD_AVATAR = 32;
	public static final int DOWNLOAD_AVATAR = 33;
	
	

	public static final int GET_PROFILE_AVATAR = 38;
	
	/**
	 * TYPE_SETPASSWORD (93) is one below SET_PASSWORD (94) despite being declared after it.
	 * Together with DELETE_BUDDY 95 and the mobile codes 96 to 99 they form a run from 90 to 101
	 * that also reaches into other sections.
	 */
	public static final int SET_PASSWORD = 94;
	public static final int TYPE_SETPASSWORD = 93;
	public static final int DELETE_BUDDY = 95;
	public static final int SAVE_MULTI_CHATS = 90;
	public static final int CANCEL_MULTI_CHATS = 101;
	public static final int GET_FAVS_LIST = 78;
	public static final int WEIBO_SHARE_USING = 146;
	public static final int WEIBO_TEXT_TEMPLATES = 147;
	
	
	public static final int MUC_MSG_RECEIVE = 67;
	
	public static final int REFRESH_MOBILEUSERINFO = 99;
	public static final int MOBILE_VERIFY_SETTING = 97;
	public static final int MOBILE_SEND_SETTING = 96;
	public static final int MOBILE_STOP = 98;
	public static final int TYPE_BACKGROUND_LIST_GET = 113;
	public static final int UPLOAD_CONTACTS = 108;

	public static final int DOWNLOAD_ATTACHMENT = 44;
	public static final int DOWNLOAD_FROM_URL = 45;
	public static final int DOWNLOAD_THUMBNAIL = 46;
	public static final int GET_MOBILE_WEIYOU_LISTS = 110;
	public static final int REFRESH_BLACKLIST = 112;
	public static final int ADD_BUDDY_APPROVED = 100;
	public static final int DOWNLOAD_PHOTO_VERIFY = 103;
	public static final int REFRESH_CONTACTSMATCH = 104;
	
	public static final int REFRESH_SEARCH_NICK = 81;
	public static final int SEARCH_FAVS_BY_NICK = 82;
	public static final int REFRESH_WEIBO_BLACKLISTS = 83;
	public static final int ADD_BLACKLIST = 84;
	public static final int MODIFY_REMARK = 85;
	public static final int CONTACT_SYNC_ONLY_MOBILE_NO  = 86;
	public static final int REGIST_MOBILE = 87;
	public static final int FRIENDASSISTANT_CHECK = 79;
	public static final int SEND_IMAGE = 30;
	public static final int NOTIFY_SEND_WITH_ERROR_HANDLE = 77;
	public static final int CHANGE_RELATION = 80;
	public static final int REFRESH_CONTACTS_FAVS = 91;
	public static final int PICTURE_DOWNLOAD_REFRESH = 115;
	public static final int CLEAR_THREAD = 114;
	
	// 联系人
	public static final int REFRESH_MULTICHATS = 51;
	public static final int CANCEL_ATTENTION = 74;
	public static final int ADD_ATTENTION = 75;
	public static final int ATTENTION_BATCH = 182;
	public static final int CHECK_UPDATE = 76;

	// 消息内容
	public static final int MUC_MSG_SEND = 53; // 发送群聊消息
	public static final int REFRESH_CHATMEMBERS = 50;

	public static final int REFRESH_WEIBO_FAVS = 72;
	public static final int REFRESH_SPLASH_VIEW = 59;
	public static final int DM_REMOVE_SMS = 47;
	public static final int MARK_ALL_SMS_READ = 150;

	public static final int REFRESH_WISHTHREAD = 60;
	public static final int REFRESH_WISHMEMBERS = 61;
	public static final int REFRESH_WISHCHATS = 62;
	public static final int WISH_SEND = 63;
	public static final int GRID_MSG_SEND = 187;
	
	public static final int DOWNLOAD_BANNER_IMAGE = 64;
	public static final int REFRESH_WISH_SETTING_VIEW = 65;
	public static final int GET_OFFLINE_MSG = 66;
	
	public static final int GET_MUC_LIST = 68;
	public static final int GET_MUC_MEMBERS_LIST = 120;

	/**
	 * These five fill 54 to 58. With MUC_CREATE 52 (under the group banner near the end) and
	 * MUC_MSG_SEND 53, they make one unbroken run split across three sections, so editing one
	 * section alone can miss a clash.
	 */
	public static final int MUC_MSG_STATUS_NOTIFY = 54;
	public static final int MUC_MEMBER_JOIN = 55;
	public static final int MUC_MEMBER_EXIT = 56;
	public static final int MUC_SET_SUBJECT = 57;
	public static final int MUC_INFO = 58;

	public static final int MUC_STATUS = 69;
	public static final int TYPE_PRIVATE_UPLOAD = 70;
	public static final int TYPE_PRIVATE_GET = 71;	

	/**
	 * 191 and 193 to 195 surround GET_TOPIC_TEN_SMS (192), which is declared far above. A new code
	 * placed here must check that section too.
	 */
	public static final int FORWARD_VIEW = 191;
	public static final int LATEST_CHATS_FORWARD_VIEW = 193;
	public static final int GALLERY_REFRESH = 194;
	public static final int GALLERY_REFRESH_TEMP = 195;
	
	// 我要当群主，创建博播群
	public static final int QUN_CREATE = 157;
	// 获取群组资料
	public static final int QUN_INFO = 156;
	
	public static final int REFRESH_SEARCH_GROUP = 158;
	// 群验证
	public static final int QUN_CREATE_VERIFY=185;
	//创建博播消息
	public static final int CREATE_MULTI_CHATS=196;
	//取消创建
	public static final int QUN_CREATE_CANCEL=188;
	//编辑取消
	public static final int QUN_EDIT_CANCEL=189;
	//加群验证
	public static final int QUN_JOIN_VERIFY=186;
	//点击查看图片
	public static final int PICTURE_SLIDE_VIEW=159;
	// 申请加群
	public static final int GROUP_MEMBER_APPLY=160;
	// 回应加群申请
	public static final int GROUP_MEMBER_APPLY_RESPONSE=161;
	// 邀请他人加群
	public static final int GROUP_MEMBER_INVITE=162;
	// 答复他人加群邀请
	public static final int GROUP_MEMBER_INVITE_RESPONSE=163;
	// 群分享
	public static final int GROUP_SHARE=164;
	// 退群
	public static final int GROUP_MEMBER_EXIT=165;
	// 群踢人
	public static final int GROUP_MEMBER_REMOVE=166;
	// 群解散
	public static final int GROUP_DISMISS=167;
	// 微博群成员列表
	public static final int QUN_MEMBERS=168;
	
	/**
	 * The group-member and group codes from GROUP_MEMBER_APPLY 160 to GROUP_MSG_STATUS_NOTIFY 172
	 * form an unbroken run. 173 is used by no field, and 174 to 179 resume just below.
	 */
	public static final int QUN_CHECKIN_MEMBERS=169;
	//热门博播信息
	public static final int QUN_HOT_TOPIC_INFO=170;
	// 微博群消息发送
	public static final int GROUP_MSG_SEND=171;
	// 微博群消息状态
	public static final int GROUP_MSG_STATUS_NOTIFY=172;	
	// 微博群离线消息
	public static final int GROUP_OFFLINE_MSG=179;
	
	// 修改群资料
	public static final int QUN_UPDATE=174;	
	//修改非博播群可以搜索数据
	public static final int REFRESH_POITOPIC_MULTICHATS=175;
	//初始化博播群设置页面数据
	public static final int TOPIC_GROUP_SETTING_SHOW=176;
	//初始化博播群设置页面数据
	public static final int POI_GROUP_SETTING_SHOW=177;
	//博播群设置页面二级页面显示
	public static final int TOPIC_GROUP_SETTING_SECOND_SHOW=178;
	
	public static final int QUN_LIST = 155;

	
	public static final int REFRESH_CHATMEMBERS_INTRODUCE = 121; 
	//今日热点
	public final static int REFRESH_GROUP_VIEW = 148;
	/**
	 * 131 belongs to the 124–132 run noted above, even though it sits in this section among values
	 * near 148 to 153.
	 */
	public static final int MUC_MESSAGES_PUSH = 131;

	public static final int SEARCH_GROUP_BY_THEME = 151;
	public static final int POI_GROUP_INFO_SHOW = 149;
	public static final int TOPIC_GROUP_INFO_SHOW = 153;
	// Poi搜索
	public static final int GRID_GET = 128;
	// 签到
	public static final int LOCATION_UPDATE = 129;
	public static final int LOCATION_LIST = 154;

	// 我的微博点赞
	public static final int ACHIEVE_FAVORITES = 22;

	// 定位相关
	public final static int CLEAR_LOCATION_AND_EXIT = 130;

	// 加好友相关
	public static final int SEARCH_PERYPHERY_NUMBER = 142;
	public static final int REFRESH_PERYPHERY_MEMBERS = 132;
	public final static int ADD_FAVORITES_VIEW = 126;

	// 通栏
	public static final int NEW_POST_WEIBO = 136;
	public static final int REFRESH_GROUP_TRENDS = 137;

	// 分享
	public static final int MUC_SHARE = 138;

	// 地点埋点
	public static final int GRID_MEMBERS = 183;
	public static final int MUC_CHANGE_PRIVACY = 139;

	// 群组
	public static final int MUC_CREATE = 52;
	public static final int MUC_SELF_JOIN = 140;
	public static final int MUC_MEMBER_REMOVE = 141;
	// 邀请好友
	public static final int ADD_BUDDY_BATCH = 143;
	/**
	 * 125 is declared under the "invite friends" heading but fills the slot between WEIBO_PUSH
	 * (124) and ADD_FAVORITES_VIEW (126), both declared in other sections.
	 */
	public static final int REFRESH_GRID_CHATS = 125;
	
	// ui view
	public static final int MORE_VIEW = 190;
	/**
	 * The largest int value in the class. Every value from 174 to 203 is already taken, so a code
	 * above the current range would start at 204, and unused gaps below include 1, 21, 36 and 173.
	 */
	public static final int REFRESH_MYINFO = 203;
	
	
	/**************** WoMobo+ End ********************************/
	
	
	
	public static final int INVITE_USER_TO_GROUP = 180;
	/**
	 * 180 and 181 are declared outside the banner sections, but they close the gap between
	 * GROUP_OFFLINE_MSG (179) and ATTENTION_BATCH (182).
	 */
	public static final int VALUE_FRIEND = 181;
	public static final int GROUP_STEALTH_CHECK = 198;
	/**
	 * 202 sits between GROUP_MEMBER_ROLE_SET (201) and REFRESH_MYINFO (203), and 198 sits between
	 * GET_HOT_WORD (197) and GET_WEIBO_PHOTO (199). Neither of these two fields can take a new
	 * value in that range without colliding.
	 */
	public static final int GROUP_VERIFY_CHECK = 202;

}
