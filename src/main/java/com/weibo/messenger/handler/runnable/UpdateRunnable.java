/*
 * Base for the handler tasks in this package. It casts the given Context to WeiyouService and
 * keeps it together with the result values that subclasses read in run(). It also offers a helper
 * that reads a contact's "last_update_time" and fills it with the current time when it is empty.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.text.format.Time;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.service.WeiyouService;

public abstract class UpdateRunnable implements Runnable
{
    private static final String TAG = "UpdateRunnable";

    protected WeiyouService mService = null;

    protected ContentValues mResult = null;

    protected Time mTime = null;

    protected UpdateRunnable(Context service, ContentValues result)
    {
        mService = (WeiyouService) service;
        mResult = result;
        mTime = new Time("Z");
    }

    /**
     * Returns the stored last update time of the people row with this id, or null when no row
     * matches. When the row exists but its time is null, writes the first 16 characters of
     * Time.toString() and returns that same value.
     */
    protected String updateContactTime(long id)
    {
        String selection = "people._id=" + id;
        String[] projection = new String[] { "last_update_time" };
        Cursor aCur = mService.getContentResolver().query(Contacts.People.CONTENT_URI, projection, selection, null, null);

        String lasttime = null;
        if (aCur.moveToFirst() && aCur.getCount() > 0)
        {
            lasttime = aCur.getString(0);
            if (lasttime == null)
            {
                Uri uri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, Long.toString(id));
                ContentValues values = new ContentValues();
                mTime.set(System.currentTimeMillis());
                values.put("last_update_time", mTime.toString().substring(0, 16));
                MyLog.d(TAG, "updateContactTime: update contact " + id);
                // The counter is raised before the provider update and lowered again if no rows
                // changed, so it stays raised only for a write that took effect.
                mService.addContactsSheildNum(1);
                if (mService.getContentResolver().update(uri, values, selection, null) <= 0)
                {
                    mService.addContactsSheildNum(-1);
                }
                lasttime = mTime.toString().substring(0, 16);
            }
        }

        aCur.close();
        return lasttime;
    }

    @Override
    public abstract void run();
}
