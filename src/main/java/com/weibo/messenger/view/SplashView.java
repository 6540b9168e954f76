/*
 * Splash screen that records how the app was launched and then hands off to TabMainFrame. onCreate
 * copies launch data into the private "PerfStatus" preferences: intent extras, group ids and types
 * parsed from several deep-link URL forms, and shared image, video or text. It then either
 * broadcasts a user-switch action or starts WeiyouService after one second. showStatusChange,
 * showUpdateDbDialog and logoutSuccess are the public methods that take later results, and each
 * updates shared flags. gotoNextScreen opens the main screen and finishes this one once both the
 * update flag and a received status are set.
 */
package com.weibo.messenger.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.ConnectionController;
import com.weibo.messenger.net.connect.PollParameters;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.MessageManager;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.NetUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

import java.util.Timer;
import java.util.TimerTask;

public class SplashView extends AbstractView {

    private static final String TAG = "SplashView";

    /**
     * Holds this activity itself and is used as the Context for receiver registration, preference
     * helpers, broadcasts and finish().
     */
    private SplashView mContext = null;
    private ActionReceiver mReceiver = null;

    /**
     * Created with each instance and used only to delay the service start in onCreate.
     */
    private Timer splashTimer = new Timer();
    /**
     * Set only when both id extras are non-empty and no user switch is broadcast; startMainView()
     * reads it to choose the intent flags.
     */
    private boolean isFromWeibo = false;

    private String UserWeiboId;
    private String MyWeiboId;
    private String OpenGroupId;
    private String PoiTopicType;
    private String WeiboId;

    /**
     * Starts true and is only ever assigned true in this class, so a received status alone is
     * enough for gotoNextScreen to leave the splash screen.
     */
    private boolean mIsUpdateEnded = true;
    private boolean mIsShowUpdateDbDialog = false;
    private boolean mIsStatusReceived = false;
    /**
     * Keeps -100 until showStatusChange stores a real value; in gotoNextScreen only 13 takes a
     * separate path.
     */
    private int mStatus = -100;
    private String ShareText;
    private ProgressDialog mUpdateDbDialog = null;

    /**
     * The "PerfStatus" preferences carry launch parameters to later screens, so every value here
     * is written with commit() before the main screen can start.
     */
    private SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gives MessageManager this activity's main-thread looper before any receiver or service
        // is started.
        MessageManager.getInstance().setMainThreadLooper(Looper.myLooper());

        mContext = this;
        // request Vertical
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.loading);

        ConnectionController.setIsFirstLoginIn(true);

        // Registration happens here, before the service start scheduled further down, so
        // broadcasts sent once the service runs can reach this screen.
        registerReceivers();

        mIsStatusReceived = false;
        mUpdateDbDialog = new ProgressDialog(this);
        mUpdateDbDialog.setMessage(getText(R.string.update_db_please_wait));
        // The dialog cannot be cancelled, so only showUpdateDbDialog can close it.
        mUpdateDbDialog.setCancelable(false);

        mPrefs = getSharedPreferences("PerfStatus", Activity.MODE_PRIVATE);

        UIUtil.setActiveExitPreference(mContext, false);

        // Cleared on every launch so a value left by an earlier run does not carry over.
        mPrefs.edit().putBoolean("OpenGroupView", false).commit();
        // Later code calls length() and equals() on these ids, so it relies on parseNull returning
        // a string rather than null.
        UserWeiboId = StringUtil.parseNull(this.getIntent().getStringExtra("UserWeiboId"));
        MyWeiboId = StringUtil.parseNull(this.getIntent().getStringExtra("MyWeiboId"));
        mPrefs.edit().putString("UserWeiboId", UserWeiboId).commit();
        mPrefs.edit().putString("MyWeiboId", MyWeiboId).commit();

        MyLog.d(TAG, "UserWeiboId=" + this.getIntent().getStringExtra("UserWeiboId"));
        MyLog.d(TAG, "MyWeiboId=" + this.getIntent().getStringExtra("MyWeiboId") + ", loginWeiboId="
                + XmsConn.getWeiboId(mContext));

        // The URL prefixes are tested in order and only the first match is handled; a URL that
        // matches none leaves the group and user keys in the preferences untouched.
        if (this.getIntent().getData() != null) {
            MyLog.d(TAG, "host string = " + this.getIntent().getData());
            if (StringUtil.parseNull(this.getIntent().getData().toString()).startsWith("http://chat.example/qun.php?")) {
                String url = this.getIntent().getData().toString();
                if (url.lastIndexOf("&id") != -1) {
                    OpenGroupId = StringUtil.parseNull(url.substring(url.lastIndexOf("&id=") + 4,
                            (url.indexOf("&", url.lastIndexOf("&id=") + 4) == -1 ? url.length() : url.indexOf("&", url
                                    .lastIndexOf("&id=") + 4))));

                } else if (url.lastIndexOf("?id") != -1) {
                    OpenGroupId = StringUtil.parseNull(url.substring(url.lastIndexOf("?id=") + 4,
                            (url.indexOf("&", url.lastIndexOf("?id=") + 4) == -1 ? url.length() : url.indexOf("&", url
                                    .lastIndexOf("?id=") + 4))));
                } else {
                    OpenGroupId = "";
                }
                if (url.lastIndexOf("&type=") != -1) {
                    PoiTopicType = StringUtil.parseNull(url.substring(url.lastIndexOf("&type=") + 6,
                            (url.indexOf("&", url.lastIndexOf("&type=") + 6) == -1 ? url.length() : url.indexOf("&",
                                    url.lastIndexOf("&type=") + 6))));
                } else {
                    PoiTopicType = "";
                }
                // Only this branch stores a default type of "2" when the URL has no type; the
                // other group branches store an empty string.
                String type = "2";
                if (!TextUtils.isEmpty(PoiTopicType)) {
                    type = PoiTopicType;
                }
                MyLog.d(TAG, "groupid=" + OpenGroupId + "poitopicgroupid" + PoiTopicType);
                mPrefs.edit().putString("OpenGroupId", OpenGroupId).commit();

                mPrefs.edit().putString("PoiTopicType", type).commit();
            } else if (StringUtil.parseNull(this.getIntent().getData().toString()).startsWith(
                    "http://msg.example/?action=group_chat")) {
                String url = this.getIntent().getData().toString();
                // The id and type are cut out the same way as above, using the last "&id=" and
                // "&type=" occurrences, so a repeated parameter yields its last value.
                OpenGroupId = StringUtil.parseNull(url.substring(url.lastIndexOf("&id=") + 4,
                        (url.indexOf("&", url.lastIndexOf("&id=") + 4) == -1 ? url.length() : url.indexOf("&",
                                url.lastIndexOf("&id=") + 4))));
                PoiTopicType = url.lastIndexOf("&type=") == -1 ? "" : StringUtil.parseNull(url.substring(url.lastIndexOf("&type=") + 6,
                        (url.indexOf("&", url.lastIndexOf("&type=") + 6) == -1 ? url.length() : url.indexOf("&",
                                url.lastIndexOf("&type=") + 6))));
                MyLog.d(TAG, "groupid=" + OpenGroupId + "poitopicgroupid" + PoiTopicType);

                mPrefs.edit().putString("OpenGroupId", OpenGroupId).commit();

                mPrefs.edit().putString("PoiTopicType", PoiTopicType).commit();

            } else if (StringUtil.parseNull(this.getIntent().getData().toString()).startsWith(
                    "http://chat.example/?action=group_chat")
                    || StringUtil.parseNull(this.getIntent().getData().toString()).startsWith(
                            "weiyou://chat.example/?action=group_chat")) {
                String url = this.getIntent().getData().toString();
                OpenGroupId = StringUtil.parseNull(url.substring(url.lastIndexOf("&id=") + 4,
                        (url.indexOf("&", url.lastIndexOf("&id=") + 4) == -1 ? url.length() : url.indexOf("&",
                                url.lastIndexOf("&id=") + 4))));
                PoiTopicType = url.lastIndexOf("&type=") == -1 ? "" : StringUtil.parseNull(url.substring(url.lastIndexOf("&type=") + 6,
                        (url.indexOf("&", url.lastIndexOf("&type=") + 6) == -1 ? url.length() : url.indexOf("&",
                                url.lastIndexOf("&type=") + 6))));

                // An id of 20 or more characters is not stored as parsed. The URL is parsed again
                // with "&amp;" as the separator, and that result is stored only if it is under 20
                // characters; otherwise the earlier preference values stay.
                if (OpenGroupId.length() < 20) {
                    mPrefs.edit().putString("OpenGroupId", OpenGroupId).commit();

                    mPrefs.edit().putString("PoiTopicType", PoiTopicType).commit();
                } else {
                    // id过长时按"&amp;"分隔再解析一次, 得到id和type
                    OpenGroupId = StringUtil.parseNull(url.substring(url.lastIndexOf("&amp;id=") + 8,
                            (url.indexOf("&amp;", url.lastIndexOf("&amp;id=") + 8) == -1 ? url.length() : url.indexOf(
                                    "&amp;", url.lastIndexOf("&amp;id=") + 8))));
                    PoiTopicType = url.lastIndexOf("&amp;type=") == -1 ? "" : StringUtil.parseNull(url.substring(url.lastIndexOf("&amp;type=") + 10,
                            (url.indexOf("&amp;", url.lastIndexOf("&amp;type=") + 10) == -1 ? url.length() : url
                                    .indexOf("&amp;", url.lastIndexOf("&amp;type=") + 10))));
                    if (OpenGroupId.length() < 20) {
                        mPrefs.edit().putString("OpenGroupId", OpenGroupId).commit();
                        mPrefs.edit().putString("PoiTopicType", PoiTopicType).commit();
                    }
                }
                MyLog.d(TAG, "http://chat.example?action=group_chat&id=" + OpenGroupId + "type=" + PoiTopicType);

            } else if (StringUtil.parseNull(this.getIntent().getData().toString()).startsWith(
                    "http://msg.example/?")) {

                // 周边人(periphery)与周边广场(plaza)地址
                if (StringUtil.parseNull(this.getIntent().getData().toString()).substring(20)
                        .startsWith("periphery")) {
                    MyLog.d(TAG, "periphery");

                    WeiboId = StringUtil.parseNull(this.getIntent().getData().toString().substring(30));
                    mPrefs.edit().putString("UserWeiboId2", WeiboId).commit();
                } else if (StringUtil.parseNull(this.getIntent().getData().toString()).substring(20)
                        .startsWith("plaza")) {
                    MyLog.d(TAG, "plaza");
                    WeiboId = StringUtil.parseNull(this.getIntent().getData().toString().substring(26));
                    mPrefs.edit().putString("UserWeiboId3", WeiboId).commit();
                }
            }
        }
        // 处理图片分享

        MyLog.d(TAG, "Share Image=" + this.getIntent().getType());

        // Only an ACTION_SEND with an image/ or video/ MIME type is handled. The EXTRA_STREAM Uri
        // is saved as a string, and a null Uri leaves the preference unchanged.
        if (StringUtil.parseNull(this.getIntent().getType()).startsWith("image/")
                && StringUtil.parseNull(this.getIntent().getAction()).equals(Intent.ACTION_SEND)) {
            MyLog.d(TAG, "Share Image=" + this.getIntent().getExtras());

            Uri imageUri = this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null) {
                mPrefs.edit().putString("ShareImage", imageUri.toString()).commit();
            }
        } else if (StringUtil.parseNull(this.getIntent().getType()).startsWith("video/")
                && StringUtil.parseNull(this.getIntent().getAction()).equals(Intent.ACTION_SEND)) {
            MyLog.d(TAG, "Share VIDEO=" + this.getIntent().getExtras());
            Uri videoUri = this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (videoUri != null) {
                mPrefs.edit().putString("ShareVideo", videoUri.toString()).commit();
            }
        }
        // 分享文本
        if (StringUtil.parseNull(this.getIntent().getType()).equals("text/plain")
                && StringUtil.parseNull(this.getIntent().getAction()).equals(Intent.ACTION_SEND)) {
            MyLog.d(TAG, "Share Intent=" + this.getIntent().getExtras().toString());

            if (StringUtil.parseNull(this.getIntent().getStringExtra("android.intent.extra.SUBJECT")).equals("分享")) {
                ShareText = StringUtil.parseNull(this.getIntent().getStringExtra("android.intent.extra.TEXT"));
                mPrefs.edit().putString("ShareText", ShareText).commit();
            }

        }
        // 直接启动为其他用户
        if (MyWeiboId.length() > 0 && !MyWeiboId.equals(XmsConn.getWeiboId(mContext))
                && XmsConn.getWeiboId(mContext) != null) {
            MyLog.d(TAG, "MyWeiboId!=XmsConn.getWeiboId()");
            Intent mIntent = new Intent("weiyouUserLogInAndOut");
            mIntent.putExtra("ActionType", 27);
            // 变化字段对应的参数
            mIntent.putExtra("par1", true);
            mContext.sendBroadcast(mIntent);

        } else {
            // 启动微游
            if (MyWeiboId.length() > 0 && UserWeiboId.length() > 0) {
                isFromWeibo = true;
            }

            // The service starts 1000 ms later on the Timer's own thread; the receivers are
            // already registered by then.
            splashTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    startService(new Intent(getApplication().getBaseContext(), WeiyouService.class));
                }
            }, 1000);
        }
        NetUtil.readActiveStatisticsValue(mContext);
    }

    /**
     * Reuses an existing receiver, and one filter routes all three splash actions to it.
     */
    private void registerReceivers() {
        if (mReceiver == null) {
            mReceiver = ReceiverFactory.create(59);
        }

        IntentFilter mFilter = new IntentFilter("weiyouActionRefreshSplashView");
        mFilter.addAction("weiyouActionOnLine");
        mFilter.addAction("weiyouActionUpdateDbDialog");
        mContext.registerReceiver(mReceiver, mFilter);
    }

    /**
     * Nulling the field makes a second call a no-op. gotoNextScreen and onDestroy both call this,
     * and unregistering the same receiver twice would throw IllegalArgumentException.
     */
    private void unregisterReceivers() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        MyLog.d(TAG, "SplashView onDestory()!");
        unregisterReceivers();

        Runtime.getRuntime().gc();
        System.gc();
        super.onDestroy();
    }

    /**
     * A launch from Weibo with both ids uses FLAG_ACTIVITY_CLEAR_TOP. Any other launch uses
     * FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an existing TabMainFrame forward instead of
     * stacking a new one.
     */
    private void startMainView() {
        Intent intent = new Intent(mContext.getApplicationContext(), TabMainFrame.class);
        if (isFromWeibo) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        startActivity(intent);
    }

    /**
     * Always clears the activities above an existing TabMainFrame and passes the status in the
     * "State" extra.
     */
    private void startNewMainView(int status) {
        Intent intent = new Intent(mContext.getApplicationContext(), TabMainFrame.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("State", status);
        startActivity(intent);
    }

    /**
     * Same as the plain startMainView reorder path, but it also passes the status in "State"; the
     * isFromWeibo flag is not consulted here.
     */
    private void startMainView(int status) {
        Intent intent = new Intent(mContext.getApplicationContext(), TabMainFrame.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("State", status);
        startActivity(intent);
    }

    /**
     * Stores the status and marks it received; only after this can gotoNextScreen move on.
     */
    public void showStatusChange(int status) {
        MyLog.d(TAG, "SplashView recv Status " + status);
        mStatus = status;
        mIsStatusReceived = true;
        gotoNextScreen();
    }

    /**
     * A missing "IsShowUpdateDbDialog" extra counts as true, so the dialog is shown. Either way
     * the update is marked ended before trying to advance.
     */
    public void showUpdateDbDialog(Intent intent) {
        boolean isShow = intent.getBooleanExtra("IsShowUpdateDbDialog", true);
        MyLog.d(TAG, "showUpdateDbDialog: isShow=" + isShow);
        mIsShowUpdateDbDialog = isShow;
        mIsUpdateEnded = true;

        if (!mIsShowUpdateDbDialog) {
            mUpdateDbDialog.dismiss();
        } else {
            mUpdateDbDialog.show();
        }
        gotoNextScreen();
    }

    /**
     * Does nothing until both flags hold, so it is safe to call from either broadcast handler in
     * any order.
     */
    private void gotoNextScreen() {
        MyLog.d(TAG, "gotoNextScreen: isShow=" + mIsShowUpdateDbDialog + "<" + mIsUpdateEnded + ">, status=" + mStatus
                + "<" + mIsStatusReceived + ">");

        if (mIsUpdateEnded && mIsStatusReceived) {
            // Unregistering before navigation keeps late broadcasts from calling back into an
            // activity that is finishing.
            unregisterReceivers();
            switch (mStatus) {
            case 13:
                startNewMainView(mStatus);
                break;
            default:
                // For any status other than 13, the feature check decides between passing state 52
                // and starting without a state extra.
                if (StringUtil.isFeatureShow(mContext, PollParameters.getVersionCode())) {
                    startMainView(52);
                } else {
                    startMainView();
                }
                break;
            }

            // Finishing removes the splash screen, so Back from the main screen does not return
            // here.
            mContext.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Portrait is requested again on each resume as well as in onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false means the search key never opens search on this screen.
        return false;
    }

    public void logoutSuccess(Intent intent) {
        // A missing "IsOnLine" extra counts as online, so the service is restarted only when the
        // extra is explicitly false.
        boolean isOnLine = intent.getBooleanExtra("IsOnLine", true);
        MyLog.d(TAG, "ChangeOnline " + isOnLine);
        if (!isOnLine) {
            startService(new Intent(getApplication().getBaseContext(), WeiyouService.class));
        }
    }
}
