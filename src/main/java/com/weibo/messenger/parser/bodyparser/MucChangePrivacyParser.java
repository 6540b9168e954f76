/*
 * Builds privacy-change ContentValues from either a binary stream or a JSON object. Both paths
 * fill MucId, privacy, member id, nick, avatar and a timestamp multiplied by 1000, and neither
 * stores a global id. The JSON path reads the group from muc_id and the privacy from property,
 * with the member details nested under member.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.parser.JsonBodyParser;

import java.io.BufferedInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MucChangePrivacyParser extends BiBodyParser implements JsonBodyParser {
	
	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		
		// GroupId
		res.put("MucId", readInt32(conn));
		
		// Group Privacy
		res.put("privacy", readInt8(conn));
		
		// Member ID
		res.put("UserWeiboId", readInt64(conn));
		
		// Member Nick
		int namelen = readInt8(conn);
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
		res.put("MucId", jsonObject.getLong("muc_id"));

		// and "member" for "uid" , "name" and "avatar"
		JSONObject member = jsonObject.getJSONObject("member");
		// uid comes as a string; Long.valueOf throws NumberFormatException if it is not numeric.
		long uid = Long.valueOf(member.getString("uid"));
		String name = member.getString("name");
		String avatar = member.getString("avatar");

		// Member ID
		res.put("UserWeiboId", uid);

		// Member Nick
		res.put("UserNick", name);

		// Member Avatar
		res.put("UserAvatarId", avatar);

		// PRIVACY
		res.put("privacy", jsonObject.getInt("property"));
		
		// TimeStamp
		long ts = jsonObject.getLong("created_at");
		// Multiplied by 1000 in long arithmetic, so 1,500,000,000 becomes 1,500,000,000,000.
		res.put("TimeStamp", ts*1000L);

		return res;
	}
	
}
