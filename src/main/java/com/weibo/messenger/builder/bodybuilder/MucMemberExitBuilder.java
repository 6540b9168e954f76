/*
 * Encodes a request to leave a group. The body is only the MucId value packed with the 32-bit
 * packer, and a missing MucId throws on unboxing.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MucMemberExitBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {

		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		 
		long id = par.getAsLong("MucId");
		arros.write(packLong32To32Bit(id));

		return arros.toByteArray();
	}

}
