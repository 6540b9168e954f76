/*
 * Parses a single status change with the same field order as the batch form, but without a count
 * or index suffixes.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class ChangeStatusParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		
		int jidlen = readInt16(conn);
		String jid = readString(conn, jidlen);
		res.put("FavoritesNumber", jid);
		
		int status = readInt8(conn);
		res.put("UserStatus", status);
		
		// skipped field
		readInt16(conn);
		
		// Unlike the batch parser, these text fields go through readString instead of
		// readUTF8String.
		int statusTextLen1 = readInt16(conn);
		String statusText = readString(conn, statusTextLen1);
		res.put("UserStatusText", statusText);
		int statusResLen = readInt16(conn);
		String statusRes = readString(conn, statusResLen);
		res.put("UserStatusResource", statusRes);
		
		return res;
	}

}
