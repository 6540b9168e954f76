/*
 * Wraps one local contact row for upload. The constructor records its ID and flag and seeds the
 * shared ContentValues with a contact flag and a single-contact marker. checkHasMobileNo is then
 * called on that contact's data rows and adds the first acceptable number it sees, normalised, or
 * the last one on repeated calls.
 */
package com.weibo.messenger.contacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.utils.StringUtil;

public class UnsyncContactNewOnlyMobileNo {
	private long mLocalId = 0;
	private int mFlag = 0;
	public ContentValues content = new ContentValues();

	
	public UnsyncContactNewOnlyMobileNo(Cursor acur, WeiyouService ser) {
		mLocalId = acur.getLong(acur.getColumnIndex("_id"));
		mFlag = acur.getInt(acur.getColumnIndex("flag"));
		// A stored flag of 0 is sent as 4; any other flag is sent unchanged. getFlag still returns
		// the raw value.
		if(mFlag == 0) {
			content.put("ContactFlag", Integer.valueOf(4));
		} else {
			content.put("ContactFlag", mFlag);
		}
		content.put("IfSingleContact", true);
	}
	
	public boolean checkHasMobileNo(Cursor fldCur, WeiyouService ser) {
        boolean result = false;

        String mimeType = fldCur.getString(fldCur.getColumnIndex("mimetype"));
        // Only phone rows are considered. A null mimetype throws NullPointerException here.
        if (!mimeType.equals("vnd.android.cursor.item/phone_v2")) {
            return result;
        }

        String first = fldCur.getString(fldCur.getColumnIndex("data1"));
        if (TextUtils.isEmpty(first)) {
            return result;
        }
        // The number is normalised before validation, so the stored FldContent is the processed
        // form, not the raw data1 text.
        first = StringUtil.cellPhonePreprocess(first);
       
        if (!StringUtil.isValidPhoneNumber(first)) {
            return result;
        }
		
        // Each accepted row overwrites the previous FldContent; rejected rows leave content
        // untouched and return false.
        content.put("FldContent", first);
        result = true;
        return result;
	}
	
	public long getLocalId() {
		return mLocalId;
	}

	public int getFlag() {
		return mFlag;
	}
}
