/*
 * Decodes a status notice for one peer. It reads a length-prefixed address through readString, a
 * status byte, a count-prefixed list of 64-bit global ids stored as GlobalId_ plus the index, and
 * a trailing read time multiplied by 1000.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class MsgStatusNotifyGlobalParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn)
			throws Exception {
		ContentValues res = new ContentValues();
		
		int uidlen = readInt8(conn);
		String uid = readString(conn, uidlen);
		res.put("SmsAddress", uid);
		
		res.put("SmsProgress", readInt8(conn));
		
		int count = readInt16(conn);
		res.put("Count", count);
		
		for (int i = 0; i < count; i++) {
			long gid = readInt64(conn);
			res.put("GlobalId_" + String.valueOf(i), gid);
		}
		
		// The read time follows the id list, so it is read only after all count ids have been
		// consumed.
		res.put("SmsReadTime", (long)readInt32(conn) * 1000L);
		
		return res;
	}

}
