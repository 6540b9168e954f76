/*
 * Reads a response code and a count of id pairs, then that many global and local id pairs. They
 * are stored as GlobalId and LocalId followed directly by the index, with no separator, for
 * example GlobalId0 and LocalId0.
 */
package com.weibo.messenger.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class SyncRespParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream cpoll) throws Exception {
		ContentValues res = new ContentValues();
		
		int respCode = readInt8(cpoll);
		res.put("RespCode", respCode);
		
		int idPairCount = readInt16(cpoll);
		res.put("IdPairCount", idPairCount);
		
		for (int i = 0; i < idPairCount; i++) {
			long gId = readInt32(cpoll);
			long lId = readInt32(cpoll);	
			res.put("GlobalId"+i, gId);
			res.put("LocalId"+i, lId);
		}
	
		return res;
	}

}
