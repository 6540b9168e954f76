/*
 * Parses recent buddies as a count followed by that many entries, each an id and four
 * length-prefixed strings stored under index-suffixed keys.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class GetRecentBuddiesParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		
		int buddyCount = readInt16(conn);
		res.put("FavoritesCount", buddyCount);
		
		for (int i = 0; i < buddyCount; i++)
		{
			long id = readInt32(conn);
			res.put("FavoritesId_" + i, id);
			
			// Lengths here are one byte, except for the signature, whose length is two bytes, so
			// field order and widths must match the sender exactly.
			int jidlen = readInt8(conn);
			String jid = readString(conn, jidlen);
			res.put("UserGlobalContactId_" + i, jid);
			
			int nicklen = readInt8(conn);
			String nick = readString(conn, nicklen);
			res.put("UserNick_" + i, nick);

			int avatarurllen = readInt8(conn);
			String avatarurl = readString(conn, avatarurllen);
			res.put("UserAvatarId_" + i, avatarurl);
			
			int signlen = readInt16(conn);
			String sign = readString(conn, signlen);
			res.put("UserSignature_" + i, sign);
		}
		
		return res;
	}
}
