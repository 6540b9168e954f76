/*
 * Decodes a forwarded large group message by reading fixed-width numbers, length-prefixed strings
 * and raw byte blocks in one pass. Each read consumes the stream, so the sequence must match the
 * wire layout. The 20-byte hash is turned into text by StringUtil.changeToString. The thumbnail
 * bytes are stored only when their length is non-zero.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.utils.StringUtil;

import java.io.BufferedInputStream;

public class MucBigMsgForwardParser extends BiBodyParser {
	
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
		
		// The size is stored as a long here, unlike the companion send parser, which stores the
		// raw value.
		res.put("ContentSize", (long) readInt32(conn));
		res.put("duration", readInt16(conn));
		
		long fid = Long.valueOf(readInt64(conn));
		res.put("fid", fid);
		
		byte[] sha1Byte = new byte[20];
		readBinaryResp(conn, sha1Byte);
		res.put("SHA1", StringUtil.changeToString(sha1Byte));
		
		int thumbLen = readInt8(conn);
		// The thumb text is read with readString rather than readUTF8String, unlike the other
		// strings here.
		String thumb = readString(conn, thumbLen);
		res.put("thumb", thumb);
		
		long time = (long)readInt32(conn);
		res.put("time", time * 1000L);
		
		int thumbDataLen = readInt16(conn);
		// A zero length means no thumbnail bytes follow and no thumbData key is written.
		if (thumbDataLen != 0) {
			byte[] thumbData = new byte[thumbDataLen];
			readBinaryResp(conn, thumbData);
			res.put("thumbData", thumbData);
		}
		
		// The periphery type comes before the global id on the wire, so it is read first even
		// though it is stored last.
		int peripheryType = readInt8(conn);
		long global = Long.valueOf(readInt64(conn));
		res.put("GlobalId", global);
		res.put("SmsPeripheryType", peripheryType);
		
		return res;
	}

}
