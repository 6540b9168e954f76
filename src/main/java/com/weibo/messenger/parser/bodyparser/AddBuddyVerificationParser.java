/*
 * Decodes an incoming add-buddy verification request: a 64-bit user id, then the confirmation
 * text, nickname, avatar id and signature, each led by a one-byte byte count, then a 32-bit
 * timestamp.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class AddBuddyVerificationParser extends BiBodyParser {
	public ContentValues parseBody(BufferedInputStream cpoll) throws Exception {
		ContentValues res = new ContentValues();
		
        long wid = readInt64(cpoll);
        res.put("UserWeiboId", wid);
       
        int len;
        len = readInt8(cpoll);
        res.put("confirm_message", readUTF8String(cpoll, len));
        
        len = readInt8(cpoll);
        res.put("UserNick", readUTF8String(cpoll, len));
        len = readInt8(cpoll);
        res.put("UserAvatarId", readUTF8String(cpoll, len));
        len = readInt8(cpoll);
        res.put("UserSignature", readUTF8String(cpoll, len));
        
        long ts = readInt32(cpoll);
        // Unlike the approved-request parser, this timestamp is stored exactly as read, without
        // scaling.
        res.put("time", ts); 
        
        return res;
    }
}
