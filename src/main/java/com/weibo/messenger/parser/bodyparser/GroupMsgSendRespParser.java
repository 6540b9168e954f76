/*
 * Decodes a binary group-send response into a response code, local id, global id and a timestamp
 * multiplied by 1000, consuming one unused byte before the timestamp.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class GroupMsgSendRespParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn)
			throws Exception {
		ContentValues res = new ContentValues();
		res.put("RespCode", readInt8(conn));
		res.put("SmsId", readInt32(conn));
		res.put("GlobalId", readInt64(conn));
		// protocol byte, skipped
		readInt8(conn);
		long ts = readInt32(conn);
		res.put("SmsDate", ts * 1000L);
		return res;
	}

}
