/*
 * Maps each broadcast the wish chat screen listens for onto one WishChatView method, by exact
 * string match; unknown actions do nothing. Removal and audio cancel show a toast and then reload
 * the cursor. Progress, audio and download actions pass the whole intent for the view to read.
 * Because of the context cast, only WishChatView can register it.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.wish.WishChatView;

/**
 * Receiver for the wish chat screen. It dispatches message, audio, picture and wish sending
 * broadcasts to the WishChatView host, as SingleChatsBoxRefreshReceiver does for a chat.
 */
public class WishChatBoxRefreshReceiver extends ActionReceiver {

	/** tag for MyLog */
	private static final String TAG = "WishChatBoxRefreshReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		MyLog.d(TAG, "on Receive action : " + intent.getAction());
		WishChatView cbox = (WishChatView) context;
		String action = intent.getAction();
		if (action.equals("weiyouUpdateSmsStatus")) {
			cbox.updateSmsStatus(intent);
		} else if (action.equals("weiyouActionRemoveSmsFinish")) {
			cbox.showToast(R.string.toast_sms_removed);
			cbox.refreshCursor(true);
		} else if (action.equals("weiyouActionOnLine")) {
			cbox.changeOnLine(intent);
		} else if (action.equals("weiyouActionBigMsgProgress")) {
			cbox.refreshImageProgress(intent);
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
		} else if (action.equals("weiyouActionLoadMoreConversation")) {
			cbox.loadMoreConversation(intent);
		} else if (action.equals("weiyouActionThumnailDownloadFinish")) {
			cbox.changeThumbnail(intent);
		} else if (action.equals("weiyouActionForceExit")) {
			cbox.finish();
		} else if (action.equals("weiyouActionLoginFail")) {
			cbox.loginFail();
		} else if (action.equals("weiyouActionChatsBoxContentRefresh")) {
			cbox.notifyDataChanged();
		} else if (action.equals("weiyouActionWishSendSuccess")) {
			cbox.wishSendSuccess();
		} else if (action.equals("weiyouActionWishSendFail")) {
			cbox.wishSendFails();
		} else if (action.equals("weiyouActionBigWishProgress")) {
			cbox.refreshBigWishProgress(intent);
		} else if (action.equals("weiyouActionGetFilteredPhoto")) {
			// Only the screen whose class name matches from_activity takes the result.
			if (cbox.getComponentName().getClassName()
					.equals(intent.getStringExtra("from_activity"))) {
				// getStringExtra gives null when picture_path is absent, and that null is passed
				// on as it is.
				cbox.getFilteredPhoto(intent.getStringExtra("picture_path"));
			}
		}
	}

}
