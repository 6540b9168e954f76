/*
 * Reads a packet size and adds a priority of 6; the priority is a constant set here, not read from
 * the body.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class SyncReqParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream cpoll) throws Exception {
		ContentValues res = new ContentValues();

		int packetSize = readInt16(cpoll);
		res.put("packetSize", packetSize);
		res.put("priority", 6);

		return res;
	}

}
