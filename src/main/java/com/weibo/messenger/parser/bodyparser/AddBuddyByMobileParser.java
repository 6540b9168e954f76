/*
 * Decodes the reply to an add-buddy-by-mobile request into a ContentValues map: a one-byte status
 * always, then, only when it is zero, a 64-bit user id and three strings, each led by a one-byte
 * byte count.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class AddBuddyByMobileParser extends BiBodyParser {
	public ContentValues parseBody(BufferedInputStream cpoll) throws Exception {
		ContentValues res = new ContentValues();
		
        int status = readInt8(cpoll);
        res.put("RespCode", status);
        // A non-zero status ends the body, so callers then get only RespCode and none of the user
        // keys.
        if (status == 0) {
            long wid = readInt64(cpoll);
            res.put("UserWeiboId", wid);
            int len = readInt8(cpoll);
            String nick = readUTF8String(cpoll, len);
            res.put("UserNick", nick);
            len = readInt8(cpoll);
            String avid = readUTF8String(cpoll, len);
            res.put("UserAvatarId", avid);
            len = readInt8(cpoll);
            String sgnt = readUTF8String(cpoll, len);
            res.put("UserSignature", sgnt);
        }
        
        return res;
    }
}
