/*
 * Encodes a group subject change as the group id followed by the MucSubject text's default-charset
 * bytes with a length prefix. A missing subject throws NullPointerException.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MucSubjectSetBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		 
		long id = par.getAsLong("MucId");
		arros.write(packLong32To32Bit(id));
		
		String subject = par.getAsString("MucSubject");
		arros.write(packInt32To16Bit(subject.getBytes().length));
		arros.write(subject.getBytes());

		return arros.toByteArray();
	}

}
