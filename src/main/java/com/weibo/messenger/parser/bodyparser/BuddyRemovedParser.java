/*
 * Parses a buddy-removed notice: an id string with a one-byte length, then two flag bytes that are
 * folded into a single relation value.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.parser.Unpack;

import java.io.BufferedInputStream;

public class BuddyRemovedParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		
		ContentValues res = new ContentValues();
		
		int jidlen = readInt8(conn);
		String jid = readString(conn, jidlen);
		res.put("GlobalId", jid);
		
		int followby = readInt8(conn);
		int following = readInt8(conn);
		
		MyLog.d("BuddyRemovedParser", "followby "+followby+" following "+following);

		// Only a flag equal to 1 counts as true; note that the arguments go in the order following
		// first, then followby.
		res.put("UserRelation", Unpack.getRelation(following == 1 ? true : false, followby == 1 ? true : false));
		
		return res;
		
	}

}
