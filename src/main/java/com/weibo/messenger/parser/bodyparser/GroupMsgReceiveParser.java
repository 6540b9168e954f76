/*
 * Turns an incoming group message into ContentValues from either a binary stream or a JSON object.
 * The two paths fill different keys. The binary path stores the group under SmsAddress and the
 * text under SmsBody. The JSON path uses MucId and text, and adds type and per-attachment entries.
 * Consumers must know which path produced the values.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.parser.JsonBodyParser;

import java.io.BufferedInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMsgReceiveParser extends BiBodyParser implements JsonBodyParser {
		
	@Override
	public ContentValues parseBody(BufferedInputStream conn)
			throws Exception {
		ContentValues res = new ContentValues();

		// GlobalId
		res.put("GlobalId", readInt64(conn));
		
		// SmsRawId
		res.put("SmsRawId", readInt32(conn));
				
		// Group ID
		res.put("SmsAddress", readInt32(conn));
		
		// From ID
		int fromlen = readInt8(conn);
		String from = readUTF8String(conn, fromlen);
		res.put("SmsSender", from);
		
		// Protocol(Transport Type): always stored as 0, the received byte is skipped
		res.put("SmsProtocol", 0);
		
		// This byte must still be consumed so that the text length after it is read from the right
		// position.
		readInt8(conn);
		
		// Text
		int msglen = readInt16(conn);
		String msg = readUTF8String(conn, msglen);
		res.put("SmsBody", msg);
		
		// Sending Timestamp
		long date = (long)readInt32(conn);
		res.put("SmsDate", date * 1000L);
		
		return res;
	}

	/**
	 * Each getLong or getString throws JSONException when its key is missing, so every field read
	 * here is required except att_infos and thumbnail.
	 */
	@Override
	public ContentValues parseBody(JSONObject jsonObj) throws JSONException {
		ContentValues res = new ContentValues();
		
		//Group ID
		res.put("MucId", jsonObj.getLong("group_id"));
		//SmsRawId
		res.put("SmsRawId", jsonObj.getLong("local_id"));
		//GlobalId
		res.put("GlobalId", jsonObj.getLong("id"));
		//SmsDate
		long date = jsonObj.getLong("created_at");
		res.put("SmsDate", date * 1000L);
		//Text
		String text = jsonObj.getString("text");
		res.put("text", text);
		//From ID
		String senderid = jsonObj.getString("sender_id");
		res.put("SmsSender", senderid);
		// message type
		String type = jsonObj.getString("type");
		res.put("type", type);
		// Attachments
		if (!jsonObj.isNull("att_infos")){
			JSONArray attrObj = jsonObj.getJSONArray("att_infos");
			int count = attrObj.length();
			res.put("Count", count);
			// put the Attachments into res
			for (int i = 0; i < count; i++) {
				JSONObject attr = attrObj.getJSONObject(i);
				String fid = attr.getString("fid");
				String name = attr.getString("name");
				long size = attr.getLong("size");
				String type2 = attr.getString("type");
				// thumbnail is optional and defaults to an empty string, while sha1 and the other
				// attachment fields are required.
				String thumb = "";
				if(attr.has("thumbnail")){
					thumb = attr.getString("thumbnail");
				}
				String sha1 = attr.getString("sha1");

				res.put("fid_" + i, fid);
				res.put("name_" + i, name);
				res.put("size_" + i, size);
				res.put("type_" + i, type2);
				res.put("thumbnail_" + i, thumb);
				res.put("sha1_" + i, sha1);
			}
			return res;
		}
		
		return res;
		
	}

}
