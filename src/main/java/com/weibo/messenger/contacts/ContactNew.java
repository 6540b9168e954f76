/*
 * Resolves a contact's MIME type by appending the cursor row's contact _ID to the Data content URI
 * and asking the service's ContentResolver for that URI's type.
 */
package com.weibo.messenger.contacts;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.weibo.messenger.service.WeiyouService;

public class ContactNew {
	
	public static String getMIMETypString(Cursor cur, WeiyouService ser) {
		Uri uri = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, 
				cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID)));
		return ser.getContentResolver().getType(uri);
	}
}
