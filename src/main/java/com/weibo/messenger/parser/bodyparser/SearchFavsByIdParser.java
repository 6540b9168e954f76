/*
 * Reads a response code. Only when the code is 0 does it go on to read a profile: nick, signature,
 * city, gender, note, avatar and account id. For any other code, RespCode is the only entry and
 * nothing after the code is read.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class SearchFavsByIdParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		int code = readInt8(conn);
		res.put("RespCode", code);

		if (code == 0) {
			// Each string is preceded by a readInt16 length, and gender is the one readInt8 value
			// among them, so these reads must stay in this order.
			int nicklen = readInt16(conn);
			String nick = readString(conn, nicklen);
			res.put("UserNick", nick);

			int signlen = readInt16(conn);
			String sign = readString(conn, signlen);
			res.put("UserSignature", sign);

			int citylen = readInt16(conn);
			String city = readString(conn, citylen);
			res.put("UserCity", city);

			int gender = readInt8(conn);
			res.put("UserGender", gender);

			int notelen = readInt16(conn);
			String note = readString(conn, notelen);
			res.put("UserNote", note);

			int avatarlen = readInt16(conn);
			String avatarurl = readString(conn, avatarlen);
			res.put("UserAvatarId", avatarurl);
			
			long accountid = readInt32(conn);
			res.put("FavoritesId", accountid);
		}

		return res;
	}

}
