package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Builder of delete buddy packets' body.
 * 
 */
public class DelBuddyBuilder extends BodyBuilder {

	/**
	 * Return byte array of delete buddy packets' body.
	 * 
	 */
	public byte[] buildBodyArray(ContentValues par) throws IOException {

		/****
		 * target_id int64_t
		 ****/
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The id is sent as a single 64-bit value. A missing UserWeiboId throws when unboxed.
		long uid = par.getAsLong("UserWeiboId");
		baos.write(packLong64To64Bit(uid));
		return baos.toByteArray();
	}
}
