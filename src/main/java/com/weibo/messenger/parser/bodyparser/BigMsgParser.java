/*
 * Decodes a large-message chunk into a ContentValues map. Unlike the forward parser, every string
 * here is decoded as UTF-16LE, so each length prefix counts bytes and 10 bytes give five
 * characters. Fields must be read in wire order, since each read advances the stream.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class BigMsgParser extends BiBodyParser {
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		
		Long smsid;
        smsid = readInt32(conn);
        res.put("SmsRawId", smsid);
        int jidlen = readInt16(conn);
        String number = readString(conn, jidlen);
        res.put("SmsAddress", number);
        int protocol = readInt8(conn);
        res.put("SmsProtocol", protocol);
        int msglen = readInt16(conn);
        String msg = readString(conn, msglen);
        res.put("SmsSubject", msg);
        int filenamelen = readInt8(conn);
        String filename = readString(conn, filenamelen);
        res.put("SmsFileName", filename);
        long contentSize = readInt32(conn);
        res.put("ContentSize", contentSize);
        int duration = readInt16(conn);
        res.put("duration", duration);
        // checksum is read but not stored
        byte[] checksum = new byte[16];
        // These 16 bytes must still be consumed so that the offsets which follow line up.
        readBinaryResp(conn, checksum);
        Long ofirst = readInt32(conn);
        res.put("OffsetFirst", ofirst);
        Long olast = readInt32(conn);
        res.put("OffsetLast", olast);
        int datalen = readInt16(conn);
        // A zero datalen gives an empty array, and SmsBody is still stored, unlike thumbData in
        // the forward parser.
        byte[] body = new byte[datalen];
        readBinaryResp(conn, body);
        res.put("SmsBody", body);
        long cur_time = readInt32(conn);
        // Scaled by 1000 before storing; it is read as a long, so the product cannot overflow for
        // any 32-bit input.
        res.put("SmsDate", cur_time * 1000);
        Long gid = readInt64(conn);
        res.put("GlobalId", gid);
        int midlen = readInt8(conn);
        String mid = readString(conn, midlen);
        res.put("MID", mid);
        Long background = readInt32(conn);
        res.put("Background", background);
        
        return res;
    }
   
}
