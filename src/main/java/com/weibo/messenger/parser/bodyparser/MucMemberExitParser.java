/*
 * Parses a notice that a member left a group chat, from a binary stream or from JSON, into MucId,
 * UserWeiboId and a millisecond TimeStamp.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.parser.JsonBodyParser;

import java.io.BufferedInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MucMemberExitParser extends BiBodyParser implements JsonBodyParser{
    /**
     * Reads in wire order: the readInt32 group id, a length-prefixed uid, then a timestamp in
     * seconds. Reordering these reads shifts every later field.
     */
    public ContentValues parseBody(BufferedInputStream conn) throws Exception {
        ContentValues res = new ContentValues();
        
        res.put("MucId", readInt32(conn));
        
        int uidlen = readInt8(conn);
        String uid = readUTF8String(conn, uidlen);
        res.put("UserWeiboId", uid);
        
        long ts = readInt32(conn);
        res.put("TimeStamp", ts * 1000);
        
        return res;       
    }

    public ContentValues parseBody(JSONObject obj) throws JSONException {
        ContentValues res = new ContentValues();
        res.put("MucId", obj.getLong("muc_id"));
        
        String uid = obj.getString("uid");
        res.put("UserWeiboId", uid);
        
        // created_at is in seconds. Multiplying the long by 1000 gives milliseconds without int
        // overflow.
        long ts = obj.getLong("created_at");
        res.put("TimeStamp", ts * 1000);
        
        return res;
    }
}
