/*
 * Turns server acknowledgements into local state changes. process removes the request at the head
 * of the service's priority queue and dispatches on that request's CmdNum, passing both the
 * response (res) and the request (head) to one handler. Handlers read ids, addresses and offsets
 * from head and results from res. They update message, favorites, group and attachment tables,
 * most of them inside one database transaction, and then broadcast intents so screens refresh.
 * Packet-by-packet big-message sends continue from here: the acknowledged attachment slice is
 * deleted and the slice that starts at the acknowledged offset is queued at priority 6.
 */
package com.weibo.messenger.net.resprocesser;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Pair;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.PollParameters;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.HanziToPinyin;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handlers reach the database, preferences, queue and broadcasts through the inherited mService
 * field that the constructor assigns. Each handler receives a request that process has already
 * removed from the priority queue.
 */
public class SendAckProcesser extends ResponseProcesser {

    private static final String TAG = "SendAckProcesser";
    /**
     * Maps a phone number to the device-contact display name; queryAllContactsName fills it. A
     * number with no contact match maps to an empty string.
     */
    private HashMap<String, String> mDisplayNameMap = new HashMap<String, String>();
    /**
     * Maps a weibo id to the (avatarurl, avatarlocalfile) pair stored in the favorites table.
     * queryAllAvatarInfo loads it at the start of processFavoritesUpdate so the loop can compare
     * each incoming avatar id with the stored one. Each load overwrites keys but never removes
     * them.
     */
    private HashMap<String, Pair<String, String>> mAvatarMap = new HashMap<String, Pair<String, String>>();
    /**
     * Holds (weibo id, avatar id) pairs. They are appended while favorites or recent buddies are
     * written, and the list is walked after those writes to launch avatar tasks. The list lives as
     * long as this processor instance.
     */
    private ArrayList<Pair<String, String>> mAvatarArray = new ArrayList<Pair<String, String>>();
    /**
     * Recipient kinds of a batch send. Each string is also the key prefix used in res and head, so
     * for SINGLE the first entry is read from keys such as single_code0, single_local0 and
     * single_global0.
     */
    private static final String SINGLE = "single";
    private static final String MULTI = "multichat";
    private static final String TOPIC = "poitopic";

    /**
     * The Context must be the WeiyouService itself; any other Context fails this cast with
     * ClassCastException.
     */
    public SendAckProcesser(Context ctx) {
        mService = (WeiyouService) ctx;
    }

    /**
     * Matches one acknowledgement to its request and hands both to a handler. A RespCode of 99
     * together with error 4354 is checked first. When its SessionID equals the stored session,
     * long-poll tasks and the relogin timer are cancelled and a force-exit broadcast goes out
     * before normal dispatch. When the SessionID differs and the queue is empty, the method
     * returns without dispatching. The finally block releases the sync-contacts lock on every
     * exit, including that early return and exceptions thrown by handlers.
     */
    @Override
    public void process(ContentValues res) {
        try {

            // getAsInteger returns null for absent keys, so each value is null-checked before the
            // == comparison unboxes it. Without these checks, a response that lacks error would
            // throw NullPointerException here.
            if (res.getAsInteger("RespCode") != null
                    && res.getAsInteger("RespCode") == 99
                    && res.getAsInteger("error") != null
                    && res.getAsInteger("error") == 4354) {

                // On a match the shutdown steps run and execution still continues to the queue
                // poll below, so the request at the head is dispatched as well.
                if (res.getAsString("SessionID").equals(XmsConn.getSessionId(mService))) {
                    mService.getLongPoll().mobileCancelTasks();
                    mService.getLongPoll().cancelReloginTimer();
                    Intent intent = new Intent("weiyouActionForceExit");
                    intent.putExtra("CmdNum", 0x1102);
                    mService.sendBroadcast(intent);
                    MyLog.d(TAG, "Client is forced offline!");
                } else if (mService.getHeadOfPriorityQueue() == null) {
                    return;
                }
            }

            // Polling here pairs this response with whatever request sits first in the queue.
            // Handlers take local ids, addresses and packet offsets from that request rather than
            // from res.
            ContentValues head = mService.pollFromPriorityQueue();
            // The switch uses the request's CmdNum, not any field of res, so a response is
            // interpreted by what was sent.
            switch (head.getAsInteger("CmdNum")) {
                case 8:
                    processCheckUpload(res);
                    break;
                case 10:
                    // StopService chooses between stopping the whole service and only returning to
                    // the logged-out state. The supervisor timer is cancelled in both cases.
                    boolean isStopService = head.getAsBoolean("StopService");
                    mService.getLongPoll().cancelSupervisorTimer();
                    if (isStopService) {
                        MyLog.d(TAG, "Stop Service after logout successfully!");
                        // The stored session id is replaced before stopSelf, so later getSessionId
                        // comparisons in process see the replacement rather than the old id.
                        XmsConn.setSessionId(mService, "00000000-0000-0000-0000-000000000000");
                        mService.stopSelf();
                    } else {
                        MyLog.d(TAG, "Logout successfully! Cancel Tasks !");
                        // Without stopping, the service broadcasts the exit, cancels pending
                        // tasks, sends status 13 to the tab view and then replaces the session id.
                        mService.sendBroadcast(new Intent("weiyouActionExitAndFinishSetting"));
                        mService.getLongPoll().mobileCancelTasks();
                        UIUtil.sendStatus2TabView(mService, 13);
                        XmsConn.setSessionId(mService, "00000000-0000-0000-0000-000000000000");
                    }
                    break;
                case 53:
                    processAddBuddy(res, head);
                    break;
                case 57:
                    processDelBuddy(res, head);
                    break;
                case 96:
                    processFavoritesUpdate(res, head);
                    break;
                case 100:
                    processFavoritesWithGroupUpdate(res, head);
                    break;
                // Both commands go to processSendSmsResult, which switches on CmdNum again: 2
                // completes a single text message and 34 acknowledges one packet of a big message.
                case 2:
                case 34:
                    processSendSmsResult(res, head); //for text message and big message.
                    break;
                // 11 and 14 share the batch path that records single, multichat and poitopic
                // results in one transaction.
                case 11:
                case 14:
                    processMsgSendBatch(res, head); //for text message
                    break;
                // 12 is the batch counterpart of 34: one acknowledged packet for many recipients,
                // after which the next packet may be queued.
                case 12:
                    processBigMsgSendBatch(res, head);
                    break;
                case 20:
                    processUploadStatus(res);
                    break;
                case 48:
                    processUploadResult(res);
                    break;
                case 35:
                    processForwardSmsResult(res, head);
                    break;
                // 13 is the batch counterpart of 35 and writes forward results for all three
                // recipient kinds.
                case 13:
                    processBigMsgForwardBatch(res, head);
                    break;
                case 22:
                    processFeedback(res);
                    break;
                case 80:
                    processMsgStatusUpdate(res, head);
                    break;
                case 56:
                    processAddBuddyByMobile(res, head);

                    break;
                case 59:
                    processAddBuddyBatch(res, head);
                    break;
                case 58:
                    processAddBuddyApproved(res, head);
                    break;
                case 64:
                    processSignatureUploadResult(res);
                    break;
                case 84:
                    processMsgTyping(res, head);
                    break;
                case 98:
                    processRecentBuddies(res, head);
                    break;
                // Unknown commands are only logged. Their request has already been removed from
                // the queue and is not put back.
                default:
                    MyLog.d(TAG, "Resp code " + res.getAsInteger("RespCode"));
                    break;
            }
        } finally {
            mService.getShortPost().releaseSyncContactsLock();
        }
    }

    /**
     * Row holder for processForward. One instance is reused for every row of a call. code, number,
     * lid and globalid are overwritten on each iteration, while date is set once because every row
     * shares it.
     */
    public class ForwardModel {
        int         code;
        Long        lid;
        Long        date;
        Long        globalid;
        String      number;
    }

    /**
     * Writes the outcome of a batch text send for one recipient kind. The kind selects the count
     * key: single reads Count0, multichat Count1 and poitopic Count2, and any other string falls
     * back to Count0. For example, type multichat with Count1 = 2 reads multichat_code0,
     * multichat_id0, multichat_local0 and multichat_global0, then the same keys ending in 1, and
     * calls forwardSend once per row.
     */
    private void processForward(ContentValues res, ContentValues head, String type) {
        ForwardModel model = new ForwardModel();
        int offset = 0;

        if (type.equals(SINGLE)) {
            offset = 0;
        } else if (type.equals(MULTI)) {
            offset = 1;
        } else if (type.equals(TOPIC)) {
            offset = 2;
        }
        model.date = res.getAsLong("SmsDate");
        // The count key is read on every iteration. If it is absent, intValue throws
        // NullPointerException; processMsgSendBatch catches it, and the whole batch is rolled
        // back.
        for (int i = 0; i < res.getAsInteger((new StringBuilder("Count").append(offset)).toString()).intValue(); i++) {
            Integer temp = res.getAsInteger(type + "_code" + i);
            // An absent per-row code counts as 1, which forwardSend turns into failure type 5.
            model.code = (temp == null ? 1 : temp);
            // Single recipients are addressed through the _weibo key; group kinds use the _id key.
            if (type.equals(SINGLE)) {
                model.number = head.getAsString(type + "_weibo" + i);
            } else {
                model.number = head.getAsString(type + "_id" + i);
            }
            model.lid = head.getAsLong(type + "_local" + i);
            model.globalid = res.getAsLong(type + "_global" + i);
            forwardSend(model, type);
        }
    }

    /**
     * Applies one row's result and notifies the UI. Code 0 maps to type 2 and anything else to
     * type 5; source is always set to 0. For example, code 0 with date 1500 and global 77 writes
     * type 2, source 0, date 1500 and global_id 77, while code 3 with the same response writes
     * type 5 instead of 2. The broadcast carries the raw code, not the mapped type, and the local
     * id wrapped in a one-element long array.
     */
    private void forwardSend(ForwardModel model, String type) {
        int status = (model.code == 0 ? 2 : 5);
        ContentValues values = new ContentValues();

        values.put("type", status);
        values.put("source", 0);
        // A date of 0 or less leaves the stored date unchanged.
        if (model.date > 0)
            values.put("date", model.date);
        // A zero or missing global id leaves any existing global_id in place.
        if (model.globalid != null && model.globalid != 0)
            values.put("global_id", model.globalid);
        // The kind picks one of three message tables. An unrecognised kind updates no table but
        // still broadcasts.
        if (type.equals(SINGLE)) {
            mService.getAllTables().weiSmsTable.update(values, "_id=?", new String[]{
                Long.toString(model.lid)});
        } else if (type.equals(MULTI)) {
            mService.getAllTables().weiMultiSmsTable.update(values, "_id=?", new String[]{
                Long.toString(model.lid)});
        } else if (type.equals(TOPIC)) {
            mService.getAllTables().poiTopicSmsTable.update(values, "_id=?", new String[]{
                Long.toString(model.lid)});
        }

        Intent intent = new Intent("weiyouUpdateSmsStatus");
        intent.putExtra("SmsProgress", model.code);
        intent.putExtra("SmsAddress", model.number);
        intent.putExtra("SmsSource", 0);
        intent.putExtra("SmsId", new long[] {
            model.lid
        });
        mService.sendBroadcast(intent);
    }

    /**
     * Runs all three recipient kinds inside one transaction, so either every row is updated or
     * none is. A response without Count0 skips all writes and reports RespCode -1. Every other
     * outcome reports 0, including an exception that is logged here and rolls the writes back.
     */
    private void processMsgSendBatch(ContentValues res, ContentValues head) {
        int respCode = 0;

        try {
            mService.getAllTables().db.beginTransaction();
            if (res.containsKey("Count0")) {
                processForward(res, head, SINGLE);
                processForward(res, head, MULTI);
                processForward(res, head, TOPIC);
                mService.getAllTables().db.setTransactionSuccessful();
            } else {
                respCode = -1;
            }
        } catch (Exception e) {
            MyLog.e(TAG, e.getMessage(), e);
        } finally {
            // beginTransaction can throw before a transaction exists, so endTransaction is called
            // only when one is open. If setTransactionSuccessful was not reached, this call rolls
            // everything back.
            if (mService.getAllTables().db.inTransaction()) {
                mService.getAllTables().db.endTransaction();
            }
            // The broadcast sits in the finally block so the sender gets a reply on every path.
            Intent intent = new Intent("weiyouActionMsgSendBatch");
            intent.putExtra("RespCode", respCode);
            mService.sendBroadcast(intent);
        }
    }

    private void processMsgTyping(ContentValues res, ContentValues head) {
        MyLog.d(TAG, "parseMsgTyping " + res.toString());
    }

    /**
     * Handles acceptance of a buddy request for the weibo id in head. On RespCode 0, one
     * transaction sets isfriend to 0 in each of the nicksearch, friendassistant and favorites
     * tables that already hold the id. It then makes sure favorites has a row, inserts a notice
     * into the conversation thread and refreshes views. weiyouActionAddBuddyApproved with the code
     * is broadcast whether or not the code was 0.
     */
    private void processAddBuddyApproved(ContentValues res, ContentValues head) {
        MyLog.d(TAG, " parseBuddyApproved " + res.toString());
        int code = res.getAsInteger("RespCode");
        if (code == 0) {
            try {
                mService.getAllTables().db.beginTransaction();
                String weiboid = head.getAsString("UserWeiboId");
                ContentValues values = new ContentValues();
                values.put("isfriend", 0);
                int updateWeiNickNum = 0;
                int updateFriendAssistantNum = 0;
                int updateWeiFavsNum = 0;
                boolean isInsertWeiFavsNum = false;
                // Each update runs only when the row exists, so a table without the id keeps an
                // update count of 0. Those counts decide below which table supplies a missing
                // favorites row.
                if (mService.getAllTables().weiNickSearchTable.isWeiboIdExist(weiboid)) {
                    updateWeiNickNum = mService.getAllTables().weiNickSearchTable.update(values,
                            "weiboid=?", new String[] {
                                weiboid
                            });
                }

                if (mService.getAllTables().friendAssistantTable.isWeiboIdExist(weiboid)) {
                    updateFriendAssistantNum = mService.getAllTables().friendAssistantTable.update(
                            values, "weiboid=?", new String[] {
                                weiboid
                            });
                }

                if (mService.getAllTables().weiFavsTable.isWeiboIdExist(weiboid)) {
                    updateWeiFavsNum = mService.getAllTables().weiFavsTable.update(values,
                            "weiboid=?", new String[] {
                                weiboid
                            });
                } else {
                    // When favorites lacks the id, the row is copied from nicksearch if that
                    // update touched a row, otherwise from friendassistant. For example, counts 0
                    // and 1 copy from friendassistant, counts 1 and 1 copy from nicksearch, and 0
                    // and 0 copy nothing.
                    String tempTableName = null;
                    if (updateWeiNickNum > 0) {
                        tempTableName = "nicksearch";
                    } else {
                        if (updateFriendAssistantNum > 0) {
                            tempTableName = "friendassistant";
                        }
                    }
                    if (tempTableName != null) {
                        // A failed copy is caught here, so the rest of the transaction, including
                        // the thread notice, still proceeds. isInsertWeiFavsNum only feeds the log
                        // line.
                        try {
                            mService.getAllTables().weiFavsTable.copyRowFromAnotherFavorites(
                                    weiboid, tempTableName);
                            isInsertWeiFavsNum = true;
                        } catch (SQLException e) {
                            MyLog.e(TAG, " insert weiFavsTable Failed", e);
                            isInsertWeiFavsNum = false;
                        }
                    }
                }
                mService.getAllTables().friendAssistantTable.isWeiboIdExist(weiboid);
                // The name is read after the possible copy, so a newly copied row can supply it.
                // It fills the msg_new_fav string that becomes the notice body.
                String name = mService.getAllTables().weiFavsTable.getName(weiboid);
                MyLog.d(TAG, "parseBuddyApproved code " + code + " weiboid " + weiboid
                        + " updateWeiFavsNum " + updateWeiFavsNum + " updateWeiNickNum "
                        + updateWeiNickNum + " updateFriendAssistantNum " + updateFriendAssistantNum
                        + " isInsertWeiFavsNum " + isInsertWeiFavsNum);

                // The notice row is stored as read and dated now, with rawId and sender -1, flag
                // 0, protocol 0 and the weibo id as address.
                ContentValues cv = new ContentValues();
                cv.put("body", mService.getString(R.string.msg_new_fav, name));
                cv.put("type", 1);
                cv.put("read", 1);
                cv.put("protocol", 0);
                cv.put("address", weiboid);
                cv.put("date", System.currentTimeMillis());
                cv.put("rawId", -1);
                cv.put("flag", 0);
                cv.put("sender", -1);
                mService.getAllTables().insertOneSmsForThread(cv);
                // The transaction is marked successful before the broadcasts, but the commit
                // happens in endTransaction in the finally block, after the broadcasts are sent.
                mService.getAllTables().db.setTransactionSuccessful();
                mService.sendBroadcast(new Intent("weiyouThreadsShow"));
                mService.getRefresher().sendStatus2TabView(23);
            } catch (Throwable throwable) {
                MyLog.e(TAG, "run()", throwable);
            } finally {
                mService.getAllTables().db.endTransaction();
            }

        } else {
            MyLog.d(TAG, "parseBuddyApproved " + code);
        }
        Intent intent = new Intent("weiyouActionAddBuddyApproved");
        intent.putExtra("RespCode", code);
        mService.sendBroadcast(intent);
    }

    /**
     * Batch form of the buddy update: head carries Count and UserWeiboId_0 through
     * UserWeiboId_{Count-1}. For each id it sets isfriend 0 in nicksearch and favorites. When
     * favorites lacks the id, it copies the nicksearch row if that update touched one.
     * friendassistant is not touched and no thread notice is inserted. All ids share one
     * transaction, so a Throwable for any id rolls back the earlier ones, while a failed copy is
     * logged and skipped.
     */
    private void processAddBuddyBatch(ContentValues res, ContentValues head) {
        int code = res.getAsInteger("RespCode");
        if (code == 0) {
            try {
                mService.getAllTables().db.beginTransaction();
                // For example, Count 2 reads UserWeiboId_0 and UserWeiboId_1. An absent Count
                // fails on unboxing, and the Throwable handler below catches it.
                int count = head.getAsInteger("Count");
                for (int i = 0; i < count; i++) {
                    String weiboid = head.getAsString("UserWeiboId" + "_" + i);
                    ContentValues values = new ContentValues();
                    values.put("isfriend", 0);
                    // update contact in nicksearch and favorites tables
                    int updateWeiNickNum = 0;
                    if (mService.getAllTables().weiNickSearchTable
                            .isWeiboIdExist(weiboid)) {
                        updateWeiNickNum = mService.getAllTables().weiNickSearchTable.update(
                                values, "weiboid=?", new String[] {
                                    weiboid
                                });
                    }

                    if (mService.getAllTables().weiFavsTable
                            .isWeiboIdExist(weiboid)) {
                        mService.getAllTables().weiFavsTable.update(values,
                                "weiboid=?", new String[] {
                                    weiboid
                                });
                    } else {
                        String tempTableName = null;
                        if (updateWeiNickNum > 0) {
                            tempTableName = "nicksearch";
                        }
                        if (tempTableName != null) {
                            try {
                                mService.getAllTables().weiFavsTable
                                        .copyRowFromAnotherFavorites(
                                                weiboid, tempTableName);
                            } catch (SQLException e) {
                                MyLog.e(TAG, " insert weiFavsTable Failed", e);
                            }
                        }
                    }
                }
                mService.getAllTables().db.setTransactionSuccessful();
            } catch (Throwable throwable) {
                MyLog.e(TAG, "run()", throwable);
            } finally {
                mService.getAllTables().db.endTransaction();
            }
        } else {
            MyLog.d(TAG, "Add Buddy Batch code " + code);
        }
        Intent intent = new Intent("weiyouActionAddBuddyBatch");
        intent.putExtra("RespCode", code);
        mService.sendBroadcast(intent);
    }

    /**
     * Handles the reply to adding one buddy. On RespCode 0 it updates the same three tables as
     * processAddBuddyApproved, uses the same nicksearch-then-friendassistant choice for a missing
     * favorites row, and commits. Code 2 and every other nonzero code are only logged. The final
     * broadcast carries the code and adds again=true when the request contained confirm_message.
     */
    private void processAddBuddy(ContentValues res, ContentValues head) {
        int code = res.getAsInteger("RespCode");
        if (code == 0) {
            String name;
            try {
                mService.getAllTables().db.beginTransaction();
                String weiboid = head.getAsString("UserWeiboId");
                // IsAuto is unboxed, so a head without it fails here. The Throwable handler
                // catches that failure and the transaction ends without any update committed.
                boolean isAuto = head.getAsBoolean("IsAuto");
                ContentValues values = new ContentValues();
                values.put("isfriend", 0);
                // update contact in nicksearch, friendassistant and favorites
                // tables
                int updateWeiNickNum = 0, updateFriendAssistantNum = 0;
                int updateWeiFavsNum = 0;
                boolean isInsertWeiFavsNum = false;
                if (mService.getAllTables().weiNickSearchTable
                        .isWeiboIdExist(weiboid)) {
                    updateWeiNickNum = mService.getAllTables().weiNickSearchTable.update(
                            values, "weiboid=?", new String[] {
                                weiboid
                            });
                }

                if (mService.getAllTables().friendAssistantTable.isWeiboIdExist(weiboid)) {
                    updateFriendAssistantNum = mService.getAllTables().friendAssistantTable.update(
                            values, "weiboid=?", new String[] {
                                weiboid
                            });
                }

                if (mService.getAllTables().weiFavsTable.isWeiboIdExist(weiboid)) {
                    updateWeiFavsNum = mService.getAllTables().weiFavsTable.update(values,
                            "weiboid=?", new String[] {
                                weiboid
                            });
                } else {
                    String tempTableName = null;
                    if (updateWeiNickNum > 0) {
                        tempTableName = "nicksearch";
                    } else {
                        if (updateFriendAssistantNum > 0) {
                            tempTableName = "friendassistant";
                        }
                    }
                    if (tempTableName != null) {
                        try {
                            mService.getAllTables().weiFavsTable
                                    .copyRowFromAnotherFavorites(
                                            weiboid, tempTableName);
                            isInsertWeiFavsNum = true;
                        } catch (SQLException e) {
                            MyLog.e(TAG, " insert weiFavsTable Failed", e);
                            isInsertWeiFavsNum = false;
                        }
                    }
                }

                MyLog.d(TAG, "Add Buddy code " + code + " " + weiboid + " need confirm "
                        + head.containsKey("confirm_message") + " updateWeiFavsNum "
                        + updateWeiFavsNum + " updateWeiNickNum " + updateWeiNickNum
                        + " updateFriendAssistantNum " + updateFriendAssistantNum
                        + " isInsertWeiFavsNum " + isInsertWeiFavsNum);
                name = mService.getAllTables().weiFavsTable
                        .getName(weiboid);

                ContentValues cv = new ContentValues();
                cv.put("body", mService.getString(R.string.msg_new_fav, name));
                cv.put("type", 1);
                cv.put("read", 1);
                cv.put("protocol", 0);
                cv.put("address", weiboid);
                cv.put("date", System.currentTimeMillis());
                cv.put("rawId", -1);
                cv.put("flag", 0);
                cv.put("sender", -1);
                // With IsAuto set, the table updates are still committed, but no notice row is
                // inserted and neither the threads-show broadcast nor status 23 is sent.
                if (!isAuto) {
                    mService.getAllTables().insertOneSmsForThread(cv);
                    mService.sendBroadcast(new Intent("weiyouThreadsShow"));
                    mService.getRefresher().sendStatus2TabView(23);
                }
                mService.getAllTables().db.setTransactionSuccessful();
            } catch (Throwable throwable) {
                MyLog.e(TAG, "run()", throwable);
            } finally {
                mService.getAllTables().db.endTransaction();
            }
        } else if (code == 2) {
            MyLog.d(TAG, "Add Buddy code " + code);
        } else {
            MyLog.d(TAG, "Add Buddy code " + code);
        }

        Intent intent = new Intent("weiyouActionAddBuddy");
        intent.putExtra("RespCode", code);
        // confirm_message is checked only for presence; its value is not read.
        if (head.containsKey("confirm_message")) {
            intent.putExtra("again", true);
        }
        mService.sendBroadcast(intent);
    }

    /**
     * Handles adding a buddy by phone number. The phone number and contact name come from head;
     * the weibo id, nick and avatar id come from res. On RespCode 0, one transaction upserts
     * favorites by weibo id, gives friendassistant rows whose note equals the phone number the
     * same values, and inserts a thread notice.
     */
    private void processAddBuddyByMobile(ContentValues res, ContentValues head) {
        int code = res.getAsInteger("RespCode");
        String mobileNumber = head.getAsString("ContactsNumber");
        String contactName = head.getAsString("UserContactName");
        Intent intent = new Intent("weiyouActionAddBuddyByMobile");
        if (code == 0) {
            try {
                mService.getAllTables().db.beginTransaction();

                String weiboid = res.getAsString("UserWeiboId");
                String nick = res.getAsString("UserNick");
                String avatar = res.getAsString("UserAvatarId");
                ContentValues values = new ContentValues();
                values.put("isfriend", 0);
                values.put("weiboid", weiboid);
                // The weibo id is added to the result intent only on the success path, so failure
                // broadcasts lack it.
                intent.putExtra("UserWeiboId", weiboid);
                values.put("name", nick);
                values.put("avatarurl", avatar);
                values.put("phoneno", mobileNumber);
                values.put("contactname", contactName);
                // The row is updated first and inserted only when no row matched.
                int cnt = mService.getAllTables().weiFavsTable.update(values, "weiboid=?",
                        new String[] {
                            weiboid
                        });
                if (cnt == 0) {
                    // values is mutated here. When the insert path ran, the friendassistant update
                    // below therefore also writes friend = 3.
                    values.put("friend", 3);
                    mService.getAllTables().weiFavsTable.insert(values);
                }
                MyLog.d(TAG, "Add Buddy By Mobile code " + code + " " + weiboid + " update result "
                        + cnt);

                // friendassistant rows are matched on the note column against the phone number, so
                // they receive the weibo id, nick and avatar from the server reply.
                cnt = mService.getAllTables().friendAssistantTable.update(values, "note=?",
                        new String[] {
                            mobileNumber
                        });
                MyLog.d(TAG, "Add Buddy By Mobile code " + code + " " + weiboid
                        + " update buddySuggest result " + cnt);

                ContentValues cv = new ContentValues();
                cv.put("body", mService.getString(R.string.msg_new_fav, nick));
                cv.put("type", 1);
                cv.put("read", 1);
                cv.put("protocol", 0);
                cv.put("address", weiboid);
                cv.put("date", System.currentTimeMillis());
                cv.put("rawId", -1);
                cv.put("flag", 0);
                cv.put("sender", -1);
                mService.getAllTables().insertOneSmsForThread(cv);
                mService.getAllTables().db.setTransactionSuccessful();
                mService.sendBroadcast(new Intent("weiyouThreadsShow"));
                mService.getRefresher().sendStatus2TabView(23);
            } catch (Throwable throwable) {
                MyLog.e(TAG, "run()", throwable);
            } finally {
                mService.getAllTables().db.endTransaction();
            }
        } else if (code == 2) {
            MyLog.d(TAG, "Add Buddy By Mobile code " + code);
        } else {
            MyLog.d(TAG, "Add Buddy By Mobile code " + code);
        }
        intent.putExtra("RespCode", code);
        if (head.containsKey("confirm_message")) {
            intent.putExtra("again", true);
        }
        mService.sendBroadcast(intent);
    }

    /**
     * Handles removal of a buddy, without a transaction. On RespCode 0 it sets isfriend to 1 for
     * the weibo id in favorites and nicksearch, then broadcasts weiyouUserLogInAndOut with
     * ActionType 23, the id as par1 and thread category 0. weiyouActionDelBuddy with the code is
     * broadcast in every case.
     */
    private void processDelBuddy(ContentValues res, ContentValues head) {
        int cnt;
        int code = res.getAsInteger("RespCode");
        if (code == 0) {
            String weiboid = head.getAsString("UserWeiboId");
            ContentValues values = new ContentValues();
            values.put("isfriend", 1);
            cnt = mService.getAllTables().weiFavsTable.update(values, "weiboid=?",
                    new String[] {
                        weiboid
                    });
            mService.getAllTables().weiNickSearchTable.update(values, "weiboid=?",
                    new String[] {
                        weiboid
                    });

            // cnt counts only favorites rows; the nicksearch update count is discarded.
            MyLog.d(TAG, "Delete Buddy code " + code + " weiboid " + weiboid + " update result"
                    + cnt);
            String number = weiboid;
            int category = 0;
            Intent intent = new Intent("weiyouUserLogInAndOut");
            intent.putExtra("ActionType", 23);
            intent.putExtra("par1", number);
            intent.putExtra("ThreadCategory", category);
            mService.sendBroadcast(intent);
        } else {
            MyLog.d(TAG, "Delete Buddy  false---code" + code);
        }
        Intent intent = new Intent("weiyouActionDelBuddy");
        intent.putExtra("RespCode", code);
        mService.sendBroadcast(intent);
    }

    private void processMsgStatusUpdate(ContentValues res, ContentValues head) {
        res.getAsInteger("RespCode").intValue();
    }

    /**
     * Stores the server's recent buddies in favorites, in one transaction for the whole list. Each
     * entry is upserted by the id from UserGlobalContactId_i, with friend 0 and accountid from
     * FavoritesId_i. Exceptions are not caught here: they propagate to process, and the finally
     * block rolls back if setTransactionSuccessful was not reached.
     */
    private void processRecentBuddies(ContentValues res, ContentValues head) {
        long curr = System.currentTimeMillis();
        try {
            mService.getAllTables().db.beginTransaction();
            int count = res.getAsInteger("FavoritesCount");

            for (int i = 0; i < count; i++) {
                ContentValues values = new ContentValues();
                long favoritesid = res.getAsLong("FavoritesId" + "_" + i);
                // UserNick_i serves as nick, name and pinyin source; a null nick stores an empty
                // name.
                String id = res.getAsString("UserNick" + "_" + i);
                String avatarurl = StringUtil.parseNull(res.getAsString("UserAvatarId" + "_" + i));
                String weiboid = res.getAsString("UserGlobalContactId" + "_" + i);
                // One-character avatar ids select a built-in image: "1" and "2" set
                // avatarlocalfile, and any other single character sets nothing. Every other
                // length, including zero, queues the pair for an uploader task.
                if (avatarurl.length() == 1) {
                    if (avatarurl.equals(Integer.toString(1))) {
                        values.put("avatarlocalfile", 1);
                    } else if (avatarurl.equals(Integer.toString(2))) {
                        values.put("avatarlocalfile", 2);
                    }
                } else {
                    mAvatarArray.add(new Pair<String, String>(weiboid, avatarurl));
                }
                values.put("nick", id);
                values.put("accountid", favoritesid);
                String name = id;
                if (name != null) {
                    values.put("name", name);
                } else {
                    values.put("name", "");
                }
                // pinyin holds HanziToPinyin's conversion of the contact name immediately followed
                // by the name itself. Both come from TableCollection.getContactName with an empty
                // third argument.
                values.put("pinyin", HanziToPinyin.getInstance().getPinyin(
                        TableCollection.getContactName(id, name, "")) + TableCollection.getContactName(id, name, ""));
                values.put("avatarurl", avatarurl);
                values.put("friend", 0);
                // The query only tests whether the weibo id exists: with no row, the contact is
                // inserted with weiboid added; otherwise the row is updated in place.
                Cursor acur = mService.getAllTables().weiFavsTable.query(new String[] {
                    "accountid"
                }, "weiboid=?", new String[] {
                    weiboid
                }, null);
                if (acur.getCount() == 0) {
                    values.put("weiboid", weiboid);
                    mService.getAllTables().weiFavsTable.insert(values);
                } else {
                    mService.getAllTables().weiFavsTable.update(values,
                            "weiboid=?", new String[] {
                                weiboid
                            });
                }
                acur.close();
                // add a thread message for the first ten recent buddies
                if (i < 10) {
                    // With 15 entries, indices 0 through 9 get a thread notice and 10 through 14
                    // do not.
                    mService.getAllTables().insertOneSmsForThread(weiboid,
                            id + mService.getString(R.string.recent_buddy_sms), 2);
                }
            }

            mService.getAllTables().db.setTransactionSuccessful();
            MyLog.d(TAG, "Get Recent favorites list: " + (System.currentTimeMillis() - curr)
                    / 1000.0 + " seconds" + " count " + count);

            Intent intent = new Intent("weiyouActionChangeFavorites");
            mService.sendBroadcast(intent);
            // View state 12 sends status 0 to the tab view; any other state gets the threads-show
            // broadcast. Status 23 is sent in both cases.
            if (mService.sm.getViewState() == 12) {
                mService.getRefresher().sendStatus2TabView(0);
            } else {
                mService.sendBroadcast(new Intent("weiyouThreadsShow"));
            }
            mService.getRefresher().sendStatus2TabView(23);
            // Uploader tasks use ActionType 33 and priority 6. They are launched while the
            // transaction is still open, before the finally block commits.
            for (Pair<String, String> pair : mAvatarArray) {
                String weiboId = pair.first;
                String avatarurl = pair.second;
                ContentValues values = new ContentValues();
                values.put("ActionType", 33);
                values.put("UserWeiboId", weiboId);
                values.put("UserAvatarId", avatarurl);
                values.put("priority", 6);
                mService.getConnectionController().launchUploader(values);
            }

        } finally {
            mService.getAllTables().db.endTransaction();
        }
    }

    /**
     * Replaces the stored groups and group memberships with the server's lists, then runs
     * processFavoritesUpdate, all inside one outer transaction. The groups table is emptied,
     * refilled from GroupId_i and GroupName_i, and given two fixed groups with ids 3 and
     * Long.MAX_VALUE. The relation table is emptied and refilled from RelationGroup_i and
     * RelationBuddy_i. processFavoritesUpdate opens a nested transaction on the same database.
     * SQLiteDatabase commits nested work only when the outermost transaction ends successfully,
     * and a nested transaction that ends unsuccessfully rolls back the whole.
     */
    private void processFavoritesWithGroupUpdate(ContentValues res, ContentValues head) {
        try {
            mService.getAllTables().db.beginTransaction();

            // update the contact group list first
            mService.getAllTables().weiGroupsTable.delete(null, null);
            int groupCount = res.getAsInteger("GroupCount");
            for (int i = 0; i < groupCount; i++) {
                ContentValues cv = new ContentValues();
                long groupid = res.getAsLong("GroupId_" + i);
                cv.put("_id", groupid);
                String groupname = res.getAsString("GroupName_" + i);
                cv.put("groupname", groupname);
                mService.getAllTables().weiGroupsTable.insert(cv);
                MyLog.d(TAG, "groupid " + groupid + " groupname " + groupname);
            }

            ContentValues braftens = new ContentValues();
            braftens.put("_id", 3L);
            braftens.put("groupname", "我的好友");
            // The fixed groups are inserted after the server groups. The insert result is only
            // logged, so a failed insert does not stop the update.
            long result = mService.getAllTables().weiGroupsTable.insert(braftens);
            MyLog.d(TAG, "insert null group result " + result);

            ContentValues follow = new ContentValues();
            follow.put("_id", Long.MAX_VALUE);
            follow.put("groupname", "我关注的人");
            result = mService.getAllTables().weiGroupsTable.insert(follow);
            MyLog.d(TAG, "insert follow group result " + result);

            // update the relationship of group-contact
            mService.getAllTables().weiBuddyGroupRelationTable.delete(null, null);
            int relationCount = res.getAsInteger("RelationCount");
            MyLog.d(TAG, "relationCount " + relationCount);
            for (int i = 0; i < relationCount; i++) {
                ContentValues cv = new ContentValues();
                // groupid is stored as the decimal string of the long and buddyid as a long; for
                // example, RelationGroup_0 = 42 writes "42".
                cv.put("groupid", Long.toString(res.getAsLong("RelationGroup_"
                        + i)));
                cv.put("buddyid", res.getAsLong("RelationBuddy_" + i).longValue());

                mService.getAllTables().weiBuddyGroupRelationTable.insert(cv);
            }

            // processFavoritesUpdate is called before setTransactionSuccessful, so favorites
            // commit or roll back together with the groups. Its broadcasts are sent before this
            // outer commit.
            processFavoritesUpdate(res, head);
            mService.getAllTables().db.setTransactionSuccessful();
        } finally {
            mService.getAllTables().db.endTransaction();
        }
    }

    /**
     * Copies the user's profile from res into the mUserInfo preferences with one commit per field.
     * It then requests the avatar image when the avatar id changed or the previously stored avatar
     * file no longer exists. For example, stored id a1 with new id a2 launches a task, while
     * stored and new id a1 with the file present launches none. The task carries ActionType 38,
     * priority 6 and the user's own weibo id from mRunnings.
     */
    private void processProfile(ContentValues res) {
        int code = res.getAsInteger("RespCode");
        MyLog.d(TAG, "Achieve User's profile " + (code == 0 ? "success" : "fail"));

        if (code == 0) {
            String nick = res.getAsString("UserNick");
            String sign = res.getAsString("UserSignature");
            String city = res.getAsString("UserCity");
            String desc = res.getAsString("UserNote");
            int gender = res.getAsInteger("UserGender");
            String avatarurl = res.getAsString("UserAvatarId");
            MyLog.d(TAG, "Get Profile nick  " + nick + " sign " + sign + " gender " + gender
                    + " avatarurl " + avatarurl);
            // The old values are read before the puts below overwrite UserAvatarId.
            String oldavatarurl = mService.mUserInfo.getString("UserAvatarId", "");
            String oldavatarfile = mService.mUserInfo.getString("UserAvatarPath", "");

            mService.mUserInfo.edit().putString("UserNick", nick).commit();
            mService.mUserInfo.edit().putString("UserSignature", sign).commit();
            mService.mUserInfo.edit().putString("UserCity", city).commit();
            mService.mUserInfo.edit().putString("UserNote", desc).commit();
            mService.mUserInfo.edit().putString("UserAvatarId", avatarurl).commit();
            mService.mUserInfo.edit().putInt("UserGender", gender).commit();

            if (!oldavatarurl.equals(avatarurl) || !FileUtil.isFileExists(oldavatarfile)) {
                ContentValues values = new ContentValues();
                values.put("ActionType", 38);
                values.put("UserWeiboId", mService.mRunnings.getString("UserWeiboId", ""));
                values.put("UserAvatarId", avatarurl);
                values.put("priority", 6);
                mService.getConnectionController().launchUploader(values);
            }
        }
    }

    /**
     * Passes the whole response to the tab view as data item 30.
     */
    private void processFeedback(ContentValues res) {
        mService.getRefresher().sendData2TabView(30, res);
    }

    /**
     * Stores the server's latest-version details (URL, MD5, size and major, minor and build
     * numbers) in static PollParameters fields, then broadcasts weiyouActionUpdateVersion with the
     * response code.
     */
    private void processCheckUpload(ContentValues res) {
        PollParameters.sUpdateURL = res.getAsString("URL");
        PollParameters.sMD5 = res.getAsByteArray("MD5");
        PollParameters.sLatestSize = res.getAsLong("ContentSize");
        PollParameters.sLatestMajorVersion = res.getAsInteger("VersMajor");
        PollParameters.sLatestMinorVersion = res.getAsInteger("VersMinor");
        PollParameters.sLatestBuildVersion = res.getAsInteger("VersBuild");
        Intent intent = new Intent("weiyouActionUpdateVersion");
        intent.putExtra("RespCode", res.getAsInteger("RespCode"));
        mService.sendBroadcast(intent);

    }

    /**
     * Code 0 sends status 21 and any other code 22, and the code is broadcast as
     * weiyouActionUserInfoUpload. processUploadResult broadcasts that same action but uses
     * statuses 16 and 17.
     */
    private void processUploadStatus(ContentValues res) {
        int code = res.getAsInteger("RespCode");
        MyLog.d(TAG, "upload status code " + code);

        mService.getRefresher().sendStatus2TabView(code == 0 ? 21 : 22);
        Intent intent = new Intent("weiyouActionUserInfoUpload");
        intent.putExtra("RespCode", code);
        mService.sendBroadcast(intent);
    }

    /**
     * Code 0 sends status 49 and any other code 50.
     */
    private void processSignatureUploadResult(ContentValues res) {
        int code = res.getAsInteger("RespCode");
        MyLog.d(TAG, "upload user code " + code);

        mService.getRefresher().sendStatus2TabView(code == 0 ?
                49 :
                50);
        Intent intent = new Intent("weiyouActionSignatureUpload");
        intent.putExtra("RespCode", code);
        mService.sendBroadcast(intent);
    }

    private void processUploadResult(ContentValues res) {
        int code = res.getAsInteger("RespCode");
        MyLog.d(TAG, "upload user code " + code);

        mService.getRefresher().sendStatus2TabView(code == 0 ?
                16 :
                17);
        Intent intent = new Intent("weiyouActionUserInfoUpload");
        intent.putExtra("RespCode", code);
        mService.sendBroadcast(intent);
    }

    /**
     * Applies the result of forwarding one big message to a single recipient. A missing RespCode
     * counts as 1. Code 5 stores type 5 when the file at the request's PATH still exists and type
     * 6 otherwise. Code 0 stores type 2 with source and date, and any other code stores type 6.
     * Every path broadcasts weiyouActionBigMsgForward.
     */
    private void processForwardSmsResult(ContentValues res, ContentValues head) {
        Integer tempCode = res.getAsInteger("RespCode");
        int code = tempCode == null ? 1 : tempCode;
        int source = StringUtil.parseNull(res.getAsInteger("SmsSource"));

        String number = head.getAsString("SmsAddress");
        long lid = head.getAsLong("SmsId");
        long date = StringUtil.parseNull(res.getAsLong("SmsDate"));
        String path = head.getAsString("PATH");
        MyLog.d(TAG, "sms forward response code " + code + " source " + source + " date " + date
                + " sms id " + lid);

        ContentValues values = new ContentValues();
        if (code == 5) {
            // Only the code-5 path checks the file. Its broadcast carries code 5 when the file
            // exists and no code extra when it does not.
            boolean isFileExist = new File(path).exists();
            if (isFileExist) {
                values.put("type", 5);
                mService.getAllTables().weiSmsTable.update(values, "_id=?", new String[]{
                    Long.toString(lid)
                });
                Intent intent = new Intent("weiyouActionBigMsgForward");
                intent.putExtra("SmsAddress", number);
                intent.putExtra("SmsId", new long[] {
                    lid
                });
                intent.putExtra("code", 5);
                mService.sendBroadcast(intent);
            } else {
                values.put("type", 6);
                mService.getAllTables().weiSmsTable.update(values, "_id=?", new String[]{
                    Long.toString(lid)
                });
                Intent intent = new Intent("weiyouActionBigMsgForward");
                intent.putExtra("SmsAddress", number);
                intent.putExtra("SmsId", new long[] {
                    lid
                });
                mService.sendBroadcast(intent);
            }
            MyLog.w(TAG, "forward message failed code=" + code);
        } else if (code == 0) {
            // On success the date is written even when it is 0, unlike forwardSend and the send
            // paths, which skip a non-positive date.
            values.put("source", source);
            values.put("type", 2);
            values.put("date", date);
            try {
                mService.getAllTables().weiSmsTable.update(values, "_id=?", new String[]{
                    Long.toString(lid)
                });
            } catch (Exception e) {
                MyLog.e(TAG, "processForwardSmsResult()", e);
                e.printStackTrace();
            }
            Intent intent = new Intent("weiyouActionBigMsgForward");
            // The success broadcast carries SmsId as a single long, while the failure paths wrap
            // it in a long array, so receivers see both forms under the same key.
            intent.putExtra("SmsId", lid);
            intent.putExtra("SmsAddress", number);
            mService.sendBroadcast(intent);
        } else {
            values.put("type", 6);
            mService.getAllTables().weiSmsTable.update(values, "_id=?", new String[]{
                Long.toString(lid)
            });
            Intent intent = new Intent("weiyouActionBigMsgForward");
            intent.putExtra("SmsAddress", number);
            intent.putExtra("SmsId", new long[] {
                lid
            });
            mService.sendBroadcast(intent);
            MyLog.w(TAG, "forward message failed code=" + code);
        }
    }

    /**
     * Applies a batch big-message forward for single, multichat and poitopic recipients in one
     * transaction. Each row follows the same rule as processForwardSmsResult. Code 0 stores type
     * 2, source 0, date and global_id. Code 5 stores type 5 if the request's PATH file exists,
     * else 6. Any other code, including an absent one, stores 6. Multichat and poitopic ids and
     * local ids are collected for the final broadcast, which the finally block sends on every
     * path.
     */
    private void processBigMsgForwardBatch(ContentValues res, ContentValues head) {
        long date = StringUtil.parseNull(res.getAsLong("SmsDate"));
        String path = head.getAsString("PATH");
        String[] multichatIds = null;
        long[] multichatLocalIds = null;
        String[] poitopicIds = null;
        long[] poitopicLocalIds = null;
        int respCode = 0;
        try {
            mService.getAllTables().db.beginTransaction();

            // Without Count0, nothing is written and the broadcast reports -1.
            if (res.containsKey("Count0")) {

                // Only the presence of RespCode is tested, not its value. When the key exists,
                // respCode becomes 5 and the final broadcast reports 5, or -1 when the PATH file
                // is gone. When the key is absent, respCode stays 0 and the broadcast carries no
                // RespCode extra.
                if (res.containsKey("RespCode"))
                    respCode = 5;

                int count = res.getAsInteger("Count0");
                for (int i = 0; i < count; i++) {
                    long global = res.getAsLong(SINGLE + "_global" + i);
                    Integer code = res.getAsInteger(SINGLE + "_code" + i);
                    if (code == null) {
                        code = 1;
                    }
                    long lid = head.getAsLong(SINGLE + "_local" + i);
                    MyLog.d(TAG, "sms forward response code " + code + " date " + date + " sms id "
                            + lid);

                    ContentValues values = new ContentValues();
                    if (code == 0) {
                        values.put("source", 0);
                        values.put("type", 2);
                        values.put("date", date);
                        values.put("global_id", global);
                        try {
                            mService.getAllTables().weiSmsTable.update(values, "_id=?",
                                    new String[] {
                                        Long.toString(lid)
                                    });
                        } catch (Exception e) {
                            MyLog.e(TAG, "processForwardSmsResult()", e);
                            e.printStackTrace();
                        }
                    } else if (code == 5) {
                        boolean isFileExist = new File(path).exists();
                        if (isFileExist) {
                            values.put("type", 5);
                            mService.getAllTables().weiSmsTable.update(values, "_id=?",
                                    new String[] {
                                        Long.toString(lid)
                                    });
                        } else {
                            values.put("type", 6);
                            mService.getAllTables().weiSmsTable.update(values, "_id=?",
                                    new String[] {
                                        Long.toString(lid)
                                    });
                        }
                        MyLog.w(TAG, "forward message failed code=" + code);
                    } else {
                        values.put("type", 6);
                        mService.getAllTables().weiSmsTable.update(values, "_id=?",
                                new String[] {
                                    Long.toString(lid)
                                });
                        MyLog.w(TAG, "forward message failed code=" + code);
                    }
                }

                // Count1 and Count2 are optional here. Arrays are allocated only for a positive
                // count, so a zero count leaves them null.
                count = res.containsKey("Count1") ? res.getAsInteger("Count1") : 0;
                if (count > 0) {
                    multichatIds = new String[count];
                    multichatLocalIds = new long[count];
                }

                for (int i = 0; i < count; i++) {
                    long global = res.getAsLong(MULTI + "_global" + i);
                    Integer code = res.getAsInteger(MULTI + "_code" + i);
                    if (code == null) {
                        code = 1;
                    }

                    String number = head.getAsString(MULTI + "_id" + i);
                    long lid = head.getAsLong(MULTI + "_local" + i);
                    multichatIds[i] = number;
                    multichatLocalIds[i] = lid;
                    MyLog.d(TAG, "sms forward response code " + code + " date " + date + " sms id "
                            + lid);

                    ContentValues values = new ContentValues();
                    if (code == 0) {
                        values.put("source", 0);
                        values.put("type", 2);
                        values.put("date", date);
                        values.put("global_id", global);
                        try {
                            mService.getAllTables().weiMultiSmsTable.update(values, "_id=?",
                                    new String[] {
                                        Long.toString(lid)
                                    });
                        } catch (Exception e) {
                            MyLog.e(TAG, "processForwardSmsResult()", e);
                            e.printStackTrace();
                        }
                    } else if (code == 5) {
                        boolean isFileExist = new File(path).exists();
                        if (isFileExist) {
                            values.put("type", 5);
                            mService.getAllTables().weiMultiSmsTable.update(values, "_id=?",
                                    new String[] {
                                        Long.toString(lid)
                                    });
                        } else {
                            values.put("type", 6);
                            mService.getAllTables().weiMultiSmsTable.update(values, "_id=?",
                                    new String[] {
                                        Long.toString(lid)
                                    });
                        }
                        MyLog.w(TAG, "forward message failed code=" + code);
                    } else {
                        values.put("type", 6);
                        mService.getAllTables().weiMultiSmsTable.update(values, "_id=?",
                                new String[] {
                                    Long.toString(lid)
                                });
                        MyLog.w(TAG, "forward message failed code=" + code);
                    }
                }

                count = res.containsKey("Count2") ? res.getAsInteger("Count2") : 0;
                if (count > 0) {
                    poitopicIds = new String[count];
                    poitopicLocalIds = new long[count];
                }

                for (int i = 0; i < count; i++) {
                    long global = res.getAsLong(TOPIC + "_global" + i);
                    Integer code = res.getAsInteger(TOPIC + "_code" + i);
                    if (code == null) {
                        code = 1;
                    }

                    String number = head.getAsString(TOPIC + "_id" + i);
                    long lid = head.getAsLong(TOPIC + "_local" + i);
                    poitopicIds[i] = number;
                    poitopicLocalIds[i] = lid;
                    MyLog.d(TAG, "sms forward response code " + code + " date " + date + " sms id "
                            + lid);

                    ContentValues values = new ContentValues();
                    if (code == 0) {
                        values.put("source", 0);
                        values.put("type", 2);
                        values.put("date", date);
                        values.put("global_id", global);
                        try {
                            mService.getAllTables().poiTopicSmsTable.update(values, "_id=?",
                                    new String[] {
                                        Long.toString(lid)
                                    });
                        } catch (Exception e) {
                            MyLog.e(TAG, "processForwardSmsResult()", e);
                            e.printStackTrace();
                        }
                    } else if (code == 5) {
                        boolean isFileExist = new File(path).exists();
                        if (isFileExist) {
                            values.put("type", 5);
                            mService.getAllTables().poiTopicSmsTable.update(values, "_id=?",
                                    new String[] {
                                        Long.toString(lid)
                                    });
                        } else {
                            values.put("type", 6);
                            mService.getAllTables().poiTopicSmsTable.update(values, "_id=?",
                                    new String[] {
                                        Long.toString(lid)
                                    });
                        }
                        MyLog.w(TAG, "forward message failed code=" + code);
                    } else {
                        values.put("type", 6);
                        mService.getAllTables().poiTopicSmsTable.update(values, "_id=?",
                                new String[] {
                                    Long.toString(lid)
                                });
                        MyLog.w(TAG, "forward message failed code=" + code);
                    }
                }
                mService.getAllTables().db.setTransactionSuccessful();
            } else {
                respCode = -1;
            }
        } finally {
            // beginTransaction may have thrown, and the Count0-missing path leaves an open
            // transaction with no writes, which ends here as a rollback.
            if (mService.getAllTables().db.inTransaction()) {
                mService.getAllTables().db.endTransaction();
            }
            Intent intent = new Intent("weiyouActionBigMsgForwardBatch");
            if (respCode == 5) {
                boolean isFileExist = new File(path).exists();
                if (isFileExist) {
                    intent.putExtra("RespCode", respCode);
                } else {
                    intent.putExtra("RespCode", -1);
                }
            } else if (respCode == -1) {
                intent.putExtra("RespCode", -1);
            }

            // The extras use the same Count1 > 0 test as the allocation, so on a normal run the
            // arrays are attached exactly when they were created.
            if (res.containsKey("Count1") && res.getAsInteger("Count1") > 0) {
                intent.putExtra("multichat_ids", multichatIds);
                intent.putExtra("multichat_locals", multichatLocalIds);
            }
            if (res.containsKey("Count2") && res.getAsInteger("Count2") > 0) {
                intent.putExtra("poitopic_ids", poitopicIds);
                intent.putExtra("poitopic_locals", poitopicLocalIds);
            }
            mService.sendBroadcast(intent);
        }
    }

    /**
     * Applies the acknowledgement of a single-recipient send in one transaction; a missing
     * RespCode counts as 1. CmdNum 2 completes a text message. CmdNum 34 acknowledges one packet
     * of a big message: it records progress, deletes the acknowledged attachment slice and queues
     * the next slice. A successful send to a number that isFriend reports false broadcasts
     * ActionType 75 with IsAuto when the SettingCommon2 preference is true; for big messages this
     * happens only after the final packet.
     */
    private void processSendSmsResult(ContentValues res, ContentValues head) {
        Integer tempCode = res.getAsInteger("RespCode");
        int code = tempCode == null ? 1 : tempCode;
        int source = StringUtil.parseNull(res.getAsInteger("SmsSource"));

        String number = head.getAsString("SmsAddress");
        long lid = head.getAsLong("SmsId");
        int cmd = head.getAsInteger("CmdNum");
        long date = StringUtil.parseNull(res.getAsLong("SmsDate"));
        MyLog.d(TAG, "sms response code " + code + " cmd " + cmd + " source " + source + " date "
                + date + " sms id " + lid);
        try {
            mService.getAllTables().db.beginTransaction();
            switch (cmd) {
                case 34:
                    // Offsets and size describe the packet that was sent and come from head. For
                    // example, a 10000-byte file sent in 4096-byte slices gives OffsetLast 4096,
                    // then 8192, then 10000 on successive acks.
                    int last_offset = head.getAsInteger("OffsetLast");
                    int size = head.getAsInteger("ContentSize");
                    int protocol = head.getAsInteger("SmsProtocol");
                    Integer duration = StringUtil.parseNull(head.getAsInteger("duration"));

                    if (code == 0) {

                        boolean isFav = mService.getAllTables().weiFavsTable.isFriend(number);
                        // modify the sms record
                        Cursor oldCur = mService.getAllTables().weiSmsTable.query(
                                new String[] {
                                        "type", "status", "body"
                                }, "_id=?", new String[] {
                                    Long.toString(lid)
                                }, null);
                        // type and status come from the stored row; a missing row leaves both at
                        // 0.
                        int type = 0, progress = 0;
                        if (oldCur.moveToFirst()) {
                            type = oldCur.getInt(0);
                            progress = oldCur.getInt(1);
                        }
                        oldCur.close();
                        // A row already at type 5 keeps that type. No progress broadcast, slice
                        // deletion or next packet follows, so the transfer stops here.
                        if (type == 5) {
                            ContentValues values = new ContentValues();
                            values.put("type", 5);
                            mService.getAllTables().weiSmsTable.update(values, "_id=?",
                                    new String[] {
                                        Long.toString(lid)
                                    });
                        } else {
                            ContentValues values = new ContentValues();

                            values.put("source", source);

                            // Audio (protocol 2) counts as finished as soon as a positive duration
                            // is present. Other content finishes when the acknowledged offset
                            // reaches ContentSize, for example OffsetLast 10000 with ContentSize
                            // 10000.
                            boolean audioFinished = (protocol == 2 && duration > 0);
                            boolean bigMsgFinished = (last_offset == size || audioFinished);
                            if (bigMsgFinished) {
                                MyLog.d(TAG, "bigMsgFinished");
                                values.put("type", 2);
                            }
                            // The date is written only while status is still 0, which is the first
                            // acknowledged packet; later acks keep that first date.
                            if (date > 0 && progress == 0) {
                                values.put("date", date);
                            }
                            if (audioFinished) {
                                MyLog.d(TAG, "update sms id " + lid + " duration " + duration
                                        + " content_size " + size);
                                values.put("duration", duration);
                                values.put("size", size);
                            }
                            // status only moves forward. With status 8192, a repeated ack for 4096
                            // leaves it unchanged, while an ack for 10000 raises it.
                            if (progress < last_offset) {
                                values.put("status", last_offset);
                            }

                            try {
                                mService.getAllTables().weiSmsTable.update(values, "_id=?",
                                        new String[] {
                                            Long.toString(lid)
                                        });
                            } catch (Exception e) {
                                MyLog.e(TAG, "processSendSmsResult()", e);
                                e.printStackTrace();
                            }

                            Intent intent = new Intent("weiyouActionBigMsgProgress");
                            intent.putExtra("SmsId", lid);
                            intent.putExtra("SmsAddress", number);
                            intent.putExtra("SmsProgress", last_offset);
                            intent.putExtra("ContentSize", size);
                            intent.putExtra("SmsProtocol", protocol);
                            intent.putExtra("duration", duration);
                            intent.putExtra("SmsSource", source);
                            mService.sendBroadcast(intent);
                            // Removes the acknowledged slice, identified by the message id and its
                            // offset_last.
                            int delete = mService.getAllTables().weiAttTable.delete(
                                    "attachment_id" + "=? AND "
                                            + "offset_last" + "=?", new String[] {
                                            Long.toString(lid), Integer.toString(last_offset)
                                    });
                            MyLog.d(TAG, "lastOffset " + last_offset + " size " + size + " progress "
                                    + progress + " audioFinish " + audioFinished + " delete count "
                                    + delete);
                            // For audio, the size is re-read from the row, which the update above
                            // may just have set, before deciding whether more packets remain.
                            if (protocol == 2) {
                                Cursor oc = mService.getAllTables().weiSmsTable.query(
                                        new String[] {
                                            "size"
                                        }, "_id=?", new String[] {
                                            Long.toString(lid)
                                        }, null);
                                if (oc.moveToFirst() && oc.getCount() > 0) {
                                    size = oc.getInt(0);
                                }
                                oc.close();
                            }

                            // try to fill mms and send next pkt
                            if (last_offset == size) {
                                // When the acknowledged slice ended exactly at size, the offset
                                // drops to 0, so the lookup below searches for a slice starting at
                                // 0. Such a row exists only while the first slice is still stored
                                // unacknowledged.
                                last_offset = 0;
                            }

                            // A size of 0 always attempts the lookup. For example, size 10000 with
                            // offset 4096 looks for the slice whose offset_first is 4096; if no
                            // row matches, the miss is only logged.
                            if (last_offset < size || size == 0) {
                                Cursor c = mService.getAllTables().weiAttTable.query(null,
                                        "attachment_id" + "=? AND "
                                                + "offset_first" + "=?",
                                        new String[] {
                                                Long.toString(lid), Integer.toString(last_offset)
                                        }, null);
                                if (c.moveToFirst()) {
                                    ContentValues v = new ContentValues();
                                    // The next packet is queued as a new CmdNum 34 request at
                                    // priority 6, so its ack comes back through this case, and
                                    // weiyouDataPost is broadcast. The stored checksum blob
                                    // travels as CheckSum.
                                    v.put("CmdNum", 34);
                                    v.put("ActionType", 3);
                                    v.put("SmsId", lid);
                                    v.put("SmsProtocol",
                                            c.getInt(c.getColumnIndex("protocol")));
                                    v.put("SmsAddress", number);
                                    v.put("SmsSubject",
                                            StringUtil.parseNull(c.getString(c
                                                    .getColumnIndex("subject"))));
                                    v.put("SmsFileName",
                                            c.getString(c.getColumnIndex("file_name")));

                                    long contentSize = c.getLong(c.getColumnIndex("total"));
                                    String name = c.getString(c.getColumnIndex("file_name"));
                                    // PATH is rebuilt from the slice's file_name through
                                    // UIUtil.getAudioFilePathFromName rather than copied from
                                    // head.
                                    String newpath = UIUtil.getAudioFilePathFromName(name);
                                    int first = c.getInt(c.getColumnIndex("offset_first"));
                                    MyLog.d(TAG, "Next pkt size " + contentSize + " first " + first
                                            + " " + name + " " + newpath);
                                    v.put("PATH", newpath);
                                    v.put("ContentSize", contentSize);
                                    v.put("duration",
                                            c.getInt(c.getColumnIndex("duration")));
                                    v.put("CheckSum",
                                            c.getBlob(c.getColumnIndex("checksum")));
                                    v.put("OffsetFirst",
                                            c.getInt(c.getColumnIndex("offset_first")));
                                    v.put("OffsetLast",
                                            c.getInt(c.getColumnIndex("offset_last")));
                                    v.put("SmsBody",
                                            c.getBlob(c.getColumnIndex("body")));
                                    mService.addToPriorityQueue(v, 6);
                                    mService.sendBroadcast(new Intent("weiyouDataPost"));
                                } else {
                                    MyLog.d(TAG, "Can't find next pkt for offset " + last_offset);
                                }
                                c.close();
                            }

                            // The auto-add broadcast fires only after the final packet, and only
                            // for a number that isFriend reports false.
                            if (!isFav && bigMsgFinished) {
                                if (mService.mPrefs.getBoolean("SettingCommon2", false)) {
                                    Intent intentt = new Intent(
                                            "weiyouUserLogInAndOut");
                                    intentt.putExtra("ActionType",
                                            75);
                                    intentt.putExtra("UserWeiboId", number);
                                    intentt.putExtra("IsAuto", true);
                                    mService.sendBroadcast(intentt);
                                }
                            }
                        }

                    } else {
                        // A failed packet marks the message type 5, so any later ack for it stops
                        // at the type-5 check above.
                        ContentValues values = new ContentValues();
                        values.put("type", 5);
                        mService.getAllTables().weiSmsTable.update(values, "_id=?",
                                new String[] {
                                    Long.toString(lid)
                                });

                        Intent intent = new Intent("weiyouUpdateSmsStatus");
                        intent.putExtra("SmsProgress", code);
                        intent.putExtra("SmsAddress", number);
                        intent.putExtra("SmsId", new long[] {
                            lid
                        });
                        mService.sendBroadcast(intent);
                        MyLog.w(TAG, "send big msg pkt failed: offset last " + last_offset);
                    }
                    break;
                case 2:
                    ContentValues values = new ContentValues();

                    // A text message gets type 2 on success and type 5 on failure.
                    values.put("type", code == 0 ? 2 : 5);
                    // isFav defaults to true and is looked up only on success, so a failed send
                    // never reaches the auto-add broadcast.
                    boolean isFav = true;
                    if (code == 0) {
                        isFav = mService.getAllTables().weiFavsTable.isFriend(number);
                    }
                    values.put("source", source);
                    if (date > 0) {
                        values.put("date", date);
                    }
                    MyLog.d(TAG, "update text date " + date);
                    boolean isFeedback = StringUtil.parseNull(head.getAsBoolean("IsFromFeedback"), false);
                    boolean isPostWeibo = StringUtil.parseNull(head.getAsBoolean("IsPostWeibo"), false);
                    // Feedback messages that are not weibo posts also forward the raw response to
                    // the tab view as data item 30.
                    if (isFeedback && !isPostWeibo) {
                        mService.getRefresher().sendData2TabView(30, res);
                    }
                    mService.getAllTables().weiSmsTable.update(values, "_id=?", new String[]{
                        Long.toString(lid)
                    });
                    Intent intent = new Intent("weiyouUpdateSmsStatus");
                    intent.putExtra("SmsProgress", code);
                    intent.putExtra("SmsAddress", number);
                    intent.putExtra("SmsSource", source);
                    intent.putExtra("SmsId", new long[] {
                        lid
                    });
                    mService.sendBroadcast(intent);
                    if (!isFav) {
                        if (mService.mPrefs.getBoolean("SettingCommon2", false)) {
                            Intent intentt = new Intent("weiyouUserLogInAndOut");
                            intentt.putExtra("ActionType",
                                    75);
                            intentt.putExtra("UserWeiboId", number);
                            intentt.putExtra("IsAuto", true);
                            mService.sendBroadcast(intentt);
                        }
                    }
                    break;
                default:
                    break;
            }
            mService.getAllTables().db.setTransactionSuccessful();
        } finally {
            mService.getAllTables().db.endTransaction();
        }
    }

    /**
     * Batch version of the packet acknowledgement: one packet went to several recipients.
     * OffsetLast, ContentSize, protocol and duration from head therefore apply to every recipient
     * in single (Count0), multichat (Count1) and poitopic (Count2). Each successful recipient gets
     * its row updated and its attachment slice deleted, as in processSendSmsResult. The next slice
     * is built once, from the first recipient whose attachment table holds a slice starting at
     * OffsetLast, and queued after all three loops.
     */
    private void processBigMsgSendBatch(ContentValues res, ContentValues head) {
        long date = StringUtil.parseNull(res.getAsLong("SmsDate"));
        int last_offset = head.getAsInteger("OffsetLast");
        int size = head.getAsInteger("ContentSize");
        int protocol = head.getAsInteger("SmsProtocol");
        Integer duration = StringUtil.parseNull(head.getAsInteger("duration"));

        // isFilled becomes true once mms holds the next packet; later recipients skip the lookup.
        // IsFinish in the final broadcast is its negation.
        boolean isFilled = false;
        int respCode = 0;

        try {
            mService.getAllTables().db.beginTransaction();

            if (res.containsKey("Count0")) {
                // These flags are declared outside the loops, so each recipient overwrites them.
                // Only single recipients use bigMsgFinished for the auto-add broadcast.
                boolean audioFinished = false;
                boolean bigMsgFinished = false;
                ContentValues mms = new ContentValues();

                int count = res.getAsInteger("Count0");
                for (int i = 0; i < count; i++) {
                    String number = head.getAsString(SINGLE + "_weibo" + i);
                    long lid = head.getAsLong(SINGLE + "_local" + i);
                    Integer tempCode = res.getAsInteger(SINGLE + "_code" + i);
                    long global = res.getAsLong(SINGLE + "_global" + i);
                    int code = tempCode == null ? 1 : tempCode;
                    MyLog.d(TAG, "single code " + code);

                    if (code == 0) {

                        boolean isFav = mService.getAllTables().weiFavsTable.isFriend(number);
                        // modify the sms record
                        Cursor oldCur = mService.getAllTables().weiSmsTable.query(
                                new String[] {
                                        "type", "status", "body"
                                }, "_id=?", new String[] {
                                    Long.toString(lid)
                                }, null);
                        int type = 0, progress = 0;
                        if (oldCur.moveToFirst()) {
                            type = oldCur.getInt(0);
                            progress = oldCur.getInt(1);
                        }
                        oldCur.close();
                        if (type == 5) {
                            ContentValues values = new ContentValues();
                            values.put("type", 5);
                            mService.getAllTables().weiSmsTable.update(values, "_id=?",
                                    new String[] {
                                        Long.toString(lid)
                                    });
                            // a canceled message ends the whole batch without committing
                            return;
                        } else {
                            ContentValues values = new ContentValues();

                            values.put("source", 0);

                            audioFinished = (protocol == 2 && duration > 0);
                            bigMsgFinished = (last_offset == size || audioFinished);
                            if (bigMsgFinished) {
                                MyLog.d(TAG, "bigMsgFinished");
                                values.put("type", 2);
                            }
                            if (date > 0 && progress == 0) {
                                values.put("date", date);
                            }
                            if (global != 0) {
                                values.put("global_id", global);
                            }

                            if (audioFinished) {
                                MyLog.d(TAG, "update sms id " + lid + " duration " + duration
                                        + " content_size " + size);
                                values.put("duration", duration);
                                values.put("size", size);
                            }
                            if (progress < last_offset) {
                                values.put("status", last_offset);
                            }

                            try {
                                mService.getAllTables().weiSmsTable.update(values, "_id=?",
                                        new String[] {
                                            Long.toString(lid)
                                        });
                            } catch (Exception e) {
                                MyLog.e(TAG, "processSendSmsResult()", e);
                                e.printStackTrace();
                            }

                            Intent intent = new Intent("weiyouActionBigMsgProgress");
                            intent.putExtra("SmsId", lid);
                            intent.putExtra("SmsAddress", number);
                            intent.putExtra("SmsProgress", last_offset);
                            intent.putExtra("ContentSize", size);
                            intent.putExtra("SmsProtocol", protocol);
                            intent.putExtra("duration", duration);
                            intent.putExtra("SmsSource", 0);
                            mService.sendBroadcast(intent);
                            int delete = mService.getAllTables().weiAttTable.delete(
                                    "attachment_id" + "=? AND "
                                            + "offset_last" + "=?", new String[] {
                                            Long.toString(lid), Integer.toString(last_offset)
                                    });
                            MyLog.d(TAG, "lastOffset " + last_offset + " size " + size + " progress "
                                    + progress + " audioFinish " + audioFinished + " delete count "
                                    + delete);
                            // size is shared by all recipients. Once an audio row's size is read
                            // here, later recipients and the final broadcast use it.
                            if (protocol == 2) {
                                Cursor oc = mService.getAllTables().weiSmsTable.query(
                                        new String[] {
                                            "size"
                                        }, "_id=?", new String[] {
                                            Long.toString(lid)
                                        }, null);
                                if (oc.moveToFirst() && oc.getCount() > 0) {
                                    size = oc.getInt(0);
                                }
                                oc.close();
                            }

                            // try to fill mms and send next pkt
                            if ((last_offset < size || size == 0) && !isFilled) {
                                // Unlike processSendSmsResult, the offset is not reset to 0 when
                                // it equals size. The final packet (for example offset 10000 with
                                // size 10000) therefore skips this lookup, leaves isFilled false
                                // and ends the transfer with IsFinish true.
                                Cursor c = mService.getAllTables().weiAttTable.query(null,
                                        "attachment_id" + "=? AND "
                                                + "offset_first" + "=?",
                                        new String[] {
                                                Long.toString(lid), Integer.toString(last_offset)
                                        }, null);
                                if (c.moveToFirst()) {
                                    // The whole request is copied, so every recipient's _local,
                                    // _weibo and _id keys and CmdNum 12 carry over. The next ack
                                    // therefore returns to this method with the same recipient
                                    // lists; only packet fields are overwritten afterwards.
                                    mms.putAll(head);
                                    mms.put("SmsProtocol",
                                            c.getInt(c.getColumnIndex("protocol")));
                                    mms.put("SmsSubject",
                                            StringUtil.parseNull(c.getString(c
                                                    .getColumnIndex("subject"))));
                                    mms.put("SmsFileName",
                                            c.getString(c.getColumnIndex("file_name")));

                                    long contentSize = c.getLong(c.getColumnIndex("total"));
                                    String name = c.getString(c.getColumnIndex("file_name"));
                                    String newpath = UIUtil.getAudioFilePathFromName(name);
                                    int first = c.getInt(c.getColumnIndex("offset_first"));
                                    MyLog.d(TAG, "Next pkt size " + contentSize + " first " + first
                                            + " " + name + " " + newpath);
                                    mms.put("PATH", newpath);
                                    mms.put("ContentSize", contentSize);
                                    mms.put("duration",
                                            c.getInt(c.getColumnIndex("duration")));
                                    byte[] content = c.getBlob(c.getColumnIndex("body"));
                                    String packetSha1 = "";
                                    try {
                                        // packet_SHA1 is computed over this slice's body; if
                                        // hashing throws, an empty string is sent instead. SHA1
                                        // carries the stored checksum column read as a string.
                                        packetSha1 = StringUtil.getByteArraySHA1String(content);
                                    } catch (Exception e) {
                                        MyLog.e(TAG, e.getMessage(), e);
                                    }
                                    mms.put("packet_SHA1", packetSha1);
                                    mms.put("SHA1",
                                            c.getString(c.getColumnIndex("checksum")));
                                    mms.put("OffsetFirst",
                                            c.getInt(c.getColumnIndex("offset_first")));
                                    mms.put("OffsetLast",
                                            c.getInt(c.getColumnIndex("offset_last")));
                                    mms.put("SmsBody", content);
                                    isFilled = true;
                                } else {
                                    MyLog.d(TAG, "Can't find next pkt for offset " + last_offset);
                                }
                                c.close();
                            }

                            if (!isFav && bigMsgFinished) {
                                if (mService.mPrefs.getBoolean("SettingCommon2", false)) {
                                    Intent intentt = new Intent("weiyouUserLogInAndOut");
                                    intentt.putExtra("ActionType", 75);
                                    intentt.putExtra("UserWeiboId", number);
                                    intentt.putExtra("IsAuto", true);
                                    mService.sendBroadcast(intentt);
                                }
                            }
                        }

                    } else {
                        ContentValues values = new ContentValues();
                        values.put("type", 5);
                        mService.getAllTables().weiSmsTable.update(values, "_id=?",
                                new String[] {
                                    Long.toString(lid)
                                });

                        Intent intent = new Intent("weiyouUpdateSmsStatus");
                        intent.putExtra("SmsProgress", code);
                        intent.putExtra("SmsAddress", number);
                        intent.putExtra("SmsId", new long[] {
                            lid
                        });
                        mService.sendBroadcast(intent);
                        MyLog.w(TAG, "send big msg pkt failed: offset last " + last_offset);
                    }
                }

                // Count1 and Count2 are read here without a presence check. If either is absent,
                // the exception leaves the method, and the finally block rolls back and still
                // broadcasts.
                count = res.getAsInteger("Count1");
                for (int i = 0; i < count; i++) {
                    String number = head.getAsString(MULTI + "_id" + i);
                    // Each existing multichat gets setVisiblility(number, 0) before its code is
                    // looked at, whatever that code is.
                    if (mService.getAllTables().isMultiChatExist(number)) {
                        mService.getAllTables().weiMultiChatsTable.setVisiblility(number,
                                0);
                    }

                    long lid = head.getAsLong(MULTI + "_local" + i);
                    Integer tempCode = res.getAsInteger(MULTI + "_code" + i);
                    long global = res.getAsLong(MULTI + "_global" + i);
                    int code = tempCode == null ? 1 : tempCode;
                    MyLog.d(TAG, "multi code " + code);

                    if (code == 0) {

                        // modify the sms record
                        Cursor oldCur = mService.getAllTables().weiMultiSmsTable.query(
                                new String[] {
                                        "type", "status", "body"
                                }, "_id=?", new String[] {
                                    Long.toString(lid)
                                }, null);
                        int type = 0, progress = 0;
                        if (oldCur.moveToFirst()) {
                            type = oldCur.getInt(0);
                            progress = oldCur.getInt(1);
                        }
                        oldCur.close();
                        if (type == 5) {
                            ContentValues values = new ContentValues();
                            values.put("type", 5);
                            mService.getAllTables().weiMultiSmsTable.update(values, "_id=?",
                                    new String[] {
                                        Long.toString(lid)
                                    });
                            // a canceled message ends the whole batch without committing
                            return;
                        } else {
                            ContentValues values = new ContentValues();

                            values.put("source", 0);

                            audioFinished = (protocol == 2 && duration > 0);
                            bigMsgFinished = (last_offset == size || audioFinished);
                            if (bigMsgFinished) {
                                MyLog.d(TAG, "bigMsgFinished");
                                values.put("type", 2);
                            }
                            if (date > 0 && progress == 0) {
                                values.put("date", date);
                            }
                            if (global != 0) {
                                values.put("global_id", global);
                            }

                            if (audioFinished) {
                                MyLog.d(TAG, "update sms id " + lid + " duration " + duration
                                        + " content_size " + size);
                                values.put("duration", duration);
                                values.put("size", size);
                            }
                            if (progress < last_offset) {
                                values.put("status", last_offset);
                            }

                            try {
                                mService.getAllTables().weiMultiSmsTable.update(values, "_id=?",
                                        new String[] {
                                            Long.toString(lid)
                                        });
                            } catch (Exception e) {
                                MyLog.e(TAG, "processSendSmsResult()", e);
                                e.printStackTrace();
                            }

                            Intent intent = new Intent("weiyouActionBigMsgProgress");
                            intent.putExtra("SmsId", lid);
                            intent.putExtra("SmsAddress", number);
                            intent.putExtra("SmsProgress", last_offset);
                            intent.putExtra("ContentSize", size);
                            intent.putExtra("SmsProtocol", protocol);
                            intent.putExtra("duration", duration);
                            intent.putExtra("SmsSource", 0);
                            mService.sendBroadcast(intent);
                            // Multichat slices live in weiMultiAttTable, so both the deletion and
                            // the next-slice lookup use that table instead of weiAttTable.
                            int delete = mService.getAllTables().weiMultiAttTable.delete(
                                    "attachment_id" + "=? AND "
                                            + "offset_last" + "=?", new String[] {
                                            Long.toString(lid), Integer.toString(last_offset)
                                    });
                            MyLog.d(TAG, "lastOffset " + last_offset + " size " + size + " progress "
                                    + progress + " audioFinish " + audioFinished + " delete count "
                                    + delete);
                            if (protocol == 2) {
                                Cursor oc = mService.getAllTables().weiMultiSmsTable.query(
                                        new String[] {
                                            "size"
                                        }, "_id=?", new String[] {
                                            Long.toString(lid)
                                        }, null);
                                if (oc.moveToFirst() && oc.getCount() > 0) {
                                    size = oc.getInt(0);
                                }
                                oc.close();
                            }

                            // try to fill mms and send next pkt
                            if ((last_offset < size || size == 0) && !isFilled) {
                                Cursor c = mService.getAllTables().weiMultiAttTable.query(null,
                                        "attachment_id" + "=? AND "
                                                + "offset_first" + "=?",
                                        new String[] {
                                                Long.toString(lid), Integer.toString(last_offset)
                                        }, null);
                                if (c.moveToFirst()) {
                                    mms.putAll(head);
                                    mms.put("SmsProtocol",
                                            c.getInt(c.getColumnIndex("protocol")));
                                    mms.put("SmsSubject",
                                            StringUtil.parseNull(c.getString(c
                                                    .getColumnIndex("subject"))));
                                    mms.put("SmsFileName",
                                            c.getString(c.getColumnIndex("file_name")));

                                    long contentSize = c.getLong(c.getColumnIndex("total"));
                                    String name = c.getString(c.getColumnIndex("file_name"));
                                    String newpath = UIUtil.getAudioFilePathFromName(name);
                                    int first = c.getInt(c.getColumnIndex("offset_first"));
                                    MyLog.d(TAG, "Next pkt size " + contentSize + " first " + first
                                            + " " + name + " " + newpath);
                                    mms.put("PATH", newpath);
                                    mms.put("ContentSize", contentSize);
                                    mms.put("duration",
                                            c.getInt(c.getColumnIndex("duration")));
                                    byte[] content = c.getBlob(c.getColumnIndex("body"));
                                    String packetSha1 = "";
                                    try {
                                        packetSha1 = StringUtil.getByteArraySHA1String(content);
                                    } catch (Exception e) {
                                        MyLog.e(TAG, e.getMessage(), e);
                                    }
                                    mms.put("packet_SHA1", packetSha1);
                                    mms.put("SHA1",
                                            c.getString(c.getColumnIndex("checksum")));
                                    mms.put("OffsetFirst",
                                            c.getInt(c.getColumnIndex("offset_first")));
                                    mms.put("OffsetLast",
                                            c.getInt(c.getColumnIndex("offset_last")));
                                    mms.put("SmsBody", content);
                                    isFilled = true;
                                } else {
                                    MyLog.d(TAG, "Can't find next pkt for offset " + last_offset);
                                }
                                c.close();
                            }

                        }

                    } else {
                        ContentValues values = new ContentValues();
                        values.put("type", 5);
                        mService.getAllTables().weiMultiSmsTable.update(values, "_id=?",
                                new String[] {
                                    Long.toString(lid)
                                });

                        Intent intent = new Intent("weiyouUpdateSmsStatus");
                        intent.putExtra("SmsProgress", code);
                        intent.putExtra("SmsAddress", number);
                        intent.putExtra("SmsId", new long[] {
                            lid
                        });
                        mService.sendBroadcast(intent);
                        MyLog.w(TAG, "send big msg pkt failed: offset last " + last_offset);
                    }
                }

                count = res.getAsInteger("Count2");
                for (int i = 0; i < count; i++) {
                    String number = head.getAsString(TOPIC + "_id" + i);
                    long lid = head.getAsLong(TOPIC + "_local" + i);
                    Integer tempCode = res.getAsInteger(TOPIC + "_code" + i);
                    long global = res.getAsLong(TOPIC + "_global" + i);
                    int code = tempCode == null ? 1 : tempCode;
                    // As for multichat, an existing poitopic chat gets setVisiblility(number, 0)
                    // whatever its code.
                    if (mService.getAllTables().poiTopicMultiChatsTable.isMucidExist(number)) {
                        mService.getAllTables().poiTopicMultiChatsTable.setVisiblility(number,
                                0);
                    }
                    MyLog.d(TAG, "poittopic  code " + code);

                    if (code == 0) {

                        // modify the sms record
                        Cursor oldCur = mService.getAllTables().poiTopicSmsTable.query(
                                new String[] {
                                        "type", "status", "body"
                                }, "_id=?", new String[] {
                                    Long.toString(lid)
                                }, null);
                        int type = 0, progress = 0;
                        if (oldCur.moveToFirst()) {
                            type = oldCur.getInt(0);
                            progress = oldCur.getInt(1);
                        }
                        oldCur.close();
                        if (type == 5) {
                            ContentValues values = new ContentValues();
                            values.put("type", 5);
                            mService.getAllTables().poiTopicSmsTable.update(values, "_id=?",
                                    new String[] {
                                        Long.toString(lid)
                                    });
                            // a canceled message ends the whole batch without committing
                            return;
                        } else {
                            ContentValues values = new ContentValues();

                            values.put("source", 0);

                            audioFinished = (protocol == 2 && duration > 0);
                            bigMsgFinished = (last_offset == size || audioFinished);
                            if (bigMsgFinished) {
                                MyLog.d(TAG, "bigMsgFinished");
                                values.put("type", 2);
                            }
                            if (date > 0 && progress == 0) {
                                values.put("date", date);
                            }
                            if (global != 0) {
                                values.put("global_id", global);
                            }

                            if (audioFinished) {
                                MyLog.d(TAG, "update sms id " + lid + " duration " + duration
                                        + " content_size " + size);
                                values.put("duration", duration);
                                values.put("size", size);
                            }
                            if (progress < last_offset) {
                                values.put("status", last_offset);
                            }

                            try {
                                mService.getAllTables().poiTopicSmsTable.update(values, "_id=?",
                                        new String[] {
                                            Long.toString(lid)
                                        });
                            } catch (Exception e) {
                                MyLog.e(TAG, "processSendSmsResult()", e);
                                e.printStackTrace();
                            }

                            Intent intent = new Intent("weiyouActionBigMsgProgress");
                            intent.putExtra("SmsId", lid);
                            intent.putExtra("SmsAddress", number);
                            intent.putExtra("SmsProgress", last_offset);
                            intent.putExtra("ContentSize", size);
                            intent.putExtra("SmsProtocol", protocol);
                            intent.putExtra("duration", duration);
                            intent.putExtra("SmsSource", 0);
                            mService.sendBroadcast(intent);
                            // Poitopic slices are deleted from and looked up in poiTopicAttTable.
                            int delete = mService.getAllTables().poiTopicAttTable.delete(
                                    "attachment_id" + "=? AND "
                                            + "offset_last" + "=?", new String[] {
                                            Long.toString(lid), Integer.toString(last_offset)
                                    });
                            MyLog.d(TAG, "lastOffset " + last_offset + " size " + size + " progress "
                                    + progress + " audioFinish " + audioFinished + " delete count "
                                    + delete);
                            if (protocol == 2) {
                                Cursor oc = mService.getAllTables().poiTopicSmsTable.query(
                                        new String[] {
                                            "size"
                                        }, "_id=?", new String[] {
                                            Long.toString(lid)
                                        }, null);
                                if (oc.moveToFirst() && oc.getCount() > 0) {
                                    size = oc.getInt(0);
                                }
                                oc.close();
                            }

                            // try to fill mms and send next pkt
                            if ((last_offset < size || size == 0) && !isFilled) {
                                Cursor c = mService.getAllTables().poiTopicAttTable.query(null,
                                        "attachment_id" + "=? AND "
                                                + "offset_first" + "=?",
                                        new String[] {
                                                Long.toString(lid), Integer.toString(last_offset)
                                        }, null);
                                if (c.moveToFirst()) {
                                    mms.putAll(head);
                                    mms.put("SmsProtocol",
                                            c.getInt(c.getColumnIndex("protocol")));
                                    mms.put("SmsSubject",
                                            StringUtil.parseNull(c.getString(c
                                                    .getColumnIndex("subject"))));
                                    mms.put("SmsFileName",
                                            c.getString(c.getColumnIndex("file_name")));

                                    long contentSize = c.getLong(c.getColumnIndex("total"));
                                    String name = c.getString(c.getColumnIndex("file_name"));
                                    String newpath = UIUtil.getAudioFilePathFromName(name);
                                    int first = c.getInt(c.getColumnIndex("offset_first"));
                                    MyLog.d(TAG, "Next pkt size " + contentSize + " first " + first
                                            + " " + name + " " + newpath);
                                    mms.put("PATH", newpath);
                                    mms.put("ContentSize", contentSize);
                                    mms.put("duration",
                                            c.getInt(c.getColumnIndex("duration")));
                                    byte[] content = c.getBlob(c.getColumnIndex("body"));
                                    String packetSha1 = "";
                                    try {
                                        packetSha1 = StringUtil.getByteArraySHA1String(content);
                                    } catch (Exception e) {
                                        MyLog.e(TAG, e.getMessage(), e);
                                    }
                                    mms.put("packet_SHA1", packetSha1);
                                    mms.put("SHA1",
                                            c.getString(c.getColumnIndex("checksum")));
                                    mms.put("OffsetFirst",
                                            c.getInt(c.getColumnIndex("offset_first")));
                                    mms.put("OffsetLast",
                                            c.getInt(c.getColumnIndex("offset_last")));
                                    mms.put("SmsBody", content);
                                    isFilled = true;
                                } else {
                                    MyLog.d(TAG, "Can't find next pkt for offset " + last_offset);
                                }
                                c.close();
                            }

                        }

                    } else {
                        ContentValues values = new ContentValues();
                        values.put("type", 5);
                        mService.getAllTables().poiTopicSmsTable.update(values, "_id=?",
                                new String[] {
                                    Long.toString(lid)
                                });

                        Intent intent = new Intent("weiyouUpdateSmsStatus");
                        intent.putExtra("SmsProgress", code);
                        intent.putExtra("SmsAddress", number);
                        intent.putExtra("SmsId", new long[] {
                            lid
                        });
                        mService.sendBroadcast(intent);
                        MyLog.w(TAG, "send big msg pkt failed: offset last " + last_offset);
                    }
                }
                // The next packet is queued once, after every recipient has been processed, so a
                // multi-recipient batch sends a single follow-up request.
                if (isFilled) {
                    mService.addToPriorityQueue(mms, 6);
                    mService.sendBroadcast(new Intent("weiyouDataPost"));
                }

                mService.getAllTables().db.setTransactionSuccessful();

            } else {
                respCode = -1;
            }
        } finally {
            if (mService.getAllTables().db.inTransaction()) {
                mService.getAllTables().db.endTransaction();
            }
            // This block also runs after the type-5 early returns. There the transaction ends
            // without success, which undoes this batch's updates and deletions. The broadcast
            // still goes out with RespCode 0 and IsFinish taken from isFilled at that point.
            Intent intent = new Intent("weiyouActionBigMsgSendBatch");
            intent.putExtra("SmsProgress", last_offset);
            intent.putExtra("ContentSize", size);
            intent.putExtra("IsFinish", !isFilled);
            intent.putExtra("RespCode", respCode);
            mService.sendBroadcast(intent);
        }
    }

    /**
     * Synchronises favorites with the server list in one transaction. All rows with friend 0 are
     * first set to friend 3; then every listed contact is upserted by weibo id with friend 0 and
     * isfriend 0. A contact missing from the list therefore ends at friend 3: with stored A and B
     * and a reply listing only A, A stays at 0 and B becomes 3. Changed avatars are collected and
     * handed to the avatar downloader after the writes.
     */
    private void processFavoritesUpdate(ContentValues res, ContentValues head) {
        long curr = System.currentTimeMillis();

        try {
            int updateResult = 0;
            mService.getAllTables().db.beginTransaction();
            // The map is loaded before the loop so the comparison below sees avatar ids as they
            // were before this update.
            queryAllAvatarInfo();
            ContentValues values0 = new ContentValues();
            values0.put("friend", 3);
            mService.getAllTables().weiFavsTable.update(values0, "friend=?", new String[]{
                Integer.toString(0)
            });

            int count = res.getAsInteger("FavoritesCount");

            for (int i = 0; i < count; i++) {
                ContentValues values = new ContentValues();
                long favoritesid = res.getAsLong("FavoritesId" + "_" + i);
                String id = res.getAsString("UserNick" + "_" + i);
                String number = res.getAsString("FavoritesNumber" + "_" + i);
                String avatarurl = StringUtil.parseNull(res.getAsString("UserAvatarId" + "_" + i));
                String weiboid = res.getAsString("UserWeiboId" + "_" + i);
                int verifiedtype = res.getAsInteger("UserVerifiedType" + "_" + i);
                String oldAvatarUrl = "";
                Pair<String, String> pair = mAvatarMap.get(weiboid);
                if (pair != null) {
                    oldAvatarUrl = StringUtil.parseNull(pair.first);
                }

                values.put("nick", id);
                values.put("accountid", favoritesid);
                values.put("phoneno", number);
                values.put("verifiedtype", verifiedtype);
                // verified is 0 when verifiedtype equals 65535 and 1 for any other value;
                // verifiedreason is cleared.
                values.put("verified", verifiedtype == 65535 ? 0 : 1);
                values.put("verifiedreason", "");
                String name = id;
                MyLog.d(TAG, name+" "+number+"  "+weiboid+" verifiedtype "+verifiedtype);
                if (name != null) {
                    values.put("name", name);
                } else {
                    values.put("name", "");
                }
                // Unlike processRecentBuddies, the converted name here passes the phone number as
                // getContactName's third argument, while the appended plain name passes an empty
                // one.
                values.put("pinyin", HanziToPinyin.getInstance().getPinyin(
                        TableCollection.getContactName(id, name, number)) + TableCollection.getContactName(id, name, ""));
                values.put("avatarurl", avatarurl);
                values.put("isfriend", 0);
                values.put("friend", 0);
                Cursor acur = mService.getAllTables().weiFavsTable.query(new String[] {
                        "flag"
                }, "weiboid=?", new String[] {
                    weiboid
                }, null);
                // Bit 0x20 of the existing row's flag is set whenever this loop queues a download,
                // so a contact that already has it is not queued again.
                boolean isAvatarDownloading = false;
                int flag = 0;
                if (acur.moveToFirst()) {
                    flag = acur.getInt(0);
                    if ((flag & 0x20) == 0x20) {
                        MyLog.w(TAG, "Id " + weiboid + " " + name + " is already downloading!");
                        isAvatarDownloading = true;
                    }
                }
                if (avatarurl.length() == 1) {
                    if (avatarurl.equals(Integer.toString(1))) {
                        values.put("avatarlocalfile", 1);
                    } else if (avatarurl.equals(Integer.toString(2))) {
                        values.put("avatarlocalfile", 2);
                    }
                } else if (avatarurl.length() > 0 && !oldAvatarUrl.equals(avatarurl) && oldAvatarUrl.length() > 0 && !isAvatarDownloading) {
                    // A download is queued only when the new id is non-empty, differs from the
                    // stored one, the stored one is non-empty and no download bit is set. A
                    // contact without a previous avatar id therefore gets no download from here.
                    // For example, stored a1, new a2 and flag 0 queue the pair and write flag
                    // 0x20.
                    mAvatarArray.add(new Pair<String, String>(weiboid, avatarurl));
                    values.put("flag", flag
                            | 0x20);
                }
                // acur's row count decides between insert, which adds weiboid, and update.
                if (acur.getCount() == 0) {
                    values.put("weiboid", weiboid);
                    mService.getAllTables().weiFavsTable.insert(values);
                } else {
                    // updateResult only feeds the timing log.
                    updateResult += mService.getAllTables().weiFavsTable.update(values,
                            "weiboid"
                                    + "=?", new String[] {
                                weiboid
                            });
                }
                acur.close();
            }
            mService.getAllTables().db.setTransactionSuccessful();
            MyLog.d(TAG, "update favorites list: " + (System.currentTimeMillis() - curr) / 1000.0
                    + " seconds" + " count " + count + " updateResult " + updateResult);

            Intent intent = new Intent("weiyouActionChangeFavorites");
            mService.sendBroadcast(intent);
            // View state 12 sends status 0 to the tab view; other states get the favorites-refresh
            // broadcast. Status 23 follows in either case.
            if (mService.sm.getViewState() == 12) {
                mService.getRefresher().sendStatus2TabView(0);
            } else {
                mService.sendBroadcast(new Intent("weiyouFavoritesRefresh"));
            }
            mService.getRefresher().sendStatus2TabView(23);

            // Downloads start after setTransactionSuccessful but before the finally block commits.
            // They use ActionType 33 and priority 6, the same values processRecentBuddies gives
            // the uploader.
            for (Pair<String, String> pair : mAvatarArray) {
                String weiboId = pair.first;
                String avatarurl = pair.second;
                ContentValues values = new ContentValues();
                values.put("ActionType", 33);
                values.put("UserWeiboId", weiboId);
                values.put("UserAvatarId", avatarurl);
                values.put("priority", 6);
                mService.getConnectionController().launchAvatarDownloader(values);
            }

        } finally {
            mService.getAllTables().db.endTransaction();
        }
    }

    /**
     * Reads weiboid, avatarurl and avatarlocalfile for every favorites row into mAvatarMap,
     * reading avatarlocalfile as a string. An empty table gives no iterations, because isAfterLast
     * is true right after a failed moveToFirst.
     */
    private void queryAllAvatarInfo() {
        Cursor cur = mService.getAllTables().weiFavsTable.query(new String[]{"weiboid", "avatarurl", "avatarlocalfile"}, null, null, null);
        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
            String weiboid = cur.getString(0);
            String url = cur.getString(1);
            String file = cur.getString(2);
            mAvatarMap.put(weiboid, new Pair<String, String>(url, file));
        }
        cur.close();
    }

    /**
     * Looks up the device contact name for each FavoritesNumber_i of the response and stores it in
     * mDisplayNameMap. A repeated number is looked up again and overwrites its entry.
     */
    private void queryAllContactsName(ContentValues res) {
        int count = res.getAsInteger("FavoritesCount");
        for (int i = 0; i < count; i++) {
            String number = res.getAsString("FavoritesNumber" + "_" + i);
            MyLog.d(TAG, "queryAllContatcsName number " + number);
            String displayName = getContactName(number);
            mDisplayNameMap.put(number, displayName);
        }
    }

    /**
     * Queries the contacts provider's phone-lookup URI for the number and returns display_name of
     * the first match, or an empty string when nothing matches. Uri.encode keeps characters such
     * as + and spaces intact in the path. The query needs the READ_CONTACTS permission.
     */
    private String getContactName(String number) {
        Cursor c;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        c = mService.getContentResolver().query(uri, new String[] {
                "display_name"
        }, null,
                null, null);
        String msg = "";
        if (c.moveToFirst()) {
            msg = c.getString(0);
        }
        c.close();
        return msg;
    }
}
