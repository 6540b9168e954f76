/*
 * Decodes a bind response whose one-byte status decides which fields follow: 0x0a carries nothing
 * more, 0x0b carries a UTF-16LE host, a 16-bit port, a path and a 16-byte MD5, and 0x00 carries
 * one 16-bit value.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class BindRespParser extends BiBodyParser {
	public ContentValues parseBody(BufferedInputStream cpoll) throws Exception {
		ContentValues res = new ContentValues();
		
        int status = readInt8(cpoll);
        res.put("RespCode", status);
        // Any other status matches no case, so the map holds only RespCode.
        switch (status) {
            case 0x0a:
            	break;
            case 0x0b:
                int hostlen = readInt8(cpoll);
                String host = readString(cpoll, hostlen);
                res.put("Host", host);
                int port = readInt16(cpoll);
                res.put("Port", port);
                int pathlen = readInt8(cpoll);
                String path = readString(cpoll, pathlen);
                res.put("PATH", path);
                byte[] md5 = new byte[16];
                readBinaryResp(cpoll, md5);
                // The MD5 is stored as the raw 16-byte array, not converted to text.
                res.put("MD5", md5);
            	break;
            case 0x00:
                int val = readInt16(cpoll);
                res.put("RespValue", val);
            	break;
        }
        
        return res;
    }
}
