/*
 * Reads a registration reply: a response code, then a session id and a token, each preceded by a
 * readInt16 length, and finally a favorites id. Every field is read whatever the code value is.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class RegistrationParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		
		int code = readInt8(conn);
		res.put("RespCode", code);
		
		int sidLen = readInt16(conn);
		String sid = readString(conn, sidLen);
		res.put("RespSessId", sid);
		
		int tokenLen = readInt16(conn);
		String token = readString(conn, tokenLen);
		res.put("RespToken", token);

		long favoritesId = readInt32(conn);
		res.put("FavoritesId", favoritesId);

		return res;
	}

}
