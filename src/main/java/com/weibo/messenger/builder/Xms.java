/*
 * Holds the protocol's shared constants: request and reply command numbers, error and result
 * codes, message and contact flags, status values and string keys. BinaryBuilder writes command
 * numbers into the packet header through Pack.packInt32To16Bit, so each must stay between 0 and
 * 65535, which every command value here does. Several names share one numeric value, so a received
 * number cannot tell those names apart, and a switch can use only one of them as a case label.
 */
package com.weibo.messenger.builder;

public class Xms {
    /**
     * Each constant here is a compile-time constant, so javac copies its value into the classes
     * that use it; after changing a value, recompile those classes too.
     */
    public static final int PLATFROM = 0x0003;
    public static final int LOGINTYPE = 0x0001;

    public static final String PREF_COORDINATE = "PerfCoordinate";
    public static final String PERF_STATUS_NAME = "PerfStatus";
    public static final String PERF_RUNNING_INFO = "PerfRunningInfo";
    public static final String PERF_USER_INFO = "PerfUserInfo";
    public static final String PERF_UPDATE_URL = "PerfUpdateUrl";
    public static final String PERF_UPDATE_MD5 = "PerfUPdateMd5";
    /**
     * 草稿箱
     */
    public static final String PERF_DRAFTS = "PerfChatDrafts";
    public static final String PERF_FIRST_LOGIN = "PerfFirstLogin";

    public static final String PROFILE_WIPE_PASSWORD = "wipe_password";

    public static final String STATUS_LOGIN_USER = "User";
    public static final String STATUS_LOGIN_PASSWORD = "Password";
    public static final String STATUS_TEL_NO = "TelNumber";
    public static final String STATUS_1STFULLSYNCDONE = "MergeFinished";
    public static final String STATUS_ACTIVATE = "Activate";
    public static final String STATUS_MANUAL_LOGIN = "ManualLogin";
    public static final String STATUS_UI_INFRONT = "StatusUIInFront";

    public static final String STR_REMOTE_WIPE_SUCCESSFUL = "Remote wipe success full";

    /**
     * 进程位置
     */
    public static final int PROCESS_FRONT = 0;
    /**
     * The four process positions are the ints 0 to 3; as plain ints, nothing checks that a passed
     * value is one of them.
     */
    public static final int PROCESS_BACK = 1;
    public static final int PROCESS_PREVENT_BACK = 2;
    public static final int PROCESS_CANCEL_BACK = 3;

    /**
     * SMS
     */
    public static final int STATUS_SMS_DELIVERY = 2;
    public static final int STATUS_SMS_READ = 3;
    /**
     * 命令
     */
    public static final int CMD_BIND = 0x0001;
    /**
     * In this block CMD_IMAGE_RCV and CMD_OAUTH2_LOGIN are both 0x0006, CMD_MSG_LOAD_REQ and
     * CMD_BIGMSG_FORWARD_BATCH are both 0x000D, and CMD_SIGNIN and CMD_GENMSG_SEND_BATCH are both
     * 0x000E. CMD_MSG_SEND 0x0002 goes out in the header as 02 00.
     */
    public static final int CMD_MSG_SEND = 0x0002;
    public static final int CMD_POLL = 0x0003;
    public static final int CMD_PING = 0x0004;
    public static final int CMD_VERIFICATION = 0x0005;
    public static final int CMD_CHECK_UPDATE = 0x0008;
    public static final int CMD_IMAGE_RCV = 0x0006;
    public static final int CMD_LOGIN = 0x0007;
    public static final int CMD_OAUTH2_LOGIN = 0x0006;
    public static final int CMD_LOGOUT = 0x000A;
    public static final int CMD_MSG_SEND_BATCH = 0x000B;
    public static final int CMD_BIGMSG_SEND_BATCH = 0x000C;
    public static final int CMD_BIGMSG_FORWARD_BATCH = 0x000D;
    public static final int CMD_SIGNIN = 0x000E;
    public static final int CMD_GENMSG_SEND_BATCH = 0x000E;
    public static final int CMD_MSG_LOAD_REQ = 0x000D;
    public static final int CMD_MSG_MARK_READ = 0x0016;
    public static final int CMD_MSG_DEL = 0x001E;
    /**
     * 添加，删除朋友命令
     */
    public static final int CMD_ADD_BUDDY = 0x0035;

    /**
     * 发现命令
     */
    // 搜索相关命令
    public static final int CMD_SEARCH_ACCOUNT_INFO = 0x0031;
    // 根据偏移量搜索命令
    public static final int CMD_SEARCH_ACCOUNT_INFO_BY_GID = 0x0032;

    /**
     * CMD_USERINFO_UPLOAD 0x0030 and the two search commands 0x0031 and 0x0032 form one run; their
     * replies are 0x1030 to 0x1032.
     */
    public static final int CMD_USERINFO_UPLOAD = 0x0030;
    // 订阅列表的刷新
    public static final int CMD_FAV_AVATAR_REFRESH = 0x0017;

    public static final int CMD_NEW_VERSION = 0x0015;
    /**
     * Same number as CMD_MSG_MARK_READ, 0x0016, so a received 0x0016 matches both names.
     */
    public static final int CMD_FEEDBACK = 0x0016;

    public static final int CMD_ADD_FAVORITES = 0x0033;


    public static final int CMD_MSG_SYNC_NOTIFY = 0x001D;
    /**
     * 批量 关注好友
     */
    public static final int CMD_ADD_BUDDY_BATCH = 0x003b;

    /**
     * 图片，大文本，模板消息
     */
    // 大文本
    public static final int CMD_BIGMSG_SEND = 0x0022;
    public static final int CMD_BIGMSG_FORWARD = 0x0023;
    // 图片
    public static final int CMD_MUC_BIGMSG_SEND = 0x0085;
    public static final int CMD_MUC_BIGMSG_FORWARD = 0x0024;
    // 模版发送
    public static final int CMD_GRID_MSG_SEND = 0x00C1;
    public static final int CMD_GRID_BIGMSG_SEND = 0x00C2;
    public static final int CMD_GRID_BIGMSG_FORWARD = 0x00C3;
    public static final int CMD_GRID_NEW_MEMBER = 0x00C4;
    public static final int CMD_GRID_MEMBER_EXIT = 0x00C5;
    public static final int CMD_GRID_GENMSG_SEND = 0x00C6;

    public static final int CMD_GROUP_BIGMSG_SEND = 0x00A9;
    public static final int CMD_GROUP_BIGMSG_FORWARD = 0x00AA;

    /**
     * create a new group
     */
    public static final int CMD_MUC_CREATE = 0x0080;
    /**
     * 群主，或者群的管理者设置群名称
     */
    public static final int CMD_MUC_SUBJECT_SET = 0x0081;
    /**
     * 群主，或者群的管理者邀请群成员加入
     */
    public static final int CMD_MUC_MEMBER_JOIN = 0x0082;
    /**
     * 群所有人主动加入
     */
    public static final int CMD_MUC_SELF_JOIN = 0x0089;
    /**
     * 群成员退出
     */
    public static final int CMD_MUC_MEMBER_EXIT = 0x0083;
    /**
     * 群主，或者群的管理者移除群成员
     */
    public static final int CMD_MUC_MEMBER_REMOVE = 0x008A;
    /**
     * 群所有人主动邀请加入
     */
    public static final int CMD_GROUP_MEMBER_INVITE_BY_MEMBER = 0x00B0;
    /**
     * 该命令将群主或者群的管理员用户的私有群/公有群的权限进行切换
     */
    public static final int CMD_MUC_CHANGE_PRIVACY = 0x0088;
    /**
     * 进行消息发送
     */
    public static final int CMD_MUC_MSG_SEND = 0x0084;
    public static final int CMD_MUC_MSG_STATUS_NOTIFY = 0x0086;
    /**
     * 消息发送群共享方式
     */
    public static final int CMD_MUC_SHARE = 0x0087;

    public static final int CMD_MUC_SUGGEST = 0x008B;
    /**
     * The GROUP commands use 0x00A0 to 0x00B4 and are not declared in numeric order;
     * CMD_GROUP_MEMBER_EXIT 0x00A6 comes after CMD_GROUP_MEMBER_REMOVE 0x00A7.
     */
    public static final int CMD_GROUP_CREATION_VERIFIED = 0x00A0;
    public static final int CMD_GROUP_MODIFICATION_VERIFIED = 0x00A1;
    public static final int CMD_GROUP_MEMBER_APPLY = 0x00A2;
    public static final int CMD_GROUP_MEMBER_APPLY_RESPONSE = 0x00A3;
    public static final int CMD_GROUP_MEMBER_INVITE = 0x00A4;
    public static final int CMD_GROUP_MEMBER_INVITE_RESPONSE = 0x00A5;
    public static final int CMD_GROUP_MEMBER_REMOVE = 0x00A7;
    public static final int CMD_GROUP_MEMBER_EXIT = 0x00A6;
    public static final int CMD_GROUP_FREEZE = 0x00b1;

    public static final int CMD_GROUP_MSG_SEND = 0x00A8;

    public static final int CMD_GROUP_MSG_STATUS_NOTIFY = 0x00AB;
    public static final int CMD_GROUP_SHARE = 0x00AC;

    public static final int CMD_GROUP_NEW_MEMBER = 0x00AD;

    public static final int CMD_GROUP_SUGGEST = 0x00AE;
    public static final int CMD_GROUP_MEMBER_ROLE_SET = 0x00b4;
    /**
     * 群主或所有管理员用户解散群
     */
    public static final int CMD_GROUP_DISMISS = 0x00AF;
    /**
     * 群公告处理流程
     */
    public static final int CMD_GROUP_COMMON_ACTIVITY = 0x00b2;

    /**
     * Opens the 0x0050 run, which the global-id and status commands below continue up to 0x0055.
     */
    public static final int CMD_MSG_STATUS_UPDATE = 0x0050;

    /**
     * 欢迎消息处理
     */
    public static final int CMD_GREETING_BIGMSG_SEND = 0x0091;
    public static final int CMD_GREETING_MSG_SEND = 0x0090;


    public static final int BANNER_TYPE_GREETING = 1;//欢迎消息

    /**
     * 好友关系
     */
    public static final int CMD_BUDDY_REMOVED = 0x36;
    public static final int CMD_BUDDY_SUGGEST = 0x37;
    public static final int CMD_DEL_BUDDY = 0x39;
    public static final int CMD_ADD_BUDDY_APPROVED = 0x3a;
    public static final int CMD_ADD_BUDDY_BY_MOBILE = 0x0038;

    /**
     * 微博消息
     */
    public static final int CMD_GROUP_MSG_SEND_RESP = 0x10A8;
    public static final int CMD_MSG_SEND_BATCH_RESP = 0x100B;
    /**
     * 用户群
     */
    public static final int CMD_MUC_CREATE_RESP = 0x1080;
    public static final int CMD_MUC_SUBJECT_SET_RESP = 0x1081;
    
    /**
     * 个人信息获取
     */
    public static final int CMD_GET_PROFILE = 0x0035;
    public static final int CMD_GET_PROFILE_RESP = 0x1035;
    
    
    /**
     * 群命令返回
     */
    public static final int CMD_MUC_MEMBER_JOIN_RESP = 0x1082;
    public static final int CMD_MUC_MEMBER_EXIT_RESP = 0x1083;
    public static final int CMD_MUC_MSG_SEND_RESP = 0x1084;
    public static final int CMD_MUC_MSG_STATUS_NOTIFY_RESP = 0x1085;

    /**
     * 新命令码段
     */
    public static final int CMD_RANGE = 0x0100;
    public static final int CMD_SERVER_SYNC_REQ = CMD_RANGE + 0x0002;

    public static final int CMD_POLL_ACK = CMD_RANGE + 0x0001;
    /**
     * Same value, 0x0040, as CMD_MSG_SYNC_ACK below.
     */
    public static final int CMD_SET_SIGNATURE = 0x0040;
    public static final int CMD_DO_SYNC = 0x0041;

    public static final int CMD_ACTIVE_CHANGE = 0x0020;

    public static final int CMD_MSG_GLOBAL_ID_RECEIVED = 0x0052;
    public static final int CMD_MSG_GLOBAL_ID_SENT = 0x0051;
    public static final int CMD_MSG_STATUS_NOTIFY_GLOBAL = 0x0053;
    public static final int CMD_MSG_STATUS_NOTIFY_GLOBAL_BATCH = 0x0055;
    public static final int CMD_MSG_TYPING = 0x0054;



    /**
     * 用户资源
     */
    public static final int CMD_MSG_SYNC = 0x0019;
    public static final int CMD_MSG_SYNC_REQ = 0x0018;
    public static final int CMD_MSG_SYNC_ACK = 0x0040;
    /**
     * Same value as CMD_MSG_DEL, 0x001E; its reply CMD_CONTACT_SYNC_NEW_RESP is 0x101E.
     */
    public static final int CMD_CONTACT_SYNC_NEW = 0x001E;
    /**
     * 0x2000 is 8192, under 65535, so it still fits the two-byte command field of the packet
     * header.
     */
    public static final int CMD_CONTACT_SYNC_REQ_NEW = 0x2000;
    public static final int CMD_CONTACT_SYNC_RESP = 0x1005;
    public static final int CMD_CONTACT_SYNC_NEW_RESP = 0x101E;

    /**
     * The error replies take their own run, 0x1100 to 0x1102, above the 0x10xx replies.
     */
    public static final int CMD_ERROR_PROTOCOL = 0x1100;
    public static final int CMD_ERROR_INTERNAL = 0x1101;
    public static final int CMD_ERROR_BAD_AUTH = 0x1102;

    public static final int CMD_PRESENCE = 0x0014;
    /**
     * CMD_PRESENCE and CMD_PRESENCE_BATCH share 0x0014, so the number alone cannot tell a single
     * presence from a batch.
     */
    public static final int CMD_PRESENCE_BATCH = 0x0014;
    //用户查询命令
    public static final int CMD_PRESENCE_PROBE = 0x0013;
    public static final int CMD_FORCE_EXIT = 0x100D;

    /**
     * 返回命令
     */
    public static final int CMD_GEN_RESP = 0x1000;
    public static final int CMD_LOGIN_RESP = 0x1001;
    public static final int CMD_SIGNIN_RESP = 0x1002;
    public static final int CMD_BIND_RESP = 0x1006;
    public static final int CMD_BIND_INITIAL = 0x0010;

    /**
     * 返回命令
     */
    public static final int CMD_MSG_SYNC_RESP = 0x1004;
    /**
     * The replies in this block lie between 0x1003 and 0x100C. The gaps 0x1005, 0x1006 and 0x100B
     * are taken by CMD_CONTACT_SYNC_RESP, CMD_BIND_RESP and CMD_MSG_SEND_BATCH_RESP.
     */
    public static final int CMD_POLL_RESP = 0x1003;
    public static final int CMD_VERIFICATION_RESP = 0x1007;
    public static final int CMD_REGISTRATION_RESP = 0x1009;
    public static final int CMD_MSG_SEND_RESP = 0x100C;
    public static final int CMD_CHECK_UPDATE_RESP = 0x1008;
    public static final int CMD_DO_SYNC_RESP = 0x100A;

    //搜索用户资料的返回
    public static final int CMD_USERINFO_UPLOAD_RESP = 0x1030;
    public static final int CMD_SEARCH_ACCOUNT_INFO_RESP = 0x1031;
    public static final int CMD_SEARCH_ACCOUNT_INFO_BY_GID_RESP = 0x1032;
    public static final int CMD_GET_RECENT_BUDDIES_RESP = 0x1062;

    public static final int CMD_FAVORITES_GET_RESP = 0x1060;

    // 获取所有组相关
    public static final int CMD_GET_BUDDIES_WITH_GROUP_RESP = 0x1061;
    /**
     * Requests 0x0060 to 0x0062 pair with replies 0x1060 to 0x1062 by adding 0x1000, and
     * CMD_GET_BUDDIES_WITH_GROUP2 0x0064 pairs with 0x1064.
     */
    public static final int CMD_GET_RECENT_BUDDIES = 0x0062;
    public static final int CMD_GET_FAVORITES = 0x0060;


    public static final int CMD_PUSH_FAVORITES = 0x0034;

    public static final int CMD_GET_BUDDIES_WITH_GROUP = 0x0061;
    public static final int CMD_GET_BUDDIES_WITH_GROUP2 = 0x0064;
    public static final int CMD_GET_BUDDIES_WITH_GROUP2_RESP = 0x1064;

    public static final int CMD_ADD_BUDDY_BY_MOBILE_RESP = 0x1038;

    /**
     * 消息广播
     */
    public static final int CMD_SYS_BANNER = 0x0070;

    /**
     * 异常
     */
    public static final int ERR_NOT_EXISTS = 0x0004;

    public static final int ERR_GROUP_PENDING = 0x0008;

    //普通用户
    public static final int VERIFIED_NONE = -1;
    //个人认证
    public static final int VERIFIED_OTHER = 1;
    //机构认证
    public static final int VERIFIED_COMPANY = 2;
    //蓝V
    public static final int VERIFIED_SINGLE = 0;


    /**
     * ERR_GROUP_* values repeat the plain ERR_* ones: AUTH 1, FULL 2, FORBIDDEN 3, NOT_EXISTS 4
     * and both rate limits 6, so one error number matches two names. ERR_GROUP_FROZEN 0x000a is 10
     * and ERR_GROUP_OPPOSITE_FULL 0x000C is 12.
     */
    public static final int ERR_AUTH = 0x0001;
    public static final int ERR_FULL = 0x0002;
    public static final int ERR_FORBIDDEN = 0x0003;
    public static final int ERR_GROUP_PRIVILEGE = 0x0009;
    public static final int ERR_APPLY_SENT = 0x0005;
    public static final int ERR_RATE_LIMIT = 0x0006;
    public static final int ERR_GROUP_RATE_LIMIT = 0x0006;
    public static final int ERR_GROUP_AUTH = 0x0001;
    public static final int ERR_GROUP_FULL = 0x0002;
    public static final int ERR_GROUP_FORBIDDEN = 0x0003;
    public static final int ERR_GROUP_NOT_EXISTS = 0x0004;
    public static final int ERR_GROUP_DISMISS = 0x0007;
    public static final int ERR_GROUP_OPPOSITE_FULL = 0x000C;
    public static final int ERR_GROUP_FROZEN = 0x000a;

    /**
     * HRC codes are 0 to 6, then 11 and 12, then 0x0F to 0x12 (15 to 18); HRC_USERNAME_EXIST 0x0F
     * is declared after HRC_BAD_PASS but is the lowest of that run.
     */
    public static final int HRC_OK = 0;
    public static final int HRC_ERR = 1;
    public static final int HRC_ERR_AUTH = 2;
    public static final int HRC_ERR_TOKEN_EXPIRED = 3;
    public static final int HRC_SMS_SENT = 4;
    public static final int HRC_POLL_ACK = 5;
    public static final int HRC_UNACTIVE = 6;
    public static final int HRC_NEW_VERSION = 11;
    public static final int HRC_DIFF_IMEI = 12;
    public static final int HRC_BAD_USERNAME = 0x10;
    public static final int HRC_BAD_PASS = 0x11;
    public static final int HRC_USERNAME_EXIST = 0x0F;
    public static final int HRC_PHONE_ERROR = 0x12;
    // 落地标识
    public static final int FLAG_MSG_IN = 0;
    /**
     * Apart from FLAG_MSG_IN and FLAG_CNT_GID_DEL, which are 0, each flag is a single bit (1, 2,
     * 4, 8, 16, 32), so flags combine with |. For example, FLAG_MSG_OUT | FLAG_MSG_READ is 8 | 16
     * = 24. A zero flag sets no bit and cannot be tested with &.
     */
    public static final int FLAG_MSG_OUT = 8;
    public static final int FLAG_MSG_DEL = 4;
    public static final int FLAG_MSG_READ = 16;// 0x10
    public static final int FLAG_ACTIVATE = 2;
    public static final int FLAG_LOGIN = 1;
    /**
     * FLAG_CNT_NEW and FLAG_CNT_UPD reuse FLAG_LOGIN (1) and FLAG_ACTIVATE (2), and FLAG_CNT_DEL
     * (4) equals FLAG_MSG_DEL, so these flags overlap bit for bit.
     */
    public static final int FLAG_CNT_NEW = FLAG_LOGIN;
    public static final int FLAG_PIC = 32;
    public static final int FLAG_CNT_GID_DEL = 0;
    public static final int FLAG_CNT_UPD = FLAG_ACTIVATE;
    public static final int FLAG_CNT_DEL = 0x4;
    /**
     * 在线状态
     */
    public static final int IS_ONLINE = 1;
    public static final int IS_OFFLINE = 0;
    /**
     * IS_ONLINE and IS_OFFLINE use 1 and 0, while the BCAST_STATUS values are the reverse, 0 for
     * online and 1 for offline, so converting between them needs a mapping, not a copy of the
     * number.
     */
    public static final int BCAST_STATUS_ONLINE = 0;
    public static final int BCAST_STATUS_OFFLINE = 1;
    // 其他
    public static final int CT_GPRS = 1;
    /**
     * CT_ values are 1 to 3; no CT_ name maps to 0.
     */
    public static final int CT_GPRS_PROXY = 2;
    public static final int CT_WLAN = 3;

    public static final int CONTACT_PACK_LIMIT = 100;
    /**
     * The four contact update and insert results are 0 to 3, with OK and ERROR alternating.
     */
    public static final int CONTACT_UPD_OK = 0;
    public static final int CONTACT_UPD_ERROR = 1;
    public static final int CONTACT_INSERT_OK = 2;
    public static final int CONTACT_INSERT_ERROR = 3;


    /**
     * The gender values 0 to 2 all fit the 0 to 255 range of Pack.packInt32To8Bit.
     */
    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_FEMALE = 1;
    public static final int GENDER_MALE = 2;

    public static final int SYNC_TYPE_PROFILE = 1;
}
