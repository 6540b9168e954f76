/*
 * Encodes a group privacy change as the group id, packed 32-bit, followed by one flag byte: 1 when
 * is_public is true, otherwise 0.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MucChangePrivacyBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		 
		long id = par.getAsLong("MucId");
		arros.write(packLong32To32Bit(id));
		
		// A missing is_public key throws NullPointerException when unboxed.
		boolean ispublic = par.getAsBoolean("is_public");
		if(ispublic){
			arros.write(packInt32To8Bit(1));
		}
		else{
			arros.write(packInt32To8Bit(0));
		}
	
		return arros.toByteArray();
	}

}
