/*
 * Handles replies to wish sends identified by command numbers 144 and 145. process first checks
 * for a forced-offline error, then pops the request head from the priority queue and dispatches on
 * the head's CmdNum. Command 144 either finalises the wish row or deletes it, then broadcasts
 * success or failure. Command 145 sends a big wish in chunks: each reply updates the row's
 * progress, broadcasts it, deletes the acknowledged chunk, and queues the chunk that starts where
 * this one ended, until the content is complete. Any Throwable is caught and logged.
 */
package com.weibo.messenger.net.resprocesser;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

public class WishProcessor extends ResponseProcesser {

    private static final String TAG = "WishProcessor";

    public WishProcessor(Context ctx) {
        mService = (WeiyouService) ctx;
    }

    @Override
    public void process(ContentValues respData) {
        try {
            // RespCode is null-checked before unboxing; after a forced exit, processing still pops
            // the head and dispatches.
            if (respData.getAsInteger("RespCode") != null) {
                int respCode = respData.getAsInteger("RespCode");

                if (respCode == 99 && respData.getAsInteger("error") != null) {
                    if (respData.getAsInteger("error") == 0x1102) {
                        mService.getLongPoll().mobileCancelTasks();
                        mService.getLongPoll().cancelReloginTimer();
                        Intent exitIntent = new Intent("weiyouActionForceExit");
                        exitIntent.putExtra("CmdNum", 0x1102);
                        mService.sendBroadcast(exitIntent);
                        MyLog.d(TAG, "Client is forced offline!");
                    }
                }
            }

            // The head is popped whatever the response code, and its CmdNum, not the response's,
            // picks the handler; a null head throws and is logged.
            ContentValues reqHead = mService.pollFromPriorityQueue();

            switch (reqHead.getAsInteger("CmdNum")) {
                case 144:
                case 145:
                    processGreetingsMsgSend(respData, reqHead);
                    break;

                default:
                    MyLog.e(TAG, "Unsolved cmd " + reqHead.getAsInteger("CmdNum"));
                    break;
            }
        } catch (Throwable t) {
            MyLog.e(TAG, "process", t);
        }
    }

    private void processGreetingsMsgSend(ContentValues respData, ContentValues reqHead) {
        Integer respCode = respData.getAsInteger("RespCode");
        // A missing RespCode is treated as 1, so it takes the failure branches.
        respCode = (respCode == null) ? 1 : respCode;

        int smsSource = StringUtil.parseNull(respData.getAsInteger("SmsSource"));
        long smsId = reqHead.getAsLong("SmsId");
        int respCmd = reqHead.getAsInteger("CmdNum");
        long smsDate = StringUtil.parseNull(respData.getAsLong("SmsDate"));

        MyLog.d(TAG, "sms response code " + respCode + " cmd " + respCmd
                + " source " + smsSource + " date " + smsDate + " sms id " + smsId);

        switch (respCmd) {
            case 144:
                if (respCode == 0) {
                    ContentValues wishValues = new ContentValues();
                    // Inside this branch respCode is 0, so type is always 2.
                    wishValues.put("type", respCode == 0 ? 2
                            : 5);
                    wishValues.put("source", smsSource);
                    // The date is written only when the server returns a positive one.
                    if (smsDate > 0) {
                        wishValues.put("date", smsDate);
                    }
                    MyLog.d(TAG, "update text date " + smsDate);
                    mService.getAllTables().weiWishesTable.update(
                            wishValues, "_id=?",
                            new String[] {Long.toString(smsId)});
                } else {
                    // A failed single send removes the wish row.
                    mService.getAllTables().weiWishesTable.delete(
                            "_id=?", new String[] {Long.toString(smsId)});
                }
                Intent intent = new Intent(respCode == 0 ? "weiyouActionWishSendSuccess"
                        : "weiyouActionWishSendFail");
                mService.sendBroadcast(intent);
                break;
            case 145:
                // Chunk bounds and protocol come from the request head; a missing key throws when
                // unboxed.
                int lastOffset = reqHead.getAsInteger("OffsetLast");
                int contentSize = reqHead.getAsInteger("ContentSize");
                int smsProtocol = reqHead.getAsInteger("SmsProtocol");
                Integer duration = StringUtil.parseNull(reqHead.getAsInteger("duration"));

                if (respCode == 0) {
                    // Column 0, status, holds the highest offset already acknowledged, read here
                    // as progress.
                    Cursor msgCursor = mService.getAllTables().weiWishesTable.query(
                            new String[] {"status", "body"},
                            "_id=?",
                            new String[] {Long.toString(smsId)},
                            null);

                    int progress = 0;
                    if (msgCursor.moveToFirst()) {
                        progress = msgCursor.getInt(0);
                    }
                    msgCursor.close();

                    boolean audioFinish = false;
                    boolean finish = false;

                    ContentValues wishValues = new ContentValues();
                    wishValues.put("source", smsSource);
                    // audio is finished once a duration is reported
                    if (smsProtocol == 2 && duration > 0) {
                        audioFinish = true;
                    }
                    // E.g. OffsetLast 4096 with ContentSize 4096 finishes the message and sets
                    // type 2.
                    if (lastOffset == contentSize || audioFinish) {
                        finish = true;
                    }
                    // update message type
                    if (finish) {
                        wishValues.put("type", 2);
                    }
                    // update date
                    if (smsDate > 0 && progress == 0) {
                        wishValues.put("date", smsDate);
                    }
                    /* Only audio save duration and content size in msg DB */
                    if (audioFinish) {
                        MyLog.d(TAG, "update sms id " + smsId + " duration " + duration
                                + " content_size " + contentSize);
                        wishValues.put("duration", duration);
                        wishValues.put("size", contentSize);
                    }

                    // Status only moves forward: with progress 2048, an ack of 4096 stores 4096,
                    // while a repeated ack of 2048 changes nothing.
                    if (progress < lastOffset) {
                        wishValues.put("status", lastOffset); // update status
                    }
                    // Caught locally so the progress broadcast and the next chunk still go ahead
                    // if the row update fails.
                    try {
                        mService.getAllTables().weiWishesTable.update(
                                wishValues, "_id=?",
                                new String[] {Long.toString(smsId)});
                    } catch (Exception e) {
                        MyLog.e(TAG, "processSendSmsResult()", e);
                        e.printStackTrace();
                    }
                    Intent progressIntent = new Intent(
                            "weiyouActionBigWishProgress");
                    progressIntent.putExtra("SmsId", smsId);
                    progressIntent.putExtra("SmsProgress", lastOffset);
                    progressIntent.putExtra("ContentSize", contentSize);
                    progressIntent.putExtra("SmsProtocol", smsProtocol);
                    progressIntent.putExtra("duration", duration);
                    progressIntent.putExtra("SmsSource", smsSource);
                    mService.sendBroadcast(progressIntent);
                    // Deletes the acknowledged chunk, matched by wish id and its end offset.
                    int deleteRow = mService.getAllTables().weiWishesAttTable.delete(
                            "attachment_id=? AND offset_last=?",
                            new String[] {Long.toString(smsId), Integer.toString(lastOffset)});
                    MyLog.d(TAG, "lastOffset " + lastOffset + " size "
                            + contentSize + " progress " + progress + " audioFinish "
                            + audioFinish + " delete count " + deleteRow);

                    // for audio, use the size stored in the wish table
                    if (smsProtocol == 2) {
                        Cursor cursor = mService.getAllTables().weiWishesTable.query(
                                new String[] {"size"},
                                "_id=?",
                                new String[] {Long.toString(smsId)},
                                null);
                        if (cursor.moveToFirst() && cursor.getCount() > 0) {
                            contentSize = cursor.getInt(0);
                        }
                        cursor.close();
                    }
                    // E.g. lastOffset 4096 with contentSize 10000 looks up the chunk whose
                    // offset_first is 4096; a size of 0 also keeps looking.
                    if (lastOffset < contentSize || contentSize == 0) {
                        /* Next packet */
                        Cursor cursor = mService.getAllTables().weiWishesAttTable.query(
                                null,
                                "attachment_id=? AND offset_first=?",
                                new String[] {Long.toString(smsId), Integer.toString(lastOffset)},
                                null);
                        if (cursor.moveToFirst()) {
                            ContentValues val = new ContentValues();
                            // The next request reuses the recipients and Background from the
                            // current head, takes the other chunk fields from the attachment row,
                            // and resets smsProtocol from that row.
                            val.put("CmdNum", 145);
                            val.put("ActionType", 63);
                            val.put("SmsId", smsId);
                            smsProtocol = cursor.getInt(cursor.getColumnIndex("protocol"));
                            val.put("SmsProtocol", smsProtocol);
                            int userCount = reqHead.getAsInteger("IdCount");
                            val.put("IdCount", userCount);
                            val.put("Background", reqHead.getAsLong("Background"));

                            for (int i = 0; i < userCount; ++i) {
                                val.put("UserWeiboId_" + i,
                                        reqHead.getAsString("UserWeiboId_" + i));
                            }
                            val.put("SmsSubject", StringUtil.parseNull(
                                    cursor.getString(cursor.getColumnIndex("subject"))));
                            val.put("SmsFileName", cursor.getString(
                                    cursor.getColumnIndex("file_name")));
                            long size = cursor.getLong(cursor.getColumnIndex("total"));
                            String name = cursor.getString(cursor.getColumnIndex("file_name"));
                            String newFileFullName = UIUtil.getAudioFilePathFromName(name);
                            int offset = cursor.getInt(cursor.getColumnIndex("offset_first"));
                            MyLog.d(TAG, "Next pkt size " + size + " first " + offset + " " + name
                                    + " " + newFileFullName);
                            val.put("PATH", newFileFullName);
                            val.put("ContentSize", size);
                            val.put("duration", cursor.getInt(cursor.getColumnIndex("duration")));
                            val.put("CheckSum", cursor.getBlob(cursor.getColumnIndex("checksum")));
                            val.put("OffsetFirst", cursor.getInt(cursor.getColumnIndex("offset_first")));
                            val.put("OffsetLast", cursor.getInt(cursor.getColumnIndex("offset_last")));
                            val.put("SmsBody", cursor.getBlob(cursor.getColumnIndex("body")));
                            // Queued before the weiyouDataPost broadcast, so the entry is present
                            // when receivers act on it.
                            mService.addToPriorityQueue(val, 6);
                            mService.sendBroadcast(new Intent("weiyouDataPost"));
                        } else {
                            // No matching chunk: nothing is queued, so the chunk chain stops here.
                            MyLog.d(TAG, "Can't find next pkt for offset " + lastOffset);
                        }
                        cursor.close();
                    }
                } else {
                    // A failed chunk leaves the database unchanged and only broadcasts the
                    // failure.
                    MyLog.w(TAG, "send big msg pkt failed: offset last " + lastOffset);
                    Intent failIntent = new Intent("weiyouActionWishSendFail");
                    mService.sendBroadcast(failIntent);
                }
                break;

            default:
                break;
        }
    }
}
