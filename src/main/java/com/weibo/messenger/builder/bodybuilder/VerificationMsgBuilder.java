/*
 * Serialises the Imsi value as a length prefix followed by the packed string, using the
 * BodyBuilder packing helpers.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class VerificationMsgBuilder extends BodyBuilder {
	@Override
	public byte[] buildBodyArray(ContentValues contentValues) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		String imsiStr = contentValues.getAsString("Imsi");
		// The prefix is twice the character count; a 15-character value gives 30. A missing Imsi
		// throws NullPointerException here.
		arros.write(
				packInt32To8Bit(
						Integer.valueOf(imsiStr.length()*2)
						)
					);
		arros.write(packString(imsiStr));
		
		return arros.toByteArray();
	}
}
