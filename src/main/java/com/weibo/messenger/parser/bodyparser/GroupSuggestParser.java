/*
 * Decodes a binary group suggestion. It reads the group id, group name and group avatar, then a
 * member's id, nick and avatar, then a timestamp multiplied by 1000 and a trailing action-type
 * byte, all in strict wire order.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class GroupSuggestParser extends BiBodyParser{
	
	@Override
	public ContentValues parseBody(BufferedInputStream conn)
			throws Exception {
		
		ContentValues res = new ContentValues();
		
		// Group ID
		res.put("MucId", readInt32(conn));
		
		// Group Name
		int subjectlen = readInt8(conn);
		String subject = readUTF8String(conn, subjectlen);
		res.put("MucSubject", subject);
		
		// Avatar
		int avatarlen = readInt8(conn);
		String avatar = readUTF8String(conn, avatarlen);
		res.put("AvatarUrl", avatar);
		
		// Member ID
		res.put("UserWeiboId", readInt64(conn));
				
		// Member Nick
		int namelen = readInt8(conn);
		String name = readUTF8String(conn,namelen);
		res.put("UserNick", name);
		
		// Member Avatar
		avatarlen = readInt8(conn);
		avatar = readUTF8String(conn,avatarlen);
		res.put("UserAvatarId", avatar);
		
		// TimeStamp
		long ts = (long)readInt32(conn);
		res.put("TimeStamp", ts * 1000L);
		
		// Action Type
		int type = readInt8(conn);
		res.put("type", type);
		
		return res;
	}
	
}
