/*
 * Turns a group-chat creation invite into a flat ContentValues record, read either from a binary
 * stream or from a JSON object, with the same keys on both paths. Members are flattened into
 * indexed keys UserWeiboId_i, UserNick_i and UserAvatarId_i, and Count says how many indices
 * exist. Both paths convert the second-based timestamp to milliseconds. The JSON path treats the
 * privacy flag and URL as optional, while the binary path always reads them.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.parser.JsonBodyParser;

import java.io.BufferedInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MucCreateInviteParser extends BiBodyParser implements JsonBodyParser{
    private String TAG = "MucCreateInviteParser";

    /**
     * Fields are read strictly in wire order, and each read consumes bytes from conn, so moving or
     * dropping a read shifts every later field. Strings are length-prefixed: the preceding
     * readInt8 or readInt16 value is passed to readUTF8String as the length.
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
        
        // ts is a long, so ts * 1000 is computed in 64 bits: 1300000000 seconds becomes
        // 1300000000000 ms, which would overflow an int.
        long ts = readInt32(conn);
        res.put("TimeStamp", ts * 1000);
        
        int count = readInt16(conn);
        res.put("Count",count);
        
        // With count 2 this writes UserWeiboId_0 and UserWeiboId_1 plus the matching nick and
        // avatar keys. With count 0 it writes none, and Count is stored as 0.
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
        
        int privacy = readInt8(conn);
        // Stored as a Boolean: only 1 gives true, and any other value gives false.
        res.put("is_public", privacy==1);
        
        int urllen = readInt8(conn);
        String adsurl = readUTF8String(conn, urllen);
        res.put("URL", adsurl);
        
        return res;
    }
    
    /**
     * Produces the same keys as the binary path, but MucId here is a Long from getLong, while the
     * binary path stores the readInt32 result. Any missing required field throws JSONException and
     * no record is returned.
     */
    public ContentValues parseBody(JSONObject obj) throws JSONException{
        ContentValues res = new ContentValues();
        res.put("MucId", obj.getLong("muc_id"));
        
        JSONObject inviterobj = obj.getJSONObject("inviter");
        String inviterid = inviterobj.getString("uid");
        res.put("MucInviterId", inviterid);
        
        String subject = obj.getString("subject");
        res.put("MucSubject", subject);
        
        long ts = obj.getLong("created_at"); // seconds
        res.put("TimeStamp", ts * 1000);
        
        JSONArray memberobj = obj.getJSONArray("members");
        int count = memberobj.length();
        res.put("Count",count);
        
        for(int i =0 ; i < count; i++){
            JSONObject member = memberobj.getJSONObject(i);
            String uid = member.getString("uid");
            String name = member.getString("name");
            String avatar = member.getString("avatar");
            res.put("UserWeiboId_"+i, uid);
            res.put("UserNick_"+i, name);
            res.put("UserAvatarId_"+i, avatar);
        }
        
        // property and url are optional. When one is absent the getter throws, the error is logged
        // and the key is left out, so readers must cope with a missing is_public or URL.
        try {
            int privacy = obj.getInt("property");
            res.put("is_public", privacy==1);
        }catch(JSONException e) {
            MyLog.e(TAG, "no property", e);
        }
        
        
        try{
            String url = obj.getString("url");
            res.put("URL", url);
        }catch(JSONException e) {
            MyLog.e(TAG, "no property", e);
        }
        
        return res;
    }
}
