/*
 * Decodes a sync reply that holds a response code and two lists in a row, each starting with a
 * readInt16 count. Both lists use the same record layout: a number, a 64-bit weibo id, a nick and
 * an avatar. They differ only in the final one-byte flag and in their key suffixes. The first list
 * uses a single underscore and the second a double underscore, so entries from the two lists never
 * overwrite each other.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class SyncRespNewParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream cpoll) throws Exception {
		ContentValues res = new ContentValues();

		int respCode = readInt8(cpoll);

		res.put("RespCode", respCode);

		int count = readInt16(cpoll);
		res.put("weiyou_count", count);
		
		String mobileNumber;
		String name;
		int len;
		for (int i = 0; i < count; i++) {
			len = readInt8(cpoll);
			mobileNumber = readUTF8String(cpoll, len);
			// A null number is stored as an empty string, so each ContactsNumber key holds a
			// value; nick and avatar get no such substitution.
			res.put("ContactsNumber_" + i, mobileNumber != null ? mobileNumber : "");
			
			long weiboId = readInt64(cpoll);
			res.put("UserWeiboId_" + i, weiboId);
			
			len = readInt8(cpoll);
			name = readUTF8String(cpoll, len);
			res.put("UserNick_" + i, name);
			
			len = readInt8(cpoll);
			String avatar = readUTF8String(cpoll, len);
			res.put("UserAvatarId_" + i, avatar);

			int isFavortiteAlready = readInt8(cpoll);
			res.put("IsFavoriteAlready_" + i, isFavortiteAlready);
		}

		
		count = readInt16(cpoll);
		res.put("weibo_count", count);
		

		for (int i = 0; i < count; i++) {
			len = readInt8(cpoll);
			mobileNumber = readUTF8String(cpoll, len);
			res.put("ContactsNumber__" + i, mobileNumber != null ? mobileNumber : "");
			
			long weiboId = readInt64(cpoll);
			res.put("UserWeiboId__" + i, weiboId);
			
			len = readInt8(cpoll);
			name = readUTF8String(cpoll, len);
			res.put("UserNick__" + i, name);
			
			len = readInt8(cpoll);
			String avatar = readUTF8String(cpoll, len);
			res.put("UserAvatarId__" + i, avatar);
			
			int type = readInt8(cpoll);
			res.put("type__" + i, type);
		}
		
		return res;
	}

}
