/*
 * Reads a binary group suggestion in fixed order: group id, creator id from readInt64, a subject
 * with a readInt16 length, a second-based timestamp stored in milliseconds, and finally a type
 * value.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class MucSuggestParser extends BiBodyParser {
    public ContentValues parseBody(BufferedInputStream conn) throws Exception {
        ContentValues res = new ContentValues();
        
        res.put("MucId", readInt32(conn));
        
        res.put("CreatorWeiboId", readInt64(conn));

        int sublen = readInt16(conn);
        String subject = readUTF8String(conn, sublen);
        res.put("MucSubject", subject);
        
        long ts = readInt32(conn);
        res.put("TimeStamp", ts * 1000);

        res.put("type", readInt8(conn));

        return res;       
    }
}
