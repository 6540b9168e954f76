/*
 * Handles the server's reply to a contacts upload. On response code 0, one database transaction
 * does four things: it seeds the mobile favourites table once, merges two lists of returned
 * accounts into the favourites table (update when the weibo id already exists, insert otherwise),
 * tags matching phone rows with their weibo id, and deletes the packed unsynced contacts. The
 * finish intent is broadcast from the finally block on every path, including errors and
 * exceptions. Code 99 with error 0x1102 cancels long-poll work and broadcasts a forced exit.
 */
package com.weibo.messenger.net.resprocesser;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.HanziToPinyin;

public class SyncContactsNewProcesser extends ResponseProcesser {

    private static final String TAG = "SyncContactsNewProcesser";
    /**
     * Preferences file "PerfRunningInfo"; here it only holds the one-time "isMobileContactsNull"
     * flag.
     */
    private SharedPreferences mRunnings;

    public SyncContactsNewProcesser(Context service) {
        mService = (WeiyouService) service;
        mRunnings = mService.getSharedPreferences("PerfRunningInfo", Context.MODE_PRIVATE);
    }

    @Override
    public void process(ContentValues respData) {
        // Created before the try so the finally block can always broadcast it;
        // "just_finish_upload" is added only on success.
        Intent intent = new Intent("weiyouActionGetContactsFavsListFnish");

        try {
            int i, len;

            // Polled before the response code is read, so the queue head is removed even when the
            // code is an error or reading it throws.
            mService.pollFromPriorityQueue();

            // Unboxing a missing "RespCode" throws, which the catch below logs; the finish intent
            // is still sent.
            int respCode = respData.getAsInteger("RespCode");
            if (respCode == 0) {

                intent.putExtra("just_finish_upload", true);

                // Only setTransactionSuccessful below commits this batch; an exception in any loop
                // leaves it unmarked, so endTransaction in finally rolls every change back.
                mService.getAllTables().db.beginTransaction();

                // execute only once
                if (mRunnings.getBoolean("isMobileContactsNull", true)) {
                    // The flag defaults to true, so the first successful sync seeds the table and
                    // later syncs skip this step.
                    mService.getAllTables().weiMobileFavsTable.initForMobileFavs(
                            mService.getContentResolver());
                    SharedPreferences.Editor editor = mRunnings.edit();
                    editor.putBoolean("isMobileContactsNull", false);
                    editor.commit();
                }

                // weiyou contacts
                len = respData.getAsInteger("weiyou_count");
                // The first list uses keys with a single underscore and index suffix, e.g.
                // "UserWeiboId_0" up to "UserWeiboId_" + (len - 1).
                for (i = 0; i < len; ++i) {
                    ContentValues val;
                    String phoneNo = respData.getAsString("ContactsNumber_" + i);
                    long weiboid = respData.getAsLong("UserWeiboId_" + i);
                    String name = respData.getAsString("UserNick_" + i);
                    int isfriend = respData.getAsInteger("IsFavoriteAlready_" + i);

                    // Skips the logged-in account itself, compared as strings.
                    if (XmsConn.getWeiboId(mService).equals(Long.toString(weiboid))) {
                        continue;
                    }

                    val = new ContentValues();

                    // weibo_id should be string
                    val.put("weiboid", String.valueOf(weiboid));
                    // At this point val holds only weiboid, so mobile-favourite rows with this
                    // phone number get just their weiboid set; the other fields are added
                    // afterwards.
                    mService.getAllTables().weiMobileFavsTable.update(val,
                            "phoneno=?", new String[] {phoneNo});

                    val.put("isweibo", 0);
                    // IsFavoriteAlready 0 stores isfriend 1, and any other value stores 0.
                    if (isfriend == 0) {
                        // friend
                        val.put("isfriend", 1);
                    } else {
                        // fav
                        val.put("isfriend", 0);
                    }
                    val.put("phoneno", phoneNo);
                    val.put("name", name);
                    val.put("nick", name);
                    // Stored as the pinyin of the name followed by the name itself.
                    val.put("pinyin", HanziToPinyin.getInstance().getPinyin(name) + name);

                    // Upsert keyed by the weibo id string.
                    if (mService.getAllTables().weiFavsTable.isWeiboIdExist(String.valueOf(weiboid))) {
                        mService.getAllTables().weiFavsTable.update( val,
                                "weiboid=?", new String[] {String.valueOf(weiboid)});
                    } else {
                        mService.getAllTables().weiFavsTable.insert(val);
                    }
                }

                // weibo friends
                len = respData.getAsInteger("weibo_count");
                for (i = 0; i < len; ++i) {
                    ContentValues val;
                    // The second list uses double-underscore keys and carries a relation type
                    // instead of a favourite flag.
                    String phoneNo  = respData.getAsString("ContactsNumber__" + i);
                    long weiboid = respData.getAsLong("UserWeiboId__" + i);
                    int type = respData.getAsInteger("type__" + i);
                    String name = respData.getAsString("UserNick__" + i);

                    if (XmsConn.getWeiboId(mService).equals(Long.toString(weiboid))) {
                        continue;
                    }

                    // map the server relation type to the local friend value
                    switch (type) {
                    // Server type 1 stays 1, 2 stays 2, 3 becomes 0, and anything else becomes 3;
                    // e.g. type 7 is stored as friend 3.
                    case 1:
                        type = 1;
                        break;
                    case 2:
                        type = 2;
                        break;
                    case 3:
                        type = 0;
                        break;
                    default:
                        type =  3;
                        break;
                    }

                    val = new ContentValues();
                    // weibo_id should be string
                    val.put("weiboid", String.valueOf(weiboid));
                    mService.getAllTables().weiMobileFavsTable.update(val,
                            "phoneno=?", new String[] {phoneNo});

                    val.put("phoneno", phoneNo);
                    val.put("friend", type);
                    val.put("name", name);
                    val.put("nick", name);
                    val.put("pinyin", HanziToPinyin.getInstance().getPinyin(name) + name);

                    if (mService.getAllTables().weiFavsTable.isWeiboIdExist(String.valueOf(weiboid))) {
                        mService.getAllTables().weiFavsTable.update(val,
                                "weiboid=?", new String[] {String.valueOf(weiboid)});
                    } else {
                        mService.getAllTables().weiFavsTable.insert(val);
                    }
                }

                // delete the packed contacts
                mService.getAllTables().unSyncContactsTable.delete("is_pack=1", null);

                mService.getAllTables().db.setTransactionSuccessful();

                MyLog.d(TAG, "finish contacts sync");
            } else {
                if (respCode == 99) {
                    Integer error = respData.getAsInteger("error");
                    if (error != null && error == 0x1102) {
                        mService.getLongPoll().mobileCancelTasks();
                        mService.getLongPoll().cancelReloginTimer();
                        Intent exitIntent = new Intent("weiyouActionForceExit");
                        exitIntent.putExtra("CmdNum", 0x1102);
                        mService.sendBroadcast(exitIntent);
                        MyLog.d(TAG, "Client is forced offline!");
                    }
                }
                MyLog.d(TAG, "- resp code is " + respCode);
            }
        } catch (Exception e) {
            MyLog.e(TAG, "SyncContactsNewProcesser-process()", e);
        } finally {
            // Sent before endTransaction runs, so receivers are notified before the batch is
            // committed.
            mService.sendBroadcast(intent);
            // Needed because the error path never begins a transaction.
            if (mService.getAllTables().db.inTransaction()) {
                mService.getAllTables().db.endTransaction();
            }
        }
    }
}
