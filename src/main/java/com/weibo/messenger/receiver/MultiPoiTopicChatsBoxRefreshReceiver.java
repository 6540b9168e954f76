/*
 * Routes broadcasts to the MultiChatsPoiTopicBox activity that receives them. onReceive casts the
 * delivering Context into cbox and matches the intent action against fixed strings, calling the
 * corresponding box method. The "weiyouChatsBoxRefresh" action dispatches further on a category
 * extra. When a message is received, the receiver also writes into the box's mTotalSmsCount field,
 * so the count is shared state between this receiver and the activity. Thread-clear results, batch
 * forwards and removal notices depend on Util.isTopActivity. Photo and video results depend on the
 * "from_activity" class name.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.R;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.view.MultiChatsPoiTopicBox;
import com.weibo.messenger.view.cropimage.Util;

public class MultiPoiTopicChatsBoxRefreshReceiver extends ActionReceiver {

    /**
     * Overwritten at each delivery. The cast throws ClassCastException when the registering
     * context is not a MultiChatsPoiTopicBox.
     */
    private MultiChatsPoiTopicBox cbox = null;

    // 这个广播，携带的活动类型
    public  static final int CATEGORY_HIDE_SMS_STATUS = 7;
    public static final int CATEGORY_INSERT_FINISH = 6;
    public  static final int CATEGORY_STATUS_RECEIVE_SMS = 2;
    public static final int CATEGORY_STATUS_DOWNLOAD = 4;
    public static final int CATEGORY_INVITE_OTHERS = 8;
    public static final int CATEGORY_SET_SUBJECT = 9;
    public static final int CATEGORY_REMOVE_MEMBER = 10;
    /**
     * Category 20 has no constant and is matched as a literal. Values with no case, such as 5,
     * fall to default.
     */
    public static final int CATEGORY_ROLE_SET = 11;

    @Override
    public void onReceive(Context context, Intent intent) {
        cbox = (MultiChatsPoiTopicBox) context;
        String action = intent.getAction();
        // Because every branch calls equals on action, an intent without an action throws
        // NullPointerException here.
        if (action.equals("weiyouUpdateSmsStatus")) {
            cbox.updateSmsStatus(intent);
        } else if (action.equals("weiyouActionRemoveSmsFinish")) {
            cbox.notifyDataChanged();
        } else if (action.equals("weiyouChatsBoxRefresh")) {
            // A missing extra gives -1, which no case matches, so default refreshes the cursor.
            int category = intent.getIntExtra("weiyouParActionCategory",
                    -1);
            switch (category) {
                // Categories 6 and 7 are accepted and do nothing.
                case CATEGORY_INSERT_FINISH:
                    break;
                case CATEGORY_STATUS_RECEIVE_SMS:
                    StringUtil.parseNull(intent
                            .getStringExtra("SmsBody"));
                    // Each received-message broadcast adds exactly one to the box's mTotalSmsCount
                    // field. It then calls refreshCursor(false), the only call in this receiver
                    // that passes false.
                    cbox.mTotalSmsCount++;
                    cbox.refreshCursor(false);
                    break;
                case CATEGORY_STATUS_DOWNLOAD:
                    cbox.updateDownloadingPictureStatus(intent);
                    break;
                case CATEGORY_HIDE_SMS_STATUS:
                    break;
                case CATEGORY_INVITE_OTHERS:
                    // An invite updates the member count view and the cursor. Removing a member
                    // below also refreshes the subject first.
                    cbox.setMemberCountTextView();
                    cbox.refreshCursor(true);
                    break;
                case CATEGORY_SET_SUBJECT:
                    cbox.refreshSubject();
                    cbox.refreshCursor(true);
                    break;
                case CATEGORY_REMOVE_MEMBER:
                    cbox.refreshSubject();
                    cbox.setMemberCountTextView();
                    cbox.refreshCursor(true);
                    break;
                // Category 11 refreshes twice. After this call, control falls into the case 20
                // block, fails its category == 20 test, and continues into default, which calls
                // refreshCursor(true) again.
                case CATEGORY_ROLE_SET:
                    cbox.refreshCursor(true);
                    // falls through to default
                case 20:
                    // This guard keeps category 11, which falls in from above, away from
                    // updateDownloadingFaild. Only a real 20 stops here.
                    if (category == 20) {
                        cbox.updateDownloadingFaild(intent);
                        break;
                    }
                default:
                    cbox.refreshCursor(true);
                    break;
            }
        } else if (action
                .equals("weiyouActionBigMsgProgress")) {
            cbox.refreshImageProgress(intent);
        } else if (action.equals("weiyouActionMucBigMsgForward")) {
            cbox.refreshForwardSms(intent);
        } else if (action.equals("weiyouActionOnLine")) {
            cbox.changeOnLine(intent);
        } else if (action.equals("weiyouActionHideAudioImageView")) {
            cbox.hideAudioMicImageView();
        } else if (action.equals("weiyouActionCancelAudioFinish")) {
            cbox.showToast(R.string.action_cancel_audio_finish);
            cbox.refreshCursor(true);
        } else if (action.equals("weiyouActionSenderCancelAudio")) {
            cbox.refreshCursor(true);
        } else if (action
                .equals("weiyouActionUpdateAudioRemainTime")) {
            cbox.updateAudioRemainTime(intent);
        } else if (action.equals("weiyouActionEndAudio")) {
            cbox.endAudioRecord(intent);
        } else if (action.equals("weiyouActionLoadMoreConversation")) {
            // Unlike the grid receiver, nothing resets a progress state after loading more
            // conversation.
            cbox.loadMoreConversation(intent);
        }
        // 完成服务器缩略图下载， 需要更新对应的Sms
        else if (action
                .equals("weiyouActionThumnailDownloadFinish")) {
            cbox.changeThumbnail(intent);
        } else if (action.equals("weiyouActionForceExit")) {
            cbox.showForceExitView(intent);
        } else if (action.equals("weiyouActionLoginFail")) {
            cbox.loginFail();
        } else if (action
                .equals("weiyouActionChatsBoxContentRefresh")) {
            cbox.notifyDataChanged();
        } else if (action.equals("weiyouChangeAvatar")) {
            cbox.changeAvatar(intent);
        } else if (action.equals("weiyouActionClearThreadResult")) {
            // Results are applied only while Util.isTopActivity(cbox) is true and are dropped
            // otherwise.
            if (Util.isTopActivity(cbox)) {
                cbox.clearThreadResult(intent);
            }
        } else if (action
                .equals("weiyouActionClearThreadResultFalse")) {
            if (Util.isTopActivity(cbox)) {
                cbox.clearThreadResult();
            }
        } else if (action
                .equals("weiyouActionUnusedchatFinishSingle")
                || action
                        .equals("weiyouActionUnusedchatFinishMulti")
                || action
                        .equals("weiyouActionUnusedchatFinishGridMulti")) {
            // Any of these three unused-chat finish actions closes this activity.
            cbox.finish();
        } else if (action
                .equals("weiyouActionGetFilteredPhoto")) {
            String className = intent
                    .getStringExtra("from_activity");
            // Only the activity named by from_activity takes the photo. A missing extra compares
            // as unequal, so nothing happens.
            if (cbox.getComponentName().getClassName().equals(className)) {
                String filteredPhotoPath = intent
                        .getStringExtra("picture_path");
                cbox.getFilteredPhoto(filteredPhotoPath);
            }
        } else if (action.equals("weiyouActionMsgPriview")) {
            // This action and the next two all hand the intent to showMsgPreview.
            cbox.showMsgPreview(intent);
        } else if (action.equals("weiyouBuddySuggestRefresh")) {
            cbox.showMsgPreview(intent);
        } else if (action.equals("weiyouWishRefresh")) {
            cbox.showMsgPreview(intent);
        } else if (action
                .equals("weiyouActionGetRecordVideo")) {
            String className = intent
                    .getStringExtra("from_activity");
            // The same class-name check as for photos gates the video path and its preview image
            // path.
            if (cbox.getComponentName().getClassName().equals(className)) {
                String videoPath = intent
                        .getStringExtra("video_path");
                String videoPreviewImagePath = intent
                        .getStringExtra("video_preview_image_path");
                cbox.getRecordVideo(videoPath, videoPreviewImagePath);
            }
        } else if (action
                .equals("weiyouActionPictureDownloadRefresh")) {
            cbox.updateDownloadingPictureStatus(intent);
        } else if (action.equals("weiyouActionMucNotIn")) {
            // The toast shows only when the box is on top and WeiyouService reports online.
            if (Util.isTopActivity(cbox) && WeiyouService.isOnline()) {
                cbox.showToast(R.string.already_removed);
            }
        } else if (action
                .equals("weiyouActionSearchResultsShow")) {// 搜索结果
            // A missing RespCode reads as -1, so only an explicit 0 passes UserWeiboId to
            // refreshUserInfo.
            int code = intent.getIntExtra("RespCode", -1);
            if (code == 0) {
                cbox.refreshUserInfo(intent.getStringExtra("UserWeiboId"));
            }
        } else if (action
                .equals("weiyouActionBigMsgForwardBatch")) {
            // Batch forwards are applied only while the box is the top activity.
            if (Util.isTopActivity(cbox)) {
                cbox.refreshForwardSmsBatch(intent);
            }
        }
    }
}
