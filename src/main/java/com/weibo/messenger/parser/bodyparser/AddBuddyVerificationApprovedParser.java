/*
 * Decodes an approved add-buddy verification into a ContentValues map, reading in a fixed order a
 * 64-bit user id, three strings each led by a one-byte byte count, and a 32-bit timestamp.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class AddBuddyVerificationApprovedParser extends BiBodyParser {
	public ContentValues parseBody(BufferedInputStream cpoll) throws Exception {
		ContentValues res = new ContentValues();
		
        long wid = readInt64(cpoll);
        res.put("UserWeiboId", wid);
        
        int len;
        len = readInt8(cpoll);
        res.put("UserNick", readUTF8String(cpoll, len));
        len = readInt8(cpoll);
        res.put("UserAvatarId", readUTF8String(cpoll, len));
        len = readInt8(cpoll);
        res.put("UserSignature", readUTF8String(cpoll, len));
        
        long ts = readInt32(cpoll);
        // The stamp is stored multiplied by 1000, e.g. 1500 becomes 1500000; readInt32 returns a
        // long, so the product cannot overflow.
        res.put("time", ts * 1000); 
        
        return res;
    }
}
