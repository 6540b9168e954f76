/*
 * Reads a 16-bit user count, then for each user a 64-bit user id, a 64-bit global id and a 32-bit
 * time multiplied by 1000. Each value is stored under a key suffixed with an underscore and the
 * index, such as SmsAddress_0, GlobalId_0 and SmsReadTime_0.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class MsgStatusNotifyGlobalBatchParser extends BiBodyParser {
	
	@Override
	public ContentValues parseBody(BufferedInputStream conn)
			throws Exception {
		ContentValues res = new ContentValues();
		int usercount = readInt16(conn);
		res.put("Count", usercount);
		for (int i = 0; i < usercount; i++) {
			long uid = readInt64(conn);
			long global = readInt64(conn);
			long timestamp = readInt32(conn);
			
			timestamp = timestamp * 1000;
			
			res.put("SmsAddress_" + String.valueOf(i), uid);
			res.put("GlobalId_" + String.valueOf(i), global);
			res.put("SmsReadTime_" + String.valueOf(i), timestamp);
		}
		return res;
	}
}
