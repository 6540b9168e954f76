/*
 * Parses an update-check reply: a response code, a URL, a length-prefixed checksum, a three-part
 * version and a content size.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class CheckUpdateParser extends BiBodyParser {

    @Override
    public ContentValues parseBody(BufferedInputStream conn) throws Exception {
        ContentValues res = new ContentValues();
        int status = readInt8(conn);
        res.put("RespCode", status);
        
        int urllen = readInt16(conn);
        String url = readString(conn, urllen);
        res.put("URL", url);
        
        // The one-byte length sizes the array handed to readBinaryResp, and the MD5 key holds
        // those raw bytes, not a string.
        int checksumlen = readInt8(conn);
        byte[] array = new byte[checksumlen];
        readBinaryResp(conn, array);
        res.put("MD5", array); 
        
        // The version is two one-byte parts followed by a two-byte build number.
        int vmajor = readInt8(conn);
        int vminor = readInt8(conn);
        int vbuild = readInt16(conn);
        res.put("VersMajor", vmajor);
        res.put("VersMinor", vminor);
        res.put("VersBuild", vbuild);
        
        long contentsize = readInt32(conn);
        res.put("ContentSize", contentsize);
        
        return res;
    }

}
