/*
 * Passes picture download progress and download failures to a PictureGalleryView. A failure
 * arrives as a chats-box refresh, and the view acts on it only when the category extra matches.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.PictureGalleryView;

public class PictureGalleryViewReceiver extends ActionReceiver {
    private PictureGalleryView mPictureGalleryView; // the PictureGalleryView

    @Override
    public void onReceive(Context context, Intent intent) {
        mPictureGalleryView = (PictureGalleryView) context;

        String action = intent.getAction();

        if (action.equals("weiyouActionPictureDownloadRefresh")) {
            mPictureGalleryView.updateDownloadingPictureStatus(intent);
        } else if (action.equals("weiyouChatsBoxRefresh")) {
            // Only category 20 is handled. Any other value, including the -1 used when the extra
            // is absent, is ignored.
            int chatBoxType = intent.getIntExtra("weiyouParActionCategory", -1);
            if (chatBoxType == 20) {
                mPictureGalleryView.updateDownloadingFaild(intent);
            }
        }
    }
}
