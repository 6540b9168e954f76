/*
 * Reads a response code and, only when it is 0, a profile of nick, signature, city, gender, note
 * and avatar; for any other code, RespCode is the only entry returned. The layout matches
 * SearchFavsByIdParser, except that no account id follows the avatar.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class getProfileParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		int code = readInt8(conn);
		res.put("RespCode", code);

		if (code == 0) {
			int nicklen = readInt16(conn);
			String nick = readString(conn, nicklen);
			res.put("UserNick", nick);

			int signlen = readInt16(conn);
			String sign = readString(conn, signlen);
			res.put("UserSignature", sign);

			int addrlen = readInt16(conn);
			String addr = readString(conn, addrlen);
			res.put("UserCity", addr);

			int gender = readInt8(conn);
			res.put("UserGender", gender);

			int desclen = readInt16(conn);
			String desc = readString(conn, desclen);
			res.put("UserNote", desc);

			int avatarlen = readInt16(conn);
			String avatarurl = readString(conn, avatarlen);
			res.put("UserAvatarId", avatarurl);
		}

		return res;
	}

}
