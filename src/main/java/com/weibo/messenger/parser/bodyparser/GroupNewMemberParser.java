/*
 * Builds ContentValues for a new group member from either a binary stream or a JSON object. Both
 * paths put the same six keys, so downstream code can treat them alike. The binary path reads in
 * strict wire order, with 8-bit length prefixes for the nick and the avatar. The JSON path takes
 * the member details from a nested member object.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.parser.JsonBodyParser;

import java.io.BufferedInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupNewMemberParser extends BiBodyParser implements JsonBodyParser{
	
	@Override
	public ContentValues parseBody(BufferedInputStream conn)
			throws Exception {
		
		ContentValues res = new ContentValues();
		
		// GroupId
		res.put("MucId", readInt32(conn));
		
		// GlobalId
		res.put("GlobalId", readInt64(conn));
		
		// Member ID
		res.put("UserWeiboId", readInt64(conn));
		
		// Member Nick
		int namelen = readInt8(conn);
		// Each length read is consumed immediately before its string, so the two reads must stay
		// paired.
		String name = readUTF8String(conn,namelen);
		res.put("UserNick", name);
		
		// Member Avatar
		int avatarlen = readInt8(conn);
		String avatar = readUTF8String(conn,avatarlen);
		res.put("UserAvatarId", avatar);
		
		// TimeStamp
		long ts = (long)readInt32(conn);
		// This is long arithmetic, so 1,700,000,000 scales to 1,700,000,000,000 without overflow.
		res.put("TimeStamp", ts*1000L);
		
		return res;
		
	}

	@Override
	public ContentValues parseBody(JSONObject jsonObject) throws JSONException {
		ContentValues res = new ContentValues();
		
		// GroupId
		res.put("MucId", jsonObject.getLong("group_id"));
		
		// GlobalId
		res.put("GlobalId", jsonObject.getLong("id"));
		
		// and "member" for "uid" , "name" and "avatar"
		JSONObject member = jsonObject.getJSONObject("member");
		// uid arrives as a string. A non-numeric value makes Long.valueOf throw
		// NumberFormatException rather than JSONException.
		long uid = Long.valueOf(member.getString("uid"));
		String name = member.getString("name");
		String avatar = member.getString("avatar");
		
		// Member ID
		res.put("UserWeiboId", uid);
		
		// Member Nick
		res.put("UserNick", name);
		
		// Member Avatar
		res.put("UserAvatarId", avatar);
		
		// TimeStamp
		long ts = jsonObject.getLong("created_at");
		res.put("TimeStamp", ts*1000L);
		
		return res;
	}

}
