/*
 * Parses a sync reply as a type byte followed by a counted list of name/value string pairs, which
 * are copied straight into the result.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class DoSyncRespParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues result = new ContentValues();

		result.put("SyncType", readInt8(conn));

		int count = readInt16(conn);
		for (int i = 0; i < count; i++) {
			int len = readInt8(conn);
			String name = readString(conn, len);
			len = readInt16(conn);
			String value = readString(conn, len);
			
			// Names supplied by the stream become keys, so a repeated name keeps only its last
			// value.
			result.put(name, value);
		}
		return result;
	}
}
