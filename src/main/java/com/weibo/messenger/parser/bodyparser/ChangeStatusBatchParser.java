/*
 * Parses a batch of status changes into flat keys suffixed with the entry index, so a count of 2
 * yields UserStatus_0 and UserStatus_1 alongside Count.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class ChangeStatusBatchParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		
		int len = readInt16(conn);
		res.put("Count", len);
		for(int i = 0; i < len; i ++) {
			
			// favs number
			int jidlen = readInt16(conn);
			String jid = readString(conn, jidlen);
			res.put("FavoritesNumber_" + i, jid);
			
			int status = readInt8(conn);
			res.put("UserStatus_" + i, status);
			
			// skipped field
			readInt16(conn);
			
			// The two bytes just before this are consumed and discarded to keep the stream
			// aligned; both text fields are decoded with readUTF8String.
			int statusTextLen1 = readInt16(conn);
			String statusText = readUTF8String(conn, statusTextLen1);
			res.put("UserStatusText_" + i, statusText);
			int statusResLen = readInt16(conn);
			String statusRes = readUTF8String(conn, statusResLen);
			res.put("UserStatusResource_" + i, statusRes);
		}
		
		return res;
	}
	
	
}
