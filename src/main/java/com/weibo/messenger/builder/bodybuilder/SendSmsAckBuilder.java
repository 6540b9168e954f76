/*
 * Builds a binary acknowledgement body of two values packed with packLong32To32Bit: the global id,
 * then the timestamp divided by 1000.
 */
package com.weibo.messenger.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SendSmsAckBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		
		long globalId = par.getAsLong("GlobalId");
		// Integer division drops the last three digits, so 1234567 becomes 1234.
		long timeStamp = par.getAsLong("TimeStamp") / 1000;
		
		// globalId
		arros.write(packLong32To32Bit(globalId));
		
		// timeStamp
		arros.write(packLong32To32Bit(timeStamp));
		
		return arros.toByteArray();
	}

}
