/*
 * Parses a large grid message with an attached file: ids, sender, text, timestamp, file name and
 * size, hashes, an optional thumbnail, offsets and finally the body bytes. Every field is read in
 * wire order, so each value, including the four discarded bytes, must be consumed to keep later
 * fields aligned. Four-byte length fields pass through toLength before any array is allocated.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;
import java.io.IOException;

public class GridBigMsgSendParser extends BiBodyParser {

    @Override
    public ContentValues parseBody(BufferedInputStream conn) throws Exception {
        ContentValues res = new ContentValues();

        // UserMessageGlobalId
        long globalid = readInt64(conn);
        res.put("GlobalId", globalid);

        long rawid = readInt32(conn);
        res.put("SmsRawId", rawid);

        long id = readInt32(conn);
        res.put("SmsAddress", id);

        // idsender
        int fromlen = readInt8(conn);
        String from = readUTF8String(conn, fromlen);
        res.put("SmsSender", from);

        // Protocol identifier
        int type = readInt8(conn);
        res.put("SmsProtocol", type);

        // text
        int msglen = readInt16(conn);
        String msg = readUTF8String(conn, msglen);
        res.put("SmsSubject", msg);

        // time
        long date = readInt32(conn); // second
        // Seconds are widened to milliseconds, so 120 becomes 120000.
        res.put("SmsDate", date * 1000);

        // skipped field
        readInt32(conn);

        int filenamelen = readInt8(conn);
        String filename = readUTF8String(conn, filenamelen);
        res.put("SmsFileName", filename);

        long size = readInt32(conn);
        res.put("ContentSize", size);
        
        long duration = readInt32(conn);
        // Integer division by 1000 truncates, so 2500 becomes 2.
        res.put("duration", duration/1000);
        
        int sha1len = readInt8(conn);
        String sha1 = readUTF8StringData(conn, sha1len);
        res.put("SHA1", sha1);
        
        int packetSha1Len = readInt8(conn);
        String packetSha1 = readUTF8StringData(conn, packetSha1Len);
        res.put("packet_SHA1", packetSha1);

        long checksum = readInt64(conn);
        res.put("CheckSum", checksum);
        
        int thumbUrlLen = readInt8(conn);
        String thumbUrl = readUTF8String(conn, thumbUrlLen);
        res.put("thumb", thumbUrl);
        
        // The thumbnail key is added only when the length is nonzero, so consumers must allow it
        // to be absent.
        int thumbDataLen = toLength(readInt32(conn));
        if(thumbDataLen != 0)
        {
            byte[] thumbData = new byte[thumbDataLen];
            readBinaryResp(conn, thumbData);
            res.put("thumbData", thumbData);
        }
        
        long offset_first = readInt32(conn);
        res.put("OffsetFirst", offset_first);
        
        long offset_last = readInt32(conn);
        res.put("OffsetLast", offset_last);

        // The body is always stored, even when its length is 0, in which case it is an empty
        // array.
        int datalen = toLength(readInt32(conn));

        byte[] body = new byte[datalen];
        readBinaryResp(conn, body);
        res.put("SmsBody", body);

        return res;
    }

    /**
     * Rejects a negative length or one above Integer.MAX_VALUE with IOException, so 3000000000
     * throws instead of becoming a negative array size.
     */
    private static int toLength(long len) throws IOException {
        if (len < 0 || len > Integer.MAX_VALUE) {
            throw new IOException("Invalid data length " + len);
        }
        return (int) len;
    }

}
