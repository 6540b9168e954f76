/*
 * Builds a group-chat status record from a JSON object only. It reuses the invite parser's keys:
 * MucId, MucSubject, MucInviterId (filled from creator), TimeStamp in milliseconds, Count and the
 * indexed member keys.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.parser.JsonBodyParser;
import com.weibo.messenger.parser.Unpack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MucItemStatusParser extends Unpack implements JsonBodyParser{
    public ContentValues parseBody(JSONObject obj) throws JSONException {
        ContentValues res = new ContentValues();
        res.put("MucId", obj.getLong("id"));
        // The recent message array is kept as its JSON text rather than parsed, so an empty array
        // becomes the string [].
        res.put("recent_muc_msg", obj.getJSONArray("recent_muc_msg").toString());
        String subject = obj.getString("subject");
        res.put("MucSubject", subject);
        String creator = obj.getString("creator");
        res.put("MucInviterId", creator);
        
        long date = obj.getLong("create_time");
        res.put("TimeStamp", date*1000);
        
        JSONArray memberobj = obj.getJSONArray("members");
        int count = memberobj.length();
        res.put("Count",count);
        for(int i=0;i<count;i++){
            JSONObject member = memberobj.getJSONObject(i);
            // Member ids come from weibo_id here, whereas the other member lists use uid.
            String uid = member.getString("weibo_id");
            String name = member.getString("name");
            String avatar = member.getString("avatar");
            res.put("UserWeiboId_"+i, uid);
            res.put("UserNick_"+i, name);
            res.put("UserAvatarId_"+i, avatar);
        }
        
        return res;
    }
}
