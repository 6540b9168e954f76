/*
 * Forwards avatar-change broadcasts to the head image viewer it is delivered to; every other
 * action is ignored.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.HeadImageViewer;

public class HeadImageViewerReceiver extends ActionReceiver {
    private HeadImageViewer mHeadImageViewer;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context must be the viewer; any other type fails the cast.
        mHeadImageViewer = (HeadImageViewer) context;
        String action = intent.getAction();

        if (action.equals("weiyouChangeAvatar")) {
            mHeadImageViewer.changeAvatar(intent);
        }
    }
}
