/*
 * Reads the binary reply to a sent group message in fixed order: response code, local message id,
 * a second-based date stored in milliseconds, then the readInt64 global id.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class MucMsgSendRespParser extends BiBodyParser {
    public ContentValues parseBody(BufferedInputStream conn) throws Exception {
        ContentValues res = new ContentValues();
        
        res.put("RespCode", readInt8(conn));
        res.put("SmsId", readInt32(conn));
        
        long ts = readInt32(conn);
        res.put("SmsDate", ts * 1000);
        
        res.put("GlobalId", readInt64(conn));
        
        return res;
    }
}
