/*
 * Decodes a batch send response: a timestamp, then three count-prefixed sections named single,
 * multichat and poitopic. Each entry holds a code byte, a 32-bit local id and a 64-bit global id,
 * stored under section-prefixed keys with the entry index. The sections must be read in this
 * order, because each count sits right after the previous section's entries.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class MsgSendBatchRespParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		
		long ts = readInt32(conn);
		res.put("SmsDate", ts * 1000);
		
		int count = readInt16(conn);
		res.put("Count0", count);
		
		// RespCode is written only if an entry in any section has code 5, and otherwise the key is
		// absent. Codes 0, 5, 0 give RespCode 5, while codes 0, 0 give no RespCode.
		for (int i=0; i < count; i++) {
			int code = readInt8(conn);
			// code 5 is also reported as the overall response code
			if (code == 5) {
				res.put("RespCode", 5);
			}
			res.put("single_code" + i, code);
			
			long id = readInt32(conn);
			res.put("single_local" + i, id);
			
			long rawid = readInt64(conn);
			res.put("single_global" + i, rawid);
		}
		
		// count is reused for the second section, and Count1 records it separately from Count0.
		count = readInt16(conn);
		res.put("Count1", count);
		
		for ( int i=0; i<count; i++) {
			int code = readInt8(conn);
			if (code == 5) {
				res.put("RespCode", 5);
			}
			res.put("multichat_code" + i, code);
			
			long id = readInt32(conn);
			res.put("multichat_local" + i, id);
			
			long rawid = readInt64(conn);
			res.put("multichat_global" + i, rawid);
		}
		
		count = readInt16(conn);
		res.put("Count2", count);
		
		for ( int i=0; i<count; i++) {
			int code = readInt8(conn);
			if (code == 5) {
				res.put("RespCode", 5);
			}
			res.put("poitopic_code" + i, code);
			
			long id = readInt32(conn);
			res.put("poitopic_local" + i, id);
			
			long rawid = readInt64(conn);
			res.put("poitopic_global" + i, rawid);
		}
		
		return res;
	}
	
}
