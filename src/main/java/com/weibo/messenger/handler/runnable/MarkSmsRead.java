/*
 * Marks local messages read for a list of server global ids. Each GlobalId key is mapped to a
 * local id through smsIdMap, and each id found adds an _id=? term, joined by OR, to mWhere, along
 * with its argument. A single content resolver update then sets read to DBConst.READ.
 * addSmsShieldNum is called with 1 before the update and with the negated returned value if no row
 * changed or the update threw, and message notifications are cleared afterwards.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;

import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.table.DBConst;

/**
 * 将给定global_id对应的本地短信标记为已读
 */
public class MarkSmsRead extends UpdateRunnable {
    private static final String TAG = "MarkSmsRead";

    private String mWhere = "";
    private String[] mTmpArgs = null;
    private String[] mSelectionArgs = null;
    /**
     * The condition appended to mWhere once for each matched id.
     */
    private String mColumn = "_id=?";
    /**
     * Read from ItemCount in the constructor, which throws if that key is missing; it also sizes
     * mTmpArgs.
     */
    private int mItemCount = 0;
    /**
     * Counts the matched ids; it is both the next free slot in mTmpArgs and the test for whether
     * mWhere needs an OR.
     */
    private int mMarkCount = 0;

    public MarkSmsRead(int cmd, ContentValues res, Context ct) {
        super(ct, res);
        mItemCount = res.getAsInteger("ItemCount");
        mTmpArgs = new String[mItemCount];
    }

    @Override
    public void run() {
        try {
        	//1.查看是否有需要标记为已读的消息，更新mWhere
            long gId, lId;
            for (int i = 0; i < mItemCount ; i++) {
                gId = mResult.getAsLong("GlobalId" + i);
                lId = mService.getAllTables().smsIdMap.getLocalId(gId);
                // -1 means there is no local message for that global id, so the id is skipped.
                if (lId != -1L) {
                    insertIntoUpdateClause(mMarkCount, lId);
                    mMarkCount++;
                }
            }

            //2. 若不需要标记，则不进行更新了
            if (mMarkCount == 0) {
                // Nothing matched, so there is no update, counter change or notification clearing.
                return;
            }
            // mTmpArgs has unused slots when some ids did not match; copying the first mMarkCount
            // keeps the argument count equal to the number of ? in mWhere. For example, 3 items
            // with 2 matches give 2 arguments for "_id=? OR _id=?".
            mSelectionArgs = new String[mMarkCount];
            for (int i = 0; i < mMarkCount; i++) {
                mSelectionArgs[i] = mTmpArgs[i];
            }

            //3.具体更新
            int smsInc = 0;
            try {
                // smsNum增量
                smsInc = mService.addSmsShieldNum(1);
                ContentValues updCV = new ContentValues();
                updCV.put("read", DBConst.READ);
                if (mService.getContentResolver().update(Sms.CONTENT_URI, updCV, mWhere, mSelectionArgs) < 1) {
                    // 如果没有真实的更新，恢复增量
                    mService.addSmsShieldNum(-smsInc);
                }
            } catch (Throwable t) {
                mService.addSmsShieldNum(-smsInc);
                // Rethrown to the outer handler, which logs it and skips clearing notifications.
                throw t;
            }
            mService.clearSmsNotifications(true);
        } catch (Throwable t) {
            ErrLog.getInstance().e(TAG, "run", t);
        }
    }

    /**
     * Must be called before mMarkCount is incremented, because the count decides whether an OR
     * prefix is needed.
     */
    private void insertIntoUpdateClause(int mindex, long localId) {
        if (mMarkCount == 0) {
            mWhere = mWhere + mColumn;
        } else {
            mWhere = mWhere + " OR " + mColumn;
        }
        mTmpArgs[mindex] = Long.toString(localId);
    }
}
