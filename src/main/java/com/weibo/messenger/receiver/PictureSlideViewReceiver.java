/*
 * Refreshes a PictureSlideView's image when a custom-image change is broadcast; it ignores every
 * other action and requires the registering Context to be a PictureSlideView.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.PictureSlideView;

public class PictureSlideViewReceiver extends ActionReceiver {
    private PictureSlideView mPictureSlideView; // the PictureSlideView

    @Override
    public void onReceive(Context context, Intent intent) {
        mPictureSlideView = (PictureSlideView) context;
        String action = intent.getAction();
        if (action.equals("weiyouChangeCustomImage")) {
            mPictureSlideView.refreshImage(intent);
        }
    }
}
