/*
 * Reads a group-dismissal event from the binary stream in fixed order: group id, global id,
 * subject and group avatar with 8-bit lengths, and a seconds timestamp stored as milliseconds.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class GroupDismissParser extends BiBodyParser {
    
    @Override
    public ContentValues parseBody(BufferedInputStream conn) throws Exception {
        ContentValues res = new ContentValues();
        res.put("MucId", readInt32(conn));
        res.put("GlobalId", readInt64(conn));
        int subjectlen = readInt8(conn);
        String subject = readUTF8String(conn, subjectlen);
        res.put("Subject", subject);
        int groupAvatarlen = readInt8(conn);
        String avatar = readUTF8String(conn, groupAvatarlen);
        res.put("GroupAvatarFile", avatar);
        long ts = readInt32(conn);
        res.put("TimeStamp", ts * 1000);
        // The member id and a text with a 16-bit length come after the timestamp, so they are the
        // last fields in the body.
        res.put("UserWeiboId", readInt64(conn));
        int textlen = readInt16(conn);
        res.put("text", readUTF8String(conn, textlen));
        return res;
    }
}
