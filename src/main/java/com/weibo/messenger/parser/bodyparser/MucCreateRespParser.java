/*
 * Reads the binary reply to a group-chat creation request in fixed order: a response code, the new
 * group id, a second-based timestamp stored in milliseconds, and a length-prefixed URL.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class MucCreateRespParser extends BiBodyParser {
    public ContentValues parseBody(BufferedInputStream conn) throws Exception {
        ContentValues res = new ContentValues();
        
        res.put("RespCode", readInt8(conn));
        res.put("MucId", readInt32(conn));
        
        long ts = readInt32(conn);
        res.put("TimeStamp", ts * 1000);
            
        int urllen = readInt8(conn);
        String adsurl = readUTF8String(conn, urllen);
        res.put("URL", adsurl);        
        
        return res;
    }
}
