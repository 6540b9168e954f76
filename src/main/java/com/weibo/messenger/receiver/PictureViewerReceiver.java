/*
 * Passes picture download progress and download failures to a PictureViewer. A failure arrives as
 * a chats-box refresh that is filtered by a category extra.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.PictureViewer;

public class PictureViewerReceiver extends ActionReceiver {
    private PictureViewer mPictureViewer; // the PictureViewer

    @Override
    public void onReceive(Context context, Intent intent) {
        mPictureViewer = (PictureViewer) context;

        String action = intent.getAction();

        if (action.equals("weiyouActionPictureDownloadRefresh")) {
            mPictureViewer.updateDownloadingPictureStatus(intent);
        } else if (action.equals("weiyouChatsBoxRefresh")) {
            // Only category 20 triggers the failure update; a missing extra reads as -1 and is
            // ignored, like any other value.
            int chatBoxType = intent.getIntExtra("weiyouParActionCategory", -1);
            if (chatBoxType == 20) {
                mPictureViewer.updateDownloadingFaild(intent);
            }
        }
    }
}
