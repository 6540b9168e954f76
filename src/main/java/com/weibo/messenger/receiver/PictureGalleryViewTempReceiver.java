/*
 * Passes picture download progress and download failures to a PictureGalleryViewTemp, with the
 * same routing as PictureGalleryViewReceiver plus a debug log of each action. A failure arrives as
 * a chats-box refresh that carries a category extra.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.PictureGalleryViewTemp;

public class PictureGalleryViewTempReceiver extends ActionReceiver {
    private static final String TAG = "PictureGalleryViewTempReceiver";
    private PictureGalleryViewTemp mPictureGalleryView; // the PictureGalleryViewTemp

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every delivered action is logged before the cast and dispatch, so unhandled actions also
        // appear in the log.
        MyLog.d(TAG,"on Receive action : " +intent.getAction());

        mPictureGalleryView = (PictureGalleryViewTemp) context;
        String action = intent.getAction();

        if (action.equals("weiyouActionPictureDownloadRefresh")) {
            mPictureGalleryView.updateDownloadingPictureStatus(intent);

        } else if (action.equals("weiyouChatsBoxRefresh")) {
            // Only category 20 counts as a download failure; other values and the missing-extra
            // default of -1 are dropped.
            int chatBoxType = intent.getIntExtra("weiyouParActionCategory", -1);
            if (chatBoxType == 20) {
                mPictureGalleryView.updateDownloadingFaild(intent);
            }
        }
    }
}
