/*
 * Serializes a user's global contact id as an 8-bit-packed length holding twice the id's character
 * count, then the id via packString. For example, a 10-character id writes a length value of 20.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import com.weibo.messenger.error.log.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SearchFavsByGIdBuilder extends BodyBuilder {

	private static final String TAG = "SearchFavsByGIdBuilder";
	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		
		String gid = par.getAsString("UserGlobalContactId");
		MyLog.d(TAG, "User gid: " + gid);
		
		// 包长度
		arros.write(packInt32To8Bit(gid.length()*2));
		
		// 用户 gid
		arros.write(packString(gid));
		
		return arros.toByteArray();
	}

}
