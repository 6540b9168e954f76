/*
 * Reads a banner: a readInt16 type, UTF-8 text with a readInt16 length, URL and background strings
 * with readInt8 lengths, and then a byte array whose length is read first.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class SysBannerParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		
		int type = readInt16(conn);
		res.put("BannerType", type);

		int textlen = readInt16(conn);
		String text = readUTF8String(conn, textlen);
		res.put("BannerText", text);

		int urllen = readInt8(conn);
		String url = readUTF8String(conn, urllen);
		res.put("BannerUrl", url);
		
		int bgurllen = readInt8(conn);
		String bgurl = readUTF8String(conn, bgurllen);
		res.put("BannerBackground", bgurl);

		int shalen = readInt8(conn);
		// The array is sized from the length just read, so BannerSha1 always holds shalen bytes.
		byte[] sha1 = new byte[shalen];
		readBinaryResp(conn, sha1);
		res.put("BannerSha1", sha1);

		return res;
	}

}
