/*
 * Relays chat broadcasts to the one-to-one chat screen SingleChatsBox. onReceive logs the action,
 * casts the Context into cbox and branches on the action to message status, sms removal, picture
 * and video progress, audio events, buddy and blacklist results, login and network failures, or
 * closing the screen. The weiyouChatsBoxRefresh action carries a sub-category in
 * weiyouParActionCategory that selects a cursor reload, a picture status update or nothing. Photo
 * and video results apply only when from_activity names this activity's class.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.view.SingleChatsBox;
import com.weibo.messenger.view.cropimage.Util;

public class SingleChatsBoxRefreshReceiver extends ActionReceiver {

	/**
	 * Sub-category values read from weiyouParActionCategory. Values 6 and 7 lead to no action, and
	 * any value not listed here reloads the cursor.
	 */
	public static final int CATEGORY_HIDE_SMS_STATUS = 7;
	public static final int CATEGORY_INSERT_FINISH = 6;
	public static final int CATEGORY_STATUS_RECEIVE_SMS = 2;
	public static final int CATEGORY_STATUS_DOWNLOAD = 4;
	public static final int CATEGORY_STATUS_DOWNLOAD_FAILED = 20;

	/** tag for MyLog */
	private static final String TAG = "SingleChatsBoxRefreshReceiver";

	/** the host activity of this receiver */
	private SingleChatsBox cbox = null;

	/** action动作的执行入口 */
	@Override
	public void onReceive(Context arg0, Intent arg1) {
		MyLog.d(TAG, "on Receive action : " + arg1.getAction());
		cbox = (SingleChatsBox) arg0;
		String action = arg1.getAction();
		if (action.equals("weiyouUpdateSmsStatus")) {
			cbox.updateSmsStatus(arg1);
		} else if (action.equals("weiyouActionRemoveSmsFinish")) {
			cbox.removeDeleteLoadingDialog();
			// A missing success extra counts as success, so the removed toast and the data refresh
			// run by default.
			boolean success = arg1.getBooleanExtra("success", true);
			if (success) {
				cbox.showToast(R.string.toast_sms_removed);
				cbox.notifyDataChanged();
			} else {
				cbox.showToast(R.string.remove_sms_failed);
			}

		} else if (action.equals("weiyouChatsBoxRefresh")) {
			// -1 is used when the extra is missing. It matches no case, so it reaches the default
			// branch and reloads the cursor.
			int category = arg1.getIntExtra("weiyouParActionCategory", -1);
			switch (category) {

			case CATEGORY_STATUS_RECEIVE_SMS:
				// 此类别消息表示为收到新短信消息。
				String smsbody = StringUtil.parseNull(arg1
						.getStringExtra("SmsBody"));
				cbox.refreshCursor(true);
				// The cursor is reloaded before checkFlowersShow receives the message body, which
				// parseNull has already passed through.
				cbox.checkFlowersShow(smsbody);
				break;
			case CATEGORY_STATUS_DOWNLOAD:
				// 此类别消息表示更新图片状态
				cbox.updateDownloadingPictureStatus(arg1);
				break;
			case CATEGORY_STATUS_DOWNLOAD_FAILED:
				// 图片下载失败
				cbox.updateDownloadingFaild(arg1);
				break;
			// Insert-finish falls through to the hide-status case, so both end without touching
			// the view.
			case CATEGORY_INSERT_FINISH:
				// 私信发送完毕后刷界面状态
			case CATEGORY_HIDE_SMS_STATUS:
				break;
			default:
				cbox.refreshCursor(true);
				break;
			}
		} else if (action.equals("weiyouActionBigMsgProgress")) {
			// 发送大私信时候通知界面显示该过程。
			cbox.refreshImageProgress(arg1);
		} else if (action.equals("weiyouActionBigMsgForward")) {
			cbox.refreshForwardSms(arg1);
		} else if (action.equals("weiyouActionOnLine")) {
			cbox.changeOnLine(arg1);
		} else if (action.equals("weiyouActionAddBuddy")) {
			// RespCode defaults to 0 and again defaults to false when absent.
			int code = arg1.getIntExtra("RespCode", 0);
			boolean again = arg1.getBooleanExtra("again", false);
			cbox.parseAddBuddyResult(code, again);
		} else if (action.equals("weiyouActionHideAudioImageView")) {
			cbox.hideAudioMicImageView();
		} else if (action.equals("weiyouActionCancelAudioFinish")) {
			cbox.showToast(R.string.action_cancel_audio_finish);
			cbox.refreshCursor(true);
		} else if (action.equals("weiyouActionSenderCancelAudio")) {
			cbox.refreshCursor(true);
		} else if (action.equals("weiyouActionUpdateAudioRemainTime")) {
			cbox.updateAudioRemainTime(arg1);
		} else if (action.equals("weiyouActionEndAudio")) {
			cbox.endAudioRecord(arg1);
		} else if (action.equals("weiyouActionLoadMoreConversation")) {
			cbox.loadMoreConversation(arg1);
			// The more-records indicator is cleared after loading, and again on cloud-sync
			// failure, so it stops in both outcomes.
			cbox.setMoreRecordRLProgressing(false);
		} else if (action.equals("weiyouActionThumnailDownloadFinish")) {
			cbox.changeThumbnail(arg1);
		} else if (action.equals("weiyouActionForceExit")) {
			cbox.showForceExitView(arg1);
		} else if (action.equals("weiyouActionLoginFail")) {
			cbox.loginFail();
		} else if (action.equals("weiyouActionChatsBoxContentRefresh")) {
			cbox.notifyDataChanged();
		} else if (action.equals("weiyouActionCloundsFailure")) {
			cbox.showToast(R.string.cloud_syn_failure);
			cbox.setMoreRecordRLProgressing(false);
		} else if (action.equals("weiyouActionNetworkFail")) {
			cbox.showToast(R.string.toast_network_fails);
			// After the toast, screen data is cleared before the change is notified.
			cbox.clearData();
			cbox.notifyDataChanged();
		} else if (action.equals("weiyouReceiveMsgTyping")) {
			cbox.showTypingFootview(arg1.getStringExtra("UserWeiboId"));
		} else if (action.equals("weiyouActionClearThreadResult")) {
			// Thread-clear results apply only while this chat is the top activity, as judged by
			// Util.isTopActivity.
			if (Util.isTopActivity(cbox)) {
				cbox.clearThreadResult(arg1);
			}
		} else if (action.equals("weiyouActionClearThreadResultFalse")) {
			if (Util.isTopActivity(cbox)) {
				cbox.clearThreadResult();
			}
		} else if (action.equals("weiyouActionGetFilteredPhoto")) {
			/**
			 * 会话界面 获取图片处理效果广播
			 */
			String fromClass = arg1.getStringExtra("from_activity");
			// Comparing from_activity with this activity's class name makes the screen ignore
			// filtered photos requested by other screens.
			if (cbox.getComponentName().getClassName().equals(fromClass)) {
				String path = arg1.getStringExtra("picture_path");// 处理图片后的存储路径
				cbox.getFilteredPhoto(path);
			}
		}  else if (action.equals("weiyouActionMsgPriview")) {
			cbox.showMsgPreview(arg1);
		}  else if (action.equals("weiyouBuddySuggestRefresh")) {
			// Preview, buddy-suggest and wish refreshes all go through showMsgPreview.
			cbox.showMsgPreview(arg1);
		}else if(action.equals("weiyouActionAddBlackList")){
			// StatusCode defaults to -1 when absent.
			int statusCode = arg1.getIntExtra("StatusCode", -1);
			cbox.addblackafterserver(statusCode);
		}  else if (action.equals("weiyouWishRefresh")) {
			cbox.showMsgPreview(arg1);
		} else if (action.equals("weiyouActionGetRecordVideo")) {
			/**
			 * 会话界面 获取视频录制结果
			 */
			String fromClass = arg1.getStringExtra("from_activity");
			if (cbox.getComponentName().getClassName().equals(fromClass)) {
				String path = arg1.getStringExtra("video_path");// 视频存储路径
				String video_preview_image_path = arg1.getStringExtra("video_preview_image_path");// 视频截图存储路径
				cbox.getRecordVideo(path, video_preview_image_path);
			}
		} else if (action.equals("weiyouActionPictureDownloadRefresh")){
			/**单聊里图片下载进度的广播*/
			cbox.updateDownloadingPictureStatus(arg1);
		}else if (action.equals("weiyouActionUnusedchatFinishMulti") 
				|| action.equals("weiyouActionUnusedchatFinishPoitopicMulti")
				|| action.equals("weiyouActionUnusedchatFinishGridMulti")) {
			// Any of the three finish actions closes this chat screen.
			cbox.finish();
		}

	}

}
