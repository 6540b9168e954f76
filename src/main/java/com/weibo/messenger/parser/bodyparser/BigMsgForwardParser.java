/*
 * Decodes a forwarded large-message body into a ContentValues map by reading fixed-width integers
 * and length-prefixed UTF-8 strings in a strict wire order. Each read consumes bytes from the
 * stream, so reordering or dropping any step shifts every later field. The width of each integer
 * comes from the helper called, e.g. readInt16 for the address length.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.utils.StringUtil;

import java.io.BufferedInputStream;

public class BigMsgForwardParser extends BiBodyParser {
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		
		ContentValues res = new ContentValues();
		
		long smsid;
        smsid = readInt32(conn);
        res.put("SmsRawId", smsid);
        // Address and subject lengths are two-byte counts, while filename, thumb and MID lengths
        // are one byte; a count of 0 yields an empty string without reading.
        int jidlen = readInt16(conn);
        String number = readUTF8String(conn, jidlen);
        res.put("SmsAddress", number);
        int protocol = readInt8(conn);
        res.put("SmsProtocol", protocol);
        int msglen = readInt16(conn);
        String msg = readUTF8String(conn, msglen);
        res.put("SmsSubject", msg);
        int filenamelen = readInt8(conn);
        String filename = readUTF8String(conn, filenamelen);
        res.put("SmsFileName", filename);
        long contentSize = readInt32(conn);
        res.put("ContentSize", contentSize);
        int duration = readInt16(conn);
        res.put("duration", duration);
        long fid = readInt64(conn);
		res.put("fid", fid);
        // The 20-byte hash is read raw and turned into a String by StringUtil.changeToString
        // before it is stored.
        byte[] sha1Byte = new byte[20];
        readBinaryResp(conn, sha1Byte);
        String sha1 = StringUtil.changeToString(sha1Byte);
        res.put("SHA1", sha1);
        int thumblen = readInt8(conn);
        String thumb = readUTF8String(conn, thumblen);
        res.put("thumb", thumb);
        long cur_time = readInt32(conn);
        // Stored as the 32-bit value times 1000, e.g. 1700 becomes 1700000.
        res.put("time", cur_time * 1000);
        Long gid = readInt64(conn);
        res.put("GlobalId", gid);
        int midlen = readInt8(conn);
        String mid = readUTF8String(conn, midlen);
        res.put("MID", mid);
        int thumbDataLen = readInt16(conn);
        // A zero length means no thumbnail bytes follow, and the thumbData key is left out instead
        // of being stored empty.
        if(thumbDataLen != 0){
        	byte[] thumbData = new byte[thumbDataLen];
        	readBinaryResp(conn, thumbData);
        	res.put("thumbData", thumbData);
        }
        
        return res;
	}
}
