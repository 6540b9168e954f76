/*
 * Handles only the grid-get result for the More screen: a code of 0 shows a toast and opens the
 * periphery view, and any other code reports failure. Both paths act only while the locate
 * progress dialog is still on, so replies arriving after it closes are dropped.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.R;
import com.weibo.messenger.view.MoreView;

public class MoreViewReceiver extends ActionReceiver {
    private MoreView moreView;
    private static final String TAG = "MoreViewReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {
        moreView = (MoreView) context;
        String action = intent.getAction();
        if (action.equals("weiyouActionGridGet")) {
            int code = intent.getIntExtra("code", -1);
            if (code == 0) {
                if (moreView.isLocateProgressDialogOn()) {
                    moreView.showToast(R.string.enter_grid_box);
                    moreView.openPeriphery();
                }
            } else {
                if (moreView.isLocateProgressDialogOn()) {
                    moreView.geoMucGetFailed();
                }
            }
        }
    }


}
