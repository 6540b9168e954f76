/*
 * Decodes a binary group status notice. It reads a 16-bit member count, then for each member an
 * id, a status byte and a count-prefixed list of 64-bit ids. Everything is flattened into keys
 * indexed by member and position.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class GroupMsgStatusNotifyParser extends BiBodyParser {
	
	@Override
	public ContentValues parseBody(BufferedInputStream conn) throws Exception {
		ContentValues res = new ContentValues();

		// SmsAddress
		res.put("SmsAddress", readInt32(conn));
				
		int memberCount = readInt16(conn);
		res.put("FavoritesCount", memberCount);
		
		for (int i = 0; i < memberCount; i++) {
			
			String jid = String.valueOf(readInt64(conn));
			res.put("UserWeiboId_"+i, jid);
			
			int status = readInt8(conn);
			res.put("SmsProgress_"+i, status);
			
			int idCount = readInt16(conn);
			res.put("IdCount_"+i, idCount);
			
			for (int j = 0; j < idCount; j++) {
				long smsid = readInt64(conn);
				// Keys carry both indexes, so the first id of member 2 lands in SmsId_2_0.
				res.put("SmsId_" + i + "_" + j , smsid);
			}
		}
		
		return res;
	}


}
