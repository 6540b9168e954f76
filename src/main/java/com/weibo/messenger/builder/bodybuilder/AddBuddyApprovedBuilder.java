/*
 * Packs a body of exactly one field, the UserWeiboId value written through packLong64To64Bit. A
 * missing key fails with NullPointerException when the value is unboxed.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AddBuddyApprovedBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {

		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		
		// 目标添加者的微博ID
		long uid = par.getAsLong("UserWeiboId");
		
		// uint64
		arros.write(packLong64To64Bit(uid));
		
		return arros.toByteArray();
	}

}
