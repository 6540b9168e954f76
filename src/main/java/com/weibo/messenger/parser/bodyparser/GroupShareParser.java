/*
 * Decodes a group share event from a binary stream or a JSON object. Both paths put the same six
 * keys: group id, global id, member id, nick, avatar and a timestamp multiplied by 1000. The
 * binary path depends on exact field order. The JSON path requires group_id, id, created_at and a
 * member object holding uid, name and avatar.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.parser.JsonBodyParser;

import java.io.BufferedInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupShareParser extends BiBodyParser implements JsonBodyParser{
	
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
		// The nick and avatar each follow their own 8-bit length read, and those reads must stay
		// in this order.
		String name = readUTF8String(conn,namelen);
		res.put("UserNick", name);
		
		// Member Avatar
		int avatarlen = readInt8(conn);
		String avatar = readUTF8String(conn,avatarlen);
		res.put("UserAvatarId", avatar);
		
		// TimeStamp
		long ts = (long)readInt32(conn);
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
		// uid is read as a string and parsed; a non-numeric value throws NumberFormatException
		// instead of JSONException.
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
		// created_at is multiplied by 1000 in long arithmetic, so 1,600,000,000 becomes
		// 1,600,000,000,000.
		res.put("TimeStamp", ts*1000L);

		return res;
	}


}
