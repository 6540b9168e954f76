/*
 * Decodes one chunk of a large group message. It reads sender and subject strings, a file name,
 * the size and duration, a 16-byte checksum that is consumed, first and last offsets, and a 16-bit
 * length-prefixed body. A timestamp multiplied by 1000, a periphery type and a global id follow,
 * and every field must be read in wire order.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class MucBigMsgSendParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn)
			throws Exception {

		ContentValues res = new ContentValues();
		
		res.put("SmsRawId", readInt32(conn));
		
		res.put("SmsAddress", readInt32(conn));
		
		int fromlen = readInt8(conn);
		String fromid = readUTF8String(conn, fromlen);
		res.put("SmsSender", fromid);
		
		res.put("SmsProtocol", readInt8(conn));
		
		int msglen = readInt16(conn);
		String msg = readUTF8String(conn, msglen);
		res.put("SmsSubject", msg);
		
		int filenamelen = readInt8(conn);
		String filename = readUTF8String(conn, filenamelen);
		res.put("SmsFileName", filename);
		
		res.put("ContentSize", readInt32(conn));
		
		res.put("duration", readInt16(conn));
		
		// checksum is read but not stored
		byte[] checksum = new byte[16];
		readBinaryResp(conn, checksum);
		
		// OffsetFirst and OffsetLast are two consecutive 32-bit reads that follow the checksum
		// directly.
		res.put("OffsetFirst", readInt32(conn)); 
		res.put("OffsetLast", readInt32(conn));
		
		int datalen = readInt16(conn);
		// The body length comes from a 16-bit read. A zero length still stores an empty array
		// under SmsBody.
		byte[] body = new byte[datalen];
		readBinaryResp(conn, body);
		res.put("SmsBody", body);
		
		Long date = Long.valueOf(readInt32(conn));
		res.put("SmsDate", date * 1000L);
		
		// The periphery type precedes the global id on the wire, which is why it is read first.
		int peripheryType = readInt8(conn);
		long global = Long.valueOf(readInt64(conn));
		res.put("GlobalId", global);
		res.put("SmsPeripheryType", peripheryType);
		
		return res;
	}

}
