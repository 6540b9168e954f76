/*
 * Shows the introduction screen for one topic group, whose id arrives as the "MucId" extra.
 * onCreate registers a broadcast receiver, sizes and builds the thumbnail rows, and draws whatever
 * the local tables in WeiyouService.mTabCollection already hold. It then broadcasts a refresh
 * request and shows a progress dialog. Result Intents are handed to the public methods here, such
 * as finishGetQunInfo, applyGroupFinish, networkFail, refreshImage and finishVerify; these re-read
 * the tables or patch single views. Joining goes through the bottom button: a note dialog or a
 * direct join request is broadcast, and applyGroupFinish reports the outcome. All screen state
 * lives in instance fields that acquireGroupInfo fills and the show methods read.
 */
package com.weibo.messenger.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.DateUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.component.MyMaxLengthTextWatcher;
import com.weibo.messenger.view.favs.MembersView;

import java.io.File;

/**
 * Activity built on AbstractView; mMemoryCache and initMemoryCache are not declared here and are
 * inherited, and showImage uses that cache keyed by image URL.
 */
public class TopicGroupIntroduceView extends AbstractView {
    private static final String TAG= "TopicGroupIntroduce";
    /**
     * Static, so every instance shares one value; onCreate recomputes both widths from the display
     * width before any row is built.
     */
    private static int imageWidth;
    private static int memberImageWidth;
    /**
     * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog, so each
     * value must stay distinct.
     */
    private static final int DOWNLOADING_QUN_INFO = 0;
    private static final int APPLY_GROUP = 1;
    private static final int APPLY_GROUP_NO_VERIFY = 11;
    private static final int APPLY_VERIFY_DIALOG = 2;
    /**
     * Caps the member and check-in avatar queries, and also the number of row slots those show
     * methods touch.
     */
    private static final int MEMBER_AVATAR_SHOW_NUM = 7;
    /**
     * Each row array has eight slots. Group pictures fill two rows of four, while the member and
     * check-in rows hold eight views in a single line.
     */
    private static final int MAX_GROUP_PICTURE_SHOW = 8;
    /**
     * Self reference used as the Context for views, intents, broadcasts and dialogs, and also for
     * calling finish from listeners.
     */
    private TopicGroupIntroduceView mContext = null;
    private ActionReceiver mReceiver = null;
    /**
     * One Toast is reused, so a new message replaces the text of the current one instead of
     * queueing another toast.
     */
    private Toast mToast = null;
    
    /**
     * Group id as a decimal string; Long.valueOf(mMucID) is used in several places and throws
     * NumberFormatException if it is not numeric.
     */
    private String mMucID = null;
    private String location = "";
    private String subject = "";
    private String creatorId ="";
    private String creatorName = "";
    private String description = "";
    private long createDate = 0;
    private int distance = 0;
    private int maxCount = 0;
    /**
     * Starts at 1, so the "enter chat" button is offered only after a table row reports me_in as
     * 0.
     */
    private int meIn = 1;
    private int applyState = 0;
    
    private ProgressDialog mDownloadingQunInfoDialog = null;
    private ProgressDialog mApplyGroupDialog = null;
    private ProgressDialog mApplyGroupSecondDialog = null;
    private AlertDialog.Builder mBuilder = null;
    private EditText applyET = null;
    /**
     * Second group id read from the "poigroupid" column; 0 means none. It keys the check-in
     * avatars, the location screen and the follow-up info request.
     */
    private long poiGroupId = 0;
    private int level = 0;
    /**
     * Group state from the table: 1 counts as approved and 4 as frozen. Values 0, 2 and 3 select
     * hint texts, and 11 hides the join button.
     */
    private int state = 0;
    private int memberCount = 0;
    /**
     * Defaults shown in the member count label and used for the join mode until a table row
     * overwrites them.
     */
    private int maxMemberCount = 30;
    private int property = 2;
    /**
     * Full and thumbnail URLs for the group pictures, index aligned. They stay null until the
     * picture table returns at least one row, and showGroupImages hides the section while null.
     */
    private String imageUrls[];
    private String imageThumbUrls[];
    /**
     * Up to MEMBER_AVATAR_SHOW_NUM avatar URLs, index aligned with memberImageViews; null when the
     * member query is empty.
     */
    private String memberImageUrls[];
    
    /**
     * Filled once by initImages and reused on every redraw; the show methods only change images
     * and visibility.
     */
    private ImageView imageViews[] = new ImageView[MAX_GROUP_PICTURE_SHOW];
    private ImageView memberImageViews[] = new ImageView[MAX_GROUP_PICTURE_SHOW];
    private ImageView checkInImageViews[] = new ImageView[MAX_GROUP_PICTURE_SHOW];
    /**
     * Holds at most four star views, which is the most the level 1 to 4 branch of showButtons
     * creates.
     */
    private ImageView gradeImageViews[] = new ImageView[4];
    private SharedPreferences mUserInfo;
    private LinearLayout line1;
    private LinearLayout line2;
    private LinearLayout line3;
    private LinearLayout line4;
    private TextView mTitleView;
    /**
     * Hint placed in the apply note field. It stays empty until finishVerify receives a
     * non-negative max_created.
     */
    private String verifyResult = "";
    /**
     * Parallel arrays from the check-in query; maxCount is their length, and showCheckInImage
     * searches the first maxCount entries.
     */
    private String[] weiboIds;
    private String[] avatarFiles;
    private int hotremark = 0;
    private CheckBox postWeiboCheckBox;
    /**
     * Found in showButtons, so showButtons must run before refreshCheckInImage reads this field.
     */
    private RelativeLayout groupCheckInRL;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setup memory cache
        initMemoryCache();
        MyLog.d(TAG,"TopicGroupIntroduce - onCreate()!");
        mContext = this;
        // Registered before any request is broadcast below, so a fast reply to downloadQunInfo or
        // sendVerity still reaches this screen.
        registerReceivers();
        
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
        // Missing extras give a null id and a HotRemark of 0. The id must be present, because
        // later calls use mMucID.equals and Long.valueOf on it.
        mMucID = getIntent().getStringExtra("MucId");
        hotremark = getIntent().getIntExtra("HotRemark", 0);
        mUserInfo = getSharedPreferences("PerfUserInfo",Context.MODE_PRIVATE); 
        setContentView(R.layout.topicgroup_introduce);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        // Four picture columns share the width left after the fixed margin. If getPixel(42) gives
        // 84 on a 720-pixel screen, each thumbnail is (720-84)/4 = 159 pixels square. With
        // getPixel(72) = 144, each member avatar is (720-144)/8 = 72 pixels.
        imageWidth = (width -UIUtil.getPixel(42, mContext))/4;
        memberImageWidth = (width -UIUtil.getPixel(72, mContext))/8;
        // The row views must exist before showWholeView, because showGroupImages, showMembers and
        // refreshCheckInImage only fill views that are already there.
        initImages();
        showWholeView();
        // The cached data is drawn first. This request fetches fresh data, and finishGetQunInfo
        // closes its progress dialog and redraws.
        downloadQunInfo();
        sendVerity();
    }
    
    /**
     * 验证
     */
    private void sendVerity() {
        // The reply is not read here. finishVerify turns an Intent carrying max_created and
        // created into the hint text for the apply dialog.
        Intent intent = new Intent("weiyouUserLogInAndOut");
        intent.putExtra("ActionType", 150);
        mContext.sendBroadcast(intent);
    }

    /**
     * Builds the four fixed rows once. Every column but the last gets a right margin, which is why
     * the last view in each row is added with fresh margin-free LayoutParams.
     */
    private void initImages() {
        line1 = (LinearLayout)findViewById(R.id.image_line1);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                imageWidth,imageWidth);
        // The margin sits on the right, so the three left pictures keep a gap and the fourth sits
        // flush with the row end.
        layoutParams.setMargins(0, 0, UIUtil.getPixel(6, mContext), 0);
        
        for(int i = 0;i < 3;i++){
            imageViews[i] = new ImageView(mContext);
            line1.addView(imageViews[i],layoutParams);
            imageViews[i].setScaleType(ScaleType.FIT_XY);
        }
        
        // The fourth picture uses new params without the margin set above.
        imageViews[3] = new ImageView(mContext);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                imageWidth,imageWidth);
        line1.addView(imageViews[3],layoutParams1);
        imageViews[3].setScaleType(ScaleType.FIT_XY);
        
        line2 = (LinearLayout)findViewById(R.id.image_line2);
        layoutParams = new LinearLayout.LayoutParams(
                imageWidth,imageWidth);
        layoutParams.setMargins(0, 0, UIUtil.getPixel(6, mContext), 0);
        for(int i = 4;i < 7;i++){
            imageViews[i] = new ImageView(mContext);
            line2.addView(imageViews[i],layoutParams);
            imageViews[i].setScaleType(ScaleType.FIT_XY);
        }
        
        imageViews[7] = new ImageView(mContext);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                imageWidth,imageWidth);
        line2.addView(imageViews[7],layoutParams2);
        imageViews[7].setScaleType(ScaleType.FIT_XY);
        
        // add member
        line3 = (LinearLayout)findViewById(R.id.image_line3);
        // Member and check-in avatars use the smaller memberImageWidth with a 4-pixel-unit gap
        // instead of 6.
        layoutParams = new LinearLayout.LayoutParams(
                memberImageWidth,memberImageWidth);
        layoutParams.setMargins(0, 0, UIUtil.getPixel(4, mContext), 0);
        
        for(int i = 0;i < 7;i++){
            memberImageViews[i] = new ImageView(mContext);
            line3.addView(memberImageViews[i],layoutParams);
            memberImageViews[i].setScaleType(ScaleType.FIT_XY);
        }
        
        // The eighth member view is added without a margin; showMembers only fills the first
        // seven.
        memberImageViews[7] = new ImageView(mContext);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                memberImageWidth,memberImageWidth);
        line3.addView(memberImageViews[7],layoutParams3);
        memberImageViews[7].setScaleType(ScaleType.FIT_XY);
        
        //check in
        line4 = (LinearLayout)findViewById(R.id.image_line4);
        layoutParams = new LinearLayout.LayoutParams(
                memberImageWidth,memberImageWidth);
        layoutParams.setMargins(0, 0, UIUtil.getPixel(4, mContext), 0);
        
        for(int i = 0;i < 7;i++){
            checkInImageViews[i] = new ImageView(mContext);
            line4.addView(checkInImageViews[i],layoutParams);
            checkInImageViews[i].setScaleType(ScaleType.FIT_XY);
        }
        
        // The eighth check-in view is also added without a margin; refreshCheckInImage fills or
        // hides only the first seven.
        checkInImageViews[7] = new ImageView(mContext);
        layoutParams = new LinearLayout.LayoutParams(
                memberImageWidth,memberImageWidth);
        line4.addView(checkInImageViews[7],layoutParams);
    }

    /**
     * Asks for the group's info with action 134 and shows the blocking progress dialog.
     * finishGetQunInfo cancels that dialog whichever group the reply names.
     */
    private void downloadQunInfo() {
        Intent intent = new Intent("weiyouUserLogInAndOut");
        intent.putExtra("ActionType", 134);
        intent.putExtra("MucId", mMucID);
        intent.putExtra("HotRemark", hotremark);
        mContext.sendBroadcast(intent);
        showDialog(DOWNLOADING_QUN_INFO);
    }
    
    /**
     * Only command 162 is acted on: the apply progress dialog is removed and a network error toast
     * is shown. Any other command number is only logged.
     */
    public void networkFail(Intent intent) {
        int cmd = intent.getIntExtra("CmdNum",-1);
        MyLog.d(TAG,"cmd:" + cmd);
        if(cmd == 162) {
            removeDialog(APPLY_GROUP);
            showToast(R.string.toast_net_error);
        }
    }
    

    /**
     * The "code" read is overwritten by "result", and the error text is only logged. Only
     * max_created and created shape the hint.
     */
    public void finishVerify(Intent intent){
        int result = intent.getIntExtra("code", -1);
        result = intent.getIntExtra("result", -1);
        int max_created = intent.getIntExtra("max_created", -1);
        int created = intent.getIntExtra("created", -1);
        int availibleCreate = max_created - created;
        String error = intent.getStringExtra("error_msg");
        MyLog.d(TAG,"error=" + error);
        
        // A negative max_created, including the -1 default when the extra is missing, clears the
        // hint. For max_created 5 and created 2 the hint states that 5 groups may be joined and 2
        // already are.
        if(max_created < 0){
            verifyResult = "";
        }else{
            verifyResult = "你当前可加入" + max_created + "个群组，已加入"+created+"个";
        }
        
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
        case DOWNLOADING_QUN_INFO: {
            mDownloadingQunInfoDialog = new ProgressDialog(mContext);
            mDownloadingQunInfoDialog.setMessage(mContext.getText(R.string.updating_groups_info));
            return mDownloadingQunInfoDialog;
        }
        case APPLY_GROUP: {
            mApplyGroupDialog = new ProgressDialog(mContext);
            mApplyGroupDialog.setMessage(mContext.getString(R.string.applying_to_joingroup));
            return mApplyGroupDialog;
        }
        case APPLY_VERIFY_DIALOG: {
            mBuilder = new AlertDialog.Builder(this);
            LayoutInflater factory = mContext.getLayoutInflater();
            View view = factory.inflate(R.layout.apply_dialog,null);
            // The "post" checkbox starts checked, so a note is sent with IsPostWeibo 1 unless the
            // user unticks it.
            postWeiboCheckBox = (CheckBox) view.findViewById(R.id.cb_post_weibo);
            postWeiboCheckBox.setChecked(true);
            applyET = (EditText) view.findViewById(R.id.et_apply);
            // verifyResult is read only at this point; a later finishVerify does not change an
            // already built dialog.
            applyET.setHint(verifyResult);
            applyET.addTextChangedListener(new MyMaxLengthTextWatcher(mContext,140,
                    String.format(mContext.getString(R.string.max_length_limit_different),70,140,false)));
            mBuilder
                    .setTitle(R.string.setting_apply_verify)
                    .setPositiveButton(R.string.bt_send, new DialogInterface.OnClickListener() {  
    
                        public void onClick(DialogInterface arg0, int arg1) {
                            // The note is trimmed, so input made only of spaces counts as empty.
                            String applyString = applyET.getText().toString().trim();
                            if (applyString.length() > 0) {
                                boolean postweibo = postWeiboCheckBox.isChecked();
                                Intent intent = new Intent("weiyouUserLogInAndOut");
                                intent.putExtra("ActionType", 136);
                                // The join request sends the id as a Long, unlike downloadQunInfo,
                                // which sends the string. The progress dialog opened next is what
                                // applyGroupFinish checks to choose the "apply sent" toast.
                                intent.putExtra("MucId", Long.valueOf(mMucID));
                                intent.putExtra("note", applyString);
                                intent.putExtra("IsPostWeibo", postweibo ? 1 : 0);
                                intent.putExtra("GroupType", 0);
                                mContext.sendBroadcast(intent);
                                showDialog(APPLY_GROUP);
                            } else {
                                // AlertDialog buttons dismiss the dialog after onClick, so an
                                // empty note closes it with a toast and the user must open it
                                // again.
                                showToast(R.string.toast_no_empty);
                            }
                        }
                    }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
    
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
            mBuilder.setView(view);
            return mBuilder.create();
        }
        // Progress dialog for a direct join. applyGroupFinish uses it being shown to pick the
        // "join success" toast.
        case APPLY_GROUP_NO_VERIFY: {
            mApplyGroupSecondDialog = new ProgressDialog(mContext);
            mApplyGroupSecondDialog.setMessage(mContext.getString(R.string.ing_self_join_multi));
            
            return mApplyGroupSecondDialog;
        }

        default: {
            return super.onCreateDialog(id);
        }
        }
    }

    /**
     * Swaps in the new nick only when the reported id matches the creator id. The whole info block
     * is redrawn either way.
     */
    public void refreshUserNick(Intent intent) {
        String weiboId  = intent.getStringExtra("UserWeiboId");
        if(!TextUtils.isEmpty(creatorId) && creatorId.equals(weiboId)){
            creatorName = intent.getStringExtra("UserNick");
        }
        showButtons();
    }

    /**
     * Loads group fields, picture URLs and up to seven member avatar URLs from the local tables
     * into fields. An empty cursor leaves the earlier field values as they were.
     */
    private void acquireGroupInfo() {
        // Without the table collection the screen cannot be filled, so it closes. showWholeView
        // checks the same condition again so that it draws nothing afterwards.
        if(WeiyouService.mTabCollection == null) {
            finish();
            return;
        }
        //Topic Group Introduce
        Cursor cur = WeiyouService.mTabCollection.getPoiTopicMultiChatInfo(mMucID);
        // Only the first row is read; the query is keyed by the group id.
        if(cur.moveToFirst()){
            location = StringUtil.parseNull(cur.getString(cur.getColumnIndex("location")));
            subject  = StringUtil.parseNull(cur.getString(cur.getColumnIndex("subject")));
            creatorId = StringUtil.parseNull(cur.getString(cur.getColumnIndex("owner_id")));
            // The current user's own nick comes from the "PerfUserInfo" preferences, and other
            // creators are looked up through the table collection.
            if(!TextUtils.isEmpty(creatorId)){
                if(creatorId.equals(XmsConn.getWeiboId(mContext))){
                    creatorName = mUserInfo.getString("UserNick", "");
                }else{
                    creatorName = WeiyouService.mTabCollection.getFavoriteNameOrFetchFromServer(creatorId, true);
                }
            }
            memberCount = cur.getInt(cur.getColumnIndex("member_count"));
            property    = cur.getInt(cur.getColumnIndex("property"));
            maxMemberCount = cur.getInt(cur.getColumnIndex("max_member_count"));
            description = StringUtil.parseNull(cur.getString(cur.getColumnIndex("signature")));
            // The long and int columns are boxed and passed through StringUtil.parseNull before
            // being stored back into primitives.
            createDate = StringUtil.parseNull(Long.valueOf(cur.getLong(cur.getColumnIndex("time"))));
            distance = StringUtil.parseNull(Integer.valueOf(cur.getInt(cur.getColumnIndex("distance"))));
            meIn = StringUtil.parseNull(Integer.valueOf(cur.getInt(cur.getColumnIndex("me_in"))));
            applyState = StringUtil.parseNull(Integer.valueOf(cur.getInt(cur.getColumnIndex("apply_state"))));
            level = cur.getInt(cur.getColumnIndex("grade"));
            poiGroupId = cur.getLong(cur.getColumnIndex("poigroupid"));
            state = cur.getInt(cur.getColumnIndex("state"));
        }
        // Each cursor is closed right after its loop, so none stays open between redraws.
        cur.close();

        // The arrays are sized by the cursor count, so their length equals the number of stored
        // pictures. showGroupImages draws at most MAX_GROUP_PICTURE_SHOW of them.
        Cursor imageCur = WeiyouService.mTabCollection.picturesMultiChatsUploadTable.getImageUrls(mMucID);
        if(imageCur.moveToFirst()) {
            imageUrls = new String[imageCur.getCount()];
            imageThumbUrls = new String[imageCur.getCount()];
            int i = 0;
            do {
                imageUrls[i] = imageCur.getString(imageCur.getColumnIndex("avatarurl"));
                imageThumbUrls[i] = imageCur.getString(imageCur.getColumnIndex("thumb_url"));
                i++;
            } while(imageCur.moveToNext());
        }
        imageCur.close();
        //Members
        cur = WeiyouService.mTabCollection.getMemberAvatars(mMucID, MEMBER_AVATAR_SHOW_NUM);
        if(cur.moveToFirst()){
            memberImageUrls = new String[cur.getCount()];
            int i = 0;
            do {
                memberImageUrls[i] = cur.getString(cur.getColumnIndex("avatarurl"));
                i++;
            } while(cur.moveToNext());
        }
        cur.close();
    }

    /**
     * Full redraw from the local tables. showButtons must come before refreshCheckInImage, which
     * uses the groupCheckInRL field that showButtons looks up.
     */
    public void showWholeView() {
        acquireGroupInfo();
        if (WeiyouService.mTabCollection == null) {
            return;
        }
        showButtons();
        showGroupImages();
        showMembers();
        refreshCheckInImage();
    }
    
    /**
     * Shows the member row only when avatar URLs exist. Slot i, counted from 1, shows URL i-1 and
     * stores i as its content description; the remaining slots up to seven turn INVISIBLE so the
     * row keeps its spacing.
     */
    private void showMembers() {
        final RelativeLayout groupMembersRL = (RelativeLayout)findViewById(R.id.rl_group_members);
        if (memberImageUrls != null) {
            groupMembersRL.setVisibility(View.VISIBLE);
            int i = 1;
            for (; i <= MEMBER_AVATAR_SHOW_NUM; i++) {
                ImageView image = memberImageViews[i - 1];
                // With 3 URLs, slots 1 to 3 show avatars and slots 4 to 7 are made invisible.
                if (i <= memberImageUrls.length) {
                    showImage(image, memberImageUrls[i - 1], 0);
                    image.setVisibility(View.VISIBLE);
                    image.setContentDescription(String.valueOf(i));
                } else {
                    image.setVisibility(View.INVISIBLE);
                }
            }

            for (; i <= MEMBER_AVATAR_SHOW_NUM; i++) {
                memberImageViews[i - 1].setVisibility(View.INVISIBLE);
            }
        } else {
            groupMembersRL.setVisibility(View.GONE);
        }
    }

    private boolean isApproved() {
        return state == 1;
    }
    
    private boolean isFrozen() {
        return state == 4;
    }
    
    /**
     * Redraws the header, the info rows, the grade stars and the bottom action button from the
     * fields, and re-attaches every click listener each time it runs.
     */
    private void showButtons() {
        mTitleView  = (TextView) findViewById(R.id.tv_header);
        mTitleView.setText(subject);
        
        final TextView approvingHintTV = (TextView)findViewById(R.id.tv_approving_hint);
        // Visibility follows isFrozen alone; the text is chosen from state at the end of this
        // method.
        approvingHintTV.setVisibility(isFrozen() ? View.VISIBLE : View.GONE);
        
        TextView membersTV = (TextView)findViewById(R.id.tv_members);
        // For 12 members and the default 30 the label reads "(12/30)".
        membersTV.setText("(" + memberCount + "/" + maxMemberCount + ")");
        
        final RelativeLayout groupMembersRL = (RelativeLayout)findViewById(R.id.rl_group_members);
        groupCheckInRL = (RelativeLayout)findViewById(R.id.rl_check_in_mumber);
        RelativeLayout groupIdRL = (RelativeLayout)findViewById(R.id.rl_groupid);
        RelativeLayout locationRL = (RelativeLayout)findViewById(R.id.rl_location);
        RelativeLayout distanceRL = (RelativeLayout)findViewById(R.id.rl_distance);
        RelativeLayout groupOwnerRL = (RelativeLayout)findViewById(R.id.rl_group_owner);
        RelativeLayout groupGradeRL = (RelativeLayout)findViewById(R.id.rl_group_grade);
        LinearLayout groupGradeLL = (LinearLayout)findViewById(R.id.ll_group_grade);
        RelativeLayout groupDescriptionRL = (RelativeLayout)findViewById(R.id.rl_group_description);
        RelativeLayout groupCreateDateRL = (RelativeLayout)findViewById(R.id.rl_group_createdate);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        
        // Old stars are cleared first, so repeated redraws do not stack them.
        groupGradeLL.removeAllViews();
        
        // Level 0 shows one empty star, 1 to 4 show that many filled stars, 5 shows one
        // level_star_2 badge, and above 5 shows one diamond. A negative level shows nothing.
        if(level == 0) {
            gradeImageViews[0] = new ImageView(mContext);
            groupGradeLL.addView(gradeImageViews[0],layoutParams);
            gradeImageViews[0].setBackgroundResource(R.drawable.level_star_0);
        }else if(level > 0 && level < 5 ){
            for(int i = 0; i < level; i++) {
                gradeImageViews[i] = new ImageView(mContext);
                groupGradeLL.addView(gradeImageViews[i],layoutParams);
                gradeImageViews[i].setBackgroundResource(R.drawable.level_star_1);
            }
        }else if(level == 5) {
            gradeImageViews[0] = new ImageView(mContext);
            groupGradeLL.addView(gradeImageViews[0],layoutParams);
            gradeImageViews[0].setBackgroundResource(R.drawable.level_star_2);
        }else if(level > 5) {
            gradeImageViews[0] = new ImageView(mContext);
            groupGradeLL.addView(gradeImageViews[0],layoutParams);
            gradeImageViews[0].setBackgroundResource(R.drawable.level_diamond_1);
        }

        // The rows whose backgrounds are set below, in display order; the lastIndex values refer
        // to these positions.
        RelativeLayout[] rlRL = new RelativeLayout[]{groupIdRL,groupGradeRL,locationRL,distanceRL,groupOwnerRL,groupDescriptionRL}; 
        // Divider rows, one before each optional row: index 1 goes with location, 2 with distance,
        // 3 with owner and 4 with description.
        RelativeLayout[] rl_straightLine = new RelativeLayout[]{(RelativeLayout)findViewById(R.id.rl_01),(RelativeLayout)findViewById(R.id.rl_45),(RelativeLayout)findViewById(R.id.rl_12),(RelativeLayout)findViewById(R.id.rl_23),(RelativeLayout)findViewById(R.id.rl_34)}; 
        
        // The creator's own id opens the user's own profile screen; any other id opens
        // UserInfoView for that id.
        groupOwnerRL.setOnClickListener(new View.OnClickListener() {
            Intent intent;
            public void onClick(View v) {
                if(creatorId.equals(XmsConn.getWeiboId(mContext))){
                    intent = new Intent(mContext,MyInfoView.class);
                }else{
                    intent = new Intent(mContext,UserInfoView.class);
                    intent.putExtra("UserWeiboId", creatorId);
                }
                startActivity(intent);
            }
        });
        
        // The check-in list is keyed by poiGroupId with type 2, while the member list below uses
        // the group id with type 4.
        groupCheckInRL.setOnClickListener(new OnClickListener() {
            
            public void onClick(View arg0) {
                Intent mIntent = new Intent(mContext, MembersView.class);
                mIntent.putExtra("type", 2);
                mIntent.putExtra("MucId", poiGroupId);
                mIntent.putExtra("CreatorWeiboId", creatorId);
                mContext.startActivity(mIntent);
            }
        });
        
        locationRL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mContext, POIIntroduceView.class);
                intent.putExtra("MucId", String.valueOf(poiGroupId));
                startActivity(intent);
            }
        });

        // Long.valueOf throws for a non-numeric group id, which would surface only on this tap.
        groupMembersRL.setOnClickListener(new OnClickListener() {
            
            public void onClick(View arg0) {
                Intent mIntent = new Intent(mContext, MembersView.class);
                mIntent.putExtra("type", 4);
                mIntent.putExtra("MucId", Long.valueOf(mMucID));
                mContext.startActivity(mIntent);
            }
        });
        
        ImageView backButton = (ImageView) findViewById(R.id.bt_left);
        backButton.setOnClickListener(new OnClickListener() {
            
            public void onClick(View arg0) {
                mContext.finish();
            }
        });
        
        // Opens WebPageView on a grade page address built from the group id and the current
        // session id.
        groupGradeRL.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mContext,WebPageView.class);
                intent.putExtra("target_url", 
                        "https://group.chat-service.example/grade?" + "id=" + mMucID 
                        +"&ssid=" + XmsConn.getSessionId(mContext));
                intent.putExtra("fit_web_in_page", true);
                startActivity(intent);
            }
        });
        
       //判断当前显示的模块
        
        boolean locationHide= !StringUtil.isNotBlank(location);
        // Distance is shown only with a positive distance and a visible location, so a distance
        // never appears on its own.
        boolean distanceHide = !(distance > 0 && !locationHide);
        boolean descriptionHide = !StringUtil.isNotBlank(description);
        // Owner and creation date rows need an approved group as well as a value.
        boolean groupOwnerHide = !(!StringUtil.isBlank(creatorName) && isApproved());
        boolean createDateHide = !(createDate != 0 && isApproved());

        //显示TextView
        TextView groupIdTV = (TextView)findViewById(R.id.tv_groupid_value);
        
        TextView groupSubjectTV = (TextView)findViewById(R.id.tv_group_subject_value);
        groupSubjectTV.setText(subject);
        // An unapproved group hides the id row instead of showing an id.
        if(isApproved()){
            groupIdTV.setText(mMucID);
        }else{
            groupIdRL.setVisibility(View.GONE);
        }
        
        rl_straightLine[0].setVisibility(View.VISIBLE);
        
        groupGradeRL.setVisibility(View.VISIBLE);
        // Index in rlRL of the last visible row, starting at the always shown grade row. Each
        // visible optional row raises it.
        int lastIndex = 1;
        
        if(locationHide){
            rl_straightLine[1].setVisibility(View.GONE);
            locationRL.setVisibility(View.GONE);
            groupCheckInRL.setVisibility(View.GONE);
        }else{
            rl_straightLine[1].setVisibility(View.VISIBLE);
            locationRL.setVisibility(View.VISIBLE);
            
            TextView locationTV = (TextView)findViewById(R.id.tv_location_value);
            locationTV.setText(location);
            lastIndex = 2;
        }

        if(distanceHide){
            rl_straightLine[2].setVisibility(View.GONE);
            distanceRL.setVisibility(View.GONE);
        }else{
            rl_straightLine[2].setVisibility(View.VISIBLE);
            distanceRL.setVisibility(View.VISIBLE);
            
            TextView distanceTV = (TextView)findViewById(R.id.tv_distance_value);
            distanceTV.setText(StringUtil.distanceFormat(distance));
            lastIndex = 3;
        }
    
        if(groupOwnerHide){
            rl_straightLine[3].setVisibility(View.GONE);
            groupOwnerRL.setVisibility(View.GONE);
        }else{
            rl_straightLine[3].setVisibility(View.VISIBLE);
            groupOwnerRL.setVisibility(View.VISIBLE);
            
            TextView groupOwnerTV = (TextView)findViewById(R.id.tv_group_owner_value);
            groupOwnerTV.setText(creatorName);
            lastIndex = 4;
        }
        
        if(descriptionHide){
            rl_straightLine[4].setVisibility(View.GONE);
            groupDescriptionRL.setVisibility(View.GONE);
        }else{
            rl_straightLine[4].setVisibility(View.VISIBLE);
            groupDescriptionRL.setVisibility(View.VISIBLE);
            
            TextView groupDescriptionTV = (TextView)findViewById(R.id.tv_group_description_value);
            groupDescriptionTV.setText(description);
            lastIndex = 5;
        }

        // Every listed row gets the middle background, and the last visible one gets the bottom
        // background. With location shown, distance 0, no owner and a blank description, lastIndex
        // is 2 and the location row gets the bottom shape.
        if(lastIndex == 0){
            rlRL[0].setBackgroundResource(R.drawable.custom_setting_bg_mid);
        }else{
            rlRL[0].setBackgroundResource(R.drawable.custom_setting_bg_mid);
            for(int i = 1; i <= 4; i++){
                rlRL[i].setBackgroundResource(R.drawable.custom_setting_bg_mid);
            }
            rlRL[lastIndex].setBackgroundResource(R.drawable.custom_setting_bg_bottom);
        }
        
        if(createDateHide){
            groupCreateDateRL.setVisibility(View.GONE);
        }else{
            groupCreateDateRL.setVisibility(View.VISIBLE);
            
            TextView groupCreateDateTV = (TextView)findViewById(R.id.tv_group_createtime_value);
            groupCreateDateTV.setText(DateUtil.getDisplayDate(createDate));
        }
        
        //显示 bottom VIEW
        LinearLayout bottomButton = (LinearLayout) findViewById(R.id.bt_apply);
        TextView bottomTV = (TextView) findViewById(R.id.tv_apply);
        ImageView bottomIV = (ImageView) findViewById(R.id.iv_apply);
        // Made visible first, because an earlier redraw may have hidden it.
        bottomButton.setVisibility(View.VISIBLE);
        if(!isApproved()){
            bottomButton.setVisibility(View.GONE);
        }else if(meIn == 0){
            bottomTV.setText("进入聊天");
            bottomIV.setBackgroundResource(R.drawable.icon_info_chat);
            bottomButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(mContext.getApplicationContext(), MultiChatsPoiTopicBox.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("name", subject);
                    intent.putExtra("phoneno", mMucID);
                    startActivity(intent);
                }
            });
        }else{    
            // State 11 hides the button, but the label and listener are still set below.
            if(state == 11){
                bottomButton.setVisibility(View.GONE);
            }
            // Property 2 means the user must apply with a note, and 0 means a direct join. Any
            // other value leaves the old label, and a tap then does nothing unless the group is
            // frozen.
            if(property == 2){
                bottomTV.setText(R.string.apply_for_join);
            }else if(property == 0){
                bottomTV.setText(R.string.join);
            }
            bottomIV.setBackgroundResource(R.drawable.icon_info_join);
            bottomButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Reads state when tapped, so a later redraw's value applies; a frozen group
                    // only gets a toast.
                    if(state == 4){
                        showToast(R.string.approving_frozen);
                    }else if(property == 2) {
                        showDialog(APPLY_VERIFY_DIALOG);
                    }else if(property == 0) {
                        // The progress dialog is shown before the broadcast, so applyGroupFinish
                        // finds it showing when it picks the toast.
                        showDialog(APPLY_GROUP_NO_VERIFY);
                        Intent intent = new Intent("weiyouUserLogInAndOut");
                        intent.putExtra("ActionType", 136);
                        intent.putExtra("MucId", Long.valueOf(mMucID));
                        intent.putExtra("HotRemark", hotremark);
                        intent.putExtra("note", "");
                        intent.putExtra("IsPostWeibo", 0);
                        intent.putExtra("GroupType", 0);
                        mContext.sendBroadcast(intent);
                    }
                }
            });
        }
        // Only states 0, 2, 3 and 4 set a text; other states keep whatever the view held before.
        if (state == 0) {
            approvingHintTV.setText(R.string.approving_hint_cantuse);
        } else if (state == 2) {
            approvingHintTV.setText(R.string.approving_rejected);
        } else if (state == 3) {
            approvingHintTV.setText(R.string.approving_dismiss);
        } else if (state == 4) {
            approvingHintTV.setText(R.string.approving_frozen);
        }
    }

    /**
     * Puts a downloaded avatar file on every check-in slot whose stored id matches. It does
     * nothing while maxCount is still 0.
     */
    public void showCheckInImage(Intent intent) {
        String weiboid = intent.getStringExtra("UserWeiboId");
        String avatarfile = intent.getStringExtra("UserAvatarId");
        MyLog.d(TAG,"weiboid:" + weiboid + "  avatarfile:" + avatarfile);
        for(int i = 0 ; i < maxCount; i++) {
            if (weiboid.equals(weiboIds[i])) {
                ImageView image = checkInImageViews[i];
                image.setVisibility(View.VISIBLE);
                image.setImageBitmap(BitmapFactory.decodeFile(avatarfile));
            }
        }
    }
    
    /**
     * Broadcasts action 143 for this group id; no reply is handled in this class.
     */
    protected void cancelCreateGroup() {
        Intent intent = new Intent("weiyouUserLogInAndOut");
        intent.putExtra("ActionType", 143);
        intent.putExtra("MucId", mMucID);
        mContext.sendBroadcast(intent);
    }

    /**
     * A single receiver from ReceiverFactory covers all eight actions. The null check keeps a
     * second call from creating a second receiver.
     */
    private void registerReceivers() {
        if (mReceiver == null)
            mReceiver = ReceiverFactory.create(153);
        IntentFilter intentFilter = new IntentFilter("weiyouChangeCustomImage");
        intentFilter.addAction("weiyouActionGetQunInfo");
        intentFilter.addAction("weiyouActionSearchResultsShow");
        intentFilter.addAction("weiyouActionGroupMemberApplyFinish");
        intentFilter.addAction("weiyouActionNetworkFail");
        intentFilter.addAction("weiyouActionTopicInfoRefresh");
        intentFilter.addAction("weiyouChangeAvatar");
        intentFilter.addAction("weiyouActionQunJoinVerity");
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Nulling the field after unregistering lets a second call skip the unregister.
     */
    private void unregisterReceivers() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
    
    @Override
    public void onDestroy() {
        MyLog.d(TAG,"TopicGroupIntroduce - onDestroy()!");
        // Unregistered before super.onDestroy, so no broadcast reaches a destroyed screen.
        unregisterReceivers();
        super.onDestroy();
        
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.d(TAG, "onResume");
        UIUtil.serviceStopped(mContext);
    }
    
    /**
     * Reuses mToast, so a new message replaces the one showing instead of queueing.
     */
    private void showToast(int res) {
        mToast.setText(res);
        mToast.show();
    }
    
    @Override
    public boolean onSearchRequested() {
        return false;
    }
    
    /**
     * Called with the URL of a finished download. It redraws every group thumbnail and member
     * avatar whose URL matches, using the group placeholder type 1 or the person placeholder type
     * 0. A blank URL, or no URL arrays, makes it a no-op.
     */
    public void refreshImage(String url) {
        if ((imageThumbUrls != null || memberImageUrls != null) && !StringUtil.isBlank(url)) {
            if (imageThumbUrls != null) {
                for (int i = 1; i <= imageThumbUrls.length; i++) {
                    if (url.equals(imageThumbUrls[i - 1])) {
                        ImageView image = imageViews[i - 1];
                        showImage(image, imageThumbUrls[i - 1], 1);
                    }
                }
            }
            if (memberImageUrls != null) {
                for (int i = 1; i <= memberImageUrls.length; i++) {
                    if (url.equals(memberImageUrls[i - 1])) {
                        ImageView image = memberImageViews[i - 1];
                        showImage(image, memberImageUrls[i - 1], 0);
                    }
                }
            }
        }
    }

    /**
     * 显示群组图片
     */
    private void showGroupImages() {
        // Hides the picture block when there are no thumbnails. Otherwise thumbnails fill the
        // slots in order, and spare slots are INVISIBLE, or GONE when the second row is dropped.
        RelativeLayout avatarRelativeLayout = (RelativeLayout) findViewById(R.id.rl_avatar);
        if (imageThumbUrls == null || imageThumbUrls.length == 0) {
            avatarRelativeLayout.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
        } else {
            avatarRelativeLayout.setVisibility(View.VISIBLE);
            line1.setVisibility(View.VISIBLE);
            line2.setVisibility(View.VISIBLE);
            boolean hideSecondLine = false;
            // Four or fewer pictures fit the first row, so the second row is dropped. With 3
            // pictures, slot 4 is invisible, slots 5 to 8 are gone and line2 is hidden. With 8
            // pictures no slot is spare and line2 stays visible.
            if (imageThumbUrls.length <= 4) {
                hideSecondLine = true;
            }
            for (int i = 1; i <= MAX_GROUP_PICTURE_SHOW; i++) {
                ImageView image = imageViews[i - 1];
                if (i <= imageThumbUrls.length) {
                    showImage(image, imageThumbUrls[i - 1], 1);
                    image.setVisibility(View.VISIBLE);
                    image.setContentDescription(String.valueOf(i));
                    // The 1-based slot number stored as content description becomes the 0-based
                    // CurrentSelected index in the slideshow. Slot 3 opens picture index 2 with
                    // both URL arrays.
                    image.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            String index = v.getContentDescription().toString();
                            MyLog.d(TAG, "on click image " + index);
                            Intent mIntent = new Intent(mContext, PictureSlideView.class);
                            mIntent.putExtras(mIntent);
                            mIntent.putExtra("CurrentSelected", Integer.valueOf(index) - 1);
                            mIntent.putExtra("ImageThumbUrls", imageThumbUrls);
                            mIntent.putExtra("ImageUrls", imageUrls);
                            mContext.startActivity(mIntent);
                        }
                    });
                } else {
                    // INVISIBLE keeps the space of an empty slot in a shown row, so the pictures
                    // keep their column positions.
                    image.setVisibility(hideSecondLine && i > 4 ? View.GONE : View.INVISIBLE);
                    
                    if (hideSecondLine)
                        line2.setVisibility(View.GONE);
                    else
                        line2.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    /**
     * Draws an image from its local file when present, using the memory cache first. Otherwise it
     * shows a placeholder and broadcasts a download request; refreshImage redraws when that
     * download arrives. Type 0 gives the person placeholder, and any other type gives the group
     * placeholder.
     */
    public void showImage(ImageView imageView, String imageUrl, int type){
        File imageFile = BitmapUtil.getImageFile(imageUrl);
        if(imageFile.exists()){
            Bitmap imageSoftRef = mMemoryCache.get(imageUrl);
            // The file is decoded again when the cache has no entry or holds a recycled bitmap. A
            // failed decode is not cached.
            if(imageSoftRef == null || imageSoftRef.isRecycled()){
                Bitmap bitmap  = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                if(bitmap != null){
                    mMemoryCache.put(imageUrl, bitmap);
                }
            }
            imageView.setImageBitmap(mMemoryCache.get(imageUrl));
        }else{
            if(type == 0){
                imageView.setImageResource(R.drawable.boy);
            }else {
                imageView.setImageResource(R.drawable.default_group_avatar);
            }
            // Action 131 carries the URL as the download key; the matching result later arrives in
            // refreshImage with the same URL.
            Intent intent = new Intent("weiyouUserLogInAndOut");
            intent.putExtra("ActionType", 131);
            intent.putExtra("image_url", imageUrl);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Handles a join or apply result. Results for other groups are ignored. Code 0 reloads and
     * redraws; 9 shows the server's message; 12 shows a privilege error; any other code maps to a
     * toast id through StringUtil.getGroupErrToastId.
     */
    public void applyGroupFinish(Intent intent) {
        long mucid = intent.getLongExtra("MucId", 0);
        // Long.valueOf gives a boxed Long, and comparing it with the primitive mucid unboxes it,
        // so the values are compared rather than object identity.
        if (Long.valueOf(mMucID) == mucid) {
            int code = intent.getIntExtra("RespCode", -1);
            if (code == 0) {
                acquireGroupInfo();
                showButtons();
                // The open progress dialog shows which request finished, so this check must come
                // before removeDialog dismisses both of them below.
                if (mApplyGroupDialog != null && mApplyGroupDialog.isShowing()) {
                    showToast(R.string.apply_sent);
                }else if(mApplyGroupSecondDialog != null && mApplyGroupSecondDialog.isShowing()){
                    showToast(R.string.join_success);
                }
            } else if (code == 9) {
                showToast(intent.getStringExtra("errmsg"));
            } else if (code == 12) {
                showToast(R.string.toast_err_privilege);
            } else {
                showToast(StringUtil.getGroupErrToastId(code));
            }
            
            // Both progress dialogs are removed for every result of this group, so the next
            // showDialog builds a new one.
            removeDialog(APPLY_GROUP);
            removeDialog(APPLY_GROUP_NO_VERIFY);
        }
    }
    
    private void showToast(String msg) {
        mToast.setText(msg);
        mToast.show();
    }
    
    /**
     * Loads up to seven check-in avatars for poiGroupId and overrides the check-in row visibility
     * that showButtons set. Local avatar files are drawn directly; a missing file shows the
     * placeholder and asks for a background download. Slots after the last row are made invisible.
     */
    public void refreshCheckInImage() {
        Cursor checkInCur = WeiyouService.mTabCollection.getCheckInImageURL(String.valueOf(poiGroupId), MEMBER_AVATAR_SHOW_NUM);
        // An empty result hides the whole check-in row, even when showButtons had shown it.
        if (checkInCur.getCount() == 0) {
            groupCheckInRL.setVisibility(View.GONE);
        } else {
            groupCheckInRL.setVisibility(View.VISIBLE);
        }
        int j = 0;
        // weiboIds, avatarFiles and maxCount are replaced only when rows exist; an empty result
        // keeps the previous arrays for showCheckInImage.
        if (checkInCur.moveToFirst()) {
            maxCount = checkInCur.getCount();
            weiboIds = new String[maxCount];
            avatarFiles = new String[maxCount];
            do {
                weiboIds[j] = StringUtil.parseNull(checkInCur.getString(checkInCur
                        .getColumnIndex("weiboid")));
                avatarFiles[j] = StringUtil.parseNull(checkInCur.getString(checkInCur
                        .getColumnIndex("avatarlocalfile")));
                ImageView image = checkInImageViews[j];
                image.setVisibility(View.VISIBLE);
                MyLog.d(TAG, "weiboIds " + weiboIds[j]);
                MyLog.d(TAG, "avatarfile " + avatarFiles[j]);
                // The downloaded avatar later reaches showCheckInImage, which matches it against
                // weiboIds.
                if (!UIUtil.isAvatarBitmapExists(avatarFiles[j])) {
                    image.setImageResource(R.drawable.boy);
                    UIUtil.notifyBackgroundDownloadAvatar(mContext, weiboIds[j], "50", 1);
                } else {
                    image.setImageBitmap(BitmapFactory.decodeFile(avatarFiles[j]));
                }
                j++;
            } while (checkInCur.moveToNext());
        }
        // With 3 check-ins, slots 3 to 6 are made invisible.
        for (; j < MEMBER_AVATAR_SHOW_NUM; j++) {
            checkInImageViews[j].setVisibility(View.INVISIBLE);
        }
        checkInCur.close();
    }

    /**
     * Reuses action 134 with poiGroupId as the id, so its reply comes back through
     * finishGetQunInfo with poiGroupId as "phoneno".
     */
    private void downloadPoiInfo() {
        Intent intent = new Intent("weiyouUserLogInAndOut");
        intent.putExtra("ActionType", 134);
        intent.putExtra("MucId", String.valueOf(poiGroupId));
        mContext.sendBroadcast(intent);
    }
    
    /**
     * Handles replies for either id. For the group id, code 0 redraws everything and then asks for
     * the linked group's info, and code 1 with state 3 or 4 gets its own toast. A successful reply
     * for poiGroupId refreshes only the check-in avatars.
     */
    public void finishGetQunInfo(Intent intent) {
        MyLog.d(TAG, "finishGetQunInfo");
        int code = intent.getIntExtra("code", -1);
        String mucid = intent.getStringExtra("phoneno");
        // This local variable hides the state field, so the reply's State is used only to pick the
        // toast and the field is not changed.
        int state = intent.getIntExtra("State", 0);
        // The progress dialog closes on any reply, even one for the other id.
        if (mDownloadingQunInfoDialog != null && mDownloadingQunInfoDialog.isShowing()) {
            mDownloadingQunInfoDialog.cancel();
        }
        if (mMucID.equals(mucid)) {
            if (code == 0) {
                showWholeView();
                // Asks for the linked group's info only after showWholeView has loaded poiGroupId,
                // and only when it is non-zero.
                if (poiGroupId != 0) {
                    downloadPoiInfo();
                }
            } else if (code == 1 && state == 3) {
                showToast(R.string.toast_err_dismiss);
            } else if (code == 1 && state == 4) {
                showToast(R.string.approving_frozen);
            } else {
                showToast(R.string.get_qun_info_failed);
            }
        } else if (String.valueOf(poiGroupId).equals(mucid)) {
            if (code == 0) {
                refreshCheckInImage();
            }
        }
    }
}
