/*
 * Parses a group subject change, from a binary stream or from JSON, into MucId, the changer's id
 * under SmsSender, the new MucSubject and a millisecond TimeStamp.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.parser.JsonBodyParser;

import java.io.BufferedInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MucSubjectSetParser extends BiBodyParser implements JsonBodyParser{
    public ContentValues parseBody(BufferedInputStream conn) throws Exception {
        ContentValues res = new ContentValues();
        
        res.put("MucId", readInt32(conn));
        
        int fromlen = readInt8(conn);
        String from = readUTF8String(conn, fromlen);
        res.put("SmsSender", from);

        // The subject length comes from readInt16, a wider read than the readInt8 length used for
        // the sender id.
        int sublen = readInt16(conn);
        String subject = readUTF8String(conn, sublen);
        res.put("MucSubject", subject);
        
        long ts = readInt32(conn);
        res.put("TimeStamp", ts * 1000);
            
        return res;
    }
    
    public ContentValues parseBody(JSONObject obj) throws JSONException{
        ContentValues res = new ContentValues();
        res.put("MucId", obj.getLong("muc_id"));
        
        // The sender id is read from the uid field but stored under SmsSender, so both paths share
        // the same keys.
        String from = obj.getString("uid");
        res.put("SmsSender", from);
        
        String subject = obj.getString("subject");
        res.put("MucSubject", subject);
        
        // created_at is in seconds: 1300000000 becomes 1300000000000 after the long multiply.
        long ts = obj.getLong("created_at");
        res.put("TimeStamp", ts * 1000);
        
        return res;
    }
}
