/*
 * Encodes the removal of one member from a group. It writes the group id packed 32-bit, then the
 * member's Weibo id packed 64-bit, in that order.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MucMemberRemoveBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		 
		long id = par.getAsLong("MucId");
		arros.write(packLong32To32Bit(id));
		
		long uid = par.getAsLong("UserWeiboId");
		arros.write(packLong64To64Bit(uid));

		return arros.toByteArray();
	}

}
