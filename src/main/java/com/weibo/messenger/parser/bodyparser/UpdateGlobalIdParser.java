/*
 * Reads an address, a local SMS id and a global id (both 64-bit), then a MID string, linking a
 * message to its global id under SmsAddress, SmsId, GlobalId and MID.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class UpdateGlobalIdParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();

		int jidlen = readInt8(conn);
		String jid = readString(conn, jidlen);
		res.put("SmsAddress", jid);
		
		Long smsid = readInt64(conn);
		res.put("SmsId", smsid);

		Long gid = readInt64(conn);
		res.put("GlobalId", gid);
		
		int midlen = readInt8(conn);
		String mid = readString(conn, midlen);
		res.put("MID", mid);

		return res;
	}

}
