/*
 * Routes broadcasts to the MultiChatsGridBox activity that receives them. onReceive casts the
 * delivering Context into cbox and picks a MultiChatsGridBox method by comparing the intent action
 * with fixed strings. A category extra selects the finer action for "weiyouChatsBoxRefresh".
 * Compared with the other chat-box receivers, this one also handles grid loading, periphery
 * members, location clearing, cloud-record failures and user-info refresh. Thread-clear and
 * removal notices are applied only when Util.isTopActivity accepts the box. Photo and video
 * results are applied only when "from_activity" names this class.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.R;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.view.MultiChatsGridBox;
import com.weibo.messenger.view.cropimage.Util;

public class MultiGridChatsBoxRefreshReceiver extends ActionReceiver {

	/**
	 * Reassigned on every delivery. The cast throws ClassCastException if the receiver is
	 * registered on a non-MultiChatsGridBox context.
	 */
	private MultiChatsGridBox cbox = null;
	
	// 这个广播，携带的活动类型
	public static final int CATEGORY_HIDE_SMS_STATUS = 7;
	public static final int CATEGORY_INSERT_FINISH = 6;
	public static final int CATEGORY_STATUS_RECEIVE_SMS = 2;
	public static final int CATEGORY_STATUS_DOWNLOAD = 4;
	public static final int CATEGORY_INVITE_OTHERS = 8;
	public static final int CATEGORY_SET_SUBJECT = 9;
	/**
	 * There is no category 11 constant here, so a category of 11 goes to default and only
	 * refreshes the cursor.
	 */
	public static final int CATEGORY_REMOVE_MEMBER = 10;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		cbox = (MultiChatsGridBox) context;
		String action = intent.getAction();
		// An intent without an action throws NullPointerException at this first equals call.
		if (action.equals("weiyouUpdateSmsStatus")) {
				cbox.updateSmsStatus(intent);
		} else if (action.equals("weiyouActionRemoveSmsFinish")) {
			cbox.notifyDataChanged();
		} else if (action.equals("weiyouChatsBoxRefresh")) {
			// A missing category extra reads as -1, which matches no case. The default branch then
			// refreshes the cursor.
			int category = intent.getIntExtra("weiyouParActionCategory", -1);
			switch (category) {
			// Categories 6 and 7 are accepted but change nothing.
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
			// For an invite, only the count view and the cursor are refreshed; member data is not
			// reloaded first.
			case CATEGORY_INVITE_OTHERS:
				cbox.setMemberCountTextView();
				cbox.refreshCursor(true);
				break;
			case CATEGORY_SET_SUBJECT:
				cbox.refreshSubject();
				cbox.refreshCursor(true);
				break;
			case CATEGORY_REMOVE_MEMBER:
				cbox.refreshSubject();
				cbox.refreshCursor(true);
                break;
			// Category 20 has no named constant and passes the intent to updateDownloadingFaild.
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
        	// Right after loadMoreConversation returns, setMoreRecordRLProgressing is called with
        	// both flags false, whatever the load produced.
        	cbox.setMoreRecordRLProgressing(false, false);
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
		    // One avatar broadcast updates both the avatar and the member image from the same
		    // intent.
		    cbox.changeAvatar(intent);
		    cbox.showMemberImage(intent);
        } else if(action.equals("weiyouActionClearThreadResult")) {
            // Results reach clearThreadResult only while Util.isTopActivity(cbox) is true;
            // otherwise they are discarded.
            if (Util.isTopActivity(cbox)) {
                cbox.clearThreadResult(intent);
            }
        } else if (action.equals("weiyouActionClearThreadResultFalse")) {
            if (Util.isTopActivity(cbox)) {
                cbox.clearThreadResult();
            }
        } else if (action.equals("weiyouActionUnusedchatFinishSingle")
                || action.equals("weiyouActionUnusedchatFinishMulti")
                || action.equals("weiyouActionUnusedchatFinishPoitopicMulti")) {
            // Any of these three unused-chat finish actions closes this activity.
            cbox.finish();
        } else if (action.equals("weiyouActionGetFilteredPhoto")) {
            String className = intent.getStringExtra("from_activity");
            // Only the activity whose class name equals from_activity takes the photo. A missing
            // extra makes equals(null) false, so the broadcast is ignored.
            if (cbox.getComponentName().getClassName().equals(className)) {
                String filteredPhotoPath = intent.getStringExtra("picture_path");
                cbox.getFilteredPhoto(filteredPhotoPath);
            }
        } else if (action.equals("weiyouActionMsgPriview")) {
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
        }  else if (action.equals("weiyouActionPictureDownloadRefresh")) {
            cbox.updateDownloadingPictureStatus(intent);
        } else if (action.equals("weiyouActionGridGet")) {
            cbox.gridGetFinish(intent);
        } else if (action.equals("weiyouActionMucNotIn")) {
            // The toast needs the box on top and WeiyouService online at the same time.
            if (Util.isTopActivity(cbox) && WeiyouService.isOnline()) {
                cbox.showToast(R.string.already_removed);
            }
        } else if (action.equals("weiyouActionCloundsFailure")) {
            cbox.openMoreRecordsFaild(intent);
        } else if(action.equals("weiyouActionSearchResultsShow")) {
            // RespCode defaults to -1 here, so a missing code counts as failure. Only 0 passes
            // UserWeiboId to refreshUserInfo.
            int code = intent.getIntExtra("RespCode", -1);
            if (code == 0) {
                cbox.refreshUserInfo(intent.getStringExtra("UserWeiboId"));
            }
        } else if (action.equals("weiyouActionLocationCLear")) {
            cbox.locationClear(intent);
        } else if (action.equals("weiyouActionGetPeripheryMembersFinish")) {
            // The grid-specific actions here, together with the grid get and cloud failure actions
            // above, hand the whole intent to the box.
            cbox.gridGetMembersFinish(intent);
        }
	}
}
