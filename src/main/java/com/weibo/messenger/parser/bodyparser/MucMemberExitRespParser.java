/*
 * Reads the binary reply to a leave-group request: a response code followed by a second-based
 * timestamp, which is stored in milliseconds.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class MucMemberExitRespParser extends BiBodyParser {
    public ContentValues parseBody(BufferedInputStream conn) throws Exception {
        ContentValues res = new ContentValues();
        
        res.put("RespCode", readInt8(conn));
        
        long ts = readInt32(conn);
        res.put("TimeStamp", ts * 1000);
            
        return res;
    }
}
