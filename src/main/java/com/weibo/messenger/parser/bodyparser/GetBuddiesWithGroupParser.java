/*
 * Parses a buddy list reply made of three counted sections, read strictly in order: buddies,
 * groups and buddy-to-group links. Each section writes its count key first, then entries whose
 * keys carry the entry index, for example FavoritesId_0 or GroupName_0. Each link entry holds a
 * buddy id and a group id under the same index i.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class GetBuddiesWithGroupParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		// The counters are reused across all three sections, so each section overwrites count
		// before its loop begins.
		int i, count;
		
		// get UserGlobalContactCategory
		count = readInt16(conn);
		res.put("FavoritesCount", count);
		
		for (i = 0; i < count; i++) 
		{
			// favs number
			long id = readInt32(conn);
			res.put("FavoritesId_" + i, id);
			
			long contactid = readInt32(conn);
			res.put("UserGlobalContactId_" + i, contactid);
			
			int nicklen = readInt16(conn);
			String nick = readUTF8String(conn, nicklen);
			res.put("UserNick_" + i, nick);
			
			int jidlen = readInt16(conn);
			String jid = readUTF8String(conn, jidlen);
			res.put("FavoritesNumber_" + i, jid);
			
			int signlen = readInt16(conn);
			String sign = readUTF8String(conn, signlen);
			res.put("UserSignature_" + i, sign);
			
			int avatarurllen = readInt16(conn);
			String avatarurl = readUTF8String(conn, avatarurllen);
			res.put("UserAvatarId_" + i, avatarurl);
			
			int weiboidlen = readInt8(conn);
			String weiboid = readUTF8String(conn, weiboidlen);
			res.put("UserWeiboId_" + i, weiboid);
			
			int status = readInt8(conn);
			res.put("UserStatus_" + i, status);
			
			int statustextlen = readInt16(conn);
			String statusText = readUTF8String(conn, statustextlen);
			res.put("UserStatusText_" + i, statusText);
			
			// This is a two-byte value, stored under the verified-type key despite its local name.
			int level = readInt16(conn);
			res.put("UserVerifiedType_" + i, level);
		}
		
		// get UserGlobalContactGroup
		count = readInt16(conn);
		res.put("GroupCount", count);
		
		for (i = 0; i < count; i++)
		{
			//groupId
			long groupid = readInt32(conn);
			res.put("GroupId_" + i, groupid);
			
			int namelen = readInt8(conn);
			String groupname = readUTF8String(conn, namelen);
			res.put("GroupName_" + i, groupname);
		}
		
		// get UserGlobalContactRelation
		count = readInt16(conn);
		res.put("RelationCount", count);
		
		// Each link pairs RelationBuddy_i with RelationGroup_i at the same index, so one buddy in
		// two groups produces two entries.
		for (i = 0; i < count; i++)
		{
			// NOTE: int32: buddy_id, int32: group_id
			// buddyid
			long buddyid = readInt32(conn);
			res.put("RelationBuddy_" + i, buddyid);
			
			//groupid
			long groupid = readInt32(conn);
			res.put("RelationGroup_" + i, groupid);
		}
		
		return res;
	}
}
