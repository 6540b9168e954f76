/*
 * Relays avatar updates, batch send and forward progress, and network failures to the latest-chats
 * forward screen. Each matched action calls one screen method, and all but the network-failure one
 * receive the intent.
 */
package com.weibo.messenger.receiver;

import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.view.LatestChatsForwardView;

public class LatestChatsForwardViewReceiver extends ActionReceiver {

    private LatestChatsForwardView fv;

    @Override
    public void onReceive(Context context, Intent intent) {
        fv = (LatestChatsForwardView) context;
        String action = intent.getAction();
        if (action.equals("weiyouChangeCustomImage")) {
            fv.changeCustomAvatar(intent);
        } else if (action.equals("weiyouChangeAvatar")) {
            fv.changeAvatar(intent);
        } else if (action.equals("weiyouActionMsgSendBatch")) {
            fv.sendTextFinish(intent);
        } else if (action.equals("weiyouActionNetworkFail")) {
            fv.networdFailed();
        } else if (action.equals("weiyouActionBigMsgForwardBatch")) {
            fv.refreshForwardSms(intent);
        } else if (action.equals("weiyouActionBigMsgSendBatch")) {
            fv.refreshImageProgress(intent);
        }
    }

}
