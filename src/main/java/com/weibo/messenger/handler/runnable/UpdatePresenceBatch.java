/*
 * Applies a batch of presence updates, carried in one ContentValues, to the favorites table inside
 * a single database transaction. It then broadcasts the whole batch so listeners can refresh.
 * Entry i is read from "FavoritesNumber_i", "UserStatus_i" and "UserStatusResource_i", for i from
 * 0 to "Count" minus one. A row for that weibo id is updated if one exists and inserted otherwise.
 * When an entry matches the stored "phoneno" preference and the chat view is showing, an extra
 * broadcast refreshes the chat box.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.view.cropimage.Util;

public class UpdatePresenceBatch extends UpdateRunnable implements Runnable
{
    private static final String TAG = "UpdatePresenceBatch";

    /**
     * Only the service and result reach UpdateRunnable; the thread id is not kept.
     */
    public UpdatePresenceBatch(int threadId, ContentValues result, Context service)
    {
        super(service, result);
    }

    /**
     * Used only to test whether a row exists for the weibo id; the selected columns are never
     * read.
     */
    private static final String[] PROJECTION = new String[] { "nick", "status" };

    public void run()
    {
        ContentValues cv;
        try
        {
            // Opened before the loop so that every insert and update in the batch commits
            // together; the finally block closes it.
            mService.getAllTables().db.beginTransaction();

            int count = mResult.getAsInteger("Count");
            String number, status_resource;
            int user_status;
            for (int i = 0; i < count; i++)
            {
                number = mResult.getAsString("FavoritesNumber_" + i);
                user_status = mResult.getAsInteger("UserStatus_" + i);
                status_resource = mResult.getAsString("UserStatusResource_" + i);
                // Entries with a null or empty number are skipped entirely: no table write and no
                // chat refresh.
                if (number != null && number.length() != 0)
                {
                    cv = new ContentValues();
                    cv.put("statustext", status_resource);
                    cv.put("status", user_status);

                    Cursor cur = mService.getAllTables().weiFavsTable.query(PROJECTION, "weiboid=?", new String[] { number },
                            null);
                    // With no row yet, the status is inserted with friend set to 3 and the weibo
                    // id, so a status report for an unknown user still creates a favorites row.
                    if (cur.getCount() == 0)
                    {
                        cv.put("friend", 3);
                        cv.put("weiboid", number);
                        mService.getAllTables().weiFavsTable.insert(cv);
                        MyLog.d(TAG, "Insert Status notify number " + number + " status " + user_status + " resource " + status_resource);
                    }
                    else
                    {
                        mService.getAllTables().weiFavsTable.update(cv, "weiboid=?", new String[] { number });
                        MyLog.d(TAG, "Update Status notify number " + number + " status " + user_status);
                    }

                    cur.close();
                    
                    boolean isChatsBoxAliveAndRight = false;
                    // The "phoneno" preference defaults to empty, so an entry triggers the chat
                    // refresh only when it names that number and the chat view is on.
                    if (mService.mPrefs.getString("phoneno", "").equals(number) && Util.isChatViewOn(mService)) {
                        isChatsBoxAliveAndRight = true;
                    }
                    MyLog.d(TAG, "isChatsBoxAliveAndRight " + isChatsBoxAliveAndRight);
                    if (isChatsBoxAliveAndRight) {
                        mService.sendBroadcast(new Intent("weiyouActionChatsBoxContentRefresh"));
                    }
                }
            }

            Intent intent = new Intent("weiyouActionFavsStatusRefresh");
            intent.putExtra("ContentValue", mResult);
            mService.sendBroadcast(intent);
            // Marked successful only after the loop and the broadcast finish. Any throwable skips
            // this line, so endTransaction in finally rolls back the whole batch.
            mService.getAllTables().db.setTransactionSuccessful();
        }
        catch (Throwable e)
        {
            ErrLog.getInstance().e(TAG, "run", e);
        }
        finally
        {
            mService.getAllTables().db.endTransaction();
        }
    }

}
