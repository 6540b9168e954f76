/*
 * Handles server responses to group-chat requests and applies them to local storage and the UI.
 * process first checks for a forced-offline error, then polls the head of the service's priority
 * queue and treats it as the request this response answers, so responses and queued entries must
 * stay in step. It then dispatches on the head's CmdNum to one handler. Each handler reads
 * RespCode from result and request fields from head, updates the message, attachment, member, chat
 * or notification tables, and broadcasts intents for the UI. For multi-packet sends, each
 * successful 169 response queues the next packet, which continues the chain.
 */
package com.weibo.messenger.net.resprocesser;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.AttachmentTable;
import com.weibo.messenger.table.MultiSmsTable;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

/**
 * Works through the inherited mService field, which every handler uses for tables, the priority
 * queue and broadcasts.
 */
public class GroupMucProcessor extends ResponseProcesser {
    private static final String TAG = "GroupMucProcessor";

    /**
     * The cast means this processor can only be built with the WeiyouService itself; any other
     * Context throws ClassCastException here.
     */
    public GroupMucProcessor(Context context) {
        mService = (WeiyouService) context;
    }

    @Override
    public void process(ContentValues result) {
        // The catch takes every Throwable, so a failing handler is only logged. A missing key
        // unboxed to int throws NullPointerException, for example. The head entry already polled
        // is not put back.
        try {
            // Each value is null-checked before it is compared, because getAsInteger returns null
            // for a missing or unparsable key and unboxing that null would throw. Both RespCode 99
            // and error 4354 must match.
            if (result.getAsInteger("RespCode") != null
                    && result.getAsInteger("RespCode") == 99
                    && result.getAsInteger("error") != null
                    && result.getAsInteger("error") == 4354) {
                // If the error names this client's current session, the long-poll tasks and
                // relogin timer are stopped before the force-exit broadcast. The method then
                // returns without touching the queue.
                if (result.getAsString("SessionID").equals(XmsConn.getSessionId(mService))) {
                    mService.getLongPoll().mobileCancelTasks();
                    mService.getLongPoll().cancelReloginTimer();
                    Intent i = new Intent("weiyouActionForceExit");
                    i.putExtra("CmdNum", 4354);
                    mService.sendBroadcast(i);
                    MyLog.d(TAG, "Client is forced offline!");
                    return;
                } else {
                    // For an error carrying another session ID, processing returns only when the
                    // queue has no head. Otherwise it falls through and is dispatched like any
                    // other response.
                    if (mService.getHeadOfPriorityQueue() == null) {
                        return;
                    }
                }
            }

            // The entry is removed before dispatch, so it is consumed even when the handler below
            // fails or the command is unknown.
            ContentValues head = mService.pollFromPriorityQueue();
            // Commands 168 and 169 share one handler, which branches on the head's CmdNum again.
            switch (head.getAsInteger("CmdNum")) {
                case 168:
                case 169:
                    processGroupMsgSend(result, head);
                    break;
                case 171:
                    processGroupMsgStatusNotify(result, head);
                    break;
                case 162:
                    processGroupMemberApply(result, head);
                    break;
                case 163:
                    processGroupMemberApplyResponse(result, head);
                    break;
                case 164:
                    processGroupMemberInvite(result, head);
                    break;
                case 165:
                    processGroupMemberInviteResponse(result, head);
                    break;
                case 166:
                    processGroupMemberExit(result, head);
                    break;
                case 167:
                    processGroupMemberRemove(result, head);
                    break;
                case 172:
                    processGroupShare(result, head);
                    break;
                case 175:
                    processGroupDismiss(result, head);
                    break;
                case 180:
                    processGroupMemberRoleSet(result, head);
                    break;
                // An unknown command is logged and dropped. Its queue entry was already polled
                // above.
                default:
                    MyLog.e(TAG, "Unresolved cmd " + head.getAsInteger("CmdNum") + " in GroupProcessor!");
                    return;
            }
        } catch (Throwable t) {
            MyLog.e(TAG, "process", t);
        }
    }

    /**
     * Only logs a non-zero code and changes no table. A missing RespCode throws on unboxing and is
     * caught in process.
     */
    private void processGroupMsgStatusNotify(ContentValues result, ContentValues head) {
        int code = (Integer) result.getAsInteger("RespCode");
        if (code != 0) {
            MyLog.e(TAG, "Update Group Msg failed!");
        }
    }

    /**
     * Updates the local row (poiTopicSmsTable _id = SmsId) for a sent group message. Command 168
     * is a single message. Command 169 is one packet of a multi-packet message and may queue the
     * next packet. Each outcome ends in a status or progress broadcast, except a row already at
     * type 5 or a thrown exception.
     */
    private void processGroupMsgSend(ContentValues result, ContentValues head) {
        Integer codeInteger = result.getAsInteger("RespCode");
        // A missing RespCode is treated as 1. It then takes the failure path and also sends the
        // MucNotIn broadcast.
        int code = (codeInteger == null) ? 1 : codeInteger;
        int source = 0;
        String number = head.getAsString("SmsAddress");
        long lid = head.getAsLong("SmsId");
        int cmd = head.getAsInteger("CmdNum");
        // Category defaults to 6 when the head has none and is copied into any next-packet
        // request.
        int category = 6;
        if (head.getAsInteger("ThreadCategory") != null) {
            category = head.getAsInteger("ThreadCategory");
        }
        // Later guards (date > 0, globalid != 0) keep a zero value from being written over the
        // stored date or global_id.
        long date = StringUtil.parseNull(result.getAsLong("SmsDate"));
        long globalid = StringUtil.parseNull(result.getAsLong("GlobalId"));
        MyLog.d(TAG, "sms response code " + code + " cmd " + cmd + " source " + source + " date " + date + " sms id " + lid);
        // If the chat exists locally, its visibility flag is set to 0, the same value the join
        // handlers set.
        boolean isMultiChatExist = mService.getAllTables().poiTopicMultiChatsTable.isMucidExist(number);
        if (isMultiChatExist) {
            mService.getAllTables().poiTopicMultiChatsTable.setVisiblility(number, 0);
        }
        MultiSmsTable multiSmsTable = mService.getAllTables().poiTopicSmsTable;
        AttachmentTable attachmentTable = mService.getAllTables().poiTopicAttTable;
        switch (cmd) {
            case 168:
                ContentValues cv = new ContentValues();
                // Type becomes 2 on success and 5 on any non-zero code. The 169 branch uses the
                // same two values for a finished or a failed message.
                cv.put("type", (code == 0) ? 2 : 5);
                // Code 1 also broadcasts MucNotIn, and this includes the case where RespCode was
                // missing.
                if (code == 1) {
                    Intent i = new Intent("weiyouActionMucNotIn");
                    mService.sendBroadcast(i);
                }
                cv.put("source", source);
                if (date > 0) {
                    cv.put("date", date);
                }
                if (globalid != 0) {
                    cv.put("global_id", globalid);
                }
                MyLog.d(TAG, "update text date " + date);
                // The row is written first and then the status broadcast is sent, with SmsProgress
                // carrying the raw response code.
                multiSmsTable.update(cv, "_id=?", new String[]{Long.toString(lid)});
                Intent intent = new Intent("weiyouUpdateSmsStatus");
                intent.putExtra("SmsProgress", code);
                intent.putExtra("SmsAddress", number);
                intent.putExtra("SmsSource", source);
                intent.putExtra("SmsId", new long[]{lid});
                mService.sendBroadcast(intent);
                break;
            case 169:
                // These head fields are unboxed directly, so a 169 request must carry OffsetLast,
                // ContentSize and SmsProtocol.
                int last_offset = head.getAsInteger("OffsetLast");
                int size = head.getAsInteger("ContentSize");
                int protocol = head.getAsInteger("SmsProtocol");
                Integer duration = StringUtil.parseNull(head.getAsInteger("duration"));
                if (code == 0) {
                    String sourcePath = "";
                    // Reads the row's current type, status (the highest acknowledged offset) and
                    // body (used as the local path). A missing row leaves type 0, progress 0 and
                    // an empty path.
                    Cursor oldCur = multiSmsTable.query(new String[]{"type", "status", "body"}, "_id=?", new String[]{Long.toString(lid)}, null);
                    int type = 0;
                    int progress = 0;
                    if (oldCur.moveToFirst()) {
                        type = oldCur.getInt(0);
                        progress = oldCur.getInt(1);
                        sourcePath = oldCur.getString(2);
                    }
                    oldCur.close();

                    // A message already at type 5 is not revived by a later success. Type 5 is
                    // rewritten, and the break leaves the switch without a broadcast or a next
                    // packet.
                    if (type == 5) {
                        cv = new ContentValues();
                        cv.put("type", 5);
                        multiSmsTable.update(cv, "_id=?", new String[]{Long.toString(lid)});
                        break;
                    }

                    cv = new ContentValues();
                    cv.put("source", source);
                    // Audio (protocol 2) counts as finished once a positive duration arrives.
                    // Other messages finish when the acknowledged offset equals the total.
                    // Example: size 30000 with OffsetLast 30000 sets type 2, while OffsetLast
                    // 10000 leaves the type unchanged.
                    boolean audioFinished = protocol == 2 && duration > 0;
                    boolean bigMsgFinished = (last_offset == size) || audioFinished;
                    if (bigMsgFinished) {
                        MyLog.d(TAG, "bigMsgFinished");
                        cv.put("type", 2);
                    }

                    // The server date is stored only while progress is still 0, so the first
                    // acknowledged packet fixes the message date.
                    if (date > 0 && progress == 0) {
                        cv.put("date", date);
                    }
                    if (globalid != 0) {
                        cv.put("global_id", globalid);
                    }
                    if (audioFinished) {
                        MyLog.d(TAG, "update sms id " + lid + " duration " + duration + " content_size " + size);
                        cv.put("duration", duration);
                        cv.put("size", size);
                    }
                    // Status only moves forward. With status 20000 stored, a late acknowledgement
                    // for offset 10000 leaves it at 20000.
                    if (progress < last_offset) {
                        cv.put("status", last_offset);
                    }
                    // An update failure is logged and swallowed, so the progress broadcast and the
                    // next-packet step still run.
                    try {
                        final int updateSendTableNum = multiSmsTable.update(cv, "_id=?", new String[]{Long.toString(lid)});
                        MyLog.d(TAG, "send update num" + updateSendTableNum + " globalid " + globalid);
                    } catch (Exception e) {
                        MyLog.e(TAG, "processSendSmsResult()", e);
                        e.printStackTrace();
                    }
                    // update UI progress
                    Intent i = new Intent("weiyouActionBigMsgProgress");
                    i.putExtra("SmsId", lid);
                    i.putExtra("SmsAddress", number);
                    i.putExtra("SmsProgress", last_offset);
                    i.putExtra("ContentSize", size);
                    i.putExtra("SmsProtocol", protocol);
                    i.putExtra("duration", duration);
                    i.putExtra("SmsSource", source);
                    i.putExtra("PATH", sourcePath);
                    mService.sendBroadcast(i);

                    // Deletes the stored packet that was just acknowledged, matched on message id
                    // and end offset. Later packets stay queued in the attachment table.
                    int deleteCount = attachmentTable.delete("attachment_id=? AND offset_last=?", new String[]{Long.toString(lid), Integer.toString(last_offset)});

                    MyLog.d(TAG, "lastOffset "
                            + last_offset
                            + " size "
                            + size
                            + " progress "
                            + progress
                            + " audioFinish "
                            + audioFinished
                            + " delete count "
                            + deleteCount);

                    // For audio, the loop test below uses the size stored in the row rather than
                    // the head's ContentSize. If no row is found, the head's value is kept.
                    if (protocol == 2) {
                        // for audio, take the size stored in the table
                        Cursor cur = multiSmsTable.query(new String[]{"size"}, "_id=?", new String[]{Long.toString(lid)}, null);
                        if (cur.moveToFirst() && cur.getCount() > 0) {
                            size = cur.getInt(0);
                        }
                        cur.close();
                    }

                    // The chain continues while the acknowledged offset is below the total, or
                    // when the total is 0. The next packet is the row whose offset_first equals
                    // this OffsetLast. Example: total 30000 and OffsetLast 10000 loads the packet
                    // starting at 10000.
                    if (last_offset < size || size == 0) {
                        // send next packet
                        Cursor cur = attachmentTable.query(null, "attachment_id=? AND offset_first=?", new String[]{Long.toString(lid), Integer.toString(last_offset)}, null);
                        if (cur.moveToFirst()) {
                            // The new request uses CmdNum 169, so its response comes back through
                            // this same branch. That repeats the cycle until a packet's
                            // offset_last reaches the total.
                            ContentValues res = new ContentValues();
                            res.put("CmdNum", 169);
                            res.put("ActionType", 171);
                            res.put("ThreadCategory", category);
                            res.put("SmsId", lid);
                            res.put("SmsProtocol", cur.getInt(cur.getColumnIndex("protocol")));
                            res.put("SmsAddress", number);
                            res.put("SmsSubject", StringUtil.parseNull(cur.getString(cur.getColumnIndex("subject"))));
                            res.put("SmsFileName", cur.getString(cur.getColumnIndex("file_name")));
                            long contentSize = cur.getLong(cur.getColumnIndex("total"));
                            String name = cur.getString(cur.getColumnIndex("file_name"));
                            // PATH is derived from the packet's file name through UIUtil, not from
                            // the body path read from the message row.
                            String newpath = UIUtil.getAudioFilePathFromName(name);
                            int first = cur.getInt(cur.getColumnIndex("offset_first"));
                            MyLog.d(TAG, "Next pkt size " + contentSize + " first " + first + " " + name + " " + newpath);
                            res.put("PATH", newpath);
                            res.put("ContentSize", contentSize);
                            res.put("duration", cur.getInt(cur.getColumnIndex("duration")));
                            res.put("OffsetFirst", cur.getInt(cur.getColumnIndex("offset_first")));
                            res.put("OffsetLast", cur.getInt(cur.getColumnIndex("offset_last")));

                            byte[] content = cur.getBlob(cur.getColumnIndex("body"));
                            res.put("SmsBody", content);
                            // packet_SHA1 covers only this packet's bytes and stays empty if
                            // hashing throws. SHA1 is the row's stored checksum value.
                            String packetSha1 = "";
                            try {
                                packetSha1 = StringUtil.getByteArraySHA1String(content);
                            } catch (Exception e) {
                                MyLog.e(TAG, e.getMessage(), e);
                            }
                            res.put("packet_SHA1", packetSha1);

                            res.put("SHA1", cur.getString(cur.getColumnIndex("checksum")));

                            // Queues the packet at priority 6 before broadcasting weiyouDataPost,
                            // so the entry is already in the queue when that broadcast goes out.
                            mService.addToPriorityQueue(res, 6);
                            intent = new Intent("weiyouDataPost");
                            mService.sendBroadcast(intent);
                        } else {
                            // Without a matching packet row the chain stops here and the message
                            // keeps whatever type and status were written above.
                            MyLog.d(TAG, "Can't find next pkt for offset " + last_offset);
                        }
                        cur.close();
                    }
                } else {
                    // On failure the message is marked type 5 and a status broadcast carries the
                    // code. Code 1 also sends MucNotIn. Remaining packet rows for this message are
                    // not deleted here.
                    if (code == 1) {
                        Intent i = new Intent("weiyouActionMucNotIn");
                        mService.sendBroadcast(i);
                    }
                    cv = new ContentValues();
                    cv.put("type", 5);
                    multiSmsTable.update(cv, "_id=?", new String[]{Long.toString(lid)});
                    intent = new Intent("weiyouUpdateSmsStatus");
                    intent.putExtra("SmsProgress", code);
                    intent.putExtra("SmsAddress", number);
                    intent.putExtra("SmsId", new long[]{lid});
                    mService.sendBroadcast(intent);
                    MyLog.w(TAG, "send big msg pkt failed: offset last " + last_offset);
                }
                break;
        }
    }

    /**
     * On success, one database transaction wipes the local copy of the group: its messages and
     * member rows are removed, state is set to 3, and me_in and visibility are set to 1. The
     * finish intent with RespCode is sent on every code, after the transaction when the code is 0.
     */
    private void processGroupDismiss(ContentValues res, ContentValues head) {
        int code = (Integer) res.getAsInteger("RespCode");

        Intent intent = new Intent("weiyouActionGroupDismissFinish");
        intent.putExtra("RespCode", code);
        if (code == 0) {
            long mucid = head.getAsLong("MucId");

            try {
                mService.getAllTables().db.beginTransaction();

                // An empty cursor is already after the last row once moveToFirst has run, so the
                // loop body is skipped.
                Cursor cur = mService.getAllTables().poiTopicSmsTable.query(null, "address=?", new String[]{Long.toString(mucid)}, null);
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    String body = cur.getString(cur.getColumnIndex("body"));
                    String subject = cur.getString(cur.getColumnIndex("subject"));
                    long lid = cur.getLong(cur.getColumnIndex("_id"));
                    // Each message is removed through removePoiTopicMultiChatSms, which receives
                    // the row's body and subject along with its id and the group id.
                    mService.getAllTables().removePoiTopicMultiChatSms(body, subject, lid, Long.toString(mucid));
                    cur.moveToNext();
                }
                cur.close();

                //cleanup all members for this group
                int deleteRelationResult = mService.getAllTables().poiTopicMembersRelationTable.delete("chatsid=?", new String[]{Long.toString(mucid)});
                ContentValues cValues = new ContentValues();
                cValues.put("state", 3);
                mService.getAllTables().poiTopicMultiChatsTable.update(cValues, "_id=?", new String[]{Long.toString(mucid)});
                mService.getAllTables().poiTopicMultiChatsTable.setMeIn(Long.toString(mucid), 1);
                mService.getAllTables().poiTopicMultiChatsTable.setVisiblility(Long.toString(mucid), 1);

                // The transaction is marked successful before the related-group delete and the
                // broadcasts. Those steps still run inside it, and an exception in them no longer
                // rolls back the earlier deletes.
                mService.getAllTables().db.setTransactionSuccessful();
                MyLog.d(TAG, "PoiTopic Multi-Chat " + mucid + " deleteRelationResult " + deleteRelationResult);

                // clean up the related group entry
                mService.getAllTables().userRelatedGroupTable.delete("tempId=?", new String[]{String.valueOf(mucid)});

                //update the UI
                mService.sendBroadcast(new Intent("weiyouThreadsShow"));
                mService.getRefresher().sendStatus2TabView(23);
                mService.sendBroadcast(new Intent("weiyouActionChangeMyGroupState"));
                mService.sendBroadcast(new Intent("weiyouActionTopicInfoRefresh"));
            } finally {
                // endTransaction in finally rolls everything back if an exception occurs before
                // setTransactionSuccessful.
                mService.getAllTables().db.endTransaction();
            }
        }
        mService.sendBroadcast(intent);
    }

    /**
     * Success requires RespCode 0 and a blank error_msg. The member's category is then set to the
     * new role, a type-17 notify row is added, and for roles 1 and 127 a chat system message is
     * added. The finish intent, carrying the code, chat id and error_msg, is always sent.
     */
    private void processGroupMemberRoleSet(ContentValues res, ContentValues head) {
        int code = (Integer) res.getAsInteger("RespCode");
        long chatsid = head.getAsLong("MucId");
        long uid = head.getAsLong("UserWeiboId");
        int role = head.getAsInteger("UserRole");
        String errorMsg = res.getAsString("error_msg");
        MyLog.d(TAG, "errorMsg:" + errorMsg);
        if (code == 0 && StringUtil.isBlank(errorMsg)) {
            // GlobalId and TimeStamp are unboxed directly. A zero timestamp is replaced with the
            // current time.
            long globalid = res.getAsLong("GlobalId");
            long ts = res.getAsLong("TimeStamp");
            if (ts == 0) {
                ts = System.currentTimeMillis();
            }
            MyLog.d(TAG, "gloadid:" + globalid);
            MyLog.d(TAG, "ts:" + ts);
            ContentValues cv = new ContentValues();

            // The role is written only if a membership row already exists. No row is inserted for
            // an unknown member.
            Cursor cur = mService.getAllTables().poiTopicMembersRelationTable.query(null, "chatsid=? AND buddyid=?", new String[]{Long.toString(chatsid), Long.toString(uid)}, null);
            if (cur.moveToFirst()) {
                cv.put("category", role);
                mService.getAllTables().poiTopicMembersRelationTable.update(cv, "chatsid=? AND buddyid=?", new String[]{Long.toString(chatsid), Long.toString(uid)});
            }
            cur.close();

            // change owner to common member
            if (role == 127) {
                // cv still holds the new role, so category is overwritten with 0 before the
                // own-account row is updated. Example: making member 42 role 127 sets row 42 to
                // 127 and this user's row to 0.
                cv.put("category", 0);
                mService.getAllTables().poiTopicMembersRelationTable.update(cv, "chatsid=? AND buddyid=?", new String[]{Long.toString(chatsid), XmsConn.getWeiboId(mService)});
            }

            String s = null;
            String nick = null;
            // The display name prefers a non-empty remark over nick. With no favourites row, a
            // UserLogInAndOut broadcast (ActionType 20) carries the uid, and the messages below
            // fall back to the numeric uid.
            cur = mService.getAllTables().weiFavsTable.query(new String[]{"nick", "remark"}, "weiboid=?", new String[]{Long.toString(uid)}, null);
            if (cur.moveToFirst()) {
                if (TextUtils.isEmpty(cur.getString(1))) {
                    s = cur.getString(0);
                    nick = s;
                } else {
                    s = cur.getString(1);
                    nick = s;
                }
            } else {
                Intent i = new Intent("weiyouUserLogInAndOut");
                i.putExtra("ActionType", 20);
                i.putExtra("UserWeiboId", uid);
                mService.sendBroadcast(i);
            }
            cur.close();

            // generate notify entry
            cv = new ContentValues();
            // Records the role change as a notify row of type 17 with the role as its category,
            // unread and status 0.
            cv.put("groupid", chatsid);
            cv.put("buddyid", uid);
            cv.put("date", ts);
            cv.put("read", 0);
            cv.put("status", 0);
            cv.put("category", role);
            cv.put("type", 17);
            cv.put("flag", 0);
            mService.getAllTables().multiNotifyTable.insert(cv);

            mService.getAllTables().weiAddOnsTable.openThread(5);
            mService.sendBroadcast(new Intent("weiyouThreadsShow"));
            mService.getRefresher().sendStatus2TabView(23);

            String msg = "";
            // Roles 1, 127 and 0 each pick a different string resource. Any other role leaves msg
            // empty.
            if (role == 1) {
                msg = String.format(mService.getString(R.string.someone_become_manager), TextUtils.isEmpty(nick) ? uid : s);
            } else if (role == 127) {
                msg = String.format(mService.getString(R.string.someone_become_owner), TextUtils.isEmpty(nick) ? uid : s);
            } else if (role == 0) {
                msg = String.format(mService.getString(R.string.someone_cancel_manager), TextUtils.isEmpty(nick) ? uid : s);
            }
            // Only roles 1 and 127 add a system message to the chat. Other roles end with just the
            // notify row.
            if (role == 1 || role == 127) {
                mService.getAllTables().insertPoiTopicMultiChatSystemMsg(chatsid, msg, ts, 0, globalid);
            }

            mService.sendBroadcast(new Intent("weiyouActionTopicInfoRefresh"));
            mService.sendBroadcast(new Intent("weiyouActionChangeMyGroupState"));
        }


        Intent intent = new Intent("weiyouActionGroupMemberRoleSetFinish");
        intent.putExtra("RespCode", code);
        intent.putExtra("phoneno", chatsid);
        intent.putExtra("error_msg", errorMsg);
        mService.sendBroadcast(intent);
    }

    /**
     * On success, removes one membership row, adds a system message naming the removed user, and
     * decreases the chat's member count by 1. The finish intent is sent on every code.
     */
    private void processGroupMemberRemove(ContentValues res, ContentValues head) {
        int code = (Integer) res.getAsInteger("RespCode");
        long chatsid = head.getAsLong("MucId");
        if (code == 0) {
            long globalid = res.getAsLong("GlobalId");

            long uid = head.getAsLong("UserWeiboId");
            // SmsReadTime is used as the message time without the zero fallback that the role
            // handler applies.
            long ts = res.getAsLong("SmsReadTime");
            int deleteNum = mService.getAllTables().poiTopicMembersRelationTable.delete("chatsid=? AND buddyid=?", new String[]{Long.toString(chatsid), Long.toString(uid)});
            MyLog.d(TAG, "deleteNum" + deleteNum);

            String s = null;
            String nick = null;
            Cursor cur = mService.getAllTables().weiFavsTable.query(new String[]{"nick", "remark"}, "weiboid=?", new String[]{Long.toString(uid)}, null);
            if (cur.moveToFirst()) {
                if (TextUtils.isEmpty(cur.getString(1))) {
                    s = cur.getString(0);
                    nick = s;
                } else {
                    s = cur.getString(1);
                    nick = s;
                }
            } else {
                Intent i = new Intent("weiyouUserLogInAndOut");
                i.putExtra("ActionType", 20);
                i.putExtra("UserWeiboId", uid);
                mService.sendBroadcast(i);
            }
            cur.close();
            String msg = String.format(mService.getString(R.string.someone_is_removed), TextUtils.isEmpty(nick) ? uid : s);
            mService.getAllTables().insertPoiTopicMultiChatSystemMsg(chatsid, msg, ts, 0, globalid);
            // The member count is decreased even when deleteNum is 0 and no row was removed.
            mService.getAllTables().poiTopicMultiChatsTable.decreaseOneMemberCount(String.valueOf(chatsid), 1);
            mService.sendBroadcast(new Intent("weiyouActionTopicInfoRefresh"));
            mService.sendBroadcast(new Intent("weiyouActionChangeMyGroupState"));
        }
        Intent intent = new Intent("weiyouActionGroupMemberRemoveFinish");
        intent.putExtra("RespCode", code);
        intent.putExtra("phoneno", chatsid);
        mService.sendBroadcast(intent);
    }

    /**
     * On success, applies the same local wipe as a dismiss inside one transaction: messages and
     * members are removed and me_in and visibility are set to 1. Unlike dismiss, it sets no state,
     * deletes the related-group row before committing, and sends only the finish intent.
     */
    private void processGroupMemberExit(ContentValues res, ContentValues head) {
        int code = (Integer) res.getAsInteger("RespCode");

        Intent intent = new Intent("weiyouActionGroupMemberExitFinish");
        intent.putExtra("RespCode", code);
        if (code == 0) {
            long mucid = head.getAsLong("MucId");

            try {
                mService.getAllTables().db.beginTransaction();

                Cursor cur = mService.getAllTables().poiTopicSmsTable.query(null, "address=?", new String[]{Long.toString(mucid)}, null);
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    String body = cur.getString(cur.getColumnIndex("body"));
                    String subject = cur.getString(cur.getColumnIndex("subject"));
                    long lid = cur.getLong(cur.getColumnIndex("_id"));
                    mService.getAllTables().removePoiTopicMultiChatSms(body, subject, lid, Long.toString(mucid));
                    cur.moveToNext();
                }
                cur.close();

                //cleanup all members for this group
                int deleteRelationResult = mService.getAllTables().poiTopicMembersRelationTable.delete("chatsid=?", new String[]{Long.toString(mucid)});

                mService.getAllTables().poiTopicMultiChatsTable.setMeIn(Long.toString(mucid), 1);
                mService.getAllTables().poiTopicMultiChatsTable.setVisiblility(Long.toString(mucid), 1);

                // remove the related group entry
                mService.getAllTables().userRelatedGroupTable.delete("tempId=?", new String[]{String.valueOf(mucid)});

                mService.getAllTables().db.setTransactionSuccessful();
                MyLog.d(TAG, "PoiTopic Multi-Chat " + mucid + " deleteRelationResult " + deleteRelationResult);
            } finally {
                mService.getAllTables().db.endTransaction();
            }
        }

        mService.sendBroadcast(intent);
    }

    /**
     * On success, records the user's own share as a type-4 notify row and a system message with
     * display flag 1, both timed with the current clock. The finish intent with code and chat id
     * is always sent.
     */
    private void processGroupShare(ContentValues res, ContentValues head) {
        int code = (Integer) res.getAsInteger("RespCode");
        MyLog.d(TAG, "Muc Share resp code " + code);
        long chatsid = head.getAsLong("MucId");
        if (code == 0) {
            long globalid = res.getAsLong("GlobalId");
            ContentValues cv = new ContentValues();
            cv.put("groupid", Long.toString(chatsid));
            cv.put("buddyid", XmsConn.getWeiboId(mService));
            cv.put("date", System.currentTimeMillis());
            cv.put("read", 0);
            cv.put("status", 0);
            cv.put("type", 4);
            cv.put("flag", 0);
            mService.getAllTables().multiNotifyTable.insert(cv);
            String msg = String.format(mService.getString(R.string.someone_group_share, mService.getString(R.string.you)));
            mService.getAllTables().insertPoiTopicMultiChatSystemMsg(chatsid, msg, System.currentTimeMillis(), 1, globalid);
            mService.getAllTables().weiAddOnsTable.openThread(5);
            mService.sendBroadcast(new Intent("weiyouActionGroupTrendsRefresh"));
            mService.sendBroadcast(new Intent("weiyouThreadsShow"));
            mService.getRefresher().sendStatus2TabView(23);
        }


        Intent intent = new Intent("weiyouActionGroupShareFinish");
        MyLog.d(TAG, "processGroupShare code :" + code);
        intent.putExtra("RespCode", code);
        intent.putExtra("phoneno", chatsid);
        mService.sendBroadcast(intent);
    }

    /**
     * head carries the notify row id that the invite arrived as. Code 0 joins the group: me_in is
     * set to 0, the notify is marked status 2, the chat becomes visible, a related-group row is
     * added and recent messages are requested. Code 2 marks the notify status 3.
     */
    private void processGroupMemberInviteResponse(ContentValues result, ContentValues head) {
        int code = result.getAsInteger("RespCode");
        // Both ids are read as Long.
        long multiNotifyId = head.getAsLong("id");
        long mucid = head.getAsLong("MucId");
        if (code == 0) {
            long ts = result.getAsLong("SmsReadTime");
            MyLog.d(TAG, "ts:" + ts);
            ContentValues cv = new ContentValues();
            cv.put("me_in", 0);
            mService.getAllTables().poiTopicMultiChatsTable.update(cv, "_id=?", new String[]{Long.toString(mucid)});
            cv.clear();
            cv.put("status", 2);
            mService.getAllTables().multiNotifyTable.update(cv, "_id=?", new String[]{String.valueOf(multiNotifyId)});
            mService.getAllTables().poiTopicMultiChatsTable.setVisiblility(String.valueOf(mucid), 0);
            ContentValues tempCV = new ContentValues();
            tempCV.put("tempId", String.valueOf(mucid));
            mService.getAllTables().userRelatedGroupTable.insert(tempCV);
            mService.getAllTables().weiAddOnsTable.openThread(6);
            Intent myIntent = new Intent("weiyouThreadsShow");
            mService.sendBroadcast(myIntent);
            mService.getRefresher().sendStatus2TabView(23);
            // The join message gets display flag 1 only when this group's chat box is currently
            // active.
            boolean displayed = UIUtil.isPoiTopicChatsBoxActiveAndRight(mService, String.valueOf(mucid)) ? true : false;
            String msg = String.format(mService.getString(R.string.someone_join_this_group), mService.getString(R.string.you));
            // The join message is stored with global id 0, because this response's GlobalId is not
            // read.
            mService.getAllTables().insertPoiTopicMultiChatSystemMsg(mucid, msg, ts, displayed ? 1 : 0, 0L);
            loadTenSms(mucid);
        } else if (code == 2) {
            ContentValues cv = new ContentValues();
            cv.put("status", 3);
            mService.getAllTables().multiNotifyTable.update(cv, "_id=?", new String[]{String.valueOf(multiNotifyId)});
        }

        MyLog.d(TAG, "processGroupMemberInviteResponse code :" + code);
        Intent intent = new Intent("weiyouActionGroupMemberInviteResponseFinish");
        intent.putExtra("RespCode", code);
        intent.putExtra("id", multiNotifyId);
        mService.sendBroadcast(intent);
    }

    /**
     * Requests recent messages for the group with ActionType 192 and the current session ID. The
     * packet goes straight to the uploader rather than through the priority queue.
     */
    private void loadTenSms(long mucid) {
        ContentValues packet = new ContentValues();
        packet.put("ActionType", 192);
        packet.put("SessionID", XmsConn.getSessionId(mService));
        packet.put("SmsAddress", mucid);
        mService.getConnectionController().launchUploader(packet);
    }

    /**
     * Code 0 joins immediately, with the same table changes as an accepted invite but using the
     * server's GlobalId and a zero-time fallback. Code 8 only sets apply_state to 1. The finish
     * intent carries GroupType, MucId and errmsg, so GroupType must be present in head.
     */
    private void processGroupMemberApply(ContentValues result, ContentValues head) {
        int type = head.getAsInteger("GroupType");
        int code = result.getAsInteger("RespCode");
        String errormsg = result.getAsString("errmsg");
        MyLog.d(TAG, "errorMsg:" + errormsg);
        MyLog.d(TAG, "code:" + code);
        long mucid = head.getAsLong("MucId");
        if (code == 0) {
            long globalid = result.getAsLong("GlobalId");
            long ts = result.getAsLong("SmsReadTime");
            MyLog.d(TAG, "ts:" + ts + "globalid:" + globalid);
            if (ts == 0) {
                ts = System.currentTimeMillis();
            }
            ContentValues cv = new ContentValues();
            cv.put("me_in", 0);
            mService.getAllTables().poiTopicMultiChatsTable.update(cv, "_id=?", new String[]{Long.toString(mucid)});
            boolean displayed = UIUtil.isPoiTopicChatsBoxActiveAndRight(mService, String.valueOf(mucid)) ? true : false;
            String msg = String.format(mService.getString(R.string.someone_join_this_group), mService.getString(R.string.you));
            mService.getAllTables().insertPoiTopicMultiChatSystemMsg(mucid, msg, ts, displayed ? 1 : 0, globalid);
            mService.getAllTables().poiTopicMultiChatsTable.setVisiblility(String.valueOf(mucid), 0);
            cv.clear();
            // Unlike the invite path, tempId is stored here as a long rather than a string.
            cv.put("tempId", mucid);
            mService.getAllTables().userRelatedGroupTable.insert(cv);

            // update UI
            cv.clear();
            mService.getAllTables().weiAddOnsTable.openThread(6);
            Intent myIntent = new Intent("weiyouThreadsShow");
            mService.sendBroadcast(myIntent);
            mService.getRefresher().sendStatus2TabView(23);
        } else if (code == 8) {
            ContentValues cv = new ContentValues();
            cv.put("apply_state", 1);
            mService.getAllTables().poiTopicMultiChatsTable.update(cv, "_id=?", new String[]{Long.toString(mucid)});

        }
        MyLog.d(TAG, "processGroupMemberApply code :" + code);
        Intent intent = new Intent("weiyouActionGroupMemberApplyFinish");
        intent.putExtra("RespCode", code);
        intent.putExtra("GroupType", type);
        intent.putExtra("MucId", mucid);
        intent.putExtra("errmsg", errormsg);
        mService.sendBroadcast(intent);
    }

    /**
     * Makes no local change and only reports the response code.
     */
    private void processGroupMemberInvite(ContentValues result, ContentValues head) {
        int code = (Integer) result.getAsInteger("RespCode");
        MyLog.d(TAG, "processGroupMemberInvite code :" + code);
        Intent intent = new Intent("weiyouActionGroupMemberInviteFinish");
        intent.putExtra("RespCode", code);
        mService.sendBroadcast(intent);
    }

    /**
     * Only when both the server code and the head's own approval code are 0 is the applicant added
     * as a member. A prior lookup keeps the same chatsid and buddyid pair from being inserted
     * twice.
     */
    private void processGroupMemberApplyResponse(ContentValues result, ContentValues head) {
        int code = (Integer) result.getAsInteger("RespCode");
        if (code == 0) {
            int approveCode = head.getAsInteger("code");
            if (approveCode == 0) {
                // UserWeiboId is read as a String here and used as-is in both the insert and the
                // lookup.
                String uid = head.getAsString("UserWeiboId");
                long mucid = head.getAsLong("MucId");

                ContentValues cv = new ContentValues();
                cv.put("buddyid", uid);
                cv.put("chatsid", mucid);

                Cursor cur1 = mService.getAllTables().poiTopicMembersRelationTable.query(null, "chatsid=? AND buddyid=?", new String[]{Long.toString(mucid), uid}, null);
                if (!cur1.moveToFirst()) {
                    mService.getAllTables().poiTopicMembersRelationTable.insert(cv);
                }
                cur1.close();

                mService.getAllTables().poiTopicMultiChatsTable.setVisiblility(String.valueOf(mucid), 0);
            }

        }
        Intent intent = new Intent("weiyouActionGroupMemberApplyResponseFinish");
        intent.putExtra("RespCode", code);
        mService.sendBroadcast(intent);
    }
}
