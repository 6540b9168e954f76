/*
 * Parses a notice that a member was removed from a group chat, from a binary stream or from JSON.
 * The record holds the group id, the removed member's id, nick and avatar, the from_weiboid id and
 * a millisecond timestamp.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.parser.JsonBodyParser;

import java.io.BufferedInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MucMemberRemoveParser extends BiBodyParser implements JsonBodyParser{
    public ContentValues parseBody(BufferedInputStream conn) throws Exception {
        ContentValues res = new ContentValues();
        
        res.put("MucId", readInt32(conn));
        
        // Here the member id is a readInt64 number rather than a length-prefixed string.
        res.put("UserWeiboId", readInt64(conn));
        
        int namelen = readInt8(conn);
        String name = readUTF8String(conn, namelen);
        res.put("UserNick", name);
        
        int avatarlen = readInt8(conn);
        String avatar = readUTF8String(conn, avatarlen);
        res.put("UserAvatarId", avatar);

        res.put("from_weiboid", readInt64(conn));
        
        long ts = readInt32(conn);
        res.put("TimeStamp", ts * 1000);
            
        return res;
    }
    
    public ContentValues parseBody(JSONObject obj) throws JSONException {
        ContentValues res = new ContentValues();
        res.put("MucId", obj.getLong("muc_id"));

        JSONObject member = obj.getJSONObject("member");
        // The uid arrives as a JSON string and Long.valueOf stores it as a Long, as on the binary
        // path. A non-numeric uid throws NumberFormatException, not JSONException.
        long uid = Long.valueOf(member.getString("uid"));
        String name = member.getString("name");
        String avatar = member.getString("avatar");
        res.put("UserWeiboId", uid);
        res.put("UserNick", name);
        res.put("UserAvatarId", avatar);
        
        // from_weiboid is stored as a String here, but as the readInt64 value on the binary path.
        String fromuid = obj.getString("from");
        res.put("from_weiboid", fromuid);
        
        long ts = obj.getLong("created_at");
        res.put("TimeStamp", ts * 1000);
        
        return res;
    }
}
