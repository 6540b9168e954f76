/*
 * Finds SMS messages added, changed or removed on the phone by reading the phone's SMS provider,
 * the lastSync table and the unSync table, all sorted by ascending _id so they can be walked side
 * by side like sorted lists. run() first handles a phone with no messages at all. Otherwise it
 * flags unSync rows whose message is gone (unsyncDiff), then brings lastSync in line with the
 * phone (syncdiff, or a full copy when lastSync is empty), queuing new or changed messages in
 * unSync. mPriority is carried through every insert and ends up in the pack broadcast. A bind
 * check wakes the long-poll object instead of broadcasting.
 */
package com.weibo.messenger.handler.runnable;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.service.WeiyouService;

/**
 * to check the changes mobile made
 *
 * 对比手机短信表、lastSync表和unSync表，把新增或变更的短信放入unSync表等待同步
 *
 * 当前仅仅进行全局sms数据的对比更新，没有处理sms数据其他属性相关为和联系人相关联的信息更新
 *
 */
public class CheckUnSyncSms extends SyncRunnable
{
    private static final String TAG = "CheckUnSyncSms";

    /**
     * Priority passed to each unSync insert; every insert that returns a value other than -1
     * replaces it, and the final value is sent with the pack broadcast.
     */
    private int mPriority = 0;
    /**
     * When true, run() ends by notifying the long-poll object and sends no pack request.
     */
    private boolean mIsBindCheck = false;

    public CheckUnSyncSms(int action, Context ct, boolean bindCheck)
    {
        super(ct);
        mIsBindCheck = bindCheck;
        // The action argument is not stored. Priority starts at 3 only for a non-bind check while
        // the service reports online; otherwise it is 6. For example, bindCheck=false while online
        // gives 3, and bindCheck=true gives 6.
        mPriority = (!bindCheck && WeiyouService.isOnline()) ? 3 : 6;
    }

    @Override
    public void run()
    {
        try {
            Log.d(TAG, "CheckUnSyncSms - run()");
            // All three cursors must share ascending _id order, because the diff methods decide
            // what was added or removed by comparing the current ids as they advance.
            String orderBy = "_id ASC ";
            Cursor allSmsCur = mService.getContentResolver().query(
                    Sms.CONTENT_URI, null, null, null, orderBy);
            Cursor lastSyncCur = mService.getAllTables().lastSyncSmsTable.query(
                    null, null, null, orderBy);
            // Only unSync rows with _id below this bound take part in the comparison and in the
            // clearing below; rows at or above it are left alone.
            String unSyncSelect="_id<4294967295";
            Cursor unSyncCur = mService.getAllTables().unSyncSmsTable.query(
                    null, unSyncSelect, null, orderBy);
            // An empty phone SMS table means every message is gone, so all unSync rows are flagged
            // for deletion and all lastSync rows are deleted outright.
            if (allSmsCur.getCount() == 0) {
                //当前手机短信表已经全部清空，同时认为lastSycn和相应的unSync列表也应该清空
                if (unSyncCur.getCount() != 0 && unSyncCur.moveToFirst()) {
                    mService.getAllTables().unSyncSmsTable.changeAllFlgToDel(unSyncCur);
                }
                if (lastSyncCur.getCount() != 0 && lastSyncCur.moveToFirst()) {
                    String logStr = "allSmsCur is empty and delete all lastSyncCur!\r\n";
                    logStr = logStr + "allSmsCur count() is " + allSmsCur.getCount() + " ";
                    ErrLog.getInstance().d(TAG, logStr);
                    mService.getAllTables().lastSyncSmsTable.deleteAllRow(lastSyncCur);
                }
            } else {
                //process unsync/all sms tables
                if (unSyncCur.getCount() != 0 && allSmsCur.moveToFirst() &&
                        unSyncCur.moveToFirst())
                    unsyncDiff(allSmsCur, unSyncCur);

                //compare and synchronize last/all sms tables
                //update the last and unsynchronized sms tables
                if (lastSyncCur.getCount() == 0) {
                    // With no lastSync history, every phone message counts as new. Each one is
                    // queued in unSync and is copied into lastSync only when the insert returns a
                    // priority.
                    Log.d(TAG, "lastSync table is empty");
                    if (allSmsCur.moveToFirst()) {
                        try
                        {
                            // A single transaction covers the whole loop so the inserts commit
                            // together. If an exception escapes, endTransaction runs without
                            // setTransactionSuccessful and the batch is rolled back.
                            mService.getAllTables().db.beginTransaction();
                            do
                            {
                                int prio = mService.getAllTables().unSyncSmsTable.insertRowAndPriority(allSmsCur, mPriority);
                                // A return of -1 leaves both mPriority and lastSync unchanged, so
                                // the message is still missing from lastSync and is seen as new
                                // again on the next check.
                                if (prio != -1)
                                {
                                    mPriority = prio;
                                    mService.getAllTables().lastSyncSmsTable.copyRowFromSms(allSmsCur);
                                }
                            } while(allSmsCur.moveToNext());
                            mService.getAllTables().db.setTransactionSuccessful();
                        }
                        finally
                        {
                            mService.getAllTables().db.endTransaction();
                        };
                    }
                } else if (lastSyncCur.getCount() > 0) {
                    if (allSmsCur.moveToFirst() && lastSyncCur.moveToFirst()) {
                        // Both cursors have rows, so syncdiff merges them; it repositions both
                        // cursors to the first row itself.
                        syncdiff(allSmsCur, lastSyncCur);
                    }
                }
            }

            // close all needn't cursor
            allSmsCur.close();
            lastSyncCur.close();
            unSyncCur.close();
            mService.refreshStatusView();

            // notify() must hold the long-poll object's monitor, hence the synchronized block; it
            // wakes a thread waiting on that object.
            if (mIsBindCheck) {
                synchronized(mService.getLongPoll()) {
                    mService.getLongPoll().notify();
                }
            } else {
                // inform the sms runnable to pack
                if (mService.getAllTables().unSyncSmsTable.getRowCount() == 0) {
                    Log.w(TAG, "No new sms need to be sync!");
                } else if (WeiyouService.isOnline()) {
                    Intent ptent = new Intent("weiyouPackSms");
                    // Carries the priority as last returned by a successful insert, or the
                    // constructor's value if none succeeded.
                    ptent.putExtra("priority", mPriority);
                    mService.sendBroadcast(ptent);
                } else {
                    String logStr = "PC client is off line!";
                    Log.w(TAG, logStr);
                    ErrLog.getInstance().d(TAG, logStr);
                }
            }
        } catch (Throwable t) {
            // Any failure is logged here and swallowed, so the caller never sees an exception from
            // run().
            ErrLog.getInstance().e(TAG, "run", t);
        }
    }

    /**
     * both cursors must be moved to first
     * @param aCur
     * @param unSyncCur
     */
    private void unsyncDiff(Cursor aCur, Cursor unSyncCur)
    {
        // Merge-walk over two id-ascending cursors. A phone id above the unSync id means that
        // unSync message no longer exists, so its row is flagged for deletion. A phone id below it
        // only advances the phone cursor, and equal ids advance both. Example: phone 1,3 and
        // unSync 2,3. Id 1<2 advances the phone cursor, 3>2 flags row 2, 3=3 advances both, and
        // the loop ends.
        Boolean aExist = true;
        Boolean bExist = true;
        for (;aExist || bExist;) {
            // The phone cursor is exhausted, so every remaining unSync row from the current
            // position has an id beyond the last phone id, and all of them are flagged at once.
            if (!aExist && bExist) {
                //if aExist is false, all sms data from sms table is moved
                //that means the data in the bCur are older, they are the data that
                //need to be delete
                mService.getAllTables().unSyncSmsTable.changeAllFlgToDel(unSyncCur);
                break;
            }
            else if (aExist && !bExist) {
                //no unsynchronized rows are left to check
            	break;
            }
            else {
                long aId = aCur.getLong(aCur.getColumnIndex("_id"));
                long bId = unSyncCur.getLong(unSyncCur.getColumnIndex("_id"));
                if (aId > bId) {
                    //the sms with id bId is removed from the
                    //phone. the data in the bTable can be deleted
                    mService.getAllTables().unSyncSmsTable.changeRowFlagToDel(bId);
                    bExist = unSyncCur.moveToNext();
                } else if (aId < bId) {
                    //bTable is older than aId
                    aExist = aCur.moveToNext();
                } else {
                    aExist = aCur.moveToNext();
                    bExist = unSyncCur.moveToNext();
                }
                if (!aExist && !bExist) {
                    break;
                }
            }
        }
    }

    /**
     * compares the phone's sms cursor with the last synced cursor
     * @param aCur
     * @param bCur
     */
    private void syncdiff(Cursor aCur, Cursor bCur)
    {
        // Merge-walk of phone SMS (a) against lastSync (b). A lower phone id is a new message, a
        // lower lastSync id is a deleted one, and equal ids are compared by date. Example: phone
        // 1,2,4 and lastSync 1,3 with equal dates for 1. Id 1=1 changes nothing, 2<3 queues 2, 4>3
        // deletes 3 from lastSync and smsIdMap, then lastSync runs out and 4 is queued in the
        // transaction branch.
        Boolean aExist = true;
        Boolean bExist = true;
        if (aCur.moveToFirst() && bCur.moveToFirst()) {
            while(aExist || bExist) {
                if (!aExist && !bExist) {
                    break;
                }
                else if (!aExist && bExist)
                {
                    // The phone cursor is exhausted, so every lastSync row from the current one
                    // onward has no phone message. Each one is deleted together with its smsIdMap
                    // pair.
                    String logStr = "aExist is false, and bExist is true!\r\n";
                    logStr = logStr + "aCur count " + aCur.getCount() + " bCur count "
                            + bCur.getCount() + " \r\n";
                    ErrLog.getInstance().d(TAG, logStr);

                    do
                    {
                        mService.getAllTables().lastSyncSmsTable.deleteRow(bCur);
                        mService.getAllTables().smsIdMap.removePair(bCur.getLong(
                        		bCur.getColumnIndex("_id")));
                    }while(bCur.moveToNext());
                    break;
                }
                else if (aExist && !bExist) {
                    try{
                        // lastSync is exhausted, so every remaining phone row is new and is queued
                        // under one transaction, the same way as the empty-lastSync path in run().
                        mService.getAllTables().db.beginTransaction();
                        do{
	                        int prio = mService.getAllTables().unSyncSmsTable.insertRowAndPriority(aCur, mPriority);
	                        if (prio != -1) {
                                mPriority = prio;
	                            mService.getAllTables().lastSyncSmsTable.copyRowFromSms(aCur);
	                        }
                        }while(aCur.moveToNext());
                        mService.getAllTables().db.setTransactionSuccessful();
                    }finally{
                        mService.getAllTables().db.endTransaction();
                    };
                    break;
                }
                else {
                    long aId = aCur.getLong(aCur.getColumnIndex("_id"));
                    long bId = bCur.getLong(bCur.getColumnIndex("_id"));
                    if (aId < bId) {
                        //当前手机短信列表的id小于lastSync列表的id，视为新增短信，
                        //包括新增在原短信之间以及加在末尾的情形
                        int prio = mService.getAllTables().unSyncSmsTable.insertRowAndPriority(aCur, mPriority);
                        if (prio != -1) {
                            mPriority = prio;
                            mService.getAllTables().lastSyncSmsTable.copyRowFromSms(aCur);
                        }
                        aExist = aCur.moveToNext();
                    }
                    else if (aId > bId) {
                        //lastSync中的这一行在手机短信列表中已被删除，逐行更新
                        mService.getAllTables().lastSyncSmsTable.deleteRow(bCur);
                        mService.getAllTables().smsIdMap.removePair(bId);
                        bExist = bCur.moveToNext();
                    }
                    else {
                    	//when id equals, compare date field
                    	String aDate = aCur.getString(aCur.getColumnIndex("date"));
                    	String bDate = bCur.getString(bCur.getColumnIndex("date"));
                    	// Same id with a different date counts as a replaced message. It is queued
                    	// again, and the old lastSync row and id pair are swapped for the phone
                    	// row only when the insert succeeds. A null phone date throws here and
                    	// ends the run through its catch.
                    	if (! aDate.equals(bDate)) {
                        	//this is a new sms
	                        int prio = mService.getAllTables().unSyncSmsTable.insertRowAndPriority(aCur, mPriority);
	                        if (prio != -1) {
	                            mPriority = prio;
	                            mService.getAllTables().lastSyncSmsTable.deleteRow(bCur);
	                            mService.getAllTables().smsIdMap.removePair(bId);
	                            mService.getAllTables().lastSyncSmsTable.copyRowFromSms(aCur);
	                        }
                    	}

                        //one more sms has been double checked
                        aExist = aCur.moveToNext();
                        bExist = bCur.moveToNext();
                    }
                }
            }
        }
    }
}
