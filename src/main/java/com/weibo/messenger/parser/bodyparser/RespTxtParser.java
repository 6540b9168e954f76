/*
 * Reads a response code, a text and a weibo id. Only when the code is 3 does the body go on to
 * carry an access token, a refresh token and an expiry value.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class RespTxtParser extends BiBodyParser {
	
	@Override
	public ContentValues parseBody(BufferedInputStream cpoll) throws Exception {
		ContentValues result = new ContentValues();
		int code = readInt8(cpoll);
		result.put("RespCode", code);
		int txtLen = readInt16(cpoll);
		String txt = readString(cpoll, txtLen);
		result.put("RespTxt", txt);
		int weiboidlen = readInt8(cpoll);
		String weiboid = readString(cpoll, weiboidlen);
		result.put("UserWeiboId", weiboid);
		// For any other code, reading stops after the weibo id and the result holds no token keys.
		if (code == 3) {
			int accessTokenlen = readInt8(cpoll);
			String accessToken = readUTF8String(cpoll, accessTokenlen);
			result.put("access_token", accessToken);
			int refreshTokenlen = readInt8(cpoll);
			String refreshToken = readUTF8String(cpoll, refreshTokenlen);
			result.put("refresh_token", refreshToken);
			long expires_in = readInt32(cpoll);
			result.put("expires_in", expires_in);
		}
		return result;
	}

}
