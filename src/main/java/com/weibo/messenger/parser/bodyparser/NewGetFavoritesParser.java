/*
 * Decodes a favorites list body into one ContentValues: a count, then that many records read in a
 * fixed order, with each field stored under a key that ends in the record index. Each string is
 * preceded by its own length value, so every read relies on the one before it having consumed
 * exactly its bytes.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class NewGetFavoritesParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		
		// With a count of 0 the loop is skipped, and FavoritesCount is the only entry returned.
		int count = readInt16(conn);
		res.put("FavoritesCount", count);
		
		for (int i = 0; i < count; i++) {
			long accountid = readInt32(conn);
			res.put("FavoritesId_" + i, accountid);
			
			long contactid = readInt32(conn);
			res.put("UserGlobalContactId_" + i, contactid);
			
			int nicklen = readInt16(conn);
			String nick = readString(conn, nicklen);
			res.put("UserNick_" + i, nick);
			
			int jidlen = readInt16(conn);
			String jid = readString(conn, jidlen);
			res.put("FavoritesNumber_" + i, jid);
			
			int signlen = readInt16(conn);
			String sign = readString(conn, signlen);
			res.put("UserSignature_" + i, sign);
			
			int avatarurllen = readInt16(conn);
			String avatarurl = readString(conn, avatarurllen);
			res.put("UserAvatarId_" + i, avatarurl);
			
			// This length comes from readInt8, not from the readInt16 used for the other strings,
			// so changing either call shifts every later read.
			int weiboidlen = readInt8(conn);
			String weiboid = readString(conn, weiboidlen);
			res.put("UserWeiboId_" + i, weiboid);
			
			int status = readInt8(conn);
			res.put("UserStatus_" + i, status);
			
			int statustextlen = readInt16(conn);
			String statusText = readString(conn, statustextlen);
			res.put("UserStatusText_" + i, statusText);
		}
		
		return res;
	}

}
