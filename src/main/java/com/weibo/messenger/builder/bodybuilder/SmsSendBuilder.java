/*
 * Serializes an outgoing SMS as its id packed with packLong32To32Bit, then the address, then the
 * body. Each string is preceded by a 16-bit-packed length of twice its character count; for
 * example, address 12345 gets length 10.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SmsSendBuilder extends BodyBuilder{

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream	arros = new ByteArrayOutputStream();
		
		long lid = par.getAsLong("SmsId");
		String Jid = par.getAsString("SmsAddress");
		String msg = par.getAsString("SmsBody");
		
		arros.write(packLong32To32Bit(lid));
		
		arros.write(packInt32To16Bit(Integer.valueOf(Jid.length()*2)));
		arros.write(packString(Jid));
		
		arros.write(packInt32To16Bit(msg.length()*2));
		arros.write(packString(msg));
		
		return arros.toByteArray();
	}
	
}
