/*
 * Base class for sync tasks that work through the service and the legacy Contacts provider. The
 * constructor keeps the context as a WeiyouService and creates a Time in zone Z for timestamps.
 * updateContactTime reads a contact's last_update_time and, when it is unset, stamps it with the
 * current time.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.text.format.Time;

import com.weibo.messenger.service.WeiyouService;

public abstract class SyncRunnable implements Runnable {

    protected WeiyouService mService = null;
    protected Time mTime = null;
    public SyncRunnable(Context ct) {
        // The cast throws ClassCastException unless the context passed in is the WeiyouService
        // itself.
        mService = (WeiyouService) ct;
        mTime = new Time("Z");
    }

    @Override
    public abstract void run();

    /**
     * Returns null when no contact has that id, the stored value when one is present, or else the
     * new stamp it just wrote.
     */
    protected String updateContactTime(long localId) {
        String selection1 = "people._id=" + localId;
        String[] projection1 = new String[] {
            "last_update_time"
        };

        Cursor aCur = mService
                .getContentResolver()
                .query(Contacts.People.CONTENT_URI, projection1, selection1,
                        null, null);
        String lasttime = null;
        if (aCur.moveToFirst() == true && aCur.getCount() > 0) {

            lasttime = aCur.getString(0);

            if (lasttime == null) {
                Uri uri = Uri.withAppendedPath(Contacts.People.CONTENT_URI,
                        Long.toString(localId));
                ContentValues values = new ContentValues();

                mTime.set(System.currentTimeMillis());
                values.put("last_update_time", mTime.toString()
                        .substring(0, 16));

                // shield the contact observer from our own update
                mService.addContactsSheildNum(1);
                // If the update changes no row, the shield count is decremented back, so it counts
                // only writes that actually happened. The stamp is returned in either case.
                if (mService.getContentResolver().update(uri, values,
                        selection1, null) <= 0) {
                    mService.addContactsSheildNum(-1);
                }
                lasttime = mTime.toString().substring(0, 16);

            }
        }

        aCur.close();

        return lasttime;
    }
}
