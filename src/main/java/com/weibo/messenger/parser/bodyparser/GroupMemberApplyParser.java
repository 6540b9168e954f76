/*
 * Reads a join application from the binary stream: group id, applicant id, nick and avatar with
 * 8-bit lengths, a note with a 16-bit length, and a seconds timestamp converted to milliseconds in
 * long arithmetic.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class GroupMemberApplyParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		res.put("MucId", readInt32(conn));
		res.put("UserWeiboId", readInt64(conn));
		int namelen = readInt8(conn);
		String name = readUTF8String(conn, namelen);
		res.put("UserNick", name);
		int avatarlen = readInt8(conn);
		String avatar = readUTF8String(conn, avatarlen);
		res.put("UserAvatarId", avatar);
		int notelen = readInt16(conn);
		String note = readUTF8String(conn, notelen);
		res.put("note", note);
		long ts = readInt32(conn);
		res.put("TimeStamp", ts * 1000);
		return res;
	}
}
