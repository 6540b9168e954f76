/*
 * Reads a group freeze notice from the binary stream: a code byte, the group id, a text with a
 * 16-bit length stored under "text", and a seconds timestamp converted to milliseconds.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class GroupFreezeParser extends BiBodyParser {

    @Override
    public ContentValues parseBody(BufferedInputStream conn) throws Exception {

        ContentValues res = new ContentValues();
        res.put("code", readInt8(conn));
        res.put("MucId", readInt32(conn));
        int namelen = readInt16(conn);
        String name = readUTF8String(conn, namelen);
        res.put("text", name);
        long ts = readInt32(conn);
        res.put("TimeStamp", ts * 1000);
        return res;
    }
}
