/*
 * Reads the answer to a join application from the binary stream: a result code, the group id, a
 * note with a 16-bit length, then the group subject and avatar, then the member id, nick and
 * avatar, each string with an 8-bit length. The record ends with a seconds timestamp converted to
 * milliseconds.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class GroupMemberApplyResponseParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		res.put("code", readInt8(conn));
		res.put("MucId", readInt32(conn));
		int notelen = readInt16(conn);
		String note = readUTF8String(conn, notelen);
		res.put("note", note);
		int subjectlen = readInt8(conn);
		String subject = readUTF8String(conn, subjectlen);
		res.put("Subject", subject);
		int groupAvatarlen = readInt8(conn);
		String groupAvatar = readUTF8String(conn, groupAvatarlen);
		res.put("GroupAvatarFile", groupAvatar);
		// The user fields follow the group fields, so swapping the two avatar reads would store
		// the group avatar under UserAvatarId.
		res.put("UserWeiboId", readInt64(conn));
		int namelen = readInt8(conn);
		String name = readUTF8String(conn, namelen);
		res.put("UserNick", name);
		int avatarlen = readInt8(conn);
		String avatar = readUTF8String(conn, avatarlen);
		res.put("UserAvatarId", avatar);
		long ts = readInt32(conn);
		res.put("TimeStamp", ts * 1000);
		return res;
	}
}
