package com.weibo.messenger.receiver;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.weibo.messenger.R;
import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.AbstractTable;
import com.weibo.messenger.table.FavoritesTable;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import java.util.Timer;
import java.util.TimerTask;

public class UIActionReceiver extends ActionReceiver {
    private SharedPreferences mPrefs;
    private ContentValues res;
    private boolean mPrevent = false;
    private Timer notifyServerTimer = null;
    private Timer mQueryOnlineTimer = null;


    private void gridSendGenMsg(Intent intent) {
        long newid = intent.getLongExtra("par1", -1);
        String number = intent.getStringExtra("par2");
        String msgBody = intent.getStringExtra("par3");

        MyLog.d("UIActionReceiver", "Send Periphery Chat Dice SMS "+newid+": " + msgBody + " to " + number);
        
        // When offline, the message is not queued. Its row is set to type 5 and the UI gets a
        // status broadcast for it with progress 1.
        if (!WeiyouService.isOnline() ) {
            ContentValues cv = new ContentValues();
            cv.put("type", 5);
            mService.getAllTables().peripherySmsTable.update(cv, "_id=?",
                    new String[] { Long.toString(newid) });
            
            Intent intent2 = new Intent("weiyouUpdateSmsStatus");
            intent2.putExtra("SmsAddress", number);
            intent2.putExtra("SmsProgress", 1);
            intent2.putExtra("SmsId", new long[] { newid });
            mService.sendBroadcast(intent2);
        } else {
            res = new ContentValues();
            res.put("SmsId", newid);
            res.put("SmsBody", msgBody);
            res.put("SmsAddress", number);
            res.put("CmdNum", 198);
            res.put("ActionType", 187);

            // The packet is queued at priority 6, and weiyouDataPost prompts the queue to be sent.
            mService.addToPriorityQueue(res, 6);
            mService.sendBroadcast(new Intent("weiyouDataPost"));
        }
    }


    private void markRead(Intent intent) {
        int category = intent.getIntExtra("ThreadCategory", 0);
        if (category == 1) {
            multiChatMarkRead(intent);

        } else if (category == 2) {
            mService.getAllTables().weiWishesTable.markWishRead(intent);
        } else if(category == 4) {
            peripherySmsMarkRead(intent);
        } else if (category == 6) {
            poiTopicMultiChatMarkRead(intent);
        } else {
            String number = intent.getStringExtra("par1");
            long[] rawid = intent.getLongArrayExtra("par2");

            res = new ContentValues();
            res.put("ActionType", 25);
            res.put("SmsAddress", number);
            res.put("SmsProgress", 3);

            int noZeroCount = 0;
            for (int i = 0; i < rawid.length; i++) {
                if (rawid[i] > 0) {
                    // Only positive ids are packed, renumbered from 0. Example: {0, 12, 0, 15}
                    // gives SmsRawId_0=12, SmsRawId_1=15, Count=2.
                    res.put("SmsRawId_" + noZeroCount, rawid[i]);
                    noZeroCount++;
                }
            }
            res.put("Count", noZeroCount);

            // Nothing is queued when no id is positive or the OpenReceipt preference is off. The
            // preference is on by default.
            if (noZeroCount > 0 && mPrefs.getBoolean("OpenReceipt", true)) {
                mService.addToPriorityQueue(res, 6);
                mService.sendBroadcast(new Intent("weiyouDataPost"));
            }
        }
    }


    private void sendFeedBack(Intent intent) {

        // The offline check returns before anything is stored, so no local message is left behind.
        if (isOfflineSendNetworkFailIntentBack(22))
            return;

        mService.getRefresher().sendStatus2TabView(43);

        String msg = intent.getStringExtra("par1");
        boolean isChecked = intent.getBooleanExtra("IsPostWeibo", true);
        String officialid = mService.getString(R.string.official_account_id);
        // The feedback is stored as a normal message to the official account first, so its id can
        // go in the queued packet.
        long newid = mService.getAllTables().sendSms(officialid, msg, "", 0, "");

        res = new ContentValues();
        res.put("SmsId", newid);
        res.put("SmsBody", msg);
        res.put("IsFromFeedback", true);
        res.put("IsPostWeibo", isChecked);
        res.put("SmsAddress", officialid);
        res.put("CmdNum", 2);
        res.put("ActionType", 3);

        mService.addToPriorityQueue(res, 6);
        mService.sendBroadcast(new Intent("weiyouDataPost"));

        // IsPostWeibo defaults to true. This upload goes straight to the uploader and does not
        // pass through the priority queue.
        if (isChecked) { // Post weibo now...
            MyLog.d("UIActionReceiver", "Post weibo " + msg);
            ContentValues pkt = new ContentValues();
            pkt.put("ActionType", 48);
            pkt.put("SmsBody", msg);
            pkt.put("SessionID", XmsConn.getSessionId(mService));

            mService.getConnectionController().launchUploader(pkt);
        }
    }

    private void clearHistory(Intent intent) {
        try {
            Cursor cur = mService.getAllTables().weiSmsTable.query(new String[] {
                    "body",
                    "subject" }, "protocol!=?", new String[] { Integer
                    .toString(0) }, null);
            cur.moveToFirst();
            // Files named by body and subject of non-zero protocol rows are deleted while the rows
            // still exist. Once the rows are deleted below, those paths are lost.
            while (!cur.isAfterLast()) {
                FileUtil.deleteFile(cur.getString(0)); // Item 0 is the Body Column...
                FileUtil.deleteFile(cur.getString(1)); // Item 1 is the Subject Column...
                cur.moveToNext();
            }
            cur.close();

            cur = mService.getAllTables().weiMultiSmsTable.query(new String[] {
                    "body", "subject" },
                    "protocol!=?", new String[] { Integer.toString(0) }, null);

            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                FileUtil.deleteFile(cur.getString(0)); // Item 0 is the Body Column...
                FileUtil.deleteFile(cur.getString(1)); // Item 1 is the Subject Column...
                cur.moveToNext();
            }
            cur.close();

            // The last private message id is saved before the tables are emptied, while it can
            // still be read from them.
            mService.mPrefs.edit()
                    .putLong("offlineMsgMaxGid", mService.getAllTables().getLastPrivateMsgId())
                    .commit();

            // All table clears commit or roll back together. Preference writes inside the
            // transaction are not rolled back with it.
            mService.getAllTables().db.beginTransaction();
            mService.getAllTables().weiThreadsTable.delete(null, null);
            mService.getAllTables().weiSmsTable.delete(null, null);
            mService.getAllTables().weiAttTable.delete(null, null);

            // Multi-chat rows are kept but reset. The same values reset the poi topic chats too.
            ContentValues cv = new ContentValues();
            cv.put("visible", 1);
            cv.put("last_sms_id", -1);
            cv.put("unread_count", 0);
            mService.getAllTables().weiMultiChatsTable.update(cv, null, null);
            mService.getAllTables().weiMultiAttTable.delete(null, null);
            mService.getAllTables().weiMultiSmsTable.delete(null, null);
            
            mService.getAllTables().poiTopicMultiChatsTable.update(cv, null, null);
            mService.getAllTables().poiTopicAttTable.delete(null, null);
            mService.getAllTables().poiTopicSmsTable.delete(null, null);

            mService.getAllTables().weiWishesTable.clearAlltheWishes();

            mService.getAllTables().friendAssistantTable.delete(null, null);
            mService.getAllTables().multiNotifyTable.delete(null, null);

            mService.mCoordinate.edit().putLong("grid_last_smsid", -1).commit();
            mService.mCoordinate.edit().putInt("grid_visible", 1).commit();
            mService.getAllTables().peripheryAttTable.delete(null, null);
            mService.getAllTables().peripherySmsTable.delete(null, null);

            mService.getAllTables().db.setTransactionSuccessful();

            mService.mRunnings.edit().remove("SmsBody").commit();
            mService.mRunnings.edit().remove("SmsSubject").commit();
            mService.mRunnings.edit().remove("SmsProtocol").commit();
            mService.mRunnings.edit().remove("SmsProtocol").commit();
            mService.mDraft.edit().clear().commit();
        } finally {
            mService.getAllTables().db.endTransaction();
        }

        // The refresh and the finish broadcast run only if every step above succeeded.
        mService.getRefresher().sendStatus2TabView(23);

        mService.sendBroadcast(new Intent("weiyouActionClearHistoryFinish"));
    }

    private void cancelAudio(Intent intent) {
        int category = intent.getIntExtra("ThreadCategory", 0);
        // Categories 1, 4 and 6 use the multi-chat cancel path.
        if (category == 1
				|| category == 4
				|| category == 6) {
            cancelMultipleAudio(intent);
        } else {
            long lid = intent.getLongExtra("SmsId", -1);
            String number = intent.getStringExtra("SmsAddress");

            // An SmsId of -1 means there is nothing to cancel; only the finish broadcast is sent.
            if (lid != -1) {
                mService.getAllTables().deleteOneSms(lid, number);

                mService.getAllTables().weiAttTable.delete(
                        "attachment_id=?", new String[] { Long.toString(lid) });

                // The cancel is sent as a zero-length attachment packet for the same attachment
                // id. It has offsets 0/0, a 16-byte checksum left all zero and duration 65535.
                byte[] emptyContent = new byte[0];
                byte[] emptyChecksum = new byte[16];

                // insert the 0 length packet as the cancel message into the db.
                ContentValues pkt = new ContentValues();
                pkt.put("offset_first", 0);
                pkt.put("offset_last", 0);
                pkt.put("body", emptyContent);
                pkt.put("subject", "");
                pkt.put("address", number);
                pkt.put("attachment_id", lid);
                pkt.put("total", 0);
                pkt.put("checksum", emptyChecksum);
                pkt.put("duration", 65535);
                pkt.put("file_name", "");
                pkt.put("protocol", 2);
                // The cancel packet is stored in the attachment table and also queued below, with
                // the same fields.
                long result = mService.getAllTables().weiAttTable.insert(pkt);
                MyLog.d("UIActionReceiver", "Insert cancel message into attachtable result " + result);

                res = new ContentValues();
                res.put("CmdNum", 34);
                res.put("ActionType", 3);
                res.put("SmsId", lid);
                res.put("SmsProtocol", 2);
                res.put("SmsAddress", number);

                res.put("SmsSubject", "");
                res.put("SmsFileName", "");
                res.put("ContentSize", 0);
                res.put("duration", 65535);
                res.put("CheckSum", emptyChecksum);
                res.put("OffsetFirst", 0);
                res.put("OffsetLast", 0);
                res.put("SmsBody", emptyContent);
                res.put("PATH", "");

                mService.addToPriorityQueue(res, 6);
                mService.sendBroadcast(new Intent("weiyouDataPost"));
            }

            mService.sendBroadcast(new Intent("weiyouActionCancelAudioFinish"));
        }
    }


    private void loadMoreSms(Intent intent) {
        int category = intent.getIntExtra("ThreadCategory", 0);
        if (category == 4) {
            loadMorePeripherySms(intent);
        } else {
            String number = intent.getStringExtra("SmsAddress");
            long maxid = intent.getLongExtra("MaxId", 0);
            boolean ismore = intent.getBooleanExtra("ismore", true);
            Cursor cur = mService.getAllTables().weiSmsTable.query(new String[] { "global_id" },
                    "address=?"
                            + (maxid > 0 ? (" AND global_id<=" + maxid) : "" ),
                    new String[] { number },
                    "global_id DESC  LIMIT  21");

            ContentValues packet = new ContentValues();
            packet.put("ActionType", 43);
            packet.put("UserWeiboId", XmsConn.getWeiboId(mService));
            packet.put("SessionID", XmsConn.getSessionId(mService));
            packet.put("ismore", ismore);

            int index = 0;
            long sinceid = 0;
            StringBuilder idarr = new StringBuilder("");

            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                if (index > 0) {
                    idarr.append(",");
                }
                idarr.append(cur.getLong(0));
                sinceid = cur.getLong(0);

                index++;
                cur.moveToNext();
            }

            packet.put("SmsAddress", number);
            packet.put("MaxId", maxid);
            // Rows come back newest first, so sinceid ends as the smallest global_id read. It is
            // sent only when exactly 20 rows were read; any other count sends 0.
            packet.put("SinceId", index == 20 ? sinceid : 0);

            packet.put("SmsId", idarr.toString());
            packet.put("priority", 6);

            mService.getConnectionController().launchUploader(packet);
            cur.close();
        }
    }


    private void frontBackSwitch(Intent intent) {
        int code = intent.getIntExtra("RespCode", 0);

        MyLog.d("UIActionReceiver", "Notify server recv process status " + code);
        switch (code) {
            case 0:
                // A pending timer means the delayed background status (1) was never sent.
                // Cancelling it is enough, and the server is not told about the foreground.
                if (notifyServerTimer != null) {
                    notifyServerTimer.cancel();
                    // A cancelled java.util.Timer can't schedule again, so the field is cleared
                    // and a new Timer is made next time.
                    notifyServerTimer = null;
                } else {
                    notifyServerFrontBackStatus(0);
                }

                mService.getConnectionController().setBackgroundMode(false);
                WeiyouService.nm.cancel(3);
                break;
            case 1:
                if (mQueryOnlineTimer != null) {
                    mQueryOnlineTimer.cancel();
                    mQueryOnlineTimer = null;
                }

                if (mService.getConnectionController().isQuickLogout()) {
                    MyLog.w("UIActionReceiver", "Is Quick logout, no need to show background logo");
                } else {
                    mService.getConnectionController().setBackgroundMode(true);
                    mService.getConnectionController().showBackgroundNotification();

                    if (notifyServerTimer == null)
                        notifyServerTimer = new Timer();

                    // Background status goes out 5 s late, so a quick return to the foreground
                    // (code 0) or code 3 can cancel it before it is sent.
                    notifyServerTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            notifyServerFrontBackStatus(1);
                        }
                    }, 5000L);
                } 
                break;
            case 2:
                mPrevent = true;
                break;
            case 3:
                if (notifyServerTimer != null) {
                    notifyServerTimer.cancel();
                    notifyServerTimer = null;
                }

                break;
        }
    }

    private void downloadAvatar(Intent intent) {
        FavoritesTable weiFavsTable = mService.getAllTables().weiFavsTable;

        int userType = intent.getIntExtra("UserType", 1);

        AbstractTable table;

        // UserType defaults to 1, which like any other value besides 3 and 4 reads from the
        // favorites table.
        switch (userType) {
            case 3:
                table = mService.getAllTables().weiNickSearchTable;
                break;
            case 4:
                table = mService.getAllTables().friendAssistantTable;
                break;
            default:
                table = mService.getAllTables().weiFavsTable;
                break;
        }

        String jid = intent.getStringExtra("GlobalId");
        String avatarsize = intent.getStringExtra("AvatarSize");
        String whereClause = "weiboid=?";
        String[] whereArgs = new String[] {
            jid
        };

        Cursor cur = table.query(
                        new String[] {
                                "flag",
                                "avatarurl"
                        },
                        whereClause, whereArgs, null);

        if (cur.moveToFirst()) {
            int flag = cur.getInt(0);
            String url = StringUtil.parseNull(cur.getString(1));

            // the avatar is already being downloaded
            if ((flag & 0x20) == 0x20) {
                cur.close();
                return;
            }

            // An avatar url of length 0 or 1 is taken as having no avatar.
            if (url.length() <= 1) {
                cur.close();
                return;
            }

            ContentValues cv = new ContentValues();
            cv.put("flag", flag | 0x20 );

            table.update(cv, whereClause, whereArgs);

            MyLog.d("UIActionReceiver", "Notify to download avatar weiboid " + jid + " " + url);
            // This local shadows the res field, so the field keeps its last value.
            ContentValues res = new ContentValues();
            res.put("ActionType", 33);
            res.put("UserWeiboId", jid);
            res.put("UserAvatarId", url);
            res.put("AvatarSize", avatarsize);
            res.put("UserType", userType);
            res.put("MucId", StringUtil.parseNull(intent.getStringExtra("MucId")));
            
            res.put("priority", 6);
            mService.getConnectionController().launchAvatarDownloader(res);
        }

        cur.close();
    }    

    private void sendBigWish(Intent intent){
        try {
            // When offline, nothing is stored and only the fail broadcast is sent.
            if (!WeiyouService.isOnline()) {
                // Send intent back to the UI. Can't send ...
                mService.sendBroadcast(new Intent("weiyouActionWishSendFail"));
                return;
            }

            String[] idArray = intent.getStringArrayExtra("SmsAddress");
            String savePath = intent.getStringExtra("SmsBody");
            int protocol = intent.getIntExtra("SmsProtocol", 0);
            // Background defaults to 1 when the extra is absent.
            long background = intent.getLongExtra("Background", 1L);
            String subject = StringUtil.parseNull(intent.getStringExtra("SmsSubject")); // Send subject.

            int duration = UIUtil.getFileDuration(protocol, savePath);
            byte[] content = StringUtil.readByteArrayFromFile(savePath);

            String name = StringUtil.getByteArrayMD5String(content) + Sms.getProtocolSuffix(protocol);
            long rawidS = mService.getAllTables().sendWishes(idArray, savePath, subject, protocol, System
                    .currentTimeMillis(), background);
            res = new ContentValues();

            res.put("CmdNum", 145);
            res.put("ActionType", 63);
            res.put("SmsId", rawidS);
            res.put("SmsProtocol", protocol);
            res.put("IdCount", idArray.length);
            res.put("Background", background);
            for (int i = 0; i < idArray.length; i++) {
                res.put("UserWeiboId_" + i, idArray[i]);
            }
            res.put("SmsSubject", subject);
            res.put("SmsFileName", name);
            res.put("ContentSize", content.length);

            int blocksize = 4096;
            // The first block is capped at 4096 bytes. A smaller file fits whole in it, so
            // OffsetLast equals its length.
            int offset_last = blocksize > content.length ? content.length : blocksize;
            res.put("OffsetFirst", 0);
            res.put("OffsetLast", offset_last);

            res.put("SmsBody", StringUtil.copyOfRange(content, 0, offset_last));

            // number of blocks needed to hold the whole content
            int step = (content.length - 1) / blocksize + 1;

            // The queued packet carries only the first block. It gets the real duration only when
            // that block is also the last one.
            res.put("duration", step == 1 ? duration : 0);

            int end = 0;
            MyLog.d("UIActionReceiver", "Step " + step + " size " + content.length + " " + savePath);

            // Every block, the first included, goes into the wishes attachment table. Only the
            // subject on the first and last blocks and the duration on the last block let the
            // whole be rebuilt.
            for (int i = 0; i < step; i++) {
                int begin = end;
                end = begin + blocksize < content.length ? begin + blocksize : content.length;

                ContentValues pkt = new ContentValues();
                pkt.put("offset_first", begin);
                pkt.put("offset_last", end);
                pkt.put("body", StringUtil.copyOfRange(content, begin, end));
                pkt.put("subject", i == 0 || i == step - 1 ? subject
                        : "");
                pkt.put("attachment_id", rawidS);
                pkt.put("total", content.length);

                pkt.put("duration", i == step - 1 ? duration : 0);
                pkt.put("file_name", name);
                pkt.put("protocol", protocol);

                mService.getAllTables().weiWishesAttTable.insert(pkt);
            }

            mService.addToPriorityQueue(res, 6);
            mService.sendBroadcast(new Intent("weiyouDataPost"));
        } catch (Throwable t) {
            ErrLog.getInstance().e("UIActionReceiver", "onReceive", t);
        }

    }


}
