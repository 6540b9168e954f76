/*
 * Builds a member-removal record from either a binary body or JSON. Both paths give the group id,
 * global id, removed member's id, nick and avatar, the remover's id under from_weiboid, and a
 * millisecond timestamp. The binary body also carries the remover's nick and avatar, and the JSON
 * path does not set them.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.parser.JsonBodyParser;

import java.io.BufferedInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberRemoveParser extends BiBodyParser implements JsonBodyParser {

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
		// A second id, nick and avatar triple follows the removed member and is stored under the
		// from_* keys, reusing the same local variables.
		res.put("from_weiboid", readInt64(conn));
		namelen = readInt8(conn);
		name = readUTF8String(conn, namelen);
		res.put("from_nick", name);
		avatarlen = readInt8(conn);
		avatar = readUTF8String(conn, avatarlen);
		res.put("from_avatarurl", avatar);
		long ts = readInt32(conn);
		res.put("TimeStamp", ts * 1000);
		return res;
	}
    @Override
    public ContentValues parseBody(JSONObject response) throws JSONException {
        ContentValues res = new ContentValues();
        res.put("MucId", response.getLong("group_id"));
        res.put("GlobalId", response.getLong("id"));
        // "from" is read as a JSON number, unlike the member uid, which is parsed from a string.
        res.put("from_weiboid", response.getLong("from"));
        JSONObject member = response.getJSONObject("member");
        long uid = Long.valueOf(member.getString("uid"));
        String name = member.getString("name");
        String avatar = member.getString("avatar");
        res.put("UserWeiboId", uid);
        res.put("UserNick", name);
        res.put("UserAvatarId", avatar);
        long ts = response.getLong("created_at");
        res.put("TimeStamp", ts * 1000);
        return res;
    }
}
