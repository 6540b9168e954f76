/*
 * Decodes an incoming image message: the sender, the content type and size, a URL stored as
 * SmsBody, an inline thumbnail stored as SmsSubject, the date, the global id and the MID, then
 * sets SmsProtocol to 1. The thumbnail is read through readBinary, which reads it in chunks of at
 * most 8192 bytes.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.error.log.MyLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ReceiveImageParser extends BiBodyParser {
	private final static String TAG = "ReceiveImageParser";
	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		
		long rawid = readInt32(conn);
		res.put("SmsRawId", rawid);
		
		int fromlen = readInt16(conn);
		String from = readString(conn, fromlen);
		res.put("SmsAddress", from);

		int typelen = readInt8(conn);
		String type = readString(conn, typelen);
		res.put("ContentType", type);
		
		long size = readInt32(conn);
		res.put("ContentSize", size);

		int urllen = readInt16(conn);
		String url = readString(conn, urllen);
		res.put("SmsBody", url);
		
		long thumblen = readInt32(conn);
		// thumblen comes from a 32-bit read held in a long, so readBinary rejects a negative value
		// or one above Integer.MAX_VALUE before it allocates anything.
		byte[] thumb = readBinary(conn, thumblen);
		res.put("SmsSubject", thumb);
		
		long date = readInt32(conn);
		res.put("SmsDate", date*1000);
		
		Long gid = readInt64(conn);
		res.put("GlobalId", gid);
		
		int midlen = readInt8(conn);
		String mid = readString(conn, midlen);
		res.put("MID", mid);

		res.put("SmsProtocol", 1);
		MyLog.d(TAG, "rawid " + rawid + " from " + from + " body " + url + " length " + size + " date " + date);
		return res;
	}

	/**
	 * Reads exactly len bytes by reusing a buffer of min(len, 8192) bytes and copying each filled
	 * part into out. For len 20000 it makes two full passes of 8192 bytes, then uses a new
	 * 3616-byte array for the rest. For len 0 it creates an empty chunk, skips the loop and
	 * returns an empty array.
	 */
	private byte[] readBinary(BufferedInputStream conn, long len) throws Exception {
		if (len < 0 || len > Integer.MAX_VALUE) {
			throw new IOException("Invalid binary length: " + len);
		}
		byte[] chunk = new byte[(int) Math.min(len, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		long remaining = len;
		while (remaining > 0) {
			int n = (int) Math.min(remaining, chunk.length);
			// readBinaryResp is given the whole array to fill, so the last, shorter pass needs its
			// own smaller array.
			byte[] part = n == chunk.length ? chunk : new byte[n];
			readBinaryResp(conn, part);
			out.write(part, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

}
