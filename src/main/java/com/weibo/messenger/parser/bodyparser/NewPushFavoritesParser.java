/*
 * Reads a single pushed favorite: a 64-bit weibo id, then nick, avatar and signature as UTF-8
 * strings each preceded by a readInt8 length, and last a time value.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class NewPushFavoritesParser extends BiBodyParser {
	
	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		
		res.put("UserWeiboId", readInt64(conn));
		
		int nicklen = readInt8(conn);
		String nick = readUTF8String(conn, nicklen);
		res.put("UserNick", nick);
		
		int avatarurllen = readInt8(conn);
		String avatarurl = readUTF8String(conn, avatarurllen);
		res.put("UserAvatarId", avatarurl);
		
		int signlen = readInt8(conn);
		String sign = readUTF8String(conn, signlen);
		res.put("UserSignature", sign);
		
		long time = readInt32(conn);
		// The value is stored multiplied by 1000, so a read value of 1700 becomes 1700000, and the
		// multiplication is done in long arithmetic.
		res.put("TimeStamp", time * 1000);
		
		return res;
	}
}
