/*
 * Handles server responses to grid-chat message sends, updating the locally stored message row and
 * notifying the UI through broadcasts. process first checks for a forced-offline response, then
 * removes the matching request from the head of the service's priority queue and passes both maps
 * to processGridMsgSend. For a one-shot send (command 193), the row's type, date and global id are
 * updated once. For a chunked send (command 194), each acknowledged chunk advances the stored
 * offset, deletes that chunk from the attachment table and queues the next chunk, so the upload
 * runs as a chain of request and response pairs. Responses must arrive in the order their requests
 * sit in the queue, because the request is always taken from its head.
 */
package com.weibo.messenger.net.resprocesser;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.AttachmentTable;
import com.weibo.messenger.table.MultiSmsTable;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

public class GridMucProcessor extends ResponseProcesser {

    private static final String TAG = "GridMucProcessor";

    /**
     * The context must be the WeiyouService itself; any other Context fails the cast here.
     */
    public GridMucProcessor(Context context) {
        this.mService = (WeiyouService) context;
    }

    @Override
    public void process(ContentValues resp_map) {
        // Anything thrown below, such as unboxing a missing CmdNum or using a null request map, is
        // only logged, so nothing thrown here reaches the caller.
        try {
            // Response code 99 with error 4354 is checked before the queue is touched, because the
            // forced-offline path returns without removing any request.
            if (resp_map.getAsInteger("RespCode") != null
                    && resp_map.getAsInteger("RespCode") == 99) {
                if (resp_map.getAsInteger("error") != null
                        && resp_map.getAsInteger("error") == 4354) {

                    // Only a response whose SessionID equals the current session forces the client
                    // offline; long-poll tasks and the relogin timer are cancelled before the
                    // force-exit broadcast goes out.
                    if (resp_map.getAsString("SessionID").equals(
                            XmsConn.getSessionId(mService))) {
                        mService.getLongPoll().mobileCancelTasks();
                        mService.getLongPoll().cancelReloginTimer();
                        Intent broadcast = new Intent(
                                "weiyouActionForceExit");
                        broadcast.putExtra("CmdNum", 4354);
                        mService.sendBroadcast(broadcast);
                        MyLog.d(TAG, "Client is forced offline!");
                        return;
                    } else {
                        // For an error carrying another session's id, nothing more happens when
                        // the queue is empty; otherwise execution falls through and the head
                        // request is consumed as for any other response.
                        if (null == mService.getHeadOfPriorityQueue())
                            return;
                    }
                }
            }

            // The request at the head of the queue is taken as the one this response answers, and
            // its CmdNum picks the handler.
            ContentValues req_map = mService.pollFromPriorityQueue();

            switch (req_map.getAsInteger("CmdNum")) {
            case 193:
            case 194:
                processGridMsgSend(resp_map, req_map);
                break;
            default:
                MyLog.e(TAG, "Unresolved cmd " + req_map.getAsInteger("CmdNum")
                        + " in GroupProcessor!");
                break;
            }
        } catch (Throwable e) {
            MyLog.e(TAG, "process", e);
        }
    }

    /**
     * Applies one send response to the stored message identified by the request's SmsId, within
     * the grid thread named by SmsAddress.
     */
    private void processGridMsgSend(ContentValues resp_map,
            ContentValues req_map) {
        Integer resp_code_obj = resp_map.getAsInteger("RespCode");
        // A missing RespCode is treated as 1, which takes the failure branches and also triggers
        // the weiyouActionMucNotIn broadcast below.
        if (resp_code_obj == null)
            resp_code_obj = 1;
        int resp_code = resp_code_obj;
        int source = 0;
        long thread_id = Long.parseLong(req_map.getAsString("SmsAddress"));
        long sms_id = req_map.getAsLong("SmsId");
        int cmd_num = req_map.getAsInteger("CmdNum");
        int kind = 4;
        // kind defaults to 4 and is used only as the ThreadCategory of the next chunk request.
        if (req_map.getAsInteger("ThreadCategory") != null)
            kind = req_map.getAsInteger("ThreadCategory");
        long date = StringUtil.parseNull(resp_map.getAsLong("SmsDate"));
        long global_id = StringUtil.parseNull(resp_map.getAsLong("GlobalId"));
        MyLog.d(TAG, "sms response code " + resp_code + " cmd " + cmd_num
                + " source " + source + " date " + date + " sms id " + sms_id);
        
        // The last grid thread id is kept in mCoordinate; a response for a different thread resets
        // the periphery tables and saves the new id. Example: with 0 stored, thread 812 gives a
        // reset and stores 812, and a later response for 812 skips the reset.
        long old_muc_id = mService.mCoordinate.getLong("grid_chat_id", 0);
        if(thread_id != old_muc_id){
            mService.getAllTables().resetPeripheryInfo();
            mService.mCoordinate.edit().putLong("grid_chat_id", thread_id).commit();
        }
        // Compared against the old value, so this is true only when no reset happened, and only
        // then is grid_visible set to 0.
        boolean grid_chat_exist = thread_id == old_muc_id;
                
        if(grid_chat_exist) {
            mService.mCoordinate.edit().putInt("grid_visible", 0).commit();
        }

        // Both tables are the periphery ones that resetPeripheryInfo acts on above.
        MultiSmsTable multi_table = mService.getAllTables().peripherySmsTable;
        AttachmentTable attachment_table = mService.getAllTables().peripheryAttTable;
        ContentValues sendValues = null;
        int update_send_num = 0;
        Cursor cur = null;
        Intent broadcast;

        switch (cmd_num) {
        case 193:
            sendValues = new ContentValues();
            // Type 2 marks success and 5 marks failure; any non-zero code, not just 1, counts as
            // failure.
            sendValues
                    .put("type",
                            resp_code == 0 ? 2
                                    : 5);
            if(resp_code == 1) {
                broadcast = new Intent("weiyouActionMucNotIn");
                mService.sendBroadcast(broadcast);
            }
            sendValues.put("source", source);
            // A zero or absent date, or a zero global id, leaves the stored value unchanged
            // instead of overwriting it.
            if (date > 0)
                sendValues.put("date", date);
            if (global_id != 0) {
                sendValues.put("global_id", global_id);
            }
            MyLog.d(TAG, "update text date " + date);
            update_send_num = multi_table.update(sendValues, "_id=?",
                    new String[] { Long.toString(sms_id) });
            broadcast = new Intent("weiyouUpdateSmsStatus");
            broadcast.putExtra("SmsProgress", resp_code);
            broadcast.putExtra("SmsAddress", Long.toString(thread_id));
            broadcast.putExtra("SmsSource", source);
            // SmsId is sent as a one-element array, the same shape the command 194 failure path
            // uses.
            broadcast.putExtra("SmsId", new long[] { sms_id });
            mService.sendBroadcast(broadcast);
            break;
        case 194:
            // These request fields describe the chunk just acknowledged: OffsetLast is where it
            // ended and ContentSize is the total it is compared against.
            int last_offset = req_map.getAsInteger("OffsetLast");
            int content_size = req_map.getAsInteger("ContentSize");
            int sms_protocol = req_map.getAsInteger("SmsProtocol");

            Integer duration = StringUtil.parseNull(req_map
                    .getAsInteger("duration"));

            if (resp_code == 0) {
                sendValues = new ContentValues();
                int org_status = 0;
                int org_type = 0;
                cur = multi_table.query(new String[] { "type", "status",
                        "body" }, "_id=?", new String[] { Long
                        .toString(sms_id) }, null);
                if (cur.moveToFirst()) {
                    org_type = cur.getInt(0);
                    org_status = cur.getInt(1);
                }
                cur.close();
                // A row already at type 5, the value this method writes on failure, is left alone,
                // and no further chunk is sent.
                if (org_type == 5)
                    return;

                sendValues.put("source", source);

                // An audio send (protocol 2) counts as finished once a positive duration is
                // present, whatever the offset. Otherwise it is finished only when the offset
                // reaches the total: offset 3000 of size 3000 sets type 2, while 1000 of 3000
                // leaves the type unchanged.
                boolean audioFinish = sms_protocol == 2
                        && duration > 0;
                boolean bigMsgFinish = last_offset == content_size
                        || audioFinish;
                if (bigMsgFinish) {
                    MyLog.d(TAG, "bigMsgFinished");
                    sendValues.put("type", 2);
                }
                // org_status holds the highest offset stored so far, so 0 means this is the first
                // acknowledged chunk, and only that one writes the date.
                if (date > 0 && org_status == 0)
                    sendValues.put("date", date);
                if (global_id != 0) {
                    sendValues.put("global_id", global_id);
                }
                if (audioFinish) {
                    MyLog.d(TAG, "update sms id " + sms_id + " duration "
                            + duration + " content_size " + content_size);
                    sendValues.put("duration", duration);
                    sendValues.put("size", content_size);
                }
                // The status only moves forward; a repeated or late acknowledgement for a lower
                // offset does not lower it.
                if (org_status < last_offset)
                    sendValues.put("status", last_offset);

                // A failed update is only logged; the progress broadcast and the next-chunk step
                // still run.
                try {
                    update_send_num = multi_table.update(sendValues, "_id=?",
                            new String[] { Long.toString(sms_id) });
                    MyLog.d(TAG, "send update num" + update_send_num
                            + " globalid " + global_id);
                } catch (Exception e) {
                    MyLog.e(TAG, "processSendSmsResult()", e);
                    e.printStackTrace();
                }

                broadcast = new Intent("weiyouActionBigMsgProgress");
                broadcast.putExtra("SmsId", sms_id);
                broadcast.putExtra("SmsAddress", String.valueOf(thread_id));
                broadcast.putExtra("SmsProgress", last_offset);
                broadcast.putExtra("ContentSize", content_size);
                broadcast.putExtra("SmsProtocol", sms_protocol);
                broadcast.putExtra("duration", duration);
                broadcast.putExtra("SmsSource", source);
                mService.sendBroadcast(broadcast);

                // The acknowledged chunk is removed from the attachment table by message id and
                // end offset.
                int delete_attachment_num = attachment_table
                        .delete("attachment_id=? AND offset_last=?",
                                new String[] { Long.toString(sms_id),
                                        Integer.toString(last_offset) });

                MyLog.d(TAG, "lastOffset " + last_offset + " size "
                        + content_size + " progress " + org_status
                        + " audioFinish " + audioFinish + " delete count "
                        + delete_attachment_num);

                // send next big msg pkt
                if (sms_protocol == 2) {
                    // get content size from sms db
                    cur = multi_table.query(new String[] { "size" }, "_id=?",
                            new String[] { Long.toString(sms_id) }, null);
                    // For audio, the total is reread from the row's size column and replaces the
                    // request's ContentSize in the check below; with no row, the request value
                    // stays.
                    if (cur.moveToFirst() && cur.getCount() > 0)
                        content_size = cur.getInt(0);
                    cur.close();
                }

                // The next chunk is looked for while the acknowledged offset is below the total,
                // or when the total is 0.
                if (last_offset < content_size || content_size == 0) {
                    ContentValues pktValues;
                    int first;
                    // Chunks are stored back to back, so the next one is the attachment row whose
                    // offset_first equals the offset just acknowledged. For example, after the
                    // chunk ending at 1000 is acknowledged, the row starting at 1000 is sent.
                    cur = attachment_table
                            .query(null, "attachment_id=? AND offset_first=?",
                                    new String[] { Long.toString(sms_id),
                                            Integer.toString(last_offset) },
                                    null);
                    if (cur.moveToFirst()) {
                        pktValues = new ContentValues();
                        // The new request uses command 194 and action type 187, which the factory
                        // maps back to this class, so its response returns here and the chain
                        // continues.
                        pktValues.put("CmdNum",
                                194);
                        pktValues.put("ActionType",
                                187);
                        pktValues.put("ThreadCategory", kind);
                        pktValues.put("SmsId", Long.valueOf(sms_id));
                        pktValues.put("SmsProtocol",
                                cur.getInt(cur.getColumnIndex("protocol")));
                        pktValues.put("SmsAddress", Long.valueOf(thread_id));
                        pktValues.put("SmsSubject", StringUtil.parseNull(cur
                                .getString(cur.getColumnIndex("subject"))));
                        pktValues.put("SmsFileName",
                                cur.getString(cur.getColumnIndex("file_name")));
                        long contentSize = cur.getLong(cur
                                .getColumnIndex("total"));
                        String name = cur.getString(cur
                                .getColumnIndex("file_name"));
                        String newpath = UIUtil.getAudioFilePathFromName(name);
                        first = cur.getInt(cur.getColumnIndex("offset_first"));

                        MyLog.d(TAG, "Next pkt size " + contentSize
                                + " first " + first + " " + name + " "
                                + newpath);
                        pktValues.put("PATH", newpath);
                        pktValues.put("ContentSize", Long.valueOf(contentSize));
                        pktValues.put("duration", cur.getInt(cur
                                .getColumnIndex("duration")));
                        pktValues.put("OffsetFirst", cur.getInt(cur
                                .getColumnIndex("offset_first")));
                        pktValues.put("OffsetLast", cur.getInt(cur
                                .getColumnIndex("offset_last")));
                        byte[] content = cur.getBlob(cur
                                .getColumnIndex("body"));
                        pktValues.put("SmsBody", content);
                        // If hashing fails, the chunk is still queued with packet_SHA1 left at its
                        // initial value.
                        String packetSha1 = "";
                        try {
                            packetSha1 = StringUtil
                                    .getByteArraySHA1String(content);
                        } catch (Exception e) {
                            MyLog.e(TAG, e.getMessage(), e);
                        }
                        pktValues.put("packet_SHA1", packetSha1);
                        pktValues.put("SHA1", cur.getString(cur
                                .getColumnIndex("checksum")));
                        // The chunk is queued at priority 6, and weiyouDataPost is broadcast only
                        // after it is in the queue.
                        mService.addToPriorityQueue(pktValues, 6);
                        mService.sendBroadcast(new Intent("weiyouDataPost"));
                    } else
                        MyLog.d(TAG, "Can't find next pkt for offset "
                                + last_offset);

                    cur.close();
                }
            } else {
                // On failure the row is marked type 5, which makes later acknowledgements for this
                // message return early, and the chain stops because no next chunk is queued.
                if(resp_code == 1) {
                    broadcast = new Intent("weiyouActionMucNotIn");
                    mService.sendBroadcast(broadcast);
                }
                sendValues = new ContentValues();
                sendValues.put("type", 5);
                update_send_num = multi_table.update(sendValues, "_id=?",
                        new String[] { Long.toString(sms_id) });
                broadcast = new Intent(
                        "weiyouUpdateSmsStatus");
                broadcast.putExtra("SmsProgress", resp_code);
                broadcast.putExtra("SmsAddress", Long.toString(thread_id));
                broadcast.putExtra("SmsId", new long[] { sms_id });
                mService.sendBroadcast(broadcast);
                MyLog.w(TAG, "send big msg pkt failed: offset last "
                        + last_offset);
            }
            break;
        case 198:
            sendValues = new ContentValues();
            sendValues
                    .put("type",
                            resp_code == 0 ? 2
                                    : 5);
            if(resp_code == 1) {
                broadcast = new Intent("weiyouActionMucNotIn");
                mService.sendBroadcast(broadcast);
            }
            sendValues.put("source", source);
            if (date > 0)
                sendValues.put("date", date);
            if (global_id != 0) {
                sendValues.put("global_id", global_id);
            }
            MyLog.d(TAG, "update text date " + date);
            update_send_num = multi_table.update(sendValues, "_id=?",
                    new String[] { Long.toString(sms_id) });
            broadcast = new Intent("weiyouUpdateSmsStatus");
            broadcast.putExtra("SmsProgress", resp_code);
            broadcast.putExtra("SmsAddress", Long.toString(thread_id));
            broadcast.putExtra("SmsSource", source);
            broadcast.putExtra("SmsId", new long[] { sms_id });
            mService.sendBroadcast(broadcast);
            break;
        }
    }
}
