/*
 * Reads a single readInt8 value and returns it as the only entry, under SyncType.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class ServerSyncReqParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream cpoll) throws Exception {
		ContentValues res = new ContentValues();
		
		int syncType = readInt8(cpoll);
		res.put("SyncType", syncType);
		
		return res;
	}

}
