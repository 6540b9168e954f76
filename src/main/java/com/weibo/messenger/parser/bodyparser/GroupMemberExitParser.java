/*
 * Builds a member-exit record from either a binary body or JSON, and both paths produce the same
 * keys: group id, global id, member id, nick, avatar and a millisecond timestamp. The binary path
 * reads fixed-order fields with 8-bit string lengths. The JSON path takes the member details from
 * a nested "member" object.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.parser.JsonBodyParser;

import java.io.BufferedInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberExitParser extends BiBodyParser implements JsonBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		res.put("MucId", readInt32(conn));
		res.put("GlobalId", readInt64(conn));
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
    @Override
    public ContentValues parseBody(JSONObject response) throws JSONException {
        ContentValues res = new ContentValues();
        res.put("MucId", response.getLong("group_id"));
        res.put("GlobalId", response.getLong("id"));
        JSONObject member = response.getJSONObject("member");
        // The uid is a string in the JSON. A non-numeric value makes Long.valueOf throw
        // NumberFormatException, which is not covered by the declared JSONException.
        long uid = Long.valueOf(member.getString("uid"));
        String name = member.getString("name");
        String avatar = member.getString("avatar");
        res.put("UserWeiboId", uid);
        res.put("UserNick", name);
        res.put("UserAvatarId", avatar);
        // created_at is in seconds, and multiplying the long by 1000 gives milliseconds without
        // overflow.
        long ts = response.getLong("created_at");
        res.put("TimeStamp", ts * 1000);
        return res;
    }
}
