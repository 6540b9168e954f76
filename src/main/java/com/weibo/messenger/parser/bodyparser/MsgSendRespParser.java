/*
 * Decodes a one-to-one send response in fixed wire order: a code byte, a local id, three 32-bit
 * values, a source byte, and a timestamp multiplied by 1000 in long arithmetic.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class MsgSendRespParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn)
			throws Exception {
		ContentValues res = new ContentValues();
		res.put("RespCode", readInt8(conn));
		Long smsid = Long.valueOf(readInt32(conn));
		res.put("SmsId", smsid);
		res.put("SmsProgress", readInt32(conn));
		res.put("ContentSize", readInt32(conn));
		res.put("SmsSource", readInt8(conn));
		res.put("SmsDate", (long)readInt32(conn) * 1000L);
		return res;
	}

}
