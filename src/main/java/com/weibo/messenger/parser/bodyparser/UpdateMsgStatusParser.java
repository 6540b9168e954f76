/*
 * Reads an address, a status stored as SmsProgress, a count of message ids, and then those ids
 * stored as SmsId_0, SmsId_1 and so on.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class UpdateMsgStatusParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();

		int phoneLen = readInt8(conn);
		String phoneNumber = readString(conn, phoneLen);

		res.put("SmsAddress", phoneNumber);

		int status = readInt8(conn);
		res.put("SmsProgress", status);
		
		int count = readInt16(conn);
		res.put("Count", count);

		for (int i = 0; i < count; i++) {
			long lid = readInt32(conn);
			res.put("SmsId_" + i, lid);
		}

		// The read time comes after the id list, so it is reached only once all count ids have
		// been read; it is stored multiplied by 1000.
		long readtime = readInt32(conn);
		res.put("SmsReadTime", readtime * 1000);
		return res;
	}

}
