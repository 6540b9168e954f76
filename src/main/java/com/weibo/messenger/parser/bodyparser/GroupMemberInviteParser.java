/*
 * Reads a group invitation from the binary stream in fixed order: group id, subject and group
 * avatar, member id, nick and avatar, with each string behind an 8-bit length. The record ends
 * with a seconds timestamp that is stored as milliseconds in long arithmetic.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class GroupMemberInviteParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
        ContentValues res = new ContentValues();
        res.put("MucId", readInt32(conn));
        int subjectlen = readInt8(conn);
        String subject = readUTF8String(conn, subjectlen);
        res.put("Subject", subject);
        int groupAvatarlen = readInt8(conn);
        String groupAvatar = readUTF8String(conn, groupAvatarlen);
        res.put("GroupAvatarFile", groupAvatar);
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
