/*
 * Turns a server sync request into a queued client action. For SyncType 1 it adds a packet with
 * ActionType 7 and SyncType 1 to the service's priority queue at priority 0, then broadcasts
 * weiyouDataPost. Any other type is only logged.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;

public class ServerSyncReq extends UpdateRunnable {

    private static final String TAG = "ServerSyncReq";

    public ServerSyncReq(int cmd, ContentValues res, Context ct) {
        super(ct, res);

    }

    @Override
    public void run() {
        int type = mResult.getAsInteger("SyncType");
        ContentValues packet = new ContentValues();
        // Only type 1 is handled. The packet is built before the switch but queued only in that
        // case.
        switch (type) {
            case 1:
                
                packet.put("ActionType", 7);
                packet.put("SyncType", 1);
                mService.addToPriorityQueue(packet, 0);
                mService.sendBroadcast(new Intent("weiyouDataPost"));
                break;
            default:
                MyLog.e(TAG, "unsolved type" + type);
                break;
        }
        
    }

    /**
     * Accessors for the inherited mService field; setService replaces the value set at
     * construction.
     */
    public void setService(WeiyouService mService) {
        this.mService = mService;
    }

    public WeiyouService getService() {
        return mService;
    }
}
