/*
 * Parses a notice that a grid member has left, from either the binary stream or a JSON object;
 * both paths fill the same keys, so consumers need not know which format arrived. In both paths,
 * timestamps given in seconds are stored in milliseconds.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.parser.JsonBodyParser;

import java.io.BufferedInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GridMemberExitParser extends BiBodyParser implements
		JsonBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		// [Group_ID (int)] [Global_ID (int64)] [UserID (int64)] [UserName_len(1)] [UserName]
		// [UserAvatarURL_len(1)] [UserAvatarURL] [TimeStamp (int)]
		long mucId = readInt32(conn);
		res.put("MucId", mucId);

		long id = readInt64(conn);
		res.put("GlobalId", id);

		long userId = readInt64(conn);
		res.put("UserWeiboId", userId);

		int namelen = readInt8(conn);

		String name = readUTF8String(conn, namelen);
		res.put("UserNick", name);

		int avatarlen = readInt8(conn);

		String avatar = readUTF8String(conn, avatarlen);
		res.put("UserAvatarId", avatar);

		long time = readInt32(conn);
		res.put("TimeStamp", time * 1000);

		return res;
	}

	@Override
	public ContentValues parseBody(JSONObject response) throws JSONException {
		ContentValues res = new ContentValues();
		// getLong and getJSONObject throw JSONException when a key is missing, so any absent field
		// aborts the whole parse.
		long mucId = response.getLong("group_id");
		res.put("MucId", mucId);

		long id = response.getLong("id");
		res.put("GlobalId", id);

		JSONObject member = response.getJSONObject("member");
		// The uid is carried as a string and converted here; a non-numeric value throws
		// NumberFormatException, which is not a JSONException.
		long userId = Long.valueOf(member.getString("uid"));
		String name = member.getString("name");
		String avatar = member.getString("avatar");
		
		res.put("UserWeiboId", userId);
		res.put("UserNick", name);
		res.put("UserAvatarId", avatar);

		long time = response.getLong("created_at");
		res.put("TimeStamp", time * 1000);

		return res;
	}

}
