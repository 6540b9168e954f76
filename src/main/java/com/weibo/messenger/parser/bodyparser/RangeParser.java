/*
 * Reads one chunk of a larger payload: the total and position values, then a readInt16 length and
 * a byte array of that size stored under Binary.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class RangeParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		
		long total = readInt32(conn);
		res.put("Total", total);
		
		long pos = readInt32(conn);
		res.put("POS", pos);
		
		int len = readInt16(conn);
		res.put("Len", len);
		
		// The buffer is sized from the same value that is stored as Len, so Len always equals the
		// length of the Binary array.
		byte[] buf = new byte[len];
		readBinaryResp(conn, buf);
		res.put("Binary", buf);

		return res;
	}

}
