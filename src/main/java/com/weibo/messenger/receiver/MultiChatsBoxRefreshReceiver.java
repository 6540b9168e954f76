/*
 * Routes broadcasts to the MultiChatsBox activity that receives them. onReceive casts the
 * delivering Context to MultiChatsBox and stores it in cbox. It then compares the intent action
 * against a chain of fixed action strings and calls the matching MultiChatsBox method, usually
 * passing the intent or some of its extras. The "weiyouChatsBoxRefresh" action has a second level
 * of dispatch on an integer category extra, which is matched against the CATEGORY_ constants. Some
 * actions run only when Util.isTopActivity accepts the box. Photo and video results run only when
 * their "from_activity" extra names this activity's class.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.view.MultiChatsBox;
import com.weibo.messenger.view.cropimage.Util;

public class MultiChatsBoxRefreshReceiver extends ActionReceiver {

	/**
	 * Overwritten on every onReceive, so it always points at the context of the current delivery.
	 * If this receiver is registered on a context that is not a MultiChatsBox, the cast throws
	 * ClassCastException.
	 */
	private MultiChatsBox cbox = null;
	
	// 这个广播，携带的活动类型
	public static final int CATEGORY_HIDE_SMS_STATUS = 7;
	/**
	 * Categories 1, 3 and 5 have no constant here, and neither does 20, which is matched as a
	 * literal below. An undeclared value such as 5 reaches the default branch and refreshes the
	 * cursor.
	 */
	public static final int CATEGORY_INSERT_FINISH = 6;
	public static final int CATEGORY_STATUS_RECEIVE_SMS = 2;
	public static final int CATEGORY_STATUS_DOWNLOAD = 4;
	public static final int CATEGORY_INVITE_OTHERS = 8;
	public static final int CATEGORY_SET_SUBJECT = 9;
	public static final int CATEGORY_REMOVE_MEMBER = 10;
	public static final int CATEGORY_ROLE_SET = 11; 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		cbox = (MultiChatsBox) context;
		String action = intent.getAction();
		// Every branch calls equals on action, so an intent without an action fails here with a
		// NullPointerException.
		if (action.equals("weiyouUpdateSmsStatus")) {
			int smsProgress = intent.getIntExtra("SmsProgress", -1);
			if (smsProgress == 3) {
				cbox.updateSmsStatus(intent);
			} else {
				cbox.updateSmsStatus(intent);
			}
		} else if (action.equals("weiyouActionRemoveSmsFinish")) {
			cbox.notifyDataChanged();
		} else if (action.equals("weiyouChatsBoxRefresh")) {
			// The extra defaults to -1 when it is absent. -1 matches no case and lands in default,
			// so a refresh broadcast without a category still reloads the cursor.
			int category = intent.getIntExtra("weiyouParActionCategory", -1);
			switch (category) {
			// Categories 6 and 7 are accepted but leave the view untouched.
			case CATEGORY_INSERT_FINISH:
				break;
			case CATEGORY_STATUS_RECEIVE_SMS:
				cbox.refreshCursor(true);
				break;
			case CATEGORY_STATUS_DOWNLOAD:
				cbox.updateDownloadingPictureStatus(intent);
				break;
			case CATEGORY_HIDE_SMS_STATUS:
				break;
			// An invite refreshes member data, the member count view and the cursor, in that
			// order. Removing a member below does the same, but refreshes the subject first.
			case CATEGORY_INVITE_OTHERS:
				cbox.acquireMembersData();
				cbox.setMemberCountTextView();
				cbox.refreshCursor(true);
				break;
			case CATEGORY_SET_SUBJECT:
			    cbox.refreshSubject();
			    cbox.refreshCursor(true);
			    break;
			case CATEGORY_REMOVE_MEMBER:
			    cbox.refreshSubject();
			    cbox.acquireMembersData();
			    cbox.setMemberCountTextView();
			    cbox.refreshCursor(true);
			    break;
			case CATEGORY_ROLE_SET:
			    cbox.refreshCursor(true);
				break;
			// Category 20 has no named constant and hands the whole intent to
			// updateDownloadingFaild.
			case 20:
				cbox.updateDownloadingFaild(intent);
				break;
			default:
				cbox.refreshCursor(true);
				break;
			}
		} else if (action.equals("weiyouActionBigMsgProgress")) { 
			cbox.refreshImageProgress(intent);
		} else if(action.equals("weiyouActionMucBigMsgForward")) { 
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
        } else if (action.equals("weiyouActionUpdateAudioRemainTime")) { 
        	cbox.updateAudioRemainTime(intent);
        } else if (action.equals("weiyouActionEndAudio")) {
        	cbox.endAudioRecord(intent);
        } else if(action.equals("weiyouActionLoadMoreConversation")) {
        	cbox.loadMoreConversation(intent);
        // 完成服务器缩略图下载， 需要更新对应的Sms
        } else if(action.equals("weiyouActionThumnailDownloadFinish")) {
        	cbox.changeThumbnail(intent);
        } else if(action.equals("weiyouActionForceExit")) {
        	cbox.showForceExitView(intent);
        } else if(action.equals("weiyouActionLoginFail")) {
            cbox.loginFail();
        } else if(action.equals("weiyouActionChatsBoxContentRefresh")) {
            cbox.notifyDataChanged();
        } else if(action.equals("weiyouChangeAvatar")) {
            cbox.changeAvatar(intent);
        } else if(action.equals("weiyouActionClearThreadResult")) {
            // Clear-thread results are applied only while Util.isTopActivity(cbox) returns true.
            // Otherwise the broadcast is dropped, not saved for later.
            if (Util.isTopActivity(cbox)) {
                cbox.clearThreadResult(intent);
            }
        } else if (action.equals("weiyouActionClearThreadResultFalse")) {
            if (Util.isTopActivity(cbox)) {
                cbox.clearThreadResult();
            }
        } else if (action.equals("weiyouActionUnusedchatFinishSingle")
                || action.equals("weiyouActionUnusedchatFinishPoitopicMulti")
                || action.equals("weiyouActionUnusedchatFinishGridMulti")) {
            // Any of these three unused-chat finish actions closes this activity.
            cbox.finish();
        } else if (action.equals("weiyouActionGetFilteredPhoto")) {
            String className = intent.getStringExtra("from_activity");
            // Only the activity whose class name matches from_activity takes the photo. If the
            // extra is missing, equals(null) is false and nothing happens.
            if (cbox.getComponentName().getClassName().equals(className)) {
                String filteredPhotoPath = intent.getStringExtra("picture_path");
                cbox.getFilteredPhoto(filteredPhotoPath);
            }
        } else if (action.equals("weiyouActionMsgPriview")) {
            // This action and the two after it all end in showMsgPreview with the same intent.
            cbox.showMsgPreview(intent);
        } else if (action.equals("weiyouBuddySuggestRefresh")) {
            cbox.showMsgPreview(intent);
        } else if (action.equals("weiyouWishRefresh")) {
            cbox.showMsgPreview(intent);
        } else if (action.equals("weiyouActionGetRecordVideo")) {
            String className = intent.getStringExtra("from_activity");
            if (cbox.getComponentName().getClassName().equals(className)) {
                String videoPath = intent.getStringExtra("video_path");
                String videoPreviewImagePath = intent.getStringExtra("video_preview_image_path");
                cbox.getRecordVideo(videoPath, videoPreviewImagePath);
            }
        } else if (action.equals("weiyouActionPictureDownloadRefresh")) {
            cbox.updateDownloadingPictureStatus(intent);
        } else if (action.equals("weiyouActionMucNotIn")) {
            // The removal toast needs both checks to pass: the box must be the top activity and
            // WeiyouService must report being online.
            if (Util.isTopActivity(cbox) && WeiyouService.isOnline()) {
                cbox.showToast(R.string.already_removed);
            }
        } else if (action.equals("weiyouActionBigMsgForwardBatch")) {
            if (Util.isTopActivity(cbox)) {
                cbox.refreshForwardSmsBatch(intent);
            }
        } else if (action.equals("weiyouActionSearchResultsShow")) {// 搜索结果
            if (Util.isTopActivity(cbox)) {
                intent.getIntExtra("RespCode", 0);
                String weiboid = intent.getStringExtra("UserWeiboId2");
                MyLog.d("MultiChatsBoxRefresh", "weiboid" + weiboid);
            }
        }
	}
}
