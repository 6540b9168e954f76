/*
 * Imports a page of nearby-chat direct messages from a server result into the local database, then
 * tells the UI how it went. run() begins a database transaction, reads the "direct_messages" JSON
 * and passes each message to parseMucMessage. It commits only when the server code is 0. Its
 * finally block always sends a broadcast and then ends the transaction. parseMucMessage skips
 * messages whose global id is already stored, builds a periphery-chat row with text or attachment
 * columns chosen by protocol, inserts it, and starts a download for protocols 1, 3 and 4 once the
 * insert gives a positive id.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.DBConst;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPeripheryDmMessageList extends UpdateRunnable implements Runnable {
    private final static String TAG = "GetPeripheryDmMessgeList";

    public GetPeripheryDmMessageList(int cmd, ContentValues res, Context ct) {
        super(ct, res);
    }

    @Override
    public void run() {
        // Stays -1 unless code is 0 and the messages array was read; it is sent as the "Count"
        // extra.
        int count = -1;
        /* Update the messages */
        boolean isMore = mResult.getAsBoolean("ismore");
        // Stays -1 when "messages" is null or parsing fails before getInt. For example, a null
        // "messages" returns early, but finally still runs with code -1, so the failure broadcast
        // goes out and nothing is committed.
        int code = -1;
        try {
            mService.getAllTables().db.beginTransaction();
            String jsonStr = mResult.getAsString("direct_messages");
            JSONObject jsobject = new JSONObject(jsonStr);
            if (jsobject.isNull("messages")) {
                return;
            }

            code = jsobject.getInt("code");
            if (code == 0) {
                JSONArray jarray = jsobject.getJSONArray("messages");
                count = jarray.length();
                MyLog.d(TAG, "messagecount " + count);
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject jsonItem = jarray.getJSONObject(i);
                    // Every item is stored with the read state DBConst.READ. A bad item is caught
                    // inside parseMucMessage, so the loop goes on to the next one.
                    parseMucMessage(jsonItem, mService, DBConst.READ);
                }
                // Marked only after the whole loop, so an exception while reading the array leaves
                // the batch uncommitted.
                mService.getAllTables().db.setTransactionSuccessful();
            }

        } catch (Throwable t) {
            MyLog.e(TAG, "run", t);
        } finally {
            if (code == 0) {
                Intent intent = new Intent("weiyouActionLoadMoreConversation");
                intent.putExtra("Count", count);
                intent.putExtra("ismore", isMore);
                intent.putExtra("code", code);
                mService.sendBroadcast(intent);
            } else {
                Intent intent = new Intent("weiyouActionCloundsFailure");
                intent.putExtra("ismore", isMore);
                mService.sendBroadcast(intent);
            }
            // Ends the transaction, keeping this batch's inserts only if setTransactionSuccessful
            // was reached; otherwise they are rolled back.
            mService.getAllTables().db.endTransaction();
        }
    }

    /**
     * Stores one message. The read argument sets the read column for every protocol except 2.
     */
    public static void parseMucMessage(JSONObject jsonItem, WeiyouService mService, int read) {

        ContentValues res;

        try {
            // Unboxing getAsLong on a missing key throws, and the outer catch turns that into a
            // skipped message.
            res = mService.jsonParser.parse(jsonItem, 193);
            long rawid = res.getAsLong("SmsRawId");
            long globalid = res.getAsLong("GlobalId");
            long date = res.getAsLong("SmsDate");
            String text = res.getAsString("text");
            String senderid = res.getAsString("SmsSender");
            String msgtype = res.getAsString("type");

            // first we check global id message is sent before
            if (mService.getAllTables().peripherySmsTable.checkGlobalidSms(globalid) == false) {
                String fid = "";
                String name = "";
                long size = 0;
                String thumb = "";
                String sha1 = "";
                // Only the first attachment (suffix _0) is read. With no Count or a Count of 0,
                // the empty and zero defaults are stored.
                if (res.containsKey("Count")) {
                    int count = res.getAsInteger("Count");
                    if (count > 0) {
                        String firstindex = "_0";
                        fid = res.getAsString("fid" + firstindex);
                        name = res.getAsString("name" + firstindex);
                        size = res.getAsLong("size" + firstindex);
                        res.getAsString("type" + firstindex);
                        thumb = res.getAsString("thumbnail" + firstindex);
                        sha1 = res.getAsString("sha1" + firstindex);
                    }
                }
                final int smstype;
                // Type 2 marks messages sent by the current user; type 1 marks messages from
                // anyone else.
                if (senderid.equals(XmsConn.getWeiboId(mService))) {
                    smstype = 2;
                } else {
                    smstype = 1;
                }

                final int protocol = Sms.getProtocol(msgtype);
                MyLog.d(TAG, "Offline Periphery Muc Msg " + msgtype + " " + text + " " + sha1);

                ContentValues cv = new ContentValues();
                // Protocol 0 stores the text as body. Protocols 1-4 store the filename as body and
                // the fid as checksum, with flag 4. Any other protocol is only logged, and the row
                // is still inserted with the shared columns below.
                switch (protocol) {
                    case 0: {
                        cv.put("body", text);
                    }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        cv.put("flag", 4);
                        cv.put("body", name); //filename
                        cv.put("checksum", fid); //oid
                        cv.put("subject", text); //text description is stored in subject
                        cv.put("size", size);
                        cv.put("thumbnail", thumb);
                        cv.put("mid", sha1);
                    }
                        break;
                    default:
                        MyLog.e(TAG, "wrong muc message type " + protocol);
                        break;
                }

                // The address is the stored grid_chat_id, or 0 when none is saved.
                cv.put("address", mService.mCoordinate.getLong("grid_chat_id", 0L));
                cv.put("sender", senderid);
                cv.put("date", date);
                cv.put("type", smstype);
                cv.put("rawId", rawid);
                cv.put("global_id", globalid);
                cv.put("source", 0);
                // Protocol 2 always gets read state 4, whatever read was passed in.
                if (protocol == 2) {
                    cv.put("read", 4);
                } else {
                    cv.put("read", read);
                }
                cv.put("protocol", protocol);

                long smsid = mService.getAllTables().insertOneSmsForPeripheryChat(cv);

                // Protocol 2 and text messages start no download.
                if (protocol == 1 || protocol == 4 || protocol == 3) {
                    // Only start a download when the message was inserted
                    if (smsid > 0) {
                        ContentValues packet = new ContentValues();
                        packet.put("ActionType", 46);
                        packet.put("thumb", thumb);
                        packet.put("SmsId", smsid);
                        packet.put("SmsAddress", mService.mCoordinate.getLong("grid_chat_id", 0L));
                        packet.put("ThreadCategory", 4);
                        packet.put("SessionID", XmsConn.getSessionId(mService));
                        packet.put("priority", 6);
                        mService.getConnectionController().launchDownloader(packet);
                    }

                }

                cv.clear();
            }

        } catch (Throwable t) {
            // Errors are logged and swallowed here, so the caller's loop and transaction carry on.
            MyLog.e(TAG, "GetPeripheryDmMessgeList- parseMucMessage()", t);
        }
    }
}
