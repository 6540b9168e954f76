/*
 * Decodes a binary group-modification notice into ContentValues. It reads fixed-width numbers and
 * length-prefixed strings in a single pass, so the read order must match the wire layout exactly,
 * because any reordering misaligns every later field.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class GroupModificationVerifiedParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn)
			throws Exception {
		ContentValues res = new ContentValues();
		
		// Response Code
		res.put("code", readInt8(conn));
		
		// Group ID
		res.put("MucId", readInt32(conn));
		
		// GlobalId
		res.put("GlobalId", readInt64(conn));
		
		// Note
		int notelen = readInt16(conn);
		// The note's length comes from a 16-bit read, while the subject and avatar lengths below
		// come from 8-bit reads.
		String note = readUTF8String(conn, notelen);
		res.put("note", note);
		
		// Group Name
		int subjectlen = readInt8(conn);
		String subject = readUTF8String(conn, subjectlen);
		res.put("MucSubject", subject);
		
		// Avatar
		int avatarlen = readInt8(conn);
		String avatar = readUTF8String(conn, avatarlen);
		res.put("AvatarUrl", avatar);
		
		// TimeStamp
		long ts = (long)readInt32(conn);
		// The value is widened to long before it is multiplied by 1000, so 3,000,000 becomes
		// 3,000,000,000 without int overflow.
		res.put("TimeStamp", ts * 1000L);
		
		return res;
	}

}
