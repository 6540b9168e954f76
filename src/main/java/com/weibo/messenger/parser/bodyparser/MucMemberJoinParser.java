/*
 * Parses a notice that members joined a group chat, from a binary stream or from JSON, into the
 * same flat record the creation invite uses, but without privacy and URL. Members become indexed
 * keys UserWeiboId_i, UserNick_i and UserAvatarId_i, and Count tells readers how many indices to
 * look up. Timestamps arrive in seconds and are stored in milliseconds.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.parser.JsonBodyParser;

import java.io.BufferedInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MucMemberJoinParser extends BiBodyParser implements JsonBodyParser{
    /**
     * Each read advances conn, so the order must match the sender exactly: group id, inviter,
     * subject, timestamp, count, then the member triples.
     */
    public ContentValues parseBody(BufferedInputStream conn) throws Exception {
        ContentValues res = new ContentValues();
        
        res.put("MucId", readInt32(conn));
        
        int inviteridlen = readInt8(conn);
        String inviterid = readUTF8String(conn, inviteridlen);
        res.put("MucInviterId", inviterid);
        
        int subjlen = readInt16(conn);
        String subject = readUTF8String(conn, subjlen);
        res.put("MucSubject", subject);
        
        long ts = readInt32(conn);
        res.put("TimeStamp", ts * 1000);
        
        // Count comes from readInt16, and the loop below runs that many times. A count of 0 leaves
        // only Count and no member keys.
        int count = readInt16(conn);
        res.put("Count",count);

        for(int i =0 ; i < count; i++){
            int uidlen = readInt8(conn);
            String uid = readUTF8String(conn, uidlen);
            
            int namelen = readInt8(conn);
            String name = readUTF8String(conn, namelen);
            
            int avtlen = readInt8(conn);
            String avatar = readUTF8String(conn, avtlen);
            
            res.put("UserWeiboId_"+i, uid);
            res.put("UserNick_"+i, name);
            res.put("UserAvatarId_"+i, avatar);
        }
        
        return res;
    }
    
    /**
     * The inviter uid is nested inside an inviter object. A missing inviter, subject, created_at
     * or members field throws JSONException.
     */
    public ContentValues parseBody(JSONObject obj) throws JSONException {
        ContentValues res = new ContentValues();
        res.put("MucId", obj.getLong("muc_id"));
        
        JSONObject inviterobj = obj.getJSONObject("inviter");
        String inviterid = inviterobj.getString("uid");
        res.put("MucInviterId", inviterid);
        
        String subject = obj.getString("subject");
        res.put("MucSubject", subject);
        
        long ts = obj.getLong("created_at"); // seconds
        res.put("TimeStamp", ts * 1000);
        
        JSONArray membersArr = obj.getJSONArray("members");
        int count = membersArr.length();
        res.put("Count",count);
        
        // Every member must have uid, name and avatar. One missing field aborts the whole parse
        // with JSONException.
        for(int i =0 ; i < count; i++){
            JSONObject member = membersArr.getJSONObject(i);
            String uid = member.getString("uid");
            String name = member.getString("name");
            String avatar = member.getString("avatar");
            res.put("UserWeiboId_"+i, uid);
            res.put("UserNick_"+i, name);
            res.put("UserAvatarId_"+i, avatar);
        }
        
        return res;
    }
}
