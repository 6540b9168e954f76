/*
 * Decodes a large group message from a binary stream into one record: header ids, sender, subject,
 * file metadata, two hash strings, a checksum, an optional thumbnail and the content bytes. Every
 * field is read in wire order, so misreading one field shifts all the fields after it. Lengths for
 * the two raw byte blocks go through readDataLength, which rejects values the stream cannot
 * currently supply.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;
import java.io.IOException;

public class GroupBigMsgSendParser extends BiBodyParser {

    @Override
    public ContentValues parseBody(BufferedInputStream conn) throws Exception {
        ContentValues res = new ContentValues();
        res.put("GlobalId", readInt64(conn));
        res.put("SmsRawId", readInt32(conn));
        res.put("SmsAddress", readInt32(conn));
        int fromlen = readInt8(conn);
        String from = readUTF8String(conn, fromlen);
        res.put("SmsSender", from);
        res.put("SmsProtocol", readInt8(conn));
        int msglen = readInt16(conn); // subject字段
        String msg = readUTF8String(conn, msglen);
        res.put("SmsSubject", msg);
        long date = readInt32(conn);
        res.put("SmsDate", date * 1000);
        readInt32(conn); // field read and discarded
        int filenamelen = readInt8(conn);
        String filename = readUTF8String(conn, filenamelen);
        res.put("SmsFileName", filename);
        res.put("ContentSize", readInt32(conn));
        // Integer division truncates, so 2500 ms is stored as 2.
        res.put("duration", (readInt32(conn) / 1000));// 返回值是毫秒
        int sha1len = readInt8(conn);
        // The two hash strings are read with readUTF8StringData, unlike the other text fields,
        // which use readUTF8String.
        String sha1 = readUTF8StringData(conn, sha1len);
        res.put("SHA1", sha1);
        int packetSha1Len = readInt8(conn);
        String packetSha1 = readUTF8StringData(conn, packetSha1Len);
        res.put("packet_SHA1", packetSha1);
        res.put("CheckSum", readInt64(conn));
        int thumbUrlLen = readInt8(conn);
        String thumbUrl = readUTF8String(conn, thumbUrlLen);
        res.put("thumb", thumbUrl);
        int thumbDataLen = readDataLength(conn);
        // A zero length leaves the thumbData key out entirely. SmsBody below is always put, and it
        // is an empty array when its length is 0.
        if (thumbDataLen != 0) {
            byte[] thumbData = new byte[thumbDataLen];
            readBinaryResp(conn, thumbData);
            res.put("thumbData", thumbData);
        }

        res.put("OffsetFirst", readInt32(conn));
        res.put("OffsetLast", readInt32(conn));
        int datalen = readDataLength(conn);
        byte[] body = new byte[datalen];
        readBinaryResp(conn, body);
        res.put("SmsBody", body);
        return res;
    }

    /**
     * Checks a 32-bit length against conn.available(). With 100 bytes available, 200 throws
     * IOException "Invalid data length: 200", while 100 passes. Because an accepted value is never
     * above available(), the cast to int cannot overflow.
     */
    private int readDataLength(BufferedInputStream conn) throws Exception {
        long len = readInt32(conn);
        if (len < 0 || len > conn.available()) {
            throw new IOException("Invalid data length: " + len);
        }
        return (int) len;
    }

}
