/*
 * Reads a weibo id with a readInt8 length, then a signature with a readInt16 length, and stores
 * them under UserWeiboId and UserSignature.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class SetSignatureParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();

		int fromLen = readInt8(conn);
		String from = readString(conn, fromLen);
		res.put("UserWeiboId", from);
		
		int signLen = readInt16(conn);
		String sign = readString(conn, signLen);
		res.put("UserSignature", sign);

		return res;
	}

}
