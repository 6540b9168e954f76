/*
 * Reads a group-creation verification result from the binary stream: an 8-bit code, the group id,
 * a note with a 16-bit length, a subject and an avatar with 8-bit lengths, and a seconds timestamp
 * stored in milliseconds. The reads must keep this order, because each length prefix sits directly
 * before its string.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class GroupCreationVerifiedParser extends BiBodyParser {
    
    @Override
    public ContentValues parseBody(BufferedInputStream conn) throws Exception {
        
        ContentValues res = new ContentValues();
        res.put("code", readInt8(conn));
        res.put("MucId", readInt32(conn));
        int notelen = readInt16(conn);
        String note = readUTF8String(conn, notelen);
        res.put("note", note);
        int subjectlen = readInt8(conn);
        String subject = readUTF8String(conn, subjectlen);
        res.put("MucSubject", subject);
        int avatarlen = readInt8(conn);
        String avatar = readUTF8String(conn, avatarlen);
        res.put("AvatarUrl", avatar);
        long ts = readInt32(conn);
        res.put("TimeStamp", ts * 1000);
        return res;
    }
}
