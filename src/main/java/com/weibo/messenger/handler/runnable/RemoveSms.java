/*
 * Deletes from the system SMS provider each message in mResult whose global id has a local id,
 * then drops those ids from smsIdMap and lastSyncSmsTable with the same where clause. The clause
 * is "_id=?" joined with " OR ", one placeholder for each mapped id. Around the provider delete,
 * the service's SMS shield count is raised by one and lowered again if the delete removes nothing
 * or throws.
 */
package com.weibo.messenger.handler.runnable;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.weibo.messenger.contacts.Sms;
import com.weibo.messenger.error.log.ErrLog;
import com.weibo.messenger.service.WeiyouService;

public class RemoveSms extends UpdateRunnable {

    private static final String TAG = "RemoveSms";
            
    /**
     * Built up by insertIntoDeleteClause during run, one placeholder per mapped id.
     */
    private String mWhere = "";
    
    private String[] mSelectionArgs = null;
  	/**
  	 * Sized to ItemCount; only the first mRmCount slots are filled.
  	 */
  	private String[] mTmpArgs = null;

    private String mColumn = "_id=?";

    private int mItemCount = 0;
    private int mRmCount = 0;
    
    public RemoveSms(int cmd, ContentValues res, Context ct) {
        super(ct, res);
        // Unboxing throws in the constructor when ItemCount is absent.
        mItemCount = mResult.getAsInteger("ItemCount");
        mTmpArgs = new String[mItemCount];
    }

    @Override
    public void run() {
        try {
            // format the delete clause for SMS deletion
            for (int i = 0; i < mItemCount; ++i) {
            	// Keys run GlobalId0 to GlobalId(ItemCount-1).
            	long globalId = mResult.getAsLong("GlobalId" + i);
            	// if this id exists in the table, proceed to delete
            	long localId = this.getService().getAllTables().smsIdMap.getLocalId(globalId);            	
            	// -1 marks a global id with no local message, which is skipped; for example
            	// ItemCount 3 with only ids 0 and 2 mapped gives mRmCount 2, clause "_id=? OR
            	// _id=?" and two args.
            	if (localId != -1L) {
            		insertIntoDeleteClause(mRmCount, localId);
            		++mRmCount;
            	}
            }

            // No mapped ids means nothing to delete and no shield change.
            if (mRmCount == 0) {
            	return;
            }

            // Trimmed to mRmCount so the argument count matches the placeholders in mWhere.
            mSelectionArgs = new String[mRmCount];
            for (int i = 0; i < mRmCount; ++i) {
                mSelectionArgs[i] = mTmpArgs[i];
            }
            
            int smsInc = 0;
            try {
            	Log.d(TAG, "----addSmsShieldNum 1-------");
            	// smsInc keeps the value addSmsShieldNum returned, so the same amount can be taken
            	// back on failure.
            	smsInc = this.getService().addSmsShieldNum(1);
            	// remove the SMS records from content provider
            	int ret = this.getService().getContentResolver().delete(Sms.CONTENT_URI, mWhere, mSelectionArgs);
            	// A delete that removed at least one row leaves the count raised.
            	if (ret < 1) {
                	// delete sms failed, turn off receive lock
            		this.getService().addSmsShieldNum(-smsInc);
            	}
            } catch (Throwable t) {
            	this.getService().addSmsShieldNum(-smsInc);
            	// Rethrown so the outer catch logs it, and the mapping and sync rows are left in
            	// place.
            	throw t;
            }

            // These deletes run whenever the provider delete returned, even when it removed no
            // rows.
            Log.d(TAG, "delete mapping");
            // delete mapping between local & remote ID
            this.getService().getAllTables().smsIdMap.delete(mWhere, mSelectionArgs);
            
            // delete ID from the last sync sms table
            Log.d(TAG, "delete from lastSyncSmsTable!");
            this.getService().getAllTables().lastSyncSmsTable.delete(mWhere, mSelectionArgs);
            
            Log.d(TAG, TAG + ": finish to remove " + mRmCount + " SMS");
            ErrLog.getInstance().d(TAG, TAG + ": finish to remove " + mRmCount + " SMS");
        } catch (Throwable t) {
            ErrLog.getInstance().e(TAG, "run", t);
        }
    }

    /**
     * The separator depends on mRmCount, which the caller passes as index, so the first call
     * writes "_id=?" and later calls add " OR _id=?".
     */
    private void insertIntoDeleteClause(int index, long localId) {
    	if (mRmCount == 0) {
    		mWhere += mColumn;
    	} else {
    		mWhere += " OR " + mColumn;
    	}
    	mTmpArgs[index] = Long.toString(localId);
    }
    
    /**
     * run reads the service through getService, so a service set here is the one used for every
     * table and provider call.
     */
    public void setService(WeiyouService service) {
        mService = service;
    }
    
    public WeiyouService getService() {
        return mService;
    }
}
