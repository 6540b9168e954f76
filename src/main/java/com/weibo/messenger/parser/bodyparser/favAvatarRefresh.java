/*
 * Reads an address stored as FavoritesNumber, an avatar with a readInt16 length and a nick with a
 * readInt8 length. Because the length reads differ in width, each read must keep its own call.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class favAvatarRefresh extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		int jidlen = readInt8(conn);
		String jid = readString(conn, jidlen);
		res.put("FavoritesNumber", jid);

		int urllen = readInt16(conn);
		String url = readString(conn, urllen);
		res.put("UserAvatarId", url);

		int nicklen = readInt8(conn);
		String nick = readString(conn, nicklen);
		res.put("UserNick", nick);
		return res;
	}

}
