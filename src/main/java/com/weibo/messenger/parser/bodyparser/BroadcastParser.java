/*
 * Reads a single one-byte status value from a broadcast body and returns it under the PCStatus
 * key.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class BroadcastParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream cpoll) throws Exception {
		ContentValues res = new ContentValues();

		int status = readInt8(cpoll);
		res.put("PCStatus", status);

		return res;
	}
}
