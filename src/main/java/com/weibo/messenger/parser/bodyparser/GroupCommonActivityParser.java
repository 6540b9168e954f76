/*
 * Reads a group activity notice: the group id, a text with a 16-bit length, a seconds timestamp
 * stored as milliseconds, and then action records until the stream reports no more bytes. The kept
 * actions are serialized as one JSON array string under "action".
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.utils.StringUtil;

import java.io.BufferedInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupCommonActivityParser extends BiBodyParser  {
    @Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		res.put("MucId", readInt32(conn));
		int textlen = readInt16(conn);
		String text = readUTF8String(conn, textlen);
		res.put("text", text);
		long ts = readInt32(conn);
		res.put("TimeStamp", ts * 1000);
		JSONArray actions = new JSONArray();
		// Each record is a name and a url, each with an 8-bit length, followed by a flag byte.
		// Records with a blank name or url are still consumed but dropped, and if none are kept
		// the value is "[]".
		while(conn.available() > 0) {
		    textlen = readInt8(conn);
            String name = readUTF8String(conn, textlen);
            textlen = readInt8(conn);
            String url = readUTF8String(conn, textlen);
            // The cast to byte wraps values above 127, so 200 becomes -56.
            byte flag = (byte) readInt8(conn);
            if (StringUtil.isNotBlank(name) && StringUtil.isNotBlank(url)) {
                JSONObject action = new JSONObject();
                action.put("name", name);
                action.put("url", url);
                action.put("flag", flag);
                actions.put(action);
            }
		}
		res.put("action", actions.toString());
		return res;
	}
}
