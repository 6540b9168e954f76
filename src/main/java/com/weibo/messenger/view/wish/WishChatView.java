/*
 * Composes a wish for a group of members and hands the send to the background service by
 * broadcast. A wish is either text with emoticons and an optional picture, or a recorded voice
 * clip. onCreate reads the chat number and name from the launching intent, and openThread then
 * builds the whole layout through showWholeThreadView. onStart fills the send-to line from the
 * member ids in the intent. Input switches between a text/picture panel and a hold-to-talk audio
 * panel, tracked by mTextAndImageInputMode and the visibility of those panels. Public methods such
 * as updateSmsStatus, refreshBigWishProgress and wishSendSuccess take Intents carrying the extras
 * of the actions registered in registerReceivers, and java.util.Timer tasks drive the recording
 * countdown, the periodic reads of the growing audio file and the relogin banner text.
 */
package com.weibo.messenger.view.wish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.DateUtil;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.AbstractView;
import com.weibo.messenger.view.FavoritesView;
import com.weibo.messenger.view.MultiChatsBox;
import com.weibo.messenger.view.SingleChatsBox;
import com.weibo.messenger.view.component.DynamicHorizontalScrollLayout;
import com.weibo.messenger.view.component.MyMaxLengthTextWatcher;
import com.weibo.messenger.view.component.ResizedRelativeLayout;
import com.weibo.messenger.view.component.ResizedRelativeLayout.OnResizeListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class WishChatView extends AbstractView implements SensorEventListener {
    private static final String TAG = "WishChatBox";
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds the matching dialog
     * for each id.
     */
    private static final int OPEN_PICTURE_DIALOG = 1;
    private static final int CONFIRM_DELETE_PICTURE_DIALOG = 2;
    private static final int LOADING_DIALOG = 3;
    private static final int SHUTDOWN_SERVICE_DIALOG = 4;
    public static final int FORCE_EXIT_DIALOG = 5;
    private static final int ING_LOGOUT_DIALOG = 6;
    private static final int CHAT_INVALID_DIALOG = 7;
    private static final int SENDING_DIALOG = 8;
    /**
     * Milliseconds a HideTask waits before it broadcasts its refresh; used by resendTextSms and
     * restartHideTimer.
     */
    protected static final long HIDE_DELAY = 3000;
    /**
     * Only the first 10 members are joined into the send-to line by acquireMembersData; members
     * after that still go into mMemberMap.
     */
    private static final int MAX_NAME_TO_DISPLAY = 10;
    /**
     * Width in dp of the picture preview; displayPictureAboveText derives the height from the
     * picture's aspect ratio.
     */
    private static final int INPUT_PICTURE_SIZE = 140;
    private static final int VISIABLE_INTERVEL = 20;
    /**
     * Size in dp of each emoticon ImageSpan put into the edit text, used for both width and
     * height.
     */
    private static float EDITTEXT_EMOTICON_WIDTH = 20;
    public static final int TIP_ALPHA = 70;

    /**
     * Created once through ReceiverFactory and registered for the actions listed in
     * registerReceivers; onDestroy unregisters it and sets it back to null so a second unregister
     * is skipped.
     */
    private ActionReceiver mChatsRefreshRec = null;
    /**
     * Row data per message id: the row View under "View" plus keys such as SmsType, SmsProgress,
     * ContentSize, SmsProtocol and SmsBody, which the status and progress handlers read and
     * overwrite.
     */
    private HashMap<Long, HashMap<String, Object>> mItemMap = new HashMap<Long, HashMap<String, Object>>();
    /**
     * Member id to a map holding the display nick (remark when present, otherwise name) and the
     * avatar path; cleared and rebuilt on each acquireMembersData.
     */
    private HashMap<String, HashMap<String, Object>> mMemberMap = new HashMap<String, HashMap<String, Object>>();
    private HashMap<String, Object> mSelectedItem = null;
    /**
     * Timer and HideTask per message id, so that restartHideTimer can cancel a pending task and
     * schedule a new one on the same timer.
     */
    private HashMap<Long, Timer> mTimerMap = new HashMap<Long, Timer>();
    private HashMap<Long, HideTask> mTaskMap = new HashMap<Long, WishChatView.HideTask>();
    /**
     * Recipient ids taken from the "SmsAddress" extra of the current intent; every text, picture
     * and audio send passes this array.
     */
    private String[] mMemberIdArray = null;

    private boolean mOnLine = false;
    private MediaRecorder mAudioRecorder = null;
    private MediaPlayer mMediaPlayer;
    /**
     * MAX_AMPLITUDE is the top value of MediaRecorder.getMaxAmplitude(). MAX_DURATION caps a
     * recording at 60000 ms, and WILL_END_DURATION (50000 ms) is when the 10-second countdown
     * begins.
     */
    private int MAX_AMPLITUDE = 32767;
    private int MAX_DURATION = 60000;
    private int WILL_END_DURATION = MAX_DURATION - 10000;
    /**
     * Volume images by level 0 to 4; displayAudioVolumeChange picks the index from the recorder's
     * amplitude.
     */
    private int[] mMicVolume = { R.drawable.mic_1, R.drawable.mic_2,
            R.drawable.mic_3, R.drawable.mic_4, R.drawable.mic_5 };
    private LinearLayout mSelectList = null;
    private ScrollView mTextInputRL = null;
    private RelativeLayout mSendRL = null;
    private WishChatView mContext;
    /**
     * recordTimer reschedules RecordTimerTask every 2 seconds and endCounterTimer runs the
     * countdown. closeAudioRecorder cancels both and sets them to null, and they are re-created
     * when needed.
     */
    private Timer recordTimer = new Timer();
    private Timer endCounterTimer = new Timer();
    /**
     * Byte offset in the temp audio file up to which recordCurrentPartAudio has already copied;
     * set back to 0 when a recording ends or is closed.
     */
    private int mAttachmentOffset = 0;
    /**
     * -1 means no attachment id; closeAudioRecorder only broadcasts a cancel when this is above
     * -1.
     */
    private long mAttachmentId = -1;
    /**
     * Ids of the rows showing the last-read and last-delivered marks, or -1;
     * changeLastReadAndDeliveryMark uses them to hide the old mark before showing the new one.
     */
    private long mLastReadId = -1;
    private long mLastDeliveryId = -1;
    /**
     * Wall-clock time of the first chunk copied from the temp audio file; sent as "SmsFileName"
     * when a recording is cancelled.
     */
    private long mAttachmentTimestamp = 0;
    /**
     * Seconds left in the end-of-recording countdown; openAudioRecorder sets it to 10 and
     * EndCounterTimerTask counts it down.
     */
    private int mMicRemainSeconds = 0;
    private boolean mIsAudioRecorderOn = false;
    /**
     * true while the text/picture panel is active and false in audio mode; the send button and the
     * remove menu item branch on it.
     */
    private boolean mTextAndImageInputMode = true;
    private boolean mIsSensorListenerRegistered = false;
    private boolean mIsSpeakerOn = false;
    /**
     * Attached picture and audio paths; an empty string or null means nothing is attached, and
     * StringUtil.isNotBlank checks them before enabling send.
     */
    private String mSelectedImageFilePath = "";
    private String mSelectedAudioFilePath = "";
    /**
     * When the group's message count is above this limit, refreshCursor shows the "more records"
     * row.
     */
    private int mSmsCountLimit = 20;

    /**
     * Receives every chunk copied from the temp audio file by recordCurrentPartAudio.
     */
    ByteArrayOutputStream arros = new ByteArrayOutputStream();
    private DynamicHorizontalScrollLayout mGridViewScrollLayout;
    /**
     * Cancelled and set to null each time the mic button is pressed down.
     */
    private Timer micEndTimer = new Timer();
    /**
     * Caret position seen on the previous key event; a tap on the edit text resets it to -1 so the
     * next delete at position 0 can ask to remove the picture.
     */
    private int mLastSelectionStart = -1;
    private ProgressDialog progressDialog = null;
    private ProgressDialog mResetingDialog = null; // 退出登录时的提示框
    private MyMaxLengthTextWatcher mSendETTextWatcher = null;
    /**
     * Index into mInputBackId for the input background, starting at 2 of 0..3. Sends pass it as
     * "Background" plus one, giving 1..4.
     */
    private int mInputBackIndex = 2;
    private int[] mInputBackId = { R.drawable.style_1, R.drawable.style_2,
            R.drawable.style_3, R.drawable.style_4 };
    private int mInputBackNum = mInputBackId.length;
    private RelativeLayout mAudioWishRL = null;
    private TextView mAudioTV = null;
    /**
     * Whether mMediaPlayer is playing the selected clip; the audio bubble's click toggles on it
     * and sets the stop icon from it.
     */
    private Boolean mAudioOpen = false; // 音频播放的状态
    /**
     * Cells per emoticon page: 7 columns by 4 rows, 27 emoticons with the delete key in the last
     * cell.
     */
    private int mPageSize = 28;
    private GridView[] mGridAvatar = null;
    private ImageAdapter[] mImageAdapter;
    private int mPageCount;
    /**
     * Screen brightness read in onCreate and handed back to UIUtil.setBrightness whenever the
     * proximity sensor switches the speaker.
     */
    private int initialBrightness = 255;

    // Views
    private LayoutInflater mInflater;
    private ResizedRelativeLayout mRootResizedRL;
    private RelativeLayout mAudioWishBgRL;
    private RelativeLayout mOuterLayout;
    private ImageView mBackButton, mMicInputButton, mMicVolumnImageView;
    private ImageView mWishDetailButton, mUploadImageView, mSwitchImageView;
    private ImageView mImageInput;
    private ImageView mAudioIconIV;
    private Button mSendButton, mPreButton, mNextButton;
    private EditText mSendEditText;
    private ImageView emoticonIV;
    private ImageView photoIV;
    private ImageView galleryIV;
    private RelativeLayout mHeaderRL, mInputRL, mMicInputRL, mAudioRecorderRL;
    private TextView mMicInputTextView, mMicRemainSecondsTextView;
    private ClipboardManager mClipboard;
    private AudioManager am;
    private AlertDialog.Builder builder;
    private AlertDialog forceExitDialog;
    private InputMethodManager mInputmm;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    private TextView mHeaderGap;
    private Toast mToast;
    private SharedPreferences mPrefs, mDrafts, mRunnings;
    private Animation mSlideInAnimation, mSlideOutAnimation;
    private Animation mScaleRightAnimation;
    private float mDisplayWidth, mDisplayHeight, mMinEdge;
    private int mOrientation;
    private TextView mNoticeTextView, mHeaderTextView;
    private RelativeLayout mNoticeLayout;
    private ProgressDialog mSendingDialog;
    private TextView mSendToTextView;
    private String mSendToString;
    private ImageView mLittlePointImageView;
    private String mChatNumber;
    private String mChatTitle;
    private String mForwardSms;
    private int mForwardProtocol;
    private String mForwardSubject;
    private int mMaxBubbleWidth;
    private int padding, paddingLeft, paddingTopNoImage, paddingBottomNoImage;
    private LinearLayout mLittlePointRelativeLayout;
    private RelativeLayout mHorizontalScrollLayoutLinerLayout;
    private RelativeLayout mMoreRecordRL;
    private Timer mReloginFrameTimer;
    private int mReloginFrameIndex = 0;
    /**
     * The resize listener posts MSG_RESIZED here instead of touching the views itself. A taller
     * root shows the send-to line and header again, a shorter one hides them to leave room for the
     * input area.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESIZED:
                    if (msg.arg1 == MSG_RESIZED_BIGGER) {
                        mSendToTextView.setVisibility(View.VISIBLE);
                        mHeaderRL.setVisibility(View.VISIBLE);
                    } else {
                        mSendToTextView.setVisibility(View.GONE);  // 输入框高度改变时同步改变头部布局状态
                        mHeaderRL.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        };
    };
    private static final int MSG_RESIZED = 0;
    private static final int MSG_RESIZED_BIGGER = 1;
    private static final int MSG_RESIZED_SMALLER = 2;

    /**
     * requestWindowFeature must run before any setContentView, which happens later inside
     * openThread through showWholeThreadView. Chat number and name are set from the intent first
     * because openThread keys the drafts and stored prefs by them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyLog.d(TAG, "MultiChatsBox - onCreate()!");
        mContext = this;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); // No title bar

        this.registerReceivers();

        builder = new AlertDialog.Builder(mContext);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        mInflater = mContext.getLayoutInflater();
        mInputmm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        mPrefs = this.getSharedPreferences("PerfStatus", MODE_PRIVATE);
        mDrafts = this.getSharedPreferences("PerfChatDrafts", MODE_PRIVATE);
        mRunnings = this.getSharedPreferences("PerfRunningInfo", MODE_PRIVATE);
        mOnLine = WeiyouService.isOnline();

        mDisplayWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        mDisplayHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        // Shorter side of the display, whichever way the device is held.
        mMinEdge = mDisplayWidth < mDisplayHeight ? mDisplayWidth : mDisplayHeight;
        mOrientation = this.getWindowManager().getDefaultDisplay().getOrientation();
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);

        this.setChatNumber(getIntent().getStringExtra("phoneno"));
        this.setChatName(getIntent().getStringExtra("name"));

        mScaleRightAnimation = AnimationUtils.loadAnimation(mContext,
                R.anim.scaleanim_right);

        // Pixel values for the edit text padding, applied by changeToTextInputMode.
        paddingLeft = UIUtil.getPixel(13, mContext);
        padding = UIUtil.getPixel(10, mContext);
        paddingTopNoImage = UIUtil.getPixel(1, mContext);
        paddingBottomNoImage = UIUtil.getPixel(2, mContext);

        this.openThread();
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Playback starts with the speaker on; the proximity sensor and the "SettingCommon1"
        // preference switch it later.
        mIsSpeakerOn = true;
        initialBrightness = UIUtil.getBrightness(mContext);  //获取亮度
    }

    /**
     * Replaces the title with the group subject stored by the service, but only when the service
     * is running and the subject is not blank; otherwise the current name stays.
     */
    public void refreshSubject() {
        if (!UIUtil.serviceStopped(mContext)) {
            String subject = WeiyouService.mTabCollection.getMultiChatSubject(this.getChatNumber());
            if (StringUtil.isNotBlank(subject)) {
                this.setChatName(subject);
            }
        }
    }

    /**
     * Reads the member ids from the current intent, loads names, remarks and avatars through the
     * service, and rebuilds mMemberMap and the send-to text. It must run after showWholeThreadView
     * has found mSendToTextView, which is why onStart calls it and onCreate does not.
     */
    public void acquireMembersData() {
        if (!UIUtil.serviceStopped(mContext)) {
            mMemberIdArray = getIntent().getStringArrayExtra("SmsAddress");
            mMemberMap.clear();
            Cursor cur = WeiyouService.mTabCollection.getNameAndAvatars(mMemberIdArray);
            int count = 0;
            mSendToString = "";
            boolean sendtoFinish = false;

            // Cursor columns used: 0 is the member id, 1 the name, 2 the avatar file and 4 the
            // remark; column 3 is not read.
            for(cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                count++;
                String weiboid = cur.getString(0);
                String name = cur.getString(1);
                String avatarfile = cur.getString(2);
                String remark=cur.getString(4);
                
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("UserWeiboId", weiboid);
                if(TextUtils.isEmpty(remark)){
                    item.put("UserNick", StringUtil.parseNull(name));
                }else{
                    item.put("UserNick", StringUtil.parseNull(remark));
                }
                item.put("UserAvatarPath", StringUtil.parseNull(avatarfile));
                mMemberMap.put(weiboid, item);
                // Names are joined with "、" after the first, so members "Ann" and "Bo" with remark
                // "Bob" give "Ann、Bob"; an 11th member is not added to the text.
                if (count <= MAX_NAME_TO_DISPLAY) {
                    String appendName;
                    if(TextUtils.isEmpty(remark)){
                        appendName = (count != 1 ? "、" : "") + StringUtil.parseNull(name) ;
                    }else{
                        appendName = (count != 1 ? "、" : "") + StringUtil.parseNull(remark) ;
                    }

                    mSendToString += appendName;
                } else if (!sendtoFinish) {
                    sendtoFinish = true;
                }
            }
            // Closed here once the loop ends, before the text is formatted into the send-to line.
            cur.close();

            mSendToTextView.setText(String.format(
                    mContext.getString(R.string.sendto_someone_detail),
                    mSendToString));
        }
    }

    /**
     * Keeps orientation and display size current, since calculateAudioBoxLength scales the audio
     * bubble by mDisplayWidth.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mOrientation = this.getWindowManager().getDefaultDisplay()
                .getOrientation();
        mDisplayWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        mDisplayHeight = this.getWindowManager().getDefaultDisplay()
                .getHeight();
    }

    @Override
    public boolean onSearchRequested() {
        return false; // Do not show search dialog when user presses "search"
    }

    /**
     * The Activity calls this the first time showDialog is used for an id and keeps the dialog
     * until removeDialog. The sending dialog is removed rather than dismissed so the next send
     * starts with a fresh message. The shared builder field is replaced in each case.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case OPEN_PICTURE_DIALOG:
                builder = new AlertDialog.Builder(mContext);
                builder.setItems(new CharSequence[] {
                        mContext.getText(R.string.select_pic),
                        mContext.getText(R.string.take_camera) },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Album pick: notifies the server of a front/back status
                                    // change and opens the gallery; the picked image returns in
                                    // onActivityResult with request code 1.
                                    case 0:
                                        UIUtil.notifyServerFrontBackStatus(mContext, 2, MultiChatsBox.class);
                                        UIUtil.selectPictureFromAlbum(mContext);
                                        break;
                                    // Camera needs the SD card. The keyboard is hidden before the
                                    // camera opens, and the shot returns in onActivityResult with
                                    // request code 3.
                                    case 1:
                                        if (UIUtil.isSdcardAbsent()) {
                                            mIsAudioRecorderOn = false;
                                            showToast(R.string.sdcard_failed_camera);
                                        } else {
                                            mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
                                            UIUtil.notifyServerFrontBackStatus(mContext, 2, MultiChatsBox.class);
                                            UIUtil.takeCamera(mContext);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }).setTitle(R.string.action_send_image);
                dialog = builder.create();
                break;
            case CONFIRM_DELETE_PICTURE_DIALOG:
                builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.delete_image)
                        .setIcon(R.drawable.alertdialog_icon)
                        .setMessage(R.string.confirm_delete_image)
                        .setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // false keeps the typed text; only the picture is dropped
                                        // and text mode is restored.
                                        clearImageAndChange2TextMode(false);
                                    }
                                })
                        .setNegativeButton(R.string.button_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // Do nothing
                                    }
                                });
                dialog = builder.create();
                break;

            case LOADING_DIALOG:
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage(mContext
                        .getString(R.string.status_loading));
                dialog = progressDialog;
                break;
            case SHUTDOWN_SERVICE_DIALOG:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_exit_vliao).setIcon(
                        R.drawable.alertdialog_icon).setMessage(
                        R.string.content_exit).setPositiveButton(
                        R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Exit broadcasts action type 50 and then the active-exit action,
                                // and shows the logout progress; changeOnLine closes that progress
                                // and finishes once the app reports it is offline.
                                Intent intent = new Intent(
                                        "weiyouUserLogInAndOut");
                                intent.putExtra("ActionType", 50);
                                mContext.sendBroadcast(intent);
                                mContext.sendBroadcast(new Intent(
                                        "weiyouActionActiveExit"));
                                WishChatView.this.showDialog(ING_LOGOUT_DIALOG);
                            }
                        }).setNegativeButton(R.string.button_cancel, null);
                dialog = builder.create();
                break;

            // FORCE_EXIT_DIALOG and CHAT_INVALID_DIALOG share their buttons: relogin broadcasts
            // action type 0, cancel broadcasts 46 and then leaves through onBackPressed. Only the
            // message differs.
            case FORCE_EXIT_DIALOG: // force exit
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_force_exit).setMessage(
                        R.string.content_force_exit).setPositiveButton(
                        R.string.bt_relogin,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Intent intent = new Intent(
                                        "weiyouUserLogInAndOut");
                                intent.putExtra("ActionType", 0);
                                mContext.sendBroadcast(intent);
                            }
                        }).setNegativeButton(R.string.bt_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Intent intent = new Intent(
                                        "weiyouUserLogInAndOut");
                                intent.putExtra("ActionType", 46);
                                mContext.sendBroadcast(intent);
                                WishChatView.this.onBackPressed();
                            }
                        });
                forceExitDialog = builder.create();
                dialog = forceExitDialog;
                break;
            case ING_LOGOUT_DIALOG:
                mResetingDialog = new ProgressDialog(mContext);
                mResetingDialog.setMessage(mContext
                        .getText(R.string.sta_logouting));
                mResetingDialog.setCancelable(true);
                dialog = mResetingDialog;
                break;
            case CHAT_INVALID_DIALOG: // Chat is invalid!
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_force_exit).setMessage(
                        R.string.content_invalid_chat).setPositiveButton(
                        R.string.bt_relogin,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Intent intent = new Intent(
                                        "weiyouUserLogInAndOut");
                                intent.putExtra("ActionType", 0);
                                mContext.sendBroadcast(intent);
                            }
                        }).setNegativeButton(R.string.bt_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Intent intent = new Intent(
                                        "weiyouUserLogInAndOut");
                                intent.putExtra("ActionType", 46);
                                mContext.sendBroadcast(intent);
                                WishChatView.this.onBackPressed();
                            }
                        });
                forceExitDialog = builder.create();
                dialog = forceExitDialog;
                break;
            // Created with an empty progress part; refreshBigWishProgress later sets the same text
            // with "(n%)" filled in.
            case SENDING_DIALOG:
                mSendingDialog = new ProgressDialog(mContext);
                mSendingDialog.setMessage(String.format(
                        mContext.getString(R.string.sending_wishes_dialog), ""));
                dialog = mSendingDialog;
                break;
            default:
        }
        return dialog;
    }

    private void checkBackground() {
        if(UIUtil.serviceStopped(mContext)){
            return;
        }
    }

    private void openThread() {
        checkBackground();
        // Reads a body forwarded from elsewhere out of PerfRunningInfo. SmsBody is removed right
        // after, so a forwarded body is used only once, while SmsProtocol stays.
        mForwardSms = mRunnings.getString("SmsBody", null);
        mForwardProtocol = mRunnings.getInt("SmsProtocol", 0);
        mRunnings.edit().remove("SmsBody").commit();
        // The picture draft is stored under the chat number plus "_pic"; with none saved the path
        // is "" and the picture is treated as absent.
        mSelectedImageFilePath = mDrafts.getString(this.getChatNumber() + "_pic", ""); // 读取草稿图片
        // With nothing forwarded, the saved text draft for this chat is used, and the protocol
        // goes back to 0.
        if (mForwardSms == null) {
            mForwardSms = mDrafts.getString(this.getChatNumber(), null);
            mForwardProtocol = 0;
        }
        // Name and number are stored in PerfStatus, so other code reading that file sees which
        // chat is open.
        mPrefs.edit().putString("name", this.getChatName()).commit();
        mPrefs.edit().putString("phoneno", this.getChatNumber()).commit();
        MyLog.d(TAG, "chat number " + this.getChatNumber() + " name " + this.getChatName());

        // Builds the layout; everything that touches views must come after this call.
        showWholeThreadView();
    }

    /**
     * Registers one receiver for all refresh, status, progress, audio, login and wish-result
     * actions used by this screen. The null check keeps a single receiver instance across calls.
     */
    private void registerReceivers() {
        if (mChatsRefreshRec == null) {
            mChatsRefreshRec = ReceiverFactory.create(62);
        }

        IntentFilter intentFilter = new IntentFilter(
                "weiyouChatsBoxRefresh");
        intentFilter.addAction("weiyouUpdateSmsStatus");
        intentFilter.addAction("weiyouActionRemoveSmsFinish");
        intentFilter.addAction("weiyouActionOnLine");
        intentFilter.addAction("weiyouActionBigMsgProgress");
        intentFilter.addAction("weiyouActionHideAudioImageView");
        intentFilter.addAction("weiyouActionCancelAudioFinish");
        intentFilter.addAction("weiyouActionSenderCancelAudio");
        intentFilter.addAction("weiyouActionUpdateAudioRemainTime");
        intentFilter.addAction("weiyouActionEndAudio");
        intentFilter.addAction("weiyouActionLoadMoreConversation");
        intentFilter.addAction("weiyouActionThumnailDownloadFinish");
        intentFilter.addAction("weiyouActionForceExit");
        intentFilter.addAction("weiyouActionLoginFail");
        intentFilter.addAction("weiyouActionChatsBoxContentRefresh");
        intentFilter.addAction("weiyouActionWishSendSuccess");
        intentFilter.addAction("weiyouActionWishSendFail");
        intentFilter.addAction("weiyouActionBigWishProgress");
        intentFilter.addAction("weiyouActionGetFilteredPhoto");

        this.registerReceiver(mChatsRefreshRec, intentFilter);
    }

    /**
     * The receiver is unregistered before super.onDestroy. hideNotifyView also cancels the relogin
     * timer, whose task would otherwise keep calling runOnUiThread.
     */
    public void onDestroy() {
        MyLog.d(TAG, "ChatsBox - onDestroy()!");
        unregisterReceivers();
        hideNotifyView();
        super.onDestroy();
    }

    private void unregisterReceivers() {
        if (mChatsRefreshRec != null) {
            unregisterReceiver(mChatsRefreshRec);
            mChatsRefreshRec = null;
        }
    }

    /**
     * Runs when the activity is reused for another chat: the forwarded body, subject and protocol
     * are read the same way as in openThread, and then changeThread switches the screen over.
     */
    public void onNewIntent(Intent intent) {
        mForwardSms = mRunnings.getString("SmsBody", null);
        mForwardSubject = mRunnings.getString("SmsSubject", null);
        mForwardProtocol = mRunnings.getInt("SmsProtocol", 0);
        mRunnings.edit().remove("SmsBody").commit();
        MyLog.d(TAG, "onNewIntent() " + mForwardSubject);
        changeThread(intent);
    }

    /**
     * The member list is read again on every start, so a member list changed by another screen
     * shows up when returning here.
     */
    public void onStart() {
        super.onStart();
        MyLog.d(TAG, "ChatsBox - onStart()!");
        checkBackground();
        acquireMembersData();
    }


    // onResume() is always called, even on orientation change
    @SuppressWarnings("deprecation")
    public void onResume() {
        super.onResume();
        MyLog.d(TAG, "ChatsBox - onResume()!");
        UIUtil.serviceStopped(mContext);
        // Locks the screen to portrait on each resume.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * When the emoticon panel is open, Back only closes it; otherwise playback stops before the
     * activity is left.
     */
    public void onBackPressed() {
        MyLog.d(TAG, "onBackPressed!");
        if(mHorizontalScrollLayoutLinerLayout.getVisibility() == View.VISIBLE){
            mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
        }else{
            closeAudioPlayer();
            super.onBackPressed();
        }
    }

    /**
     * Stops sensor listening, playback and recording when the screen goes to the background. The
     * recorder closes with isSave true, so a clip longer than one second is kept.
     */
    public void onPause() {
        super.onPause();
        unregisterSensorListener();
        MyLog.d(TAG, "ChatsBox - onPause()!");

        if (mMediaPlayer != null) {
            closeAudioPlayer(); // Close Audio Player
        }

        if (mAudioRecorder != null) {
            closeAudioRecorder(true, false); // Close Audio Recorder
        }
    }

    /**
     * Request code 1 is the album pick and 3 the camera; both hand the image to
     * UIUtil.filterPicture with this class name, and getFilteredPhoto takes the filtered path. The
     * second switch acts on the result code whatever the request was.
     */
    protected void onActivityResult(int requestCode, int resultCode,
            Intent returnedIntent) {
        MyLog.d(TAG, "onActivityReslut " + resultCode + " " + requestCode);
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        String path = null;
        switch (requestCode) {
            case 1: {
                if (resultCode == RESULT_OK) {
                    Uri u = returnedIntent.getData();
                    path = FileUtil.getPathFromUri(u,mContext);
                    UIUtil.filterPicture(mContext, path, 1, mContext.getComponentName().getClassName());
                }

            }
                break;
            case 3: {
                if (resultCode == RESULT_OK) {
                    // The camera writes to weiyou/weiyou image/cap_tmp.jpg on external storage;
                    // mkdirs makes sure the folder exists before the file is checked.
                    File path2 = new File(Environment.getExternalStorageDirectory(),  "weiyou/weiyou image");
                    path2.mkdirs();
                    File file = new File(path2, "cap_tmp.jpg");
                    MyLog.d(TAG, "camera take path " + file.getAbsolutePath());
                    if (file.exists()) {
                        UIUtil.filterPicture(mContext, file.getAbsolutePath(), 3, mContext.getComponentName().getClassName());
                    }
                }
                // Focus returns to the edit text whether or not the shot succeeded.
                mSendEditText.requestFocus();
            }
                break;
        }

        switch (resultCode) {
            case 7:
                // Result code 7 from a started screen closes this one too.
                finish();
                break;
            case 9:
                MyLog.d(TAG, "add_wish_buddy");
                // Result code 9 carries a new member list. setIntent is needed because
                // acquireMembersData reads "SmsAddress" from getIntent().
                this.setIntent(returnedIntent);
                acquireMembersData();
                break;
            default:
                break;
        }
    }

    /**
     * Takes the filtered picture path and shows it as the attached picture.
     */
    public void getFilteredPhoto(String filterPicuterPath){
        displayPictureAboveText(filterPicuterPath, 1);
    }
    /**
     * Shows the picture at a fixed dp width above the text, switching back to text mode first if
     * audio mode is active, and records the path as the picture to send. A missing file only shows
     * a toast.
     */
    private void displayPictureAboveText(String path, int protocolImage) {
        if (FileUtil.isFileExists(path)) {
            if (!mTextAndImageInputMode) {
                changeTextMicInputMode();
                mSendEditText.requestFocus();
                mInputmm.showSoftInput(mSendEditText, 0);
            }
            Bitmap image = BitmapUtil.getAvatarBitmap(path,mContext);
            int edgeW = UIUtil.getPixel(INPUT_PICTURE_SIZE,mContext);
            // Height keeps the aspect ratio before the dp conversion: an 800x600 picture gives
            // 140*600/800 = 105 dp against 140 dp wide.
            int edgeH = UIUtil.getPixel(INPUT_PICTURE_SIZE * image.getHeight()/ image.getWidth(),mContext);

            Bitmap scaleImage = BitmapUtil.scaleImage(image, edgeW, edgeH);

            BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), scaleImage);

            bitmapDrawable.setBounds(0, 0, edgeW, edgeH);
            mImageInput.setImageDrawable(bitmapDrawable);
            mSelectedImageFilePath = path;
            changeSendButton(true);
            // Registered so a long press offers the remove item from onCreateContextMenu.
            registerForContextMenu(mImageInput);
        } else {
            showToast(R.string.open_image_failed);
        }
    }

    /**
     * Replaces the text panel with the recorded clip's bubble, showing its length in whole seconds
     * followed by a double quote, and enables send. Registering the bubble for a context menu lets
     * the remove item drop the clip.
     */
    private void displayAudioWish(String path){
        if(FileUtil.isFileExists(path)){
            mAudioWishRL.setVisibility(View.VISIBLE);
            mTextInputRL.setVisibility(View.INVISIBLE);
            mSelectedAudioFilePath = path;
            int duration = UIUtil.getFileDuration(2, path);
            mAudioTV.setText(duration  + "\"");
            mMicInputRL.setVisibility(View.INVISIBLE);
            mSendRL.setVisibility(View.VISIBLE);
            changeSendButton(true);
            registerForContextMenu(mAudioWishRL);
        } else {
           showToast(R.string.open_image_failed);
        }
    }


    /**
     * Before sending, a picture (protocol 1) is scaled to fit 600x800 and saved under a SHA1 name,
     * and audio (protocol 2) is copied to the app's folder, each step skipped when the file
     * already sits there and is not a temp file. A null saved path shows a send failure and
     * nothing is sent.
     */
    public void saveAndUploadAttachment(String path, String subject, int protocol) {
        if (FileUtil.isFileExists(path)) {
            String tmpPath = path;
            switch (protocol) { // For image, create a compressed image
                case 1:
                    if (!UIUtil.alreadyExistInVliaoDirButNotTmpFile(path, protocol)) {
                        Bitmap bitmap = BitmapUtil.scaleOperateImage(path, 600f, 800f);
                        tmpPath = FileUtil.saveImageToSDCardWithSHA1Name(bitmap, mContext, false, 1);
                        if (bitmap != null) {
                            // The scaled bitmap is only needed for the save, so it is recycled at
                            // once to free its memory.
                            bitmap.recycle();
                        }
                    }
                    break;
                case 2: // For audio, move the voice to destination
                    if (!UIUtil.alreadyExistInVliaoDirButNotTmpFile(path, protocol)) {
                        tmpPath = UIUtil.saveAttachmentToSDCard(mContext, path, protocol);
                    }
                    break;
                default:
            }
            if (tmpPath == null) {
                showToast(R.string.send_image_failed);
            } else {
                notifyAttachmentSend(mMemberIdArray, tmpPath, subject, protocol);
            }
        } else {
            showToast(R.string.open_image_failed);
        }
    }
    
   
    /**
     * Every registered view gets the same single remove item.
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, R.id.item_remove_sms, 0, R.string.menu_remove_sms);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);

    }

    /**
     * Only the exit item is handled here; other items go to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.item_exit:
                showDialog(SHUTDOWN_SERVICE_DIALOG); // Shutdown service
                break;
            default:
                result = super.onOptionsItemSelected(item); // Let super handle default menu items.
                break;
        }

        return result;
    }

    /**
     * The resend and forward items read mSelectedItem, so they need a row map with SmsId, SmsBody
     * and SmsProtocol in it; copy and remove act on the input area instead.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.item_resend: // Resend button text
                resendTextSms();
                break;
            case R.id.item_copy:
                if (mSendEditText.getText() != null) {
                    mClipboard.setText(mSendEditText.getText().toString());
                }
                break;
            case R.id.item_forward: {
                // Forward Text; to the favourites
                Intent intent = new Intent(mContext, FavoritesView.class);
                intent.putExtra("SmsBody", mSelectedItem.get("SmsBody").toString());
                intent.putExtra("SmsProtocol", (Integer) mSelectedItem.get("SmsProtocol"));
                intent.putExtra("Title", mContext.getText(R.string.forward_to_fav));
                intent.putExtra("IsOnLine", mOnLine);
                mContext.startActivity(intent);
                break;
            }
            // Removes the attachment of the current mode: the picture in text mode, or the clip in
            // audio mode, where the mic panel comes back and the send panel hides.
            case R.id.item_remove_sms: // Remove sms
                if(mTextAndImageInputMode){
                    mImageInput.setImageDrawable(null);
                    mSelectedImageFilePath = null;      
                }else{
                    mAudioWishRL.setVisibility(View.INVISIBLE);
                    mSelectedAudioFilePath = null;
                    mMicInputRL.setVisibility(View.VISIBLE);
                    mSendRL.setVisibility(View.GONE);
                }
                break;
            case R.id.item_forward_attachment: {
                // If it is something related to image and audio
                if (item.getTitle().equals(
                        mContext.getText(R.string.menu_forward))) {
                    Intent intent = new Intent(mContext, FavoritesView.class);
                    intent.putExtra("SmsBody", mSelectedItem.get("SmsBody").toString());
                    intent.putExtra("SmsProtocol", (Integer) mSelectedItem.get("SmsProtocol"));
                    intent.putExtra("Title", mContext.getText(R.string.forward_to_fav));
                    intent.putExtra("SmsSubject", (String) mSelectedItem.get("SmsSubject"));
                    MyLog.d(TAG, "Forward Subject " + (String) mSelectedItem.get("SmsSubject"));
                    intent.putExtra("IsOnLine", mOnLine);
                    mContext.startActivity(intent);
                } else {
                    MyLog.d(TAG, "perform download!");
                    View view = (View) mSelectedItem.get("View");
                    int type = (Integer) mSelectedItem.get("SmsType");
                    String body = (String) mSelectedItem.get("SmsBody");
                    long lid = (Long) mSelectedItem.get("SmsId");
                    TextView tv_tip = (TextView) view.findViewById(R.id.tv_tip);
                    // A download starts only for rows of type 1 that UIUtil.checkNeedDownload
                    // accepts and whose tip does not already begin with the downloading text, so a
                    // second tap does not request the file again.
                    if (type == 1 && UIUtil.checkNeedDownload(body)
                            && !tv_tip.getText().toString().startsWith(mContext.getString(R.string.downloading))) {
                        tv_tip.setText(mContext.getText(R.string.downloading) + "(0%)");
                        String suffix = (String) mSelectedItem.get("SmsSubject");
                        // The suffix is the text after the last dot of the subject, with jpeg
                        // mapped to jpg, so "trip.jpeg" sends "jpg"; a subject without a dot sends
                        // the whole subject.
                        suffix = suffix.substring(suffix.lastIndexOf(".") + 1);
                        MyLog.d(TAG, "subject " + (String) mSelectedItem.get("SmsSubject") + " suffix " + suffix);
                        if (suffix.equals("jpeg")) {
                            suffix = "jpg";
                        }
                        Intent intent = new Intent("weiyouUserLogInAndOut");
                        intent.putExtra("ActionType", 26); // Download audio or image according to sms id
                        intent.putExtra("par1", lid);
                        intent.putExtra("par2", suffix);
                        intent.putExtra("par3", body);
                        mContext.sendBroadcast(intent);
                    }
                }
                break;
            }
            default:
                result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Asks the service to resend the message, marks the row as sending (type 4) and starts a
     * HideTask for it, stored in both maps so restartHideTimer can find them. It then broadcasts
     * action type 55 with id, chat number and body.
     */
    private void resendTextSms() {
        Long lid = (Long) mSelectedItem.get("SmsId");
        String smsBody = (String) mSelectedItem.get("SmsBody");
        WeiyouService.mTabCollection.resendMultiChatSms(lid);
        changeItemStatus(mSelectedItem, 4, lid);

        Timer hideTimer = new Timer();
        mTimerMap.put(lid, hideTimer);
        HideTask hideTask = new HideTask(mContext, lid);
        mTaskMap.put(lid, hideTask);
        hideTimer.schedule(hideTask, HIDE_DELAY);

        Intent intent = new Intent("weiyouUserLogInAndOut");
        intent.putExtra("ActionType", 55);
        intent.putExtra("par1", lid);
        intent.putExtra("par2", getChatNumber());
        intent.putExtra("par3", smsBody);
        mContext.sendBroadcast(intent);
    }

    /**
     * Stores the new type in the row map and updates the row only while its view still shows this
     * id; only type 4 has a visual change, the sending text and icon.
     */
    private void changeItemStatus(HashMap<String, Object> item, int type, Long lid) {
        item.put("SmsType", type);
        View view = (View) item.get("View");
        boolean visible = lid.equals(Long.parseLong(view.getContentDescription().toString()));
        if (view != null && visible) {
            TextView statusTV = (TextView) view.findViewById(R.id.tv_status);
            ImageView iv = (ImageView) view.findViewById(R.id.img_sms_status);
            switch (type) {
                case 4:
                    statusTV.setVisibility(View.VISIBLE);
                    statusTV.setText(R.string.status_sms_sending);
                    iv.setImageResource(R.drawable.q_sending_l);
                    break;
                default:
            }
        }
    }

  

   
    protected void addEmoticonAt(int pos) {
        // Inserts the emoticon's text code at the caret with an ImageSpan over all of it, so the
        // field shows the picture while the text keeps the code that is sent.
        Spannable ss = new SpannableString(StringUtil.EMOTION_TEXT[pos]);
        Drawable d = mContext.getResources().getDrawable(StringUtil.EMOTICON_DRAW[pos]);
        d.setBounds(0, 0, UIUtil.getPixel(EDITTEXT_EMOTICON_WIDTH, mContext), UIUtil.getPixel(EDITTEXT_EMOTICON_WIDTH, mContext));
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
        ss.setSpan(span, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int start = mSendEditText.getSelectionStart();
        mSendEditText.getEditableText().insert(start, ss);
        // Picking an emoticon in audio mode switches to text mode and brings up the keyboard.
        if(!mTextAndImageInputMode){
            changeTextMicInputMode();
            mSendEditText.requestFocus();
            mInputmm.showSoftInput(mSendEditText, 0);
        }
    }

  
    /*
     * 打开聊天输入界面
     */
    private void showWholeThreadView() {
        // Inflates the wish editor and wires every view and listener. The panel methods called
        // near the end (changeToAudioInputMode, the upload click) use views found earlier here, so
        // the lookups must stay first.
        MyLog.d(TAG, "showWholeThreadView() - open thread no " + getChatNumber());

        this.setContentView(R.layout.main_wishes_edit);

        // Pending hide timers from an earlier build are forgotten, since their row views no longer
        // exist.
        mTimerMap.clear();
        mTaskMap.clear();

        /*
         * findViewById for Input View
         */
        mRootResizedRL = (ResizedRelativeLayout) findViewById(R.id.wish_edit_root_layout);
        mOuterLayout = (RelativeLayout) findViewById(R.id.rl_outer); // Outer Layout
        mHeaderRL = (RelativeLayout) this.findViewById(R.id.rl_header); // Header Layout
        mHeaderGap = (TextView) findViewById(R.id.tv_header_gap);

        mInputRL = (RelativeLayout) findViewById(R.id.rl_input);

        mSendEditText = (EditText) findViewById(R.id.et_textinput);
        mImageInput = (ImageView) findViewById(R.id.iv_imageinput);
        mSendButton = (Button) findViewById(R.id.bt_send);
        mSendToTextView = (TextView) findViewById(R.id.tv_sendto);
        mUploadImageView = (ImageView) findViewById(R.id.image_upload);
        mSwitchImageView = (ImageView) findViewById(R.id.image_switch);

        mBackButton = (ImageView) findViewById(R.id.bt_left);
        mWishDetailButton = (ImageView) findViewById(R.id.bt_right);
        
        mPreButton = (Button) findViewById(R.id.bt_pre_backgroud);
        mNextButton = (Button) findViewById(R.id.bt_next_backgroud);
        
        mAudioWishRL = (RelativeLayout) findViewById(R.id.rl_audio_wish);
        mAudioWishBgRL = (RelativeLayout) findViewById(R.id.rl_audio_bg);
        // The audio bubble gets a random background each time the layout is built.
        mAudioWishBgRL.setBackgroundResource(UIUtil.getRandomWishAudioBackground());
        mAudioTV = (TextView) findViewById(R.id.tv_duration);
        mAudioWishRL.setVisibility(View.INVISIBLE);
        mAudioIconIV = (ImageView) mAudioWishRL.findViewById(R.id.iv_audio_icon);
        // The stop icon only shows while a clip plays, so the icon starts empty.
        mAudioIconIV.setImageResource(0);
        
       
        mLittlePointRelativeLayout = (LinearLayout) findViewById(R.id.ll_littlepoint);
        mHorizontalScrollLayoutLinerLayout = (RelativeLayout) findViewById(R.id.ll_horizontalScrollLayout);
        mGridViewScrollLayout = (DynamicHorizontalScrollLayout)findViewById(R.id.emotion_gridviewscrollview);
        // Lets the scroll layout go past its edges; setGridViewInScrollLayout turns this off when
        // there is a single page.
        mGridViewScrollLayout.setOutBoundary(true);

        this.setGridViewInScrollLayout();

        // Toggles playback of the recorded clip; the icon is set after the call because playAudio
        // only sets mAudioOpen once playback has started.
        mAudioWishRL.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                MyLog.d(TAG, "play audio");
                if(mSelectedAudioFilePath != null){
                    if(!mAudioOpen){
                         playAudio(mSelectedAudioFilePath);
                    }else{
                         closeAudioPlayer();
                    }                 
                    mAudioIconIV.setImageResource(mAudioOpen ? R.drawable.mic_stop_btn : 0);
                }
            }
        });
        mMicRemainSecondsTextView = (TextView) findViewById(R.id.tv_remain_counter);
        mAudioRecorderRL = (RelativeLayout) findViewById(R.id.rl_audio_recorder);

        mMicVolumnImageView = (ImageView) findViewById(R.id.iv_audio);
        // Only logs the touch position and returns false, so the touch is not consumed.
        mMicVolumnImageView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                MyLog.d(TAG,"MotionEvent " + event.getX()  + " " +  event.getY());
                return false;
            }
        });


        // Compares the new and old root heights to tell the handler which way the layout changed.
        mRootResizedRL.setOnResizeListener(new OnResizeListener() {
            public void OnResize(int w, int h, int oldw, int oldh) {
                int change = MSG_RESIZED_BIGGER;
                if(h < oldh){
                    change = MSG_RESIZED_SMALLER;
                }
                Message msg = new Message();
                msg.what = MSG_RESIZED;
                msg.arg1 = change;
                mHandler.sendMessage(msg);
            }
        });
        mBackButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mContext.onBackPressed();
            }
        });
        // Opens the member screen with request code 0; a result code 9 there updates the members
        // in onActivityResult.
        mWishDetailButton.setOnClickListener(new OnClickListener()  {
            public void onClick(View view) {
                Intent intent = new Intent(mContext.getApplicationContext(),WishMembersView.class);
                intent.putExtra("UserWeiboId", mMemberIdArray);
                mContext.startActivityForResult(intent, 0);
            }
        });

        // Opens the viewer for the attached picture.
        mImageInput.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                if(mSelectedImageFilePath != null){
                    UIUtil.openImageViewer(mContext, mSelectedImageFilePath, "");
                }
            }
        });
        mPreButton.setOnClickListener(new OnClickListener(){

            public void onClick(View v) {
                // Steps back through the four backgrounds and wraps around: from index 0 it goes
                // to -1 and then to 3.
                mInputBackIndex --;
                mInputBackIndex = (mInputBackIndex < 0) ? mInputBackNum - 1 : mInputBackIndex;
                mInputRL.setBackgroundResource(mInputBackId[mInputBackIndex]);
                MyLog.d(TAG, "now back index : " + mInputBackIndex);
            }
        });
        
        mNextButton.setOnClickListener(new OnClickListener(){

            public void onClick(View v) {
                // Steps forward and wraps around: from index 3 it goes to 4, which is not below 4,
                // so it becomes 0.
                mInputBackIndex ++;
                mInputBackIndex = (mInputBackIndex >= mInputBackNum) ? 0 : mInputBackIndex;
                mInputRL.setBackgroundResource(mInputBackId[mInputBackIndex]);
                MyLog.d(TAG, "now back index : " + mInputBackIndex);
            }
        });
        
        
        mTextInputRL = (ScrollView) findViewById(R.id.sv_input);

        mSendRL = (RelativeLayout) findViewById(R.id.rl_inputold);
        mMicInputRL = (RelativeLayout) findViewById(R.id.rl_audio_input);
        mMicInputTextView = (TextView) findViewById(R.id.tv_mic_text);
        mMicInputTextView.setText(R.string.press_to_talk);
        mMicInputButton = (ImageView) findViewById(R.id.bt_audio);
        // Hold-to-talk: ACTION_DOWN opens the recorder and ACTION_UP closes it. On every event,
        // including moves, the icon shows cancel while the finger is inside mAudioRecorderRL and
        // the current volume otherwise. Returning true keeps the following events of the gesture
        // coming to this listener.
        mMicInputButton.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                boolean saveFlag = false;
                closeSelectList(); // Close select list
                // Without an SD card nothing is recorded, and each event of the gesture shows the
                // toast.
                if (UIUtil.isSdcardAbsent()) {
                    mIsAudioRecorderOn = false; // Do not record audio
                    showToast(R.string.sdcard_failed);
                } else {
                    if (mAudioRecorderRL != null) {
                        if (isInTheSqure(mAudioRecorderRL, event)) {
                            mMicVolumnImageView.setImageResource(R.drawable.mic_cancel);
                        } else {
                            displayAudioVolumeChange(); // Show the current recording volume
                        }
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (micEndTimer != null) {
                                micEndTimer.cancel();
                                micEndTimer = null;
                            }
                            openAudioRecorder();
                            break;
                        case MotionEvent.ACTION_UP:
                            // Releasing inside mAudioRecorderRL cancels the clip. saveFlag is
                            // false, so the call saves exactly when not cancelled.
                            boolean isCanceled = isInTheSqure(mAudioRecorderRL, event);
                            closeAudioRecorder(!isCanceled ? true : saveFlag, isCanceled);
                            break;
                        default:
                            break;
                    }
                }
                return true;
            }
        });

        // A tap on the text closes the attach list and the emoticon panel and resets the caret
        // memory used by the delete key check.
        mSendEditText.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mLastSelectionStart = -1;
                closeSelectList();
                mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
            }
        });
        // Length watcher built with 600 and a message formatted with 300 and 600;
        // changeToTextInputMode sets the same values again.
        mSendETTextWatcher = new MyMaxLengthTextWatcher(mContext,
                600, String
                        .format(
                                mContext
                                        .getString(R.string.max_length_limit_different),
                                300, 600),
                false);
        mSendEditText.addTextChangedListener(mSendETTextWatcher);
        mSendEditText.addTextChangedListener(new TextWatcher() {
            // After the text changed
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            // Send is enabled when there is text, an attached picture or an attached clip.
            public void afterTextChanged(Editable s) {
                boolean hasContency = s.length() > 0
                        || StringUtil.isNotBlank(mSelectedImageFilePath)
                        || StringUtil.isNotBlank(mSelectedAudioFilePath);
                changeSendButton(hasContency);
            }
        });
        // Starts disabled until text or an attachment is present.
        changeSendButton(false);

        mSendEditText.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actioncode,
                    KeyEvent event) {
                MyLog.d(TAG, "Editor Action code " + actioncode);
                // Tests the IME_ACTION_SEND bits of the action code. Returning false lets the
                // editor go on with its own handling of the action.
                if ((actioncode & EditorInfo.IME_ACTION_SEND) == EditorInfo.IME_ACTION_SEND) {                 
                    mSendButton.performClick();
                    mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
                    // Hide soft keyboard after sending
                }
                return false;
            }
        });
        mSendEditText.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Asks to delete the picture only when Delete comes with the caret at 0 and the
                // caret was already at 0 (or reset by a tap) on the previous key, and a left
                // compound drawable is set.
                if (keyCode == android.view.KeyEvent.KEYCODE_DEL
                        && mSendEditText.getSelectionStart() == 0
                        && mLastSelectionStart <= 0) {
                    MyLog.d(TAG, "KeyCode is " + keyCode);
                    if (mSendEditText.getCompoundDrawables()[0] != null) {
                        showDialog(CONFIRM_DELETE_PICTURE_DIALOG);
                    }
                }
                // Stored after the check so the next key event can compare with this one.
                mLastSelectionStart = mSendEditText.getSelectionStart();
                return false;
            }
        });

        // The editor opens in audio mode.
        changeToAudioInputMode();
        mSwitchImageView.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Toggles mode and, on arriving in text mode, focuses the field and shows the
                // keyboard.
                changeTextMicInputMode(); 
                if (mTextAndImageInputMode) {
                    mSendEditText.requestFocus();
                    mInputmm.showSoftInput(mSendEditText, 0);
                }

            }
        });

        mUploadImageView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The attach list and its three listeners are built the first time only; later
                // clicks just open or close it.
                if (mSelectList == null) {
                    mSelectList = (LinearLayout) mContext.findViewById(R.id.ll_select);
                    mSlideInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in);
                    mSlideOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.transparent_out);
                    RelativeLayout emoticonRL = (RelativeLayout) mSelectList.findViewById(R.id.rl_emoticon);
                    emoticonRL.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            // Emoticon entry: switches to text mode, hides the keyboard and opens
                            // the emoticon panel in its place.
                            emoticonIV.setPressed(true);
                            changeToTextInputMode();
                            mSendEditText.requestFocus();
                            mHorizontalScrollLayoutLinerLayout.setVisibility(View.VISIBLE);
                            mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
                            
                            closeSelectList();
                        }
                    });
                    emoticonIV = (ImageView) mSelectList.findViewById(R.id.iv_emoji);
                    photoIV = (ImageView) mSelectList.findViewById(R.id.iv_photo);
                    RelativeLayout photoRl = (RelativeLayout) mSelectList.findViewById(R.id.rl_photo);
                    photoRl.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {  
                            photoIV.setPressed(true);
                            // Camera entry needs the SD card; without it only a toast is shown.
                            if (UIUtil.isSdcardAbsent()) {
                                mIsAudioRecorderOn = false;
                                showToast(R.string.sdcard_failed_camera);
                            } else {
                                mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
                                UIUtil.notifyServerFrontBackStatus(mContext, 2, SingleChatsBox.class);
                                UIUtil.takeCamera(mContext);
                            }
                            closeSelectList();
                        }
                    });
                    galleryIV = (ImageView) mSelectList.findViewById(R.id.iv_gallery);
                    RelativeLayout galleryRl = (RelativeLayout) mSelectList.findViewById(R.id.rl_gallery);
                    galleryRl.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            galleryIV.setPressed(true);
                            UIUtil.notifyServerFrontBackStatus(mContext, 2, SingleChatsBox.class);
                            UIUtil.selectPictureFromAlbum(mContext);
                            closeSelectList();
                        }
                    });
                }
                if (mSelectList.getVisibility() == View.VISIBLE) {
                    closeSelectList();
                } else {
                    mSelectList.startAnimation(mSlideInAnimation);
                    mSelectList.setVisibility(View.VISIBLE);
                }
            }
        });

        // Clicked once during setup so the attach list is built and its visibility toggled before
        // the user touches anything.
        mUploadImageView.performClick();

        mSendButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // In text mode a picture takes priority: it is sent with the typed text as
                // subject, or the share-image text when nothing is typed. Without a picture the
                // text is sent. In audio mode the recorded clip is sent with an empty subject.
                if (mTextAndImageInputMode) {
                    if(StringUtil.isNotBlank(mSelectedImageFilePath)){
                        // Send Picture
                        String subject = mSendEditText.getText().toString();
                        MyLog.d(TAG, "Send Image " + mSelectedImageFilePath + " with subject " + subject);
                        if(subject.length() == 0) {
                            subject = getString(R.string.share_image);
                        }
                        saveAndUploadAttachment(mSelectedImageFilePath, subject, 1);             
                    } else if (mSendEditText.getTextSize() > 0) {
                        sendTextSms(mSendEditText.getText().toString());
                    }
                } else {
                    saveAndUploadAttachment(mSelectedAudioFilePath, "", 2);
                }
            }
        });
    }

    /**
     * True for the delete cell, the last of each 28-cell page: positions 27, 55 and 83 give true,
     * 26 does not.
     */
    public boolean isDelPosition(int position){
        return position % mPageSize == mPageSize - 1;
    }

    /**
     * Builds one 7-column GridView per page of 27 emoticons and adds them to the scroll layout.
     * The page count rounds up: for 60 emoticons, 60/27 = 2 with 6 left over, so 3 pages.
     */
    private void setGridViewInScrollLayout() {
        int typesPerPage = mPageSize - 1;
        int totalSize = StringUtil.EMOTICON_DRAW.length;
        mPageCount = (int) Math.floor(totalSize / typesPerPage);
        mPageCount+=(totalSize % typesPerPage == 0 ? 0 : 1);
        if(mPageCount == 1){
            mGridViewScrollLayout.setOutBoundary(false);
        }
        MyLog.d(TAG, "mPageCount" + mPageCount);
        mGridAvatar = new GridView[mPageCount];
        mImageAdapter = new ImageAdapter[mPageCount];
        for (int i = 0; i < mPageCount; i++) {
            mGridAvatar[i] = new GridView(mContext);
            mGridAvatar[i].setNumColumns(7);
            mGridAvatar[i].setPadding(UIUtil.getPixel(15, mContext), UIUtil.getPixel(10, mContext), UIUtil.getPixel(
                    15, mContext), UIUtil.getPixel(10, mContext));
            mGridAvatar[i].setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            mGridAvatar[i].setVerticalSpacing(UIUtil.getPixel(15, mContext));
            mGridAvatar[i].setSelector(new ColorDrawable(0));
            mGridAvatar[i].setClickable(true);
            mGridAvatar[i].setHorizontalSpacing(UIUtil.getPixel(13, mContext));
            // Height is 28/7 = 4 rows of emotion_width plus 80 dp; both the panel and the scroll
            // layout get it.
            int gridHeight = (int) (mPageSize / 7 * mContext.getResources().getDimension(R.dimen.emotion_width)) + UIUtil.getPixel(80, mContext);
            MyLog.d(TAG, "gridHeight " + gridHeight + " gv_avater " + mGridAvatar[i]);
            mHorizontalScrollLayoutLinerLayout.getLayoutParams().height = gridHeight;
            mGridViewScrollLayout.getLayoutParams().height = gridHeight;
            mImageAdapter[i] = new ImageAdapter(mContext, i);
            mGridAvatar[i].setAdapter(mImageAdapter[i]);
            mGridAvatar[i].setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    MyLog.d(TAG, "onItemClick position " + position);                 
                    // i counts 28 cells per page, and subtracting the page number skips one delete
                    // cell per earlier page: cell 3 on page 2 gives i = 59, list index 57 = 2*27 +
                    // 3.
                    int i = position + mGridViewScrollLayout.mCurrentScreen * mPageSize;
                    if(isDelPosition(i)){ 
                        View focusView=getCurrentFocus();
                        // Delete is sent as a key event to the focused view, which removes the
                        // character (or emoticon span) before the caret.
                        focusView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    }else{
                        if((i-mGridViewScrollLayout.mCurrentScreen)<StringUtil.EMOTICON_DRAW.length){
                            int listposition=i-mGridViewScrollLayout.mCurrentScreen;
                            addEmoticonAt(listposition);                         
                        }
                    }
                }
            });
            mGridViewScrollLayout.addView(mGridAvatar[i]);
            if (mPageCount > 1) {
                // With more than one page the dot indicator is drawn, with page 0 marked.
                setCurrentPage(0);
                
            }
        }
        // The dots follow the page the scroll layout reports.
        mGridViewScrollLayout.setPageListener(new DynamicHorizontalScrollLayout.PageListener() {
            public void page(int page) {
                setCurrentPage(page);
            }
        });
    }


    /**
     * Rebuilds the row of page dots, giving the dot whose id equals the page the selected
     * background; with a single page nothing is drawn.
     */
    protected void setCurrentPage(int page) {
        if(mPageCount != 1){
            mLittlePointRelativeLayout.removeAllViews();
            for(int i= 0 ; i < mPageCount;i++){
                mLittlePointImageView = new ImageView(mContext);
                mLittlePointImageView.setBackgroundResource(R.drawable.bg_img_item);
                mLittlePointImageView.setId(i);
                if(mLittlePointImageView.getId() == page){   
                    mLittlePointImageView.setBackgroundResource(R.drawable.bg_img_item_true);
                    }           
                mLittlePointRelativeLayout.addView(mLittlePointImageView);
            }
        }
    }



    /*
     * changeSendButton()
     */
    private void changeSendButton(boolean isEnabled) {
        // Colours and text shadow follow the enabled state so a disabled button looks inactive.
        mSendButton.setEnabled(isEnabled);
        mSendButton.setTextColor(mContext.getResources().getColor(isEnabled ? 
                R.color.send_btn_wish_enable_color : R.color.send_btn_wish_disable_color));
        mSendButton.setShadowLayer(0.5f, 0f, isEnabled ? 2 : -1,
                mContext.getResources().getColor(isEnabled ? R.color.title_shadow_color : R.color.send_btn_wish_disable_shadow_color));
    }

    private void scrollToBottom() {

    }

    /*
     * clearImageAndChange2TextMode(boolean)
     */
    private void clearImageAndChange2TextMode(boolean clear) {
        // Drops the picture, optionally the text, and then switches to text mode.
        clearImageTextMode(clear);
        changeToTextInputMode();
    }

    /*
     * clearImageTextMode()
     */
    private void clearImageTextMode(boolean clear) {
        // Clears the picture path and the left drawable. When the text is kept, the button colour
        // is set from whether any text is left.
        mSelectedImageFilePath = "";
        mSendEditText.setCompoundDrawables(null, null, null, null);
        if (clear) {
            mSendEditText.setText("");
        } else {
            mSendButton.setTextColor(mContext.getResources().getColor(
                    mSendEditText.getText().length() > 0 ? R.color.send_btn_wish_enable_color : R.color.send_btn_wish_disable_color));
        }
    }

    /**
     * Empty input is ignored. The trimmed text goes to the members by broadcast with action type
     * 60 and the background number, and the sending dialog stays until a wish result arrives.
     * mForwardSms is cleared so a forwarded body is not offered again.
     */
    private void sendTextSms(String smsBody) {
        MyLog.d(TAG, "sendTextSms " + smsBody);
        if (smsBody == null || smsBody.length() == 0) {
            return;
        }

        String s = StringUtil.customTrim(smsBody);
        mForwardSms = "";
        showDialog(SENDING_DIALOG);
        Intent intent = new Intent("weiyouUserLogInAndOut");
        intent.putExtra("ActionType", 60);
        intent.putExtra("par1", mMemberIdArray);
        intent.putExtra("par2", s);
        intent.putExtra("Background", (long) (mInputBackIndex + 1));
        MyLog.d(TAG, "mInputBackIndex : " + mInputBackIndex);
        mContext.sendBroadcast(intent);
    }

    /**
     * Flips between the two modes; leaving text mode also clears the left drawable of the field.
     */
    private void changeTextMicInputMode() {
        if (mTextAndImageInputMode) {
            MyLog.d(TAG, "Change to audio");
            mSendEditText.setCompoundDrawables(null, null, null, null);
            changeToAudioInputMode();
        } else {
            MyLog.d(TAG, "Change to text");
            changeToTextInputMode();
            mSwitchImageView.setImageResource(R.drawable.switch_record_icon);
        }
    }

    private void changeToTextInputMode() {
        MyLog.d(TAG, "Change To Text Mode");
        // Text mode resets padding, hint and length limits and drops any recorded clip path, so
        // the send button cannot send an old clip.
        mSendEditText.setPadding(paddingLeft, paddingTopNoImage, padding, paddingBottomNoImage);
        mSendEditText.setHint(R.string.hint_input_sms);

        mTextAndImageInputMode = true;
        mSendETTextWatcher.changeParameters(600,
                String.format(
                        mContext.getString(R.string.max_length_limit_different),
                        300, 600), false);
        mMicInputRL.setVisibility(View.INVISIBLE);
        mSendRL.setVisibility(View.VISIBLE);
        mAudioWishRL.setVisibility(View.INVISIBLE);
        mTextInputRL.setVisibility(View.VISIBLE);
        mSelectedAudioFilePath = "";
        closeSelectList();
        mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
        mSwitchImageView.setImageResource(R.drawable.switch_record_icon);
    }

    private void changeToAudioInputMode() {

        // Audio mode shows the mic panel, hides the text panel and the send row, and hides the
        // keyboard; the attach list and emoticon panel are closed as well.
        mTextAndImageInputMode = false;
        mMicInputRL.setVisibility(View.VISIBLE);
        mSendRL.setVisibility(View.GONE);
        mTextInputRL.setVisibility(View.INVISIBLE);
        mInputmm.hideSoftInputFromWindow(mSendEditText.getWindowToken(), 0);
        closeSelectList();
        mHorizontalScrollLayoutLinerLayout.setVisibility(View.GONE);
        mSwitchImageView.setImageResource(R.drawable.switch_text_icon);
    }

    /**
     * Only a visible list is animated out, so closing twice does not replay the animation.
     */
    private void closeSelectList() {
        if (mSelectList != null) {
            if (mSelectList.getVisibility() == View.VISIBLE) {
                mSelectList.startAnimation(mSlideOutAnimation);
                mSelectList.setVisibility(View.INVISIBLE);  
            }
        }
    }

    private void displayAudioVolumeChange() {
        if (mAudioRecorder != null) {
            int maxAmplitude = mAudioRecorder.getMaxAmplitude();
                // Maps amplitude to 0..4: 20000 gives 20000*5/32767 = 3, so mic_4 is shown; very
                // quiet input gives 0.
                int level = ((maxAmplitude * 5) / MAX_AMPLITUDE) % 5;
                mMicVolumnImageView.setImageResource(mMicVolume[level]);
        }
    }

    /*
     * Toggle speaker mode and apply the volume
     */
    private void changeSpeakerMode() {
        // Flips the speaker flag, tells the user which way it went and applies the matching
        // volume.
        MyLog.d(TAG, "Change Speaker Mode to " + !mIsSpeakerOn);
        mIsSpeakerOn = !mIsSpeakerOn;
        showToast(mIsSpeakerOn ? R.string.speaker_on : R.string.speaker_off);
        runSpeakerMode();
    }

    /**
     * Speaker on uses the full music-stream volume and off uses half, so a stream maximum of 15
     * becomes 7.
     */
    private void runSpeakerMode() {
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 
                mIsSpeakerOn ? maxVolume : maxVolume / 2, 0);
    }

    /*
     * 打开audiorecorder
     */
    private void openAudioRecorder() {
        // The on flag stops a second press from opening another recorder while one runs. Playback
        // is closed first because both use the audio hardware.
        if (!mIsAudioRecorderOn) {
            mIsAudioRecorderOn = true;
            scrollToBottom(); // 滑到底部
            closeAudioPlayer(); // 先关闭播放器
            if (UIUtil.isSdcardAbsent()) {
                mIsAudioRecorderOn = false;
                showToast(R.string.sdcard_failed);
            } else {
                if (mAudioRecorder == null) {
                    mMicVolumnImageView.setVisibility(View.VISIBLE);
                    mMicRemainSecondsTextView.setVisibility(View.INVISIBLE);
                    mMicInputTextView.setText(R.string.release_stop_talk);
                    mMicInputButton.setBackgroundResource(R.drawable.a_mic_btn2);
                    // MediaRecorder must get the source, then the output format, then the encoder,
                    // output file and limits before prepare; any other order makes the calls
                    // throw. Output goes to the shared temp path that recordCurrentPartAudio
                    // reads.
                    mAudioRecorder = new MediaRecorder();
                    mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                    mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    mAudioRecorder.setOutputFile(UIUtil.getAudioTempFilePath());
                    mAudioRecorder.setMaxDuration(MAX_DURATION);
                    // When the 60-second limit is hit, the recording is closed and kept, the same
                    // as a normal release.
                    mAudioRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                        public void onInfo(MediaRecorder recorder, int what, int extra) {
                            switch (what) {
                                case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                                    MyLog.d(TAG, "1 min reached!");
                                    closeAudioRecorder(true, false); // Make sure to stop recording
                                    scrollToBottom(); // 滑到底部
                                    break;
                                default:
                            }
                        }
                    });

                }
                try {
                    // prepare must come before start. A failure in either only prints the stack
                    // trace and leaves the flag on, so the next release still runs
                    // closeAudioRecorder.
                    am.setMode(AudioManager.MODE_NORMAL);
                    mAudioRecorder.prepare();
                    mAudioRecorder.start();
                    MyLog.d(TAG, "Open Audio Recorder!");
                    if (endCounterTimer != null) {
                        endCounterTimer.cancel();
                        endCounterTimer = null;
                    }
                    endCounterTimer = new Timer();
                    // Any earlier countdown is dropped, and a new one fires 50 seconds after start
                    // with 10 seconds left.
                    endCounterTimer.schedule(new EndCounterTimerTask(), WILL_END_DURATION);
                    mMicRemainSeconds = 10;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     * RecordTimerTask()
     */
    class RecordTimerTask extends TimerTask {
        /**
         * Copies what has been recorded so far; recordCurrentPartAudio schedules the next run
         * itself.
         */
        public void run() {
            MyLog.d(TAG, "RecordTimer is triggered!");
            recordCurrentPartAudio(false);
        }
    }

    /**
     * Copies the bytes added to the temp file since mAttachmentOffset into arros and shows the
     * clip bubble. With isEnd false it schedules itself again after 2 seconds; with isEnd true it
     * resets the offset and attachment id for the next recording.
     */
    void recordCurrentPartAudio(boolean isEnd) {
        try {
            MyLog.d(TAG, "Record CurrentPartAudio offset "
                    + mAttachmentOffset + " isEnd " + isEnd);
            RandomAccessFile raf = new RandomAccessFile(
                    UIUtil.getAudioTempFilePath(), "r");
            long endOffsize = raf.length();
            if (endOffsize > 0 && endOffsize > mAttachmentOffset) {
                if (endOffsize > mAttachmentOffset + 1 && !isEnd) {
                    // Unless this is the end, one byte is held back: a file of 5000 bytes at
                    // offset 0 yields 4999 bytes and offset 4999, and the last byte is taken on a
                    // later read.
                    endOffsize--; // Make sure there is some content left
                }
                byte[] buffer = new byte[(int) (endOffsize - mAttachmentOffset)];
                raf.seek(mAttachmentOffset);
                raf.read(buffer, 0, buffer.length);
                arros.write(buffer);
                if(mAttachmentOffset==0){
                    // The first chunk of a recording fixes the timestamp used as the file name in
                    // a cancel.
                    mAttachmentTimestamp = System.currentTimeMillis();
                }
                displayAudioWish(UIUtil.getAudioTempFilePath());
                mAttachmentOffset = (int) endOffsize;
            } else {
                MyLog.w(TAG, "Record output is not updated with file size "
                        + endOffsize + " last offset " + mAttachmentOffset);
            }

            if (!isEnd) {
                if (recordTimer == null) {
                    recordTimer = new Timer();
                }
                recordTimer.schedule(new RecordTimerTask(), 2000L); // 2 seconds
            } else {
                mAttachmentId = -1; // Reset Attachment Id
                mAttachmentOffset = 0; // Reset last offset
            }
            raf.close();

        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e(TAG, "Record Audio File failed!", e);
        }
    }

    /*
     * closeAudioRecord()
     */
    private void closeAudioRecorder(boolean isSave, boolean isCanceled) {
        // Stops and releases the recorder, cancels both timers and restores the mic button. With
        // isSave, a clip longer than one second is kept and a shorter one shows a warning;
        // otherwise a cancel is broadcast when an attachment id exists. Offset and id are reset in
        // every case.
        MyLog.d(TAG, "closeAudioRecorder isSave "+ isSave);
        try {
            if (mIsAudioRecorderOn) {
                mIsAudioRecorderOn = false;
                if (mAudioRecorder != null) {
                    try {
                        // MediaRecorder.stop throws a RuntimeException when almost nothing was
                        // recorded; it is logged so release still runs.
                        mAudioRecorder.stop();
                    } catch (RuntimeException e) {
                        MyLog.e(TAG, "closeAudioRecorder stop", e);
                    }
                    mAudioRecorder.release();
                    mAudioRecorder = null;
                    if (recordTimer != null) {
                        recordTimer.cancel();
                        recordTimer = null;
                    }
                    if (endCounterTimer != null) {
                        endCounterTimer.cancel();
                        endCounterTimer = null;
                    }
                    mMicInputTextView.setText(R.string.press_to_talk);
                    mMicInputButton.setBackgroundResource(R.drawable.a_mic_btn);
                    if (isSave) {
                        if (UIUtil.getFileDuration(2,
                                UIUtil.getAudioTempFilePath()) > 1) {
                            hideAudioMicImageView(); // 隐藏相应的audio image view
                            MyLog.d(TAG, "Active call recordCurrentPartAudio");
                            recordCurrentPartAudio(true);
                        } else {
                            mMicVolumnImageView.setImageResource(R.drawable.mic_warning);
                            Timer timer = new Timer();
                            TimerTask timerTask = new TimerTask() {
                                public void run() {
                                    mContext.sendBroadcast(new Intent("weiyouActionHideAudioImageView"));
                                }
                            };
                            // The warning icon stays 800 ms, then a broadcast on an action this
                            // screen's receiver is registered for is sent.
                            timer.schedule(timerTask, 800);
                        }
                    } else {
                        hideAudioMicImageView(); // 隐藏相应的audio image view
                        if (isCanceled && mAttachmentId > -1) {
                            // The cancel carries action type 44 with the attachment id, chat
                            // number and the first-chunk timestamp as file name.
                            Intent intent = new Intent("weiyouUserLogInAndOut");
                            intent.putExtra("ThreadCategory", 1);
                            intent.putExtra("ActionType", 44);
                            intent.putExtra("SmsId", mAttachmentId);
                            intent.putExtra("SmsAddress", getChatNumber());
                            intent.putExtra("SmsFileName", Long.toString(mAttachmentTimestamp));
                            mContext.sendBroadcast(intent);                      
                        }
                    }
                    mAttachmentOffset = 0;
                    mAttachmentId = -1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e(TAG, "closeAudioRecorder", e);
        }
    }

    /**
     * The flag keeps register and unregister paired, so each can be called repeatedly without
     * effect.
     */
    private void unregisterSensorListener(){
        if(mIsSensorListenerRegistered){
            mIsSensorListenerRegistered = false;
            mSensorManager.unregisterListener(this);
        }
    }
    private void regiseterSensorListener(){
        if(!mIsSensorListenerRegistered){
            mIsSensorListenerRegistered = true;
            mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_UI);
        }
    }    
    
    /**
     * Unless the "SettingCommon1" preference is set, the proximity sensor is listened to so that
     * holding the phone to the ear can switch the speaker; with it set, half volume is used. Any
     * previous player is released before a new one is made.
     */
    private void playAudio(String path){
        try {
            if (!mPrefs.getBoolean("SettingCommon1", false)) {
                regiseterSensorListener();
            } else {
                mIsSpeakerOn = false;
                runSpeakerMode();
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
            int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            // At zero stream volume the player's own volume is set to 0 as well.
            if(volume == 0) {
                mMediaPlayer.setVolume(volume, volume);
            }

            mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    closeAudioPlayer();
                }
            });        
            // prepare is synchronous, so start follows at once; mAudioOpen turns true only when
            // both succeed.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            mAudioOpen = true;
        } catch (IOException e) {
            MyLog.e(TAG, "playAudio prepare() failed", e);
        }
    }
    /**
     * Stops sensor listening and brings full volume back when the preference chose half. The icon
     * and mAudioOpen are reset only when a player existed.
     */
    private void closeAudioPlayer() {
        unregisterSensorListener();
        if (mPrefs.getBoolean("SettingCommon1", false)) {
            mIsSpeakerOn = true;
            runSpeakerMode();
        }
        if (mMediaPlayer != null) {
            mAudioOpen = false;
            mMediaPlayer.release();
            mMediaPlayer = null;
            mAudioIconIV.setImageResource(0);
        }
    }

    public void setChatNumber(String mChatNumber) {
        this.mChatNumber = mChatNumber;
    }

    public String getChatNumber() {
        return mChatNumber;
    }
    
    
    /**
     * Update the Sms Status: include arrived, delivered, read
     * 
     * @param intent
     */
    public void updateSmsStatus(final Intent intent) {
        // Applies a delivery status update for this chat to every listed message id. Rows whose
        // view is gone get their map updated only; visible rows also restart their hide timer and
        // get their status text and icon redrawn. An unknown id asks refreshCursor to reload the
        // counts and marks.
        String number = intent.getStringExtra("SmsAddress");
        int source = intent.getIntExtra("SmsSource", 0);
        long readtime = intent.getLongExtra("SmsReadTime", 0);
        if (!number.equals(this.getChatNumber())) {
            MyLog.w(TAG, "Not fit sms address for update status " + number);
        } else {
            long[] lidArr = intent.getLongArrayExtra("SmsId");
            int status = intent.getIntExtra("SmsProgress", -1);
            for (long lid : lidArr) {
                HashMap<String, Object> item = mItemMap.get(lid);
                if (item == null) {
                    MyLog.d(TAG, "Invalid sms id, no item found or visiable! " + lid + " " + status);
                    refreshCursor(false);
                    continue;
                }
                Long progress = (Long) item.get("SmsProgress");
                Long size = (Long) item.get("ContentSize");
                int protocol = (Integer) item.get("SmsProtocol");
                View smsView = (View) item.get("View");
                boolean visiable = (lid == Long.parseLong(smsView.getContentDescription().toString()));
                if (smsView == null || !visiable) {
                    MyLog.w(TAG,"refreshSmsStatus() - view is invisible id "+ lid + " status " + status);
                    item.put("SmsSource", source);
                    // status indexes the Sms status arrays, so it must be a valid index into them.
                    item.put("SmsType", Sms.STATUS_TYPE_ARR[status]);
                    if (status == 3) {
                        item.put("SmsRead", 1);
                    }
                } else {
                    restartHideTimer(lid);
                    MyLog.d(TAG, "update sms status " + status + " id " + lid
                            + " type " + Sms.STATUS_TYPE_ARR[status]);
                    TextView statusTV = (TextView) smsView
                            .findViewById(R.id.tv_status);
                    ImageView iv = (ImageView) smsView.findViewById(R.id.img_sms_status); // status icon
                    int type = (Integer) item.get("SmsType");
                    ViewGroup smsRL = (ViewGroup) smsView.findViewById(type == 1 ? R.id.rl_left: R.id.rl_right);
                    // Status 0 or 1 applies only while the row still says sending (type 4); for
                    // protocol 1 or above, status 0 also hides the tip.
                    if (status < 2 && type == 4) {
                        item.put("SmsSource", source);
                        item.put("SmsType", Sms.STATUS_TYPE_ARR[status]);
                        MyLog.d(TAG, "Sms status text " + Sms.STATUS_TEXT_ARR[status]);
                        statusTV.setVisibility(View.VISIBLE);
                        if (source == 1) {
                            iv.setImageResource(Sms.STATUS_LARGE_ICON_ARR[status]);
                            statusTV.setText(Sms.STATUS_TEXT_ARR[status]);
                        } else {
                            iv.setImageResource(Sms.STATUS_LARGE_ICON_ARR[status]);
                            statusTV.setText(Sms.STATUS_TEXT_ARR[status]);
                        }
                        statusTV.append(" ");
                        if (protocol >= 1 && status == 0) {
                            hideTipTextView(smsRL); // hide tip view   
                        }
                    } else {
                        MyLog.d(TAG, "Status >=2 status " + status + " progress " + progress + " size " + size + " protocol " + protocol + " id " + lid);
                        // Update Delivery Status
                        if (status == 2 && Sms.isSendingFinish(protocol, progress, size)) {
                           if(type != 8
                                   && !statusTV.getText().equals(mContext.getString(R.string.status_sms_read))) 
                           { //如果消息非已读，更新为已送达。
                                MyLog.d(TAG, "update deliveray status");
                                statusTV.setVisibility(View.VISIBLE);
                                statusTV.setText(R.string.status_sms_delivery);
                                statusTV.append(" ");
                                
                                if (source == 1) {
                                    iv.setImageResource(R.drawable.q_delivery_l);
                                } else {
                                    iv.setImageResource(R.drawable.q_delivery_l);
                                }
                                item.put("SmsReadTime", readtime);
                                item.put("SmsType", 8);
                                changeLastReadAndDeliveryMark(readtime);
                            }
                        } else if (status == 3) {
                            statusTV.setVisibility(View.VISIBLE);
                            statusTV.setText(R.string.status_sms_read);
                            statusTV.append(" ");
                            
                            if (source == 1) {
                                iv.setImageResource(R.drawable.q_read_l);
                            } else {
                                iv.setImageResource(R.drawable.q_read_l);
                            }
                            item.put("SmsRead", 1);
                            item.put("SmsType", 8);
                            item.put("SmsReadTime", readtime);
                            changeLastReadAndDeliveryMark(readtime);
                        } else if (status == 1 && protocol == 2) {
                            refreshCursor(true); // Refresh for audio file status
                                                 // change
                            return;
                        }
                        // Once progress equals size, the upload tip of a picture or audio row is
                        // hidden.
                        if (protocol >= 1 && progress.equals(size)) {
                            hideTipTextView(smsRL); // hide tip view
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the service for the newest read and delivery marks. The delivery mark is moved each
     * call, while the read mark only moves when its id changed and is above -1.
     */
    private void changeLastReadAndDeliveryMark(long date) {
        MyLog.d(TAG, " old last mark " + mLastReadId + " delivery " + mLastDeliveryId);
        long newLastReadId = WeiyouService.mTabCollection.getLastReadMarkSms(getChatNumber());
        long newDeliveryReadId = WeiyouService.mTabCollection.getLastDeliveryMarkSms(getChatNumber());
        if (mLastDeliveryId != -1) {
            hideLastReadOrDeliveryMark(mLastDeliveryId);
        }
        if (newDeliveryReadId != -1) {
            showLastReadOrDeliveryMark(newDeliveryReadId, date, 0);
            scrollToBottom();
        }
        mLastDeliveryId = newDeliveryReadId;

        if (newLastReadId != mLastReadId && newLastReadId > -1) {
            hideLastReadOrDeliveryMark(mLastReadId);
            showLastReadOrDeliveryMark(newLastReadId, date, 1);
            scrollToBottom();
        }
        mLastReadId = newLastReadId;
    }

    private void hideLastReadOrDeliveryMark(long id) {
        View view = this.getItemView(id);
        if (view != null) {
            TextView lastmarktv = (TextView) view.findViewById(R.id.tv_last_mark);
            // Height 0 as well as INVISIBLE so the hidden mark takes no space in the row.
            lastmarktv.getLayoutParams().height = 0;
            lastmarktv.setVisibility(View.INVISIBLE);
            lastmarktv.invalidate();
        }
    }

    /**
     * isRead 0 picks the delivery text and any other value the read text, each with the time
     * formatted against now.
     */
    private void showLastReadOrDeliveryMark(long id, long date, int isRead) {
        View view = this.getItemView(id);
        if (view != null) {
            TextView lastmarktv = (TextView) view.findViewById(R.id.tv_last_mark);
            lastmarktv.setVisibility(View.VISIBLE);
            lastmarktv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lastmarktv.setText(String.format(
                    getString(isRead == 0 ? R.string.last_delivery_at
                            : R.string.last_read_at), DateUtil
                            .getLastReadOrDeliveryTimeDisplayString(date, System.currentTimeMillis(), mContext)));
            lastmarktv.invalidate();
        }
    }

    /*
     * refreshCursor()
     */
    public void refreshCursor(boolean needClean) {
        // Despite its name, it only clears the row maps when asked and refreshes the "more
        // records" row and the read/delivery mark ids. Errors are logged so a failing service call
        // cannot crash the screen.
        try {
            if (!UIUtil.serviceStopped(mContext)) {
                if (needClean && mItemMap != null) {
                    mItemMap.clear();
                }
                int totalCount = WeiyouService.mTabCollection.getWholeMultiChatsCount(getChatNumber());
                if (totalCount <= mSmsCountLimit) {
                    mMoreRecordRL.setVisibility(View.INVISIBLE);
                } else {
                    mMoreRecordRL.setVisibility(View.VISIBLE);
                }
               
                mLastReadId = WeiyouService.mTabCollection.getLastReadMarkSms(getChatNumber());
                mLastDeliveryId = WeiyouService.mTabCollection.getLastDeliveryMarkSms(getChatNumber());
            }
        } catch (Throwable e) {
            MyLog.e(TAG, "refreshCursor", e);
        }
    }

    /*
     * restartHideTimer(final long)
     */
    private void restartHideTimer(final long lid) {
        // Cancels the old task and purges it from its timer, then schedules a new HideTask on the
        // same timer for 3 seconds later. Without a timer for the id only the old task is
        // cancelled.
        Timer hideTimer = mTimerMap.get(lid);
        HideTask hidetask = mTaskMap.get(lid);
        if (hidetask != null) {
            hidetask.cancel();
        }
        if (hideTimer != null) {
            hideTimer.purge();
            HideTask hidetask1 = new HideTask(mContext, lid);
            hideTimer.schedule(hidetask1, HIDE_DELAY);
        }
    }

    /**
     * Hides the tip text view inside the given row layout.
     */
    private void hideTipTextView(View smsView) {
        TextView tipTV = (TextView) smsView.findViewById(R.id.tv_tip);
        tipTV.setVisibility(View.INVISIBLE);
    }

    /**
     * Updates a row whose picture or audio is downloading. For audio in progress it shows a
     * waiting bubble; for a picture it shows the percentage. On completion it shows the duration
     * or the result and stores the downloaded body.
     */
    public void updateDownloadingPictureStatus(Intent intent) {
        long rid = intent.getLongExtra("SmsId", -1);
        String body = intent.getStringExtra("SmsBody");
        long progress = intent.getLongExtra("SmsProgress", 0);
        boolean isFinish = intent.getBooleanExtra("IsFinish", false);
        String weiboid = intent.getStringExtra("SmsAddress");
        Long size = intent.getLongExtra("ContentSize", 0);

        HashMap<String, Object> item = mItemMap.get(rid);
        if (item == null) {
            MyLog.w(TAG, "this item is not visiable  " + rid);
            // An unknown id from this chat reloads the counts and marks; ids of other chats are
            // ignored.
            if (this.getChatNumber().equals(weiboid)) {
                refreshCursor(false);
            }
            return;
        }
        item.put("SmsProgress", progress);
        int protocol = (Integer) item.get("SmsProtocol");
        View view = (View) item.get("View");
        int type = (Integer) item.get("SmsType");
        if (view == null) {
            MyLog.e(TAG, "update Picture Status wrong rid " + rid);
            return;
        }
        View smsRL = view.findViewById(type == 1 ? R.id.rl_left : R.id.rl_right);
        boolean visible = (rid == Long.parseLong(view.getContentDescription().toString()));
        if (!visible) {
            MyLog.e(TAG, "update Picture Status wrong invisible "  + rid);
            return;
        }
        if (protocol == 2 && size > 0) {
            item.put("ContentSize", size); // Update audio size
        }
        // A size of 0 in the intent means "unchanged", so the size stored with the row is used.
        if (size == 0) {
            size = (Long) item.get("ContentSize");
        }
        TextView tv_tip = (TextView) smsRL.findViewById(R.id.tv_tip);

        MyLog.d(TAG, "rid " + rid + " progress " + progress + " size " + size + " finish " + isFinish);
        // Incoming audio (type 1) starts the bubble unless its animation is running; other audio
        // rows start it when the progress bar is not showing.
        if (progress < size && !isFinish) {
            // for audio, simulate with a bubble
            if (protocol == 2) {
                tv_tip.setVisibility(View.INVISIBLE);
                ImageView piciv = (ImageView) smsRL.findViewById(R.id.iv_piccontent);
                if (type == 1) {
                    LinearLayout picll = (LinearLayout) smsRL.findViewById(R.id.ll_piccontent);
                    if ((picll.getAnimation() == null || !picll.getAnimation().isInitialized())) {
                        piciv.setImageBitmap(null); // make sure
                        piciv.getLayoutParams().width = calculateAudioBoxLength(0, mMaxBubbleWidth);
                        piciv.getLayoutParams().height = UIUtil.getPixel(30.0F, mContext);
                        bubbleStartAnimation(smsRL, type);
                    }
                } else {
                    ProgressBar downloadingProgressBar = (ProgressBar) smsRL.findViewById(R.id.downloading_progress_bar); 
                    if (downloadingProgressBar.getVisibility() == View.GONE) {
                        piciv.setImageBitmap(null); // clear
                        piciv.getLayoutParams().width = calculateAudioBoxLength(0, mMaxBubbleWidth);
                        piciv.getLayoutParams().height = UIUtil.getPixel(30.0F, mContext);
                        bubbleStartAnimation(smsRL, type);
                    }
                }
            } else {
                tv_tip.setVisibility(View.VISIBLE);
                // The percentage uses whole numbers: 300 of 1200 bytes shows 25%.
                tv_tip.setText(getText(R.string.downloading) + " (" + (progress * 100) / size + "%)");
            }
        } else {
            if (protocol == 2) {
                tv_tip.setVisibility(View.INVISIBLE);
                TextView tv_duration = (TextView) smsRL.findViewById(R.id.tv_duration);
                ImageView iv_audio = (ImageView) smsRL.findViewById(R.id.iv_audio);
                int duration = UIUtil.getFileDuration(2, body);
                item.put("duration", duration);
                MyLog.d(TAG, "Audio receive is finished! duration " + duration + " body " + body);
                bubbleStopAnimation(smsRL);

                tv_duration.setVisibility(View.VISIBLE);
                tv_duration.setText(duration + "\"");
                iv_audio.setVisibility(View.VISIBLE);
            }
            // A non-null body means success; a null body leaves a retry hint in the tip.
            if (body != null) {
                item.put("SmsBody", body);
                this.notifyDataChanged();
                showToast(R.string.download_success);
                tv_tip.setVisibility(View.INVISIBLE);
            } else {
                showToast(R.string.download_fails);
                tv_tip.setText(R.string.click_to_retry_download); //文件下载失败。
            }
        }
    }


    /*
     * notifyAttachmentSend(String[], String, String, int)
     */
    public void notifyAttachmentSend(String[] number, String savePath, String subject, int protocol) {
        // Broadcasts the saved file with its protocol, subject, members and background, then shows
        // the sending dialog until a wish result arrives.
        Intent intent = new Intent("weiyouUserLogInAndOut");
        intent.putExtra("ActionType", 61); // Send audio or image file
        intent.putExtra("ThreadCategory", 1);
        intent.putExtra("SmsAddress", number);
        intent.putExtra("SmsBody", savePath);
        intent.putExtra("SmsProtocol", protocol);
        intent.putExtra("SmsSubject", subject);
        intent.putExtra("Background", (long) (mInputBackIndex + 1));
        mContext.sendBroadcast(intent);
        showDialog(SENDING_DIALOG);
    }

    /*
     * changeThread(Intent)
     */
    public void changeThread(Intent intent) {
        // Switches to another chat: stores the new name and number, reloads the picture draft and
        // clears the field.
        this.setChatName(intent.getStringExtra("name"));
        this.setChatNumber(intent.getStringExtra("phoneno"));
        mPrefs.edit().putString("name", getChatName()).commit();
        mPrefs.edit().putString("phoneno", this.getChatNumber()).commit();

        mSelectedImageFilePath = mDrafts.getString(this.getChatNumber()+ "_pic", ""); // 读取草稿图片

        mSendEditText.setCompoundDrawables(null, null, null, null);
        mSendEditText.setText("");

        int protocolmode = intent.getIntExtra("SmsProtocol",
                0);
        MyLog.d(TAG, "protocolmode " + protocolmode);

        // The flag is set to the opposite of the wanted mode because changeTextMicInputMode flips
        // it: protocol 2 sets true and ends in audio mode, any other protocol ends in text mode.
        mTextAndImageInputMode = protocolmode == 2;
        changeTextMicInputMode(); // 同步改变mTextAndImageInputMode
        refreshCursor(true);
    }

    /**
     * Hides the status text of the row with the given id when its view is showing.
     */
    public void hideSms(Intent intent) {
        long lid = intent.getLongExtra("SmsId", -1);
        View smsView = getItemView(lid);
        if (smsView != null) {
            TextView statusTV = (TextView) smsView.findViewById(R.id.tv_status);
            statusTV.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Records the online state. Going offline while the logout progress shows removes it and
     * finishes the screen.
     */
    public void changeOnLine(Intent intent) {
        boolean isOnLine = intent.getBooleanExtra("IsOnLine", false);
        if (isOnLine != mOnLine) {
            mOnLine = isOnLine;
        }
        if(mResetingDialog != null){
            if (!mOnLine && mResetingDialog.isShowing()) {
                removeDialog(ING_LOGOUT_DIALOG);
                mContext.finish();
            }
        }
    }

    public void setChatName(String mChatTitle) {
        this.mChatTitle = mChatTitle;
    }

    public String getChatName() {
        return mChatTitle;
    }

    /**
     * refresh the image progress
     * 
     * @param intent
     */
    public void refreshImageProgress(Intent intent) {
        // Updates an upload in progress for this chat. A row without a view only gets its map
        // updated, or a reload when no map exists.
        String number = intent.getStringExtra("SmsAddress");
        if (!number.equals(this.getChatNumber())) {
            MyLog.w(TAG,
                    "Not fit sms address for refresh Image Progress " + number);
        } else {
            long progress = intent.getIntExtra("SmsProgress", -1);
            long size = intent.getIntExtra("ContentSize", 0);
            long lid = intent.getLongExtra("SmsId", -1);
            int protocol = intent.getIntExtra("SmsProtocol", 1);
            int duration = intent.getIntExtra("duration", 0);
            int source = intent.getIntExtra("SmsSource", 0);
            View view = getItemView(lid);
            HashMap<String, Object> item = mItemMap.get(lid);
            MyLog.d(TAG, "contentsize " + size + " progress " + progress);
            if (view == null) {
                MyLog.w(TAG,"lid " + lid + " related view is invisable");
                if (item != null) {
                    item.put("SmsProgress", progress);
                    item.put("ContentSize", size); // Update duration
                                                                   // for Audio
                                                                   // or Image
                                                                   // Size
                    item.put("duration", duration);
                    // A finished upload still marked sending becomes type 2 in the map.
                    if (progress == size && size != 0) {
                        int oldtype = (Integer) item.get("SmsType");
                        if (oldtype == 4) {
                            item.put("SmsType", 2);
                        }
                    }
                } else {
                    refreshCursor(false);
                }
                return;
            }

            item.put("SmsProgress", progress);
            item.put("ContentSize", size);
            item.put("duration", duration);
            ViewGroup smsRL = (ViewGroup) view.findViewById(R.id.rl_right);
            TextView tv_tip = (TextView) smsRL.findViewById(R.id.tv_tip);
            TextView statusTV = (TextView) smsRL.findViewById(R.id.tv_status);
            ImageView iv_status = (ImageView) view.findViewById(R.id.img_sms_status);
            // Finished audio stops the bubble, shows the duration and resizes the bubble, then
            // reloads. A finished picture switches a sending row to sent and, for source 1, shows
            // the private-sent text and restarts the hide timer.
            if ((progress >= size && size != 0)) {
                if (protocol == 2) {
                    TextView tv_duration = (TextView) smsRL .findViewById(R.id.tv_duration);
                    ImageView iv_audio = (ImageView) smsRL.findViewById(R.id.iv_audio);
                    LinearLayout picll = (LinearLayout) smsRL .findViewById(R.id.ll_piccontent);
                    ImageView piciv = (ImageView) smsRL.findViewById(R.id.iv_piccontent);
                    picll.clearAnimation();
                    ProgressBar downloadingProgressBar = (ProgressBar) smsRL.findViewById(R.id.downloading_progress_bar);
                    downloadingProgressBar.setVisibility(View.GONE);
                    
                    tv_duration.setVisibility(View.VISIBLE);
                    tv_duration.setText(duration + "\"");
                    iv_audio.setVisibility(View.VISIBLE);
                    // The width is scaled against 60 seconds, the full recording limit.
                    piciv.getLayoutParams().width = calculateAudioBoxLength( duration, MAX_DURATION / 1000);
                    refreshCursor(true); // Refresh for audio file status change
                } else {
                    tv_tip.setVisibility(View.INVISIBLE);
                    int oldtype = (Integer)item.get("SmsType");
                    if (oldtype == 4) {
                        item.put("SmsType", 2);
                        item.put("SmsSource",source);
                        iv_status.setImageResource(R.drawable.q_sent_l);
                        if(source == 1){                      
                            statusTV.setVisibility(View.VISIBLE);
                            statusTV.setText(R.string.status_sms_private_sent);
                            statusTV.append(" ");
                            this.restartHideTimer(lid);
                        }
                    }
                }
            } else {
                if (protocol == 2) {
                    tv_tip.setVisibility(View.INVISIBLE);
                } else {
                    tv_tip.setVisibility(View.VISIBLE);
                    // Upload percentage as whole numbers: 512 of 2048 bytes shows 25%; the row is
                    // marked sending again.
                    tv_tip.setText(getText(R.string.uploading) + " ("
                            + (progress * 100) / size + "%)");
                }
                item.put("SmsType", 4);
                iv_status.setImageResource(R.drawable.q_sending_l);
            }
        }
    }

    /**
     * Determine whether the touch point is in the rectangle
     * @param v
     * @param event
     * @return
     */
    private boolean isInTheSqure(View v, MotionEvent event) {
        // Compares raw screen coordinates with the view's left, top, right and bottom edges.
        float x, y;
        x = event.getRawX();
        y = event.getRawY();

        return (x >= v.getLeft() && x <= v.getRight() && y >= v.getTop() && y <= v.getBottom());
    }

    /**
     * get the view
     * 
     * @return
     */
    private View getItemView(Long lid) {
        // Returns the row view only when its content description parses to the same id; otherwise
        // the row is treated as not on screen and null is returned.
        HashMap<String, Object> item = mItemMap.get(lid);
        View view;
        if (item == null) {
            MyLog.w(TAG, "Cannot find related item!");
            return null;
        }
        view = (View) item.get("View");
        boolean visiable = (lid.equals(Long.parseLong(view.getContentDescription().toString())));
        if (view == null || !visiable) {
            MyLog.w(TAG, "Cannot find responding view, or view is invisible");
            return null;
        }

        return view;
    }

    /**
     * Hides the volume image and countdown only when no recording is running, so a late broadcast
     * cannot hide them during a new recording.
     */
    public void hideAudioMicImageView() {
        if (mMicVolumnImageView != null && !mIsAudioRecorderOn) {
            mMicVolumnImageView.setImageResource(R.drawable.mic_1);
            mMicVolumnImageView.setVisibility(View.INVISIBLE);
            mMicRemainSecondsTextView.setVisibility(View.INVISIBLE);
        }
    }

    public void showToast(int toastResource) {
        //使用单例的Taost避免弹出太多的toast window，占用系统资源
        mToast.setText(toastResource);
        mToast.show();
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Runs only while a clip plays and unregisters itself otherwise. A reading below the sensor's
     * maximum range counts as close.
     */
    public void onSensorChanged(SensorEvent event) {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            float distance = event.values[0];
            boolean isClose = distance < mProximity.getMaximumRange();
            MyLog.d(TAG, "distance " + distance + " "+ mProximity.getMaximumRange() + " " + mIsSpeakerOn + " " + isClose);
            // The speaker flips when it is on while the phone is close, or off while it is far.
            // Brightness goes down with the speaker off and back up with it on.
            if (mIsSpeakerOn == isClose) {
                changeSpeakerMode();
                if (!mIsSpeakerOn) {
                    UIUtil.setBrightness(mContext, false, initialBrightness);
                } else {
                    UIUtil.setBrightness(mContext, true, initialBrightness);
                }
            }
        } else {
            unregisterSensorListener(); //解除
        }
    }

    /**
     * Shows the seconds left while the volume image is visible: 7 shows "00 : 07". A negative
     * value closes and keeps the recording.
     */
    public void updateAudioRemainTime(Intent intent) {
        int remain = intent.getIntExtra("Remainder", 0);
        MyLog.d(TAG, "Remain seconds " + remain);
        if (mMicVolumnImageView.getVisibility() == View.VISIBLE) {
            if (remain >= 0) {
                mMicRemainSecondsTextView.setVisibility(View.VISIBLE);
                mMicRemainSecondsTextView.setText(String.format("00 : %1$02d", remain));
            } else {
                closeAudioRecorder(true, false); // Make sure to stop recording
            }
        }
    }

    /**
     * Bubble width grows with the log of the duration, from 30 dp at 0 or 1 second to 60% of the
     * screen width at max. For 480 px width, 10 s of 60 and 1 px per dp: 10 in log10 over 60 in
     * log10 is about 0.56, times 258 is 145, plus 30 gives 175 px.
     */
    private int calculateAudioBoxLength(int duration, int max_duration){
        int len =  (int) ((Math.log10(duration == 0 ? 1 : duration) / Math.log10(max_duration)) * (mDisplayWidth * 0.6 - UIUtil.getPixel(30.0F, mContext)) + UIUtil.getPixel(30.0F, mContext));
        return len;
    }
    /**
     * Broadcasts the seconds left and counts down: 10 to 1 at 950 ms steps, 800 ms after 1 for the
     * 0 broadcast, then a -1 broadcast that makes updateAudioRemainTime close the recording.
     */
    class EndCounterTimerTask extends TimerTask {
        public void run() {
            Intent intent = new Intent("weiyouActionUpdateAudioRemainTime");
            intent.putExtra("Remainder", mMicRemainSeconds);
            mContext.sendBroadcast(intent);
            mMicRemainSeconds--;
            if (mMicRemainSeconds > 0) {
                endCounterTimer.schedule(new EndCounterTimerTask(), 950);
            } else if (mMicRemainSeconds == 0) {
                endCounterTimer.schedule(new EndCounterTimerTask(), 800); // 多等待0.2秒
            } else {
                MyLog.d(TAG, "maxium duration reached!");
                Intent intent2 = new Intent("weiyouActionUpdateAudioRemainTime");
                intent2.putExtra("Remainder", mMicRemainSeconds);
                mContext.sendBroadcast(intent2);
            }
        }
    }

    /*
     * endAudio()
     */
    public void endAudioRecord(Intent intent) {
        // Without the extra, the recording counts as cancelled and is not saved.
        boolean isCanceled = intent.getBooleanExtra("IsCancel", true);
        MyLog.d(TAG, "After 1 second, audio cancel " + isCanceled);
        closeAudioRecorder(!isCanceled, isCanceled);
    }

    public void loadMoreConversation(Intent intent) {

    }

    public void notifyDataChanged() {

    }
    
    /**
     * Broadcasts the end-audio action with whether the recording was cancelled.
     */
    class MicEndTimerTask extends TimerTask {
        boolean isCanceled;
        public MicEndTimerTask(boolean iscan){
            isCanceled = iscan;
        }
        public void run() {
            Intent intent = new Intent("weiyouActionEndAudio");
            intent.putExtra("IsCancel", isCanceled);
            mContext.sendBroadcast(intent);
        }
    }
    
    /**
     * Incoming audio (type 1) shows a progress bar; other rows run the scale animation on the
     * bubble. Duration and icon are hidden meanwhile.
     */
    private void bubbleStartAnimation(View smsRL, int type){
        TextView tv_duration = (TextView) smsRL .findViewById(R.id.tv_duration);
        ImageView iv_audio = (ImageView) smsRL.findViewById(R.id.iv_audio);
        tv_duration.setBackgroundResource(0);
        tv_duration.setVisibility(View.INVISIBLE);
        iv_audio.setVisibility(View.INVISIBLE);
        
        if (type == 1) {
            ProgressBar downloadingProgressBar = (ProgressBar) smsRL.findViewById(R.id.downloading_progress_bar);
            downloadingProgressBar.setVisibility(View.VISIBLE);
        } else {
            LinearLayout picll = (LinearLayout) smsRL.findViewById(R.id.ll_piccontent);
            picll.startAnimation(mScaleRightAnimation);
        }
    }

    /**
     * Stops both kinds of waiting indicator started by bubbleStartAnimation.
     */
    private void bubbleStopAnimation(View smsRL) {
        LinearLayout picll = (LinearLayout) smsRL.findViewById(R.id.ll_piccontent);
        picll.clearAnimation();
        ProgressBar downloadingProgressBar = (ProgressBar) smsRL.findViewById(R.id.downloading_progress_bar);
        downloadingProgressBar.setVisibility(View.GONE);
    }

    /**
     * Reacts only to thumbnails of the open chat.
     */
    public void changeThumbnail(Intent intent) {
        String number = intent.getStringExtra("SmsAddress");
        if (!this.getChatNumber().equals(number)) {
            MyLog.w(TAG, "This is not right conversation! from " + number);
        } else {
            this.notifyDataChanged();
        }
    }



    /**
     * Broadcasts a refresh for one message id with category 7 when its timer fires.
     */
    private class HideTask extends TimerTask {
        private Context mContext = null;
        private Long lid;

        public HideTask(Context context, long id) {
            mContext = context;
            lid = id;
        }

        public void run() {
            Intent intent = new Intent("weiyouChatsBoxRefresh");
            intent.putExtra("weiyouParActionCategory", 7);
            intent.putExtra("SmsId", lid);
            mContext.sendBroadcast(intent);
        }
    }
    
    /**
     * Emoticon grid adapter for one page
     */
    class ImageAdapter extends BaseAdapter {
        /**
         * Builds one page of the emoticon grid; each page offsets its list index by the page
         * number times 27.
         */
        private Context mContext;
        private int curPage;

        public ImageAdapter(Context context,int page) {
            mContext = context;
            curPage = page;
        }
        public int getCount() {
            return mPageSize;
        }
        public Object getItem(int position) {
            // Page 1, position 0 maps to 1*28 + 0 - 1 = 27, the first emoticon of the second page;
            // indexes past the list give null.
            int lstPosition = curPage * mPageSize + position - curPage;
            return lstPosition < StringUtil.EMOTICON_DRAW.length ? Integer.valueOf(StringUtil.EMOTICON_DRAW[lstPosition]) : null;
        }
        public long getItemId(int position) {
            return position;
        }
        /**
         * A new view is inflated for each cell. The delete cell shows the same drawable as empty
         * cells, which stay invisible to keep the grid shape.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view=LayoutInflater.from(mContext).inflate(R.layout.item_emotion, null);
            ImageView iv = (ImageView) view.findViewById(R.id.image_emotion);
            int listPosition=curPage * mPageSize + position - curPage;
            if(isDelPosition(position)){
                iv.setImageResource(R.drawable.tuzi);
                iv.setVisibility(View.VISIBLE);
            }else {       
                if (listPosition < StringUtil.EMOTICON_DRAW.length) {                
                    iv.setImageResource(StringUtil.EMOTICON_DRAW[listPosition]);
                    iv.setVisibility(View.VISIBLE);
                } else {
                    iv.setImageResource(R.drawable.tuzi);
                    iv.setVisibility(View.INVISIBLE);
                }
            }

            return view;
        }
        
    }

    /**
     * Shows the offline banner above the content and makes room for it in the header gap; any
     * older banner is removed first. Tapping it asks for a relogin (action type 118) when an id is
     * stored, or for a full login (action type 0) otherwise.
     */
    private void showNotifyView(int res) {
        MyLog.d(TAG, "show Notify view!");
        mHeaderGap.getLayoutParams().height = UIUtil.getPixel(40, mContext); // make space for it

        if (mNoticeLayout != null) {
            mOuterLayout.removeView(mNoticeLayout);
        }
        switch (res) {
            case R.string.sta_logining :
            case R.string.notice_offline : {
                mNoticeLayout = (RelativeLayout) mInflater.inflate(R.layout.head_notification, null);
                mNoticeTextView = (TextView) mNoticeLayout.findViewById(R.id.tv_noti);
                mNoticeLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(XmsConn.getWeiboId(mContext))) {
                            Intent intent = new Intent("weiyouUserLogInAndOut");
                            intent.putExtra("ActionType", 118); // try to relogin
                            mContext.sendBroadcast(intent);
                            // Only one relogin animation timer runs; index 1 because the
                            // connecting text of frame 0 is already set.
                            if (mReloginFrameTimer == null) {
                                mReloginFrameTimer = new Timer();
                                mNoticeTextView.setText(R.string.sta_connecting);
                                mReloginFrameIndex = 1;
                                mReloginFrameTimer.schedule(new ReloginAnimationTask(), 1000, 1000);
                            }
                            mNoticeLayout.setOnClickListener(null);
                        } else {
                            Intent intent = new Intent("weiyouUserLogInAndOut");
                            intent.putExtra("ActionType", 0);
                            mContext.sendBroadcast(intent);
                        }
                    }
                });
                mOuterLayout.addView(mNoticeLayout);

                // While the service is relogging, the connecting animation runs; otherwise the
                // offline text is shown and any animation is stopped.
                if (WeiyouService.isRelogging()) {
                    if (mReloginFrameTimer == null) {
                        mReloginFrameTimer = new Timer();
                        mNoticeTextView.setText(R.string.sta_connecting);
                        mReloginFrameIndex = 1;
                        mReloginFrameTimer.schedule(new ReloginAnimationTask(), 1000, 1000);
                    }
                } else {
                    mNoticeTextView.setText(R.string.notice_offline);
                    if (mReloginFrameTimer!=null && mReloginFrameTimer != null) {
                        mReloginFrameTimer.cancel();
                        mReloginFrameTimer = null;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Timer threads cannot touch views, so the frame change is posted to the UI thread.
     */
    class ReloginAnimationTask extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    setReloginAnimation();
                }
            });
        }
    }

    /**
     * Cycles the connecting text through four frames, from 3 back to 0; nothing happens after the
     * banner is gone.
     */
    private void setReloginAnimation() {
        if (mNoticeLayout != null) {
            switch (mReloginFrameIndex) {
                case 0: {
                    mNoticeTextView.setText(R.string.sta_connecting);
                    mReloginFrameIndex++;
                    break;
                }
                case 1: {
                    mNoticeTextView.setText(R.string.sta_connecting1);
                    mReloginFrameIndex++;
                    break;
                }
                case 2: {
                    mNoticeTextView.setText(R.string.sta_connecting2);
                    mReloginFrameIndex++;
                    break;
                }
                case 3: {
                    mNoticeTextView.setText(R.string.sta_connecting3);
                    mReloginFrameIndex = 0;
                    break;
                }
            }
        }
    }

    /**
     * Stops the animation, collapses the header gap and removes the banner; the fields are nulled
     * so a late frame does nothing.
     */
    private void hideNotifyView() {
        if (mNoticeLayout != null) {
            MyLog.d(TAG, "Hide notify view!");
            if (mReloginFrameTimer!=null) {
                mReloginFrameTimer.cancel();
                mReloginFrameTimer = null;
            }
            mHeaderGap.getLayoutParams().height = 0;
            mOuterLayout.removeView(mNoticeLayout);
            mNoticeLayout = null;
            mNoticeTextView = null;
        }
    }

    
    
    
    /*
     * Login failed
     */
    public void loginFail() {
        // A failed login shows the banner through its connecting/offline path.
        showNotifyView(R.string.sta_logining);
    }


    /*
     * New Memory Refresh
     */
    public void newRefreshView() {
        // Drops all row data before notifying.
        mItemMap.clear();      
        notifyDataChanged();
    }

    /**
     * Removing rather than dismissing the dialog lets the next send start from a fresh message.
     */
    public void wishSendSuccess() {
        mContext.removeDialog(SENDING_DIALOG);
        finish();
    }

    /**
     * On failure the screen stays open with the draft so the user can try again.
     */
    public void wishSendFails() {
        mContext.removeDialog(SENDING_DIALOG);
        showToast(R.string.send_fails);
    }

    /**
     * The size defaults to 1, so the division works when the extra is missing. 512 of 2048 shows
     * 25%; when progress equals size the dialog is removed and the screen closes.
     */
    public void refreshBigWishProgress(Intent intent) {
        int progress = intent.getIntExtra("SmsProgress", 0);
        int size = intent.getIntExtra("ContentSize", 1);
        mSendingDialog.setMessage(String
                .format(mContext.getString(R.string.sending_wishes_dialog),
                        "(" + (progress * 100 / size) + "%)"));
        if (progress == size) {
            mContext.removeDialog(SENDING_DIALOG);
            finish();
        }
        
    }

}
