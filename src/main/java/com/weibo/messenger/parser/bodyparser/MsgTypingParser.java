/*
 * Reads a single 64-bit user id from a typing notice and stores it as UserWeiboId.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class MsgTypingParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream cpoll) throws Exception {
		ContentValues res = new ContentValues();
		res.put("UserWeiboId", readInt64(cpoll));
		return res;
	}
	
}
