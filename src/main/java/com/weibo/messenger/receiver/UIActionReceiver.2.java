package com.weibo.messenger.receiver;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.PollParameters;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import java.util.TimerTask;

/**
 * Handles the UI actions received as intents and turns each one into a request
 * or a local update.
 */
public class UIActionReceiver extends ActionReceiver {

    private SharedPreferences          mPrefs;
    private TimerTask                  mTask;
    private SharedPreferences          mUserInfo;
    private ContentValues              res;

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

    public void onReceivePorting(Context context, Intent intent) {
        try {

            mService = (WeiyouService) context;
            mUserInfo = mService.mUserInfo;
            mPrefs = mService.mPrefs;
            String action = intent.getAction();

            if (action.equals("weiyouChangeUser")) {
                // Changing account: reset all the tables.
                mService.getAllTables().resetAllTables(true);
                MyLog.w("UIActionReceiver", "Clear all the settings and status!");
                mService.mPrefs.edit().clear().commit();
                mService.mDraft.edit().clear().commit();
                mService.getRefresher().sendStatus2TabView(13);
            } else if (action.equals("weiyouUserLogInAndOut")) {
                int actionType = intent.getIntExtra("ActionType", -1);
                switch (actionType) {
                case 0:
                    mService.getConnectionController().setForceExitFlag(false);
                    mService.getConnectionController().setQuickLogout(false);
                    mService.getConnectionController().notifyServerToQueryEntrance();
                    break;
                case 3:
                {
                    String password = intent.getStringExtra("par1");
                    String account = intent.getStringExtra("par2");
                    MyLog.d("UIActionReceiver", "sign in with " + account + " password *");
                    mService.mRunnings.edit().putString("UserAccountName", account).commit();
                    mService.mRunnings.edit().putString("UserPassword", password).commit();
                    mService.mRunnings.edit().putInt("LoginMethod", 0).commit();
                    mService.getConnectionController().resetLoginFlags();
                    mService.getConnectionController().notifyServerToQueryEntrance();
                }
                    break;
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
                        mService.addToPriorityQueue(res, 6);
                        mService.sendBroadcast(new Intent("weiyouDataPost"));
                    }
                }
                    break;
                case 16:
                case 114:
                    break;
                case 17:
                {
                    MyLog.d("UIActionReceiver", "UserInfo upload");
                    res = new ContentValues();
                    String savePath = intent.getStringExtra("par1");
                    String nick = intent.getStringExtra("UserNick");
                    String introduction = intent.getStringExtra("UserNote");
                    String gender = intent.getStringExtra("UserGender");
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
                case 20:
                case 83:
                case 117:
                {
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
                    res.put("SmsId", intent.getLongExtra("SmsId", -1));
                    res.put("MucId", intent.getLongExtra("MucId", -1));
                    res.put("SessionID", XmsConn.getSessionId(mService));
                    if (!TextUtils.isEmpty(contactName)) {
                        res.put("UserContactName", contactName);
                    }
                    if (!TextUtils.isEmpty(mobileNumber)) {
                        res.put("mobile_number", mobileNumber);
                    }
                    mService.getConnectionController().launchUploader(res);
                }
                    break;
                case 22:
                {
                    int category = intent.getIntExtra("ThreadCategory", 0);
                    if (category == 1 || category == 4 || category == 6) {
                        removeMultiChatSms(intent);
                    }
                    else {
                        if (intent.getLongExtra("SmsRawId", 0) == -1) {
                            removeSingleChatSms(intent);
                            break;
                        }
                        long lid = intent.getLongExtra("par1", -1);
                        String number = intent.getStringExtra("par2");
                        String body = intent.getStringExtra("par3");
                        String subject = intent.getStringExtra("par4");
                        boolean sms_progress = intent.getBooleanExtra("SmsProgress", true);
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
                case 50:
                    MyLog.w("UIActionReceiver", "Active Exit!");
                    UIUtil.setActiveExitPreference(mService, true);
                    mService.getConnectionController().setQuickLogout(true);
                    WeiyouService.nm.cancel(1);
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
                case 53:
                    if (WeiyouService.isQuerying()) {
                        mService.getConnectionController().stopQuery();
                    }
                    mService.getLongPoll().mobileCancelTasks();
                    break;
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
                case 56:
                    if (!isOfflineSendNetworkFailIntentBack(130)) {
                        String[] memberlist = intent.getStringArrayExtra("SmsAddress");
                        String mucid = intent.getStringExtra("MucId");
                        ContentValues res = new ContentValues();
                        res.put("ActionType", 55);
                        res.put("CmdNum", 130);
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
                case 62:
                {
                    String number = intent.getStringExtra("par1");
                    MyLog.d("UIActionReceiver", "close thread number " + number.toString());
                    mService.getAllTables().clearWishChat(number);
                    mService.sendBroadcast(new Intent("weiyouActionRemoveWishThreadFinish"));
                }
                    break;
                case 63:
                    mService.getAllTables().weiAddOnsTable.uninstall(2);
                    mService.getAllTables().weiWishesTable.clearAlltheWishes();
                    mService.sendBroadcast(new Intent("weiyouActionUninstallPluginFinish"));
                    break;
                case 64:
                {
                    boolean isVisible = intent.getBooleanExtra("par1", false);
                    MyLog.d("UIActionReceiver", "SetVisible " + isVisible);
                    mService.getAllTables().weiAddOnsTable.setVisibility(isVisible ? 0 : 1);
                }
                    break;
                case 65:
                {
                    int thread_category = intent.getIntExtra("ThreadCategory", 2);
                    mService.getAllTables().weiAddOnsTable.install(thread_category);
                    mService.sendBroadcast(new Intent("weiyouActionInstallPluginFinish"));
                }
                    break;
                case 66:
                {
                    boolean isNotify = intent.getBooleanExtra("par1", true);
                    mService.getAllTables().weiAddOnsTable.setNotification(isNotify ? 0 : 1, 2);
                }
                    break;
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
                case 75:
                {
                    String weiboid = intent.getStringExtra("UserWeiboId");
                    boolean isAuto = intent.getBooleanExtra("IsAuto", false);
                    ContentValues res = new ContentValues();
                    res.put("CmdNum", 53);
                    res.put("UserWeiboId", Long.parseLong(weiboid));
                    res.put("IsAuto", isAuto);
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
                    String searchNick = StringUtil.urlEncode(intent.getStringExtra("SearchNick"));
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
                case 85:
                    mService.getConnectionController().cPoll.checkAllContacts();
                    break;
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
                case 108:
                {
                    ContentValues packet = new ContentValues();
                    packet.put("ActionType", 78);
                    packet.put("SessionID", XmsConn.getSessionId(mService));
                    packet.put("ClearFavorites", false);
                    mService.getConnectionController().launchUploader(packet);
                }
                    break;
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
                case 120:
                    if (!isOfflineSendNetworkFailIntentBack(135)) {
                        ContentValues res = new ContentValues();
                        res.put("ActionType", 138);
                        res.put("MucId", intent.getLongExtra("MucId", 0L));
                        res.put("weibo_content", intent.getStringExtra("weibo_content"));
                        res.put("CmdNum", 135);
                        mService.addToPriorityQueue(res, 6);
                        mService.sendBroadcast(new Intent("weiyouDataPost"));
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
                case 129:
                    mService.muhandler.handleAction(150, mService, null);
                    break;
                case 130:
                {
                    MyLog.d("UIActionReceiver", "searchgroup");
                    String searchGroup = StringUtil.urlEncode(intent.getStringExtra("SearchGroup"));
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
                case 155:
                {
                    sendBigMsgsThread sbth = new sendBigMsgsThread(intent);
                    sbth.start();
                    break;
                }
                case 156:
                {
                    MyLog.d("UIActionReceiver", "getHotWord");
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
                default:
                    MyLog.e("UIActionReceiver", "UIActionReceiver - unsolved uiaction type " + actionType);
                    break;
                }
            }


        } catch (Throwable e) {
            ErrLog.getInstance().e("UIActionReceiver", "onReceive", e);
        }
    }
}
