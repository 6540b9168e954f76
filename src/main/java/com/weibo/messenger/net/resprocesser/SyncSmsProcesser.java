/*
 * Handles the server's reply to an SMS sync packet. On code 0, one transaction records the
 * returned local-to-global id pairs and pops the request head from the priority queue. It then
 * deletes the packed unsynced messages listed in that head, and either broadcasts a request for
 * the next pack or ends the first full sync. The finally block ends any open transaction and
 * releases the sync lock on every path, including exceptions, which are not caught here.
 */
package com.weibo.messenger.net.resprocesser;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;

/**
 * Handles the SMS sync response.
 */
public class SyncSmsProcesser extends ResponseProcesser {

    private static final String TAG = "SyncSmsProcesser";

    public SyncSmsProcesser(Context service) {
        mService = (WeiyouService) service;
    }

    @Override
    public void process(ContentValues respData) {
        Intent intent = null;

        try {
            // Both are unboxed before the code is checked; a missing key throws out of process
            // after the finally block runs.
            int respCode = respData.getAsInteger("RespCode");
            int idPairCount = respData.getAsInteger("IdPairCount");

            switch (respCode) {
                case 0:
                    mService.getAllTables().db.beginTransaction();

                    for (int i = 0; i < idPairCount; i++) {
                        long global = respData.getAsLong("GlobalId" + i);
                        long local = respData.getAsLong("LocalId" + i);
                        // Only local ids below 4294967295 are stored as pairs; larger ones are
                        // skipped.
                        if (local < 4294967295L) {
                            mService.getAllTables().smsIdMap.addNewPair(local, global);
                        }
                    }
                    // This processer polls the queue only on code 0.
                    ContentValues head = mService.pollFromPriorityQueue();
                    int count = head.getAsInteger("Count");
                    // The head lists Count message ids as "SmsId0", "SmsId1", and so on.
                    for (int i = 0; i < count; i++) {
                        long smsId = head.getAsLong("SmsId" + i);
                        String whereClause = "_id=" + smsId;
                        // Requiring is_pack=1 keeps rows that were not part of the sent pack.
                        whereClause += " AND " + "is_pack" + "=1";
                        mService.getAllTables().unSyncSmsTable.delete(whereClause, null);
                    }
                    // A non-zero Remainder means more messages wait; the pack request copies
                    // packetSize and priority from the head.
                    if (head.getAsInteger("Remainder") != 0) {
                        intent = new Intent("weiyouPackSms");
                        String pktSize = "packetSize";
                        Integer packSize = head.getAsInteger(pktSize);
                        intent.putExtra(pktSize, packSize);
                        Integer priority = head.getAsInteger("priority");
                        intent.putExtra("priority", priority);
                        intent.putExtra("ActionType", "weiyouSMS_SYNC");
                        mService.sendBroadcast(intent);

                        // send text msgs to view for refreshing
                        if (mService.getConnectionController().isFirstFullSyncing()) {
                            mService.getRefresher().sendData2View(
                                    22, head);
                        }
                    } else {
                        // No remainder: the first-full-sync flag is reset and status 11 is sent to
                        // the view.
                        mService.getConnectionController().reset1stFullSyncFlag();
                        mService.getRefresher().sendStatus2View(
                                11);
                    }

                    mService.refreshStatusView();

                    mService.getAllTables().db.setTransactionSuccessful();
                    break;
                // Without a break, case 99 continues into default, so the code is also logged.
                case 99:
                    if (respData.getAsInteger("error") != null) {
                        if (respData.getAsInteger("error") == 0x1102) {
                            mService.getLongPoll().mobileCancelTasks();
                            mService.getLongPoll().cancelReloginTimer();
                            Intent exitIntent = new Intent(
                                    "weiyouActionForceExit");
                            exitIntent.putExtra("CmdNum", 0x1102);
                            mService.sendBroadcast(exitIntent);
                            MyLog.d(TAG, "Client is forced offline!");
                        }
                    }
                default:
                    Log.d(TAG, "- resp code is " + respCode);
                    break;
            }
        } finally {
            if (mService.getAllTables().db.inTransaction()) {
                mService.getAllTables().db.endTransaction();
            }
            // Released in finally, so the lock is freed on every code and on exceptions.
            mService.getShortPost().releaseSyncContactsLock();
        }
    }
}
