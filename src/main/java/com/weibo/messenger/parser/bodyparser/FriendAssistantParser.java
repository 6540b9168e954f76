/*
 * Parses a friend suggestion: a type byte, an eight-byte id, three UTF-8 strings with one-byte
 * lengths for note, name and avatar, and a timestamp.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class FriendAssistantParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();
		
		int suggestType = readInt8(conn);
		res.put("SuggestType", suggestType);
		
		// Here will directly use long to get the 8 byte
		long suggestId = readInt64(conn);
		res.put("SuggestId", suggestId);
		
		
		int notelen = readInt8(conn);
		String note = readUTF8String(conn, notelen);
		res.put("SuggestNote", note);
		
		int namelen = readInt8(conn);
		String name = readUTF8String(conn, namelen);
		res.put("SuggestName", name);
		
		int avatarlen = readInt8(conn);
		String avatar = readUTF8String(conn, avatarlen);
		res.put("SuggestAvatar", avatar);
		
		// The timestamp arrives in seconds and is stored in milliseconds, so 90 becomes 90000; the
		// long keeps the multiplication from overflowing int.
		long time = readInt32(conn);
		// seconds to milliseconds
		res.put("SuggestTime", time * 1000);
		
		return res;
	}
}
