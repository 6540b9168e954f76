/*
 * Reads a 16-bit count and then that many 32-bit ids. The count is stored as ItemCount and each id
 * as GlobalId plus its index with no separator, such as GlobalId0 and GlobalId1. A count of zero
 * leaves only ItemCount.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class IdListParser extends BiBodyParser {
	
	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		
		ContentValues res = new ContentValues();
		
		int count = readInt16(conn);
		res.put("ItemCount", count);
		
		for (int i = 0; i < count; i++) {
			long gId = readInt32(conn);
			res.put("GlobalId" + i, gId);
		}
		
		return res;
	}
	
}
