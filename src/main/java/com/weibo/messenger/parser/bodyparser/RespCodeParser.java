/*
 * Reads a generic response: a code, a time multiplied by 1000 and stored as SmsReadTime, a 64-bit
 * id, and a UTF-8 error message.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.error.log.MyLog;

import java.io.BufferedInputStream;

public class RespCodeParser extends BiBodyParser {
	@Override
	public ContentValues parseBody(BufferedInputStream cpoll) throws Exception {
		ContentValues res = new ContentValues();
		
		int respCode = readInt8(cpoll);
		res.put("RespCode", respCode);
		
		long timestamp = readInt32(cpoll);
	
		timestamp *= 1000;
		
		MyLog.d("respcode", "timestamp:" + timestamp);
		res.put("SmsReadTime", timestamp);
		
		// This id is stored under uselessid, but it still has to be read to move the stream on to
		// the message length.
		Long mid = readInt64(cpoll);
		res.put("uselessid", mid);
		
		int msgLen = readInt16(cpoll);
		String msg = readUTF8String(cpoll, msgLen);
		res.put("error_msg", msg);
		return res;
	}
}
