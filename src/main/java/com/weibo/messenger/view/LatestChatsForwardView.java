/*
 * Lets the user pick one or more recent chat threads (single users, multi-chats, POI topic groups
 * and other entries of the forward thread list) and sends a text, an existing attachment, or a
 * newly shared image or video to all of them. onCreate reads the intent extras to choose
 * forwardProtocol. showWholeView then builds the views, and setupListView attaches
 * FavoritesAlphabetAdapter, whose bindView records each thread in mItemMap under an encoded key.
 * Row clicks toggle that key in mSelectItems and in the avatar strip held by
 * mSelectedItemBottomMap. The finish button starts a background task that writes local messages
 * through WeiyouService.mTabCollection and broadcasts the target ids with their local ids, and
 * public methods such as sendTextFinish, refreshForwardSms and refreshImageProgress take result
 * intents carrying RespCode to decide whether to close the dialogs or the activity.
 */
package com.weibo.messenger.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.cropimage.PickImageResultTask;
import com.weibo.messenger.view.holder.BuddyItemHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LatestChatsForwardView extends AbstractView {
    
    private static final String TAG = "LatestChatsForwardView";
    /**
     * Id of the managed spinner shown while a forward runs; onCreateDialog builds it and
     * removeDialog discards it, so each showDialog creates a fresh one.
     */
    private static final int SENDING_DIALOG = 1;

    /**
     * Both values go through UIUtil.getPixel to size closeDraw: 43 gives its right bound and 26
     * its bottom bound.
     */
    private static final float SEARCH_ICON_BIG_WIDTH = 43;
    private static final float SEARCH_ICON_WIDTH = 26;
    /**
     * Icon placed at the right end of the search field whenever the field holds text, and taken
     * off when the text becomes empty.
     */
    private Drawable closeDraw;
    
    /**
     * The activity itself, kept so inner listeners and tasks can use it as a Context.
     */
    private LatestChatsForwardView mContext;
    
    /**
     * Id of the managed spinner shown by CompressImageTask while the shared image is scaled.
     */
    private static final int COMPRESS_IMAGE = 0;
    private static final int PROGRESS_DIALOG = 2;
    
    private LayoutInflater mInflater;
    private ListView mListView;
    private ExpandableListView mCategoryListView;
    private ActionReceiver mRefreshRec = null;
    private Button mFinishButton;
    private FavoritesAlphabetAdapter mAdapter = null;
    private EditText searchET;
    private LinearLayout mSelectedItemBottomLayout;
    private HorizontalScrollView mSelectedItemHorizontalScrollView;
    private RelativeLayout promptsRL;
    private TextView promptsTV;
    
    /**
     * Selected key to its avatar layout in the bottom strip; addBottomLinearLayout and
     * removeBottomLinearLayout keep it in step with the strip's children, and the avatar refresh
     * tasks look keys up here to repaint the strip.
     */
    private HashMap<String, LinearLayout> mSelectedItemBottomMap = new HashMap<String, LinearLayout>();
    /**
     * Per-thread state keyed by the same encoded id that is set as the row's content description;
     * the bind methods create entries the first time a thread is seen, and values include
     * SelectCheckbox, ThreadCategory, avatar file names and, for friend rows, the bound View.
     */
    private HashMap<String, HashMap<String, Object>> mItemMap = new HashMap<String, HashMap<String, Object>>();
    private HashMap<String, Object> mSelectedItem = null;
    /**
     * Selected thread key to its ThreadCategory; composeArrays splits it by category into the
     * three send lists, and its size decides whether the finish button is enabled.
     */
    private HashMap<String, Integer> mSelectItems = new HashMap<String, Integer>();
    
    private TextView mHeaderTextView;
    private RelativeLayout mHeadForwardRL;
    private Toast mToast;
    
    /**
     * Avatar size in pixels, read from the buddy_item_avatar_width dimension in onCreate.
     */
    private int mAvatarWidth = 0;
    private int mGroupAvatarWidth = 50;
    /**
     * Text to forward or, for attachments, the file path: processVideo replaces it with the video
     * path and CompressImageTask with the path of the compressed temp file.
     */
    private String forwardBody;
    private String forwardSubject = "";
    /**
     * Kind of content being sent: 0 is plain text, a shared image sets 1 and a shared video sets
     * 3; when an existing message is forwarded it is copied from the SmsProtocol extra.
     */
    private int forwardProtocol = 0;
    private String forwardSha1;
    private long forwardSize = 0;
    private String forwardFid;
    private String userId;
    private String multiId;
    private String poiTopicId;
    private ProgressDialog progressDialog = null;    
    private String   uriString;
    private Uri forwardImageUri;
    private String mFilterStr = "";
    private InputMethodManager mInputMM;
    /**
     * True only when a non-zero SmsProtocol came with SmsBody, so the existing attachment is
     * forwarded by reference through forwardAttachmentTask instead of being saved and uploaded
     * again.
     */
    private boolean isForwardingAttachment = false;
    /**
     * Set when an image and its caption go out as two separate sends; sendTextFinish and
     * refreshForwardSms check it, so the first success only clears it and the second success
     * finishes the activity.
     */
    private boolean isForwardingImageAndText = false;
    private boolean isPaused = false;
    
    private String forwardThumb;
    private int forwardDuration;
    /**
     * ThreadCategory of the thread the message came from; forwardFid is kept only when this is 0.
     */
    private int forwardSource = 0;
    
    /**
     * Filled by composeArrays from mSelectItems; the lists are cleared and rebuilt on every send.
     */
    private ArrayList<String> singleWeiboIdsList = new ArrayList<String>();
    private ArrayList<String> multiChatIdsList = new ArrayList<String>();
    private ArrayList<String> poiTopicIdsList = new ArrayList<String>();
    
    /**
     * Target ids and matching local message ids from the last attachment send; they are fields
     * because refreshForwardSms rebroadcasts them when the result code is 5.
     */
    private String[] singleWeiboIds = null;
    private long[] singleLocalIds = null;
    private String[] multiChatIds = null;
    private long[] multiChatLocalIds = null;
    
    /**
     * Last started compression task; processImage starts a new one only when BitmapUtil.checkTask
     * returns false for this one.
     */
    private AsyncTask<Void, Void, Void> compressImageTask;
    private String[] poiTopicIds = null;
    private long[] poiTopicLocalIds = null;

    /**
     * compressDialog and loadingDialog are created by onCreateDialog for the two managed dialog
     * ids.
     */
    private ProgressDialog compressDialog = null;
    private Uri forwardVideoUri;
    private ProgressDialog loadingDialog = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The memory cache has to exist before any row is bound, because every bind method reads
        // or writes mMemoryCache.
        initMemoryCache();
        MyLog.d(TAG, "onCreate()");
        mContext = this;
        mInflater = getLayoutInflater();
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
        mAvatarWidth = getResources()
                .getDimensionPixelSize(R.dimen.buddy_item_avatar_width);
        
        
        forwardBody = mContext.getIntent().getStringExtra("SmsBody");
        
        MyLog.d(TAG, "forwardBody:" +forwardBody);
        
        mInputMM = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        
        // With SmsBody present an existing message is being forwarded and its metadata comes from
        // the extras; without it the activity was started to share an image or video given by URI.
        if (forwardBody != null) {
            // Any non-zero protocol marks the body as an attachment reference, which the finish
            // button later sends with forwardAttachmentTask.
            forwardProtocol = mContext.getIntent().getIntExtra("SmsProtocol", 0);
            if(forwardProtocol != 0){//二进制文件
                isForwardingAttachment = true;
            }
            forwardSha1 = getIntent().getStringExtra("SHA1");
            forwardSize = getIntent().getLongExtra("ContentSize", 0);
            forwardThumb = getIntent().getStringExtra("thumb");
            forwardDuration = getIntent().getIntExtra("duration", 0);
            forwardSubject = getIntent().getStringExtra("SmsSubject");
            forwardSource = getIntent().getIntExtra("ThreadCategory", 0);
            // The fid extra is used only for messages from category 0 threads; any other source
            // category sends an empty fid.
            if(forwardSource == 0){
                forwardFid = getIntent().getStringExtra("fid");
            } else{
                forwardFid = "";
            }
            // Ids of the source conversation; this class only passes them on to ForwardView when
            // the prompt row is tapped.
            userId = getIntent().getStringExtra("UserWeiboId");
            multiId = getIntent().getStringExtra("MucId");
            poiTopicId = getIntent().getStringExtra("PoiGroupId");
            
            MyLog.d(TAG, "userId:" +userId +"multiId:" +multiId +"poiTopicId:" + poiTopicId);
            
        } else{
            uriString = mContext.getIntent().getStringExtra("ShareImage");
            
            MyLog.d(TAG, "uriString:" +uriString);
            
            if (uriString != null) {//图片
                // A shared image becomes protocol 1, and processImage compresses it asynchronously
                // into a temp file whose path then becomes forwardBody.
                forwardImageUri = Uri.parse(uriString);
                forwardProtocol = 1;
                processImage();
            } else {
                uriString = mContext.getIntent().getStringExtra("ShareVideo");//video
                // A shared video becomes protocol 3; processVideo resolves its file path and
                // writes a thumbnail.
                if(uriString != null) {
                    forwardVideoUri = Uri.parse(uriString);
                    forwardProtocol = 3;
                    processVideo();
                } else {
                    // the search field is not set up yet at this point
                    if (searchET != null) {
                        mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
                    }
                    // finish() only schedules the close, so the receivers and views below are
                    // still set up for this instance.
                    finish();
                }
            }
        }
        
        // Receivers are registered before the views are built; result and avatar-change intents
        // arrive through the filter built there.
        registerReceivers();

        // showWholeView must run first, because setupListView uses mFinishButton and mListView,
        // which are only looked up there.
        showWholeView();
        setupListView();
    }
    
    
    @Override
    protected void onResume() {
        MyLog.d(TAG, "FavoritesView - onResume()!");
        // Clearing the flag lets the result handlers touch the managed spinner and toasts again.
        isPaused = false;
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        MyLog.d(TAG, "FavoritesView - onPause()!");
        // isPaused gates removeDialog in sendTextFinish and refreshForwardSms, so a result that
        // arrives while paused does not touch the managed dialog. onResume clears it again.
        isPaused = true;
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        
        MyLog.d(TAG, "FavoritesView - OnDestroy()!");
        
        // Hides the keyboard tied to the search field and drops the receiver before the activity
        // goes away.
        mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
        unregisterReceivers();
        super.onDestroy();
    }

    private void registerReceivers() {
        
        // The receiver is created once per instance; unregisterReceivers sets it back to null, so
        // a later registration makes a new one.
        if (mRefreshRec == null) {
            mRefreshRec = ReceiverFactory.create(193);
        }
        // One filter covers custom image and avatar changes, network failure and the three batch
        // send results.
        IntentFilter iFilter = new IntentFilter("weiyouChangeCustomImage");
        iFilter.addAction("weiyouChangeAvatar");
        iFilter.addAction("weiyouActionNetworkFail");
        iFilter.addAction("weiyouActionMsgSendBatch");
        iFilter.addAction("weiyouActionBigMsgForwardBatch");
        iFilter.addAction("weiyouActionBigMsgSendBatch");
        registerReceiver(mRefreshRec, iFilter);

    }
    
    private void unregisterReceivers() {
        // The null check makes a second call do nothing, so the receiver is not unregistered
        // twice.
        if (mRefreshRec != null) {
            unregisterReceiver(mRefreshRec);
            mRefreshRec = null;
        }
    }
    
    /**
     * Rebuilds the three send lists from mSelectItems. Category 1 keys are decoded into multi-chat
     * ids, category 6 keys into POI topic ids, and every other category keeps its key unchanged as
     * a single-chat id. For example {A:0, B:1, C:4} gives singles [A, C] and multi-chats
     * [decodeId(B, 1)]. List order follows HashMap iteration, not the order in which the user
     * selected.
     */
    private void composeArrays() {
        
        singleWeiboIdsList.clear();
        multiChatIdsList.clear();
        poiTopicIdsList.clear();
        Iterator<Map.Entry<String, Integer>> iter = mSelectItems.entrySet().iterator(); 
        while (iter.hasNext()) { 
            Map.Entry<String, Integer> entry = iter.next(); 
            String key = entry.getKey(); 
            int val = entry.getValue();
            if (val == 1) {
                key = StringUtil.decodeId(key, val);
                multiChatIdsList.add(key);
            } else if(val == 6){
                key = StringUtil.decodeId(key, val);
                poiTopicIdsList.add(key);
            } else{
                singleWeiboIdsList.add(key);
            }
        }
    }
    /**
     * Result of a text send. The spinner is kept while an image and its caption are both pending.
     * RespCode 0 closes the activity or, in the paired case, only clears isForwardingImageAndText
     * so the other result can close it. Any other code shows the failure toast and leaves the
     * activity open.
     */
    public void sendTextFinish(Intent intent){
        if (!isPaused && !isForwardingImageAndText) {
            removeDialog(SENDING_DIALOG);
        }
        int code = intent.getIntExtra("RespCode", 0);
        MyLog.d(TAG, "sendTextFinish:: isPaused=" + isPaused + ", isForwardingImageAndText=" + isForwardingImageAndText + ", code=" + code);
        if (code == 0) {
            mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
            //文字跟图片同时转发时，当文字转发完不能关闭Activity
            if(!isForwardingImageAndText){
                finish();
            } else{
                //图片转发完了，可以进行finish
                isForwardingImageAndText = false;
            }
        } else {
            showToast(R.string.failed_to_forward);
        }
    }
    /**
     * Closes both the managed spinner and the horizontal upload progress dialog, since either may
     * be on screen when the network fails.
     */
    public void networdFailed() {
        
        removeDialog(SENDING_DIALOG);
        progressDialog.dismiss();
        showToast(R.string.failed_to_forward);
        
    }

    private void sendTextSms() {
        sendTextSms(null);
    }
    /**
     * Writes one local text message per selected target and broadcasts ActionType 153 with the
     * body and parallel arrays, where index i of each id array matches index i of its local id
     * array. A null msg falls back to forwardBody, and a null or empty text returns before
     * anything is written or broadcast. Groups with no targets leave both of their arrays null. It
     * runs on a background thread from sendTextsTask and from forwardAttachment.
     */
    private void sendTextSms(String msg) {
        String sendText;
        if (msg == null) {
            sendText = forwardBody;
        } else {
            sendText = msg;
        }
        if(sendText == null || sendText.length() == 0){
            return;
        }
        MyLog.d(TAG, "sendTextSms:: sendText=" + sendText);
        sendText = StringUtil.customTrim(sendText);
        composeArrays();
        String[] txtSingleWeiboIds = null;
        long[] txtSingleLocalIds = null;
        if (singleWeiboIdsList.size() > 0) {
            txtSingleWeiboIds = singleWeiboIdsList.toArray(new String[singleWeiboIdsList.size()]);
            txtSingleLocalIds = new long[txtSingleWeiboIds.length];
            for (int i = 0; i < txtSingleWeiboIds.length; i++) {
                long lid = WeiyouService.mTabCollection.sendSms(txtSingleWeiboIds[i], sendText, "", 0, "");
                txtSingleLocalIds[i] = lid;        
            }
        }
        String[] txtMultiChatIds = null;
        long[] txtMultiChatLocalIds = null;
        if (multiChatIdsList.size() > 0) {
            txtMultiChatIds = multiChatIdsList.toArray(new String[multiChatIdsList.size()]);
            txtMultiChatLocalIds = new long[txtMultiChatIds.length];
            for (int i = 0; i < txtMultiChatIds.length; i++) {
                long lid = WeiyouService.mTabCollection.sendMultiChatSms(txtMultiChatIds[i], sendText, "", 0, "");
                txtMultiChatLocalIds[i] = lid;
                WeiyouService.mTabCollection.weiMultiChatsTable.setVisiblility(txtMultiChatIds[i], 0);
            }
        }
        String[] txtPoiTopicIds = null;
        long[] txtPoiTopicLocalIds = null;
        if (poiTopicIdsList.size() > 0) {
            txtPoiTopicIds = poiTopicIdsList.toArray(new String[poiTopicIdsList.size()]);
            txtPoiTopicLocalIds = new long[txtPoiTopicIds.length];
            for (int i = 0; i < txtPoiTopicIds.length; i++) {
                long lid = WeiyouService.mTabCollection.sendPoiTopicMultiChatSms(txtPoiTopicIds[i], sendText, "", 0, "");                
                txtPoiTopicLocalIds[i] = lid;
                WeiyouService.mTabCollection.poiTopicMultiChatsTable.setVisiblility(txtPoiTopicIds[i], 0);
            }
        }
        // The broadcast carries the trimmed body and the local ids, so the receiver gets both the
        // targets and the messages already stored for them.
        Intent intent = new Intent("weiyouUserLogInAndOut");
        intent.putExtra("ActionType", 153);
        intent.putExtra("body", sendText);
        intent.putExtra("single_weibos", txtSingleWeiboIds);
        intent.putExtra("single_locals", txtSingleLocalIds);
        intent.putExtra("multichat_ids", txtMultiChatIds);
        intent.putExtra("multichat_locals", txtMultiChatLocalIds);
        intent.putExtra("poitopic_ids", txtPoiTopicIds);
        intent.putExtra("poitopic_locals", txtPoiTopicLocalIds);
        mContext.sendBroadcast(intent);
    }
    /**
     * Accepts only files whose extension, ignoring case, is jpg, png, bmp or gif; anything else
     * shows a toast and closes the activity. For a supported file the compression task is started,
     * so the picked image is scaled before the user sends it.
     */
    private void processImage(){

        String filePath = FileUtil.getPathFromUri(forwardImageUri, mContext);
        MyLog.d(TAG, "pick image from  gallery:" + filePath);
        if(!"jpg".equalsIgnoreCase(FileUtil.getExtensionName(filePath)) && !"png".equalsIgnoreCase(FileUtil.getExtensionName(filePath))
            && !"bmp".equalsIgnoreCase(FileUtil.getExtensionName(filePath)) && !"gif".equalsIgnoreCase(FileUtil.getExtensionName(filePath))){
            showToast(R.string.format_not_support);
            if (searchET != null) {
                mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
            }
            finish();
        } else{
            // An exception while starting the task is only logged, and the activity stays open.
            try {
                if(!BitmapUtil.checkTask(compressImageTask)) {
                    compressImageTask = new CompressImageTask().execute();
                }
            } catch (Exception e) {
                MyLog.e(TAG, e.getMessage(), e);
            }            
        }   
    }

    /**
     * Replaces forwardBody with the file path behind forwardVideoUri. Only 3gp and mp4, compared
     * ignoring case, are accepted, and for those a thumbnail file is written and its path kept in
     * forwardThumb for the send. Any other extension shows a toast and closes the activity.
     */
    private void processVideo() {
        forwardBody = FileUtil.getPathFromUri(forwardVideoUri, mContext);
        if ("3gp".equalsIgnoreCase(FileUtil.getExtensionName(forwardBody)) 
                || "mp4".equalsIgnoreCase(FileUtil.getExtensionName(forwardBody))) {
            forwardThumb = UIUtil.saveThumbnailToFile(forwardBody);
            MyLog.d(TAG, "filePath " + forwardBody + " thumbNail " + forwardThumb);
        } else {
            //show unsupported prompt and exit.
            showToast(R.string.format_not_support);
            if (searchET != null) {
                mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
            }
            finish();            
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case COMPRESS_IMAGE:
                 compressDialog = new ProgressDialog(mContext);
                compressDialog.setMessage(mContext.getString(R.string.pic_compressing));
                return compressDialog;
            case SENDING_DIALOG:
                loadingDialog = new ProgressDialog(mContext);
                loadingDialog.setMessage(mContext.getString(R.string.forwarding));
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        
                        mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
                        finish();
                    }
                });
                return loadingDialog;
        }
        return null;
    }
    
    
    /**
     * Reuses the single Toast made in onCreate, so a new message replaces the text of one still on
     * screen instead of queueing behind it.
     */
    public void showToast(int toastResource) {
        mToast.setText(toastResource);
        mToast.show();
    }


    private void addBottomLinearLayout(final String key) {
        // This needs the mItemMap entry with ThreadCategory that the row bind creates. The avatar
        // source depends on the category: 0 is the user avatar, 1 a composed group icon, 6 the
        // group image, 4 the nearby chat icon.
        if (!mSelectedItemBottomMap.containsKey(key)) {
            HashMap<String, Object> item = mItemMap.get(key);
            int threadType = (Integer) item.get("ThreadCategory");
            // The inflated layout is also stored as the map value, so removeBottomLinearLayout can
            // remove exactly this view from the strip.
            LinearLayout imageLayout = (LinearLayout) mInflater.inflate(R.layout.image_avatar, null);
            ImageView image_icon = (ImageView) imageLayout.findViewById(R.id.img_avatar);
            SoftReference<Drawable> avatarSoftRef = null;
            if(threadType == 0){
                String avatarfile = (String)item.get("UserAvatarId");
                avatarSoftRef = new SoftReference<Drawable>(BitmapUtil.getAvatarDrawable(avatarfile, mContext, 2));
            } else if(threadType == 1){
                String mucid = StringUtil.decodeId(key, threadType);
                LayerDrawable avatarDrawable = BitmapUtil
                        .composeMutiChatIcon(WeiyouService.mTabCollection.getMultiChatMemberAvatarFileList(Long.valueOf(mucid)),
                                mContext, 44.0F, WeiyouService.mTabCollection.weiMultiChatsTable.isMeIn(mucid));
                avatarSoftRef = new SoftReference<Drawable>(avatarDrawable);
            } else if(threadType == 6){
                String avatarUrl = (String)item.get("GroupAvatarFile");
                String avatarfile = BitmapUtil.getImageFilePath(avatarUrl);
                avatarSoftRef = new SoftReference<Drawable>(BitmapUtil.getGroupAvatarDrawable(avatarfile, mGroupAvatarWidth, mContext));
            } else if(threadType == 4){
                avatarSoftRef = new SoftReference<Drawable>(mContext.getResources().getDrawable(R.drawable.icon_nearby_chat));
            }
            // The key stored as content description is how the click listener below knows which
            // selection a tapped avatar belongs to.
            image_icon.setContentDescription(key);
            
            image_icon.setImageDrawable(avatarSoftRef.get());
            image_icon.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    removeBottomLinearLayout(v.getContentDescription().toString(), true);
                }
            });
            mSelectedItemBottomMap.put(key, imageLayout);
            // Inserting at childCount - 1 keeps the strip's last child at the end, so new avatars
            // appear just before it.
            mSelectedItemBottomLayout.addView(imageLayout, mSelectedItemBottomLayout.getChildCount() - 1);
            // The scroll is posted so it runs after the new child has been laid out; scrolling to
            // the measured width brings the newest avatar into view.
            mSelectedItemHorizontalScrollView.post(new Runnable() {
                
                @Override
                public void run() {
                    mSelectedItemHorizontalScrollView.measure(0, 0);
                    mSelectedItemHorizontalScrollView.smoothScrollTo(mSelectedItemHorizontalScrollView.getMeasuredWidth(), 0);
                }
            });
            // The requery makes the list rebind, so row checkboxes match mSelectItems again.
            notifyAdapterDataChanged();
        }
        
    }
    /**
     * needUpdateListviewItem is true for taps on the strip, where this method must also clear the
     * row's checkbox, refresh the header count and disable the finish button when nothing is left.
     * List clicks pass false because the click handler does those steps itself.
     */
    private void removeBottomLinearLayout(String key, boolean needUpdateListviewItem) {
        if (mSelectedItemBottomMap.containsKey(key)) {
            LinearLayout imageLayout = mSelectedItemBottomMap.get(key);
            mSelectedItemBottomLayout.removeView(imageLayout);
            mSelectedItemBottomMap.remove(key);
            mSelectItems.remove(key);
            notifyAdapterDataChanged();
            
            if (needUpdateListviewItem) {
                if(mSelectItems.size() == 0){
                    mFinishButton.setEnabled(false);
                }
                mHeaderTextView.setText(getString(R.string.choose_contact_people)
                        + String.format(mContext.getString(R.string.favorites_view_already_choose), getSelectedCount()));
                HashMap<String, Object> selectItem = mItemMap.get(key);
                
                // The row view is updated only when the item stored a View; otherwise the next
                // bind redraws the checkbox from mSelectItems.
                if (selectItem != null) {
                    View view = (View) selectItem.get("View");
                    if (view != null) {
                        changeCheckBoxBackground((ImageView) view.findViewById(R.id.select_checkbox), false);
                    }
                    selectItem.put("SelectCheckbox", false);
                }
                
            }
        }
    }
    private void changeCheckBoxBackground(ImageView view, boolean selected) {
        view.setImageResource(selected ? R.drawable.checkbox_2 : R.drawable.checkbox_1);
    }
    
    private int getSelectedCount() {
        
        int count = 0;
        
        if (mSelectItems != null) {
            count += mSelectItems.size();
        }
        
        return count;
    }
    
    /**
     * Requerying the current cursor rebinds the visible rows; it is skipped while the table
     * collection is null.
     */
    public void notifyAdapterDataChanged() {
        if (WeiyouService.mTabCollection != null) {
            MyLog.d(TAG, "Notify Adapter Data Changed!");
            mAdapter.getCursor().requery();
        }
    }
    
    /**
     * Loads the forward thread list into the adapter and starts with the finish button disabled
     * when nothing is selected.
     */
    private void setupListView() {
        
        Cursor cur = WeiyouService.mTabCollection.getForwardThreadsList();
        if(mSelectItems.size() == 0){
            mFinishButton.setEnabled(false);
        }
        mAdapter = new FavoritesAlphabetAdapter(mContext, R.layout.item_favorite_forward, cur);
        mListView.setAdapter(mAdapter);
        mListView.setFastScrollEnabled(true);
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
                
                // Rows carry their thread key as content description; a clicked view without one
                // is ignored.
                if (view.getContentDescription() != null) {
                    MyLog.d(TAG, "Group Item clicked");
                    String selectID = (String)view.getContentDescription().toString();
                    HashMap<String, Object> item = mItemMap.get(selectID);
                    
                    // The new state is the opposite of the stored SelectCheckbox. For example, a
                    // row stored as false becomes selected, is added to mSelectItems with its
                    // ThreadCategory, gets an avatar in the strip and enables the finish button.
                    boolean selectItem = !((Boolean)item.get("SelectCheckbox"));
                    
                    if (selectItem) {
                        if (!mSelectItems.containsKey(selectID)) {
                            mSelectItems.put(selectID, (Integer)item.get("ThreadCategory"));
                            addBottomLinearLayout(selectID);
                            MyLog.d(TAG, "add "+selectID);
                        }
                        if (mSelectItems.size() > 0) {
                            mFinishButton.setEnabled(true);
                        }
                    } else {
                        if (mSelectItems.containsKey(selectID)) {
                            mSelectItems.remove(selectID);
                            // Passing false skips the header and checkbox updates in
                            // removeBottomLinearLayout, because they are done just below.
                            removeBottomLinearLayout(selectID, false);
                            MyLog.d(TAG, "delete " + selectID);
                        }
                        if(mSelectItems.size() == 0){
                            mFinishButton.setEnabled(false);
                        }
                    }
                    mHeaderTextView.setText(getString(R.string.choose_contact_people)
                            + String.format(mContext.getString(R.string.favorites_view_already_choose), getSelectedCount()));
                    MyLog.d(TAG, "weiboid "+selectID + "  selectItem " + selectItem);
                    changeCheckBoxBackground((ImageView)view.findViewById(R.id.select_checkbox), selectItem);
                    item.put("SelectCheckbox", selectItem);
                }
            }
        });
    }    
    /**
     * Inflates the screen, wires the search header, the back and finish buttons, and builds the
     * horizontal upload progress dialog. Views are looked up only here, so the other methods that
     * use them depend on this having run.
     */
    private void showWholeView() {
        setContentView(R.layout.list_forward_user_and_group);
        
        ImageView backBtn = (ImageView)findViewById(R.id.bt_left);
        backBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
                finish();
            }
        });
        
        mSelectedItemBottomLayout = (LinearLayout)findViewById(R.id.selected_favs_linear);
        mSelectedItemHorizontalScrollView = (HorizontalScrollView)findViewById(R.id.selected_favs_bottom_scrollview);
        
        mListView = (ListView)findViewById(R.id.lv_alpha_content);
        mCategoryListView = (ExpandableListView)findViewById(R.id.lv_category);
        mCategoryListView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        
        
        mListView.setCacheColorHint(0);
        mListView.setSaveEnabled(false);
        
        
        closeDraw = mContext.getResources().getDrawable(R.drawable.close_btn);
        closeDraw.setBounds(0, 0, UIUtil.getPixel(SEARCH_ICON_BIG_WIDTH,mContext), UIUtil.getPixel(SEARCH_ICON_WIDTH, mContext));
        
        
        // The header is inflated and added only once per instance, and addHeaderView runs here
        // before setupListView sets the adapter.
        if (mHeadForwardRL == null) {
            mHeadForwardRL = (RelativeLayout)mInflater.inflate(R.layout.head_forward, null);
            searchET = (EditText)mHeadForwardRL.findViewById(R.id.et_search);
            promptsTV = (TextView)mHeadForwardRL.findViewById(R.id.tv_prompt);
            promptsRL = (RelativeLayout)mHeadForwardRL.findViewById(R.id.rl_prompt);
            
            searchET.setOnLongClickListener(new View.OnLongClickListener() {
                
                @Override
                public boolean onLongClick(View v) {
                    MyLog.d(TAG, "mSearchRL longclick");
                    // A long press clears mSelectedItem and returns false, so the field's normal
                    // long-press handling still runs.
                    mSelectedItem = null;
                    return false;
                }
            });
            mListView.addHeaderView(mHeadForwardRL);
            
        }
        // The prompt row hands the whole forward payload to ForwardView, so the same content can
        // be sent from there.
        promptsRL.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(mContext, ForwardView.class);
                intent.putExtra("MucId", multiId);
                intent.putExtra("UserWeiboId", userId);
                intent.putExtra("PoiGroupId", poiTopicId);
                intent.putExtra("SmsBody", forwardBody);
                intent.putExtra("SHA1", forwardSha1);
                intent.putExtra("SmsProtocol", forwardProtocol);
                intent.putExtra("Title", mContext.getText(R.string.forward_to_fav));
                intent.putExtra("SmsSubject", forwardSubject);
                intent.putExtra("ThreadCategory", forwardSource);
                intent.putExtra("ShareImage", uriString);
                intent.putExtra("ContentSize", forwardSize);
                intent.putExtra("thumb", forwardThumb);
                intent.putExtra("duration", forwardDuration);
                MyLog.d(TAG,"Forward Subject " + forwardSubject);
                intent.putExtra("IsOnLine", WeiyouService.isOnline());
                mContext.startActivity(intent);
            }
        });
        searchET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable arg0) {
                
                // The list is filtered only when the text differs from the last filter ignoring
                // case, so edits that only change letter case do not requery.
                if(!mFilterStr.equalsIgnoreCase(arg0.toString()) && arg0.toString()!= null){
                    MyLog.d(TAG, "after changed " + arg0.toString());
                    mFilterStr = arg0.toString();
                    filterContent();
                }
                searchET.setCompoundDrawables(null, null,
                        arg0.length() > 0 ? closeDraw : null, null);
            }
        });
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(searchET!= null && imm.isActive(searchET)){
            MyLog.d(TAG, "hide inputMethod keyboard");
            imm.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
            
        }
        mHeaderTextView = (TextView) findViewById(R.id.tv_header);
        
        mFinishButton = (Button)findViewById(R.id.bt_right);
        mFinishButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Sending needs the service to be online; otherwise a toast is shown and nothing
                // starts.
                if (!WeiyouService.isOnline()) {
                    showToast(R.string.content_invalid_chat);
                    return;
                }
                // Dispatch on what is being sent: plain text, an existing attachment forwarded by
                // reference, or a newly shared video or image that is saved and uploaded under the
                // horizontal progress dialog.
                if(forwardProtocol == 0){
                    showDialog(SENDING_DIALOG);
                    new sendTextsTask().execute();
                } else if(isForwardingAttachment){
                    if (forwardProtocol == 2) {
                        showDialog(SENDING_DIALOG);
                        new forwardAttachmentTask().execute();                     
                    } else if(forwardProtocol == 3) {
                        showDialog(SENDING_DIALOG);
                        new forwardAttachmentTask().execute();
                    } else if(forwardProtocol == 1){
                        showDialog(SENDING_DIALOG);
                        if(forwardSubject.trim().length() == 0){    //图片说明
                            // A blank caption becomes the share_image string; forwardAttachment
                            // later compares against that string to tell a real caption from the
                            // default.
                            forwardSubject = getString(R.string.share_image);
                        }
                        new forwardAttachmentTask().execute();
                    }
                }  else if(forwardProtocol == 3){//保存二进制数据
                    // The horizontal dialog is reset to 0, and refreshImageProgress advances it.
                    progressDialog.show();
                    progressDialog.setProgress(0);           
                    saveAndUploadAttachment(forwardBody, "", 3, forwardThumb);
                } else if(forwardProtocol == 1){//图片
                    progressDialog.show();
                    progressDialog.setProgress(0);
                    if(forwardSubject.trim().length() == 0){    //图片说明
                        forwardSubject = getString(R.string.share_image);
                    }
                    saveAndUploadAttachment(forwardBody, forwardSubject, 1, "");
                }
            }
            
        });
        // Built after the finish listener is set, but that listener reads it only when clicked, so
        // it exists by then. Cancelling it closes the activity.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.forwarding);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface arg0) {
                
                mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
                finish();
            }
        });
    }
    
    /**
     * Forwards an existing attachment by reference to every selected target, writing one local
     * message for each. It then broadcasts ActionType 154 with the target and local id arrays plus
     * the SHA1, fid, path, protocol, subject and duration. It runs on a background thread from
     * forwardAttachmentTask.
     */
    public void forwardAttachment() {
        /** 单聊转发 */
        composeArrays();
        singleWeiboIds = null;
        singleLocalIds = null;
        // tempSubject keeps the caption, because forwardSubject is cleared for image sends to
        // single chats.
        String tempSubject = forwardSubject;
        if (singleWeiboIdsList.size() > 0) {
            singleWeiboIds = singleWeiboIdsList.toArray(new String[singleWeiboIdsList.size()]);
            singleLocalIds = new long[singleWeiboIds.length];
            // Once cleared here, forwardSubject stays empty for the group sends and the broadcast
            // below as well; only tempSubject still holds the caption.
            if(forwardProtocol == 1){
                forwardSubject = "";
            }
            for (int i = 0; i < singleWeiboIds.length; i++) {
                long lid = WeiyouService.mTabCollection.sendForwardAttachmentSms(singleWeiboIds[i], forwardBody, forwardSubject, forwardProtocol, forwardThumb, forwardSize, forwardSha1, forwardFid, forwardDuration);
                singleLocalIds[i] = lid;        
            }
        }
        /** 群聊转发 */
        multiChatIds = null;
        multiChatLocalIds = null;
        if (multiChatIdsList.size() > 0) {
            multiChatIds = multiChatIdsList.toArray(new String[multiChatIdsList.size()]);
            multiChatLocalIds = new long[multiChatIds.length];
            for (int i = 0; i < multiChatIds.length; i++) {
                // Group sends pass an empty fid instead of forwardFid.
                long lid = WeiyouService.mTabCollection.sendForwardAttachmentMultiChatSms(multiChatIds[i], forwardBody, forwardSubject, forwardProtocol, forwardThumb, forwardSize, forwardSha1, "", forwardDuration);
                multiChatLocalIds[i] = lid;
                WeiyouService.mTabCollection.weiMultiChatsTable.setVisiblility(multiChatIds[i], 0);
            }
        }
        /** 话题中心转发  */
        poiTopicIds = null;
        poiTopicLocalIds = null;
        if (poiTopicIdsList.size() > 0) {
            poiTopicIds = poiTopicIdsList.toArray(new String[poiTopicIdsList.size()]);
            poiTopicLocalIds = new long[poiTopicIds.length];
            for (int i = 0; i < poiTopicIds.length; i++) {
                long lid = WeiyouService.mTabCollection.sendForwardAttachmentPoiTopicSms(poiTopicIds[i], forwardBody, forwardSubject, forwardProtocol, forwardThumb, forwardSize, forwardSha1, "", forwardDuration);
                poiTopicLocalIds[i] = lid;
                WeiyouService.mTabCollection.poiTopicMultiChatsTable.setVisiblility(poiTopicIds[i], 0);
            }
        }
        /** 发送广播 */
        Intent intent = new Intent("weiyouUserLogInAndOut");
        intent.putExtra("ActionType", 154);
        //广播传播对象
        intent.putExtra("single_weibos", singleWeiboIds);
        intent.putExtra("single_locals", singleLocalIds);
        intent.putExtra("multichat_ids", multiChatIds);
        intent.putExtra("multichat_locals", multiChatLocalIds);
        intent.putExtra("poitopic_ids", poiTopicIds);
        intent.putExtra("poitopic_locals", poiTopicLocalIds);
        //广播传播信息
        intent.putExtra("SHA1", forwardSha1);
        intent.putExtra("CheckSum", forwardFid);
        intent.putExtra("PATH", forwardBody);
        intent.putExtra("SmsProtocol", forwardProtocol);
        intent.putExtra("SmsSubject", forwardSubject);
        intent.putExtra("duration", forwardDuration);
        
        mContext.sendBroadcast(intent);    
        MyLog.d(TAG, "forwardAttachment:: forwardBody=" + forwardBody);
        // A caption is sent as separate text only when there is at least one single-chat target,
        // the content is an image, and the caption is neither blank nor the default share_image
        // text. sendTextSms rebuilds the lists, so the text goes to every selected target.
        // Example: caption "hi", targets A (single) and B (group): the image goes to both with an
        // empty subject, then "hi" goes to both.
        if(singleWeiboIdsList.size() > 0 && forwardProtocol == 1 && 
                !StringUtil.isBlank(tempSubject) && !tempSubject.equals(getString(R.string.share_image))){//单聊时图片说明另外作为文字转发
            isForwardingImageAndText = true;
            MyLog.d(TAG, "forwardAttachment:: isForwardingImageAndText=" + isForwardingImageAndText);
            sendTextSms(tempSubject);
        }
    }
    /**
     * Result of an attachment send. RespCode -1 shows the failure toast. Code 5 rebroadcasts the
     * stored targets with ActionType 155 and the current path, protocol and subject, then shows
     * the upload progress dialog. Every code other than 5, -1 included, hides the keyboard and
     * finishes unless a caption text is still pending, in which case only the flag is cleared.
     * While paused, the spinner removal, the toast and the rebroadcast are skipped.
     */
    public void refreshForwardSms(Intent intent){
        
        MyLog.d(TAG, "in refreshForwardSms");
        if(!isPaused && !isForwardingImageAndText){
            removeDialog(SENDING_DIALOG);
        }
        int mResCode = intent.getIntExtra("RespCode",  0);
        MyLog.d(TAG, "refreshForwardSms:: isPaused=" + isPaused + ", isForwardingImageAndText=" + isForwardingImageAndText + ", code=" + mResCode);
        
        if (!isPaused && mResCode == -1) {
            showToast(R.string.failed_to_forward);
        }
        if (mResCode == 5) {
            if(!isPaused){
                Intent intent1 = new Intent("weiyouUserLogInAndOut");
                intent1.putExtra("ActionType", 155);
                intent1.putExtra("single_weibos", singleWeiboIds);
                intent1.putExtra("single_locals", singleLocalIds);
                intent1.putExtra("multichat_ids", multiChatIds);
                intent1.putExtra("multichat_locals", multiChatLocalIds);
                intent1.putExtra("poitopic_ids", poiTopicIds);
                intent1.putExtra("poitopic_locals", poiTopicLocalIds);
                intent1.putExtra("PATH", forwardBody);
                intent1.putExtra("SmsProtocol", forwardProtocol);
                intent1.putExtra("SmsSubject", forwardSubject);
                mContext.sendBroadcast(intent1);
                progressDialog.show();
                progressDialog.setProgress(0);                
            }

        } else{
            mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
            if(!isForwardingImageAndText){
                finish();
            } else{
                //文字转发完了，可以进行finish
                isForwardingImageAndText = false;
            }
        }
    }
    
    /**
     * Tracks upload progress from SmsProgress and ContentSize. With RespCode 0, IsFinish with
     * progress short of the size is a failure, progress equal to the size closes the activity, and
     * otherwise the bar shows a percentage. Any other RespCode dismisses the dialog with a failure
     * toast.
     */
    public void refreshImageProgress(Intent intent){
        int mResCode = intent.getIntExtra("RespCode",  0);
        MyLog.d(TAG, "refreshImageProgress:: isPaused=" + isPaused + ", isForwardingImageAndText=" + isForwardingImageAndText + ", code=" + mResCode);
        if (mResCode == 0) {
            long mProgress = (long)intent.getIntExtra("SmsProgress", -1);
            long mSize = (long)intent.getIntExtra("ContentSize", 0);
            boolean isFinish = intent.getBooleanExtra("IsFinish", false);
            if (isFinish && mProgress != mSize) {
                if(!isPaused){
                    progressDialog.dismiss();
                    showToast(R.string.failed_to_forward);
                }
            } else {
                if (mProgress == mSize) {
                    if(!isPaused){
                        progressDialog.dismiss();
                    }
                    mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
                    finish();
                } else {
                    // Both values are long, so progress * 100 is computed before the division
                    // without int overflow; for example 512 of 2048 gives 51200 / 2048 = 25.
                    progressDialog.setProgress((int)(mProgress * 100 / mSize));
                }
            }
        } else{
            progressDialog.dismiss();
            showToast(R.string.failed_to_forward);
        }
    }

    /**
     * Prepares a newly shared file on the UI thread, then hands it to saveAndUploadAttachmentTask.
     * A missing source file, a failed save that yields a null path, or a file over
     * StringUtil.LIMIT_FILE_SIZE each show a toast, dismiss the progress dialog and stop.
     */
    public void saveAndUploadAttachment(String filePath, String subject, int protocol, String videoPreviewImagePath) {
        
        if (!FileUtil.isFileExists(filePath)) {
            showToast(R.string.open_image_failed);
            progressDialog.dismiss();
            return;
        } 
                
        String savePath = filePath;
        
        Bitmap scaleImage = null;
        // Protocols 1 and 4 are scaled to fit 600x800 and saved under an SHA1 name, protocol 2 is
        // copied, and other protocols such as video (3) keep the original path. Files for which
        // UIUtil.alreadyExistInVliaoDirButNotTmpFile is true keep their path in every case.
        switch (protocol) {

            case 1:
                if(!UIUtil.alreadyExistInVliaoDirButNotTmpFile(filePath, protocol)){
                    scaleImage = BitmapUtil.scaleOperateImage(filePath, 600.0F, 800.0F);
                    savePath = FileUtil.saveImageToSDCardWithSHA1Name(scaleImage, mContext, false, 1);
                    // The bitmap is needed only to write the file, so it is recycled right after
                    // saving.
                    if(scaleImage != null){
                        scaleImage.recycle();
                    }
                }
                break;
            case 4:
                if(!UIUtil.alreadyExistInVliaoDirButNotTmpFile(filePath, protocol)){
                    scaleImage = BitmapUtil.scaleImage(filePath, 600.0F, 800.0F);
                    savePath = FileUtil.saveImageToSDCardWithSHA1Name(scaleImage, mContext, false, 4);
                    if(scaleImage != null){
                        scaleImage.recycle();
                    }
                }
                break;
            case 2:
                if(!UIUtil.alreadyExistInVliaoDirButNotTmpFile(filePath, protocol)){
                    savePath = UIUtil.saveAttachmentToSDCard(mContext, filePath, protocol);
                }
                break;
            default:
                break;
        }
        
        if(savePath == null){
            showToast(R.string.send_image_failed);
            progressDialog.dismiss();
            return;
        } 
        
        File sendFile = new File(savePath);
        
        if(sendFile.length() > StringUtil.LIMIT_FILE_SIZE){
            showToast(R.string.send_file_failed_too_big);
            progressDialog.dismiss();
            return;
        } 
        new saveAndUploadAttachmentTask(savePath, subject, protocol, videoPreviewImagePath).execute();
    }
    
    /**
     * An empty filter reloads the full list; otherwise the text is escaped into a LIKE pattern for
     * the filtered query. changeCursor swaps in the new cursor and closes the old one.
     */
    protected void filterContent() {
        
        if (mFilterStr.length() == 0) {            
            Cursor cur = WeiyouService.mTabCollection.getForwardThreadsList();
            mAdapter.changeCursor(cur);
        } else {
            StringBuffer mLikepattern = StringUtil.wholeWordNeedEscapeSqlite(mFilterStr);
            if (WeiyouService.mTabCollection != null) {
                Cursor cur = WeiyouService.mTabCollection.getForwardThreadsList(mLikepattern.toString());
                mAdapter.changeCursor(cur);
            }
        }
    }
    
    /**
     * Binds rows of the forward thread list. Each bind makes sure mItemMap has an entry for the
     * row's key, sets that key as the row's content description for click handling, draws the
     * checkbox from mSelectItems, and builds a new avatar bitmap that also goes into mMemoryCache.
     */
    public class FavoritesAlphabetAdapter extends ResourceCursorAdapter {
        
        public FavoritesAlphabetAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
        }
        
        @Override
        public void bindView(View rl, Context context, Cursor cur) {
            // Column 0 holds the thread number and column 21 its category; together they form the
            // key shared with mSelectItems and the strip.
            String number = cur.getString(0);
            int category = cur.getInt(21);
            String key = StringUtil.encodeId(number, category);
            HashMap<String, Object> item = mItemMap.get(key);
            // A new item starts checked only if the key was already selected, for example after
            // the list was filtered and the row bound again.
            if(item == null){
                item = new HashMap<String, Object>();
                cur.getString(1);
                if (mSelectItems.containsKey(key)) {
                    item.put("SelectCheckbox", true);
                } else {
                    item.put("SelectCheckbox", false);
                }
                mItemMap.put(key, item);
            }
            String name = cur.getString(1);

            Drawable avatarDrawable = null;
            // Multi-chats without a name get one composed from the thread number; other categories
            // go through TableCollection.getContactName with columns 7, 1 and 0.
            if(category == 1){
                if(StringUtil.isBlank(name)){//没有名字长度无效
                    name = WeiyouService.mTabCollection.composeMultiChatSubject(number);
                }
            } else{
                name = TableCollection.getContactName(cur.getString(7), cur.getString(1), cur.getString(0));
            }
            /** 是否作为键出现，非常重要 */
            rl.setContentDescription(key);
            // ThreadCategory is stored on every bind, because the click handler and
            // addBottomLinearLayout read it from the item.
            item.put("ThreadCategory", category);
            TextView name_tv = (TextView)rl.findViewById(R.id.tv_name);
            name_tv.setText(name);
            
            ImageView selectView = (ImageView) rl.findViewById(R.id.select_checkbox);
            changeCheckBoxBackground(selectView, mSelectItems.containsKey(key));
            
            
            ImageView avatar_iv = (ImageView)rl.findViewById(R.id.image_icon);
            
            TextView tv_group_status = (TextView) rl.findViewById(R.id.tv_group_status);
            tv_group_status.setVisibility(View.GONE);
            String avatarImagefile = StringUtil.parseNull(cur.getString(6));
            int gender = cur.getInt(16);
            StringUtil.parseNull(Integer.valueOf(cur.getInt(20)));
            long mucid = 0;
            // Avatar source per category: 1 composes member avatars, 4 uses the nearby chat icon,
            // 6 loads the group image, and any other category uses the user avatar file. Category
            // 6 and the default case also store the file name so addBottomLinearLayout can reuse
            // it.
            switch (category) {
                case 1:
                    mucid = Long.parseLong(StringUtil.decodeId(key, category));
                    MyLog.d(TAG,"mucid" + mucid);
                    avatarDrawable = BitmapUtil
                            .composeMutiChatIcon(WeiyouService.mTabCollection.getMultiChatMemberAvatarFileList(mucid),
                                    mContext, 44.0F, WeiyouService.mTabCollection.weiMultiChatsTable.isMeIn(Long.toString(mucid)));
                    break;
                case 4:
                    avatarDrawable = mContext.getResources().getDrawable(R.drawable.icon_nearby_chat);
                    break;
                case 6:
                    avatarDrawable = BitmapUtil.getGroupAvatarDrawable(BitmapUtil.getImageFilePath(avatarImagefile), 80.0F, mContext);
                    item.put("GroupAvatarFile", avatarImagefile);
                    break;
                default:
                    avatarDrawable = BitmapUtil.getAvatarDrawable(avatarImagefile, mContext, gender, mAvatarWidth);
                    item.put("UserAvatarId", avatarImagefile);
                    break;
            }
            // The drawable is turned into a bitmap and cached under the key on every bind,
            // replacing any earlier entry.
            Bitmap avatarSoftRef = UIUtil.drawableToBitmap(avatarDrawable);
            mMemoryCache.put(key, avatarSoftRef);
            avatar_iv.setImageBitmap(avatarSoftRef);

        }
    }
    
    /**
     * Updates the strip avatar of a selected user whose new avatar file exists, then starts
     * AvatarRefreshTask for the list row and, when the intent names a multi-chat, its composed
     * icon.
     */
    public void changeAvatar(Intent intent){

        String weiboid = intent.getStringExtra("UserWeiboId");
        String avatarfile = intent.getStringExtra("UserAvatarId");
        
        if (mSelectedItemBottomMap.containsKey(weiboid)
                && UIUtil.isAvatarBitmapExists(avatarfile)) {
            ImageView img = (ImageView)mSelectedItemBottomMap.get(weiboid).findViewById(
                    R.id.img_avatar);
            img.setImageBitmap(BitmapUtil.getAvatarBitmap(avatarfile, mContext));
        }
        
        MyLog.d(TAG, "weiboid " + weiboid + " change avatar " + avatarfile);
        
        new AvatarRefreshTask(intent, mContext).execute(avatarfile);
    }

    /**
     * Refreshes one avatar off the UI thread. The key is MucId when that extra is not blank,
     * otherwise UserWeiboId.
     */
    class AvatarRefreshTask extends AsyncTask<String, Void, Drawable> {
        private String mWeiboId;
        private String mMucKey;
        private boolean isMucAvatar = false;
        private String mKey;
        
        public AvatarRefreshTask(Intent intent, Activity context) {
            this.mWeiboId = intent.getStringExtra("UserWeiboId");
            this.mMucKey = intent.getStringExtra("MucId");
            isMucAvatar = StringUtil.isNotBlank(mMucKey);
            mKey = isMucAvatar ? mMucKey : mWeiboId;
            MyLog.d(TAG, "Init mKey " + mKey + " mWeiboId " + mWeiboId);
        }
        
        @Override
        protected Drawable doInBackground(String... params) {

            Drawable drawable = new BitmapDrawable(mContext.getResources(), BitmapUtil.getAvatarBitmap(params[0], mContext, mAvatarWidth));
            
            // For a multi-chat member, the member bitmap is cached under the weibo id and the list
            // is requeried on the UI thread. The group icon is recomposed only if the item has an
            // IdCount entry; otherwise null is returned and onPostExecute does nothing.
            if (isMucAvatar) {
                mMemoryCache.put(mWeiboId, UIUtil.drawableToBitmap(drawable));
                mContext.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        if (mAdapter != null && mAdapter.getCursor() != null) {
                            mAdapter.getCursor().requery();
                        }
                    }
                });
                
                HashMap<String, Object> mItem = mItemMap.get(mKey);
                
                if (mItem != null && mItem.get("IdCount") != null) {
                    drawable = BitmapUtil.composeMutiChatIcon(WeiyouService.mTabCollection.getMultiChatMemberAvatarFileList(Long
                            .parseLong(StringUtil.decodeId(mMucKey, 1))), mContext, 44.0F, WeiyouService.mTabCollection.weiMultiChatsTable.isMeIn(StringUtil.decodeId(mMucKey, 1)));
                } else {
                    drawable = null;
                }
            } else {
                HashMap<String, Object> item = mItemMap.get(mKey);
                
                // For a single user the new file name is stored so later binds use it, and the
                // loaded drawable is returned for onPostExecute.
                if (item != null) {
                    item.put("UserAvatarId", params[0]);
                }
                
            }
            return drawable;
        }
        
        @Override
        protected void onPostExecute(Drawable result) {

            // Runs on the UI thread: caches the result under mKey, repaints the strip avatar for a
            // multi-chat, and repaints the row only if getItemView finds it still showing that
            // key.
            if (result != null) {
                mMemoryCache.put(mKey, UIUtil.drawableToBitmap(result));
                if (isMucAvatar) {
                    if (mSelectedItemBottomMap.containsKey(mMucKey)) {
                        ImageView img = (ImageView)mSelectedItemBottomMap.get(mMucKey).findViewById(
                                R.id.img_avatar);
                        img.setImageDrawable(result);
                    }
                }
                
                View view = getItemView(mKey);
                
                if (view != null) {
                    ImageView imageIcon = (ImageView)view.findViewById(R.id.image_icon);
                    imageIcon.setImageDrawable(result);
                }
                MyLog.d(TAG, "onPostExecute() - mKey " + mKey + " Change Avatar view isNull "
                        + (view == null));
                super.onPostExecute(result);
            }
        }
    }

    /**
     * Only a code of 0 with a non-blank image_url is handled. Every item whose GroupAvatarFile
     * equals the url gets its own GroupAvatarRefreshTask. The same intent is reused with GroupId
     * overwritten each time, which works because the task constructor reads GroupId at once.
     */
    public void changeCustomAvatar(Intent intent) {

        int code = intent.getIntExtra("code", -1);
        if(code != 0){
            return;
        }
        String avatarurl = intent.getStringExtra("image_url");
        MyLog.d(TAG, "change Group Avatar Url " + avatarurl);
        if(StringUtil.isBlank(avatarurl)){
            return;
        }
        if(mItemMap == null || mItemMap.size() <= 0){
            return;
        }
        Iterator<String> itr = mItemMap.keySet().iterator();
        while (itr.hasNext()) {
            String lid = (String) itr.next();
            HashMap<String, Object> item = mItemMap.get(lid);
            String url = (String)item.get("GroupAvatarFile");
            
            if(!TextUtils.isEmpty(url) && avatarurl.equals(url)){
                MyLog.d(TAG, "url " + url + " lid " + lid + " avatar url " +  url);
                intent.putExtra("GroupId", lid);
                new GroupAvatarRefreshTask(intent, mContext).execute(avatarurl);
            }
        }
    }

    /**
     * Returns the row view stored for gid only if its content description still equals gid; the
     * list reuses row views, so a stored view may now be showing another thread.
     */
    private View getItemView(String gid){
        
        HashMap<String, Object> item = mItemMap.get(gid);
        if (item == null) {
            MyLog.w(TAG, "Cannot find related item!");
            return null;
        }
        
        View view = (View)item.get("View");
        
        if (view == null) {
            MyLog.w(TAG, "Cannot find responding view");
            return null;
        }
        String str = (String)view.getContentDescription().toString();
        boolean visiable = gid.equals(str);
        
        if (!visiable) {
            MyLog.w(TAG, "Cannot find responding view, or view is invisible");
            return null;
        }
        return view;
    }
    
    /**
     * Reloads a group avatar from its url off the UI thread and records the url in the item. On
     * completion it updates the cache, the visible row and the strip avatar for that group key.
     */
    class GroupAvatarRefreshTask extends AsyncTask<String, Void, Drawable> {
        private String mKey;

        public GroupAvatarRefreshTask(Intent intent, Activity context) {

            this.mKey = intent.getStringExtra("GroupId");
            MyLog.d(TAG, "Init mKey " + mKey);
        }
        
        @Override
        protected Drawable doInBackground(String... params) {

            String avatarfile = BitmapUtil.getImageFilePath(params[0]);
            MyLog.d(TAG, "change avatarfile " + avatarfile );
            BitmapDrawable drawable = (BitmapDrawable)BitmapUtil.getGroupAvatarDrawable(avatarfile, mGroupAvatarWidth, mContext);
            HashMap<String, Object> item = mItemMap.get(mKey);
            if (item != null) {
                item.put("GroupAvatarFile", params[0]);
            }
            return drawable;
        }
        
        @Override
        protected void onPostExecute(Drawable result) {

            if (result != null) {

                mMemoryCache.put(mKey, UIUtil.drawableToBitmap(result));
                View view = getItemView(mKey);
                
                if (view != null) {
                    ImageView imageIcon = (ImageView)view.findViewById(R.id.image_icon);
                    imageIcon.setImageDrawable(result);
                }
                if (mSelectedItemBottomMap.containsKey(mKey)) {
                    ImageView image_icon = (ImageView)mSelectedItemBottomMap.get(mKey).findViewById(R.id.img_avatar);
                    image_icon.setImageDrawable(result);
                }
                MyLog.d(TAG, "onPostExecute() - mKey " + mKey + " Change Group Avatar view isNull "
                        + (view == null));
                super.onPostExecute(result);
            }
        }
    }
    
    /**
     * Binds a POI topic group row from a cursor whose column 6 holds the group number; the key
     * uses category 6.
     */
    private void bindPoiTopicItem(View rl,Context context, Cursor cur){ 
        String number = cur.getString(6);
        int type = 6;
        String key = StringUtil.encodeId(number, type);
        HashMap<String, Object> item = mItemMap.get(key);
        long mucid = Long.parseLong(StringUtil.decodeId(key,type));
        String name = cur.getString(1);
        cur.getString(11);
        String avatarUrl = cur.getString(2);
        
        String ownerId = cur.getString(12);
        cur.getInt(13);
        //poitopic使用
        int state = cur.getInt(8);
        // The state from column 8 is shown only when ownerId (column 12) equals
        // XmsConn.getWeiboId; otherwise it becomes 99, which falls to the default case below and
        // hides the status label.
        if (!XmsConn.getWeiboId(mContext).equals(ownerId)) {
            state = 99;
        }
        int modification = cur.getInt(9);
        TextView tv_name = (TextView) rl
                .findViewById(R.id.tv_name);
        tv_name.setText(name);
        MyLog.d(TAG,"group name " + name);
        // The item is created once with name, address, avatar url, state and modification; later
        // binds reuse it without updating those values.
        if(item == null){
            HashMap<String, Object> item1 = new HashMap<String, Object>();
            item1.put("ThreadCategory", type);
            item1.put("ContactFullName", name);
            item1.put("SmsAddress", Long.toString(mucid));
            item1.put("GroupAvatarFile", avatarUrl);    
            //poitopic使用
            item1.put("GroupState", state);    
            item1.put("GroupModification", modification);        
            if(mSelectItems.containsKey(key)){
                item1.put("SelectCheckbox", true);
            } else{
                item1.put("SelectCheckbox", false);
            }    
            mItemMap.put(key, item1);        
        }

        rl.setContentDescription(key);
        
        ImageView selectView = (ImageView) rl.findViewById(R.id.select_checkbox);
        changeCheckBoxBackground(selectView, mSelectItems.containsKey(key));
        
        ImageView image_icon = (ImageView) rl.findViewById(R.id.image_icon);
        image_icon.setContentDescription(Integer.toString(type));
        UIUtil.setGrayColorFilter(image_icon, 1.0f, "");
        // The cached bitmap is reused unless it is missing or recycled.
        Bitmap avatarSoftRef = (Bitmap)mMemoryCache.get(key);
        String avatarfile = BitmapUtil.getImageFilePath(avatarUrl);
        if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
            
            avatarSoftRef = BitmapUtil.getGroupAvatarBitmap(avatarfile, mGroupAvatarWidth, mContext);
            mMemoryCache.put(key, avatarSoftRef);
        }
        MyLog.d(TAG,"group_icon null "+(image_icon == null)+" ref null "+(avatarSoftRef == null));
        image_icon.setImageBitmap(avatarSoftRef);
        image_icon.setContentDescription(key);

        // A blank url sends ActionType 134 with the MucId; a url whose file is not on disk sends
        // ActionType 131 with the url so the image gets downloaded.
        if (StringUtil.isBlank(avatarUrl)) {
            Intent intent = new Intent("weiyouUserLogInAndOut");
            intent.putExtra("ActionType", 134);
            intent.putExtra("MucId", number);
            mContext.sendBroadcast(intent);
        } else{
            if (!UIUtil.isAvatarBitmapExists(avatarfile)) {
                Intent intent = new Intent("weiyouUserLogInAndOut");
                intent.putExtra("ActionType", 131);
                intent.putExtra("image_url", avatarUrl);
                mContext.sendBroadcast(intent);
                MyLog.d(TAG,"download group avatar ");
            }
        }
        TextView tv_status = (TextView) rl.findViewById(R.id.tv_group_status);
        tv_status.setVisibility(View.VISIBLE);
        // Label by state: 0 verifying; 1 depends on modification (0 owner, 1 verifying, 2 verify
        // failed, other values leave text and background unchanged); 2 verify failed; 4 frozen;
        // anything else hides the label.
        switch (state) {
            case 0:
                tv_status.setText(R.string.group_verifying);
                tv_status.setBackgroundResource(R.drawable.icon_group_verifying);
                break;
            case 1:
                if(modification == 0){
                    tv_status.setText(R.string.group_owner);
                    tv_status.setBackgroundResource(R.drawable.icon_group_owner);
                } else if(modification == 1){
                    tv_status.setText(R.string.group_verifying);
                    tv_status.setBackgroundResource(R.drawable.icon_group_verifying);
                } else if(modification == 2){
                    tv_status.setText(R.string.group_verify_fail);
                    tv_status.setBackgroundResource(R.drawable.icon_group_verify_fail);
                }
                break;
            case 2:
                tv_status.setText(R.string.group_verify_fail);
                tv_status.setBackgroundResource(R.drawable.icon_group_verify_fail);
                break;
            case 4:
                tv_status.setText(R.string.group_frozen);
                tv_status.setBackgroundResource(R.drawable.icon_group_disabled);
                break;
            default:
                tv_status.setVisibility(View.GONE);
                break;
        }        
    }
    
    /**
     * Binds a multi-chat row: column 6 is the chat number, column 0 the member count, and the key
     * uses category 1.
     */
    private void bindMultiItem(View rl,Context context, Cursor cur){ 
        String number = cur.getString(6);
        int type = 1;
        String key = StringUtil.encodeId(number, type);
        int memberCount = cur.getInt(0);
        HashMap<String, Object> item = mItemMap.get(key);
        long mucid = Long.parseLong(StringUtil.decodeId(key,type));
        String name = cur.getString(1);    
        if(StringUtil.isBlank(name)){//没有名字长度无效
            name = WeiyouService.mTabCollection.composeMultiChatSubject(number);
        }
        MyLog.d(TAG,"multi name " + name);
        if (item == null) {
            HashMap<String, Object> item1 = new HashMap<String, Object>();
            item1.put("ThreadCategory", type);
            item1.put("ContactFullName", name);
            item1.put("SmsAddress", Long.toString(mucid));
            if(mSelectItems.containsKey(key)){
                item1.put("SelectCheckbox", true);
            } else{
                item1.put("SelectCheckbox", false);
            }    
            mItemMap.put(key, item1);        
        }
        
        rl.setContentDescription(key);
        
        ImageView selectView = (ImageView) rl.findViewById(R.id.select_checkbox);
        changeCheckBoxBackground(selectView, mSelectItems.containsKey(key));
        
        ImageView image_icon = (ImageView) rl.findViewById(R.id.image_icon);
        image_icon.setContentDescription(Integer.toString(type));
        UIUtil.setGrayColorFilter(image_icon, 1.0f, "");
        
        Bitmap avatarSoftRef = (Bitmap)mMemoryCache.get(key);

        if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
            Drawable avatarDrawable;
            // With no members the placeholder group icon is used; otherwise member avatars are
            // composed, and each member whose avatar is missing is queued for background download
            // tagged with this row's key.
            if (memberCount == 0) {
                avatarDrawable = context.getResources().getDrawable(R.drawable.icon_group_null);
            } else {
                avatarDrawable = BitmapUtil
                        .composeMutiChatIcon(WeiyouService.mTabCollection.getMultiChatMemberAvatarFileList(mucid),
                                mContext, 44.0F, WeiyouService.mTabCollection.weiMultiChatsTable.isMeIn(Long.toString(mucid)));
                ArrayList<String> idArr = WeiyouService.mTabCollection
                        .getMissingAvatarWeiboIdsInMuc(mucid);
                for (String missid : idArr) {
                    UIUtil.notifyBackgroundDownloadAvatar(mContext, missid,
                            "50", key);
                }
            }
            avatarSoftRef = UIUtil.drawableToBitmap(avatarDrawable);
            mMemoryCache.put(key, avatarSoftRef);
        }
        image_icon.setImageBitmap(avatarSoftRef);
        image_icon.setContentDescription(key);
        
        TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
        // Names over 14 characters are cut to 12 plus "...", then the member count plus one is
        // appended. For example, a 20-character name with memberCount 3 shows its first 12
        // characters, "..." and "(4)".
        if(name.length() > 14){
            name = (String) name.subSequence(0, 12) + "...";
        }
        name += "(" + Integer.toString(memberCount+1) +")";
        tv_name.setText(name);

        TextView tv_status = (TextView) rl.findViewById(R.id.tv_group_status);
        tv_status.setVisibility(View.GONE);
    }
    
    /**
     * Walks the whole cursor once and adds an item for each non-empty weibo id (column 3) not yet
     * known, keyed by that raw id, with category 0, the favorites flag from column 10 and the
     * avatar file from column 2. The starting position is restored at the end because the caller
     * is still binding that row.
     */
    private void composeFriendDataItemMap(Cursor cur) {
        int position = cur.getPosition();
        cur.moveToFirst();
        
        while (!cur.isAfterLast()) {
            String weiboid = cur.getString(3);
            if(!TextUtils.isEmpty(weiboid)){
                HashMap<String, Object> item = mItemMap.get(weiboid);
                if (item == null) {
                    weiboid = cur.getString(3);
                    int favflag = cur.getInt(10);
                    
                    String avatarfile = StringUtil.parseNull(cur.getString(2));
                    
                    HashMap<String, Object> item1 = new HashMap<String, Object>();
                    item1.put("UserWeiboId", (String)weiboid);
                    item1.put("FavoritesFlag", Integer.valueOf(favflag));
                    item1.put("ThreadCategory", 0);
                    item1.put("UserAvatarId", (String)avatarfile);
                    if(mSelectItems.containsKey(weiboid)){
                        item1.put("SelectCheckbox", true);
                    } else{
                        item1.put("SelectCheckbox", false);
                    }
                    mItemMap.put(weiboid, item1);
                }
            }
            
            cur.moveToNext();
        }
        
        cur.moveToPosition(position);
    }
    /**
     * Binds a friend row. A miss in mItemMap triggers composeFriendDataItemMap, so the item for
     * this row exists before it is read. The row view is stored in the item so getItemView and
     * removeBottomLinearLayout can reach it.
     */
    private void bindFavoriteItem(View rl,Context context, Cursor cur){
        String weiboid = cur.getString(3);
        if(mItemMap.get(weiboid) == null){
            composeFriendDataItemMap(cur);
        }
        HashMap<String, Object> item = mItemMap.get(weiboid);
        String remark = StringUtil.parseNull(cur.getString(7));
        String name = TableCollection.getContactName(cur.getString(1), cur.getString(1), cur.getString(3));
        String weiboid1 = (String) item.get("UserWeiboId");
        int favflag = ((Integer) item.get("FavoritesFlag")).intValue();
        String avatarfile = (String) item.get("UserAvatarId");
        item.put("ContactFullName", name);
        item.put("UserRemark", remark);
        item.put("View", rl);
        
        rl.setContentDescription(weiboid1);

        // The BuddyItemHolder is kept as the row's tag, so recycled rows skip the view lookups.
        BuddyItemHolder holder = null;
        if (rl.getTag() == null) {
            holder = new BuddyItemHolder(rl);
            rl.setTag(holder);
        } else {
            holder = (BuddyItemHolder)rl.getTag();
        }
        
        holder.selectView.setVisibility(View.VISIBLE);
        changeCheckBoxBackground(holder.selectView, mSelectItems.containsKey(weiboid1));
        Bitmap avatarSoftRef = (Bitmap)mMemoryCache.get(weiboid1);
        
        if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
            
            avatarSoftRef = BitmapUtil.getAvatarBitmap(avatarfile, mContext, 2, mAvatarWidth);
            mMemoryCache.put(weiboid1, avatarSoftRef);
        }
        
        holder.image_icon.setImageBitmap(avatarSoftRef);
        holder.image_icon.setContentDescription(weiboid1);
        // Bit 0x20 of FavoritesFlag records that a download was requested, so a missing avatar is
        // asked for once per item; for example, flag 0x01 becomes 0x21 after the first request.
        if (!UIUtil.isAvatarBitmapExists(avatarfile)
                && ((favflag & 0x20) != 0x20)) {
            MyLog.d(TAG, "avatarfile " + avatarfile + " "
                    + UIUtil.isAvatarBitmapExists(avatarfile));
            item.put("FavoritesFlag", favflag | 0x20);
            UIUtil.notifyBackgroundDownloadAvatar(mContext, weiboid1, "50");
        }
        
        UIUtil.setGrayColorFilter(holder.image_icon, 1.0f, avatarfile);
        
        String s;
        
        // The remark is shown instead of the contact name when it is not blank.
        if(StringUtil.isBlank(remark)){
            s = name;
        } else{
            s = remark;
        }
        
        holder.tv_name.setText(s);

        TextView tv_group_status = (TextView) rl.findViewById(R.id.tv_group_status);
        tv_group_status.setVisibility(View.GONE);
        
    }
    
    /**
     * Runs sendTextSms off the UI thread. There is no onPostExecute, so the sending spinner is
     * closed by sendTextFinish or by cancelling it.
     */
    class sendTextsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            sendTextSms();
            return null;
        }
    }
    /**
     * Runs forwardAttachment off the UI thread; the spinner is closed by the result handlers or by
     * cancelling it.
     */
    class forwardAttachmentTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            forwardAttachment();
            return null;
        }
    }
    /**
     * Writes one local message per selected target for a file prepared by saveAndUploadAttachment,
     * then broadcasts ActionType 155 with the ids, local ids, path, protocol and subject. The
     * arrays land in the activity fields, the same ones refreshForwardSms rebroadcasts.
     */
    class saveAndUploadAttachmentTask extends AsyncTask<Void, Void, Void> {
        
        private String savePath;
        private String subject;
        private int protocol;
        private String videoPreviewImagePath;

        public saveAndUploadAttachmentTask(String savePath, String subject, int protocol, String videoPreviewImagePath) {
            this.savePath = savePath;
            this.subject = subject;
            this.videoPreviewImagePath = videoPreviewImagePath;
            this.protocol = protocol;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            
            /** 单聊图片 */
            composeArrays();
            singleWeiboIds = null;
            singleLocalIds = null;
            if (singleWeiboIdsList.size() > 0) {
                singleWeiboIds = singleWeiboIdsList.toArray(new String[singleWeiboIdsList.size()]);
                singleLocalIds = new long[singleWeiboIds.length];
                for (int i = 0; i < singleWeiboIds.length; i++) {
                    long lid = WeiyouService.mTabCollection.sendSms(singleWeiboIds[i], savePath, subject,
                            protocol, videoPreviewImagePath);
                    singleLocalIds[i] = lid;
                }
            }
            /** 群聊广播 */
            multiChatIds = null;
            multiChatLocalIds = null;
            if (multiChatIdsList.size() > 0) {
                multiChatIds = multiChatIdsList.toArray(new String[multiChatIdsList.size()]);
                multiChatLocalIds = new long[multiChatIds.length];
                for (int i = 0; i < multiChatIds.length; i++) {
                    long lid = WeiyouService.mTabCollection.sendMultiChatSms(multiChatIds[i], savePath, subject,
                            protocol, videoPreviewImagePath);
                    multiChatLocalIds[i] = lid;
                    WeiyouService.mTabCollection.weiMultiChatsTable.setVisiblility(multiChatIds[i], 0);
                }
            }
            /** 话题中心 */
            poiTopicIds = null;
            poiTopicLocalIds = null;
            if (poiTopicIdsList.size() > 0) {
                poiTopicIds = poiTopicIdsList.toArray(new String[poiTopicIdsList.size()]);
                poiTopicLocalIds = new long[poiTopicIds.length];
                for (int i = 0; i < poiTopicIds.length; i++) {
                    long lid = WeiyouService.mTabCollection.sendPoiTopicMultiChatSms(poiTopicIds[i], savePath, subject,                                                    
                            protocol, videoPreviewImagePath);
                    poiTopicLocalIds[i] = lid;
                    WeiyouService.mTabCollection.poiTopicMultiChatsTable.setVisiblility(poiTopicIds[i], 0);
                }
            }
            /** 发送广播 */
            Intent intent = new Intent("weiyouUserLogInAndOut");
            intent.putExtra("ActionType", 155);
            intent.putExtra("single_weibos", singleWeiboIds);
            intent.putExtra("single_locals", singleLocalIds);
            intent.putExtra("multichat_ids", multiChatIds);
            intent.putExtra("multichat_locals", multiChatLocalIds);
            intent.putExtra("poitopic_ids", poiTopicIds);
            intent.putExtra("poitopic_locals", poiTopicLocalIds);
            intent.putExtra("PATH", savePath);
            intent.putExtra("SmsProtocol", protocol);
            intent.putExtra("SmsSubject", subject);
            mContext.sendBroadcast(intent);
        return null;
        }
    }
    
    /**
     * Copies the shared image from its content URI into a temp file, scales it to fit 600x800,
     * writes it back to the same file as PNG and makes that path forwardBody. The compress dialog
     * is shown before the work and removed after it.
     */
    private class CompressImageTask extends AsyncTask<Void, Void, Void> {

    	@Override
    	protected void onPreExecute() {
    		showDialog(COMPRESS_IMAGE);
    	}
    	
		@Override
		protected Void doInBackground(Void... params) {
			if(forwardImageUri!= null) 
	        {	
				Bitmap tempImage = null;
				try {
					// The stream is copied to a file first because scaleOperateImage reads from a
					// path.
					InputStream picStream = getContentResolver().openInputStream(forwardImageUri);
					File tempFile = BitmapUtil.getTempFile("weiyou_image_compress");
		            PickImageResultTask.inputstreamtofile(picStream, tempFile);
		            tempImage = BitmapUtil.scaleOperateImage(tempFile.getAbsolutePath(), 600.0F, 800.0F);
		            // Writing the scaled bitmap over the temp file replaces the copied original;
		            // PNG is lossless, so the quality argument does not change the output.
		            tempImage.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(tempFile));
		            forwardBody = tempFile.getAbsolutePath();
		            MyLog.d(TAG, forwardBody);
				} catch (FileNotFoundException e) {
					MyLog.e(TAG, e.getMessage(), e);
					mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
		            finish();
				} finally {
		        	// The scaled bitmap is recycled once written, whether or not an exception
		        	// occurred, and a garbage collection is requested to free its memory.
		        	if(tempImage != null) {
		        		tempImage.recycle();
		        		System.gc();
		        	}	        	
				}
	            return null;
	        }
			return null;
		}
    	
		@Override
		protected void onPostExecute(Void result) {
			// The dialog is removed rather than only dismissed, so a later COMPRESS_IMAGE request
			// builds a new one.
			removeDialog(COMPRESS_IMAGE);
		}
    }
    
}
