/*
 * Parses a notice that a user joined a group chat, from a binary stream or from JSON, into MucId,
 * the user's id, nick and avatar, and a TimeStamp converted from seconds to milliseconds.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.parser.JsonBodyParser;

import java.io.BufferedInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MucSelfJoinParser extends BiBodyParser implements JsonBodyParser{
    public ContentValues parseBody(BufferedInputStream conn) throws Exception {
        ContentValues res = new ContentValues();
        
        res.put("MucId", readInt32(conn));

        // The user id is a readInt64 number, read before the two length-prefixed strings. The
        // order must match the sender because each read consumes conn.
        res.put("UserWeiboId", readInt64(conn));
        
        int namelen = readInt8(conn);
        String name = readUTF8String(conn, namelen);
        res.put("UserNick", name);
        
        int avatarlen = readInt8(conn);
        String avatar = readUTF8String(conn, avatarlen);
        res.put("UserAvatarId", avatar);
        
        long ts = readInt32(conn);
        res.put("TimeStamp", ts * 1000);
            
        return res;
    }
    public ContentValues parseBody(JSONObject obj) throws JSONException {
        ContentValues res = new ContentValues();
        res.put("MucId", obj.getLong("muc_id"));
        long ts = obj.getLong("created_at");
        res.put("TimeStamp", ts * 1000);
        
        JSONObject member = obj.getJSONObject("member");
        // The uid comes as a JSON string, and Long.valueOf stores it as a Long to match the binary
        // path. A non-numeric value throws NumberFormatException rather than JSONException.
        long uid = Long.valueOf(member.getString("uid"));
        String name = member.getString("name");
        String avatar = member.getString("avatar");
        res.put("UserWeiboId", uid);
        res.put("UserNick", name);
        res.put("UserAvatarId", avatar);
        
        return res;
    }
}
